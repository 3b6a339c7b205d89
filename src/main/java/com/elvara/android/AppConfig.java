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

    /** Motorola models whose crop screen hands back the picture as data (Config.isSpecMoto). */
    public static boolean isMotoDevice() {
        return Config.isSpecMoto();
    }
}
