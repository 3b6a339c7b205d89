package com.elvara.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvara.android.Config;
import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.components.MyGallery;
import com.elvara.android.helper.UpdateManager;
import com.elvara.android.service.ApkDownloadService;
import com.elvara.stubs.AppHost;
import com.elvara.stubs.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * About and update: the about page and the new-feature pages, then the update check against the
 * HTTP stand-in, which offers version 4.10.0, and ApkDownloadService downloading it with
 * progress, and the install prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutUpdateJobTest {

    private static AppHost host;
    private static File apk;

    @BeforeClass
    public static void startStandIns() throws Exception {
        host = AppHost.startStandIns();
        apk = File.createTempFile("elvara-4.10.0", ".apk");
        byte[] data = new byte[300 * 1024];
        new Random(7).nextBytes(data);
        Files.write(apk.toPath(), data);
        host.http.stop();
        host.http = new HttpServer(0, "4.10.0", apk, host.im);
        host.http.start();
        host.im.httpAddress = "127.0.0.1:" + host.http.getPort();
        System.setProperty("elvara.servers", "127.0.0.1:" + host.im.getPort() + "," + host.im.httpAddress);
    }

    @AfterClass
    public static void stopStandIns() {
        host.stop();
        apk.delete();
    }

    @Test
    public void aboutPagesThenDownloadAndInstall() throws Exception {
        SignedIn.start(host, "Ann", 2);
        SettingsActivity settings = SignedIn.open(SettingsActivity.class).get();
        settings.findViewById(R.id.setting_about).performClick();
        Intent opened = shadowOf(settings).getNextStartedActivity();
        AboutKKTeamActivity about = Robolectric.buildActivity(AboutKKTeamActivity.class, opened).setup().get();
        assertFalse(about.isFinishing()); // its gesture library loaded
        assertEquals("4.8.2", ((TextView) about.findViewById(R.id.kk_version_tx)).getText().toString());

        // the new-feature pages: only the last one has the button, which closes them
        about.findViewById(R.id.start_about_kk_but).performClick();
        AboutKKTalkDetailActivity features = Robolectric.buildActivity(AboutKKTalkDetailActivity.class,
                shadowOf(about).getNextStartedActivity()).setup().get();
        MyGallery pages = (MyGallery) features.findViewById(R.id.new_features_gallery);
        assertEquals(5, pages.getAdapter().getCount());
        assertEquals(View.INVISIBLE, pages.getAdapter().getView(0, null, pages).findViewById(R.id.start_use_kk).getVisibility());
        Button start = (Button) pages.getAdapter().getView(4, null, pages).findViewById(R.id.start_use_kk);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        assertTrue(features.isFinishing());

        // the check finds 4.10.0; "update now" starts the download service
        Button check = (Button) about.findViewById(R.id.update_newest_but);
        check.performClick();
        assertTrue(AppHost.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.alert_content_view) != null, 15000));
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) offer.findViewById(R.id.alert_content_view)).getText().toString().contains("4.10.0"));
        offer.findViewById(R.id.alert_comfirm_but).performClick();
        Intent download;
        do { // the app also (re)starts TalkService
            download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (download != null && !download.getComponent().getClassName().equals(ApkDownloadService.class.getName()));
        assertNotNull(download);
        IntentServiceController<ApkDownloadService> downloader = Robolectric.buildIntentService(ApkDownloadService.class, download).create();
        ApkDownloadService service = downloader.get();
        service.onHandleIntent(download); // as the service's worker thread runs it
        downloader.destroy();

        File downloaded = new File(UpdateManager.getApkFilename(service, "4.10.0", Config.SOURCE));
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(downloaded.toPath()));
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification done = shadowOf(notifications).getNotification(R.string.download_noti_id);
        assertNotNull(done);
        View progress = done.contentView.apply(service, null);
        ProgressBar bar = (ProgressBar) progress.findViewById(R.id.notification_progressbar);
        assertEquals(bar.getMax(), bar.getProgress());
        assertEquals("100%", ((TextView) progress.findViewById(R.id.notification_progresstext)).getText().toString());

        // checking again offers to install what was downloaded
        check.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog install = ShadowDialog.getLatestDialog();
        assertEquals(about.getString(R.string.prompt_install),
                ((TextView) install.findViewById(R.id.alert_content_view)).getText().toString());
        install.findViewById(R.id.alert_comfirm_but).performClick();
        Intent installer = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(downloaded.getAbsolutePath(), installer.getData().getPath());
        assertTrue(Global.getNewVersionInfo().contains("4.10.0"));
    }
}
