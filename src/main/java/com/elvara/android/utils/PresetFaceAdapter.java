package com.elvara.android.utils;

import android.content.Context;

import com.elvara.android.components.FaceSelectAdapterForText;

import java.util.ArrayList;

/**
 * The character faces, one per cell; the main version's FaceSelectAdapterForText.
 */
public class PresetFaceAdapter extends FaceSelectAdapterForText {

    public PresetFaceAdapter(Context context, int layout, ArrayList<String> items) {
        super(context, layout, items);
    }
}
