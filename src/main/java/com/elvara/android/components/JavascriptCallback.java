/*
 * Marker interface with no methods; implementing it adds no behaviour.
 */
package com.elvara.android.components;

public interface JavascriptCallback
{
}
