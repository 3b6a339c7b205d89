package com.elvara.android.helper;

import android.content.Context;
import android.text.TextUtils;

import com.elvara.android.data.ChatFace;
import com.elvara.common.android.PreferenceHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The big faces sent as a message of their own (tab 2 of the face panel) and the ones sent last;
 * the faces are BigFaceParserCache's.
 */
public class FaceHistoryManager {

    private static final String KEY_HISTORY = "big_face_history";

    /** The codes of the big faces, in the face pack's order. */
    public static final ArrayList<String> keys = new ArrayList<String>();

    /** Every big face by its code; ChatFace.index is the code's place. */
    public static final HashMap<String, ChatFace> faces = new HashMap<String, ChatFace>();

    /** The big faces sent last, the newest first. */
    public static final ArrayList<ChatFace> history = new ArrayList<ChatFace>();

    /** Loads the face pack's codes (BigFaceParserCache) once. */
    public static synchronized void load(Context context) {
        if (BigFaceParserCache.mapKey == null) {
            BigFaceParserCache.initialFaceData(context.getApplicationContext());
        }
    }

    /** Lists the codes of the face pack again. */
    public static synchronized void refresh() {
        keys.clear();
        faces.clear();
        if (BigFaceParserCache.mapKey == null) {
            return;
        }
        for (String code : BigFaceParserCache.mapKey) {
            ChatFace face = new ChatFace();
            face.index = keys.size();
            face.faceId = code;
            keys.add(code);
            faces.put(code, face);
        }
    }

    /** True while the face pack on the SD card is not complete (BigFaceParserCache.isShowDownloand). */
    public static boolean hasUpdate() {
        return BigFaceParserCache.mFaceList != null && BigFaceParserCache.isShowDownloand();
    }

    /** Reads the big faces sent last, as saveHistory kept them. */
    public static void loadHistory(Context context) {
        history.clear();
        String saved = PreferenceHelper.getString(KEY_HISTORY, "");
        if (!TextUtils.isEmpty(saved)) {
            for (String code : saved.split("@")) {
                ChatFace face = faces.get(code);
                if (face != null) {
                    history.add(face);
                }
            }
        }
    }

    public static void saveHistory(Context context) {
        StringBuilder codes = new StringBuilder();
        for (ChatFace face : history) {
            codes.append(face.faceId).append('@');
        }
        PreferenceHelper.commitString(KEY_HISTORY, codes.toString());
    }

    /** Puts the face first in the history. */
    public static void use(ChatFace face) {
        FaceManager.use(history, face);
    }
}
