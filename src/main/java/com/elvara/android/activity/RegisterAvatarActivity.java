/*
 * Runs the avatar step of registration: it shows the user's current photo and a grid of up to
 * twelve nearby friends with distances, and lets the user pick a gallery image or take a camera
 * photo as the new avatar. Picking or capturing leads to a crop activity, and the crop result
 * starts a worker thread that uploads the image and sends it as an image message through the
 * service. The service's replies drive the rest: message 162 builds the thumbnail and stores the
 * id in the profile, and replies 1250 or 1299 show the new photo. Worker threads never touch
 * views; they post to mHandler, while mHandler2 shows the final result. The file ids and paths are
 * static fields set in one request and read in a later callback. The finish button proceeds only
 * once the profile's avatarFileId is non-empty.
 */
package com.elvara.android.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvara.android.Config;
import com.elvara.android.Constants;
import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.ChatMsg;
import com.elvara.android.data.MediaMessage;
import com.elvara.android.data.Profile;
import com.elvara.android.helper.AvatarCache;
import com.elvara.android.helper.StatManager;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.common.utils.AndroidUtil;
import com.elvara.common.utils.DialogUtil;
import com.elvara.common.utils.ImageUtils;
import com.elvara.im.protocol.req.MessageRequestCommand;
import com.elvara.im.protocol.req.ReportRequestCommand;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class RegisterAvatarActivity extends BaseActivity {
	private static final String TAG = "RegisterAvatarActivity";

	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult: camera
	 * capture is 1, the crop step is 2 and the gallery pick is 0.
	 */
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int PHOTO_PICKED_WITH_DATA = 2;

	private static final int PICKED_LOCATION_IMAGE = 0;

	/**
	 * PROGRESS_BEGIN and PROGRESS_END go to mHandler, so they must differ from UPDATE_SMALL_AVATAR
	 * (0) and UPDATE_MY_BIG_AVATAR (1) there; MSG_FINISHED goes to mHandler2.
	 */
	private static final int MSG_FINISHED = 102;
	private static final int PROGRESS_BEGIN = 100;
	private static final int PROGRESS_END = 101;

	private Button backButton;
	private Button finishButton;

	/**
	 * Absolute path of the temp file handed to the camera, set in takePhoto and read when the
	 * camera returns; an empty value skips the whole camera branch.
	 */
	private static String cameraFilePath = "";

	/**
	 * Regenerated on every pick or capture; cropCameraImage derives the crop output path from it
	 * and processGotImage uploads under it, so both steps must see the same value.
	 */
	private static String mCurrentAvatarFileId;

	/**
	 * Raw camera capture; deleted when a request is cancelled or once the cropped copy is being
	 * processed.
	 */
	private static File mCurrentCameraFile;

	private ImageView avatarImageView;

	private ImageButton choice;
	private ImageButton takePhoto;

	/**
	 * Id returned by UserPhotoManager.upload; read when service message 162 arrives to build the
	 * thumbnail and update the profile.
	 */
	private String mPhotoId;

	/**
	 * Crop output file, created empty before the crop starts, so a zero length after the crop
	 * means nothing was written.
	 */
	private static File mBigAvatarFile;

	/**
	 * Set by processGotImage and the 162 branch; on MSG_FINISHED, mHandler2 shows the new photo
	 * only when it is true and otherwise shows a failure toast.
	 */
	private boolean mPhotoSucceed;

	/**
	 * Stays 0 until uploadUserPhoto assigns it; replies 1250 and 1299 finish the flow only when it
	 * is above zero.
	 */
	private int mSetProfileIqId;

	/**
	 * Consumes the Back key so it neither finishes the activity nor reaches the superclass;
	 * leaving goes through backButton or finishButton.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Message codes for mHandler, posted by download threads once an avatar file is on disk.
	 */
	private static final int UPDATE_SMALL_AVATAR = 0;
	private static final int UPDATE_MY_BIG_AVATAR = 1;

	/**
	 * Twelve grid cells: avatar_ids[i], avatar_tv_ids[i] and ramdomAvatars[i] all describe cell i,
	 * so the three arrays must keep the same length and order.
	 */
	private final int[] avatar_ids = new int[] { R.id.avatar_a0, R.id.avatar_a1,
			R.id.avatar_a2, R.id.avatar_a3, R.id.avatar_a4,
			R.id.avatar_a5, R.id.avatar_a6, R.id.avatar_a7, R.id.avatar_a8,
			R.id.avatar_a9, R.id.avatar_a10, R.id.avatar_a11 };

	private final int[] avatar_tv_ids = new int[] { R.id.avatar_a0_tv,
			R.id.avatar_a1_tv, R.id.avatar_a2_tv, R.id.avatar_a3_tv,
			R.id.avatar_a4_tv, R.id.avatar_a5_tv, R.id.avatar_a6_tv,
			R.id.avatar_a7_tv, R.id.avatar_a8_tv, R.id.avatar_a9_tv,
			R.id.avatar_a10_tv, R.id.avatar_a11_tv };

	/**
	 * Placeholder drawables, used for friends without an avatar and for cells with no friend.
	 */
	private final int[] ramdomAvatars = new int[] { R.drawable.a1, R.drawable.a2,
			R.drawable.a3, R.drawable.a4, R.drawable.a5,
			R.drawable.a6, R.drawable.a7, R.drawable.a8, R.drawable.a9,
			R.drawable.a10, R.drawable.a11, R.drawable.a12 };

	/**
	 * Raised when the progress dialog is cancelled; processGotImage checks it after the upload and
	 * stops before sending the image message.
	 */
	private boolean mCancelUploadAvater = false;

	/**
	 * Builds the layout and tiles the header background. initView then fills the avatar grid and
	 * wires the buttons, and a toast appears only when getCmwapNetworkWarn returns a warning.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting_avatar_when_register_layout);

		TextView topName = (TextView) findViewById(R.id.view_title);
		topName.setText(R.string.btn_set_profile);

		RelativeLayout setBK = (RelativeLayout) findViewById(R.id.set_avatar_when_regist_top_layout);
		setBK.setBackgroundDrawable(Common.setModeREPEAT(this,
				R.drawable.all_bg_repeat_icon, 1));

		initView();

		String warn = getCmwapNetworkWarn();
		if (warn != null) {
			DialogUtil.showToast(getApplicationContext(), warn);
		}
	}

	/**
	 * Binds to the background service on each resume; the service's replies arrive through
	 * handleServiceMessage.
	 */
	@Override
	protected void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();

		startBindService();
	}

	/**
	 * Wraps the register step and the old registration id as JSON in a report command and hands it
	 * to the service; the finish button calls it with step 34.
	 */
	private void sendRegisterStepReport(int regStep) {
		String oldRegId = Global.getOldRegId();

		String jsonStr = StatManager.getRegisterStepJsonStr(regStep, oldRegId);
		ReportRequestCommand cmd = new ReportRequestCommand(Global.getNextIqId(),
				1, jsonStr);
		cmd.mCommand = 40;
		sendMessage2Service(1110, 3, cmd);
	}

	@Override
	protected void onServiceConnectedCallback() {
		super.onServiceConnectedCallback();
	}

	private void initView() {
		setDefaultValue();

		setListener();
	}

	/**
	 * Created on the main thread, so it processes there; worker threads post here instead of
	 * touching views. PROGRESS_BEGIN clears the cancel flag and attaches a cancel listener that
	 * raises it again.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE_SMALL_AVATAR:
				updateAvatar(msg);
				break;
			case UPDATE_MY_BIG_AVATAR:
				updateBigAvatar(msg);
				break;
			case PROGRESS_BEGIN:
				mCancelUploadAvater = false;
				showProgressDialog(RegisterAvatarActivity.this, 0, null, true);
				mProgressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								mCancelUploadAvater = true;
							}
						});
				break;
			case PROGRESS_END:
				dismissDialog(mProgressDialog);
				break;
			}
		}
	};

	/**
	 * Case 1 shows the bitmap at the path in msg.obj and enables the finish button in its active
	 * style.
	 */
	private final Handler mHandler2 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				Bitmap bitmap = Common.readBitmap((String) msg.obj);
				if (bitmap != null) {
					avatarImageView.setImageBitmap(bitmap);
					finishButton.setEnabled(true);
					finishButton.setBackgroundResource(R.drawable.register_avatar_btn2_selector);
					finishButton.setTextColor(Color.rgb(78, 77, 77));
				}
				break;
			case MSG_FINISHED:
				// Reads the profile again and shows the big photo for the first comma-separated
				// id; for example "a,b" gives "a". Missing data only logs.
				if (mPhotoSucceed) {
					Profile profile = Profile.getMyProfile(getContentResolver());
					String fileId = null;
					if (!SU.isEmpty(profile.avatarFileId)) {
						String[] strs = profile.avatarFileId.split(",");
						fileId = strs[0];
						String path = UserPhotoManager.getSpaceBigPhotoPathfile(fileId);
						Bitmap realbitmap = Common.readBitmap(path);
						if (realbitmap != null) {
							avatarImageView.setImageBitmap(realbitmap);
							finishButton.setEnabled(true);
						} else {
							Log.e(TAG, "drawable为null, fileId:" + fileId);
						}
					} else {
						Log.e(TAG, "没有头像");
					}
				} else {
					SU.showOwnToast(RegisterAvatarActivity.this,
							R.string.reg_upload_photo_failed);
				}
				break;
			}
		}
	};

	/**
	 * Loads the small avatar file for the fileId in the message bundle into the ImageView in
	 * msg.obj; an unreadable or missing file leaves the view unchanged.
	 */
	private synchronized void updateAvatar(Message msg) {
		String fileId = msg.getData().getString("fileId");
		String avatarFilePath = UserPhotoManager.getAvatarPathfile(fileId);
		ImageView tempImageView = (ImageView) msg.obj;
		Bitmap avatarDrawable = Common.readBitmap(avatarFilePath);
		if (avatarDrawable != null) {
			tempImageView.setImageBitmap(avatarDrawable);
		}
	}

	/**
	 * Same as updateAvatar but reads the big photo path; posted by the download thread in
	 * setDefaultValue.
	 */
	private synchronized void updateBigAvatar(Message msg) {
		String fileId = msg.getData().getString("fileId");
		String avatarFilePath = UserPhotoManager.getSpaceBigPhotoPathfile(fileId);
		ImageView tempImageView = (ImageView) msg.obj;
		Bitmap avatarDrawable = Common.readBitmap(avatarFilePath);
		if (avatarDrawable != null) {
			tempImageView.setImageBitmap(avatarDrawable);
		}
	}

	/**
	 * Fills the user's own photo, hides grid rows on short screens, and fills the twelve friend
	 * cells with avatars and distances.
	 */
	private void setDefaultValue() {
		avatarImageView = (ImageView) findViewById(R.id.register_avatar_imageview);
		// 获取我自己的头像,更新UI
		final Profile profile = Profile.getMyProfile(getContentResolver());
		// Prefers the big photo. If it is missing, the small thumbnail is shown meanwhile and the
		// big one is downloaded on a worker thread.
		if (!SU.isEmpty(profile.avatarFileId)) {
			final String fileId = SU.getFirstAvatarFileId(profile.avatarFileId);
			String avatarFilePath = UserPhotoManager.getSpaceBigPhotoPathfile(fileId);
			File f = new File(avatarFilePath);
			// A zero-length file counts as missing and leads to a download.
			if (f.exists() && f.length() > 0) {
				Bitmap realbitmap = Common.readBitmap(avatarFilePath);
				if (realbitmap != null){
					avatarImageView.setImageBitmap(realbitmap);
				}
				else
					Log.e(TAG, "大主头像文件存在，drawable为空");
			} else {
				Log.i(TAG, "大主头像文件不存在，下载ing..先尝试设置小缩略图");
				
				Bitmap tempRealbitmap = Common.readBitmap(UserPhotoManager.getAvatarPathfile(fileId));
				if(tempRealbitmap != null){
					avatarImageView.setImageBitmap(tempRealbitmap);
				}else{
					Log.i(TAG, "小主头像也不存在");
				}
				
				
				// After a successful download(fileId, 2), the thread posts UPDATE_MY_BIG_AVATAR
				// with the main ImageView so updateBigAvatar sets it on the main thread.
				new Thread(new Runnable() {
					public void run() {
						boolean flag = UserPhotoManager.download(fileId, 2);
						if (flag) {
							Message msg = mHandler.obtainMessage(UPDATE_MY_BIG_AVATAR,
									avatarImageView);
							Bundle data = new Bundle();
							data.putString("fileId", fileId);
							msg.setData(data);
							msg.sendToTarget();
						}
					}
				}).start();
			}
		} else {
			Log.w(TAG, "myprofile头像字段为空，可能为新用户注册");
		}
		
		
		LinearLayout around_layout = (LinearLayout) findViewById(R.id.setting_avatar_around_bk_layout);
		around_layout.setBackgroundDrawable(Common.setModeREPEAT(RegisterAvatarActivity.this, R.drawable.register_around_friend_bg, 1));

		// Short screens drop grid rows: a height of 480 or less hides lin3, and 320 or less also
		// hides lin2. For example, a height of 320 hides both.
		if (mScreenHeight <= 480) {
			findViewById(R.id.lin3).setVisibility(View.GONE);
		}

		if (mScreenHeight <= 320) {
			findViewById(R.id.lin2).setVisibility(View.GONE);
		}

		// Asks for at most 12 friends. A null result leaves the grid as laid out, and a list
		// longer than the 12 slots is skipped entirely.
		List<ChatFriend> fullArrayList = ChatFriend.get12MainFriend(getContentResolver(), 12);
		if (fullArrayList != null) {
			int listSize = fullArrayList.size();
			Log.i(TAG, "注册获取chatfriend数量: " + listSize);
			// Keeps index i within all three cell arrays.
			if (listSize <= avatar_ids.length) {
				for (int i = 0; i < listSize; i++) {
					final ChatFriend tempChatFriend = fullArrayList.get(i);
					// This local hides the field of the same name inside the loop and is final, so
					// each download thread's message carries its own cell's view.
					final ImageView avatarImageView = (ImageView) findViewById(avatar_ids[i]);

					if (!SU.isEmpty(tempChatFriend.profile.avatarFileId)) {
						// Only the first of the comma-separated avatar ids is shown.
						final String mainAvatarFileId = tempChatFriend.profile.avatarFileId.split(",")[0];

						String avatarFilePath = UserPhotoManager.getTypePhotoPathfile(mainAvatarFileId, 1, true);
						File f = new File(avatarFilePath);
						if (f.exists() && f.length() > 0) {
							Bitmap bitmap = Common.readBitmap(avatarFilePath);
							if (bitmap != null) {
								avatarImageView.setImageBitmap(bitmap);
							} else {
								Log.w(TAG, "drawable为空");
							}
						} else {
							Log.i(TAG, "启动线程" + i + "获取头像");
							// Starts one thread for each friend whose avatar file is missing or
							// empty, so up to 12 can run at once; each posts UPDATE_SMALL_AVATAR
							// with its cell's view.
							new Thread(new Runnable() {
								public void run() {
									boolean flag = UserPhotoManager.download(mainAvatarFileId, 1);
									if (flag) {
										Message msg = mHandler.obtainMessage(
												UPDATE_SMALL_AVATAR,
												avatarImageView);
										Bundle data = new Bundle();
										data.putString("fileId", mainAvatarFileId);
										msg.setData(data);
										msg.sendToTarget();
									}
								}
							}).start();
						}
					} else {
						Log.w(TAG, "用户 " + i + " 没有头像，头像字段为空");
						avatarImageView.setImageResource(ramdomAvatars[i]);
					}
					
					// The distance is shown as the number followed by the meter string; for
					// example, 350 becomes "350" plus that text.
					int distance = tempChatFriend.location_friend_distance;
					String distanceText = (distance) + "" + getText(R.string.meter);
					TextView lbs_address_tv = (TextView) findViewById(avatar_tv_ids[i]);//记录好友的位置
					lbs_address_tv.setText(distanceText);
				}
				
				// Cells without a friend get a placeholder and a random distance from
				// Common.getRamdomNum(1000). For example, 5 friends leave cells 5 through 11 to
				// this loop.
				if (listSize < 12){
					for (int i = listSize; i < 12; i++) {
						ImageView tempImageView = (ImageView) findViewById(avatar_ids[i]);
						tempImageView.setImageResource(ramdomAvatars[i]);
						TextView lbs_address_tv = (TextView) findViewById(avatar_tv_ids[i]);//记录好友的位置
						lbs_address_tv.setText(getString(R.string.register_lbs_met200, Common.getRamdomNum(1000)));
					}
				}
			} else {
				Log.w(TAG, "获取的chatfriend数量过多");
			}
		}else{
			Log.e(TAG, "注册获取12个chatfriend失败");
		}
	}

	/**
	 * Wires the picture and photo buttons and adds the back and finish buttons to the header
	 * containers.
	 */
	private void setListener() {
		choice = (ImageButton) findViewById(R.id.register_choice_picture);
		choice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				choicePhoto();
			}
		});
		// Whitens the label while pressed and restores the grey on release or cancel; returning
		// false lets the click listener still fire.
		choice.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					TextView content = (TextView) findViewById(R.id.choice_text);
					content.setTextColor(Color.WHITE);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					TextView content = (TextView) findViewById(R.id.choice_text);
					content.setTextColor(Color.rgb(78, 77, 77));
				}
				return false;
			}
		});

		takePhoto = (ImageButton) findViewById(R.id.register_take_photo);
		takePhoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				takePhoto();
			}
		});
		takePhoto.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					TextView content2 = (TextView) findViewById(R.id.take_photo_text);
					content2.setTextColor(Color.WHITE);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					TextView content = (TextView) findViewById(R.id.take_photo_text);
					content.setTextColor(Color.rgb(78, 77, 77));
				}
				return false;
			}
		});

		// Both header buttons are created in code and added to the left and right header
		// containers with wrap-content size.
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		backButton = new Button(getApplicationContext());
		backButton.setPadding(-1, 0, -1, 0);
		backButton.setText(R.string.basic_information);
		backButton.setGravity(Gravity.CENTER);
		backButton.setTextColor(Color.WHITE);
		backButton.setBackgroundResource(R.drawable.opt_back_action_selector);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		LinearLayout leftLinLayout = (LinearLayout) findViewById(R.id.add_leftView);
		leftLinLayout.addView(backButton, p);

		finishButton = new Button(getApplicationContext());
		finishButton.setPadding(-1, 0, -1, 0);
		finishButton.setText(R.string.btn_register_ok);
		finishButton.setTextColor(Color.WHITE);
		finishButton.setBackgroundResource(R.drawable.go_next_icon_selector);
		// Allows finishing only when the stored profile already has an avatarFileId; otherwise a
		// toast asks for an avatar first.
		finishButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Profile profile = Profile
						.getMyProfile(getContentResolver());
				if (SU.isEmpty(profile.avatarFileId)) {
					SU.showOwnToast(getApplicationContext(),
							R.string.set_avatar_first);
				} else {
					if(Global._isNeedStartNewFewtureSplash)
						Global._isNeedStartNewFewtureSplash = false;
					
					// Reports step 34 and opens the next screen before setting RESULT_OK and
					// finishing.
					sendRegisterStepReport(34);
					Common.goAboutKKTalkDetailFace(RegisterAvatarActivity.this);
					
					setResult(Activity.RESULT_OK);
					finish();
				}
			}
		});
		LinearLayout rightLinLayout = (LinearLayout) findViewById(R.id.add_rightView);
		rightLinLayout.addView(finishButton, p);
	}

	private void choicePhoto() {
		if (!AndroidUtil.hasStorage(true)) {
			SU.showOwnToast(RegisterAvatarActivity.this, R.string.sdcard_no_writable);
		} else {
			mCurrentAvatarFileId = Global.generateFileId();

			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			try {
				startActivityForResult(intent, PICKED_LOCATION_IMAGE);
			} catch (ActivityNotFoundException e) {
				SU.showOwnToast(RegisterAvatarActivity.this,
						R.string.not_install_open_this_app);
			}
		}
	}

	/**
	 * Creates a temp JPEG in the external cache directory for the capture. Devices flagged by
	 * Config get the bitmap back in the result ("return-data"); all others have the camera write
	 * to the file through EXTRA_OUTPUT. If the temp file cannot be created, it logs and no camera
	 * starts.
	 */
	private void takePhoto() {
		if (!AndroidUtil.hasStorage(true)) {
			SU.showOwnToast(RegisterAvatarActivity.this,
					R.string.sdcard_no_writable);
		} else {
			mCurrentAvatarFileId = Global.generateFileId();

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			try {
				mCurrentCameraFile = File.createTempFile("camera", ".jpg",
						new File(Constants.DIR_EXTERNAL_CACHE));
				cameraFilePath = mCurrentCameraFile.getAbsolutePath();
				if (Config.isSonyErisson()) {
					intent.putExtra("return-data", true);
				} else {
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(mCurrentCameraFile));
				}

				startActivityForResult(intent, CAMERA_REQUEST_CODE);
			} catch (IOException e) {
				Log.e(TAG, "Create tmp camera image failed", e);
			}
		}
	}

	/**
	 * Creates an empty file at the big photo path for mCurrentAvatarFileId and has the crop write
	 * there. If createNewFile throws, the crop never starts; a file that already exists is reused.
	 */
	private void cropCameraImage(Uri photoUri) {
		Intent intent = Common.getCropIntent(this);
		intent.setDataAndType(photoUri, "image/*");

		String imageFilePath = UserPhotoManager
				.getSpaceBigPhotoPathfile(mCurrentAvatarFileId);
		mBigAvatarFile = new File(imageFilePath);
		try {
			mBigAvatarFile.createNewFile();
		} catch (IOException e) {
			Log.w(TAG, "create big avatar file error", e);
			return;
		}

		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(mBigAvatarFile));

		startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
	}

	/**
	 * On message 162, a set mPhotoId means processGotImage finished uploading. generateAvatar then
	 * makes the thumbnail and updates the profile before uploadUserPhoto runs, and any failure
	 * closes the progress dialog with mPhotoSucceed false.
	 */
	@Override
	protected void handleServiceMessage(int msgType, Object objectValue) {
		super.handleServiceMessage(msgType, objectValue);

		switch (msgType) {
		case 162:
			if (!SU.isEmpty(mPhotoId)) {

				if (!generateAvatar(mPhotoId)) {
					Log.e(TAG, "Failed to generate thumb!");
					mPhotoSucceed = false; // set flag to false
					mHandler.sendEmptyMessage(PROGRESS_END);
					break;
				}
				// Get upload file succeed.
				Log.v(TAG, "Succeed to upload photo");
				mPhotoSucceed = true; // not broke, set flag to true
				uploadUserPhoto(mPhotoId);
			} else {
				// Get upload file failed.
				mPhotoSucceed = false; // set flag to false
				mHandler.sendEmptyMessage(PROGRESS_END);
			}

			break;
		// Replies 1250 and 1299 are handled alike: show the result through mHandler2 and close the
		// progress dialog.
		case 1250:
			if (mSetProfileIqId > 0) {
				mHandler2.sendEmptyMessage(MSG_FINISHED);// finish this one
				mHandler.sendEmptyMessage(PROGRESS_END);
			}
			break;
		case 1299:
			if (mSetProfileIqId > 0) {
				mHandler2.sendEmptyMessage(MSG_FINISHED);// finish this one
				mHandler.sendEmptyMessage(PROGRESS_END);
			}
			break;
		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelling any of the three requests deletes both the temp camera file and the crop
		// target, whether or not they have content.
		if (resultCode == Activity.RESULT_CANCELED
				&& (requestCode == CAMERA_REQUEST_CODE
						|| requestCode == PICKED_LOCATION_IMAGE || requestCode == PHOTO_PICKED_WITH_DATA)) {
			// cancel camera, need to delete generated file
			if (mCurrentCameraFile != null && mCurrentCameraFile.exists()) {
				mCurrentCameraFile.delete();
				mCurrentCameraFile = null;
			}

			// delete current avatar file no matter it has content or not
			if (mBigAvatarFile != null && mBigAvatarFile.exists()) {
				mBigAvatarFile.delete();
				mBigAvatarFile = null;
			}

		}
		if (resultCode == Activity.RESULT_OK) {

			if (requestCode == CAMERA_REQUEST_CODE) {

				if (!SU.isEmpty(cameraFilePath)) {
					// 当写到有路径的地方时，sony的，直接拿到BitMap去处理
					if (data != null) {

						// On flagged devices no output file was given, so the returned bitmap is
						// written as JPEG at quality 80 to cameraFilePath; saving recycles that
						// bitmap.
						if (Config.isSonyErisson()) {

							Bitmap bitmap = (Bitmap) data.getExtras().get("data");

							if (bitmap != null) {
								try {
									saveBitmapToJpegFile(bitmap, cameraFilePath, 80);
								} catch (Exception e) {
									Log.e(TAG, "拍照压缩图片出错!");
								}

							}

						}
					}

					mCurrentCameraFile = new File(cameraFilePath);

					if (mCurrentCameraFile != null) {
						// The existence check catches a camera app that returned OK without
						// writing the file.
						if (!mCurrentCameraFile.exists()) {
							Log.e(TAG, "Unexpected: taked photo does not exist - "
									+ mCurrentCameraFile.getAbsolutePath());
						} else {

							Log.v(TAG,
									"Got camera file - "
											+ mCurrentCameraFile.getAbsolutePath());
							Uri photoUri = Uri.fromFile(mCurrentCameraFile);
							if (photoUri != null) {
								cropCameraImage(photoUri);
							}
						}
					}
				}
			} else if (requestCode == PICKED_LOCATION_IMAGE) {
				// Gallery branch: the picked content URI goes straight to the crop step.
				Uri photoUri = data.getData();
				if (photoUri != null) {
					cropCameraImage(photoUri);
				}
			} else if (requestCode == PHOTO_PICKED_WITH_DATA) {
				if (mBigAvatarFile != null && mBigAvatarFile.exists()) {
					// A zero-length crop target means the crop wrote nothing, so no upload starts.
					if (mBigAvatarFile.length() == 0) {
						Log.w(TAG, "Unexpected: crop rturned image length is 0");
						return;
					}
					// Uploading is network work, so it runs on a new thread, which first posts
					// PROGRESS_BEGIN to show the dialog.
					new Thread() {
						public void run() {
							mHandler.sendEmptyMessage(PROGRESS_BEGIN);
							processGotImage();
						};
					}.start();
				} else {
					Log.w(TAG, "Crop image returned NULL");
					return;
				}
			}
		}
	}

	/**
	 * Runs on a worker thread. It deletes the raw capture, uploads the cropped file and stops on a
	 * null id or a cancelled dialog. Otherwise it stores the id and sends the image message;
	 * clearing mBigAvatarFile stops a later cancelled request from deleting the uploaded file.
	 */
	private void processGotImage() {
		deleteOriginalCameraFileIfPossible();

		String photoId = UserPhotoManager.upload(mCurrentAvatarFileId);

		if (photoId == null) {
			Log.e(TAG, "Failed to upload");
			mPhotoSucceed = false; // set flag to false
			mHandler.sendEmptyMessage(PROGRESS_END);
			return;
		}

		if (mCancelUploadAvater) {
			return;
		}

		mPhotoId = photoId;
		sendPhotoUpdates(mPhotoId);
		mBigAvatarFile = null;
	}

	/**
	 * Assigning mSetProfileIqId lets replies 1250 and 1299 finish the flow. It sends two service
	 * messages and evicts the user's cached avatar so it is reloaded next time.
	 */
	private void uploadUserPhoto(String photoId) {
		mSetProfileIqId = Global.getNextIqId();

		sendMessage2Service(1102, 2, null);

		sendMessage2Service(1101, 0, null);

		AvatarCache.remove(Global.getCommonUid());
	}

	/**
	 * Sends the photo as an image message to uid 1000000003.
	 */
	private void sendPhotoUpdates(String photoId) {
		sendImage2Space(1000000003, photoId);
	}

	/**
	 * Builds an image media message carrying photoId and the big photo file's length cast to int,
	 * serializes it to JSON, attaches the prepared message command and hands it to the service.
	 */
	private void sendImage2Space(int uid, String photoId) {

		File fileImg = new File(UserPhotoManager.getSpaceBigPhotoPathfile(photoId));
		MediaMessage message = MediaMessage.newImageMessage(photoId,
				(int) fileImg.length(), null);

		String msgContent = message.toJSON().toString();

		MessageRequestCommand msgCommand = ChatMsg.prepareSendMessage(21, msgContent, uid, getContentResolver(),
				3);

		message.messageCommand = msgCommand;

		sendMessage2Service(151, 3, message);
	}

	/**
	 * The finally block recycles the bitmap even when compress fails, so callers must not use it
	 * afterwards. It closes the buffered stream before the file stream.
	 */
	private void saveBitmapToJpegFile(Bitmap bi, String path, int quality)
			throws IOException {
		BufferedOutputStream bos = null;
		OutputStream os = null;
		try {
			os = new FileOutputStream(path);
			bos = new BufferedOutputStream(os);
			bi.compress(Bitmap.CompressFormat.JPEG, quality, bos);
		} finally {

			if (bi != null) {
				bi.recycle();
			}

			if (bos != null) {
				bos.close();
			}
			if (os != null) {
				os.close();
			}
		}
	}

	/**
	 * Returns true only when the big photo exists with content, the thumbnail is created with
	 * arguments 74 and 90, and the profile's photoids column is set. A thumbnail IOException
	 * returns false before the profile changes.
	 */
	private boolean generateAvatar(String photoId) {
		boolean result = false;

		String bigAvatarPath = UserPhotoManager.getSpaceBigPhotoPathfile(photoId);
		File bigAvatar = new File(bigAvatarPath);
		if (bigAvatar.exists() && bigAvatar.length() != 0) {
			String thumbPath = UserPhotoManager.getAvatarPathfile(photoId);
			try {
				ImageUtils.createThumbnailForFixedWidth(bigAvatar, thumbPath,
						74, 90);
			} catch (IOException e) {
				Log.e(TAG, "Create small avatar thumb error", e);
				return false;
			}

			if(SU.isEmpty(photoId)){
				Log.w(TAG, "unexpected: avatarFileId为空!!!!");
			}

			ContentValues cv = new ContentValues();
			cv.put("photoids", photoId);

			Profile.updateProfile(getContentResolver(), cv, Global.getCommonUid());

			result = true;
		} else {
			Log.e(TAG, "Unexpected: big avatar does not exist - "
					+ bigAvatar.getAbsolutePath());
		}

		return result;
	}

	/**
	 * The raw capture is no longer needed once the crop has produced its own file; nulling the
	 * field stops a second delete attempt.
	 */
	private void deleteOriginalCameraFileIfPossible() {
		if (mCurrentCameraFile != null && mCurrentCameraFile.exists()) {
			mCurrentCameraFile.delete();
			mCurrentCameraFile = null;
		}
	}
}
