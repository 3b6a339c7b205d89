package com.elvara.android.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elvara.android.R;
import com.elvara.android.data.ChatFace;
import com.elvara.android.helper.BigFaceParserCache;
import com.elvara.android.helper.FaceManager;
import com.elvara.android.utils.FaceFlags;

import java.util.List;

/**
 * Faces in a grid, one image each (the layout's face_item): a small face from FaceManager, a big
 * face from the face pack on the SD card while the big-face tab is shown (FaceFlags.enabled),
 * else the refresh picture.
 */
class FaceAdapter extends BaseAdapter {

    private final LayoutInflater inflater;

    private final int layout;

    private final List<ChatFace> faces;

    FaceAdapter(NewPairChatActivity activity, Context context, int layout, List<ChatFace> faces) {
        this.inflater = LayoutInflater.from(context);
        this.layout = layout;
        this.faces = faces;
    }

    @Override
    public int getCount() {
        return faces.size();
    }

    @Override
    public ChatFace getItem(int position) {
        return faces.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(layout, parent, false);
        ImageView image = (ImageView) view.findViewById(R.id.face_item);
        String faceId = getItem(position).faceId;
        if (FaceManager.faceKeys.contains(faceId)) {
            Drawable face = FaceManager.imageGetter.getDrawable(faceId);
            image.setImageDrawable(face);
        } else {
            Bitmap face = FaceFlags.enabled ? BigFaceParserCache.getLargeBitmapForCode(faceId) : null;
            if (face != null) {
                image.setImageBitmap(face);
            } else {
                image.setImageResource(R.drawable.face_download_refresh);
            }
        }
        return view;
    }
}
