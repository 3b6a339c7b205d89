package com.elvara.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.components.KKWebViewCallback;
import com.elvara.android.data.AdMessage;
import com.elvara.android.helper.WebHelper;
import com.elvara.im.conn.ServerAddress;
import com.elvara.stubs.AppHost;
import com.elvara.stubs.SquareBusiness;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The square (tab 3): the plaza pages of the assets in the gallery, whose links reach the app
 * through KKWebViewCallback; the advert pager of the adverts the server pushed, one opening
 * PosterActivityDialog; the web apps and pages on the HTTP stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SquareJobTest {

    private AppHost host;

    @Before
    public void startStandIns() throws Exception {
        host = AppHost.startStandIns();
    }

    @After
    public void stopStandIns() {
        host.stop();
        Global.setCommonUid(0);
    }

    @Test
    public void squareShowsPlazaPagesAndAdverts() throws Exception {
        int uid = LoggedIn.start(host, "Ann", 2);
        long now = System.currentTimeMillis() / 1000;
        assertTrue(SquareBusiness.pushAdvert(host.im, uid, 700, new JSONObject().put("type", "squarebar")
                .put("btype", "internal").put("awaysecs", 5).put("push_time", now)
                .put("popwindow", "{\"title\":\"Summer party\",\"txt\":\"Meet the people near you on Saturday\"}")
                .put("data", "{\"backpic\":\"adInlinePic2\"}").toString(), now + 3600));
        assertTrue(AppHost.await(() -> !AdMessage.getShowSquarebarMsg(
                RuntimeEnvironment.getApplication().getContentResolver()).isEmpty(), 10000));

        SquareTabActivity square = LoggedIn.open(SquareTabActivity.class);
        ViewGroup gallery = square.findViewById(R.id.square_top_layout);
        assertEquals(2, gallery.getChildCount());
        WebView page = (WebView) gallery.getChildAt(0);
        assertEquals("file:///android_asset/plaza/p01.html", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, square.findViewById(R.id.second_square).getVisibility());

        // the pushed advert is the pager's page; it opens its pop-up window
        ViewGroup adverts = square.findViewById(R.id.square_advert_container);
        assertTrue(AppHost.await(() -> adverts.getChildCount() == 1, 5000));
        adverts.getChildAt(0).performClick();
        Intent posterIntent = shadowOf(square).getNextStartedActivity();
        PosterActivityDialog poster = LoggedIn.open(posterIntent);
        assertEquals("Summer party", ((TextView) poster.findViewById(R.id.poster_content_title)).getText().toString());
        poster.findViewById(R.id.poster_function_but).performClick();
        assertTrue(poster.isFinishing());

        // the plaza page's links, as its script calls the page's bridge
        KKWebViewCallback plaza = (KKWebViewCallback) shadowOf(page).getJavascriptInterface("plaza1");
        plaza.nativenav("native", "4", "", "", "");
        assertEquals(CheckoutMeActivity.class.getName(), shadowOf(square).getNextStartedActivity().getComponent().getClassName());
        plaza.nativenav("native", "6", "", "", "");
        assertEquals(BulkWinkActivity2.class.getName(), shadowOf(square).getNextStartedActivity().getComponent().getClassName());
        plaza.nativenav("native", "53", "", "", "");
        assertEquals(MainTabActivity.class.getName(), shadowOf(square).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, MainTabActivity._mCurrentTab);

        plaza.nativenav("web_online", "101", "false", "VIP", ServerAddress.getAppServer() + "/vip.html");
        WebAppActivity vip = LoggedIn.open(shadowOf(square).getNextStartedActivity());
        assertEquals("VIP", ((TextView) vip.findViewById(R.id.view_title)).getText().toString());
        String url = shadowOf((WebView) vip.findViewById(R.id.webapp)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(ServerAddress.getAppServer() + "/vip.html?lang="));
        assertTrue(url.contains("&uid=" + uid + "&"));
        assertTrue(get(url).contains("<h1>VIP</h1>"));
    }

    @Test
    public void webPageShowsTheTermsOfTheStandIn() throws Exception {
        LoggedIn.start(host, "Ann", 2);
        Intent terms = new Intent(RuntimeEnvironment.getApplication(), WebPageActivity.class).putExtra("type",
                WebPageActivity.TYPE_USER_PROTOCOL);
        WebPageActivity page = LoggedIn.open(terms);
        assertEquals("Terms of service", ((TextView) page.findViewById(R.id.view_title)).getText().toString());
        String url = shadowOf((WebView) page.findViewById(R.id.webapp)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(ServerAddress.getAppServer() + "/kk_agreement.html?"));
        assertTrue(get(url).contains("<h1>User agreement</h1>"));
    }

    @Test
    public void webAppPictureAndCommentAnswerThePage() throws Exception {
        int uid = LoggedIn.start(host, "Ann", 2);
        SquareTabActivity square = LoggedIn.open(SquareTabActivity.class);
        WebHelper.startWebApp(square, 101, false, "VIP", ServerAddress.getAppServer() + "/vip.html");
        WebAppActivity app = LoggedIn.open(shadowOf(square).getNextStartedActivity());
        WebView page = app.findViewById(R.id.webapp);
        KKWebViewCallback kktalk = (KKWebViewCallback) shadowOf(page).getJavascriptInterface("kktalk");

        // a picture from the gallery, cropped, which the file server refuses: the wait ends, the page is told
        host.http.refusingUploads = true;
        kktalk.nativenav("native", "62", "", "", "");
        ShadowActivity.IntentForResult picking = started(app);
        shadowOf(app).receiveResult(picking.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        ShadowActivity.IntentForResult cropping = started(app);
        Uri cropped = cropping.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(cropped.getPath()).toPath(), new byte[] {1, 2, 3});
        shadowOf(app).receiveResult(cropping.intent, Activity.RESULT_OK, null);
        assertTrue(AppHost.await(() -> "javascript:nativeFailedCallback();".equals(shadowOf(page).getLastLoadedUrl())
                && !ShadowDialog.getLatestDialog().isShowing(), 10000));

        // a reply to a comment, sent, then another given up: the page hears each, and no picture is sent again
        String reply = "{\"uid\":" + uid + ",\"msg_id\":7,\"txt\":\"Nice\"}";
        kktalk.nativenav("native", "63", reply, "", "");
        ShadowActivity.IntentForResult writing = started(app);
        assertEquals(MakeCommentActivity.class.getName(), writing.intent.getComponent().getClassName());
        shadowOf(app).receiveResult(writing.intent, Activity.RESULT_OK, null);
        AppHost.await(() -> false, 500);
        assertEquals("javascript:nativeSuccessCallback();", shadowOf(page).getLastLoadedUrl());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        kktalk.nativenav("native", "63", reply, "", "");
        shadowOf(app).receiveResult(started(app).intent, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:nativeFailedCallback();", shadowOf(page).getLastLoadedUrl());
    }

    private static ShadowActivity.IntentForResult started(Activity screen) {
        assertTrue(AppHost.await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null, 5000));
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    static String get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
