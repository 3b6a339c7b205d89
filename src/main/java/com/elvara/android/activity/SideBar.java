/*
 * Draws a vertical index strip of 28 characters (A to Z, then '#' and '@') centred in the view,
 * and turns touches on the strip into jumps in a bound AbsListView. bindListView must run before
 * the view is drawn or touched, because both onDraw and onTouchEvent read listView without a null
 * check. Text size, letter spacing and the touch divisor all come from the list's measured height,
 * split into bands at 300, 500 and 614 pixels. The touched character is passed to the adapter's
 * SectionIndexer, and the list is scrolled to the position it returns. The letterHint view is
 * shown while a finger is down or moving and hidden on release.
 */
package com.elvara.android.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.elvara.android.R;
import com.elvara.common.logging.Logger;

public class SideBar extends View {
    private final String TAG = "SideBar";

    /**
     * Index characters. A character's array position is the slot that onTouchEvent computes, and
     * the character itself is the section key passed to the indexer.
     */
    private char[] letters;
    private TextView letterHint;
    private SectionIndexer sectionIndexer = null;
    private AbsListView listView;

    // divisorSize is used in TouchEvent handler
    private final int divisorXLargeScreen = 24;
    /**
     * Pixel height of one letter slot when mapping a touch to a character, one value per
     * list-height band. For example, a list height of 400 uses 13, so a touch at y=130 gives slot
     * 10, which is 'K'.
     */
    private final int divisorLargeScreen = 22;
    private final int divisorMediumScreen = 13;
    private final int divisorSmallScreen = 8;

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLetters();
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLetters();
    }

    private void initLetters() {
        letters = new char[] { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K',
                'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
                'Y', 'Z', '#','@'};
    }

    /**
     * The adapter must implement SectionIndexer or this cast throws ClassCastException. A null
     * adapter leaves sectionIndexer null, and onTouchEvent retries the lookup.
     */
    final public void bindListView(AbsListView abslistView, TextView letterHint) {
        this.listView = abslistView;
        this.letterHint = letterHint;
        this.sectionIndexer = (SectionIndexer) listView.getAdapter();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Both values come from the list height, not this view's own size. For a height of 400,
        // lwidth is 407, so the first baseline is 407/34 = 11 and each following letter sits
        // 407/28 = 14 pixels lower.
        int lwidth = this.listView.getMeasuredHeight() + 7;
        int lheight = this.listView.getMeasuredHeight() + 20;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(106, 106, 106));
        paint.setTypeface(Typeface.create("", Typeface.BOLD));
        //depend on listview height to adjust font size
        if (this.listView.getMeasuredHeight() < 300) {
            paint.setTextSize(8);
        } else if (this.listView.getMeasuredHeight() < 500 &&
                this.listView.getMeasuredHeight() >= 300) {
            paint.setTextSize(12);
        } else if (this.listView.getMeasuredHeight() >= 500 &&
                this.listView.getMeasuredHeight() <= 614) {
            paint.setTextSize(18);
        } else {
            paint.setTextSize(20);
        }

        paint.setTextAlign(Paint.Align.CENTER);

        int widthCenter = this.getMeasuredWidth() / 2;

        // Each letter is drawn at the horizontal centre. Its baseline is a fixed offset plus i
        // times a step, and the step varies by height band.
        for (int i = 0; i < letters.length; i++) {
            if (this.listView.getMeasuredHeight() < 500 &&
                    this.listView.getMeasuredHeight() >= 300) {
                canvas.drawText(String.valueOf(letters[i]), widthCenter,
                        lwidth / 34 + (lwidth / 28) * i, paint);
            } else if (this.listView.getMeasuredHeight() <= 500 &&
                    this.listView.getMeasuredHeight() < 300) {
                canvas.drawText(String.valueOf(letters[i]), widthCenter,
                        lheight / 34 + (lwidth / 28) * i, paint);
            } else {
                canvas.drawText(String.valueOf(letters[i]), widthCenter,
                        lheight / 34 + (lheight / 28) * i, paint);
            }
        }

        // The base class draws after the letters; View's own onDraw draws nothing, so the order
        // only matters to subclasses.
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        int curindex = 0;
        int clickcurindex = 0;

        // The y value is relative to this view, truncated to whole pixels, and is negative when a
        // drag moves above the strip.
        clickcurindex = (int) ((event.getY()));

        //divisor depends on the list height
        if (listView.getMeasuredHeight() < 300) {
            curindex = clickcurindex / divisorSmallScreen;
        } else if (listView.getMeasuredHeight() < 500 &&
                listView.getMeasuredHeight() >= 300) {
            curindex = clickcurindex / divisorMediumScreen;
        } else if (listView.getMeasuredHeight() >= 500 &&
                listView.getMeasuredHeight() <= 614) {
            curindex = clickcurindex / divisorLargeScreen;
        } else {
            curindex = clickcurindex / divisorXLargeScreen;
        }

        // Clamping keeps letters[curindex] in range. A drag below the last slot selects '@', and
        // one above the top selects 'A'.
        if (curindex >= letters.length) {
            curindex = letters.length - 1;
        } else if (curindex < 0) {
            curindex = 0;
        }


        Logger.debug(TAG, "getClickcurindex:"+curindex);
        if (event.getAction() == MotionEvent.ACTION_MOVE ||
                event.getAction() == MotionEvent.ACTION_DOWN) {
            // On DOWN and MOVE the strip gets a highlight background and the hint becomes visible.
            // The hint's text is not changed here.
            setBackgroundResource(R.drawable.first_letter_bk);
            letterHint.setVisibility(View.VISIBLE);
            if (sectionIndexer == null) {
                // Retried here for the case where bindListView ran while the adapter was still
                // null.
                sectionIndexer = (SectionIndexer) listView.getAdapter();
            }
            // The char widens to int, so the section passed is the character code ('A' is 65). The
            // adapter's getPositionForSection must interpret sections that way.
            int position = sectionIndexer.getPositionForSection(letters[curindex]);
            Logger.debug(TAG, "getAdapter postion:"+position);
            // A result of -1 means no matching entry. The gesture is still consumed, but the list
            // does not scroll.
            if (position == -1) {
                return true;
            }
            listView.setSelection(position);

        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // On release the hint is hidden and the background is made fully transparent.
            letterHint.setVisibility(View.GONE);
            setBackgroundColor(Color.argb(0, 255, 255, 255));
            return false;
        }
        return true;
    }
}
