package com.elvara.android;

/**
 * Files the app writes; the paths are the main version's (Constants).
 */
public class AppPaths {

    /** The zip that the log files are packed into before they are mailed. */
    public static final String LOG_ARCHIVE = Constants.LOG_ZIP_FILE;
}
