/*
 * Lets the user write a group greeting of up to 140 counted characters, mixing typed text, image
 * faces and text faces, then confirms the cost and submits it through the bound service. Each
 * image face is a one-character image span; its offset and face index are kept in two parallel
 * lists, and mPositionInfo is rebuilt from them as an @-joined index list. On send,
 * changeObj2FaceIndex swaps each span, in text order, for the next index. After the confirm dialog
 * and a local balance check, an order-number request goes out tied by an iq id to the stored
 * payload, and service replies or a scheduled timeout end the wait.
 */
package com.elvara.android.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvara.android.Global;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.components.DetectSoftKeyboard;
import com.elvara.android.components.EmotionParser;
import com.elvara.android.components.FaceSelectAdapterForText;
import com.elvara.android.helper.CustomizedAlertDialog;
import com.elvara.android.helper.LocationHelper;
import com.elvara.android.helper.RequestBuilder;
import com.elvara.android.helper.TextFaceParserCache;
import com.elvara.android.helper.WebHelper;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.location.GeoPoint;
import com.elvara.common.log.Log;
import com.elvara.common.utils.StringUtils;
import com.elvara.im.protocol.breq.GetOrderNoRequest;
import com.elvara.im.protocol.req.BusinessRequestCommand;
import com.elvara.im.protocol.req.RequestCommand;
import com.elvara.im.protocol.req.UserScoreRequestCommand;
import com.elvara.im.protocol.simpreq.GetScoreRequest;
import com.elvara.im.utils.ScheduledAction;

import java.util.ArrayList;

public class MakeSendGroupRegardsActivity extends BaseActivity implements DetectSoftKeyboard.Listener{

private static final String TAG = "MakeSendGroupRegardsActivity";
/**
 * Posted to mHandler when the local balance check fails. It must differ from ON_SEND_COMMENT_ERROR
 * (2), since both are handled by the same switch.
 */
private static final int SEND_FAIL_K_POINT_OR_COIN_NOT_ENOUGH = 101;

private Context mContext;
private ImageButton showFace;
private EditText editText;
private CharSequence currentInput = "";
/**
 * Used up by the face-counting loop in onTextChanged, so afterwards it holds only the text after
 * the last face span, not the whole input.
 */
private String currentInputStr = "";
private String mSendRegardsContent = "";
private View mFaceHost;
private ImageButton mFaceTab1;
private ImageButton mFaceTab2;
private ImageButton mFaceTab3;
private EmotionParser mEmotionParser;
/**
 * Holds the cursor offset only while a face click is being handled; reset to -1 afterwards.
 */
private int insertFacePosition = -1;
private GridView gridView1;
private GridView gridView2;
private int faceObjectNums = 0;
private int faceObjectIndex = -1;
/**
 * Characters still allowed: 140 minus the text length minus 3 per image face. A toast appears at 0
 * or below, but send is refused only when the value is negative.
 */
private int leftStr = 140;
private boolean isFaceStatus = false;
private boolean bSoftKeyboardShow = false;//判断软键盘是否现实
private boolean isLongPress = false; 
/**
 * True while a face click rebuilds the text. The onTextChanged calls this triggers must not shift
 * or drop tracked faces, because the click handler updates the lists itself.
 */
private boolean isAddingFace = false;//标记是否正在添加表情符号
private CustomizedAlertDialog mDefineAlertDialog;
private int mSendGroupLevel;
private int mSendGroupCount;
private int mSexValue;
private String mPositionInfo = ""; // 只有表情的index，eg 4@5@2
private String mSendUids = ""; // 发送信息的目标uid
private int mNeededMoney;
/**
 * Counts failure replies over the activity's life; the third failure closes the screen.
 */
private int mSendFailNum;

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.make_send_regards_layout);
	mContext = this;
	final LinearLayout allLayout = (LinearLayout)findViewById(R.id.all_view_layout);
	allLayout.setBackgroundDrawable(Common.setModeREPEAT(mContext,
			R.drawable.all_bg_repeat_icon,
	        1));
	parseReceiveData(getIntent());
	initViews();
}

/**
 * Missing extras fall back to level 0, count 10, sex 0 and cost 0. SEND_UIDS stays null when
 * absent.
 */
private void parseReceiveData(Intent intent) {
	mSendGroupLevel = intent.getIntExtra("LEVEL", 0);
	mSendGroupCount = intent.getIntExtra("COUNT", 10);
	mSexValue = intent.getIntExtra("SEX", 0);
	mSendUids = intent.getStringExtra("SEND_UIDS");
	mNeededMoney = intent.getIntExtra("NEEDEDMONEY", 0);
}

public void initViews() {
	final TextView titleView = (TextView)findViewById(R.id.view_title);
	titleView.setText(R.string.fill_regards);
	editText = (EditText) findViewById(R.id.desc_et);
	mEmotionParser = new EmotionParser(getApplicationContext());
	// Html.fromHtml renders an <img> tag as one object-replacement character, so this key matches
	// every image face span whatever its index.
	String key = Html.fromHtml("<img src=\"0\"/>",
			mEmotionParser.mImageFaceGetter, null).toString();
	final TextView textNum = (TextView)findViewById(R.id.text_num);
	editText.addTextChangedListener(new TextWatcher() {

		public void beforeTextChanged(CharSequence s, int start, int before,
				int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			Log.v(TAG, "star is: " + start + " before is: " + before
					+ " count is: " + count);
			// Deletions shift or drop tracked faces before the counter runs. Typed insertions shift
			// tracked faces here; face inserts update the lists themselves through
			// changeFaceSelected(true, ...).
			if (before > 0) {
				// Faces inside the deleted range are dropped and later faces move left before the
				// count below is taken.
				changeFaceSelected(false, start, before, 0, 0);
			}
			// Typed text pushes later faces right. During a face insert this is skipped so the
			// faces are not shifted twice.
			if (count > 0 && !isAddingFace) {
				shiftFacesForInsert(start, count);
			}
			 currentInputStr = s.toString();
			 currentInput = s;
			 // Counts face spans by finding the key, then cutting the string just after it. The
			 // loop stops when no key is left or the key is the last character. Example: "a☐b☐"
			 // finds two faces.
			 while (true) {
					faceObjectIndex = currentInputStr.indexOf(key);
					if (faceObjectIndex >= 0) {
						faceObjectNums++;
						if (faceObjectIndex + 1 < currentInputStr.length()) {
							currentInputStr = currentInputStr
									.substring(faceObjectIndex + 1);
						} else {
							break;
						}
					} else {
						break;
					}
				}
			 	// Each face counts as its one character plus 3. Example: "hi" plus two faces has
			 	// length 4, so 140 - 6 - 4 = 130.
			 	leftStr =140- faceObjectNums * 3 - currentInput.length();
			 	if(leftStr <= 0){
			 		SU.showOwnToast(mContext,R.string.input_length_error);
			 	}
			 	textNum.setText(leftStr+"");
			 	// Reset so the next text change counts from zero.
			 	faceObjectNums = 0;
				Log.v(TAG, "the currentInputStr is: " + currentInputStr +
							"mPositionInfo is: "+ mPositionInfo);
		}

		public void afterTextChanged(Editable s) {
		}
	});
	// On screens taller than 800 by mScreenHeight, the field is capped at five lines.
	if (mScreenHeight > 800) {
		editText.setMaxLines(5);
	}

	// Tapping the field closes an open face panel, unless the touch ends a long press that opened
	// the context menu. Returning false lets the EditText still handle the touch itself.
	editText.setOnTouchListener(new View.OnTouchListener() {
		
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				if (!isLongPress && mFaceHost.getVisibility() == View.VISIBLE) {
					mFaceHost.setVisibility(View.GONE);
					((ImageButton) findViewById(R.id.show_face)).setBackgroundResource(R.drawable.switch_face_selector);
					isFaceStatus = false;
				}
				isLongPress = false;
			}
			return false;
		}
	});
	editText.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
		
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			// Marks the long press so the ACTION_UP that follows leaves the face panel open.
			isLongPress = true;
		}
	});
	
    showFace = (ImageButton) findViewById(R.id.show_face);
	// isFaceStatus is still false on a fresh activity, so the face icon is what gets shown here.
	if(isFaceStatus){
		showFace.setBackgroundResource(R.drawable.switch_softboard_selector);
	}else{
		showFace.setBackgroundResource(R.drawable.switch_face_selector);
	}
	showFace.setOnClickListener(listener);
	
	DetectSoftKeyboard mainLayout = (DetectSoftKeyboard)findViewById(R.id.make_action_keyboard);
	// Keyboard show and hide events reach onSoftKeyboardShown, which hides or restores the face
	// panel.
	mainLayout.setListener(this);
	
	initTabContent();
	initTitleButton();
	initTabButton();
}

/*
 * 初始化表情包
 */
private void initTabContent() {
	    mFaceHost = findViewById(R.id.face_host);
	    // A stored panel height other than 200 replaces the layout height with that value minus 2.
	    if(KKPreferenceManager.getDefaultFaceLayoutHeight() != 200){
	    	android.widget.LinearLayout.LayoutParams linearParams =(android.widget.LinearLayout.LayoutParams)
	        mFaceHost.getLayoutParams(); //取控件当前的布局参数
	        linearParams.height = KKPreferenceManager.getDefaultFaceLayoutHeight() - 2;// 控件的高度
	        mFaceHost.setLayoutParams(linearParams);
	    }
		gridView1 = (GridView) findViewById(R.id.face_tab1_grid);
		gridView2 = (GridView) findViewById(R.id.face_tab2_grid);
}

/*
 * 初始化表情按钮
 */
private void initTabButton() {
	mFaceTab1 = (ImageButton) findViewById(R.id.face_tab1);
	mFaceTab1.setOnClickListener(listener);
	mFaceTab2 = (ImageButton) findViewById(R.id.face_tab2);
	mFaceTab2.setOnClickListener(listener);
	mFaceTab3 = (ImageButton) findViewById(R.id.face_tab3);
	mFaceTab3.setOnClickListener(listener);
}

// 初始化标题按钮
private void initTitleButton() {
	final LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
	final Button backButton = Common.getBackButNoClick(getApplicationContext());
	backButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			Common.hideKeyBoard(mContext);
			finish();
		}
	});
	final LinearLayout leftLayout = (LinearLayout) findViewById(R.id.add_leftView);
	leftLayout.addView(backButton, lParams);
	final Button sendButton = Common.getFunctionBut(getApplicationContext(),
			R.string.send_btn);
	sendButton.setOnClickListener(new View.OnClickListener() {
		
		public void onClick(View v) {
			// Empty input and a negative leftStr are refused with a toast. Otherwise the converted
			// text is kept in mSendRegardsContent for the confirm dialog's Yes path.
			final String inputStr = editText.getText().toString();
			if (TextUtils.isEmpty(inputStr)) {
				SU.showOwnToast(mContext,
						R.string.input_no_allow_null);
			} else {
				if (leftStr < 0) {
					SU.showOwnToast(getApplicationContext(),
							R.string.input_length_error);
				} else {
					mSendRegardsContent = changeObj2FaceIndex(
							Common.replaceOneLineFeed(editText.getText()
									.toString()), mPositionInfo);
					showComfirmSendGroupDialog();
					Common.hideKeyBoard(mContext);
				}
			}
		}
	});
	final LinearLayout rightLayout = (LinearLayout) findViewById(R.id.add_rightView);
	rightLayout.addView(sendButton, lParams);
}

/**
 * Returns "" for null or empty input, and the message unchanged when there is no position info.
 * Otherwise each face span is replaced, in order, by the next index, stopping when either runs
 * out. Example: "a☐b☐" with "4@5@" splits to ["4","5"] and gives "a4b5".
 */
private String changeObj2FaceIndex(String message, String positonInfo) {
	String result = message;
	if (message == null || message.length() < 1) {
		result = "";
		return result;
	}
	if (positonInfo == null || positonInfo.length() < 1) {
		return result;
	}
	String posStr = positonInfo;
	int nCount = 0;
	String[] position = posStr.split("@");
	// Input made only of separators, such as "@", splits to an empty array.
	if (position.length < 1) {
		return result;
	}
	Log.v(TAG, "the message content is: " + message);
	Log.v(TAG, "positionInfo: " + mPositionInfo + ", position.size: " + position.length);
	String key = Html.fromHtml("<img src=\"0\"/>", mEmotionParser.mImageFaceGetter,
			null).toString();
	while (message.indexOf(key) >= 0 && nCount < position.length) {
		message = message.replaceFirst(key,
				position[nCount]);
		nCount++;
	}
	Log.v(TAG, "message: " + message);
	return message;
}

/*
 * 插入表情包
 */
private void showFaceSelectDialog(final EditText editText) {
	// Rebuilds the bitmap list and adapter each time the first tab is shown, reading faces in the
	// order getFaceList returns.
	final ArrayList<Bitmap> icons = new ArrayList<Bitmap>();
	for (final String face : mEmotionParser.getFaceList()) {
		final Bitmap bitmap = mEmotionParser.getFaceImage(face);
		icons.add(bitmap);
	}
    gridView1.setAdapter(new MakeActionActivity.FaceSelectAdapter(this, R.layout.face_item, icons));
	gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The face goes in at the cursor. In mid-text the field is rebuilt as prefix, face,
			// suffix and the cursor is placed one past the face, because a span is one character.
			insertFacePosition = editText.getSelectionStart();
			final CharSequence oriStr = editText.getText();
			final int oriLength = oriStr.length();
			final CharSequence replaceStr = Html.fromHtml("<img src=\""
					+ mEmotionParser.getFaceIndex(position) + "\"/>",
					mEmotionParser.mImageFaceGetter, null);
			// Set before the edits so the deletion from setText(null) and the appends are not
			// treated as user edits by onTextChanged.
			isAddingFace = true;
			if (insertFacePosition < editText.getText().length()) {
				final CharSequence oriStrTemp = oriStr.subSequence(0, oriLength);
				// 分割光标前的字符串
				final CharSequence strPre = oriStrTemp.subSequence(0,
						insertFacePosition);
				// 分割游标后的字符串
				final CharSequence strSub = oriStrTemp.subSequence(
						insertFacePosition, oriLength);
				editText.setText(null);
				editText.append(strPre);
				editText.append(replaceStr);
				editText.append(strSub);
				editText.setSelection(insertFacePosition + 1);
			} else {
				editText.append(replaceStr);
				editText.setSelection(oriLength + 1);
			}
			isAddingFace = false;
			
			// Shifts faces at or after the insert point by one and adds the new face's offset and
			// index in position order.
			changeFaceSelected(true, insertFacePosition, 1, position,
					1);
			mPositionInfo += mEmotionParser.getFaceIndex(position)
					+ "@";
			insertFacePosition = -1;
		}
	});
}

/*
 * 插入表情包
 */
private void showFaceContentForTab2(final EditText editText) {
	gridView2.setAdapter(new FaceSelectAdapterForText(this,
			R.layout.face_tab3_content_item, TextFaceParserCache.mFaceList));
	gridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			insertFacePosition = editText.getSelectionStart();
			final CharSequence oriStr = editText.getText();
			final int oriLength = oriStr.length();
			// Text faces are plain strings plus a trailing space. They are not tracked as faces;
			// they only push tracked image faces right by their length.
			final CharSequence replaceStr = String.valueOf((String) TextFaceParserCache.mFaceList.get(
					position)) + " ";
			isAddingFace = true;
			if (insertFacePosition < editText.getText().length()) {
				final CharSequence oriStrTemp = oriStr.subSequence(0, oriLength);
				// 分割光标前的字符串
				final CharSequence strPre = oriStrTemp.subSequence(0,
						insertFacePosition);
				// 分割游标后的字符串
				final CharSequence strSub = oriStrTemp.subSequence(
						insertFacePosition, oriLength);
				editText.setText(null);
				editText.append(strPre);
				editText.append(replaceStr);
				editText.append(strSub);
				editText.setSelection(insertFacePosition + replaceStr.length());
			} else {
				editText.append(replaceStr);
				editText.setSelection(replaceStr.length() + oriLength);
			}
			isAddingFace = false;
			// Done after isAddingFace is cleared, because onTextChanged skipped the shift during
			// the rebuild.
			shiftFacesForInsert(insertFacePosition, replaceStr.length());
			
			insertFacePosition = -1;
		}
	});
}

/**
 * Keeps the stored face positions and face indexes in order
 * when faces are added or text is deleted.
 * @param isAdd       add or delete
 * @param changePosition  The position of charactor changed
 * @param changeCount	  The count of charactor add or delete 
 * @param faceIndex		  when adding, it's face index, otherwise 0
 * @param faceType		  when adding, it's face type (1 default, 2 emoji), otherwise 0 
 */
private void changeFaceSelected(boolean isAdd, int changePosition,
		int changeCount, int faceIndex, int faceType) {
	// Deletions caused by a face insert rebuilding the text are ignored so the tracked faces
	// survive the setText(null).
	if (!isAdd && isAddingFace) {
		return;
	}
	boolean isChangeFace = false;
	int facePosition;
	int length = mFaceSelectPosition.size();
	if (isAdd) { // 输入表情点击事件每次只能插入一个
		isChangeFace = true;
		boolean haveInsert = false;
		// Faces at or after the insert point are shifted first. The new entry then goes before the
		// first face now past it, which keeps the list ascending. The extra i++ skips the entry
		// that was just moved up.
		for (int i = 0; i < length; i++) {
			if (mFaceSelectPosition.get(i) >= changePosition) {
				mFaceSelectPosition.set(i, mFaceSelectPosition.get(i)
						+ changeCount);
			}
			if (!haveInsert && changePosition < mFaceSelectPosition.get(i)) {
				haveInsert = true;
				mFaceSelectPosition.add(i, changePosition);
				if (faceType == 1) {
					mFaceSelectInfo.add(i, mEmotionParser.getFaceIndex(faceIndex));
				} else if (faceType == 2) {
					mFaceSelectInfo.add(i, mEmotionParser.getEmojiIndex(faceIndex));
				}
				length++;
				i++;
			}
		}
		if (!haveInsert) {
			mFaceSelectPosition.add(changePosition);
			if (faceType == 1) {
				mFaceSelectInfo.add(mEmotionParser.getFaceIndex(faceIndex));
			} else if (faceType == 2) {
				mFaceSelectInfo.add(mEmotionParser.getEmojiIndex(faceIndex));
			}
		}
	} else { //删除时需要注意remove后角标的变化和mPositionInfo的更新
		// Faces inside [changePosition, changePosition + changeCount) are removed, and later ones
		// move left by changeCount. Example: faces at 2 and 7, deleting 2 characters from 1,
		// removes the face at 2 and moves 7 to 5.
		for (int i = 0; i < length; i++) {
			facePosition = mFaceSelectPosition.get(i);
			Log.v(TAG, "the facePosition is: " + facePosition + "changePosition is: " + changePosition);
			if (facePosition == changePosition
					|| (facePosition > changePosition && facePosition < changePosition
							+ changeCount)) {
				mFaceSelectPosition.remove(i);
				mFaceSelectInfo.remove(i);
				i--;
				length--;
				isChangeFace = true;
			} else if (facePosition >= changePosition + changeCount) {
				mFaceSelectPosition.set(i, facePosition - changeCount);
			}
		}
		Log.v(TAG,"the mPositionInfo is: " + mPositionInfo);
	}

	// Rebuilt only when a face was added or removed. A pure shift keeps the order of indexes, so
	// the string would not change.
	if (isChangeFace) {
		mPositionInfo = "";
		for (int i = 0; i < length; i++) {
			mPositionInfo += mFaceSelectInfo.get(i) + "@"; // 区分分隔符
		}
	}
}

/**
 * Faces at or after the insertion point move right. Example: a face at 5 with 3 characters
 * inserted at 5 moves to 8.
 */
private void shiftFacesForInsert(int insertPosition, int insertCount) {
	for (int i = 0; i < mFaceSelectPosition.size(); i++) {
		if (mFaceSelectPosition.get(i) >= insertPosition) {
			mFaceSelectPosition.set(i, mFaceSelectPosition.get(i) + insertCount);
		}
	}
}

/**
 * 表情选择按钮点击事件
 */
private final View.OnClickListener listener = new View.OnClickListener() {
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.show_face:
			// Opening the panel hides the keyboard, applies the stored height, shows the
			// image-face tab and fills its grid. Closing only brings up the keyboard, whose show
			// event then hides the panel in onSoftKeyboardShown.
			if (!isFaceStatus) {
				showFace.setBackgroundResource(R.drawable.switch_softboard_selector);
				if(bSoftKeyboardShow){
        			Common.hideKeyBoard(mContext);
        		}
				if(KKPreferenceManager.getDefaultFaceLayoutHeight() != 200){
			    	android.widget.LinearLayout.LayoutParams linearParams =(android.widget.LinearLayout.LayoutParams)
			        mFaceHost.getLayoutParams(); //取控件当前的布局参数
			        linearParams.height = KKPreferenceManager.getDefaultFaceLayoutHeight() - 2;// 控件的高度
			        mFaceHost.setLayoutParams(linearParams);
			    }
				mFaceHost.setVisibility(View.VISIBLE);
				mFaceTab1.setEnabled(false);
				gridView1.setVisibility(View.VISIBLE);
				mFaceTab2.setEnabled(true);
				gridView2.setVisibility(View.GONE);
				showFaceSelectDialog(editText);
				isFaceStatus = true; // 标识此时表情框已经被打开
			} else {
				showFace.setBackgroundResource(R.drawable.switch_face_selector);
				Common.popSoftInput(mContext);
				isFaceStatus = false; // 标识此时表情框已经被关闭
			}
			break;
		case R.id.face_tab1:
			mFaceHost.setVisibility(View.VISIBLE);
			mFaceTab1.setEnabled(false);
			gridView1.setVisibility(View.VISIBLE);
			mFaceTab2.setEnabled(true);
			gridView2.setVisibility(View.GONE);
			showFaceSelectDialog(editText);
			break;
		case R.id.face_tab2:
			mFaceTab1.setEnabled(true);
			gridView1.setVisibility(View.GONE);
			mFaceTab2.setEnabled(false);
			gridView2.setVisibility(View.VISIBLE);
			showFaceContentForTab2(editText);
			break;
		// The third tab button works as a backspace.
		case R.id.face_tab3:
			deleteText(editText);
			break;
		}
	}
};

/**
 * Removes the one character before the cursor and does nothing at offset 0. The deletion goes
 * through onTextChanged, so a removed face span is also dropped from tracking.
 */
private void deleteText(final EditText editText) {
	int length = editText.getText().length();
	int selectPosition = editText.getSelectionStart();
	int end = selectPosition;
	int start = selectPosition;
	if (length > 0 && selectPosition > 0) {
		if (!StringUtils.isEmpty(editText.getText().toString())) {
			// 非空时才可以删除
			end = getEditTextCursorIndex(editText);
			start = end - 1;
			editText.getText().delete(start, end);
		}
	}
}

private int getEditTextCursorIndex(EditText mEditText) {
	return mEditText.getSelectionStart();
}

/**
 * Replaces any open dialog. Yes runs the balance check, and No only closes the dialog.
 */
private void showComfirmSendGroupDialog(){
	if (null != mDefineAlertDialog) {
		mDefineAlertDialog.dismiss();
	}
	String sureNeedSendMsg = getString(R.string.warm_alert_info);;
	String comfirmSendMsg = getString(R.string.mass_send_comfirm, mNeededMoney);
	mDefineAlertDialog = new CustomizedAlertDialog(mContext, R.drawable.define_dialog_info_icon,
			sureNeedSendMsg, comfirmSendMsg,
			new CustomizedAlertDialog.OnClickYesListener() {
				public void onClickYes() {
					checkKKMoneyEnough();
				}
			}, new CustomizedAlertDialog.OnClickNoListener() {
				public void onClickNo() {
				}
			});
	if (null != mDefineAlertDialog) {
		showAndManageDialog(mDefineAlertDialog);
	}
}

/**
 * Yes opens the recharge web page, and No only closes the dialog.
 */
private void showNoEnoughAlertDialog(){
	if (null != mDefineAlertDialog) {
		mDefineAlertDialog.dismiss();
	}
	String sureNeedSendMsg = getString(R.string.warm_alert_info);;
	String comfirmSendMsg = getString(R.string.not_enough_money_go_recharge);
	mDefineAlertDialog = new CustomizedAlertDialog(mContext, R.drawable.define_dialog_info_icon,
			sureNeedSendMsg, comfirmSendMsg,
			new CustomizedAlertDialog.OnClickYesListener() {
				public void onClickYes() {
					// open the recharge web app
					WebHelper.startWebAppWithPath(mContext, 110, false, 
					getString(R.string.webapp_kmoney_name), 
					"/kmoney.html");
				}
			}, new CustomizedAlertDialog.OnClickNoListener() {
				public void onClickNo() {
				}
			});
	if (null != mDefineAlertDialog) {
		showAndManageDialog(mDefineAlertDialog);
	}
}

/**
 * Points alone may cover the cost; otherwise coins are converted at the KB rate and added.
 * Example: cost 100, points 40, 3 coins at rate 20 gives 60 + 40 = 100, so the greeting is sent.
 */
private void checkKKMoneyEnough(){
	final int local_kcoin = Global.getMyKKMoney();
	final int local_kpoint = Global.getMyKKKd();
	if (local_kpoint >= mNeededMoney) {
		sendGroupRequest(mSendRegardsContent);
	} else {
		if (Global.getKBRate() * local_kcoin + local_kpoint >= mNeededMoney) {
			sendGroupRequest(mSendRegardsContent);
		} else {
			// Posted through the handler rather than shown directly; the handler then opens the
			// recharge dialog.
			mHandler.sendEmptyMessage(SEND_FAIL_K_POINT_OR_COIN_NOT_ENOUGH);
		}
	}
}

/**
 * Asks the service for the user's own score. It runs each time the service connects.
 */
private void sendGetKBRequest() {
	int uid = Global.getCommonUid();
	int[] uids = {uid};
	GetScoreRequest getScoreRequest = new GetScoreRequest(uids);
	UserScoreRequestCommand userScoreRequestCommand = new UserScoreRequestCommand(getScoreRequest);
	sendMessage2Service(1110,
			3,
			userScoreRequestCommand);
}

/**
 * 发送群发请求
 */
private void sendGroupRequest(String regardsContent) {
	final GeoPoint geoPoint = KKPreferenceManager.getAroundCurrentGeo();
	final double[] location;
	// Without a stored location, 0.0 is sent for both coordinates.
	if (geoPoint == null) {
		location = new double[]{0.0, 0.0};
	} else {
		location = LocationHelper.getLatAndLngByGeo(geoPoint);
	}
	
	// The payload stored by putIqCommand under this iq id is linked to the order request through
	// mIqId.
	final int iqid = Global.getNextIqId();
	String[] getOrderData = new String[]{
			String.valueOf(5),
			RequestBuilder.buildSendGroupMsgReqStr(Global.getCommonUid(), 
					location[1], location[0],
					mSexValue,
					mSendGroupCount,
					regardsContent,
					mSendGroupLevel,
					mSendUids)
	};
	putIqCommand(iqid, getOrderData);
	final int payType = 2;
	String reqStr = RequestBuilder.buildGetOrderNoReqStr(Global.getCommonUid(),
			5,
			0,
			mSendGroupCount,
			payType);
	GetOrderNoRequest getOrderNoRequest = new GetOrderNoRequest(reqStr);
	final BusinessRequestCommand businessRequestCommand = new BusinessRequestCommand(10,getOrderNoRequest);
	businessRequestCommand.mIqId = iqid;
	// Nothing is sent while another command is still awaiting its response.
	if (!isWaitingCommandResponse()) {
		showProgressDialog(mContext, 0,
				new DialogInterface.OnCancelListener() {
		
			// Cancelling the progress dialog cancels the command and resets the waiting state.
			public void onCancel(DialogInterface dialog) {
				cancelRequestCommand(businessRequestCommand);
				isCommandResponseDelayedAndMakeDefaultStatus();
			}
		}, true);
		scheduleCommandResponse(0, new ScheduledAction() {
			
			// When the scheduled action runs, the command is handed to mHandler as a timeout
			// error.
			public void run() {
						if (mHandler != null) {
							mHandler.sendMessage(mHandler.obtainMessage(
									MakeSendGroupRegardsActivity.ON_SEND_COMMENT_ERROR,
									businessRequestCommand));
						}
					}
			});
		sendMessage2Service(1110,
		3,
		businessRequestCommand);
	}
}

/**
 * Parallel to mFaceSelectPosition: entry i is the index of the face at offset i of that list, both
 * in ascending offset order.
 */
private final ArrayList<String> mFaceSelectInfo = new ArrayList<String>(); // 表情对象的存储标识
private final ArrayList<Integer> mFaceSelectPosition = new ArrayList<Integer>(); // 表情对象的存储索引

@Override
public void onSoftKeyboardShown(boolean isShowing, int softKeyboardHeight) {
	bSoftKeyboardShow = isShowing;
	if (isShowing) {
		mFaceHost.setVisibility(View.GONE);
	} else {
		if(isFaceStatus) {
			mFaceHost.setVisibility(View.VISIBLE);
		}
	}
}

@Override
protected void handleServiceMessage(int msgArg1, Object msg) {
	super.handleServiceMessage(msgArg1, msg);
	// Each reply is acted on only when isCommandResponseDelayedAndMakeDefaultStatus() returns
	// false.
	switch (msgArg1) {
	// On success the input and face state are cleared, RESULT_OK is set and the screen closes.
	case 1219: // mass send succeeded
		if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
			dismissDialog(mProgressDialog);
			currentInput = "";
			mPositionInfo = "";
			editText.setText("");
			mSendRegardsContent = "";
			SU.showOwnToast(mContext,R.string.send_success);
			setResult(RESULT_OK);
			finish();
		} 
		break;
	case 1220: // mass send failed
		// Counted even for late replies. The first two failures only toast; the third sets
		// RESULT_CANCELED and closes the screen.
		mSendFailNum++;
		if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
			dismissDialog(mProgressDialog);
			SU.showOwnToast(mContext,R.string.send_failue_alert);
			if (mSendFailNum > 2) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}
		break;
	case 1269: // balance not enough
		if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
			dismissDialog(mProgressDialog);
			SU.showOwnToast(mContext,R.string.blance_not_enough);
		}
		break;
	case 1270: // invalid order
		if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
			dismissDialog(mProgressDialog);
			SU.showOwnToast(mContext,R.string.invalid_orders);
		}
		break;
	default:;
	}
	
}

@Override
protected void onResume() {
	super.onResume();
	// The service is bound on every resume, and onServiceConnectedCallback then refreshes the
	// balance.
	startBindService();
}

@Override
protected void onServiceConnectedCallback() {
	super.onServiceConnectedCallback();
	sendGetKBRequest();
}

@Override
protected void onDestroy() {
    isFaceStatus = false;
    mSendFailNum = 0;
    mSendRegardsContent = "";
    super.onDestroy();
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Back first closes the face panel, then the keyboard, and only then falls through to the
	// default handling.
	if (keyCode == KeyEvent.KEYCODE_BACK) {
		if (mFaceHost != null && mFaceHost.getVisibility() == View.VISIBLE) {
			mFaceHost.setVisibility(View.GONE);
			isFaceStatus = false;
			return true;
		} else if (bSoftKeyboardShow) {
			Common.hideKeyBoard(mContext);
			return true;
		}
	}
	return super.onKeyDown(keyCode, event);
}

private static final int ON_SEND_COMMENT_ERROR = 2;
private final Handler mHandler = new Handler() {
    @Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// Timeout path: dismisses progress, cancels the pending command if one was passed, and
		// shows a timeout toast.
		case ON_SEND_COMMENT_ERROR:
			Log.v(TAG, "send comment error");
			dismissDialog(mProgressDialog);
			Object obj = msg.obj;
			if (null != obj && obj instanceof RequestCommand) {
				RequestCommand requestCommand  = (RequestCommand) obj;
				cancelRequestCommand(requestCommand);
			}
			SU.showOwnToast(getApplicationContext(), R.string.request_timeout);
			break;
	     case SEND_FAIL_K_POINT_OR_COIN_NOT_ENOUGH:
	    	 showNoEnoughAlertDialog();
		     break;
		default:;
		}	
	}
};

}
