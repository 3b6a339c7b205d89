package com.elvara.android.activity;

import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The device's microphone behind MediaRecorder: a recording writes an AMR-NB file (the "#!AMR"
 * header, then one 12.2 kbit/s frame of silence for each 20 ms between start and stop) to the
 * output file, as the hardware does for the app's RAW_AMR / AMR_NB settings.
 */
@Implements(MediaRecorder.class)
public class ShadowRecordingMediaRecorder extends ShadowMediaRecorder {

    static final byte[] AMR_HEADER = "#!AMR\n".getBytes();
    static final int FRAME_BYTES = 32;

    private long started;

    /** An AMR-NB clip of the given length, as the microphone records it. */
    static byte[] amr(long millis) {
        byte[] frames = new byte[(int) (millis / 20) * FRAME_BYTES];
        for (int i = 0; i < frames.length; i += FRAME_BYTES) {
            frames[i] = 0x3C; // mode 7 (12.2 kbit/s), quality bit set
        }
        byte[] clip = Arrays.copyOf(AMR_HEADER, AMR_HEADER.length + frames.length);
        System.arraycopy(frames, 0, clip, AMR_HEADER.length, frames.length);
        return clip;
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        started = System.currentTimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(amr(System.currentTimeMillis() - started));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
