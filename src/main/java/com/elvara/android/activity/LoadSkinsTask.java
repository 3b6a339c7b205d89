package com.elvara.android.activity;

import com.elvara.android.helper.FroyoHelper;
import com.elvara.im.conn.ServerAddress;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Asks the froyo server for the skins it offers (skin?m=getSkins: a JSON array of {"id", "name",
 * "url"}), puts them in the screen's list and tells the screen: message 0 when the list came,
 * 1 when it did not (the list stays empty).
 */
class LoadSkinsTask implements Runnable {

    private final SkinSettingActivity activity;

    LoadSkinsTask(SkinSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ArrayList skins = new ArrayList();
        String response = FroyoHelper.httpSimpleGet(ServerAddress.getFroyoServer() + "/skin?m=getSkins", 1, 0, true);
        int what = 1;
        if (FroyoHelper.isResponseOk(response) && response != null) {
            try {
                JSONArray array = new JSONArray(response);
                for (int i = 0; i < array.length(); i++) {
                    skins.add(array.getJSONObject(i));
                }
                what = 0;
            } catch (JSONException e) {
                skins.clear();
            }
        }
        activity.skins = skins;
        activity.handler.sendEmptyMessage(what);
    }
}
