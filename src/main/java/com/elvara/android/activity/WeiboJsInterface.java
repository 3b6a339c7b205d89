package com.elvara.android.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import com.elvara.android.Global;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.components.JavascriptCallback;
import com.elvara.android.data.Profile;
import com.elvara.android.utils.SU;
import com.elvara.common.logging.Logger;

/**
 * The Weibo sign-in page hands its HTML back here once it has loaded (as "HTMLOUT"). A short page
 * that says it succeeded carries the Weibo uid in its value="..." attribute: the uid is kept in
 * the user's profile and the screen closes with RESULT_OK. A page that says it failed closes the
 * screen with a note. The answer is read as the main version's KKWebViewCallback reads it.
 */
class WeiboJsInterface implements JavascriptCallback {

    private final LoginWeiboActivity activity;

    WeiboJsInterface(LoginWeiboActivity activity) {
        this.activity = activity;
    }

    @Override
    @JavascriptInterface
    public void showHTML(String html) {
        if (html == null || html.length() >= 150) {
            return;
        }
        if (html.contains("成功")) {
            try {
                int start = html.indexOf("value=") + 7;
                String weiboUid = html.substring(start, html.indexOf('"', start));
                ContentValues values = new ContentValues();
                values.put("weibo_uid", Long.valueOf(weiboUid));
                Profile.updateProfile(activity.getContentResolver(), values, Global.getCommonUid());
                CookieManager.getInstance().removeSessionCookie();
                KKPreferenceManager.setShareWeiboStatus(true);
                SU.showOwnToast(activity, R.string.weibo_bangding_ok);
                activity.setResult(Activity.RESULT_OK);
            } catch (RuntimeException e) {
                Logger.warn("LoginWeiboActivity", "weibo uid not understood", e);
                SU.showOwnToast(activity, R.string.bind_fail_try_again);
            }
            activity.finish();
        } else if (html.contains("失败")) {
            SU.showOwnToast(activity, R.string.bind_fail_try_again);
            activity.finish();
        }
    }

    /** Not a Weibo answer: nothing to do. */
    @Override
    @JavascriptInterface
    public void showHtmlForBindRenren(String renrenInfo) {
    }
}
