/*
 * Shows another user's profile screen and runs the actions on it: following, blacklisting, adding,
 * deleting, reporting, chatting and sending gifts. initIntentData gets the profile from the
 * launching intent or the local store. It then renders it through initUserBigAvatar,
 * initAvatarSignature, initTitleButton and initView. When the service connection callback runs, it
 * sends get-info and get-photo requests, and handleServiceMessage routes each reply code to code
 * that stores the fresh profile and redraws avatars, latest updates and gifts. Download threads
 * post their results to the main thread through MyHandler, while the iq-id fields and flags such
 * as isFirstCreate, mLoadedInfo and isOptSetBlack carry state from a request to its reply.
 */
package com.elvara.android.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.elvara.android.Config;
import com.elvara.android.Constants;
import com.elvara.android.Global;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.components.EmotionParser;
import com.elvara.android.components.LatentDynamicRow;
import com.elvara.android.components.PhotoLoader;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.ChatMsg;
import com.elvara.android.data.Gift;
import com.elvara.android.data.PassThroughInfo;
import com.elvara.android.data.Profile;
import com.elvara.android.data.Relation;
import com.elvara.android.data.UpdateInfo;
import com.elvara.android.data.UpdatesDetailInfo;
import com.elvara.android.helper.AvatarCache;
import com.elvara.android.helper.CustomizedAlertDialog;
import com.elvara.android.helper.CustomizedContextMenuDialog;
import com.elvara.android.helper.IqIdSynchronizer;
import com.elvara.android.helper.RequestBuilder;
import com.elvara.android.helper.ResponseParser;
import com.elvara.android.helper.StatManager;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.android.helper.WebHelper;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.location.GeoPoint;
import com.elvara.common.log.Log;
import com.elvara.im.conn.ServerAddress;
import com.elvara.im.protocol.breq.AddFriendAttentionRequest;
import com.elvara.im.protocol.breq.DelFriendAttentionRequest;
import com.elvara.im.protocol.req.BusinessRequestCommand;
import com.elvara.im.protocol.req.ReportRequestCommand;
import com.elvara.im.protocol.req.RequestCommand;
import com.elvara.im.protocol.req.SetBlackListRequestCommand;
import com.elvara.im.utils.ScheduledAction;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LatentDynamicRow.LatentCallback so the rows built in initLatestDynamic can call back
 * into refreshView and jumpDetailInfo; both deleteItem callbacks are empty, so rows cannot remove
 * updates from this screen.
 */
public class UserProfileActivity extends BaseActivity implements LatentDynamicRow.LatentCallback {

    private static final String TAG = "UserProfileActivity";

    /**
     * Posted by fetchGiftPhoto after a gift download, with the gift slot index in arg1 and the
     * fileId in obj.
     */
    private static final int UPDATE_GIFT = 999;

    /**
     * Delayed 1500 ms retry of reading the main avatar file; obj holds the file path.
     */
    private static final int FRESH_AVATAR_VIEW_AGAIN = 102;

    public static final int REFRESH_AVATAR_VIEW = 1;

    /**
     * Posted after a photo download, with the target ImageView in obj and fileId and isBig in the
     * data bundle; handled by updateAvatarUI.
     */
    public static final int REFRESH_USER_AVATAR_VIEW = 4;

    /**
     * Posted when the main avatar download fails; arg1 carries the profile sex and obj the
     * ImageView.
     */
    private static final int SET_DEFAULT_BIG_AVATAR = 98;

    /**
     * MyHandler reruns initLatestDynamic when it receives this code.
     */
    private static final int MSG_GET_DYNAMIC_TIME_OUT = 3;

    /**
     * Intent extra key read in initView when friendType is 0 and no profile is held.
     */
    public static final String PROFILE_STR = "profile_str";

    public static final String FROM_STR = "from";

    private String mAction = null;

    /**
     * Set only by the set-black menu item and reset to false after each blacklist reply;
     * handleSetBlackListSuccessd reads it to tell a block from an unblock, and the follow reply
     * uses it as the black flag to store.
     */
    private boolean isOptSetBlack = false;// 操作黑名单

    /**
     * True until the first onPause and again after onNewIntent. It decides whether
     * onServiceConnectedCallback refetches everything or only what is still missing, and whether
     * initNickNameAndFreshTitle shows the error title.
     */
    private boolean isFirstCreate = true;

    private LinearLayout mLayout;

    LayoutInflater layoutInflater;

    private Intent mIntent;

    private PopupWindow popup;

    private View dynamicItemView;

    private CustomizedAlertDialog mDefineAlertDialog;

    private ViewFlipper mViewFlipper;

    private int mpopWindowWidth;

    private GridView mGridView;

    private View item_View;

    /**
     * Set when the user asks to add a blacklisted user; the unblock reply then sends the invite in
     * handleSetBlackListSuccessd and clears the flag.
     */
    private boolean mIsBlackAddFriend = false;

    /**
     * From the QueryFriend extra; picks FindFriend instead of LBS as the friendship type for
     * invitations.
     */
    private boolean mIsFromQueryFriend = false;

    private ContentResolver mContentResolver;

    private Button mExitButton;

    private Button mShowallBut;

    private Profile mFriendProfile;

    /**
     * Greeting typed in the add-friend dialog, kept so the invite can still be sent after an
     * unblock round trip.
     */
    private String mAddFriendContent;

    /**
     * Parallel arrays of string and drawable resources for the more-menu, filled by
     * initMoreGrideView; an entry's drawable id also serves as its click key.
     */
    private int[] mmenuNameArray;

    private int[] mimageResourceArray;

    private ImageView mainAvatarView;

    private CustomizedContextMenuDialog mContextMenuDialog;

    /**
     * The viewed user's uid; a missing extra gives 0, which makes initIntentData close the screen.
     */
    private int mUid;

    /**
     * Local friend record. It is built from the intent profile for the fetchprofile action, and
     * otherwise reloaded from the store in initView and onResume.
     */
    private ChatFriend mChatFriend;

    /**
     * Row count at which the see-more button appears; the render loop uses its own literal 3 as
     * the row limit.
     */
    private final int DYNAMIC_SHOW_COUNT = 3;

    /**
     * Image-bearing subset of mUpdatesInfos made by UpdatesDetailInfo.filterUpdatesInfo;
     * jumpDetailInfo hands it to the detail viewer.
     */
    private ArrayList<UpdatesDetailInfo> updatesInfos = null;

    /**
     * Latest updates from the get-info reply; at most three of them are drawn.
     */
    private ArrayList<UpdateInfo> mUpdatesInfos;

    /**
     * Every photo from the last get-photo reply, including the main avatar, in reply order; both
     * avatar click listeners look up positions in it.
     */
    private final ArrayList<UpdatesDetailInfo> mPhotoUpdatesInfo = new ArrayList<UpdatesDetailInfo>();

    private final PhotoLoader mPhotoLoader = new PhotoLoader();

    /**
     * From the fetch_lbs_distance extra; when true, initView does not show the stored distance and
     * leaves the row to refreshLbsInfo.
     */
    private boolean mFetchLbsDistance;

    /**
     * Set by refreshLbsInfo on a positive distance, so that a later initView does not hide the row
     * it filled.
     */
    private boolean mFetchLbsDistanceSuccess;

    /**
     * Iq ids of the last request of each kind. handleServiceMessage only checks that they are
     * above zero, so a reply is accepted once any such request has been sent from this instance.
     */
    private int mAddAttentionIqId = 0;

    private int mDelAttentionIqId = 0;

    private int mGetInfoIqId = 0;

    private int mGetPhotoIqId = 0;

    private TextView mBtnSeeMoreLatest;

    private LinearLayout mUserLatestContext;

    private EmotionParser mEmotionParser;

    private LinearLayout mDynamicLoadingLayout;

    /**
     * fromRequestMsg extra; the value view_friendAsk, matched ignoring case, puts the screen into
     * friend-request mode once.
     */
    private String mOptFromName = "";

    /**
     * Set when the gift screen is opened; the next service connection consumes it to refetch info
     * items 4 and 5.
     */
    private boolean mFetchGift = false;

    /**
     * Set when a photo or info reply arrives under either of its codes, so later service
     * connections skip that request.
     */
    private boolean mLoadedPhoto = false;

    private boolean mLoadedInfo = false;

    /**
     * View holder for one popup menu row; getMenuAdapter fills a new one on every call.
     */
    static class GridRow {
        TextView opt_name;

        ImageView opt_image;

        TextView division_text;
    }

    /**
     * Inflates the layout and resolves the intent, which already renders the profile from local
     * data. The update and gift spinners stay visible until the get-info reply reaches
     * initLatestDynamic and initUserGift.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile);
        RelativeLayout topLayout = (RelativeLayout) findViewById(R.id.user_profile_top_layout);
        topLayout.setBackgroundDrawable(Common.setModeREPEAT(this, R.drawable.all_bg_repeat_icon, 1));
        mContentResolver = getContentResolver();
        mIntent = getIntent();
        // Runs before the two loading layouts are looked up; the render path it starts touches
        // neither of them.
        initIntentData(mIntent);
        mEmotionParser = new EmotionParser(getApplicationContext());
        mDynamicLoadingLayout = (LinearLayout) findViewById(R.id.dynamic_loading_layout);
        mDynamicLoadingLayout.setVisibility(View.VISIBLE);
        mBtnSeeMoreLatest = (TextView) findViewById(R.id.button_see_more_latest);
        mBtnSeeMoreLatest.setVisibility(View.GONE);
        mGiftLoadingLayout = (LinearLayout) findViewById(R.id.gift_loading_layout);
        mGiftLoadingLayout.setVisibility(View.VISIBLE);
        if (!Config.isRecorderNewNeeded()) {
            ((ProgressBar) findViewById(R.id.pb_dynamic)).setIndeterminateDrawable(getResources()
                    .getDrawable(R.drawable.progressbar));
            ((ProgressBar) findViewById(R.id.pb_gift)).setIndeterminateDrawable(getResources()
                    .getDrawable(R.drawable.progressbar));
        }
    }

    /**
     * Empties both update lists held for the latest-updates section.
     */
    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy");
        super.onDestroy();
        if (mUpdatesInfos != null) {
            mUpdatesInfos.clear();
        }
        if (updatesInfos != null) {
            updatesInfos.clear();
        }
    }

    /**
     * Fills the four small photo slots from a get-photo reply. Each entry goes into
     * mPhotoUpdatesInfo before the skip test, so the viewer also gets the main avatar. Each slot
     * shown first gets a rounded default for the profile sex, then the cached small file if it
     * decodes. Otherwise a background download posts REFRESH_USER_AVATAR_VIEW with the slot's
     * ImageView. A null or empty list leaves both the slots and mPhotoUpdatesInfo unchanged.
     */
    private void initFourSmallAvatarView(ArrayList<UpdatesDetailInfo> photoUpdatesList) {
        int[] arrayImageViewId = {R.id.picture_1, R.id.picture_2, R.id.picture_3, R.id.picture_4};
        int i = 0;
        Bitmap bitmap = null;
        if (photoUpdatesList != null && photoUpdatesList.size() > 0) {
            mPhotoUpdatesInfo.clear();
            int counter = 0;
            for (final UpdatesDetailInfo photoUpdates : photoUpdatesList) {
                Log.i(TAG, "小头像fileId:" + photoUpdates.fileId);
                mPhotoUpdatesInfo.add(photoUpdates);
                // Skips an entry while counter is 0 and its fileId is the main avatar, or once
                // counter reaches 4. The skip comes before counter++, so for a reply [main, b, c]
                // counter stays 0 for main and b lands in picture_1.
                if (counter == 0 && !SU.isEmpty(mainAvatarFileId)
                        && mainAvatarFileId.equals(photoUpdates.fileId) || counter == 4) {
                    continue;
                }
                final ImageView imageView = (ImageView) findViewById(arrayImageViewId[i]);
                imageView.setOnClickListener(smallAvatarClickListener);
                // The tag holds the fileId so that smallAvatarClickListener can find its index in
                // mPhotoUpdatesInfo.
                imageView.setTag(photoUpdates.fileId);
                imageView.setImageBitmap(Common.toRoundCorner(AvatarCache.getDefault(mFriendProfile.sex), 10));
                i++;
                final String smallFilePath = UserPhotoManager.getAvatarPathfile(photoUpdates.fileId);
                File file = new File(smallFilePath);
                if (file.exists() && file.length() > 0) {
                    bitmap = BitmapFactory.decodeFile(smallFilePath);
                    bitmap = Common.toRoundCorner(bitmap, 10);
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        Log.e(TAG, "小概率事件：好友小图文件存在，drawable却不存在");
                    }
                } else {
                    Log.i(TAG, "正在下载好友小图..");
                    // Downloads off the main thread and posts the result back, because the
                    // ImageView may only be changed on the main thread. Nothing is posted on
                    // failure, so the slot keeps the default image.
                    new Thread() {
                        @Override
                        public void run() {
                            boolean isOK = UserPhotoManager.download(photoUpdates.fileId, 1);
                            if (isOK) {
                                Message msg = mHandler.obtainMessage(REFRESH_USER_AVATAR_VIEW, imageView);
                                Bundle bundle = new Bundle();
                                bundle.putString("fileId", photoUpdates.fileId);
                                bundle.putBoolean("isBig", false);
                                msg.setData(bundle);
                                msg.sendToTarget();
                            }
                        }
                    }.start();
                }
                counter++;
            }
        } else {
            Log.i(TAG, "该好友没有四个小头像");
        }
    }

    /**
     * Opens the photo viewer at the tapped slot's photo; a slot without a drawable is ignored. The
     * position is the index of the tag's fileId in mPhotoUpdatesInfo: for [main, b, c] and tag c
     * it is 2, and an unknown tag falls back to 0.
     */
    private View.OnClickListener smallAvatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageView avatarImg = (ImageView) v;
            Drawable dr = avatarImg.getDrawable();
            if (dr != null) {
                Intent intent = new Intent(UserProfileActivity.this, UpdatesDetailActivity.class);
                intent.putExtra("fromDynamic", false);
                intent.putExtra("imgInfo", mPhotoUpdatesInfo);
                int counter = 0;
                int pos = 0;
                for (UpdatesDetailInfo updatesInfo : mPhotoUpdatesInfo) {
                    String fileId = (String) v.getTag();
                    if (updatesInfo.fileId.equals(fileId)) {
                        pos = counter;
                        break;
                    }
                    counter++;
                }
                intent.putExtra("position", pos);
                startActivity(intent);
            }
        }
    };

    /**
     * First id of the profile's comma-separated avatarFileId, set by initUserBigAvatar; empty
     * until then.
     */
    private String mainAvatarFileId = "";

    /**
     * Shared click handler for the profile buttons, chosen by view id. The listener is attached in
     * initView, initNickNameAndFreshTitle, initFromFriendRequestMode and the attention redraws.
     */
    View.OnClickListener commonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.button_agree:
                agreeFriendRequest();
                break;
            case R.id.usercp_layout:
                WebHelper.startWebAppWithPath(UserProfileActivity.this, 113, true,
                        getString(R.string.charm_ranking), "/ranking.do");
                break;
            case R.id.user_name_contianer_layout: {
                Intent intent = new Intent(UserProfileActivity.this, SetRemarkNameActivity.class);
                intent.putExtra("userId", mUid);
                startActivity(intent);
                break;
            }
            case R.id.button_add_frind:
                addFriendMethod();
                break;
            case R.id.button_ignore_friend_this_time:
                // Stores the ignore, then initFriendListView sees the ignore button still visible
                // and calls BackOptIgnoreLetter to restore the normal buttons.
                ChatFriend.ignoreFriendAsk(mContentResolver, getApplicationContext(), mChatFriend.uid);
                initFriendListView();
                break;
            case R.id.button_go_chat:
                goChatMethod();
                break;
            case R.id.button_send_gift:
                sendGifgMethod();
                break;
            case R.id.button_add_attention:
                sendAddAttentionRequest(mChatFriend.uid);
                break;
            case R.id.button_cancel_attention:
                sendDelAttentionRequest(mChatFriend.uid);
                break;
            case R.id.opt_friend_more_top_layout:
                initMoreOptMethod();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Shows the main avatar from the first id in avatarFileId; for example "a1,a2" gives a1. The
     * view is cleared first so that a profile loaded by onNewIntent does not keep the last image.
     * A cached big file is used when it decodes. Otherwise the small file serves as a placeholder
     * while the big file is read again after 1500 ms or downloaded in the background. With no
     * avatar id, the default for the profile's sex is shown.
     */
    private void initUserBigAvatar() {
        mainAvatarView = (ImageView) findViewById(R.id.friend_main_avatar);
        mainAvatarView.setImageBitmap(null);
        mainAvatarView.setOnClickListener(null);
        if (!SU.isEmpty(mFriendProfile.avatarFileId)) {
            String[] tmpAvatarFids = mFriendProfile.avatarFileId.split(",");
            mainAvatarFileId = tmpAvatarFids[0];
            mainAvatarView.setTag(mainAvatarFileId);
            final String filePath = UserPhotoManager.getSpaceBigPhotoPathfile(mainAvatarFileId);
            File file = new File(filePath);
            mainAvatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView avatarImg = (ImageView) v;
                    Drawable dr = avatarImg.getDrawable();
                    if (dr != null) {
                        Intent intent = new Intent(UserProfileActivity.this, UpdatesDetailActivity.class);
                        intent.putExtra("fromDynamic", false);
                        intent.putExtra("imgInfo", mPhotoUpdatesInfo);
                        int counter = 0;
                        // Unlike the small slots, an id not found in mPhotoUpdatesInfo leaves pos
                        // at -1 and the viewer is not opened; this is the case before the
                        // get-photo reply has arrived.
                        int pos = -1;
                        for (UpdatesDetailInfo updatesInfo : mPhotoUpdatesInfo) {
                            String fileId = (String) v.getTag();
                            if (updatesInfo.fileId.equals(fileId)) {
                                pos = counter;
                                break;
                            }
                            counter++;
                        }
                        intent.putExtra("position", pos);
                        if (pos != -1) {
                            startActivity(intent);
                        }
                    }
                }
            });
            if (file.exists() && file.length() > 0) {
                Bitmap bitmap = Common.readBitmap(file);
                if (bitmap != null) {
                    mainAvatarView.setImageBitmap(bitmap);
                } else {
                    Log.e(TAG, "小概率事件: 好友主头像大图文件存在，drawable却为null，可能SDCARD正忙，1.5秒后重试，先尝试设置好友主头像小图");
                    String smallAvatarFilePath = UserPhotoManager.getAvatarPathfile(this.mainAvatarFileId);
                    Bitmap smallBitmap = Common.readBitmap(smallAvatarFilePath);
                    if (smallBitmap != null) {
                        mainAvatarView.setImageBitmap(smallBitmap);
                    } else {
                        setDefaultBigAvatar(mainAvatarView, mFriendProfile.sex);
                    }
                    // Retries only the big file; MyHandler sets it on mainAvatarView if it decodes
                    // then, and otherwise only logs.
                    Message msg = mHandler.obtainMessage(FRESH_AVATAR_VIEW_AGAIN, filePath);
                    mHandler.sendMessageDelayed(msg, 1500);
                }
            } else {
                Log.i(TAG, "好友主头像fileId存在，文件不存在，下载ing...暂先尝试设置好友主头像小图");
                String smallAvatarFilePath = UserPhotoManager.getAvatarPathfile(this.mainAvatarFileId);
                Bitmap smallBitmap = Common.readBitmap(smallAvatarFilePath);
                if (smallBitmap != null) {
                    mainAvatarView.setImageBitmap(smallBitmap);
                }
                // When Config.isRecorderNewNeeded is false, the app's progressbar drawable is
                // swapped in, the same switch as in onCreate.
                if (!Config.isRecorderNewNeeded()) {
                    ((ProgressBar) findViewById(R.id.progressbar_big_avatar)).setIndeterminateDrawable(getResources()
                            .getDrawable(R.drawable.progressbar));
                }
                findViewById(R.id.progressbar_big_avatar).setVisibility(View.VISIBLE);
                new Thread() {
                    @Override
                    public void run() {
                        // The second argument is 2 here, against 1 for small slots and 0 for
                        // gifts. The download result decides between refreshing the image and
                        // falling back to the sex default.
                        boolean isOK = UserPhotoManager.download(mainAvatarFileId, 2);
                        if (isOK) {
                            Log.i(TAG, "下载主头像成功,开始更新..");
                            Message msg = mHandler.obtainMessage(REFRESH_USER_AVATAR_VIEW, mainAvatarView);
                            Bundle bundle = new Bundle();
                            bundle.putString("fileId", mainAvatarFileId);
                            bundle.putBoolean("isBig", true);
                            msg.setData(bundle);
                            msg.sendToTarget();
                        } else {
                            Log.i(TAG, "下载大头像失败");
                            final Message msgLocal = mHandler.obtainMessage(SET_DEFAULT_BIG_AVATAR,
                                    mFriendProfile.sex, 0, mainAvatarView);
                            msgLocal.sendToTarget();
                        }
                    }
                }.start();
            }
        } else {
            setDefaultBigAvatar(mainAvatarView, mFriendProfile.sex);
            Log.d(TAG, "可能是获取字段失败，也可能是超老用户，该好友没有设置主头像.UID:" + this.mUid);
        }
    }

    /**
     * Sets the default as the background rather than the image, so it shows only while no bitmap
     * is set. Sex 2 picks the female default and any other value the male one. The big-avatar
     * spinner is hidden here as well.
     */
    private void setDefaultBigAvatar(ImageView bigImageView, int sex) {
        Log.i(TAG, "设置默认的大头像..");
        if (sex == 2) {
            bigImageView.setBackgroundResource(R.drawable.female_defulte_big_avatar);
        } else {
            bigImageView.setBackgroundResource(R.drawable.male_default_big_avatar);
        }
        findViewById(R.id.progressbar_big_avatar).setVisibility(View.GONE);
    }

    /**
     * The signature strip is shown only for a non-empty profile desc and hidden otherwise.
     */
    private void initAvatarSignature() {
        TextView avatar_signature = (TextView) findViewById(R.id.show_avatar_middle_sinature);
        if (!TextUtils.isEmpty(mFriendProfile.desc)) {
            findViewById(R.id.big_avatar_middle_sinature).setVisibility(View.VISIBLE);
            avatar_signature.setText(mFriendProfile.desc);
        } else {
            findViewById(R.id.big_avatar_middle_sinature).setVisibility(View.GONE);
        }
    }

    /**
     * 设置下载完成的头像
     * 
     * @param msg
     */
    private synchronized void updateAvatarUI(Message msg) {
        // Runs on the main thread from MyHandler. isBig in the bundle picks the big photo path and
        // hides the big-avatar spinner; otherwise the small avatar path is decoded and rounded
        // with radius argument 10. A big file that exists but does not decode is retried once more
        // after 1500 ms through FRESH_AVATAR_VIEW_AGAIN. A missing or empty file is only logged.
        ImageView imageView = (ImageView) msg.obj;
        String fileId = msg.getData().getString("fileId");
        boolean isBig = msg.getData().getBoolean("isBig");
        String avatarFilePath;
        if (isBig) {
            findViewById(R.id.progressbar_big_avatar).setVisibility(View.GONE);
            avatarFilePath = UserPhotoManager.getSpaceBigPhotoPathfile(fileId);
        } else {
            avatarFilePath = UserPhotoManager.getAvatarPathfile(fileId);
        }
        File file = new File(avatarFilePath);
        if (file.exists() && file.length() > 0) {
            if (isBig) {
                Bitmap bitmap = Common.readBitmap(avatarFilePath);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    Log.e(TAG, "小概率事件：设置下载完成的图出错，drawable为null，1.5秒后重试");
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(FRESH_AVATAR_VIEW_AGAIN, avatarFilePath), 1500);
                }
            } else {
                Bitmap bitmap = BitmapFactory.decodeFile(avatarFilePath);
                bitmap = Common.toRoundCorner(bitmap, 10);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    Log.e(TAG, "小概率事件：设置下载完成的图出错，bitmap为null");
                }
            }
        } else {
            Log.e(TAG, "下载成功的文件不存在或者长度为0");
        }
    }

    /**
     * Reloads the stored friend record if there is one, and otherwise keeps the current
     * mChatFriend, such as one built from an intent profile. It then redraws the attention buttons
     * and the title, which can change while another screen is on top.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        Global.setLastUserActiveTime(System.currentTimeMillis());
        startBindService();
        if (ChatFriend.containsUid(mContentResolver, mUid) > 0) {
            mChatFriend = ChatFriend.getChatFriendByUid(mContentResolver, mUid);
        }
        initOrRefreshAttOptView();
        initNickNameAndFreshTitle();
        super.onResume();
    }

    /**
     * Clearing isFirstCreate makes later service connections fetch only the data whose reply has
     * not arrived yet.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        isFirstCreate = false;
        super.onPause();
    }

    /**
     * Reads the launch extras and resolves the profile. For the fetchprofile action, the profile
     * comes from the intent, or is an empty Profile if absent; a ChatFriend with friendType 1 is
     * built around it and mUid is taken from it. Otherwise the profile is read from the store by
     * uid. A null profile, the signed-in user's own uid or uid 0 finish the screen, and the own
     * uid opens MainTabActivity instead.
     */
    private void initIntentData(Intent intent) {
        mAction = intent.getAction();
        mIsFromQueryFriend = intent.getBooleanExtra("QueryFriend", false);
        mUid = intent.getIntExtra("uid", 0);
        mFetchLbsDistance = intent.getBooleanExtra("fetch_lbs_distance", false);
        // This reads the intent parameter, so when called from onNewIntent, fromRequestMsg
        // comes from the new intent.
        mOptFromName = intent.getStringExtra("fromRequestMsg");
        isFromWebCallBack = intent.getBooleanExtra("fromWebCallBack", false);
        Log.i(TAG, "Intent Data - UID:" + mUid + ", fromRequestMsg:" + mOptFromName + ", fromWebCallBack:"
                + isFromWebCallBack + ", mIsFromQueryFriend:" + mIsFromQueryFriend);
        if ("android.elvara.action.fetchprofile".equals(mAction)) {
            Profile profile = (Profile) intent.getSerializableExtra("profile");
            if (profile == null) {
                mFriendProfile = new Profile();
            } else {
                mFriendProfile = profile;
            }
            mChatFriend = new ChatFriend();
            mChatFriend.profile = mFriendProfile;
            mChatFriend.friendType = 1;
            mChatFriend.initByProfile();
            mUid = mFriendProfile.uid;
        } else {
            mFriendProfile = Profile.getProfileByUid(mContentResolver, mUid);
        }
        if (mFriendProfile == null) {
            SU.showOwnToast(this, R.string.exception_tips);
            finish();
        } else {
            // finish() only schedules the close, so for the own uid or uid 0 the render calls
            // below still run on this profile.
            if (mUid == Global.getCommonUid()) {
                Intent myIntent = new Intent();
                myIntent.setClass(this, MainTabActivity.class);
                MainTabActivity._mCurrentTab = 4;
                startActivity(myIntent);
                finish();
            } else if (mUid == 0) {
                SU.showOwnToast(this, R.string.data_error_alert);
                finish();
            }
            Log.v(TAG, "Friend Profile: " + mFriendProfile.toString());
            initUserBigAvatar();
            initAvatarSignature();
            initTitleButton();
            initView();
        }
    }

    /**
     * When MainTabActivity.mMainStart is false, back closes this screen and brings MainTabActivity
     * up with CLEAR_TOP; the key event still goes to super afterwards.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && !MainTabActivity.mMainStart) {
            finish();
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), MainTabActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reruns the whole intent resolution for the new intent, and sets isFirstCreate so that the
     * next service connection requests info and photos again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.isFirstCreate = true;
        initIntentData(intent);
    }

    /**
     * On a first create, or after onNewIntent, requests info items 1, 2, 4, 5 and 7 and the first
     * photo page. After a pause, only the parts whose reply has not arrived are requested again.
     * If the info is loaded but the gift screen was opened, the narrower list 4 and 5 is sent with
     * notice false and mFetchGift is cleared.
     */
    @Override
    protected void onServiceConnectedCallback() {
        super.onServiceConnectedCallback();
        ArrayList<Integer> infoList = new ArrayList<Integer>();
        if (isFirstCreate) {
            infoList.add(1);
            infoList.add(2);
            infoList.add(4);
            infoList.add(5);
            infoList.add(7);
            sendGetInfoRequest(infoList, true);
            sendGetPhotoRequest(mUid);
        } else {
            if (!this.mLoadedPhoto) {
                sendGetPhotoRequest(mUid);
            }
            if (!this.mLoadedInfo) {
                infoList.add(1);
                infoList.add(2);
                infoList.add(4);
                infoList.add(5);
                infoList.add(7);
                sendGetInfoRequest(infoList, true);
            } else if (this.mFetchGift) {
                this.mFetchGift = false;
                infoList.add(4);
                infoList.add(5);
                sendGetInfoRequest(infoList, false);
            }
        }
    }

    /**
     * Dispatches service replies by action code, and a null mChatFriend closes the screen before
     * any code is handled. Most command replies first call
     * isCommandResponseDelayedAndMakeDefaultStatus, and only a false result dismisses the progress
     * dialog and applies the result. The add-attention and delete-attention codes also need their
     * iq id to be set.
     */
    @Override
    protected void handleServiceMessage(int actionType, Object content) {
        super.handleServiceMessage(actionType, content);
        if (mChatFriend == null) {
            this.finish();
            Log.d(TAG, "ChatFriend is null,possible is ChatFriend deleted");
        } else {
            switch (actionType) {
            // Sets friendType to 0 locally and redraws the title, which can make the remark row
            // clickable.
            case 702:
                mChatFriend.friendType = 0;
                initNickNameAndFreshTitle();
                break;
            case 1238:
                if (mAddAttentionIqId > 0 && !isCommandResponseDelayedAndMakeDefaultStatus()) {
                    dismissDialog(mProgressDialog);
                    SU.showOwnToast(UserProfileActivity.this, R.string.add_attention_limited);
                }
                break;
            case 1239:
                // Switches to the cancel button, stores the follow and flags
                // AttentionFriendActivity for a list refresh.
                if (mAddAttentionIqId > 0 && !isCommandResponseDelayedAndMakeDefaultStatus()) {
                    dismissDialog(mProgressDialog);
                    findViewById(R.id.button_cancel_attention).setVisibility(View.VISIBLE);
                    findViewById(R.id.button_add_attention).setVisibility(View.GONE);
                    findViewById(R.id.button_cancel_attention).setOnClickListener(commonOnClickListener);
                    mChatFriend.attention = ChatFriend.ATTENTION_STATUS;
                    ChatFriend.followFriends(getContentResolver(), getApplicationContext(), mChatFriend);
                    // When a blacklisted user is followed, the record is written back with
                    // isOptSetBlack as the black flag. The follow therefore clears the block
                    // unless a set-black operation is in progress, and the in-memory isBlack is
                    // set to match.
                    if (ChatFriend.isBlackFriend(getContentResolver(), mUid)) {
                        ChatFriend.setBlackFriend(getContentResolver(), mChatFriend, getApplicationContext(),
                                isOptSetBlack, false);
                        if (this.isOptSetBlack) {
                            mChatFriend.isBlack = ChatFriend.SETBLACKSTATUS;
                        } else {
                            mChatFriend.isBlack = ChatFriend.UNBLACKSTATUS;
                        }
                    }
                    AttentionFriendActivity.mRefreshAttentionList = true;
                    initNickNameAndFreshTitle();
                }
                break;
            case 1242:
                handleSetBlackListSuccessd();
                break;
            case 1244:
                if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
                    dismissDialog(mProgressDialog);
                }
                break;
            case 1248:
                // Both info codes mark the info as loaded so that a later service connection skips
                // the request. The second code renders empty updates and gifts, which hides those
                // sections and their spinners.
                if (mGetInfoIqId > 0) {
                    mLoadedInfo = true;
                    String respInfo = (String) content;
                    processGetInfoRespContent(respInfo);
                }
                break;
            case 1249:
                if (mGetInfoIqId > 0) {
                    mLoadedInfo = true;
                    refreshDynInfo(null);
                    refreshGiftList(null);
                }
                break;
            case 1252:
                if (mDelAttentionIqId > 0 && !isCommandResponseDelayedAndMakeDefaultStatus()) {
                    dismissDialog(mProgressDialog);
                    AttentionFriendActivity.mRefreshAttentionList = true;
                    refreshCancleAttentionView(true);
                }
                break;
            case 1253:
                // Removes the friendship from the store, turns the record into friendType 1, flags
                // the friend list for refresh and redraws through initView.
                if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
                    ContentResolver cr = this.getContentResolver();
                    ChatFriend.deleteFriendShip(cr, mUid);
                    mChatFriend.friendType = 1;
                    FriendListActivity.mRefreshFriendList = true;
                    initView();
                    dismissDialog(mProgressDialog);
                }
                break;
            case 1254:
                if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
                    dismissDialog(mProgressDialog);
                }
                break;
            case 1259:
                if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
                    dismissDialog(mProgressDialog);
                    showDefineToast(UserProfileActivity.this, R.string.inform_alert_info);
                }
                break;
            case 1260:
                if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
                    dismissDialog(mProgressDialog);
                }
                break;
            case 1265:
                if (mAddAttentionIqId > 0 && !isCommandResponseDelayedAndMakeDefaultStatus()) {
                    SU.showOwnToast(UserProfileActivity.this, R.string.add_attention_error);
                    dismissDialog(mProgressDialog);
                }
                break;
            case 1279:
                // The reply is parsed with the friend's possible name and fills the four small
                // slots; a null parse leaves them untouched.
                if (mGetPhotoIqId > 0) {
                    mLoadedPhoto = true;
                    String respStr = (String) content;
                    ArrayList<UpdatesDetailInfo> updatesDetailInfos = ResponseParser.parseGetPhoto2Resp(respStr,
                            mUid, mChatFriend.getPossibleName());
                    Log.d(TAG, "updatesDetailInfos:" + updatesDetailInfos);
                    if (updatesDetailInfos != null) {
                        initFourSmallAvatarView(updatesDetailInfos);
                        Log.i(TAG, "取第一页图返回数量" + updatesDetailInfos.size());
                    } else {
                        Log.i(TAG, "取第一页图返回数量  null");
                    }
                }
                break;
            case 1280:
                if (mGetPhotoIqId > 0) {
                    mLoadedPhoto = true;
                }
                break;
            case 1305:
                if (mAddAttentionIqId > 0 && !isCommandResponseDelayedAndMakeDefaultStatus()) {
                    dismissDialog(mProgressDialog);
                    SU.showOwnToast(UserProfileActivity.this, R.string.add_attention_refused);
                }
                break;
            default:
                break;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Puts the screen into the not-followed state: local status, the add button with its listener,
     * a store update through cancelFriendsFollow with needShowToast passed on, and a title redraw
     * that can disable the remark row.
     */
    private void refreshCancleAttentionView(boolean needShowToast) {
        mChatFriend.attention = ChatFriend.UNATTENTION_STATUS;
        findViewById(R.id.button_add_attention).setVisibility(View.VISIBLE);
        findViewById(R.id.button_cancel_attention).setVisibility(View.GONE);
        findViewById(R.id.button_add_attention).setOnClickListener(commonOnClickListener);
        ChatFriend.cancelFriendsFollow(getContentResolver(), getApplicationContext(), mChatFriend.uid, needShowToast);
        initNickNameAndFreshTitle();
    }

    /**
     * Applies a blacklist reply. For an unblock it clears the local black flag, and when the
     * unblock came from addFriendMethod (mIsBlackAddFriend) it then sends the pending invite with
     * mAddFriendContent. For a block it marks the user as black with friendType 1, and if the user
     * was followed or a friend beforehand it also cancels the follow without a toast. Both paths
     * refresh the friend lists, clear isOptSetBlack and dismiss the more-menu popup.
     */
    private void handleSetBlackListSuccessd() {
        if (!isCommandResponseDelayedAndMakeDefaultStatus()) {
            dismissDialog(mProgressDialog);
            if (!isOptSetBlack) {
                mChatFriend.isBlack = ChatFriend.UNBLACKSTATUS;
                if (mIsBlackAddFriend) {
                    ChatFriend.setBlackFriend(getContentResolver(), mChatFriend, getApplicationContext(), false, false);
                    if (mIsFromQueryFriend) {
                        ChatFriend.inviteAndAddFriend(this, mFriendProfile, Relation.FriendShipType.FindFriend,
                                mAddFriendContent);
                    } else {
                        ChatFriend.inviteAndAddFriend(this, mFriendProfile, Relation.FriendShipType.LBS,
                                mAddFriendContent);
                    }
                    mIsBlackAddFriend = false;
                } else {
                    ChatFriend.setBlackFriend(getContentResolver(), mChatFriend, getApplicationContext(), false, true);
                }
            } else {
                // attention and friendType are read before setBlackFriend and the friendType
                // change, so the check below sees the state from before the block.
                int isAttention = mChatFriend.attention;
                int friendType = mChatFriend.friendType;
                ChatFriend.setBlackFriend(getContentResolver(), mChatFriend, getApplicationContext(), true, true);
                mChatFriend.friendType = 1;
                mChatFriend.isBlack = ChatFriend.SETBLACKSTATUS;
                if (isAttention == ChatFriend.ATTENTION_STATUS || friendType == 0) {
                    isAttention = ChatFriend.UNATTENTION_STATUS;
                    refreshCancleAttentionView(false);
                }
            }
            setAllFriendsListLocalRefresh();
            isOptSetBlack = false;
            if (popup != null) {
                if (popup.isShowing()) {
                    popup.dismiss();
                }
            }
        }
    }

    /**
     * Requests the first photo page. The iq id is published in IqIdSynchronizer.LASTEST_GET_PHOTO
     * as well as kept in mGetPhotoIqId.
     */
    private void sendGetPhotoRequest(int uid) {
        RequestCommand requestCommand = RequestBuilder.buildGetPhoto2ReqCmd(uid, 1);
        IqIdSynchronizer.LASTEST_GET_PHOTO = requestCommand.mIqId;
        mGetPhotoIqId = requestCommand.mIqId;
        sendMessage2Service(1110, 3, requestCommand);
    }

    /**
     * Builds a get-info request for mUid with the stored current geo point, gives it a fresh iq id
     * and publishes that id in IqIdSynchronizer.LASTEST_GET_INFO before sending.
     */
    private void sendGetInfoRequest(ArrayList<Integer> infoList, boolean notice) {
        GeoPoint geoPoint = KKPreferenceManager.getAroundCurrentGeo();
        RequestCommand requestCommand = RequestBuilder.buildGetInfoByUidReq(mUid, infoList, geoPoint, notice);
        requestCommand.mIqId = Global.getNextIqId();
        IqIdSynchronizer.LASTEST_GET_INFO = requestCommand.mIqId;
        Log.d(TAG, "lastIqid:" + IqIdSynchronizer.LASTEST_GET_INFO);
        mGetInfoIqId = requestCommand.mIqId;
        sendMessage2Service(1110, 3, requestCommand);
    }

    /**
     * Makes a parsed get-info profile the current one. The cached avatar for the uid is dropped,
     * and the stored remark name is kept. When the user has a stored friend row, its columns are
     * rewritten from the profile. The screen is then redrawn with initUserBigAvatar,
     * initAvatarSignature and initView.
     */
    private void refreshUserProfile(Profile profile) {
        AvatarCache.remove(profile.uid);
        // The stored remark is read again: one set on SetRemarkNameActivity since this screen
        // loaded the profile is newer than the copy in mFriendProfile.
        Profile stored = Profile.getProfileByUid(mContentResolver, profile.uid);
        profile.remarkName = stored != null ? stored.remarkName : mFriendProfile.remarkName;
        mFriendProfile = profile;
        mChatFriend.profile = mFriendProfile;
        mChatFriend.initByProfile();
        if (ChatFriend.containsUid(mContentResolver, mChatFriend.uid) > 0) {
            ContentValues cv = new ContentValues();
            // For uid 3615 in an English environment the profile is switched before its values are
            // copied. initByProfile runs again below, so displayName follows the switched profile.
            if (mChatFriend.uid == 3615 && Common.isEnglishEnvironment(this)) {
                mFriendProfile.switchEnglishEnviroment();
            }
            mFriendProfile.toContentValues(cv);
            // The reply's distance is not stored while a pass-through is active and the friend has
            // a non-empty lbs_info.
            if (!PassThroughInfo.isPassThroughing() || SU.isEmpty(mChatFriend.lbs_info)) {
                cv.put(ChatFriend.LOCATION_FRIEND_DISTANCE, profile.distance);
            }
            // A locTime of 0, which is what a missing loc_time yields, keeps the stored location
            // time.
            if (profile.locTime > 0) {
                cv.put(ChatFriend.LOCATION_TIME, profile.locTime);
            }
            mChatFriend.initByProfile();
            if (!SU.isEmpty(mChatFriend.displayName)) {
                cv.put(ChatFriend.DISPLAY_NAME, mChatFriend.displayName);
            }
            mChatFriend.updateChatFriend(mContentResolver, cv);
        }
        initUserBigAvatar();
        initAvatarSignature();
        initView();
    }

    /**
     * Shows the distance row only for a positive distance, with the update time appended in
     * brackets when there is one: distance text D and time text T give "D (T)", and an empty T
     * gives just "D". A zero or negative distance hides the row and leaves
     * mFetchLbsDistanceSuccess unchanged.
     */
    private void refreshLbsInfo(Profile profile) {
        String info_time = "";
        if (profile != null) {
            info_time = SU.calcLocalLbsUpdateTime(this, profile.locTime);
        }
        if (profile.distance > 0) {
            mFetchLbsDistanceSuccess = true;
            String friend_distance = SU.getReadableLocationDistance(this, profile.distance);
            String friend_info = "";
            if (SU.isEmpty(info_time)) {
                friend_info = friend_distance;
            } else {
                friend_info = friend_distance + " (" + info_time + ")";
            }
            ((LinearLayout) findViewById(R.id.show_friend_distance_layout)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.friend_distance_value_tx)).setText(friend_info);
        } else {
            ((LinearLayout) findViewById(R.id.show_friend_distance_layout)).setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the held updates with the new list, treating null as empty, then redraws the
     * section; an empty result hides it.
     */
    private void refreshDynInfo(ArrayList<UpdateInfo> dynInfoList) {
        if (this.mUpdatesInfos == null) {
            this.mUpdatesInfos = new ArrayList<UpdateInfo>();
        }
        this.mUpdatesInfos.clear();
        if (dynInfoList != null) {
            this.mUpdatesInfos.addAll(dynInfoList);
        }
        initLatestDynamic();
    }

    /**
     * Builds a fresh map from slot index to fileId. initUserGift fills it with the gifts that have
     * no local image, and fetchGiftPhoto then downloads those.
     */
    private void refreshGiftList(ArrayList<Gift> giftInfoList) {
        Log.d(TAG, giftInfoList == null ? "" : giftInfoList.toString());
        ConcurrentHashMap<Integer, String> fileIds = new ConcurrentHashMap<Integer, String>();
        initUserGift(giftInfoList, fileIds);
        fetchGiftPhoto(fileIds);
    }

    /**
     * Parses a get-info reply. The profile is rebuilt only when both basic_info and ex_info are
     * present. Updates and gifts are refreshed independently, with missing arrays counted as
     * empty. loc_time arrives in seconds and is multiplied by 1000, so 120 becomes 120000 ms. An
     * empty reply changes nothing, and the loading spinners stay up.
     */
    private void processGetInfoRespContent(String resp) {
        final boolean isEmptyLjson = SU.isEmpty(resp);
        try {
            if (!isEmptyLjson) {
                JSONObject respObj = new JSONObject(resp);
                JSONObject basicInfoObj = respObj.optJSONObject("basic_info");
                JSONObject extInfoObj = respObj.optJSONObject("ex_info");
                JSONArray dynInfoArray = respObj.optJSONArray("dyn_info");
                JSONArray giftInfoObj = respObj.optJSONArray("gift_info");
                long locTime = respObj.optLong("loc_time") * 1000L;
                if (basicInfoObj != null && extInfoObj != null) {
                    Profile profile = Profile.fromBaseAndExtInfoJson(basicInfoObj, extInfoObj);
                    if (profile != null) {
                        Log.d(TAG, "get info profile is: " + profile);
                        profile.locTime = locTime;
                        this.refreshUserProfile(profile);
                        this.refreshLbsInfo(profile);
                    }
                } else {
                    Log.d(TAG, "basicInfo json is null or extInfo json is null");
                }
                if (dynInfoArray != null) {
                    ArrayList<UpdateInfo> dynInfoList = UpdateInfo.parseJsonArray(dynInfoArray, mChatFriend);
                    if (dynInfoList != null && dynInfoList.size() > 0) {
                        this.refreshDynInfo(dynInfoList);
                        Log.d(TAG, "dynInfoList:" + dynInfoList);
                    } else {
                        this.refreshDynInfo(null);
                        Log.d(TAG, "dynInfList is null or size is 0");
                    }
                } else {
                    this.refreshDynInfo(null);
                    Log.d(TAG, "dynInfo json is null");
                }
                if (giftInfoObj != null) {
                    ArrayList<Gift> giftInfoList = Gift.parseGiftListFromJson(giftInfoObj);
                    this.refreshGiftList(giftInfoList);
                } else {
                    this.refreshGiftList(null);
                    Log.d(TAG, "giftInfo json is null");
                }
            }
        } catch (JSONException e) {
            // A JSONException ends parsing at the failing step, so the sections after it are not
            // redrawn.
            Log.d(TAG, "parse getinfo resp json error", e);
        }
    }

    /**
     * Renders the profile fields and action buttons from mFriendProfile and mChatFriend. Each
     * optional row is shown only when its field has a value. The grouped rows get top, bottom, all
     * or no rounded corners depending on which of their neighbours are visible. It runs again
     * after each get-info reply and after a friend deletion.
     */
    private void initView() {
        if (!"android.elvara.action.fetchprofile".equals(mAction)) {
            mChatFriend = ChatFriend.getChatFriendByUid(mContentResolver, mUid);
        }
        // A missing friend record closes the screen; for a launch other than fetchprofile, this
        // happens when the store has no row for the uid.
        if (mChatFriend == null) {
            finish();
        } else {
            // The stored distance is shown unless fetch_lbs_distance asked for a fresh value. In
            // that case the row is hidden only until refreshLbsInfo has filled it, which
            // mFetchLbsDistanceSuccess records.
            if (!mFetchLbsDistance && mChatFriend != null && mChatFriend.location_friend_distance > 0) {
                String friend_distance = SU.getReadableLocationDistance(this,
                        mChatFriend.location_friend_distance);
                ((LinearLayout) findViewById(R.id.show_friend_distance_layout)).setVisibility(View.VISIBLE);
                String info_time = Common.getFriendUpdateLocationTime(this, mChatFriend);
                String friend_info = "";
                if (SU.isEmpty(info_time)) {
                    friend_info = friend_distance;
                } else {
                    friend_info = friend_distance + " (" + info_time + ")";
                }
                ((TextView) findViewById(R.id.friend_distance_value_tx)).setText(friend_info);
            } else {
                if (!this.mFetchLbsDistanceSuccess) {
                    ((LinearLayout) findViewById(R.id.show_friend_distance_layout)).setVisibility(View.GONE);
                }
            }

            if (mFriendProfile.charm > 0) {
                findViewById(R.id.usercp_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.usercp_layout).setOnClickListener(commonOnClickListener);
                ((TextView) findViewById(R.id.usercp_value_tx)).setText(String.valueOf(mFriendProfile.charm));
            } else {
                findViewById(R.id.usercp_layout).setVisibility(View.GONE);
            }
            initNickNameAndFreshTitle();

            if (mFriendProfile.accountId != 0) {
                // The account id row is first in its group when the name row is hidden, so it
                // takes the top corners.
                if (findViewById(R.id.user_name_contianer_layout).getVisibility() == View.GONE) {
                    initRefactorView(R.id.account_id_layout, R.drawable.top_corner);
                }
                findViewById(R.id.account_id_layout).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_vid)).setText(String.valueOf(mFriendProfile.accountId));
            } else {
                ((RelativeLayout) findViewById(R.id.account_id_layout)).setVisibility(View.GONE);
            }

            TextView tv_sex = (TextView) findViewById(R.id.tv_sex);
            // Sex 1 shows the male text in blue and 2 the female text in pink; any other value, or
            // a non-positive mUid, hides the row.
            if (mUid > 0) {
                if (mFriendProfile.sex == 1) {
                    ((RelativeLayout) findViewById(R.id.user_sex_container_layout)).setVisibility(View.VISIBLE);
                    tv_sex.setTextColor(Color.rgb(0x03, 0xA1, 0xEB));
                    tv_sex.setText(R.string.male);
                } else if (mFriendProfile.sex == 2) {
                    ((RelativeLayout) findViewById(R.id.user_sex_container_layout)).setVisibility(View.VISIBLE);
                    tv_sex.setTextColor(Color.rgb(0xE5, 0x00, 0x7F));
                    tv_sex.setText(R.string.female);
                } else {
                    ((RelativeLayout) findViewById(R.id.user_sex_container_layout)).setVisibility(View.GONE);
                }
            } else {
                ((RelativeLayout) findViewById(R.id.user_sex_container_layout)).setVisibility(View.GONE);
            }

            if (mFriendProfile.age > 0) {
                if (findViewById(R.id.user_sex_container_layout).getVisibility() == View.VISIBLE) {
                    initRefactorView(R.id.user_sex_container_layout, R.drawable.no_corner);
                }
                ((RelativeLayout) findViewById(R.id.user_age_container_layout)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_age)).setText(String.valueOf(mFriendProfile.age));
            } else {
                ((RelativeLayout) findViewById(R.id.user_age_container_layout)).setVisibility(View.GONE);
            }

            // starSign 1 to 12 indexes array_startSign at starSign - 1, so 3 shows the third name.
            // Outside that range the row is hidden, and the age row, or the sex row when age is
            // not positive, becomes the bottom of the group.
            if (mFriendProfile.starSign > 0 && mFriendProfile.starSign <= 12) {
                if (findViewById(R.id.user_age_container_layout).getVisibility() == View.VISIBLE) {
                    initRefactorView(R.id.user_age_container_layout, R.drawable.no_corner);
                }
                findViewById(R.id.user_constellation_container_layout).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.constellation)).setText(getResources().getStringArray(
                        R.array.array_startSign)[mFriendProfile.starSign - 1]);
            } else {
                findViewById(R.id.user_constellation_container_layout).setVisibility(View.GONE);
                initRefactorView(R.id.user_age_container_layout, R.drawable.bottom_corner);
                if (mFriendProfile.age <= 0) {
                    initRefactorView(R.id.user_sex_container_layout, R.drawable.bottom_corner);
                }
            }

            if (!TextUtils.isEmpty(mFriendProfile.job)) {
                findViewById(R.id.user_job_container_layout).setVisibility(View.VISIBLE);
                initRefactorView(R.id.user_job_container_layout, R.drawable.top_corner);
                ((TextView) findViewById(R.id.tv_profession)).setText(mFriendProfile.job);
            } else {
                findViewById(R.id.user_job_container_layout).setVisibility(View.GONE);
            }

            // Later corner calls override earlier ones. With job and uplace both empty, the hobby
            // row gets top, then bottom, then all corners, ending with all; with both set it ends
            // with no corners.
            if (!TextUtils.isEmpty(mFriendProfile.hobby)) {
                findViewById(R.id.user_hobby_container_layout).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_fond_of)).setText(mFriendProfile.hobby);

                if (TextUtils.isEmpty(mFriendProfile.job)) {
                    initRefactorView(R.id.user_hobby_container_layout, R.drawable.top_corner);
                }
                if (TextUtils.isEmpty(mFriendProfile.uplace)) {
                    initRefactorView(R.id.user_hobby_container_layout, R.drawable.bottom_corner);
                }
                if (TextUtils.isEmpty(mFriendProfile.job) && TextUtils.isEmpty(mFriendProfile.uplace)) {
                    initRefactorView(R.id.user_hobby_container_layout, R.drawable.all_corner);
                }
                if (!TextUtils.isEmpty(mFriendProfile.job) && !TextUtils.isEmpty(mFriendProfile.uplace)) {
                    initRefactorView(R.id.user_hobby_container_layout, R.drawable.no_corner);
                }
            } else {
                findViewById(R.id.user_hobby_container_layout).setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(mFriendProfile.uplace)) {
                findViewById(R.id.user_haunt_of_container_layout).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_ofen_haunt_of)).setText(mFriendProfile.uplace);
                // The introduction heading stays visible unless job, hobby and uplace are all
                // empty.
                findViewById(R.id.introduce_top_layout).setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(mFriendProfile.job) || !TextUtils.isEmpty(mFriendProfile.hobby)) {
                    initRefactorView(R.id.user_haunt_of_container_layout, R.drawable.bottom_corner);
                } else {
                    initRefactorView(R.id.user_haunt_of_container_layout, R.drawable.all_corner);
                }
            } else {
                findViewById(R.id.user_haunt_of_container_layout).setVisibility(View.GONE);
                findViewById(R.id.introduce_top_layout).setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(mFriendProfile.job) && TextUtils.isEmpty(mFriendProfile.hobby)) {
                    findViewById(R.id.introduce_top_layout).setVisibility(View.GONE);
                }
                if (TextUtils.isEmpty(mFriendProfile.hobby)) {
                    initRefactorView(R.id.user_job_container_layout, R.drawable.all_corner);
                }
            }

            // Each bound-account row is only ever switched on here; a row shown by an earlier pass
            // is not hidden again.
            final long weiboUid = mFriendProfile.getWeiboUid();
            final long renrenUid = mFriendProfile.getRenrenUid();
            final int weivoVip = mFriendProfile.weiboVip;
            if (weiboUid > 0) {
                findViewById(R.id.bind_info_textview).setVisibility(View.VISIBLE);
                findViewById(R.id.bind_info_content_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.weibo_container).setVisibility(View.VISIBLE);
                if (weivoVip > 0) {
                    findViewById(R.id.weibo_privilege_view).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.weibo_privilege_view).setVisibility(View.GONE);
                }
                findViewById(R.id.have_weibo_account_user).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goUserWeibo(weiboUid);
                    }
                });
                findViewById(R.id.weibo_container).setVisibility(View.VISIBLE);
            }

            if (renrenUid > 0) {
                findViewById(R.id.bind_info_textview).setVisibility(View.VISIBLE);
                findViewById(R.id.bind_info_content_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.renren_container).setVisibility(View.VISIBLE);
                findViewById(R.id.have_renren_account_user).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goUserRenren(mFriendProfile.uid);
                    }
                });
                findViewById(R.id.renren_container).setVisibility(View.VISIBLE);
            }

            findViewById(R.id.button_send_gift).setOnClickListener(commonOnClickListener);
            findViewById(R.id.button_go_chat).setOnClickListener(commonOnClickListener);
            findViewById(R.id.opt_friend_more_top_layout).setOnClickListener(commonOnClickListener);
            findViewById(R.id.button_agree).setOnClickListener(commonOnClickListener);
            findViewById(R.id.button_add_frind).setOnClickListener(commonOnClickListener);
            // For a user with a stored friend row, the stored attention status replaces the
            // fetched one before the buttons are chosen.
            if (ChatFriend.containsUid(mContentResolver, mFriendProfile.uid) > 0) {
                Profile profile = Profile.getProfileByUid(mContentResolver, mFriendProfile.uid);
                if (profile != null) {
                    mFriendProfile.attention = profile.attention;
                }
            }
            if (mFriendProfile.attention == ChatFriend.UNATTENTION_STATUS) {
                findViewById(R.id.button_add_attention).setVisibility(View.VISIBLE);
                findViewById(R.id.button_cancel_attention).setVisibility(View.GONE);
                findViewById(R.id.button_add_attention).setOnClickListener(commonOnClickListener);
            } else {
                findViewById(R.id.button_cancel_attention).setVisibility(View.VISIBLE);
                findViewById(R.id.button_add_attention).setVisibility(View.GONE);
                findViewById(R.id.button_cancel_attention).setOnClickListener(commonOnClickListener);
            }
            if (mUid == 3615) {
                findViewById(R.id.opt_friend_more_top_layout).setVisibility(View.GONE);
                findViewById(R.id.user_profile_add_attention_layout).setVisibility(View.GONE);
            }
            // friendType 0 gets the friend layout, and 1, 2, 4, 5 and 8 may switch to
            // friend-request mode. Any other value only reloads mUid from getIntent(), which after
            // onNewIntent still returns the launching intent unless setIntent is called.
            switch (mChatFriend.friendType) {
            case 0:
                if (mFriendProfile == null) {
                    try {
                        mFriendProfile = Profile.getProfileFromFriend(mIntent.getStringExtra(PROFILE_STR));
                    } catch (Exception e) {
                        Log.v(TAG, e.getMessage());
                    }
                }
                findViewById(R.id.button_agree).setVisibility(View.GONE);
                initFriendListView();
                break;
            case 1:
            case 2:
            case 4:
            case 5:
            case 8:
                initFriendAskView();
                break;
            default:
                mUid = this.getIntent().getIntExtra("uid", 0);
                break;
            }
        }
    }

    /**
     * Sets the name row and the title. The VIP badge shows when vip is positive and
     * Common.isBeforeTimeInCurrent(vipEnd) is false. A stored friend's possible name is preferred
     * over the profile nickname. The row opens SetRemarkNameActivity only for a stored record that
     * is a friend (type 0) or followed, and whose contactId is not 999999. With no nickname the
     * row is hidden, and after the first pause the title shows the error string.
     */
    private void initNickNameAndFreshTitle() {
        if (!SU.isEmpty(mFriendProfile.nickName)) {
            boolean isPassEndTime = Common.isBeforeTimeInCurrent(mFriendProfile.vipEnd);
            if (mFriendProfile.vip > 0 && !isPassEndTime) {
                findViewById(R.id.vip_status_view).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.vip_status_view).setVisibility(View.GONE);
            }
            findViewById(R.id.user_name_contianer_layout).setVisibility(View.VISIBLE);
            ChatFriend chatFriend = ChatFriend.getChatFriendByUid(mContentResolver, mUid);
            if (chatFriend != null && !SU.isEmpty(chatFriend.getPossibleName())) {
                ((TextView) findViewById(R.id.tv_nick_name)).setText(chatFriend.getPossibleName());
                ((TextView) findViewById(R.id.view_title)).setText(getString(R.string.user_space_title,
                        chatFriend.getPossibleName()));
            } else {
                ((TextView) findViewById(R.id.tv_nick_name)).setText(mFriendProfile.nickName);
                ((TextView) findViewById(R.id.view_title)).setText(getString(R.string.user_space_title,
                        mFriendProfile.nickName));
            }
            if (this.mChatFriend != null && ChatFriend.containsUid(mContentResolver, mChatFriend.uid) > 0
                    && (mChatFriend.friendType == 0 || mChatFriend.attention == ChatFriend.ATTENTION_STATUS)
                    && mChatFriend.contactId != 999999) {
                findViewById(R.id.nickname_click_flag_view).setVisibility(View.VISIBLE);
                findViewById(R.id.user_name_contianer_layout).setClickable(true);
                findViewById(R.id.user_name_contianer_layout).setOnClickListener(commonOnClickListener);
            } else {
                findViewById(R.id.nickname_click_flag_view).setVisibility(View.GONE);
                findViewById(R.id.user_name_contianer_layout).setClickable(false);
                findViewById(R.id.user_name_contianer_layout).setOnClickListener(null);
            }
        } else {
            findViewById(R.id.user_name_contianer_layout).setVisibility(View.GONE);
            if (!isFirstCreate) {
                ((TextView) findViewById(R.id.view_title)).setText(R.string.user_space_title_error);
            }
        }
    }

    /**
     * Redraws only the attention buttons from the stored record; with no stored record the buttons
     * keep their current state.
     */
    private void initOrRefreshAttOptView() {
        ChatFriend chatFriend = ChatFriend.getChatFriendByUid(mContentResolver, mUid);
        if (chatFriend != null) {
            if (chatFriend.attention == ChatFriend.UNATTENTION_STATUS) {
                findViewById(R.id.button_add_attention).setVisibility(View.VISIBLE);
                findViewById(R.id.button_cancel_attention).setVisibility(View.GONE);
                findViewById(R.id.button_add_attention).setOnClickListener(commonOnClickListener);
            } else {
                findViewById(R.id.button_cancel_attention).setVisibility(View.VISIBLE);
                findViewById(R.id.button_add_attention).setVisibility(View.GONE);
                findViewById(R.id.button_cancel_attention).setOnClickListener(commonOnClickListener);
            }
        }
    }

    /**
     * Opens the bound account's page in WebPageActivity with type 2, the URL built from the
     * account uid.
     */
    private void goUserWeibo(long weibo_uid) {
        String url = "http://weibo.cn/dpool/ttt/h5/home.php?uid=" + weibo_uid;
        Intent intent = new Intent(this, WebPageActivity.class).putExtra("type", 2);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * Opens a page on the server given by ServerAddress.getFroyoServer() in WebPageActivity with
     * type 8, passing mUid alongside a URL built from the given uid.
     */
    private void goUserRenren(long uid) {
        String url = ServerAddress.getFroyoServer() + "/RenrenOAuth?method=getrenrenInfo&uid=" + uid;
        Intent intent = new Intent(this, WebPageActivity.class);
        intent.putExtra("type", 8);
        intent.putExtra("uid", mUid);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * Leaves friend-request mode when its ignore button is showing; otherwise nothing changes on
     * screen.
     */
    private void initFriendListView() {
        if (findViewById(R.id.button_ignore_friend_this_time).getVisibility() == View.VISIBLE) {
            BackOptIgnoreLetter();
        }
        if (mFriendProfile == null) {
            Log.d(TAG, "initFriendListView: null");
        }
    }

    /**
     * 添加关注
     * 
     * @param toUid
     */
    private void sendAddAttentionRequest(int toUid) {
        Global.putTodoAddFriendsAttentionUid(toUid);
        AddFriendAttentionRequest addFriendAttentionRequest = new AddFriendAttentionRequest(toUid);
        final BusinessRequestCommand businessRequestCommand = new BusinessRequestCommand(7,
                addFriendAttentionRequest);
        businessRequestCommand.mIqId = Global.getNextIqId();
        this.putIqCommand(businessRequestCommand.mIqId, new String[] { String.valueOf(toUid) });
        mAddAttentionIqId = businessRequestCommand.mIqId;
        if (isWaitingCommandResponse()) {
            return;
        }
        this.showProgressDialog(this, 0, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelRequestCommand(businessRequestCommand);
                // Cancelling the dialog drops the command and resets the waiting state, so a new
                // command can be sent.
                isCommandResponseDelayedAndMakeDefaultStatus();
            }
        }, true);
        scheduleCommandResponse(0, new ScheduledAction() {
            @Override
            public void run() {
                if (mHandler != null) {
                    mHandler.sendMessage(mHandler.obtainMessage(2, businessRequestCommand));
                }
            }
        });
        this.sendMessage2Service(1110, 3, businessRequestCommand);
    }

    /**
     * 举报用户
     * 
     * @param toUid
     */
    private void sendReportUserRequest(int toUid, String reasonStr) {
        // Sends a report on toUid, with the chosen reason built into JSON, as command 40 on a
        // ReportRequestCommand. No iq id is kept, so its reply codes are handled without an iq
        // check.
        String jsonStr = StatManager.getReportUserJsonStr(toUid, reasonStr);
        final ReportRequestCommand requestCommand = new ReportRequestCommand(Global.getNextIqId(), 2, jsonStr);
        requestCommand.mCommand = 40;
        if (isWaitingCommandResponse()) {
            return;
        }
        this.showProgressDialog(this, 0, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelRequestCommand(requestCommand);
                isCommandResponseDelayedAndMakeDefaultStatus();
            }
        }, true);
        scheduleCommandResponse(0, new ScheduledAction() {
            @Override
            public void run() {
                if (mHandler != null) {
                    mHandler.sendMessage(mHandler.obtainMessage(2, requestCommand));
                }
            }
        });
        this.sendMessage2Service(1110, 3, requestCommand);
    }

    /**
     * 删除关注
     * 
     * @param toUid
     */
    private void sendDelAttentionRequest(int toUid) {
        // Unfollows toUid on behalf of the signed-in uid, with the same busy-check order and
        // timeout handling as sendAddAttentionRequest.
        int uid = Global.getCommonUid();
        Global.putTodoDeleteFriendsAttentionUid(toUid);
        DelFriendAttentionRequest delFriendAttentionRequest = new DelFriendAttentionRequest(uid, toUid);
        final BusinessRequestCommand businessRequestCommand = new BusinessRequestCommand(7,
                delFriendAttentionRequest);
        businessRequestCommand.mIqId = Global.getNextIqId();
        mDelAttentionIqId = businessRequestCommand.mIqId;
        this.putIqCommand(businessRequestCommand.mIqId, new String[] { String.valueOf(toUid) });
        if (isWaitingCommandResponse()) {
            return;
        }
        this.showProgressDialog(this, 0, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelRequestCommand(businessRequestCommand);
                isCommandResponseDelayedAndMakeDefaultStatus();
            }
        }, true);
        scheduleCommandResponse(0, new ScheduledAction() {
            @Override
            public void run() {
                if (mHandler != null) {
                    mHandler.sendMessage(mHandler.obtainMessage(2, businessRequestCommand));
                }
            }
        });
        this.sendMessage2Service(1110, 3, businessRequestCommand);
    }

    /**
     * 设置或取消黑名单
     * 
     * @param toUid
     * @param OptId
     * @param showWait
     */
    private void sendSetBlackListRequest(int toUid, int OptId, boolean showWait) {
        // This screen calls it with OptId 1 to block and 2 to unblock. The reply lands in
        // handleSetBlackListSuccessd, which uses isOptSetBlack and mIsBlackAddFriend to apply it.
        final SetBlackListRequestCommand setBlackListRequestCommand = new SetBlackListRequestCommand(toUid, OptId);
        if (isWaitingCommandResponse()) {
            return;
        }
        this.showProgressDialog(this, 0, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelRequestCommand(setBlackListRequestCommand);
                isCommandResponseDelayedAndMakeDefaultStatus();
            }
        }, true);
        scheduleCommandResponse(0, new ScheduledAction() {
            @Override
            public void run() {
                if (mHandler != null) {
                    mHandler.sendMessage(mHandler.obtainMessage(2, setBlackListRequestCommand));
                }
            }
        });
        this.sendMessage2Service(1110, 3, setBlackListRequestCommand);
    }

    /**
     * 举报用户
     * 
     * @param context
     * @param toUid
     */
    private void SendReportInfoRequest(Context context, final int toUid) {
        // Shows a menu of five report reasons. The tapped position picks the matching reason
        // string, which is sent before the menu is dismissed; a position above 4 sends an empty
        // reason.
        int itemArray[] = new int[] { R.string.inform_user_reason_one, R.string.inform_user_reason_two,
                R.string.inform_user_reason_three, R.string.inform_user_reason_four, R.string.inform_user_reason_five, };
        mContextMenuDialog = new CustomizedContextMenuDialog(this, R.drawable.define_appear_icon,
                getString(R.string.inform_info_title), itemArray,
                new CustomizedContextMenuDialog.ContextOnClickNoListener() {

                    @Override
                    public void onContextClickNo() {
                    }
                });
        if (mContextMenuDialog != null) {
            mContextMenuDialog.show();
        }
        mContextMenuDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            String reasonStr = "";

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                case 0:
                    reasonStr = getString(R.string.inform_user_reason_one);
                    break;
                case 1:
                    reasonStr = getString(R.string.inform_user_reason_two);
                    break;
                case 2:
                    reasonStr = getString(R.string.inform_user_reason_three);
                    break;
                case 3:
                    reasonStr = getString(R.string.inform_user_reason_four);
                    break;
                case 4:
                    reasonStr = getString(R.string.inform_user_reason_five);
                    break;
                default:
                    break;
                }
                sendReportUserRequest(toUid, reasonStr);
                mContextMenuDialog.dismiss();
            }
        });
    }

    /**
     * Toast
     * 
     * @param context
     * @param resource
     */
    private void showDefineToast(Context context, int resource) {
        SU.showOwnToast(context, resource);
    }

    private void initFriendAskView() {
        // Request mode is entered only when fromRequestMsg is view_friendAsk, ignoring case. The
        // value is then cleared, so later initView passes, such as the one after the get-info
        // reply, do not enter request mode again.
        if (!(mOptFromName == null) && mOptFromName.equalsIgnoreCase("view_friendAsk")) {
            initFromFriendRequestMode();
            mOptFromName = "";
            Log.v(TAG, "initFriendAskView");
        }
    }

    /**
     * Splits value into four bytes, each b[i] taken from bit offset (3 - i) * 4. goChatMethod
     * reads only b[3], whose offset is 0, so b[3] equals value & 0xFF.
     */
    public byte[] intToByteArray(int value) {
        byte[] b = new byte[4];
        for (int i = 0; i < b.length; i++) {
            int offset = (b.length - 1 - i) * 4;
            b[i] = (byte) ((value >>> offset) & 0xFF);
        }
        return b;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Builds the more-menu popup: a single-column GridView inside a ViewFlipper with one child. A
     * tapped row is dispatched by its tag, which getMenuAdapter sets to the row's drawable id, so
     * the drawable id is the action key. The popup width is mpopWindowWidth in dp, set by
     * initMoreOptMethod.
     */
    public void initPopUpWindow(final int[] menuNameArray, final int[] imageResourceArray) {
        mViewFlipper = new ViewFlipper(this);
        mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.filter_popup_enter));
        mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.filter_popup_exit));
        mLayout = new LinearLayout(this);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        mLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mGridView = new GridView(this);
        mGridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mGridView.setSelector(R.drawable.user_profile_opt_more_selector_icon);
        mGridView.setNumColumns(1);
        mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        mGridView.setGravity(Gravity.CENTER);
        mGridView.setAdapter(getMenuAdapter(menuNameArray, imageResourceArray));
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The unblock, delete and gift items leave the popup open here. The blacklist
                // reply and the delete dialog dismiss it, and the gift item opens another screen.
                switch (Integer.parseInt(arg1.getTag().toString())) {
                case R.drawable.say_hello_icon:
                    addFriendMethod();
                    popup.dismiss();
                    break;
                case R.drawable.icon_unblack_friend:
                    sendSetBlackListRequest(mChatFriend.uid, 2, true);
                    break;
                case R.drawable.icon_black_friend:
                    // Marks the operation as a block, so the reply to the confirmation is applied
                    // as one in handleSetBlackListSuccessd.
                    isOptSetBlack = true;
                    setFriendBlackComfirm();
                    popup.dismiss();
                    break;
                case R.drawable.user_profile_about_icon:
                    sendAddAttentionRequest(mChatFriend.uid);
                    popup.dismiss();
                    break;
                case R.drawable.user_profile_cancle_about_icon:
                    sendDelAttentionRequest(mChatFriend.uid);
                    popup.dismiss();
                    break;
                case R.drawable.inform_icon:
                    SendReportInfoRequest(UserProfileActivity.this, mChatFriend.uid);
                    popup.dismiss();
                    break;
                case R.drawable.btn_delete_friend:
                    comfirmDelFriendDialog(UserProfileActivity.this, mChatFriend.uid, popup);
                    break;
                case R.drawable.user_profile_send_gift_icon:
                    sendGifgMethod();
                    break;

                default:
                    break;
                }
            }
        });
        mLayout.addView(mGridView);
        mViewFlipper.addView(mLayout);
        // A flip interval of 2 * 60 * 1000 = 120000 ms; with one child there is no other view to
        // flip to.
        mViewFlipper.setFlipInterval(2 * 60 * 1000);
        popup = new PopupWindow(mViewFlipper, Common.dip2px(this, mpopWindowWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.user_profile_opt_more_bg));
        popup.setAnimationStyle(R.style.PopupAnimation);
        popup.setFocusable(true);
        popup.update();
    }

    /**
     * Adapter for the menu rows, whose items are the string resources. Each call inflates a fresh
     * row, hides the divider on the last one and tags the row with its drawable id for the click
     * dispatch.
     */
    private BaseAdapter getMenuAdapter(final int menuNameArray[], final int imageResourceArray[]) {
        BaseAdapter baseAdapter = new BaseAdapter() {
            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                return menuNameArray[position];
            }

            @Override
            public int getCount() {
                return menuNameArray.length;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                GridRow gridRow = new GridRow();
                layoutInflater = LayoutInflater.from(UserProfileActivity.this);
                item_View = layoutInflater.inflate(R.layout.item_menu_1, null, true);
                gridRow.opt_name = (TextView) item_View.findViewById(R.id.item_text);
                gridRow.opt_image = (ImageView) item_View.findViewById(R.id.item_image);
                gridRow.division_text = (TextView) item_View.findViewById(R.id.pop_content_item_division);
                gridRow.opt_name.setText(getString(menuNameArray[position]));
                gridRow.opt_image.setImageDrawable(getResources().getDrawable(imageResourceArray[position]));
                if (position == menuNameArray.length - 1) {
                    gridRow.division_text.setVisibility(View.GONE);
                }
                item_View.setTag(imageResourceArray[position]);
                return item_View;
            }
        };
        return baseAdapter;
    }

    /**
     * 初始化最新动态
     */
    private void initLatestDynamic() {
        // Redraws the latest updates from mUpdatesInfos. updatesInfos is rebuilt first as the
        // image subset for jumpDetailInfo. An empty list hides the section. With three or more,
        // the heading, the container and a see-more button that opens UpdatesGroupActivity are
        // shown. At most three rows are drawn, and the loading spinner is hidden on every path.
        if (updatesInfos == null) {
            updatesInfos = new ArrayList<UpdatesDetailInfo>();
        }
        if (mUpdatesInfos == null) {
            mUpdatesInfos = new ArrayList<UpdateInfo>();
        }
        updatesInfos.clear();
        updatesInfos.addAll(UpdatesDetailInfo.filterUpdatesInfo(mUpdatesInfos));
        Log.d(TAG, "mUpdatesInfoCount count -- " + mUpdatesInfos.size());
        if (mBtnSeeMoreLatest == null) {
            mBtnSeeMoreLatest = (TextView) findViewById(R.id.button_see_more_latest);
        }
        if (mUserLatestContext == null) {
            mUserLatestContext = (LinearLayout) findViewById(R.id.user_latest_context);
        }
        mUserLatestContext.removeAllViews();
        int chatmsgSize = mUpdatesInfos.size();
        mDynamicLoadingLayout.setVisibility(View.GONE);
        if (chatmsgSize == 0) {
            findViewById(R.id.latest_dynamic_label).setVisibility(View.GONE);
            findViewById(R.id.latest_dynamic_contain_layout).setVisibility(View.GONE);
            return;
        }
        if (chatmsgSize < DYNAMIC_SHOW_COUNT) {
            mBtnSeeMoreLatest.setVisibility(View.GONE);
        } else {
            findViewById(R.id.latest_dynamic_label).setVisibility(View.VISIBLE);
            findViewById(R.id.latest_dynamic_contain_layout).setVisibility(View.VISIBLE);
            mBtnSeeMoreLatest.setVisibility(View.VISIBLE);
            mBtnSeeMoreLatest.setText(getString(R.string.btn_see_more));
            mBtnSeeMoreLatest.setBackgroundResource(R.drawable.bottom_corner_item_selector);
            mBtnSeeMoreLatest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(UserProfileActivity.this, UpdatesGroupActivity.class);
                    intent.putExtra("userId", mUid);
                    intent.putExtra("nikeName", mChatFriend.getPossibleName());
                    startActivity(intent);
                }
            });
        }
        for (int i = 0; i < mUpdatesInfos.size() && i < 3; i++) {
            dynamicItemView = LayoutInflater.from(this).inflate(R.layout.latest_dynamic_item, null);
            LatentDynamicRow latentDynamicRow = new LatentDynamicRow(this, mUpdatesInfos.get(i), this, mEmotionParser,
                    mPhotoLoader, true, dynamicItemView, 2);
            findViewById(R.id.latest_dynamic_contain_layout).setBackgroundDrawable(null);
            findViewById(R.id.latest_dynamic_contain_layout).setPadding(0, 0, 0, 0);
            // Row corners: a single row gets all corners, the first of several gets the top ones,
            // and with two rows the second gets the bottom ones. With three or more, the see-more
            // button carries the bottom corners, so the third row gets none here.
            if (chatmsgSize == 1) {
                latentDynamicRow.setBackground(R.drawable.all_corner_selector);
            } else {
                if (i == 0) {
                    latentDynamicRow.setBackground(R.drawable.top_corner_item_selector);
                } else if (chatmsgSize < 3 && i == chatmsgSize - 1) {
                    latentDynamicRow.setBackground(R.drawable.bottom_corner_item_selector);
                }
            }
            latentDynamicRow.processContent(true);
            mUserLatestContext.addView(dynamicItemView);
        }
        mUserLatestContext.postInvalidate();
    }

    /**
     * Required by LatentCallback; deletions requested by rows are ignored on this screen.
     */
    @Override
    public void deleteItem(ChatMsg chatMsg, int oMsgID, String fileId) {
    }

    @Override
    public void deleteItem(UpdateInfo updateInfo, int oMsgID, String fileId) {
    }

    @Override
    public void refreshView() {
        initLatestDynamic();
    }

    /**
     * Opens the viewer at the update with msgId inside updatesInfos, or at index 0 if it is not in
     * the image subset; nothing happens while the subset is empty.
     */
    @Override
    public void jumpDetailInfo(int msgId, int uid) {
        if (updatesInfos != null && updatesInfos.size() > 0) {
            int index = 0;
            int tmpIndex = 0;
            for (UpdatesDetailInfo imgUpdatesInfo : updatesInfos) {
                if (msgId == imgUpdatesInfo.msgId) {
                    index = tmpIndex;
                    break;
                }
                tmpIndex++;
            }
            Intent intent = new Intent();
            intent.setClass(this, UpdatesDetailActivity.class);
            intent.putExtra("position", index);
            intent.putExtra("fromDynamic", true);
            intent.putExtra("imgInfo", updatesInfos);
            startActivity(intent);
        }
    }

    /**
     * 礼物组件处理逻辑
     */
    private LinearLayout mGiftLoadingLayout;

    /**
     * Ids for the 16 gift slots; index i in the three arrays is the same slot, and initUserGift
     * stops at 16 gifts.
     */
    private final int[] giftImageViewIds = new int[] { R.id.gift_1, R.id.gift_2, R.id.gift_3, R.id.gift_4, R.id.gift_5,
            R.id.gift_6, R.id.gift_7, R.id.gift_8, R.id.gift_9, R.id.gift_10, R.id.gift_11, R.id.gift_12, R.id.gift_13,
            R.id.gift_14, R.id.gift_15, R.id.gift_16 };

    private final int[] giftTextViewIds = new int[] { R.id.gift_name1, R.id.gift_name2, R.id.gift_name3,
            R.id.gift_name4, R.id.gift_name5, R.id.gift_name6, R.id.gift_name7, R.id.gift_name8, R.id.gift_name9,
            R.id.gift_name10, R.id.gift_name11, R.id.gift_name12, R.id.gift_name13, R.id.gift_name14, R.id.gift_name15,
            R.id.gift_name16 };

    private final int[] giftContainer = new int[] { R.id.gift_container_1, R.id.gift_container_2,
            R.id.gift_container_3, R.id.gift_container_4, R.id.gift_container_5, R.id.gift_container_6,
            R.id.gift_container_7, R.id.gift_container_8, R.id.gift_container_9, R.id.gift_container_10,
            R.id.gift_container_11, R.id.gift_container_12, R.id.gift_container_13, R.id.gift_container_14,
            R.id.gift_container_15, R.id.gift_container_16 };

    /**
     * Runs on the main thread and holds the activity through a WeakReference, so a message
     * delivered after the activity has been collected is dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<UserProfileActivity> mActivity;

        MyHandler(Context context) {
            mActivity = new WeakReference<UserProfileActivity>((UserProfileActivity) context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mActivity == null || mActivity.get() == null) {
                return;
            }
            UserProfileActivity activity = mActivity.get();
            String fileId;
            Bitmap bitmap;
            switch (msg.what) {
            case REFRESH_USER_AVATAR_VIEW:
                activity.updateAvatarUI(msg);
                break;
            case FRESH_AVATAR_VIEW_AGAIN:
                final String _filePath = (String) msg.obj;
                bitmap = Common.readBitmap(_filePath);
                if (bitmap != null) {
                    activity.mainAvatarView.setImageBitmap(bitmap);
                } else {
                    Log.e(TAG, "重试设置主头像失败！！");
                }
                break;
            case UPDATE_GIFT:
                fileId = (String) msg.obj;
                int resIdIndex = msg.arg1;
                // Decodes the downloaded middle photo with sample size 2 and writes a PNG copy
                // into the small gift folder that initUserGift searches. Only then does it show
                // the slot with the image.
                bitmap = Common.getBitmapInSample(UserPhotoManager.getSpaceMiddlePhotoPathfile(fileId), 2);
                if (bitmap != null) {
                    Common.bitmapToPng(bitmap, Constants.SMALL_GIFT_PHOTO_FROM_SERVER_FOLDER, fileId, false);
                    activity.findViewById(activity.giftContainer[resIdIndex]).setVisibility(View.VISIBLE);
                    ((ImageView) activity.findViewById(activity.giftImageViewIds[resIdIndex])).setImageBitmap(bitmap);
                } else {
                    Log.e(TAG, "更新礼物出错！");
                }
                break;

            // Request timeout from scheduleCommandResponse: dismisses the progress dialog, cancels
            // the command in obj if there is one and shows the timeout toast. The delete-friend
            // timeout posts it without obj.
            case 2:
                activity.dismissDialog(activity.mProgressDialog);
                Object obj = msg.obj;
                if (obj != null && (obj instanceof RequestCommand)) {
                    RequestCommand requestCommand = (RequestCommand) obj;
                    activity.cancelRequestCommand(requestCommand);
                }
                SU.showOwnToast(activity, R.string.request_timeout);
                break;

            case MSG_GET_DYNAMIC_TIME_OUT:
                Log.v(TAG, "get dynamic time out  -- user id -- " + activity.mUid);
                activity.initLatestDynamic();
                break;
            case SET_DEFAULT_BIG_AVATAR:
                activity.setDefaultBigAvatar((ImageView) msg.obj, msg.arg1);
                break;

            default:
                Log.v(TAG, "Forgot to catch handler message - " + msg.what);
                break;
            }
        }
    }

    /**
     * Created at field initialisation with this activity; the download threads and delayed retries
     * post to it.
     */
    private final Handler mHandler = new MyHandler(this);

    private boolean isFromWebCallBack = false;

    /**
     * Downloads the missing gift images with two threads draining one queue of slot indexes. For
     * the map {1: g, 5: h, 6: k}, one thread takes 1, the other takes 5, and whichever finishes
     * first takes 6. Each success posts UPDATE_GIFT with the slot index in arg1; failures are only
     * logged and leave the slot hidden.
     */
    private void fetchGiftPhoto(final ConcurrentHashMap<Integer, String> fildIds) {
        if (fildIds == null || fildIds.size() <= 0) {
            return;
        }
        final ConcurrentLinkedQueue<Integer> concurrentLinkedQueue = new ConcurrentLinkedQueue<Integer>();
        Set<Integer> indexs = fildIds.keySet();
        for (int index : indexs) {
            concurrentLinkedQueue.add(index);
        }
        int i = 0;
        while (i < 2) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!concurrentLinkedQueue.isEmpty()) {
                        // Another thread may empty the queue between isEmpty and poll. poll then
                        // returns null, and the loop ends.
                        Integer index = concurrentLinkedQueue.poll();
                        if (index == null) {
                            break;
                        }
                        String fileId = fildIds.get(index);
                        Log.i(TAG, "开始下载:" + fileId);
                        boolean isOK = UserPhotoManager.download(fileId, 0);
                        if (isOK) {
                            Log.i(TAG, "下载成功:" + fileId);
                            mHandler.obtainMessage(UPDATE_GIFT, index, 0, fileId).sendToTarget();
                        } else {
                            Log.i(TAG, "下载失败:" + fileId);
                        }
                    }
                }
            }).start();
            i++;
        }
    }

    /**
     * Fills up to 16 gift slots in list order, and a null or empty list hides the gift section.
     * More than 8 gifts inflate the first extra row stub and more than 12 the second, so 10 gifts
     * inflate only vs1. The image comes from the bundled asset smallgift/<fileId>, then from the
     * small gift folder. A slot with neither stays hidden, and its index and fileId go into
     * fildIds for download.
     */
    private void initUserGift(ArrayList<Gift> giftList, ConcurrentHashMap<Integer, String> fildIds) {
        mGiftLoadingLayout.setVisibility(View.GONE);
        if (giftList == null || giftList.size() <= 0) {
            findViewById(R.id.latest_gift_label).setVisibility(View.GONE);
            findViewById(R.id.gift_view_container).setVisibility(View.GONE);
            findViewById(R.id.user_receive_gift_list_container).setVisibility(View.GONE);
            Log.d(TAG, "没有礼物");
            return;
        }
        findViewById(R.id.latest_gift_label).setVisibility(View.VISIBLE);
        findViewById(R.id.gift_view_container).setVisibility(View.VISIBLE);
        findViewById(R.id.user_receive_gift_list_container).setVisibility(View.VISIBLE);
        int i = 0;
        int gSize = giftList.size();
        if (gSize > 8) {
            ViewStub vs1 = (ViewStub) findViewById(R.id.vs1);
            // After inflate() the stub is replaced in the view tree, so findViewById returns null
            // on later calls and the null check prevents a second inflate.
            if (vs1 != null) {
                vs1.inflate();
            }
        }
        if (gSize > 12) {
            ViewStub vs2 = (ViewStub) findViewById(R.id.vs2);
            if (vs2 != null) {
                vs2.inflate();
            }
        }
        for (Gift gift : giftList) {
            String giftFileId = gift.fileId;

            // The gift count, not a name, is written under each gift image.
            String giftNum = gift.count + "";
            if (!SU.isEmpty(giftNum)) {
                TextView giftNameTextView = (TextView) findViewById(giftTextViewIds[i]);
                giftNameTextView.setText(giftNum);
            } else {
                Log.i(TAG, "没有礼物名字，giftFileId:" + giftFileId);
            }

            Bitmap bitmap = Common.getImageBitmapFromAsset(this, "smallgift/" + giftFileId);
            if (bitmap == null) {
                if (!SU.isEmpty(giftFileId)) {
                    File file = new File(Constants.SMALL_GIFT_PHOTO_FROM_SERVER_FOLDER, giftFileId);
                    if (file.exists() && file.length() > 0) {
                        Log.v(TAG, "sdcard上存在.." + file.getAbsolutePath());
                        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    } else {
                        Log.d(TAG, "sdcard上也找不到..");
                    }
                } else {
                    Log.w(TAG, "礼物fileId为空");
                }
            }

            if (bitmap != null) {
                ImageView giftImageView = (ImageView) findViewById(giftImageViewIds[i]);
                giftImageView.setImageBitmap(bitmap);
                findViewById(giftContainer[i]).setVisibility(View.VISIBLE);
            } else {
                Log.d(TAG, "文件不存在，存进队列等待下载:" + giftFileId);
                if (!SU.isEmpty(giftFileId)) {
                    fildIds.put(i, giftFileId);
                }
            }
            i++;
            if (i >= 16) {
                return;
            }
        }
    }

    /**
     * Replaces any open custom dialog with a delete confirmation and dismisses the popup at once.
     * Confirming while no command is pending shows a progress dialog, arms a timeout that posts
     * what 2 without a command, and sends action 515 with the uid. The outcome comes back through
     * handleServiceMessage.
     */
    private void comfirmDelFriendDialog(final BaseActivity baseActivity, final int uid, final PopupWindow popupWindow) {
        if (mDefineAlertDialog != null) {
            mDefineAlertDialog.dismiss();
        }
        mDefineAlertDialog = new CustomizedAlertDialog(UserProfileActivity.this, R.drawable.define_dialog_info_icon,
                getString(R.string.exit_tip_information), getString(R.string.confirm_del_friend_alert),
                new CustomizedAlertDialog.OnClickYesListener() {

                    @Override
                    public void onClickYes() {
                        if (isWaitingCommandResponse()) {
                            return;
                        }
                        baseActivity.showProgressDialog(UserProfileActivity.this, 0,
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        isCommandResponseDelayedAndMakeDefaultStatus();
                                    }
                                }, true);
                        scheduleCommandResponse(0, new ScheduledAction() {
                            @Override
                            public void run() {
                                if (mHandler != null) {
                                    mHandler.sendEmptyMessage(2);
                                }
                            }
                        });
                        UserProfileActivity.this.sendMessage2Service(515, 1, uid);
                    }
                }, new CustomizedAlertDialog.OnClickNoListener() {

                    @Override
                    public void onClickNo() {
                    }
                });
        if (mDefineAlertDialog != null) {
            this.showAndManageDialog(mDefineAlertDialog);
        }
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Confirms a block: yes sends OptId 1, and isOptSetBlack, set by the menu just before, tells
     * the reply handler it was a block. No leaves isOptSetBlack set until the next blacklist reply
     * resets it.
     */
    private void setFriendBlackComfirm() {
        if (mDefineAlertDialog != null) {
            mDefineAlertDialog.dismiss();
        }
        mDefineAlertDialog = new CustomizedAlertDialog(this, R.drawable.define_dialog_info_icon,
                getString(R.string.exit_tip_information), getString(R.string.set_friend_black_comfirm),
                new CustomizedAlertDialog.OnClickYesListener() {

                    @Override
                    public void onClickYes() {
                        sendSetBlackListRequest(mChatFriend.uid, 1, true);
                    }
                }, new CustomizedAlertDialog.OnClickNoListener() {

                    @Override
                    public void onClickNo() {
                    }
                });
        if (mDefineAlertDialog != null) {
            this.showAndManageDialog(mDefineAlertDialog);
        }
    }

    /**
     * Marks gifts for a refetch on the next service connection, then opens SendGiftActivity with
     * the friend record and uid.
     */
    private void sendGifgMethod() {
        mFetchGift = true;
        Intent giftIntent = new Intent();
        giftIntent.setClass(this, SendGiftActivity.class);
        giftIntent.putExtra("ChatFriend", mChatFriend);
        giftIntent.putExtra("uid", mUid);
        this.startActivity(giftIntent);
    }

    /**
     * Accepts a friend request: the record becomes friendType 0, a set black flag is cleared and
     * the type is stored. Two service messages follow, 703 with the profile and 514 with a
     * Relation JSON whose type ordinal defaults to LBS when none is set. The buttons then switch
     * from request mode to the friend layout.
     */
    private void agreeFriendRequest() {
        mChatFriend.friendType = 0;
        if (mChatFriend.isBlack == ChatFriend.SETBLACKSTATUS) {
            ChatFriend.setBlackFriend(getContentResolver(), mChatFriend, getApplicationContext(), false, false);
            mChatFriend.isBlack = ChatFriend.UNBLACKSTATUS;
        }
        mChatFriend.updateFriendType(mContentResolver);
        sendMessage2Service(703, 3, mFriendProfile);
        if (mFriendProfile.friendShipType == null) {
            mFriendProfile.friendShipType = Relation.FriendShipType.LBS;
        }
        sendMessage2Service(514, 2,
                new Relation(mFriendProfile.uid, null, mFriendProfile.friendShipType.ordinal()).toJSONString());
        findViewById(R.id.button_agree).setVisibility(View.GONE);
        findViewById(R.id.user_profile_add_attention_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.button_send_gift).setVisibility(View.VISIBLE);
        findViewById(R.id.opt_friend_more_top_layout).setVisibility(View.VISIBLE);
        initFriendListView();
        initNickNameAndFreshTitle();
    }

    /**
     * Blocks chat with non-friends when bit 2 of showflag's low byte is set: showflag 6 gives 6 &
     * 4 = 4 and a toast, while showflag 3 gives 0 and opens the chat. A record missing from the
     * store (containsUid below 0) is added before the chat starts.
     */
    private void goChatMethod() {
        if (mChatFriend.friendType != 0 && (intToByteArray(mFriendProfile.showflag)[3] & 0x4) == 0x4) {
            SU.showOwnToast(getApplicationContext(), R.string.chat_with_seted_bother_friend);
        } else {
            if (ChatFriend.containsUid(mContentResolver, mChatFriend.uid) < 0) {
                mChatFriend.updateOrAddChatFriend(mContentResolver);
            }
            chatWithFriend();
        }
    }

    /**
     * CLEAR_TOP clears the activities above an existing PairChatActivity in the task and brings it
     * forward instead of stacking another.
     */
    private void chatWithFriend() {
        Intent intent = new Intent();
        intent.setClass(this, PairChatActivity.class);
        intent.putExtra("load_pair_chat_category", "category_from_activity");
        intent.putExtra("uid", mChatFriend.uid);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Rebuilds the menu arrays and the popup on each tap. The width is 180 dp in an English
     * environment and 150 otherwise. The popup is placed at the window's bottom-right with a 45 dp
     * vertical offset.
     */
    private void initMoreOptMethod() {
        if (this.mChatFriend != null) {
            initMoreGrideView(mChatFriend);
            if (Common.isEnglishEnvironment(this)) {
                mpopWindowWidth = 180;
            } else {
                mpopWindowWidth = 150;
            }
            initPopUpWindow(mmenuNameArray, mimageResourceArray);
            if (popup != null) {
                if (popup.isShowing()) {
                    popup.dismiss();
                } else {
                    popup.showAtLocation((View) findViewById(R.id.on_the_profile_top_layout), Gravity.BOTTOM | Gravity.RIGHT,
                            0, Common.dip2px(this, 45.0f));
                    mViewFlipper.startFlipping();
                }
            }
        } else {
            Log.v(TAG, "chatFriend is null !!!");
        }
    }

    /**
     * Asks for a greeting and sends a friend invite. A blacklisted user is unblocked first with
     * mIsBlackAddFriend set, and the invite then goes out from handleSetBlackListSuccessd after
     * the reply. Otherwise it is sent at once, typed FindFriend when the screen was opened from a
     * friend query and LBS otherwise.
     */
    private void addFriendMethod() {
        if (mDefineAlertDialog != null) {
            mDefineAlertDialog.dismiss();
        }
        mDefineAlertDialog = new CustomizedAlertDialog(UserProfileActivity.this, R.drawable.define_appear_icon,
                getString(R.string.say_hi_tip), "", "", 9,
                new CustomizedAlertDialog.OnClickYesListener() {

                    @Override
                    public void onClickYes() {
                        mAddFriendContent = mDefineAlertDialog.getEditTextStr();
                        mAddFriendContent = Common.replaceMoreLineFeed(mAddFriendContent);
                        if (mChatFriend.isBlack == ChatFriend.SETBLACKSTATUS) {
                            mIsBlackAddFriend = true;
                            sendSetBlackListRequest(mChatFriend.uid, 2, false);
                        } else {
                            if (mIsFromQueryFriend) {
                                ChatFriend.inviteAndAddFriend(UserProfileActivity.this, mFriendProfile,
                                        Relation.FriendShipType.FindFriend, mAddFriendContent);
                            } else {
                                ChatFriend.inviteAndAddFriend(UserProfileActivity.this, mFriendProfile,
                                        Relation.FriendShipType.LBS, mAddFriendContent);
                            }
                        }
                    }
                }, new CustomizedAlertDialog.OnClickNoListener() {

                    @Override
                    public void onClickNo() {
                    }
                });

        if (mDefineAlertDialog != null) {
            this.showAndManageDialog(mDefineAlertDialog);
        }
    }

    /**
     * Request mode shows only the agree and ignore buttons; BackOptIgnoreLetter restores the
     * opposite set.
     */
    private void initFromFriendRequestMode() {
        findViewById(R.id.button_go_chat).setVisibility(View.GONE);
        findViewById(R.id.button_send_gift).setVisibility(View.GONE);
        findViewById(R.id.user_profile_add_attention_layout).setVisibility(View.GONE);
        findViewById(R.id.opt_friend_more_top_layout).setVisibility(View.GONE);
        findViewById(R.id.button_agree).setVisibility(View.VISIBLE);
        findViewById(R.id.button_ignore_friend_this_time).setVisibility(View.VISIBLE);
        findViewById(R.id.button_ignore_friend_this_time).setOnClickListener(commonOnClickListener);
    }

    private void BackOptIgnoreLetter() {
        findViewById(R.id.button_ignore_friend_this_time).setVisibility(View.GONE);
        findViewById(R.id.button_agree).setVisibility(View.GONE);
        findViewById(R.id.button_go_chat).setVisibility(View.VISIBLE);
        findViewById(R.id.button_send_gift).setVisibility(View.VISIBLE);
        findViewById(R.id.user_profile_add_attention_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.opt_friend_more_top_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Both title containers are emptied first, so a second run from onNewIntent does not add
     * duplicate buttons. The back button acts like the back key when MainTabActivity has not
     * started, and the right button opens AllPhotoActivity for mUid.
     */
    private void initTitleButton() {
        if ((LinearLayout) findViewById(R.id.add_leftView) != null) {
            ((LinearLayout) findViewById(R.id.add_leftView)).removeAllViews();
        }
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mExitButton = Common.getBackButNoClick(getApplicationContext());
        mExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                if (!MainTabActivity.mMainStart) {
                    UserProfileActivity.this.finish();
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), MainTabActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        });

        ((LinearLayout) findViewById(R.id.add_leftView)).addView(mExitButton, lParams);

        if ((LinearLayout) findViewById(R.id.add_rightView) != null) {
            ((LinearLayout) findViewById(R.id.add_rightView)).removeAllViews();
        }

        mShowallBut = Common.getFunctionBut(getApplicationContext(), R.string.all_photo);
        mShowallBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserProfileActivity.this, AllPhotoActivity.class);
                intent.putExtra("userId", mUid);
                intent.putExtra("possibleName", mChatFriend.getPossibleName());
                startActivity(intent);
            }
        });
        ((LinearLayout) findViewById(R.id.add_rightView)).addView(mShowallBut, lParams);
    }

    /**
     * Setting a background resource can replace the view's padding with the drawable's own, so 10
     * dp horizontal and 16 dp vertical padding is applied again after it.
     */
    private void initRefactorView(int layoutViewId, int imageId) {
        ((RelativeLayout) findViewById(layoutViewId)).setBackgroundResource(imageId);
        ((RelativeLayout) findViewById(layoutViewId)).setPadding(Common.dip2px(this, 10.0f),
                Common.dip2px(this, 16.0f), Common.dip2px(this, 10.0f), Common.dip2px(this, 16.0f));
    }

    /**
     * Fills three menu entries by friendType. Types 1, 2, 4, 5 and 8 get add friend, block or
     * unblock, and report; type 0 gets block or unblock, delete, and report. The block entry shows
     * black_friend_text when isBlack is UNBLACKSTATUS and the unblack text otherwise. For any
     * other type neither branch runs and both arrays keep their default zeros.
     */
    private void initMoreGrideView(ChatFriend chatFriend) {
        mmenuNameArray = new int[3];
        mimageResourceArray = new int[3];
        int flag = 0;
        if (chatFriend.friendType == 1) {
            flag = 1;
        }
        // The OR chain is nonzero exactly when friendType is 1, 8, 5, 4 or 2; for example
        // friendType 4 gives 0|0|0|1|0 = 1.
        if ((flag | (chatFriend.friendType == 8 ? 1 : 0) | (chatFriend.friendType == 5 ? 1 : 0)
                | (chatFriend.friendType == 4 ? 1 : 0) | (chatFriend.friendType == 2 ? 1 : 0)) != 0) {
            mmenuNameArray[0] = R.string.add_friend;
            mimageResourceArray[0] = R.drawable.say_hello_icon;

            mmenuNameArray[1] = mChatFriend.isBlack == ChatFriend.UNBLACKSTATUS ? R.string.black_friend_text
                    : R.string.unblack_friend_text;
            mimageResourceArray[1] = mChatFriend.isBlack == ChatFriend.UNBLACKSTATUS ? R.drawable.icon_black_friend
                    : R.drawable.icon_unblack_friend;

            mmenuNameArray[2] = R.string.inform;
            mimageResourceArray[2] = R.drawable.inform_icon;
        }
        if (chatFriend.friendType == 0) {
            mmenuNameArray[0] = mChatFriend.isBlack == ChatFriend.UNBLACKSTATUS ? R.string.black_friend_text
                    : R.string.unblack_friend_text;
            mimageResourceArray[0] = mChatFriend.isBlack == ChatFriend.UNBLACKSTATUS ? R.drawable.icon_black_friend
                    : R.drawable.icon_unblack_friend;

            mmenuNameArray[1] = R.string.delete_friend_text;
            mimageResourceArray[1] = R.drawable.btn_delete_friend;
            mmenuNameArray[2] = R.string.inform;
            mimageResourceArray[2] = R.drawable.inform_icon;
        }

    }
}
