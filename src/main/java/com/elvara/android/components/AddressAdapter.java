/*
 * Feeds a wheel picker with address names from a list of PassThroughInfo entries, one item per
 * entry. Each row inflates city_item_layout and shows the English or Chinese address in its
 * country_name view, chosen on each call from the device language. getPassInfo returns the whole
 * entry for a selected index.
 */
package com.elvara.android.components;

import android.content.Context;

import com.elvara.android.R;
import com.elvara.android.components.wheel.AbstractWheelTextAdapter;
import com.elvara.android.data.PassThroughInfo;
import com.elvara.android.utils.Common;

import java.util.ArrayList;

public class AddressAdapter extends AbstractWheelTextAdapter
{
	private final ArrayList<PassThroughInfo>	passThroughInfos;

	public AddressAdapter(Context context, ArrayList<PassThroughInfo> infos)
	{
		super(context, R.layout.city_item_layout, 0);
		setItemTextResource(R.id.country_name);
		passThroughInfos = infos;
	}

	@Override
	public int getItemsCount()
	{
		return passThroughInfos.size();
	}

	@Override
	protected CharSequence getItemText(int index)
	{
		return getAddressName(index);
	}

	private CharSequence getAddressName(int index)
	{
		return Common.isEnglishEnvironment(context) ? passThroughInfos.get(index).addressEN
				: passThroughInfos.get(index).addressZH;
	}

	public PassThroughInfo getPassInfo(int index)
	{
		return passThroughInfos.get(index);
	}
}
