package com.elvara.android.activity;

import android.view.View;
import android.widget.RadioButton;

import com.elvara.android.AppConfig2;

/**
 * The built-in skin is chosen: its radio button alone is checked and no skin package is used.
 */
class DefaultSkinClickListener implements View.OnClickListener {

    private final SkinSettingActivity activity;

    private final RadioButton radio;

    DefaultSkinClickListener(SkinSettingActivity activity, RadioButton radio) {
        this.activity = activity;
        this.radio = radio;
    }

    @Override
    public void onClick(View v) {
        SkinSettingActivity.uncheckAllRadioButtons(activity);
        radio.setChecked(true);
        activity.selectedSkin = -1;
        AppConfig2.setSkinIndex(-1);
        activity.setSkinContext(null);
    }
}
