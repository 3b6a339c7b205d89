package com.elvara.common.utils;

import com.elvara.common.log.Log;

/**
 * Measures how long a step takes and logs it under the given tag.
 */
public class TimeWatcher {

    private final String tag;
    private final String name;
    private long startTime;

    public TimeWatcher(final String tag, final String name) {
        this(tag, name, true);
    }

    public TimeWatcher(final String tag, final String name, final boolean startNow) {
        this.tag = tag;
        this.name = name;
        if (startNow) {
            start();
        }
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void show() {
        Log.d(tag, name + " took " + (System.currentTimeMillis() - startTime) + " ms");
    }
}
