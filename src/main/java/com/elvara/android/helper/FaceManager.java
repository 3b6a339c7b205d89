package com.elvara.android.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;

import com.elvara.android.components.EmotionParser;
import com.elvara.android.data.ChatFace;
import com.elvara.common.android.PreferenceHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The small faces typed into chat text (tab 1 of the face panel) and the ones used last; the
 * faces and their images are EmotionParser's.
 */
public class FaceManager {

    private static final String KEY_HISTORY = "face_history";

    /** How many recently used faces are kept. */
    static final int HISTORY_SIZE = 8;

    private static EmotionParser parser;

    /** Every face by its key ("[name]"), in the parser's order; ChatFace.index is the key's place. */
    public static final LinkedHashMap<String, ChatFace> faces = new LinkedHashMap<String, ChatFace>();

    /** The keys of faces, in the same order. */
    public static final ArrayList<String> faceKeys = new ArrayList<String>();

    /** The faces used last, the newest first. */
    public static final ArrayList<ChatFace> history = new ArrayList<ChatFace>();

    /** The image of a face key, for Html.fromHtml's img tags; null for an unknown key or before init. */
    public static final Html.ImageGetter imageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            return parser == null ? null : parser.mImageFaceGetter.getDrawable(source);
        }
    };

    /** Loads the faces once. */
    public static synchronized void init(Context context) {
        if (parser != null) {
            return;
        }
        parser = new EmotionParser(context.getApplicationContext());
        for (String key : parser.getFaceList()) {
            ChatFace face = new ChatFace();
            face.index = faceKeys.size();
            face.faceId = key;
            faceKeys.add(key);
            faces.put(key, face);
        }
    }

    /** Reads the faces used last, as saveHistory kept them. */
    public static void loadHistory(Context context) {
        init(context);
        history.clear();
        String saved = PreferenceHelper.getString(KEY_HISTORY, "");
        if (!TextUtils.isEmpty(saved)) {
            for (String key : saved.split("@")) {
                ChatFace face = faces.get(key);
                if (face != null) {
                    history.add(face);
                }
            }
        }
    }

    public static void saveHistory(Context context) {
        StringBuilder keys = new StringBuilder();
        for (ChatFace face : history) {
            keys.append(face.faceId).append('@');
        }
        PreferenceHelper.commitString(KEY_HISTORY, keys.toString());
    }

    /** Puts the face first in the history, which keeps HISTORY_SIZE faces. */
    public static void use(ChatFace face) {
        use(history, face);
    }

    static void use(ArrayList<ChatFace> list, ChatFace face) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (TextUtils.equals(list.get(i).faceId, face.faceId)) {
                list.remove(i);
            }
        }
        list.add(0, face);
        while (list.size() > HISTORY_SIZE) {
            list.remove(list.size() - 1);
        }
    }
}
