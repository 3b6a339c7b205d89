package com.elvara.android.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Adapter;

/**
 * Gallery of full-width pages taken from an adapter, paged by dragging or flinging (when
 * scrolling is allowed). Circular, a fling past the last page goes back to the first and one
 * before the first to the last. The callback hears each page movement start and end.
 */
public class FlingGallery extends SquareAdvertPager {
	public interface KKGalleryCallBack {
		void onAnimStart();

		void onAnimFinish();
	}

	private boolean mAllowScroll = true;
	private boolean mCircular;
	private boolean mMoving;
	private KKGalleryCallBack mCallBack;

	public FlingGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		addOnScrollListener(new OnScrollListener() {
			@Override
			public void onScroll(int scrollX) {
				if (!mMoving) {
					mMoving = true;
					if (mCallBack != null) {
						mCallBack.onAnimStart();
					}
				}
			}

			@Override
			public void onViewScrollFinished(int currentPage) {
				mMoving = false;
				if (mCallBack != null) {
					mCallBack.onAnimFinish();
				}
			}
		});
	}

	/** Takes one page per adapter item and shows the first. */
	public void setAdapter(Adapter adapter) {
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			addView(adapter.getView(i, null, this));
		}
		setCurrentPage(0, false);
	}

	public void setIsAllowScoll(boolean allow) {
		mAllowScroll = allow;
	}

	public void setIsGalleryCircular(boolean circular) {
		mCircular = circular;
	}

	public void setOnAnimChangeListener(KKGalleryCallBack callBack) {
		mCallBack = callBack;
	}

	public int getCurrentPostition() {
		return mCurrentPage;
	}

	@Override
	public void scrollLeft() {
		if (mCircular && mCurrentPage == 0 && getChildCount() > 1) {
			snapToPage(getChildCount() - 1);
		} else {
			super.scrollLeft();
		}
	}

	@Override
	public void scrollRight() {
		if (mCircular && mCurrentPage == getChildCount() - 1 && getChildCount() > 1) {
			snapToPage(0);
		} else {
			super.scrollRight();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return mAllowScroll && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mAllowScroll && super.onTouchEvent(event);
	}
}
