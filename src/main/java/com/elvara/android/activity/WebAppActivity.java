/*
 * Hosts a web app in a WebView, set up from intent extras (address, title, full-screen flag, app
 * id), and exposes a JavaScript bridge named "kktalk" whose requests reach the activity as
 * messages on mHandler. The handler runs on the main thread and dispatches the page load timeout,
 * the payment result dialog, score and profile refreshes, photo capture or pick, and opening the
 * comment editor. The photo path is takePhoto or choicePhoto, then onActivityResult, then
 * cropCameraImage, then the crop result, then processGotImage on a worker thread, which uploads,
 * posts and reports back to the page. Payment and comment results also return through
 * onActivityResult and call JavaScript functions on the page. Static fields carry the file id and
 * file paths between these steps.
 */
package com.elvara.android.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvara.android.Config;
import com.elvara.android.Constants;
import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.components.KKWebChromeClient;
import com.elvara.android.components.KKWebViewCallback;
import com.elvara.android.components.KKWebViewClient;
import com.elvara.android.data.ChatMsg;
import com.elvara.android.data.Comment;
import com.elvara.android.data.MediaMessage;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.android.helper.WebHelper;
import com.elvara.android.pay.BaseHelper;
import com.elvara.android.pay.ResultChecker;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.common.utils.AndroidUtil;
import com.elvara.im.protocol.req.UserScoreRequestCommand;
import com.elvara.im.protocol.simpreq.GetScoreRequest;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Members used but not declared here, such as webView, mProgressDialog, dismissDialog, getProfile
 * and sendMessage2Service, come from WebBaseActivity or its ancestors.
 */
public class WebAppActivity extends WebBaseActivity {
    
    private static final String TAG = "WebAppActivity";
    
    /**
     * Intent extra key read in onCreate; with TITLE_NAME, IS_FULL_SCREEN and APP_ID it carries the
     * launch settings, and missing extras default to null, false and 0.
     */
    public static final String URL = "url";
    
    public static final String TITLE_NAME = "name";
    
    public static final String IS_FULL_SCREEN = "isFullScreen";
    
    public static final String APP_ID = "appId";
    
    /**
     * Request codes 1 to 4 split onActivityResult into camera, crop, gallery and comment branches;
     * the payment branch there uses code 0, the value MSG_START_ACTIVITY_FOR_SCORE passes to
     * startActivityForResult.
     */
    private static final int CAMERA_REQUEST_CODE = 1;
    
    /**
     * Handler message codes 0x01 to 0x0A must stay distinct from PROGRESS_BEGIN and PROGRESS_END,
     * because all of them share one switch in mHandler.
     */
    private static final int MSG_START_PROGRESS = 0x01;
    
    private static final int MSG_STOP_PROGRESS = 0x02;
    
    private static final int MSG_STOP_PROGRESS_TIMEOUT = 0x03;
    
    private static final int MSG_SHOW_RESULT = 0x04;
    
    private static final int MSG_START_ACTIVITY_FOR_SCORE = 0x05;
    
    private static final int MSG_UPDATE_SCORE = 0x06;
    
    private static final int MSG_UPDATE_PROFILE = 0x07;
    
    private static final int MSG_MAKE_ACTION_FROM_CAMERA = 0x08;
    
    private static final int MSG_MAKE_ACTION_FROM_PICK = 0x09;
    
    private static final int MSG_SEND_COMMNET = 0x0A;

    private static final int MSG_CODE_REFRESH_KB = 0x00;

    private static final int PROGRESS_BEGIN = 100;

    private static final int PROGRESS_END = 101;

    /**
     * 60 * 1000 = 60000 ms, so the page gets one minute to answer before the screen gives up.
     */
    private static final int TIMEOUT_WAIT_RESPONSE = 60 * 1000;

    /**
     * Assigned only in the non-full-screen branch of onCreate, and read by the progress listener
     * only in that mode.
     */
    private TextView mTextView = null;
    
    private RelativeLayout mRelativeLayout = null;

    private static final int PHOTO_PICKED_WITH_DATA = 2;
    
    private static final int PICKED_LOCATION_IMAGE = 3;

    private static final int REQUEST_COMMENT = 4;
    
	/**
	 * Static, so the crop output file is shared by every instance of this activity; it is created
	 * in cropCameraImage and deleted on cancel.
	 */
	private static File mBigAvatarFile;

	/**
	 * Set by takePhoto or choicePhoto before the capture starts; it names the crop output file and
	 * is the id passed to the upload.
	 */
	private static String mCurrentAvatarFileId;

	/**
	 * Absolute path of the temporary capture file; onActivityResult rebuilds mCurrentCameraFile
	 * from it.
	 */
	private static String cameraFilePath = "";
    
	private static File mCurrentCameraFile;
	
    // 处理消息
    private final Handler mHandler = new Handler() {
        // Created with the default constructor while the activity is built on the main thread, so
        // the bridge callbacks and the upload thread can reach views through it.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // Arms the one-minute timeout; unless MSG_STOP_PROGRESS removes it first,
            // MSG_STOP_PROGRESS_TIMEOUT dismisses the dialog and closes the screen.
            case MSG_START_PROGRESS:
                // 开后定时器去监控用户响应
                mHandler.sendEmptyMessageDelayed(MSG_STOP_PROGRESS_TIMEOUT, TIMEOUT_WAIT_RESPONSE);
                break;
            case MSG_STOP_PROGRESS_TIMEOUT:
                Log.d(TAG, "Access webapp timeout. dismiss progress.");
                dismissDialog(mProgressDialog);
                SU.showOwnToast(getApplicationContext(),
                        "Access webapp timeout. Try it later.");
                // Closing the activity ends the web app entirely, so a slow page never stays
                // behind a stuck dialog.
                finish();
                break;
            case MSG_STOP_PROGRESS:
                // 收到响应，停止掉定时器
                mHandler.removeMessages(MSG_STOP_PROGRESS_TIMEOUT);
                dismissDialog(mProgressDialog);
                break;
            // arg1 is the code from ResultChecker: 1 shows a signature failure dialog, 0 only
            // logs, 2 refreshes the current user's score and profile, and any other value does
            // nothing.
            case MSG_SHOW_RESULT:
                int result = msg.arg1;
                if (result == 1 // 签名认证失败
                ) {
                    BaseHelper.showDialog(WebAppActivity.this,
                            getString(R.string.alert_information),
                            getString(R.string.check_sign_failed),
                            android.R.drawable.ic_dialog_alert);
                } else if (result == 0) { // 放弃支付
                    Log.w(TAG, "\u652f\u4ed8\u5931\u8d25\u6216\u8005\u7528\u6237\u653e\u5f03\u652f\u4ed8");
                } else if (result == 2) { // 支付成功
                    Log.w(TAG, "\u652f\u4ed8\u6210\u529f");
                    sendGetKBRequest();// 获取更新后的信用数
                    getProfile(Global.getCommonUid());
                }
                break;
            // The bridge callback posts this message with a ready Intent in obj; request code 0
            // sends its result to the payment branch of onActivityResult.
            case MSG_START_ACTIVITY_FOR_SCORE:
                Log.i(TAG, "START_ACTIVITY_FOR_RESULT");
                Intent intent = (Intent) msg.obj;
                startActivityForResult(intent, 0);
                break;
            case MSG_UPDATE_SCORE:
                sendGetKBRequest();
                break;
            case MSG_UPDATE_PROFILE:
                // arg1 carries the uid whose profile is fetched.
                getProfile(msg.arg1);
                break;
            case MSG_MAKE_ACTION_FROM_CAMERA:
                // The camera and gallery requests from the page are run here on the main thread,
                // since they start activities.
                takePhoto();
                break;
            case MSG_MAKE_ACTION_FROM_PICK:
                choicePhoto();
                break;
            case MSG_SEND_COMMNET:
                // obj is the raw comment JSON that the page sent through the bridge.
                String json = (String)msg.obj;
                Log.d(TAG, "web called send comment json content is: " + json);
                startSendComment(json);
                break;
            case PROGRESS_BEGIN:
            	// The upload thread sends this message; the flag is reset so a cancel from an
            	// earlier upload does not carry over.
            	mCancelUploadAvater = false;
            	showProgressDialog(WebAppActivity.this, 0, null, true);
            	// Cancelling the dialog does not stop the upload; it only sets the flag, and
            	// processGotImage then skips posting and reports failure.
            	mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						mCancelUploadAvater = true;
					}
				});
            	break;
            case PROGRESS_END:
            	dismissDialog(mProgressDialog);
            	break;
            default:
                break;
            }
        }
    };

    private TextView mTitleView;
    private Button mBackWebBut;
    private View.OnClickListener backButClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Steps back through web history first, and leaves the screen only when no earlier
            // page remains.
            if(webView.canGoBack()){
                webView.goBack();
            }else {
                finish();
            }
        }
    };
    private boolean mIsFullScreen;
    private LinearLayout mWaitWebLayout;
    private ProgressBar mWaitWebBar;

    /**
     * Outside full-screen mode the corner indicator shows when progress is below 20 and hides at
     * 100; between those values visibility stays unchanged, e.g. 15 shows it, 50 leaves it, 100
     * hides it.
     */
    private KKWebChromeClient.WebChromeClientListener mWebChromeClientListener = new KKWebChromeClient.WebChromeClientListener() {
        
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if(!mIsFullScreen) {
                if (100 == newProgress) {
                    mTextView.setText(newProgress + "%");
                    mRelativeLayout.setVisibility(View.INVISIBLE);
                } else if (newProgress < 20) {
                    mRelativeLayout.setVisibility(View.VISIBLE);
                }
            }else {
                // In full-screen mode the floating back button is visible while loading and hidden
                // at 100, when the wait layout shown in onCreate is also hidden for good.
                if(100 == newProgress) {
                    mBackWebBut.setVisibility(View.INVISIBLE);
                    mWaitWebLayout.setVisibility(View.INVISIBLE);
                }else if(newProgress < 20){
                    mBackWebBut.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    @Override
    public void setTitle(String pageTitle) {
        // Page titles go to the custom title bar view, which full-screen mode hides.
        mTitleView.setText(pageTitle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is read before any view is set up, because every layout branch below depends on
        // it.
        mIsFullScreen = getIntent().getBooleanExtra(IS_FULL_SCREEN, false);
        setContentView(R.layout.webapp);
        String name = getIntent().getStringExtra(TITLE_NAME);
        String url = getIntent().getStringExtra(URL);
        int appId = getIntent().getIntExtra(APP_ID, 0);
        mTitleView = (TextView) findViewById(R.id.view_title);
        View titleBar = findViewById(R.id.title_bar);
        mBackWebBut = (Button) findViewById(R.id.back_web_but);
        mWaitWebLayout = (LinearLayout) findViewById(R.id.web_wait_layout);
        mWaitWebBar = (ProgressBar) findViewById(R.id.web_wait_progress);
        // Swaps in the app's own spinner drawable when Config reports the flag false; the same
        // switch is applied to the corner spinner below.
        if (!Config.isRecorderNewNeeded()) {
        	mWaitWebBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressbar));
		}
        // Inflated without a parent; it is attached to the right title slot only in normal mode.
        mRelativeLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.webview_progressbar, null);
        // Full-screen hides the title bar and relies on the floating back button and the wait
        // layout instead.
        if(mIsFullScreen) {
            titleBar.setVisibility(View.GONE);
            mBackWebBut.setVisibility(View.VISIBLE);
            mWaitWebLayout.setVisibility(View.VISIBLE);
            mBackWebBut.setOnClickListener(backButClickListener);
        }else {
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            		LinearLayout.LayoutParams.WRAP_CONTENT);
            //add back button to left view
			Button backButton = new Button(getApplicationContext());
			// The back button is built in code and placed in the left title slot; setTextColor(-1)
			// is ARGB 0xFFFFFFFF, opaque white.
			backButton.setPadding(-1, 0, -1, 0);
			backButton.setText(R.string.btn_back);
			backButton.setGravity(Gravity.CENTER);
			backButton.setTextColor(-1);
			backButton.setBackgroundResource(R.drawable.opt_back_action_selector);
			backButton.setOnClickListener(backButClickListener);
			LinearLayout leftLinearLayout = (LinearLayout)findViewById(R.id.add_leftView);
			leftLinearLayout.addView(backButton,lParams);
			// The progress indicator gets a fixed 43 dp square in the right title slot.
			LinearLayout.LayoutParams rParams = new LinearLayout.LayoutParams(Common.dip2px(this, 43), Common.dip2px(this, 43));
			ProgressBar progressBar = (ProgressBar)mRelativeLayout.findViewById(R.id.webview_pb);
			if (!Config.isRecorderNewNeeded()) {
				progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressbar));
			}
			mTextView = (TextView)mRelativeLayout.findViewById(R.id.webview_pb_tv);
			LinearLayout rightLinearLayout = (LinearLayout)findViewById(R.id.add_rightView);
			rightLinearLayout.addView(mRelativeLayout, rParams);
        }
        webView = (WebView) findViewById(R.id.webapp);

        // The clients and the bridge are installed before loadUrl, so the first page already
        // reports progress and can call "kktalk".
        webView.setWebChromeClient(new KKWebChromeClient(this, mWebChromeClientListener));
        webView.setWebViewClient(new KKWebViewClient(this));
        WebHelper.setDefaultWebviewSettings(webView);
        WebHelper.setAppCacheWebviewSettings(getApplicationContext(), webView);
        KKWebViewCallback webViewCallback = new KKWebViewCallback(this);
        // The bridge posts its activity launch requests to mHandler with this message code.
        webViewCallback.setCallBackHandler(mHandler, MSG_START_ACTIVITY_FOR_SCORE);
        webView.addJavascriptInterface(webViewCallback, "kktalk");

        mTitleView.setText(name);
        // The extra's address is rewritten together with the app id before loading.
        url = WebHelper.buildDefaultWebappUrl(getApplicationContext(), url, appId);
        Log.i(TAG, "url: " + url);
        webView.loadUrl(url);
    }

    private void sendGetKBRequest() {
        Log.i(TAG, "\u5f00\u59cb\u540c\u6b65userScore\u5230\u5ba2\u6237\u7aef");
        int uid = Global.getCommonUid();
        // Asks only for the current user's score, as a one-element uid array wrapped in a command
        // for the service.
        GetScoreRequest getScoreRequest = new GetScoreRequest(new int[] {
            uid
        });
        UserScoreRequestCommand userScoreRequestCommand = new UserScoreRequestCommand(getScoreRequest);
        sendMessage2Service(1110, 3, userScoreRequestCommand);
    }
    
    protected void onResume() {
        Log.v(TAG, "onResume");
        super.onResume();
        
        // Binds the service each time the screen resumes, before any score or image message is
        // sent through sendMessage2Service.
        startBindService();
    }
    
	protected void takePhoto() {
		// Without writable storage neither the temporary capture file nor the crop output can be
		// written, so nothing starts.
		if (!AndroidUtil.hasStorage(true)) {
			SU.showOwnToast(this, R.string.sdcard_no_writable);
			return;
		}

		// Generate a UUID as the avatar file name if file not existing.
		mCurrentAvatarFileId = Global.generateFileId();

		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		try {
			// The capture goes to a new temporary .jpg in the external cache; if it cannot be
			// created the IOException is logged and the camera is not launched.
			mCurrentCameraFile = File.createTempFile("camera", ".jpg", new File(Constants.DIR_EXTERNAL_CACHE));
			cameraFilePath = mCurrentCameraFile.getAbsolutePath();
			// On devices Config flags, the camera is asked to return a bitmap in the result data,
			// which onActivityResult writes to cameraFilePath itself.
			if (Config.isSonyErisson()) {
				intent.putExtra("return-data", true);
			} else {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
						.fromFile(mCurrentCameraFile));
			}
			startActivityForResult(intent, CAMERA_REQUEST_CODE);
		} catch (IOException e) {
			Log.e(TAG, "Create tmp camera image failed", e);
		}
	}

	protected void choicePhoto() {
		if (!AndroidUtil.hasStorage(true)) {
			SU.showOwnToast(this, R.string.sdcard_no_writable);
			return;
		}
		// Generate a UUID as the avatar file name if file not existing.
		mCurrentAvatarFileId = Global.generateFileId();

		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		try {
			// With no app able to pick an image, a toast is shown instead of a crash.
			startActivityForResult(intent, PICKED_LOCATION_IMAGE);
		} catch (ActivityNotFoundException ex) {
			SU.showOwnToast(this, R.string.not_install_open_this_app);
		}
	}
    
    /**
     * Parses the comment JSON sent by the web page and opens the comment editor.
     * @param json
     * void
     */
    private void startSendComment(String json) {

        // The editor's result returns as REQUEST_COMMENT; any parse failure below is only logged
        // and the editor never opens.
        Intent intent = new Intent(this, MakeCommentActivity.class);

        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(json);
            Comment comment = Comment.parserCommentQueryJson(jsonObj);
            // A zero commentId or commentUid means the page did not name a comment, so level 1 is
            // used; naming one makes this a level 2 reply.
            if (comment.commentId == 0 || comment.commentUid == 0) {
                comment.level = 1;
            } else {
                comment.level = 2;
            }
            // When no source is given, the source defaults to the comment being answered, which
            // may itself be zero.
            if (comment.sourceCommentId == 0 || comment.sourceCommentUid == 0) {
                comment.sourceCommentId = comment.commentId;
                comment.sourceCommentUid = comment.commentUid;
            }
            if (!SU.isEmpty(comment.sourceMsgIds)) {
                // sourceMsgIds is "msgId:uid", e.g. "1205:88" gives sourceMsgId 1205 and sourceUid
                // 88; any other part count is ignored, and a non-number is caught below.
                String[] paramaArray = comment.sourceMsgIds.split(":");
                if (paramaArray.length == 2) {
                    comment.sourceMsgId = Integer.parseInt(paramaArray[0]);
                    comment.sourceUid = Integer.parseInt(paramaArray[1]);
                }
            }
            comment.replyContent = comment.commentContent;
            // The same message type value 21 that sendImage2Space passes for posted images.
            comment.sourceMsgType = 21;

            intent.putExtra("commentData", comment);
            startActivityForResult(intent, REQUEST_COMMENT);
        } catch (JSONException e) {
            Log.d(TAG, "parse comment json error");
        } catch (Exception e) {
            Log.d(TAG, "parse comment json error");
        }

    }
	

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "requestCode:" + requestCode + " resultCode:" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel from camera, gallery or crop deletes both temporary files and returns; a
        // cancelled comment still reaches the REQUEST_COMMENT block at the end.
        if (resultCode == Activity.RESULT_CANCELED && (requestCode == PICKED_LOCATION_IMAGE
		|| requestCode == CAMERA_REQUEST_CODE || requestCode == PHOTO_PICKED_WITH_DATA)) {
            if (mCurrentCameraFile != null && mCurrentCameraFile.exists()) {
                mCurrentCameraFile.delete();
                mCurrentCameraFile = null;
            }

            if (mBigAvatarFile != null && mBigAvatarFile.exists()) {
                mBigAvatarFile.delete();
                mBigAvatarFile = null;
            }

			return;
		}
        // The camera result is found through cameraFilePath rather than through data, since with
        // EXTRA_OUTPUT the image is already in that file.
        if (resultCode == Activity.RESULT_OK && requestCode == CAMERA_REQUEST_CODE) { // Got taked photo
			if (!SU.isEmpty(cameraFilePath)) {
				// 索爱手机,拍照返回的data非空
				if (data != null && Config.isSonyErisson()) {
					// The returned bitmap is written over the temporary file at JPEG quality 80,
					// and saveBitmapToJpegFile recycles it.
					Bitmap takedPhotoBitmap = (Bitmap) data.getExtras().get(
							"data");
					if (takedPhotoBitmap != null) {
						try {
							saveBitmapToJpegFile(takedPhotoBitmap,
									cameraFilePath, 80);
						} catch (Exception e) {
							Log.e("WebAppActivity", "\u62cd\u7167\u538b\u7f29\u56fe\u7247\u51fa\u9519!");
						}
					}
				}

				mCurrentCameraFile = new File(cameraFilePath);
				if (mCurrentCameraFile != null) {
					// Rechecked because the camera may return OK without ever writing the file;
					// cropping is then skipped.
					if (!mCurrentCameraFile.exists()) { // Check again
						Log.e(TAG,
								"Unexpected: taked photo does not exist - "
										+ mCurrentCameraFile.getAbsolutePath());
						return;
					}

					Log.v(TAG, "Got camera file - "
							+ mCurrentCameraFile.getAbsolutePath());
					Uri uri = Uri.fromFile(mCurrentCameraFile);
					if (uri != null) {
						cropCameraImage(uri);
					}
				}
			}

		} else if (resultCode == Activity.RESULT_OK
				&& requestCode == PICKED_LOCATION_IMAGE) {
			// The gallery result supplies a content Uri, which goes straight to the crop step.
			Uri uri = data.getData();
			if (uri != null) {
				cropCameraImage(uri);
			}
		} else if (resultCode == Activity.RESULT_OK
				&& requestCode == PHOTO_PICKED_WITH_DATA) {
			// The crop wrote into mBigAvatarFile; a missing file or one of 0 bytes means the crop
			// produced nothing, so no upload starts.
			if (mBigAvatarFile == null || !mBigAvatarFile.exists()) {
				Log.w(TAG, "Crop image returned NULL");
			} else {
				if (mBigAvatarFile.length() == 0) {
					Log.w(TAG, "Unexpected: crop rturned image length is 0");
					return;
				}

				// The upload blocks, so it runs on a new thread; the dialog is shown through
				// mHandler because this thread cannot touch views.
				new Thread() {
					public void run() {
						// 显示上传图片进度
						mHandler.sendEmptyMessage(PROGRESS_BEGIN);
						processGotImage();
					}
				}.start();
			}
		}else if (resultCode == Activity.RESULT_OK && requestCode == 4) { //评论
    		// For code 4 this refresh runs, and then the REQUEST_COMMENT block below also runs
    		// nativeSuccessCallback, so an OK result calls both functions.
    		webView.loadUrl("javascript:ajaxUpdateData();");
        } else if (resultCode == Activity.RESULT_OK && requestCode == 0) { //支付宝
            // The page is refreshed before the signature check; the check's result is posted to
            // mHandler, so the dialog is always shown on the main thread.
            if (null != data) {
                String strRet = data.getStringExtra("strRet");
                webView.loadUrl("javascript:ajaxUpdateData();");
                ResultChecker resultChecker = new ResultChecker(strRet);
                resultChecker.checkSign(new ResultChecker.ResultCheckerListener() {
                    
                    @Override
                    public void onCheckComplete(int resuttCode) {
                        mHandler.obtainMessage(MSG_SHOW_RESULT, resuttCode, 0).sendToTarget();
                    }
                });
               
            } else {
                Log.e(TAG, "onActivityResult(): \u8fd4\u56de\u6570\u636e\u4e3a\u7a7a");
            }
        } 
        // Result OK calls the page's success function and CANCELED its failure function; any other
        // result code calls neither.
        if (requestCode == REQUEST_COMMENT) {
            if (webView != null) {
                if(resultCode == Activity.RESULT_OK) {
                    Log.d(TAG, "send comment success !!!");
                    webView.loadUrl("javascript:nativeSuccessCallback();");
                }else if(resultCode == Activity.RESULT_CANCELED){
                    Log.d(TAG, "send comment fail !!!");
                    webView.loadUrl("javascript:nativeFailedCallback();");
                }
            } else {
                Log.d(TAG, "webView is null !!");
            }
        }
    }
    
    /**
     * Written by the dialog's cancel listener on the main thread and read by processGotImage on
     * the upload thread.
     */
    private boolean mCancelUploadAvater = false;

    private void processGotImage() {
        // Delete original camera picture
        deleteOriginalCameraFileIfPossible();
        Log.i(TAG, "\u5f00\u59cb\u4e0a\u4f20\u56fe\u7247");
        // A null id means the upload failed; otherwise the returned id names the uploaded image.
        String newFileId = UserPhotoManager.upload(mCurrentAvatarFileId);
        if (newFileId == null) {
            Log.e(TAG, "Failed to upload");
            loadUrlOnUiThread("javascript:nativeFailedCallback();");
        } else {
            Log.i(TAG, "\u4e0a\u4f20\u56fe\u7247\u5230\u6587\u4ef6\u670d\u52a1\u5668\u6210\u529f");
            // 发布动态
            if (!mCancelUploadAvater) {
                sendImage2Space(newFileId);
                mBigAvatarFile = null;
                Log.i(TAG, "\u53d1\u5e03\u52a8\u6001\u6210\u529f");
                loadUrlOnUiThread("javascript:nativeSuccessCallback();");
             
            } else {
                Log.i(TAG, "\u53d1\u5e03\u52a8\u6001\u5931\u8d25");
                loadUrlOnUiThread("javascript:nativeFailedCallback();");
            }
        }
        // 结束上传图片进度
        mHandler.sendEmptyMessage(PROGRESS_END);
    }

    /** The upload runs on its own thread; the page is told on the UI thread, as WebView needs. */
    private void loadUrlOnUiThread(final String url) {
        mHandler.post(new Runnable() {
            public void run() {
                // Checked when the runnable runs on the main thread, not when it was posted from
                // the upload thread.
                if (webView != null) {
                    webView.loadUrl(url);
                }
            }
        });
    }
    @Override
    protected boolean isShowAdNeeded() {
        // Answers the base class hook with true for every instance of this screen.
        return true;
    }
    
	@Override
	protected void onDestroy() {
		// Clears every pending message and runnable, so neither the 60 s timeout nor a queued page
		// callback can run after destruction.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	// 监听后退键
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hardware back walks web history first, matching the on-screen back buttons.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void deleteOriginalCameraFileIfPossible() {
		// Clearing the field after deletion keeps a later cancel in onActivityResult from deleting
		// the same file again.
		if (mCurrentCameraFile != null && mCurrentCameraFile.exists()) {
			mCurrentCameraFile.delete();
			mCurrentCameraFile = null;
		}
	}

	private void sendImage2Space(String imageId) {
		// The size is read from the local file at the path built from the returned id;
		// File.length() gives 0 if that file does not exist.
		File imageFile = new File(
				UserPhotoManager.getSpaceBigPhotoPathfile(imageId));
		int imageSize = (int) imageFile.length();

		MediaMessage mediaMessage = MediaMessage.newImageMessage(imageId,
				imageSize, null);

		String msgContent = mediaMessage.toJSON().toString();

		// The image message is serialized to JSON as the content, and the prepared command is
		// attached to the same message object sent to the service.
		mediaMessage.messageCommand = ChatMsg
				.prepareSendMessage(
						21,
						msgContent,
						1000000003,
						getContentResolver(),
						3);

		sendMessage2Service(151,
				3, mediaMessage);
	}

	private void cropCameraImage(Uri uri) {
		// Send image as photo to the server
		Intent intent = Common.getCropIntent(this);
		intent.setDataAndType(uri, "image/*");

		String filePath = UserPhotoManager
				.getSpaceBigPhotoPathfile(mCurrentAvatarFileId);
		mBigAvatarFile = new File(filePath);
		try {
			// The empty output file is created before the crop starts; if that fails, nothing is
			// cropped and no result arrives.
			mBigAvatarFile.createNewFile();
		} catch (IOException e) {
			Log.w(TAG, "create big avatar file error", e);
			return;
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(mBigAvatarFile));

		// The result returns as PHOTO_PICKED_WITH_DATA, which checks this file and starts the
		// upload.
		startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
	}

	private void saveBitmapToJpegFile(Bitmap bitmap, String filepath,
			int jpegQuality) throws IOException {
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try {
			fos = new FileOutputStream(filepath);
			bos = new BufferedOutputStream(fos);
			// Writes the JPEG through a buffered stream; the quality is a 0 to 100 value, e.g. 80
			// from onActivityResult.
			bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, bos);
		} finally {
			// 释放Bitmap的native内存，不然会等到finalize阶段，释放的慢，会导致OOM.
			if (bitmap != null) {
				// The bitmap is recycled even when writing fails, so callers must not use it
				// afterwards.
				bitmap.recycle();
			}
			if (bos != null) {
				// The buffered stream is closed first so its buffered bytes are flushed into the
				// file before the underlying stream closes.
				bos.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
	}
    
}
