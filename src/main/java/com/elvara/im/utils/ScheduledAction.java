package com.elvara.im.utils;

/**
 * Callback of the specific action
 */
public interface ScheduledAction {
    void run();
}
