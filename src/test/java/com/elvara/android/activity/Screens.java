package com.elvara.android.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.shadows.ShadowToast;

/** What the job tests do on a screen as a user: type into a field, find a title-bar button, read a toast. */
final class Screens {

    private Screens() {
    }

    static void fill(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /** The button the screen put in its title bar's left or right slot (add_leftView, add_rightView). */
    static View titleButton(Activity screen, int slot) {
        return ((ViewGroup) screen.findViewById(slot)).getChildAt(0);
    }

    /** The text of the last toast (SU.showOwnToast shows it in a view of its own), null if none. */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).getText().toString();
    }
}
