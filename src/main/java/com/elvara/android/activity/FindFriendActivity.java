/*
 * Lets the user look up a profile by vid or phone number and then send a friend request.
 * findFriend appends the input to searchUrl, which onCreate builds from the current uid and token,
 * and starts FindFriendThread with the resulting url. The reply comes back through
 * handleServiceMessage, which passes the outcome to FindFriendHandler as numbered messages.
 * findInput and sendAskButton are static, so every instance shares them, and onDestroy clears them
 * only while they still belong to the instance being destroyed.
 */
package com.elvara.android.activity;

import android.content.ContentResolver;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvara.android.AppConfig;
import com.elvara.android.AppConfig2;
import com.elvara.android.R;
import com.elvara.android.model.ProfileEntity;
import com.elvara.common.logging.Logger;

public class FindFriendActivity extends BaseActivity {

	public static EditText findInput;

	public static View sendAskButton;

	private ImageButton searchButton;

	TextView resultMsg;

	View resultLayout;

	TextView resultName;

	TextView resultVid;

	ImageView resultAvatar;

	ContentResolver resolver;

	String searchVid;

	boolean searching = false;

	ProfileEntity adapter;

	private final String vfriendUrl = AppConfig.BASE_URL + "/vfriend";

	String searchUrl;

	private FindClickListener clickListener;

	View progressBar;

	View displayLayout;

	// Appends the entered vid or phone number to the search url and starts the lookup thread
	static void findFriend(FindFriendActivity activity, String vidPhone) {
		// searchUrl is set only in onCreate and ends in "&vidPhone=", so the raw input becomes
		// that parameter's value; an input of 123 gives "...&vidPhone=123".
		String url = activity.searchUrl + vidPhone;
		new FindFriendThread(activity, url).start();
	}

	@Override
	protected final void handleServiceMessage(int what, Object msg) {
		switch (what) {
		// Code 1106 ends a search; when the activity is finishing, nothing is done. Otherwise the
		// progress dialog goes away and searching is reset, then a null result becomes handler
		// message 1 and any other result is forwarded as message 3 with the result as its obj.
		case 1106:
			if (!isFinishing()) {
				dismissDialog(mProgressDialog);
				searching = false;
				if (msg == null) {
					handler.sendEmptyMessage(1);
					return;
				}
				handler.sendMessage(handler.obtainMessage(3, msg));
			}
			break;

		// Code 124 posts message 5 only while adapter holds a profile; with a null adapter the
		// code is ignored.
		case 124:
			if (adapter != null) {
				handler.sendEmptyMessage(5);
			}
			break;
		}
	}

	/**
	 * FindFriendHandler holds this activity and receives the messages 1, 3 and 5 posted from
	 * handleServiceMessage.
	 */
	Handler handler = new FindFriendHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_friend);

		// The uid and token are read once per onCreate, so later changes to them are not seen
		// until the activity is created again.
		searchUrl = vfriendUrl + "?m=findProfile&uid=" + AppConfig2.getUid() + "&token=" + AppConfig2.getToken()
				+ "&vidPhone=";

		resolver = getContentResolver();

		// A single FindClickListener instance is attached to both the search button and the
		// send-ask button.
		clickListener = new FindClickListener(this);
		searchButton = (ImageButton) findViewById(R.id.btn_findFriend);
		searchButton.setOnClickListener(clickListener);

		findInput = (EditText) findViewById(R.id.et_findInput);

		resultMsg = (TextView) findViewById(R.id.tv_findResultMsg);

		resultLayout = findViewById(R.id.layout_findResult);
		resultName = (TextView) findViewById(R.id.tv_findResult_name);
		resultVid = (TextView) findViewById(R.id.tv_findResult_vid);
		sendAskButton = findViewById(R.id.btn_sendAskFriend);
		sendAskButton.setOnClickListener(clickListener);
		resultAvatar = (ImageView) findViewById(R.id.im_findResult_avatar);

		progressBar = findViewById(R.id.progressBar_findFriend);
		displayLayout = findViewById(R.id.layout_find_display);
		findViewById(R.id.btn_sendTest).setVisibility(View.GONE);
	}

	@Override
	protected void onPause() {
		Logger.info("FindFriendActivity", "onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		Logger.info("FindFriendActivity", "onResume");
		// The service is bound again on every resume, before the base class resumes.
		startBindService();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Another instance may already have stored its own views in these shared fields, so each
		// field is cleared only when its view was created with this activity as context.
		if (findInput != null && findInput.getContext() == this) {
			findInput = null;
		}
		if (sendAskButton != null && sendAskButton.getContext() == this) {
			sendAskButton = null;
		}
		super.onDestroy();
	}

}
