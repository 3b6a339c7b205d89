/*
 * fetchContacts reads the device contacts into a map from standardized number to contact, joins
 * its keys into mUserids, and then marks the data ready. buildFriendsMatchCommand calls
 * fetchContactsIfNeeded, which either starts a fetch or polls until a running one ends, and then
 * wraps mUserids in a friends-match request. getContactFriend answers from the cached map once one
 * exists and otherwise queries the system phone lookup. clearLoadedData resets the flags and cache
 * so the next match command fetches again. buildFriendMap and buildFriendMapUidKey work
 * separately, keying the app's stored chat friends by uid.
 */
package com.elvara.android.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import com.elvara.android.Global;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.storage.DBHelper;
import com.elvara.android.utils.PhoneNumberUtils;
import com.elvara.common.log.Log;
import com.elvara.im.protocol.breq.FriendsMatchRequest;
import com.elvara.im.protocol.req.BusinessRequestCommand;
import com.elvara.im.protocol.req.RequestCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Caches device contacts keyed by standardized phone number and builds the comma-separated id list
 * for friend matching. The state is static and shared by all callers.
 */
public class FriendDiscovery {
    /**
     * Caps how many numbers with a usable standardized form are taken from one contact; any
     * further numbers of that contact are skipped.
     */
    private static final int MAX_PHONE_NUMBER_PER_CONTACT = 3;

    private static final String TAG = "FriendDiscovery";
    /**
     * Null until the first fetch assigns it; clearLoadedData empties it but keeps the instance.
     */
    private static HashMap<String, ChatFriend> mContactFriendMap;
    /**
     * Comma-separated keys of mContactFriendMap, assigned just before mUseridsReady is set.
     */
    private static String mUserids;
    /**
     * Set under the class lock in fetchContacts but read without the lock by the polling loop,
     * which is why it is volatile.
     */
    private static volatile boolean _isFetchingContacts = false;
    private static AtomicBoolean mUseridsReady = new AtomicBoolean(false);

    /**
     * Clearing _isFetchingContacts here lets a new fetch start even while an earlier one is still
     * running.
     */
    public static void clearLoadedData() {
        mUserids = null;
        if (mContactFriendMap != null) {
            mContactFriendMap.clear();
        }
        mUseridsReady.set(false);
        _isFetchingContacts = false;
    }

    public static boolean isContactsLoaded() {
        return mUseridsReady.get();
    }

    /**
     * Once any fetch has assigned the map, lookups use only the map, so after clearLoadedData the
     * emptied map returns null instead of falling back to the system query. Map keys are numbers
     * standardized in getContactInfo20, while the system query receives userid unchanged.
     */
    public static ChatFriend getContactFriend(Context context, String userid) {
        if (mContactFriendMap == null) {// contacts not loaded yet, query the system directly
            return getSystemContact(context, userid);
        } else {
            return mContactFriendMap.get(userid);
        }
    }

    /**
     * A second call while a fetch is running returns at once without waiting. If getContactInfo20
     * throws, _isFetchingContacts is still cleared.
     */
    public static void fetchContacts(Context context) {
        // The check and set happen under the class lock, so only one caller can start a fetch; the
        // slow contact query then runs outside the lock.
        synchronized (FriendDiscovery.class) {
            if (_isFetchingContacts) {
                Log.v(TAG, "is fetching contacts...");
                return;
            } else {
                _isFetchingContacts = true;
            }
        }
        Log.v(TAG, "action:fetchContacts");
        try {
        mContactFriendMap = FriendDiscovery.getContactInfo20(context);
        Log.v(TAG, "Contact friend map size: " + mContactFriendMap.size());
        StringBuilder builder = new StringBuilder();
        // Key order follows HashMap iteration and is unspecified. Example: keys 111 and 222 build
        // "111,222," and the trailing comma is cut to give "111,222"; an empty map gives an empty
        // string.
        for (String key : mContactFriendMap.keySet()) {
            builder.append(key + ",");
        }
        String userids = builder.toString();
        if (userids.endsWith(",")) {
            userids = userids.substring(0, userids.length() - 1);
        }
        mUserids = userids;
        // Set only after mUserids is assigned, so a reader that sees it true finds the id list
        // already in place.
        mUseridsReady.set(true);
        } finally {
            _isFetchingContacts = false;
        }
    }

    private static void fetchContactsIfNeeded(Context context) {
        // When the data is not ready, short-circuiting skips the size check, so a map that may
        // still be null is never touched; a ready but empty cache also triggers a refetch.
        if (!mUseridsReady.get() || mContactFriendMap.size() == 0) {
            // If another thread's fetch is already running, this call does not start one and just
            // waits for it to end.
            if (!_isFetchingContacts) {
                fetchContacts(context);
            }
            boolean interrupted = false;
            // Polls once a second until the flag clears. An interrupt does not end the wait; it is
            // remembered and restored on the thread afterwards, so callers can still see it.
            while (_isFetchingContacts) {
                Log.v(TAG, "Waiting for fetching contacts end");
                try {
                    Thread.sleep(1000);// sleep 1s
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static RequestCommand buildFriendsMatchCommand(Context context) {
        fetchContactsIfNeeded(context);
        // Uses the joined id list from the cache; the wait above ensures any running fetch has
        // finished first.
        FriendsMatchRequest friendsMatchRequest = new FriendsMatchRequest(mUserids);
        BusinessRequestCommand businessRequestCommand = new BusinessRequestCommand(1,
                friendsMatchRequest);
        return businessRequestCommand;
    }

    public static HashMap<Integer, ChatFriend> buildFriendMap(ContentResolver resolver) {
        // Skips friends for which Global.isSpecialFriend is true; if two entries share a uid, the
        // later one in the list wins.
        ArrayList<ChatFriend> friendList = DBHelper.getChatFriendList(resolver);
        HashMap<Integer, ChatFriend> friendMap = new HashMap<Integer, ChatFriend>();
        for (ChatFriend f : friendList) {
            if (!Global.isSpecialFriend(f.uid)) {
                friendMap.put(f.uid, f);
            }
        }
        return friendMap;
    }

    /**
     * Same as buildFriendMap, but special friends are kept too.
     */
    public static HashMap<Integer, ChatFriend> buildFriendMapUidKey(ContentResolver resolver) {
        ArrayList<ChatFriend> friendList = DBHelper.getChatFriendList(resolver);
        HashMap<Integer, ChatFriend> friendMap = new HashMap<Integer, ChatFriend>();
        for (ChatFriend f : friendList) {
            friendMap.put(f.uid, f);
        }
        return friendMap;
    }

    private static ChatFriend getSystemContact(Context context, String userid) {
        // userid is treated as a phone number and URL-encoded into the lookup filter path.
        String phoneNumber = userid;
        ChatFriend friend = null;
        String columns[] = { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.NUMBER, PhoneLookup.HAS_PHONE_NUMBER };
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        ContentResolver contentResolver = context.getContentResolver();
        // Returns only the first match. Null means no match.
        Cursor cursor = contentResolver.query(uri, columns, null, null, null);
        // Only the first row is read, and the cursor is closed on both the match and the no-match
        // branch.
        if (cursor != null && cursor.moveToNext()) {
            int idFieldColumnIndex = cursor.getColumnIndex(PhoneLookup._ID);
            int nameFieldColumnIndex = cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME);
            int phoneNumberFieldColumnIndex = cursor.getColumnIndex(PhoneLookup.NUMBER);
            friend = new ChatFriend();
            friend.contactId = cursor.getInt(idFieldColumnIndex);
            friend.displayName = cursor.getString(nameFieldColumnIndex);
            friend.mobile = cursor.getString(phoneNumberFieldColumnIndex);
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return friend;
    }

    /**
     * Only get contact phones top MAX_PHONE_NUMBER_PER_CONTACT
     */
    private static HashMap<String, ChatFriend> getContactInfo20(Context ctx) {
        HashMap<String, ChatFriend> friendMap = new HashMap<String, ChatFriend>();
        // Counts the numbers taken from the current contact; it is reset after each contact.
        int nCount = 0;
        String[] projection = { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER };
        Cursor contactsCursor = ctx.getContentResolver().query(Contacts.CONTENT_URI, projection, null, null, null);
        try {
        if (contactsCursor != null && contactsCursor.moveToFirst()) {
            int idColumn = contactsCursor.getColumnIndex(Contacts._ID);
            int displayNameColumn = contactsCursor.getColumnIndex(Contacts.DISPLAY_NAME);
            do {
                final String contactId = contactsCursor.getString(idColumn);
                // The parsed id fills ChatFriend.contactId, while the string form is reused in the
                // phone query's selection.
                final int iContactId = Integer.valueOf(contactId);
                final String displayName = contactsCursor.getString(displayNameColumn);
                int hasPhone = contactsCursor.getInt(contactsCursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER));
                if (hasPhone > 0) {
                    String[] phoneProjection = new String[] { CommonDataKinds.Phone.NUMBER };
                    Cursor phoneCursor = ctx
                            .getContentResolver()
                            .query(CommonDataKinds.Phone.CONTENT_URI,
                                    phoneProjection,
                                    CommonDataKinds.Phone.CONTACT_ID + " = " + contactId,
                                    null,
                                    null);
                    if (phoneCursor != null && phoneCursor.moveToFirst()) {
                        do {
                            // Example: numbers A, B, C, D where C has no standardized form. A and
                            // B are stored, C is skipped without counting, D brings the count to
                            // 3, and any further number ends the loop.
                            if (nCount >= MAX_PHONE_NUMBER_PER_CONTACT) {
                                break;
                            }
                            ChatFriend chatFriend = new ChatFriend();
                            chatFriend.contactId = iContactId;
                            chatFriend.displayName = displayName;
                            final String mobile = phoneCursor.getString(phoneCursor
                                    .getColumnIndex(CommonDataKinds.Phone.NUMBER));
                            chatFriend.mobile = mobile;
                            final String mobileKey = PhoneNumberUtils.getStandardPhoneNumber(mobile);
                            if (mobileKey != null) {
                                // A number that is already present, even from another contact, is
                                // overwritten, so the last contact read wins.
                                friendMap.put(mobileKey, chatFriend);
                                if (Log.isVerboseEnabled()) {
                                    Log.v(TAG, "displayName: " + chatFriend.displayName + ", userid: " + mobileKey);
                                }
                                nCount++;
                            }
                        } while (phoneCursor.moveToNext());
                    }
                    // phoneCursor is closed only when the query returned one.
                    if (phoneCursor != null) {
                        phoneCursor.close();
                    }
                }
                // Reset for the next contact; this also runs for contacts without phones.
                nCount = 0;
                // Pauses 100 ms after every contact, so N contacts take at least N tenths of a
                // second; an interrupt during the pause is swallowed and the loop continues.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            } while (contactsCursor.moveToNext());
        }
        } finally {
            // The contacts cursor is closed even if a query or parse throws, and the exception
            // then reaches fetchContacts, whose finally block clears its flag.
            if (contactsCursor != null) {
                contactsCursor.close();
            }
        }
        return friendMap;
    }

}
