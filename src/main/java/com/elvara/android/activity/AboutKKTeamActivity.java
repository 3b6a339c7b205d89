/*
 * Shows the about page: the version text, a back button, an entry to the feature gallery and a
 * button that checks for, downloads or installs an app update. A click on the check button
 * disables it and takes one of three paths: prompt to install an already complete package, toast
 * that a download is under way, or ask UpdateManager to check while a progress dialog is shown.
 * Each outcome returns as a message code to mHandler, which re-enables the button and dispatches
 * to getUpdateInfo or installDownloadedApk; both read the stored version JSON and open a dialog. A
 * hidden gesture overlay shows or hides the build source string.
 */
package com.elvara.android.activity;

import android.content.Context;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvara.android.Config;
import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.helper.CustomizedAlertDialog;
import com.elvara.android.helper.UpdateManager;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.common.utils.StringUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * About KKTalk page.
 * 
 */
public class AboutKKTeamActivity extends BaseActivity implements
        GestureOverlayView.OnGesturePerformedListener {

	private final static String TAG = "AboutKKTeamActivity";
	
	private TextView  mLinkText;
	private Button gobackButton;
	private Button startAboutKKBut;
	/**
	 * Message codes posted to mHandler, each naming one outcome of an update check or click.
	 */
	private static final int HAVE_NEW_WERSION = 1001;
	private static final int CURRENT_VERSION_IS_NEWEST = 1002;
	private static final int CURRENT_NEWWORK_IS_ERROER = 1003;
	private static final int CURRENT_IS_DOWNLOAD_NEWEST = 1004;
	private static final int CURRENT_IS_DOWNLADING_APK = 1005;

	private TextView mchannelText, mkkversionText;
	private Button checkNewBut;

	private Context mContext;
	private CustomizedAlertDialog mDefineAlertDialog;
	private GestureLibrary mLibrary ;
	private GestureOverlayView mgestures;
	
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_kktalk);

        mContext = this;
        mchannelText = (TextView) findViewById(R.id.kk_channel_tx);
        mkkversionText = (TextView) findViewById(R.id.kk_version_tx);
        mLinkText = (TextView) findViewById(R.id.link_textview);
        // The store link is shown only for one build source value, compared case-insensitively.
        if(Config.SOURCE.equalsIgnoreCase("hiapk")){
        	setHiapkCustomLink();
        }
        
        checkNewBut = (Button) findViewById(R.id.update_newest_but);
        startAboutKKBut = (Button) findViewById(R.id.start_about_kk_but);
        startAboutKKBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent intent = new Intent(AboutKKTeamActivity.this,AboutKKTalkDetailActivity.class);
                startActivity(intent);
            }
        });
        // Builds that disallow in-app updates lose the check button entirely.
        if(Config.isNotAllowUpdateInternally()) {
            checkNewBut.setVisibility(View.GONE);
        }
        
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        gobackButton = Common.getBackBut(this);
        ((LinearLayout)findViewById(R.id.add_leftView)).addView(gobackButton, lParams);
        
        initDefaultValue();
    }
    
	private void setHiapkCustomLink() {
		mLinkText.setVisibility(View.VISIBLE);
		// The span covers characters 0 to 4, the whole four-character label, so the entire text is
		// one link. LinkMovementMethod is what makes the span respond to taps.
		SpannableString ss = new SpannableString("安卓市场");
		ss.setSpan(new URLSpan("http://m.sc.hiapk.com/himarket?srcCode=80031&clientType=81002"), 0, 4,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mLinkText.setText(ss);
        mLinkText.setMovementMethod(LinkMovementMethod.getInstance());		
	}

	private void initDefaultValue() {
        ((TextView)findViewById(R.id.view_title)).setText(R.string.setting_about_kk);
        findViewById(R.id.about_kk_top_layout).setBackgroundDrawable(Common.setModeREPEAT(this, R.drawable.all_bg_repeat_icon, 1));
        checkNewBut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button stays disabled until mHandler handles a message or the update dialog
				// opens, which blocks repeated checks while one is pending.
				checkNewBut.setEnabled(false);
				int newApkCompleteStatus = UpdateManager.isNewApkPackageExsitCompletely(UpdateManager.newVersion);
				Log.d(TAG, "apk status is: " + newApkCompleteStatus + ",UpdateManager new version is: " + UpdateManager.newVersion);
				// A status of 1 is what the log treats as a completely downloaded package. Only
				// when that holds and an upgrade is still needed does the click go straight to the
				// install prompt.
				if (UpdateManager.isUpgradeNeeded() && newApkCompleteStatus == 1) {
					Log.v(TAG, "Upgrade - download completely, need to install");
					mHandler.sendEmptyMessage(CURRENT_IS_DOWNLOAD_NEWEST);
				} else {
					Log.d(TAG, "down status is: " + Global.getApkDownloadingStatus());
					if(Global.getApkDownloadingStatus()){
						mHandler.sendEmptyMessage(CURRENT_IS_DOWNLADING_APK);
					}else{
						UpdateManager.check(AboutKKTeamActivity.this, 0, Global.getWifiConnection(),
								new UpdateManager.RequestCallback() {
									
									@Override
									public void onResult(boolean hasUpdate) {
										// Closes the progress dialog shown after the check call. A
										// found update is announced after a 1000 ms delay; no
										// update is reported at once.
										dismissDialog(mProgressDialog);
										if (hasUpdate) {
											mHandler.sendEmptyMessageDelayed(HAVE_NEW_WERSION, 1000);
										} else {
											mHandler.sendEmptyMessage(CURRENT_VERSION_IS_NEWEST);
										}
									}
									@Override
									public void onNetWorkErr(boolean isNetWorkErr) {
										if(isNetWorkErr) {
											mHandler.sendEmptyMessage(CURRENT_NEWWORK_IS_ERROER);
										}
									}
								});
						Global.setDoneTodayUpgradePrompt(false);
						// Shown after check is called, so the progress dialog stays up while the
						// request runs; the callback or the handler closes it.
						showProgressDialog(mContext, 0, null, true);
					}
				
				}
			}
		});
        // The version is a literal, and getUpdateInfo compares the stored new_version against the
        // same literal, so the two must change together.
        mkkversionText.setText("4.8.2");
        mLibrary = GestureLibraries.fromRawResource(this, R.raw.spells);
        // If the gesture file in the raw resource cannot be loaded, the page finishes instead of
        // running without recognition.
        if (!mLibrary.load()) {
        	finish();
        }
        mgestures=(GestureOverlayView)findViewById(R.id.my_gestures);
        // Alpha 0 makes drawn strokes invisible, so the gesture area gives no visual hint.
        mgestures.setGestureColor(Color.argb(0, 255, 255, 255));
        mgestures.addOnGesturePerformedListener(this);
	}

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Re-enabled for every message code, including the toast-only ones, so each path that
            // posts a message leaves the button usable again.
            checkNewBut.setEnabled(true);
            switch (msg.what) {
            	case CURRENT_VERSION_IS_NEWEST:
            		dismissDialog(mProgressDialog);
            		SU.showOwnToast(mContext, R.string.version_alert_1);
            		break;
            	case CURRENT_NEWWORK_IS_ERROER:
            		dismissDialog(mProgressDialog);
            		SU.showOwnToast(mContext, R.string.connect_fail);
            		break;
                case HAVE_NEW_WERSION:
                	try {
						getUpdateInfo();
					} catch (JSONException e) {
						Log.d(TAG, "get update info error" + e.toString());
					}
                    break;
                case CURRENT_IS_DOWNLOAD_NEWEST:
                	try {
						installDownloadedApk();
					} catch (JSONException e) {
						Log.e(TAG, "parse new version info json error", e);
					}
                	break;
                case CURRENT_IS_DOWNLADING_APK:
                	SU.showOwnToast(mContext, R.string.is_downloading_please_wait);
                	break;
            }
        }
    };
    
    private void getUpdateInfo() throws JSONException {
		Log.v(TAG, "action:promptUpgrade");
		String newVersionInfo = Global.getNewVersionInfo();
		// No version info is stored yet, so the method returns without a dialog.
		if (SU.isEmpty(newVersionInfo)) {
			Log.d(TAG, "get the new version info is error !!");
			return;
		}
		JSONObject updateJson = new JSONObject(newVersionInfo);
		String newVersion = updateJson.getString("new_version");
		Log.d(TAG, "new version is: " + newVersion + ", current version:4.8.2");
		String fileSize = updateJson.getString("file_size");
		
		int package_size = 0;
		try {
			// file_size must be a whole number within int range. A value such as "12.5", or one
			// over 2147483647, stops here with no dialog.
			package_size = Integer.parseInt(fileSize);
		} catch (NumberFormatException e) {
			Log.w(TAG, "Downloaded version info's file size is invalid: " + fileSize);
			return;
		}
		
		// Stored info that names the running version is stale: it is cleared and reported as
		// already newest.
		if ("4.8.2".equals(newVersion)) {
		    Log.w(TAG, "Abnormal here: current version is already new version");
		    Global.setNewVersionInfo(null);
		    mHandler.sendEmptyMessage(CURRENT_VERSION_IS_NEWEST);
		} else if (UpdateManager.existValidUpdateApk(mContext, newVersion, package_size)) {
			mHandler.sendEmptyMessage(CURRENT_IS_DOWNLOAD_NEWEST);
		} else {
		    String apkSize = formatApkSize(fileSize);
            // {0} takes the version and {1} the formatted size; for new_version "5.0", the text's
            // {0} becomes "5.0".
            String apkSizeStr = getString(R.string.apk_size).replace("{0}", newVersion)
                    .replace("{1}", apkSize);
            apkSizeStr = Common.replaceMoreLineFeed(apkSizeStr);
            
			if(!SU.isEmpty(apkSizeStr) && !SU.isEmpty(newVersionInfo)) {
				showUpdateVersionDialog(apkSizeStr, newVersionInfo);
			}
		}
	}
    
    private String formatApkSize(final String fileSize) {
        // Falls back to "0 B" when the text is not a long, for example "abc"; any exception thrown
        // while formatting is also swallowed.
        String result = "0 B";
        try {
            long size = Long.parseLong(fileSize);
            result = StringUtils.humanReadableByteCount(size);
        } catch (Exception e) {
        }
        return result;
    }
    
    private void showUpdateVersionDialog(String apkSize, final String versionInfo) {
        // Only one dialog is kept: any earlier one is dismissed before the new one replaces the
        // field.
        if (mDefineAlertDialog != null) {
            mDefineAlertDialog.dismiss();
        }
        checkNewBut.setEnabled(true);
        mDefineAlertDialog = new CustomizedAlertDialog(this, R.drawable.define_appear_icon,
                getString(R.string.new_version_info), apkSize,
                new CustomizedAlertDialog.OnClickYesListener() {
                    @Override
                    public void onClickYes() {
                        // Yes starts the download with the full stored JSON; the No listener does
                        // nothing here.
                        UpdateManager.downloadNewVersion(getApplicationContext(), null, versionInfo,
                                0);
                    }
                }, new CustomizedAlertDialog.OnClickNoListener() {
                    @Override
                    public void onClickNo() {}
                });
        if (mDefineAlertDialog != null) {
            showAndManageDialog(mDefineAlertDialog);
        }
        mDefineAlertDialog.setYesButText(getString(R.string.update_now));
        mDefineAlertDialog.setNoButText(getString(R.string.update_later));
    }

	private void installDownloadedApk() throws JSONException {
		Log.v(TAG, "action:installDownloadedApk");
		final String newVersionInfo = Global.getNewVersionInfo();
		// Parse errors propagate as JSONException and are logged by the handler, and no dialog is
		// shown.
		JSONObject updateJson = new JSONObject(newVersionInfo);
		final String newVersion = updateJson.getString("new_version");
		if(mDefineAlertDialog != null){
			mDefineAlertDialog.dismiss();
		}
		checkNewBut.setEnabled(true);
		mDefineAlertDialog = new CustomizedAlertDialog(AboutKKTeamActivity.this, R.drawable.define_appear_icon,
				getString(R.string.new_version_install),
				getString(R.string.prompt_install),
				new CustomizedAlertDialog.OnClickYesListener() {
					@Override
					public void onClickYes() {
						String fileName = UpdateManager.getApkFilename(AboutKKTeamActivity.this, newVersion, Config.SOURCE);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Points the viewer at the package file by file path with the
						// package-archive MIME type; the new-task flag starts it in a separate
						// task.
						intent.setDataAndType(Uri.parse("file://" + fileName),
								"application/vnd.android.package-archive");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}, new CustomizedAlertDialog.OnClickNoListener() {
					@Override
					public void onClickNo() {
					}
				});
		if (mDefineAlertDialog != null) {
			showAndManageDialog(mDefineAlertDialog);
		}
    }
    
    @Override
    protected void onResume(){
        super.onResume();
    }
    
    @Override
    protected void onDestroy() {
    	// Removes this listener.
    	mgestures.removeOnGesturePerformedListener(this);
		super.onDestroy();
    }

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		ArrayList<Prediction> predictions =mLibrary.recognize(gesture);
		// Only the top prediction counts, and only when its score exceeds 1.0. The named gesture
		// shows the build source, any other confident match hides it, and weak matches change
		// nothing.
		if(predictions.size()>0){
			Prediction prediction = predictions.get(0);
			if (prediction.score > 1.0) {
				if(prediction.name.equals("Thunder Spell")){
					mchannelText.setVisibility(View.VISIBLE);
					mchannelText.setText(Config.SOURCE);
				}else{
					mchannelText.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
}
