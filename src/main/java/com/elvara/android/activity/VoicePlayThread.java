package com.elvara.android.activity;

/**
 * Plays the clip recorded as playing (NewPairChatActivity.playVoiceFile) off the main thread.
 */
class VoicePlayThread extends Thread {

    private final NewPairChatActivity activity;

    VoicePlayThread(NewPairChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        NewPairChatActivity.playVoiceFile(activity);
    }
}
