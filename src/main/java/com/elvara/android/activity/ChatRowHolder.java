package com.elvara.android.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The views of one chat row: the bubble, its plain text, and the layout that the other parts of
 * a message (pictures, voice, map, faces) are added to; code is the message shown.
 */
class ChatRowHolder {

    View bubbleView;

    TextView textView;

    LinearLayout contentLayout;

    String code;
}
