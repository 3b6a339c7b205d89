/*
 * Shows a WebView page whose URL comes from the intent, with an optional full-screen mode that
 * drops the title bar and the progress indicator. Chrome client progress hides the indicator at
 * 100% and runs the secure-pay detection once. A JavaScript object named "kktalk" carries the pay
 * listener. The listener posts the account and product ids to a signing servlet on a worker thread
 * and hands the reply to mPayHandler. mPayHandler starts the secure payer, takes its result as
 * message code 1, refreshes the profile and finishes with RESULT_OK. onDestroy clears both
 * handlers and sets mDestroyed so that late worker messages are ignored.
 */
package com.elvara.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvara.android.Config;
import com.elvara.android.Global;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.components.KKWebChromeClient;
import com.elvara.android.components.KKWebViewCallback;
import com.elvara.android.data.Profile;
import com.elvara.android.helper.IqIdSynchronizer;
import com.elvara.android.helper.RequestBuilder;
import com.elvara.android.helper.WebHelper;
import com.elvara.android.pay.BaseHelper;
import com.elvara.android.pay.MobileSecurePayHelper;
import com.elvara.android.pay.MobileSecurePayer;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.location.GeoPoint;
import com.elvara.common.log.Log;
import com.elvara.common.utils.DialogUtil;
import com.elvara.im.conn.ServerAddress;
import com.elvara.im.protocol.req.RequestCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;

/**
 * 支付用web页面
 */
public class WebPayActivity extends WebBaseActivity {
    private static final String TAG = "WebPayActivity";

    /**
     * Intent extra keys read in onCreate. The URL value goes straight to loadUrl, and the title is
     * used only when not full screen.
     */
    public static final String TITLE_NAME = "name"; // 要显示的title名字
    public static final String URL = "url"; // web地址
    public static final String IS_FULL_SCREEN = "isFullScreen"; // 是否为全屏

    // 各种消息代码
    private static final int MSG_START_PROGRESS = 1;
    private static final int MSG_STOP_PROGRESS = 2;
    /**
     * Posted with a TIMEOUT_WAIT_RESPONSE delay when the progress dialog opens. MSG_STOP_PROGRESS
     * removes it, so it fires only if no stop arrives within 60 seconds.
     */
    private static final int MSG_STOP_PROGRESS_TIMEOUT = 3;
    // 访问服务器的超时时间
    private static final int TIMEOUT_WAIT_RESPONSE = 60 * 1000;
    // 支付签名路径
    private static final String SIGN_PATH = "/AndroidSignServlet.do";

    /**
     * tv and mRelativeLayout are created only when not full screen, so every use checks them for
     * null.
     */
    private TextView tv = null;
    private RelativeLayout mRelativeLayout = null;
    /**
     * Cleared on the first page load that reaches 100%, so the secure-pay detection runs once per
     * activity instance, not on every later page.
     */
    private boolean checkSafeService = true;

    // ======= KKWebChromeClientListener 实现类 ============================================
    /**
     * 页面状态监控listener
     */
    KKWebChromeClient.WebChromeClientListener mWebChromeClientListener = new KKWebChromeClient.WebChromeClientListener() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Only the final value is handled. Values in between never update tv, so its text
            // reads "100%" just as the indicator is hidden.
            if (100 == newProgress) {
                // 全屏模式下没有进度视图
                if (tv != null) {
                    tv.setText(new StringBuilder().append(newProgress).append("%").toString());
                }
                if (mRelativeLayout != null) {
                    mRelativeLayout.setVisibility(View.INVISIBLE);
                }
                // The flag is cleared before detection runs, so a repeated or failing load cannot
                // trigger it again.
                if (checkSafeService) {
                    checkSafeService = false;
                    MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(WebPayActivity.this);
                    mspHelper.detectMobile_sp();
                }

            }
        }
    };
    /**
     * 开启/关闭 ProgressDialog
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_START_PROGRESS:
                showProgressDialog(WebPayActivity.this, 0, null, true);
                // 超时则取消progress dialog
                mHandler.sendEmptyMessageDelayed(MSG_STOP_PROGRESS_TIMEOUT, TIMEOUT_WAIT_RESPONSE);
                break;

            case MSG_STOP_PROGRESS:
                // The pending timeout is removed first, so it cannot later dismiss the dialog and
                // finish the activity after a normal stop.
                mHandler.removeMessages(MSG_STOP_PROGRESS_TIMEOUT);
                dismissDialog(mProgressDialog);
                break;

            case MSG_STOP_PROGRESS_TIMEOUT:
                Log.d(TAG, "Access webapp timeout. dismiss progress.");
                // On timeout the dialog is dismissed, a toast is shown and the activity closes,
                // which ends the page.
                dismissDialog(mProgressDialog);
                DialogUtil.showDefineToast(getApplicationContext(),
                        "Access webapp timeout. Try it later.", R.drawable.wait_dialog_bg_icon);
                finish();
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "WebPayActivity onCreate()");

        Intent intent = getIntent();
        // Defaults to false, so the title and progress indicator show unless the caller asks for
        // full screen.
        boolean isFullScreen = intent.getBooleanExtra(IS_FULL_SCREEN, false);
        if (isFullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.webapp);

        String titleName = intent.getStringExtra(TITLE_NAME);
        String url = intent.getStringExtra(URL);

        if (isFullScreen) {
            ((TextView) findViewById(R.id.view_title)).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.view_title)).setText(titleName);
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            Button backButton = Common.getBackBut(this);
            ((LinearLayout) findViewById(R.id.add_leftView)).addView(backButton, lParams);

            // The progress indicator box is 43 dp square, converted to pixels for the screen
            // density.
            LinearLayout.LayoutParams rParams = new LinearLayout.LayoutParams(
                    Common.dip2px(this, 43), Common.dip2px(this, 43));

            mRelativeLayout = (RelativeLayout) getLayoutInflater().inflate(
                    R.layout.webview_progressbar, null);
            ProgressBar progressBar = (ProgressBar) mRelativeLayout.findViewById(R.id.webview_pb);
            if (!Config.isRecorderNewNeeded()) {
                progressBar.setIndeterminateDrawable(getResources().getDrawable(
                        R.drawable.progressbar));
            }
            // tv and mRelativeLayout are assigned only on this branch; onProgressChanged and
            // onPageStarted read them later.
            tv = (TextView) mRelativeLayout.findViewById(R.id.webview_pb_tv);

            ((LinearLayout) findViewById(R.id.add_rightView)).addView(mRelativeLayout, rParams);
        }

        webView = (WebView) findViewById(R.id.webapp);
        WebHelper.setDefaultWebviewSettings(webView);
        WebHelper.setAppCacheWebviewSettings(getApplicationContext(), webView);
        // The view client holds the activity only through a weak reference, which it checks before
        // use.
        webView.setWebViewClient(new KKWebViewClient(this));
        webView.setWebChromeClient(new KKWebChromeClient(this, mWebChromeClientListener));
        KKWebViewCallback callBack = new KKWebViewCallback(this);
        callBack.setOnPayFlowListener(getPayListener());
        // Page script sees callBack as the global object "kktalk". The pay listener is set on it
        // before the interface is added and before the URL loads.
        webView.addJavascriptInterface(callBack, "kktalk");
        webView.loadUrl(url);
    }
    @Override
    protected void onResume() {
        super.onResume();
        startBindService();
    }
    // 支付用
    private KKWebViewCallback.OnPayFlowListener getPayListener() {
        KKWebViewCallback.OnPayFlowListener mOnPayFlowListener = new KKWebViewCallback.OnPayFlowListener() {
            @Override
            public void onBugButtonClickListener(final String productId, final String fromAppId) {
                MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(WebPayActivity.this);
                // If detectMobile_sp returns false, the purchase stops here with only a log line
                // and no message to the user.
                boolean isMobile_spExist = mspHelper.detectMobile_sp();
                if (!isMobile_spExist) {
                    Log.d(TAG, "Mobile SP does not exist.");
                    return;
                }

                try {
                    final Profile profile = Profile.getMyProfile(getContentResolver());
                    final String kkaccount = String.valueOf(profile.accountId);
                    Log.v(TAG, "kkaccount:" + kkaccount + ", productId:" + productId);
                    // Throwing here lands in the outer catch, which logs it and shows the
                    // remote_call_failed toast without starting any request.
                    if (SU.isEmpty(kkaccount) || SU.isEmpty(productId)) {
                        throw new RuntimeException("url参数为空. kkaccount:" + kkaccount
                                + " productId:" + productId);
                    }

                    // Any earlier pay dialog is closed and mIsStopPay is reset first, so a back
                    // press during an earlier attempt does not suppress this attempt's result.
                    closeProgress();
                    mIsStopPay = false;
                    mProgress = BaseHelper.showProgress(WebPayActivity.this, null,
                            getText(R.string.paying).toString(), false, true);
                    // The network call runs off the main thread. Its outcome comes back only as a
                    // START_PAY or CLOSE_DIALOG message on mPayHandler.
                    new Thread(new Runnable() {
                        public void run() {
                            InputStream is = null;
                            InputStreamReader reader = null;
                            HttpClient client = null;
                            try {
                                client = new DefaultHttpClient();
                                // 请求超时
                                client.getParams().setIntParameter(
                                        HttpConnectionParams.CONNECTION_TIMEOUT, 20000);
                                // 读取超时
                                client.getParams().setIntParameter(
                                        HttpConnectionParams.SO_TIMEOUT, 20000);

                                // The target is the pay server address with SIGN_PATH appended.
                                String url = new StringBuilder()
                                        .append(ServerAddress.getPayServer())
                                        .append(SIGN_PATH).toString();
                                Log.v(TAG, "Pay sign url: " + url);

                                HttpPost post = new HttpPost(url);
                                ArrayList<BasicNameValuePair> formParams = new ArrayList<BasicNameValuePair>();
                                formParams.add(new BasicNameValuePair("kkaccount", kkaccount));
                                formParams.add(new BasicNameValuePair("productid", productId));
                                formParams.add(new BasicNameValuePair("fromAppId", fromAppId));

                                // The form body is encoded as UTF-8, while the reply below is
                                // decoded as GBK.
                                post.setEntity(new UrlEncodedFormEntity(formParams, HTTP.UTF_8));
                                // 得到服务器返回的数据
                                HttpResponse response = client.execute(post);
                                is = response.getEntity().getContent();
                                reader = new InputStreamReader(is, "GBK");
                                // Reads in chunks of 10240 chars and appends only len chars each
                                // time, so a short final read adds no leftover characters.
                                char[] c = new char[10240];
                                StringBuilder sb = new StringBuilder();
                                int len;
                                while ((len = reader.read(c)) != -1) {
                                    sb.append(c, 0, len);
                                }
                                String _info = sb.toString();

                                Log.i(TAG, "服务器返回的数据 : " + _info);
                                // An empty reply takes the same path as a network error: the throw
                                // reaches the catch, which sends CLOSE_DIALOG.
                                if (SU.isEmpty(_info)) {
                                    throw new RuntimeException("服务端返回数据有误");
                                }
                                // On success the raw reply text becomes msg.obj of START_PAY.
                                mPayHandler.obtainMessage(START_PAY, _info).sendToTarget();
                            } catch (Exception e) {
                                Log.w(TAG, "充值网络连接出错或者数据错误", e);
                                mPayHandler.sendEmptyMessage(CLOSE_DIALOG);
                            } finally {
                                if (reader != null) {
                                    try {
                                        reader.close();
                                    } catch (IOException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                                if (is != null) {
                                    try {
                                        is.close();
                                    } catch (IOException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                                if (client != null) {
                                    client.getConnectionManager().shutdown();
                                }
                            }
                        }
                    }).start();

                } catch (Exception e) {
                    // Catches failures from profile lookup, the id check and dialog or thread
                    // setup. It does not catch worker-thread errors, which go through
                    // CLOSE_DIALOG.
                    Log.e(TAG, "准备支付出错!", e);
                    DialogUtil.showDefineToast(
                            WebPayActivity.this, R.string.remote_call_failed,
                            R.drawable.wait_dialog_bg_icon);
                }
            }

        };
        return mOnPayFlowListener;
    }

    /**
     * The "paying" dialog, separate from mProgressDialog, which mHandler manages.
     */
    private ProgressDialog mProgress = null;
    /**
     * Set when back is pressed while the paying dialog shows. A pay result that arrives later is
     * then dropped and the activity stays open.
     */
    private boolean mIsStopPay = false;
    /**
     * Set in onDestroy. mPayHandler checks it first, so messages the worker thread posts after
     * destruction do nothing.
     */
    private boolean mDestroyed = false;

    /**
     * Can be called repeatedly, because after the first call mProgress is null. Exceptions from
     * dismiss are caught and printed.
     */
    private void closeProgress() {
        try {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called after a successful payment to request the user's own profile again through the bound
     * service.
     */
    private void sendGetMyInfoRequest() {
        Log.d(TAG, "支付成功，拉取更新自己的profile");
        ArrayList<Integer> infoList = new ArrayList<Integer>();
        infoList.add(1);
        infoList.add(2);
        GeoPoint geoPoint = KKPreferenceManager.getAroundCurrentGeo();
        RequestCommand requestCommand = RequestBuilder.buildGetInfoByUidReq(Global.getCommonUid(),
                infoList, geoPoint, false);
        requestCommand.mIqId = Global.getNextIqId();
        // The new request id is also stored in IqIdSynchronizer.LASTEST_GET_INFO, so that field
        // holds the id of the most recent request sent from here.
        IqIdSynchronizer.LASTEST_GET_INFO = requestCommand.mIqId;
        sendMessage2Service(1110, 3, requestCommand);
    }

    // ======= 支付相关 ================================================================
    private static final int START_PAY = 999;// 开始支付
    /**
     * These codes share mPayHandler with code 1, which MobileSecurePayer is told to use for its
     * result, so they must stay distinct from it.
     */
    private static final int CLOSE_DIALOG = 777;// 服务端错误，关闭窗口
    private Handler mPayHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mDestroyed) {
                return;
            }
            try {
                Log.d(TAG, "mPayHandler status is: " + msg.what);
                switch (msg.what) {
                case START_PAY: {
                    // msg.obj is the reply text from the signing request, passed to the payer
                    // unchanged.
                    final String serverinfo = (String)msg.obj;
                    MobileSecurePayer msp = new MobileSecurePayer();
                    // 支付结果以消息代码1返回
                    boolean bRet = msp.pay(serverinfo, mPayHandler, 1, WebPayActivity.this);
                    // When pay returns false, the paying dialog is closed and the activity stays
                    // on the page.
                    if (!bRet) {
                        closeProgress();
                    }
                    break;
                }
                case 1: {
                    // The result text is not inspected. Unless the user backed out, any result
                    // closes the dialog, refreshes the profile, returns the text as extra "strRet"
                    // with RESULT_OK and finishes.
                    if (!mIsStopPay) {
                        String strRet = (String) msg.obj;
                        closeProgress();
                        BaseHelper.log(TAG, strRet);
                        sendGetMyInfoRequest();
                        Intent intent = new Intent();
                        intent.putExtra("strRet", strRet);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    break;
                }
                // Sent by the worker on any error. The dialog closes and a toast shows, and the
                // activity stays open so the user can try again.
                case CLOSE_DIALOG: {
                    closeProgress();
                    SU.showOwnToast(WebPayActivity.this, R.string.wlljsbqjcndwllj);
                    break;
                }

                }
            } catch (Exception e) {
                // Any exception inside the handler is logged and swallowed, so one bad message
                // does not crash the activity.
                Log.e(TAG, "handler出错!!", e);
            }

        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A back press during payment marks the payment stopped and closes the dialog. The key
            // still passes to super, so the normal back handling also runs.
            if ((mProgress != null) && (mProgress.isShowing())) {
                mIsStopPay = true;
                closeProgress();
            }

        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "WebPayActivity onDestroy()");
        // Both handlers are cleared, so a queued timeout or pay message never runs after destroy.
        // mDestroyed covers messages the worker posts after this point.
        mHandler.removeCallbacksAndMessages(null);
        mDestroyed = true;
        mPayHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    static class KKWebViewClient extends WebViewClient {
        /**
         * Weak, so this client never keeps the activity from being collected. Callers must check
         * get() for null.
         */
        final WeakReference<WebPayActivity> mActivity;

        public KKWebViewClient(Context context) {
            // The constructor casts context to WebPayActivity, so it must be built with that
            // activity.
            mActivity = new WeakReference<WebPayActivity>((WebPayActivity) context);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.v(TAG, "action:" + "onPageStarted" + " - " + url);
            super.onPageStarted(view, url, favicon);
            // 全屏模式下没有进度视图
            WebPayActivity activity = mActivity.get();
            // The indicator shows at each page start, and onProgressChanged hides it again at
            // 100%.
            if (activity != null && activity.mRelativeLayout != null) {
                activity.mRelativeLayout.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (Log.isVerboseEnabled()) {
                Log.v(TAG, "onPageFinished - url:" + url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Errors that arrive after the activity has been collected are ignored.
            if (mActivity == null || mActivity.get() == null) {
                return;
            }
            switch (errorCode) {
            case ERROR_BAD_URL:
                Log.d(TAG, "Malformed URL - " + description);
                break;

            case ERROR_CONNECT:
                Log.d(TAG, "Failed to connect to the server - " + description);
                // Only connection failures show a dialog. Its button finishes the activity through
                // FinishOnClickListener, while other codes are only logged.
                DialogUtil.createConfirmDialog(mActivity.get(), new FinishOnClickListener(this), "WebApp访问异常", description).show();
                break;

            case ERROR_REDIRECT_LOOP:
                Log.d(TAG, "Too many redirects - " + description);
                break;

            case ERROR_TIMEOUT:
                Log.d(TAG, "Connection timed out - " + description);
                break;
            case ERROR_HOST_LOOKUP:
                Log.d(TAG, "Server or proxy hostname lookup failed - " + description);
                break;

            default:
                Log.d(TAG, "Unhandled errorCode - " + errorCode + ", " + description);
                break;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }
    }

    // ================================================================================
    public static class AlixOnCancelListener implements DialogInterface.OnCancelListener {
        private Activity mcontext;

        public AlixOnCancelListener(Activity context) {
            mcontext = context;
        }

        /**
         * Treats cancelling a dialog as a back press on the given activity. For WebPayActivity,
         * this marks the payment stopped and closes the paying dialog.
         */
        public void onCancel(DialogInterface dialog) {
            mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        }
    }

    /**
     * Empty override, so calls to setTitle(String) leave the title set in onCreate unchanged.
     */
    @Override
    public void setTitle(String pageTitle) {
    }
}
