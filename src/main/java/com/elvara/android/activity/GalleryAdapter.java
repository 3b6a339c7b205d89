package com.elvara.android.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.elvara.android.R;

/**
 * The two pages of the chat input: 0 the text input (input_item), 1 the voice input
 * (record_item), each wired to the chat screen as it is made.
 */
class GalleryAdapter extends ArrayAdapter<String> {

    private final NewPairChatActivity activity;

    GalleryAdapter(NewPairChatActivity activity, Context context, int layout, String[] names) {
        super(context, layout, names);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView != null) {
            return convertView;
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view;
        if (position == 0) {
            view = inflater.inflate(R.layout.new_input_item, parent, false);
            NewPairChatActivity.setupTextInput(activity, view);
        } else {
            view = inflater.inflate(R.layout.record_item, parent, false);
            NewPairChatActivity.setupVoiceInput(activity, view);
        }
        return view;
    }
}
