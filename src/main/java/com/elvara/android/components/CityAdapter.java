/*
 * Supplies city names to a wheel picker from a list of PassThroughInfo entries, showing English or
 * Chinese names according to the device language. setCityList can swap the list later, and both
 * language names of any row stay readable by index.
 */
package com.elvara.android.components;

import android.content.Context;

import com.elvara.android.R;
import com.elvara.android.components.wheel.AbstractWheelTextAdapter;
import com.elvara.android.data.PassThroughInfo;
import com.elvara.android.utils.Common;

import java.util.ArrayList;

public class CityAdapter extends AbstractWheelTextAdapter
{
	private ArrayList<PassThroughInfo>	passThroughInfos;

	public CityAdapter(Context context, ArrayList<PassThroughInfo> infos)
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
		return getCityName(index);
	}

	public void setCityList(ArrayList<PassThroughInfo> cityList)
	{
		this.passThroughInfos = cityList;
		// Tells the wheel the old items are gone so it redraws from the new list; indexes held
		// from before may now point to different cities.
		notifyDataInvalidatedEvent();
	}

	private CharSequence getCityName(int index)
	{
		return Common.isEnglishEnvironment(context) ? passThroughInfos.get(index).cityEN
				: passThroughInfos.get(index).cityZH;
	}

	public String getCityEnName(int index)
	{
		return passThroughInfos.get(index).cityEN;
	}

	public String getCityZHName(int index)
	{
		return passThroughInfos.get(index).cityZH;
	}
}
