/*
 * Shows the user's profile settings screen and links it to the other settings activities. The
 * stored profile is loaded through a ContentResolver, the phone, VID, KID and signature views are
 * filled from it, and a completeness score is added up from the filled fields to size a progress
 * bar. onCreate calls refreshProfile once. onResume resets the static progressPercent to 0, draws
 * the avatar and wallpaper previews, and calls refreshProfile again, so the score is rebuilt from
 * zero on every resume. If the data-settings screen returns a clear flag, onDestroy stops the
 * service, deletes messages, contacts and preference files, then ends the process.
 */
package com.elvara.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvara.android.AppConfig2;
import com.elvara.android.R;
import com.elvara.android.model.ContactEntry;
import com.elvara.android.model.MessageEntity;
import com.elvara.android.model.ProfileEntity;
import com.elvara.android.service.TalkService;
import com.elvara.android.storage.AvatarPaths;
import com.elvara.android.utils.DisplayUtils;
import com.elvara.android.utils.StringUtils;
import com.elvara.common.logging.Logger;

import java.io.File;

public class NewSettingsActivity extends BaseActivity {

    private static final String tag = "NewSettingsActivity";
    private static final int BIND_REQUEST_CODE = 999;
    /**
     * Running completeness score that refreshProfile only adds to, so each caller must set it to 0
     * first (onResume does). Being static, it is shared across instances and survives until
     * onDestroy resets it.
     */
    public static int progressPercent = 0;

    private ImageView wallPaperPreview;
    TextView signatureTextView;
    private TextView weiboBindTextView;
    private ImageView avatarImage;
    private ImageView progressFrontIcon;
    private ImageView progressMiddleIcon;
    private ImageView progressEndIcon;
    private TextView countProgressTextView;
    Toast toast;
    private TextView phoneNumTextView;
    /**
     * These three views are static so they can be reached without an instance; onDestroy nulls
     * them so a finished activity's views are not kept alive.
     */
    public static TextView vidTextView;
    public static TextView kidTextView;
    public static Button createVidButton;
    private ImageView avatarHintImage;
    /**
     * Request code for SettingDataActivity; its result carries the boolean extra "mIsClearData"
     * read in onActivityResult.
     */
    private static final int REQUEST_DELETE_ALL_DATA = 405;
    /**
     * Set from that result and read in onDestroy, where a true value triggers the full data wipe.
     */
    private boolean clearDataOnDestroy = false;

    /**
     * Indexed by the wallpaper key's number minus one in onResume, e.g. "recommend_bk_3" picks
     * index 2.
     */
    private final Integer[] recommendBackgrounds = { R.drawable.recommend_bk_1,
            R.drawable.recommend_bk_2, R.drawable.recommend_bk_3, R.drawable.recommend_bk_4,
            R.drawable.recommend_bk_5, R.drawable.recommend_bk_6, R.drawable.recommend_bk_7,
            R.drawable.recommend_bk_8, R.drawable.recommend_bk_9, R.drawable.recommend_bk_10 };

    // 签名字数超出时提示
    void showOverNumbersToast(int length) {
        // Reuses the single toast built in onCreate, so it must not be called before onCreate.
        // Cancelling first lets repeated overflows replace the message instead of queueing it.
        toast.cancel();
        toast.setText(R.string.over_numbers);
        toast.show();
    }

    /**
     * Looks up the views and stores them in fields that onCreate and onResume rely on, fills them
     * from the stored profile, then adds the completeness weights to progressPercent and resizes
     * the middle progress icon to match.
     */
    final void refreshProfile() {
        ContentResolver resolver = getContentResolver();
        ProfileEntity profile = ProfileEntity.load(resolver);

        wallPaperPreview = (ImageView) findViewById(R.id.wall_paper_preview);

        signatureTextView = (TextView) findViewById(R.id.tv_signature_in_setting);
        // The signature view is only ever made visible here, never hidden, so clearing a signature
        // does not hide it again.
        if (!TextUtils.isEmpty(profile.signature)) {
            signatureTextView.setText(profile.signature);
            signatureTextView.setVisibility(View.VISIBLE);
        }

        kidTextView = (TextView) findViewById(R.id.tv_kid);

        avatarHintImage = (ImageView) findViewById(R.id.setting_avatar2);
 
        avatarImage = (ImageView) findViewById(R.id.setting_avatar);

        phoneNumTextView = (TextView) findViewById(R.id.my_phone_num);
        String phoneNum = profile.phoneNum;
        // A number containing '@' is shown with its first two characters as a "+" prefix, e.g.
        // "8613812345678@x" becomes "+86 13812345678". That path needs a non-null phoneNum with at
        // least two characters before '@'; without '@' the raw string is shown.
        int postion = phoneNum.indexOf('@');
        phoneNumTextView.setText(postion < 0 ? phoneNum : "+" + phoneNum.substring(0, 2) + " "
                + phoneNum.substring(2, postion));

        vidTextView = (TextView) findViewById(R.id.tv_vid);
        createVidButton = (Button) findViewById(R.id.go_create_vid);

        // With no VID the button opens CreateVidActivity; otherwise the button is hidden and the
        // KID and VID views are shown.
        if (TextUtils.isEmpty(profile.vid)) {
            createVidButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 跳去创建VID页面
                    Intent createVidIntent = new Intent(NewSettingsActivity.this,
                            CreateVidActivity.class);
                    startActivity(createVidIntent);
                }
            });
        } else {
            createVidButton.setVisibility(View.GONE);
            findViewById(R.id.tv_kid).setVisibility(View.VISIBLE);
            vidTextView.setVisibility(View.VISIBLE);
            vidTextView.setText(profile.vid);
        }

        progressFrontIcon = (ImageView) findViewById(R.id.progress_front_icon);
        progressMiddleIcon = (ImageView) findViewById(R.id.progress_middle_icon);
        progressEndIcon = (ImageView) findViewById(R.id.progress_end_icon);
        countProgressTextView = (TextView) findViewById(R.id.count_progress_tv);

        // The weights add up to at most 110: VID 20, KID, intro, gender, tags, album, signature
        // and hobby 10 each, and avatars up to 20. That is why the switch below has a case for 110
        // and the display is clamped to 100.
        if (!TextUtils.isEmpty(profile.vid))
            progressPercent += 20;// VID权重20
        if (!TextUtils.isEmpty(profile.kid))
            progressPercent += 10;// KID权重10
        if (!TextUtils.isEmpty(profile.intro))
            progressPercent += 10;// 自我介绍简介权重10
        // Only gender 1 or 2 scores 10; any other value adds nothing.
        if (profile.gender == 1)
            progressPercent += 10;// 性别权重10
        else if (profile.gender == 2)
            progressPercent += 10;// 性别权重10
        if (profile.tagCount > 0)
            progressPercent += 10;// 标签权重10
        if (profile.albumCount > 0)
            progressPercent += 10;// 有相册权重10
        if (!TextUtils.isEmpty(profile.signature))
            progressPercent += 10;// 个人签名权重10

        if (!TextUtils.isEmpty(profile.hobby))
            progressPercent += 10;// 有爱好权重10
        if (!StringUtils.isEmpty(profile.avatarPaths)) {

            // Only entries of 10 or more characters count as avatars. One to four such entries add
            // 10, five or more add 20, and an empty list adds nothing.
            String[] avatars = profile.avatarPaths.split(",");
            int avatarCount = 0;
            for (String avatar : avatars) {
                if (avatar.length() >= 10)
                    avatarCount++;
            }
            if (avatarCount > 0 & avatarCount <= 4) {
                progressPercent += 10;
            } else if (avatarCount >= 5) {
                // 有全部头像权重20
                progressPercent += 20;
            } else {
                progressPercent += 0;
            }

        }

        // This is the middle icon's own LayoutParams object, changed in place by the switch and
        // applied again at the end of the method.
        LinearLayout.LayoutParams Params = (LinearLayout.LayoutParams) progressMiddleIcon
                .getLayoutParams();

        // Every weight is a multiple of 10, so the total always lands on a case. A score of 0
        // hides all three icons and 10 hides only the middle one. From 30 to 100 the width is 2dp
        // per percent (e.g. 50 gives 100dp); 20 gives 20dp and 110 gives the same 200dp as 100.
        switch (progressPercent) {
        case 0:
            progressFrontIcon.setVisibility(View.GONE);

            progressEndIcon.setVisibility(View.GONE);
            progressMiddleIcon.setVisibility(View.GONE);
            break;
        case 10:
            progressMiddleIcon.setVisibility(View.GONE);
            break;
        case 20:
            Params.width = DisplayUtils.dipToPx(this, 20.0F);
            break;
        case 30:
            Params.width = DisplayUtils.dipToPx(this, 60.0F);
            break;
        case 40:
            Params.width = DisplayUtils.dipToPx(this, 80.0F);
            break;
        case 50:
            Params.width = DisplayUtils.dipToPx(this, 100.0F);
            break;
        case 60:
            Params.width = DisplayUtils.dipToPx(this, 120.0F);
            break;
        case 70:
            Params.width = DisplayUtils.dipToPx(this, 140.0F);
            break;
        case 80:
            Params.width = DisplayUtils.dipToPx(this, 160.0F);
            break;
        case 90:
            Params.width = DisplayUtils.dipToPx(this, 180.0F);
            break;
        case 100:
            Params.width = DisplayUtils.dipToPx(this, 200.0F);
            break;
        case 110:
            Params.width = DisplayUtils.dipToPx(this, 200.0F);
            break;
        default:
            break;
        }
        // The raw score is stored here, so it can be 110; the clamp to 100 comes only after.
        AppConfig2.setProfileProgress(progressPercent);

        // The score is always a multiple of 10 and never negative, so this branch only handles 0,
        // where all the icons are already hidden.
        if (progressPercent < 10) {
            countProgressTextView.setText(progressPercent + "%");
        } else {
            // The middle icon is shown again only above 10, which undoes the GONE set by case 10
            // on an earlier pass.
            if (progressPercent > 10) {
                progressMiddleIcon.setVisibility(View.VISIBLE);
            }
            progressMiddleIcon.setLayoutParams(Params);
            // The clamp rewrites the static field itself, so anything reading progressPercent
            // later sees 100 rather than 110.
            if (progressPercent == 110)
                progressPercent = 100;
            countProgressTextView.setText(progressPercent + "%");
        }

    }

    // 弹出编辑个人签名的对话框
    void showEditSignatureDialog() {
        // Opens a three-line editor filled with the current signature text and the cursor at the
        // end. signatureTextView is set by refreshProfile, so this works only after onCreate has
        // run.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.edit_signature);
        EditText text = new EditText(this);
        text.setLines(3);
        if (!StringUtils.isEmpty(signatureTextView.getText().toString())) {
            text.setText(signatureTextView.getText());
            text.setSelection(signatureTextView.getText().length());
        }
        text.addTextChangedListener(new SignatureLengthWatcher(this, text));
        builder.setView(text);
        builder.setPositiveButton(R.string.btn_ok, new SignatureConfirmListener(this, text));
        builder.setNegativeButton(R.string.btn_cancel, new SignatureCancelListener(this));
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result for the bind code updates the bind label. For the data-deletion code, a
        // true "mIsClearData" extra calls finish(), and the actual wipe then happens in onDestroy.
        if (requestCode == BIND_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // 授权成功
            weiboBindTextView.setText(R.string.finish_bind_sina_weibo);
        } else if (requestCode == REQUEST_DELETE_ALL_DATA) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                clearDataOnDestroy = data.getBooleanExtra("mIsClearData", false);
                if (clearDataOnDestroy) {
                    finish();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_settings_layout);
        // One toast with empty text is created up front and reused by showOverNumbersToast.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        ((TextView) findViewById(R.id.view_title)).setText(R.string.setting_information);
        // This call has to come before the listeners below, because it assigns avatarImage and
        // avatarHintImage; if they were still null, the listener setup would throw.
        refreshProfile();

        findViewById(R.id.setting_to_accountmanage_activity).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent in = new Intent(NewSettingsActivity.this,
                                AccountManageActivity.class);
                        startActivity(in);
                    }
                });

        findViewById(R.id.go_edit_signature).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showEditSignatureDialog();
            }
        });
        avatarImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent a = new Intent(NewSettingsActivity.this, MyProfileActivity.class);
                startActivity(a);
            }
        });

        avatarHintImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent a = new Intent(NewSettingsActivity.this, MyProfileActivity.class);
                startActivity(a);

            }
        });

        findViewById(R.id.go_person_information_detail).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent go = new Intent(NewSettingsActivity.this, MyProfileActivity.class);
                startActivity(go);

            }
        });

        findViewById(R.id.setting_to_help_activity).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(NewSettingsActivity.this, HelpInfoActivity.class);
                startActivity(i);
            }
        });

        findViewById(R.id.setting_to_msgWarning_activity).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(NewSettingsActivity.this, MsgPromptActivity.class);
                startActivity(i);
            }
        });
        findViewById(R.id.setting_to_settingdata).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(NewSettingsActivity.this, SettingDataActivity.class);
                // Started for a result so that onActivityResult can receive the clear-data flag.
                startActivityForResult(i, REQUEST_DELETE_ALL_DATA);

            }
        });

        findViewById(R.id.all_wall_paper).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(NewSettingsActivity.this, SetGlobalBackgroundActivity.class);
                startActivity(i);

            }
        });

        findViewById(R.id.setting_skin).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(NewSettingsActivity.this, SkinSettingActivity.class);
                startActivity(i);

            }
        });

    }

    @Override
    protected void onDestroy() {
        // Resets the shared statics so the next instance starts its score at zero and holds no
        // stale views.
        progressPercent = 0;
        vidTextView = null;
        kidTextView = null;
        createVidButton = null;
        if (clearDataOnDestroy) {
            stopService(new Intent(this, TalkService.class));
            ContentResolver resolver = getContentResolver();
            // A null selection deletes every row in each table; the counts are only used in the
            // log line.
            int msgCount = resolver.delete(MessageEntity.CONTENT_URI, null, null);
            int friendCount = resolver.delete(ContactEntry.CONTENT_URI, null, null);
            // The directory is a fixed path. listFiles returns null if it does not exist, which
            // the loop handles by looping over an empty array.
            String path = "/data/data/com.elvara.android/shared_prefs/";
            File dir = new File(path);
            File[] files = dir.listFiles();
            String deletePath = "clear kk data,";

            for (File x : files != null ? files : new File[0]) {
                deletePath += "delete Preference:" + x.getPath() + ",";
                x.delete();
            }
            Logger.debug(tag, deletePath + "msgCount:" + msgCount + ",friendCount:" + friendCount);
            Toast.makeText(this, R.string.alreadyClearData, Toast.LENGTH_LONG).show();
            // Ends the process right after the wipe, so super.onDestroy below is not reached on
            // this path.
            System.exit(0);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startBindService();
        // Must be reset before refreshProfile at the end of this method adds the weights again;
        // otherwise each resume would add on top of the last total.
        progressPercent = 0;
        ContentResolver resolver = getContentResolver();
        ProfileEntity profile = ProfileEntity.load(resolver);

        if (!StringUtils.isEmpty(profile.avatarPaths)) {
            String[] avatars = profile.avatarPaths.split(",");
            // Only the first avatar entry is used for the thumbnail. If the file cannot be
            // decoded, d is null and the current image and hint views are left as they are.
            String avatarPath = AvatarPaths.getAvatarFilePath(avatars[0]);
            Drawable d = Drawable.createFromPath(avatarPath);
            if (d != null) {
                avatarImage.setImageBitmap(DisplayUtils.roundCorners(DisplayUtils.drawableToBitmap(d), 5));
                findViewById(R.id.edit_avatar_tips).setVisibility(View.GONE);
                avatarHintImage.setVisibility(View.GONE);
            }
        } else {
            avatarImage.setImageResource(R.drawable.setting_corners_bg);
            avatarHintImage.setVisibility(View.VISIBLE);
            findViewById(R.id.edit_avatar_tips).setVisibility(View.VISIBLE);
        }

        // The stored wallpaper is either a "recommend_bk_N" key naming a built-in drawable or a
        // file path. wallPaperPreview was assigned in the refreshProfile call from onCreate, which
        // runs before this.
        final String path = AppConfig2.getWallpaperPath();
        if (!TextUtils.isEmpty(path)) {

            if (path.startsWith("recommend_bk_")) {

                // Only the numbers 1 to 10 pick an image. Any other suffix keeps the previous
                // image but still makes the preview visible.
                String name = path.substring("recommend_bk_".length(),
                        path.length());

                if (name.equals("1")) {
                    wallPaperPreview.setImageResource(recommendBackgrounds[0]);
                } else if (name.equals("2")) {
                    wallPaperPreview.setImageResource(recommendBackgrounds[1]);
                } else if (name.equals("3")) {
                    wallPaperPreview.setImageResource(recommendBackgrounds[2]);
                } else if (name.equals("4")) {
                    wallPaperPreview.setImageResource(recommendBackgrounds[3]);
                } else if (name.equals("5")) {
                    wallPaperPreview.setImageResource(recommendBackgrounds[4]);
                } else if (name.equals("6")) {
                    wallPaperPreview.setImageResource(recommendBackgrounds[5]);
                } else if (name.equals("7")) {
                    wallPaperPreview.setImageResource(recommendBackgrounds[6]);
                } else if (name.equals("8")) {
                    wallPaperPreview.setImageResource(recommendBackgrounds[7]);
                } else if (name.equals("9")) {
                    wallPaperPreview.setImageResource(recommendBackgrounds[8]);
                } else if (name.equals("10")) {
                    wallPaperPreview.setImageResource(recommendBackgrounds[9]);
                }

                wallPaperPreview.setVisibility(View.VISIBLE);
            } else {
                // Drawable.createFromPath returns null for an unreadable file, which leaves the
                // preview visible but empty.
                wallPaperPreview.setImageDrawable(Drawable.createFromPath(path));
                wallPaperPreview.setVisibility(View.VISIBLE);
            }

        } else {
            wallPaperPreview.setVisibility(View.GONE);
        }

        // Runs after the avatar and wallpaper updates and after the reset above, so it finds the
        // fields assigned and rebuilds the score from zero.
        refreshProfile();
    }

}
