/*
 * Runs a one-to-one chat screen for the friend named by the "uid" intent extra. It loads that
 * friend's record through the content resolver and finishes at once if no record exists. It sets
 * up the emoji (face) panel, earpiece or speaker mode and a touch-swallowing screen cover, and
 * swaps the send and record buttons as the soft keyboard appears and hides. Pictures pass through
 * a chain of activity results: a camera shot (201) or a gallery pick (203) opens a preview (205).
 * The preview's result starts a background thread that writes a scaled JPEG under a new file id
 * and hands it to prepareSendImage, or for one uid first to ShareActivity (9001), whose result
 * comes back here with a description.
 */
package com.elvara.android.activity;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.elvara.android.Config;
import com.elvara.android.Global;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.components.DetectSoftKeyboard;
import com.elvara.android.components.EmotionParser;
import com.elvara.android.components.FlipPageWidget;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.helper.MediaFileManager;
import com.elvara.android.helper.MediaShowHelper;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.common.utils.ImageUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 点对点聊天界面
 */
public class PairChatActivity extends BaseActivity implements DetectSoftKeyboard.Listener, View.OnTouchListener,
		GestureDetector.OnGestureListener {

	/**
	 * Null only when no local record matches the requested uid, in which case onCreate finishes
	 * before any view is set up.
	 */
	private ChatFriend mCurrentChatFriend;
	private int mFriendUid;
	
	private Context mContext;

	/**
	 * Static, so the camera output path is shared by every instance of this activity in the
	 * process; sendCameraImage and the 201 result branch read it rather than a path from the
	 * returned intent.
	 */
	private static String mCurrentCameraFilepath;

	private View twoSquare;

	private ImageView mEarImageView;
	private ImageView mImageViewCoverScreen;
	private LinearLayout mFaceHost;
	private ImageButton mFaceTab1;
	private ImageButton mFaceTab2;
	private ImageButton mFaceTab3;
	private ImageButton mFaceTab4;
	private GridView mFaceSelect1;
	private GridView mFaceSelect2;
	private GridView mFaceSelect3;
	private GridView mFaceSelect4;

	private String mLoadCategory;

	/**
	 * When it is 1, hiding the soft keyboard leaves the face panel open instead of restoring the
	 * normal input row.
	 */
	private int mClickFlag;
	private View mInputItemView;
	private ContentResolver mResolver;
	private AbsListView mChatMsgListView;

	private Button mSendContentBut;
	private Button mSwitchRecorderBut;

	private boolean mBSoftKeyboardShow;

	/**
	 * False when the stored listen mode is 0, which also shows the ear icon; any other mode sets
	 * it true.
	 */
	private boolean mIsHorn;

	private NotificationManager mNotificationManager;

	private EmotionParser mEmotionParser;
	
	private String mFromWhere;
	
	private boolean mIsFromNotification;
	
	private String mShareOrForwardContent;
	
	private Parcelable mShareImage;
	
	private String mThemeNotiMsgContent;
	
	private FlipPageWidget mFlipPageWidget;
	
	private long mRecorderedTime;
	
	private int mFriendDistance;
	/**
	 * Set only when the friend's stored distance is positive, so it stays null for zero or
	 * negative distances.
	 */
	private String mFriendDistanceInfo;
	
	private boolean mIsForward;
	
	/**
	 * Lets worker threads report back to the UI; sendSelectImage posts message 116 from its thread
	 * when the device runs out of space.
	 */
	private final Handler mHandler;

	private final View.OnClickListener mFaceTabClickListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v("PairChatActivity", "onCreate");
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The layout is set before BaseActivity's onCreate runs, and the screen is kept on for as
		// long as this window is shown.
		setContentView(R.layout.pair_chat);
		super.onCreate(savedInstanceState);
		MediaShowHelper.mScreenWidth = mScreenWidth;
        MediaShowHelper.mScreenHeight = mScreenHeight;
		mResolver = getContentResolver();
		mContext = this;
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = getIntent();

		mFriendUid = intent.getIntExtra("uid", 0);

		mLoadCategory = intent.getStringExtra("load_pair_chat_category");
		mIsForward=intent.getBooleanExtra("forward", false);
		mFromWhere=intent.getStringExtra("from");
		mIsFromNotification=intent.getBooleanExtra("isFromNotification", false);
		
		mShareOrForwardContent = intent.getStringExtra(Intent.EXTRA_TEXT);
		
		mThemeNotiMsgContent = intent.getStringExtra("ThemeNotiMsg");
		
		mShareImage = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		// A missing "uid" extra defaults to 0, and the lookup then decides whether the screen can
		// open at all.
		mCurrentChatFriend = ChatFriend.getChatFriendByUid(mResolver, mFriendUid);
		if (mCurrentChatFriend == null) {
			Log.d("PairChatActivity", "The uid does not exist locally yet - " + mFriendUid);
			SU.showOwnToast(this, R.string.contact_friend_data_not_exist);
			finish();
		} else {
			if (!SU.isEmpty(mFromWhere)&&mFromWhere.equals("webapp")) {
				// For the "webapp" entry point the profile is fetched using the uid taken from the
				// intent, before it is replaced by the stored record's uid.
				getProfile(mFriendUid);
			}
			mFriendUid = mCurrentChatFriend.uid;
			Log.v("PairChatActivity", "mFriendUid: " + mFriendUid + ", loadCategory: " + mLoadCategory);

			mEmotionParser = new EmotionParser(getApplicationContext());
			initViews();
			initAdapter();

			DetectSoftKeyboard mainLayout = (DetectSoftKeyboard) findViewById(R.id.test_keyboard); // 读取id
			mainLayout.setListener(this); // 当输入法出现和消失的时候需要采取相应的操作

			mFaceHost = (LinearLayout) findViewById(R.id.face_host);
			mFaceHost.setVisibility(View.GONE);
			mFaceTab1 = (ImageButton) findViewById(R.id.face_tab1);
			mFaceTab1.setOnClickListener(mFaceTabClickListener);
			mFaceTab2 = (ImageButton) findViewById(R.id.face_tab2);
			mFaceTab2.setOnClickListener(mFaceTabClickListener);
			mFaceTab3 = (ImageButton) findViewById(R.id.face_tab3);
			mFaceTab3.setOnClickListener(mFaceTabClickListener);
			mFaceTab4 = (ImageButton) findViewById(R.id.face_tab4);
			mFaceTab4.setOnClickListener(mFaceTabClickListener);

			mFaceSelect1 = (GridView) findViewById(R.id.face_tab1_grid);
			mFaceSelect2 = (GridView) findViewById(R.id.face_tab2_grid);
			mFaceSelect3 = (GridView) findViewById(R.id.face_tab3_grid);
			mFaceSelect4 = (GridView) findViewById(R.id.face_tab4_grid);
			// A stored height of 200 keeps the layout's own height; any other value replaces it,
			// except 100, which is forced to 200. For example, 300 gives 300 and 100 gives 200.
			if (KKPreferenceManager.getDefaultFaceLayoutHeight() != 200) {
				int layout_height = KKPreferenceManager.getDefaultFaceLayoutHeight();
				LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) mFaceHost.getLayoutParams();
				linearParams.height = layout_height;
				if (KKPreferenceManager.getDefaultFaceLayoutHeight() == 100) {
					linearParams.height = 200;
				}
				mFaceHost.setLayoutParams(linearParams);
			}
			
			
			registerPhoneCallListener();
			if (KKPreferenceManager.getListenMode() == 0) {
				mEarImageView.setVisibility(View.VISIBLE);
				mIsHorn = false;
			} else {
				mIsHorn = true;
			}
			mImageViewCoverScreen = (ImageView) findViewById(R.id.play_voice_in_ear_blackiv);
			// Consumes every touch, so while the black cover is shown nothing beneath it receives
			// taps.
			mImageViewCoverScreen.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			
			mFriendDistance = mCurrentChatFriend.location_friend_distance;
			if (mFriendDistance > 0) {
				mFriendDistanceInfo = SU.getReadableLocationDistance(this, mFriendDistance);
			}
		}
	}

	@Override
	public void onSoftKeyboardShown(boolean isShowing, int softKeyboardHeight) {
		mBSoftKeyboardShow = isShowing;
		if (isShowing) {
			mFaceHost.setVisibility(View.GONE);
			twoSquare.setVisibility(View.GONE);
			mFlipPageWidget.setIsAllowScoll(false);
			mChatMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			refreshSomeInputView(true);
		} else {
			if (mClickFlag == 1) {
				mFaceHost.setVisibility(View.VISIBLE);
				twoSquare.setVisibility(View.GONE);
				mFlipPageWidget.setIsAllowScoll(false);
				refreshSomeInputView(true);

			} else {
				twoSquare.setVisibility(View.VISIBLE);
				mFlipPageWidget.setIsAllowScoll(true);
				refreshSomeInputView(false);
			}
		}

	}
	
	/**
	 * INVISIBLE keeps each button's space in the layout. With pIsInput false, the send button
	 * still wins if the input box already holds text, so a typed draft is never hidden behind the
	 * record button.
	 */
	private void refreshSomeInputView(boolean pIsInput){
		if(pIsInput){
			mSendContentBut.setVisibility(View.VISIBLE);
			mSwitchRecorderBut.setVisibility(View.INVISIBLE);
		}else{
			if(null != mInputItemView
					&& !SU.isEmpty(((EditText) mInputItemView.findViewById(R.id.input)).getText().toString())){
				mSendContentBut.setVisibility(View.VISIBLE);
				mSwitchRecorderBut.setVisibility(View.INVISIBLE);
			}else{
				mSendContentBut.setVisibility(View.INVISIBLE);
				mSwitchRecorderBut.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * System users get the space big-photo path and everyone else the local media path; both send
	 * paths write the new image there.
	 */
	private String getImagePath(String fileId) {
		return Global.isSystemUser(mFriendUid) ? UserPhotoManager.getSpaceBigPhotoPathfile(fileId) : MediaFileManager
				.getLocalMediaPathfile(fileId);
	}

	private void sendCameraImage() {
		// Does nothing when no camera path was recorded, and only logs when the file is missing or
		// empty (zero bytes).
		if (!SU.isEmpty(mCurrentCameraFilepath)) {
			final File cameraFile = new File(mCurrentCameraFilepath);
			if (cameraFile.exists() && (cameraFile.length() != 0)) {
				mChatMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				Log.v("PairChatActivity", "Got camera file - " + mCurrentCameraFilepath);
				// The thumbnail work runs off the UI thread. A fresh file id is generated each
				// time, so repeated sends never overwrite each other.
				Thread thread = new Thread() {
					@Override
					public void run() {
						String fileId = Global.generateFileId();
						String imageFilePath = getImagePath(fileId);
						try {
							// Writes a copy scaled to the screen width at quality 80; on failure
							// the partial output is deleted and nothing is sent.
							ImageUtils.createThumbnail(cameraFile, imageFilePath, mScreenWidth, 80);
						} catch (IOException e) {
							new File(imageFilePath).delete();
							Log.e("PairChatActivity", "Generate big thumbnail failed", e);
							return;
						}

						// This uid goes through ShareActivity with request code 9001, and the send
						// happens later in onActivityResult with the returned description; all
						// other friends get prepareSendImage with no description.
						if (mFriendUid == 1000000002) {
							sendWeibo(fileId, 9001, true,0);
						} else {
							prepareSendImage(fileId, false, 1, null);
						}
					}
				};
				thread.start();
			} else {
				Log.e("PairChatActivity", "Unexpected: taked photo does not exist - " + mCurrentCameraFilepath);
			}
		}
	}

	private void sendSelectImage(String filePath) {
		// The first decode reads only the dimensions, so the sample size can be picked before any
		// pixels are loaded.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opts);
		int width = opts.outWidth;
		int height = opts.outHeight;
		// The sample size is the larger of the width and height ratios to the screen. For example,
		// 2448x3264 on a 480x800 screen gives 5 and 4, so 5; 480x1600 gives 1 and 2, so 2; an
		// image narrower than the screen gives 1.
		int widthReSize = width / mScreenWidth;
		int heightReSize = height / mScreenHeight;
		if (widthReSize <= 0) {
			widthReSize = 1;
		} else if(widthReSize < heightReSize){
			widthReSize = heightReSize;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = widthReSize;
		opts.inTempStorage = new byte[16 * 1024];
		final Bitmap bitmap2 = BitmapFactory.decodeFile(filePath, opts);

		// A null bitmap means the file could not be decoded, and the method then returns without
		// sending anything.
		if (null != bitmap2) {
			mChatMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			Thread thread = new Thread() {
				@Override
				public void run() {
					String fileId = Global.generateFileId();
					String imageFilePath = getImagePath(fileId);
					BufferedOutputStream bos = null;
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(imageFilePath);
						bos = new BufferedOutputStream(fos);
						// Re-encodes the decoded bitmap as JPEG quality 80 into the new file id's
						// path.
						bitmap2.compress(Bitmap.CompressFormat.JPEG, 80, bos);
					} catch (FileNotFoundException fnfe) {
						Log.e("PairChatActivity", "Copy select pic fail:" + fnfe.getMessage());
						return;
					} catch (IOException e) {
						// Only the "No space left on device" message raises handler message 116;
						// other I/O errors are just logged.
						if (e.getMessage().trim().equalsIgnoreCase("No space left on device")) {
							mHandler.sendEmptyMessage(116);
						}
						Log.w("PairChatActivity", "sendSelectImage fail: " + e);
					} finally {
						// The bitmap is recycled here, so it cannot be used again after this
						// point; each stream is closed in its own try so one failing close does
						// not skip the other.
						if (bitmap2 != null) {
							bitmap2.recycle();
							System.gc();
						}
						if (bos != null) {
							try {
								bos.close();
							} catch (IOException e) {
								// Do nothing
							}
						}
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}

						}
					}

					File picFile = new File(imageFilePath);
					// Files over 100 KB (102400 bytes) are rewritten in place as a screen-width
					// thumbnail; a failure there stops the send.
					if (picFile.length() > 100 * 1024) {
						try {
							ImageUtils.createThumbnail(picFile, imageFilePath, mScreenWidth, 80);
						} catch (IOException e) {
							Log.e("PairChatActivity", "Generate big thumbnail failed", e);
							return;
						}
					}

					if (mFriendUid == 1000000002) {
						sendWeibo(fileId, 9001, true,0);
					} else {
						prepareSendImage(fileId, false, 1, null);
					}
				}
			};
			thread.start();
		}
	}

	/**
	 * Reuses one result code, 205, for all previews and carries the original 201 or 203 code in
	 * the intent, so onActivityResult can tell a camera shot from a gallery pick.
	 */
	private void startPreview(String preview_file, int requestCode) {
		Intent intent = new Intent();
		intent.setClass(PairChatActivity.this, ImagePreviewActivity.class);

		intent.putExtra("preview_file", preview_file);
		intent.putExtra("request_code", requestCode);
		startActivityForResult(intent, 205);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.v("PairChatActivity", "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);

		// Code 200 refreshes the friend info whatever the result code was.
		if (requestCode == 200) {
			updateFriendInfo(mCurrentChatFriend.mobile);
		} else if (resultCode == RESULT_OK && (requestCode == 205)) {
			if (intent != null) {
				int code = intent.getIntExtra("request_code", 0);
				String filePath = intent.getStringExtra("preview_file");
				// For 201 the preview's path is ignored and sendCameraImage reads the static
				// camera path; only 203 sends the returned path.
				if (code == 201) {
					sendCameraImage();
				} else if (code == 203) {
					sendSelectImage(filePath);
				}
			}

		} else if (resultCode == RESULT_OK && requestCode == 201) {

			// 对于SonyEricsson的手机在Intent中携带data，保存并压缩图片到指定路径后再进入预览界面
			if (intent != null && Config.isSonyErisson()) {
				// The thumbnail from the "data" extra is written as JPEG quality 80 to the camera
				// path, so the preview opens the same file as on other devices.
				Bitmap bitmap = (Bitmap) intent.getExtras().get("data");
				if (bitmap != null) {
					try {
						saveBitmapToJpegFile(bitmap, mCurrentCameraFilepath, 80);
					} catch (Exception e) {
						Log.e("PairChatActivity", "拍照压缩图片出错!");
					}
				}
			}

			startPreview(mCurrentCameraFilepath, 201);
		} else if (requestCode == 203 && resultCode == RESULT_OK) {
			if (intent != null) {
				Uri originalUri = intent.getData(); // 获得图片的uri
				String uriString = "";
				if (originalUri != null) {
					uriString = originalUri.toString();
				}
				String filePath = "";
				Log.d("PairChatActivity", "when select send pictrue get the image file uri is: " + uriString);

				// Media-store URIs are resolved to a file path through the DATA column; an empty
				// cursor ends the selection silently.
				if (uriString.startsWith("content://media/external/images")) {

					Cursor cursor = mResolver.query(originalUri, new String[] { MediaStore.Images.Media.DATA }, null,
							null, null);
					if (cursor.getCount() <= 0) {
						cursor.close();
						return;
					}
					cursor.moveToFirst();
					filePath = cursor.getString(0);
					Log.d("PairChatActivity", "get the image file path is: " + filePath);
					cursor.close();

				} else {
					if (!uriString.contains("/sdcard")) {
						Log.w("PairChatActivity", "the file uriString unexpected!!!");
						SU.showOwnToast(mContext, R.string.file_path_form_error);
						return;
					}
					int subindex = uriString.indexOf("/sdcard", 0);
					filePath = uriString.substring(subindex, uriString.length());
					Log.d("PairChatActivity", "improper image uri obtained file path is: " + filePath);
				}
				startPreview(filePath, 203);
			}
		} else if (requestCode == 204 && resultCode == RESULT_OK) {
			if (intent != null) {
				Uri uri = intent.getData();
				// The URI's last segment is taken as a numeric contact id, and the picked
				// contact's name becomes the friend's display name.
				String idParm = uri.getLastPathSegment();
				int contactId = Integer.parseInt(idParm);
				String displayName = Common.getContactName(mResolver, contactId);

				if (!TextUtils.isEmpty(displayName)) {
					ContentValues contentValues = new ContentValues();
					contentValues.put(ChatFriend.DISPLAY_NAME, displayName);
					// Updates both the stored row and the in-memory friend, then refreshes the
					// title, so the screen and the database agree without reloading.
					ChatFriend.updateChatFriend(mResolver, contentValues, mCurrentChatFriend.uid);
					mCurrentChatFriend.displayName = displayName;

					TextView title = (TextView) findViewById(R.id.view_title);
					title.setText(mCurrentChatFriend.getPossibleName());
				}

			}
		} else if (9001 == requestCode) {
			if (resultCode == RESULT_OK) {
				String desc = intent.getStringExtra("desc");
				String fileId = intent.getStringExtra("fileId");
				Log.i("PairChatActivity", "desc:" + desc + " fileId:" + fileId);
				
				// Returned from ShareActivity after the uid 1000000002 branch, with the same file
				// id plus the entered description.
				prepareSendImage(fileId, false, 1, desc);
			}
		}else if(9002 == requestCode){
			if (resultCode == RESULT_OK) {
				String desc = intent.getStringExtra("desc");
				String fileId = intent.getStringExtra("fileId");
				// A duration missing from the result defaults to 0 before the voice file is sent.
				long mRecorderedTime = intent.getLongExtra("timeMills", 0);
				Log.i("PairChatActivity", "desc:" + desc + " fileId:" + fileId);
				sendVoice2Friend(fileId, desc, mRecorderedTime);
			}
		}

		// Runs for every request code, including the early-handled ones, but not when a 203 branch
		// returns early.
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * The duration extra is added only when positive, so picture shares send none; the result
	 * arrives under the caller's requestCode.
	 */
	private void sendWeibo(String fileId, int requestCode, boolean isPicture,long pTimeMills) {
		Intent intent = new Intent(this, ShareActivity.class);
		intent.putExtra("isPicture", isPicture);
		intent.putExtra("fileId", fileId);
		if(pTimeMills>0){
			intent.putExtra("timeMills", pTimeMills);
		}
		startActivityForResult(intent, requestCode);
	}

	/**
	 * 保存Bitmap到文件
	 */
	private void saveBitmapToJpegFile(Bitmap bitmap, String filepath, int jpegQuality) throws IOException {
		// Exceptions from opening or compressing reach the caller, which logs them. The bitmap is
		// always recycled in finally, so callers must not use it afterwards.
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try {
			fos = new FileOutputStream(filepath);
			bos = new BufferedOutputStream(fos);
			bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, bos);

		} finally {
			if (bitmap != null) {
				try {
					bitmap.recycle();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
