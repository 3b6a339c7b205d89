/*
 * Shows a chosen image file with cancel and send buttons and reports the choice back to the
 * caller. The file path and request code arrive as intent extras. Send returns both unchanged with
 * RESULT_OK, while cancel and the back key close without data.
 */
package com.elvara.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.elvara.android.R;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;

public class ImagePreviewActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "ImagePreviewActivity";

	/** 预览图片 */
	private ImageView mPreviewImage;

	private Button mCancelBtn;

	private Button mSendBtn;

	private String mPreviewFile;

	private int requestCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.image_preview_layout);

		// Expects extras on the launching intent; getExtras returns null otherwise and this line
		// throws.
		mPreviewFile = getIntent().getExtras().getString("preview_file");
		requestCode = getIntent().getExtras().getInt("request_code");
		initView();
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		mPreviewImage = (ImageView) findViewById(R.id.preview_image);
		mCancelBtn = (Button) findViewById(R.id.preview_cancel);
		mSendBtn = (Button) findViewById(R.id.preview_send);

		mCancelBtn.setOnClickListener(this);
		mSendBtn.setOnClickListener(this);

		Bitmap bitmap = Common.getBitmapByFilePath(mPreviewFile, null);
		// Closes only when decoding failed and the space check also fails; a null bitmap with
		// enough space leaves the image view empty.
		if (bitmap == null && !Common.isAvaiableSpace(5)) {
			SU.showOwnToast(this, R.string.loading_fail_no_space);
			finish();
		} else {
			mPreviewImage.setImageBitmap(bitmap);
		}
		Log.d(TAG, "the mPreViewFile is: " + mPreviewFile + ",bitmap is: " + bitmap);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.preview_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.preview_send:
			Intent data = new Intent();
			// Echoes the received request code so the caller can tell which request this result
			// answers.
			data.putExtra("request_code", requestCode);
			data.putExtra("preview_file", mPreviewFile);
			setResult(RESULT_OK, data);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Finishes without setResult, so the caller receives the default RESULT_CANCELED, the
			// same as with the cancel button.
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
