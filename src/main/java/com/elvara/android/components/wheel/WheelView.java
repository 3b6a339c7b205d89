package com.elvara.android.components.wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.elvara.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker wheel: shows the adapter's items around the current one, which sits in the
 * middle band. Dragging or flinging moves the items; the wheel always settles on a whole item.
 * Changing listeners hear every change of the current item, scrolling listeners the start and
 * the end of each movement.
 */
public class WheelView extends View {
	private static final int VISIBLE_ITEMS = 5;
	private static final int SCROLL_DURATION = 400;
	private static final int[] SHADOW_COLORS = { 0xCC111111, 0x00AAAAAA };

	private WheelViewAdapter mAdapter;
	private int mCurrentItem;
	/** Pixels the items are moved down from the rest position, within half an item. */
	private int mScrollingOffset;
	private int mItemHeight;

	private final Scroller mScroller;
	private int mLastScrollY;
	private boolean mIsScrollingPerformed;
	private boolean mDragging;
	private float mLastTouchY;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	private final int mMinFlingVelocity;
	private final int mMaxFlingVelocity;

	private final List<View> mRecycled = new ArrayList<View>();
	private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

	private Drawable mBackground;
	private Drawable mCenter;
	private final GradientDrawable mTopShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, SHADOW_COLORS);
	private final GradientDrawable mBottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, SHADOW_COLORS);

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			invalidate();
		}

		@Override
		public void onInvalidated() {
			resetItems();
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		ViewConfiguration config = ViewConfiguration.get(context);
		mTouchSlop = config.getScaledTouchSlop();
		mMinFlingVelocity = config.getScaledMinimumFlingVelocity();
		mMaxFlingVelocity = config.getScaledMaximumFlingVelocity();
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		resetItems();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * Makes index (kept within the items) the current item; animated, the wheel scrolls there and
	 * reports each item it passes.
	 */
	public void setCurrentItem(int index, boolean animated) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		index = Math.max(0, Math.min(index, count - 1));
		if (index == mCurrentItem && mScrollingOffset == 0) {
			return;
		}
		if (animated && mItemHeight > 0) {
			mScroller.forceFinished(true);
			startScrolling();
			mLastScrollY = 0;
			mScroller.startScroll(0, 0, 0, -(index - mCurrentItem) * mItemHeight - mScrollingOffset, SCROLL_DURATION);
			postInvalidateOnAnimation();
		} else {
			mScrollingOffset = 0;
			changeCurrentItem(index);
			invalidate();
		}
	}

	private int getItemsCount() {
		return mAdapter == null ? 0 : mAdapter.getItemsCount();
	}

	private void changeCurrentItem(int index) {
		int old = mCurrentItem;
		mCurrentItem = index;
		if (old != index) {
			for (OnWheelChangedListener listener : mChangingListeners) {
				listener.onChanged(this, old, index);
			}
		}
	}

	/**
	 * New or replaced items: drop the recycled views and keep the current item in range (silently);
	 * a movement in progress goes on.
	 */
	private void resetItems() {
		mRecycled.clear();
		int count = getItemsCount();
		if (mCurrentItem > count - 1) {
			mCurrentItem = Math.max(0, count - 1);
			mScrollingOffset = 0;
		}
		requestLayout();
		invalidate();
	}

	// ---- measuring and drawing ----

	private View obtainItem(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return mAdapter.getEmptyItem(null, null);
		}
		View convert = mRecycled.isEmpty() ? null : mRecycled.remove(mRecycled.size() - 1);
		View view = mAdapter.getItem(index, convert, null);
		if (view == null && convert != null) {
			mRecycled.add(convert);
		} else if (view != null && view.getLayoutParams() == null) {
			// a recycled TextView looks at its layout params when its text changes
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		return view;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int probeWidth = 0;
		mItemHeight = 0;
		if (getItemsCount() > 0) {
			View probe = obtainItem(mCurrentItem);
			if (probe != null) {
				int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				probe.measure(unspecified, unspecified);
				probeWidth = probe.getMeasuredWidth();
				mItemHeight = probe.getMeasuredHeight();
				mRecycled.add(probe);
			}
		}
		int width = Math.max(probeWidth + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth());
		int height = Math.max(mItemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		if (mBackground == null) {
			mBackground = getResources().getDrawable(R.drawable.wheel_bg);
			mCenter = getResources().getDrawable(R.drawable.wheel_val);
		}
		mBackground.setBounds(0, 0, width, height);
		mBackground.draw(canvas);
		if (getItemsCount() == 0 || mItemHeight == 0) {
			return;
		}
		int left = getPaddingLeft();
		int itemWidth = width - left - getPaddingRight();
		int centerTop = getPaddingTop() + (height - getPaddingTop() - getPaddingBottom() - mItemHeight) / 2;
		int around = height / mItemHeight / 2 + 2;
		for (int i = -around; i <= around; i++) {
			View item = obtainItem(mCurrentItem + i);
			if (item == null) {
				continue;
			}
			item.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.EXACTLY));
			item.layout(0, 0, itemWidth, mItemHeight);
			canvas.save();
			canvas.translate(left, centerTop + i * mItemHeight + mScrollingOffset);
			item.draw(canvas);
			canvas.restore();
			if (mCurrentItem + i >= 0 && mCurrentItem + i < getItemsCount()) {
				mRecycled.add(item);
			}
		}
		mCenter.setBounds(0, centerTop, width, centerTop + mItemHeight);
		mCenter.draw(canvas);
		int shadow = mItemHeight * 3 / 2;
		mTopShadow.setBounds(0, 0, width, shadow);
		mTopShadow.draw(canvas);
		mBottomShadow.setBounds(0, height - shadow, width, height);
		mBottomShadow.draw(canvas);
	}

	// ---- scrolling ----

	private void startScrolling() {
		if (!mIsScrollingPerformed) {
			mIsScrollingPerformed = true;
			for (OnWheelScrollListener listener : mScrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		if (mIsScrollingPerformed) {
			mIsScrollingPerformed = false;
			for (OnWheelScrollListener listener : mScrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
		invalidate();
	}

	/**
	 * Moves the items by dy pixels (down if positive); the current item follows the middle band
	 * and stops at the first and the last item.
	 */
	private void doScroll(int dy) {
		int count = getItemsCount();
		if (count == 0 || mItemHeight == 0) {
			return;
		}
		mScrollingOffset += dy;
		int item = mCurrentItem;
		while (mScrollingOffset > mItemHeight / 2) {
			item--;
			mScrollingOffset -= mItemHeight;
		}
		while (mScrollingOffset < -mItemHeight / 2) {
			item++;
			mScrollingOffset += mItemHeight;
		}
		if (item < 0 || (item == 0 && mScrollingOffset > 0)) {
			item = 0;
			mScrollingOffset = 0;
			mScroller.forceFinished(true);
		} else if (item >= count - 1 && (item > count - 1 || mScrollingOffset < 0)) {
			item = count - 1;
			mScrollingOffset = 0;
			mScroller.forceFinished(true);
		}
		changeCurrentItem(item);
		invalidate();
	}

	/** Brings the nearest item into the middle band, then reports the end of scrolling. */
	private void justify() {
		if (mScrollingOffset != 0) {
			mLastScrollY = 0;
			mScroller.startScroll(0, 0, 0, -mScrollingOffset, SCROLL_DURATION / 2);
			postInvalidateOnAnimation();
		} else {
			finishScrolling();
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			int y = mScroller.getCurrY();
			doScroll(y - mLastScrollY);
			mLastScrollY = y;
			postInvalidateOnAnimation();
		} else if (mIsScrollingPerformed && !mDragging) {
			justify();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.forceFinished(true);
			mLastTouchY = event.getY();
			mDragging = false;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float distance = event.getY() - mLastTouchY;
			if (!mDragging && Math.abs(distance) > mTouchSlop) {
				mDragging = true;
				startScrolling();
			}
			if (mDragging && (int) distance != 0) {
				mLastTouchY += (int) distance;
				doScroll((int) distance);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
			int velocity = (int) mVelocityTracker.getYVelocity();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			boolean wasDragging = mDragging;
			mDragging = false;
			if (wasDragging && event.getActionMasked() == MotionEvent.ACTION_UP
					&& Math.abs(velocity) > mMinFlingVelocity) {
				mLastScrollY = 0;
				mScroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
				postInvalidateOnAnimation();
			} else if (mIsScrollingPerformed) {
				justify();
			}
			break;
		}
		return true;
	}
}
