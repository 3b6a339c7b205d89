package com.elvara.android.activity;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.elvara.android.Config;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;

/**
 * How the user's location is updated on the server: by itself, at most every
 * Config.UPDATE_LOCATION_AUTO_INTERVAL (LocationHelper.updateLatestLocationGeo), and when it was
 * last taken ("lat,lng,time" of KKPreferenceManager's latest location).
 */
public class SettingLocationAutoUpdateActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_location_auto_update_layout);
        ((TextView) findViewById(R.id.view_title)).setText(R.string.setting_location_auto_update);
        ((TextView) findViewById(R.id.location_update_interval)).setText(getString(
                R.string.location_update_interval, (int) (Config.UPDATE_LOCATION_AUTO_INTERVAL / (60 * 60 * 1000))));

        TextView last = (TextView) findViewById(R.id.location_update_last);
        String latest = KKPreferenceManager.getOverallLastestLocationString();
        String[] parts = latest == null ? new String[0] : latest.split(",");
        if (parts.length >= 3) {
            last.setText(getString(R.string.location_update_last,
                    DateFormat.format("yyyy-MM-dd kk:mm", Long.parseLong(parts[2]))));
        } else {
            last.setText(R.string.location_update_never);
        }
    }
}
