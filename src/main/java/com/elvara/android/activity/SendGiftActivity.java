/*
 * Shows the locally stored system gifts in a grid and lets the user send one to a chat friend,
 * paying with coins (kkb) or points (kkd). A grid tap opens a pay-type menu through showdialog,
 * and the chosen type goes to getOrderNoRequest. That method checks the balances held in Global
 * and either calls executeSendGift or posts a shortage message to mHandler. executeSendGift sends
 * an order-number command to the bound service, and handleServiceMessage turns the service's
 * replies into toasts or mHandler messages. Gift pictures come from assets, a local folder or a
 * background download, whose result myHandler decodes, stores and shows.
 */
package com.elvara.android.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvara.android.Constants;
import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.Gift;
import com.elvara.android.helper.CustomizedAlertDialog;
import com.elvara.android.helper.CustomizedContextMenuDialog;
import com.elvara.android.helper.RequestBuilder;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.android.helper.WebHelper;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.common.utils.DialogUtil;
import com.elvara.im.protocol.breq.GetOrderNoRequest;
import com.elvara.im.protocol.req.BusinessRequestCommand;
import com.elvara.im.protocol.req.RequestCommand;
import com.elvara.im.utils.ScheduledAction;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SendGiftActivity extends BaseActivity {

	private static final String TAG = "SendGiftActivity";
	/**
	 * Filled by queryGift in onCreate before initView reads its size. The adapter draws from this
	 * same list, so grid positions index it directly.
	 */
	private ArrayList<Gift> mGifts = null;
	private GridView mGiftGridView;
	private GiftDisplayAdapter displayAdapter;
	private Button mbeforeButton;
	/**
	 * Gift last tapped in the grid. The conversion confirmation reads it here because showdialog
	 * receives a null gift on that path.
	 */
	private Gift mgift;
	private ChatFriend mChatFriend;
	private int mfriendUid;
	private String oppositeSideName;
	/**
	 * Created along with the activity, so it is bound to the thread that builds the activity.
	 * Download callbacks post here so that the ImageView is touched on that thread and not on the
	 * download thread.
	 */
	private MyHandler myHandler = new MyHandler();
	/**
	 * Message codes shared by mHandler and showdialog. They must stay distinct from each other and
	 * from 2, which mHandler uses for the request timeout.
	 */
	private static final int SEND_FAIL_K_COIN_NOT_ENOUGH = 107;
	private static final int SEND_FAIL_K_POINT_NOT_ENOUGH = 108;
	private static final int SEND_GIFT_BEFORE_ALERT = 102;
	private static final int SEND_GIFT_SUCCESS_ALERT = 101;
	private static final int K_COIN_CONVERT_ENOUGH_ALERT = 109;
	private static final int SEND_GIFT_FAIL = 106;
	private CustomizedAlertDialog mDefineAlertDialog;
	private CustomizedContextMenuDialog mContextMenuDialog;
	private String mStrAlertTitle;
	private String mStrAlertContent;
	/**
	 * Shared yes-action for the alert built at the end of showdialog. goBuyKKCoinFace or the
	 * conversion case sets it just before that alert is created.
	 */
	private CustomizedAlertDialog.OnClickYesListener mClickYesListener;
	/**
	 * Lets the background-download toast appear once. getView clears it after the first toast, and
	 * onDestroy clears it too.
	 */
	public boolean mShowToast;
	public static final int PAY_TYPE_OF_K_COIN = 1;
	public static final int PAY_TYPE_OF_K_POINT = 2;
	/**
	 * Pay type picked in the menu, kept so that the conversion confirmation can resend with it. It
	 * stays 0 until a choice is made.
	 */
	private int mPayTypeFlag = 0;
	private TextView mNoGiftTx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_gift_layout);

		((TextView) findViewById(R.id.view_title))
				.setText(getString(R.string.select_gift));
		View top_layout = findViewById(R.id.select_gift_top_layout);
		top_layout.setBackgroundDrawable(Common.setModeREPEAT(this,
				R.drawable.all_bg_repeat_icon, 1));
		mShowToast = true;
		mNoGiftTx = (TextView) findViewById(R.id.not_get_gift_list_tx);
		mChatFriend = (ChatFriend) getIntent().getSerializableExtra(
				"ChatFriend");
		// Without the extra the receiver uid is 0, and that value still goes into the send-gift
		// request string.
		mfriendUid = getIntent().getIntExtra("uid", 0);

		mGiftGridView = (GridView) findViewById(R.id.gift_gridview);
		// Must run before initView, which reads mGifts for its size and hands it to the adapter.
		queryGift();
		initView();
	}

	/**
	 * view data initial.
	 */
	private void initView() {
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mbeforeButton = Common.getBackBut(this);
		LinearLayout mAddLeftView = (LinearLayout) findViewById(R.id.add_leftView);
		mAddLeftView.addView(mbeforeButton, lParams);
		// oppositeSideName feeds the confirmation text in showdialog. When there is no friend
		// object, it falls back to an error string.
		if (mChatFriend != null) {
			oppositeSideName = mChatFriend.getPossibleName();
			Log.v(TAG, "Send object is" + oppositeSideName);
		} else {
			oppositeSideName = getString(R.string.user_space_title_error);
		}
		Log.v(TAG, "the gift list size is: " + mGifts.size());
		// An empty list only reveals the notice text; the grid still gets an adapter with zero
		// items.
		if (mGifts.size() <= 0) {
			mNoGiftTx.setVisibility(View.VISIBLE);
		}
		displayAdapter = new GiftDisplayAdapter(this, R.layout.gift_content_item,
				mGifts);
		mGiftGridView.setAdapter(displayAdapter);
		// A transparent ColorDrawable(0) as the selector hides the grid's press highlight.
		mGiftGridView.setSelector(new ColorDrawable(0));
		mGiftGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mgift = mGifts.get(position);
				if (mgift != null) {
					showdialog(SEND_GIFT_BEFORE_ALERT, mgift);
				} else {
					SU.showOwnToast(getApplicationContext(),
							R.string.gift_data_error);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		mShowToast = false;
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		// Binding is requested on every resume, so the service connection is in place before a
		// send.
		startBindService();
	}

	@Override
	protected void onServiceConnectedCallback() {
		super.onServiceConnectedCallback();
	}

	@Override
	protected void handleServiceMessage(int commId, Object busiModelArg) {
		super.handleServiceMessage(commId, busiModelArg);
		// Each reply is acted on only when isCommandResponseDelayedAndMakeDefaultStatus returns
		// false; otherwise it is dropped. Success and failure go through mHandler, while the other
		// codes show a toast at once.
		switch (commId) {
		case 1207:
			if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
				dismissDialog(mProgressDialog);
				String errorReason = (String) busiModelArg;
				DialogUtil.showDefineToast(this, errorReason,
						R.drawable.wait_dialog_bg_icon);
			}
			break;
		case 1211:
			if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
				dismissDialog(mProgressDialog);
				mHandler.sendEmptyMessage(SEND_GIFT_SUCCESS_ALERT);
			}
			break;
		case 1212:
			if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
				dismissDialog(mProgressDialog);
				// The failure text is only logged; the user sees the generic failure toast from
				// mHandler.
				String failReasonInfo = (String) busiModelArg;
				Log.v(TAG, "send gift fail erro info: " + failReasonInfo);
				mHandler.sendEmptyMessage(SEND_GIFT_FAIL);
			}
			break;
		case 1269:
			if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
				dismissDialog(mProgressDialog);
				DialogUtil.showDefineToast(this,
						R.string.blance_not_enough,
						R.drawable.wait_dialog_bg_icon);
			}
			break;
		case 1268:
			if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
				dismissDialog(mProgressDialog);
				DialogUtil.showDefineToast(this,
						R.string.gift_not_exit,
						R.drawable.wait_dialog_bg_icon);
			}
			break;
		case 1270:
			if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
				dismissDialog(mProgressDialog);
				DialogUtil.showDefineToast(this,
						R.string.invalid_orders,
						R.drawable.wait_dialog_bg_icon);
			}
			break;
		case 1271:
			if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
				dismissDialog(mProgressDialog);
				DialogUtil.showDefineToast(this,
						R.string.gift_expired,
						R.drawable.wait_dialog_bg_icon);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Checks the local balance for the chosen pay type before sending the
	 * gift.
	 */
	private void getOrderNoRequest(Gift activeGift, int payType) {
		// Coin pay needs kkb coins on hand: for example, kkb 30 with 25 coins posts
		// SEND_FAIL_K_COIN_NOT_ENOUGH. Point pay first tries points alone, then points plus coins
		// times Global.getKBRate(). Any other payType does nothing.
		int local_kcoin = Global.getMyKKMoney();
		int local_kpoint = Global.getMyKKKd();
		Log.v(TAG, "the total kk coin is: " + local_kcoin + "kk point is: "
				+ local_kpoint);
		if (payType == PAY_TYPE_OF_K_COIN) {
			if (local_kcoin < activeGift.kkb) {
				mHandler.sendEmptyMessage(SEND_FAIL_K_COIN_NOT_ENOUGH);
				return;
			} else {
				executeSendGift(activeGift, payType);
			}
		}
		if (payType == PAY_TYPE_OF_K_POINT) {
			if (local_kpoint >= activeGift.kkd) {
				executeSendGift(activeGift, payType);
			} else {
				// Example: kkd 50, points 20, coins 4 and rate 10 give 4*10+20 = 60 ≥ 50, so the
				// user is asked to confirm a conversion rather than told it failed. With 2 coins
				// the sum is 40, and the shortage message is posted instead.
				if (Global.getKBRate() * local_kcoin + local_kpoint >= activeGift.kkd) {
					mHandler.sendEmptyMessage(K_COIN_CONVERT_ENOUGH_ALERT);
				} else {
					mHandler.sendEmptyMessage(SEND_FAIL_K_POINT_NOT_ENOUGH);
				}
			}
		}
	}

	private void executeSendGift(final Gift activeGift, int payType) {
		// The same iqid keys both the stored send-gift string and the order-number command.
		int iqid = Global.getNextIqId();
		String[] getOrderData = { String.valueOf(1),
				RequestBuilder.buildSendGiftReqStr(Global.getCommonUid(),
						mfriendUid, activeGift.giftId, "") };
		this.putIqCommand(iqid, getOrderData);
		String reqStr = RequestBuilder.buildGetOrderNoReqStr(Global.getCommonUid(), 1, activeGift.giftId, 1, payType);
		GetOrderNoRequest getOrderNoRequest = new GetOrderNoRequest(reqStr);
		final BusinessRequestCommand businessRequestCommand = new BusinessRequestCommand(
				10,
				getOrderNoRequest);
		businessRequestCommand.mIqId = iqid;
		// Only one command may wait at a time. If one is pending, this request is registered under
		// its iqid, but no dialog, timer or send follows.
		if (!isWaitingCommandResponse()) {
			// Cancelling the progress dialog withdraws the command and calls the same status reset
			// that the reply handlers use.
			showProgressDialog(this, 0, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cancelRequestCommand(businessRequestCommand);
					isCommandResponseDelayedAndMakeDefaultStatus();
				}
			}, true);
			// When it fires, the scheduled action posts message 2 with the command to mHandler.
			// mHandler then dismisses the progress dialog, cancels the command and shows the
			// timeout toast.
			scheduleCommandResponse(0, new ScheduledAction() {
				public void run() {
					if (mHandler != null) {
						// 2 is the request timeout message
						mHandler.sendMessage(mHandler.obtainMessage(
								2,
								businessRequestCommand));
					}
				}
			});

			sendMessage2Service(1110, 3,
					businessRequestCommand);
		}
	}

	public void downGiftPicture(final String fileId, final ImageView imageAvater,
			WeakReference<SendGiftActivity> mActivity) {
		// The callback may run on the download thread. On success it only posts message 0 to
		// myHandler, with the ImageView as obj and fileId in the bundle. On failure it just logs,
		// and the cell keeps no picture.
		UserPhotoManager.DownloadCallback callback = new UserPhotoManager.DownloadCallback() {

			public void onSucceed(String fileId) {
				Log.i(TAG, "下载礼物成功");
				Bundle bundle = new Bundle();
				bundle.putString("fileId", fileId);
				Message msg = myHandler.obtainMessage(0, imageAvater);
				msg.setData(bundle);
				msg.sendToTarget();
			}

			public void onFailed(String fileId) {
				Log.w(TAG, "礼物下载失败");
			}

		};
		UserPhotoManager.downloadWithNewThread(fileId, 0, callback);
	}

	private void showdialog(int message, final Gift activeGift) {
		boolean isSend = false;
		int[] nums = null;
		switch (message) {
		// Only this case sets isSend, which skips the alert below and shows the pay-type menu
		// instead.
		case SEND_GIFT_BEFORE_ALERT:
			isSend = true;
			String gift_coin_value_text = null;
			String gift_name = null;
			// The two-option menu appears only when the gift has a point price. Menu position 0 is
			// coin pay and 1 is point pay, matching the switch in the item listener below. The
			// point figure shown is kkd.
			if (activeGift.kkd > 0) {
				gift_coin_value_text = getString(R.string.k_coin_value_text,
						activeGift.kkb)
						+ "/"
						+ getString(R.string.k_point_value_text, activeGift.kkd);
				nums = new int[] { R.string.k_coin_pay, R.string.k_point_pay };
			} else {
				gift_coin_value_text = getString(R.string.k_coin_value_text,
						activeGift.kkb);
				nums = new int[] { R.string.k_coin_pay };
			}
			
			// The displayed name follows the device language: the English name in an English
			// environment, the Chinese one otherwise.
			if (Common.isEnglishEnvironment(getApplicationContext())) {
				gift_name = activeGift.giftNameEN;
			} else {
				gift_name = activeGift.giftNameZh;
			}
			String contentStr = getString(R.string.send_gift_before_alert,
					oppositeSideName, gift_name,
					gift_coin_value_text);
			mContextMenuDialog = new CustomizedContextMenuDialog(this,
					R.drawable.define_appear_icon, getString(R.string.send_gift),
					nums,
					new CustomizedContextMenuDialog.ContextOnClickNoListener() {

						public void onContextClickNo() {
						}
					});
			if (mContextMenuDialog != null) {
				mContextMenuDialog.show();
			}
			mContextMenuDialog.setContentTextView(contentStr);
			mContextMenuDialog
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// Position 1 exists only when the menu listed two options, so a
							// coin-only gift can reach only case 0.
							switch (position) {
							case 0:
								// The pay type is recorded before the balance check, so a later
								// conversion confirmation resends with the same type.
								mPayTypeFlag = PAY_TYPE_OF_K_COIN;
								getOrderNoRequest(activeGift, PAY_TYPE_OF_K_COIN);
								break;
							case 1:
								mPayTypeFlag = PAY_TYPE_OF_K_POINT;
								getOrderNoRequest(activeGift, PAY_TYPE_OF_K_POINT);
								break;
							default:
								break;
							}
							mContextMenuDialog.dismiss();
						}
					});
			break;
		case SEND_FAIL_K_COIN_NOT_ENOUGH:
			isSend = false;
			mStrAlertTitle = getString(R.string.send_gift_failue);
			mStrAlertContent = getString(R.string.k_coin_rechargeable_alert);
			// Only sets mClickYesListener. The dialog itself is built after the switch, using the
			// title and content set above.
			goBuyKKCoinFace();
			break;
		case SEND_FAIL_K_POINT_NOT_ENOUGH:
			isSend = false;
			mStrAlertTitle = getString(R.string.send_gift_failue);
			mStrAlertContent = getString(R.string.coin_or_point_not_enough);
			goBuyKKCoinFace();
			break;
		case K_COIN_CONVERT_ENOUGH_ALERT:
			isSend = false;
			mStrAlertTitle = getString(R.string.warm_alert_info);
			mStrAlertContent = getString(R.string.k_coin_replace_alert);
			mClickYesListener = new CustomizedAlertDialog.OnClickYesListener() {

				public void onClickYes() {
					// Runs after the user confirms. It reads mgift and mPayTypeFlag because this
					// path receives a null activeGift.
					executeSendGift(mgift, mPayTypeFlag);
				}
			};
			break;
		default:
			break;
		}
		// Every case except the pre-send menu ends here with a fresh alert. Any earlier alert is
		// dismissed first so that they don't stack.
		if (!isSend) {
			if (mDefineAlertDialog != null) {
				mDefineAlertDialog.dismiss();
			}
			mDefineAlertDialog = new CustomizedAlertDialog(SendGiftActivity.this,
					R.drawable.define_buy_kpoint_icon, mStrAlertTitle,
					mStrAlertContent, mClickYesListener,
					new CustomizedAlertDialog.OnClickNoListener() {

						public void onClickNo() {
						}
					});
			if (mDefineAlertDialog != null) {
				showAndManageDialog(mDefineAlertDialog);
			}
			// Only the two shortage alerts relabel the yes button as recharge; the conversion
			// alert keeps its default text.
			if ((message == SEND_FAIL_K_POINT_NOT_ENOUGH)
					|| (message == SEND_FAIL_K_COIN_NOT_ENOUGH)) {
				mDefineAlertDialog.setYesButText(getString(R.string.rechargealbe_k_coin));
			}
		}
	}

	/**
	 * Points the shared yes-action at the coin web app page. It opens nothing by itself; the page
	 * opens only when the alert's yes button is pressed.
	 */
	private void goBuyKKCoinFace() {
		mClickYesListener = new CustomizedAlertDialog.OnClickYesListener() {
			public void onClickYes() {
				WebHelper
						.startWebAppWithPath(
								SendGiftActivity.this,
								110,
								false,
								SendGiftActivity.this
										.getString(R.string.webapp_kmoney_name),
								"/kmoney.html");
			}
		};
	}

	/**
	 * Bound to the thread that creates the activity, it receives messages from service replies,
	 * balance checks and the timeout action. Every showdialog call here passes a null gift, and
	 * none of those alert cases reads it.
	 */
	private final Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SEND_GIFT_SUCCESS_ALERT:
				SU.showOwnToast(getApplicationContext(),
						R.string.send_gift_success);
				break;
			case 2:
				// request timeout
				dismissDialog(mProgressDialog);
				Object obj = msg.obj;
				// obj is the command passed by the timeout action; the type check guards against
				// other senders of code 2.
				if (obj != null && obj instanceof RequestCommand) {
					RequestCommand requestCommand = (RequestCommand) obj;
					cancelRequestCommand(requestCommand);
				}
				SU.showOwnToast(SendGiftActivity.this,
						R.string.request_timeout);
				break;
			case SEND_GIFT_FAIL:
				SU.showOwnToast(getApplicationContext(),
						R.string.send_gift_failue);
				break;
			case SEND_FAIL_K_COIN_NOT_ENOUGH:
				showdialog(SEND_FAIL_K_COIN_NOT_ENOUGH, null);
				break;
			case SEND_FAIL_K_POINT_NOT_ENOUGH:
				showdialog(SEND_FAIL_K_POINT_NOT_ENOUGH, null);
				break;
			case K_COIN_CONVERT_ENOUGH_ALERT:
				showdialog(K_COIN_CONVERT_ENOUGH_ALERT, null);
				break;
			default:
				Log.v(TAG,
						"Forgot to catch handler message - " + msg.what);
				break;
			}
		}
	};

	private void queryGift() {
		// Runs the content-resolver query on the calling thread, which during onCreate is the UI
		// thread.
		mGifts = Gift.getSystemGiftList(getContentResolver());
	}

	/**
	 * display adapter for gift data.
	 */
	private static class GiftDisplayAdapter extends BaseAdapter {

		private final ArrayList<Gift> mLocalGift;
		/**
		 * Weak reference to the activity, which getView uses for inflation and strings and also
		 * passes to downGiftPicture.
		 */
		private final WeakReference<SendGiftActivity> mActivity;

		public GiftDisplayAdapter(Context context, int textViewResourceId,
				ArrayList<Gift> gift) {
			mActivity = new WeakReference<SendGiftActivity>(
					(SendGiftActivity) context);
			this.mLocalGift = gift;
		}

		public int getCount() {
			return mLocalGift.size();
		}

		public Object getItem(int position) {
			return mLocalGift.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			SendGiftActivity activity = mActivity.get();
			View view = activity.getLayoutInflater().inflate(
					R.layout.gift_content_item, parent, false);
			ImageView giftView = (ImageView) view
					.findViewById(R.id.switch_image);
			TextView giftNameView = (TextView) view
					.findViewById(R.id.text_Switcher);
			TextView giftPointValue = (TextView) view
					.findViewById(R.id.k_point_value);
			TextView giftCoinValue = (TextView) view
					.findViewById(R.id.k_coin_value);
			Gift localGift = mLocalGift.get(position);
			String fileId = localGift.fileId;
			Log.v(TAG, "gift fileid is: "
					+ fileId);
			String gift_coin_value = String.valueOf(localGift.kkb);
			// The point price shown is kkd; its line is only made visible when kkd > 0.
			String gift_point_value = String.valueOf(localGift.kkd);
			String gift_name = null;
			if (Common.isEnglishEnvironment(activity)) {
				gift_name = localGift.giftNameEN;
			} else {
				gift_name = localGift.giftNameZh;
			}
			if (localGift.kkd > 0) {
				giftPointValue.setVisibility(View.VISIBLE);
			}
			// Lookup order is the bundled asset smallgift/<fileId>, then a non-empty file of that
			// name in the server download folder, then a background download.
			Bitmap bitmap = Common.getImageBitmapFromAsset(activity, "smallgift/"+fileId);
			if (bitmap == null) {
				File file = new File(Constants.SMALL_GIFT_PHOTO_FROM_SERVER_FOLDER, fileId);
				if (file.exists() && file.length() > 0) {
					bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				}
			}
			if (bitmap == null) {
				Log.w(TAG, "本地获取礼物图片出错，可能本地不存在这张图片");
				activity.downGiftPicture(fileId, giftView, mActivity);
				// Shows the download notice once per activity instance, however many rows lack a
				// picture.
				if (activity.mShowToast) {
					SU.showOwnToast(activity, activity.getString(R.string.dowload_gift_at_background));
					activity.mShowToast = false;
				}
			} else {
				giftView.setImageBitmap(bitmap);
			}
			giftNameView.setText(gift_name);
			giftPointValue.setText(activity.getString(R.string.k_point_value_text_2, gift_point_value));
			giftCoinValue.setText(activity.getString(R.string.k_coin_value_text, gift_coin_value));
			return view;
		}
	}

	/**
	 * Completes a download on the handler's thread. It decodes the fetched file with a sample
	 * argument of 2, then passes the bitmap to Common.bitmapToPng with the folder and fileId that
	 * getView checks. Finally it sets the bitmap on the ImageView carried in the message.
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ImageView giftView = (ImageView) msg.obj;
			String fileId = msg.getData().getString("fileId");
			Bitmap bitmap = Common.getBitmapInSample(
					UserPhotoManager.getSpaceMiddlePhotoPathfile(fileId), 2);
			if (bitmap != null) {
				Common.bitmapToPng(bitmap,
						Constants.SMALL_GIFT_PHOTO_FROM_SERVER_FOLDER,
						fileId, false);
				giftView.setImageBitmap(bitmap);
			} else {
				Log.e(TAG, "下载完成的图片读取失败");
			}
		}
	}
}
