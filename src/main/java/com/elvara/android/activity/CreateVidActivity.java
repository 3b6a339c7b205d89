/*
 * Screen where the user picks a vid. Input is capped at 20 characters, the confirm button starts
 * disabled, and the text watcher and the confirm and cancel listeners act on this activity's
 * fields. validateVid checks the text and shows a toast for rule breaks. The service result for
 * code 1104 arrives in handleServiceMessage, which on success stores the vid in the profile and
 * reports each outcome to VidCreateHandler as a message code.
 */
package com.elvara.android.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvara.android.AppConfig;
import com.elvara.android.R;
import com.elvara.android.model.ProfileEntity;
import com.elvara.common.logging.Logger;

public class CreateVidActivity extends BaseActivity {
    Button confirmButton;
    private Button cancelButton;
    EditText vidInput;
    TextView registerInfoView;
    String vid;
    final String vfriendDir = AppConfig.rootDir + "/vfriend";
    final Handler handler = new VidCreateHandler(this);
    String vidPrefix = "";
    String vidSuffix = "";
    Toast toast = null;

    // returns 1 for a valid vid, 2 for an invalid one (a hint is shown),
    // 3 if it ends with '.' or '_', 4 if it is made of digits only
    static int validateVid(CreateVidActivity activity, String vid) {
        // Starts as 2 so every path that sets errorRes returns the invalid result.
        int result = 2;
        int errorRes = -1;
        // Examples: "_ab" fails the first-letter rule, "ab..c" or "a._b" the consecutive rule and
        // "ab-c" the character rule, all returning 2; "abc_" gives 3, "12345" gives 4 and "ab.c"
        // gives 1. An empty string passes every check and returns 1.
        if (vid.matches("[._].*")) {
            errorRes = R.string.vid_matches_startLetter_error;
        } else if (vid.matches("[a-zA-Z0-9._]*")) {
            // {2,100} matches any run of two or more dots or underscores in a row, since a longer
            // run still contains two.
            if (vid.matches(".*?[._]{2,100}.*")) {
                errorRes = R.string.vid_matches_continue_error;
            } else {
                result = vid.matches(".*[._]") ? 3 : vid.matches("\\d+") ? 4 : 1;
            }
        } else {
            errorRes = R.string.vid_matches_char_error;
        }
        if (errorRes > 0) {
            // Cancelling first lets the new text replace a toast still on screen.
            activity.toast.cancel();
            activity.toast.setText(activity.getApplication().getString(errorRes));
            activity.toast.show();
        }
        return result;
    }

    static void openMainTab(CreateVidActivity activity) {
        activity.startActivity(new Intent(activity, MainTabActivity.class));
    }

    @Override
    protected final void handleServiceMessage(int code, Object obj) {
        switch (code) {
        case 1104:
            // Late responses are ignored entirely: no dialog dismissal and no handler message.
            if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
                dismissDialog(mProgressDialog);
                // obj carries the status code: 0 saves the vid into the profile and posts 5, 107
                // posts 3, and 109 or any other code posts 4.
                switch ((int) (Integer) obj) {
                case 0:
                    Logger.info("CreateVidActivity", "Succeed to create VID");
                    ProfileEntity p = ProfileEntity.getInstance(getContentResolver());
                    ContentValues values = new ContentValues();
                    values.put("vid", vid);
                    p.update(getContentResolver(), values);
                    handler.sendEmptyMessage(5);
                    break;
                case 107:
                    handler.sendEmptyMessage(3);
                    break;
                case 109:
                    handler.sendEmptyMessage(4);
                    break;
                default:
                    handler.sendEmptyMessage(4);
                    break;
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.info("CreateVidActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_vid_dialog_container);
        ((TextView) findViewById(R.id.view_title)).setText(R.string.title_create_vid);
        registerInfoView = (TextView) findViewById(R.id.register_info_from_server);
        vidInput = (EditText) findViewById(R.id.edit_vid);
        vidInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
        vidInput.addTextChangedListener(textWatcher);
        confirmButton = (Button) findViewById(R.id.btn_dialog_comfire);
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(new VidConfirmClickListener(this));
        cancelButton = (Button) findViewById(R.id.btn_dialog_cancel);
        cancelButton.setOnClickListener(new VidCancelClickListener(this));
        toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info("CreateVidActivity", "onDestroy");
    }

    private final TextWatcher textWatcher = new VidTextWatcher(this);

    @Override
    protected void onResume() {
        Logger.info("CreateVidActivity", "onResume");
        startBindService();
        super.onResume();
    }
}
