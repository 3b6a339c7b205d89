/*
 * Lets the user write a short post of text, emoticons and an optional photo, and sends it as a
 * media message through the service that BaseActivity binds. A TextWatcher recounts the remaining
 * length on each edit and, with changeFaceSelected, keeps a sorted list of image-face offsets and
 * a parallel list of face indexes; positionInfo is rebuilt from these. On send,
 * changeObj2FaceIndex swaps each image placeholder for its face index. Photos are taken or picked,
 * cropped into a file named by a generated file id, and thumbnailed on a worker thread. The
 * Handler then shows the thumbnail on the main thread.
 */
package com.elvara.android.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvara.android.Config;
import com.elvara.android.Constants;
import com.elvara.android.Global;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.components.DetectSoftKeyboard;
import com.elvara.android.components.EmotionParser;
import com.elvara.android.components.FaceSelectAdapterForText;
import com.elvara.android.data.ChatMsg;
import com.elvara.android.data.MediaMessage;
import com.elvara.android.data.Profile;
import com.elvara.android.helper.CustomizedAlertDialog;
import com.elvara.android.helper.TextFaceParserCache;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.common.utils.AndroidUtil;
import com.elvara.common.utils.ImageUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Gets keyboard show and hide callbacks from the DetectSoftKeyboard root layout, so the face panel
 * and the soft keyboard are never shown together.
 */
public class MakeActionActivity extends BaseActivity implements DetectSoftKeyboard.Listener {
	
	private static final String TAG					= "MakeActionActivity";

	/**
	 * CAMERA_REQUEST_CODE, PICKED_LOCATION_IMAGE and PHOTO_PICKED_WITH_DATA are request codes that
	 * onActivityResult tells apart, so they must stay distinct.
	 */
	private static final int CAMERA_REQUEST_CODE	= 0;
	private static final int PHOTO_PICKED_WITH_DATA	= 2;
	
	private static final int PICKED_LOCATION_IMAGE	= 1;
	/**
	 * This is a Handler message code, not a request code. It only has to be unique among
	 * mHandler's message codes.
	 */
	private static final int REFRESH_SMALL_IMAGEVIEW= 3;

	/**
	 * Being static, the camera temp file and its path outlive this instance. A new instance that
	 * gets the camera result can still find the file.
	 */
	private static File mCurrentCameraFile			= null;
	
	private boolean bSoftKeyboardShow				= false;
	private boolean isLongPress						= false;
	
	
	private EmotionParser mEmotionParser;
	private EditText editText;
	private ImageButton showFace;
	private ImageView smallImageView;
	private Context mContext;
	/**
	 * Static, so the face-mode flag carries into a new instance and initMenu picks the matching
	 * button icon. onDestroy resets it.
	 */
	private static boolean isFaceStatus				= false;
	
	private long weiboUid;
	
	private static String cameraFilePath			= null;
	private static File mBigAvatarFile				= null;	
	/**
	 * Id of the attached photo. It is set when a capture or pick starts and cleared on cancel,
	 * failure, or a tap on the thumbnail. Null or empty means no photo, which the send logic
	 * checks with SU.isEmpty.
	 */
	private String mCurrentAvatarFileId;

	/**
	 * Latest full editor text, kept by the watcher and read by the send button.
	 */
	private CharSequence currentInput				= "";
	private String	currentInputStr					= "";
	private int faceObjectNums						= 0;
	/**
	 * Scratch values used only while the watcher counts image placeholders. faceObjectNums goes
	 * back to 0 after each pass.
	 */
	private int faceObjectIndex						= -1;

	/**
	 * Remaining characters as shown in text_num. A negative value blocks sending.
	 */
	private int leftStr								= 140;
	/**
	 * Flipped by the send_weibo button, and only when a Weibo account is bound and not expired. It
	 * picks between the two pairs of send methods.
	 */
	private boolean isSendToWeiBo					= false;
	
	private CustomizedAlertDialog mDefineAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.make_action_layout);//创建一个新说说的界面
        
        LinearLayout viewLayout = (LinearLayout) this.findViewById(R.id.all_view_layout);
		Drawable background = Common.setModeREPEAT(this, R.drawable.all_bg_repeat_icon, 1);
		viewLayout.setBackgroundDrawable(background);
        
		mContext = this;
		mEmotionParser = new EmotionParser(getApplicationContext());
		
		initView();
    }
	
	private void initView() {				
		// 标题
		TextView contactsTxt = (TextView) findViewById(R.id.view_title);
		contactsTxt.setText(R.string.make_action);
		// Html.fromHtml turns an img tag into one placeholder character under an image span. Its
		// toString keeps only that character, which is what every image face looks like in the
		// plain text.
		String key = Html.fromHtml("<img src=\"0\"/>", mEmotionParser.mImageFaceGetter, null).toString();
		final TextView textNum = (TextView) findViewById(R.id.text_num);
		
		editText = (EditText) findViewById(R.id.desc_et);
		editText.addTextChangedListener(new TextWatcher() {			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				currentInputStr = s.toString();
				currentInput = s;
				
				// Keeps the image face positions in step with typed and deleted text. Rewrites
				// made while a face is being inserted are skipped.
				if(!isAddingFace)
				{
					// Deletions go first: changeFaceSelected drops faces whose offsets fall in
					// [start, start+before) and shifts later ones down by before.
					if(before > 0)
						changeFaceSelected(false, start, before, 0);
					// Then offsets at or after start move up by the inserted count. Example: a
					// face at 5 with one char typed at 2 (before 0, count 1) ends at 6.
					for(int i=0; i<mFaceSelectPosition.size(); ++i)
						if(mFaceSelectPosition.get(i) >= start)
							mFaceSelectPosition.set(i, mFaceSelectPosition.get(i) + count);
				}
				
				// Counts placeholders by cutting the string past each hit. Example: text "a",
				// face, "b", face gives a first hit at 1, cut to "b" plus face, a second hit at 1,
				// and 1+1 >= 2 stops the loop with a count of 2.
				while(true) {
					faceObjectIndex = currentInputStr.indexOf(key); 
					if (faceObjectIndex < 0) break;
					faceObjectNums++;
					if (faceObjectIndex+1 >= currentInputStr.length()) break;
					currentInputStr = currentInputStr.substring(faceObjectIndex+1);
				}
				// Each face image counts as 4 characters against the 140 limit: its one character
				// in the text plus 3 more. For example, 10 characters that include 2 faces leave
				// 140 - 2*3 - 10 = 124. Once the result drops below 0, the field is disabled until
				// it is back in range.
				leftStr = 140-faceObjectNums*3-currentInput.length();
				if(leftStr<0)
				{
					editText.setEnabled(false);
					SU.showOwnToast(mContext, R.string.input_length_error);
				}
				else
				{
					editText.setEnabled(true);
				}
				textNum.setText(new StringBuilder().append(leftStr).toString());
				// Cleared so the next change counts from zero.
				faceObjectNums = 0;
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			public void afterTextChanged(Editable s) {
				
			}						
		});
		

		//跟着分辨率设置多行
		if(mScreenHeight > 800){
			editText.setMaxLines(5);
		}
		editText.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// A plain tap in the editor closes the face panel and restores the face icon, so
				// the keyboard can come up.
				if (event.getAction() == MotionEvent.ACTION_UP	|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					// After a long press the context menu has just set isLongPress, so the panel
					// is kept open for that gesture only. The flag is cleared on the same UP or
					// CANCEL.
					if (!isLongPress) {
						if (mFaceHost.getVisibility() == View.VISIBLE) {
							mFaceHost.setVisibility(View.GONE);
							ImageButton button = (ImageButton) findViewById(R.id.show_face);
							button.setBackgroundResource(R.drawable.switch_face_selector);
							isFaceStatus = false;
						} 
					}
					isLongPress = false;
				}
				return false;
			}
		});

		editText.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				// The context menu is built during a long press, before its ACTION_UP reaches the
				// touch listener above.
				isLongPress = true;
			}
		});
		smallImageView = (ImageView)findViewById(R.id.small_picture);
		smallImageView.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				// Tapping the thumbnail detaches the photo: the view is hidden and the file id is
				// cleared, so the send logic treats the post as text only.
				v.setVisibility(View.INVISIBLE);
				mCurrentAvatarFileId = null;
			}
		});
		DetectSoftKeyboard mainLayout = (DetectSoftKeyboard)findViewById(R.id.make_action_keyboard);
		// Registers this activity for onSoftKeyboardShown.
		mainLayout.setListener(this);
		initTitleButton();
		initMenu();
		initTabButton();
		initTabContent();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		startBindService();
	}
	
	@Override
	protected void onServiceConnectedCallback() {
		super.onServiceConnectedCallback();
	}
	
	private void initTitleButton(){
		// 标题栏左边按钮
		// 标题右边
		Button sendButton;
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
		LinearLayout.LayoutParams.WRAP_CONTENT,
		LinearLayout.LayoutParams.WRAP_CONTENT);

		Button backButton = new Button(getApplicationContext());
		backButton.setPadding(-1, 0, -1, 0);
		backButton.setText(R.string.btn_back);
		backButton.setGravity(Gravity.CENTER);
		backButton.setTextColor(Color.WHITE);
		backButton.setBackgroundResource(R.drawable.opt_back_action_selector);

		backButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Common.hideKeyBoard(MakeActionActivity.this);
				MakeActionActivity.this.finish();
			}
		});

		((LinearLayout) findViewById(R.id.add_leftView)).addView(backButton,
				lParams);

		sendButton = new Button(getApplicationContext());
		sendButton.setPadding(-1, 0, -1, 0);
		sendButton.setText(R.string.send_btn);
		sendButton.setTextColor(Color.WHITE);
		sendButton.setBackgroundResource(R.drawable.go_next_icon_selector);

		((LinearLayout) findViewById(R.id.add_rightView)).addView(sendButton,
				lParams);

		sendButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Nothing to send when the trimmed text is empty and no photo id is set. The toast
				// is the only effect and the screen stays open.
				if(SU.isEmpty(currentInput.toString().trim()) && SU.isEmpty(mCurrentAvatarFileId))
				{
					// 提示：没有任何内容
					SU.showOwnToast(getApplicationContext(), R.string.no_any_content);
				}
				else {
					// Three cases follow: text only, photo only, or both. Any case with text is
					// refused while leftStr is negative.
					if(!SU.isEmpty(currentInput.toString()) && SU.isEmpty(mCurrentAvatarFileId)){
						// 制造了文字
						Log.v(TAG, "制造了文字");
						if(leftStr<0){
							SU.showOwnToast(getApplicationContext(), R.string.input_length_error);
							return ;
						}else{
							if(isSendToWeiBo){
								sendText2UpdateAndWeibo(changeObj2FaceIndex(currentInput.toString(), positionInfo) );
							}else{
								sendText2Space(changeObj2FaceIndex(Common.replaceOneLineFeed(currentInput.toString()), positionInfo) );
							}
						}						
					}else if(SU.isEmpty(currentInput.toString()) && !SU.isEmpty(mCurrentAvatarFileId)){
						// 制造了图片
						Log.v(TAG, "制造了图片");
						if(isSendToWeiBo){
							sendImgAndText2UpdateAndWeibo(mCurrentAvatarFileId, null);
						}else{
							sendImageAndText2Space(mCurrentAvatarFileId, null);
						}
					}else if(!SU.isEmpty(currentInput.toString()) && !SU.isEmpty(mCurrentAvatarFileId)){
						// 制造了图片和文字
						Log.v(TAG, "制造了图片和文字");
						if(leftStr<0){
							SU.showOwnToast(getApplicationContext(), R.string.input_length_error);
							return ;
						}else{
							if(isSendToWeiBo){
								sendImgAndText2UpdateAndWeibo(mCurrentAvatarFileId, changeObj2FaceIndex(Common.replaceOneLineFeed(currentInput.toString()), positionInfo) );
							}else{
								sendImageAndText2Space(mCurrentAvatarFileId, changeObj2FaceIndex(Common.replaceOneLineFeed(currentInput.toString()), positionInfo) );
							}
						}	
					}
					// Clears the draft, hides the thumbnail and closes the screen. The send button
					// is made unclickable in the meantime.
					currentInput = "";
					positionInfo = "";
					editText.setText("");
					mCurrentAvatarFileId = "";
					smallImageView.setVisibility(View.INVISIBLE);
					MyProfileActivity.isMakeAction = true;
					Common.hideKeyBoard(MakeActionActivity.this);
					//尽量减少二次点击，将sendButton设置为不可点击
					sendButton.setClickable(false);
					finish();
				}
				
			}
		});
		
	}

	/**
	 * Each send method wraps the content in a MediaMessage and stores its JSON through
	 * ChatMsg.prepareSendMessage, keeping the result in messageCommand. It then sends the message
	 * and a second command to the service. The four variants differ only in content and in the
	 * type value (20, 21, 30 or 31) passed to both calls.
	 */
	private void sendText2Space(String desc){		
		MediaMessage mediaMessage = MediaMessage.newTextMessage(desc);
		String msgContent = mediaMessage.toJSON().toString();
		mediaMessage.messageCommand = ChatMsg.prepareSendMessage(
				20, msgContent, 1000000003,
				getContentResolver(), 3);

		sendMessage2Service(
				151,
				3,
				mediaMessage);
		sendMessage2Service(1621,
				1, 20);
	}
	
	/**
	 * The image size is the length of the big photo file for fileId, cast to int. Text is added
	 * only when desc is not empty.
	 */
	private void sendImageAndText2Space(String fileId, String desc){
		File file = new File(UserPhotoManager.getSpaceBigPhotoPathfile(fileId));
		MediaMessage mediaMessage = MediaMessage.newImageMessage(fileId,
				(int) file.length(), null);
		
		if(!SU.isEmpty(desc)){
			mediaMessage.addTextMessage(desc);
		}
		
		String msgContent = mediaMessage.toJSON().toString();
		mediaMessage.messageCommand = ChatMsg.prepareSendMessage(
				21, msgContent, 1000000003,
				getContentResolver(), 3);

		sendMessage2Service(
				151,
				3,
				mediaMessage);

		sendMessage2Service(1621,
				1,
				21);
	}
	
	/**
	 * Same as sendText2Space but uses type 30, the Weibo-sync path.
	 */
	private void sendText2UpdateAndWeibo(String desc){		
		MediaMessage mediaMessage = MediaMessage.newTextMessage(desc);
		String msgContent = mediaMessage.toJSON().toString();
		mediaMessage.messageCommand = ChatMsg.prepareSendMessage(
				30, msgContent, 1000000003,
				getContentResolver(), 3);

		sendMessage2Service(
				151,
				3,
				mediaMessage);
		sendMessage2Service(1621,
				1, 30);
	}
	
	/**
	 * Same as sendImageAndText2Space but uses type 31, the Weibo-sync path.
	 */
	private void sendImgAndText2UpdateAndWeibo(String fileId, String desc){
		File file = new File(UserPhotoManager.getSpaceBigPhotoPathfile(fileId));
		MediaMessage mediaMessage = MediaMessage.newImageMessage(fileId,
				(int) file.length(), null);
		
		if(!SU.isEmpty(desc)){
			mediaMessage.addTextMessage(desc);
		}
		
		String msgContent = mediaMessage.toJSON().toString();
		mediaMessage.messageCommand = ChatMsg.prepareSendMessage(
				31, msgContent, 1000000003,
				getContentResolver(), 3);

		sendMessage2Service(
				151,
				3,
				mediaMessage);

		sendMessage2Service(1621,
				1,
				31);
	}
	
	/**
	 * Wires the toolbar buttons to the shared listener. The face button icon follows the static
	 * isFaceStatus.
	 */
	private void initMenu() {	

		ImageButton getPicture = (ImageButton) findViewById(R.id.get_picture);
		getPicture.setOnClickListener(listener);
		
		ImageButton take_photp = (ImageButton) findViewById(R.id.take_photo);
		take_photp.setOnClickListener(listener);
		
		showFace = (ImageButton) findViewById(R.id.show_face);
		if (isFaceStatus)
			showFace.setBackgroundResource(R.drawable.switch_softboard_selector);
		else
			showFace.setBackgroundResource(R.drawable.switch_face_selector);
		showFace.setOnClickListener(listener);
		
		ImageButton sendWeibo = (ImageButton) findViewById(R.id.send_weibo);
		sendWeibo.setOnClickListener(listener);
		
	}

	private ImageButton mFaceTab1 , mFaceTab2 , mFaceTab3 ;
	
	private void initTabButton() {
		
		mFaceTab1 = (ImageButton) findViewById(R.id.face_tab1);
		mFaceTab1.setOnClickListener(listener);
		mFaceTab2 = (ImageButton) findViewById(R.id.face_tab2);
		mFaceTab2.setOnClickListener(listener);
		mFaceTab3 = (ImageButton) findViewById(R.id.face_tab3);
		mFaceTab3.setOnClickListener(listener);
	}
	
	private final View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.take_photo: //调用camera
				Common.hideKeyBoard(MakeActionActivity.this);
				takePhoto();
				break;
			case R.id.get_picture: //调用local
				Common.hideKeyBoard(MakeActionActivity.this);
				choicePhoto();
				break;
			case R.id.show_face:
				// Toggles between keyboard and face panel. Leaving face mode pops the keyboard
				// back up. Entering it hides the keyboard, sizes the panel, and opens the
				// image-face tab.
				if (isFaceStatus) {
					showFace.setBackgroundResource(R.drawable.switch_face_selector);
					Common.popSoftInput(MakeActionActivity.this);
					isFaceStatus = false;
				} else {
					showFace.setBackgroundResource(R.drawable.switch_softboard_selector);
					if (bSoftKeyboardShow) {
						Common.hideKeyBoard(mContext);
					}
					// When a face panel height has been stored, the panel takes that height minus
					// 2. initTabContent applies the same rule.
					if(KKPreferenceManager.getDefaultFaceLayoutHeight() != 200){
						ViewGroup.LayoutParams faceParams = mFaceHost.getLayoutParams();
						((LinearLayout.LayoutParams)faceParams).height = KKPreferenceManager.getDefaultFaceLayoutHeight() - 2;
						mFaceHost.setLayoutParams(faceParams);
					}
					
					mFaceHost.setVisibility(View.VISIBLE);
					// The disabled tab button marks the active tab. Each call to
					// showFaceSelectDialog rebuilds the grid adapter from EmotionParser.
					mFaceTab1.setEnabled(false);
					gridview1.setVisibility(View.VISIBLE);
					mFaceTab2.setEnabled(true);
					gridView2.setVisibility(View.GONE);
					showFaceSelectDialog(editText);
					isFaceStatus = true;
				}
				break;
			case R.id.face_tab1:
				mFaceHost.setVisibility(View.VISIBLE);
				mFaceTab1.setEnabled(false);
				gridview1.setVisibility(View.VISIBLE);
				mFaceTab2.setEnabled(true);
				gridView2.setVisibility(View.GONE);
				showFaceSelectDialog(editText);
				break;
			case R.id.face_tab2:
				mFaceTab1.setEnabled(true);
				gridview1.setVisibility(View.GONE);
				mFaceTab2.setEnabled(false);
				gridView2.setVisibility(View.VISIBLE);
				showFaceContentForTab2(editText);
				break;
			// The third tab button acts as a backspace at the cursor, not as a grid tab.
			case R.id.face_tab3://delete face
				delTextContent(editText);
				break;		
			case R.id.send_weibo:
				// Weibo sync can be toggled only with a bound account (uid > 0). An expired
				// binding prompts a rebind instead of toggling.
				Profile profile = Profile.getMyProfile(getContentResolver());
				weiboUid = profile.getWeiboUid();
				if(weiboUid > 0){
					if(Common.isBeforeTimeInCurrent(Global.getWeiboEndTime())){
						showGoToBindWeiboDialog(getString(R.string.rebind_weibo_alert));
						return;
					}
					// Each press flips the flag, toasts the new state, and swaps the icon. The
					// hint bar is shown only while sync is off.
					isSendToWeiBo = isSendToWeiBo ? false : true;
					if(isSendToWeiBo)
					{
						SU.showOwnToast(getApplicationContext(), R.string.sync_to_weibo);
						v.setBackgroundResource(R.drawable.share_to_sina_lable_icon);
						((TextView) findViewById(R.id.synchro_weibo_alert_bar_tx)).setVisibility(View.GONE);
					}else
					{
						SU.showOwnToast(getApplicationContext(), R.string.cancle_sync_to_weibo);
						v.setBackgroundResource(R.drawable.synchro_weibo_icon);
						((TextView) findViewById(R.id.synchro_weibo_alert_bar_tx)).setVisibility(View.VISIBLE);
					}
				}else{
					showGoToBindWeiboDialog(getString(R.string.is_need_bind_sina_weibo));
				}
				
				break;
			}
		}
	};
	
	/**
	 * Any earlier dialog is dismissed first, so at most one bind prompt is held in
	 * mDefineAlertDialog. Yes opens WebPageActivity with type 1; No does nothing.
	 */
	private void showGoToBindWeiboDialog(String alertContent) {
		if(mDefineAlertDialog != null){
			mDefineAlertDialog.dismiss();
		}
		
		// 提示去绑定weibo
		mDefineAlertDialog = new CustomizedAlertDialog(MakeActionActivity.this, 
				R.drawable.define_dialog_info_icon, 
				getString(R.string.bind_sina_weibo_title), 
				alertContent,
				new CustomizedAlertDialog.OnClickYesListener() {
					@Override
					public void onClickYes() {
						Intent intent = new Intent(MakeActionActivity.this, 
								WebPageActivity.class);
						intent.putExtra("type", 
								1);
						startActivity(intent);
					}
				}, 
				new CustomizedAlertDialog.OnClickNoListener() {
					@Override
					public void onClickNo() {
						
					}
				});
		
		// 弹出框
		if(mDefineAlertDialog!= null) {
			showAndManageDialog(mDefineAlertDialog);
		}
	}
	
	/**
	 * Removes the single character before the cursor by rebuilding the text. Example: "abc" with
	 * the cursor at 2 becomes "ac" with the cursor at 1.
	 */
	private void delTextContent(EditText et){
		int length = et.getText().length();
		int selectPosition = et.getSelectionStart();
		Log.d(TAG, "" + selectPosition);
		// Nothing happens on empty text or with the cursor at 0.
		if (length > 0 && selectPosition > 0) {			
			// isAddingFace makes the watcher skip offset tracking during the rewrite. The offsets
			// are then fixed once by changeFaceSelected for the removed char at selectPosition-1.
			isAddingFace = true;
			CharSequence sb = et.getText().subSequence(0, length);
			if (selectPosition < length) {				
				CharSequence cs1 = sb.subSequence(0, selectPosition - 1);				
				CharSequence cs2 = sb.subSequence(selectPosition, length);
				
				et.setText(null);
				et.append(cs1);
				et.append(cs2);
				et.setSelection(selectPosition - 1);
				
			} else {
				et.setText(sb.subSequence(0, length - 1));
				et.setSelection(length - 1);
			}
			isAddingFace = false;
			changeFaceSelected(false, selectPosition - 1, 1, 0);
		}
	}
	
	/**
	 * Needs writable storage. It allocates the file id before launching the camera, which writes
	 * into a new temp jpg in the external cache dir; onActivityResult picks it up by
	 * cameraFilePath.
	 */
	private void takePhoto() {
		if (!AndroidUtil.hasStorage(true)) {
			SU.showOwnToast(this, R.string.sdcard_no_writable);
			return;
		}
		// 产生一个文件ID
		mCurrentAvatarFileId = Global.generateFileId();
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			mCurrentCameraFile = File.createTempFile("camera", ".jpg", new File(
					Constants.DIR_EXTERNAL_CACHE));
			cameraFilePath = mCurrentCameraFile.getAbsolutePath();
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(mCurrentCameraFile));
			startActivityForResult(intent, CAMERA_REQUEST_CODE);
		} catch (IOException e) {
			Log.e(TAG, "Create tmp camera image failed", e);
			// When no temp file can be made, no camera starts and the fresh id is dropped.
			mCurrentAvatarFileId = null;
		}
	}
	
	/**
	 * Launches a gallery picker for any image type. Without a picker app, the id is dropped and a
	 * toast is shown.
	 */
	private void choicePhoto() {
		if (!AndroidUtil.hasStorage(true)) {
			SU.showOwnToast(this, R.string.sdcard_no_writable);
			return;
		}
		
		// 产生一个文件ID
		mCurrentAvatarFileId = Global.generateFileId();
		
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");		
		try {
			startActivityForResult(intent, PICKED_LOCATION_IMAGE);
		} catch (ActivityNotFoundException e) {
			SU.showOwnToast(mContext, R.string.not_install_open_this_app);
			mCurrentAvatarFileId = null;
		}
	}
	
	/**
	 * Text emoticons from TextFaceParserCache are inserted as plain strings. They get no entry in
	 * the face lists and no placeholder.
	 */
	private void showFaceContentForTab2(final EditText editText) {
		gridView2.setAdapter(new FaceSelectAdapterForText(this, R.layout.face_tab3_content_item, TextFaceParserCache.mFaceList));
		gridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				insertFacePosition = editText.getSelectionStart();
				
				int length = editText.getText().length();
				// Each text face is inserted with a trailing space, so the cursor and later
				// offsets move by its length plus 1.
				CharSequence text = new StringBuilder().append((String)TextFaceParserCache.mFaceList.get(position)).append(" ").toString();
				isAddingFace = true;
				if (insertFacePosition < editText.getText().length()) {
					CharSequence beforePosition, afterPosition;
					CharSequence face = editText.getText().subSequence(0, length);
					beforePosition = face.subSequence(0, insertFacePosition);
					afterPosition = face.subSequence(insertFacePosition, length);
					editText.setText(null);
					editText.append(beforePosition);
					editText.append(text);
					editText.append(afterPosition);
					editText.setSelection(insertFacePosition + text.length());
				} else {
					editText.append(text);
					editText.setSelection(text.length() + length);
				}
				isAddingFace = false;
				// Image-face offsets at or after the insert point move by the inserted length. The
				// watcher skipped this edit because isAddingFace was set.
				for(int i=0; i<mFaceSelectPosition.size(); ++i)
					if(mFaceSelectPosition.get(i) >= insertFacePosition)
						mFaceSelectPosition.set(i, mFaceSelectPosition.get(i) + text.length());
				insertFacePosition = -1;
			}
		});
	}
	
	/**
	 * Rebuilds the text for sending: each image placeholder, left to right, is replaced by the
	 * next entry of positonInfo split on "@". Empty or null input gives "". With no face info, the
	 * message is returned unchanged.
	 */
	private String changeObj2FaceIndex(String message, String positonInfo){
		String s = "";
		if(message == null || message.length() < 1){
			return s;
		}else if((positonInfo == null || positonInfo.length() < 1)){
			return message;
		}
		String[] position = positonInfo.split("@");
		if(position.length < 1){
			return message;
		}
		
		Log.v(TAG, "the message content is: " + message);
		Log.v(TAG, "positionInfo: " + positionInfo + ", position.size: " + position.length);
		String key = Html.fromHtml("<img src=\"0\"/>", mEmotionParser.mImageFaceGetter, null).toString();
		int nCount = 0;
		while(true){
			// Stops when placeholders or entries run out. Example: "hi", face, "yo", face with
			// info "7@12@" becomes "hi7yo12".
			if(message.indexOf(key) >= 0 && nCount < position.length){
				message = message.replaceFirst(key, position[nCount]);
				nCount ++;
			}else{
				break;
			}		
		}
		
		Log.v(TAG, "message: " + message);
		return message;
	}
	
	/**
	 * Builds the image-face grid from EmotionParser's face list. A tap inserts one placeholder
	 * with an image span at the cursor.
	 */
	private void showFaceSelectDialog(final EditText editText) {
		final ArrayList<Bitmap> icons = new ArrayList<Bitmap>();//存储图片的List
		ArrayList<String> tmp = mEmotionParser.getFaceList();
		for (String str : tmp )//取出每个表情的图片
    		{
			icons.add(mEmotionParser.getFaceImage(str));
    		}
		
		gridview1.setAdapter(new FaceSelectAdapter(this, R.layout.face_item,
				icons));
			
		gridview1.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				insertFacePosition = editText.getSelectionStart();
				
				int length = editText.getText().length();
				CharSequence text = Html.fromHtml("<img src=\""+mEmotionParser.getFaceIndex(position)+"\"/>", mEmotionParser.mImageFaceGetter, null);
				isAddingFace = true;
				if (insertFacePosition < editText.getText().length()) {
					CharSequence beforePosition, afterPosition;
					CharSequence face = editText.getText().subSequence(0, length);
					beforePosition = face.subSequence(0, insertFacePosition);
					afterPosition = face.subSequence(insertFacePosition, length);
					editText.setText(null);
					editText.append(beforePosition);
					editText.append(text);
					editText.append(afterPosition);
					// An image face takes one character, so the cursor lands one past the insert
					// point.
					editText.setSelection(insertFacePosition + 1);
				} else {
					editText.append(text);
					editText.setSelection(length + 1);
				}
				isAddingFace = false;
				// Records the new face, shifting later offsets by 1 and inserting the new offset
				// in sorted order along with its face index.
				changeFaceSelected(true, insertFacePosition, 1, position);
				positionInfo = positionInfo + mEmotionParser.getFaceIndex(position) + "@";
				
				insertFacePosition = -1;
			}
			
		
		});
	
	}		
	
	/**
	 * Cursor offset of the face being inserted, or -1 when no insert is in progress.
	 */
	private int insertFacePosition = -1;
	/**
	 * True while code rewrites the editor itself. It makes the watcher and the removal branch of
	 * changeFaceSelected leave the offset lists alone.
	 */
	private boolean isAddingFace = false;
	/**
	 * Offsets of image faces in the editor text, kept ascending. mFaceSelectInfo holds the face
	 * index at the same list position.
	 */
	private final ArrayList<Integer> mFaceSelectPosition = new ArrayList<Integer>();
	private final ArrayList<String> mFaceSelectInfo = new ArrayList<String>();
	/**
	 * Face indexes joined with "@" after each one, in text order. It is the second argument to
	 * changeObj2FaceIndex.
	 */
	private String positionInfo = "";
	
	/**
	 * Updates the face lists for an edit. Adding shifts offsets at or after changePosition up by
	 * changeCount and inserts the new face in order. Removing drops faces in the changed range and
	 * shifts later ones down. Both paths rebuild positionInfo when the lists changed.
	 */
	private void changeFaceSelected(boolean add, int changePosition, int changeCount, int faceIndex)
	{
		// Removal is skipped while isAddingFace is true; adding always runs.
		if(add || !isAddingFace)
		{
			boolean isFaceChanged = false;
			int size = mFaceSelectPosition.size();
			
			if(add)
			{
				isFaceChanged = true;
				boolean haveInsert = false;
				// Example: offsets [2,5] and an insert at 3. 2 stays; 5 becomes 6; 3 < 6, so 3
				// goes in before it, giving [2,3,6]. The extra ++i skips the shifted element.
				for(int i=0; i<size; ++i)
				{
					if(mFaceSelectPosition.get(i) >= changePosition)
					{
						mFaceSelectPosition.set(i, mFaceSelectPosition.get(i) + changeCount);
					}
					
					if(!haveInsert && changePosition < mFaceSelectPosition.get(i))
					{
						haveInsert = true;
						mFaceSelectPosition.add(i, changePosition);
						mFaceSelectInfo.add(i, mEmotionParser.getFaceIndex(faceIndex));

						
						++size;
						++i;
						
					}
				}
				// With no larger offset, the new face goes at the end.
				if(!haveInsert)
				{
					mFaceSelectPosition.add(changePosition);
					mFaceSelectInfo.add(mEmotionParser.getFaceIndex(faceIndex));
				}
			}
			else
			{
				// Example: offsets [1,4,8], removing 3 chars at 3. 1 stays; 4 is in [3,6) and is
				// dropped; 8 becomes 5, giving [1,5].
				for(int i=0; i<size; ++i)
				{
					int facePosition = mFaceSelectPosition.get(i);
					if(facePosition == changePosition || (facePosition > changePosition && facePosition < changePosition + changeCount) )
					{
						mFaceSelectPosition.remove(i);
						mFaceSelectInfo.remove(i);
						--i;
						--size;
						isFaceChanged = true;
					}
					else
					{
						if(mFaceSelectPosition.get(i) >= changePosition + changeCount)
						{
							mFaceSelectPosition.set(i, mFaceSelectPosition.get(i) - changeCount);
						}
					}
				}
			}
			
			if(isFaceChanged)
			{
				positionInfo = "";
				for(int i=0; i<size; ++i)
				{
					positionInfo += mFaceSelectInfo.get(i) + "@";
				}
			}
		}
	}
	
	private GridView gridview1;
	private GridView gridView2;
	private View mFaceHost;
	
	/**
	 * Finds the face panel and its two grids, sizing the panel from the stored height the same way
	 * the face button does.
	 */
	private void initTabContent() {
		mFaceHost = findViewById(R.id.face_host);
		if(KKPreferenceManager.getDefaultFaceLayoutHeight() != 200){
			ViewGroup.LayoutParams faceParams = mFaceHost.getLayoutParams();
			((LinearLayout.LayoutParams)faceParams).height = KKPreferenceManager.getDefaultFaceLayoutHeight() - 2;
			mFaceHost.setLayoutParams(faceParams);
		}
		gridview1 = (GridView) findViewById(R.id.face_tab1_grid);
		gridView2 = (GridView) findViewById(R.id.face_tab2_grid);	
	}

	/**
	 * Sends the image to a crop activity, which writes its result into the big photo file named by
	 * the current file id. That file is created first so the crop target exists.
	 */
	private void cropCameraImage(Uri photoUri) {
		Intent intent = Common.getCropIntent(this);

		intent.setDataAndType(photoUri, "image/*");				
		String imageFilePath = UserPhotoManager.getSpaceBigPhotoPathfile(mCurrentAvatarFileId);
		mBigAvatarFile = new File(imageFilePath);
		try {
			mBigAvatarFile.createNewFile();
		} catch (IOException e) {
			Log.w(TAG, "create big avatar file error", e);
			// When the target cannot be created, no crop starts and the photo id is dropped.
			mCurrentAvatarFileId = null;
			return;
		}		
		intent.putExtra("output", Uri.fromFile(mBigAvatarFile));			
		startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
	}
	
    /**
     * Delete the original camera taked photo if possible 
     */
	private void deleteOriginalCameraFileIfPossible() {
		if (mCurrentCameraFile != null && mCurrentCameraFile.exists()) {
			mCurrentCameraFile.delete();
			mCurrentCameraFile = null;
		}
	}
	
	/**
	 * Makes the small thumbnail next to the cropped photo. Returns the current file id on success,
	 * or null when the id or file is missing, the file is empty, or thumbnailing fails.
	 */
	private String saveProfilePhoto(File bigAvatarFile) {

		String savedFileId = null;
        if (mCurrentAvatarFileId == null || bigAvatarFile == null) {
        	Log.v(TAG, "Null fileId or file to be save profile");
        	return savedFileId;
        }
        
		Log.v(TAG, "Try save user photo with big avatar - " + bigAvatarFile.getAbsolutePath());

		if(!bigAvatarFile.exists() || bigAvatarFile.length() == 0) {
			Log.e(TAG, "Unexpected: big avatar does not exist - " + bigAvatarFile.getAbsolutePath());
			return savedFileId;
		}
		
		String smallAvatar = UserPhotoManager.getAvatarPathfile(mCurrentAvatarFileId);
		try {
			ImageUtils.createThumbnailForFixedWidth(bigAvatarFile, smallAvatar, 74, 90);
		} catch (IOException e) {
			Log.e(TAG, "Create small avatar thumb error", e);
			return savedFileId;
		}	
		
		savedFileId = mCurrentAvatarFileId;
        
        return savedFileId;
	}
	
	/**
	 * Writes the bitmap as JPEG at the given quality. The finally block recycles the bitmap, so
	 * callers must not use it afterwards.
	 */
	private void saveBitmapToJpegFile(Bitmap bitmap, String filepath, int jpegQuality) throws IOException {
		BufferedOutputStream bos = null;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(filepath);
			bos = new BufferedOutputStream(fos);

			bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, bos);

		} finally {
			if (bitmap != null) {
				bitmap.recycle();
			}

			if (bos != null) {
				bos.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
	}
		
	/**
	 * Each result first closes the face panel. The photo flow then goes from camera or gallery, to
	 * crop, to thumbnail.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(mFaceHost.getVisibility() == View.VISIBLE) {
			mFaceHost.setVisibility(View.GONE);
			isFaceStatus = false;
			showFace.setBackgroundResource(R.drawable.switch_face_selector);
		}
		
		// A cancel at any step drops the pending photo id and leaves face mode.
		if ((requestCode == CAMERA_REQUEST_CODE || requestCode == PICKED_LOCATION_IMAGE || requestCode == PHOTO_PICKED_WITH_DATA) && resultCode == RESULT_CANCELED) {			
			//特殊处理异常退出：如果退出时ID存在，则删除ID
			mCurrentAvatarFileId = null;
			mFaceHost.setVisibility(View.GONE);
			isFaceStatus = false;
			if (isFaceStatus) 
				showFace.setBackgroundResource(R.drawable.switch_softboard_selector);
			else 
				showFace.setBackgroundResource(R.drawable.switch_face_selector);
		}
		
		// A camera result needs the saved temp path. Without it, nothing else happens.
		if (resultCode == RESULT_OK && requestCode == CAMERA_REQUEST_CODE) { 
			Common.hideKeyBoard(this.getApplicationContext());
			if (SU.isEmpty(cameraFilePath)) {				
				return;
			}			
			// On devices flagged by Config.isSonyErisson, the bitmap in the result extras is
			// written over the temp file at quality 80 before cropping.
			if(data != null && Config.isSonyErisson()){
				Bitmap bitmap = (Bitmap) data.getExtras().get("data");
				if (bitmap != null) {					
					try {
						saveBitmapToJpegFile(bitmap, cameraFilePath, 80);						
					} catch (Exception e) {
						Log.e(TAG, "拍照压缩图片出错!");
					}
				}
			}
			
			// The file is re-read from the static path. When it does not exist, the flow ends
			// without a crop.
			mCurrentCameraFile = new File(cameraFilePath);			
			if (mCurrentCameraFile != null) {
				if (!mCurrentCameraFile.exists()) {
					Log.e(TAG, "Unexpected: taked photo does not exist - " + mCurrentCameraFile.getAbsolutePath());
					return;
				}
				Log.v(TAG, "Got camera file - " + mCurrentCameraFile.getAbsolutePath());

				Uri cameraUri = Uri.fromFile(mCurrentCameraFile);
				if (cameraUri != null) {
					cropCameraImage(cameraUri);
				}
			}
		} else if (requestCode == PICKED_LOCATION_IMAGE && resultCode == RESULT_OK) {			
			
			// Photo from Gallery
			Uri galleryPhotoUri = data.getData();
			// A picked image goes straight to cropping by its content Uri.
			if (galleryPhotoUri != null) {
				//启动裁剪
				cropCameraImage(galleryPhotoUri);				
			}						
		} else if (resultCode == RESULT_OK && requestCode == PHOTO_PICKED_WITH_DATA) {
			// A missing or empty crop output drops the photo id. For an empty file, a low-space
			// toast is shown when Common.isAvaiableSpace(3) is false.
			if (mBigAvatarFile == null || !mBigAvatarFile.exists()) {
				Log.w(TAG, "Crop image returned NULL");
				mCurrentAvatarFileId = null;
				return;
			}			
			if (mBigAvatarFile.length() == 0) {
				if(!Common.isAvaiableSpace(3)){
					SU.showOwnToast(this, R.string.loading_fail_no_space);
				}
				Log.w(TAG, "Unexpected: crop rturned image length is 0");
				mCurrentAvatarFileId = null;
				return;
			}
			
			// Thumbnailing runs off the main thread. The camera temp file is deleted first, and on
			// success the Handler is asked to show the thumbnail.
			new Thread() {
				public void run() {					
					deleteOriginalCameraFileIfPossible();
					
					String oFileId = saveProfilePhoto(mBigAvatarFile);
					if(oFileId != null)
					{
						Log.v(TAG, "To be processed avatar fileId - " + oFileId);
						mHandler.sendEmptyMessage(REFRESH_SMALL_IMAGEVIEW);
					}
					mBigAvatarFile = null;
				}
			}.start();
		}
	}
	
	/**
	 * Created with the activity on the main thread, so the worker thread's refresh request updates
	 * smallImageView there.
	 */
	private final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
				case REFRESH_SMALL_IMAGEVIEW:
				{
					// Loads the thumbnail for the current file id. When it cannot be read, the
					// view stays as it was.
					String smallFilePath = UserPhotoManager.getAvatarPathfile(mCurrentAvatarFileId);
					Bitmap bitmap = Common.readBitmap(smallFilePath);
					if(bitmap == null)
					{			
						Log.e(TAG, "缩略图drawable为null");
					}
					else
					{
						smallImageView.setImageBitmap(bitmap);
						smallImageView.setVisibility(View.VISIBLE);
					}
					break;
				}
			}
		}
	};
	
	@Override
	protected void onDestroy()
	{
		// Clears the static face flag so a later instance starts in keyboard mode.
		isFaceStatus = false;
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}
	
	/**
	 * Keeps the keyboard and the face panel apart: the panel hides when the keyboard shows and
	 * returns when it hides, but only in face mode.
	 */
	public void onSoftKeyboardShown(boolean showState, int keyboardHeight) {
		bSoftKeyboardShow = showState;
		if (showState) {
			mFaceHost.setVisibility(View.GONE);
		} else {		
			if (isFaceStatus) {
				mFaceHost.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * 按键Back时，表情隐藏
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the face panel, then the keyboard. Only when neither is open does the
		// default handling run.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if (mFaceHost != null
					&& mFaceHost.getVisibility() == View.VISIBLE) {
				mFaceHost.setVisibility(View.GONE);
				isFaceStatus = false;
				return true;
			}
			if(bSoftKeyboardShow){
				Common.hideKeyBoard(mContext);
				return true;
			}
		}
			
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Grid adapter over face bitmaps. Each row view keeps its ImageView as the tag, so a recycled
	 * view only needs its bitmap swapped.
	 */
	public static class FaceSelectAdapter extends BaseAdapter
	{
		public FaceSelectAdapter(Context context, int resource, ArrayList<Bitmap> icons)
		{
			mResource = resource;
			this.mIcons = icons;
			mInflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount()
		{
			return mIcons.size();
		}

		public Bitmap getItem(int position)
		{
			return mIcons.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			ImageView face;
			if (convertView == null)
			{ // if it's not recycled, initialize some attributes
				// The row is not focusable, and its ImageView is stored as the view's tag for
				// reuse.
				convertView = mInflate.inflate(mResource, parent, false);
				convertView.setFocusable(false);
				face = (ImageView) convertView.findViewById( R.id.face_item );
				convertView.setTag(face);
			}
			else 
			{
				face = (ImageView) convertView.getTag();
			}
			face.setImageBitmap(getItem(position));
			return convertView;
		}

		int mResource;
		ArrayList<Bitmap> mIcons;
		LayoutInflater mInflate;
	}
	
}
