/*
 * Shows daily and monthly counts from AppConfig2, split by a boolean flag into mobile and Wi-Fi
 * views, plus the date counting started. refresh() reads the four counts, scales and formats them,
 * and picks a date pattern by region. It runs from onCreate once the views are found and again on
 * every onResume. The back and clear buttons share one CountFlowClickListener, and dialogs shown
 * through showAndManageDialog are tracked in the inherited mManagedDialogs list.
 */
package com.elvara.android.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvara.android.AppConfig2;
import com.elvara.android.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CountFlowActivity extends BaseActivity {
    private TextView todayMobileView;
    private TextView todayWifiView;
    private TextView monthMobileView;
    private TextView monthWifiView;
    private TextView startDateView;
    private Button backButton;
    private Button clearButton;

    private View.OnClickListener clickListener = new CountFlowClickListener(this);

    /**
     * Must run after onCreate has assigned the views, since it writes to all five text fields.
     */
    final void refresh() {
        double todaymobiledouble;
        double todaywifidouble;
        double monthmobiledouble;
        double monthwifidouble;
        // Dividing by 1024 scales each count, e.g. 2560 becomes 2.5, later shown as "2.5" with one
        // decimal.
        todaymobiledouble = (double) AppConfig2.getDayFlow(false) / 1024;
        todaywifidouble = (double) AppConfig2.getDayFlow(true) / 1024;
        monthmobiledouble = (double) AppConfig2.getMonthFlow(false) / 1024;
        monthwifidouble = (double) AppConfig2.getMonthFlow(true) / 1024;

        DecimalFormat df = new DecimalFormat("0.0");
        String todaymobile = String.valueOf(df.format(todaymobiledouble));
        String todaywifi = String.valueOf(df.format(todaywifidouble));
        String monthmobile = String.valueOf(df.format(monthmobiledouble));
        String monthwifi = String.valueOf(df.format(monthwifidouble));

        // Only an exact zero shows a plain "0"; a small nonzero count such as 10 (about 0.0098)
        // still formats as "0.0" with the unit string.
        if (todaymobiledouble == 0.0) {
            todayMobileView.setText("0");
        } else {
            todayMobileView.setText(getString(R.string.use_flow_unit, todaymobile));
        }

        if (todaywifidouble == 0.0) {
            todayWifiView.setText("0");
        } else {
            todayWifiView.setText(getString(R.string.use_flow_unit, todaywifi));
        }

        if (monthmobiledouble == 0.0) {
            monthMobileView.setText("0");
        } else {
            monthMobileView.setText(getString(R.string.use_flow_unit, monthmobile));
        }

        if (monthwifidouble == 0.0) {
            monthWifiView.setText("0");
        } else {
            monthWifiView.setText(getString(R.string.use_flow_unit, monthwifi));
        }

        Locale locale = getResources().getConfiguration().locale;
        // getCountry returns the region code, so the CN, TW and HK regions choose the year-first
        // pattern whatever the language.
        String language = locale.getCountry();
        SimpleDateFormat formatter;
        if (language.equals("CN") || language.equals("TW") || language.equals("HK")) {
            formatter = new SimpleDateFormat(getString(R.string.year_format) + getString(R.string.time_year)
                    + getString(R.string.month_format) + getString(R.string.time_month) + getString(R.string.day_format)
                    + getString(R.string.time_day));
        } else {
            // Other regions start with the day pattern and end with the year pattern.
            formatter = new SimpleDateFormat(getString(R.string.day_format) + getString(R.string.time_year)
                    + getString(R.string.month_format) + getString(R.string.time_month) + getString(R.string.year_format));
        }

        // Date treats the stored start time as milliseconds since the epoch.
        Date date = new Date(AppConfig2.getCountStartTime());
        String datetime = formatter.format(date);

        startDateView.setText(getString(R.string.countflow_start_date, datetime));
    }

    DialogInterface.OnClickListener dialogClickListener = new CountFlowDialogClickListener(this);

    @Override
    protected final void showAndManageDialog(Dialog dialog) {
        // Locks the inherited mManagedDialogs while adding, so other code synchronizing on it sees
        // a consistent list; the dialog is shown after it is recorded.
        synchronized (mManagedDialogs) {
            mManagedDialogs.add(dialog);
        }
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_count_flow_layout);
        ((TextView) findViewById(R.id.view_title)).setText(R.string.count_flow_title);
        // show view
        todayMobileView = (TextView) findViewById(R.id.today_count_for_mobile);
        todayWifiView = (TextView) findViewById(R.id.today_count_for_wifi);
        monthMobileView = (TextView) findViewById(R.id.month_count_for_mobile);
        monthWifiView = (TextView) findViewById(R.id.month_count_for_wifi);
        startDateView = (TextView) findViewById(R.id.start_count_date_tv);

        backButton = (Button) findViewById(R.id.count_flow_back);
        clearButton = (Button) findViewById(R.id.count_flow_data_clear);
        backButton.setOnClickListener(clickListener);
        clearButton.setOnClickListener(clickListener);
        refresh();
    }

    @Override
    protected void onResume() {
        // Re-reading on resume shows counts that changed while the screen was hidden.
        refresh();
        super.onResume();
    }

}
