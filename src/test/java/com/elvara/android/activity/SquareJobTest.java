package com.elvara.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.components.KKWebViewCallback;
import com.elvara.android.data.AdMessage;
import com.elvara.im.conn.ServerAddress;
import com.elvara.stubs.AppHost;
import com.elvara.stubs.SquareBusiness;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    static String get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
