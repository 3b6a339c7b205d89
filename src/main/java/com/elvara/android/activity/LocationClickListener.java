package com.elvara.android.activity;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvara.android.helper.LocationHelper;

/**
 * A location part, by what it still needs: "getGeo" finds the place again (network), "getImage"
 * loads the map of the place known, "OK" shows the place on a map.
 */
class LocationClickListener implements View.OnClickListener {

    private final NewPairChatActivity activity;

    private final TextView state;

    private final String action;

    private final String msgCode;

    private final String geo;

    private final ProgressBar bar;

    LocationClickListener(NewPairChatActivity activity, TextView state, String action, String msgCode, String geo,
            ProgressBar bar) {
        this.activity = activity;
        this.state = state;
        this.action = action;
        this.msgCode = msgCode;
        this.geo = geo;
        this.bar = bar;
    }

    @Override
    public void onClick(View v) {
        if ("OK".equals(action)) {
            LocationHelper.switchToMapBrowser(activity, LocationHelper.transferString2GeoPoint(geo));
            return;
        }
        if (bar != null) {
            bar.setVisibility(View.VISIBLE);
        }
        state.setVisibility(View.GONE);
        if ("getGeo".equals(action)) {
            NewPairChatActivity.loadMedia(activity, "Net", msgCode, bar, state);
        } else if ("getImage".equals(action)) {
            activity.nowLocation = LocationHelper.transferString2GeoPoint(geo);
            NewPairChatActivity.loadMedia(activity, "image", msgCode, bar, state);
        }
    }
}
