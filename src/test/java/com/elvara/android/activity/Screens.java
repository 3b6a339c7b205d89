package com.elvara.android.activity;

import android.app.Activity;
import android.widget.EditText;


/** What the job tests do on a screen as a user: type into a field. */
final class Screens {

    private Screens() {
    }

    static void fill(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }
}
