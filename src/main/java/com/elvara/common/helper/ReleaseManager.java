package com.elvara.common.helper;

import android.text.TextUtils;

import com.elvara.common.log.Log;

/**
 * This class is provide utility functions for auto-upgrade function.
 * @note
 *  Now all string like main.minor.tiny are called version.
 *  int main and minor, tiny are called revision number.<br>
 *  The valid version string should have 2 '.' inside it.
 *
 */
public class ReleaseManager {
    public static final String TAG = "ReleaseManager";
    
    public static final int INVALID_UPDATE = -1;
    public static final int NO_UPDATE = 0;
    public static final int TINY_UPDATE = 1;
    public static final int MINOR_UPDATE = 2;
    public static final int MAIN_UPDATE = 3;
    
    private static class Revision {
        public int main;
        public int minor;
        public int tiny;
        
        /**
         * If the string has fewer than two dots, or a part is not a number, the remaining fields
         * stay 0. A parse failure can leave the fields partly set, since they are assigned in
         * order.
         */
        public Revision(String versionString) {
            final int pos = versionString.indexOf('.');
            if (pos < 0)
                return;
            
            String majorStr = versionString.substring(0, pos);
            String sub2 = versionString.substring(pos+1);
            
            final int pos2 = sub2.indexOf('.');
            if (pos2 < 0)
                return;
            
            String minorStr = sub2.substring(0, pos2);
            String tinyStr = sub2.substring(pos2+1);
            
            try {
                this.main = Integer.parseInt(majorStr);
                this.minor = Integer.parseInt(minorStr);
                this.tiny = Integer.parseInt(tinyStr);
            } catch(NumberFormatException e) {
                Log.e(TAG, "Parse revision error. ", e);
            }
        }
        
        /**
         * The version "0.0.0" cannot be told apart from an unparsable one, so it is treated as
         * invalid.
         */
        public boolean isValidRevision() {
            return main != 0 || minor != 0 || tiny != 0;
        }
    }
    
    //the returning value is the max revision's level which is different to older one.
    public static int checkVersionDiff(String newVersion, String oldVersion) {
        Revision newrv = new Revision(newVersion);
        if (!newrv.isValidRevision())
            return INVALID_UPDATE;
        Revision oldrv = new Revision(oldVersion);
        if (!oldrv.isValidRevision())
            return INVALID_UPDATE;
        
        // Any downgrade, such as 2.0.0 against 1.9.9 in the other direction, returns
        // INVALID_UPDATE rather than a negative level.
        if (newrv.main > oldrv.main)
            return MAIN_UPDATE;
        else if (newrv.main == oldrv.main && newrv.minor > oldrv.minor)
            return MINOR_UPDATE;
        else if (newrv.main == oldrv.main && newrv.minor == oldrv.minor && newrv.tiny > oldrv.tiny)
            return TINY_UPDATE;
        else if (newrv.main == oldrv.main && newrv.minor == oldrv.minor && newrv.tiny == oldrv.tiny)
            return NO_UPDATE;
        else
            return INVALID_UPDATE;
    }
    
    public static boolean fromVersionNeedDo(final String oldVersion, int minMain, int minMinor) {
        Revision oldrv = new Revision(oldVersion);
        // True when main.minor is older than minMain.minMinor, so 1.5.0 with minimums 2 and 3
        // gives true.
        return oldrv.isValidRevision()
                && (oldrv.main < minMain || (oldrv.main == minMain && oldrv.minor < minMinor));
    }
    
    /**
     * Translate version string like 3.1.10 to long type like 30110 ...
     * The version string should have all three main.minor.tiny revisions
     */
    public static long stringVersion2Long(String version) {
        long clientVersion = 0;
        if (TextUtils.isEmpty(version)) {
            return clientVersion;
        }
        String[] versionArray = version.split("\\.");
        if (versionArray != null && versionArray.length == 3) {
            // For example, 3.1.10 becomes 30000 + 100 + 10 = 30110. Minor or tiny values of 100 or
            // more overlap the next field. A non-numeric part throws NumberFormatException, and
            // anything other than three parts returns 0.
            clientVersion += Long.parseLong(versionArray[0]) * 10000;
            clientVersion += Long.parseLong(versionArray[1]) * 100;
            clientVersion += Long.parseLong(versionArray[2]);
        }
        return clientVersion;
    }
    
    /**
     * get the ReleaseInfo for this APK. Just return a simplified string
     */
    public static String getReleaseInfoSimple(String apkID, String version) {
        return apkID + "-" + version;
    }
    
    public static String getReleaseInfo(String apkOS, String apkID, String version) {
        return apkOS + "-" + apkID + "-" + version;
    }
}
