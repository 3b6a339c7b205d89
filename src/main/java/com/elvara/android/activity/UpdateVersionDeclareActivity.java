/*
 * Shows an update notice with a title and a tiled background; the back key is swallowed, so the
 * start button, which calls finish, is the only exit this class offers.
 */
package com.elvara.android.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvara.android.R;
import com.elvara.android.utils.Common;

public class UpdateVersionDeclareActivity extends BaseActivity {

	private Button startUseBut;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.version_update_declare);

		/* 该Activity中的标题 */
		TextView viewTitle = (TextView) findViewById(R.id.view_title);
		viewTitle.setText(R.string.update_version_declare);
		
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.version_update_top_layout);
		// The background drawable comes from Common.setModeREPEAT applied to the repeat icon.
		layout.setBackgroundDrawable(Common.setModeREPEAT(this ,R.drawable.all_bg_repeat_icon, 1));

		startUseBut = (Button) findViewById(R.id.start_use_but);
		startUseBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UpdateVersionDeclareActivity.this.finish();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the default handling that would close the
		// screen never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
