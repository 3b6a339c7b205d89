package com.elvara.android.components;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;
import android.widget.TextView;

import com.elvara.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat input bar as an endless row of pages that alternate between the text input
 * (input_item) and the voice input (record_item); data index 0 is the page of the input type
 * given by setInputType, 1 the other one, and a flip by drag, fling or snapToScreen moves one
 * page either way.
 * Listeners hear mDataIndex (0 or 1) after each flip. Two views of each kind take
 * turns, so the previous and the next page always exist; the text typed in one text page is
 * copied into the other by setSlidNewEditContent.
 */
public class FlipPageWidget extends ViewGroup {
	public interface OnScrollListener {
		void onViewScrollFinished(int currentPage);
	}

	private static final int TEXT = 0;
	private static final int VOICE = 1;
	private static final int SNAP_DURATION = 300;

	/** Which of the two alternating pages is shown: 0 for the first page's kind, 1 for the other. */
	public int mDataIndex;

	private final View[][] mPages = new View[2][2];
	private View mPreView;
	private View mCurrentView;
	private View mNextView;
	private int mInputType = TEXT;
	private boolean mAllowScroll = true;
	private boolean mSinaWeibo;

	private final Scroller mScroller;
	private boolean mSnapping;
	private int mSnapDelta;
	private final List<OnScrollListener> mListeners = new ArrayList<OnScrollListener>();
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	private final int mMinFlingVelocity;
	private float mDownX;
	private float mDownY;
	private float mLastX;
	private boolean mDragging;

	public FlipPageWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		ViewConfiguration config = ViewConfiguration.get(context);
		mTouchSlop = config.getScaledTouchSlop();
		mMinFlingVelocity = config.getScaledMinimumFlingVelocity() * 4;
		LayoutInflater inflater = LayoutInflater.from(context);
		for (int i = 0; i < 2; i++) {
			mPages[TEXT][i] = inflater.inflate(R.layout.input_item, this, false);
			mPages[VOICE][i] = inflater.inflate(R.layout.record_item, this, false);
			addView(mPages[TEXT][i]);
			addView(mPages[VOICE][i]);
		}
		arrangePages();
	}

	private int kindOf(int dataIndex) {
		return (dataIndex & 1) == 0 ? mInputType : 1 - mInputType;
	}

	private void arrangePages() {
		mCurrentView = mPages[kindOf(mDataIndex)][0];
		mPreView = mPages[kindOf(mDataIndex - 1)][0];
		mNextView = mPages[kindOf(mDataIndex + 1)][1];
		placePages();
	}

	/** The other view of the same kind as page. */
	private View twinOf(View page) {
		for (View[] kind : mPages) {
			if (kind[0] == page) {
				return kind[1];
			}
			if (kind[1] == page) {
				return kind[0];
			}
		}
		return null;
	}

	/** 0: the first page shown is the text input; 1: it is the voice input. */
	public void setInputType(int inputType) {
		mScroller.forceFinished(true);
		mSnapping = false;
		mInputType = inputType == VOICE ? VOICE : TEXT;
		mDataIndex = 0;
		scrollTo(0, 0);
		arrangePages();
	}

	/** For the Sina Weibo chat the pages do not follow the finger; only snapToScreen flips. */
	public void setIsSinaWeibo(boolean isSinaWeibo) {
		mSinaWeibo = isSinaWeibo;
	}

	public void setIsAllowScoll(boolean allow) {
		mAllowScroll = allow;
	}

	public void addOnScrollListener(OnScrollListener listener) {
		mListeners.add(listener);
	}

	public View getPreView() {
		return mPreView;
	}

	public View getCurrentView() {
		return mCurrentView;
	}

	public View getNextView() {
		return mNextView;
	}

	/** Copies the text typed in the shown text page into the other text page. */
	public void setSlidNewEditContent(CharSequence content) {
		for (View page : mPages[TEXT]) {
			TextView input = (TextView) page.findViewById(R.id.input);
			if (input != null && !TextUtils.equals(input.getText(), content)) {
				input.setText(content);
			}
		}
	}

	/** Flips to the page next to the shown one in the direction of whichScreen. */
	public void snapToScreen(int whichScreen) {
		mSnapDelta = Math.max(-1, Math.min(1, whichScreen - mDataIndex));
		mSnapping = true;
		int dx = mSnapDelta * getWidth() - getScrollX();
		mScroller.startScroll(getScrollX(), 0, dx, 0, getWidth() == 0 ? 0 : SNAP_DURATION);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		} else if (mSnapping) {
			mSnapping = false;
			if (mSnapDelta > 0) {
				View twin = twinOf(mCurrentView);
				mPreView = mCurrentView;
				mCurrentView = mNextView;
				mNextView = twin;
			} else if (mSnapDelta < 0) {
				View twin = twinOf(mCurrentView);
				mNextView = mCurrentView;
				mCurrentView = mPreView;
				mPreView = twin;
			}
			mDataIndex = (mDataIndex + mSnapDelta) & 1;
			scrollTo(0, 0);
			placePages();
			if (mSnapDelta != 0) {
				for (OnScrollListener listener : new ArrayList<OnScrollListener>(mListeners)) {
					listener.onViewScrollFinished(mDataIndex);
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height));
			height = Math.max(height, child.getMeasuredHeight());
		}
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		placePages();
	}

	/** Previous page left of the view, shown page in it, next page right of it; the spare beyond. */
	private void placePages() {
		int width = getWidth();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int left = child == mPreView ? -width : child == mCurrentView ? 0 : child == mNextView ? width : 2 * width;
			child.layout(left, 0, left + width, child.getMeasuredHeight());
		}
	}

	private boolean canDrag() {
		return mAllowScroll && !mSinaWeibo;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!canDrag()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = event.getX();
			mDownY = event.getY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(event.getX() - mDownX);
			if (!mDragging && dx > mTouchSlop && dx > Math.abs(event.getY() - mDownY)) {
				mDragging = true;
				mLastX = event.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!canDrag()) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		int width = getWidth();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (mSnapping) {
				return false;
			}
			mDownX = mLastX = event.getX();
			mDragging = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDragging) {
				int x = (int) Math.max(-width, Math.min(width, getScrollX() + mLastX - event.getX()));
				mLastX = event.getX();
				scrollTo(x, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocity = (int) mVelocityTracker.getXVelocity();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			if (mDragging && !mSnapping) {
				int x = getScrollX();
				if (x > width / 2 || (velocity < -mMinFlingVelocity && x > 0)) {
					snapToScreen(mDataIndex + 1);
				} else if (x < -width / 2 || (velocity > mMinFlingVelocity && x < 0)) {
					snapToScreen(mDataIndex - 1);
				} else {
					snapToScreen(mDataIndex);
				}
			}
			mDragging = false;
			break;
		}
		return true;
	}
}
