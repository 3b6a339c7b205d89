/*
 * Shows and edits four message notification switches: ringtone and vibration for status updates,
 * and ringtone and vibration for chats. Each switch pairs a CheckBox with a summary TextView.
 * onCreate reads the saved values through static AppConfig2 getters, sets each box and its on/off
 * text, and only then attaches the check and row-click listeners. The four set* methods are the
 * write path: each rewrites one summary text and persists the value through the AppConfig2
 * instance. Because of this, settings and the summary views must be assigned in onCreate before
 * any setter runs.
 */
package com.elvara.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elvara.android.AppConfig2;
import com.elvara.android.R;

//消息提醒
public class MsgPromptActivity extends Activity
{
    /**
     * Used only for writes; the reads in onCreate go through static AppConfig2 methods instead.
     */
    AppConfig2 settings;
    /**
     * The layout ids numbered 1 to 4 map in this order: status ringtone, status vibration, chat
     * ringtone, chat vibration; the summary views follow the same order.
     */
    CheckBox statusRingtoneBox, statusVibraBox,chatRingtoneBox,chatVibraBox;
    TextView statusRingtoneText, statusVibraText, chatRingtoneText,chatVibraText;
    
    // 更新状态提示音的文字和设置
    void setStatusRingtone(boolean enabled)
    {
        // The text and the stored flag change together, so the summary always matches what was
        // saved; the checkbox is not touched here, so a check listener can call this without
        // triggering another change event.
        if(!enabled)
        {
            statusRingtoneText.setText(R.string.setting_status_ringtone_off);
            settings.setStatusRingtoneOn(false);
        }
        else
        {
            statusRingtoneText.setText(R.string.setting_status_ringtone_on);
            settings.setStatusRingtoneOn(true);
        }
    }
    
    // 更新状态震动的文字和设置
    void setStatusVibra(boolean enabled)
    {
        if(!enabled)
        {
            statusVibraText.setText(R.string.setting_status_vibra_off);
            settings.setStatusVibraOn(false);
        }
        else
        {
            statusVibraText.setText(R.string.setting_status_vibra_on);
            settings.setStatusVibraOn(true);
        }
    }
    
    // 更新聊天提示音的文字和设置
    void setChatRingtone(boolean enabled)
    {
        if(!enabled)
        {
            chatRingtoneText.setText(R.string.setting_chat_ringtone_off);
            settings.setChatRingtoneOn(false);
        }
        else
        {
            chatRingtoneText.setText(R.string.setting_chat_ringtone_on);
            settings.setChatRingtoneOn(true);
        }
    }
    
    // 更新聊天震动的文字和设置
    void setChatVibra(boolean enabled)
    {
        if(!enabled)
        {
            chatVibraText.setText(R.string.setting_chat_vibra_off);
            settings.setChatVibraOn(false);
        }
        else
        {
            chatVibraText.setText(R.string.setting_chat_vibra_on);
            settings.setChatVibraOn(true);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_msg_prompt_layout);
        ((TextView)findViewById(R.id.view_title)).setText(R.string.setting_messaging);
        
        // Must be created before any listener registered below can fire, since the setters
        // dereference it.
        settings = new AppConfig2(MsgPromptActivity.this);
        statusRingtoneText = (TextView)findViewById(R.id.summary1);
        statusVibraText = (TextView)findViewById(R.id.summary2);
        
        chatRingtoneText = (TextView)findViewById(R.id.summary3);
        chatVibraText = (TextView)findViewById(R.id.summary4);
        
        statusRingtoneBox = (CheckBox)findViewById(R.id.checkbox1);
        statusVibraBox = (CheckBox)findViewById(R.id.checkbox2);
        
        chatRingtoneBox = (CheckBox)findViewById(R.id.checkbox3);
        chatVibraBox = (CheckBox)findViewById(R.id.checkbox4);
        
        
        // Each block mirrors its setter but calls setChecked instead of saving, e.g. a stored
        // false for status ringtone gives the off text and an unchecked box.
        if(AppConfig2.isStatusRingtoneOn())
        {
            statusRingtoneText.setText(R.string.setting_status_ringtone_on);
            statusRingtoneBox.setChecked(true);
        }
        else
        {
            statusRingtoneText.setText(R.string.setting_status_ringtone_off);
            statusRingtoneBox.setChecked(false);
        }
        
        if(AppConfig2.isStatusVibraOn())
        {
            statusVibraText.setText(R.string.setting_status_vibra_on);
            statusVibraBox.setChecked(true);
        }
        else
        {
            statusVibraText.setText(R.string.setting_status_vibra_off);
            statusVibraBox.setChecked(false);
        }
        
        if(AppConfig2.isChatRingtoneOn())
        {
        	chatRingtoneText.setText(R.string.setting_chat_ringtone_on);
        	chatRingtoneBox.setChecked(true);
        }
        else
        {
        	chatRingtoneText.setText(R.string.setting_chat_ringtone_off);
        	chatRingtoneBox.setChecked(false);
        }
        
        if(AppConfig2.isChatVibraOn())
        {
        	chatVibraText.setText(R.string.setting_chat_vibra_on);
        	chatVibraBox.setChecked(true);
        }
        else
        {
        	chatVibraText.setText(R.string.setting_chat_vibra_off);
        	chatVibraBox.setChecked(false);
        }
        // Listeners are attached only after the initial setChecked calls above, so restoring the
        // saved state does not fire them and write the same values back.
        statusRingtoneBox.setOnCheckedChangeListener(new RingtoneCheckListener(this));
        statusVibraBox.setOnCheckedChangeListener(new VibraCheckListener(this));
		chatRingtoneBox.setOnCheckedChangeListener(new ChatRingtoneCheckListener(this));
		chatVibraBox.setOnCheckedChangeListener(new ChatVibraCheckListener(this));
        
        // The whole row of each switch also gets its own click listener, separate from the
        // checkbox's check listener.
        findViewById(R.id.setting_status_ringtone).setOnClickListener(new RingtoneClickListener(this));
        findViewById(R.id.setting_status_vibra).setOnClickListener(new VibraClickListener(this));
		
		findViewById(R.id.setting_chat_ringtone).setOnClickListener(new ChatRingtoneClickListener(this));
		findViewById(R.id.setting_chat_vibra).setOnClickListener(new ChatVibraClickListener(this));
    }
    
}
