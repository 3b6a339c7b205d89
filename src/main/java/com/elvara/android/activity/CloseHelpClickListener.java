package com.elvara.android.activity;

import android.view.View;

import com.elvara.android.KKPreferenceManager;

/**
 * Closes the first help about the input pages, which is then not shown again.
 */
class CloseHelpClickListener implements View.OnClickListener {

    private final NewPairChatActivity activity;

    CloseHelpClickListener(NewPairChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.inputModePrompt.setVisibility(View.GONE);
        KKPreferenceManager.setInputModePromptShowed(true);
    }
}
