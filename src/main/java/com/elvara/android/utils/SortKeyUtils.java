package com.elvara.android.utils;

/**
 * The key a name is sorted by in the friend list; hands on to SU.
 */
public class SortKeyUtils {

    /** The name's first letter, as chat_friend's first_letter holds it (SU.getDisplayNameFirstLetter). */
    public static String sortKey(String name) {
        return SU.getDisplayNameFirstLetter(name);
    }
}
