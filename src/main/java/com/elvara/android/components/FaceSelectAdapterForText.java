/*
 * Shows text entries one per cell, inflating the given layout and filling its
 * face_tab3_content_item text view. Each cell is sized to a third of the screen width.
 */
package com.elvara.android.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvara.android.R;
import com.elvara.android.utils.Common;

import java.util.ArrayList;

public class FaceSelectAdapterForText extends BaseAdapter
{
	int							mResource;
	ArrayList<String>			mTextData;
	LayoutInflater				mInflate;
	private Context				mContext	= null;

	public FaceSelectAdapterForText(Context ctx, int layoutId, ArrayList<String> textData)
	{
		mResource = layoutId;
		mTextData = textData;
		mContext = ctx;
		mInflate = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount()
	{
		return mTextData.size();
	}

	@Override
	public String getItem(int position)
	{
		return mTextData.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView item;
		if (convertView == null)
		{
			convertView = mInflate.inflate(mResource, parent, false);
			convertView.setFocusable(false);
			item = (TextView) convertView.findViewById(R.id.face_tab3_content_item);

			// The text view is kept as the row's tag so recycled rows skip the lookup; rows must
			// come from this adapter's layout for the cast to hold.
			convertView.setTag(item);
		}
		else
		{
			item = (TextView) convertView.getTag();
		}

		int phoneWidth = (int) Common.getPhoneWidthPix(mContext);
		// Width is set on every bind, so a recycled row is resized too; a screen 1080 px wide
		// gives cells 360 px wide.
		item.getLayoutParams().width = (int) (phoneWidth / 3);
		item.setText(getItem(position));
		return convertView;
	}

}
