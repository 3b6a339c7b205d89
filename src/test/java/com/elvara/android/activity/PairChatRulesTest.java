package com.elvara.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.elvara.android.R;
import com.elvara.android.components.FlipPageWidget;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.DynamicPhiz;
import com.elvara.android.storage.DBHelper;
import com.elvara.android.storage.HandleDownloadApkDB;
import com.elvara.stubs.AppHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The rules the chat screen keeps on its own, with no server answer needed: what may be typed and
 * how often it may be sent, and how a paused face pack download shows and finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class PairChatRulesTest {

    private static final int FRIEND = 10999;
    private static AppHost host;
    private Application app;

    @BeforeClass
    public static void startStandIns() throws Exception {
        host = AppHost.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        host.stop();
    }

    @Before
    public void friend() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ChatFriend bob = new ChatFriend();
        bob.uid = FRIEND;
        bob.displayName = "Bob";
        bob.updateOrAddChatFriend(app.getContentResolver());
        host.bindTalkService();
    }

    private PairChatActivity openChat() {
        Intent intent = new Intent(app, PairChatActivity.class)
                .putExtra("load_pair_chat_category", "category_from_activity").putExtra("uid", FRIEND);
        return Robolectric.buildActivity(PairChatActivity.class, intent).setup().get();
    }

    private int stored() {
        Cursor c = app.getContentResolver().query(DBHelper.mkChatMsgUri(String.valueOf(FRIEND)), null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }


    @Test
    public void inputIsCheckedAndSendsAreSpacedTwoSecondsApart() {
        PairChatActivity chat = openChat();
        View page = ((FlipPageWidget) chat.findViewById(R.id.kk_gallery)).getCurrentView();
        EditText input = page.findViewById(R.id.input);
        View send = page.findViewById(R.id.send_text);

        // '<' is flagged and left out as it is typed; pasted text holding it is not sent.
        input.append("a");
        input.append("<");
        assertEquals(chat.getString(R.string.no_allow_character) + "<", Ui.toast());
        assertEquals("a", input.getText().toString());
        input.append("b<");
        send.performClick();
        assertEquals(0, stored());

        // At most 1000 characters: more typing is cut off and flagged.
        input.setText(String.join("", Collections.nCopies(1000, "x")));
        input.append("y");
        assertEquals(1000, input.length());
        assertEquals("At most 1000 characters", Ui.toast());

        // One send, then none within two seconds, then one again.
        input.setText("one");
        send.performClick();
        assertEquals(1, stored());
        input.setText("two");
        send.performClick();
        assertEquals(chat.getString(R.string.send_msg_too_much), Ui.toast());
        assertEquals(1, stored());
        AppHost.await(() -> false, 2100);
        send.performClick();
        assertEquals(2, stored());
    }

    /** A face pack of two faces, zipped as the server offers it. */
    private static byte[] facePack() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 1; i <= 2; i++) {
                zip.putNextEntry(new ZipEntry("5/5_0" + i + ".gif"));
                byte[] face = new byte[20000];
                new Random(i).nextBytes(face); // does not shrink in the zip
                zip.write(face);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    @Test
    public void pausedFacePackShowsItsProgressAndFinishesWhenRestarted() throws Exception {
        byte[] zip = facePack();
        host.http.addFacePack(5, 0, new byte[] { 1 }, zip);
        String url = "http://127.0.0.1:" + host.http.getPort() + "/phiz/5.zip";
        // Paused at 4000 bytes: the row, the downloader's saved progress and the part on disk.
        DynamicPhiz pack = new DynamicPhiz(5, 0, 0, "f0", url);
        pack.setType(DynamicPhiz.PHIZ_TYPE_DOWNLOAD);
        pack.setStatus(DynamicPhiz.PHIZ_STATUS_DOWNLOAD_PAUSE);
        pack.setSize(zip.length);
        pack.setDownloadedSize(4000);
        pack.insertPhiz(app.getContentResolver());
        new HandleDownloadApkDB(app).save(url, Collections.singletonMap(1, 4000));
        File part = new File(app.getFilesDir(), "dynamic_phiz/5.zip");
        part.getParentFile().mkdirs();
        Files.write(part.toPath(), Arrays.copyOf(zip, 4000));

        PairChatActivity chat = openChat();
        ((FlipPageWidget) chat.findViewById(R.id.kk_gallery)).getCurrentView().findViewById(R.id.add_face).performClick();
        chat.findViewById(R.id.face_tab3).performClick();
        GridView packs = chat.findViewById(R.id.face_tab3_grid);
        assertTrue(AppHost.await(() -> packs.findViewWithTag(url) != null
                && packs.findViewWithTag(url).findViewById(R.id.face_progress_bar).getVisibility() == View.VISIBLE, 5000));
        ProgressBar bar = packs.findViewWithTag(url).findViewById(R.id.face_progress_bar);
        assertEquals(zip.length, bar.getMax());
        assertEquals(4000, bar.getProgress());

        int position = -1;
        for (int i = 0; i < packs.getAdapter().getCount(); i++) {
            if (((DynamicPhiz) packs.getAdapter().getItem(i)).getPhizPName() == 5) {
                position = i;
            }
        }
        packs.performItemClick(packs.findViewWithTag(url), position, position);
        assertTrue(AppHost.await(() -> status(5) == DynamicPhiz.PHIZ_STATUS_DOWNLOADED
                && bar.getVisibility() == View.GONE, 15000));
        byte[] face = Files.readAllBytes(new File(app.getFilesDir(), "dynamic_phiz/5/5_02.gif").toPath());
        byte[] expected = new byte[20000];
        new Random(2).nextBytes(expected);
        assertTrue(Arrays.equals(expected, face));
        assertTrue(!part.exists());
    }

    private int status(int pack) {
        for (DynamicPhiz p : DynamicPhiz.getPhizList(app.getContentResolver())) {
            if (p.getPhizPName() == pack) {
                return p.getStatus();
            }
        }
        return -1;
    }
}
