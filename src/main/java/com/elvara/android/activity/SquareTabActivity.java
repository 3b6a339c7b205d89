/*
 * Runs the square tab, which shows up to six local HTML pages in a swipeable gallery of WebViews,
 * with a rotating advert pager of AdMessage rows above them. onCreate picks the HTML source in
 * initPlazaData, builds one WebView per page and wires them into the gallery in initView, then
 * loads the adverts through initSquareAdView and loadAdvertData. Each advert rebuild, whether from
 * onResume, a service message, a finished picture download, a click or an expired advert, goes
 * through mRefreshHandler to refreshSquareView. That method empties the pager and reloads it, and
 * the fields mCurrentPosition, mRefreshBeforeListSize and mRefreshFromOnResume carry the old page
 * across the rebuild. A delayed runnable on mSquareAdvertHandler auto-scrolls the pager, and the
 * pager's scroll-finish listener restarts it, so only one timer is pending at a time.
 */
package com.elvara.android.activity;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elvara.android.Config;
import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.components.FlingGallery;
import com.elvara.android.components.KKWebViewCallback;
import com.elvara.android.components.SquareAdvertPager;
import com.elvara.android.data.AdMessage;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.android.helper.WebHelper;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.DataUtils;
import com.elvara.android.utils.SU;
import com.elvara.common.helper.ReleaseManager;
import com.elvara.common.log.Log;
import com.elvara.common.utils.AndroidUtil;
import com.elvara.im.conn.ServerAddress;
import com.elvara.im.protocol.model.SystemPushReturn;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SquareTabActivity extends BaseActivity {

    private final static String TAG = "SquareTabActivity";

    /**
     * Request code for SettingsActivity; onActivityResult treats a RESULT_OK reply with data under
     * this code as a logout request.
     */
    final public static int LOGOUT = 405;

    private SquareAdvertPager mAdvertPager;

    private final static int REFRESH_THE_SQUARE_ADVERT_VIEW = 1001;

    private final static int RELOAD_THE_SQUARE_ADVERT_VIEW = 1002;

    /**
     * Direction of auto-scroll. It turns true on reaching the last page and false on reaching the
     * first, so the timer moves the pager back and forth instead of wrapping.
     */
    private boolean mScrollToLeft = false;

    private SquareAdvertPager.OnScrollListener mOnScrollListener;

    /**
     * Holds only the pending auto-scroll runnable, so cancelSquareAdvertTimer can drop every
     * callback on it without touching other work.
     */
    private Handler mSquareAdvertHandler;

    /**
     * After loadAdvertData drops the adverts that cannot be shown, index i in this list matches
     * pager child i and indicator i.
     */
    private ArrayList<AdMessage> mAdMsgList;

    private ContentResolver mResolver;

    /**
     * One dot per advert page. The disabled state marks the current page and every other dot is
     * left enabled.
     */
    private ImageView[] mIndicatorViews;

    private LinearLayout mIndicatorLayoutContainer;

    private RelativeLayout mSquareContainerLayout;

    private LinearLayout.LayoutParams mImageParams;

    /**
     * Advert whose awaysecs sets the auto-scroll delay and whose timeout is checked before each
     * scheduling.
     */
    private AdMessage mCurrentSquareAdMessage;

    /**
     * Last page the pager settled on. refreshSquareView leaves it untouched so loadAdvertData can
     * return to it.
     */
    private int mCurrentPosition;

    /**
     * List size taken just before a refresh clears the list. loadAdvertData compares it with the
     * new size to choose the page to show.
     */
    private int mRefreshBeforeListSize;

    /**
     * Set right after onResume posts the refresh message. The handler runs later on the main
     * thread, so the flag is already true when loadAdvertData reads it, and loadAdvertData clears
     * it after every load.
     */
    private boolean mRefreshFromOnResume = false;

    private Context mContext;

    private String mLang;
    /**
     * One WebView per HTML page, where index i loads p0(i+1).html. The gallery adapter returns
     * these instances directly.
     */
    private WebView[] mWebview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.square_layout);

        // The language is passed to every page, either in the URL query or through initEnv once
        // the page has loaded.
        mLang = Common.getLanguage(getApplicationContext());

        mResolver = getContentResolver();
        mContext = SquareTabActivity.this;
        initPlazaData();
        initSquareAdView();
    }

    @Override
    protected boolean isShowAdNeeded() {
        return false;
    }

    /**
     * Rebuilds are requested by message rather than called inline, so click listeners and
     * callbacks never tear down the pager while they are still running inside it. Each message
     * causes a full rebuild.
     */
    private final Handler mRefreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_THE_SQUARE_ADVERT_VIEW: {
                    refreshSquareView();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Prefers pages saved under Global.PLAZA_PATH and falls back to the bundled assets;
     * Config.USE_NATIVE_PLAZA forces the assets. When neither source has pages, no WebViews are
     * built. A service message can call this again, which replaces the WebView array.
     */
    private void initPlazaData() {
        int pageSize = getAppDataPathHtmlPageSize();
        if (Config.USE_NATIVE_PLAZA) {
            pageSize = 0;
        }

        if (pageSize > 0) {
            initHtmlSquare(pageSize, true);
        } else {
            Log.v(TAG, "AppDataPathHtmlPageSize为0，现在开始加载AppAssetPathHtmlPage");
            pageSize = getAssetSquareHtmlPageSize();
            if (pageSize > 0) {
                initHtmlSquare(pageSize, false);
            } else {
                Log.e(TAG, "AppDataPath和Asset都找不到html !!!!!!!");
            }
        }
    }

    /**
     * The flag only chooses the URL prefix in initWebView. Every WebView must exist before
     * initView, because the adapter reads them from mWebview.
     */
    private void initHtmlSquare(int pageSize, boolean isAppDataPathHtml) {
        mWebview = new WebView[pageSize];
        for (int i = 0; i < pageSize; i++) {
            initWebView(i, isAppDataPathHtml);
        }

        initView(pageSize);
    }

    /**
     * Finds the pager views, reads the adverts to show from the content resolver, builds the pages
     * and only then attaches the scroll listener.
     */
    private void initSquareAdView() {
        mAdvertPager = (SquareAdvertPager) findViewById(R.id.square_advert_container);
        mSquareAdvertHandler = new Handler();
        mImageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels and space the indicator dots apart.
        mImageParams.setMargins(8, 0, 8, 0);
        mSquareContainerLayout = (RelativeLayout) findViewById(R.id.square_advert_container_top);
        mIndicatorLayoutContainer = (LinearLayout) findViewById(R.id.square_viewGroup);

        mAdMsgList = AdMessage.getShowSquarebarMsg(mResolver);
        Log.d(TAG, "mAdMsgList size is: " + mAdMsgList.size());

        mOnScrollListener = new SquareAdvertPager.OnScrollListener() {
            @Override
            public void onViewScrollFinished(int currentPage) {
                // Page indexes outside the pager's current children are ignored.
                if (currentPage < 0 || currentPage > mAdvertPager.getChildCount() - 1) {
                    return;
                }
                // set icon selection
                if (mCurrentPosition >= 0 && mCurrentPosition < mAdMsgList.size()) {
                    mIndicatorViews[mCurrentPosition].setEnabled(true);
                }
                mIndicatorViews[currentPage].setEnabled(false);
                mCurrentPosition = currentPage;
                mCurrentSquareAdMessage = mAdMsgList.get(currentPage);
                // With three pages, settling on page 2 turns the direction to left and settling on
                // page 0 turns it back to right. A single page never changes the direction.
                if (mCurrentPosition > 0 && mCurrentPosition == mAdvertPager.getChildCount() - 1) {
                    mScrollToLeft = true;
                }
                if (mCurrentPosition == 0 && mAdvertPager.getChildCount() > 1) {
                    mScrollToLeft = false;
                }

                // Restarting the timer gives each newly shown page its full awaysecs before the
                // next automatic scroll.
                cancelSquareAdvertTimer();
                startSquareAdvertTimer();
            }

            @Override
            public void onScroll(int scrollX) {

            }
        };

        loadAdvertData();

        mAdvertPager.addOnScrollListener(mOnScrollListener);
    }

    /**
     * Inflates one advert view per message and keeps only those processSquareMessage accepts, then
     * adds one dot per kept page. It then picks the page to show from the pre-refresh state. With
     * no usable adverts it switches to the static fallback.
     */
    private void loadAdvertData() {
        if (mAdMsgList.size() > 0) {
            mSquareContainerLayout.setVisibility(View.VISIBLE);
            // Sized before invalid adverts are removed, so the array can be longer than the child
            // count; only the first getChildCount() slots are filled.
            mIndicatorViews = new ImageView[mAdMsgList.size()];
            for (int i = 0; i < mAdMsgList.size(); i++) {
                AdMessage adMessage = mAdMsgList.get(i);
                RelativeLayout squareView = (RelativeLayout) getLayoutInflater().inflate(
                        R.layout.push_bar_square, null);
                Log.d(TAG, "init admessage is: " + adMessage.msgId);
                boolean needShow = processSquareMessage(squareView, adMessage, adMessage.data);
                if (needShow) {
                    mAdvertPager.addView(squareView);
                } else {
                    Log.d(TAG, "square advert some admessage data is invalid !!!" + adMessage.msgId);
                    // The index steps back after a removal so the element that moves into slot i
                    // is still checked, which keeps the list aligned with the pager children.
                    mAdMsgList.remove(i--);
                }
            }
            for (int i = 0; i < mAdvertPager.getChildCount(); i++) {
                ImageView imageView = new ImageView(mContext);
                imageView.setLayoutParams(mImageParams);
                imageView.setBackgroundResource(R.drawable.page_indicator_bg);
                mIndicatorViews[i] = imageView;
                mIndicatorLayoutContainer.addView(mIndicatorViews[i]);
                if (i == 0) {
                    // The first page is current until the scroll listener reports another one, so
                    // the timer has an advert to schedule with.
                    mCurrentSquareAdMessage = mAdMsgList.get(0);
                }
            }

            if (mAdvertPager.getChildCount() > 0) {
                // A single page needs no indicator dots.
                if (mAdvertPager.getChildCount() <= 1) {
                    mIndicatorLayoutContainer.setVisibility(View.GONE);
                } else {
                    mIndicatorLayoutContainer.setVisibility(View.VISIBLE);
                }
                // recover no use data state
                if (mAdvertPager.getVisibility() == View.GONE) {
                    cancleNoDataEmergencyStatus();
                }
                Log.d(TAG, "in load data the mCurrentPosition is: " + mCurrentPosition);
                // if list size before refersh big than new list size
                if (mRefreshBeforeListSize > mAdMsgList.size()) {
                    if (mCurrentPosition > mAdMsgList.size()) {
                        mCurrentPosition = mAdMsgList.size();
                    }
                    if (mCurrentPosition > 0) {
                        if (mCurrentPosition == mAdMsgList.size() || mScrollToLeft) {
                            mIndicatorViews[mCurrentPosition - 1].setEnabled(false);
                            mAdvertPager.snapToPage(mCurrentPosition - 1);
                            if (mCurrentPosition == 0) {
                                mScrollToLeft = false;
                            }
                        } else {
                            mIndicatorViews[mCurrentPosition].setEnabled(false);
                            mAdvertPager.snapToPage(mCurrentPosition);
                            if (mCurrentPosition == mAdMsgList.size() - 1) {
                                mScrollToLeft = true;
                            }
                        }
                    } else {
                        mIndicatorViews[0].setEnabled(false);
                        mAdvertPager.snapToPage(0);
                        mScrollToLeft = false;
                    }
                    // refersh list size same and refresh come from on resume
                } else if (mRefreshBeforeListSize == mAdMsgList.size() && mRefreshFromOnResume
                        && mCurrentPosition < mAdMsgList.size()) {
                    mIndicatorViews[mCurrentPosition].setEnabled(false);
                    mAdvertPager.setCurrentPage(mCurrentPosition, true);
                } else {
                    Log.i(TAG, "the current position is: " + mCurrentPosition);
                    mIndicatorViews[0].setEnabled(false);
                    mAdvertPager.setCurrentPage(0, true);
                    mScrollToLeft = false;
                }
                mRefreshFromOnResume = false;
                cancelSquareAdvertTimer();
                startSquareAdvertTimer();
            } else {
                noSquareDataEmergencyUsage();
            }
        } else {
            noSquareDataEmergencyUsage();
        }
    }

    /**
     * Replaces the hidden pager with a static background, and tapping the container opens
     * PassThroughActivity.
     */
    private void noSquareDataEmergencyUsage() {
        Log.w(TAG, "the mAdvertPager view size is 0,need hide view ,if not will be make app crash !!!");
        mSquareContainerLayout.setBackgroundResource(R.drawable.squarebar_pass_bg);
        mAdvertPager.setVisibility(View.GONE);
        mSquareContainerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SquareTabActivity.this, PassThroughActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * Undoes noSquareDataEmergencyUsage: shows the pager again, restores the gray background and
     * removes the container's click handler.
     */
    private void cancleNoDataEmergencyStatus() {
        mAdvertPager.setVisibility(View.VISIBLE);
        mSquareContainerLayout.setBackgroundColor(getResources().getColor(R.color.square_gray));
        mSquareContainerLayout.setOnClickListener(null);
    }

    /**
     * The timer is cancelled first so a pending scroll cannot run against a pager that is being
     * emptied. loadAdvertData starts a new timer when there is an advert to show.
     */
    private void refreshSquareView() {
        cancelSquareAdvertTimer();
        Log.d(TAG, "refresh square advert view before the current position is: "
                + mCurrentPosition);
        if (mAdMsgList != null && mAdvertPager != null) {
            // reset view and clear
            mRefreshBeforeListSize = mAdMsgList.size();
            mIndicatorViews = null;
            mIndicatorLayoutContainer.removeAllViews();
            mAdvertPager.removeAllViews();
            mAdvertPager.clearChildrenCache();
            mAdMsgList.clear();
            mAdMsgList = AdMessage.getShowSquarebarMsg(mResolver);
            loadAdvertData();
        }
    }

    /**
     * File.list() returns null when the directory is missing or unreadable, and getHtmlCount turns
     * that into 0.
     */
    private int getAppDataPathHtmlPageSize() {
        Log.i(TAG, "Global.PLAZA_PATH: " + Global.PLAZA_PATH);
        File file = new File(Global.PLAZA_PATH);
        String[] plazaFiles = file.list();
        int pageSize = getHtmlCount(plazaFiles);
        Log.i(TAG, "appDataPath html pageSize: " + pageSize);
        return pageSize;
    }

    /**
     * Returns 0 when the asset listing throws. Otherwise getHtmlCount's result, which is never
     * negative, replaces the initial -1.
     */
    private int getAssetSquareHtmlPageSize() {
        int pageSize = -1;
        try {
            String[] plazaFiles = getResources().getAssets().list("plaza");
            pageSize = getHtmlCount(plazaFiles);
        } catch (IOException e) {
            Log.e(TAG, "获取asset广场html页数时出错", e);
            return 0;
        }
        Log.i(TAG, "assetPath html pageSize: " + pageSize);
        return pageSize;
    }

    /**
     * Counts only the exact names p01.html to p06.html, so the result is 0 to 6; for example
     * [p01.html, p02.html, a.css, p07.html] gives 2. Only the count is used, and initWebView loads
     * p01 upward, so pages must be numbered without gaps.
     */
    private int getHtmlCount(String[] plazaFiles) {
        int pageSize = 0;
        if (plazaFiles == null) {
            return pageSize;
        }
        for (String string : plazaFiles) {
            if (string.contains(".html")) {
                if (string.equals("p01.html")) {
                    pageSize++;
                } else if (string.equals("p02.html")) {
                    pageSize++;
                } else if (string.equals("p03.html")) {
                    pageSize++;
                } else if (string.equals("p04.html")) {
                    pageSize++;
                } else if (string.equals("p05.html")) {
                    pageSize++;
                } else if (string.equals("p06.html")) {
                    pageSize++;
                }
            }
        }
        return pageSize;
    }

    /**
     * Each WebView is cleared and destroyed, the advert list is emptied and any pending
     * auto-scroll is dropped.
     */
    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy");
        super.onDestroy();

        if (mWebview != null) {
            for (WebView webView : mWebview) {
                webView.clearCache(true);
                webView.destroy();
            }
        }

        mRefreshHandler.removeMessages(REFRESH_THE_SQUARE_ADVERT_VIEW);
        mAdMsgList.clear();
        mAdMsgList = null;
        cancelSquareAdvertTimer();
        mScrollToLeft = false;
    }

    /**
     * Posting the refresh rereads the adverts on every return to the tab. startBindService comes
     * from BaseActivity.
     */
    @Override
    protected void onResume() {
        Log.v(TAG, "onResume");

        super.onResume();
        startBindService();

        if (mRefreshHandler != null && mAdvertPager != null) {
            mRefreshHandler.sendEmptyMessage(REFRESH_THE_SQUARE_ADVERT_VIEW);
            mRefreshFromOnResume = true;
        }
    }

    /**
     * Auto-scroll stops while the tab is hidden; the refresh posted in onResume starts it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        cancelSquareAdvertTimer();
    }

    private void initWebView(int i, boolean isAppDataPathHtml) {
        mWebview[i] = new WebView(getApplicationContext());
        mWebview[i].setBackgroundColor(getResources().getColor(R.color.square_gray));

        WebHelper.setDefaultWebviewSettings(mWebview[i]);

        String jsBridgeName = "plaza" + (i+1);
        mWebview[i].addJavascriptInterface(new KKWebViewCallback(SquareTabActivity.this), jsBridgeName);
        mWebview[i].setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebview[i].setWebViewClient(new KKWebViewClient(i, mLang, mScreenWidth));
        String prefix = isAppDataPathHtml ? "file://" + Global.PLAZA_PATH : "file:///android_asset/plaza";
        String url = prefix + "/p0" + (i+1) + ".html";

        // A null server address becomes an empty appServer value.
        String domain = ServerAddress.CURRENT_HTTP_ADDRESS == null ? "" : ServerAddress.CURRENT_HTTP_ADDRESS;
        if (AndroidUtil.getCurrentSdkVersion() < 11) {
            url += "?os=a&osVersion=" + AndroidUtil.getCurrentSdkVersion() + "&clientVersion=" + ReleaseManager.stringVersion2Long("4.8.2") + "&lang=" + mLang + "&appServer=" + domain
                    + "&currentPageName=" + jsBridgeName + "&screenWidth=" + mScreenWidth;
        }
        if (Log.isVerboseEnabled()) {
            Log.v(TAG, "To load webview url - " + url);
        }
        mWebview[i].loadUrl(url);
    }

    /**
     * The base class handles the message first. Code 1267 rebuilds the HTML pages and code 1296
     * queues an advert refresh.
     */
    @Override
    protected void handleServiceMessage(int msgArg1, Object msg) {
        if (Log.isVerboseEnabled()) {
            Log.v(TAG, "Received service message - code:" + msgArg1 + ",obj=" + msg);
        }

        super.handleServiceMessage(msgArg1, msg);
        switch (msgArg1) {
            case 1267: {
                WebView[] oldWebviews = mWebview;
                initPlazaData();
                if (oldWebviews != null && oldWebviews != mWebview) {
                    for (WebView webView : oldWebviews) {
                        webView.clearCache(true);
                        webView.destroy();
                    }
                }
                break;
            }

            case 1296:
                mRefreshHandler.sendEmptyMessage(REFRESH_THE_SQUARE_ADVERT_VIEW);
                break;
            default:
                break;
        }
    }

    /**
     * The labels only give the ArrayAdapter pageSize items; getView ignores them and convertView
     * and returns the prebuilt WebView at that position.
     */
    private void initView(int pageSize) {
        final String[] mLabelArray = new String[pageSize];
        for (int i = 0; i < pageSize; i++) {
            mLabelArray[i] = "WebView" + i;
        }

        final ImageView[] squares = new ImageView[pageSize];
        if (pageSize > 1) {
            // Six slots, matching the largest count getHtmlCount can return, so ids[i] is always
            // in range.
            int[] ids = new int[] { R.id.first_square, R.id.second_square, R.id.third_square, R.id.four_square, R.id.five_square, R.id.six_square };
            for (int i = 0; i < pageSize; i++) {
                squares[i] = (ImageView) findViewById(ids[i]);
                squares[i].setVisibility(View.VISIBLE);
                if (i == 0) {
                    squares[i].setBackgroundResource(R.drawable.spin_tag_on);
                } else {
                    squares[i].setBackgroundResource(R.drawable.spin_tag);
                }
            }
        }

        final FlingGallery squareContainer = (FlingGallery) findViewById(R.id.square_top_layout);
        // Swiping is enabled only when there is more than one page, and the gallery does not wrap
        // around.
        if (pageSize > 1) {
            squareContainer.setIsAllowScoll(true);
        } else {
            squareContainer.setIsAllowScoll(false);
        }
        squareContainer.setIsGalleryCircular(false);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mLabelArray) {
            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {
                return mWebview[pos];
            }
        };
        squareContainer.setAdapter(adapter);
        // Dot updates are wired only when the dots were shown.
        if (pageSize > 1) {
            squareContainer.setOnAnimChangeListener(new MyKKGalleryCallBack(squareContainer, squares));
        }
    }

    @Override
    protected String getActionName() {
        return "apps";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Settings returning RESULT_OK with data means logout: the tab closes, the service is
        // told, and the login screen opens.
        if (requestCode == LOGOUT && resultCode == RESULT_OK && data != null) {
            finish();
            sendMessage2Service(1191, 0, null);
            Common.logoutToLogin(this);
        }
    }

    /**
     * Menu item ids, also used as the switch cases in onOptionsItemSelected.
     */
    final private int OPTIONS_MENU_SETTING = 0;
    final private int OPTIONS_MENU_EXIT_APPLICATION = 1;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, OPTIONS_MENU_SETTING, 0, R.string.menu_settings).setIcon(R.drawable.setting_icon);
        menu.add(Menu.NONE, OPTIONS_MENU_EXIT_APPLICATION, 0, R.string.menu_exit_application).setIcon(R.drawable.exit_application);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case OPTIONS_MENU_SETTING:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivityForResult(intent, LOGOUT);
                break;
            case OPTIONS_MENU_EXIT_APPLICATION:
                this.finish();
            default:
                break;
        }
        return true;
    }

    /**
     * Back closes this activity directly instead of using the default back handling; other keys go
     * to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }

        return ret;
    }

    /**
     * After each gallery fling animation, highlights the dot of the page the gallery settled on.
     */
    private static class MyKKGalleryCallBack implements FlingGallery.KKGalleryCallBack {
        private FlingGallery squareContainer;
        private ImageView[] squares;

        public MyKKGalleryCallBack(FlingGallery squareContainer, ImageView[] squares) {
            this.squareContainer = squareContainer;
            this.squares = squares;
        }

        @Override
        public void onAnimStart() {
        }

        @Override
        public void onAnimFinish() {
            setCurrentSquare(squareContainer.getCurrentPostition(), squares);

        }

        /**
         * Exactly one dot is turned on, the one at currentPosition; all others are reset.
         */
        private void setCurrentSquare(int currentPosition, ImageView[] squares) {
            for (int i = 0; i < squares.length; i++) {
                if (i == currentPosition) {
                    squares[i].setBackgroundResource(R.drawable.spin_tag_on);
                } else {
                    squares[i].setBackgroundResource(R.drawable.spin_tag);
                }
            }
        }
    }

    /**
     * Keeps file: links inside the WebView and sends any other link to the system. It also passes
     * the environment to the page through initEnv on SDK 11 and later.
     */
    private static class KKWebViewClient extends WebViewClient {
        private int mPage;
        private String mLang;
        private int mWidth;

        public KKWebViewClient(int page, String lang, int width) {
            mPage = page;
            mLang = lang;
            mWidth = width;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null) {
                return false;
            }
            Uri uri = Uri.parse(url.trim());
            // Returning false lets the WebView load local pages itself.
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                return false;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // The WebView was created with the application context, and starting an activity from
            // a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "No activity to open url - " + url);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (AndroidUtil.getCurrentSdkVersion() >= 11) {
                // Argument order passed to initEnv: 'a', language, server address, bridge name
                // plaza(page+1), width, '0', SDK level, then the long form of the client version
                // string.
                String initEnvFunc = "javascript:initEnv('a', '" + mLang + "', '"+ ServerAddress.CURRENT_HTTP_ADDRESS +"', '"
                        + "plaza" + (mPage+1) + "', '" + mWidth +"', '" + "0', '" + AndroidUtil.getCurrentSdkVersion() + "', '" + ReleaseManager.stringVersion2Long("4.8.2") + "')";
                Log.v(TAG, "To call webview js: " + initEnvFunc);
                view.loadUrl(initEnvFunc);
            }
        }
    }

    /**
     * Returns true only when the advert has a picture ready to show. Built-in ids map to drawables
     * and other ids are read from the local picture cache. A missing cached file starts a download
     * and returns false at once, so the advert is skipped until the download succeeds and queues a
     * refresh. Click handling prefers weblink, then popWindow, then adOnClick.
     */
    private boolean processSquareMessage(View squareview, final AdMessage adMessage,
            final String adData) {
        if (squareview == null) {
            return false;
        }
        String fileId = "";
        String picUrl = "";
        // A parse failure leaves both strings empty, so the advert is hidden and rejected below.
        try {
            JSONObject jsonObject = new JSONObject(adData);
            fileId = jsonObject.optString(AdMessage.DATA_BACKPIC);
            picUrl = jsonObject.optString(AdMessage.DATA_BACKPIC_URL);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final View squareView = squareview;
        squareView.setVisibility(View.VISIBLE);
        ImageView advertBgView = (ImageView) squareView.findViewById(R.id.imageview_tab_top_tip);

        if (!SU.isEmpty(fileId)) {
            Log.v(TAG, " fileId -----  " + fileId);
            Log.v(TAG, " ppicUrl ----- " + picUrl);
            if (fileId.equalsIgnoreCase("adInlinePic2")) {
                advertBgView.setImageResource(R.drawable.squarebar_charm_bg);
            } else if (fileId.equalsIgnoreCase("adInlinePic1")) {
                advertBgView.setImageResource(R.drawable.squarebar_pass_bg);
            } else {
                Bitmap bitmap = BitmapFactory.decodeFile(UserPhotoManager.getTypePhotoPathfile(
                        fileId, 4, false));
                if (bitmap != null) {
                    squareView.setVisibility(View.VISIBLE);
                    advertBgView.setImageBitmap(bitmap);
                } else {
                    Log.d(TAG, "show image error drawable is null");
                    UserPhotoManager.downloadAdPic(picUrl, fileId,
                            new UserPhotoManager.DownloadCallback() {
                                @Override
                                public void onSucceed(String fileId) {
                                    mRefreshHandler.sendEmptyMessage(REFRESH_THE_SQUARE_ADVERT_VIEW);
                                }

                                @Override
                                public void onFailed(String fileId) {
                                }
                            });
                    squareView.setVisibility(View.GONE);
                    return false;
                }
            }
        } else {
            Log.v(TAG, "show image error - fileid is null");
            squareView.setVisibility(View.GONE);
        }

        if (!SU.isEmpty(adMessage.weblink)) {
            String url = adMessage.weblink;
            jumpToWeb(squareView, url, adMessage, true);
        } else if (!SU.isEmpty(adMessage.popWindow)) {
            openPopWindow(squareView, adMessage);
        } else {
            squareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adOnClick(adMessage);
                }
            });
        }
        return squareView.getVisibility() == View.GONE ? false : true;
    }

    /**
     * On click it opens the link. An advert whose clear is not 1 is first marked invalid, hidden,
     * followed by a rebuild, and reported as dismissed.
     */
    private void jumpToWeb(View view, final String url, final AdMessage adMessage,
            final boolean isTop) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SU.isEmpty(url)) {
                    Log.w(TAG, "Empty url");
                    return;
                }
                Uri uri = Uri.parse(url.trim());
                if (uri == null) {
                    Log.w(TAG, "Invalid url - " + url);
                    return;
                }
                if (adMessage.clear != 1) {
                    AdMessage.setAllAdMsgInvalid(adMessage, mResolver);
                    view.setVisibility(View.GONE);
                    mRefreshHandler.sendEmptyMessage(REFRESH_THE_SQUARE_ADVERT_VIEW);
                    if (mCurrentSquareAdMessage != null) {
                        sendSystemPushReturn(adMessage, SystemPushReturn.OPT_MSG_DIMISSON);
                    }
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }

    /**
     * On click it opens PosterActivityDialog, but only when the popWindow JSON has both a title
     * and a txt. An advert whose clear is not 1 is then marked invalid, rebuilt and reported as
     * dismissed, even when the JSON did not parse.
     */
    private void openPopWindow(final View view, final AdMessage adMessage) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String popWindow = adMessage.popWindow;
                try {
                    JSONObject popWindowJson = new JSONObject(popWindow);
                    String title = popWindowJson.optString("title");
                    String content = popWindowJson.optString("txt");
                    if (!SU.isEmpty(content) && !SU.isEmpty(title)) {
                        if (adMessage.clear != 1) {
                            AdMessage.setAllAdMsgInvalid(adMessage, mResolver);
                        }
                        Intent intent = new Intent();
                        intent.setClass(mContext, PosterActivityDialog.class);
                        intent.putExtra("PopWindowTitle", title);
                        intent.putExtra("PopWindowContent", content);
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "parse popwindow json error",e);
                }
                if (adMessage.clear != 1) {
                    AdMessage.setAllAdMsgInvalid(adMessage, mResolver);
                    view.setVisibility(View.VISIBLE);
                    mRefreshHandler.sendEmptyMessage(REFRESH_THE_SQUARE_ADVERT_VIEW);
                    if (mCurrentSquareAdMessage != null) {
                        sendSystemPushReturn(adMessage, SystemPushReturn.OPT_MSG_DIMISSON);
                    }
                }
            }
        });
    }

    /**
     * An expired current advert queues a rebuild instead of a scroll. Otherwise the next step runs
     * after awaysecs seconds, for example 5 gives 5000 ms. With one page the runnable only re-arms
     * itself, so the timeout is still checked. With more pages it scrolls, and the scroll-finish
     * listener starts the next timer.
     */
    private void startSquareAdvertTimer() {
        if (mCurrentSquareAdMessage != null) {
            if (mSquareAdvertHandler == null) {
                mSquareAdvertHandler = new Handler();
            }
            Log.d(TAG, "start timer admessage id is: " + mCurrentSquareAdMessage.msgId);
            // A lone page is pinned at position 0 each time the timer starts.
            if (mAdvertPager != null && mAdvertPager.getChildCount() == 1) {
                mAdvertPager.setCurrentPage(0, false);
            }
            if (DataUtils.isTimeout(Global.getServerTimestampe(), mCurrentSquareAdMessage.timeout,
                    Global.getLocalTimestampe())) {
                Log.d(TAG, "the current admessage is timeout !!! ");
                mRefreshHandler.sendEmptyMessage(REFRESH_THE_SQUARE_ADVERT_VIEW);
            } else {
                mSquareAdvertHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (mAdvertPager != null && mAdvertPager.getChildCount() == 1) {
                            cancelSquareAdvertTimer();
                            startSquareAdvertTimer();
                        } else if (mAdvertPager != null && mAdvertPager.getChildCount()>1) {
                            Log.v(TAG, "the auto scroll to left state is: " + mScrollToLeft);
                            if (!mScrollToLeft) {
                                mAdvertPager.scrollRight();
                            } else {
                                mAdvertPager.scrollLeft();
                            }
                        }
                    }
                }, mCurrentSquareAdMessage.awaysecs * 1000);
            }
        } else {
            Log.d(TAG, "current admessage is null !!!");
        }
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending runnable on this handler, so at most
     * the newly posted one remains.
     */
    public void cancelSquareAdvertTimer() {
        if (mSquareAdvertHandler != null) {
            mSquareAdvertHandler.removeCallbacksAndMessages(null);
        }
    }
}
