/*
 * Splash screen that posts message 1 to SplashHandler after AppConfig.splashDelay. Any key press
 * or touch sends the same message at once. A click on the link layout goes to GoLinkClickListener,
 * and openUrl opens a given address through an ACTION_VIEW intent.
 */
package com.elvara.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.elvara.android.AppConfig;
import com.elvara.android.R;
import com.elvara.common.logging.Logger;

public class SplashActivity extends Activity {
    private final String TAG = "SplashActivity";

    private Handler handler = new SplashHandler(this);

    private LinearLayout goLinkLayout;

    // opens the given address in a browser
    static void openUrl(SplashActivity activity, String url) {
        Uri uri = Uri.parse(url);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing 0 for both animations suppresses the transition animation.
        overridePendingTransition(0, 0);

        setContentView(R.layout.splash);
        goLinkLayout = (LinearLayout) findViewById(R.id.go_link_layout);
        handler.sendEmptyMessageDelayed(1, AppConfig.splashDelay);
        goLinkLayout.setOnClickListener(new GoLinkClickListener(this));

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key, back included, is consumed and ends the wait early. What message 1 does is
        // decided by SplashHandler.
        handler.sendEmptyMessage(1);
        return true;
    }

    @Override
    protected void onResume() {
        Logger.info(TAG, "onResume");
        super.onResume();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch anywhere outside the link layout also ends the wait at once.
        handler.sendEmptyMessage(1);
        return true;
    }
}
