/*
 * Lets the user set a profile picture, either picked from the gallery or taken with the camera. It
 * also shows up to eight ChatFriendEntr entries with avatars and captions. A pick or capture
 * result goes through cropImage to the system crop activity. The crop output is saved under a
 * freshly generated file id, and a worker thread writes a thumbnail and stores the id in the local
 * profile. progressHandler then shows the thumbnail and enables Next. Next uploads the avatar in
 * the background and finishes with RESULT_OK, as Skip does without uploading; Back is swallowed.
 * The static cameraFile and cropFile hold temporary files between steps and are deleted on
 * cancellation.
 */
package com.elvara.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvara.android.AppConfig;
import com.elvara.android.FileIdGenerator;
import com.elvara.android.R;
import com.elvara.android.StoragePaths;
import com.elvara.android.helper.AvatarCache;
import com.elvara.android.model.ChatFriendEntr;
import com.elvara.android.model.ProfileEntity;
import com.elvara.android.storage.AvatarPaths;
import com.elvara.android.storage.AvatarUploader;
import com.elvara.android.utils.DisplayUtils;
import com.elvara.android.utils.SU;
import com.elvara.android.utils.StringUtils;
import com.elvara.common.logging.Logger;
import com.elvara.common.util.ImageUtils;
import com.elvara.common.util.SdcardUtils;
import com.elvara.common.util.ToastUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class SettingAvatarWhenRegisterActivity extends BaseActivity {

	// widget
	ImageView avatarView;
	Button skipButton;
	Button nextButton;
	private ImageButton pickPictureButton;
	private ImageButton takePhotoButton;

	// path to store camera and crop file
	static File cameraFile;
	/**
	 * Static like cameraFile, so both keep their value if this activity is recreated in the same
	 * process. cropFile receives the crop output when AppConfig.isMotoDevice is false.
	 */
	static File cropFile;

	/**
	 * Set afresh by pickPicture and takePhoto. It names the big and small avatar files and becomes
	 * the profile's avatarId once a thumbnail is saved.
	 */
	String avatarFileId;

	// profile
	ProfileEntity profile;

	/**
	 * Eight slot image views. Index i pairs with avatarTextIds[i] for the caption and with
	 * avatarDrawableIds[i] for the placeholder of an unfilled slot.
	 */
	private final int avatarIds[] = {
			R.id.avatar_a0,
			R.id.avatar_a1,
			R.id.avatar_a2,
			R.id.avatar_a3,
			R.id.avatar_a4,
			R.id.avatar_a5,
			R.id.avatar_a6,
			R.id.avatar_a7			
	};
	
	private final int avatarTextIds[] = {
			R.id.avatar_a0_tv,
			R.id.avatar_a1_tv,
			R.id.avatar_a2_tv,
			R.id.avatar_a3_tv,
			R.id.avatar_a4_tv,
			R.id.avatar_a5_tv,
			R.id.avatar_a6_tv,
			R.id.avatar_a7_tv			
	};
	
	/**
	 * Read only by the filler loop in onCreate, with indexes 0 to 7; slot i gets the drawable at
	 * the same index.
	 */
	private final int avatarDrawableIds[] = {
			R.drawable.a1,
			R.drawable.a2,
			R.drawable.a3,
			R.drawable.a4,
			R.drawable.a5,
			R.drawable.a6,
			R.drawable.a7,
			R.drawable.a8,
			R.drawable.a9,
			R.drawable.a10,
			R.drawable.a11,
			R.drawable.a12,
	};

	private void cropImage(Uri sourceUri) {
		// Asks the system crop activity for a square result. With AppConfig.isMotoDevice the
		// output is 480 by 480 pixels, returned as a bitmap in the result data. Otherwise it is
		// 480 dip converted to pixels and written to cropFile at the big path for avatarFileId. If
		// that file cannot be created, the error is logged and no crop starts. The result arrives
		// with request code 2.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(sourceUri, "image/*");
		intent.putExtra("crop", true);
		intent.putExtra("aspectX", 480);
		intent.putExtra("aspectY", 480);
		if (AppConfig.isMotoDevice()) {
			intent.putExtra("outputX", 480);
			intent.putExtra("outputY", 480);
		} else {
			intent.putExtra("outputX",
					DisplayUtils.dipToPx(this, 480.0F));
			intent.putExtra("outputY",
					DisplayUtils.dipToPx(this, 480.0F));
		}
        intent.putExtra("scale", true);
        intent.putExtra("noFaceDetection", true);
        
		if (AppConfig.isMotoDevice()) {
			intent.putExtra("return-data", true);
		} else {
			String path = AvatarPaths.getBigPath(avatarFileId);
			cropFile = new File(path);
			try {
				cropFile.createNewFile();
			} catch (IOException e) {
				Logger.info("SettingAvatarWhenRegisterActivity",
						"create big avatar file error", e);
				return;
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile));
		}

		startActivityForResult(intent, 2);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting_avatar_when_register_layout);
		TextView viewTitleText = (TextView) findViewById(R.id.view_title);
		viewTitleText.setText(R.string.btn_set_profile);
	
		// avatar
		avatarView = (ImageView) findViewById(R.id.register_avatar_imageview);

		// Number of friend slots in the layout, matching the lengths of avatarIds and
		// avatarTextIds.
		int SEND_MSG_NUM = 8;

		List<ChatFriendEntr> tempList = ChatFriendEntr.queryList(getContentResolver());
		// A null list is logged as an error. A list longer than eight is skipped entirely, leaving
		// every slot as the layout defines it.
		if (null != tempList) {
			int size = tempList.size();
			Logger.info("SettingAvatarWhenRegisterActivity", "注册获取chatfriend数量: "+ size);
			if (size <= SEND_MSG_NUM) {
				for (int i = 0; i < size; i++) {
					ChatFriendEntr tempCFE = tempList.get(i);
					ImageView headIV = (ImageView) findViewById(avatarIds[i]);
					// Shows the cached bitmap, or the gender default when none exists. In the
					// second case, if the profile has avatar ids, a getimage thread is started to
					// load the stored small file into this slot.
					Bitmap avatar = AvatarCache.getCacheOrFileWithNoDefault(tempCFE.uid, SU.getFirstAvatarFileId(tempCFE.profile.avatarId), tempCFE.gender);
					headIV.setImageBitmap(avatar != null ? avatar : AvatarCache.getDefault(tempCFE.gender));
					if (avatar == null && (!StringUtils.isEmpty(tempCFE.profile.avatarId))) {
						Logger.verbose("SettingAvatarWhenRegisterActivity",
								"启动线程" + i + "获取头像");
						// avatarId holds comma-separated file ids; getimage decides which one to
						// load.
						String[] fileIds = tempCFE.profile.avatarId.split(",");
						Thread getimage = new Thread(new getimage(fileIds,
								headIV));
						getimage.start();
					}
					// Type 0 shows the display name, type 1 a rounded-up distance and type 3 the
					// common friend count. Any other type keeps the layout's caption.
					switch (tempCFE.chatType) {
					case 0:
						TextView mobileTextView = (TextView) findViewById(avatarTextIds[i]);
						mobileTextView.setText(tempCFE.getDisplayName());
						break;
					case 1:  // 附近用户
						String dis = "";
						int distance = tempCFE.distance;
						// Distances are rounded up to a bucket: 7 gives 10 m, 35 gives 50 m and
						// 1000 gives 1 km. Beyond 1000, integer division plus one is used, so 1001
						// gives 2 km and 2500 gives 3 km.
						if (distance <= 10) {
							dis += getString(R.string.location_friend_desc, "10 "
									+ getString(R.string.location_meter));
						} else if (distance <= 50) {
							dis += getString(R.string.location_friend_desc, "50 "
									+ getString(R.string.location_meter));
						} else if (distance <= 200) {
							dis += getString(R.string.location_friend_desc, "200 "
									+ getString(R.string.location_meter));
						} else if (distance <= 800) {
							dis += getString(R.string.location_friend_desc, "800 "
									+ getString(R.string.location_meter));
						} else if (distance <= 1000) {
							dis += getString(R.string.location_friend_desc, "1 "
									+ getString(R.string.location_kilometer));
						} else {
							dis += getString(R.string.location_friend_desc, ((distance / 1000) + 1)
									+ " " + getString(R.string.location_kilometer));
						}
						TextView distanceTextView = (TextView) findViewById(avatarTextIds[i]);
						distanceTextView.setText(dis);
						break;
					case 3:  // 社交
						String gxj = "";
						gxj += tempCFE.commonFriendCount;
						gxj += getString(R.string.x_common_friend);
						
						TextView sns = (TextView) findViewById(avatarTextIds[i]);
						sns.setText(gxj);
						break;
					default:
						break;
					}
				}
				// Slots from size up to seven get the placeholder drawable of the same index and a
				// fixed caption. For example, with size 3, slots 3 to 7 are filled this way.
				if (size < SEND_MSG_NUM) {
					for (int i = size; i< SEND_MSG_NUM; i++) {
						ImageView headIV = (ImageView) findViewById(avatarIds[i]);
						headIV.setImageResource(avatarDrawableIds[i]);
						TextView  distanceTextView = (TextView) findViewById(avatarTextIds[i]);
						distanceTextView.setText(getString(R.string.register_lbs_met200));
					}
				}
			}
		} else {
			Logger.error("SettingAvatarWhenRegisterActivity", "注册获取8个chatfriend失败");
		}

		// action picture
		pickPictureButton = (ImageButton) findViewById(R.id.register_choice_picture);
		pickPictureButton.setOnClickListener(pickPictureListener);
		pickPictureButton.setOnTouchListener(pickPictureTouchListener);

		// take a photo
		takePhotoButton = (ImageButton) findViewById(R.id.register_take_photo);
		takePhotoButton.setOnClickListener(takePhotoListener);
		takePhotoButton.setOnTouchListener(takePhotoTouchListener);

		// set profile skip
		skipButton = (Button) findViewById(R.id.register_avatar_skip);
		skipButton.setOnClickListener(skipListener);
		skipButton.setOnTouchListener(skipTouchListener);

		nextButton = (Button) findViewById(R.id.register_avatar_next);
		// Next stays disabled and greyed until progressHandler receives a saved thumbnail id.
		nextButton.setEnabled(false);
		nextButton.setTextColor(Color.rgb(163, 163, 163));
		nextButton.setBackgroundResource(R.drawable.disable_button);
		nextButton.setOnClickListener(nextListener);
		nextButton.setOnTouchListener(nextTouchListener);
	}

	/**
	 * Needs writable external storage, otherwise it only shows a toast. A new avatarFileId is
	 * generated before the gallery opens, so the later crop and save steps write to new file
	 * names. The result returns with request code 0.
	 */
	private void pickPicture() {
		if (!SdcardUtils.isWritable(true)) {
			ToastUtils.show(this, R.string.sdcard_no_writable);
		} else {
			avatarFileId = FileIdGenerator.generate();
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(intent, 0);
		}
	}

	/**
	 * Uses the same storage check and new id as pickPicture, and passes a temp jpg in
	 * StoragePaths.tempDir as the camera output. If the temp file cannot be created, the warning
	 * is logged and no camera is launched. The result returns with request code 1.
	 */
	private void takePhoto() {
		if (!SdcardUtils.isWritable(true)) {
			ToastUtils.show(this, R.string.sdcard_no_writable);
		} else {
			avatarFileId = FileIdGenerator.generate();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			try {
				// 设置拍照后照片的保存位置
				cameraFile = File.createTempFile("camera", ".jpg", new File(StoragePaths.tempDir));
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
				startActivityForResult(intent, 1);
			} catch (IOException e) {
				Logger.warn("SettingAvatarWhenRegisterActivity",
						"Create tmp camera image failed", e);
			}
		}
	}

	private final OnClickListener pickPictureListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			pickPicture();
		}
	};

	private final OnClickListener takePhotoListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			takePhoto();
		}
	};

	/**
	 * The touch listeners only swap pressed and normal backgrounds. Returning false lets the click
	 * listener still receive the tap.
	 */
	private final OnTouchListener pickPictureTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				pickPictureButton.setBackgroundResource(R.drawable.personinfo_imagebutton_photo_press);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				pickPictureButton.setBackgroundResource(R.drawable.personinfo_imagebutton_photo);
			}
			return false;
		}
	};

	private final OnTouchListener takePhotoTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				takePhotoButton.setBackgroundResource(R.drawable.personinfo_imagebutton_takephoto_press);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				takePhotoButton.setBackgroundResource(R.drawable.personinfo_imagebutton_takephoto);
			}
			return false;
		}
	};

	private final OnClickListener skipListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// Skip finishes with RESULT_OK without uploading anything or changing the profile.
			setResult(Activity.RESULT_OK);
			finish();
		}
	};

	private final OnTouchListener skipTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				skipButton
						.setBackgroundResource(R.drawable.setting_avatar_skip_press);
				skipButton.setTextColor(Color.rgb(176, 176, 176));
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				skipButton.setBackgroundResource(R.drawable.setting_avatar_skip);
				skipButton.setTextColor(Color.rgb(218, 218, 218));
			}
			return false;
		}
	};

	private final OnClickListener nextListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// The id is copied to a final local so the worker uploads the file chosen now. The
			// upload thread keeps running after finish. profile has been assigned by then, because
			// Next is enabled only after saveProfileAvatar loaded it.
			final String fileId = avatarFileId;
			new Thread() {
				@Override
				public void run() {
					updateAvatar(fileId);
				}
			}.start();
			deleteCameraFile();
			setResult(Activity.RESULT_OK);
			finish();
		}
	};

	private final OnTouchListener nextTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				nextButton.setBackgroundResource(R.drawable.beautybg);
				nextButton.setTextColor(Color.rgb(176, 176, 176));
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				nextButton.setBackgroundResource(R.drawable.buttonstyle);
				nextButton.setTextColor(Color.rgb(218, 218, 218));
			}
			return false;
		}
	};

	private synchronized void loadAvatarImage(Message msg) {
		// Runs on the thread that owns imageHandler. It reads the file id from the message bundle
		// and the target view from msg.obj, and replaces the image only when the small avatar file
		// decodes, keeping the current image otherwise.
		String fileId = msg.getData().getString("fileId");
		String location = AvatarPaths.getSmallPath(fileId);
		ImageView avatorView = (ImageView) msg.obj;
		Drawable avatar = Drawable.createFromPath(location);
		if (avatar != null) {
			avatorView.setImageDrawable(avatar);
		}
	}

	/**
	 * Created with the default constructor while the activity is constructed, so it handles
	 * messages on the main thread, where views may be changed.
	 */
	final Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loadAvatarImage(msg);
		}
	};

	// writes the bitmap as JPEG to the given path and recycles it
	private void saveBitmap(Bitmap bitmap, String path, int quality) throws IOException {
		BufferedOutputStream stream = null;
		FileOutputStream fileStream = null;
		// Recycling happens in finally even when compress fails, so callers must not use the
		// bitmap afterwards. The buffered stream is closed before the file stream beneath it.
		try {
			fileStream = new FileOutputStream(path);
			stream = new BufferedOutputStream(fileStream);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
		} finally {
			if (bitmap != null) {
				bitmap.recycle();
			}
			if (stream != null) {
				stream.close();
			}
			if (fileStream != null) {
				fileStream.close();
			}
		}
	}

	private void updateAvatar(String fileId) {
		// A null result from AvatarUploader.upload leaves the profile untouched. Otherwise the
		// returned id replaces profile.avatarId, the profile is saved and message 1101 goes to the
		// service. The cached avatar for this uid is then dropped so the next read loads it again.
		String avatarId = AvatarUploader.upload(fileId);
		if (avatarId != null) {
			profile.avatarId = avatarId;
			profile.save(getContentResolver());
			sendMessage2Service(1101, 0, null);
			AvatarCache.remove(profile.uid);
		}
	}

	private String saveProfileAvatar(File file) {

		// Returns avatarFileId once a thumbnail is written to the small path and the profile is
		// stored with that id. It returns null if the id or file is null, the file is missing or
		// empty, or thumbnail creation fails. It runs on worker threads, so it must not touch
		// views.
		String smallAvatarId = null;

		if (null == avatarFileId || null == file) {
			Logger.verbose("SettingAvatarWhenRegisterActivity",
					"Null fileId or file to be save profile");
			return smallAvatarId;
		}

		Logger.verbose("SettingAvatarWhenRegisterActivity",
				"Try save user photo with big avatar - " + file.getAbsolutePath());

		if (file.exists() && file.length() != 0) {

			// create the small thumb
			String smallLocation = AvatarPaths.getSmallPath(avatarFileId);
			try {
				ImageUtils.createThumbnail(file, smallLocation, 108, 90);
			} catch (IOException e) {
				Logger.warn("SettingAvatarWhenRegisterActivity",
						"Create small avatar thumb error", e);
				return smallAvatarId;
			}

			// update avatar in database
			profile = ProfileEntity.load(getContentResolver());
			profile.avatarId = avatarFileId;
			profile.save(getContentResolver());

			smallAvatarId = avatarFileId;

		} else {
			Logger.error(
					"SettingAvatarWhenRegisterActivity",
					"Unexpected: big avatar does not exist - "
							+ file.getAbsolutePath());
		}

		return smallAvatarId;

	}

	static void deleteCameraFile() {
		// cameraFile is set to null only after an existing file has been deleted.
		if (null != cameraFile) {
			if (cameraFile.exists()) {
				cameraFile.delete();
				cameraFile = null;
			}
		}
	}

	final Handler progressHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// A null id, from any failed save, keeps the old image and leaves Next disabled. A
			// non-null id shows the new thumbnail if it decodes, and enables Next with its normal
			// colour and background.
			String smallAvatarId = (String) msg.obj;
			if (smallAvatarId != null) {
				Drawable avatar = Drawable.createFromPath(AvatarPaths.getSmallPath(smallAvatarId));
				if (avatar != null) {
					avatarView.setImageDrawable(avatar);
				}
				nextButton.setEnabled(true);
				nextButton.setTextColor(Color.rgb(218, 218, 218));
				nextButton.setBackgroundResource(R.drawable.buttonstyle);
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelling the gallery, camera or crop step deletes both temporary files, so a later
		// attempt starts with none.
		if (resultCode == Activity.RESULT_CANCELED
				&& (requestCode == 1
						|| requestCode == 0 || requestCode == 2)) {
			deleteCameraFile();
			if (null != cropFile) {
				if (cropFile.exists()) {
					cropFile.delete();
					cropFile = null;
				}
			}
		}

		// take photo: crop
		if (resultCode == Activity.RESULT_OK
				&& requestCode == 1) {
			// A successful capture feeds the captured file into the crop step. A missing file is
			// logged and nothing further happens.
			if (cameraFile != null) {
				if (!cameraFile.exists()) {
					Logger.error("SettingAvatarWhenRegisterActivity",
							"Unexpected: taked photo does not exist - "
									+ cameraFile.getAbsolutePath());
				} else {
					Logger.verbose("SettingAvatarWhenRegisterActivity",
							"Got camera file - "
									+ cameraFile.getAbsolutePath());

					Uri sourceUri = Uri.fromFile(cameraFile);
					if (sourceUri != null) {
						cropImage(sourceUri);
					}
				}
			}
			// select: crop
		} else if (resultCode == Activity.RESULT_OK
				&& requestCode == 0) {
			// A successful gallery pick crops the Uri returned in data; a null Uri skips cropping.
			Uri sourceUri = data.getData();
			if (sourceUri != null) {
				cropImage(sourceUri);
			}
		} else if (resultCode == Activity.RESULT_OK
				&& requestCode == 2) {
			// Crop results differ by device. Normally the crop wrote cropFile; on a Moto device
			// the bitmap comes back in the "data" extra.
			boolean isNormal = (AppConfig.isMotoDevice() ? false : true);

			Logger.verbose("SettingAvatarWhenRegisterActivity",
					"Activity result of pick photo - isNormal:" + isNormal);

			if (isNormal) {
				if (cropFile != null && cropFile.exists()) {

					if (cropFile.length() == 0) {
						Logger.warn(
								"SettingAvatarWhenRegisterActivity",
								"Unexpected: crop rturned image length is 0");
					} else {

						// Saving and thumbnailing run off the main thread. The resulting id is
						// posted to progressHandler so the view update happens on the main thread.
						// cropFile is cleared after saving.
						new Thread() {

							@Override
							public void run() {
								String smallAvatarId = saveProfileAvatar(cropFile);
								cropFile = null;
								progressHandler.sendMessage(progressHandler.obtainMessage(0, smallAvatarId));
							}

						}.start();
					}

				} else {
					Logger.warn("SettingAvatarWhenRegisterActivity",
							"Crop image returned NULL");
				}
			} else {
				if (data != null) {
					Bitmap bitmap = data.getParcelableExtra("data");

					if (bitmap != null) {
						final Bitmap bitmap2 = bitmap;

						// The returned bitmap is written as a JPEG at quality 80 to the big path
						// for avatarFileId, then processed like a crop file. An IOException leaves
						// the id null, which progressHandler ignores. The camera temp file is
						// deleted either way.
						new Thread() {

							@Override
							public void run() {
								String smallAvatarId = null;
								try {
									File bigFile = new File(AvatarPaths.getBigPath(avatarFileId));
									saveBitmap(bitmap2, bigFile.getAbsolutePath(), 80);
									smallAvatarId = saveProfileAvatar(bigFile);
								} catch (IOException e) {
									Logger.warn("SettingAvatarWhenRegisterActivity",
											"Save returned moto data failed", e);
								}
								deleteCameraFile();
								progressHandler.sendMessage(progressHandler.obtainMessage(0, smallAvatarId));
							}

						}.start();
					} else {
						Logger.debug("SettingAvatarWhenRegisterActivity",
								"Unexpected: returned moto data is NULL");
						deleteCameraFile();
					}
				} else {
					Logger.debug("SettingAvatarWhenRegisterActivity",
							"Unexpected: returned moto intent is NULL");
				}
			}
		}
	}

	// class: getImage -------------------------------------------//

	class getimage implements Runnable {

		private final ImageView resource;
		private final String[] resourceType;

		public getimage(String[] resourceType, ImageView iv) {
			this.resourceType = resourceType;
			this.resource = iv;
		}

		@Override
		public void run() {
			// With exactly two comma-separated ids the second is loaded, otherwise the first. So
			// "x,y" loads y, while a single id or three ids load element 0. The id and the target
			// view travel in a Message to imageHandler, because only the main thread may change
			// the view.
			Message msg = Message.obtain();
			Bundle b = new Bundle();
			String fileId = null;
			if (resourceType.length == 2) {
				fileId = resourceType[1];
			} else {
				fileId = resourceType[0];
			}
			b.putString("fileId", fileId);
			msg.setData(b);
			msg.obj = resource;
			imageHandler.sendMessage(msg);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed by returning true, so it never leaves this screen. Skip and Next are
		// the exits that set a result.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
