/*
 * Shows the account settings screen with a summary saying whether a Sina Weibo account is bound,
 * as AppConfig2 reports when the screen is created, and passes taps on the Weibo row to
 * AccountManageSinaWeiboClickListener.
 */
package com.elvara.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.elvara.android.AppConfig2;
import com.elvara.android.R;

public class AccountManageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_account_manage_layout);
        if(AppConfig2.isSinaWeiboBound()){
            ((TextView)findViewById(R.id.sina_weibo_summary)).setText(R.string.finish_bind_sina_weibo);
        }else{
            ((TextView)findViewById(R.id.sina_weibo_summary)).setText(R.string.unfinish_bind_sina_weibo);
        }
        
        findViewById(R.id.setting_login_sinaweibo).setOnClickListener(new AccountManageSinaWeiboClickListener(this));
        
    }
}
