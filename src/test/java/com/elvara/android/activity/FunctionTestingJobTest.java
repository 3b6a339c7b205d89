package com.elvara.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.elvara.android.Constants;
import com.elvara.android.Global;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.service.TalkService;
import com.elvara.common.CommonConfig;
import com.elvara.common.CommonConstants;
import com.elvara.stubs.AppHost;

import java.io.File;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The test screen, started by Android from its manifest entry: the traffic counters (the IM link's
 * bytes since the login, shown and reset) and sending the support log by mail.
 */
@RunWith(RobolectricTestRunner.class)
public class FunctionTestingJobTest {

    private static AppHost host;

    @BeforeClass
    public static void startStandIns() throws Exception {
        host = AppHost.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        host.stop();
    }

    @Test
    public void countersAndSupportLog() throws Exception {
        SignedIn.start(host, "Ann", 2);
        Global.clearAllStatTraffic();
        Global.setWifiConnection(true);
        // the service's alarm start stores the bytes the IM link carried since the login
        host.service.onStartCommand(new Intent().putExtra(TalkService.PARAM_START_TYPE, TalkService.START_TYPE_NORMAL), 0, 1);
        SettingFunctionTestingActivity testing = SignedIn.open(SettingFunctionTestingActivity.class).get();

        testing.findViewById(R.id.layout_setting_count_flow).performClick();
        Intent opened = shadowOf(testing).getNextStartedActivity();
        SettingCountFlowActivity counters = Robolectric.buildActivity(SettingCountFlowActivity.class, opened).setup().get();
        String wifi = text(counters, R.id.today_count_for_wifi);
        assertTrue(wifi, wifi.endsWith(" KB")); // a count above zero
        assertEquals("0", text(counters, R.id.today_count_for_mobile));
        assertEquals("0", text(counters, R.id.month_count_for_mobile));

        long before = System.currentTimeMillis();
        counters.findViewById(R.id.count_flow_data_clear).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.alert_comfirm_but).performClick();
        assertEquals("0", text(counters, R.id.today_count_for_mobile));
        assertEquals("0", text(counters, R.id.today_count_for_wifi));
        assertTrue(KKPreferenceManager.getStatBeginTime() >= before);

        // the support log: none while the build keeps it off (as a release build does)
        testing.findViewById(R.id.send_log).performClick();
        assertTrue(AppHost.await(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000));
        assertEquals("no support log file to send", Ui.toast());

        // with it on, it is zipped and handed to a mail app
        CommonConfig.SUPPORT_LOG_LEVEL = CommonConfig.DEFAULT_SUPPORT_LOG_LEVEL;
        File debugDir = new File(CommonConstants.SUPPORT_DEBUG_DIR);
        debugDir.mkdirs();
        java.nio.file.Files.write(new File(debugDir, "support.log").toPath(), "log line\n".getBytes());
        testing.findViewById(R.id.send_log).performClick();
        assertTrue(AppHost.await(() -> new File(Constants.LOG_ZIP_FILE).length() > 0
                && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Constants.LOG_ZIP_FILE, attached.get(0).getPath());
        // the worker posts message 1, which cancels the progress dialog, after it started the chooser
        assertTrue(AppHost.await(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000));
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
