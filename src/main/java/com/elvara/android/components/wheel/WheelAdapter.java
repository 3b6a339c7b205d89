package com.elvara.android.components.wheel;

/**
 * Interface WheelAdapter. Numeric Wheel adapter interface
 * Wheel 适配器
 */
public interface WheelAdapter {
    /** 
     * Gets items count
     * @return the count of wheel items
     * 适配器总容量
     */
    int getItemsCount();

    /** 
     * Gets a wheel item by index.
     * @param index the item index
     * @return the wheel item text or null
     * 获取指定位置的元素
     */
    String getItem(int index);

    /**
     * Gets maximum item length. It is used to determine the wheel width. 
     * @return the maximum length of item text 
     * 返回最大元素长度
     */
    int getMaximumLength();
}
