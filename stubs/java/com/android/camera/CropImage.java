/*
 * STAND-IN, not the real thing: a non-interactive replacement for the outside crop screen
 * com.android.camera.CropImage. It takes the image in the intent data, cuts the largest centred
 * part with the asked aspect (extras aspectX/aspectY), scales it to outputX x outputY, writes it
 * to the Uri in extra "output" (MediaStore.EXTRA_OUTPUT; PNG for a .png target, else JPEG) and
 * finishes with RESULT_OK. It finishes with RESULT_CANCELED when the image cannot be read or
 * written. The user is shown nothing and cannot move the crop frame.
 */
package com.android.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImage extends Activity {
    private static final String TAG = "CropImage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap source = load(getIntent().getData());
        boolean saved = false;
        if (source != null && output != null) {
            saved = save(crop(source), output);
        }
        if (saved) {
            setResult(RESULT_OK, new Intent().setData(output));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /** Decodes the image, sampled down while it stays at least the asked output size. */
    private Bitmap load(Uri uri) {
        if (uri == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(uri, options);
        int outputX = getIntent().getIntExtra("outputX", 0);
        int outputY = getIntent().getIntExtra("outputY", 0);
        int sample = 1;
        if (outputX > 0 && outputY > 0) {
            while (options.outWidth / (sample * 2) >= outputX
                    && options.outHeight / (sample * 2) >= outputY) {
                sample *= 2;
            }
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return decode(uri, options);
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            Log.w(TAG, "Cannot read " + uri, e);
            return null;
        } finally {
            close(in);
        }
    }

    /** The centred part with the asked aspect, scaled to the asked output size. */
    private Bitmap crop(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int aspectX = getIntent().getIntExtra("aspectX", 0);
        int aspectY = getIntent().getIntExtra("aspectY", 0);
        if (aspectX > 0 && aspectY > 0) {
            if ((long) width * aspectY > (long) height * aspectX) {
                width = (int) ((long) height * aspectX / aspectY);
            } else {
                height = (int) ((long) width * aspectY / aspectX);
            }
        }
        int outputX = getIntent().getIntExtra("outputX", width);
        int outputY = getIntent().getIntExtra("outputY", height);
        Bitmap cut = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
                (source.getHeight() - height) / 2, width, height);
        return Bitmap.createScaledBitmap(cut, outputX, outputY, true);
    }

    private boolean save(Bitmap bitmap, Uri output) {
        Bitmap.CompressFormat format = output.toString().toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        OutputStream out = null;
        try {
            out = "file".equals(output.getScheme()) ? new FileOutputStream(output.getPath())
                    : getContentResolver().openOutputStream(output, "wt");
            return out != null && bitmap.compress(format, 90, out);
        } catch (IOException e) {
            Log.w(TAG, "Cannot write " + output, e);
            return false;
        } finally {
            close(out);
        }
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w(TAG, "close failed", e);
            }
        }
    }
}
