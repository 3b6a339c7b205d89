/*
 * Pairs a character index with a face image's network id.
 */
package com.elvara.android.data;

public class ChatFace {

    // 相应字符位置的索引值
    public int index;
    /* 该图片的网络id */
    public String faceId;

}
