package com.elvara.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.stubs.AppHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The update check's version comparison when the server offers the version that runs (4.8.2): a
 * stored offer of the running version is dropped, the check reports the newest version, and an
 * unreachable server is reported as a connection failure.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckVersionTest {

    private static AppHost host;

    @BeforeClass
    public static void startStandIns() throws Exception {
        host = AppHost.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        host.im.stop();
    }

    @Test
    public void runningVersionIsNotOffered() {
        SignedIn.start(host, "Ann", 2);
        // left by a check made before this version was installed
        Global.setNewVersionInfo("{\"update_needed\":1,\"new_version\":\"4.8.2\",\"file_size\":\"1000\"}");
        AboutKKTeamActivity about = SignedIn.open(AboutKKTeamActivity.class).get();
        Button check = (Button) about.findViewById(R.id.update_newest_but);
        check.performClick();
        assertNull(Global.getNewVersionInfo());
        assertTrue(AppHost.await(check::isEnabled, 15000));
        assertEquals(about.getString(R.string.version_alert_1), Ui.toast());
        assertNull(Global.getNewVersionInfo());

        host.http.stop();
        ShadowToast.reset();
        check.performClick();
        assertTrue(AppHost.await(check::isEnabled, 20000));
        assertEquals(about.getString(R.string.connect_fail), Ui.toast());
    }
}
