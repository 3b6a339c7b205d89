package com.elvara.android;

import com.elvara.common.CommonConstants;
import com.elvara.im.conn.ServerAddress;

/**
 * The other version's fixed settings; each value is the main version's (Config, Constants,
 * ServerAddress).
 */
public class AppConfig {

    /** How long the splash screen stays, in milliseconds (Config.SPLASH_TIME). */
    public static final int splashDelay = Config.SPLASH_TIME;

    /** The froyo HTTP server, as it is when this class is first used. */
    public static final String BASE_URL = ServerAddress.getFroyoServer();

    /** The app's folder on the SD card. */
    public static final String rootDir = CommonConstants.APP_ROOT_DIR;

    /** Android before 2.0 (API 5), whose contacts are kept by the old Contacts provider. */
    public static boolean isOldVersion() {
        return com.elvara.common.utils.AndroidUtil.getCurrentSdkVersion() < 5;
    }

    /** Models whose camera hands the picture back as data rather than into a file (Config.isSonyErisson). */
    public static boolean cameraReturnsData() {
        return Config.isSonyErisson();
    }

    /** The Meizu M9, whose voice records while the button is held and is timed in tenths (Config.isOldM9). */
    public static boolean useTouchRecorder() {
        return Config.isOldM9();
    }

    /** Models whose recorder must be released once stopped (Config.isRecorderNewNeeded). */
    public static boolean releaseRecorderOnStop() {
        return Config.isRecorderNewNeeded();
    }

    /** Motorola models whose crop screen hands back the picture as data (Config.isSpecMoto). */
    public static boolean isMotoDevice() {
        return Config.isSpecMoto();
    }
}
