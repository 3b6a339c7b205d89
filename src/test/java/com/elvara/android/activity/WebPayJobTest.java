package com.elvara.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;

import com.alipay.android.app.SecurePayPlugin;
import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.components.KKWebViewCallback;
import com.elvara.android.utils.Common;
import com.elvara.im.conn.ServerAddress;
import com.elvara.stubs.AppHost;
import com.elvara.stubs.SquareBusiness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Topping up when a gift costs more than I have: the K money web app, its pay page in
 * WebPayActivity, the order signed by the HTTP stand-in and handed to the secure-pay stand-in,
 * which does not pay; nothing is bought and VIP stays out of reach.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPayJobTest {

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
    public void topUpGoesUnpaid() throws Exception {
        int bea = host.im.addUser(null, "pw");
        SquareBusiness.person(host.im, bea, "Bea", 2, 25, "f5", LoggedIn.LNG, LoggedIn.LAT);
        int dora = host.im.addUser(null, "pw");
        LoggedIn.start(host, "Carl", 1);
        CheckoutMeJobTest.hidesFromEveryone(dora, "Dora");

        // a rose costs ten coins; I have none, so the app offers to top up
        SendGiftActivity gifts = LoggedIn.open(GiftJobTest.toBea(bea));
        GridView grid = gifts.findViewById(R.id.gift_gridview);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        ListView ways = ShadowDialog.getLatestDialog().findViewById(R.id.define_dialog_listview);
        ways.performItemClick(ways.getAdapter().getView(0, null, ways), 0, 0);
        assertTrue(AppHost.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.alert_comfirm_but) != null, 5000));
        Dialog topUp = ShadowDialog.getLatestDialog();
        topUp.findViewById(R.id.alert_comfirm_but).performClick();

        Intent kmoney = shadowOf(gifts).getNextStartedActivity();
        ActivityController<WebAppActivity> app = Robolectric.buildActivity(WebAppActivity.class, kmoney).setup();
        WebView page = app.get().findViewById(R.id.webapp);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith(ServerAddress.getAppServer() + "/kmoney.html?"));
        assertTrue(SquareJobTest.get(url).contains("kktalk.nativenav('command','pay','1','Top up','110')"));

        // the page's top-up link, through its bridge: the pay page opens for a result
        ((KKWebViewCallback) shadowOf(page).getJavascriptInterface("kktalk")).nativenav("command", "pay", "1", "Top up", "110");
        assertTrue(AppHost.await(() -> shadowOf(app.get()).peekNextStartedActivityForResult() != null, 5000));
        ShadowActivity.IntentForResult payFor = shadowOf(app.get()).getNextStartedActivityForResult();
        assertEquals(0, payFor.requestCode);
        ActivityController<WebPayActivity> payController = Robolectric.buildActivity(WebPayActivity.class, payFor.intent).setup();
        WebPayActivity pay = payController.get();
        WebView payPage = pay.findViewById(R.id.webapp);
        String payUrl = shadowOf(payPage).getLastLoadedUrl();
        assertTrue(payUrl, payUrl.startsWith(ServerAddress.getAppServer() + "/pay.html?pay_type=1&account="));
        assertTrue(SquareJobTest.get(payUrl).contains("kktalk.nativenav('command','buy','kmoney100','110')"));

        // buying: the stand-in signs the order, the secure-pay stand-in does not pay
        ((KKWebViewCallback) shadowOf(payPage).getJavascriptInterface("kktalk")).nativenav("command", "buy", "kmoney100", "110", "");
        assertTrue(AppHost.await(pay::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        String result = shadowOf(pay).getResultIntent().getStringExtra("strRet");
        assertEquals(SecurePayPlugin.RESULT_NOT_PAID, result);

        shadowOf(app.get()).receiveResult(payFor.intent, Activity.RESULT_OK, shadowOf(pay).getResultIntent());
        assertEquals("javascript:ajaxUpdateData();", shadowOf(page).getLastLoadedUrl());
        AppHost.await(() -> false, 500);
        assertEquals(0, Global.getMyKKMoney());
        assertFalse(Common.isAvailableVipStatus(RuntimeEnvironment.getApplication().getContentResolver()));
        assertTrue(Common.isNotNeedShowCheckoutMessage(RuntimeEnvironment.getApplication().getContentResolver(), dora, false));
    }
}
