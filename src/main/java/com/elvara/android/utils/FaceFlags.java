package com.elvara.android.utils;

/**
 * Whether the face panel's big-face tab is shown, so its faces may be loaded.
 */
public class FaceFlags {

    public static boolean enabled;
}
