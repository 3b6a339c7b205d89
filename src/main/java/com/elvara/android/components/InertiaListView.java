package com.elvara.android.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ListView;
import android.widget.TextView;

import com.elvara.android.R;

/**
 * ListView with pull to refresh: pulled down from its top, a header (inertia_listview_action_head)
 * comes out; released after it showed fully, the header stays as "refreshing" and the refresh
 * listener runs until onRefreshComplete hides it again. The header follows the finger at a third
 * of its speed.
 */
public class InertiaListView extends ListView {
	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	private static final int RATIO = 3;

	private final View mHeadView;
	private final View mArrowView;
	private final View mProgressView;
	private final TextView mTipsText;
	private final TextView mLastUpdatedText;
	private final int mHeadHeight;
	private final Animation mToReleaseAnim;
	private final Animation mToPullAnim;

	private OnRefreshListener mRefreshListener;
	private boolean mPullEnabled = true;
	private int mState = DONE;
	private boolean mRecording;
	private int mStartY;

	public InertiaListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeadView = LayoutInflater.from(context).inflate(R.layout.inertia_listview_action_head, null);
		mArrowView = mHeadView.findViewById(R.id.head_arrowImageView);
		mProgressView = mHeadView.findViewById(R.id.head_progressBar);
		mTipsText = (TextView) mHeadView.findViewById(R.id.head_tipsTextView);
		mLastUpdatedText = (TextView) mHeadView.findViewById(R.id.head_lastUpdatedTextView);
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		mHeadView.measure(unspecified, unspecified);
		mHeadHeight = mHeadView.getMeasuredHeight();
		mToReleaseAnim = rotation(0, -180);
		mToPullAnim = rotation(-180, 0);
		addHeaderView(mHeadView, null, false);
		showState(DONE);
	}

	private static Animation rotation(float from, float to) {
		Animation animation = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(250);
		animation.setFillAfter(true);
		return animation;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
	}

	/** Text shown under the tip: when the list was last refreshed. */
	public void setRefreshTime(String time) {
		mLastUpdatedText.setText(time);
	}

	/** Whether pulling may start a refresh (off, e.g., while the list is empty). */
	public void setPullRefreshStatus(boolean enabled) {
		mPullEnabled = enabled;
	}

	/** Shows the header as refreshing, for a refresh the screen started itself. */
	public void onAutoRefresh() {
		showState(REFRESHING);
		setSelection(0);
	}

	/** The refresh is over: hides the header and shows the new refresh time. */
	public void onRefreshComplete(String time) {
		setRefreshTime(time);
		showState(DONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mRefreshListener != null && mPullEnabled) {
			int y = (int) event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				if (!mRecording && getFirstVisiblePosition() == 0) {
					mRecording = true;
					mStartY = y;
				}
				if (mRecording && mState != REFRESHING) {
					int pulled = (y - mStartY) / RATIO;
					if (pulled <= 0) {
						if (mState != DONE) {
							showState(DONE);
						}
					} else {
						showState(pulled >= mHeadHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
						mHeadView.setPadding(0, pulled - mHeadHeight, 0, 0);
						setSelection(0);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mState == PULL_TO_REFRESH) {
					showState(DONE);
				} else if (mState == RELEASE_TO_REFRESH) {
					showState(REFRESHING);
					mRefreshListener.onRefresh();
				}
				mRecording = false;
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	private void showState(int state) {
		int old = mState;
		mState = state;
		switch (state) {
		case PULL_TO_REFRESH:
		case RELEASE_TO_REFRESH:
			mProgressView.setVisibility(View.GONE);
			mArrowView.setVisibility(View.VISIBLE);
			mTipsText.setText(state == PULL_TO_REFRESH ? R.string.listview_head_pull : R.string.listview_head_realse);
			if (old != state && (old == PULL_TO_REFRESH || old == RELEASE_TO_REFRESH)) {
				mArrowView.clearAnimation();
				mArrowView.startAnimation(state == RELEASE_TO_REFRESH ? mToReleaseAnim : mToPullAnim);
			}
			break;
		case REFRESHING:
			mHeadView.setPadding(0, 0, 0, 0);
			mArrowView.clearAnimation();
			mArrowView.setVisibility(View.GONE);
			mProgressView.setVisibility(View.VISIBLE);
			mTipsText.setText(R.string.listview_head_refreshing);
			break;
		default:
			mHeadView.setPadding(0, -mHeadHeight, 0, 0);
			mArrowView.clearAnimation();
			mArrowView.setVisibility(View.VISIBLE);
			mProgressView.setVisibility(View.GONE);
			mTipsText.setText(R.string.listview_head_pull);
			break;
		}
	}
}
