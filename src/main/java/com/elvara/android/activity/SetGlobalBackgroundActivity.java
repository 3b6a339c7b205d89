/*
 * Lets the user choose the app-wide background from ten recommended images, a gallery photo, a new
 * camera shot, or the default, and records the choice with Global.setWallPaperFilePath. Gallery
 * and camera results arrive in onActivityResult and go to cropCameraImage2, which creates an empty
 * target file and starts CropImage at the screen's proportions. The crop result comes back under
 * PHOTO_PICKED_FOR_WALL_PAPER_WITH_DATA, and a non-empty file replaces the previously stored one.
 * The static wallPaperFile and clickDefaultFlag are shared by all instances, while
 * mCurrentCameraFilepath is kept in the saved instance state so a recreated activity can still
 * find the captured photo.
 */
package com.elvara.android.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.camera.CropImage;
import com.elvara.android.Constants;
import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.common.utils.AndroidUtil;

import java.io.File;
import java.io.IOException;

public class SetGlobalBackgroundActivity extends BaseActivity {

	private static final String TAG = "SetGlobalBackgroundActivity";

	private Context mContext;

	private Button exitButton;

	/**
	 * 当前按下的界面选项
	 */
	private View mView;

	/**
	 * 当前被选中的背景图片
	 */
	private Drawable mbackdrawable;

	/**
	 * 非选中状态的图片
	 */
	private Drawable mbackdefaultdrawable;

	/**
	 * 推荐的图片
	 */
	private final int[] recommend_ids = new int[] { R.id.recommend_bk_1,
			R.id.recommend_bk_2, R.id.recommend_bk_3, R.id.recommend_bk_4,
			R.id.recommend_bk_5, R.id.recommend_bk_6, R.id.recommend_bk_7,
			R.id.recommend_bk_8, R.id.recommend_bk_9, R.id.recommend_bk_10 };
	
	/**
	 * Toggle state of the recommended-image grid: 0 means the next header tap expands it, 1 means
	 * it collapses it; being static it outlives an instance, so onDestroy resets it.
	 */
	private static int clickDefaultFlag = 0;

	private final static int PHOTO_PICKED_FOR_WALL_PAPER = 301;
	
	private final static int PHOTO_PICKED_FOR_WALL_PAPER_WITH_DATA = 302;
	/**
	 * Crop output target created by cropCameraImage2; set back to null once it is stored as the
	 * wallpaper or deleted as a failed result.
	 */
	private static File wallPaperFile;
	
	// 调用系统摄像机的Action Request Code。
	private static final int CAMERA_REQUEST_CODE = 303;
	/**
	 * Temporary file the camera writes into, set by clickStartOriginalCamera and cleared by
	 * deleteCameraFile.
	 */
	private String mCurrentCameraFilepath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera path so that a result delivered after the activity was recreated can
		// still locate the captured photo.
		if (savedInstanceState != null) {
			mCurrentCameraFilepath = savedInstanceState.getString("camera_filepath");
		}
		setContentView(R.layout.setting_global_background_layout);
		mContext = this;

		TextView globalView = (TextView) findViewById(R.id.view_title);
		globalView.setText(R.string.setting_background);
		LinearLayout topLayout = (LinearLayout) findViewById(R.id.setting_global_top_layout);
		topLayout.setBackgroundDrawable(Common.setModeREPEAT(this,
				R.drawable.all_bg_repeat_icon,
				1));
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		exitButton = Common.getBackBut(this);
		((LinearLayout) findViewById(R.id.add_leftView)).addView(exitButton,
				lParams);

		initView();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("camera_filepath", mCurrentCameraFilepath);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Resets the shared toggle so the next instance's first header tap expands the grid.
		clickDefaultFlag = 0;
	}

	private void initView() {

		mbackdrawable = getResources().getDrawable(
				R.drawable.recommend_picture_selected);
		mbackdefaultdrawable = getResources().getDrawable(
				R.drawable.recommend_picture_select);

		findViewById(R.id.KK_recommend_layout).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						
						if(clickDefaultFlag == 0){
							// 设置控件可被点击后改变的图片
							findViewById(R.id.can_click_flag).setBackgroundResource(R.drawable.click_downward);
							// 显示所有推荐的图片
							findViewById(R.id.recommend_picture_layout)
							.setVisibility(View.VISIBLE);

							// Runs on every expand and simply reassigns the same shared listener
							// to the ten views.
							initRecommendLayout();
							
							// 改变标记值
							clickDefaultFlag = 1;
						}else{
							// 设置控件可被点击后改变的图片
							findViewById(R.id.can_click_flag).setBackgroundResource(R.drawable.list_item_click_flag_icon);

							findViewById(R.id.recommend_picture_layout)
							.setVisibility(View.GONE);
							
							// 改变标记值
							clickDefaultFlag = 0;
						}
						
					}
				});

		findViewById(R.id.set_bk_from_photoalbum).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The picked image's URI comes back in onActivityResult under
						// PHOTO_PICKED_FOR_WALL_PAPER.
						Intent pickIntent = new Intent(Intent.ACTION_PICK);
						pickIntent.setType("image/*");
						try {
							startActivityForResult(pickIntent,
									PHOTO_PICKED_FOR_WALL_PAPER);
						} catch (ActivityNotFoundException e) {
							SU.showOwnToast(
									mContext,
									R.string.not_install_open_this_app);
						}

					}
				});


		findViewById(R.id.set_bk_by_takephoto).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						
						clickStartOriginalCamera();
					}
				});

		findViewById(R.id.set_bk_default).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Removes any earlier cropped file before the stored path is cleared.
						deletePastWallPaperFile();
						// 清空文件路径
						Global.setWallPaperFilePath("");
						SU.showOwnToast(getApplicationContext(),
								R.string.setting_background_success);
						SetGlobalBackgroundActivity.this.finish();
					}
				});

		findViewById(R.id.set_background_cancle).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						SetGlobalBackgroundActivity.this.finish();
					}
				});
		
		findViewById(R.id.set_background_ok).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// OK does nothing until a recommended image has been tapped, because only
						// setRecommendListener sets mView.
						if (mView != null) {
							// If the stored value is a recommended name such as recommend_bk_3, it
							// is tried as a relative path and deleted only if such a file exists.
							deletePastWallPaperFile();
							switch (mView.getId()) {
							case R.id.recommend_bk_1:
								// A recommended choice is stored as its name rather than a file
								// path; any previous cropped file is deleted first.
								Global.setWallPaperFilePath("recommend_bk_1");
								break;
							case R.id.recommend_bk_2:
								Global.setWallPaperFilePath("recommend_bk_2");
								break;
							case R.id.recommend_bk_3:
								Global.setWallPaperFilePath("recommend_bk_3");
								break;
							case R.id.recommend_bk_4:
								Global.setWallPaperFilePath("recommend_bk_4");
								break;
							case R.id.recommend_bk_5:
								Global.setWallPaperFilePath("recommend_bk_5");
								break;
							case R.id.recommend_bk_6:
								Global.setWallPaperFilePath("recommend_bk_6");
								break;
							case R.id.recommend_bk_7:
								Global.setWallPaperFilePath("recommend_bk_7");
								break;
							case R.id.recommend_bk_8:
								Global.setWallPaperFilePath("recommend_bk_8");
								break;
							case R.id.recommend_bk_9:
								Global.setWallPaperFilePath("recommend_bk_9");
								break;
							case R.id.recommend_bk_10:
								Global.setWallPaperFilePath("recommend_bk_10");
								break;
							default:
								break;
							}
							SU.showOwnToast(getApplicationContext(),
									R.string.setting_background_success);
							SetGlobalBackgroundActivity.this.finish();
						}

					}
				});

	}

	/**
	 * Attaches the single selection listener to each of the ten recommended views.
	 */
	private void initRecommendLayout() {
		for (int i = 0; i < recommend_ids.length; i++) {
			View view = findViewById(recommend_ids[i]);
			view.setOnClickListener(setRecommendListener);
		}
	}

	/**
	 * Keeps a single selection: every recommended view is reset to the unselected background and
	 * state, then only the tapped one is highlighted and remembered in mView for the OK button.
	 */
	OnClickListener setRecommendListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			for (int i = 0; i < recommend_ids.length; i++) {
				View recommendView = findViewById(recommend_ids[i]);
				recommendView.setBackgroundDrawable(mbackdefaultdrawable);
				recommendView.setSelected(false);
			}
			v.setBackgroundDrawable(mbackdrawable);
			v.setSelected(true);

			mView = v;
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The camera photo is deleted after any crop result, or after a camera result other than
		// OK; it is kept while the crop runs because CropImage reads it from that file.
		if (requestCode == PHOTO_PICKED_FOR_WALL_PAPER_WITH_DATA
				|| (requestCode == CAMERA_REQUEST_CODE && resultCode != RESULT_OK)) {
			deleteCameraFile();
		}

		if (requestCode == PHOTO_PICKED_FOR_WALL_PAPER
				&& resultCode == RESULT_OK) {
			if (data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					Log.v(TAG, "PICKED_LOCATION_IMAGE uri: " + uri);
					// Passes the gallery image to the cropper, which writes into a new
					// wallPaperFile.
					cropCameraImage2(uri, PHOTO_PICKED_FOR_WALL_PAPER);
				}
			}
		} else if (requestCode == PHOTO_PICKED_FOR_WALL_PAPER_WITH_DATA
				&& resultCode == RESULT_OK) {

			// A zero-length file counts as failure: cropCameraImage2 created it empty, so length 0
			// means the crop wrote nothing.
			if (wallPaperFile != null && wallPaperFile.exists()
					&& wallPaperFile.length() > 0) {
				String pastWallPaperFilePath = Global.getWallPaperFilePath();
				String currentWallPaperFilePath = wallPaperFile
						.getAbsolutePath();
				// 删除原来存在的文件
				if (!TextUtils.isEmpty(pastWallPaperFilePath)) {
					File pastFile = new File(pastWallPaperFilePath);
					if (pastFile.exists()) {
						pastFile.delete();
					}
				}

				// 保存现在文件路径
				Global.setWallPaperFilePath(currentWallPaperFilePath);
				// Cleared so that a later cancel result cannot delete the file that is now the
				// stored wallpaper.
				wallPaperFile = null;

				SU.showOwnToast(getApplicationContext(),
						R.string.setting_background_success);
				SetGlobalBackgroundActivity.this.finish();
			} else {
				// 存在这种情况，如果存储空间不足，会保存下来一个0kb文件，处理文件
				if (wallPaperFile != null && wallPaperFile.exists()) {
					wallPaperFile.delete();
					wallPaperFile = null;
				}
				// The no-space toast appears only when the space check fails; other failures close
				// nothing and show nothing.
				if (!Common.isAvaiableSpace(5)) {
					SU.showOwnToast(mContext, R.string.loading_fail_no_space);
				}
			}
		} else if (requestCode == CAMERA_REQUEST_CODE
				&& resultCode == RESULT_OK) {
			// The camera writes to the EXTRA_OUTPUT file, so the photo is found through the saved
			// path and not through the returned intent.
			if (mCurrentCameraFilepath != null) {
				File file = new File(mCurrentCameraFilepath);
				if (!file.exists()) {
					Log.e(TAG, "Unexpected: taked photo does not exist - "
							+ mCurrentCameraFilepath);
				} else {
					Uri uri = Uri.fromFile(file);
					if (uri != null) {
						Log.v(TAG, "CAMERA_REQUEST_CODE uri: " + uri);
						cropCameraImage2(uri, CAMERA_REQUEST_CODE);
					}
				}
			}
		} else if ((requestCode == PHOTO_PICKED_FOR_WALL_PAPER || requestCode == CAMERA_REQUEST_CODE
				|| requestCode == PHOTO_PICKED_FOR_WALL_PAPER_WITH_DATA)
				&& resultCode == RESULT_CANCELED) {
			// 存在这种情况，如果存储空间不足，会保存下来一个0kb文件，处理文件
			if (wallPaperFile != null && wallPaperFile.exists()) {
				wallPaperFile.delete();
				wallPaperFile = null;
			}
		}
	}

	/**
	 * Names the target wallpaper<current millis>.png in the wallpaper directory; if createNewFile
	 * throws, the error is only logged and the crop is still started. Aspect and output are both
	 * set to the screen size, so for example a 720x1280 screen gives a 9:16 crop box scaled to
	 * 720x1280.
	 */
	private void cropCameraImage2(Uri uri, int returnFlag) {
		String fileName = "wallpaper"+System.currentTimeMillis()+".png";
		wallPaperFile = new File(Constants.WALL_PAPER_FILE_DIR,fileName);
		try {
			wallPaperFile.createNewFile();
		} catch (IOException e) {
			Log.w(TAG, "create wall paper file error", e);
		}
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), CropImage.class);
		intent.setDataAndType(uri, "image/*");

		intent.putExtra("crop", true);
		intent.putExtra("aspectX", mScreenWidth);
		intent.putExtra("aspectY", mScreenHeight);
		intent.putExtra("outputX", mScreenWidth);
		intent.putExtra("outputY", mScreenHeight);

		intent.putExtra("scale", true);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(wallPaperFile));

		startActivityForResult(intent,
				PHOTO_PICKED_FOR_WALL_PAPER_WITH_DATA);
	}
	
	/**
	 * Needs writable storage; it creates a temporary .png in the external cache directory and
	 * records its path before launching the camera, and if the file cannot be created it returns
	 * without launching.
	 */
	private void clickStartOriginalCamera() {
		if (!AndroidUtil.hasStorage(true)) {
			SU.showOwnToast(mContext, R.string.sdcard_no_writable);
			return;
		}
		Uri originalCamera = null;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			File tmpPhoto = File.createTempFile("camera",
					".png", new File(Constants.DIR_EXTERNAL_CACHE));
			mCurrentCameraFilepath = tmpPhoto.getAbsolutePath();
			originalCamera = Uri.fromFile(tmpPhoto);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, originalCamera);
		} catch (IOException e) {
			Log.e(TAG, "Create tmp camera file faield", e);
			return;
		}
		startActivityForResult(intent, CAMERA_REQUEST_CODE);
	}

	private void deleteCameraFile() {
		if (mCurrentCameraFilepath != null) {
			// Setting the path to null afterwards makes repeated calls no-ops.
			new File(mCurrentCameraFilepath).delete();
			mCurrentCameraFilepath = null;
		}
	}

	/**
	 * Deletes the file named by the stored wallpaper value if it is non-empty and exists; the
	 * stored value itself is left for the caller to overwrite.
	 */
	private void deletePastWallPaperFile() {
		String pastWallPaperFilePath = Global.getWallPaperFilePath();
		if (!TextUtils.isEmpty(pastWallPaperFilePath)) {
			File pastFile = new File(pastWallPaperFilePath);
			if (pastFile.exists()) {
				pastFile.delete();
			}
		}
	}
	
}
