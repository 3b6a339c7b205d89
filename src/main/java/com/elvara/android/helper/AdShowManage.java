/*
 * Shows adverts in a top bar and a bottom bar. The top bar cycles through a list of adverts using
 * two child views that take turns. setTopAdMsg filters the list and draws the first advert into
 * head view one. Each advert's Handler timer then calls processAdvertSwitch, which hides the
 * active view, picks the current and next adverts again from a static position counter shared by
 * all instances, and draws the new advert into the other view. setDownAdMsg first parses the
 * footer message into fields, then fills the footer and starts a timer that only reports
 * dismissal. Clicks open a web link or a poster dialog, or they report to the AdClickListener;
 * views must be bound before messages are set.
 */
package com.elvara.android.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.activity.PosterActivityDialog;
import com.elvara.android.data.AdMessage;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.DataUtils;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AdShowManage {
	private static final String TAG = "AdShowManage";

	private AdMessage mCurrentFooterAdMessage;

	/**
	 * Rotation counter shared by every instance. reInitTwoAdMsgData takes it modulo the list size,
	 * so it may grow past the size: position 5 with 3 adverts shows index 2 and has index 0 as
	 * next.
	 */
	public static int mGlobalAdvertCurrentPosition = 0;
	/**
	 * Written by setTopAdMsg with the size of the filtered list; this class never reads it.
	 */
	public static int mGlobalUpAdvertListSize = 0;

	// up bar
	private Handler mHeaderHandler;
	private AdMessage mCurrentHeadAdMessage;
	/**
	 * When this is null, processAdvertSwitch does not bring in the other head view, so a
	 * one-advert list stays on one view.
	 */
	private AdMessage mNextHeadAdMessage;
	/**
	 * This is the caller's list object itself, so the removals in setTopAdMsg and
	 * processAdvertSwitch also change the caller's list.
	 */
	private ArrayList<AdMessage> mTopAdMessageList;

	/**
	 * HEAD_VIEW_ONE and HEAD_VIEW_TWO select which head view to fill or switch away from;
	 * HEAD_VIEW_ALL only hides both.
	 */
	private final int HEAD_VIEW_ONE = 1001;
	private final int HEAD_VIEW_TWO = 1002;
	private final int HEAD_VIEW_ALL = 1003;

	/**
	 * Set when the matching view was supplied; they gate view setup and drawing.
	 */
	private boolean addFooter = false, addUpbarView = false;

	private TextView tvFooter;

	private ImageView ivFooter;
	private ImageView iconFooter;

	private ImageView ivDelFooter;

	private View headViewOne, headViewTwo, footerView;

	private final Context mContext;
	private final AdClickListener mAdClickListener;
	private AdShowCallBack mFooterAdShowCallBack;
	private AdShowCallBack mHeaderAdShowCallBack;

	/**
	 * Filled by processFooterData from the current footer message and read by
	 * processFooterMessage, so parsing has to come first.
	 */
	private String footerTxtContent;
	private String footerFileId;
	private String footerType;

	/**
	 * Built in initHeadViewGroup: the exit animation slides a view up by the bar height and the
	 * bottom enter animation slides one in from below.
	 */
	private TranslateAnimation mVerticalExitAnimation;
	private TranslateAnimation mVerticalBottomEnterAnimation;
	private Animation mTopViewEnterAnimation;

	/**
	 * show is called when a bar's timer starts, and dimission when its awaysecs have elapsed.
	 */
	public interface AdShowCallBack {
		public void show(AdMessage curAdMessage);

		public void dimission(AdMessage curAdMessage);
	}

	/**
	 * Close callbacks pass autoClose false from the close buttons and true from
	 * autoAdOnCloseNotCloseView.
	 */
	public interface AdClickListener {
		public void adOnTopBarClose(AdMessage curMessage, boolean autoClose);

		public void adOnTopBarClick(AdMessage curMessage);

		public void adOnDownBarClick(AdMessage curMessage);

		public void adOnDownBarClose(AdMessage curMessage, boolean autoClose);
	}

	/**
	 * Both Handlers are created with the no-argument constructor, so they post to the Looper of
	 * the constructing thread, normally the UI thread.
	 */
	public AdShowManage(View upBarViewGroup, View footerView, Context context,
			AdClickListener adClickListener) {
		mContext = context;
		mAdClickListener = adClickListener;
		mFooterHandler = new Handler();
		mHeaderHandler = new Handler();
		if (upBarViewGroup != null) {
			Log.v(TAG, "head set ok ");
			headViewOne = upBarViewGroup
					.findViewById(R.id.layout_tab_top_msg_tip);
			headViewTwo = upBarViewGroup
					.findViewById(R.id.layout_tab_top_msg_tip2);
			addUpbarView = true;
		} else {
			headViewOne = null;
			headViewTwo = null;
			addUpbarView = false;
		}

		if (footerView != null) {
			this.footerView = footerView;
			addFooter = true;
		} else {
			this.footerView = null;
			addFooter = false;
		}
		// Reads the two flags set just above, so it must run after them.
		initChildView();
	}

	private void initChildView() {
		if (addUpbarView) {
			initHeadViewGroup();
		}
		if (addFooter) {
			initFooterView();
		}
	}

	private void initHeadViewGroup() {
		// 51.3 dip is converted to pixels and used as the slide distance; both slides last 300 ms.
		float height = Common.dip2px(mContext, 51.3f);
		mVerticalExitAnimation = new TranslateAnimation(0, 0, 0, -height);
		mVerticalExitAnimation.setDuration(300);

		mVerticalBottomEnterAnimation = new TranslateAnimation(0, 0, height, 0);
		mVerticalBottomEnterAnimation.setDuration(300);

		mTopViewEnterAnimation = AnimationUtils.loadAnimation(mContext,
				R.anim.head_advert_enter);
	}

	/**
	 * Looks up the footer's child views once; processFooterMessage uses them without checking for
	 * null.
	 */
	private void initFooterView() {

		tvFooter = (TextView) footerView
				.findViewById(R.id.textview_bottom_msg_tip);
		ivDelFooter = (ImageView) footerView
				.findViewById(R.id.button_delete_bottom_msg);
		ivFooter = (ImageView) footerView
				.findViewById(R.id.imageview_tab_bottom_tip);
		iconFooter = (ImageView) footerView
				.findViewById(R.id.icon_tab_bottom_msg);
	}

	/**
	 * A null or empty list clears the current and next adverts and, through processAdvertSwitch,
	 * hides head view one.
	 */
	public void setTopAdMsg(ArrayList<AdMessage> adMessageList,
			AdShowCallBack callBack) {
		if (adMessageList != null && adMessageList.size() > 0) {
			mTopAdMessageList = adMessageList;
			mHeaderAdShowCallBack = callBack;

			// remove(i--) keeps the index on the element that slid into the freed slot: with [A,
			// B, C] and B invalid, i goes back to 0, the loop increments it, and C is checked at
			// index 1.
			for (int i = 0; i < mTopAdMessageList.size(); i++) {
				AdMessage upbarAdMessage = mTopAdMessageList.get(i);
				Log.d(TAG, "init admessage is: " + upbarAdMessage.msgId);
				boolean needShow = isAvailableHeadMessage(upbarAdMessage);
				if (!needShow) {
					Log.d(TAG, "upbar advert admessage data is invalid !!!   "
							+ upbarAdMessage.msgId);
					mTopAdMessageList.remove(i--);
				}
			}

			mGlobalUpAdvertListSize = mTopAdMessageList.size();

			// Pending Runnables from the previous list are dropped before the current and next
			// adverts are worked out again.
			cancelHeaderTimer();
			reInitTwoAdMsgData();

			// The first advert always goes into head view one with isFirstShow true, so it gets
			// the enter animation when both views are hidden.
			if (mCurrentHeadAdMessage != null) {
				processHeadMessage(mCurrentHeadAdMessage, HEAD_VIEW_ONE, true);
			}
			// If the filtered list is empty, the current advert is null and this only logs.
			startHeaderTimer(HEAD_VIEW_ONE);
		} else {
			mNextHeadAdMessage = null;
			processAdvertSwitch(true, HEAD_VIEW_ONE);
			mCurrentHeadAdMessage = null;
			Log.v(TAG, "setAdMsgManage(param) the param is null");
		}
	}

	/**
	 * Picks current = position mod size and next = (position + 1) mod size; for example, position
	 * 4 and size 3 give indexes 1 and 2. With one advert next is null, and a negative counter
	 * clears both.
	 */
	public void reInitTwoAdMsgData() {
		Log.d(TAG, "the global position is ----> " + mGlobalAdvertCurrentPosition
				+ "  =====  the top admessage size is -----> "
				+ mTopAdMessageList.size());
		if (mTopAdMessageList == null || mTopAdMessageList.size() <= 0
				|| mGlobalAdvertCurrentPosition < 0) {
			Log.d(TAG, "not hava available head message !!!");
			mCurrentHeadAdMessage = null;
			mNextHeadAdMessage = null;
		} else {
			mCurrentHeadAdMessage = mTopAdMessageList
					.get(mGlobalAdvertCurrentPosition
							% mTopAdMessageList.size());
			if (mTopAdMessageList.size() > 1) {
				mNextHeadAdMessage = mTopAdMessageList
						.get((mGlobalAdvertCurrentPosition + 1)
								% mTopAdMessageList.size());
			} else {
				mNextHeadAdMessage = null;
			}
		}
	}

	/**
	 * Static, so the rotation of every instance starts again from index 0.
	 */
	public static void resetGlobalCurrentPositionCounter() {
		mGlobalAdvertCurrentPosition = 0;
	}

	public static void increaseGlobalCurrentPositionCounter() {
		mGlobalAdvertCurrentPosition++;
	}

	/**
	 * The footer is drawn only when the message type equals TYPE_DOWN_BAR, but the callback and
	 * timer start for any non-null message. A null message hides the footer.
	 */
	public void setDownAdMsg(AdMessage adMessage, AdShowCallBack callBack) {
		if (adMessage != null) {
			mCurrentFooterAdMessage = adMessage;
			processFooterData(mCurrentFooterAdMessage);
			if (AdMessage.TYPE_DOWN_BAR.equals(footerType)) {
				processFooterMessage(mCurrentFooterAdMessage);
			} else {
				Log.v(TAG,
						"===========top ad bar type is error -- " + footerType);
			}
			// Has to be stored before startFooterTimer, which calls show on it at once.
			mFooterAdShowCallBack = callBack;
			startFooterTimer();
		} else {
			if (footerView != null) {
				footerView.setVisibility(View.GONE);
			}
			mCurrentFooterAdMessage = null;
			Log.v(TAG, "setAdMsgManage(param) the param is null");
		}
	}

	private Handler mFooterHandler;

	/**
	 * Cancels earlier footer Runnables, reports show, stamps startShowTime, then posts the
	 * dismissal after awaysecs seconds (awaysecs 8 gives 8000 ms). The Runnable only reports and
	 * does not hide the footer.
	 */
	private void startFooterTimer() {
		if (mFooterHandler == null) {
			mFooterHandler = new Handler();
		}
		cancelFooterTimer();
		mFooterAdShowCallBack.show(mCurrentFooterAdMessage);
		mCurrentFooterAdMessage.startShowTime = System.currentTimeMillis();

		mFooterHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The field is read when the Runnable runs, so if clearData has nulled it nothing
				// is reported.
				if (mCurrentFooterAdMessage != null) {
					mFooterAdShowCallBack.dimission(mCurrentFooterAdMessage);
				}
			}
		}, mCurrentFooterAdMessage.awaysecs * 1000);
	}

	/**
	 * show is reported before the timeout check, so an advert that has timed out is still reported
	 * as shown.
	 */
	private void startHeaderTimer(final int whichView) {
		if (mHeaderHandler == null) {
			mHeaderHandler = new Handler();
		}
		if (mCurrentHeadAdMessage != null) {
			mHeaderAdShowCallBack.show(mCurrentHeadAdMessage);
			// advert message timeout check (a timeout of 0 never expires, as in AdMessage's queries)
			if (mCurrentHeadAdMessage.timeout != 0 && DataUtils.isTimeout(Global.getServerTimestampe(),
					mCurrentHeadAdMessage.timeout,
					Global.getLocalTimestampe())) {
				// An advert that has timed out is removed at once; processAdvertSwitch then brings
				// in the next one, if there is one, and starts its timer.
				Log.d(TAG, "the admessage " + mCurrentHeadAdMessage.msgId
						+ " is timeout !!!");
				processAdvertSwitch(true, whichView);
			} else {
				// The Runnable reads mCurrentHeadAdMessage when it runs, not when it is posted.
				mHeaderHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mHeaderAdShowCallBack
								.dimission(mCurrentHeadAdMessage);
						// With removeCurrent false the counter advances and, when a next advert
						// exists, the other view's timer starts, so the rotation keeps going
						// through posted Runnables.
						processAdvertSwitch(false, whichView);
						// a single advert has no next one to switch to, so restart its timer
						if (mTopAdMessageList != null
								&& mTopAdMessageList.size() == 1) {
							// Cancelling first leaves only one pending dismissal for the single
							// advert.
							cancelHeaderTimer();
							startHeaderTimer(whichView);
						}
					}
				}, mCurrentHeadAdMessage.awaysecs * 1000);
			}
		} else {
			Log.d(TAG, "the current head admessage is null !!!");
		}
	}

	// filter invalid advert message: it needs a loadable picture or a text

	private boolean isAvailableHeadMessage(AdMessage message) {
		// Decoding the bitmap is the only check on the picture. If the data is not valid JSON,
		// both values stay null and the advert is rejected.
		boolean mNoHaveFileAndTxtIsNotOut = false;
		JSONObject object;
		String headerFileId = null, headerTxtContent = null;
		try {
			object = new JSONObject(message.data);
			headerFileId = object.optString(AdMessage.DATA_BACKPIC);
			headerTxtContent = object.optString(AdMessage.DATA_TXT);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (!SU.isEmpty(headerFileId)) {
			Bitmap bitmap = BitmapFactory
					.decodeFile(UserPhotoManager.getTypePhotoPathfile(
							headerFileId, 4,
							false));
			if (bitmap != null) {
				mNoHaveFileAndTxtIsNotOut = true;
			} else {
				mNoHaveFileAndTxtIsNotOut = false;
			}
		}

		// Result: true if the picture decoded or the text is non-empty, and false otherwise.
		if (!mNoHaveFileAndTxtIsNotOut && SU.isEmpty(headerTxtContent)) {
			mNoHaveFileAndTxtIsNotOut = false;
		} else {
			mNoHaveFileAndTxtIsNotOut = true;
		}

		return mNoHaveFileAndTxtIsNotOut;
	}

	/**
	 * Fills the chosen head view from the JSON in adMessage.data and then attaches the close and
	 * click handlers.
	 */
	private void processHeadMessage(final AdMessage adMessage,
			final int whichOfView, boolean isFirstShow) {
		if (headViewOne != null && addUpbarView && headViewTwo != null) {
			View whichView = null;
			if (whichOfView == HEAD_VIEW_ONE) {
				whichView = headViewOne;
			} else if (whichOfView == HEAD_VIEW_TWO) {
				whichView = headViewTwo;
			}

			ImageView ivDelHead = (ImageView) whichView
					.findViewById(R.id.button_tab_delete_top_msg);
			TextView tvHead = (TextView) whichView
					.findViewById(R.id.textview_tab_top_msg_tip);
			ImageView ivHead = (ImageView) whichView
					.findViewById(R.id.imageview_tab_top_tip);
			ImageView iconHead = (ImageView) whichView.findViewById(R.id.icon_tab_top_msg);

			String headerFileId = null;
			String headerTxtContent = null;
			try {
				JSONObject object = new JSONObject(adMessage.data);
				headerFileId = object.optString(AdMessage.DATA_BACKPIC);
				headerTxtContent = object.optString(AdMessage.DATA_TXT);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The enter animation is used only for the first show with both views hidden; during
			// switches processAdvertSwitch starts the slide animations instead.
			if (headViewOne.getVisibility() == View.GONE
					&& headViewTwo.getVisibility() == View.GONE && isFirstShow) {
				whichView.startAnimation(mTopViewEnterAnimation);
			}
			if (whichView.getVisibility() == View.GONE) {
				whichView.setVisibility(View.VISIBLE);
			}

			// A file id whose file does not decode hides the picture, just like a missing id does.
			if (!SU.isEmpty(headerFileId)) {
				Log.v(TAG, " fileId -----  " + headerFileId);
				Bitmap bitmap = BitmapFactory
						.decodeFile(UserPhotoManager.getTypePhotoPathfile(
								headerFileId,
								4, false));
				if (bitmap != null) {
					Log.v(TAG, "show image ");
					ivHead.setVisibility(View.VISIBLE);
					ivHead.setImageBitmap(bitmap);
				} else {
					Log.v(TAG, "show image error drawable is null");
					ivHead.setVisibility(View.GONE);
				}
			} else {
				Log.v(TAG, "show image error - fileid is null");
				ivHead.setVisibility(View.GONE);
			}

			if (!SU.isEmpty(headerTxtContent)) {
				tvHead.setVisibility(View.VISIBLE);
				tvHead.setText(headerTxtContent);
			} else {
				tvHead.setVisibility(View.GONE);
			}
			// the default icon is only shown when there is no picture
			if (SU.isEmpty(headerFileId)) {
				// The icon is chosen from btype: a non-empty btype that is not listed gets the
				// generic icon, and an empty btype hides the icon.
				iconHead.setVisibility(View.VISIBLE);
				if (AdMessage.BTYPE_GIFT.equals(adMessage.btype)) {
					iconHead.setImageResource(R.drawable.outside_receive_gift_noti);
				} else if (AdMessage.BTYPE_CHECKOUT.equals(adMessage.btype)) {
					iconHead.setImageResource(R.drawable.outside_checkout_me_noti);
				} else if (AdMessage.BTYPE_COMMENT.equals(adMessage.btype)) {
					iconHead.setImageResource(R.drawable.outside_comment_noti);
				} else if (AdMessage.BTYPE_FOCUS.equals(adMessage.btype)) {
					iconHead.setImageResource(R.drawable.outside_attention_me_noti);
				} else if (AdMessage.BTYPE_BIND_WEIBO_EMAIL
						.equals(adMessage.btype)) {
					iconHead.setImageResource(R.drawable.outside_bind_weibo_noti);
				} else if (AdMessage.BTYPE_CROSS.equals(adMessage.btype)) {
					iconHead.setImageResource(R.drawable.outside_pass_throught_noti);
				} else if (!SU.isEmpty(adMessage.btype)) {
					iconHead.setImageResource(R.drawable.outside_other_noti);
				} else {
					iconHead.setVisibility(View.GONE);
				}
			} else {
				iconHead.setVisibility(View.GONE);
			}

			// no picture and no text: nothing to show
			if (ivHead.getVisibility() != View.GONE
					|| tvHead.getVisibility() != View.GONE) {

				// The close button appears only when closeable is 1.
				ivDelHead.setVisibility(adMessage.closeable == 1 ? View.VISIBLE
						: View.GONE);

				// Reports a manual close and then removes this advert from the rotation and
				// switches to the next one.
				ivDelHead.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mAdClickListener != null) {
							mAdClickListener
									.adOnTopBarClose(adMessage, false);
						}
						// if close button is click you need switch view and
						// process exit animation
						processAdvertSwitch(true, whichOfView);
					}
				});

				// Click order is web link first, then popWindow, then a plain listener click. A
				// View holds only one click listener, so the latest one replaces any earlier one.
				if (!SU.isEmpty(adMessage.weblink)) {
					String url = adMessage.weblink;
					jumpToWeb(whichView, url, adMessage, true);
				} else if (!SU.isEmpty(adMessage.popWindow)) {
					openPopWindow(whichView, adMessage);
				} else {
					whichView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mAdClickListener != null) {
								mAdClickListener.adOnTopBarClick(adMessage);

								// When clear is 1 the advert stays in the rotation after a click;
								// otherwise it is removed and the view switches.
								if (adMessage.clear != 1) {
									processAdvertSwitch(true, whichOfView);
								}
							}
						}
					});
				}
			}
		} else {
			Log.v(TAG, "==== not find the head view ====");
		}
	}

	/**
	 * Reads the picture and text from the fields that processFooterData filled in, not from
	 * adMessage.data.
	 */
	private void processFooterMessage(final AdMessage adMessage) {
		if (footerView != null && addFooter) {
			footerView.setVisibility(View.VISIBLE);

			if (!SU.isEmpty(footerFileId)) {
				Log.v(TAG, " fileId -----  " + footerFileId);
				Bitmap bitmap = BitmapFactory
						.decodeFile(UserPhotoManager.getTypePhotoPathfile(
								footerFileId,
								4, false));
				if (bitmap != null) {
					Log.v(TAG, " ==================show image ");
					ivFooter.setVisibility(View.VISIBLE);
					ivFooter.setImageBitmap(bitmap);
				} else {
					Log.v(TAG,
							" ==================show image error drawable is null");
					ivFooter.setVisibility(View.GONE);
				}
			} else {
				Log.v(TAG,
						" ======================show image error fileid is null");
				ivFooter.setVisibility(View.GONE);
			}

			if (!SU.isEmpty(footerTxtContent)) {
				tvFooter.setVisibility(View.VISIBLE);
				tvFooter.setText(footerTxtContent);
			} else {
				tvFooter.setVisibility(View.GONE);
			}

			// the default icon is only shown when there is no picture
			if (SU.isEmpty(footerFileId)) {
				// Uses the same icon choice as the head bar; the icon appears only when there is
				// no file id.
				iconFooter.setVisibility(View.VISIBLE);
				if (AdMessage.BTYPE_GIFT.equals(adMessage.btype)) {
					iconFooter.setImageResource(R.drawable.outside_receive_gift_noti);
				} else if (AdMessage.BTYPE_CHECKOUT.equals(adMessage.btype)) {
					iconFooter.setImageResource(R.drawable.outside_checkout_me_noti);
				} else if (AdMessage.BTYPE_COMMENT.equals(adMessage.btype)) {
					iconFooter.setImageResource(R.drawable.outside_comment_noti);
				} else if (AdMessage.BTYPE_FOCUS.equals(adMessage.btype)) {
					iconFooter.setImageResource(R.drawable.outside_attention_me_noti);
				} else if (AdMessage.BTYPE_BIND_WEIBO_EMAIL
						.equals(adMessage.btype)) {
					iconFooter.setImageResource(R.drawable.outside_bind_weibo_noti);
				} else if (AdMessage.BTYPE_CROSS.equals(adMessage.btype)) {
					iconFooter
							.setImageResource(R.drawable.outside_pass_throught_noti);
				} else if (!SU.isEmpty(adMessage.btype)) {
					iconFooter.setImageResource(R.drawable.outside_other_noti);
				} else {
					iconFooter.setVisibility(View.GONE);
				}

			} else {
				iconFooter.setVisibility(View.GONE);
			}
			// no picture and no text: hide the footer
			if (ivFooter.getVisibility() == View.GONE
					&& tvFooter.getVisibility() == View.GONE) {
				// A message with neither a picture nor text hides the whole footer and gets no
				// handlers.
				footerView.setVisibility(View.GONE);
			} else {
				ivDelFooter.setVisibility(adMessage.closeable == 1 ? View.VISIBLE
						: View.GONE);

				ivDelFooter.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The footer timer is not cancelled here, so dimission is still reported
						// when it fires.
						footerView.setVisibility(View.GONE);
						if (mAdClickListener != null) {
							mAdClickListener.adOnDownBarClose(adMessage, false);
						}
					}
				});

				if (!SU.isEmpty(adMessage.weblink)) {
					String url = adMessage.weblink;
					jumpToWeb(footerView, url, adMessage, false);
				} else if (!SU.isEmpty(adMessage.popWindow)) {
					openPopWindow(footerView, adMessage);
				} else {
					footerView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mAdClickListener != null) {
								mAdClickListener.adOnDownBarClick(adMessage);

								// When clear is 1 the footer stays visible after a click.
								if (adMessage.clear!=1) {
									footerView.setVisibility(View.GONE);
								}
							}
						}

					});
				}
			}
		} else {
			Log.v(TAG, "==== not find the footer view ====");
		}
	}

	/**
	 * Clears all three fields first, so a message with no type or with data that is not valid JSON
	 * leaves them null. A null type stops setDownAdMsg from drawing. optString returns an empty
	 * string for a missing key.
	 */
	private void processFooterData(AdMessage adMessage) {
		footerType = null;
		footerFileId = null;
		footerTxtContent = null;
		if (SU.isEmpty(adMessage.type)) {
			Log.v(TAG, "process footer data show ad type null");
		} else {
			footerType = adMessage.type;
			JSONObject object;
			try {
				object = new JSONObject(adMessage.data);
				footerFileId = object.optString(AdMessage.DATA_BACKPIC);
				footerTxtContent = object.optString(AdMessage.DATA_TXT);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The url is captured when the listener is attached. Unless clear is 1, a click marks the
	 * advert invalid through the content resolver and removes it: a head view switches to the next
	 * advert and the footer just hides. The listener is then told, and an ACTION_VIEW intent opens
	 * the link.
	 */
	private void jumpToWeb(final View view, final String url, final AdMessage adMessage, final boolean isTop) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SU.isEmpty(url)) {
					Log.w(TAG, "Empty url");
				} else {
					final Uri uri = Uri.parse(url.trim());
					if (uri == null) {
						Log.w(TAG, "Invalid url - " + url);
					} else {
						if (adMessage.clear!=1) {
							AdMessage.setAllAdMsgInvalid(adMessage,
									mContext.getContentResolver());
							if (view == headViewOne) {
								processAdvertSwitch(true, HEAD_VIEW_ONE);
							} else if (view == headViewTwo) {
								processAdvertSwitch(true, HEAD_VIEW_TWO);
							} else {
								view.setVisibility(View.GONE);
							}
						}
						if (mAdClickListener != null) {
							if (isTop) {
								mAdClickListener.adOnTopBarClick(adMessage);
							} else {
								mAdClickListener.adOnDownBarClick(adMessage);
							}
						}
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						mContext.startActivity(intent);
					}
				}
			}
		});
	}

	/*
	 * process poster ad msg
	 */
	private void openPopWindow(final View view, final AdMessage adMessage) {
		// The popWindow JSON needs a non-empty "title" and "txt"; otherwise the click does
		// nothing. This path never notifies mAdClickListener.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String popWindow = adMessage.popWindow;
				try {
					JSONObject popWindowJson = new JSONObject(popWindow);
					String title = popWindowJson.optString("title");
					String content = popWindowJson.optString("txt");
					if (!SU.isEmpty(content) && !SU.isEmpty(title)) {
						if (adMessage.clear!=1) {
							AdMessage.setAllAdMsgInvalid(adMessage, mContext.getContentResolver());
							if (view == headViewOne) {
								processAdvertSwitch(true, HEAD_VIEW_ONE);
							} else if (view == headViewTwo) {
								processAdvertSwitch(true, HEAD_VIEW_TWO);
							} else {
								view.setVisibility(View.GONE);
							}
						}
						Intent intent = new Intent();
						intent.setClass(mContext, PosterActivityDialog.class);
						intent.putExtra("PopWindowTitle", title);
						intent.putExtra("PopWindowContent", content);
						mContext.startActivity(intent);
					}
				} catch (JSONException e) {
					Log.d(TAG, "parse popwindow json error", e);
				}
			}
		});
	}

	/**
	 * Example: list [A, B, C], position 0, A in view one and B next. When the timer fires
	 * (removeCurrent false), the position becomes 1, view one slides out, and B is drawn into view
	 * two with C as next.
	 */
	public void processAdvertSwitch(boolean removeCurrent, int whichOfView) {
		View whichHeadView = null;
		if (whichOfView == HEAD_VIEW_ONE) {
			whichHeadView = headViewOne;
		} else if (whichOfView == HEAD_VIEW_TWO) {
			whichHeadView = headViewTwo;
		} else if (whichOfView == HEAD_VIEW_ALL) {
			// whichHeadView stays null here, so nothing after the hiding runs.
			hideAllAdView();
		}

		if (whichHeadView != null) {
			if (mCurrentHeadAdMessage != null) {
				if (removeCurrent) {
					// Setting the counter to the index of the current advert before removing it
					// works because the following advert then slides into that index. With [A, B,
					// C], position 2 and C closed, the list becomes [A, B] and 2 % 2 = 0, so A
					// comes next.
					mGlobalAdvertCurrentPosition %= mTopAdMessageList.size();
					mTopAdMessageList.remove(mCurrentHeadAdMessage);
					whichHeadView.setVisibility(View.GONE);
					mCurrentHeadAdMessage = null;

					cancelHeaderTimer();
				} else {
					// Only a timer-driven switch advances the counter; a removal already moves the
					// next advert into place.
					increaseGlobalCurrentPositionCounter();
				}
			} else {
				// Even with no current advert the view is hidden, which is how setTopAdMsg clears
				// the bar when it gets an empty list.
				whichHeadView.setVisibility(View.GONE);
				Log.d(TAG, "mCurrentHeadAdMessage is null !!!");
			}

			// The next advert is checked before reInitTwoAdMsgData runs again, so the other view
			// is filled only if a second advert existed before this switch.
			if (mNextHeadAdMessage != null) {
				// The exit animation runs on a view that is set to GONE right away.
				whichHeadView.startAnimation(mVerticalExitAnimation);
				whichHeadView.setVisibility(View.GONE);

				// refresh current and next advert from the global counter
				reInitTwoAdMsgData();

				// Draws into the view that was not active and restarts the timer there, so views
				// one and two take turns.
				if (mCurrentHeadAdMessage != null) {
					if (whichOfView == HEAD_VIEW_ONE) {
						headViewTwo.startAnimation(mVerticalBottomEnterAnimation);
						processHeadMessage(mCurrentHeadAdMessage, HEAD_VIEW_TWO, false);
						startHeaderTimer(HEAD_VIEW_TWO);
					} else if (whichOfView == HEAD_VIEW_TWO) {
						headViewOne.startAnimation(mVerticalBottomEnterAnimation);
						processHeadMessage(mCurrentHeadAdMessage, HEAD_VIEW_ONE, false);
						startHeaderTimer(HEAD_VIEW_ONE);
					}
				} else {
					Log.d(TAG, "in the process next headMessage the current head message is null !!!");
				}

			} else {
				Log.d(TAG, "mNextHeadAdMessage is null in hideHead");
			}
		}
	}

	/**
	 * Hides the views only when both are bound; it does not touch messages or timers.
	 */
	private void hideAllAdView() {
		if (headViewOne != null && headViewTwo != null) {
			headViewOne.setVisibility(View.GONE);
			headViewTwo.setVisibility(View.GONE);
		}
	}

	public void hideFooter() {
		if (footerView != null) {
			footerView.setVisibility(View.GONE);
		}
	}

	/*
	 * notify the listener that the current ads were closed automatically,
	 * without closing the views
	 */
	public void autoAdOnCloseNotCloseView() {
		// Only the current adverts that are not null are reported; the views and timers are left
		// as they are.
		if (mAdClickListener != null) {
			if (mCurrentHeadAdMessage != null) {
				mAdClickListener.adOnTopBarClose(mCurrentHeadAdMessage, true);
			}
			if (mCurrentFooterAdMessage != null) {
				mAdClickListener.adOnDownBarClose(mCurrentFooterAdMessage, true);
			}
		}
	}

	/**
	 * Clear ad data for the given show type.
	 * 
	 * @param showType
	 *            the showtype of the msg
	 */
	public void clearData(String showType) {
		// The down-bar case does not cancel the footer timer. The up-bar case nulls both head
		// adverts first, so processAdvertSwitch with HEAD_VIEW_ALL only hides the views. Any other
		// type clears both current adverts and hides the footer but leaves the head views visible.
		Log.v(TAG, "clear Data : showType -- " + showType);
		if (AdMessage.TYPE_DOWN_BAR.equals(showType)) {
			mCurrentFooterAdMessage = null;
			hideFooter();
		} else if (AdMessage.TYPE_UP_BAR.equals(showType)) {
			cancelHeaderTimer();
			mCurrentHeadAdMessage = null;
			mNextHeadAdMessage = null;
			processAdvertSwitch(true, HEAD_VIEW_ALL);
		} else {
			cancelHeaderTimer();
			mCurrentHeadAdMessage = null;
			mCurrentFooterAdMessage = null;
			hideFooter();
		}
	}

	/**
	 * destroy or reset head view ...
	 */
	public void setTopAdBar(View upBarViewGroup) {
		// Rebinds the head views and rebuilds the animations but does not redraw the current
		// advert.
		if (upBarViewGroup != null) {
			headViewOne = upBarViewGroup
					.findViewById(R.id.layout_tab_top_msg_tip);
			headViewTwo = upBarViewGroup
					.findViewById(R.id.layout_tab_top_msg_tip2);
			addUpbarView = true;
		} else {
			headViewOne = null;
			headViewTwo = null;
			addUpbarView = false;
		}
		if (addUpbarView) {
			initHeadViewGroup();
		}
	}

	/**
	 * destroy or reset footer view ...
	 */
	public void setFooterAdBar(View footerView) {
		// Rebinds the footer's child views; nothing is redrawn until the next setDownAdMsg.
		if (footerView != null) {
			this.footerView = footerView;
			addFooter = true;
		} else {
			this.footerView = null;
			addFooter = false;
		}
		if (addFooter) {
			initFooterView();
		}
	}

	/**
	 * is can show head view
	 */
	public boolean headViewIsCanShow() {
		// Only head view one is checked.
		return headViewOne == null ? false : true;
	}

	/**
	 * is can show footer view
	 */
	public boolean footerViewIsCanShow() {
		return footerView == null ? false : true;
	}

	/**
	 * is showing head view
	 */
	public boolean headViewIsShowing() {
		// Once head view one is bound, the bar counts as showing if either head view is visible.
		return headViewOne == null ? false : headViewOne.getVisibility() == View.VISIBLE
				|| headViewTwo.getVisibility() == View.VISIBLE;
	}

	/**
	 * is showing footer view
	 */
	public boolean footerViewIsShowing() {
		return footerView == null ? false : footerView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Cancel footer dimission timer
	 */
	public void cancelFooterTimer() {
		// removeCallbacksAndMessages(null) drops every pending Runnable on the footer handler; the
		// header timer has its own handler and is not affected.
		if (mFooterHandler != null) {
			Log.d(TAG, "cancelFooterTimer");
			mFooterHandler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Cancel head dimission timer
	 */
	public void cancelHeaderTimer() {
		if (mHeaderHandler != null) {
			mHeaderHandler.removeCallbacksAndMessages(null);
		}
	}

	/*
	 * check whether the footer advert needs to be overridden
	 */
	public boolean overrideAdFooterMessage(Context mContext, String actionType) {
		// Returns true when no footer advert is current, or when the query finds one with a
		// different id, in which case the current one is first marked invalid. The parameter
		// mContext hides the field of the same name.
		boolean overrideFooter = false;
		AdMessage downbarAdMessage = AdMessage.getDownbarAdMessage(
				mContext.getContentResolver(), actionType);
		if (mCurrentFooterAdMessage != null) {
			if (downbarAdMessage != null
					&& downbarAdMessage.id != mCurrentFooterAdMessage.id) {
				AdMessage.setDownAndPopAdMsgInvalid(mCurrentFooterAdMessage,
						mContext.getContentResolver());
				overrideFooter = true;
			}
		} else {
			overrideFooter = true;
		}
		return overrideFooter;
	}

	/*
	 * check whether the header advert needs to be overridden
	 */
	public boolean overrideAdHeaderMessage(Context mContext, String actionType) {
		// Returns true when no head advert is current or the query finds any up-bar advert. Ids
		// are not compared and nothing is invalidated.
		boolean overrideHeader = false;
		ArrayList<AdMessage> headAdMessages = AdMessage.getUpbarAdMessage(
				mContext.getContentResolver(), actionType);
		if (mCurrentHeadAdMessage == null) {
			overrideHeader = true;
		} else {
			if (headAdMessages != null && headAdMessages.size() > 0) {
				overrideHeader = true;
			}
		}
		return overrideHeader;
	}
}
