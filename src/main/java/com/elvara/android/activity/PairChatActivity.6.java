/*
 * Runs a one-to-one chat screen with a friend identified by mFriendUid. The attachment popup
 * starts the camera, an image picker or a location message. Tapping a face or emoji splices an
 * image span into the input box. changeFaceSelected keeps two parallel lists of those spans' text
 * positions and face indexes, and flattens them into an "@"-joined string. changeObj2FaceIndex
 * later uses that string to turn the span placeholders back into indexes. Bitmaps are decoded on
 * worker threads and posted to the static mViewHandler as message 501 carrying an ImageViewMsgObj;
 * a countdown thread reports the typing state back to the service.
 */
package com.elvara.android.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.elvara.android.Constants;
import com.elvara.android.R;
import com.elvara.android.components.DetectSoftKeyboard;
import com.elvara.android.components.EmotionParser;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.DynamicPhiz;
import com.elvara.android.helper.FileDownloadHelper;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.android.helper.UserPhotoManager.DownloadCallback;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.common.utils.AndroidUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Listens for soft keyboard, touch and gesture events; face-tracking fields are shared by the
 * click listeners and changeFaceSelected, and the countdown fields are touched from a worker
 * thread.
 */
public class PairChatActivity extends BaseActivity implements
		DetectSoftKeyboard.Listener, OnTouchListener, OnGestureListener {
	private static Handler mViewHandler;
	private Context mContext;
	private int i;
	private int mFriendUid;

	/**
	 * 对方的参数
	 */
	private ChatFriend mCurrentChatFriend;

	private EmotionParser mEmotionParser;

	private GridView mFaceSelect1;
	private GridView mFaceSelect2;
	private int mInsertFacePosition;
	private boolean mIsAddingFace;
	/**
	 * Sorted text offsets of inserted faces; entry k always pairs with entry k of mFaceSelectInfo,
	 * so both lists must be changed together.
	 */
	private final ArrayList<Integer> mFaceSelectPosition;
	private final ArrayList<String> mFaceSelectInfo;
	/**
	 * Face indexes each followed by "@", e.g. "12@7@", in the order their placeholders appear in
	 * the text.
	 */
	private String mFacePositionInfo;
	private String mUnfinishOrForwardPositionInfo;
	private boolean mBForwardOrUnfinished;
	PopupWindow filterPopupWindow;

	private final AtomicInteger mCountSecond;
	private int mInputStatus;
	private boolean mThreadIsRunning;

	private final Handler mVoiceHandler;

	private boolean mIsTakingPhotoNeedAddress;

	/**
	 * Adds a launcher shortcut that opens ChatListActivity with this friend's uid as an extra;
	 * mCurrentChatFriend must already be set, because its name labels the icon.
	 */
	private void createShotcutForFriend() {
		Intent intent = new Intent();
		intent.setClassName(this.getPackageName(), ChatListActivity.class.getName());
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("uid", mFriendUid);

		Common.createShortCut(this, intent, R.drawable.short_cut,
				mCurrentChatFriend.getPossibleName());
	}

	/**
	 * Shows a full-screen popup (-1 is MATCH_PARENT) on a black background at alpha 200 of 255;
	 * every button shares one listener, keyed by view id.
	 */
	private void openMenuDialog() {
		OnClickListener menuClickListener = new OnClickListener() {

			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.menu_take_photo_view:
					// Both photo actions clear this flag, so only other paths that set it get an
					// address with the photo.
					mIsTakingPhotoNeedAddress = false;
					clickStartOriginalCamera();
					break;
				case R.id.menu_select_photo_view:
					if (AndroidUtil.hasStorage(true)) {
						mIsTakingPhotoNeedAddress = false;
						// 照片的原始资源地址
						Intent intent = new Intent(Intent.ACTION_PICK);
						intent.setType("image/*");
						try {
							// The picked image returns through onActivityResult under request code
							// 203; devices without a picker get a toast instead of a crash.
							startActivityForResult(intent, 203);
						} catch (ActivityNotFoundException e) {
							SU.showOwnToast(mContext,
									R.string.not_install_open_this_app);
						}
					} else {
						// Without storage the listener returns early, so the popup stays open
						// after message 14 is sent.
						mVoiceHandler.sendEmptyMessage(14);
						return;
					}
					break;
				case R.id.menu_position_view:
					if (AndroidUtil.hasStorage(true)) {
						createLocationChatMsg();
					} else {
						mVoiceHandler.sendEmptyMessage(14);
						return;
					}
					break;
				case R.id.close_att:
					break;

				default:
					break;
				}

				// Reached by the close button and by every branch that does not return early.
				if (filterPopupWindow != null && filterPopupWindow.isShowing()) {
					filterPopupWindow.dismiss();
				}
			}
		};

		View layout = View.inflate(this, R.layout.chat_multi_media_layout, null);
		Button mTakePhotoBut = (Button) layout
				.findViewById(R.id.menu_take_photo_view);
		Button mSelectPhotoBut = (Button) layout
				.findViewById(R.id.menu_select_photo_view);

		Button mPositionPhotoBut = (Button) layout
				.findViewById(R.id.menu_position_view);
		Button closeBut = (Button) layout.findViewById(R.id.close_att);

		mTakePhotoBut.setOnClickListener(menuClickListener);
		mSelectPhotoBut.setOnClickListener(menuClickListener);
		mPositionPhotoBut.setOnClickListener(menuClickListener);
		closeBut.setOnClickListener(menuClickListener);

		filterPopupWindow = new PopupWindow(PairChatActivity.this);
		filterPopupWindow.setContentView(layout);
		filterPopupWindow.setHeight(-1);
		filterPopupWindow.setWidth(-1);
		ColorDrawable cd = new ColorDrawable(0xFF000000);
		filterPopupWindow.setBackgroundDrawable(cd);
		filterPopupWindow.getBackground().setAlpha(200);
		filterPopupWindow.showAtLocation(
				findViewById(R.id.pair_chat_outside), Gravity.BOTTOM, 0, 0);
		filterPopupWindow.setFocusable(true);
		filterPopupWindow.setOutsideTouchable(false);
		filterPopupWindow.update();
	}

	/**
	 * mThreadIsRunning must be true before this call or the loop ends at once. The check runs
	 * before each one-second sleep. With a count of 3 it sees 3, 2, 1 and then 0, then reports
	 * "active" with codes 131 and 2 and resets mInputStatus. Interrupts are swallowed, so a sleep
	 * that is cut short still decrements.
	 */
	private void countDown() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (mThreadIsRunning) {
					if (mCountSecond.get() <= 0) {
						mThreadIsRunning = false;
						mInputStatus = 0;
						sendMessage2Service(131, 2, "active");
					}

					try {
						Thread.sleep(1000);

						mCountSecond.decrementAndGet();
					} catch (Exception e) {
					}
				}

			}
		}).start();
	}

	/**
	 * Returns true exactly when the character is contained in Constants.CHAR_NOT_ALLOWED.
	 */
	private static boolean isCharAllowed(Character input) {
		if (Constants.CHAR_NOT_ALLOWED.contains(input)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Fills the first grid with every face bitmap in getFaceList order, so a grid position maps
	 * directly to getFaceIndex(position).
	 */
	private void showFaceSelectDialog(final EditText editText) {

		ArrayList<Bitmap> faceList = new ArrayList<Bitmap>();
		for (String key : mEmotionParser.getFaceList()) {
			faceList.add(mEmotionParser.getFaceImage(key));
		}

		mFaceSelect1.setAdapter(new FaceSelectAdapter(this, R.layout.face_item, faceList));
		mFaceSelect1.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				mInsertFacePosition = editText.getSelectionStart();

				int textLenth = editText.getText().length();
				// Refuses faces once the text reaches 1000 characters; the limit is substituted
				// into the toast's "{0}".
				if (textLenth >= 1000) {
					String chat_out_of_bround_max = PairChatActivity.this
							.getString(R.string.out_of_bround_max).replace(
									"{0}", "1000");
					SU.showOwnToast(mContext, chat_out_of_bround_max);

					return;
				}

				String imageTag = "<img src=\""
						+ mEmotionParser.getFaceIndex(position) + "\"/>";
				// The img tag becomes a one-character span drawn by mImageFaceGetter, which is why
				// the cursor later moves by exactly one.
				Spanned htmlSpanned = Html.fromHtml(imageTag, mEmotionParser.mImageFaceGetter, null);

				// While this flag is set, changeFaceSelected ignores removals, so clearing and
				// refilling the box does not wipe the tracked faces.
				mIsAddingFace = true;
				// A mid-text insert rebuilds the content around the span. For "abc" with the
				// cursor at 1 this gives "a", the face, then "bc", with the cursor at 2.
				if (mInsertFacePosition < editText.getText().length()) {
					CharSequence oldCS = editText.getText().subSequence(0,
							textLenth);
					CharSequence leftSubSQ1 = oldCS.subSequence(0,
							mInsertFacePosition);
					CharSequence rightSubSQ2 = oldCS.subSequence(
							mInsertFacePosition, textLenth);

					editText.setText(null);
					editText.append(leftSubSQ1); // 先放左边
					editText.append(htmlSpanned);
					editText.append(rightSubSQ2); // 后放右边

					editText.setSelection(mInsertFacePosition + 1);
				} else {
					editText.append(htmlSpanned);
					editText.setSelection(textLenth + 1);
				}
				mIsAddingFace = false;

				// Records one character at the old cursor offset and shifts later faces right.
				changeFaceSelected(true, mInsertFacePosition, 1, position, 1);

				mFacePositionInfo = mFacePositionInfo
						+ mEmotionParser.getFaceIndex(position) + "@";
				mInsertFacePosition = -1;
			}
		});
	}

	/**
	 * Same flow as showFaceSelectDialog, using the emoji list, mImageEmojiGetter and type 2 in
	 * changeFaceSelected.
	 */
	private void showEmojiSelectDialog(final EditText editText) {

		ArrayList<Bitmap> faceList = new ArrayList<Bitmap>();
		for (String key : mEmotionParser.getEmojiList()) {
			faceList.add(mEmotionParser.getEmojiImage(key));
		}

		mFaceSelect2.setAdapter(new EmojiSelectAdapter(this,
				R.layout.face_item_2, faceList));
		mFaceSelect2.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				mInsertFacePosition = editText.getSelectionStart();

				int textLenth = editText.getText().length();
				if (textLenth >= 1000) {
					String chat_out_of_bround_max = PairChatActivity.this
							.getString(R.string.out_of_bround_max).replace(
									"{0}", "1000");
					SU.showOwnToast(mContext, chat_out_of_bround_max);
					return;
				}

				String imageTag = "<img src=\""
						+ mEmotionParser.getEmojiIndex(position) + "\"/>";

				Spanned htmlSpanned = Html.fromHtml(imageTag,
						mEmotionParser.mImageEmojiGetter, null);

				mIsAddingFace = true;
				if (mInsertFacePosition < editText.getText().length()) {
					CharSequence oldCS = editText.getText().subSequence(0,
							textLenth);
					CharSequence leftSubSQ1 = oldCS.subSequence(0,
							mInsertFacePosition);
					CharSequence rightSubSQ2 = oldCS.subSequence(
							mInsertFacePosition, textLenth);

					editText.setText(null);
					editText.append(leftSubSQ1); // 先放左边
					editText.append(htmlSpanned);
					editText.append(rightSubSQ2); // 后放右边
					editText.setSelection(mInsertFacePosition + 1);
				} else {
					editText.append(htmlSpanned);
					editText.setSelection(textLenth + 1);
				}
				mIsAddingFace = false;

				changeFaceSelected(true, mInsertFacePosition, 1, position, 2);

				mFacePositionInfo = mFacePositionInfo
						+ mEmotionParser.getEmojiIndex(position) + "@";
				mInsertFacePosition = -1;
			}
		});
	}

	/**
	 * The add branch shifts offsets at or after pos by count and inserts pos before the first
	 * larger offset, or appends it. For example, [2,5] plus pos 3 gives [2,3,6]. The remove branch
	 * drops offsets in [pos, pos+count) and shifts later ones down, so [2,3,6] minus pos 3, count
	 * 1 gives [2,5].
	 */
	private void changeFaceSelected(boolean add, int pos, int count,
			int imageIndex, int nType) {

		if (add == false && mIsAddingFace) {
			return;
		}

		boolean isChanged = false;
		int size = mFaceSelectPosition.size();
		if (add) {
			isChanged = true;

			boolean bInsert = false;
			for (int i = 0; i < size; i++) {
				if (mFaceSelectPosition.get(i) >= pos) {
					mFaceSelectPosition.set(i, mFaceSelectPosition.get(i) + count);
				}

				if (!bInsert) {
					if (pos < mFaceSelectPosition.get(i)) {
						bInsert = true;

						mFaceSelectPosition.add(i, pos);
						if (nType == 1) {
							mFaceSelectInfo.add(i,
									mEmotionParser.getFaceIndex(imageIndex));
						} else if (nType == 2) {
							mFaceSelectInfo.add(i,
									mEmotionParser.getEmojiIndex(imageIndex));
						}
						size++;
						// Skips the entry just inserted, which must not be shifted again.
						i++;
					}
				}
			}

			// 都没插入，就是放到最后面了
			if (!bInsert) {
				mFaceSelectPosition.add(pos);
				if (nType == 1) {
					mFaceSelectInfo.add(mEmotionParser.getFaceIndex(imageIndex));
				} else if (nType == 2) {
					mFaceSelectInfo.add(mEmotionParser.getEmojiIndex(imageIndex));
				}
			}

		} else {
			for (int i = 0; i < size; i++) {
				int curValue = mFaceSelectPosition.get(i);
				if ((curValue == pos)
						|| (curValue > pos && curValue < (pos + count))) {
					mFaceSelectPosition.remove(i);
					mFaceSelectInfo.remove(i);
					// Stays on the same index, because remove moved the next entry into it.
					i--;
					size--; // 与上一步抵消

					isChanged = true;
				} else {
					if (mFaceSelectPosition.get(i) >= pos + count) {
						mFaceSelectPosition.set(i, mFaceSelectPosition.get(i) - count);
					}
				}
			}
		}

		// Rebuilds the "@"-joined string from the info list after any change.
		if (isChanged) {
			mFacePositionInfo = "";
			for (int i = 0; i < size; i++) {
				mFacePositionInfo += (mFaceSelectInfo.get(i) + "@");
			}
		}
	}

	/**
	 * Swaps each face placeholder in msg, in order, for the next "@"-separated index. For msg
	 * "a?b?" (? being the placeholder) and "12@7@", the result is "a12b7". Replacement stops when
	 * either the placeholders or the indexes run out. Empty msg gives "", and empty info returns
	 * msg unchanged.
	 */
	private String changeObj2FaceIndex(String msg, String positionInfo) {

		if (msg == null || msg.length() < 1) {
			return "";
		}

		if (positionInfo == null || positionInfo.length() < 1) {
			return msg;
		}

		String[] position = positionInfo.split("@");
		// split drops trailing empty strings, so an info string made only of "@" yields no
		// entries.
		if (position.length < 1) {
			return msg;
		}

		Log.v("PairChatActivity", "mFacePositionInfo: " + mFacePositionInfo
				+ ", position.size: " + position.length);
		int i = 0;

		String imageTag = "<img src=\"" + "0" + "\"/>";
		Spanned htmlSpanned = Html.fromHtml(imageTag, mEmotionParser.mImageFaceGetter, null);
		// The plain text of an img span is the single character that stands for the image, so this
		// is the same placeholder that face insertion leaves in the text.
		String faceKey = htmlSpanned.toString();
		Log.d("PairChatActivity", "faceKey:" + faceKey + ",positionInfo:" + positionInfo);
		while (msg.indexOf(faceKey) >= 0 && i < position.length) {
			msg = msg.replaceFirst(faceKey, position[i]);
			i++;
		}

		Log.v("PairChatActivity", "message: " + msg);
		return msg;
	}

	/**
	 * Empty messages append nothing. Otherwise the parser renders faces into the view, and in
	 * forward or unfinished mode its returned string is kept as position info.
	 */
	private void checkReplaceFace(TextView v, String messages) {
		if (TextUtils.isEmpty(messages)) {
			v.append("");
		} else {
			String ret = mEmotionParser.checkReplaceFace(v, messages);

			if (mBForwardOrUnfinished) {
				mUnfinishOrForwardPositionInfo = ret;
			}
		}
	}

	
	/**
	 * Loads a dynamic face cover off the main thread. Type 0 reads from assets under
	 * dynamic_phiz/face/, and other types read the same relative path under the files dir.
	 * inSampleSize 2 halves width and height. A decoded bitmap is cached by image name and posted
	 * as message 501 so the view is set by mViewHandler.
	 */
	private void setDynamicPhizFace(final ImageView faceItem, final DynamicPhiz phiz,
			final HashMap<String, SoftReference<Bitmap>> imageCache) {
		new Thread() {
			public void run() {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 2;
				InputStream is = null;
				String facePathInAssets = "dynamic_phiz/face/"
						+ phiz.getFaceImage();
				try {
					if (phiz.getType() == 0) {

						is = mContext.getAssets().open(facePathInAssets);
					} else {
						File ifile;
						ifile = new File(mContext.getFilesDir() + "/"
								+ facePathInAssets);
						// A missing or empty file leaves is null, which sends the code to the
						// download branch below.
						if (ifile.exists() == true && ifile.length() > 0) {
							is = new FileInputStream(ifile);
						}
					}
					if (is != null) {
						Bitmap faceItemBitmap = BitmapFactory
								.decodeStream(is, null, options);
						if (faceItemBitmap != null) {
							imageCache.put(phiz.getFaceImage(),
									new SoftReference<Bitmap>(faceItemBitmap));
							ImageViewMsgObj iVObj = new ImageViewMsgObj();
							iVObj.bitmap = faceItemBitmap;
							iVObj.image = faceItem;
							mViewHandler
									.sendMessage(mViewHandler.obtainMessage(
											501, 0, 0,
											iVObj));
						}
					} else {
						UserPhotoManager.downloadWithNewThread(phiz.getFaceImage() + "", 5,
								new DownloadCallback(){
							public void onSucceed(String fileId) {
								Log.i("PairChatActivity", "下载动态表情封面成功");
								try {
									File ifile = new File(
											mContext.getFilesDir() + "/dynamic_phiz/face/" + fileId);
									if (ifile.exists()) {
										if (ifile.length() > 0) {
											// The downloaded copy is decoded without the sample
											// options, so it keeps full size.
											Bitmap faceItemBitmap = BitmapFactory
													.decodeStream(new FileInputStream(ifile));
											if (faceItemBitmap != null) {
												Log.d("imgtest,width:" + faceItemBitmap.getWidth());

												imageCache.put(fileId,
														new SoftReference<Bitmap>(
																faceItemBitmap));
												ImageViewMsgObj iVObj = new ImageViewMsgObj();
												iVObj.bitmap = faceItemBitmap;
												iVObj.image = faceItem;
												mViewHandler
														.sendMessage(mViewHandler
																.obtainMessage(
																		501,
																		0,
																		0, iVObj));
											} else {
												// Deleting an undecodable or empty file means a
												// later call finds no file and downloads again.
												ifile.delete();
											}
										} else {
											ifile.delete();
										}
									}
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
							}
							public void onFailed(String fileId) {
								Log.w("PairChatActivity", "下载动态表情封面失败");
							}
						});
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Only the stream opened in this thread is closed here.
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}.start();
	}

	/**
	 * Carries a target view and its bitmap through a 501 message; resize is set true only by
	 * downloadAndSetImage.
	 */
	private class ImageViewMsgObj {
		public ImageView image;
		public Bitmap bitmap;
		public boolean resize = false;
	}

	 /**
	  * Downloads on a new thread, then decodes the file, scales it by screen density and posts it
	  * as message 501 with resize set. A failed download changes nothing.
	  */
	 private void downloadAndSetImage(final ImageView imageView, final String imageFileId,
	            final String savePath) {
	        FileDownloadHelper.DownloadCallBack callBack = new FileDownloadHelper.DownloadCallBack() {
	            @Override
	            public void onDownLoadSuccess(File f) {
	                try {
	                    if (f.exists() && imageView != null) {
	                        Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(f));
	                        bitmap = big(bitmap);
	                        ImageViewMsgObj iVObj = new ImageViewMsgObj();
	                        iVObj.bitmap = bitmap;
	                        iVObj.image = imageView;
	                        iVObj.resize = true;
	                        mViewHandler.sendMessage(mViewHandler.obtainMessage(501, 0, 0, iVObj));
	                    }
	                } catch (FileNotFoundException e) {
	                    e.printStackTrace();
	                }
	            }

	            @Override
	            public void onDownLoadfail() {

	            }
	        };
	        new Thread() {
	            @Override
	            public void run() {
	                FileDownloadHelper.download(savePath, imageFileId, 3, 10000, callBack);
	            }
	        }.start();
	    }

	    /**
	     * Scales both sides by display density; a 100x80 bitmap at density 2.0 becomes 200x160,
	     * with filtering on. A null input gives null.
	     */
	    private Bitmap big(Bitmap bitmap) {
	        Bitmap bit = null;

	        if (bitmap != null) {
	            final float s = mContext.getResources().getDisplayMetrics().density;

	            Matrix matrix = new Matrix();
	            matrix.postScale(s, s); // 长和宽放大缩小的比例

	            bit = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	        }
	        return bit;
	    }

}
