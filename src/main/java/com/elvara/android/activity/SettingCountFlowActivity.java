/*
 * Shows traffic statistics from Global for today and in total, split into mobile and wifi, plus
 * the date counting began, and lets the user reset them. initUpCountData fills the four count
 * views and the start date. It runs from onCreate through initDefaultValue, again on every
 * onResume, and after a confirmed reset. The reset path clears the stored traffic, stores the
 * current time as the new begin time, then redraws. Two back controls, a layout button and one
 * built in code, both just finish the activity.
 */
package com.elvara.android.activity;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvara.android.Global;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.helper.CustomizedAlertDialog;
import com.elvara.android.utils.Common;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingCountFlowActivity extends BaseActivity {
	private TextView today_count_mobile;
	private TextView today_count_wifi;
	private TextView month_count_mobile;
	private TextView month_count_wifi;
	private TextView count_start_date;
	/**
	 * The dialog shown for the clear action, kept so that a repeat tap can dismiss the old one
	 * before a new one replaces it.
	 */
	private CustomizedAlertDialog mDefineAlertDialog;
	private Button exitButton;
	private Button countBackBut;
	private Button clearDataBut;
	
	/**
	 * Shared by both layout buttons; it branches on the view id, so a view with any other id does
	 * nothing here.
	 */
	private View.OnClickListener clickEvent = new View.OnClickListener() {
		public void onClick(android.view.View v) {
			if(v.getId() == R.id.count_flow_back) {
				finish();
			}
			if(v.getId() == R.id.count_flow_data_clear) {
				// Dismissing first keeps at most one confirmation open when the clear button is
				// tapped again.
				if (mDefineAlertDialog != null) {
					mDefineAlertDialog.dismiss();
				}
				mDefineAlertDialog = new CustomizedAlertDialog(SettingCountFlowActivity.this,
						R.drawable.define_dialog_info_icon,
						getString(R.string.count_flow_clear_data),
						getString(R.string.warningClearFlowData),
						new CustomizedAlertDialog.OnClickYesListener() {
							public void onClickYes() {
								// Order matters: counters are cleared and the begin time reset
								// before initUpCountData reads them, so the redraw shows zeros and
								// today's start date.
								Global.clearAllStatTraffic();
								KKPreferenceManager.setStatBeginTime(System.currentTimeMillis()) ;
								initUpCountData();
							}
				}, new CustomizedAlertDialog.OnClickNoListener() {

					// Declining does nothing beyond closing the dialog; the stored counts stay as
					// they were.
					public void onClickNo() {
					
					}
				});

				if (mDefineAlertDialog != null) {
					showAndManageDialog(mDefineAlertDialog);
				}
			}
		}
	};
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_count_flow_layout);
		findViewById(R.id.count_flow_top_layout).setBackgroundDrawable(
				Common.setModeREPEAT(this, R.drawable.all_bg_repeat_icon, 1)); 	
		// initDefaultValue must run before anything calls initUpCountData, because it looks up the
		// TextViews that method writes to.
		initDefaultValue();
		initTitleButton();
	}
	protected void onResume() {
		// Refreshes on every return to the screen, so counts that grew while it was hidden are
		// shown; on first launch this repeats the fill already done in onCreate.
		initUpCountData();
		super.onResume();
	}
	/**
	 * page initialization
	 */
	private void initDefaultValue() {
		((TextView)findViewById(R.id.view_title)).setText(R.string.count_flow_title);
		
		today_count_mobile = (TextView)findViewById(R.id.today_count_for_mobile);
		today_count_wifi = (TextView)findViewById(R.id.today_count_for_wifi);
		month_count_mobile = (TextView)findViewById(R.id.month_count_for_mobile);
		month_count_wifi = (TextView)findViewById(R.id.month_count_for_wifi);
		
		count_start_date = (TextView) findViewById(R.id.start_count_date_tv);
		
		countBackBut = (Button) findViewById(R.id.count_flow_back);
		clearDataBut = (Button) findViewById(R.id.count_flow_data_clear);
		
		countBackBut.setOnClickListener(clickEvent);
		clearDataBut.setOnClickListener(clickEvent);
		initUpCountData();
	}
	/**
	 * INIT DATA FOR COUNT FLOW
	 */
	private void initUpCountData() {
		// One decimal place: a raw value of 1536 gives 1536 / 1024.0 = 1.5 and is shown as "1.5".
		DecimalFormat save3place = new DecimalFormat("0.0");
		// The false argument feeds the mobile views and true the wifi views, for both the daily
		// and total figures; each raw count is divided by 1024 before formatting.
		double todaymflow = Global.getStatTrafficDay(false) / 1024.0;
		double todaywflow = Global.getStatTrafficDay(true) / 1024.0;
		double totalmflow = Global.getStatTrafficTotal(false) / 1024.0;
		double totalwflow = Global.getStatTrafficTotal(true) / 1024.0;
		
		String today_mobile_flow = String.valueOf(save3place.format(todaymflow));
		String today_wifi_flow = String.valueOf(save3place.format(todaywflow));
		String total_mobile_flow = String.valueOf(save3place.format(totalmflow));
		String total_wifi_flow = String.valueOf(save3place.format(totalwflow));
		
		// Only an exact zero shows the bare "0" without the unit string; a small non-zero value
		// such as 20 / 1024.0 ≈ 0.0195 formats as "0.0" and still goes through use_flow_unit.
		if (todaymflow == 0.0D) {
		    today_count_mobile.setText("0");
		} else {
			today_count_mobile.setText(getString(R.string.use_flow_unit, today_mobile_flow));
		}
		if (todaywflow == 0.0D) {
		    today_count_wifi.setText("0");
		} else {
			today_count_wifi.setText(getString(R.string.use_flow_unit, today_wifi_flow));
		}
		if (totalmflow == 0.0D) {
		    month_count_mobile.setText("0");
		} else {
			month_count_mobile.setText(getString(R.string.use_flow_unit, total_mobile_flow));
		}
		if (totalwflow == 0.0D) {
		    month_count_wifi.setText("0");
		} else {
			month_count_wifi.setText(getString(R.string.use_flow_unit, total_wifi_flow));
		}
		// The start date comes from the begin time in KKPreferenceManager, which the clear action
		// resets to the moment of clearing.
		count_start_date.setText(getString(R.string.countflow_start_date, getCurrentTimeMillisToDate(KKPreferenceManager.getStatBeginTime())));
	}
	/**
	 * deal with situation which activity need to use now
	 */
	protected void showAndManageDialog(Dialog dialog) {
		// The dialog is added to the inherited mManagedDialogs while holding that list's lock, and
		// only then shown.
		synchronized (mManagedDialogs) {
			mManagedDialogs.add(dialog);
		}
		dialog.show();
	}
	/**
	 * get the day of the last clear date
	 * @param m the exact time of the date
	 * @return the simple date of clear date
	 */
	private String getCurrentTimeMillisToDate(final long m) {
		Date date = new Date(m);
		String returnDate = "";
		// This holds the locale's country code, not its language; an empty code falls to the else
		// branch.
		String language = getResources().getConfiguration().locale.getCountry();
		SimpleDateFormat startDateFormat;
		// CN, TW and HK get year, month, day order with a marker string after each part; every
		// other country gets day, month, year, using the time_year and time_month strings as
		// separators and nothing after the year.
		if(language.equals("CN") || language.equals("TW") || language.equals("HK")) {
			startDateFormat = new SimpleDateFormat(getString(R.string.year_format) + getString(R.string.time_year) + getString(R.string.month_format) + getString(R.string.time_month) + getString(R.string.day_format) + getString(R.string.time_day));
			
		} else {
			startDateFormat = new SimpleDateFormat(getString(R.string.day_format) + getString(R.string.time_year) + getString(R.string.month_format) + getString(R.string.time_month) + getString(R.string.year_format));
		}
		returnDate = startDateFormat.format(date);
		return returnDate;
	}
	private void initTitleButton() {
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Built in code and added to the add_leftView container of the title bar; tapping it
		// finishes the activity just as count_flow_back does.
		exitButton = new Button(getApplicationContext());
        exitButton.setTextColor(Color.rgb(255, 255, 255));
        exitButton.setText(R.string.btn_back);
        exitButton.setGravity(Gravity.CENTER);
        exitButton.setPadding(-1, 0, -1, 0);
        exitButton.setBackgroundResource(R.drawable.opt_back_action_selector);
        exitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        LinearLayout ll = (LinearLayout) findViewById(R.id.add_leftView);
        ll.addView(exitButton, lParams);
	}
}
