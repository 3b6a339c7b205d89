/*
 * Drives the one-to-one chat screen's message list and its face pickers. A cursor adapter binds
 * each stored message into a row, choosing alignment, bubble background, avatar and send-status
 * badge, and inserting a time stamp when messages are far enough apart. Dynamic face packs come
 * through a grid adapter that lists images from assets or app files, a confirm dialog that starts
 * a download thread and records the pack's status, and a buy dialog that either opens a pay page
 * or, after checking the local K-coin balance, sends a score request to the service. The adapters
 * read activity fields directly (current friend, photos, screen width, distance text, long-click
 * listener), so these must be set before the list binds rows.
 */
package com.elvara.android.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.components.DetectSoftKeyboard;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.ChatMsg;
import com.elvara.android.data.DynamicPhiz;
import com.elvara.android.helper.CustomizedAlertDialog;
import com.elvara.android.helper.CustomizedContextMenuDialog;
import com.elvara.android.helper.WebHelper;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.android.utils.download.FileDownloader;
import com.elvara.common.log.Log;
import com.elvara.im.protocol.req.UserScoreRequestCommand;
import com.elvara.im.protocol.simpreq.GetFacePackRequest;
import com.elvara.im.utils.ScheduledAction;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PairChatActivity extends BaseActivity implements DetectSoftKeyboard.Listener, View.OnTouchListener,
        GestureDetector.OnGestureListener {

    private Context                        mContext;
    /**
     * Receives message code 2 carrying the pending purchase command when the scheduled action set
     * up in payByKmonkey runs.
     */
    private final Handler                  mHandler;
    /**
     * Holds the most recent alert; doDownloadPhizDialog dismisses any earlier one before replacing
     * it, so only one download prompt is up at a time.
     */
    private CustomizedAlertDialog          mDefineAlertDialog;

    /**
     * Set in bindView to the avatar currently showing the voice stop icon, together with mChatMsg
     * for the message it belongs to.
     */
    private volatile ImageView             mIconImageView;
    private ChatMsg                        mChatMsg;

    private ContentResolver   mResolver;

    /**
     * Grid of dynamic faces whose cells are tagged with each pack's download URL;
     * updateDownloadProgress finds a cell by that tag.
     */
    private GridView          mFaceSelect3;
    /**
     * 动态表情下载任务集合
     */
    private List<FileDownloader> downloaderList;
    
    /**
     * Distance text shown beneath every visible time stamp when it is non-empty; otherwise the
     * distance line is hidden.
     */
    private String            mFriendDistanceInfo;

    
    private ChatFriend              mCurrentChatFriend;    // 当前与之对话的单聊朋友
    /**
     * Either photo may be null; bindView then logs and leaves the avatar image as it was.
     */
    private Bitmap                   mMyPhoto, mFriendPhoto; // 自己跟好友彼此的头像缓存

    /**
     * View holder that DynamicGridAdapter keeps in each grid cell's tag, so a recycled cell skips
     * the findViewById lookup.
     */
    static class GifViewHolder {
        ImageView icon;
    }
    
    /**
     * Built fresh on every bindView call and never stored in the row's tag; it just carries the
     * four views to processChatContent.
     */
    private static class ListRow {
        TextView msg;
        TextView state;
        LinearLayout msgDirect;
        LinearLayout msgAddition;
    }
    
    /**
     * Set as the long-click listener on every row's message bubble, whose tag holds the message
     * code.
     */
    private KKOnLongClickListener optMenuClickListener;
   
    /**
     * 更新动态表情的下载进度
     */
    private void updateDownloadProgress(DynamicPhiz phiz, int downloadedSize, int fileSize) {
        // If the cell for this URL is not on screen, the update is dropped entirely, including the
        // database write of the downloaded size.
        final View v = mFaceSelect3.findViewWithTag(phiz.getDownloadUrl());
        if (v == null) {
            return;
        }
        ProgressBar bar = (ProgressBar) v.findViewById(R.id.face_progress_bar);
        if (bar != null) {
            // Unequal sizes mean the download is still running: the bar shows it, e.g. 40000 of
            // 100000 sets max 100000 and progress 40000, and the size is saved. Equal sizes mean
            // it has finished, so the status icon is swapped and the bar hidden.
            if (downloadedSize != fileSize) {
                bar.setVisibility(View.VISIBLE);
                bar.setMax(fileSize);
                bar.setProgress(downloadedSize);
                phiz.setDownloadedSize(downloadedSize);
                phiz.updatePhiz(mResolver);
            } else {
                setDynamicPhizStatusIcon(phiz, v);
                bar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops and removes every downloader with a matching URL, using the iterator's remove so the
     * list can change during the loop; downloadUrl must not be null because equals is called on
     * it.
     */
    private void stopDownload(String downloadUrl) {
        for (Iterator<FileDownloader> it = downloaderList.iterator(); it.hasNext();) {
            FileDownloader f = it.next();
            if (downloadUrl.equals(f.getDownloadUrl())) {
                f.stopThreads();
                it.remove();
            }
        }
    }

    /**
     * 弹出下载对话框
     * 
     * @param progressBar
     * @param phiz
     */
    private void doDownloadPhizDialog(final View progressBar, final DynamicPhiz phiz) {
        if (this.mDefineAlertDialog != null) {
            this.mDefineAlertDialog.dismiss();
        }

        this.mDefineAlertDialog = new CustomizedAlertDialog(this,
                R.drawable.define_dialog_info_icon, getString(R.string.download_dynamic_phiz),
                getString(R.string.confirm_download_phiz),
                new CustomizedAlertDialog.OnClickYesListener() {

                    // Order on confirm: show the cell's bar, start the download thread, then
                    // record status 1 for the pack and persist it so the status survives a rebind.
                    public void onClickYes() {
                        progressBar.findViewById(R.id.face_progress_bar).setVisibility(View.VISIBLE);
                        new FacePackageDownloadThread(PairChatActivity.this, phiz).start();// 开启下载任务线程
                        phiz.setStatus(1);
                        phiz.updatePhiz(getContentResolver());
                    }
                }, new CustomizedAlertDialog.OnClickNoListener() {

                    public void onClickNo() {
                    }
                });
        if (this.mDefineAlertDialog != null) {
            this.showAndManageDialog(this.mDefineAlertDialog);
        }
    }

    /**
     * 弹出购买动态表情的选项对话框,提示价格.
     * 
     * @param packId
     * @param price
     */
    private void buyDynamicPhiz(final int packId, final int price) {
        // The order of this array sets the menu positions handled below: 0 opens the VIP purchase
        // page, 1 pays with K coins.
        final int []resArrays = new int[]{R.string.buy_vip_privilege, R.string.k_coin_pay};
        String tips=String.format(getString(R.string.buy_dynamic_phiz_tips), price);
        final CustomizedContextMenuDialog contextMenuDialog = new CustomizedContextMenuDialog(this,
                                                                  R.drawable.define_appear_icon,
                                                                  getString(R.string.buy_dynamic_phiz_title), resArrays,
                                                                  new CustomizedContextMenuDialog.ContextOnClickNoListener() {

                                                                      public void onContextClickNo() {
                                                                      }
                                                                  });
        
        contextMenuDialog.show();
        contextMenuDialog.setContentTextView(tips);
        contextMenuDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow resArrays; any click, including an unknown position, dismisses
                // the menu.
                switch (position) {
                    case 0:
                        AttentionMeActivity.goPayWebView(mContext, "1",  getString(R.string.buy_vip_privilege), "112");
                        break;

                    case 1:
                        payByKmonkey(packId, price);
                        break;
                    default:
                        break;
                }
                contextMenuDialog.dismiss();
            }
        });
    }
    
    /**
     * 发送购买动态表情
     */
    private void payByKmonkey(final int packId, final int price) {
        // Only a balance strictly below the price leads to the recharge prompt: balance 5 with
        // price 8 shows it, while balance 8 with price 8 goes on to send the request.
        int local_kmonkey = Global.getMyKKMoney();
        if (local_kmonkey < price) {
            String mStrAlertTitle = this.getString(R.string.buy_dynamic_phiz_fail);
            String mStrAlertContent = this.getString(R.string.k_coin_rechargeable_alert);
            // 点击对话框“确认” 接口
            CustomizedAlertDialog.OnClickYesListener mClickYesListener = new CustomizedAlertDialog.OnClickYesListener() {

                public void onClickYes() {
                    WebHelper.startWebAppWithPath(PairChatActivity.this, 110,
                            false, getString(R.string.webapp_kmoney_name),
                            "/kmoney.html");
                    }
            };
            // 点击对话框“取消” 接口
            mDefineAlertDialog = new CustomizedAlertDialog(this,
                    R.drawable.define_buy_kpoint_icon, mStrAlertTitle,
                    mStrAlertContent, mClickYesListener,
                    new CustomizedAlertDialog.OnClickNoListener() {

                        public void onClickNo() {
                            // 取消
                        }
                    });

            // 显示对话框
            mDefineAlertDialog.show();
            // 设置按钮文字“充值K币”
            mDefineAlertDialog.setYesButText(getString(R.string.rechargealbe_k_coin));
        } else {
            // 支付请求
            GetFacePackRequest request = new GetFacePackRequest(packId);
            // 构造request IQRequestCommand
            final UserScoreRequestCommand userScoreRequestCommand = new UserScoreRequestCommand(
                    request);
            userScoreRequestCommand.mIqId = packId; // packId即iqid
            //发送request请求
            if (!isWaitingCommandResponse()) {
                // Cancelling the progress dialog cancels this command and resets the waiting
                // state, so a later purchase can be sent.
                showProgressDialog(PairChatActivity.this, 0, new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        cancelRequestCommand(userScoreRequestCommand);
                        isCommandResponseDelayedAndMakeDefaultStatus();
                    }
                }, true);

                // The scheduled action posts code 2 with the command to mHandler; it is registered
                // before the command is sent to the service.
                scheduleCommandResponse(0, new ScheduledAction() {

                    @Override
                    public void run() {
                        if (mHandler != null) {
                            mHandler.sendMessage(mHandler.obtainMessage(
                                    2, userScoreRequestCommand));
                        }
                    }

                });
                sendMessage2Service(1110, 3, userScoreRequestCommand);
            }
        }

    }

    /**
     * Keeps the activity through a weak reference so the adapter does not hold it alive. The
     * context must be a PairChatActivity or the cast throws, and bindView uses the referent
     * without a null check.
     */
    static class CursorChatAdapter extends ResourceCursorAdapter {
        private final WeakReference<PairChatActivity> mActivity;
        /**
         * The cursor given to the constructor; getItem reads from this one, not from any cursor
         * later handed to the adapter.
         */
        Cursor _cursor;
        int specialFriend_friendAsk_uid;

        public CursorChatAdapter(Context context, int layout, Cursor c, boolean autoRequery) {
            super(context, layout, c, autoRequery);
            mActivity = new WeakReference<PairChatActivity>((PairChatActivity) context);
            this._cursor = c;
            this.specialFriend_friendAsk_uid = 1000000001;

        }

        @Override
        public String getItem(int i) {
            // Reads the time column at whatever row the cursor points to now, since the index
            // argument is not used to move it; a closed cursor gives an empty string.
            if (_cursor.isClosed()) {
                return "";
            } else {
                return SU.parseTime2String(_cursor.getLong(_cursor.getColumnIndex(ChatMsg.TIME)));
            }
        }

        @Override
        public void bindView(View view, final Context context, Cursor cursor) {
            final PairChatActivity activity = mActivity.get();
            // No view holder is kept, so every bind repeats the findViewById lookups.
            ListRow list = new ListRow();
            list.msg = (TextView) view.findViewById(R.id.msg_content);
            list.state = (TextView) view.findViewById(R.id.chat_send_tag_tx);
            list.msgDirect = (LinearLayout) view.findViewById(R.id.msg_direction);
            list.msgAddition = (LinearLayout) view.findViewById(R.id.msg_addition_view);

           
            list.msgDirect.setOnLongClickListener(activity.optMenuClickListener);
            LayoutInflater inflater = LayoutInflater.from(context);

            LinearLayout msgContainer = (LinearLayout) view.findViewById(R.id.msg_container);
            LinearLayout friendFrameSend = (LinearLayout) view.findViewById(R.id.friend_frame_chat);
            LinearLayout friendFrameReceive = (LinearLayout) view.findViewById(R.id.friend_frame_chat2);

            ImageView personIcon = null;

            final ChatMsg chatMsg = ChatMsg.parserCursor(cursor);
            // Bubble width is capped at four sevenths of the screen, e.g. 720 px wide gives 2880 /
            // 7 = 411 px by integer division.
            list.msg.setMaxWidth(activity.mScreenWidth * 4 / 7);

            // The message code is put on the bubble, badge and text so click and long-click
            // handlers can tell which message was touched.
            list.msgDirect.setTag(chatMsg.code);
            list.state.setTag(chatMsg.code);
            list.msg.setTag(chatMsg.code);
            
            // Rows are recycled, so the extra area is cleared first; otherwise delay labels from
            // an earlier message would stay attached.
            list.msgAddition.removeAllViews();  //清除消息扩展区域视图
            list.msgAddition.setPadding(0, 0, 0, 0);
            
            // processChatContent fills the text and extras and returns whether this message should
            // be shown at all.
            boolean show = activity.processChatContent(chatMsg, list, inflater);
            
            String  clickMessageCode = chatMsg.code;//保存消息唯一ID
            
            // A hidden row is set to GONE and also given zero height so the list leaves no gap;
            // its time stamp and badge are hidden too.
            if (!show) {  
                view.setVisibility(View.GONE);
                view.getLayoutParams().height = 0;
                list.msgDirect.setVisibility(View.GONE);
               
                view.findViewById(R.id.time_container).setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.chat_send_tag_tx)).setVisibility(View.GONE);
                msgContainer.setGravity(Gravity.LEFT);
            } else {
                view.setVisibility(View.VISIBLE);
                list.msgDirect.setVisibility(View.VISIBLE);

                // The kind comes from the message code and picks the bubble background below.
                final int messageKind = Global.getMessageKindFromId(chatMsg.code);
                Bitmap photo = null;
               
                // Type 1 rows are laid out as the friend's messages: left-aligned with the
                // friend's photo and no send badge. Type 0 rows are right-aligned with the user's
                // own photo.
                if (chatMsg.type == 1) {
                    msgContainer.setGravity(Gravity.LEFT);

                    if(messageKind == 10 ||
                            messageKind == 13) {
                        list.msgDirect.setBackgroundResource(R.drawable.big_face_receive_bg);
                    } else {
                        list.msgDirect.setBackgroundResource(R.drawable.receive_msg_bk_selector);
                        
                        // Kind 2 overrides the receive background just set; the type check repeats
                        // what the enclosing branch already ensures.
                        if(messageKind == 2 && chatMsg.type == 1) {
                            list.msgDirect.setBackgroundResource(R.drawable.receive_ask_layout_bg);
                        }
                    }

                    list.state.setVisibility(View.GONE);

                    friendFrameSend.setVisibility(View.GONE);

                    // For the uid stored in this adapter the friend avatar frame is hidden and the
                    // bubble gets a 10 dp left margin in its place.
                    if (activity.mCurrentChatFriend.uid == specialFriend_friendAsk_uid
                            ) {
                        friendFrameReceive.setVisibility(View.GONE);
                        LinearLayout.LayoutParams lLayoutParams = (LinearLayout.LayoutParams) msgContainer
                                .getLayoutParams();
                        lLayoutParams.leftMargin = Common.dip2px(activity.mContext, 10);

                    } else {
                        friendFrameReceive.setVisibility(View.VISIBLE);
                    }

                    personIcon = (ImageView) view.findViewById(R.id.person_icon2);
                    photo = activity.mFriendPhoto;

                   //当消息延迟时,显示消息延迟时间
                    if (SU.delayMoreThanOneMinute(chatMsg.delayTime, chatMsg.time)) {
                        final TextView tvDelayTime = (TextView) inflater.inflate(R.layout.chat_content_delay,null)
                                .findViewById(R.id.msg_content_delay);
                        String offlineTime = activity.getString(R.string.delay_time_suffix);
                        offlineTime = offlineTime + SU.calcPairChatTime(activity, chatMsg.delayTime);
                        tvDelayTime.setText(offlineTime);
                        tvDelayTime.setMaxWidth(activity.mScreenWidth * 4 / 7);
                        list.msgAddition.addView(tvDelayTime);
                    }
                    

                } else if (chatMsg.type == 0) {

                    msgContainer.setGravity(Gravity.RIGHT);

                    if(messageKind == 10 ||
                            messageKind == 13) {
                        list.msgDirect.setBackgroundResource(R.drawable.big_face_send_bg);
                    } else {
                        list.msgDirect.setBackgroundResource(R.drawable.send_msg_bk_selector);
                    }

                    list.state.setVisibility(ViewGroup.VISIBLE);
                    friendFrameSend.setVisibility(View.VISIBLE);
                    friendFrameReceive.setVisibility(View.GONE);

                    personIcon = (ImageView) view.findViewById(R.id.person_icon);
                    photo = activity.mMyPhoto;

                    // Status 0 with media status 1 shows a tappable resend icon; 0 otherwise, and
                    // unknown values, show the sending tag; 1 and 2 show sent-to-server; 3 shows
                    // received.
                    switch (chatMsg.sendStatus) {
                        case 0:
                            if(chatMsg.mediaStatus == 1){
                                list.state.setBackgroundResource(R.drawable.resend_msg_icon);
                                // Resend changes the same ChatMsg object bound to this row, then
                                // sends it again as voice or picture depending on its kind. Other
                                // kinds are not sent again, though the badge is still hidden.
                                list.state.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View view) {
                                        ChatMsg msg=chatMsg;
                                        msg.mediaStatus=ChatMsg.MEDIA_FILE_UPLOAD_TO_FILESERVER;
                                        msg.sendStatus= ChatMsg.STATUS_SENDED_SERV;
                                        int kind = Global.getMessageKindFromId(msg.code);
                                        if(kind==Global.MSG_TYPE_MESSAGE_VOICE){
                                            activity.doMessageSendVoice(msg,false);
                                        } else if(kind==Global.MSG_TYPE_MESSAGE_PIC){
                                            activity.doMessageSendImage(msg,false);
                                        }
                                        view.setVisibility(ViewGroup.GONE);
                                    }
                                });
                                // The text is only an ideographic space and spaces, so the badge
                                // shows just the resend icon background.
                                list.state.setText("\u3000   ");
                            } else {
                                list.state.setBackgroundResource(R.drawable.tag_unsend);
                                list.state.setText(R.string.chat_content_sending_tag);
                                list.state.setOnClickListener(null);
                            }
                            break;

                        case 1:
                        case 2:
                            list.state.setBackgroundResource(R.drawable.tag_send_srv);
                            list.state.setText(R.string.chat_content_sended_tag);
                            list.state.setOnClickListener(null);
                            break;

                        case 3:
                            list.state.setBackgroundResource(R.drawable.tag_send_friend);
                            list.state.setText(R.string.chat_content_recieved_tag);
                            list.state.setOnClickListener(null);
                            break;

                        default:
                            list.state.setBackgroundResource(R.drawable.tag_unsend);
                            list.state.setText(R.string.chat_content_sending_tag);
                            list.state.setOnClickListener(null);
                            break;
                    }
                }
                
                // While this message's voice plays, the avatar becomes a stop button and the
                // activity remembers that icon and message. Otherwise the cached photo is shown,
                // and any click listener already on the avatar is left in place.
                if(activity.isVoicePlaying(clickMessageCode)){
                	personIcon.setImageResource(R.drawable.voice_stop);
                	personIcon.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							activity.stopVoiceData(chatMsg.code,true);
							
						}
					});
					activity.mIconImageView = personIcon;
					activity.mChatMsg = chatMsg;
                	
                } else {
	                if (photo != null) {
	                    personIcon.setImageBitmap(photo);
	                } else {
	                    Log.v("PairChatActivity", "the person avatar icon in null  !!!");
	                }
                }

                // 显示或隐藏时间戳
                try {
                    long time = chatMsg.time;

                    // The first row always shows its time stamp and, when known, the friend's
                    // distance.
                    if (cursor.getPosition() == 0) {
                        view.findViewById(R.id.time_container).setVisibility(View.VISIBLE);
                        TextView time_stamp = (TextView) view.findViewById(R.id.time_stamp);
                        time_stamp.setText(SU.calcMsgTime(activity, time));

                        TextView friend_distance = (TextView) view.findViewById(R.id.chat_msg_friend_distance);
                        if (!SU.isEmpty(activity.mFriendDistanceInfo)) {
                            friend_distance.setVisibility(View.VISIBLE);
                            friend_distance.setText(activity.getString(R.string.distance,
                                    activity.mFriendDistanceInfo));
                        } else {
                            friend_distance.setVisibility(View.GONE);
                        }
                    } else {

                        // Steps the cursor back one row to read the previous message's time; the
                        // stamp is shown only when SU.hasTenMinuteElapsed says enough time passed
                        // between the two.
                        cursor.moveToPrevious();
                        long pre = cursor.getLong(cursor.getColumnIndex(ChatMsg.TIME));
                        if (SU.hasTenMinuteElapsed(pre, time)) {
                            view.findViewById(R.id.time_container).setVisibility(View.VISIBLE);
                            TextView time_stamp = (TextView) view.findViewById(R.id.time_stamp);
                            time_stamp.setText(SU.calcMsgTime(activity, time));

                            TextView friend_distance = (TextView) view
                                    .findViewById(R.id.chat_msg_friend_distance);
                            if (!SU.isEmpty(activity.mFriendDistanceInfo)) {
                                friend_distance.setVisibility(View.VISIBLE);
                                friend_distance.setText(activity.getString(R.string.distance,
                                        activity.mFriendDistanceInfo));
                            } else {
                                friend_distance.setVisibility(View.GONE);
                            }
                        } else {
                            view.findViewById(R.id.time_container).setVisibility(View.GONE);
                        }

                    }
                } catch (Exception ex) {
                    // Any error while placing the stamp is only logged; the row stays visible with
                    // whatever stamp state it had.
                    Log.w("PairChatActivity", "exception: ", ex);
                }
            }
        }
    }

/**
 * GridView的Adapter
 */
class DynamicGridAdapter extends BaseAdapter {
    /** 文件列表 */
    private String[]        list;
    /**
     * Used for the files path; assetManager is set only in assets mode (type 0).
     */
    private Context         context;
    private AssetManager    assetManager;
    private LayoutInflater  mInflater;
    private String folderPath;
    private int type; // 0表示assets, 1表示files

    /**
     * 根据文件路径构造一个GridView的适配器对象。
     * 
     * @param c 上下文对象
     * @param folderPath assets或files下的文件夹路径
     * @param type 0表示assets, 1表示files
     */
    public DynamicGridAdapter(Context c, String folderPath, int type) {
        this.folderPath = folderPath;
        this.context = c;
        this.type = type;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The file list is built once here and never refreshed, so files added later do not appear
        // until a new adapter is made.
        buildList();
    }

    public int getCount() {
        // The list stays null for an empty path, an asset listing error, or a files folder that
        // cannot be listed, and the grid then shows nothing.
        return null != list ? list.length : 0;
    }

    private void buildList() {
        // A null or empty path leaves the list null, which getCount reports as zero items.
        if (null == folderPath || folderPath.equals("")) {
            return;
        }

        if (type == 0) {
            assetManager = context.getAssets();// 获取Assets管理对象

            try {
                // Lists every entry under the asset folder, subfolders included, without the .gif
                // filter used for app files.
                list = assetManager.list(folderPath);// 获取指定路径下的所有文件及文件目录
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (type == 1) {
            // Files mode reads from the app's private files directory, keeping only names that end
            // in .gif.
            File file = new File(context.getFilesDir() + "/" + folderPath);
            list = file.list(new FilenameFilter() {

                public boolean accept(File dir, String filename) {
                    return filename.endsWith(".gif");
                }
            });
        }
    }

    public Object getItem(int position) {
        // Returns the path relative to the assets or files root, e.g. folderPath "faces" and entry
        // "a.gif" give "faces/a.gif".
        return folderPath + "/" + list[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // 缓存器
        GifViewHolder holder = null;

        // A new cell gets a holder stored in its tag; a recycled cell reuses the holder already
        // there.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.dynamic_phiz_item, null);

            holder = new GifViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.dynamic_phiz_id);
            convertView.setTag(holder);
        } else {
            holder = (GifViewHolder) convertView.getTag();
        }
        // 先用流读取，然后创建位图
        InputStream is = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 1 decodes the image at full size.
        options.inSampleSize = 1;

        try {
            // The stream is opened again and decoded on every getView call, since decoded bitmaps
            // are not cached.
            if (type == 0) {
                is = assetManager.open(folderPath + "/" + list[position]);
            } else {
                is = new FileInputStream(context.getFilesDir() + "/" + folderPath + "/"
                        + list[position]);
            }
            // If the data cannot be decoded, decodeStream returns null and the cell is left blank.
            Bitmap bm = BitmapFactory.decodeStream(is, null, options);
            holder.icon.setImageBitmap(bm);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the stream is released even when decoding fails.
            if (null != is)
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return convertView;
    }
}

    /**
     * 表情适配
     * 
     */
    public static class EmojiSelectAdapter extends BaseAdapter {
        int mResource;
        /**
         * The caller's bitmap list is kept by reference, so the count and images follow any
         * changes made to that list.
         */
        ArrayList<Bitmap> mIcons;
        LayoutInflater mInflate;

        public EmojiSelectAdapter(Context context, int resource, ArrayList<Bitmap> icons) {
            mResource = resource;
            mIcons = icons;
            mInflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mIcons.size();
        }

        @Override
        public Bitmap getItem(int position) {
            return mIcons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView faceItem;
            // The tag here holds the ImageView itself rather than a holder object.
            if (convertView == null) {

                convertView = mInflate.inflate(mResource, parent, false);
                // Cells are made non-focusable, which keeps the grid's own item clicks working.
                convertView.setFocusable(false);

                faceItem = (ImageView) convertView.findViewById(R.id.face_item);
                convertView.setTag(faceItem);

            } else {
                faceItem = (ImageView) convertView.getTag();
            }
            faceItem.setImageBitmap(getItem(position));

            return convertView;

        }
    }
	
}
