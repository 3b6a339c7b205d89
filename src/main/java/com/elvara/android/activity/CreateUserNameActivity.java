/*
 * Collects a user name. UserNameTextWatcher and UserNameNextClickListener both receive this
 * activity and work through its nameInput, userName and toast fields, and openAvatarSetting moves
 * on to SettingAvatarWhenRegisterActivity. onResume binds the service each time the screen
 * returns.
 */
package com.elvara.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvara.android.R;
import com.elvara.common.logging.Logger;

public class CreateUserNameActivity extends BaseActivity {
    private final String tag = "CreateUserNameActivity";
    EditText nameInput;
    String userName = "";
    int unusedCount;
    Toast toast;

    static void openAvatarSetting(CreateUserNameActivity activity) {
        activity.startActivity(new Intent(activity, SettingAvatarWhenRegisterActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug(tag, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_name);
        // A single reusable toast with empty text; it is not shown here.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        ((TextView) findViewById(R.id.view_title)).setText(R.string.write_name);

        nameInput = (EditText) findViewById(R.id.et_userName);
        nameInput.addTextChangedListener(textWatcher);
        findViewById(R.id.btn_addUserName).setOnClickListener(new UserNameNextClickListener(this));
    }

    /**
     * Field initializers run before onCreate, so the watcher already exists when
     * addTextChangedListener is called.
     */
    private final TextWatcher textWatcher = new UserNameTextWatcher(this);

    @Override
    public void onResume() {
        startBindService();
        super.onResume();
    }

}
