package com.elvara.android.components.wheel;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * The Interface WheelViewAdapter.
 */
public interface WheelViewAdapter {
	
    /** 
     * Gets items count.
     * 获得适配器容量
     * @return the count
     */
    public int getItemsCount();

    /** 
     * Gets a wheel item view.
     * 获得适配器对应位置的视图
     * @param index the item index
     * @param convertView the wheel item view to be recycled
     * @param parent the parent
     * @return the wheel item view or null
     */
    public View getItem(int index, View convertView, ViewGroup parent);
    
    /** 
     * Gets a empty item view, which is showed if count of items is less that 
     * wheel width.
     * @param convertView the empty item view to be recycled
     * @param parent the parent
     * @return empty item view or null
     */
    public View getEmptyItem(View convertView, ViewGroup parent);
    
    /**
     * Registers wheel changed listener observer.
     * 注册wheel监听事件
     * @param observer the observer
     */
    void registerDataSetObserver(DataSetObserver observer);

    /**
     * Unregisters wheel changed listener observer.
     * @param observer the observer
     */
    void unregisterDataSetObserver(DataSetObserver observer);
}
