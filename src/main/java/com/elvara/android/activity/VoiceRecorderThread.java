package com.elvara.android.activity;

import android.media.MediaRecorder;

import com.elvara.android.IdGenerator;
import com.elvara.android.helper.AvatarPaths;
import com.elvara.common.logging.Logger;

/**
 * Starts recording a voice message into a new media file (recordFileId); recordHandler hears 1
 * once the recorder runs, 0 when it cannot start.
 */
class VoiceRecorderThread extends Thread {

    private final NewPairChatActivity activity;

    VoiceRecorderThread(NewPairChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        String fileId = IdGenerator.newFileId();
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(AvatarPaths.getPath(fileId));
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Logger.info("VoiceRecorderThread", "recorder start failed", e);
            recorder.release();
            activity.voiceBusy.set(false);
            activity.recordHandler.sendEmptyMessage(0);
            return;
        }
        activity.voiceRecorder = recorder;
        activity.recordFileId = fileId;
        activity.recordStartTime = System.currentTimeMillis();
        activity.voiceBusy.set(true);
        activity.recorderRunning.set(true);
        activity.recordingActive.set(true);
        activity.recordHandler.sendEmptyMessage(1);
    }
}
