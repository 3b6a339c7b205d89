package com.elvara.android.activity;

import com.elvara.android.helper.LocationHelper;
import com.elvara.common.location.GeoPoint;

/**
 * The location asked for with a photo: kept as the last known one (its address stays in
 * LocationHelper.address for the picture). This lookup loads no map.
 */
class LocationCallback implements LocationHelper.Callback {

    private final NewPairChatActivity activity;

    LocationCallback(NewPairChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLocation(int requestCode, GeoPoint point) {
        if (point != null) {
            activity.nowLocation = point;
        }
    }

    @Override
    public void onImageReady(String fileId) {
    }

    @Override
    public void onImageNotReady() {
    }

    @Override
    public void onNoStorageSpace() {
    }
}
