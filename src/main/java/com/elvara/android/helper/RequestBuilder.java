/*
 * Builds the JSON request bodies and request commands that the client sends to its server. Each
 * builder fills a new org.json JSONObject and returns its string form. If a JSONException is
 * thrown, the builder returns null, and callers get that null unchanged. The two get-info builders
 * pass the string to GetInfoRequestCommand. Each private ...ReqStr helper feeds a public ...ReqCmd
 * method, which wraps the string in a Tlv2Request, then in a BusinessRequestCommand, and then
 * stamps it with the next iq id from Global. Several bodies take the current user's uid from
 * Global.getCommonUid rather than from a parameter.
 */
package com.elvara.android.helper;

import com.elvara.android.Global;
import com.elvara.common.location.GeoPoint;
import com.elvara.common.log.Log;
import com.elvara.im.protocol.breq.Tlv2Request;
import com.elvara.im.protocol.req.BusinessRequestCommand;
import com.elvara.im.protocol.req.GetInfoRequestCommand;
import com.elvara.im.protocol.req.RequestCommand;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestBuilder {

    private static final String TAG = "RequestSender";
    
    /**
     * Keys for the get-info body that buildReqStr writes. They are private, while the PARAM_ keys
     * below are public and shared by the other builders.
     */
    private static final String KEY_OFFSET = "offset";
    private static final String KEY_INFO = "info";
    private static final String KEY_LNG = "lng";
    private static final String KEY_LAT = "lat";
    private static final String KEY_NOTICE = "notrace";
    private static final String KEY_WITH_TIME = "with_time";
    /**
     * Some keys repeat: PARAM_LAT and KEY_LAT hold the same string, as do PARAM_LNG and KEY_LNG,
     * and PARAM_LEVEL and PARAM_COMMENT_LEVEL are both level. Putting both keys of a pair into one
     * object would keep only the later value.
     */
    public static final String PARAM_ACCOUNT_ID = "account_id";
    public static final String PARAM_LAT = "lat";
    public static final String PARAM_LNG = "lng";
    public static final String PARAM_UID = "uid";
    public static final String PARAM_FUID = "fuid";
    public static final String PARAM_RANGE = "range";
    public static final String PARAM_COUNT = "count";
    public static final String PARAM_IS_UPDATE = "is_update";
    public static final String PARAM_IS_TOTOAL = "is_total";
    public static final String PARAM_PAGE = "page";
    public static final String PARAM_UPDATE_TIME = "update_time";
    public static final String PARAM_PAGE_SIZE = "page_size";
    public static final String PARAM_SEX = "sex";
    public static final String PARAM_IS_PHOTOID = "is_photoId";
    public static final String PARAM_IS_THROUGH = "is_through";
    public static final String PARAM_IS_FRIEND = "is_friend";
    public static final String PARAM_SHARE_TYPE = "type";
    public static final String PARAM_LEVEL = "level";
    public static final String PARAM_MSG_ID = "msg_id";
    public static final String PARAM_TO_UID = "to_uid";
    public static final String PARAM_PAY_TYPE = "pay_type";
    public static final String PARAM_GOODS_COUNT = "goods_count";
    public static final String PARAM_GOODS_TYPE = "goods_type";
    public static final String PARAM_GOODS_ID = "goods_id";
    public static final String PARAM_MESSAGE = "message";
    public static final String PARAM_ORDER_NO = "order_no";
    public static final String PARAM_SEND_UIDS = "send_uids";
    public static final String PARAM_PHOTO_ID = "photo_id";
    public static final String PARAM_COMMENT_CONTENT ="txt";
    public static final String PARAM_COMMENT_ID ="mark_id";
    public static final String PARAM_COMMENT_LEVEL ="level";
    public static final String PARAM_REPLY_UIDS="reply_uids";
    public static final String PARAM_SOURCE_MSG_IDS="source_msg_id";
    public static final String PARAM_MSG_TYPE="msg_type";

    /**
     * Sends sub-command 1 with the type in the command's second slot and the caller's offset. The
     * photo flag is always false here, so notrace goes out as 1.
     */
    public static RequestCommand buildGetInfoByTypeReq(int type, ArrayList<Integer> info,
            int offset, GeoPoint aroundCurrentGeo) {
        int subCmd = 1;
        String reqStr = buildReqStr(info, offset, aroundCurrentGeo, false);
        GetInfoRequestCommand getInfoRequestCommand = new GetInfoRequestCommand(subCmd, type,
                reqStr);
        return getInfoRequestCommand;
    }

    /**
     * Sub-command 2 puts a uid in the same slot, and the offset is fixed at 0.
     */
    public static RequestCommand buildGetInfoByUidReq(int uid, ArrayList<Integer> info,
            GeoPoint aroundCurrentGeo, boolean openPhoto) {
        int subCmd = 2;
        String reqStr = buildReqStr(info, 0, aroundCurrentGeo, openPhoto);
        GetInfoRequestCommand getInfoRequestCommand = new GetInfoRequestCommand(subCmd, uid,
                reqStr);
        return getInfoRequestCommand;
    }

    /**
     * Shared body for both get-info requests: offset, the info types as a JSON array in list
     * order, lng, lat, notrace, and with_time fixed at 1. info must not be null, because the loop
     * iterates over it directly; an empty list gives "info":[].
     */
    private static String buildReqStr(ArrayList<Integer> info, int offset, GeoPoint aroundCurrentGeo,
            boolean openPhoto) {
        double[] latAndLon;
        // With no location, lat and lng are sent as 0 instead of being left out.
        if (aroundCurrentGeo == null) {
            latAndLon = new double[] {
                    0, 0
            };
        } else {
            // The array holds latitude at index 0 and longitude at index 1, which is why lng is
            // read from [1] below.
            latAndLon = LocationHelper.getLatAndLngByGeo(aroundCurrentGeo);
        }

        String reqStr = null;
        JSONObject reqJson = new JSONObject();
        try {
            reqJson.put(KEY_OFFSET, offset);
            JSONArray infoArray = new JSONArray();
            for (Integer type : info) {
                infoArray.put(type);
            }
            reqJson.put(KEY_INFO, infoArray);
            // org.json rejects NaN or infinite doubles with a JSONException, so such a coordinate
            // makes the method return null.
            reqJson.put(KEY_LNG, latAndLon[1]);
            reqJson.put(KEY_LAT, latAndLon[0]);
            // notrace is the inverse of openPhoto: true sends 0 and false sends 1.
            if (openPhoto) {
                reqJson.put(KEY_NOTICE, 0);
            } else {
                reqJson.put(KEY_NOTICE, 1);
            }

            reqJson.put(KEY_WITH_TIME, 1);

            reqStr = reqJson.toString();

        } catch (JSONException e) {
            Log.d(TAG, "build sendGetInfoReq json is error", e);
        }
        return reqStr;
    }
    
    /**
     * Coordinates, range and paging are written as given, with no checks, and every int flag is
     * written even when it is 0. update_time is the one optional key: a posTime of 0 or -1 leaves
     * it out.
     */
    public static String buildLbsSearchReqStr(int uid, double lng, double lat, int range,
            int page, int pageSize, int sex, int isPhotoId, int isUpdate, int isTotal, int isFriend, int isThrough,int posTime) {
        String reqStr = null;
        JSONObject o = new JSONObject();
        try {
            o.put(PARAM_UID, uid);
            o.put(PARAM_LNG, lng);
            o.put(PARAM_LAT, lat);
            o.put(PARAM_RANGE, range);            
            o.put(PARAM_PAGE, page);
            o.put(PARAM_IS_UPDATE, isUpdate);
            o.put(PARAM_IS_TOTOAL, isTotal);
            o.put(PARAM_PAGE_SIZE, pageSize);
            o.put(PARAM_SEX, sex);
            o.put(PARAM_IS_PHOTOID, isPhotoId);
            o.put(PARAM_IS_FRIEND, isFriend);
            o.put(PARAM_IS_THROUGH, isThrough);
            if(posTime>0){
                // This literal equals PARAM_UPDATE_TIME.
                o.put("update_time", posTime);
            }

            reqStr = o.toString();

        } catch (JSONException e) {
            Log.e(TAG, "build friends lbs search info json error", e);
        }

        return reqStr;
    }
    
    /**
     * 分享时发送的参数
     * @param accountId
     * @param uid
     * @param msgId
     * @param shareType
     * @return
     */
    public static String buildShareReqStr(int accountId,int uid,int msgId,int shareType){
        // The literal keys equal PARAM_MSG_ID, PARAM_UID, PARAM_ACCOUNT_ID and PARAM_SHARE_TYPE,
        // so this body matches the shared key names.
        String reqStr = null;
        JSONObject o = new JSONObject();
        try {
            o.put("msg_id", msgId);
            o.put("uid", uid);
            o.put("account_id", accountId);
            o.put("type", shareType);
            
        reqStr = o.toString();
        }catch (JSONException e) {
            Log.e(TAG, "build share req json error", e);
        }
        return reqStr;   
    }

    /**
     * goods_id is included only when goodsType is 1. With goodsType 2, for example, the goodsId
     * argument is dropped and the body holds uid, goods_type, pay_type and goods_count.
     */
    public static String buildGetOrderNoReqStr(int uid,int goodsType,int goodsId,int goodsCount,int payType){
        String reqStr = null;
        JSONObject o = new JSONObject();
        try {
            o.put(PARAM_UID, uid);
            o.put(PARAM_GOODS_TYPE, goodsType);
            if(goodsType ==1){
               o.put(PARAM_GOODS_ID, goodsId);
            }
            o.put(PARAM_PAY_TYPE, payType);
            o.put(PARAM_GOODS_COUNT, goodsCount);
            reqStr = o.toString();
        }catch (JSONException e) {
            Log.e(TAG, "build get order no req json error", e);
        }
        return reqStr;   
        
    }
    
    
    /**
     * org.json's put with a null value removes the key, so a null msg leaves message out of the
     * body.
     */
    public static String buildSendGiftReqStr(int uid,int toUid,int goodsId,String msg){
        String reqStr = null;
        JSONObject o = new JSONObject();
        try {
            o.put(PARAM_UID, uid);
            o.put(PARAM_TO_UID, toUid);
            o.put(PARAM_GOODS_ID, goodsId);
            o.put(PARAM_MESSAGE, msg);
            reqStr = o.toString();
        }catch (JSONException e) {
            Log.e(TAG, "build send gift req json error", e);
        }
        return reqStr;
    }
    
    
    /**
     * 
     * @param uid 
     * @param lng
     * @param lat
     * @param sex 性别
     * @param count 要发送的人数
     * @param content 内容
     * @param level 等级
     * @param sendUids 格式为 uid,uid,uid
     * @return
     */
    public static String buildSendGroupMsgReqStr(int uid, double lng, double lat, int sex,
            int count,String content,int level, String sendUids) {
        // sendUids is written as one string, not split into a JSON array, so its comma-separated
        // form reaches the server as given.
        String reqStr = null;
        JSONObject o = new JSONObject();
        try {
            o.put(PARAM_UID, uid);
            o.put(PARAM_LNG, lng);
            o.put(PARAM_LAT, lat);
            o.put(PARAM_SEX, sex);
            o.put(PARAM_COUNT, count);
            o.put(PARAM_MESSAGE, content);
            o.put(PARAM_LEVEL, level);
            o.put(PARAM_SEND_UIDS, sendUids);
            
            reqStr = o.toString();

        } catch (JSONException e) {
            Log.e(TAG, "build send group msg req json error", e);
        }

        return reqStr;
    }
    
    
    
    /**
     * 
     * @param uid 
     * @param lng
     * @param lat
     * @param sex 性别
     * @param count 要发送的人数
     * @param level 等级
     * @return
     */
    public static String buildSendGroupPreViewReqStr(int uid, double lng, double lat, int sex,
            int count,int level) {
        // Same fields as buildSendGroupMsgReqStr, minus message and send_uids.
        // buildGetSendGroupPreView2ReqCmd wraps this body.
        String reqStr = null;
        JSONObject o = new JSONObject();
        try {
            o.put(PARAM_UID, uid);
            o.put(PARAM_LNG, lng);
            o.put(PARAM_LAT, lat);
            o.put(PARAM_SEX, sex);
            o.put(PARAM_COUNT, count);
            o.put(PARAM_LEVEL, level);
            reqStr = o.toString();

        } catch (JSONException e) {
            Log.e(TAG, "build send group preview msg req json error", e);
        }

        return reqStr;
    }
    
    /**
     * uid always comes from Global.getCommonUid, so the body names the current user whatever the
     * caller holds. photo_id stays a string.
     */
    private static String buildPraisePhotoReqStr(int fuid, String photoId,int msgId) {
        String reqStr = null;
        JSONObject o = new JSONObject();
        try {
            o.put(PARAM_UID, Global.getCommonUid());
            o.put(PARAM_FUID, fuid);
            o.put(PARAM_PHOTO_ID, photoId);
            o.put(PARAM_MSG_ID, msgId);

            reqStr = o.toString();

        } catch (JSONException e) {
            Log.e(TAG, "build praise photo req json error", e);
        }
        return reqStr;
    }
    public static RequestCommand buildPraisePhotoReqCmd(int fuid, String photoId,int msgId){
        String reqStr = buildPraisePhotoReqStr(fuid, photoId,msgId);
        // A null reqStr from a failed build goes into the Tlv2Request unchanged.
        Tlv2Request to = new Tlv2Request(20, reqStr);
        BusinessRequestCommand command = new BusinessRequestCommand(8,
                to);
        // The iq id is set after construction and drawn from Global once per call, so each command
        // built here gets its own draw.
        command.mIqId = Global.getNextIqId();
        
        return command;
    }
    
    /**
     * Body for the comment query: the current uid, the owner fuid, the message id and the page.
     */
    private static String buildCommentQueryReqStr(int fuid, int msgId,int page) {
        String reqStr = null;
        JSONObject o = new JSONObject();
        try {
            o.put(PARAM_UID, Global.getCommonUid());
            o.put(PARAM_FUID, fuid);
            o.put(PARAM_MSG_ID, msgId);
            o.put(PARAM_PAGE, page);

            reqStr = o.toString();

        } catch (JSONException e) {
            Log.e(TAG, "build praise photo req json error", e);
        }
        return reqStr;
    }
    
    public static RequestCommand buildCommentQueryReqCmd(int fuid, int msgId,int page){
        String reqStr=buildCommentQueryReqStr(fuid, msgId, page);
        // Differs from buildPraisePhotoReqCmd only in its body and its Tlv2Request code.
        Tlv2Request to = new Tlv2Request(23, reqStr);
        BusinessRequestCommand command=new BusinessRequestCommand(8, to);
        command.mIqId = Global.getNextIqId();
        return command;
    }
    
    private static String buildGetPhoto2ReqStr(int fuid, int page) {
        String reqStr = null;
        JSONObject o = new JSONObject();
        try {
            o.put(PARAM_UID, Global.getCommonUid());
            o.put(PARAM_FUID, fuid);
            o.put(PARAM_PAGE, page);

            reqStr = o.toString();

        } catch (JSONException e) {
            Log.e(TAG, "build praise photo req json error", e);
        }
        return reqStr;
    }
    
    /**
     * Same wrapping as the other photo and comment commands, with the body holding only uid, fuid
     * and page.
     */
    public static RequestCommand buildGetPhoto2ReqCmd(int fuid, int page){
        String reqStr=buildGetPhoto2ReqStr(fuid, page);
        Tlv2Request to = new Tlv2Request(21, reqStr);
        BusinessRequestCommand command=new BusinessRequestCommand(8, to);
        command.mIqId = Global.getNextIqId();
        return command;
    }
    
    /**
     * Unlike the other command builders, this one uses the caller's uid argument. It also uses its
     * own outer and inner codes rather than the pair the photo and comment commands share.
     */
    public static RequestCommand buildGetSendGroupPreView2ReqCmd(int uid, double lng, double lat, int sex,
            int count,int level){
        String reqStr=buildSendGroupPreViewReqStr(uid, lng, lat, sex, count, level);
        Tlv2Request to = new Tlv2Request(6, reqStr);
        BusinessRequestCommand command=new BusinessRequestCommand(10, to);
        command.mIqId = Global.getNextIqId();
        return command;
    }
    
    /**
     * msg_type takes sourceMsgType and source_msg_id takes the sourceMsgIds string as given. A
     * null txt or replyUids drops that key.
     */
    private static String buildPostComment2ReqStr(int fuid,int msgId,int sourceMsgType, String sourceMsgIds, int level,
            String txt, String replyUids) {
        String reqStr = null;
        JSONObject o = new JSONObject();
        try {
            o.put(PARAM_UID, Global.getCommonUid());
            o.put(PARAM_FUID, fuid);
            o.put(PARAM_MSG_ID, msgId);
            o.put(PARAM_MSG_TYPE, sourceMsgType);
            o.put(PARAM_SOURCE_MSG_IDS, sourceMsgIds);
            // A new mark_id is generated on every call, so building the body twice for one comment
            // gives two different ids.
            o.put(PARAM_COMMENT_ID, Global.generateMessageId());
            o.put(PARAM_COMMENT_LEVEL, level);
            o.put(PARAM_COMMENT_CONTENT, txt);
            o.put(PARAM_REPLY_UIDS, replyUids);
            reqStr = o.toString();

        } catch (JSONException e) {
            Log.e(TAG, "build praise photo req json error", e);
        }
        return reqStr;
    }
    public static RequestCommand buildPostCommen2tReqCmd(int fuid,int msgId,int sourceMsgType,String sourceMsgIds,int level,
            String txt,String replyUids){
        // The body is built once per command, so this command carries exactly one mark_id.
        String reqStr=buildPostComment2ReqStr(fuid, msgId,sourceMsgType, sourceMsgIds, level, txt, replyUids);
        Tlv2Request to = new Tlv2Request(22, reqStr);
        BusinessRequestCommand command=new BusinessRequestCommand(8, to);
        command.mIqId = Global.getNextIqId();
        return command;
    }
}
