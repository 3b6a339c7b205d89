/*
 * Shows a styled dialog with an optional icon, title and content text, a list of menu entries
 * built from string resource ids, and a cancel button. The constructor only stores the inputs.
 * onCreate inflates the layout, and initView then binds the views, fills the list and wires up the
 * button. Because of this, the setters that touch views work only after the dialog has been
 * created. Pressing cancel notifies the optional listener and then dismisses the dialog; list
 * clicks go to whatever listener the caller registers.
 */
package com.elvara.android.helper;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvara.android.R;

import java.util.ArrayList;

public class CustomizedContextMenuDialog extends Dialog {
    private Context mContext;
    private ImageView mIconView;
    private TextView mTitleView;
    private TextView mContentView;
    private Button mCancleBut;
    private ListView mListView;
    private DialogItemArryAdapter mDialogItemArryAdapter;
    private String mtitle;
    private int mstyleIconId;
    /**
     * String resource ids from the constructor, one per menu entry, in display order; initView
     * copies them into mItemsRes.
     */
    private int[] mResource = null;
    private ArrayList<Integer> mItemsRes = null;

    /**
     * styleIcon is a drawable resource id and is used only when it is greater than zero; args
     * holds string resource ids in display order; noListener may be null.
     */
    public CustomizedContextMenuDialog(Context context, int styleIcon, String title, int[] args,
            ContextOnClickNoListener noListener) {
        super(context, R.style.MyDialog);
        mContext = context;
        mstyleIconId = styleIcon;
        mtitle = title;
        mResource = args;
        mContextClickNoListener = noListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.define_contextmenu_dialog);
        initView();
    }

    private void initView() {
        mIconView = (ImageView) findViewById(R.id.alert_icon_view);
        mTitleView = (TextView) findViewById(R.id.alert_title_view);
        mContentView = (TextView) findViewById(R.id.custom_context_content);
        mCancleBut = (Button) findViewById(R.id.alert_cancle_but);
        mListView = (ListView) findViewById(R.id.define_dialog_listview);
        mItemsRes = new ArrayList<Integer>();
        // An id of zero or less keeps the layout's own icon, and a null or empty title likewise
        // keeps the layout's title text.
        if (mstyleIconId > 0) {
            mIconView.setImageResource(mstyleIconId);
        }
        if (!TextUtils.isEmpty(mtitle)) {
            mTitleView.setText(mtitle);
        }

        // The adapter is attached only when there is at least one id, so an empty array leaves the
        // list without an adapter. Ids are copied in order, so args[0] becomes list position 0.
        if (mResource.length > 0) {
            for (int index = 0; index < mResource.length; index++) {
                mItemsRes.add(new Integer(mResource[index]));
            }
            mDialogItemArryAdapter = new DialogItemArryAdapter(mContext, mItemsRes);
            mListView.setAdapter(mDialogItemArryAdapter);
        }
        mCancleBut.setOnClickListener(butClickListener);
        mCancleBut.setOnTouchListener(butTouchListener);
    }

    /**
     * mCancleBut is assigned only in initView, so this must be called after the dialog has been
     * created, for example after show().
     */
    public void setNoButText(String butname) {
        mCancleBut.setText(butname);
    }

    /**
     * Needs the dialog to be created first, since mListView is assigned only in initView.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListView.setOnItemClickListener(listener);
    }

    /**
     * Unlike the other setters, this one checks for null, so before creation it does nothing;
     * afterwards it makes the content view visible and sets its text.
     */
    public void setContentTextView(String contentStr) {
        if (mContentView != null) {
            mContentView.setVisibility(View.VISIBLE);
            mContentView.setText(contentStr);
        }
    }

    private View.OnClickListener butClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.alert_cancle_but:
                // The listener is optional; the dialog is dismissed when cancel is pressed either way.
                if (mContextClickNoListener != null) {
                    mContextClickNoListener.onContextClickNo();
                }
                dismiss();
                break;
            default:
                break;
            }
        }
    };

    private View.OnTouchListener butTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getActionMasked();
            // Turns the label white while pressed and restores the resource color on release or
            // cancel; returning false lets the button still receive the click.
            if (action == MotionEvent.ACTION_DOWN) {
                mCancleBut.setTextColor(0xFFFFFFFF);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mCancleBut.setTextColor(mContext.getResources().getColor(R.color.define_dialog_but_color));
            }
            return false;
        }
    };

    private static class DialogItemArryAdapter extends BaseAdapter {
        private final Context context;
        private final ArrayList<Integer> itemRes;

        public DialogItemArryAdapter(Context context, ArrayList<Integer> ItemRes) {
            this.context = context;
            itemRes = ItemRes;
        }

        @Override
        public int getCount() {
            return itemRes.size();
        }

        @Override
        public Object getItem(int position) {
            return itemRes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so item click listeners should use the position or the
            // item's tag instead of the id argument.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.contextmenu_dialog_item, parent, false);
            TextView itemView = (TextView) view.findViewById(R.id.context_dialog_item_tx);
            // Each entry is a string resource id. It is resolved to text for display and also
            // stored as the TextView's tag, so a click listener can recover the id from the item
            // view.
            String optItemStr = context.getString(itemRes.get(position));
            itemView.setText(optItemStr);
            itemView.setTag(itemRes.get(position));
            return view;
        }
    }

    /**
     * Set once in the constructor and may be null, which the cancel click handler checks.
     */
    private ContextOnClickNoListener mContextClickNoListener;

    public interface ContextOnClickNoListener {
        public void onContextClickNo();
    }

}
