package com.elvara.common.log;

/**
 * A Logger writing to android.util.Log.
 */
public class AndroidLogger implements Logger {

    public void v(final String tag, final String msg) {
        android.util.Log.v(tag, msg);
    }

    public void d(final String tag, final String msg) {
        android.util.Log.d(tag, msg);
    }

    public void i(final String tag, final String msg) {
        android.util.Log.i(tag, msg);
    }

    public void w(final String tag, final String msg) {
        android.util.Log.w(tag, msg);
    }

    public void e(final String tag, final String msg) {
        android.util.Log.e(tag, msg);
    }

    public void v(final String tag, final String msg, final Throwable tr) {
        android.util.Log.v(tag, msg, tr);
    }

    public void d(final String tag, final String msg, final Throwable tr) {
        android.util.Log.d(tag, msg, tr);
    }

    public void i(final String tag, final String msg, final Throwable tr) {
        android.util.Log.i(tag, msg, tr);
    }

    public void w(final String tag, final String msg, final Throwable tr) {
        android.util.Log.w(tag, msg, tr);
    }

    public void e(final String tag, final String msg, final Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }
}
