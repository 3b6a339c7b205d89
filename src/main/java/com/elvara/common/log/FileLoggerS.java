package com.elvara.common.log;

import com.elvara.common.CommonConstants;
import com.elvara.common.utils.AndroidUtil;
import com.elvara.common.utils.DateUtil;
import com.elvara.common.utils.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * this is NOT a singleton, each client create its' self.
 * 
 */
public class FileLoggerS implements Logger {

    /**
     * Timestamp carries no year, so lines logged across a year change cannot be ordered by date
     * alone.
     */
    private static final String DATE_PATTERN = "MM.dd_HH:mm:ss";
    private static final String IT = " ";

    public static final int KEEP_LATEST_LOG_FILE_DAYS = 1;

    private static final String LEVEL_DEBUG = "DEBUG";
    private static final String LEVEL_ERROR = "ERROR";
    private static final String LEVEL_INFO = "INFO";
    private static final String LEVEL_VERBOSE = "TRACE";
    private static final String LEVEL_WARN = "WARN";

    private static final String TAG = "FileLogger";

    private final SimpleDateFormat format = new SimpleDateFormat();

    /**
     * Lines wait here until ten have gathered; flush() or the tenth line swaps in a fresh list, so
     * a list handed to saveLogs is never appended to again.
     */
    private ArrayList<String> mCachedLog = new ArrayList<String>();
    private boolean _isExternalStorageAvailable = false;
    /**
     * While true, logToFile drops every new line instead of queuing it, so lines logged during a
     * flush are lost.
     */
    private boolean _isFlusing = false;

    public FileLoggerS() {
        super();
        format.applyPattern(DATE_PATTERN);
    }

    /**
     * Checks storage again and writes the pending lines only if it is available; otherwise they
     * are discarded.
     */
    public void flush() {
        _isFlusing = true;

        //clon current data, if writing process finished this log can be recycle
        final ArrayList<String> tobeSavedLogs = mCachedLog;
        // Swapping first means lines added after this point go to the new list, not the one being
        // written.
        mCachedLog = new ArrayList<String>();

        // do the write.
        _isExternalStorageAvailable = AndroidUtil.hasStorage(true);
        if (_isExternalStorageAvailable) {
            // write logs to file.
            saveLogs(tobeSavedLogs);
        }

        _isFlusing = false;
    }

    private void logToFile(final String msg) {
        if (_isFlusing) {
            return;
        }

        mCachedLog.add(msg);

        // Exactly ten triggers a write; the swap below resets the count, so the size never passes
        // ten.
        if (mCachedLog.size() == 10) {
            final ArrayList<String> tobeSavedLogs = mCachedLog;
            mCachedLog = new ArrayList<String>();

            // Storage is rechecked on every batch.
            _isExternalStorageAvailable = AndroidUtil.hasStorage(true);
            if (_isExternalStorageAvailable) {
                Log.v(TAG, "have writable external storage, write log file");

                // write logs to file.
                saveLogs(tobeSavedLogs);

            } else {
                // If there is no extrenal storage, do nothing, drop this log.
                Log.v(TAG, "no writable external storage");
            }
        }
    }

    /**
     * Each call starts its own thread, so two batches can land in files out of order.
     */
    private void saveLogs(final ArrayList<String> tobeSavedLogs) {
        // write logs to file in separate thread.
        new Thread() {

            @Override
            public void run() {
                BufferedWriter writer = null;
                try {
                    // find out the log file to be writen
                    String filename = CommonConstants.LOG_SPECIAL_FILEPATH + "-"
                                      + DateUtil.getTodayDateTimeForFilename() + "_1" + ".txt";
                    File file = new File(filename);

                    // create the parent dirs for file if there is no parent
                    // dir.
                    (new File(file.getParent())).mkdirs();

                    // Suffix starts at _1 and counts up while the name is taken; after _11 exists
                    // the loop stops and that existing file is overwritten, since FileWriter
                    // truncates.
                    int i = 2;
                    while (!file.createNewFile()) {
                        // increase the counter in the filename if the
                        // file exists.
                        filename = CommonConstants.LOG_SPECIAL_FILEPATH + "-"
                                   + DateUtil.getTodayDateTimeForFilename() + "_" + i + ".txt";
                        file = new File(filename);

                        if (i > 10) {
                            Log.w(TAG, "Unexpected error here, so many existed error file.");
                            break;
                        }
                        i = i + 1;
                    }

                    Log.v(TAG, "Write log file: " + file.getName());
                    writer = new BufferedWriter(new FileWriter(filename));
                    for (final String line : tobeSavedLogs) {
                        writer.write(line + "\n");
                    }
                } catch (final IOException e) {
                    Log.e(TAG, "write logs to file error", e);
                } finally {
                    // clear the saved logs, no matter the write action successful or
                    // not.
                    try {
                        // The list is cleared whether or not the write worked, so a failed batch
                        // is lost rather than retried.
                        tobeSavedLogs.clear();
                        if (writer != null) {
                            writer.close();
                        }
                    } catch (final IOException e) {
                        Log.e(TAG, "close file stream error", e);
                    }
                }

                // because debug info is too much, it will take device too much
                // room of storage.
                removeOldDebugLogFiles();
            }
        }.start();
    }

    /**
     * Runs after every batch write, on the writer thread, deleting files in LOG_SPECIAL_DIR whose
     * name date is at least KEEP_LATEST_LOG_FILE_DAYS old.
     */
    private static void removeOldDebugLogFiles() {
        final File dir = new File(CommonConstants.LOG_SPECIAL_DIR);

        // remove old debug files if there are more than 1 day.
        if (dir.exists()) {

            // the date starts after the "log" prefix and its separator.
            final int begin = "log".length() + 1;
            // Date sits at a fixed offset: four characters for "log" plus separator, then the
            // length of the filename pattern; any shorter name in the directory makes substring
            // throw.
            final int end = begin + DateUtil.PATTERN_DATETIME_FILENAME.length();

            for (final File file : dir.listFiles()) {
                final String filename = file.getName();

                // filename is <prefix>-<date>_<n>.txt, so just get the date
                final String dateInFilename = filename.substring(begin, end);
                if (DateUtil.isDaysAgo(DateUtil.parseDateInFilename(dateInFilename),
                        KEEP_LATEST_LOG_FILE_DAYS)) {
                    file.delete();
                }
            }
        }
    }

    /**
     * A multi-line message becomes one file line per text line, each with the same timestamp,
     * padded level and tag.
     */
    private void log(final String level, String tag, final String msg, final Throwable tr) {
        // Null, empty or blank tags fall back to a default so every line still has a tag column.
        if (tag == null || tag.trim().equals("")) {
            tag = "KK_Talk";
        }

        final String formattedDate = format.format(new Date());
        BufferedReader br = null;
        String line;
        try {
            final StringReader reader = new StringReader(msg);
            br = new BufferedReader(reader, 256);
            tag = "[" + tag + "]";
            // Tag is bracketed first, then padded to 24, so the brackets count toward that width.
            tag = StringUtils.fixedLengthString(tag, 24);
            while ((line = br.readLine()) != null) {
                line = formattedDate + IT + StringUtils.fixedLengthString(level, 5) + IT
                        + tag + IT + line;
                logToFile(line);
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }

        if (tr != null) {
            final StringWriter stringWriter = new StringWriter();
            final PrintWriter pw = new PrintWriter(stringWriter);
            tr.printStackTrace(pw);
            final String s = stringWriter.toString();
            // The stack trace is stored as a single entry holding its own newlines, and it has no
            // tag or padding.
            line = formattedDate + IT + level + s;
            logToFile(line);
        }
    }

    @Override
    public void v(final String tag, final String msg) {
        log(LEVEL_VERBOSE, tag, msg, null);
    }

    @Override
    public void d(final String tag, final String msg) {
        log(LEVEL_DEBUG, tag, msg, null);
    }

    @Override
    public void i(final String tag, final String msg) {
        log(LEVEL_INFO, tag, msg, null);
    }

    @Override
    public void w(final String tag, final String msg) {
        log(LEVEL_WARN, tag, msg, null);
    }

    @Override
    public void e(final String tag, final String msg) {
        log(LEVEL_ERROR, tag, msg, null);
    }

    @Override
    public void v(final String tag, final String msg, final Throwable tr) {
        log(LEVEL_VERBOSE, tag, msg, tr);
    }

    @Override
    public void d(final String tag, final String msg, final Throwable tr) {
        log(LEVEL_DEBUG, tag, msg, tr);
    }

    @Override
    public void i(final String tag, final String msg, final Throwable tr) {
        log(LEVEL_INFO, tag, msg, tr);
    }

    @Override
    public void w(final String tag, final String msg, final Throwable tr) {
        log(LEVEL_WARN, tag, msg, tr);
    }

    @Override
    public void e(final String tag, final String msg, final Throwable tr) {
        log(LEVEL_ERROR, tag, msg, tr);
    }

}
