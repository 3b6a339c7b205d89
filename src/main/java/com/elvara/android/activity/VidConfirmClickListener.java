package com.elvara.android.activity;

import android.content.ContentValues;
import android.view.View;

import com.elvara.android.R;
import com.elvara.android.model.ProfileEntity;

/**
 * Confirm: the VID is checked (CreateVidActivity.validateVid); one that ends with '.' or '_' or
 * is all digits is refused with a hint. A valid VID is stored in the user's profile and sent to
 * the server with the profile (REQ_UPDATE_PROFILE), and the screen reports success (message 5).
 */
class VidConfirmClickListener implements View.OnClickListener {

    private final CreateVidActivity activity;

    VidConfirmClickListener(CreateVidActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (CreateVidActivity.validateVid(activity, activity.vid)) {
        case 1:
            ProfileEntity profile = ProfileEntity.getInstance(activity.getContentResolver());
            ContentValues values = new ContentValues();
            values.put("vid", activity.vid);
            profile.update(activity.getContentResolver(), values);
            activity.sendMessage2Service(1101, 0, null);
            activity.handler.sendEmptyMessage(5);
            break;
        case 3:
            showHint(R.string.vid_matches_endLetter_error);
            break;
        case 4:
            showHint(R.string.vid_matches_number_error);
            break;
        default:
            break;
        }
    }

    private void showHint(int textRes) {
        activity.toast.cancel();
        activity.toast.setText(textRes);
        activity.toast.show();
    }
}
