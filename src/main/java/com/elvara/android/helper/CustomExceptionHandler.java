package com.elvara.android.helper;

import android.os.Process;

import com.elvara.common.CommonConstants;
import com.elvara.common.log.Log;
import com.elvara.common.utils.AndroidUtil;
import com.elvara.common.utils.DateUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Designed for the uncught exception handle
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler mExceptionHandler;

    /**
     * Constructor
     * 
     * @param old Thread.UncaughtExceptionHandler
     */
    public CustomExceptionHandler(Thread.UncaughtExceptionHandler old) {
        mExceptionHandler = old;
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable ex) {
        // Only the crash log file is written when storage is available; otherwise the exception
        // is logged. Delegating to the previous handler and killing the process always happen.
        if (AndroidUtil.hasStorage(true)) {
            String nowString = DateUtil.getTodayDateTime();
            printLog2File("\n\nKKLitaotian Uncaught exception - " + nowString, ex);
        } else {
            Log.e("CustomExceptionHandler", "Uncaught exception", ex);
        }
        if (mExceptionHandler != null) {
            mExceptionHandler.uncaughtException(thread, ex);
        }
        // The process is killed even when the previous handler returned, so the app never
        // continues after an uncaught exception.
        Process.killProcess(Process.myPid());
        System.exit(1);
    }

    /**
     * Print the uncaught exception and throwable information to the file
     * 
     * @param title String
     * @param t Throwable
     */
    private void printLog2File(String title, final Throwable t) {
        // Pending support-log output is flushed first so it precedes the crash entry.
        if (!Log.isSupportLogDisabled()) {
            Log.flushSupportLog();
        }
        Log.e("CustomExceptionHandler", title, t);
        FileOutputStream output = null;
        PrintStream ps = null;
        try {
            String filename = CommonConstants.SUPPORT_EXCEPITON_FILEPATH + "-"
                    + DateUtil.getTodayDateTimeForFilename() + ".txt";
            File file = new File(filename);
            file.getParentFile().mkdirs();
            // The file opens in append mode and its name is built from the current date-time, so
            // crashes with the same timestamp string share one file.
            output = new FileOutputStream(file, true);
            // Write the uncaught exception infomation to file
            output.write(title.getBytes());
            output.write('\n');
            // print exception stack to file
            ps = new PrintStream(output);
            t.printStackTrace(ps);
            // Closing output before ps means the PrintStream's own close acts on an already closed
            // stream.
            output.close();
            ps.close();
        } catch (IOException e) {
            Log.e("CustomExceptionHandler", "Write uncaught exception log file error", e);
        }
    }
}
