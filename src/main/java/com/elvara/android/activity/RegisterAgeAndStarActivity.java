/*
 * A registration step in which the user picks a birth date on three wheels for year, month and
 * day. Every wheel change runs updateDays, which rebuilds the day range, saves the date as a
 * string in preferences and as a birth time in the profile, and then calls initValueView to show
 * the derived age and star sign. The next button writes that age and star sign to the profile,
 * notifies the service, sends a step report and opens the avatar screen for a result. mYear,
 * mMonth, mDay, mageStr and the age and sign fields are written by updateDays and initValueView
 * and read by the next handler.
 */
package com.elvara.android.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvara.android.Global;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.components.wheel.ArrayWheelAdapter;
import com.elvara.android.components.wheel.NumericWheelAdapter;
import com.elvara.android.components.wheel.OnWheelChangedListener;
import com.elvara.android.components.wheel.WheelView;
import com.elvara.android.data.Profile;
import com.elvara.android.helper.StatManager;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.im.protocol.req.ReportRequestCommand;

import java.util.Calendar;

public class RegisterAgeAndStarActivity extends BaseActivity {
	private static final String TAG = "RegisterAgeAndStarActivity";
	
	private WheelView mdateOfyear, mdateOfmonth, mdateOfday;
	/**
	 * Start values only; updateDays overwrites them during initView. mMonth is 1-based, unlike
	 * Calendar.MONTH.
	 */
	private int mYear = 1990, mMonth = 3, mDay = 1;
	private Calendar mcalendar;
	private Button mBeforeButton, mNextButton;
	private TextView mageTextView, mstarTextView;
	/**
	 * Birth date in yyyyMMdd form, e.g. year 1990, month 3, day 1 gives "19900301".
	 */
	private String mageStr = "19900301";
	private int muser_age;
	private int mstarindex;
	private DateNumericAdapter dateNumericAdapter_1;
	private DateNumericAdapter dateNumericAdapter_2;
	private DateArrayAdapter dateArrayAdapter;
	private Profile myProfile;
	private int mLatestAge;
	private int mLatestStarSign;
	/**
	 * Request code that links startActivityForResult in goSetUserAvatar to the check in
	 * onActivityResult.
	 */
	private final int REGISTER_STEP_SET_AVATAR = 1;
	/**
	 * Array indices 0 to 11 match Calendar.MONTH values, so updateDays passes the month wheel
	 * index straight to Calendar.
	 */
	String months[] = new String[] { "January", "February", "March", "April",
			"May", "June", "July", "August", "September", "October",
			"November", "December" };
	String months_zh[] = new String[] { "01", "02", "03", "04", "05", "06",
			"07", "08",  "09","10", "11", "12" };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_set_age_star);
		
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.set_age_top_layout);
        layout.setBackgroundDrawable(Common.setModeREPEAT(this,R.drawable.all_bg_repeat_icon, 1));
        
		myProfile = Profile.getMyProfile(this.getContentResolver());
		initView();
	}

	@Override
	protected void onResume() {
		this.startBindService();
		Log.v(TAG, "onResume() called");
		super.onResume();
	}

	@Override
	protected void onServiceConnectedCallback() {
		super.onServiceConnectedCallback();
	}
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful avatar step ends this screen, passing RESULT_OK back to the screen
		// that opened it.
		if(requestCode==REGISTER_STEP_SET_AVATAR&&resultCode==RESULT_OK){
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Wraps the JSON from StatManager for this step and the old registration id in a
	 * ReportRequestCommand with a fresh IQ id, then hands it to the service.
	 */
	private void sendRegisterStepReport(int step) {
		String regId = Global.getOldRegId();
		String value = StatManager.getRegisterStepJsonStr(step, regId);
		ReportRequestCommand reportRequestCommand = new ReportRequestCommand(
				Global.getNextIqId(), 1,
				value);
		reportRequestCommand.mCommand = 40;
		this.sendMessage2Service(1110,
				3, reportRequestCommand);
	}

	@Override
	protected void onDestroy() {
		this.startBindService();
		Log.v(TAG, "onDestroy() called");
		super.onDestroy();
	}
	
	
	private void initView() {
		TextView title = (TextView) findViewById(R.id.view_title);
		title.setText(R.string.birthday);
		
		mcalendar = Calendar.getInstance();
		
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		mBeforeButton = new Button(this.getApplicationContext());
		mBeforeButton.setPadding(-1, 0, -1, 0);
		mBeforeButton.setText(R.string.name_and_sex);
		mBeforeButton.setMaxEms(6);
		mBeforeButton.setSingleLine();
		mBeforeButton.setTextColor(Color.WHITE);
		mBeforeButton.setGravity(Gravity.CENTER);
		mBeforeButton.setBackgroundResource(R.drawable.opt_back_action_selector);
		mBeforeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The back button finishes without setting a result, so the previous step sees no
				// RESULT_OK.
				finish();
			}
		});
		LinearLayout addLeftView = (LinearLayout) findViewById(R.id.add_leftView);
		addLeftView.addView(mBeforeButton, lParams);

		mNextButton = new Button(this.getApplicationContext());
		mNextButton.setPadding(-1, 0, -1, 0);
		mNextButton.setText(R.string.set_next);
		mNextButton.setTextColor(Color.WHITE);
		mNextButton.setGravity(Gravity.CENTER);
		mNextButton.setBackgroundResource(R.drawable.go_next_icon_selector);
		mNextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				boolean isSetAge = false;
				// Either pair must be positive. After initValueView both pairs hold the same
				// values, but only the mLatest pair is written below.
				if ((mLatestAge > 0 && mLatestStarSign > 0)
						|| (muser_age > 0 && mstarindex > 0)) {
					isSetAge = true;
				}
				if (isSetAge) {
					ContentValues cv = new ContentValues();
					cv.put("Constellation",
							Integer.valueOf(mLatestStarSign));
					cv.put("age",
							Integer.valueOf(mLatestAge));
					Profile.updateProfile(getContentResolver(), cv, Global.getCommonUid());
					sendMessage2Service(1101,
							0, null);

					sendRegisterStepReport(33);
					
					// 注册--设置头像
					goSetUserAvatar();
					Log.v(TAG, "excute updete profile action");
				} else {
					SU.showOwnToast(getApplicationContext(),
							R.string.no_input_age_alert);
				}
			}
		});
		LinearLayout addRightView = (LinearLayout) findViewById(R.id.add_rightView);
		addRightView.addView(mNextButton, lParams);

		mageTextView = (TextView) findViewById(R.id.regist_set_age_tx);
		mageTextView.setText(String.valueOf(myProfile.age));
		mstarTextView = (TextView) findViewById(R.id.regist_set_star_tx);
		// starSign 1 to 12 maps to array index starSign - 1. Any other value leaves the text view
		// unchanged and is only logged.
		if (myProfile.starSign >= 1 && myProfile.starSign <= 12) {
			mstarTextView.setText(this.getResources().getStringArray(
					R.array.array_startSign)[myProfile.starSign - 1]);
		} else {
			Log.e(TAG, "星座索引越界   myProfile.starSign:"+myProfile.starSign);
		}
		mdateOfyear = (WheelView) findViewById(R.id.date_of_year);
		mdateOfmonth = (WheelView) findViewById(R.id.date_of_month);
		mdateOfday = (WheelView) findViewById(R.id.date_of_day);

		OnWheelChangedListener listener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				 updateDays(mdateOfyear, mdateOfmonth, mdateOfday);
			}
		};
		int curYear = this.mcalendar.get(Calendar.YEAR);
		// Covers curYear-80 to curYear-10, 71 entries. Item 55 is curYear-25; for 2024 the range
		// is 1944 to 2014 and the start year is 1999.
		dateNumericAdapter_1 = new DateNumericAdapter(this, curYear - 80,
				curYear - 10, 0);
		mdateOfyear.setViewAdapter(dateNumericAdapter_1);
		mdateOfyear.setCurrentItem(55);
		mdateOfyear.addChangingListener(listener);
		// curMonth is stored in the adapter as its current value.
		int curMonth = mcalendar.get(Calendar.MONTH);
		if (Common.isEnglishEnvironment(this)) {
			dateArrayAdapter = new DateArrayAdapter(this, months, curMonth);
		} else {
			dateArrayAdapter = new DateArrayAdapter(this, months_zh, curMonth);
		}
		mdateOfmonth.setViewAdapter(dateArrayAdapter);
		// Item 7 is the eighth entry, so updateDays sets mMonth to 8.
		mdateOfmonth.setCurrentItem(7);
		mdateOfmonth.addChangingListener(listener);
		// The day wheel has no adapter yet. Its item is then set to 7, which updateDays reads as
		// day 8 and clamps against the month length.
		mdateOfday.setCurrentItem(mcalendar.get(Calendar.DAY_OF_MONTH) - 1);
		mdateOfday.addChangingListener(listener);
		mdateOfday.setCurrentItem(7);
		// The first run fills the day wheel and writes the birth date, age and star sign before
		// the user touches any wheel.
		updateDays(mdateOfyear, mdateOfmonth, mdateOfday);

	}

	private void updateDays(WheelView year, WheelView month, WheelView day) {
		Calendar calendar = Calendar.getInstance();
		// The year is read from the adapter text, and the calendar takes it, so the maximum day
		// is that of the chosen year and month.
		mYear = Integer.parseInt(
				dateNumericAdapter_1.getItemText(year.getCurrentItem())
						.toString());
		calendar.set(Calendar.YEAR, mYear);

		// Day is set to 1 before the month. Otherwise a current day of 31 with February selected
		// would roll the calendar into March.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.MONTH, month.getCurrentItem());
		mMonth = month.getCurrentItem() + 1;
		// Depends on the year, e.g. February 2000 gives 29 and February 1999 gives 28.
		int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

		// Keeps the chosen day valid. For example, day 31 (item 30) with April selected becomes
		// 30.
		int curDay = Math.min(maxDays, day.getCurrentItem() + 1);

		// Day of month was set to 1 above, so this is 0 and is passed as the adapter's current
		// value.
		int curDays = calendar.get(Calendar.DAY_OF_MONTH) - 1;
		dateNumericAdapter_2 = new DateNumericAdapter(this, 1, maxDays, curDays);
		day.setViewAdapter(dateNumericAdapter_2);
		// The wheel index is zero-based, so day 30 is item 29.
		day.setCurrentItem(curDay - 1, true);
		mDay = curDay;
		// For example, 1999, 8 and 8 give "19990808".
		mageStr = new StringBuilder(String.valueOf(mYear)).append(format(mMonth))
				.append(format(mDay)).toString();
		KKPreferenceManager.setUserAgeValue(mageStr);
		// If building or saving the birth time fails, the error is logged. The preference string
		// saved above stays in place.
		try {
			long birth = Common.getScheduledDateTimeMillis(mYear, mMonth, mDay);
			ContentValues cv = new ContentValues();
			cv.put("birth", birth);
			Profile.updateProfile(getContentResolver(), cv,
					Global.getCommonUid());
		} catch (Exception e) {
			Log.e(TAG, "存生日出错.", e);
		}
		// Refreshes age and star sign from the new date so the next button sees current values.
		initValueView();
	}

	private void goSetUserAvatar() {
		Intent intent = new Intent(this, RegisterAvatarActivity.class);
		startActivityForResult(intent, REGISTER_STEP_SET_AVATAR);// 设置头像
	}

	/**
	 * Shows numbers at text size 19 in sans-serif. currentItem records the last index handed to
	 * getItem, while currentValue only keeps the constructor argument.
	 */
	private class DateNumericAdapter extends NumericWheelAdapter {
		int currentItem;
		int currentValue;

		public DateNumericAdapter(Context context, int minValue, int maxValue,
				int current) {
			super(context, minValue, maxValue);
			this.currentValue = current;
			setTextSize(19);
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			view.setTypeface(Typeface.SANS_SERIF);

		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			this.currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}

	/**
	 * Same as DateNumericAdapter, but shows the month name or number strings from the given array.
	 */
	private class DateArrayAdapter extends ArrayWheelAdapter<String> {
		int currentItem;
		int currentValue;

		public DateArrayAdapter(Context context, String[] items, int current) {
			super(context, items);
			this.currentValue = current;
			setTextSize(19);
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			view.setTypeface(Typeface.SANS_SERIF);

		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			this.currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}

	/**
	 * Pads single digits to two, e.g. 3 gives "03" while 12 stays "12", so mageStr keeps its fixed
	 * yyyyMMdd width.
	 */
	private String format(int x) {
		String s = "" + x;
		if (s.length() == 1)
			s = "0" + s;
		return s;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key, so the screen is left only through the two header buttons or the
		// avatar result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Computes age from mageStr and the 1-based star sign from month and day, shows both, and
	 * copies them into mLatestAge and mLatestStarSign for the next button.
	 */
	private void initValueView() {
		muser_age = Common.getYearByBirthday(mageStr);
		mageTextView.setText(String.valueOf(muser_age));
		// The index is used as index - 1 into array_startSign, so it must be at least 1.
		mstarindex = Common.getStar(mMonth, mDay);
		mstarTextView.setText(this.getResources().getStringArray(
				R.array.array_startSign)[mstarindex - 1]);
		mLatestAge = muser_age;
		mLatestStarSign = mstarindex;
	}
}
