package com.elvara.android.helper;

import java.util.ArrayList;

/**
 * The faces made of characters (tab 3 of the face panel), typed into the text as they are; the
 * list is TextFaceParserCache's.
 */
public class PresetFaces {

    public static final ArrayList<String> items;

    static {
        TextFaceParserCache.initialFaceData();
        items = TextFaceParserCache.mFaceList;
    }
}
