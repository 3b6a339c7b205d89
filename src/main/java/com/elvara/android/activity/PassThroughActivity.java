/*
 * Lets the user pick a city and then a place within it on two linked wheels, and switches the
 * app's pass-through location to that place. The city wheel is filled once from the content
 * resolver; each settled city choice rebuilds the place wheel's adapter, and the place wheel keeps
 * placeIndex up to date. The button stores the chosen place in PassThroughInfo, sets static flags
 * on AroundFriendActivity and MainTabActivity, and returns to the main tab screen.
 */
package com.elvara.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvara.android.R;
import com.elvara.android.components.AddressAdapter;
import com.elvara.android.components.CityAdapter;
import com.elvara.android.components.wheel.OnWheelChangedListener;
import com.elvara.android.components.wheel.OnWheelScrollListener;
import com.elvara.android.components.wheel.WheelView;
import com.elvara.android.data.PassThroughInfo;
import com.elvara.android.utils.Common;
import com.elvara.common.log.Log;

public class PassThroughActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "PassThroughActivity";
    private Button passThrough;
    /**
     * True while the city wheel is being dragged, so the place list is rebuilt once when scrolling
     * ends rather than on every step.
     */
    private boolean scrolling = false;
    private AddressAdapter mAddressAdapter;
    private CityAdapter mCityAdapter;
    /**
     * Same role as scrolling, but for the place wheel: it stops placeIndex from following each
     * step of a drag.
     */
    private boolean isScrolling = false;
    private int placeIndex = 0;// 表示选择第几个
    private Button exitButton;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pass_through);
        Log.d(TAG, "onCreate");
        TextView titleTextView = (TextView) findViewById(R.id.view_title);
        titleTextView.setText(R.string.pass_through);
        findViewById(R.id.pass_through_top_layout).setBackgroundDrawable(
                Common.setModeREPEAT(this, R.drawable.all_bg_repeat_icon,
                        1));
        passThrough = (Button) findViewById(R.id.btn_passthrough);
        passThrough.setOnClickListener(this);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        exitButton = Common.getBackBut(this);
        ((LinearLayout) findViewById(R.id.add_leftView)).addView(exitButton,
                lParams);
        initWheelCitySelector();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_passthrough:
            // mAddressAdapter is assigned only in updateDistic, so this relies on a city having
            // been applied first; placeIndex indexes into that same adapter.
            PassThroughInfo.setPassThroughing(true);
            PassThroughInfo.setmCurrentPassInfo(mAddressAdapter
                    .getPassInfo(placeIndex));
            AroundFriendActivity.isNeedRefresh = true;
            AroundFriendActivity.isFromPassThroughActivity = true;
            Intent intent = new Intent();
            // With CLEAR_TOP, an existing MainTabActivity in the task is brought forward and the
            // activities above it, this one included, are finished.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(this, MainTabActivity.class);
            // Tab 0 is set before the launch so the main screen opens on its first tab.
            MainTabActivity._mCurrentTab=0;
            startActivity(intent);
            break;
        default:
            break;
        }

    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initWheelCitySelector() {
        // 初始化city
        final WheelView citys_list = (WheelView) findViewById(R.id.citys);
        // 初始化显示城市列表
        mCityAdapter =  new CityAdapter(getApplicationContext(), PassThroughInfo.getAllCity(
                getContentResolver(), Common.isEnglishEnvironment(this),
                Common.isZh_HantEnvironment(this)));
        citys_list.setViewAdapter(mCityAdapter);

        final WheelView distic = (WheelView) findViewById(R.id.distict);
        distic.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // During a drag only the final position counts; onScrollingFinished then reads it
                // from the wheel.
                if (!isScrolling) {
                    placeIndex = newValue;
                }
            }
        });
        distic.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                isScrolling = true;
            }
            @Override
            public void onScrollingFinished(WheelView wheel) {
                isScrolling = false;
                // Reads the settled item from the wheel because onChanged was ignored for the
                // whole drag.
                placeIndex = distic.getCurrentItem();
            }
        });

        citys_list.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (!scrolling) {
                    // A tap or programmatic change outside a drag rebuilds the place list at once.
                    updateDistic(distic, newValue);
                }
            }
        });

        citys_list.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                scrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                scrolling = false;
                // Rebuilds the place list for whichever city the drag stopped on.
                updateDistic(distic, citys_list.getCurrentItem());
            }
        });

        // Starts on the third city, index 2; any place list comes from updateDistic through the
        // listeners above.
        citys_list.setCurrentItem(2);

    }
    /**
     * Looks up places by the city's English name in an English locale, otherwise by its Chinese
     * name; both locale flags still go to the query so it can choose the place text. A new adapter
     * replaces the old one on each call.
     */
    private void updateDistic(WheelView city, int index) {
        String cityName = null;
        if (Common.isEnglishEnvironment(this)) {
            cityName = mCityAdapter.getCityEnName(index);
        } else {
            cityName = mCityAdapter.getCityZHName(index);
        }
        mAddressAdapter =  new AddressAdapter(getApplicationContext(), PassThroughInfo
                .getPassInfoByCity(getContentResolver(), cityName,
                        Common.isEnglishEnvironment(this),
                        Common.isZh_HantEnvironment(this)));
        mAddressAdapter.setTextSize(18);
        city.setViewAdapter(mAddressAdapter);
        // Centres the selection: with 7 places the wheel starts at 7 / 2 = 3, and with 0 or 1 it
        // starts at 0.
        city.setCurrentItem(mAddressAdapter.getItemsCount() / 2);

    }
}
