/*
 * Shows the settings screen: sound and do-not-disturb toggles, links to other settings and info
 * screens, a wallpaper preview and a count of messages that failed to send. onCreate and every
 * onResume run setDefauleValue and then setListener. The checkboxes are set from stored state
 * while their listeners are detached, and only afterwards wired to write back. The sound toggle
 * writes a preference. The do-not-disturb toggle rewrites one bit of the profile's showflag,
 * stores it through the content resolver and sends a message to the service. Confirming logout
 * returns RESULT_OK and finishes.
 */
package com.elvara.android.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvara.android.Constants;
import com.elvara.android.Global;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.data.ChatMsg;
import com.elvara.android.data.Profile;
import com.elvara.android.helper.CustomizedAlertDialog;
import com.elvara.android.helper.UpdateManager;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.common.utils.AndroidUtil;

import java.io.File;
import java.io.IOException;

public class SettingsActivity extends BaseActivity {
    private static final String TAG = "NewSettingsActivity";

    /**
     * Positions of the two items in the avatar dialog; its click handler compares the chosen
     * position against these.
     */
    private static final int TAKE_PHOTO = 0;

    private static final int CHOICE_FROM_PHONE = 1;

    /**
     * Request codes passed to startActivityForResult for the camera capture and the gallery pick.
     */
    private static final int CAMERA_REQUEST_CODE = 300;

    private static final int PICKED_LOCATION_IMAGE = 303;

    /**
     * Static, so the camera's target file is held at class level rather than per instance; it is
     * reassigned each time Take photo is chosen.
     */
    private static File mCurrentCameraFile;

    private Button exitAppBut, exitButton;

    private CheckBox sound_off_checkbox, prevent_bother_checkbox;

    private ImageView previewImageView;

    private Profile myProfile;

    /**
     * Held so that a repeated tap on the logout button can dismiss the previous dialog before a
     * new one replaces it.
     */
    private CustomizedAlertDialog mDefineAlertDialog;

    /**
     * Assigned only in onResume and null before that, which is why handleServiceMessage checks it.
     */
    private TextView tvMessageQueue;

    /**
     * Index i holds the drawable for the wallpaper name recommend_bk_(i+1), as matched in
     * onResume.
     */
    private final Integer[] imageInteger = {R.drawable.recommend_bk_1, R.drawable.recommend_bk_2,
            R.drawable.recommend_bk_3, R.drawable.recommend_bk_4, R.drawable.recommend_bk_5,
            R.drawable.recommend_bk_6, R.drawable.recommend_bk_7, R.drawable.recommend_bk_8,
            R.drawable.recommend_bk_9, R.drawable.recommend_bk_10};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_settings_layout);
        ((TextView) findViewById(R.id.view_title)).setText(R.string.setting_information);
        ((LinearLayout) findViewById(R.id.new_setting_top_layout)).setBackgroundDrawable(Common
                .setModeREPEAT(this, R.drawable.all_bg_repeat_icon, 1));
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The back button built by Common is placed in the left slot of the title bar.
        exitButton = Common.getBackBut(this);
        ((LinearLayout) findViewById(R.id.add_leftView)).addView(exitButton,
                lParams);

        // The checkboxes must be set before their change listeners are attached, so
        // setDefauleValue runs before setListener; onResume repeats both calls.
        setDefauleValue();
        initbothreSet();
        initSoundOff();
        setListener();

    }

    @Override
    protected String getActionName() {
        return "config";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void setDefauleValue() {
        // Read again on every call, so showflag comes from the stored profile rather than an
        // earlier in-memory copy.
        myProfile = Profile.getMyProfile(getContentResolver());
        previewImageView = (ImageView) findViewById(R.id.wall_paper_preview);
        exitAppBut = (Button) findViewById(R.id.exit_app_but);
        exitAppBut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (mDefineAlertDialog != null) {
                    mDefineAlertDialog.dismiss();
                }
                // Yes returns RESULT_OK with an empty intent to the activity that started this one
                // and finishes; the No handler is empty.
                mDefineAlertDialog = new CustomizedAlertDialog(SettingsActivity.this,
                        R.drawable.define_dialog_info_icon, getString(R.string.logout),
                        getString(R.string.logout_warm_info), new CustomizedAlertDialog.OnClickYesListener() {
                            public void onClickYes() {
                                Intent dataIntent = new Intent();
                                setResult(RESULT_OK, dataIntent);
                                finish();
                            }
                        }, new CustomizedAlertDialog.OnClickNoListener() {
                            public void onClickNo() {

                            }
                        });
                if (mDefineAlertDialog != null) {
                    showAndManageDialog(mDefineAlertDialog);
                }
            }
        });

        sound_off_checkbox = (CheckBox) findViewById(R.id.sound_off_checkbox);

        // Calling setChecked here does not write back, because the change listeners are removed
        // first and attached again in setListener. If this ordering were reversed, every resume
        // would rewrite the preference and the profile flag and show a toast.
        sound_off_checkbox.setOnCheckedChangeListener(null);
        if (KKPreferenceManager.isSoundOff()) {
            sound_off_checkbox.setChecked(true);
        } else {
            sound_off_checkbox.setChecked(false);
        }
        prevent_bother_checkbox = (CheckBox) findViewById(R.id.prevent_bother_checkbox);
        prevent_bother_checkbox.setOnCheckedChangeListener(null);
        // Do-not-disturb is bit 0x04 of element 3 of the byte array built from showflag. For
        // example, a byte of 0x07 checks the box and 0x03 leaves it clear.
        if ((Common.intToByteArray(myProfile.showflag)[3] & 0x04) == (byte) 0x04) {
            prevent_bother_checkbox.setChecked(true);
        } else {
            prevent_bother_checkbox.setChecked(false);
        }
    }

    private void setListener() {
        // A non-null latest version from UpdateManager shows the new-version tag; otherwise the
        // tag is hidden.
        if (UpdateManager.getLatestVersion() != null) {
            findViewById(R.id.new_tag_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.new_tag_layout).setVisibility(View.GONE);
        }


        findViewById(R.id.setting_about).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent aboutIntent = new Intent(SettingsActivity.this, AboutKKTeamActivity.class);
                startActivity(aboutIntent);
            }
        });
        findViewById(R.id.user_protocol_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both web page rows open WebPageActivity and differ only in the type extra, 5
                // here and 9 for the help row.
                Intent serviceIntent = new Intent(SettingsActivity.this, WebPageActivity.class)
                        .putExtra("type", 5);
                startActivity(serviceIntent);
            }
        });
        findViewById(R.id.user_help_explain).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent serviceIntent = new Intent(SettingsActivity.this, WebPageActivity.class)
                        .putExtra("type", 9);
                startActivity(serviceIntent);
            }
        });

        findViewById(R.id.setting_help_feedback).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens a mail chooser addressed to the feedback address. The account ID is
                // formatted into the subject, and the environment string from Global is the last
                // argument.
                AndroidUtil.sendEmail(
                        SettingsActivity.this,
                        getString(R.string.send_mail_chooser_title),
                        "feedback@chatapp.example",
                        getString(R.string.setting_help_feedback_subject,
                                Global.getUserAcountID()),
                        Global.getCurrentEnviroment(getApplicationContext()));
            }
        });
        findViewById(R.id.setting_to_resetpassword_activity).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(SettingsActivity.this,
                                ResetPassWordActivity.class);
                        startActivity(intent);
                    }
                });

        findViewById(R.id.setting_to_msgWarning_activity).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, SettingMsgPromptActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.setting_to_msghide_mode_activity).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(SettingsActivity.this, SettingModeActivity.class);
                        startActivity(intent);
                    }
                });
        findViewById(R.id.all_wall_paper).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent backIntent = new Intent();
                backIntent.setClass(SettingsActivity.this, SetGlobalBackgroundActivity.class);
                startActivity(backIntent);
            }
        });

        findViewById(R.id.black_list_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent blackIntent = new Intent(SettingsActivity.this, BlacklistActivity.class);
                startActivity(blackIntent);
            }
        });

        // Attached only after setDefauleValue has synced the state, so only later changes reach
        // the preference.
        sound_off_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    KKPreferenceManager.setSoundOff(true);
                } else {
                    KKPreferenceManager.setSoundOff(false);
                }

            }

        });
        // Each change rewrites showflag, stores it and shows a toast, which is why setDefauleValue
        // detaches this listener while syncing.
        prevent_bother_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setClickChangeHideMode(isChecked);

            }
        });
        findViewById(R.id.send_array_layout).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, MessageQueueActivity.class));
            }
        });
    }

    private void initSoundOff() {
        findViewById(R.id.setting_sound_off_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping anywhere on the row flips the checkbox, and the flip in turn fires the
                // change listener attached in setListener.
                if (sound_off_checkbox.isChecked()) {
                    sound_off_checkbox.setChecked(false);
                } else {
                    sound_off_checkbox.setChecked(true);
                }
            }
        });
    }

    private void initbothreSet() {
        findViewById(R.id.setting_prevent_bohter_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Works the same way as the sound row; the flip reaches setClickChangeHideMode
                // through the listener.
                if (prevent_bother_checkbox.isChecked()) {
                    prevent_bother_checkbox.setChecked(false);
                } else {
                    prevent_bother_checkbox.setChecked(true);
                }

            }
        });

    }

    /**
     * Unchecking passes code 1 to clear the bit and checking passes code 2 to set it. The current
     * element 3 is passed in, so its other bits are written back unchanged.
     */
    private void setClickChangeHideMode(boolean isChecked) {
        if (!isChecked) {
            setShowFlag(Common.intToByteArray(myProfile.showflag)[3], 1);
            SU.showOwnToast(getApplicationContext(), R.string.close_bother_mode);
        } else {
            setShowFlag(Common.intToByteArray(myProfile.showflag)[3], 2);
            SU.showOwnToast(getApplicationContext(), R.string.open_bother_mode);
        }
    }

    /**
     * 修改设置隐藏模式开启或关闭
     *
     * @param by 隐藏模式值
     * @param code 1 close hide_account mode, 2 open hide_account mode
     */
    public void setShowFlag(byte by, int code) {
        // by replaces the low 8 bits of showflag with bit 0x04 cleared or set. For example, by =
        // 0x03 with code 2 gives a low byte of 0x07. Any other code leaves showflag unchanged, but
        // it is still stored and the message is still sent.
        switch (code) {
            case 1:
                // Masking with 0xFB clears bit 0x04 of the low byte. The upper 24 bits of
                // showflag are kept. For example, 0x0107 becomes 0x0103.
                myProfile.showflag = (myProfile.showflag & ~0xFF) | (by & 0xFB);
                break;
            case 2:
                // The byte is masked to its low 8 bits before the OR, so a byte of 0x86 gives
                // 0x86 | 0x04 = 0x86. The upper bits of showflag are kept from the old value.
                myProfile.showflag = (myProfile.showflag & ~0xFF) | (by & 0xFF) | 0x04;
                break;
            default:
                break;
        }
        // The new value is written to this uid's profile row, and then message 1101 is sent to the
        // service.
        ContentValues cv = new ContentValues();
        cv.put("show_flag", myProfile.showflag);
        Profile.updateProfile(getContentResolver(), cv, myProfile.uid);
        sendMessage2Service(1101, 0, null);
    }

    @Override
    protected void handleServiceMessage(int msgArg1, Object msg) {
        super.handleServiceMessage(msgArg1, msg);
        // Message 162 refreshes the failed-send count label; the null check covers messages that
        // arrive before onResume has looked up the view.
        switch (msgArg1) {
            case 162:
                if (tvMessageQueue != null) {
                    tvMessageQueue.setText(getString(R.string.message_queue_num,
                            ChatMsg.getSendFailCount(getContentResolver())));
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding is started again on every resume, before the view state is rebuilt.
        startBindService();
        String temp = Global.getWallPaperFilePath();
        if (!TextUtils.isEmpty(temp)) {
            // A name such as recommend_bk_3 selects a built-in drawable: suffix 3 maps to
            // imageInteger[2]. Suffixes 1 to 10 are matched as exact strings.
            if (temp.startsWith("recommend_bk_")) {
                String judgeStr = temp.substring("recommend_bk_".length(), temp.length());
                if (judgeStr.equals("1")) {
                    previewImageView.setImageResource(imageInteger[0]);
                } else if (judgeStr.equals("2")) {
                    previewImageView.setImageResource(imageInteger[1]);
                } else if (judgeStr.equals("3")) {
                    previewImageView.setImageResource(imageInteger[2]);
                } else if (judgeStr.equals("4")) {
                    previewImageView.setImageResource(imageInteger[3]);
                } else if (judgeStr.equals("5")) {
                    previewImageView.setImageResource(imageInteger[4]);
                } else if (judgeStr.equals("6")) {
                    previewImageView.setImageResource(imageInteger[5]);
                } else if (judgeStr.equals("7")) {
                    previewImageView.setImageResource(imageInteger[6]);
                } else if (judgeStr.equals("8")) {
                    previewImageView.setImageResource(imageInteger[7]);
                } else if (judgeStr.equals("9")) {
                    previewImageView.setImageResource(imageInteger[8]);
                } else if (judgeStr.equals("10")) {
                    previewImageView.setImageResource(imageInteger[9]);
                }
                previewImageView.setVisibility(View.VISIBLE);
            } else if (Common.readBitmap(temp) != null) {
                previewImageView.setImageBitmap(Common.readBitmap(temp));
                previewImageView.setVisibility(View.VISIBLE);
            } else {
                previewImageView.setVisibility(View.GONE);
            }
        } else {
            // With no stored wallpaper, the preview is hidden.
            previewImageView.setVisibility(View.GONE);
        }
        // The checkboxes are resynced and their listeners reattached on each resume, so they show
        // the stored preference and profile whenever the screen returns.
        setDefauleValue();
        setListener();
        tvMessageQueue = (TextView) findViewById(R.id.tv_message_queue);
        // The number of chat messages whose send failed, read through ChatMsg, is formatted into
        // the label.
        tvMessageQueue.setText(getString(R.string.message_queue_num,
                ChatMsg.getSendFailCount(getContentResolver())));

    }

    /**
     * Offers two choices: take a photo (position 0) or pick an image (position 1). Each starts an
     * activity for a result with its own request code.
     */
    public void showAvatarSettingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.edit_avatar);
        builder.setItems(new CharSequence[] {
                getText(R.string.take_photo_right_now), getText(R.string.photo_choice)
        }, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                if (which == TAKE_PHOTO) {
                    Intent intent2 = new Intent("android.media.action.IMAGE_CAPTURE");
                    try {
                        // A new temp file in the external cache directory is created on each
                        // choice and passed as the output Uri. If creation throws, the error is
                        // logged and the camera is not started.
                        mCurrentCameraFile = File.createTempFile("camera", ".png", new File(
                                Constants.DIR_EXTERNAL_CACHE));
                        intent2.putExtra("output", Uri.fromFile(mCurrentCameraFile));
                        intent2.putExtra("return-data", true);
                        startActivityForResult(intent2, CAMERA_REQUEST_CODE);
                    } catch (IOException e) {
                        Log.e(TAG, "Create tmp camera image failed", e);
                    }
                } else if (CHOICE_FROM_PHONE == which) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    // If no app handles ACTION_PICK for images, a toast is shown instead.
                    try {
                        startActivityForResult(intent, PICKED_LOCATION_IMAGE);
                    } catch (ActivityNotFoundException e) {
                        SU.showOwnToast(SettingsActivity.this,
                                R.string.not_install_open_this_app);
                    }

                }

            }
        });

        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.create().show();
    }
}
