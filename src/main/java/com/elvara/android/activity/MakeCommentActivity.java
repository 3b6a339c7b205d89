/*
 * Lets the user write a comment, or a reply when the passed Comment has level 2, with a panel of
 * faces and emoji that are inserted as image spans. Each inserted face takes one character in the
 * text. mFaceSelectPosition and mFaceSelectInfo keep each face's offset and code, and
 * mPositionInfo holds those codes joined by '@'. The TextWatcher and changeFaceSelected keep this
 * bookkeeping in step with edits. On send, changeObj2FaceIndex swaps each placeholder, left to
 * right, for the next code. sendPostCommentRequest then sends the request through the service
 * helpers of BaseActivity, and the result comes back through handleServiceMessage or the timeout
 * message handled by mHandler.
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

import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.components.DetectSoftKeyboard;
import com.elvara.android.components.EmotionParser;
import com.elvara.android.data.Comment;
import com.elvara.android.data.Profile;
import com.elvara.android.helper.RequestBuilder;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.common.utils.StringUtils;
import com.elvara.im.protocol.req.RequestCommand;
import com.elvara.im.utils.ScheduledAction;

import java.util.ArrayList;

public class MakeCommentActivity extends BaseActivity implements
		com.elvara.android.components.DetectSoftKeyboard.Listener {
	private static final String TAG = "MakeCommentActivity";

	/**
	 * Comment passed in the "commentData" extra; supplies the level, the source ids and the uids
	 * used when building the request.
	 */
	private Comment mComment;

	private EditText editText;

	/**
	 * Last full text seen by the TextWatcher; its length feeds the remaining-character count.
	 */
	private CharSequence currentInput = "";
	private String currentInputStr = "";

	private ImageButton showFace;
	/**
	 * Cursor offset where a face is being inserted; set only during a grid click and reset to -1
	 * afterwards.
	 */
	private int insertFacePosition = -1;
	private int faceObjectNums = 0;
	private int faceObjectIndex = -1;
	/**
	 * Remaining character budget shown in text_num. Each face counts as 4, its placeholder
	 * character plus 3, so "hi" with two faces leaves 140 - 2*3 - 4 = 130.
	 */
	private int leftStr = 140;
	/**
	 * True while the face panel, not the soft keyboard, is the chosen input mode; the show_face
	 * toggle, the touch listener and the back key switch it.
	 */
	private boolean isFaceStatus = false;
	private boolean bSoftKeyboardShow = false;
	/**
	 * Set when the context menu opens, so the ACTION_UP that ends a long press does not close the
	 * face panel.
	 */
	private boolean isLongPress = false;
	/**
	 * Raised while a face insertion rebuilds the text, so onTextChanged skips its position
	 * bookkeeping for those intermediate edits.
	 */
	private boolean isAddingFace = false;
	/**
	 * Face codes in text order, each followed by '@'; changeObj2FaceIndex splits it to fill the
	 * placeholders.
	 */
	private String mPositionInfo = "";
	/**
	 * Parallel lists: entry i of mFaceSelectInfo is the code of the face at character offset entry
	 * i of mFaceSelectPosition, kept in ascending offset order.
	 */
	private final ArrayList<String> mFaceSelectInfo = new ArrayList<String>();
	private final ArrayList<Integer> mFaceSelectPosition = new ArrayList<Integer>();

	private EmotionParser mEmotionParser;

	private Context mContext;

	private Profile mMyProfile;

	private int myUid;

	private Button mSendBut;

	/**
	 * Count of failure responses; the screen closes after the third.
	 */
	private int mSendFailNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.make_comment_layout);

		LinearLayout allViewLayout = (LinearLayout) findViewById(R.id.all_view_layout);

		allViewLayout.setBackgroundDrawable(Common.setModeREPEAT(this,
				R.drawable.all_bg_repeat_icon, 1));

		mContext = this;
		
		mMyProfile = Profile.getMyProfile(getContentResolver());

		myUid = mMyProfile.uid;

		parseReceiveData(getIntent());

		initViews();
	}

	/**
	 * Reads the Comment from the launching intent and finishes the activity when the extra is
	 * missing.
	 */
	private void parseReceiveData(Intent intent) {
		final Intent oldIntent = intent;
		mComment = (Comment) oldIntent
				.getSerializableExtra("commentData");
		if (mComment == null) {
			finish();
		}
	}

	public void initViews() {
		editText = (EditText) findViewById(R.id.desc_et);
		mEmotionParser = new EmotionParser(getApplicationContext());
		// Level 2 means a reply, which changes the title and hint.
		if (mComment.level == 2) {
			((TextView) findViewById(R.id.view_title))
					.setText(R.string.reply);
			editText.setHint(R.string.comment_content);
		} else {
			((TextView) findViewById(R.id.view_title))
					.setText(R.string.comment_post);
			editText.setHint(R.string.send_comment);
		}
		// Html.fromHtml renders an img tag as a single object-replacement character, so key is the
		// one-character placeholder that every inserted face or emoji leaves in the plain text.
		final String key = Html.fromHtml("<img src=\"" + 0 + "\"/>",
				mEmotionParser.mImageFaceGetter, null).toString();
		final TextView textNum = (TextView) findViewById(R.id.text_num);
		// Existing reply content is put into the editor with its faces already rendered; the two
		// lists returned by checkReplaceFace2 seed the face bookkeeping.
		if (!SU.isEmpty(mComment.replyContent)) {
			final Object[] faceData = mEmotionParser.checkReplaceFace2(
					editText, mComment.replyContent);
			if (faceData != null && faceData.length == 2) {
				mFaceSelectInfo.addAll((ArrayList<String>) faceData[0]);
				mFaceSelectPosition
						.addAll((ArrayList<Integer>) faceData[1]);
				
				initFaceSelectInfo();
			}
			editText.setSelection(0);
		}
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Log.v(TAG, "star is: " + start + " before is: " + before
						+ " count is: " + count);
				// A deletion (before > 0) drops the face records inside the removed range and
				// shifts later offsets back.
				if (before > 0) {
					changeFaceSelected(false, start, before, 0, 0);
				}
				// Plain typed text pushes every face at or after the insertion point forward by
				// count. Face insertions skip this because changeFaceSelected(true, ...) does the
				// shifting once the insertion is done.
				if (count > 0 && !isAddingFace) {
					for (int i = 0; i < mFaceSelectPosition.size(); i++) {
						if (mFaceSelectPosition.get(i) >= start) {
							mFaceSelectPosition.set(i, mFaceSelectPosition.get(i) + count);
						}
					}
				}
				currentInputStr = s.toString();

				currentInput = s;
				// Counts placeholder characters by searching, then cutting the string just past
				// each hit. Example: "a?b?" with ? as the placeholder finds index 1, searches
				// "b?", finds index 1 again, and the next hit is the last character, so the count
				// is 2.
				while (true) {
					faceObjectIndex = currentInputStr.indexOf(key);
					if (faceObjectIndex < 0) {
						break;
					}
					faceObjectNums++;
					if (faceObjectIndex + 1 >= currentInputStr.length()) {
						break;
					}
					currentInputStr = currentInputStr
							.substring(faceObjectIndex + 1);
				}
				// A value of 0 already triggers the warning, but the send button only refuses
				// values below 0.
				leftStr = 140 - faceObjectNums * 3 - currentInput.length();
				if (leftStr <= 0) {
					SU.showOwnToast(mContext,
							R.string.input_length_error);
				}
				textNum.setText(leftStr + "");
				// Reset so the next text change counts from zero.
				faceObjectNums = 0;

				Log.v(TAG, "the currentInputStr is: " + currentInputStr + "mPositionInfo is: " + mPositionInfo);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		if (mScreenHeight > 800)
			editText.setMaxLines(5);
		// Returns false so the EditText still gets the touch. A tap in the text closes an open
		// face panel unless the touch ended a long press.
		editText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					if (!isLongPress
							&& mFaceHost.getVisibility() == View.VISIBLE) {
						mFaceHost.setVisibility(View.GONE);
						((ImageButton) findViewById(R.id.show_face))
								.setBackgroundResource(R.drawable.switch_face_selector);
						isFaceStatus = false;
					}
					isLongPress = false;
				}
				return false;
			}
		});
		editText.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				isLongPress = true;
			}
		});
		showFace = (ImageButton) findViewById(R.id.show_face);
		if (isFaceStatus) {
			showFace.setBackgroundResource(R.drawable.switch_softboard_selector);
		} else {
			showFace.setBackgroundResource(R.drawable.switch_face_selector);
		}
		showFace.setOnClickListener(listener);
		DetectSoftKeyboard mainLayout = (DetectSoftKeyboard) findViewById(R.id.make_comment_keyboard);
		mainLayout.setListener(this);

		initTabContent();
		initTitleButton();
		initTabButton();
	}

	private View mFaceHost;
	private GridView gridView1;
	private GridView gridView2;

	private ImageButton mFaceTab1, mFaceTab2, mFaceTab3;

	/**
	 * Looks up the face panel and its two grids. When the stored face-layout height is not 200,
	 * the panel height becomes that value minus 2.
	 */
	private void initTabContent() {
		mFaceHost = (View) findViewById(R.id.face_host);
		if (KKPreferenceManager.getDefaultFaceLayoutHeight() != 200) {
			LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) mFaceHost
					.getLayoutParams();
			linearParams.height = KKPreferenceManager.getDefaultFaceLayoutHeight() - 2;
			mFaceHost.setLayoutParams(linearParams);
		}
		gridView1 = (GridView) findViewById(R.id.face_tab1_grid);
		gridView2 = (GridView) findViewById(R.id.face_tab2_grid);
	}

	private void initTabButton() {
		mFaceTab1 = (ImageButton) findViewById(R.id.face_tab1);
		mFaceTab1.setOnClickListener(listener);
		mFaceTab2 = (ImageButton) findViewById(R.id.face_tab2);
		mFaceTab2.setOnClickListener(listener);
		mFaceTab3 = (ImageButton) findViewById(R.id.face_tab3);
		mFaceTab3.setOnClickListener(listener);
	}

	/**
	 * Shared click handler. The two face tabs switch grids and disable the active tab's button;
	 * the third tab deletes one character; show_face toggles between the face panel and the soft
	 * keyboard.
	 */
	private final android.view.View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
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
				showEmojiSelectDialog(editText);
				break;
			case R.id.face_tab3:
				deleteText(editText);
				break;
			// Going to faces hides an open keyboard first and re-applies the stored panel height.
			// Going back raises the soft keyboard, and the panel is then hidden by
			// onSoftKeyboardShown.
			case R.id.show_face:
				if (!isFaceStatus) {
					showFace.setBackgroundResource(R.drawable.switch_softboard_selector);
					if (bSoftKeyboardShow) {
						Common.hideKeyBoard(mContext);
					}
					if (KKPreferenceManager.getDefaultFaceLayoutHeight() != 200) {
						LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) mFaceHost
								.getLayoutParams();
						linearParams.height = KKPreferenceManager.getDefaultFaceLayoutHeight() - 2;
						mFaceHost.setLayoutParams(linearParams);
					}
					mFaceHost.setVisibility(View.VISIBLE);
					mFaceTab1.setEnabled(false);
					gridView1.setVisibility(View.VISIBLE);
					mFaceTab2.setEnabled(true);
					gridView2.setVisibility(View.GONE);
					showFaceSelectDialog(editText);
					isFaceStatus = true;
				} else {
					showFace.setBackgroundResource(R.drawable.switch_face_selector);
					Common.popSoftInput(MakeCommentActivity.this);
					isFaceStatus = false;
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Adds the back and send buttons to the title bar. Back hides the keyboard and finishes.
	 */
	private void initTitleButton() {
		final LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		final Button backButton = Common.getBackButNoClick(getApplicationContext());
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Common.hideKeyBoard(MakeCommentActivity.this);
				finish();
			}
		});
		((LinearLayout) findViewById(R.id.add_leftView)).addView(backButton,
				lParams);
		final Button sendButton = Common.getFunctionBut(
				getApplicationContext(), R.string.send_btn);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Kept so that the cancel, timeout and failure paths can make the button clickable
				// again.
				mSendBut = sendButton;
				if (TextUtils.isEmpty(editText.getText().toString())) {
					SU.showOwnToast(mContext,
							R.string.input_no_allow_null);
				} else {
					 if (leftStr < 0) {
						SU.showOwnToast(getApplicationContext(),
								R.string.input_length_error);
					} else {
						// Disabled until a response, a timeout or a cancel re-enables it, so a
						// comment is not sent twice.
						sendButton.setClickable(false);
						sendPostCommentRequest(changeObj2FaceIndex(
								Common.replaceOneLineFeed(editText.getText()
										.toString()), mPositionInfo));
						Common.hideKeyBoard(MakeCommentActivity.this);
					}
				}
			}
		});
		((LinearLayout) findViewById(R.id.add_rightView)).addView(sendButton,
				lParams);
	}

	/**
	 * Returns "" for empty input, or the message unchanged when there is no position info.
	 * Otherwise it replaces placeholders in order with the '@'-separated codes. Example: "a?b?"
	 * with "f1@f2@" gives "af1bf2". String.split drops the trailing empty entry, and any
	 * placeholders left after the codes run out stay in place.
	 */
	private String changeObj2FaceIndex(String message, String positonInfo) {
		if (null == message || message.length() < 1) {
			return "";
		}

		if (null == positonInfo || positonInfo.length() < 1) {
			return message;
		}
		String[] position = positonInfo.split("@");
		if (position.length < 1) {
			return message;
		}
		Log.v(TAG, "the message content is: " + message);
		Log.v(TAG, "positionInfo: " + mPositionInfo
				+ ", position.size: " + position.length);
		final String key = Html.fromHtml("<img src=\"" + 0 + "\"/>",
				mEmotionParser.mImageFaceGetter, null).toString();
		int nCount = 0;
		while (true) {
			if (message.indexOf(key) < 0 || nCount >= position.length) {
				break;
			}
			message = message.replaceFirst(key, position[nCount++]);
		}

		Log.v(TAG, "message: " + message);
		return message;
	}

	/**
	 * Fills the face grid with bitmaps of every face and installs the click handler that inserts
	 * the chosen face at the cursor.
	 */
	private void showFaceSelectDialog(final EditText editText) {
		final ArrayList<Bitmap> icons = new ArrayList<Bitmap>();
		for (final String face : mEmotionParser.getFaceList()) {
			icons.add(mEmotionParser.getFaceImage(face));
		}
		gridView1.setAdapter(new MakeActionActivity.FaceSelectAdapter(this,
				R.layout.face_item, icons));
		gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				insertFacePosition = editText.getSelectionStart();
				final int length = editText.getText().length();
				final CharSequence cs1 = Html.fromHtml(
						"<img src=\"" + mEmotionParser.getFaceIndex(position)
								+ "\"/>", mEmotionParser.mImageFaceGetter, null);
				isAddingFace = true;
				// Inserting mid-text rebuilds the content as prefix + face + suffix and puts the
				// cursor after the face; at the end the face is simply appended.
				if (insertFacePosition < editText.getText().length()) {
					final CharSequence cs = editText.getText().subSequence(0,
							length);
					final CharSequence cs2 = cs.subSequence(0,
							insertFacePosition);
					final CharSequence cs3 = cs.subSequence(insertFacePosition,
							length);
					// setText and each append fire onTextChanged, which isAddingFace keeps from
					// changing the face lists.
					editText.setText(null);
					editText.append(cs2);
					editText.append(cs1);
					editText.append(cs3);
					editText.setSelection(insertFacePosition + 1);
				} else {
					editText.append(cs1);
					editText.setSelection(length + 1);
				}
				isAddingFace = false;
				// Records the new face: one character at insertFacePosition, with the code of grid
				// item position; type 1 selects the face code table.
				changeFaceSelected(true, insertFacePosition, 1, position, 1);
				mPositionInfo += mEmotionParser.getFaceIndex(position)
						+ "@";
				insertFacePosition = -1;
			}
		});
	}

	/**
	 * Same as showFaceSelectDialog for the emoji grid, using emoji codes (type 2). Insertion is
	 * refused once the text reaches 1000 characters, with 1000 put into the {0} of the message.
	 */
	private void showEmojiSelectDialog(final EditText editText) {
		final ArrayList<Bitmap> icons = new ArrayList<Bitmap>();
		for (final String face : mEmotionParser.getEmojiList()) {
			icons.add(mEmotionParser.getEmojiImage(face));
		}
		gridView2.setAdapter(new PairChatActivity.EmojiSelectAdapter(this, R.layout.face_item_2,
				icons));
		gridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				insertFacePosition = editText.getSelectionStart();
				final int length = editText.getText().length();
				if (length >= 1000) {
					String tipInfo = getString(R.string.out_of_bround_max)
							.replace("{0}", "1000");
					SU.showOwnToast(mContext, tipInfo);
				} else {
					final CharSequence cs1 = Html.fromHtml(
							"<img src=\"" + mEmotionParser.getEmojiIndex(position)
									+ "\"/>", mEmotionParser.mImageEmojiGetter, null);
					isAddingFace = true;
					if (insertFacePosition < editText.getText().length()) {
						final CharSequence cs = editText.getText().subSequence(0,
								length);
						final CharSequence cs2 = cs.subSequence(0,
								insertFacePosition);
						final CharSequence cs3 = cs.subSequence(
								insertFacePosition, length);
						editText.setText(null);
						editText.append(cs2);
						editText.append(cs1);
						editText.append(cs3);
						editText.setSelection(insertFacePosition + 1);
					} else {
						editText.append(cs1);
						editText.setSelection(length + 1);
					}
					isAddingFace = false;
					changeFaceSelected(true, insertFacePosition, 1, position, 2);
					mPositionInfo += mEmotionParser.getEmojiIndex(position)
							+ "@";
					insertFacePosition = -1;
				}
			}
		});
	}

	/**
	 * Keeps the two face lists in sync with one edit, and rebuilds mPositionInfo when a face was
	 * added or removed. Removals are ignored while a face insertion is rebuilding the text.
	 */
	private void changeFaceSelected(boolean isAdd, int changePosition,
			int changeCount, int faceIndex, int faceType) {
		if (!isAdd && isAddingFace) {
			return;
		}
		int i;
		boolean isChangeFace = false;
		int length = mFaceSelectPosition.size();
		if (isAdd) {
			isChangeFace = true;
			boolean haveInsert = false;
			// Each entry at or after changePosition shifts by changeCount first, so the new face
			// goes before the first shifted entry. Example: [2,5] plus a face at 3: 5 becomes 6,
			// then 3 is inserted before it, giving [2,3,6]. The extra i++ steps over the moved
			// entry.
			for (i = 0; i < length; i++) {
				if (mFaceSelectPosition.get(i) >= changePosition) {
					mFaceSelectPosition
							.set(i, mFaceSelectPosition.get(i) + changeCount);
				}
				if (!haveInsert && changePosition < mFaceSelectPosition.get(i)) {
					haveInsert = true;
					mFaceSelectPosition.add(i, changePosition);
					if (faceType == 1) {
						mFaceSelectInfo.add(i, mEmotionParser
								.getFaceIndex(faceIndex));
					} else if (faceType == 2) {
						mFaceSelectInfo.add(i, mEmotionParser
								.getEmojiIndex(faceIndex));
					}
					length++;
					i++;
				}
			}
			// No later face exists, so the new one goes at the end.
			if (!haveInsert) {
				mFaceSelectPosition.add(changePosition);
				if (faceType == 1) {
					mFaceSelectInfo.add(mEmotionParser.getFaceIndex(faceIndex));
				} else if (faceType == 2) {
					mFaceSelectInfo.add(mEmotionParser.getEmojiIndex(faceIndex));
				}
			}
		} else {
			// Removes faces whose offset lies in [changePosition, changePosition+changeCount) and
			// moves later ones back. Example: [2,5,9] with 2 characters deleted at 4 removes 5 and
			// turns 9 into 7, giving [2,7]. i-- revisits the slot that now holds the next entry.
			for (i = 0; i < length; i++) {
				final int facePosition = mFaceSelectPosition.get(i);
				Log.v(TAG, "the facePosition is: " + facePosition
						+ "changePosition is: " + changePosition);
				if (facePosition == changePosition
						|| (facePosition > changePosition && facePosition < (changePosition + changeCount))) {
					mFaceSelectPosition.remove(i);
					mFaceSelectInfo.remove(i);
					i--;
					length--;
					isChangeFace = true;
				} else if (facePosition >= (changePosition + changeCount)) {
					mFaceSelectPosition.set(i, facePosition - changeCount);
				}
			}
			Log.v(TAG, "the mPositionInfo is: " + mPositionInfo);
		}
		if (isChangeFace) {
			mPositionInfo = "";
			for (i = 0; i < length; i++) {
				mPositionInfo += mFaceSelectInfo.get(i) + "@";
			}
		}
	}

	/**
	 * Builds mPositionInfo from the face codes loaded with the reply content, in offset order.
	 */
	private void initFaceSelectInfo() {
		mPositionInfo = "";
		final int length = mFaceSelectPosition.size();
		for (int i = 0; i < length; i++) {
			mPositionInfo += mFaceSelectInfo.get(i) + "@";
		}
	}

	private int getEditTextCursorIndex(EditText mEditText) {
		return mEditText.getSelectionStart();
	}

	/**
	 * Deletes the single character before the cursor, which removes a whole face since a face is
	 * one character; the TextWatcher then updates the face lists.
	 */
	private void deleteText(EditText mEditText) {
		final int length = mEditText.getText().length();
		final int selectPosition = mEditText.getSelectionStart();
		if (length > 0 && selectPosition > 0
				&& !StringUtils.isEmpty(mEditText.getText().toString())) {
			mEditText.getText().delete(getEditTextCursorIndex(mEditText) - 1,
					getEditTextCursorIndex(mEditText));
		}
	}
	
	/**
	 * Replies (level 2) get a reply-uid list ending with the user's own uid; other levels send an
	 * empty one.
	 */
	private void sendPostCommentRequest(final String commentContent) {
		String replyAccountUids = mComment.replyKKUids;
		String replyUids = "";
		if(mComment.level == 2){
			if(SU.isEmpty(replyAccountUids)){
				replyUids = String.valueOf(myUid);
			}else{
				replyUids = Comment.getReplyUidsByAccoutUidsAndSendConte(replyAccountUids, commentContent) + "," + myUid;
			}
			Log.v(TAG, "reply uids is: " + replyUids);
		}

		Log.v(TAG, "the send comment is: " + mComment);
		// The message reference is sent as "sourceMsgId:sourceUid".
		final RequestCommand requestCommand = RequestBuilder
				.buildPostCommen2tReqCmd(mComment.sourceCommentUid,
						mComment.sourceCommentId,
						mComment.sourceMsgType,
						new StringBuilder(String.valueOf(mComment.sourceMsgId)).append(
								":").append(mComment.sourceUid).toString(),
						mComment.level,
						commentContent, replyUids);
		putIqCommand(requestCommand.mIqId,
				new String[] { String.valueOf(mComment.sourceUid),
						String.valueOf(mComment.sourceMsgId) });
		// Nothing is sent while an earlier command is still awaited. Otherwise it shows a
		// cancelable progress dialog, schedules the timeout action that posts message 2 to
		// mHandler, and sends the command to the service.
		if (!isWaitingCommandResponse()) {
			showProgressDialog(MakeCommentActivity.this, 0,
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the dialog re-enables send and abandons the pending
							// request.
							if(mSendBut != null){
								mSendBut.setClickable(true);
							}
							cancelRequestCommand(requestCommand);
							isCommandResponseDelayedAndMakeDefaultStatus();
						}
					}, true);
			scheduleCommandResponse(0, new ScheduledAction() {

				@Override
				public void run() {
					mHandler.sendMessage(mHandler.obtainMessage(
							2, requestCommand));
				}
			});
			sendMessage2Service(
					1110, 3,
					requestCommand);
		}
	}
	
	/**
	 * Handles the scheduled timeout (what 2): closes the dialog, re-enables send, cancels the
	 * request carried in obj and shows a timeout message.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				Log.v(TAG, "send comment error");
				dismissDialog(mProgressDialog);
				if(mSendBut != null){
					mSendBut.setClickable(true);
				}
				final Object obj = msg.obj;
				if (null != obj && obj instanceof RequestCommand) {
					final RequestCommand requestCommand = (RequestCommand) obj;
					cancelRequestCommand(requestCommand);
				}
				SU.showOwnToast(getApplicationContext(), R.string.request_timeout);
				break;
			default:
				break;
			}
		}
	};

	// 当软件盘弹出或收起的时候改变布局的回调函数，当弹出的时候收起面部显示
	@Override
	public void onSoftKeyboardShown(boolean isShowing, int softKeyboardHeight) {
		// Stored for the back key and the show_face toggle, which hide the keyboard only while it
		// is shown.
		bSoftKeyboardShow = isShowing;
		if (isShowing) {
			mFaceHost.setVisibility(View.GONE);
		} else {
			if (isFaceStatus) {
				mFaceHost.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Reacts to service replies for the comment request. Code 1281 clears the input, sets
	 * RESULT_OK and finishes. Code 1282 re-enables send and counts a failure. Code 1304 shows the
	 * in_black_list_cannot_comment_alert text and finishes. The 1281 and 1304 actions, and the
	 * dialog and message for 1282, run only when isCommandResponseDelayedAndMakeDefaultStatus
	 * returns false.
	 */
	@Override
	protected void handleServiceMessage(int msgArg1, Object msg) {
		super.handleServiceMessage(msgArg1, msg);
		switch (msgArg1) {
		case 1281:
			if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
				dismissDialog(mProgressDialog);
				currentInput = "";
				mPositionInfo = "";
				editText.setText("");
				SU.showOwnToast(getApplicationContext(), R.string.comment_send_success);
				setResult(RESULT_OK);
				finish();
			}
			break;
		case 1282:
			if(mSendBut != null){
				mSendBut.setClickable(true);
			}
			// The counter rises even when the guard below skips the handling.
			mSendFailNum ++;
			if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
				dismissDialog(mProgressDialog);
				SU.showOwnToast(getApplicationContext(), R.string.comment_send_failure);
				// The first two failures only show a message; the third sets RESULT_CANCELED and
				// closes the screen.
				if(mSendFailNum > 2){
					setResult(RESULT_CANCELED);
					finish();
				}
			}
			break;
		case 1304:
			if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
				dismissDialog(mProgressDialog);
				SU.showOwnToast(mContext, R.string.in_black_list_cannot_comment_alert);
				finish();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binds to the service on every resume, so the command path is ready before sending.
		startBindService();
	}

	@Override
	protected void onServiceConnectedCallback() {
		super.onServiceConnectedCallback();
	}

	@Override
	protected void onDestroy() {
		isFaceStatus = false;
		mSendFailNum = 0;
		super.onDestroy();
	}

	/**
	 * Back first closes the face panel, then a shown soft keyboard, and only then falls through to
	 * the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mFaceHost != null
					&& mFaceHost.getVisibility() == View.VISIBLE) {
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
	
	
}
