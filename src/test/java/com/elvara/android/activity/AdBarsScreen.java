package com.elvara.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.elvara.android.R;
import com.elvara.android.helper.AdShowManage;

/**
 * A screen built the way the app's list screens use BaseActivity's push bars (FriendListActivity:
 * the top bar handed to the ad manager, the bottom bar in the layout, the service bound on
 * resume); it shows the ads of the friends list ("friends").
 */
public class AdBarsScreen extends BaseActivity {

    private View topBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        topBar = getLayoutInflater().inflate(R.layout.push_bar_top, root, false);
        root.addView(topBar);
        getLayoutInflater().inflate(R.layout.push_bar_bottom, root, true);
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startBindService();
    }

    @Override
    protected String getActionName() {
        return ActionName.FRIENDS_ACTION;
    }

    @Override
    protected void initAdTopView(AdShowManage adShowManage) {
        adShowManage.setTopAdBar(topBar);
    }
}
