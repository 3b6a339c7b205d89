/*
 * Drives a one-to-one chat screen: it wires the text and voice input bars, checks and sends text
 * messages, and turns shared or picked photos into image messages. A shared photo goes from
 * checkShareContent to shareAndroidPhoto, which writes it as a JPEG on a background thread and
 * shrinks large files. It then hands the file id to prepareSendImage, which checks the file,
 * builds a base64 thumbnail and calls sendImage2Friend. Failures reach the UI as empty messages on
 * mHandler. Face-panel toggle, typing status and the send throttle live in fields shared by the
 * listeners set up in setInputView.
 */
package com.elvara.android.activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.elvara.android.Config;
import com.elvara.android.Constants;
import com.elvara.android.Global;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.components.DetectSoftKeyboard;
import com.elvara.android.components.FlipPageWidget;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.ChatMsg;
import com.elvara.android.helper.MediaFileManager;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.common.utils.AndroidUtil;
import com.elvara.common.utils.ImageUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class PairChatActivity extends BaseActivity implements DetectSoftKeyboard.Listener,
		View.OnTouchListener, GestureDetector.OnGestureListener {

	private int mFriendUid;

	private final Handler mHandler;

	/**
	 * Resolves the file id through getImagePath. A missing file posts 115 and an empty file posts
	 * 116; either returns without sending. Type 9 gets a single-space thumbnail. Every other type
	 * gets ImageUtils.generateThumbnail at 70, and a failure there aborts the send. The file's own
	 * byte length is passed on as the size.
	 */
	private void prepareSendImage(String fileId, boolean addLocationInfo, int type, String caption) {
		final String imagePathBig = getImagePath(fileId);
		final File bigPic = new File(imagePathBig);
		if (!bigPic.exists()) {
			mHandler.sendEmptyMessage(115);
			Log.w("PairChatActivity", "Unexpected: image prepared to send does not exist");
			return;
		} else if (bigPic.length() == 0) {
			mHandler.sendEmptyMessage(116);
			Log.w("PairChatActivity", "Unexpected: image prepared to send length is zero");
			return;
		}
		String strBase64Img = null;
		switch (type) {
		case 9:
			strBase64Img = " ";
			break;
		default:
			try {
				strBase64Img = ImageUtils.generateThumbnail(bigPic, 70);
			} catch (IOException e) {
				Log.w("PairChatActivity", "Generate base64 thumbnail error", e);
				return;
			}
		}
		// Images sent to uid 1000000002 always use kind 31
		int imageType = type;
		if (1000000002 == mCurrentChatFriend.uid) {
			imageType = 31;
		}
		sendImage2Friend(fileId, strBase64Img, bigPic.length(),
				addLocationInfo, imageType, caption);
	}

	private LinearLayout mFaceHost;
	private AbsListView mChatMsgListView;
	private Button mSwitchRecorderBut;
	private Button mOpenFaceBut;
	private EditText mChatInputEditText;
	private Button mSendContentBut;
	private Parcelable mShareImage;
	private ContentResolver mResolver;
	private FlipPageWidget mFlipPageWidget;
	private View mRecordOnView;

	private View mInputItemView;
	/**
	 * Picks which hint setInputView puts on the input field.
	 */
	private boolean mIsSlideStatus;

	private int i;
	/**
	 * The watcher sends the composing notice only while this is 0 and then sets it to 1, so one
	 * run of typing sends it once.
	 */
	private int mInputStatus;
	/**
	 * Reset to 4 on every text change, so continued typing keeps restarting the count used by
	 * countDown.
	 */
	private final AtomicInteger mCountSecond;
	private String mUnfinishedMsg;
	private boolean mThreadIsRunning;
	private boolean mBSoftKeyboardShow = false;
	private final ArrayList<Integer> mFaceSelectPosition;
	private final ArrayList<String> mFaceSelectInfo;
	private String mFacePositionInfo;
	private ChatFriend mCurrentChatFriend;
	// value to store user's input content
	private String mCurrentInput;

	/**
	 * 0 means the face panel is closed and the button shows the face icon; 1 means the panel is
	 * open and the button shows the keyboard icon.
	 */
	private int mClickFlag = 0;
	private String mShareOrForwardContent;
	/**
	 * Cleared on each send and set back to true by a Timer 2000 ms later, which limits text sends
	 * to one per two seconds.
	 */
	private boolean mCanSendMsg;

	private Context mContext;
	private final InputFilter inputChatMsgLengthFilter;

	private final InputFilter inputChatMsgFilter;

	@Override
	protected void onStart() {
		super.onStart();

	}

	private boolean isGoShowPhotoInfo;
	@Override
	protected void onRestart() {
		super.onRestart();

		// One-shot flag: clearing it means transcript scrolling is disabled only on the first
		// restart after it was set, so the list keeps its position.
		if (isGoShowPhotoInfo) {
			isGoShowPhotoInfo = false;
			mChatMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
		}
	}

	/**
	 * Forwarded text takes priority over a shared image. Each is cleared after use so a later call
	 * does not send it again. A failed image share shows a toast, and the image is still cleared.
	 */
	private void checkShareContent() {

		if (!TextUtils.isEmpty(mShareOrForwardContent)) {
			forwardMessage(mShareOrForwardContent);
			mShareOrForwardContent = null;
		} else if (mShareImage != null) {
			try {
				shareAndroidPhoto(mShareImage.toString());
			} catch (Exception e) {
				Log.w("PairChatActivity", "share system photo error!", e);
				SU.showOwnToast(getApplicationContext(),
						R.string.invalid_photo);

			}
			mShareImage = null;
		}
	}

	/**
	 * The bitmap is decoded on the calling thread, so decode errors propagate to
	 * checkShareContent. Writing and sending happen on a new thread.
	 */
	private void shareAndroidPhoto(String uriOrPath) throws Exception {
		final Bitmap bmp = MediaStore.Images.Media.getBitmap(
				getContentResolver(), Uri.parse(uriOrPath));
		if (bmp != null) {
			new Thread() {
				public void run() {
					String fileId = Global.generateFileId();
					final String picPath = MediaFileManager
							.getLocalMediaPathfile(fileId);

					FileOutputStream fosOut = null;
					BufferedOutputStream bosOut = null;
					try {
						fosOut = new FileOutputStream(picPath);
						bosOut = new BufferedOutputStream(fosOut);
						// Re-encodes the picture as JPEG at quality 80 into the app's media path
						// for a freshly generated file id.
						bmp.compress(Bitmap.CompressFormat.JPEG, 80, bosOut);
					} catch (FileNotFoundException e) {
						Log.e("PairChatActivity", "Copy select pic fail:" + e.getMessage());
						return;
					} catch (IOException e) {
						// Only an out-of-space message posts 116; other IO errors are just logged,
						// and execution still reaches the size check below.
						if (e.getMessage()
								.trim()
								.equalsIgnoreCase("No space left on device")) {
							mHandler.sendEmptyMessage(116);
						}
						Log.w("PairChatActivity", "shareAndroidPhoto fail: " + e);
					} finally {
						if (bosOut != null) {
							try {
								bosOut.close();
							} catch (IOException e) {
							}
						}
						if (fosOut != null) {
							try {
								fosOut.close();
							} catch (IOException e) {
							}
						}
						// The bitmap is recycled once the stream is closed and must not be used
						// after this point.
						if (bmp != null) {
							bmp.recycle();

							System.gc();
						}
					}

					File picFile = new File(picPath);
					// Files over 102400 bytes are rewritten in place by createThumbnail with the
					// screen width and 80. For example, a 250 KB file is rewritten, while a 90 KB
					// file is sent as written.
					if (picFile.length() > 100 * 1024) {
						try {
							ImageUtils.createThumbnail(picFile, picPath,
									mScreenWidth, 80);
						} catch (IOException e) {
							Log.e("PairChatActivity", "Generate big thumbnail failed", e);
							return;
						}
					}
					// Sent as type 1 with no location info and no caption.
					prepareSendImage(fileId, false, 1, null);
				}
			}.start();
		}
	}

	/**
	 * Returns early for the same view so listeners, especially the TextWatcher, are not attached
	 * twice and every callback does not fire twice.
	 */
	private void setInputView(View convertView) {
		Log.v("PairChatActivity", "set input view ....");
		if (mInputItemView == convertView) {
			return;
		}
		mInputItemView = convertView;
		mOpenFaceBut = (Button) convertView.findViewById(R.id.add_face);
		mSendContentBut = (Button) convertView.findViewById(R.id.send_text);
		mSwitchRecorderBut = (Button) convertView
				.findViewById(R.id.switch_recorder_but);
		mSwitchRecorderBut.setOnClickListener(commonClickListener);
		Button openMenuBut = (Button) convertView.findViewById(R.id.add_att);
		openMenuBut.setOnClickListener(commonClickListener);

		mChatInputEditText = (EditText) convertView.findViewById(R.id.input);
		// Puts the cursor at the end and sets the send button's state from whatever text the field
		// already holds.
		int contentLength = mChatInputEditText.getText().length();
		mChatInputEditText.setSelection(contentLength);
		if (contentLength > 0) {
			mSendContentBut.setEnabled(true);
			mSendContentBut.setTextColor(Constants.COLOR_WHITE);
		} else {
			mSendContentBut.setEnabled(false);
			mSendContentBut
					.setBackgroundResource(R.drawable.send_content_off);
			mSendContentBut.setTextColor(Color.rgb(192, 192, 192));
		}
		if (mIsSlideStatus) {
			mChatInputEditText.setHint(R.string.right_and_left_move_alert);
		} else {
			mChatInputEditText.setHint(R.string.hint_chat_input);
		}
		mOpenFaceBut.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For uid 1000000002 the face button opens the system image picker under request
				// code 203 instead of the face panel. Without storage it posts 14 to
				// mVoiceHandler.
				if (mFriendUid == 1000000002) {
					if (!AndroidUtil
							.hasStorage(true)) {
						mVoiceHandler
								.sendEmptyMessage(14);
					} else {
						Intent i = new Intent(Intent.ACTION_PICK);
						i.setType("image/*");
						try {
							startActivityForResult(i,
									203);
						} catch (ActivityNotFoundException e) {
							SU.showOwnToast(mContext,
									R.string.not_install_open_this_app);
						}
					}
				} else {
					twoSquare.setVisibility(View.GONE);
					// Toggles between the face panel, hiding the keyboard, and the soft keyboard,
					// tracked by mClickFlag.
					if (mClickFlag == 0) {
						mOpenFaceBut
								.setBackgroundResource(R.drawable.add_keyboard_selector);
						if (mBSoftKeyboardShow) {
							Common.hideKeyBoard(mContext);
						}
						// A stored face-panel height is applied only when it differs from 200.
						if (KKPreferenceManager.getDefaultFaceLayoutHeight() != 200) {
							LinearLayout.LayoutParams mParams = (LinearLayout.LayoutParams) mFaceHost
									.getLayoutParams();
							mParams.height = KKPreferenceManager
									.getDefaultFaceLayoutHeight();
							mFaceHost.setLayoutParams(mParams);
						}
						mFaceHost.setVisibility(View.VISIBLE);
						mFaceHost.setTag(mChatInputEditText);
						updataFaveSelect(0, mChatInputEditText);
						mClickFlag = 1;
					} else if (mClickFlag == 1) {
						mOpenFaceBut
								.setBackgroundResource(R.drawable.add_face_selector);
						Common.popSoftInput(mContext);
						mClickFlag = 0;
					}
				}
			}
		});

		mSendContentBut.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The outgoing text is rebuilt from mCurrentInput plus mFacePositionInfo, then
				// repeated line feeds are collapsed.
				String content = changeObj2FaceIndex(mCurrentInput,
						mFacePositionInfo);
				content = Common.replaceMoreLineFeed(content);

				if ((content != null) && (content.length() >= 1)) {
					// The first disallowed character found rejects the whole message, and the
					// toast names that character.
					for (int i = 0; i < Constants.CHAR_NOT_ALLOWED.size(); i++) {
						String s = Constants.CHAR_NOT_ALLOWED.get(i)
								.toString();
						if (content.contains(s)) {
							String msg = getString(R.string.no_allow_character) + s;
							SU.showOwnToast(getApplicationContext(), msg);
							return;
						}
					}
					if (!mCanSendMsg) {
						SU.showOwnToast(getApplicationContext(),
								getString(R.string.send_msg_too_much));
						return;
					}
					new Timer().schedule(new TimerTask() {
						@Override
						public void run() {
							mCanSendMsg = true;
						}

					}, 2000);
					mCanSendMsg = false;
					// Face data is reset before clearing the field. setText("") fires the watcher,
					// which reports the removed range to changeFaceSelected and sets mCurrentInput
					// to empty.
					mFacePositionInfo = "";
					mChatInputEditText.setText("");
					// Forces the list to scroll so the newly sent message is visible.
					mChatMsgListView
							.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					sendMessageOut(ChatMsg.prepareSendMessage(0, content,
							mCurrentChatFriend.uid, mResolver, 0));
					mFaceSelectInfo.clear();
					mFaceSelectPosition.clear();
				} else {
					Log.v("PairChatActivity", "btnSendMsg content is empty");
				}

			}
		});
		mChatInputEditText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Returns false so the EditText still handles the touch itself. ACTION_UP closes
				// the face panel and resets the face button to state 0.
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					twoSquare.setVisibility(View.GONE);

				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {

					twoSquare.setVisibility(View.GONE);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mFaceHost.setVisibility(View.GONE);
					twoSquare.setVisibility(View.GONE);
					if (mClickFlag == 1) {
						mOpenFaceBut
								.setBackgroundResource(R.drawable.add_face_selector);
						mClickFlag = 0;
					}

				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {

				}
				return false;
			}
		});
		mChatInputEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mFlipPageWidget.setSlidNewEditContent(s);
				// A positive before means characters were removed or replaced from start onward,
				// so the face-position tracking is told about that range.
				if (before > 0) {
					changeFaceSelected(false, start, before, 0, 0);
				}
				mCurrentInput = s.toString();
				if (mInputStatus == 0) {
					mInputStatus = 1;
					if (s.length() > 0) {
						sendMessage2Service(131, 2, "composing");
					}
				}
				// Keeps the send button's state in step with the text, matching the setup done
				// above.
				if (s.length() > 0) {
					mSendContentBut.setEnabled(true);
					mSendContentBut.setTextColor(Constants.COLOR_WHITE);
				} else {
					mSendContentBut.setEnabled(false);
					mSendContentBut
							.setBackgroundResource(R.drawable.send_content_off);
					mSendContentBut.setTextColor(Color.rgb(192, 192, 192));
				}

				mCountSecond.set(4);
				if (!mThreadIsRunning) {
					mThreadIsRunning = true;
					countDown();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
			}
		});
		// The content filter runs before the length filter on every edit.
		mChatInputEditText.setFilters(new InputFilter[] { inputChatMsgFilter,
				inputChatMsgLengthFilter });
		// The draft is restored after the listeners are attached, so the watcher enables the send
		// button for it and can send the composing notice.
		if (!SU.isEmpty(mUnfinishedMsg)) {
			mChatInputEditText.setText(mUnfinishedMsg);
			mChatInputEditText.setSelection(mUnfinishedMsg.length());
		}
	}

	private final View.OnTouchListener mRecorderTouchListener;

	private final Handler mVoiceHandler;

	private final View.OnTouchListener mM9RecorderTouchListener;

	private View twoSquare;

	View.OnClickListener commonClickListener;

	public static String FilterHtml(String str) {
		// Strips every tag whose name does not begin with br or img, then trims. For example,
		// "<b>hi</b><br/>" becomes "hi<br/>".
		return str.replaceAll("<(?!br|img)[^>]+>", "").trim();
	}

	private void setVoiceView(View convertView) {
		Log.v("PairChatActivity", "set voice view ....");
		Button recordBut = (Button) convertView
				.findViewById(R.id.record_button);
		mRecordOnView = (Button) convertView
				.findViewById(R.id.record_on_button);
		Button openMenuBut = (Button) convertView
				.findViewById(R.id.recorder_open_menu_but);
		Button switchKeyBoardBut = (Button) convertView
				.findViewById(R.id.recorder_switch_keyboard_but);
		openMenuBut.setOnClickListener(commonClickListener);
		switchKeyBoardBut.setOnClickListener(commonClickListener);
		// Old M9 devices get their own touch listener for the record button; all others use
		// mRecorderTouchListener.
		if (Config.isOldM9()) {
			recordBut.setOnTouchListener(mM9RecorderTouchListener);
		} else {
			recordBut.setOnTouchListener(mRecorderTouchListener);
		}
	}

}
