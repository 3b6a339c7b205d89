/*
 * Lets the user pick a target sex, a minimum star level and a recipient count on three wheels,
 * then shows the coin cost of sending to that group. Each wheel listener updates a shared index
 * field, and calculateConsumeMoney turns the three indices into a count, a sex code, a cost and a
 * tip string. It then posts a message so the handler can render the tip and cost as HTML. The
 * preview button passes the current choices to PreViewUserAvatarActivity. Each resume binds the
 * service, and once it connects the user's score is requested.
 */
package com.elvara.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.components.wheel.AbstractWheelTextAdapter;
import com.elvara.android.components.wheel.OnWheelChangedListener;
import com.elvara.android.components.wheel.OnWheelScrollListener;
import com.elvara.android.components.wheel.WheelView;
import com.elvara.android.data.Profile;
import com.elvara.android.utils.Common;
import com.elvara.im.protocol.req.UserScoreRequestCommand;
import com.elvara.im.protocol.simpreq.GetScoreRequest;

public class BulkWinkActivity2 extends BaseActivity {
	private Context mContext;
	/**
	 * Each wheel has an index field and a scrolling flag. While the flag is set, change events are
	 * ignored and the index is read once scrolling finishes; otherwise onChanged stores the new
	 * index directly.
	 */
	private int mSexIndex;
	private boolean mSexScroll;
	private int mStarIndex;
	private boolean mStarScroll;
	private int mNumIndex;
	private boolean mNumScroll;
	private Profile mProfile;
	private Button mPreviewBut;
	private Button mbeforeButton;

	private WheelView mSexWheelView;// 性别滚动轮
	private WheelView mCharmWheelView;// 魅力值滚动轮
	private WheelView mNumberWheelView;// 个数滚动轮
	private String mWarmTips = "";
	private TextView mcosumeTextView;// 金币

	private StarWheelAdapter mLimitedAdapter;
	private StarWheelAdapter mNoLimitedAdapter;

	/**
	 * Recipient count (10, 20, 50 or 100) mapped from mNumIndex by calculateConsumeMoney and sent
	 * as COUNT to the preview.
	 */
	private int mNumberOfValue;
	private int mSexOfValue;// 性别对应的值 0全部 1男 2女

	/**
	 * Cost in coins, equal to the star unit price times the recipient count, recomputed by
	 * calculateConsumeMoney.
	 */
	private int mdynamicallyMoney = 0;

	private final int REFRESH_COSUME_INFO = 100;
	/**
	 * Created on the main thread, so it uses the main looper, and messages posted during onCreate
	 * are handled only after onCreate returns.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REFRESH_COSUME_INFO:
				// Renders the tip text, then the cost in bold, large orange type, then the k_point
				// label.
				mcosumeTextView.setText(Html.fromHtml(mWarmTips + "<b><big><font color= #fc7c00>　"
						+ mdynamicallyMoney + "　</font></big></b>" + getString(R.string.k_point)));
				break;
			}
		}
	};

	int valueIndex = 0;
	int msgContentIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_around_group);
		mContext = this;
		mProfile = Profile.getMyProfile(getContentResolver());
		TextView titleView = (TextView) findViewById(R.id.view_title);
		titleView.setText(R.string.send_electric_eye_title);
		findViewById(R.id.container2).setBackgroundDrawable(
				Common.setModeREPEAT(mContext, R.drawable.all_bg_repeat_icon, 1));
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mbeforeButton = Common.getBackBut(mContext);

		mPreviewBut = Common.getFunctionBut(mContext, R.string.preview_image);

		// The preview receives the mapped count, the raw star index as LEVEL, the mapped sex code
		// (0, 1 or 2) and the computed cost.
		mPreviewBut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(mContext, PreViewUserAvatarActivity.class);
				it.putExtra("COUNT", mNumberOfValue);
				it.putExtra("LEVEL", mStarIndex);
				it.putExtra("SEX", mSexOfValue);
				it.putExtra("NEEDEDMONEY", mdynamicallyMoney);
				startActivity(it);
			}
		});
		((LinearLayout) findViewById(R.id.add_leftView)).addView(mbeforeButton, lParams);
		((LinearLayout) findViewById(R.id.add_rightView)).addView(mPreviewBut, lParams);
		initChoiceView();
		// Assigned after initChoiceView has already posted REFRESH_COSUME_INFO, which still works
		// because the handler only runs once onCreate has returned.
		mcosumeTextView = ((TextView) findViewById(R.id.consume));

	}
	

	private void initChoiceView() {

		sortsSex = new String[] { getString(R.string.boys), getString(R.string.girls), getString(R.string.unlimited) };
		sortsNum = new String[] { "10", "20", "50", "100" };
		mSexWheelView = (WheelView) findViewById(R.id.send_sex_wheel);
		mCharmWheelView = (WheelView) findViewById(R.id.send_charm_wheel);
		mNumberWheelView = (WheelView) findViewById(R.id.send_num_wheel);
		mNoLimitedAdapter = new StarWheelAdapter(mContext, false);
		mLimitedAdapter = new StarWheelAdapter(mContext, true);
		mSexWheelView.setViewAdapter(new TextWheelAdapter(mContext, sortsSex));
		mCharmWheelView.setViewAdapter(mNoLimitedAdapter);
		mNumberWheelView.setViewAdapter(new TextWheelAdapter(mContext, sortsNum));
		// A profile sex of 1 selects item 1 and any other value selects item 0; with no profile
		// the wheel keeps its default item.
		if (mProfile != null) {
			int sex = mProfile.sex == 1 ? 1 : 0;
			mSexWheelView.setCurrentItem(sex);
		}
		mSexIndex = mSexWheelView.getCurrentItem();
		mSexWheelView.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
				mSexScroll = true;
			}

			public void onScrollingFinished(WheelView wheel) {
				mSexScroll = false;
				mSexIndex = mSexWheelView.getCurrentItem();
				refreshCharmWheelView();
			}
		});
		mSexWheelView.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!mSexScroll) {
					mSexIndex = newValue;
					refreshCharmWheelView();
				}
			}
		});

		// Sets the initial star item from the sex item: sex 0 gives star 1 and sex 1 gives star 2;
		// any other sex index leaves mStarIndex at 0.
		if (mSexIndex == 0) {
			mCharmWheelView.setCurrentItem(1);
			mStarIndex = 1;
		} else if (mSexIndex == 1) {
			mCharmWheelView.setCurrentItem(2);
			mStarIndex = 2;
		}
		mCharmWheelView.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
				mStarScroll = true;
			}

			public void onScrollingFinished(WheelView wheel) {
				mStarScroll = false;
				mStarIndex = mCharmWheelView.getCurrentItem();
				calculateConsumeMoney();
			}
		});
		// Only records the index here; the cost is recomputed when a scroll finishes or when the
		// sex wheel changes.
		mCharmWheelView.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!mStarScroll) {
					mStarIndex = newValue;
				}
			}
		});

		mNumberWheelView.setCurrentItem(0);
		mNumberWheelView.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
				mNumScroll = true;
			}

			public void onScrollingFinished(WheelView wheel) {
				mNumScroll = false;
				mNumIndex = mNumberWheelView.getCurrentItem();
				calculateConsumeMoney();
			}
		});
		mNumberWheelView.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!mNumScroll) {
					mNumIndex = newValue;
				}
			}
		});

		mNumberOfValue = 10;
		calculateConsumeMoney();
	}

	/**
	 * Unlimited sex (index 2) swaps in the one-item adapter and selects item 0. Any other sex
	 * restores the five-item adapter at mStarIndex. Both paths end by recalculating the cost.
	 */
	private void refreshCharmWheelView() {
		if (mSexIndex == 2) {

			mCharmWheelView.setViewAdapter(mLimitedAdapter);
			mCharmWheelView.setCurrentItem(0);
			mLimitedAdapter.notifyDataChangedEvent();
			mCharmWheelView.refreshDrawableState();
		} else {
			mCharmWheelView.setViewAdapter(mNoLimitedAdapter);
			mCharmWheelView.setCurrentItem(mStarIndex);
			mNoLimitedAdapter.notifyDataChangedEvent();
		}
		calculateConsumeMoney();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binding on every resume leads to onServiceConnectedCallback, which then asks for the
		// current score.
		startBindService();
	}

	@Override
	protected void onServiceConnectedCallback() {
		super.onServiceConnectedCallback();
		// 获取金币
		sendGetKBRequest();
	}

	/**
	 * 向服务器发送请求我的金币情况
	 */
	private void sendGetKBRequest() {
		// Requests the score for a single uid, the current user's, wrapped in a command sent
		// through the service.
		final int uid = Global.getCommonUid();
		GetScoreRequest request = new GetScoreRequest(new int[] { uid });
		UserScoreRequestCommand command = new UserScoreRequestCommand(request);
		sendMessage2Service(1110, 3, command);
	}

	/**
	 * Maps star index 0–4 to a unit price of 1, 2, 5, 10 or 30 and count index 0–3 to 10, 20, 50
	 * or 100; an index outside these ranges leaves 0, so the cost becomes 0. For example, star
	 * index 2 with count index 1 gives 5 × 20 = 100.
	 */
	private void calculateConsumeMoney() {
		int charmUnitValue = 0;
		int numberOfValue = 0;
		switch (mStarIndex) {
		case 0:
			charmUnitValue = 1;
			break;
		case 1:
			charmUnitValue = 2;
			break;
		case 2:
			charmUnitValue = 5;
			break;
		case 3:
			charmUnitValue = 10;
			break;
		case 4:
			charmUnitValue = 30;
			break;
		}
		switch (mNumIndex) {
		case 0:
			numberOfValue = 10;
			break;
		case 1:
			numberOfValue = 20;
			break;
		case 2:
			numberOfValue = 50;
			break;
		case 3:
			numberOfValue = 100;
			break;
		}
		mNumberOfValue = numberOfValue;
		mdynamicallyMoney = charmUnitValue * numberOfValue;
		// Sex item 0 maps to code 1, item 1 to code 2 and item 2 to code 0; sexInfo stays empty
		// for the unlimited item.
		String sexInfo = "";
		if (mSexIndex == 0) {
			sexInfo = getString(R.string.boys);
			mSexOfValue = 1;
		} else if (mSexIndex == 1) {
			sexInfo = getString(R.string.girls);
			mSexOfValue = 2;
		} else {
			mSexOfValue = 0;
		}

		// Three tip variants: a specific sex with a star above 0 uses tips_1 with displayed level
		// mStarIndex + 1 (index 1 shows 2, matching the two_star image); unlimited sex uses tips_3
		// with the count only; star 0 uses tips_2 with the count and sex.
		if (mSexIndex != 2 && mStarIndex != 0) {
			mWarmTips = getString(R.string.send_electric_eye_warm_tips_1, mStarIndex + 1, numberOfValue, sexInfo);
		} else if (mSexIndex == 2) {
			mWarmTips = getString(R.string.send_electric_eye_warm_tips_3, numberOfValue);
		} else if (mSexIndex != 2 && mStarIndex == 0) {
			mWarmTips = getString(R.string.send_electric_eye_warm_tips_2, numberOfValue, sexInfo);
		}
		mHandler.sendEmptyMessage(REFRESH_COSUME_INFO);
	}

	/**
	 * Shows a fixed string array, one entry per item, placed in the wheel_text view of each item
	 * layout.
	 */
	private class TextWheelAdapter extends AbstractWheelTextAdapter {
		String[] strArray;

		public TextWheelAdapter(Context context, String[] textArray) {
			super(context, R.layout.wheel_text_item_layout, 0);
			setItemTextResource(R.id.wheel_text);
			strArray = textArray;
		}

		@Override
		public int getItemsCount() {
			return strArray.length;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return strArray[index];
		}

	}

	/**
	 * Item 0 is the "no limit" text and items 1–4 are star images. With onlylimited true, only
	 * item 0 is exposed; with false, all five are.
	 */
	private class StarWheelAdapter extends AbstractWheelTextAdapter {
		boolean onlylimited;

		protected StarWheelAdapter(Context context, boolean onlylimited) {
			super(context, R.layout.wheel_imageview_item, 0);
			this.onlylimited = onlylimited;
		}

		private int[] stars = { R.drawable.two_star, R.drawable.three_star, R.drawable.four_star,
				R.drawable.five_star, };
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			View view = super.getItem(index, cachedView, parent);
			// Both visibilities are set on every call because cachedView may be a reused item that
			// was last shown in the other state.
			if (index == 0) {
				view.findViewById(R.id.image_item_view).setVisibility(View.GONE);
				view.findViewById(R.id.nolimited_star_text).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.nolimited_star_text).setVisibility(View.GONE);
				view.findViewById(R.id.image_item_view).setVisibility(View.VISIBLE);
				ImageView img = (ImageView) view.findViewById(R.id.image_item_view);
				// Index 1 maps to stars[0] (two_star) and index 4 maps to stars[3] (five_star).
				img.setImageResource(stars[index - 1]);
			}
			return view;

		}

		@Override
		public int getItemsCount() {
			return onlylimited ? 1 : stars.length + 1;
		}

		@Override
		protected CharSequence getItemText(int index) {
			// Returns null because the item content is set up in getItem.
			return null;
		}

	}

	/**
	 * Filled in initChoiceView; the order of sortsSex fixes what sex indices 0, 1 and 2 mean
	 * everywhere else.
	 */
	private String[] sortsSex = null;
	private String[] sortsNum = null;
}
