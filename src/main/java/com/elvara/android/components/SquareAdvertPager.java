package com.elvara.android.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal pager: its children are pages of its own width, side by side. A drag or a fling
 * moves one page, or the pager settles on the nearest page; listeners hear the scroll position
 * while it moves and the page it settled on.
 */
public class SquareAdvertPager extends ViewGroup {
	public interface OnScrollListener {
		void onScroll(int scrollX);

		void onViewScrollFinished(int currentPage);
	}

	private static final int SNAP_DURATION = 500;

	protected int mCurrentPage;
	private int mNextPage = -1;
	private final Scroller mScroller;
	private final List<OnScrollListener> mListeners = new ArrayList<OnScrollListener>();
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	private final int mMinFlingVelocity;
	private float mDownX;
	private float mDownY;
	private float mLastX;
	private boolean mDragging;

	public SquareAdvertPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		ViewConfiguration config = ViewConfiguration.get(context);
		mTouchSlop = config.getScaledTouchSlop();
		mMinFlingVelocity = config.getScaledMinimumFlingVelocity() * 4;
	}

	public void addOnScrollListener(OnScrollListener listener) {
		mListeners.add(listener);
	}

	private int clampPage(int page) {
		return Math.max(0, Math.min(page, getChildCount() - 1));
	}

	/**
	 * Shows page at once; with notify, listeners hear it as the page settled on.
	 */
	public void setCurrentPage(int page, boolean notify) {
		mScroller.forceFinished(true);
		mNextPage = -1;
		mCurrentPage = clampPage(page);
		scrollTo(mCurrentPage * getWidth(), 0);
		if (notify) {
			notifyFinished();
		}
	}

	/** Scrolls smoothly to page. */
	public void snapToPage(int page) {
		mNextPage = clampPage(page);
		enableChildrenCache();
		int delta = mNextPage * getWidth() - getScrollX();
		mScroller.startScroll(getScrollX(), 0, delta, 0,
				getWidth() == 0 ? 0 : Math.max(150, SNAP_DURATION * Math.abs(delta) / getWidth()));
		invalidate();
	}

	/** Scrolls to the previous page, if any. */
	public void scrollLeft() {
		if (mCurrentPage > 0) {
			snapToPage(mCurrentPage - 1);
		} else {
			snapToPage(mCurrentPage);
		}
	}

	/** Scrolls to the next page, if any. */
	public void scrollRight() {
		if (mCurrentPage < getChildCount() - 1) {
			snapToPage(mCurrentPage + 1);
		} else {
			snapToPage(mCurrentPage);
		}
	}

	private int nearestPage() {
		int width = getWidth();
		return width == 0 ? mCurrentPage : clampPage((getScrollX() + width / 2) / width);
	}

	private void enableChildrenCache() {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setDrawingCacheEnabled(true);
		}
	}

	/** Drops the drawing caches the pages keep while they move. */
	public void clearChildrenCache() {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setDrawingCacheEnabled(false);
		}
	}

	private void notifyFinished() {
		for (OnScrollListener listener : new ArrayList<OnScrollListener>(mListeners)) {
			listener.onViewScrollFinished(mCurrentPage);
		}
	}

	private void notifyScroll() {
		for (OnScrollListener listener : new ArrayList<OnScrollListener>(mListeners)) {
			listener.onScroll(getScrollX());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = child.getLayoutParams();
			child.measure(childWidthSpec, getChildMeasureSpec(heightMeasureSpec,
					getPaddingTop() + getPaddingBottom(), lp == null ? LayoutParams.MATCH_PARENT : lp.height));
			height = Math.max(height, child.getMeasuredHeight());
		}
		setMeasuredDimension(width, resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, getPaddingTop(), (i + 1) * width, getPaddingTop() + child.getMeasuredHeight());
		}
		if (mScroller.isFinished()) {
			scrollTo(clampPage(mCurrentPage) * width, 0);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			notifyScroll();
			postInvalidate();
		} else if (mNextPage != -1) {
			mCurrentPage = clampPage(mNextPage);
			mNextPage = -1;
			clearChildrenCache();
			notifyFinished();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = event.getX();
			mDownY = event.getY();
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(event.getX() - mDownX);
			if (!mDragging && dx > mTouchSlop && dx > Math.abs(event.getY() - mDownY)) {
				mDragging = true;
				mLastX = event.getX();
				enableChildrenCache();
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
		if (getChildCount() == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				// caught while settling: the drag goes on from the page nearest to it
				mScroller.forceFinished(true);
				mNextPage = -1;
				mCurrentPage = nearestPage();
			}
			mDownX = mLastX = event.getX();
			mDragging = true;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDragging) {
				int max = (getChildCount() - 1) * getWidth();
				int x = (int) Math.max(0, Math.min(max, getScrollX() + mLastX - event.getX()));
				mLastX = event.getX();
				scrollTo(x, 0);
				notifyScroll();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocity = (int) mVelocityTracker.getXVelocity();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			int nearest = nearestPage();
			if (velocity > mMinFlingVelocity && nearest >= mCurrentPage) {
				scrollLeft();
			} else if (velocity < -mMinFlingVelocity && nearest <= mCurrentPage) {
				scrollRight();
			} else {
				snapToPage(nearest);
			}
			break;
		}
		return true;
	}
}
