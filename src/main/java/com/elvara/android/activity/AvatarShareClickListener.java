package com.elvara.android.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.elvara.android.R;
import com.elvara.android.storage.AvatarPaths;
import com.elvara.android.utils.SU;

import java.io.File;

/** Share sends the picture shown to another app, as the main version's photo screen does. */
class AvatarShareClickListener implements View.OnClickListener {

    private final AvatarBrowseActivity activity;

    AvatarShareClickListener(AvatarBrowseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.adapter == null || activity.position >= activity.adapter.getCount()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(
                AvatarPaths.getPath(activity.adapter.getFileId(activity.position)))));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            SU.showOwnToast(activity, R.string.not_install_open_this_app);
        }
    }
}
