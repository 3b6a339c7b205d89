package com.elvara.android.components.wheel;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Base wheel adapter: keeps the registered observers (the wheels showing it) and tells them when
 * the data changes. Shows no empty items.
 */
public abstract class AbstractWheelAdapter implements WheelViewAdapter {
	private final List<DataSetObserver> datasetObservers = new ArrayList<DataSetObserver>();

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		datasetObservers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		datasetObservers.remove(observer);
	}

	/**
	 * The items kept their number but show other content: the wheels redraw.
	 */
	public void notifyDataChangedEvent() {
		for (DataSetObserver observer : new ArrayList<DataSetObserver>(datasetObservers)) {
			observer.onChanged();
		}
	}

	/**
	 * The item list was replaced: the wheels measure and draw it anew.
	 */
	public void notifyDataInvalidatedEvent() {
		for (DataSetObserver observer : new ArrayList<DataSetObserver>(datasetObservers)) {
			observer.onInvalidated();
		}
	}
}
