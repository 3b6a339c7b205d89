package com.elvara.android.activity;

/** Told by DetectSoftKeyboard whether the soft keyboard is showing. */
public interface KeyboardListener {

    void onKeyboardVisibilityChanged(boolean keyboardShown);
}
