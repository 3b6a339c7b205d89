package com.elvara.android.activity;

import com.elvara.android.R;
import com.elvara.android.helper.LocationHelper;
import com.elvara.android.model.ChatMessage2;
import com.elvara.android.storage.ChatStorage;
import com.elvara.android.utils.SU;
import com.elvara.common.location.GeoPoint;

/**
 * The lookups of one location message (uuId): a place found goes on to its map image; the map
 * image finished completes the message and sends it (finishLocation). A place not found marks
 * the message 4 and a map not loaded marks it 6, which show the retry text.
 */
class MediaLoadCallback implements LocationHelper.Callback {

    private final NewPairChatActivity activity;

    private final String method;

    private final String uuId;

    private LocationHelper locationHelper;

    MediaLoadCallback(NewPairChatActivity activity, String method, String uuId) {
        this.activity = activity;
        this.method = method;
        this.uuId = uuId;
    }

    void setLocationHelper(LocationHelper locationHelper) {
        this.locationHelper = locationHelper;
    }

    @Override
    public void onLocation(int requestCode, GeoPoint point) {
        NewPairChatActivity.clearLocationPending(activity, false);
        locationHelper.stop();
        if (point == null) {
            markFailed(4);
            return;
        }
        activity.nowLocation = point;
        NewPairChatActivity.requestMapImage(activity, point, method, 1, "image", uuId, locationHelper);
    }

    @Override
    public void onImageReady(String fileId) {
        activity.finishLocation("image", 1, fileId, uuId, locationHelper);
    }

    @Override
    public void onImageNotReady() {
        activity.finishLocation("image", -2, "", uuId, locationHelper);
        markFailed(6);
    }

    @Override
    public void onNoStorageSpace() {
        markFailed(6);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SU.showOwnToast(activity, R.string.download_fail_no_space);
            }
        });
    }

    private void markFailed(int state) {
        ChatMessage2 message = ChatStorage.findMessage(activity.getContentResolver(), uuId);
        if (message != null) {
            message.locationState = state;
            ChatStorage.updateMessage(activity.getContentResolver(), message);
        }
    }
}
