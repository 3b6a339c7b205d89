/*
 * Parses the response strings for the photo list and the comment query into model objects. Both
 * methods catch JSONException and log it. Instead of throwing, they return whatever defaults or
 * entries they had already collected, so a malformed body yields empty results.
 */
package com.elvara.android.helper;

import com.elvara.android.data.Comment;
import com.elvara.android.data.Profile;
import com.elvara.android.data.UpdatesDetailInfo;
import com.elvara.common.log.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {
    private static final String TAG = "ReponseParser";
    private static final String KEY_COMMENT_COUNT = "comment_count";
    private static final String KEY_PRAISE_COUNT = "praise_count";
    private static final String KEY_VALUE = "values";
    private static final String KEY_SOURCE_VALUS = "source_values";
    private static final String KEY_USERS_VALUES = "user_values";

    /**
     * Each entry of the values array is passed, together with uid and ofType, to
     * UpdatesDetailInfo.parseGetPhoto2Json and added in array order. A missing values array gives
     * an empty list.
     */
    public static ArrayList<UpdatesDetailInfo> parseGetPhoto2Resp(String respStr, int uid,
            String ofType) {
        ArrayList<UpdatesDetailInfo> datas = new ArrayList<UpdatesDetailInfo>();

        UpdatesDetailInfo data = null;

        try {
            JSONObject object = new JSONObject(respStr);
            JSONArray valuesArr = object.optJSONArray(KEY_VALUE);
            if (valuesArr != null) {
                for (int i = 0; i < valuesArr.length(); i++) {
                    // optJSONObject returns null for an entry that is not an object, and that null
                    // is passed on unchecked.
                    data = UpdatesDetailInfo.parseGetPhoto2Json(valuesArr.optJSONObject(i), uid,
                            ofType);
                    datas.add(data);
                }
            }

        } catch (JSONException e) {
            Log.d(TAG, "parse getPhoto object error");
        }

        return datas;
    }

    /**
     * Returns five slots: [0] comment count and [1] praise count as Integer, [2] the comments in
     * response order, [3] source comments keyed by commentId, [4] profiles keyed by uid. Missing
     * keys read as 0 or as an empty collection.
     */
    public static Object[] parseCommentQuery2Resp(String respStr) {
        Object[] datas = new Object[5];
        int commentCount = 0;
        int praiseCount = 0;
        ArrayList<Comment> comments = new ArrayList<Comment>();
        HashMap<Integer, Comment> sourceComments = new HashMap<Integer, Comment>();
        HashMap<Integer, Profile> profiles = new HashMap<Integer, Profile>();
        try {
            JSONObject object = new JSONObject(respStr);
            // optInt falls back to 0 when the key is absent or not numeric.
            commentCount = object.optInt(KEY_COMMENT_COUNT);
            praiseCount = object.optInt(KEY_PRAISE_COUNT);
            JSONArray commentValues = object.optJSONArray(KEY_VALUE);
            JSONArray sourceValues = object.optJSONArray(KEY_SOURCE_VALUS);
            JSONArray userValues = object.optJSONArray(KEY_USERS_VALUES);

            if (commentValues != null) {
                for (int i = 0; i < commentValues.length(); i++) {
                    comments.add(Comment.parserCommentQueryJson(commentValues.optJSONObject(i)));
                }
            }

            if (sourceValues != null) {
                Comment comment = null;
                for (int i = 0; i < sourceValues.length(); i++) {
                    comment = Comment.parserCommentQueryJson(sourceValues.optJSONObject(i));
                    // If a commentId repeats, the later entry replaces the earlier one in the map.
                    sourceComments.put(comment.commentId, comment);
                }
            }
            Profile profile=null;
            if (userValues != null) {
                for (int i = 0; i < userValues.length(); i++) {
                    profile=Profile.parseBaseInfoJson(userValues.optJSONObject(i));
                    // Profiles are keyed by uid, so a repeated uid keeps the last profile.
                    profiles.put(profile.uid, profile);
                }
            }

        } catch (JSONException e) {
            Log.d(TAG, "parse getPhoto object error");
        }
        // The slots are filled after the catch, so a body that fails to parse still yields 0, 0
        // and empty collections, plus any entries added before the failure.
        datas[0]=commentCount;
        datas[1]=praiseCount;
        datas[2]=comments;
        datas[3]=sourceComments;
        datas[4]=profiles;
        return datas;
    }

}
