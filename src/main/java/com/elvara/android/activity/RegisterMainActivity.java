/*
 * Shows the registration landing screen: a grid of stock avatars with random distances that is
 * later filled with nearby users' real avatars, plus buttons to register, log in or open a privacy
 * page. onCreate picks the grid size from the screen height before the adapter is built. Once the
 * location listener fires, an LBS search is sent to the service. When the service answers with
 * message 1246, friends are read from the content provider, cached avatars are drawn at once, and
 * missing ones are fetched by two worker threads that post results to mHandler. Connecting to the
 * service sends a pre-login device-info request and a registration step report.
 */
package com.elvara.android.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.elvara.android.Config;
import com.elvara.android.Global;
import com.elvara.android.KKApplication;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.helper.AvatarCache;
import com.elvara.android.helper.LocationHelper;
import com.elvara.android.helper.RequestBuilder;
import com.elvara.android.helper.StatManager;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.location.GeoPoint;
import com.elvara.common.log.Log;
import com.elvara.common.utils.DialogUtil;
import com.elvara.im.protocol.breq.DeviceInfoRequest;
import com.elvara.im.protocol.breq.LbsSearchRequest;
import com.elvara.im.protocol.req.PreLoginRequestCommand;
import com.elvara.im.protocol.req.ReportRequestCommand;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Uses sendMessage2Service and startBindService from BaseActivity and overrides its service
 * callbacks to drive the registration screen.
 */
public class RegisterMainActivity extends BaseActivity {
	private static final String TAG = "RegisterMainActivity";

	public static final String REGISTER_BACK_CODE = "register_back_code";

	/**
	 * Request codes for startActivityForResult; onActivityResult finishes this screen when either
	 * child activity returns RESULT_OK.
	 */
	private final int REQUEST_LOGIN = 1;
	private final int REQUEST_REGISTER = 2;

	/** 注册成功 */
	public static final int REGISTER_SUCCESS = 3;
	/** 注册失败 */
	public static final int REGISTER_FAILED = 4;
	/** 网络不稳定,注册失败 */
	public static final int NETWORK_FAILED = 6;

	public static final int SET_TRUE_GRIDVIEW_BG = 7;

	/**
	 * Static, so the value chosen in onCreate is shared by every instance. DefaultAdapter sizes
	 * its arrays from it at construction, and the LBS request uses it as the record count.
	 */
	private static int photoNums = 8;

	/**
	 * Maps a grid position to the av_layout2 view of that cell. DefaultAdapter.getView fills it as
	 * cells are inflated, and it is read when real avatars arrive, so a position whose cell was
	 * never inflated yields null.
	 */
	private HashMap<Integer, View> mItemViews;

	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		KKPreferenceManager.setScreenWidth(mScreenWidth);
		setContentView(R.layout.secure_register);
		findViewById(R.id.secure_register_top_layout).setBackgroundDrawable(
				Common.setModeREPEAT(this, R.drawable.all_bg_repeat_icon, 1));
		// Example: a height of 480 falls in the second branch and gives a 12-cell grid; any height
		// above 500 gives 16.
		if (mScreenHeight <= 350) {
			photoNums = 8;
		} else if (mScreenHeight <= 500) {
			photoNums = 12;
		} else {
			photoNums = 16;
		}
		((RelativeLayout) findViewById(R.id.regist_back_layout))
				.setBackgroundDrawable(Common.setModeREPEAT(this,
						R.drawable.register_around_friend_bg, 1));
		Button btnRegister = ((Button) findViewById(R.id.btn_register));
		btnRegister.setTextColor(Color.rgb(255, 255, 255));
		btnRegister.setOnClickListener(btnRegisterMsgListener);
		
		View aboveGridView = findViewById(R.id.above_gridview);
		aboveGridView.setOnTouchListener(new View.OnTouchListener() {
	         public boolean onTouch(View v, MotionEvent event) {
	        	 // Returning true consumes every touch delivered to this overlay view, so those
	        	 // events are not handled further.
	        	 return true;
	         }
	        });
		final LinearLayout rightView = (LinearLayout) this
				.findViewById(R.id.add_rightView);
		// 添加登录关于layout
		ImageView privacyIcon = new ImageView(this);
		privacyIcon.setPadding(10, 10, 10, 10);
		privacyIcon.setBackgroundResource(R.drawable.i_selector);
		privacyIcon.setOnClickListener(btnPrivacyListener);
		rightView.addView(privacyIcon);

		LinearLayout centerView = (LinearLayout) findViewById(R.id.add_centerView);
		ImageView logo = new ImageView(this);
		logo.setImageResource(R.drawable.logo_title_bar);
		centerView.addView(logo);

		Button btnLogin = (Button) findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramAnonymousView) {
				// Step 16 is reported before the login screen opens; step 10 is reported after the
				// pre-login request.
				sendRegisterStepReport(16);
				Intent localIntent = new Intent(RegisterMainActivity.this,
						LoginActivity.class);
				RegisterMainActivity.this.startActivityForResult(localIntent,
						REQUEST_LOGIN);
			}
		});
		// When this config check holds, both buttons get a fixed height of 30 dp converted to
		// pixels.
		if (Config.isRecorderNewNeeded()) {
			btnRegister.setHeight(Common.dip2px(this, 30));
			btnLogin.setHeight(Common.dip2px(this, 30));
		}
		// initDefault must come after photoNums is chosen above, because the adapter fixes its
		// array sizes when it is constructed.
		initDefault();
		initGridView();

		// Location arrives asynchronously; the LBS search is sent only from the listener callback.
		getLocation();
		String notifyMsg = getCmwapNetworkWarn();
		if (notifyMsg != null) {
			DialogUtil.showToast(getApplicationContext(), notifyMsg);
		}
	}

	private void initBaiduLocationClient() {
		KKApplication kkApp = (KKApplication) getApplication();
		// The callback forwards the GeoPoint, which sendPreLbsFriendsRequest also accepts as null,
		// to processGotLocation.
		kkApp.setBaiduLocListener(new KKApplication.BaiduLocListener() {

			@Override
			public void onGetBDLocResult(int resultCode, BDLocation result,
					GeoPoint geo) {
				Log.i(TAG, resultCode + " " + result + " ," + geo);
				processGotLocation(geo);
			}

		});
		kkApp.startGetLocation();
	}

	/**
	 * 显示默认图片
	 */
	private void initDefault() {
		GridView gv_base = (GridView) this
				.findViewById(R.id.register_gridview_base);
		// A new map for each call, shared by reference with the adapter so both sides see the same
		// cells.
		mItemViews = new HashMap<Integer, View>();
		gv_base.setAdapter(new DefaultAdapter(getLayoutInflater(), this,
				mItemViews));
	}

	protected void onActivityResult(int paramInt1, int resultCode,
			Intent paramIntent) {
		Log.d(TAG, "onActivityResult,requestCode:" + paramInt1 + ",resultCode:"
				+ resultCode);
		super.onActivityResult(paramInt1, resultCode, paramIntent);
		// -1 is Activity.RESULT_OK; any other result from either child leaves this screen open.
		if ((paramInt1 == REQUEST_LOGIN) && (resultCode == -1))
			finish();
		else if ((paramInt1 == REQUEST_REGISTER) && (resultCode == -1))
			finish();
	}

	public boolean onKeyDown(int keyCode, KeyEvent paramKeyEvent) {
		// Key code 4 is the back key. It returns RESULT_CANCELED (0). All other keys go to the
		// default handling.
		if (keyCode == 4) {
			setResult(0, null);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, paramKeyEvent);
	}

	private void getLocation() {
		initBaiduLocationClient();
	}

	private void processGotLocation(GeoPoint geo) {
		// Requests exactly photoNums records with type 0, one for each grid cell.
		sendPreLbsFriendsRequest(geo, photoNums, 0);
	}

	/**
	 * 初始化GridView
	 */
	private void initGridView() {
		Cursor mAroundFriendCursor = getContentResolver().query(
				ChatFriend.URI_CHATFRIEND,
				ChatFriend.REGISTER_QUERY_FRIEND_COLUMN,
				ChatFriend.LOCATION_FRIEND_DISTANCE + ">0", null,
				ChatFriend.LOCATION_FRIEND_DISTANCE + " asc limit "
						+ photoNums);
		mAroundFriendCursor.close();
	}

	protected void onDestroy() {
		Log.v(TAG, "onDestroy");
		// Drops cached avatars, then detaches drawables under the root layout and asks for a
		// garbage collection.
		AvatarCache.clearAll();
		super.onDestroy();
		unbindDrawables(findViewById(R.id.secure_register_top_layout));
		System.gc();
	}

	protected void onPause() {
		Log.v(TAG, "onPause");
		super.onPause();
	}

	protected void onResume() {
		super.onResume();

		Global.setLastUserActiveTime(System.currentTimeMillis());

		// Binding starts on every resume; once the service connects, onServiceConnectedCallback
		// sends the pre-login request.
		startBindService();
	}

	/**
	 * 服务连接后发送预注册请求
	 */
	protected void onServiceConnectedCallback() {
		preRegisterRequest();
	}

	/**
	 * 发送预登录请求
	 */
	private void preRegisterRequest() {
		// Device statistics JSON becomes the payload of a pre-login command of kind 1 with a fresh
		// pre-login token. The LBS search uses kind 5 and is sent with the same message code 1111.
		DeviceInfoRequest deviceInfoRequest = new DeviceInfoRequest(
				StatManager.getStatJsonStr(this, true));
		PreLoginRequestCommand preLoginRequestCommand = new PreLoginRequestCommand(
				1, Global
						.generatePreLoginIMToken(), deviceInfoRequest);
		this.sendMessage2Service(1111,
				3, preLoginRequestCommand);
		sendRegisterStepReport(10);
	}

	/**
	 * 发送注册用户操作步骤
	 */
	private void sendRegisterStepReport(int regStep) {
		// Each report carries the step number, the previously stored registration id and a new IQ
		// id from Global.
		String regId = Global.getOldRegId();
		String value = StatManager.getRegisterStepJsonStr(
				regStep, regId);
		ReportRequestCommand reportRequestCommand = new ReportRequestCommand(
				Global.getNextIqId(), 1,
				value);
		this.sendMessage2Service(117,
				3, reportRequestCommand);
	}

	/**
	 * 发送lbs好友请求
	 */
	private void sendPreLbsFriendsRequest(GeoPoint currentGeo, int recordCount,
			int type) {
		Log.v(TAG, "发送获取LBS数据请求");
		double[] latAndLng = null;
		// Without a location fix the search is still sent, with both coordinates set to 0.
		if (currentGeo == null) {
			latAndLng = new double[2];
			latAndLng[0] = 0;
			latAndLng[1] = 0;
		} else {
			latAndLng = LocationHelper.getLatAndLngByGeo(currentGeo);
		}
		// The second element of latAndLng is passed before the first. Only recordCount and type
		// come from the caller; every other argument is fixed.
		String reqStr = RequestBuilder.buildLbsSearchReqStr(Global
				.getCommonUid(), latAndLng[1], latAndLng[0], 0,
				1, recordCount, type, 1, 0,
				1, 0, 0, 0);
		LbsSearchRequest lbsSearchRequest = new LbsSearchRequest(reqStr);
		PreLoginRequestCommand preLoginRequestCommand = new PreLoginRequestCommand(
				5, Global
						.generatePreLoginIMToken(), lbsSearchRequest);
		this.sendMessage2Service(1111,
				3, preLoginRequestCommand);
	}

	protected void onStop() {
		super.onStop();
		Log.v(TAG, "onStop()");
	}

	protected void handleServiceMessage(int msg_what, Object msg_obj) {
		super.handleServiceMessage(msg_what, msg_obj);
		switch (msg_what) {
		case 1261:
			Log.v(TAG, "Received ready network");
			break;
		case 1246:
			Log.i(TAG, "LBS请求数据返回...........");
			// The friend list is read from the content provider, not from msg_obj.
			ArrayList<ChatFriend> mAroundFriendList = ChatFriend
					.getAroundFriendList(getContentResolver());
			if (mAroundFriendList != null && mAroundFriendList.size() > 0) {
				Log.d(TAG, "chatFriend:" + mAroundFriendList);
				// Having fewer friends than cells is only logged; the cells without data keep
				// their stock images.
				if (mAroundFriendList.size() < photoNums) {
					Log.e(TAG, "数据异常，请找李华!!!!!!!!!!!!!!!!!!!!!!");
				}
				ConcurrentLinkedQueue<String> mainAvatarIds = new ConcurrentLinkedQueue<String>();
				HashMap<String, Integer> positions = new HashMap<String, Integer>();
				SparseArray<ChatFriend> noAvatarImageFriend = new SparseArray<ChatFriend>();
				int position = 0;
				// position advances only after a friend is handled, so the n-th friend maps to
				// grid cell n. A NullPointerException stops the loop and skips later friends, but
				// avatars already queued are still fetched below.
				for (ChatFriend chatFriend : mAroundFriendList) {
					try {
						dealGridViewItem(chatFriend, position, mainAvatarIds,
								positions, noAvatarImageFriend);
						++position;
					} catch (NullPointerException e) {
						Log.d(TAG, "奇怪的NPE");
						break;
					}
				}
				getAvatar(mainAvatarIds, positions, noAvatarImageFriend);
			} else {
				Log.e(TAG, "数据异常！！！！！，请联系李华！！！");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Only the first comma-separated avatar id is used, so "a,b" gives "a". A cached non-empty
	 * file is drawn now; otherwise the id is queued, and its position and friend are recorded for
	 * the download threads. Because positions is keyed by avatar id, two friends with the same id
	 * leave only the later position in it.
	 */
	private void dealGridViewItem(ChatFriend chatFriend, int position,
			ConcurrentLinkedQueue<String> mainAvatarIds,
			HashMap<String, Integer> positions,
			SparseArray<ChatFriend> noAvatarImageFriend)
			throws NullPointerException {
		// 取头像值
		if (chatFriend != null && chatFriend.profile != null
				&& !SU.isEmpty(chatFriend.profile.avatarFileId)) {

			String[] mainAvatarIdtemp = chatFriend.profile.avatarFileId
					.split(",");
			String mainAvatarId = mainAvatarIdtemp[0];
			// 判断头像是否存在并且大小要大于0
			String filePath = UserPhotoManager.getAvatarPathfile(mainAvatarId);
			File file = new File(filePath);
			if (file.exists() && file.length() != 0) {// 头像存在
				// This is null when the cell at this position was never inflated, and
				// refreshItemView then only logs.
				View view = mItemViews.get(position);
				refreshItemView(view, chatFriend, filePath);

			} else {// 头像不存在，需要显示默认头像，然后下载头像
				mainAvatarIds.add(mainAvatarId);
				positions.put(mainAvatarId, position);
				noAvatarImageFriend.put(position, chatFriend);
			}
		} else {
			Log.e(TAG, "数据异常！！！！！，请联系李华！！！");
		}
	}

	private void refreshItemView(View view, ChatFriend chatFriend,
			String filePath) throws NullPointerException {
		// If any input is missing, the case is logged and the cell is left as it was.
		if (view == null || chatFriend == null || SU.isEmpty(filePath)) {
			Log.e(TAG, "逻辑错误！！需要马上解决！！ view:" + view
					+ " chatFriend:" + chatFriend + " filePath:" + filePath);
		} else {
			// 设置显示文本
			TextView textView = (TextView) view
					.findViewById(R.id.register_textview);
			textView.setText(chatFriend.location_friend_distance
					+ getString(R.string.meter));
			ImageView sexIcon = (ImageView) view
					.findViewById(R.id.register_sex_icon);
			/**
			 * 查看定位的用户的性别
			 */
			if (chatFriend.profile.sex == 1) {
				sexIcon.setImageResource(R.drawable.sex_male_icon);
			} else if (chatFriend.profile.sex == 2) {
				sexIcon.setImageResource(R.drawable.sex_female_icon);
			} else {
				Log.i(TAG, "该用户性别保密");
			}

			ImageView imageView = (ImageView) view
					.findViewById(R.id.register_avatar_iamgeview);
			// If decoding fails, decodeFile returns null and the stock image stays.
			Bitmap bitmap = BitmapFactory.decodeFile(filePath);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				Log.w(TAG, "头像文件存在，并且文件大小大于0，但是取出来的bitmap为空，filePath: "
						+ filePath);
			}

		}
	}

	/**
	 * 头像下载处理线程函数
	 * 
	 * @param mainAvatarIds
	 * @param positions
	 */
	private void getAvatar(final ConcurrentLinkedQueue<String> mainAvatarIds,
			final HashMap<String, Integer> positions,
			final SparseArray<ChatFriend> noAvatarImageFriend) {
		if (mainAvatarIds.size() > 0) {
			Log.i(TAG, "有" + mainAvatarIds.size() + "个头像需要下载");
			// 开启2个线程，去下载头像
			for (int i = 0; i < 2; i++) {
				// Two threads drain the same queue. poll removes each id atomically, so only one
				// thread downloads it, and each thread exits when the queue is empty. positions
				// and noAvatarImageFriend are filled before start() and are only read here.
				Thread thread = new Thread(new Runnable() {
					public void run() {
						String mainAvatarId;
						while ((mainAvatarId = mainAvatarIds.poll()) != null) {
							Log.i(TAG, "开始下载" + mainAvatarId);
							if (UserPhotoManager.download(mainAvatarId,
									1)) {
								Log.i(TAG, "头像下载成功:" + mainAvatarId);
								Integer position = positions.get(mainAvatarId);
								Bundle bundle = new Bundle();
								bundle.putString("mainAvatarId", mainAvatarId);
								// The position is looked up by id and the friend by that position,
								// so the Bundle pairs each downloaded file with its cell. The cast
								// requires ChatFriend to be Serializable.
								bundle.putInt("position", position);
								bundle.putSerializable("chatFriend",
										(Serializable) noAvatarImageFriend.get(position));
								// The worker thread does not touch views; this message moves the
								// cell refresh to mHandler.
								Message msg = mHandler
										.obtainMessage(MESSAGE_REFRESH_AVATAR_IMAGEVIEW);
								msg.setData(bundle);
								msg.sendToTarget();
							} else {
								Log.w(TAG, "LBS头像下载失败,头像id: " + mainAvatarId);
							}
						}
					}
				});
				thread.start();
			}
		}
	}

	private static final int MESSAGE_REFRESH_AVATAR_IMAGEVIEW = 0;

	/**
	 * 更新图像Handler
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MESSAGE_REFRESH_AVATAR_IMAGEVIEW:
				refreshAvatar(msg);
				break;
			}

		}
	};

	/**
	 * The file path is rebuilt from the id the same way dealGridViewItem builds it. A
	 * NullPointerException from the view update is caught and logged, so it does not escape the
	 * handler.
	 */
	private synchronized void refreshAvatar(Message msg) {
		Bundle bundle = msg.getData();
		String mainAvatarId = bundle.getString("mainAvatarId");
		String mainAvatarFilePath = UserPhotoManager
				.getAvatarPathfile(mainAvatarId);
		// getInt returns 0 when the key is absent.
		Integer position = bundle.getInt("position");
		ChatFriend chatFriend = (ChatFriend) bundle
				.getSerializable("chatFriend");
		View view = mItemViews.get(position);
		try {
			refreshItemView(view, chatFriend, mainAvatarFilePath);
		} catch (NullPointerException e) {
			Log.d(TAG, "奇怪的NPE");
		}
	}

	/**
	 * Opens RegisterEmailActivity with REQUEST_REGISTER, so a RESULT_OK reply finishes this
	 * screen.
	 */
	private final View.OnClickListener btnRegisterMsgListener = new View.OnClickListener() {
		public void onClick(View paramView) {
			Intent localIntent = new Intent(RegisterMainActivity.this,
					RegisterEmailActivity.class);
			RegisterMainActivity.this.startActivityForResult(localIntent,
					REQUEST_REGISTER);
		}
	};

	/**
	 * Opens WebPageActivity with type 5; it is not started for a result, so returning from it
	 * never closes this screen.
	 */
	private final View.OnClickListener btnPrivacyListener = new View.OnClickListener() {
		public void onClick(View paramView) {
			Intent localIntent = new Intent();
			localIntent.setClass(RegisterMainActivity.this,
					WebPageActivity.class)
					.putExtra("type", 5);
			RegisterMainActivity.this.startActivity(localIntent);
		}
	};

	/**
	 * Fills the grid with stock images, sex icons and random distances until real LBS data
	 * replaces individual cells.
	 */
	private static class DefaultAdapter extends BaseAdapter {
		/**
		 * Thirty stock images; the entry at index i pairs with resourcesSex[i].
		 */
		private final int[] resources = new int[] { R.drawable.a1,
				R.drawable.a2, R.drawable.a3, R.drawable.a4, R.drawable.a5,
				R.drawable.a6, R.drawable.a7, R.drawable.a8, R.drawable.a9,
				R.drawable.a10, R.drawable.a11, R.drawable.a12,
				R.drawable.a13, R.drawable.a14, R.drawable.a15,
				R.drawable.a16, R.drawable.a17, R.drawable.a18,
				R.drawable.a19, R.drawable.a20, R.drawable.a21,
				R.drawable.a22, R.drawable.a23, R.drawable.a24,
				R.drawable.a25, R.drawable.a26, R.drawable.a27,
				R.drawable.a28, R.drawable.a29, R.drawable.a30

		};
		/**
		 * 与 resources 一一对应的性别图标
		 */
		private final int[] resourcesSex = new int[] {
				R.drawable.sex_male_icon, R.drawable.sex_female_icon,
				R.drawable.sex_female_icon, R.drawable.sex_female_icon,
				R.drawable.sex_female_icon, R.drawable.sex_female_icon,
				R.drawable.sex_female_icon, R.drawable.sex_female_icon,
				R.drawable.sex_female_icon, R.drawable.sex_male_icon,
				R.drawable.sex_male_icon, R.drawable.sex_female_icon,
				R.drawable.sex_male_icon, R.drawable.sex_female_icon,
				R.drawable.sex_female_icon, R.drawable.sex_female_icon,
				R.drawable.sex_female_icon, R.drawable.sex_female_icon,
				R.drawable.sex_male_icon, R.drawable.sex_male_icon,
				R.drawable.sex_male_icon, R.drawable.sex_male_icon,
				R.drawable.sex_female_icon, R.drawable.sex_male_icon,
				R.drawable.sex_female_icon, R.drawable.sex_male_icon,
				R.drawable.sex_male_icon, R.drawable.sex_female_icon,
				R.drawable.sex_female_icon, R.drawable.sex_female_icon

		};
		/**
		 * Working copies that shrink as picks are removed, so no image is picked twice.
		 */
		private final ArrayList<Integer> arrayRes = new ArrayList<Integer>();
		private final ArrayList<Integer> sexArryRes = new ArrayList<Integer>();

		/**
		 * Sized from photoNums when the adapter is created; getView indexes them by position, so
		 * positions must stay below this size.
		 */
		private final int[] ids = new int[photoNums];
		private final int[] sexids = new int[photoNums];
		private final LayoutInflater mLayoutInflater;
		private Context mContext = null;
		private HashMap<Integer, View> mHashMap;

		public DefaultAdapter(LayoutInflater layoutInflater, Context context,
				HashMap<Integer, View> hashMap) {
			mLayoutInflater = layoutInflater;
			mContext = context;
			mHashMap = hashMap;
			for (int i : resources) {
				this.arrayRes.add(i);
			}

			for (int i : resourcesSex) {
				this.sexArryRes.add(i);
			}
			// Example: with photoNums 12, twelve draws remove twelve pairs, shrinking each list
			// from 30 to 18 while temp falls from 29 to 17, always one less than the list size.
			// Removing the same index from both lists keeps each image matched to its icon.
			int temp = 29;
			for (int i = 0; i < photoNums; i++) {
				int intRandom = Common.getRamdomNum(temp);
				int imageid = arrayRes.get(intRandom);
				int idSex = sexArryRes.get(intRandom);
				ids[i] = imageid;
				sexids[i] = idSex;
				arrayRes.remove(intRandom);
				sexArryRes.remove(intRandom);
				temp--;
			}
		}

		/**
		 * Reads the static value at call time, not the size the arrays were created with.
		 */
		public int getCount() {
			return photoNums;
		}

		/**
		 * Cells carry no item data and are addressed by position only.
		 */
		public Object getItem(int paramInt) {
			return null;
		}

		public long getItemId(int paramInt) {
			return 0L;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Only new inflations are bound; a recycled convertView is returned unchanged and
			// keeps the image and text it already had.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.register_avatar_item2, null);
				TextView textView = (TextView) convertView
						.findViewById(R.id.register_textview);
				// The distance shown on a placeholder is a random number passed through
				// Common.getRamdomNum with a bound of 1000.
				int meter = Common.getRamdomNum(1000);
				String text = meter + mContext.getText(R.string.meter)
						.toString();
				textView.setText(text);

				RelativeLayout avView = (RelativeLayout) convertView
						.findViewById(R.id.av_layout2);
				ImageView imageView = (ImageView) convertView
						.findViewById(R.id.register_avatar_iamgeview);
				imageView.setImageResource(ids[position]);
				ImageView setIconView = (ImageView) convertView
						.findViewById(R.id.register_sex_icon);
				setIconView.setImageResource(sexids[position]);
				// Each avatar cell is a square a quarter of the screen width wide; for example, a
				// width of 720 px gives 180 by 180.
				int width = (int) Common.getPhoneWidthPix(mContext);
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(width / 4, width / 4);
				avView.setLayoutParams(rlp);

				// Records the cell's av_layout2 view, under which refreshItemView finds the text,
				// sex icon and avatar, until photoNums entries exist; later inflations are not
				// recorded.
				if (mHashMap.size() < photoNums) {
					mHashMap.put(position, convertView
							.findViewById(R.id.av_layout2));
				}
			}
			return convertView;
		}
	}
}
