/*
 * A themed confirm dialog with an optional icon, title, message, one edit field and a
 * save-password checkbox row that can be shown on request. The constructor chosen decides whether
 * the edit field appears. The one taking an initial text and an edit code shows it, and initView
 * uses the code to pick line count, length limit, input type or hint. Views are looked up only in
 * onCreate, so methods that use them need the dialog created first, for example by show(). Each
 * button calls its listener and then dismisses the dialog, and a shared touch listener recolors
 * button text while pressed.
 */
package com.elvara.android.helper;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvara.android.R;

/**
 * 定制Alertdialog
 */
public class CustomizedAlertDialog extends Dialog {

	
	/**
	 * Edit codes for the second constructor. initView maps each one to its input settings, and any
	 * other value leaves the field at its layout defaults.
	 */
	private static final int CODE_NAME = 0;
	private static final int CODE_AGE = 1;
	private static final int CODE_JOB = 2;
	private static final int CODE_WEIBO = 3;
	private static final int CODE_LOVE = 4;
	private static final int CODE_HAUNT = 5;
	private static final int CODE_SIGNATRUE = 6;
	private static final int CODE_REMARKNAME = 7;
	private static final int CODE_INFORM = 8;
	
	private static final int CODE_INVITE_FRIEND_MSG = 9;
    /**
     * 资源图片id
     */
    private int mstyleIconId;
    /**
     *标题
     */
    private String mtitle;
    /**
     * 内容
     */
    private String mcontent;
    /**
     * 是否显示编辑框
     */
    private boolean showEdit=false;
    /**
     * 编辑框初始文本
     */
    private String mHintStr;
    /**
     * 有该参数则设置输入编辑框的需要校验
     */
    private int meditCode;
    /**************************** 控件    ************************/
    /**
     *标题图标 
     */
    private ImageView mIconView;
    /**
     * 标题view
     */
    private TextView mTitleView;
    /**
     * 内容view
     */
    private TextView mContentView;
    /**
     * 编辑内容
     */
    private EditText mEditText;
    /**
     * 保存密码布局
     */
    private LinearLayout mSavePasswdLayout;
    /**
     * 保存密码状态
     */
    private CheckBox msavepwCheckBox;
    /**
     * 确认button
     */
    private Button mConfrimBut;
    /**
     * 取消btn
     */
    private Button mCancleBut;
    
    /**
     * Used to read the normal button text color from resources when a press ends.
     */
    private Context mContext;
    
    private OnClickYesListener mClickYesListener;
    
    private OnClickNoListener mClickNoListener;
    

    
    /**
     * Builds a dialog without an edit field. A null noListener hides the cancel button.
     */
    public CustomizedAlertDialog(Context context, int styleIcon,String title, String content,OnClickYesListener yesListener,OnClickNoListener noListener) {
    	super(context, R.style.MyDialog);
    	mstyleIconId = styleIcon;
    	mtitle=title;
    	mContext = context;
    	mcontent=content;
    	mClickYesListener = yesListener;
    	mClickNoListener = noListener;
    	showEdit=false;
    }

    /**
     * Builds a dialog with the edit field shown. hintStr becomes the field's initial text, not its
     * hint, and editCode selects the input rules.
     */
    public CustomizedAlertDialog(Context context, int styleIcon,String title, String content,String hintStr,int editCode,OnClickYesListener yesListener,OnClickNoListener noListener) {
    	super(context, R.style.MyDialog);
    	mcontent=content;
    	mstyleIconId = styleIcon;
    	mHintStr=hintStr;
    	mtitle=title;
    	mContext = context;
    	mClickYesListener = yesListener;
    	mClickNoListener = noListener;
    	meditCode=editCode;
    	showEdit=true;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must come after setContentView, because every view it looks up belongs to this
		// layout.
		setContentView(R.layout.define_alert_dialog);
		initView();
	}
    private void initView(){
        mIconView=(ImageView)findViewById(R.id.alert_icon_view);
        mTitleView=(TextView)findViewById(R.id.alert_title_view);
        mContentView=(TextView)findViewById(R.id.alert_content_view);
        mEditText=(EditText)findViewById(R.id.define_edit_view);
        mSavePasswdLayout=(LinearLayout)findViewById(R.id.save_passwd_alert_layout);
        msavepwCheckBox=(CheckBox)findViewById(R.id.save_pw_checkbox);
        mConfrimBut=(Button)findViewById(R.id.alert_comfirm_but);
        mCancleBut=(Button)findViewById(R.id.alert_cancle_but);
        
        
        //设置参数
        if(mstyleIconId>0){
        	mIconView.setImageResource(mstyleIconId);
        }
        if(!TextUtils.isEmpty(mtitle)){
        	mTitleView.setText(mtitle);
        }
        // An empty title keeps the layout's title text, but an empty message removes the message
        // view from the layout entirely.
        if(!TextUtils.isEmpty(mcontent)){
        	mContentView.setText(mcontent);
        }else{
        	mContentView.setVisibility(View.GONE);
        }
        if(!TextUtils.isEmpty(mHintStr)){
        	mEditText.setText(mHintStr);
        	// Places the cursor after the initial text, so typing adds to it.
        	mEditText.setSelection(mHintStr.length());
        }
        
        if(showEdit){
        	mEditText.setVisibility(View.VISIBLE);
        }else{
        	mEditText.setVisibility(View.GONE);
        }
        
        if(mClickNoListener==null){
        	mCancleBut.setVisibility(View.GONE);
        	// With cancel gone, confirm drops its layout parameters for wrap-content size with
        	// weight 0.
        	mConfrimBut.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
        }else{
        	mCancleBut.setVisibility(View.VISIBLE);
        }
        
        //设置对应的 edittext 样式  输入方式
        if(showEdit){
        	switch (meditCode) {
				// Name editing keeps the layout's default input settings.
				case CODE_NAME:{ //编辑名称
					
					break;
				}
				// Digits only, at most two of them, so typed ages range from 0 to 99.
				case CODE_AGE:{//年纪输入
					mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);//使输入框输入只能为数字
					InputFilter[] filter=new InputFilter[]{new InputFilter.LengthFilter(2)};//限制数字的长度为2位
					mEditText.setFilters(filter);
					break;
				}
				case CODE_JOB:{//编辑工作
					mEditText.setLines(3);
					InputFilter[] filter=new InputFilter[]{new InputFilter.LengthFilter(60)};//限制输入的长度
					mEditText.setFilters(filter);
					break;
				}
				case CODE_WEIBO:{//编辑微博
					// The limit counts characters; typing or pasting past 42 is cut off by the
					// filter.
					InputFilter[] filter=new InputFilter[]{new InputFilter.LengthFilter(42)};//微博限制输入的长度
					mEditText.setFilters(filter);
					break;
				}
				case CODE_LOVE:{//编辑爱好
					mEditText.setLines(3);
					InputFilter[] filter=new InputFilter[]{new InputFilter.LengthFilter(60)};//限制输入的长度
					mEditText.setFilters(filter);
					break;
				}
				case CODE_HAUNT:{//编辑经常出没地
					mEditText.setLines(3);
					InputFilter[] filter=new InputFilter[]{new InputFilter.LengthFilter(60)};//限制输入的长度
					mEditText.setFilters(filter);
					break;
				}
				case CODE_SIGNATRUE:{//编辑签名
					mEditText.setLines(3);
					break;
				}
				case CODE_REMARKNAME :{//编辑备注
					// Keeps the remark on one line, so Enter adds no line break.
					mEditText.setSingleLine();
					break;
				}
				case CODE_INFORM:{
					mEditText.setLines(3);
					// This code and the invite code are the only ones that set a hint. A hint
					// shows only while the field is empty, so an initial text from hintStr hides
					// it.
					mEditText.setHint(R.string.inform_content);
					break;
				}
				case CODE_INVITE_FRIEND_MSG:
					mEditText.setLines(3);
					mEditText.setHint(R.string.say_hi_edit_hint);
					break;
				default:
					break;
			}
        }
        
        // Both buttons share one click listener and one touch listener, which tell the buttons
        // apart by view id.
        mConfrimBut.setOnClickListener(butClickListener);
        mConfrimBut.setOnTouchListener(butTouchListener);
        
        mCancleBut.setOnClickListener(butClickListener);
        mCancleBut.setOnTouchListener(butTouchListener);
        
    }
    

    public void setYesButText(String butname){
    	// Needs the dialog created; before onCreate the button field is still null.
    	mConfrimBut.setText(butname);
    }
    public void setNoButText(String butname){
    	mCancleBut.setText(butname);
    }
    
    public String getEditTextStr(){
    	// Returns the trimmed text, so input of only spaces yields an empty string.
    	String editContent = mEditText.getText().toString().trim();
    	if(TextUtils.isEmpty(editContent)){
    		editContent="";
    	}
    	return editContent;
    }
    
    public void setEditTextOnFocusChangeListener(View.OnFocusChangeListener onFocusChangeListener){
    	mEditText.setOnFocusChangeListener(onFocusChangeListener);
    }


	/**设置文本设置的控制
	 * @param mTextWatcher
	 */
	public void setEditTextWatcherListener(TextWatcher mTextWatcher) {
		// Adds a watcher rather than replacing one, so calling this twice registers two watchers.
		mEditText.addTextChangedListener(mTextWatcher);
	}
	
	public void setTextStr(CharSequence subStr){
		// Replaces the field's content, and watchers added earlier are notified of the change.
		mEditText.setText(subStr);
	}
    /** 是否显示保存密码
     * 
     */
    public void setSavePasswdView() {
        // Does nothing if called before onCreate has bound the views.
        if (mSavePasswdLayout != null) {
            mSavePasswdLayout.setVisibility(View.VISIBLE);
        }
    }
    /** 获取用户保存状态  true 保存   false 不保存
     * @return
     */
    public boolean getCheckPwStatus(){
    	// Reports the checkbox state even if the save-password row was never made visible.
    	return msavepwCheckBox.isChecked();
    }
    /** 按钮事件
     */
    private View.OnClickListener butClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.alert_comfirm_but:{
					// A button whose listener is null does nothing when clicked, and the dialog
					// stays open.
					if(mClickYesListener!=null){
						mClickYesListener.onClickYes();
						CustomizedAlertDialog.this.dismiss();
					}
					break;
				}
				case R.id.alert_cancle_but:{
					if(mClickNoListener!=null){
						mClickNoListener.onClickNo();
						CustomizedAlertDialog.this.dismiss();
					}
					break;
				}
			}
		}
	};

	/** 按钮事件触摸事件
	 */
	private View.OnTouchListener butTouchListener=new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The touch action decides the color, so it follows press and release. Returning
			// false lets the click listener still receive the click.
			int action=event.getAction();
			// A move keeps the pressed color only while the view still reports itself pressed, so
			// sliding a finger off the button restores the normal color.
			if(action==MotionEvent.ACTION_DOWN || (action==MotionEvent.ACTION_MOVE && v.isPressed())){
				if(v.getId()==R.id.alert_comfirm_but){
					mConfrimBut.setTextColor(Color.WHITE);
				}else if(v.getId()==R.id.alert_cancle_but){
					mCancleBut.setTextColor(Color.WHITE);
				}
				
			}else{
				if(v.getId()==R.id.alert_comfirm_but){
					// Up, cancel and moves after the press has ended all restore the resource
					// color.
					mConfrimBut.setTextColor(mContext.getResources().getColor(R.color.define_dialog_but_color));
				}else if(v.getId()==R.id.alert_cancle_but){
					mCancleBut.setTextColor(mContext.getResources().getColor(R.color.define_dialog_but_color));
				}
			}
			return false;
		}
	};

	 /** 监听 “是”按钮
	 */
	 public interface OnClickYesListener{
		 /**
		  * Called before the dialog dismisses itself, so the listener can still read the edit text
		  * and the checkbox state.
		  */
		 void onClickYes();
	 }
	 /** 监听 “否”按钮
	 */
	 public interface OnClickNoListener{
		 void onClickNo();
	 }

	
}
