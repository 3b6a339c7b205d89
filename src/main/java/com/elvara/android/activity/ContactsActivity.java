package com.elvara.android.activity;

import java.util.HashSet;
import java.util.Set;

/**
 * The contacts chosen on a contact list, by uid; ClearDataActivity fills it with the chats to
 * clear, and the data settings screen empties it before opening that list.
 */
public class ContactsActivity {

    public static final Set<Integer> selectID = new HashSet<Integer>();
}
