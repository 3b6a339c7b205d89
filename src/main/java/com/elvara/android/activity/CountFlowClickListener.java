package com.elvara.android.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.elvara.android.R;

/**
 * The traffic count's buttons, told apart by view id: back closes the count screen, clear asks
 * first whether to clear the count, and the testing screen's traffic row opens the count screen
 * (the main version's, SettingCountFlowActivity).
 */
class CountFlowClickListener implements View.OnClickListener {

    private final BaseActivity activity;

    CountFlowClickListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.count_flow_back:
            activity.finish();
            break;
        case R.id.count_flow_data_clear:
            CountFlowActivity countFlow = (CountFlowActivity) activity;
            countFlow.showAndManageDialog(new AlertDialog.Builder(countFlow)
                    .setTitle(R.string.count_flow_clear_data)
                    .setMessage(R.string.warningClearFlowData)
                    .setPositiveButton(R.string.btn_ok, countFlow.dialogClickListener)
                    .setNegativeButton(R.string.btn_cancel, countFlow.dialogClickListener).create());
            break;
        case R.id.layout_setting_count_flow:
            activity.startActivity(new Intent(activity, SettingCountFlowActivity.class));
            break;
        default:
            break;
        }
    }
}
