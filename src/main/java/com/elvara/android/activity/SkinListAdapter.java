package com.elvara.android.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elvara.android.AppConfig2;
import com.elvara.android.R;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The server's skins: an installed one has a radio button and is chosen by a click, the others
 * have a download button.
 */
class SkinListAdapter extends BaseAdapter {

    private final Context context;

    private final SkinSettingActivity activity;

    private final ArrayList skins;

    SkinListAdapter(Context context, SkinSettingActivity activity, ArrayList skins, ListView listView) {
        this.context = context;
        this.activity = activity;
        this.skins = skins;
    }

    @Override
    public int getCount() {
        return skins.size();
    }

    @Override
    public Object getItem(int position) {
        return skins.get(position);
    }

    @Override
    public long getItemId(int position) {
        return ((JSONObject) skins.get(position)).optInt("id");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final JSONObject skin = (JSONObject) skins.get(position);
        final int id = skin.optInt("id");
        View view = LayoutInflater.from(context).inflate(R.layout.setting_skin_list_item, null);
        ((TextView) view.findViewById(R.id.skin_name)).setText(skin.optString("name"));
        view.findViewById(R.id.skin_preview).setVisibility(View.GONE);
        view.findViewById(R.id.image_wait_progress).setVisibility(View.GONE);
        final RadioButton radio = (RadioButton) view.findViewById(R.id.skin_choice_radio);
        View download = view.findViewById(R.id.skin_download);
        if (SkinSettingActivity.checkSkinInstalled(activity, id)) {
            radio.setVisibility(View.VISIBLE);
            radio.setChecked(activity.selectedSkin == id);
            activity.radioButtons.put(id, radio);
            download.setVisibility(View.GONE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SkinSettingActivity.uncheckAllRadioButtons(activity);
                    radio.setChecked(true);
                    activity.selectedSkin = id;
                    AppConfig2.setSkinIndex(id);
                    SkinSettingActivity.applySkin(activity, id);
                }
            });
        } else {
            radio.setVisibility(View.GONE);
            download.setVisibility(View.VISIBLE);
            download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SkinSettingActivity.showDownloadDialog(activity, skin.optString("name"), skin.optString("url"));
                }
            });
        }
        return view;
    }
}
