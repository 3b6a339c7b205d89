/*
 * Decodes one page of a friend list: a request id, a 2-byte total, a 2-byte count for this page,
 * then that many variable-length entries. parseBody walks the body with a running offset.
 * parseSimpleUser reads one entry at that offset, appends it to userList and returns where the
 * next entry starts.
 */
package com.elvara.im.protocol.resp;

import com.elvara.common.log.Log;
import com.elvara.im.protocol.KKException;
import com.elvara.im.protocol.model.FriendRelation;

import java.util.ArrayList;

public class GetRelationsResponseCommand extends ResponseCommand {

    public int total;
    public int pageCount;

    public ArrayList<FriendRelation> userList;

    public GetRelationsResponseCommand(byte[] data) throws KKException {
        super(data);
    }

    @Override
    protected void parseBody() {
        // The list is created before any entry is read, so a page count of zero yields an empty
        // list rather than null.
        userList = new ArrayList<FriendRelation>();
        int index = 0;
        mIqId = getIntData(mBody, index, 2);
        index += 2;

        total = getIntData(mBody, index, 2);
        index += 2;

        pageCount = getIntData(mBody, index, 2);
        index += 2;

        for (int i = 0; i < pageCount; i++) {
            index = parseSimpleUser(index);
        }
    }

    /**
     * Entry layout is a 4-byte uid, a 2-byte length with the custom nickname, a 2-byte length with
     * the group name, and a 1-byte status. With nickname "Al" and group "Work" the entry spans
     * 4+2+2+2+4+1 = 15 bytes.
     */
    private int parseSimpleUser(int index) {

        int uid = getIntData(mBody, index, 4);
        index += 4;

        int len = getIntData(mBody, index, 2);
        index += 2;
        String customNick = getStringData(mBody, index, len);

        index += len;
        len = getIntData(mBody, index, 2);
        index += 2;

        String groupName = getStringData(mBody, index, len);

        index += len;

        int status = getIntData(mBody, index, 1);
        index += 1;

        // Only a status byte of 1 yields true; every other value yields false.
        FriendRelation user = new FriendRelation(uid, customNick, groupName, (status == 1));

        // The check avoids building the log string when verbose logging is off.
        if (Log.isVerboseEnabled()) {
            Log.v("GetRelationsResponse", "SimpleUser: " + user.toString());
        }
        userList.add(user);
        return index;
    }

    @Override
    public String toString() {
        return super.toString() + " -- total:" + total + ", pageCount:" + pageCount;
    }
}
