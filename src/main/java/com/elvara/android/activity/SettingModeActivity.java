/*
 * Edits two bits of the user's profile showflag through two checkboxes. The profile is loaded once
 * in onCreate, the boxes are set from its bits, and only then are listeners attached. Each later
 * change, from a box or from its row, goes through setShowFlag. That method updates the in-memory
 * flag, writes it to the profile store and notifies the service.
 */
package com.elvara.android.activity;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvara.android.R;
import com.elvara.android.data.Profile;
import com.elvara.android.utils.Common;

public class SettingModeActivity extends BaseActivity {

	private CheckBox checkBox1;
	private CheckBox checkBox2;
	private Profile myProfile;

	private Button exitButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_hide_mode_layout);

		((TextView) findViewById(R.id.view_title))
				.setText(R.string.hide_and_the_bother_set);
		((LinearLayout) findViewById(R.id.hide_mode_setting_top_layout))
				.setBackgroundDrawable(Common.setModeREPEAT(this,
						R.drawable.all_bg_repeat_icon, 1));

		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The back button comes from Common.getBackBut and is placed in the shared add_leftView
		// container.
		exitButton = Common.getBackBut(this);

		LinearLayout ll = (LinearLayout) findViewById(R.id.add_leftView);
		ll.addView(exitButton, lParams);
		// Must be loaded before setDefaultValue, which reads myProfile.showflag.
		myProfile = Profile.getMyProfile(getContentResolver());
        // Boxes are set before any listener exists, so filling them triggers no write.
        setDefaultValue();
		setViewListener();
	}
	
	protected void onResume() {
		// Calls the inherited startBindService on every resume, before super.onResume.
		startBindService();
		super.onResume();
	}

	private void setDefaultValue() {
		checkBox1 = (CheckBox) findViewById(R.id.checkbox1);
		checkBox2 = (CheckBox) findViewById(R.id.checkbox2);
		// Tests element [3] of Common.intToByteArray: bit 0x1 drives checkBox1 and bit 0x2 drives
		// checkBox2, so a tested byte of 0x03 checks both.
		if ((Common.intToByteArray(myProfile.showflag)[3] & 1) == 1) {
			checkBox1.setChecked(true);
		} else {
			checkBox1.setChecked(false);
		}
		if ((Common.intToByteArray(myProfile.showflag)[3] & 2) == 2) {
			checkBox2.setChecked(true);
		} else {
			checkBox2.setChecked(false);
		}
	}

	private void setViewListener() {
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
		findViewById(R.id.setting_fully_hide_mode_layout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Tapping the row toggles its box, which fires that box's listener, so row
						// and box take the same path.
						if (checkBox1.isChecked()) {
							checkBox1.setChecked(false);
						} else {
							checkBox1.setChecked(true);
						}
					}
				});
		findViewById(R.id.setting_hide_only_fine_friend_layout)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (checkBox2.isChecked()) {
							checkBox2.setChecked(false);
						} else {
							checkBox2.setChecked(true);
						}
					}
				});
	}

	/**
	 * Reads the current byte from myProfile on each call, so a change already made through the
	 * other box is kept; unchecking sends code 5, checking sends code 6.
	 */
	private void setClickChange1(boolean isChecked) {
		if (isChecked == false) {
			setShowFlag(Common.intToByteArray(myProfile.showflag)[3],
					5);
		} else {
			setShowFlag(Common.intToByteArray(myProfile.showflag)[3],
					6);
		}
	}

	/**
	 * Unchecking sends code 3 and checking sends code 4.
	 */
	private void setClickChange2(boolean isChecked) {
		if (isChecked == false) {
			setShowFlag(Common.intToByteArray(myProfile.showflag)[3],
					3);
		} else {
			setShowFlag(Common.intToByteArray(myProfile.showflag)[3],
					4);
		}
	}

	/**
	 * code: 3 only-fine-friend off, 4 only-fine-friend on,
	 * 5 fully hidden off, 6 fully hidden on
	 */
	public void setShowFlag(byte by, int code) {
		// The given byte replaces the low byte of showflag; the upper 24 bits are kept. For
		// example, byte 0x01 with code 4 gives 0x03, and byte 0x03 with code 3 gives 0x01.
		switch (code) {
		case 4:
			// The set branches OR the bit in; the clear branches mask it off (0xFD drops 0x2, 0xFE
			// drops 0x1), leaving the other bit as it was.
			myProfile.showflag = (myProfile.showflag & ~0xFF) | (by & 0xFF) | 0x2;
			break;
		case 6:
			myProfile.showflag = (myProfile.showflag & ~0xFF) | (by & 0xFF) | 0x01;
			break;
		case 3:
			myProfile.showflag = (myProfile.showflag & ~0xFF) | (by & 0xFD);
			break;
		case 5:
			myProfile.showflag = (myProfile.showflag & ~0xFF) | (by & 0xFE);
			break;
		}
		// Runs for any code, even one outside 3 to 6, in which case showflag is unchanged but is
		// still written and the service still notified.
		ContentValues cv = new ContentValues();
		cv.put("show_flag", myProfile.showflag);
		// Written to the show_flag column for this profile's uid; the in-memory value is already
		// updated, so later reads in this activity see the new bits.
		Profile.updateProfile(getContentResolver(), cv, myProfile.uid);
		sendMessage2Service(1101, 0, null);
	}
}
