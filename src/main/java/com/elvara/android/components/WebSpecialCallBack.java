/*
 * Callback with one method asking the implementer to update a score.
 */
package com.elvara.android.components;

public interface WebSpecialCallBack {
    public abstract void updateScore();
}
