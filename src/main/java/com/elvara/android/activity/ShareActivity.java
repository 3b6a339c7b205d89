/*
 * Lets the user write a caption of up to 140 characters for sharing a picture or a voice recording
 * identified by the fileId extra. onCreate reads fileId, isPicture and timeMills from the intent,
 * wires the shared views, then builds either the image preview or the playback view. Send returns
 * desc, fileId and timeMills with RESULT_OK, and Close returns RESULT_CANCELED. In record mode the
 * MediaPlayer is kept in mPlayer so onDestroy can release it.
 */
package com.elvara.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvara.android.R;
import com.elvara.android.helper.MediaFileManager;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.android.utils.Common;
import com.elvara.common.log.Log;

import java.io.IOException;

/**
 * 分享至微博页面
 */
public class ShareActivity extends BaseActivity {
    private static final String TAG = "ShareActivity";

    public static final int WEIBO_MAX_LENGTH = 140;

    private Button mSend, mClose;

    private ImageView mPhoto;

    private EditText mEdit;

    private String fileId = null; // 微博图片ID或录音文件ID

    /**
     * Recording length in milliseconds; it stays 0 if the intent has no timeMills extra.
     */
    private long timeMills = 0;

    private boolean isPicture = true; // 分享的文件是否是图片

    /**
     * Latest caption text. It stays null until the text first changes, so sending without typing
     * puts a null desc extra.
     */
    private String currentInput = null;

    private TextView tvTextLimit = null;

    private View clean;

    private MediaPlayer mPlayer = null;

    /**
     * Set only after prepare succeeds; the play button checks it before starting.
     */
    private boolean mPrepared = false;

    @Override
    protected void onDestroy() {
        // Frees the player built in initRecordView; in picture mode mPlayer is null and nothing is
        // released.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_mblog_view);
        Intent intent = getIntent();
        this.fileId = intent.getStringExtra("fileId");
        // isPicture defaults to true, so a missing extra shows the image view.
        this.isPicture = intent.getBooleanExtra("isPicture", true);
        this.timeMills = intent.getLongExtra("timeMills", this.timeMills);

        initDefaultViews();
        if (isPicture) {
            initImageView();
        } else {
            initRecordView();
        }
    }

    private void initDefaultViews() {
        mSend = (Button) findViewById(R.id.btnSend);
        mClose = (Button) findViewById(R.id.btnClose);
        mEdit = (EditText) findViewById(R.id.etEdit);
        tvTextLimit = (TextView) findViewById(R.id.tv_text_limit);
        clean = findViewById(R.id.ll_text_limit_unit);
        clean.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Clearing the text fires onTextChanged, which resets the counter to 140.
                mEdit.setText("");
            }
        });

        // The filter caps input at 140 characters, so the remaining count never drops below 0; 25
        // typed characters show 115.
        mEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(WEIBO_MAX_LENGTH)});
        mEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                currentInput = s.toString();
                tvTextLimit.setText(String.valueOf(WEIBO_MAX_LENGTH
                        - currentInput.length()));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("desc", currentInput);
                intent.putExtra("fileId", fileId);
                intent.putExtra("timeMills", timeMills);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        mClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });
    }

    private void initRecordView() {
        findViewById(R.id.record_container).setVisibility(View.VISIBLE);
        final ImageView big = (ImageView) findViewById(R.id.big_imageView);
        final ImageView small = (ImageView) findViewById(R.id.small_imageView);

        // Two identical endless spins around each view's centre, each making one full turn every
        // 2000 ms by default.
        final Animation animation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(2000);
        animation.setRepeatMode(Animation.RESTART);
        animation.setRepeatCount(Animation.INFINITE);

        final Animation animation2 = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation2.setDuration(2000);
        animation2.setRepeatMode(Animation.RESTART);
        animation2.setRepeatCount(Animation.INFINITE);

        String filePath = MediaFileManager.getLocalMediaPathfile(fileId);
        final MediaPlayer mp = new MediaPlayer();
        mPlayer = mp;
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            // Stops both spins when playback ends.
            public void onCompletion(MediaPlayer mp) {
                big.clearAnimation();
                small.clearAnimation();
            }
        });
        // Preparation failures are only printed, and an unprepared player is never started.
        try {
            mp.setDataSource(filePath);
            mp.setLooping(false);
            mp.prepare();
            mPrepared = true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A recording shorter than 2000 ms sets one turn to its own length: a 1500 ms clip gives a
        // 1500 ms turn, and a timeMills of 0 gives a duration of 0.
        if (timeMills < 2 * 1000) {
            animation.setDuration(timeMills);
            animation2.setDuration(timeMills);
        }

        Button play = (Button) findViewById(R.id.play_btn);
        play.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Only a prepared, idle player is started. After completion isPlaying is false, so
                // a later tap plays the clip again and restarts the spin.
                if (mPrepared && !mp.isPlaying()) {
                    mp.start();
                    big.startAnimation(animation);
                    small.startAnimation(animation2);
                }
            }
        });
    }

    private void initImageView() {
        mPhoto = (ImageView) findViewById(R.id.ivImage);
        // The bitmap is read from the local big-photo path for fileId. If it cannot be decoded,
        // the image view's visibility is left unchanged and only an error is logged.
        String imageFilePath = UserPhotoManager.getSpaceBigPhotoPathfile(fileId);
        Bitmap bitmap = Common.readBitmap(imageFilePath);
        if (null != bitmap) {
            mPhoto.setImageBitmap(bitmap);
            mPhoto.setVisibility(View.VISIBLE);
        } else {
            Log.e(TAG, "微博发图片,drawable为null");
        }
    }
}
