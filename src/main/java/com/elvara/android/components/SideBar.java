/*
 * Draws a vertical index of A to Z, '#' and '@' beside a contact ListView; touching or dragging
 * over a letter scrolls the list to that letter's section and shows an overlay TextView, hidden
 * again when the finger lifts. setListView_1 must be called before the view draws or gets touches,
 * since onDraw and onTouchEvent read the list's measured height, the overlay and the section
 * indexer it stores. Row height and text size are picked from the list's measured height in
 * several bands. Sections are looked up by passing each letter's char as the section number.
 */
package com.elvara.android.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.elvara.android.R;

public class SideBar extends View {
    private ListView search_listView;

    private TextView mTextView;

    private String activity_name;

    /**
     * 28 entries; the divisor 28 in onTouchEvent and onDraw matches this length, and both index
     * into this array.
     */
    private char[] firstLetterArr;

    private SectionIndexer sectionIndexter = null;

    // 根据列表高度使用不同的字母项高度
    private final int m_higherHeight = 24;

    /**
     * Row height in pixels for lists 500 to 620 px tall; 24 serves 621 to 700, 13 serves 300 to
     * 499 and 8 serves heights below 300.
     */
    private final int m_nItemHeight = 22;

    private final int m_lowScreenHeight = 13;

    private final int m_lowerHeight = 8;

    private void initLetter() {
        firstLetterArr = new char[] {
                'A', 'B', 'C', 'D', 'E', 'F', 'G',
                'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',
                'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W',
                'X', 'Y', 'Z', '#', '@'
        };
    }

    public SideBar(Context context) {
        super(context);
        initLetter();
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLetter();
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLetter();
    }

    /**
     * The list's adapter must already be set and be a HeaderViewListAdapter whose wrapped adapter
     * is a SectionIndexer, otherwise the casts throw; activity_name later decides a one-row shift
     * when selecting.
     */
    public void setListView_1(ListView contactlist, TextView overLayText, String activity_name) {
        search_listView = contactlist;
        this.activity_name = activity_name;
        this.mTextView = overLayText;
        HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) contactlist
                .getAdapter();
        sectionIndexter = (SectionIndexer) headerViewListAdapter.getWrappedAdapter();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Touch y in view pixels, truncated to an int.
        final int action = (int) event.getY();
        int curindex = 0;
        int layout_height = search_listView.getMeasuredHeight();
        // Row height is picked from list height, e.g. 600 px gives 22 px rows, so a touch at y=110
        // selects index 5, 'F'. Taller lists use the same row spacing as onDraw.
        if (layout_height < 300) {
            curindex = action / m_lowerHeight;
        } else if (layout_height < 500 && layout_height >= 300) {
            curindex = action / m_lowScreenHeight;
        } else if (layout_height >= 500 && layout_height <= 620) {
            curindex = action / m_nItemHeight;
        } else if (layout_height > 620 && layout_height <= 700) {
            curindex = action / m_higherHeight;
        } else if (layout_height > 700) {
            // Example: height 818 gives (818 + 22) / 28 = 30 px rows, so y = 95 selects index 3,
            // 'D'.
            curindex = action / ((layout_height + 22) / 28);
        }

        // Touches past the last row, or above the top while dragging, are clamped to '@' or 'A'.
        if (curindex >= firstLetterArr.length) {
            curindex = firstLetterArr.length - 1;
        } else if (curindex < 0) {
            curindex = 0;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {

                setBackgroundResource(R.drawable.first_letter_bk);
                mTextView.setVisibility(View.VISIBLE);
                int position = 0;
                if (null == sectionIndexter) {
                    HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) search_listView
                            .getAdapter();
                    sectionIndexter = (SectionIndexer) headerViewListAdapter.getWrappedAdapter();
                }
                // The letter's char is widened to its code, e.g. 'F' becomes 70; -1 means no
                // matching entry, so the list stays where it is while the overlay stays visible.
                position = sectionIndexter.getPositionForSection(firstLetterArr[curindex]);
                if (-1 == position) {
                    return true;
                }
                // For this activity name the selection is shifted one row further down.
                if (activity_name.equalsIgnoreCase("MyFriendListActivity")) {
                    search_listView.setSelection(position + 1);
                } else {
                    search_listView.setSelection(position);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                // Lifting the finger hides the overlay, restores a fully transparent background
                // and reports the event as not consumed.
                mTextView.setVisibility(View.GONE);
                setBackgroundColor(Color.argb(0, 255, 255, 255));
                return false;
            }
            default:
                break;
        }
        // Returning true for down and move keeps the following move and up events coming to this
        // view.
        return true;

    }

    /**
     * Draws each letter centred horizontally, with text size and row spacing chosen from the
     * list's measured height.
     */
    protected void onDraw(Canvas canvas) {
        int LowerScreen;
        int Lowscreen;
        int Highscreen;
        int moreHight;
        int m1280Height;
        int layout_height = search_listView.getMeasuredHeight();
        LowerScreen = layout_height + 7;
        Lowscreen = layout_height + 7;
        Highscreen = layout_height + 22;
        moreHight = layout_height + 25;
        m1280Height = layout_height + 28;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(106, 106, 106));
        Typeface font = Typeface.create("", Typeface.BOLD);
        paint.setTypeface(font);
        // Text size rises with list height, from 8 below 300 px up to 25 above 900 px.
        if (layout_height < 300) {
            paint.setTextSize(8);
        } else if (layout_height < 500 && layout_height >= 300) {
            paint.setTextSize(12);
        } else if (layout_height >= 500 && layout_height <= 620) {
            paint.setTextSize(18);
        } else if (layout_height > 620 && layout_height < 700) {
            paint.setTextSize(20);
        } else if (layout_height > 700 && layout_height <= 900) {
            paint.setTextSize(22);
        } else if (layout_height > 900) {
            paint.setTextSize(25);
        }
        paint.setTextAlign(Paint.Align.CENTER);

        float widthCenter = getMeasuredWidth() / 2;
        // Baseline is row height times i plus an offset, e.g. height 818: row (818 + 22) / 28 = 30
        // and offset 840 / 34 = 24, so 'A' sits at y 24 and '@' at 30 * 27 + 24 = 834.
        for (int i = 0; i < firstLetterArr.length; i++) {
            if (layout_height < 300) {
                canvas.drawText(String.valueOf(firstLetterArr[i]), widthCenter,
                        LowerScreen / 28 * i + (Highscreen / 34), paint);
            } else if (layout_height < 500 && layout_height >= 300) {
                canvas.drawText(String.valueOf(firstLetterArr[i]), widthCenter,
                        Lowscreen / 28 * i + (Lowscreen / 34), paint);
            } else if (layout_height >= 500 && layout_height <= 854) {
                canvas.drawText(String.valueOf(firstLetterArr[i]), widthCenter,
                        Highscreen / 28 * i + (Highscreen / 34), paint);
            } else if (layout_height > 854 && layout_height <= 900) {
                canvas.drawText(String.valueOf(firstLetterArr[i]), widthCenter,
                        Highscreen / 28 * i + (moreHight / 34), paint);
            } else if (layout_height > 900) {
                canvas.drawText(String.valueOf(firstLetterArr[i]), widthCenter,
                        Highscreen / 28 * i + (m1280Height / 34), paint);
            }
        }
        super.onDraw(canvas);
    }

}
