/*
 * Tracks requests in flight, indexed both by rid and by the request object, so either can be
 * looked up or removed directly. The two ConcurrentHashMaps are kept as mirrors: add writes both,
 * and each remove takes the entry out of one map and then its partner out of the other, logging
 * when the partner is missing.
 */
package com.elvara.im.conn;

import com.elvara.common.log.Log;
import com.elvara.im.protocol.req.RequestCommand;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public class SendingCache {
	private final static String TAG = "SendingCache";

    private final ConcurrentHashMap<Integer, RequestCommand> mSendingByRid = new ConcurrentHashMap<Integer, RequestCommand>();

    /**
     * Keyed by the request object, so lookups depend on RequestCommand's equals and hashCode.
     */
    private final ConcurrentHashMap<RequestCommand, Integer> mSendingByCommand = new ConcurrentHashMap<RequestCommand, Integer>();

    public void add(RequestCommand cmd) {
        // The rid is read from the command once, at add time.
        Integer rid = cmd.mRid;
        mSendingByRid.put(rid, cmd);
        mSendingByCommand.put(cmd, rid);
    }

    public boolean contains(Integer rid) {
        return mSendingByRid.containsKey(rid);
    }

    public boolean contains(RequestCommand cmd) {
        return mSendingByCommand.containsKey(cmd);
    }

    /**
     * Returns the live values view of the rid map, not a copy; size also counts that map.
     */
    public Collection<RequestCommand> values() {
        return mSendingByRid.values();
    }

    public void remove(Integer rid) {
        RequestCommand rc = mSendingByRid.remove(rid);

        if (rc != null) {
            Integer rc2 = mSendingByCommand.remove(rc);

            if (rc2 == null) {
                Log.d(TAG, "Unexpected: not found cmd in mSendingByCommand");
            }
        } else {
            if (Log.isVerboseEnabled()) {
                Log.v(TAG, "Not removed: the rid is not in queue - rid:" + rid);
            }
        }
    }

    public void remove(RequestCommand cmd) {
        Integer rid = mSendingByCommand.remove(cmd);

        if (rid != null) {
            if (Log.isVerboseEnabled()) {
            	Log.v(TAG, "Removed request object - " + cmd);
                Log.v(TAG, "Cache size - mSendingByRid:" + mSendingByRid.size() + ", mSendingByCommand:" + mSendingByCommand.size());
            }
            RequestCommand rid2 = mSendingByRid.remove(rid);

            if (rid2 == null) {
                Log.d(TAG, "Unexpected: not found rid in mSendingByRid");
            }
        } else {
            if (Log.isVerboseEnabled()) {
                Log.v(TAG, "Not removed: the requestCommand is not in queue - requestCommand:" + cmd.toString());
            }
        }
    }

    public int size() {
        return mSendingByRid.size();
    }

    public void clear() {
        mSendingByRid.clear();
        mSendingByCommand.clear();
    }

    public void printRidInSending() {
        Log.v(TAG, "action:printRidInSending - mSendingByRid:" + mSendingByRid.size() + ", mSendingByCommand:"
                + mSendingByCommand.size());

        // Iterating the key set is weakly consistent, so entries added or removed during the loop
        // may or may not appear, and get may return null for a rid removed meanwhile.
        for (Integer rid : mSendingByRid.keySet()) {
            if (Log.isVerboseEnabled()) {
                RequestCommand cmd = mSendingByRid.get(rid);
                Log.v(TAG, "Rid in sending queue: rid=" + rid + ", " + cmd);
            }
        }
    }
}
