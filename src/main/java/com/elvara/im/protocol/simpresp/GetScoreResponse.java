/*
 * Decodes a score list: a 2-byte user count followed by one 12-byte record per user, each turned
 * into a UserScore and kept in body order.
 */
package com.elvara.im.protocol.simpresp;

import com.elvara.im.protocol.SimpleSubResponseCommand;
import com.elvara.im.protocol.model.UserScore;

import java.util.ArrayList;

public class GetScoreResponse extends SimpleSubResponseCommand{

    public int userCount;
    public ArrayList<UserScore> userScores;
    private byte[] mBody;

    public GetScoreResponse(byte[] body) {
        mBody = body;
    }

    public String toString() {
        return super.toString() + " -- userCount:" + userCount + (userScores == null ? "" : userScores.toString());
    }

    public void parseResponseData() {
        int index = 0;

        userCount = getIntData(mBody, index, 2);
        index += 2;

        // With a count of zero the list stays null, and toString then prints only the count.
        if (userCount != 0) {
            userScores = new ArrayList<UserScore>();
            // Each record is uid, score, kMoney at 4 bytes each; a count of 3 needs 2 + 36 = 38
            // bytes.
            for (int i = 0; i < userCount; i++) {
                int uid = getIntData(mBody, index, 4);
                index += 4;
                int score = getIntData(mBody, index, 4);
                index += 4;
                int kMoney = getIntData(mBody, index, 4);
                index += 4;
                UserScore us = new UserScore(uid, score, kMoney);
                userScores.add(us);
            }
        }
    }
}
