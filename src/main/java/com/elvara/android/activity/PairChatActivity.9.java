/*
 * Handles the sending side of a one-to-one chat screen: recording and sending voice clips,
 * launching the camera, sending images with optional text, building location messages, and
 * switching among four face tabs that insert faces into the input box. Outgoing media is wrapped
 * in a MediaMessage whose JSON becomes the content of a message command passed to sendMessageOut.
 * Location sending is a chain: a location fix is requested, a map image is fetched, and the stored
 * chat message's getMapState and content are updated at each step before the final send. The
 * bundle field holds the codes of pending location requests, so a code is never requested twice
 * while pending, and every outcome removes its key. Voice recording state lives in three
 * AtomicBooleans that cancelVoiceRecorder and stopMediaRecorder reset.
 */
package com.elvara.android.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;

import com.baidu.location.BDLocation;
import com.elvara.android.Config;
import com.elvara.android.Constants;
import com.elvara.android.Global;
import com.elvara.android.KKApplication;
import com.elvara.android.R;
import com.elvara.android.components.DetectSoftKeyboard;
import com.elvara.android.components.FaceSelectAdapterForText;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.ChatMsg;
import com.elvara.android.data.DynamicPhiz;
import com.elvara.android.data.MediaMessage;
import com.elvara.android.helper.CustomizedAlertDialog;
import com.elvara.android.helper.LocationHelper;
import com.elvara.android.helper.MediaFileManager;
import com.elvara.android.helper.TextFaceParserCache;
import com.elvara.android.storage.DBHelper;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.location.GeoPoint;
import com.elvara.common.log.Log;
import com.elvara.common.utils.AndroidUtil;
import com.elvara.common.utils.ImageUtils;
import com.elvara.im.protocol.req.MessageRequestCommand;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as its own soft-keyboard, touch and gesture listener, so this one instance receives all of
 * those events.
 */
public class PairChatActivity extends BaseActivity implements DetectSoftKeyboard.Listener, View.OnTouchListener,
        GestureDetector.OnGestureListener {

    /**
     * Static, so it is shared by every instance of the screen; showDynamicPhizGrid indexes it with
     * the position clicked in the tab 3 grid, so its order must match that grid's items.
     */
    private static List<DynamicPhiz> mDynamicPhizList = null;

    // Customized alert dialog
    private CustomizedAlertDialog mDefineAlertDialog;

    /**
     * Cleared by cancelVoiceRecorder; nothing else shown here reads or sets it.
     */
    private final AtomicBoolean _isM9MovedInVoiceState;
    /**
     * Reset by stopMediaRecorder on both its success path and its failure path.
     */
    private final AtomicBoolean _isRecorderActionStarted;
    /**
     * Tells cancelVoiceRecorder whether stopMediaRecorder needs to run.
     */
    private final AtomicBoolean _isMediaRecorderStarted;
    private MediaRecorder mMediaRecorder;

    private Context mContext;
    private int mFriendUid;
    private ChatFriend mCurrentChatFriend;
    private ContentResolver mResolver;
    private AbsListView mChatMsgListView;
    private int i;
    /**
     * Receives message 2 from cancelVoiceRecorder.
     */
    private final Handler mVoiceHandler;
    /**
     * Receives message 116 when a map image cannot be stored.
     */
    private final Handler mHandler;
    // Chat message codes whose location request is in progress
    private final Bundle bundle;

    /**
     * The handler message is sent and the moved flag is cleared every time, but the recorder is
     * stopped only when it is marked as started, so a call while idle leaves the recorder
     * untouched.
     */
    private void cancelVoiceRecorder() {
        Log.v("PairChatActivity", "action:cancelVoiceRecorder");
        mVoiceHandler.sendEmptyMessage(2);
        _isM9MovedInVoiceState.set(false);
        if (_isMediaRecorderStarted.get()) {
            stopMediaRecorder();
        }
    }

    private void showHardWareExceptionDialog() {
        if (mDefineAlertDialog != null) {
            mDefineAlertDialog.dismiss();
        }
        mDefineAlertDialog = new CustomizedAlertDialog(this, R.drawable.define_dialog_info_icon, getString(R.string.exception_tips),
                getString(R.string.hareware_exception), new CustomizedAlertDialog.OnClickYesListener() {
            public void onClickYes() {

            }
        }, null);
        if (mDefineAlertDialog != null) {
            showAndManageDialog(mDefineAlertDialog);
        }
    }

    /**
     * Stop the media recorder.
     *
     * @return whether the stop action finished without a 'IllegalStateException'
     * exception.
     */
    private boolean stopMediaRecorder() {
        if (mMediaRecorder != null) {
            try {
                // Cleared before stop() so that, even if stop throws, the recorder is no longer
                // marked as started and a later cancel will not call stop again.
                _isMediaRecorderStarted.set(false);
                mMediaRecorder.stop();
                // The recorder is released only when Config.isRecorderNewNeeded() is true;
                // otherwise the same instance stays held in mMediaRecorder.
                if (Config.isRecorderNewNeeded()) {
                    mMediaRecorder.release();
                }
                Log.v("PairChatActivity", "Recorder stopped");
            } catch (IllegalStateException e) {
                Log.w("PairChatActivity", "stop recorder abnormal", e);
                // On failure the action flag is still reset, release is skipped and false is
                // returned.
                _isRecorderActionStarted.set(false);
                return false;
            }
            _isRecorderActionStarted.set(false);
        }

        // Also returns true when there is no recorder at all.
        return true;
    }

    /**
     * The command is built directly, not through ChatMsg.prepareSendMessage, and its id is the
     * existing chat message code, so the sent message matches the row whose getMapState the
     * location steps have been updating.
     */
    private void sendLocation2Friend(MediaMessage mediaMessage, String chatMsgCode) {
        MessageRequestCommand msg = new MessageRequestCommand(mCurrentChatFriend.uid, false);
        msg.id = chatMsgCode;
        msg.msgContent = mediaMessage.toJSON().toString();
        mediaMessage.messageCommand = msg;

        sendMessageOut(mediaMessage);
    }

    /**
     * Static path of the temp file made for the most recent camera launch with request code 201.
     */
    private static String mCurrentCameraFilepath;

    private void clickStartOriginalCamera() {
        // When AndroidUtil.hasStorage(true) is false, only a toast is shown and the camera is
        // never launched.
        if (!AndroidUtil.hasStorage(true)) {
            SU.showOwnToast(mContext, R.string.sdcard_no_writable);
        } else {

            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            try {
                // The temp file is created in the external cache directory before the camera
                // starts; if creation throws IOException, the error is logged and no camera is
                // launched.
                File tmp = File.createTempFile("camera", ".png",
                        new File(Constants.DIR_EXTERNAL_CACHE));
                mCurrentCameraFilepath = tmp.getAbsolutePath();
                // When Config.isSonyErisson() is true, the intent asks for the data to be returned
                // instead of an output URI, but the temp path is still recorded.
                if (Config.isSonyErisson()) {
                    intent.putExtra("return-data", true);
                } else {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmp));
                }
                startActivityForResult(intent, 201);
            } catch (IOException e) {
                Log.e("PairChatActivity", "Create tmp camera file faield", e);
            }
        }

    }

    /**
     * @param fileId          file id
     * @param thumb           base64 format thum image
     * @param size            image file size
     * @param needLocationMsg whether location info is requested; unused here
     * @param chatKind        the chat message kind
     * @param userInputText   the user's input content
     */
    private void sendImage2Friend(String fileId, String thumb, long size, boolean needLocationMsg, int chatKind, String userInputText) {
        // The size is cast to int; text parts are added in a fixed order, with the photo address
        // first and the user's text second.
        MediaMessage mediaMessage = MediaMessage.newImageMessage(fileId, (int) size, thumb);
        // The address is added only when one has arrived from the location callback and
        // mIsTakingPhotoNeedAddress is set.
        if (mPhotoAddress != null && mIsTakingPhotoNeedAddress) {
            mediaMessage.addTextMessage(mPhotoAddress);
        }
        if (!SU.isEmpty(userInputText)) {
            mediaMessage.addTextMessage(userInputText);
        }

        // Serialized only after the text parts are added, so the content includes them.
        String msgContent = mediaMessage.toJSON().toString();

        mediaMessage.messageCommand = ChatMsg.prepareSendMessage(chatKind, msgContent,
                mCurrentChatFriend.uid, mResolver, 0);
        sendMessageOut(mediaMessage);
    }

    private void sendVoice2Friend(String fileId, String mCurrentVoiceThumb, long mRecorderedTime) {
        // Category 1 by default; it becomes 32 only for the uid 1000000002 below.
        int chatMsgTypeByCategory = 1;

        // Always-scroll mode is set before any early return, so the list follows the newest row.
        mChatMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        String acturalTimeLen;
        // On this path the time is split by 10: 27 gives "2.7", 20 gives "2", and 2 (0 whole
        // units, remainder under 3) returns without sending anything.
        if (Config.isOldM9()) {
            int remainTime = (int) (mRecorderedTime % 10);
            long mRecorderedTimeSeconds = mRecorderedTime / 10;
            if (mRecorderedTimeSeconds <= 0 && remainTime < 3) {
                return;
            }
            acturalTimeLen = "" + mRecorderedTimeSeconds;
            if (remainTime > 0)
                acturalTimeLen += "." + remainTime;
        } else {

            // Here the time is divided by 1000 and cut to one digit after the point without
            // rounding: 2345 becomes "2.3" and 2399 becomes "2.3" too; this path has no
            // minimum-length check.
            float x = (float) mRecorderedTime / 1000;
            acturalTimeLen = String.valueOf(x);
            acturalTimeLen = acturalTimeLen.substring(0, acturalTimeLen.indexOf('.') + 2);
            Log.d("PairChatActivity", "发送出去有效录音时间为: " + acturalTimeLen + "秒");
        }

        // The recorded file is found by its fileId; if it is missing, the method only logs and
        // nothing is sent.
        File f = new File(MediaFileManager.getLocalMediaPathfile(fileId));
        if (!f.exists()) {
            Log.w("PairChatActivity", "Unexpected: the recorded file does not exist - " + fileId);
        } else {
            // An empty file is never sent; the toast tells a lack of free space
            // (Common.isAvaiableSpace(3) false) apart from an empty recording.
            if (f.length() == 0) {
                Log.w("PairChatActivity", "Unexpected: the recorded file length is 0");

                if (!Common.isAvaiableSpace(3)) {
                    SU.showOwnToast(mContext, R.string.loading_fail_no_space);
                } else {
                    SU.showOwnToast(this, R.string.recorder_zero_length);
                }
            } else {
                if (1000000002 == mCurrentChatFriend.uid)
                    chatMsgTypeByCategory = 32;
                // The file length is cast to int for the message size.
                MediaMessage mediaMessage = MediaMessage.newVoiceMessage(fileId, (int) f.length(), acturalTimeLen);
                String msgContent = mediaMessage.toJSON().toString();
                if (!SU.isEmpty(mCurrentVoiceThumb)) {
                    mediaMessage.addTextMessage(mCurrentVoiceThumb);
                }
                // The system-user check uses mFriendUid, while the rest of the method uses
                // mCurrentChatFriend.uid.
                if (Global.isSystemUser(mFriendUid)) {
                    mediaMessage.putKeyValueForFileObject("ext", "amr");
                }
                mediaMessage.messageCommand = ChatMsg.prepareSendMessage(chatMsgTypeByCategory, msgContent,
                        mCurrentChatFriend.uid, mResolver, 0);
                sendMessageOut(mediaMessage);
            }
        }
    }

    /**
     * It must be paired with unregisterPhoneCallListener, which passes the same phoneListener
     * instance so that its call-state callbacks stop.
     */
    private void registerPhoneCallListener() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    // 来\去电
    final PhoneStateListener phoneListener;

    /**
     * LISTEN_NONE stops all callbacks to phoneListener.
     */
    private void unregisterPhoneCallListener() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Stores a location chat message before any location is known; its content comes from
     * newLocationMessage with a null first argument, 0 and the string location_send_prepare, and
     * the generated message code stays local.
     */
    private void createLocationChatMsg() {

        String msgCode = Global.generateMessageId(1);
        MediaMessage mediaMessage = MediaMessage.newLocationMessage(null, 0, "location_send_prepare");
        String msgContent = mediaMessage.toJSON().toString();
        mChatMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        ChatMsg.saveChatMsgBeforeSend(1, msgCode, msgContent, mCurrentChatFriend.uid,
                mResolver, 0, 2);
    }

    /**
     * When needAddLocMsg is set, the stored row is marked with getMapState 2; transcript mode is
     * disabled before the update so the list does not jump to the bottom when the row changes.
     */
    private void getMyAddressMap(String chatMsgCode, boolean needAddLocMsg, boolean needNewLoc) {
        Log.v("PairChatActivity", "action:getMyAddressMap");
        if (needAddLocMsg) {
            ChatMsg chatMsg = DBHelper.getChatMsg(getContentResolver(), chatMsgCode);
            chatMsg.getMapState = 2;
            mChatMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
            DBHelper.updateChatMsg(getContentResolver(), chatMsg);
        }

        if (needNewLoc) {

            // A code already in the bundle is skipped, so repeated calls while a request is
            // pending start no second location request; when needNewLoc is false, no location is
            // requested at all.
            if (!bundle.containsKey(chatMsgCode)) {
                bundle.putString(chatMsgCode, chatMsgCode);
                initBaiduLocationClient(chatMsgCode, true);
            }
        }

    }

    /**
     * Registers a callback on the application and then starts location; param true drives the
     * map-message path for chatMsgCode, and param false only records the address for photos.
     */
    private void initBaiduLocationClient(final String chatMsgCode, final boolean param) {
        Log.i("PairChatActivity", "执行了定位方法！！");
        final KKApplication kkApp = (KKApplication) getApplication();
        kkApp.setBaiduLocListener(new KKApplication.BaiduLocListener() {

            @Override
            public void onGetBDLocResult(int type, BDLocation location, GeoPoint geoPoint) {
                Log.i("PairChatActivity", "定位方法返回了！！");
                Log.i("PairChatActivity", type + " " + location + " ," + geoPoint);
                if (param == true) {
                    ChatMsg currentChatMsg = DBHelper.getChatMsg(getContentResolver(), chatMsgCode);
                    // With a point, the bundle key stays until a getMapImage callback removes it;
                    // without one, the key is removed here and the row is marked 6.
                    if (geoPoint != null) {
                        getMapImage(geoPoint, chatMsgCode);
                    } else {
                        bundle.remove(chatMsgCode);
                        mChatMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);

                        currentChatMsg.getMapState = 6;
                        DBHelper.updateChatMsg(getContentResolver(), currentChatMsg);
                    }
                } else {
                    if (location != null) {
                        // Saved for sendImage2Friend, which appends it to later image messages.
                        mPhotoAddress = location.getAddrStr();
                        Log.v("PairChatActivity", "Got phot address: " + mPhotoAddress);
                    }
                }

            }
        });
        kkApp.startGetLocation();

    }

    /**
     * Every callback removes the bundle key and disables transcript mode before updating the row,
     * so each outcome frees the code for a new request.
     */
    private void getMapImage(final GeoPoint geoPoint, final String chatMsgCode) {
        Log.v("PairChatActivity", "action:getMapImage");
        Log.i("PairChatActivity", "执行了取图方法！！");
        LocationHelper.getMapImage(geoPoint, new LocationHelper.MapImageCallback() {

            @Override
            public void onImageReady(String fileId) {
                Log.i("PairChatActivity", "取图方法回调了！！");
                Log.v("PairChatActivity", "callback:onImageReady");
                bundle.remove(chatMsgCode);
                mChatMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                ChatMsg chatMsg = DBHelper.getChatMsg(getContentResolver(), chatMsgCode);
                // State 5 is written before backFromGotMapImage runs, so the row keeps 5 even if
                // that method later returns without sending.
                chatMsg.getMapState = 5;
                DBHelper.updateChatMsg(getContentResolver(), chatMsg);
                String s = geoPoint == null ? "" : LocationHelper.transferGeoPoint2String(geoPoint);
                backFromGotMapImage(fileId, s, chatMsgCode);

            }

            @Override
            public void onImageNotReady() {
                Log.i("PairChatActivity", "取图方法回调了！！");
                Log.v("PairChatActivity", "callback:onImageNotReady");
                bundle.remove(chatMsgCode);
                mChatMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                ChatMsg chatMsg = DBHelper.getChatMsg(getContentResolver(), chatMsgCode);
                chatMsg.getMapState = 6;
                DBHelper.updateChatMsg(getContentResolver(), chatMsg);
            }

            @Override
            public void onNoStorageSpace() {
                Log.i("PairChatActivity", "取图方法回调了!!");
                Log.v("PairChatActivity", "callback:onNoStorageSpace");
                bundle.remove(chatMsgCode);
                mChatMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                ChatMsg chatMsg = DBHelper.getChatMsg(getContentResolver(), chatMsgCode);
                chatMsg.getMapState = 6;
                DBHelper.updateChatMsg(getContentResolver(), chatMsg);
                // Only the no-storage outcome also notifies mHandler, with message 116.
                mHandler.sendEmptyMessage(116);
            }
        });

    }

    /**
     * Sends only when the map image file exists and is non-empty; the whole image, encoded as
     * Base64, becomes the thumb.
     */
    private void backFromGotMapImage(String fileId, String geoStr, String chatMsgCode) {
        Log.v("PairChatActivity", "action: backFromGotMapImage, will send loc message - geoStr:" + geoStr);
        String imageFilePath = MediaFileManager.getLocalMediaPathfile(fileId);
        File mImageFile = new File(imageFilePath);
        if (mImageFile.exists() && mImageFile.length() > 0) {
            ChatMsg chatMsg = DBHelper.getChatMsg(getContentResolver(), chatMsgCode);

            String thumb = "";
            try {
                thumb = ImageUtils.encodeFile2Base64String(imageFilePath);
            } catch (IOException e) {
                Log.e("PairChatActivity", "generate thum io error", e);
                // An encoding failure returns early, so the row keeps its earlier content and
                // nothing is sent.
                return;
            }
            MediaMessage mediaMessage = MediaMessage.newLocationMessageWithThumb(thumb, geoStr);
            String msgContent = mediaMessage.toJSON().toString();

            // The final JSON is written to the stored row before sending, so the local message
            // shows the same content the friend receives.
            chatMsg.content = msgContent;
            mChatMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
            DBHelper.updateChatMsg(getContentResolver(), chatMsg);

            sendLocation2Friend(mediaMessage, chatMsgCode);
        } else {
            Log.e("PairChatActivity", "Unexpected: loc image file does not exist");
        }
    }

    /**
     * Exactly one of these tab buttons is disabled at a time, which marks the selected tab.
     */
    private ImageButton mFaceTab1, mFaceTab2, mFaceTab3, mFaceTab4;
    /**
     * Each grid is shown only while its matching tab is the selected one.
     */
    private GridView mFaceSelect1, mFaceSelect2, mFaceSelect3, mFaceSelect4;

    private int mInsertFacePosition;// 用户再次插入表情item的位置
    private ExaggerateFaceSelectAdapter mBigFaceAdapter;

    /**
     * Ids face_tab2, face_tab3 and face_tab4 choose those tabs; any other id falls through to tab
     * 1. Each branch hides the other grids, shows one grid, and then fills it.
     */
    private void updataFaveSelect(int id, EditText editText) {

        switch (id) {
            case R.id.face_tab2:
                Log.d("PairChatActivity", "On Face Tab_2");
                mFaceTab1.setEnabled(true);
                mFaceSelect1.setVisibility(View.GONE);
                mFaceTab2.setEnabled(false);
                mFaceSelect2.setVisibility(View.VISIBLE);
                mFaceTab3.setEnabled(true);
                mFaceSelect3.setVisibility(View.GONE);
                mFaceTab4.setEnabled(true);
                mFaceSelect4.setVisibility(View.GONE);
                showEmojiSelectDialog(editText);
                break;
            case R.id.face_tab3:
                Log.d("PairChatActivity", "On Face Tab_3");
                mFaceTab1.setEnabled(true);
                mFaceSelect1.setVisibility(View.GONE);
                mFaceTab2.setEnabled(true);
                mFaceSelect2.setVisibility(View.GONE);
                mFaceTab3.setEnabled(false);
                mFaceSelect3.setVisibility(View.VISIBLE);
                mFaceTab4.setEnabled(true);
                mFaceSelect4.setVisibility(View.GONE);
                showFaceContentForTab3();

                break;
            case R.id.face_tab4:
                Log.d("PairChatActivity", "On Face Tab_3");
                mFaceTab1.setEnabled(true);
                mFaceSelect1.setVisibility(View.GONE);
                mFaceTab2.setEnabled(true);
                mFaceSelect2.setVisibility(View.GONE);
                mFaceTab3.setEnabled(true);
                mFaceSelect3.setVisibility(View.GONE);
                mFaceTab4.setEnabled(false);
                mFaceSelect4.setVisibility(View.VISIBLE);
                showFaceContentForTab3(editText);

                break;
            default: {
                Log.d("PairChatActivity", "On Face Tab_1");
                mFaceTab1.setEnabled(false);
                mFaceSelect1.setVisibility(View.VISIBLE);
                mFaceTab2.setEnabled(true);
                mFaceSelect2.setVisibility(View.GONE);
                mFaceTab3.setEnabled(true);
                mFaceSelect3.setVisibility(View.GONE);
                mFaceTab4.setEnabled(true);
                mFaceSelect4.setVisibility(View.GONE);
                showFaceSelectDialog(editText);
                break;
            }

        }
    }

    private void showFaceContentForTab3() {
        // The list is reloaded on every call, but the adapter is built only once, from the list
        // present at that first call.
        mDynamicPhizList = DynamicPhiz.getPhizList(getContentResolver());

        if (mBigFaceAdapter == null)
            mBigFaceAdapter = new ExaggerateFaceSelectAdapter(mContext, R.layout.face_tab2_content_item, mDynamicPhizList);
        mFaceSelect3.setAdapter(mBigFaceAdapter);
        // A transparent selector (ColorDrawable(0)) hides the grid's default click highlight.
        mFaceSelect3.setSelector(new ColorDrawable(0));
        mFaceSelect3.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DynamicPhiz phiz = mBigFaceAdapter.getItem(position);
                // Statuses 1 and 2 swap each other: pausing stores 2 and restarting stores 1; each
                // change is saved with updatePhiz. Any status other than 0, 1 or 2 opens that
                // package's grid.
                if (phiz.getStatus() == 0) {
                    //开始下载
                    doDownloadPhizDialog(view.findViewById(R.id.face_progress_bar), phiz);
                } else if (phiz.getStatus() == 1) {
                    //暂停下载
                    stopDownload(phiz.getDownloadUrl());
                    phiz.setStatus(2);
                    phiz.updatePhiz(getContentResolver());
                } else if (phiz.getStatus() == 2) {
                    //重新下载
                    new FacePackageDownloadThread(PairChatActivity.this, phiz).start();
                    phiz.setStatus(1);
                    phiz.updatePhiz(getContentResolver());
                } else {
                    //已下载后显示表情
                    showDynamicPhizGrid(position);
                }
            }
        });
    }

    /**
     * Reads its items from "dynamic_phiz/" plus the package name; the click listener receives the
     * package position, and the container animates in before it is made visible.
     */
    private void showDynamicPhizGrid(int pos) {
        DynamicPhiz phiz = mDynamicPhizList.get(pos);

        GridView gv = (GridView) findViewById(R.id.dynamic_phiz_gridview);
        DynamicGridAdapter ga = new DynamicGridAdapter(this, "dynamic_phiz/" + phiz.getPhizPName(), phiz.getType());
        gv.setAdapter(ga);
        gv.setOnItemClickListener(new ItemClickListener(pos));
        findViewById(R.id.dynamic_phiz_container).startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_to_top));
        findViewById(R.id.dynamic_phiz_container).setVisibility(View.VISIBLE);
    }

    /**
     * Fills the tab 4 grid with the text faces and inserts the tapped face at the cursor, keeping
     * the input at 1000 characters or fewer.
     */
    private void showFaceContentForTab3(final EditText editText) {
        mFaceSelect4.setAdapter(new FaceSelectAdapterForText(this, R.layout.face_tab3_content_item, TextFaceParserCache.mFaceList));

        mFaceSelect4.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int parentPosition, long id) {

                // The cursor is read before any change, because setText(null) below would reset
                // it.
                mInsertFacePosition = editText.getSelectionStart();
                int out = editText.getText().length();
                // 超出最大字数限制
                if (out >= 1000) {
                    String tipInfo = getString(R.string.out_of_bround_max).replace("{0}", "1000");
                    SU.showOwnToast(mContext, tipInfo);
                } else {
                    // The face text always gets one trailing space.
                    CharSequence cs1 = new StringBuilder(String.valueOf(TextFaceParserCache.mFaceList.get(parentPosition)))
                            .append(" ").toString();
                    // Truncated to fit: with 998 characters present and an 8-character face, only
                    // 1000 - 998 = 2 characters are inserted.
                    if (cs1.length() + out >= 1000) {
                        int cs1len = 1000 - out;
                        cs1 = cs1.subSequence(0, cs1len);
                    }
                    // The text is rebuilt around the cursor: "abcd" with the cursor at 2 and face
                    // "X " becomes "abX cd", with the cursor left at 4.
                    if (mInsertFacePosition < editText.getText().length()) {
                        CharSequence cs = editText.getText().subSequence(0, out);
                        CharSequence cs2 = cs.subSequence(0, mInsertFacePosition);
                        CharSequence cs3 = cs.subSequence(mInsertFacePosition, out);
                        editText.setText(null);
                        editText.append(cs2);
                        editText.append(cs1);
                        editText.append(cs3);
                        editText.setSelection(mInsertFacePosition + cs1.length());
                    } else {
                        editText.append(cs1);
                        // Appending at the end puts the cursor after the new face.
                        editText.setSelection(cs1.length() + out);
                    }
                    // Reset after each insertion; the next tap reads the cursor again.
                    mInsertFacePosition = -1;
                }
            }
        });
    }

    /**
     * Filled by the location callback when param is false; it stays null until a location with an
     * address arrives.
     */
    private String mPhotoAddress;
    /**
     * Address text is added to image messages only while this flag is set and an address is
     * present.
     */
    private boolean mIsTakingPhotoNeedAddress;

}
