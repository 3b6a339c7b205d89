/*
 * Declares an empty public class with no members.
 */
package com.elvara.android.service;

public class SystemPushProcessor {
}
