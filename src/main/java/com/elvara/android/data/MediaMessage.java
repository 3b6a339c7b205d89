/*
 * Parses, builds and checks chat message content in the form of a JSON array of items. Each item
 * has a mime field "m" naming a MediaType and a content field "c". For text, contact and comment
 * items "c" is a string; for other items it is a nested object of file parameters. The string
 * constructor fills items through MediaObject(JSONObject), which marks a malformed item INVALID
 * instead of throwing. isBadFormat and isValid then tell callers whether the whole message is
 * usable, and toJSON writes the same shape back. The static helpers sort incoming messages by
 * kind, set the friend's last-message preview, and for file media start a background download that
 * updates the stored media status and notifies a Handler.
 */
package com.elvara.android.data;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.helper.MediaFileManager;
import com.elvara.android.service.TalkService;
import com.elvara.android.storage.DBHelper;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.im.protocol.req.MessageRequestCommand;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaMessage implements Serializable {
    public static final String TAG = "MediaMessage";

    private static final long serialVersionUID = -5934135846110399327L;

    /**
     * Kept in insertion order, and lookups such as getFileMediaObject return the first match.
     * MediaObject is an inner non-static class, so each item holds a reference to its enclosing
     * MediaMessage and serializes it along with itself.
     */
    public ArrayList<MediaObject> items = new ArrayList<MediaMessage.MediaObject>();

    public int mediaStatus;

    /**
     * equals and hashCode compare messages only by this command's id, not by items.
     */
    public MessageRequestCommand messageCommand; // Not persistence

    /**
     * Set by the string constructor when the array is empty or parsing throws. After a throw,
     * items may already hold the elements parsed before the failure.
     */
    public boolean isBadFormat = false;

    /**
     * The keys "m" and "c" sit on each array element. What "c" holds depends on the type: a string
     * for txt, contact and cmt, and a nested object for the rest.
     */
    public static final String FIELD_MIME = "m";

    public static final String FIELD_CONTENT = "c";

    /**
     * The keys id, tm, tb, geo and sz live inside the nested content object, not on the array
     * element.
     */
    public static final String PARAM_GUID = "id";

    public static final String PARAM_TIME_LONG = "tm";

    public static final String PARAM_THUMB = "tb";

    public static final String PARAM_GEO = "geo";

    public static final String PARAM_SIZE = "sz";

    /**
     * These local keys travel in the same nested object as the wire keys, and postProcessObject
     * clears the fields read from them.
     */
    public static final String PARAM_LOCAL_MIME_TYPE = "mime_type";
    
    public static final String PARAM_LOCAL_DOWNLOAD_RETRY_TIMES = "download_retry_times";
    
    public static final String PARAM_LOCAL_UPLOAD_RETRY_TIMES = "upload_retry_times";

    /**
     * Comment items carry rm, ouid, omsgid and originname on the array element itself, beside "c",
     * not in a nested object.
     */
    public static final String RMCMTORIGINCNT = "rm";

    public static final String OUID = "ouid";

    public static final String OMSGID = "omsgid";

    public static final String ORIGINNAME = "originname";

    /**
     * A geo value that postValidate rejects for loc items, so a location still being prepared does
     * not validate.
     */
    public static final String LOC_SEND_PREPARE = "location_send_prepare";

    public static final String DEFAULT_MIME_IMAGE = "image/jpeg";

    public static final String DEFAULT_MIME_AUDIO = "image/amr";

    public static final String DEFAULT_EXT_IMAGE = "jpg";

    public static final String DEFAULT_EXT_AUDIO = "amr";

    /**
     * Constants are written with name() and read with valueOf(), so the names are the wire format.
     * Renaming one makes stored items of that type parse as INVALID. The parser assigns INVALID to
     * any item it rejects.
     */
    public static enum MediaType {
        txt, loc, contact, img, voice, video, att, cmt, INVALID
    };

    /**
     * One element of the content array. It is built either from a parsed JSON element or from
     * explicit values given by the factory methods.
     */
    public class MediaObject implements Serializable {
    	
        private static final long serialVersionUID = -3435162241067931278L;

        public static final int LITTLE_SIZE = 2;

        public MediaType type;

        public String fileId;

        public int size;

        public String thumb;

        public String fullText; // for text, contact and comment media types

        public String timeLong;

        public String geo;

        /**
         * The three fields marked as local are read from and written to the nested object like the
         * others. postProcessObject resets them to null and zero.
         */
        public String mimeType; // local located 
        
        public int downloadRetryTimes; // local located
        
        public int uploadRetryTimes;   // local located

        public int originUid;

        public int originMsgId;

        public String originname;

        public int rmCmtOriginCnt;

        /**
         * Created on first putKeyValue. toJSON merges its entries into the nested content object
         * after the standard fields.
         */
        public HashMap<String, String> optJson = null;

        /**
         * Used for text, file and location items. The origin fields are not set and stay 0, so an
         * item of type cmt made this way fails postValidate.
         */
        public MediaObject(MediaType type, String fullText, String fileId, int size, String thumb,
                String timeLong, String geo) {
            this.type = type;
            this.fullText = fullText;
            this.fileId = fileId;
            this.size = size;
            this.thumb = thumb;
            this.timeLong = timeLong;
            this.geo = geo;
        }

        /**
         * rmcmtoriginCnt is stored in rmCmtOriginCnt, and that value is written by toJSON.
         */
        public MediaObject(MediaType type, String fullText, int originuid, int omsgid,
                String originname, int rmcmtoriginCnt) {
            this.type = type;
            this.fullText = fullText;
            this.originUid = originuid;
            this.originMsgId = omsgid;
            this.originname = originname;
            this.rmCmtOriginCnt = rmcmtoriginCnt;
        }

        /**
         * Because this is a HashMap put, a repeated key replaces its earlier value.
         */
        public void putKeyValue(String key, String value) {
            if (optJson == null) {
                optJson = new HashMap<String, String>();
            }
            optJson.put(key, value);
        }

        /**
         * Checks run in a fixed order, and the first failed check sets type to INVALID and
         * returns, so later fields keep their defaults. For example, {"m":"voice","c":{"id":"x"}}
         * passes the fileId check, then fails the timeLong check and becomes INVALID with geo and
         * thumb unset.
         */
        public MediaObject(JSONObject mediaJson) throws JSONException {

            // optString returns "" for a missing key, so a missing and an empty mime are both
            // rejected here.
            String mime = mediaJson.optString(FIELD_MIME);
            if (TextUtils.isEmpty(mime)) {
                Log.d(TAG, "Mime is null");
                type = MediaType.INVALID;
                return;
            }

            try {
                // valueOf is case-sensitive: "IMG" or an unknown word throws and the item becomes
                // INVALID.
                type = MediaType.valueOf(mime);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "Unknown media type  " + mime);
                type = MediaType.INVALID;
                return;
            }

            fullText = mediaJson.optString(FIELD_CONTENT, "");
            // txt and contact items need nothing beyond fullText, so parsing stops here.
            if (isMediaTypeFullText(type)) {
                return;
            }
            // Origin fields are read for every non-text type, but only cmt items require them.
            originUid = mediaJson.optInt(OUID, 0);
            originMsgId = mediaJson.optInt(OMSGID, 0);
            originname = mediaJson.optString(ORIGINNAME);
            rmCmtOriginCnt = mediaJson.optInt(MediaMessage.RMCMTORIGINCNT, 0);
            // A cmt item missing either origin id is INVALID. Other types pass through with zeros.
            if (originUid == 0 || originMsgId == 0) {
                if (type == MediaType.cmt) {
                    Log.d(TAG, "There is no originUid or no originMsgId");
                    type = MediaType.INVALID;
                    return;
                }
            }
            if (type == MediaType.cmt) {
                return;
            }

            // For file and location types "c" must be an object. If "c" is a plain string,
            // optJSONObject returns null and the item becomes INVALID.
            JSONObject mediaFieldContent = mediaJson.optJSONObject(FIELD_CONTENT);
            if (mediaFieldContent == null) {
                Log.d(TAG, "Media content is null");
                type = MediaType.INVALID;
                return;
            }

            fileId = mediaFieldContent.optString(PARAM_GUID);
            size = mediaFieldContent.optInt(PARAM_SIZE, 0);
            // optString never returns null; a missing id gives an empty string, so an empty
            // fileId is checked here.
            if (TextUtils.isEmpty(fileId)
                    && (type == MediaType.att || type == MediaType.img || type == MediaType.video || type == MediaType.voice)) {
                Log.d(TAG, "There is no fileId for file content, or file content has 0 size");
                type = MediaType.INVALID;
                return;
            }

            // The duration is kept as a string and is required only for voice and video.
            timeLong = mediaFieldContent.optString(PARAM_TIME_LONG);
            if (TextUtils.isEmpty(timeLong) && (type == MediaType.voice || type == MediaType.video)) {
                Log.d(TAG, "Voice/Video should have time long!");
                type = MediaType.INVALID;
                return;
            }

            // Only loc needs geo here. Whether a loc has a fileId or thumb is checked later by
            // postValidate.
            geo = mediaFieldContent.optString(PARAM_GEO);
            if (TextUtils.isEmpty(geo) && type == MediaType.loc) {
                Log.d(TAG, "Location should have geo");
                type = MediaType.INVALID;
                return;
            }

            // The thumbnail is optional for every type; a missing one becomes "".
            thumb = mediaFieldContent.optString(PARAM_THUMB);
            
            // Local parameters
            mimeType = mediaFieldContent.optString(PARAM_LOCAL_MIME_TYPE);
            // Defaults to 0 when the key is missing.
            downloadRetryTimes = mediaFieldContent.optInt(PARAM_LOCAL_DOWNLOAD_RETRY_TIMES);
            // This reads the upload key. toJSON never writes an upload count.
            uploadRetryTimes = mediaFieldContent.optInt(PARAM_LOCAL_UPLOAD_RETRY_TIMES);
        }

        /**
         * Builds only the nested content object. The caller adds "m" and "c", and only for
         * non-text, non-comment types. Empty strings and zero numbers are omitted, and an omitted
         * key parses back as "" or 0, so round trips keep the same values. Example: size 0 writes
         * no sz, and parsing gives size 0.
         */
        public JSONObject toJSON() throws JSONException {
            JSONObject o = new JSONObject();
            if (!TextUtils.isEmpty(fileId)) {
                o.put(PARAM_GUID, fileId);
            }
            if (!TextUtils.isEmpty(thumb)) {
                o.put(PARAM_THUMB, thumb);
            }
            if (!TextUtils.isEmpty(timeLong)) {
                o.put(PARAM_TIME_LONG, timeLong);
            }
            if (!TextUtils.isEmpty(geo)) {
                o.put(PARAM_GEO, geo);
            }
            if (size != 0) {
                o.put(PARAM_SIZE, size);
            }
            if (!TextUtils.isEmpty(mimeType)) {
                o.put(PARAM_LOCAL_MIME_TYPE, mimeType);
            }
            if (downloadRetryTimes != 0) {
                o.put(PARAM_LOCAL_DOWNLOAD_RETRY_TIMES, downloadRetryTimes);
            }
            // Extra keys are merged last, after all standard fields.
            if (optJson != null) {
                SU.putJsonAll(o, optJson);
            }
            return o;
        }

        /**
         * Only img, voice, video and att count, and only with a non-empty fileId. A loc item with
         * a fileId is not a file here, although isFileType includes loc.
         */
        public boolean hasFile() {
            return ((type == MediaType.img || type == MediaType.voice || type == MediaType.video || type == MediaType.att) && !TextUtils
                    .isEmpty(fileId));
        }

        /**
         * LITTLE_SIZE is in KiB: 2 * 1024 = 2048, so an image under 2048 bytes counts as little.
         * Size 0, which is also what a missing size reads as, does not count as little.
         */
        public boolean isImageAndSizeLittle() {
            if (type == MediaType.img && size > 0 && size < LITTLE_SIZE * 1024) {
                return true;
            }
            return false;
        }

        /**
         * Clears the local-only fields, so a later toJSON omits mime_type and the download count,
         * and a later parse reads them as empty and 0.
         */
        public void postProcessObject() {
            mimeType = null;
            downloadRetryTimes = 0;
            uploadRetryTimes = 0;
        }

        /**
         * Stricter, type-specific checks for content about to be sent, separate from the parse
         * checks. loc needs a real geo plus a fileId or a thumb; img and att need a fileId; voice
         * and video need a fileId and a duration. INVALID and any other type fall to default and
         * return false. Example: newLocationMessageWithThumb(thumb, LOC_SEND_PREPARE) fails until
         * geo is replaced.
         */
        public boolean postValidate() {
            boolean valid = false;
            switch (type) {
                case txt:
                case contact:
                    if (!TextUtils.isEmpty(fullText)) {
                        valid = true;
                    }
                    break;
                case loc:
                    if (!TextUtils.isEmpty(geo) && (!TextUtils.isEmpty(fileId) || !TextUtils.isEmpty(thumb))
                            && !LOC_SEND_PREPARE.equals(geo)) {
                        valid = true;
                    }
                    break;
                case img:
                    if (!TextUtils.isEmpty(fileId)) {
                        valid = true;
                    }
                    break;
                case voice:
                    if (!TextUtils.isEmpty(timeLong) && !TextUtils.isEmpty(fileId)) {
                        valid = true;
                    }
                    break;
                case video:
                    if (!TextUtils.isEmpty(timeLong) && !TextUtils.isEmpty(fileId)) {
                        valid = true;
                    }
                    break;
                case att:
                    if (!TextUtils.isEmpty(fileId)) {
                        valid = true;
                    }
                    break;
                case cmt:
                    // The ids must be positive, while the parser rejected only zero, so a negative
                    // id parses but fails here.
                    if (originUid > 0 && originMsgId > 0) {
                        valid = true;
                    }
                    break;
                default:
                    break;
            }
            return valid;
        }
    }

    /**
     * Example: "[]" gives no items and isBadFormat true. [{"m":"foo"}] gives one INVALID item with
     * isBadFormat false, so only isValid reports the problem. Exceptions other than JSONException
     * are caught as well and are treated as a bad format.
     */
    public MediaMessage(String mediaContent) {
        try {
            JSONArray array = new JSONArray(mediaContent);
            int alen = array.length();
            if (alen == 0) {
                isBadFormat = true;
                return;
            }
            for (int i = 0; i < alen; i++) {
                // getJSONObject throws if an element is not an object, and the items added before
                // it remain in the list.
                JSONObject mediaJson = array.getJSONObject(i);
                items.add(new MediaObject(mediaJson));
            }
        } catch (JSONException e) {
            Log.d(TAG, "media json format is bad.", e); //$NON-NLS-1$
            isBadFormat = true;
        } catch (Exception e) {
            Log.d(TAG, "media json is exception.", e); //$NON-NLS-1$
            isBadFormat = true;
        }
    }

    /**
     * Two messages that both have no command are equal whatever their items are, and a message
     * with a command never equals one without. When a command is present its id must be non-null,
     * or the comparison throws.
     */
    @Override
    public boolean equals(Object o) {
        boolean b = false;
        if (o != null && o instanceof MediaMessage) {
            MediaMessage m = (MediaMessage) o;
            if (messageCommand == null && m.messageCommand == null) {
                b = true;
            } else if (messageCommand != null && m.messageCommand != null) {
                b = messageCommand.id.equals(m.messageCommand.id);
            }
        }
        return b;
    }

    /**
     * Kept consistent with equals: every message without a command hashes to 0.
     */
    @Override
    public int hashCode() {
        return messageCommand == null ? 0 : messageCommand.id.hashCode();
    }

    /**
     * Wraps a single MediaObject built from the given values. The factory methods below fill only
     * the fields their type uses and pass null or 0 for the rest.
     */
    public MediaMessage(MediaType type, String fullText, String fileId, int size, String thumb,
            String timeLong, String geo) {
        MediaObject mediaObject = new MediaObject(type, fullText, fileId, size, thumb, timeLong,
                geo);
        items.add(mediaObject);
    }

    public static MediaMessage newLocationMessage(String fileId, int size, String geo) {
        return new MediaMessage(MediaType.loc, null, fileId, size, null, null, geo);
    }

    /**
     * Has no fileId, so postValidate accepts it through the thumb, provided geo is set and is not
     * the placeholder.
     */
    public static MediaMessage newLocationMessageWithThumb(String thumb, String geo) {
        return new MediaMessage(MediaType.loc, null, null, 0, thumb, null, geo);
    }

    public static MediaMessage newImageMessage(String fileId, int size, String thumb) {
        return new MediaMessage(MediaType.img, null, fileId, size, thumb, null, null);
    }

    public static MediaMessage newAttachmentMessage(String fileId, int size) {
        return new MediaMessage(MediaType.att, null, fileId, size, null, null, null);
    }

    public static MediaMessage newVoiceMessage(String fileId, int size, String timeLong) {
        return new MediaMessage(MediaType.voice, null, fileId, size, null, timeLong, null);
    }

    public static MediaMessage newTextMessage(String fullText) {
        return new MediaMessage(MediaType.txt, fullText, null, 0, null, null, null);
    }

    /**
     * Appends to the existing items, so a message can hold several items; getContentLastMsg then
     * shows the generic multimedia preview.
     */
    public void addTextMessage(String fullText) {
        MediaObject mediaObject = new MediaObject(MediaType.txt, fullText, null, 0, null, null,
                null);
        items.add(mediaObject);
    }

    public void addCommentMessage(String fullText, int originuid, int omsgid, String originname,
            int rmcmtoriginCnt) {
        MediaObject mediaObject = new MediaObject(MediaType.cmt, fullText, originuid, omsgid,
                originname, rmcmtoriginCnt);
        items.add(mediaObject);
    }

    /**
     * Size is always 0 here, so toJSON writes no sz for this item.
     */
    public void addLocationMessage(String fileId, String geo) {
        MediaObject mediaObject = new MediaObject(MediaType.loc, null, fileId, 0, null, null, geo);
        items.add(mediaObject);
    }

    /**
     * Mirrors the parser's layout: text types write fullText as the "c" string, cmt writes its
     * origin fields on the element, and every other type writes the nested object from
     * MediaObject.toJSON. INVALID items also go through the last branch and are written with
     * "m":"INVALID".
     */
    public JSONArray toJSON() {
        JSONArray arr = new JSONArray();
        try {
            for (MediaObject o : items) {
                JSONObject mediaJson = new JSONObject();
                if (isMediaTypeFullText(o.type)) {
                    mediaJson.put(FIELD_CONTENT, o.fullText);
                } else if (o.type == MediaType.cmt) {
                    mediaJson.put(FIELD_CONTENT, o.fullText);
                    mediaJson.put(OUID, o.originUid);
                    mediaJson.put(OMSGID, o.originMsgId);
                    // In org.json, putting a null value removes the key, so a null originname is
                    // omitted and parses back as "".
                    mediaJson.put(ORIGINNAME, o.originname);
                    mediaJson.put(RMCMTORIGINCNT, o.rmCmtOriginCnt);
                } else {
                    mediaJson.put(FIELD_CONTENT, o.toJSON());
                }
                mediaJson.put(FIELD_MIME, o.type.name());
                arr.put(mediaJson);
            }
        } catch (JSONException e) {
            // Items written before the failure stay in the returned array.
            Log.w(TAG, "Unexcepted: create json object failure", e);
        }
        return arr;
    }

    /**
     * Uses no instance state. The parser reaches it through the enclosing instance of each
     * MediaObject.
     */
    public boolean isMediaTypeFullText(MediaType type) {
        return type == MediaType.txt || type == MediaType.contact;
    }

    public boolean hasFile() {
        return (getFileMediaObject() != null);
    }

    public boolean isImageAndSizeLittle() {
        for (MediaObject o : items) {
            if (o.isImageAndSizeLittle()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when no item has a file. It returns false only when the first file item's id is
     * one that Global.isLocalMediaFileId accepts.
     */
    public boolean isMediaAlreadyUploaded() {
    	MediaObject mediaObject = getFileMediaObject();
        if (mediaObject != null && Global.isLocalMediaFileId(mediaObject.fileId)) {
            return false;
        }
        return true;
    }

    public MediaObject getFileMediaObject() {
        for (MediaObject o : items) {
            if (o.hasFile()) {
                return o;
            }
        }
        return null;
    }

    public MediaObject getImgMediaObject() {
        for (MediaObject o : items) {
            if (o.type == MediaType.img) {
                return o;
            }
        }
        return null;
    }

    public MediaObject getTextMediaObject() {
        for (MediaObject o : items) {
            if (o.type == MediaType.txt) {
                return o;
            }
        }
        return null;
    }

    /**
     * Returns "" when there is no img item. If the item exists, its fileId is returned as is, and
     * that can be null for items built with a null id.
     */
    public String getImgFileId() {
        String fileId = "";
        MediaObject mediaObject = getImgMediaObject();
        if (mediaObject != null) {
            fileId = mediaObject.fileId;
        }
        return fileId;
    }

    /**
     * Only txt items count; contact and cmt text are not returned.
     */
    public String getFullText() {
        String txt = "";
        MediaObject mediaObject = getTextMediaObject();
        if (mediaObject != null) {
            txt = mediaObject.fullText;
        }
        return txt;
    }

    /**
     * Removes every cmt item with the iterator's remove, so the list can shrink during the loop
     * without a ConcurrentModificationException.
     */
    public synchronized void removeCommentMediaObj() {

        Iterator<MediaObject> it = items.iterator();
        while (it.hasNext()) {
            MediaObject o = it.next();
            if (o.type == MediaType.cmt) {
                it.remove();
            }
        }
    }

    public MediaObject getCommentMediaObj() {
        for (MediaObject o : items) {
            if (o.type == MediaType.cmt) {
                return o;
            }
        }
        return null;
    }

    /**
     * The pair goes into the first file item's optJson and comes out in its nested object on the
     * next toJSON. A message without a file item is left unchanged.
     */
    public void putKeyValueForFileObject(String key, String value) {
    	MediaObject file = getFileMediaObject();
        if (file != null) {
            file.putKeyValue(key, value);
        } else {
            Log.w(TAG, "Unexpected: no file object exist to put key value. ");
        }
    }

    /**
     * Checks only for emptiness and for INVALID types left by the parser. It does not apply the
     * stricter rules in postValidate.
     */
    public boolean isValid() {
        if (items.size() == 0) {
            return false;
        }
        for (MediaObject o : items) {
            if (o.type == MediaType.INVALID) {
                Log.d(TAG, "Got invalid media type - " + o.fullText);
                return false;
            }
        }
        return true;
    }

    /**
     * Run this before postValidateChatContent and toJSON when local-only fields must not be sent.
     */
    public void postProcessChatContent() {
        for (MediaObject o : items) {
            o.postProcessObject();
        }
    }

    /**
     * Stops at the first failing item, and returns true for an empty list.
     */
    public boolean postValidateChatContent() {
        for (MediaObject o : items) {
            if (!o.postValidate()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike hasFile, this includes loc, and it looks only at the type, not at whether a fileId
     * exists.
     */
    public boolean isFileType(MediaType type) {
        if (type == MediaType.loc || type == MediaType.img || type == MediaType.voice
                || type == MediaType.video || type == MediaType.att) {
            return true;
        }
        return false;
    }

    /**
     * Builds a one-item array string directly, without a MediaMessage. Nulls are skipped but empty
     * strings are written, unlike MediaObject.toJSON. Example: (img, "abc", 10, null, null, null)
     * gives [{"m":"img","c":{"id":"abc","sz":10}}]. For enums without an override, toString equals
     * name(). On a JSONException the result may be "[]", which the string constructor marks as bad
     * format.
     */
    public static String generateMediaContent(MediaType type, String fileId, int size, String thumb,
            String timeLong, String geo) {
        JSONArray array = new JSONArray();
        JSONObject item = new JSONObject();

        try {
            item.put(FIELD_MIME, type.toString());

            JSONObject content = new JSONObject();
            if (fileId != null) {
                content.put(PARAM_GUID, fileId);
            }
            
            if (size != 0) {
                content.put(PARAM_SIZE, size);
            }
            if (thumb != null) {
                content.put(PARAM_THUMB, thumb);
            }
            if (timeLong != null) {
                content.put(PARAM_TIME_LONG, timeLong);
            }
            
            if (geo != null) {
                content.put(PARAM_GEO, geo);
            }
            item.put(FIELD_CONTENT, content);

            array.put(item);

        } catch (JSONException e) {
            // ignore
        }
        return array.toString();
    }

    /**
     * Handles a received message by its kind, sets chatFriend.lastMsg and may start a media download.
     *
     * @return three flags derived from the message kind
     */
    public static boolean[] preProcessChatContent(final Context context,
            final Handler handler, ChatMsg chatMsg, ChatFriend chatFriend, TalkService talkService) {
        // The three flags start true. Flags 0 and 1 are cleared by kinds that should not be
        // treated as normal chat content. Flag 2 becomes false only when media content fails to
        // parse or validate. lastMsg stays null for kinds 3, 4 to 7 and 12, so chatFriend.lastMsg
        // keeps its previous value.
        boolean[] result = new boolean[] { true, true, true };
        // content is reassigned only in the default branch, where it becomes the
        // unsupported-content text.
        String content = chatMsg.content;
        String lastMsg = null;
        // An empty content skips the whole switch: the flags stay all true and lastMsg is
        // unchanged.
        if (!TextUtils.isEmpty(content)) {
            // The message kind comes from the message code and selects the branch below.
            int iid = Global.getMessageKindFromId(chatMsg.code);
            switch (iid) {
                case 0:
                    result[0] = true;
                    result[1] = true;
                    lastMsg = chatMsg.content;
                    break;
                case 1:
                case 20:
                case 21:
                case 22:
                case 30:
                case 31:
                case 32: {
                    // Media kinds are parsed in full, and both the format and the item types must
                    // pass before a preview or download happens.
                    MediaMessage mediaMessage = new MediaMessage(content);
                    if (!mediaMessage.isBadFormat && mediaMessage.isValid()) {
                        lastMsg = getContentLastMsg(context, mediaMessage);
                        final MediaObject mediaObject = mediaMessage.getFileMediaObject();
                        if (mediaObject != null) {
                        	// A little image skips the download: the status is set to 2 directly,
                        	// and break leaves the switch with lastMsg already set.
                        	if (mediaObject.isImageAndSizeLittle()) {
                        		chatMsg.mediaStatus = 2;
                        		Log.d(TAG, "mediaObject is Image And Size Little ");
                        		break;
                        	}
                            // Status 1 is set before the thread starts. It becomes 2 only after a
                            // download succeeds; a failed download leaves it at 1 and sends no
                            // handler message.
                            chatMsg.mediaStatus = 1;
                            final String messageId = chatMsg.code;
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // Waits 200 ms before downloading, and an interrupt only
                                        // shortens the wait.
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                    }
                                    if (MediaFileManager.downloadMedia(mediaObject)) {
                                        // messageId and mediaObject are captured as finals so the
                                        // thread can use them after this method returns.
                                        DBHelper.updateMediaStatus(context.getContentResolver(), messageId, 2);
                                        handler.sendMessage(handler.obtainMessage(165, messageId));
                                    }
                                }
                            }.start();
                        }
                    } else {
                        Log.d(TAG, "Unvalid multi-media message");
                        lastMsg = context.getString(R.string.multimedia_received_invalid);
                        result[2] = false;
                    }
                    break;
                }
                case 4:
                case 5:
                case 6:
                case 7:
                    break;
                // Both flags follow dealFriendAsk's result, and the preview always names the
                // friend.
                case 2: {
                    result[0] = ChatFriend.dealFriendAsk(context, chatMsg.content, chatFriend,
                            handler);
                    result[1] = result[0];
                    lastMsg = new StringBuilder()
                            .append(context.getString(R.string.last_msg_friend_request))
                            .append(chatFriend.getPossibleName()).toString();
                    break;
                }
                // Both flags are cleared and no preview is set, so the friend's lastMsg keeps its
                // old value.
                case 3:
                    result[0] = false;
                    result[1] = false;
                    ChatFriend.dealAgreeAsk(context, chatMsg.content, handler, talkService);
                    break;
                case 8: {
                    result[0] = false;
                    result[1] = false;
                    lastMsg = context.getString(R.string.avatar_updated);
                    // The stored content is replaced by the preview text, so the original content
                    // is not kept.
                    chatMsg.content = lastMsg;
                    break;
                }
                case 9: {
                    // Only flag 0 is cleared here; flag 1 stays true, unlike kinds 3, 8 and 12.
                    result[0] = false;
                    MediaMessage wallPaperMessage = new MediaMessage(content);
                    if (!wallPaperMessage.isBadFormat && wallPaperMessage.isValid()) {
                        lastMsg = context.getString(R.string.update_wall_paper);
                        // The content is replaced before the download starts. Unlike kind 1, there
                        // is no little-image shortcut, and success posts 603 instead of 165.
                        chatMsg.content = lastMsg;
                        final MediaObject mediaObject = wallPaperMessage.getFileMediaObject();
                        if (mediaObject != null) {
                            chatMsg.mediaStatus = 1;
                            final String messageId = chatMsg.code;
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                    }
                                    Log.d(TAG, "wall paper start download");
                                    if (MediaFileManager.downloadMedia(mediaObject)) {
                                        DBHelper.updateMediaStatus(context.getContentResolver(), messageId, 2);
                                        handler.sendMessage(handler.obtainMessage(603, messageId));
                                        Log.w(TAG, "wall paper had download");
                                    }
                                }
                            }.start();
                        }
                    } else {
                        Log.d(TAG, "Unvalid wallPaper message");
                        lastMsg = context.getString(R.string.multimedia_received_invalid);
                        result[2] = false;
                    }
                    break;
                }
                case 10: {
                    lastMsg = context.getString(R.string.big_face);
                    result[0] = true;
                    result[1] = true;
                    break;
                }
                case 11: {
                    result[0] = true;
                    result[1] = true;
                    lastMsg = chatMsg.content;
                    break;
                }
                case 12: {
                    result[0] = false;
                    result[1] = false;
                    break;
                }
                case 13: {
                    lastMsg = context.getString(R.string.dynamic_phiz);
                    result[0] = true;
                    result[1] = true;
                    break;
                }
                default:
                    // Only for this one friend uid does an unknown kind get shown as raw text.
                    // Every other sender gets the unknown-type preview, and its content is
                    // overwritten with the unsupported notice; the flags stay true in both cases.
                    if (chatFriend.uid == 3615 && iid != 11) {
                        result[0] = true;
                        result[1] = true;
                        lastMsg = chatMsg.content;
                    } else {
                        Log.d(TAG, "Unkown msg type received - " + iid);
                        lastMsg = context.getString(R.string.msg_type_unknown_received);
                        content = context.getString(R.string.unsupport_content_old_version);
                        chatMsg.content = content;
                    }
                    break;
            }
            // A null lastMsg leaves the friend's previous preview in place.
            if (lastMsg != null) {
                chatFriend.lastMsg = lastMsg;
            }
        }
        return result;
    }

    /**
     * Sets only the preview, for the same kinds as preProcessChatContent: it starts no download,
     * returns no flags, and changes nothing on chatMsg. Any kind without its own case, including 0
     * and 11, shows the raw content.
     */
    public static void updateLastMsgForPairChat(Context context, ChatMsg chatMsg,
            ChatFriend chatFriend) {
        String lastMsg = null;
        String messageId = chatMsg.code;
        String content = chatMsg.content;
        if (!TextUtils.isEmpty(content)) {
            int iid = Global.getMessageKindFromId(messageId);
            switch (iid) {
                case 1:
                case 20:
                case 21:
                case 22:
                case 30:
                case 31:
                case 32: {
                    MediaMessage mediaMessage = new MediaMessage(content);
                    if (!mediaMessage.isBadFormat && mediaMessage.isValid()) {
                        lastMsg = getContentLastMsg(context, mediaMessage);
                    } else {
                        Log.d(TAG, "Unvalid multi-media message");
                        lastMsg = context.getString(R.string.multimedia_received_invalid);
                    }
                    break;
                }
                case 2: {
                    lastMsg = context.getString(R.string.chatMsg_send_ask_friend);
                    break;
                }
                case 9: {
                    lastMsg = context.getString(R.string.update_wall_paper);
                    break;
                }
                case 10: {
                    lastMsg = context.getString(R.string.big_face);
                    break;
                }
                case 13: {
                    lastMsg = context.getString(R.string.dynamic_phiz);
                    break;
                }
                default:
                    lastMsg = content;
                    break;
            }
            // Assigned whenever content is non-empty, so the friend's preview is always
            // overwritten here.
            chatFriend.lastMsg = lastMsg;
        }
    }

    /**
     * Callers reach this only after isValid, which ensures at least one item, so get(0) has an
     * element. Example: a txt item plus an img item gives the generic multimedia string; a single
     * img gives the image string.
     */
    private static String getContentLastMsg(Context context, MediaMessage mediaMessage) {
        if (mediaMessage.items.size() > 1) {
            return context.getString(R.string.multimedia_received);
        }

        return getMediaObjectLastMsg(context, mediaMessage.items.get(0));
    }

    /**
     * cmt and INVALID both fall to default, so a message made of one comment item is previewed as
     * an unknown type.
     */
    private static String getMediaObjectLastMsg(Context context, MediaObject mediaObject) {

        switch (mediaObject.type) {
            case txt:
                return mediaObject.fullText;
            case loc:
                return context.getString(R.string.location_received);
            case contact:
                return context.getString(R.string.contact_received);
            case img:
                return context.getString(R.string.image_received);
            case voice:
                return context.getString(R.string.voice_received);
            case video:
                return context.getString(R.string.video_received);
            case att:
                return context.getString(R.string.attachment_received);
            default:
                return context.getString(R.string.msg_type_unknown_received);
        }
    }
}
