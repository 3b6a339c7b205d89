/*
 * Runs the profile editing screen: up to eight avatar slots plus the name, sex, age, star sign,
 * job, weibo and email fields. Avatars are stored in userProfile.avatarId as one comma-separated
 * list of file ids, and slot i of the grid shows entry i. Adding an avatar sets newFileId in
 * takePhoto (request 300) or pickPhoto (303), then sends the image to a crop intent (302), whose
 * result is saved on a background thread. saveSmallAvatar writes a thumbnail and puts newFileId
 * into the list at selectedAvatarIndex. The static cameraFile, bigAvatarFile and
 * selectedAvatarIndex are shared by every instance of the activity and read by the listener and
 * thread classes it creates.
 */
package com.elvara.android.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.elvara.android.AppConfig;
import com.elvara.android.AppConfig2;
import com.elvara.android.IdGenerator;
import com.elvara.android.R;
import com.elvara.android.StoragePaths;
import com.elvara.android.model.ProfileEntity;
import com.elvara.android.storage.AvatarPaths;
import com.elvara.android.storage.AvatarUploader;
import com.elvara.android.utils.DisplayUtils;
import com.elvara.android.utils.StringUtils;
import com.elvara.common.logging.Logger;
import com.elvara.common.util.ImageUtils;
import com.elvara.common.util.SdCardUtils;
import com.elvara.common.util.ToastUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MyProfileSettingActivity extends BaseActivity {
    /**
     * Temp file the camera writes its full-size photo into; set by takePhoto and cleared by
     * deleteCameraFile or by a cancelled result in onActivityResult.
     */
    static File cameraFile;
    /**
     * Target the crop activity writes into on non-Moto devices; it is created in cropAvatarImage
     * and checked when request 302 returns.
     */
    static File bigAvatarFile = null;

    private static final String TAG = "MyProfileSettingActivity";
    /**
     * Loaded in onCreate and reloaded in onResume; every avatar edit writes it back with
     * save(getContentResolver()).
     */
    ProfileEntity userProfile;
    String savedAvatarPath;
    private TextView mailAccountView;
    String savedFileId;
    private TextView checkingResultView;
    int pageIndex = 1;
    // index of the avatar slot the user is working on
    static int selectedAvatarIndex;

    /**
     * Set before the camera or gallery is launched and read again after the crop returns, so it
     * must not change while that round trip is in progress.
     */
    String newFileId; // fileId for the avatar being taken or picked

    // delete the taked photo
    static void deleteCameraFile() {
        // The reference is cleared only when the file existed, so a reference to a file that is
        // already gone stays non-null.
        if (cameraFile != null && cameraFile.exists()) {
            cameraFile.delete();
            cameraFile = null;
        }
    }

    // after return from camera, call this method
    private void cropAvatarImage(Uri uri) {
        // Asks the system crop activity for a square crop, with aspect 480:480 reduced to 1:1.
        Intent i = new Intent("com.android.camera.action.CROP");
        i.setDataAndType(uri, "image/*");
        i.putExtra("crop", true);
        i.putExtra("aspectX", 480);
        i.putExtra("aspectY", 480);
        // Moto devices get a fixed 480 px output returned inline as a bitmap in the "data" extra.
        // Other devices get 480 dp converted to pixels and written straight to bigAvatarFile.
        if (AppConfig.isMotoDevice()) {
            i.putExtra("outputX", 480);
            i.putExtra("outputY", 480);
        } else {
            i.putExtra("outputX", DisplayUtils.dipToPx(this, 480.0F));
            i.putExtra("outputY", DisplayUtils.dipToPx(this, 480.0F));
        }
        i.putExtra("scale", true);
        i.putExtra("noFaceDetection", true);
        if (AppConfig.isMotoDevice()) {
            i.putExtra("return-data", true);
        } else {
            // The big-avatar file for newFileId is created before the crop is launched so the crop
            // activity has a file to write to. If creation fails, the crop is never started and
            // the picked image is dropped.
            String path = AvatarPaths.getBigPath(newFileId);
            bigAvatarFile = new File(path);
            try {
                bigAvatarFile.createNewFile();
            } catch (IOException e) {
                Logger.info(TAG, "create big avatar file error", e);
                return;
            }
            Uri afterCameraUri = Uri.fromFile(bigAvatarFile);
            i.putExtra("output", afterCameraUri);
        }
        // The result comes back to onActivityResult under request code 302.
        startActivityForResult(i, 302);
    }

    /**
     * Writes the bitmap as JPEG at the given quality (0 to 100). The finally block recycles the
     * bitmap even when writing fails, so callers must not use it afterwards, and it closes both
     * streams.
     */
    void saveBitmap(Bitmap bitmap, String path, int quality) throws IOException {
        BufferedOutputStream stream = null;
        FileOutputStream fileStream = null;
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

    /**
     * Maps a clicked container to its slot number by scanning avatarContainerIds. For example, the
     * a3 container gives 2. An id not in the array leaves the index at 8, one past the last slot.
     */
    void selectAvatarIndex(View view) {
        int id = view.getId();
        selectedAvatarIndex = 0;
        for (int i = 0; i < avatarContainerIds.length && avatarContainerIds[i] != id; i++) {
            selectedAvatarIndex++;
        }
    }

    void showStartSignDialog(TextView view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // starSign is 1-based, so the checked item is starSign - 1. An unset value of 0 gives -1,
        // which leaves no item checked.
        builder.setSingleChoiceItems(getResources().getStringArray(R.array.array_startSign),
                userProfile.starSign - 1, new StartSignChoiceListener(this, view));
        builder.create().show();
    }

    /**
     * editType picks the input rules. 0 attaches the name watcher and focus listener, 1 allows
     * digits only (inputType 2 is TYPE_CLASS_NUMBER) with at most 2 characters, and 2 and 3 cap
     * the length at 30 and 42. The OK listener gets the same editType so it knows which field to
     * save.
     */
    void showEditDialog(TextView view, int titleResId, int editType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleResId);
        EditText text = new EditText(this);
        if (editType == 1) {
            text.setInputType(2);
            text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        } else if (editType == 0) {
            text.addTextChangedListener(nameTextWatcher);
            text.setOnFocusChangeListener(new NameFocusChangeListener(this));
        } else if (editType == 2) {
            text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
        } else if (editType == 3) {
            text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(42)});
        }
        // The dialog is pre-filled only when the field already shows text.
        if (!StringUtils.isEmpty(view.getText().toString())) {
            text.setText(view.getText());
        }
        builder.setView(text);
        builder.setPositiveButton(R.string.btn_ok, new EditDialogOkListener(this, text, view, editType));
        builder.setNegativeButton(R.string.btn_cancel, new EditDialogCancelListener(this));
        builder.create().show();
    }

    /**
     * Uploads the local avatar and, when the uploader returns a new id, swaps it in for the local
     * fileId in the stored list. When the upload returns null, the id is not found, or the list is
     * empty, nothing is saved and only a log line is written.
     */
    void uploadAvatar(String fileId, boolean forceSync) {
        String uploadedFileId = AvatarUploader.upload(fileId);
        if (uploadedFileId != null) {
            String fileIds = userProfile.avatarId;
            if (!TextUtils.isEmpty(fileIds)) {
                Logger.verbose(TAG, "avatarFileIds: " + fileIds);
                String[] ids = fileIds.split(",");
                // Case-insensitive linear search that ends with -1 as the not-found marker. For
                // example, "a,b,c" with fileId "b" gives index 1.
                int index = 0;
                while (true) {
                    if (index >= ids.length) {
                        index = -1;
                        break;
                    }
                    if (ids[index].equalsIgnoreCase(fileId)) {
                        break;
                    }
                    index++;
                }
                if (index >= 0) {
                    // Continuing the example, the uploaded id replaces "b" in place, so slot order
                    // is kept: "a,X,c".
                    ids[index] = uploadedFileId;
                    userProfile.avatarId = TextUtils.join(",", ids);
                    Logger.verbose(TAG, "avatarFileIds: " + userProfile.avatarId);
                    userProfile.save(getContentResolver());
                    // Message 1101 is sent after every replacement. 1102 is added only when the
                    // caller forces it or the replaced avatar is the main one in slot 0.
                    sendMessage2Service(1101, 0, null);
                    if (forceSync || index == 0) {
                        sendMessage2Service(1102, 0, null);
                    }
                    // Message 100 goes to the activity's handler; this method may run off the UI
                    // thread.
                    handler.sendEmptyMessage(100);
                    return;
                }
                Logger.warn(TAG, "Unexpected: not found originalFileId to replace with new fileId");
                return;
            }
            Logger.debug(TAG, "Careful: no avatarFileIds to update with new fileId");
        }
    }

    boolean hasSmallAvatar(String fileId) {
        File file = new File(AvatarPaths.getSmallPath(fileId));
        // An empty file counts as missing, as in saveSmallAvatar's check of the big file.
        return file.exists() && file.length() > 0L;
    }

    /**
     * Runs after a crop. It thumbnails the big file into the small path for newFileId, then
     * records newFileId in the slot list. It returns newFileId, or null when an input is missing,
     * the big file is empty or the thumbnail fails; in those cases the profile is left unchanged.
     */
    String saveSmallAvatar(File bigAvatar) {
        if (newFileId == null || bigAvatar == null) {
            Logger.verbose(TAG, "Null fileId or file to be save profile");
            return null;
        }

        Logger.verbose(TAG,
                "Try save user photo with big avatar - " + bigAvatar.getAbsolutePath());

        if (!bigAvatar.exists() || bigAvatar.length() == 0) {
            Logger.error(TAG,
                    "Unexpected: big avatar does not exist - " + bigAvatar.getAbsolutePath());
            return null;
        }

        String smallFilePath;

        smallFilePath = AvatarPaths.getSmallPath(newFileId);

        try {
            ImageUtils.createThumbnail(bigAvatar, smallFilePath, 108, 90);
        } catch (IOException e) {
            Logger.warn(TAG, "Create small avatar thumb error", e);
            return null;
        }

        Logger.verbose(TAG, "avatarFileIds: " + userProfile.avatarId);
        // A first avatar becomes the whole list.
        if (StringUtils.isEmpty(userProfile.avatarId)) {
            userProfile.avatarId = newFileId;
        } else {
            String[] ids = userProfile.avatarId.split(",");

            // An index at or past the list length appends, as when the add slot after the last
            // avatar is clicked: "a,b" with index 2 gives "a,b,n". A smaller index replaces: "a,b"
            // with index 1 gives "a,n".
            if (selectedAvatarIndex >= ids.length) {
                userProfile.avatarId = userProfile.avatarId + "," + newFileId;
            } else {
                ids[selectedAvatarIndex] = newFileId;
                StringBuilder sb = new StringBuilder();
                for (String id : ids) {
                    sb.append(id).append(',');
                }
                // Drops the trailing comma added by the loop; the list is non-empty here, so the
                // builder is never empty.
                sb.deleteCharAt(sb.length() - 1);
                userProfile.avatarId = sb.toString();
            }

        }
        Logger.verbose(TAG, "avatarFileIds: " + userProfile.avatarId);
        userProfile.save(getContentResolver());

        return newFileId; // return fileId
    }

    void showEditAvatarDialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.edit_avatar);
        builder.setItems(getResources().getStringArray(R.array.array_edit_avatar),
                new EditAvatarItemListener(this, view));
        builder.create().show();
    }

    // swaps the selected avatar with the main (first) one
    void setMainAvatar(String fileId) {
        // Refuses with a toast when external storage is not writable, even though the swap only
        // rewrites the profile.
        if (!SdCardUtils.isWritable(true)) {
            ToastUtils.show(this, R.string.sdcard_no_writable);
        } else {
            String[] ids = userProfile.avatarId.split(",");
            ids[selectedAvatarIndex] = ids[0];
            ids[0] = fileId;
            StringBuilder sb = new StringBuilder();
            for (String id : ids) {
                sb.append(id);
                sb.append(',');
            }
            sb.deleteCharAt(sb.length() - 1);
            userProfile.avatarId = sb.toString();
            userProfile.save(getContentResolver());
            // Both 1101 and 1102 are sent here, because the main avatar always changes.
            sendMessage2Service(1101, 0, null);
            sendMessage2Service(1102, 0, null);
            refreshAvatarGrid();
        }
    }

    /**
     * The add, edit-main and failed-avatar dialogs differ only in their item array and listener.
     * The listeners receive this activity and call back into its methods.
     */
    void showAddAvatarDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.edit_avatar);
        builder.setItems(getResources().getStringArray(R.array.array_add_avatar),
                new AddAvatarItemListener(this));
        builder.create().show();
    }

    void showEditMainAvatarDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.edit_avatar);
        builder.setItems(getResources().getStringArray(R.array.array_edit_main_avatar),
                new EditMainAvatarItemListener(this));
        builder.create().show();
    }

    void showFailedAvatarDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_avatar_opt));
        builder.setItems(getResources().getStringArray(R.array.array_opt_fail_avatar),
                new FailedAvatarOptionListener(this));
        builder.create().show();
    }

    void takePhoto() {
        if (!SdCardUtils.isWritable(true)) {
            ToastUtils.show(this, R.string.sdcard_no_writable);
        } else {
            // A fresh id is made before every capture, so the crop and thumbnail paths of this
            // attempt are kept apart from earlier avatars.
            newFileId = IdGenerator.newFileId();
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            try {
                // The full image goes to a temp file under StoragePaths.tempDir, passed as the
                // camera's output. If the file cannot be created, the failure is only logged and
                // the camera is not opened.
                cameraFile = File.createTempFile("camera", ".jpg", new File(StoragePaths.tempDir));
                intent.putExtra("output", Uri.fromFile(cameraFile));
                startActivityForResult(intent, 300);
            } catch (IOException e) {
                Logger.warn(TAG, "Create tmp camera image failed", e);
            }
        }
    }

    void pickPhoto() {
        if (!SdCardUtils.isWritable(true)) {
            ToastUtils.show(this, R.string.sdcard_no_writable);
        } else {
            newFileId = IdGenerator.newFileId();
            Intent intent = new Intent("android.intent.action.PICK");
            intent.setType("image/*");
            // The gallery returns the chosen image's Uri in the result intent's data, which
            // request 303 reads.
            startActivityForResult(intent, 303);
        }
    }

    /**
     * Binds every profile field to its view and attaches the click listener that edits it. It is
     * called again after each reload or layout rebuild.
     */
    final void updateProfileViews() {
        // initial my name
        TextView myName = (TextView) findViewById(R.id.show_my_name_textview);
        myName.setText(userProfile.name);
        findViewById(R.id.name_conatiner).setOnClickListener(new NameClickListener(this, myName));

        // initial my sex choice
        // sex radio
        RadioGroup sexRadio = (RadioGroup) findViewById(R.id.rg_sex_choice);
        RadioButton rbMale = (RadioButton) findViewById(R.id.rb_male);
        RadioButton rbFemale = (RadioButton) findViewById(R.id.rb_female);

        // Sex 1 is male and 2 is female; any other value leaves both buttons unchecked.
        if (userProfile.sex == 1) {
            rbMale.setChecked(true);
        } else if (userProfile.sex == 2) {
            rbFemale.setChecked(true);
        }
        sexRadio.setOnCheckedChangeListener(new SexChangeListener(this, rbMale));

        // initail my age
        // age
        TextView myAge = (TextView) findViewById(R.id.show_age_textview);

        // An age of 0 or less is treated as unset, and the text view is left as it is.
        if (userProfile.age > 0) {
            myAge.setText(String.valueOf(userProfile.age));
        }
        findViewById(R.id.age_conatiner).setOnClickListener(new AgeClickListener(this, myAge));

        // initail my startSign
        // sign
        TextView myStartSign = (TextView) findViewById(R.id.show_startsign_textview);

        if (userProfile.starSign > 0) {
            String[] items = getResources().getStringArray(R.array.array_startSign);
            // starSign 1 maps to array item 0. A value larger than the array would go out of
            // range.
            myStartSign.setText(items[userProfile.starSign - 1]);
        }
        findViewById(R.id.startSign_conatiner).setOnClickListener(
                new StartSignClickListener(this, myStartSign));

        // initail my job
        // Job
        TextView myJob = (TextView) findViewById(R.id.show_my_job_textview);

        myJob.setText(userProfile.job);
        findViewById(R.id.job_conatiner).setOnClickListener(new JobClickListener(this, myJob));

        // initial my weibo
        TextView myWeibo = (TextView) findViewById(R.id.show_my_weibo_textview);

        myWeibo.setText(userProfile.weibo);
        findViewById(R.id.weibo_conatiner).setOnClickListener(
                new WeiboClickListener(this, myWeibo));

        // initial my email
        Logger.verbose(TAG, "get email:" + userProfile.email);
        TextView myMailAccount = (TextView) findViewById(R.id.mail_account);
        myMailAccount.setText(userProfile.email);
        // Without an email, the account line is hidden, the box gets 16 dp padding on all sides,
        // and email_anymore is shown. With an email, the padding shrinks to 8 dp and
        // email_anymore2 is shown instead.
        if (TextUtils.isEmpty(userProfile.email)) {
            myMailAccount.setVisibility(View.GONE);
            findViewById(R.id.my_mail_box_layout).setPadding(
                    DisplayUtils.dipToPx(this, 16),
                    DisplayUtils.dipToPx(this, 16),
                    DisplayUtils.dipToPx(this, 16),
                    DisplayUtils.dipToPx(this, 16));
            findViewById(R.id.mail_box).setPadding(0, 0, 0, 0);
            findViewById(R.id.input_mail_box_layout).setPadding(0, 0, 0, 0);
            findViewById(R.id.email_anymore).setVisibility(View.VISIBLE);
            findViewById(R.id.email_anymore2).setVisibility(View.GONE);
        } else {
            myMailAccount.setVisibility(View.VISIBLE);
            findViewById(R.id.my_mail_box_layout).setPadding(
                    DisplayUtils.dipToPx(this, 8),
                    DisplayUtils.dipToPx(this, 8),
                    DisplayUtils.dipToPx(this, 8),
                    DisplayUtils.dipToPx(this, 8));
            findViewById(R.id.mail_box).setPadding(DisplayUtils.dipToPx(this, 8), 0, 0, 0);
            findViewById(R.id.input_mail_box_layout).setPadding(DisplayUtils.dipToPx(this, 8), 0, 0, 0);
            findViewById(R.id.email_anymore).setVisibility(View.GONE);
            findViewById(R.id.email_anymore2).setVisibility(View.VISIBLE);
        }
        TextView checkingResult = (TextView) findViewById(R.id.checking_result);
        if (TextUtils.isEmpty(userProfile.email)) {
            checkingResult.setVisibility(View.GONE);
        } else {
            checkingResult.setVisibility(View.VISIBLE);
            // Status 1 shows the verified text in green and hides email_anymore2. Any other status
            // shows the unverified text in orange and keeps email_anymore2 visible.
            if (AppConfig2.getEmailCheckStatus() == 1) {
                checkingResult.setTextColor(Color.rgb(88, 148, 28));
                checkingResult.setText(getString(R.string.email_ischeck));
                findViewById(R.id.email_anymore2).setVisibility(View.GONE);
            } else {
                checkingResult.setTextColor(Color.rgb(248, 123, 0));
                checkingResult.setText(getString(R.string.email_notcheck));
                findViewById(R.id.email_anymore2).setVisibility(View.VISIBLE);
            }
        }
        findViewById(R.id.my_mail_box_layout).setOnClickListener(
                new MailBoxClickListener(this));
    }

    /**
     * Removes the avatar at selectedAvatarIndex. For example, "a,b,c" with index 1 becomes "a,c".
     * Removing the only avatar sets the list to null. Only message 1101 is sent, unlike
     * setMainAvatar.
     */
    void deleteSelectedAvatar() {
        if (!StringUtils.isEmpty(userProfile.avatarId)) {
            String[] ids = userProfile.avatarId.split(",");
            int length = ids.length;
            if (selectedAvatarIndex == 0 && length == 1) {
                userProfile.avatarId = null;
                userProfile.save(getContentResolver());
                sendMessage2Service(1101, 0, null);
                // The layout is inflated again because refreshAvatarGrid only makes slots visible
                // and never hides them. Without the rebuild, the freed slot would keep showing.
                setContentView(R.layout.new_profile_setting);
                ((TextView) findViewById(R.id.view_title)).setText(R.string.profile_setting_title);
                refreshAvatarGrid();
                updateProfileViews();
            } else {
                // The slot is marked "temp" and then skipped while the list is rebuilt, which
                // shifts later avatars down one slot.
                ids[selectedAvatarIndex] = "temp";
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < length; i++) {
                    if (!ids[i].equals("temp")) {
                        sb.append(ids[i]);
                        sb.append(",");
                    }
                }
                sb.deleteCharAt(sb.length() - 1);
                userProfile.avatarId = sb.toString();
                userProfile.save(getContentResolver());
                sendMessage2Service(1101, 0, null);
                setContentView(R.layout.new_profile_setting);
                ((TextView) findViewById(R.id.view_title)).setText(R.string.profile_setting_title);
                refreshAvatarGrid();
                updateProfileViews();
            }
        }
    }

    // Avatar slots
    private final int[] avatarImageIds = {R.id.avatar_a1, R.id.avatar_a2, R.id.avatar_a3,
            R.id.avatar_a4, R.id.avatar_a5, R.id.avatar_a6, R.id.avatar_a7, R.id.avatar_a8};
    /**
     * Same order as avatarImageIds: entry i is the container of slot i, and selectAvatarIndex maps
     * a clicked container back to i.
     */
    final int[] avatarContainerIds = new int[] {R.id.avatar_a1_container, R.id.avatar_a2_container,
            R.id.avatar_a3_container, R.id.avatar_a4_container, R.id.avatar_a5_container,
            R.id.avatar_a6_container, R.id.avatar_a7_container, R.id.avatar_a8_container};

    /**
     * One instance of each listener is shared by all slots; refreshAvatarGrid decides which one
     * each container gets.
     */
    private View.OnClickListener addAvatarListener = new AddAvatarClickListener(this);

    private View.OnClickListener avatarSlotListener = new AvatarSlotClickListener(this);

    // change avatar
    private View.OnClickListener firstAvatarListener = new FirstAvatarClickListener(this);
    private View.OnClickListener failedAvatarListener = new FailedAvatarClickListener(this);

    /**
     * Draws the grid from the in-memory avatarId list. With an empty list, only the first
     * container gets the add listener.
     */
    final void refreshAvatarGrid() {
        if (!StringUtils.isEmpty(userProfile.avatarId)) {
            Logger.verbose(TAG, "Profile avatar fileIds: " + userProfile.avatarId);

            String[] ids = userProfile.avatarId.split(",");

            int showCount = ids.length;

            // Four or more avatars need the second row, and the hint icon and text are then
            // hidden.
            if (showCount >= 4) {
                findViewById(R.id.second_line_avatar).setVisibility(View.VISIBLE);
                findViewById(R.id.i_icon).setVisibility(View.GONE);
                findViewById(R.id.i_icon_textview_id).setVisibility(View.GONE);
            }
            for (int i = 0; i < showCount; i++) {
                String path = AvatarPaths.getSmallPath(ids[i]);
                View container = findViewById(avatarContainerIds[i]);
                container.setVisibility(View.VISIBLE);

                // Each container's tag holds its slot's file id.
                container.setTag(ids[i]);

                // ids longer than 10 chars mark avatars whose upload failed
                if (i == 0) {
                    if (ids[i].length() > 10) {
                        container.setOnClickListener(failedAvatarListener);
                    } else {
                        container.setOnClickListener(firstAvatarListener);
                    }
                } else {
                    // Non-main slots start with the ordinary slot listener, which the
                    // failed-upload listener replaces when the id is longer than 10 characters.
                    container.setOnClickListener(avatarSlotListener);
                    if (ids[i].length() > 10) {
                        container.setOnClickListener(failedAvatarListener);
                    }
                }
                ImageView avatar = (ImageView) container.findViewById(avatarImageIds[i]);
                avatar.setPadding(3, 3, 3, 3);
                avatar.setBackgroundResource(R.drawable.corners_bg);

                // A missing or unreadable small file gives null. The slot then keeps its previous
                // image and its fail marker is not updated.
                Drawable photo = Drawable.createFromPath(path);
                if (photo != null) {
                    avatar.setImageBitmap(DisplayUtils.roundCorners(
                            DisplayUtils.drawableToBitmap(photo),
                            6));
                    if (ids[i].length() > 10) {
                        container.findViewById(R.id.up_avatar_fail_IV)
                                .setVisibility(View.VISIBLE);
                    } else {
                        container.findViewById(R.id.up_avatar_fail_IV)
                                .setVisibility(View.GONE);
                    }
                }

                container.findViewById(R.id.profile_add_avatar_icon).setVisibility(View.GONE);
                container.findViewById(R.id.profile_add_avatar_text).setVisibility(View.GONE);

            }

            // add avatar slot
            if (showCount < 8) {

                View container = findViewById(avatarContainerIds[showCount]);
                container.setVisibility(View.VISIBLE);
                container.setOnClickListener(addAvatarListener);
            }
        } else {
            findViewById(R.id.avatar_a1_container).setOnClickListener(addAvatarListener);
        }
    }

    void browseAvatars() {
        Intent intent = new Intent(this, AvatarBrowseActivity.class);
        // Without avatars, the browser gets position -3 and the uid. Otherwise it gets the full id
        // list and the slot to open.
        if (StringUtils.isEmpty(userProfile.avatarId)) {
            intent.putExtra("position", -3);
            intent.putExtra("uid", userProfile.uid);
        } else {
            intent.putExtra("fileIds", userProfile.avatarId);
            intent.putExtra("position", selectedAvatarIndex);
        }
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled camera or gallery result with no data deletes any photo already captured.
        if ((requestCode == 300 || requestCode == 303)
                && resultCode == RESULT_CANCELED
                && data == null) {
            if (cameraFile != null && cameraFile.exists()) {
                // Delete the taked photo
                cameraFile.delete();
                cameraFile = null;
            }

        }
        // Pick from Camera
        if (resultCode == RESULT_OK && requestCode == 300) {
            // Either no capture was started or the reference was already cleared, so there is
            // nothing to crop.
            if (cameraFile == null) {
                return;
            }

            if (!cameraFile.exists()) {
                Logger.error(TAG,
                        "Unexpected: taked photo does not exist - " + cameraFile.getAbsolutePath());
                return;
            }

            Logger.verbose(TAG, "Got camera file - " + cameraFile.getAbsolutePath());

            Uri afterCamerafile = Uri.fromFile(cameraFile);

            if (afterCamerafile == null) {
                return;
            }

            cropAvatarImage(afterCamerafile);
        }
        // Pick from Photo
        else if (requestCode == 303
                && resultCode == RESULT_OK) {
            // The gallery Uri is passed directly to the crop; no copy is made first.
            Uri afterCameraFile = data.getData();
            if (afterCameraFile == null) {
                return;
            }
            cropAvatarImage(afterCameraFile);
        }
        // Pick from Crop
        else if (resultCode == RESULT_OK && requestCode == 302) {

            // Non-Moto devices read the crop from bigAvatarFile, while Moto devices read it from
            // the bitmap in the "data" extra, matching the choice made in cropAvatarImage.
            boolean isNormal = !AppConfig.isMotoDevice();
            Logger.verbose(TAG, "Activity result of pick photo - isNormal:" + isNormal);

            if (isNormal) {
                if (bigAvatarFile == null || !bigAvatarFile.exists()) {
                    Logger.warn(TAG, "Crop image returned NULL");
                } else {
                    if (bigAvatarFile.length() == 0) {
                        Logger.warn(TAG, "Unexpected: crop rturned image length is 0");
                    } else {
                        // Saving and thumbnailing run on a worker thread that receives this
                        // activity.
                        Thread saveThread = new CropResultThread(this);
                        saveThread.start();
                    }
                }
            } else {
                if (data != null) {
                    Bitmap smallImage = (Bitmap) data.getParcelableExtra("data");
                    if (smallImage != null) {
                        Thread saveThread = new MotoBitmapSaveThread(this, smallImage);
                        saveThread.start();
                    } else {
                        Logger.debug(TAG, "Unexpected: returned moto data is NULL");
                        // A Moto result without a bitmap also discards the camera photo.
                        deleteCameraFile();
                    }
                } else {
                    Logger.debug(TAG, "Unexpected: returned moto intent is NULL");
                }
            }
        }
    }

    EditText inputEditText;

    Toast toast;

    /**
     * Target of message 100 from uploadAvatar, which lets worker threads reach the UI.
     */
    final Handler handler = new ProfileHandler(this);

    /**
     * Attached only to the name editor (editType 0) in showEditDialog.
     */
    final TextWatcher nameTextWatcher = new NameTextWatcher(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_profile_setting);

        userProfile = ProfileEntity.load(getContentResolver());
        // One reusable toast is created with empty text, to be filled in later.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        TextView title = (TextView) findViewById(R.id.view_title);
        title.setText(R.string.profile_setting_title);
        mailAccountView = (TextView) findViewById(R.id.mail_account);
        checkingResultView = (TextView) findViewById(R.id.checking_result);

        if (!StringUtils.isEmpty(userProfile.avatarId)) {
            // This local shadows the newFileId field and holds the whole comma-separated list, not
            // a single id; it is handed to the worker thread.
            final String newFileId;
            newFileId = userProfile.avatarId;

            Thread t = new ProfileIdSaveThread(this, newFileId);
            t.start();
        }
    }

    @Override
    protected void onResume() {
        // The service is bound on every resume, before the base class's onResume runs.
        startBindService();

        super.onResume();
        // The grid is drawn from the profile already in memory; the profile is then reloaded and
        // the text fields are rebound from the fresh copy.
        refreshAvatarGrid();
        userProfile = ProfileEntity.load(getContentResolver());
        updateProfileViews();

    }

}
