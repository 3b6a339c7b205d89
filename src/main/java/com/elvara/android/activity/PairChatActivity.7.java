/*
 * Renders one chat message at a time into a list row and wires up what happens when the user taps
 * the rendered content. processChatContent reads the message kind from the message code and either
 * sets text on the row's TextView or collapses it and adds views to the row's addition layout.
 * Those views come from the media, friend-request, robot-action, big-face and dynamic-face
 * helpers. Tap handlers then route robot actions through dealGotoTypeEvent to a web page, a web
 * app, a profile or the notification tab. The shared Handler receives what-codes 107 and 117
 * posted from these paths, and the scroll state and theme flag fields change how rows are built.
 */
package com.elvara.android.activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.elvara.android.Global;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.components.AvatarLoader;
import com.elvara.android.components.DetectSoftKeyboard;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.ChatMsg;
import com.elvara.android.data.DynamicPhiz;
import com.elvara.android.data.MediaMessage;
import com.elvara.android.data.MediaMessage.MediaObject;
import com.elvara.android.data.Profile;
import com.elvara.android.data.Relation.FriendShipType;
import com.elvara.android.data.RobotActionMessage;
import com.elvara.android.helper.AvatarCache;
import com.elvara.android.helper.BigFaceListener;
import com.elvara.android.helper.WebHelper;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.GIFView;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PairChatActivity extends BaseActivity implements
        DetectSoftKeyboard.Listener, View.OnTouchListener, GestureDetector.OnGestureListener {

    // UI Threads
    private final Handler mHandler;

    private  Context mContext;
    private  int mFriendUid;
    private  ChatFriend mCurrentChatFriend;
    private  ContentResolver mResolver;
    /**
     * Compared with SCROLL_STATE_FLING in makeDynamicPhiz, so GIF faces built during a fling start
     * paused.
     */
    private int mCurrentScrollState;
    private int i;
    /**
     * When true, kind 12 messages are not forwarded to processTopTextContent, and
     * processChatContent returns true for them.
     */
    private boolean mIsCloseThemeMsg;

    /**
     * Groups an ImageView with the bitmap to show in it, for setImage; resize defaults to false,
     * so the view keeps its own layout size unless a caller sets the flag.
     */
    private class ImageViewMsgObj {
        public ImageView image;
        public Bitmap bitmap;
        public boolean resize;
        public ImageViewMsgObj() {
            resize = false;
        }
    }

    /**
     * Holds the views of one chat row: msgDirect is the row container, msg the text view, state a
     * status text and msgAddition the layout that receives inflated rich content.
     */
    private static class ListRow {
        LinearLayout msgDirect;
        TextView msg;
        TextView state;
        LinearLayout msgAddition;
    }

    /**
     * Does nothing when either the view or the bitmap is null. With resize set, the view's layout
     * size becomes the bitmap's pixel size, so a 120x80 bitmap gives a 120x80 view.
     */
    private void setImage(ImageViewMsgObj entry) {
        ImageView image = entry.image;
        Bitmap bitmap = entry.bitmap;

        if ((null == image) || (null == bitmap)) {
            return;
        }

        image.setImageBitmap(bitmap);

        if (entry.resize) {
            LayoutParams para;
            para = image.getLayoutParams();

            para.width = bitmap.getWidth();
            para.height = bitmap.getHeight();

            image.setLayoutParams(para);
        }
        image.invalidate();
    }

    private KKOnLongClickListener optMenuClickListener;

    /**
     * Status 0, 1 and 2 all show the download icon. Any other status shows the lock icon only when
     * the face is not bought, VIP status is not active and the price is nonzero; in every other
     * case the icon is hidden.
     */
    private void setDynamicPhizStatusIcon(DynamicPhiz dynamicPhiz,View v){
        int status = dynamicPhiz.getStatus();
        ImageView imageTag = (ImageView)v.findViewById(R.id.face_tip);
        if(status==2||status ==0||status ==1){
            imageTag.setVisibility(View.VISIBLE);
            imageTag.setImageResource(R.drawable.face_download);
        } else {
            if(!dynamicPhiz.isBuy()&& !Common.isAvailableVipStatus(mContext.getContentResolver())){
                if(dynamicPhiz.getPrice()!=0){
                    imageTag.setVisibility(View.VISIBLE);
                    imageTag.setImageResource(R.drawable.face_locked);
                } else {
                    imageTag.setVisibility(View.GONE);
                }
            } else {
                imageTag.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false when the message code is empty, and also for kind 12 when theme messages are
     * not closed. It returns true otherwise, including for empty content, which is shown as a
     * single space. The message kind comes from Global.getMessageKindFromId on the code and
     * selects the case.
     */
    private boolean processChatContent(ChatMsg chatMsg, ListRow listRow,
                                       LayoutInflater inflator) {
        String content = chatMsg.content;
        boolean isRichText = true;
        String msgId = chatMsg.code;
        if (TextUtils.isEmpty(msgId)) {
            return false;
        }
        if (TextUtils.isEmpty(content)) {
            if (Log.isDebugEnabled()) {
                Log.d("PairChatActivity", "Unexpected: empty msg content - " + chatMsg);
            }

            listRow.msg.setText(" ");
            return true;
        }

        int messageKind = Global.getMessageKindFromId(msgId);
        LayoutParams para = listRow.msg.getLayoutParams();

        switch (messageKind) {
            // multi-media messages
            case 1:
            case 20:
            case 21:
            case 22:
            case 30:
            case 31:
            case 32:
                // Height 0 collapses the text view so that only the media views added to
                // msgAddition show. A malformed or invalid payload is only logged and leaves the
                // row empty.
                para.height = 0;
                listRow.msg.setText("");

                MediaMessage mediaMsg = new MediaMessage(content);
                if (mediaMsg.isBadFormat || !mediaMsg.isValid()) {
                    Log.d("PairChatActivity", "Invalid multi-media message content");
                    Log.v("PairChatActivity", "The content: " + content);
                } else {
                    // Each media item adds its own view, so a message with a text item and an
                    // image item stacks both in msgAddition in payload order.
                    for (MediaObject item : mediaMsg.items) {
                        processMediaObject(chatMsg, item, listRow, inflator);
                    }
                }
                break;

            // plain text
            case 0:
                para.height = LayoutParams.WRAP_CONTENT;
                para.width = LayoutParams.WRAP_CONTENT;
                checkReplaceFace(listRow.msg, content);
                // Passing null removes any click listener set on these views earlier, while the
                // long-click menu listener stays on the text.
                listRow.msgDirect.setOnClickListener(null);
                listRow.msg.setOnLongClickListener(optMenuClickListener);
                break;

            // big face
            case 10:
                listRow.msg.setText("");
                para.height = 0;
                ImageView imageView = new ImageView(this);
                String text = content;
                // Drops the first and last characters, so "[smile]" becomes "smile". The full
                // bracketed content is still the key used for the callback map lookup.
                text = text.substring(1, text.length() - 1);
                BigFaceListener bigImg = new BigFaceListener(text,
                        mCurrentChatFriend.uid);
                BigFaceListener.BigFaceCallBack callBack = BigFaceListener.mBigFaceCallBackMap
                        .get(content);
                // A callback already in the map for this content is reused. Otherwise a new one
                // posts what-code 107 to mHandler when the download returns a bitmap.
                if (callBack == null) {
                    callBack = new BigFaceListener.BigFaceCallBack() {
                        public void onDownLoadSuccess(Bitmap bitmap) {
                            if (bitmap != null) {
                                mHandler.sendEmptyMessage(107);
                            } else {
                                Log.e("PairChatActivity",
                                        "获取大表情图失败，程序有错误!");
                            }
                        }

                        public void onDownLoadfail() {
                        }
                    };
                }

                Bitmap bitmap = bigImg.getLargeBitmap(callBack);

                // A null bitmap means the image is not yet available, so the refresh placeholder
                // is shown until the callback fires.
                if (null == bitmap) {
                    Log.v("PairChatActivity", "FACE callBack is null");
                    imageView.setImageResource(R.drawable.face_download_refresh);
                } else {
                    imageView.setImageBitmap(bitmap);
                }

                listRow.msgAddition.addView(imageView, new LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                break;
            // friend request
            case 2:
                // A type other than 0 gets the full request card from processFriendAsk. Type 0
                // shows only the fixed request text.
                if (chatMsg.type != 0) {
                    para.height = 0;
                    listRow.msg.setText("");
                    processFriendAsk(chatMsg, listRow, inflator);
                } else {
                    para.height = LayoutParams.WRAP_CONTENT;
                    content = getString(R.string.chatMsg_send_ask_friend);
                    listRow.msg.setText(content);
                    listRow.msg.setOnClickListener(null);
                    listRow.msgDirect.setOnClickListener(null);
                    listRow.msg.setOnLongClickListener(optMenuClickListener);
                }
                break;
            // friend request agreed
            case 3:
                para.height = LayoutParams.WRAP_CONTENT;
                content = getString(R.string.chatMsg_send_agree_friend_ask);
                listRow.msg.setText(content);
                listRow.msg.setOnClickListener(null);
                listRow.msgDirect.setOnClickListener(null);
                listRow.msg.setOnLongClickListener(optMenuClickListener);
                break;
            // friend request rejected
            case 4:
                para.height = LayoutParams.WRAP_CONTENT;
                content = getString(R.string.chatMsg_send_reject_friend_ask);
                listRow.msg.setText(content);
                listRow.msg.setOnClickListener(null);
                listRow.msgDirect.setOnClickListener(null);
                listRow.msg.setOnLongClickListener(optMenuClickListener);
                break;
            case 8:
                para.height = LayoutParams.WRAP_CONTENT;
                listRow.msg.setText(content);
                listRow.msg.setOnClickListener(null);
                listRow.msgDirect.setOnClickListener(null);
                listRow.msg.setOnLongClickListener(optMenuClickListener);
                break;
            case 9://设置主题消息
                para.height = LayoutParams.WRAP_CONTENT;
                listRow.msg.setText(R.string.update_wall_paper);
                listRow.msg.setOnClickListener(null);
                listRow.msgDirect.setOnClickListener(null);
                listRow.msg.setOnLongClickListener(optMenuClickListener);
                break;
            // robot action message
            case 11:
            	listRow.msg.setText("");
                para.height = 0;
                processRobotActionContent(chatMsg, listRow, inflator);
                listRow.msg.setOnLongClickListener(optMenuClickListener);
                break;

            // dynamic face
            case 13:
                listRow.msg.setText("");
                para.height = 0;
                // The GIF view is sized from the GIF's own width and height rather than
                // WRAP_CONTENT.
                GIFView gif = makeDynamicPhiz(content, chatMsg.id);
                listRow.msgAddition.addView(gif, new LayoutParams(gif.getGifWidth(),gif.getGifHeight()));
                listRow.msgAddition.setOnClickListener(null);
                listRow.msgDirect.setOnClickListener(null);

                break;

            // top text (theme) message
            case 12:
                // The top text is posted through the handler instead of being drawn in this row.
                if (!mIsCloseThemeMsg) {
                    processTopTextContent(chatMsg);
                    isRichText = false;
                }
                break;
            default:
                Log.d("PairChatActivity", "Unkown message type in message id - " + msgId);
                para.height = LayoutParams.WRAP_CONTENT;
                listRow.msg.setText(content);
                listRow.msg.setOnClickListener(null);
                listRow.msgDirect.setOnClickListener(null);
                break;
        }

        return isRichText;
    }

    /**
     * Example: content "[abc_01]" becomes fileName "abc_01", subId {"abc","01"} and path
     * "dynamic_phiz/abc/abc_01.gif". The asset folder is searched only when the name has an
     * underscore, and findInner becomes 1 when a folder named "abc" exists among the
     * "dynamic_phiz" assets.
     */
    private GIFView makeDynamicPhiz(String content, int id) {
        String fileName = content.replace("[", "").replace("]", "");
        String[] subId = fileName.split("_");
        String path = "dynamic_phiz/" + subId[0] + "/" + fileName + ".gif";

        int findInner = 0;

        if (subId.length > 1) {
            // 判断如果是内置表情
            try {
                String[] data = this.getResources().getAssets().list("dynamic_phiz");
                // This loop's own i hides the field i and leaves the field unchanged.
                for (int i = 0; i < data.length; i++) {
                    if (data[i].equals(subId[0])) {
                        findInner = 1;
                        break;
                    }
                }
            } catch (IOException e) {
                Log.e("PairChatActivity", "get dynamic_phiz fail !!!" ,e);
            }
        }

        GIFView gifView;
        boolean play = true;
        if (mCurrentScrollState == OnScrollListener.SCROLL_STATE_FLING) {
            play = false;
        }
        gifView = new GIFView(this, path, findInner, id, play);
        gifView.setId(id);
        // When GIFView reports the file missing, it is downloaded under the app's files dir. This
        // happens only if the resolved path stays inside files/dynamic_phiz, so a name containing
        // ".." that climbs out is logged and not fetched.
        if (!gifView.isFind()) {
            File phizDir = new File(getFilesDir(), "dynamic_phiz");
            if (isInsideFolder(phizDir, new File(getFilesDir(), path))) {
                downloadAndSetImage(gifView, fileName, getFilesDir() + "/" + path);
            } else {
                Log.w("PairChatActivity", "Invalid dynamic_phiz name - " + fileName);
            }
        }

        return gifView;

    }

    /**
     * Compares canonical paths, so "." and ".." segments are resolved first. The appended
     * separator stops a sibling such as "dynamic_phiz2/x" from matching base "dynamic_phiz". An
     * IOException during resolution counts as outside.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the text shown for TEXT items and for unsupported types, and null for image,
     * location and voice items, whose helpers build their own views.
     */
    private String processMediaObject(ChatMsg msg, MediaObject item,
                                      ListRow listRow, LayoutInflater inflator) {
        String msgId = msg.code;

        String content = null;
        switch (item.type) {
            case TEXT:
                content = item.fullText;
                processTextContent(content, inflator, listRow);
                break;

            case IMAGE:
                processImageContent(item, msgId, inflator, listRow);
                break;

            case LOCATION:
                processLocationContent(item, msgId, inflator, listRow, msg);
                break;

            case VOICE:
                processVoiceContent(item, msgId, msg, inflator, listRow);
                break;

            default:
                content = getString(R.string.unsupport_content_old_version);
                processTextContent(content, inflator, listRow);
                listRow.msg.setOnClickListener(null);
                break;
        }
        return content;
    }

    /**
     * A content string that is not valid JSON is logged and nothing is added to the row. Missing
     * numeric fields read as 0 and missing strings as empty through optInt and optString.
     */
    private void processFriendAsk(ChatMsg msg, ListRow listRow,
                                  LayoutInflater inflator) {
        JSONObject contentJsonObject;
        try {
            contentJsonObject = new JSONObject(msg.content);
            Log.v("PairChatActivity", "get the ask profile contentJson is: "
                    + contentJsonObject);
        } catch (JSONException e) {
            Log.e("PairChatActivity", "processFriendAsk,json error:" + msg.content);
            return;
        }
        final int uid = contentJsonObject.optInt("uid");
        final String hi_msgString = contentJsonObject.optString("hiMsg");
        final int sex = contentJsonObject.optInt("sex");
        String avatarFileIds = contentJsonObject.optString("photoids");

        View view_friendAsk = inflator.inflate(R.layout.chat_content_friend_ask, null);
        // 昵称
        TextView user_nameTextView = (TextView) view_friendAsk.findViewById(R.id.textView_userName);

        // The local contact's display name wins over the nickName sent in the request. The
        // nickName is used when the uid is unknown locally or the lookup returns null.
        if (ChatFriend.containsUid(mResolver, uid) > 0) {
            // 如果本地已经存在此人，找出此人，显示ta的名字
            ChatFriend chatFriend = ChatFriend.getChatFriendByUid(mResolver,
                    uid);
            if (chatFriend != null) {
                user_nameTextView.setText(chatFriend.getPossibleName());
            } else {
                user_nameTextView.setText(contentJsonObject.optString("nickName"));
            }

        } else {
            // 本地缓存没有此人，则显示他的nickName
            user_nameTextView.setText(contentJsonObject.optString("nickName"));
        }

        // 所加好友时验证消息
        TextView hi_msgTextView = (TextView) view_friendAsk.findViewById(R.id.textView_hi_msg);
        hi_msgTextView.setText(hi_msgString);

        // KID
        TextView kid_TextView = (TextView) view_friendAsk.findViewById(R.id.textView_KID);
        kid_TextView.setText(getString(R.string.kk_code,
                contentJsonObject.optString("account_id")));
        // 填入头像
        ImageView imageView_avatar = (ImageView) view_friendAsk
                .findViewById(R.id.imageView_avater);
        // The first file id from the photoids string picks the photo. The cache entry for this uid
        // is removed before the loader runs.
        String mainPhoto = SU.getFirstAvatarFileId(avatarFileIds);
        Log.v("PairChatActivity", "photoId: " + mainPhoto);
        AvatarLoader mAvatarLoader = new AvatarLoader();
        AvatarCache.remove(uid);
        mAvatarLoader.loadPhoto(uid, sex, imageView_avatar, mainPhoto);

        // 添加朋友类型
        ImageView friendshipImageView = (ImageView) view_friendAsk.findViewById(R.id.imageView_friendShip);
        TextView friendshipTextView = (TextView)view_friendAsk.findViewById(R.id.textView_friendShip);
        String friendShipTypeString = contentJsonObject.optString("friendShipType");
        FriendShipType ship = FriendShipType.FindFriend;
        // An empty type keeps FindFriend. FindFriend shares its branch with default, so any other
        // unlisted constant shows the find-friend icon and text.
        if (!TextUtils.isEmpty(friendShipTypeString)) {
        	ship = FriendShipType.valueOf(friendShipTypeString);
        }
        String friendShipTipString = getString(R.string.last_msg_friend_request);
        switch (ship) {
		case FindFriend:
		default:
			friendshipImageView.setImageResource(R.drawable.find_friend_ask_icon);
			friendshipTextView.setText(friendShipTipString + getString(R.string.tab_find));
			break;
		case MaybeFriends:
			friendshipImageView.setImageResource(R.drawable.maybe_friend_ask_icon);
			friendshipTextView.setText(friendShipTipString + getString(R.string.tab_maybe_friend));
			break;
		case LocationFriend:
			friendshipImageView.setImageResource(R.drawable.around_friend_ask_icon);
			friendshipTextView.setText(friendShipTipString + getString(R.string.location_friend_title));
			break;
		}
        
        // 点击进入对方资料界面
        view_friendAsk.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(PairChatActivity.this, UserProfileActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("uid", uid);
                intent.putExtra("fromRequestMsg", "view_friendAsk");
                // 添加朋友时，所添加朋友的备注信息
                intent.putExtra("hiMsg", hi_msgString);
                PairChatActivity.this.startActivity(intent);
            }
        });

        view_friendAsk.setOnLongClickListener(optMenuClickListener);
        listRow.msgAddition.addView(view_friendAsk);

    }


    /**
     * Empty content posts nothing. Otherwise what-code 117 goes to the UI handler with the content
     * as its obj.
     */
    private void processTopTextContent(ChatMsg msg) {
        Log.d("PairChatActivity", "process top text content is: " + msg.content);
        if (!SU.isEmpty(msg.content)) {
            this.mHandler.sendMessage(this.mHandler.obtainMessage(
                    117, msg.content));
        }
    }

    /**
     * Prepares and sends on a new background thread. Content that does not parse as a valid media
     * message is sent as the plain kind 12 command. Valid media gets that command attached as
     * messageCommand, with mediaStatus 2, and the media message is sent instead.
     */
    private void sendThemeNotiMessage(final String content) {
        new Thread() {

            @Override
            public void run() {
                int sendSc = 0;
                MediaMessage mediaMsg = new MediaMessage(content);
                if (mediaMsg.isBadFormat || !mediaMsg.isValid()) {
                    sendMessageOut(ChatMsg.prepareSendMessage(
                            12, content,
                            mFriendUid, mResolver, sendSc));
                } else {
                    mediaMsg.mediaStatus = 2;
                    mediaMsg.messageCommand = ChatMsg.prepareSendMessage(
                            12, content,
                            mFriendUid, mResolver, sendSc);
                    sendMessageOut(mediaMsg);
                }
            }

        }.start();
    }

    /**
     * Overwritten by every robot row that is processed, so it holds only the most recently parsed
     * message.
     */
    RobotActionMessage actionMessage;

    private void processRobotActionContent(ChatMsg msg, ListRow listRow,
                                           LayoutInflater inflator) {
        LinearLayout linearLayout = (LinearLayout) inflator
                .inflate(R.layout.chat_content_nolink_text, null);
        listRow.msgAddition.addView(linearLayout);
        TextView messageTextView = (TextView) linearLayout
                .findViewById(R.id.msg_content_nolink_text);
        // The text is capped at four sevenths of the screen width, for example 411 px on a 720 px
        // screen.
        messageTextView.setMaxWidth(mScreenWidth * 4 / 7);
        actionMessage = RobotActionMessage.getRobotActionMessage(msg.content);
        if (actionMessage != null) {
            messageTextView.setText(actionMessage.desc);
            // The parsed message is stored as each view's tag, and the click handlers read it back
            // from the clicked view. A tap therefore acts on that row's message, not on the shared
            // field that later rows replace. A null parse adds an empty text view with no tap
            // action.
            linearLayout.setTag(actionMessage);
            linearLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dealGotoTypeEvent((RobotActionMessage) v.getTag());
                }
            });
            listRow.msgDirect.setTag(actionMessage);
            listRow.msgDirect.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dealGotoTypeEvent((RobotActionMessage) v.getTag());
                }
            });
        }
    }

    /**
     * Dispatches on gotoType: "openwebapp", "web", "space" and "ntf" each open a different
     * destination, and any other value does nothing.
     */
    private void dealGotoTypeEvent(RobotActionMessage actionMessage) {
        if (actionMessage.gotoType.equals("openwebapp")) {
            jumpToWebApp(actionMessage);
        }else if (actionMessage.gotoType.equals("web")) {
            jumpToWeb(actionMessage.webLink);
        }else if (actionMessage.gotoType.equals("space")) {
            jumpToUserProfile(actionMessage);
        }else if (actionMessage.gotoType.equals("ntf")) {
            jumpToSystemNotiMsgFace();
        }
    }

    /**
     * The profile is filled only from fields carried in the robot message, with no local lookup,
     * before it is handed to Common.goFriendProfile.
     */
    private void jumpToUserProfile(RobotActionMessage actionMessage) {
        ChatFriend chatFriend = new ChatFriend();
        chatFriend.profile = new Profile();
        chatFriend.profile.uid = actionMessage.toUid;
        chatFriend.profile.accountId = actionMessage.toAccount;
        chatFriend.profile.nickName = actionMessage.nickName;
        chatFriend.profile.sex=actionMessage.sex;
        chatFriend.profile.starSign = actionMessage.constellation;
        chatFriend.profile.weiboBind = actionMessage.weiboBind;
        chatFriend.profile.morePhoto  = actionMessage.morePhoto;
        chatFriend.profile.avatarFileId = actionMessage.photoId;
        chatFriend.profile.time = actionMessage.time;
        chatFriend.profile.modifyTime = actionMessage.lastModifyDateTime;

        Common.goFriendProfile(mContext,chatFriend);
    }
    /**
     * Empty URLs are rejected, and the URL is trimmed before parsing and opened with a plain
     * ACTION_VIEW intent.
     */
    private void jumpToWeb(String url) {
        if (SU.isEmpty(url)) {
            Log.w("PairChatActivity", "Empty url");
            return;
        }

        Uri uri = Uri.parse(url.trim());
        if (uri == null) {
            Log.w("PairChatActivity", "Invalid url - " + url);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        mContext.startActivity(intent);
    }

    /**
     * Without an app path nothing is opened. The id, full-screen flag, name and path are passed
     * through as received.
     */
    private void jumpToWebApp(RobotActionMessage actionMessage) {
        if (SU.isEmpty(actionMessage.appPath)) {
            Log.w("PairChatActivity", "Unexpected: not appPath for open webapp !!!");
            return;
        }

        WebHelper.startWebAppWithPath(mContext,actionMessage.appId,actionMessage.isFullScreen,
                actionMessage.appName,actionMessage.appPath);
    }

    /**
     * The preference flag and the static tab index are set before the intent starts
     * MainTabActivity, so both are in place when that activity runs.
     */
    private void jumpToSystemNotiMsgFace() {
        KKPreferenceManager.setIsNeedSkipToSystemNotification(true);
        MainTabActivity._mCurrentTab = 1;
        Intent intent = new Intent(mContext,MainTabActivity.class);
        startActivity(intent);
    }
}
