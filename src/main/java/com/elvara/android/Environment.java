package com.elvara.android;

import java.util.List;

/**
 * Places and limits of the device the app runs on; the values are the main version's
 * (Constants).
 */
public class Environment {

    /** Where the camera writes a picture taken for a chat (Constants.DIR_EXTERNAL_CACHE). */
    public static final String cameraDir = Constants.DIR_EXTERNAL_CACHE;

    /** Characters that may not be typed into a chat message (Constants.CHAR_NOT_ALLOWED). */
    public static final List<Character> illegalChars = Constants.CHAR_NOT_ALLOWED;
}
