/*
 * Shows five notification settings kept in Global as checkboxes: status ringtone and vibration,
 * chat ringtone and vibration, and hiding notice content. The first four also have an on/off
 * summary line. setDefaultValue reads each setting into its box and summary, then setViewListener
 * attaches the listeners, so the initial fill writes nothing back. After that, each toggle from a
 * box or its row goes to a setClickChange method that updates the summary and stores the new value
 * at once, with no separate save step.
 */
package com.elvara.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.utils.Common;

/**
 * Extends Activity directly, while the other settings screens here extend BaseActivity.
 */
public class SettingMsgPromptActivity extends Activity {

	private CheckBox checkBox1;
	private CheckBox checkBox2;
	private CheckBox checkBox3;
	private CheckBox checkBox4;
	private CheckBox checkBox5;

	/**
	 * Summary lines belong to checkboxes 1 to 4; checkbox 5 has none.
	 */
	private TextView summary1;
	private TextView summary2;
	private TextView summary3;
	private TextView summary4;

	private Button exitButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_msg_prompt_layout);

		((TextView) findViewById(R.id.view_title))
				.setText(R.string.setting_messaging);
		((LinearLayout) findViewById(R.id.setting_msg_prompt_top_layout))
				.setBackgroundDrawable(Common.setModeREPEAT(this,
						R.drawable.all_bg_repeat_icon, 1));

		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The back button comes from Common.getBackBut and is placed in the shared add_leftView
		// container.
		exitButton = Common.getBackBut(this);

		LinearLayout ll = (LinearLayout) findViewById(R.id.add_leftView);
		ll.addView(exitButton, lParams);
		// setDefaultValue must run first: it looks up the views that setViewListener uses, and its
		// setChecked calls happen while no listener is attached.
		setDefaultValue();
		setViewListener();
	}

	private void setDefaultValue() {
		summary1 = (TextView) findViewById(R.id.summary1);
		summary2 = (TextView) findViewById(R.id.summary2);
		summary3 = (TextView) findViewById(R.id.summary3);
		summary4 = (TextView) findViewById(R.id.summary4);
		checkBox1 = (CheckBox) findViewById(R.id.checkbox1);
		checkBox2 = (CheckBox) findViewById(R.id.checkbox2);
		checkBox3 = (CheckBox) findViewById(R.id.checkbox3);
		checkBox4 = (CheckBox) findViewById(R.id.checkbox4);
		checkBox5 = (CheckBox) findViewById(R.id.checkbox5);

		// Each block sets the summary text and the box from the same Global getter, so the two
		// start in agreement.
		if (Global.isStatusRingtoneEnabled()) {
			summary1.setText(R.string.setting_status_ringtone_on);
			checkBox1.setChecked(true);
		} else {
			summary1.setText(R.string.setting_status_ringtone_off);
			checkBox1.setChecked(false);
		}
		if (Global.isStatusVibraEnabled()) {
			summary2.setText(R.string.setting_status_vibra_on);
			checkBox2.setChecked(true);
		} else {
			summary2.setText(R.string.setting_status_vibra_off);
			checkBox2.setChecked(false);
		}
		if (Global.isChatRingtoneEnabled()) {
			summary3.setText(R.string.setting_chat_ringtone_on);
			checkBox3.setChecked(true);
		} else {
			summary3.setText(R.string.setting_chat_ringtone_off);
			checkBox3.setChecked(false);
		}
		if (Global.isChatVibraEnabled()) {
			summary4.setText(R.string.setting_chat_vibra_on);
			checkBox4.setChecked(true);
		} else {
			summary4.setText(R.string.setting_chat_vibra_off);
			checkBox4.setChecked(false);
		}
		// The fifth setting only sets its box, because it has no summary line.
		if (Global.isHideNoticesContentEnabled()) {
			checkBox5.setChecked(true);
		} else {
			checkBox5.setChecked(false);
		}
	}

	private void setViewListener() {
		// These listeners fire on every change of checked state, whether it comes from a tap on
		// the box or from setChecked in a row handler below.
		checkBox1
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						setClickChange1(isChecked);
					}
				});
		checkBox2
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						setClickChange2(isChecked);
					}
				});
		checkBox3
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						setClickChange3(isChecked);
					}
				});
		checkBox4
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						setClickChange4(isChecked);
					}
				});
		checkBox5
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						setClickChange5(isChecked);
					}
				});

		// Each row is clickable as a whole; toggling its box here fires that box's listener, which
		// does the storing.
		findViewById(R.id.setting_status_ringtone).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (checkBox1.isChecked()) {
							checkBox1.setChecked(false);
						} else {
							checkBox1.setChecked(true);
						}
					}
				});
		findViewById(R.id.setting_status_vibra).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (checkBox2.isChecked()) {
							checkBox2.setChecked(false);
						} else {
							checkBox2.setChecked(true);
						}
					}
				});
		findViewById(R.id.setting_chat_ringtone).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (checkBox3.isChecked()) {
							checkBox3.setChecked(false);
						} else {
							checkBox3.setChecked(true);
						}
					}
				});
		findViewById(R.id.setting_chat_vibra).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (checkBox4.isChecked()) {
							checkBox4.setChecked(false);
						} else {
							checkBox4.setChecked(true);
						}
					}
				});
		findViewById(R.id.setting_hide_notices_content).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (checkBox5.isChecked()) {
							checkBox5.setChecked(false);
						} else {
							checkBox5.setChecked(true);
						}
					}
				});
	}

	/**
	 * Summary text and stored value change together, so the screen matches what Global holds; for
	 * example, unchecking box 1 shows setting_status_ringtone_off and stores false.
	 */
	private void setClickChange1(boolean isChecked) {
		if (isChecked == false) {
			summary1.setText(R.string.setting_status_ringtone_off);
			Global.setDStatusRingtone(false);
		} else {
			summary1.setText(R.string.setting_status_ringtone_on);
			Global.setDStatusRingtone(true);
		}
	}

	private void setClickChange2(boolean isChecked) {
		if (isChecked == false) {
			summary2.setText(R.string.setting_status_vibra_off);
			Global.setDStatusVibra(false);
		} else {
			summary2.setText(R.string.setting_status_vibra_on);
			Global.setDStatusVibra(true);
		}
	}

	private void setClickChange3(boolean isChecked) {
		if (isChecked == false) {
			summary3.setText(R.string.setting_chat_ringtone_off);
			Global.setDChatRingtone(false);
		} else {
			summary3.setText(R.string.setting_chat_ringtone_on);
			Global.setDChatRingtone(true);
		}
	}

	private void setClickChange4(boolean isChecked) {
		if (isChecked == false) {
			summary4.setText(R.string.setting_chat_vibra_off);
			Global.setDChatVibra(false);
		} else {
			summary4.setText(R.string.setting_chat_vibra_on);
			Global.setDChatVibra(true);
		}
	}

	/**
	 * Passes the state straight through to Global; unlike the other four, it updates no text.
	 */
	private void setClickChange5(boolean isChecked) {
		if (isChecked == false) {
			Global.setHideNoticesContent(false);
		} else {
			Global.setHideNoticesContent(true);
		}
	}
}
