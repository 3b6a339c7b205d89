package com.elvara.android.utils;

import com.elvara.android.helper.BigFaceListener;

/**
 * Hears a big face that had to be downloaded: its bitmap, or that the download failed
 * (BigFaceListener.BigFaceCallBack).
 */
public interface FaceCallback extends BigFaceListener.BigFaceCallBack {
}
