/*
 * Builds the message-specific part of each chat list row (image, voice, location or text) and
 * plays voice messages. Each process*Content method inflates a content layout into the row's
 * msgAddition container and attaches click and long-click listeners. Voice playback runs through
 * playVoiceInView, then playVoiceRecorder, then playVoiceRecorderInternal on a background thread.
 * The fields mChatMsg, mIconImageView and mVoiceFileId track the one voice being played, and
 * stopPlayRecorder clears them. Completion or failure of playback is reported to mVoiceHandler,
 * and mLastRetryFileDownloadTime throttles download retries for both images and voices.
 */
package com.elvara.android.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.elvara.android.Config;
import com.elvara.android.R;
import com.elvara.android.components.DetectSoftKeyboard;
import com.elvara.android.data.ChatMsg;
import com.elvara.android.data.MediaMessage;
import com.elvara.android.helper.LocationHelper;
import com.elvara.android.helper.MediaFileManager;
import com.elvara.android.helper.MediaShowHelper;
import com.elvara.android.storage.DBHelper;
import com.elvara.android.utils.SU;
import com.elvara.common.location.GeoPoint;
import com.elvara.common.log.Log;
import com.elvara.common.utils.ImageUtils;
import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class PairChatActivity extends BaseActivity implements DetectSoftKeyboard.Listener, View.OnTouchListener,
        GestureDetector.OnGestureListener {

    private Context mContext;
    /**
     * Automatic playback of a newly arrived voice happens only while this equals 1.
     */
    private int mCurInputType;
    private ContentResolver mResolver;

    /**
     * Code of a newly arrived voice message. When the row with this code is bound, the field is
     * cleared, so auto-play is tried at most once per message.
     */
    private String mNewComingMediaCode;
    private ChatMsg mChatMsg;
    /**
     * One timestamp is shared by image and voice retries, so a retry of either kind also blocks
     * the other for the rest of its window.
     */
    private long mLastRetryFileDownloadTime;
    private boolean mIsThisActivityShowing; // 当前Activity是否在前台运行(指显式的展示)
    private String mVoiceFileId;
    /**
     * When true, playback uses STREAM_MUSIC and playVoiceStatusSound. When false, it uses
     * STREAM_VOICE_CALL and playVoiceStatusSoundInEar.
     */
    private boolean mIsHorn;

    private MediaPlayer mMediaPlayer;
    private Bitmap mMyPhoto;
    private Bitmap mFriendPhoto;
    /**
     * While set, a newly arrived voice is not played automatically.
     */
    private final AtomicBoolean _isRecorderActionStarted;
    private boolean isGoShowPhotoInfo;
    /**
     * Set true by stopPlayRecorder before stopping and set false only just before start(), so the
     * completion listener ignores stops the user caused.
     */
    private boolean mIsUserStopPlayVoice;
    /**
     * While set, auto-play still plays the receive sound and sends 107, but the voice itself is
     * not started.
     */
    private boolean _isMediaPausedForCall;
    private volatile ImageView mIconImageView; // 在UI线程和语音播放线程中访问，因此使用volatile
    private AbsListView mChatMsgListView;

    private final Handler mHandler;
    /**
     * mHandler gets 107 after auto-play and after a voice download succeeds. mVoiceHandler gets 5
     * (with the avatar) when playback starts, and 4 (type in arg1, avatar as obj) on completion or
     * failure.
     */
    private final Handler mVoiceHandler;
    /**
     * Entries keyed by a chat message code are removed before a location lookup is retried.
     */
    private final Bundle bundle;
    private KKOnLongClickListener optMenuClickListener;

    /**
     * Views of one chat row: msgAddition receives the inflated content, and msgDirect carries the
     * whole-row click listener.
     */
    private static class ListRow {

        TextView state;

        TextView msg;

        LinearLayout msgAddition;
        LinearLayout msgDirect;
    }

    private void processImageContent(final MediaMessage.MediaObject mediaObject, final String messageId,
            LayoutInflater inflator, final ListRow listRow) {
        // 展示照片
        final String fileId = mediaObject.fileId;
        LinearLayout imageContent = (LinearLayout) inflator.inflate(R.layout.chat_content_image, null);
        listRow.msgAddition.addView(imageContent);
        ImageView imageView = (ImageView) imageContent.findViewById(R.id.msg_content_image);
        // The message id tag lets optMenuClickListener tell which message was long-pressed.
        imageView.setTag(messageId);
        imageView.setOnLongClickListener(optMenuClickListener);

        View.OnClickListener imageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String imageFilePath = getImagePath(fileId);
                File image = new File(imageFilePath);
                // A local file counts as complete only if its length reaches the size recorded in
                // the media object. A partially downloaded file falls through to the retry branch.
                if (image.exists() && image.length() >= mediaObject.size) {
                    // Disabling transcript mode keeps the list from scrolling to the bottom while
                    // the large image is shown.
                    mChatMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                    isGoShowPhotoInfo = true;
                    MediaShowHelper.showLargeActualImage(mContext, imageFilePath);
                } else {
                    // Images flagged as too small show their own toast and never start a download.
                    if (mediaObject.isImageAndSizeLittle()) {
                        SU.showOwnToast(mContext, R.string.receive_image_little_size);
                    } else {
                        SU.showOwnToast(mContext, R.string.content_image_not_exist);
                        // 防止用户多次点击查看原图消息，造成不断加入到线程池之中
                        if (System.currentTimeMillis() - mLastRetryFileDownloadTime < 3000l) {
                            return;
                        }
                        mLastRetryFileDownloadTime = System.currentTimeMillis();
                        // An empty file is deleted before retrying. A non-empty partial file is
                        // left for downloadMedia to handle.
                        if (image.length() == 0) {
                            image.delete();
                        }
                        // Downloads off the UI thread. On success the stored status becomes 2; on
                        // failure nothing is recorded, so a later tap retries.
                        new Thread() {
                            public void run() {
                                if (MediaFileManager.downloadMedia(mediaObject)) {
                                    DBHelper.updateMediaStatus(mResolver, messageId, 2);
                                }
                            }
                        }.start();
                    }
                }
            }
        };
        imageView.setOnClickListener(imageClickListener);

        // Tapping anywhere on the row acts like tapping the image.
        listRow.msgDirect.setOnClickListener(imageClickListener);

        // 显示略缩图
        MediaShowHelper.processImageShow(this, imageContent, imageView, mediaObject.thumb, fileId);
    }

    private void processVoiceContent(final MediaMessage.MediaObject mediaObject, final String messageId,
            final ChatMsg chatMsg, LayoutInflater inflator, ListRow listRow) {
        // 展示语音
        ViewGroup voiceContent = (ViewGroup) inflator.inflate(R.layout.chat_content_voice, null);
        voiceContent.setTag(messageId);
        voiceContent.setOnLongClickListener(optMenuClickListener);
        listRow.msgAddition.addView(voiceContent);
        // 语音图标
        final ImageView voiceStatusView = (ImageView) voiceContent.findViewById(R.id.msg_content_voice_status);
        // 处理item播放肖像
        LinearLayout parentView = (LinearLayout) listRow.msgAddition.getParent().getParent().getParent();

        // chatMsg.type: 1代表收，0代表发
        final ImageView mPlayingImageView;
        // The avatar picked here is swapped during playback and later restored by resetPlayView
        // with the matching photo.
        if (chatMsg.type == 1) {
            mPlayingImageView = (ImageView) parentView.findViewById(R.id.person_icon2);
        } else {
            mPlayingImageView = (ImageView) parentView.findViewById(R.id.person_icon);
        }
        final ImageView playVoiceImageView = mPlayingImageView;
        // The code is cleared before the other checks, so a new voice that cannot auto-play now
        // will not auto-play later either.
        if (chatMsg.code.equals(mNewComingMediaCode)) {
            mNewComingMediaCode = null;
            // Auto-play needs input type 1, no voice already tracked, and no recording in
            // progress.
            if (mCurInputType == 1 && mChatMsg == null // 当前无其它语音播放
                    && !_isRecorderActionStarted.get()) {
                // 播放提示音
                playVoiceStatusSound("receive.mp3");
                if (!_isMediaPausedForCall) {
                    playVoiceInView(voiceStatusView, chatMsg, mediaObject.fileId, playVoiceImageView);
                }
                mHandler.sendEmptyMessage(107);
            }
        }

        // 显示语音长度
        final TextView voiceLengthTx = (TextView) voiceContent.findViewById(R.id.msg_content_voice_tag);
        voiceLengthTx.setText(mediaObject.timeLong);
        View.OnClickListener voiceListen = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A player is active. Tapping the playing row's avatar stops it; tapping another
                // row stops the current voice and plays this one.
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    if (PairChatActivity.this.mIconImageView != null) {
                        if (PairChatActivity.this.mIconImageView == playVoiceImageView) {
                            Log.d("PairChatActivity", "点击的是自己的item全局的ImageView为： "
                                    + String.valueOf(PairChatActivity.this.mIconImageView)
                                    + ",点击的ImageView为：" + String.valueOf(playVoiceImageView));
                            stopPlayRecorder(chatMsg.type, playVoiceImageView, true);
                        } else {
                            Log.d("PairChatActivity", "点击的是除正在播放外的item");
                            stopPlayRecorder(mChatMsg.type, mIconImageView, true);
                            playVoiceInView(voiceStatusView, chatMsg, mediaObject.fileId, playVoiceImageView);
                        }
                    } else {
                        // 此种情况应该不存在
                        Log.w("PairChatActivity", "PairChatActivity.this.iconImageView == null");
                    }
                } else {
                    // 开始播放录音
                    final String voiceFilePath = MediaFileManager.getLocalMediaPathfile(mediaObject.fileId);
                    File voicefile = new File(voiceFilePath);
                    if (voicefile.exists() && voicefile.length() > 0) {
                        Log.d("PairChatActivity", "mChatMsg:" + String.valueOf(mChatMsg));
                        // Any voice still tracked is stopped and its fields are cleared before the
                        // new one starts.
                        if (mChatMsg != null) {
                            stopPlayRecorder(mChatMsg.type, mIconImageView, true);
                        }
                        playVoiceInView(voiceStatusView, chatMsg, mediaObject.fileId, playVoiceImageView);
                    } else {
                        // A missing sent voice is only logged. A missing received voice shows a
                        // toast and starts a throttled download.
                        if (chatMsg.type == 0) {
                            Log.d("PairChatActivity", "Unexpected: the send voice doex nost exist - "
                                    + mediaObject.fileId);
                        } else {
                            SU.showOwnToast(mContext, R.string.content_voice_not_exist);
                            // 把语音消息加入下载中
                            // 防止用户再次点击语音消息，造成不断加入到线程池之中
                            if (System.currentTimeMillis() - mLastRetryFileDownloadTime < 2000l) {
                                return;
                            }
                            mLastRetryFileDownloadTime = System.currentTimeMillis();
                            new Thread() {
                                public void run() {
                                    // After a successful download, the stored status becomes 2 and
                                    // mHandler is sent 107.
                                    if (MediaFileManager.downloadMedia(mediaObject)) {
                                        DBHelper.updateMediaStatus(mResolver, messageId, 2);
                                        mHandler.sendEmptyMessage(107);
                                    }
                                }
                            }.start();
                        }
                    }
                    // Refreshes the status icon after the click, since playVoiceInView may have
                    // set mediaStatus to 3.
                    MediaShowHelper.processVoiceShow(voiceStatusView, chatMsg);
                }
            }
        };
        voiceContent.setOnClickListener(voiceListen);
        voiceStatusView.setOnClickListener(voiceListen);
        voiceLengthTx.setOnClickListener(voiceListen);
        listRow.msgDirect.setOnClickListener(voiceListen);
        voiceContent.setOnLongClickListener(optMenuClickListener);
        voiceStatusView.setOnLongClickListener(optMenuClickListener);
        voiceLengthTx.setOnLongClickListener(optMenuClickListener);

        // Draws the initial status icon from the message's current mediaStatus.
        MediaShowHelper.processVoiceShow(voiceStatusView, chatMsg);
    }

    private void processLocationContent(final MediaMessage.MediaObject mediaObject,
            final String messageId, final LayoutInflater inflator, final ListRow listRow, final ChatMsg chatMsg) {
        // 地理位置的展示
        final String geo = mediaObject.geo;
        // 内容处理
        if (chatMsg.type == 0) {
            final LinearLayout locationContent = (LinearLayout) inflator.inflate(R.layout.chat_content_location, null);
            ImageView iv_mapImage = (ImageView) locationContent.findViewById(R.id.iv_mapImage);
            listRow.msgAddition.addView(locationContent);
            // 获取详细地址状态
            final TextView tv_mapImageState = (TextView) (locationContent.findViewById(R.id.tv_mapImageState));
            final ProgressBar progressBar = (ProgressBar) locationContent.findViewById(R.id.prog_mapImageState);
            // The custom spinner drawable is set only when Config.isRecorderNewNeeded() is false.
            if (!Config.isRecorderNewNeeded()) {
                progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressbar));
            }
            // State 6 shows the placeholder map and the state text without a spinner. State 2
            // shows a spinner and requests the map. State 5 shows the decoded thumbnail, which
            // opens the map when tapped.
            if (chatMsg.getMapState == 6) {
                iv_mapImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.map_not_found));
                tv_mapImageState.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            } else if (chatMsg.getMapState == 2) {
                iv_mapImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.map_not_found));
                tv_mapImageState.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                getMyAddressMap(messageId, false, true);
            } else if (chatMsg.getMapState == 5) {
                progressBar.setVisibility(View.GONE);
                tv_mapImageState.setVisibility(View.GONE);
                iv_mapImage.setBackgroundDrawable(null);
                Bitmap bitmap = ImageUtils.decodeBase64String2Bitmap(mediaObject.thumb);
                if (bitmap != null) {
                    iv_mapImage.setImageBitmap(bitmap);
                }
                iv_mapImage.setOnClickListener(getLocationReadyOnClickListener(geo));
                iv_mapImage.setTag(messageId);
                iv_mapImage.setOnLongClickListener(optMenuClickListener);
                // 将listView转换为自动滚动
                mChatMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            }

            // If geo is still the placeholder or there is no thumbnail, tapping the map or the
            // state text shows the spinner, drops this message's bundle entry, and asks
            // getMyAddressMap again with the first flag set. This replaces the click listener set
            // in state 5.
            if ("location_send_prepare".equals(geo)) {
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tv_mapImageState.setVisibility(View.VISIBLE);
                        if (progressBar != null) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                        bundle.remove(chatMsg.code);
                        getMyAddressMap(messageId, true, false);
                    }
                };
                tv_mapImageState.setOnClickListener(listener);
                locationContent.findViewById(R.id.iv_mapImage).setTag(messageId);
                locationContent.findViewById(R.id.iv_mapImage).setOnLongClickListener(optMenuClickListener);
                locationContent.findViewById(R.id.iv_mapImage).setOnClickListener(listener);
            } else if (TextUtils.isEmpty(mediaObject.thumb)) {
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tv_mapImageState.setVisibility(View.VISIBLE);
                        if (progressBar != null) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                        bundle.remove(chatMsg.code);
                        getMyAddressMap(messageId, true, false);
                    }
                };
                tv_mapImageState.setOnClickListener(listener);
                locationContent.findViewById(R.id.iv_mapImage).setTag(messageId);
                locationContent.findViewById(R.id.iv_mapImage).setOnLongClickListener(optMenuClickListener);
                locationContent.findViewById(R.id.iv_mapImage).setOnClickListener(listener);
            }
        } else if (chatMsg.type == 1) {
            // 先展示转换的位置地址，之后展示位置图片
            LinearLayout locationContent = (LinearLayout) inflator.inflate(R.layout.chat_content_location, null);
            listRow.msgAddition.addView(locationContent);
            // 展示位置地址
            LinearLayout textContent = (LinearLayout) inflator.inflate(R.layout.chat_content_text, null);
            listRow.msgAddition.addView(textContent);

            TextView textView = (TextView) textContent.findViewById(R.id.msg_content_text);
            final TextView tv_mapImageState = (TextView) (locationContent.findViewById(R.id.tv_mapImageState));
            // A received placeholder geo only shows the invalid-position text, with no click
            // action.
            if ("location_send_prepare".equals(geo)) {
                if (textView != null) {
                    checkReplaceFace(textView, getString(R.string.receive_pos_invalid));
                }
            } else if (TextUtils.isEmpty(mediaObject.thumb)) {
                if (textView != null) {
                    checkReplaceFace(textView, getString(R.string.click_scan_pos_map));
                }
                textView.setOnLongClickListener(optMenuClickListener);
                textView.setOnClickListener(getLocationReadyOnClickListener(geo));
            } else {
                textView.setVisibility(View.GONE);
                tv_mapImageState.setVisibility(View.GONE);
                ImageView iv_mapImage = (ImageView) locationContent.findViewById(R.id.iv_mapImage);
                if (!TextUtils.isEmpty(mediaObject.thumb)) {
                    // The thumbnail is a Base64 string; if decoding fails (null bitmap), the image
                    // stays empty.
                    Bitmap bitmap = ImageUtils.decodeBase64String2Bitmap(mediaObject.thumb);
                    if (bitmap != null) {
                        iv_mapImage.setImageBitmap(bitmap);
                    }
                } else {
                    File imageFile = new File(MediaFileManager.getLocalMediaPathfile(mediaObject.fileId));
                    if (imageFile.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                        iv_mapImage.setImageBitmap(bitmap);
                    } else {
                        // 用progress来标识正在获取图片
                        locationContent.findViewById(R.id.prog_mapImageState).setVisibility(View.VISIBLE);
                    }
                }
                // 点击图片时进行地图查看
                iv_mapImage.setOnClickListener(getLocationReadyOnClickListener(geo));
                iv_mapImage.setOnLongClickListener(optMenuClickListener);
            }
        }
        // Clears the whole-row listener, so for location rows only the inner views respond to
        // taps.
        listRow.msgDirect.setOnClickListener(null);
    }

    private View.OnClickListener getLocationReadyOnClickListener(final String geo) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Parses the geo string into a point, then tries Google Maps. Any exception falls
                // back to showing the point in a browser map.
                GeoPoint point = LocationHelper.transferString2GeoPoint(geo);
                try {
                    LocationHelper.switchToGoogleMap(PairChatActivity.this, point);
                } catch (Exception e) {
                    LocationHelper.switchToMapBrowser(PairChatActivity.this, point);
                }

            }
        };
    }

    private void processTextContent(final String content, LayoutInflater inflator, ListRow listRow) {
        LinearLayout textContent = (LinearLayout) inflator.inflate(R.layout.chat_content_text, null);
        listRow.msgAddition.addView(textContent);
        TextView textView = (TextView) textContent.findViewById(R.id.msg_content_text);
        // Caps the bubble width at 4/7 of the screen; for example, 720 px gives 2880 / 7 = 411 px
        // with integer division.
        textView.setMaxWidth(mScreenWidth * 4 / 7);
        checkReplaceFace(textView, content);
    }

    private void playVoiceInView(final ImageView voiceStatus, final ChatMsg chatMsg, final String voiceFileId,
            final ImageView iconImageView) {
        Log.d("PairChatActivity", "Play voice: " + chatMsg.code + ", " + voiceFileId + ", " + chatMsg.type);

        // These fields are set before playback starts, so click handlers and the completion
        // listener can find the current voice and its avatar.
        mIconImageView = iconImageView;
        mVoiceFileId = voiceFileId;
        mChatMsg = chatMsg;

        // 要重置语音消息的未点击的样式
        if (voiceStatus != null) {
            voiceStatus.setVisibility(View.GONE);
        }

        // 播放状态指示
        chatMsg.mediaStatus = 3;
        DBHelper.updateMediaStatus(mResolver, chatMsg.code, 3);

        // 播放语音文件
        playVoiceRecorder(iconImageView, voiceFileId, chatMsg.type);

    }

    private boolean isVoicePlaying(String accessMsgCode) {
        // True only when the tracked message code matches accessMsgCode (ignoring case) and the
        // player is actually playing.
        return mChatMsg != null && mMediaPlayer != null && mChatMsg.code != null
                && mChatMsg.code.equalsIgnoreCase(accessMsgCode) && mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    final void stopPlayRecorder(int type, ImageView mPlayingImageView, boolean isNeedResetParam) {
        // Setting this first makes the completion listener ignore this stop.
        mIsUserStopPlayVoice = true;
        resetPlayView(mPlayingImageView, mChatMsg.type);
        if (mMediaPlayer != null) {
            try {
                // The stop sound plays only if the voice was really playing, on the same route
                // (earpiece or speaker) as playback. Exceptions from the player are logged and do
                // not prevent the reset below.
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                    Log.i("PairChatActivity", "mediaplayer 执行stop");
                    if (!mIsHorn) {
                        playVoiceStatusSoundInEar("stop.mp3");
                    } else if (mIsHorn) {
                        playVoiceStatusSound("stop.mp3");
                    }
                }
            } catch (Exception ex) {
                Log.d("PairChatActivity", "stop media player error", ex);
            }
        }
        // Passing true clears mIconImageView, mVoiceFileId and mChatMsg, so the next tap starts
        // fresh.
        if (isNeedResetParam) {
            resetListenModeParam();
        }
    }

    private void resetPlayView(ImageView iconImageView, int type) {
        if (iconImageView != null) {
            // A received message (type 1) gets the friend's photo back, and any other type gets
            // the user's own photo.
            if (type == 1) {
                iconImageView.setImageBitmap(mFriendPhoto);
            } else {
                iconImageView.setImageBitmap(mMyPhoto);
            }
            // Removes the stop-on-tap listener that playVoiceRecorder put on the avatar.
            iconImageView.setOnClickListener(null);
            Log.i("PairChatActivity", "resetPlayView: " + iconImageView);
        } else {
            Log.e("PairChatActivity", "iconImageView 为 null");
        }
    }

    private void playVoiceRecorder(final ImageView iconImageView, final String voiceFileId, final int type) {
        // When the activity is not in the foreground, nothing starts, although playVoiceInView has
        // already set the tracking fields and status 3.
        if (!mIsThisActivityShowing) {
            return;
        }
        // While playing, tapping the avatar stops the voice and clears its tracking fields.
        iconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlayRecorder(type, (ImageView) v, true);
            }
        });
        mVoiceHandler.obtainMessage(5, iconImageView).sendToTarget();
        // prepare() blocks, so the player is set up and started on a new thread rather than the UI
        // thread.
        new Thread() {
            public void run() {
                playVoiceRecorderInternal(iconImageView, voiceFileId, type);
            }
        }.start();
    }

    private void resetListenModeParam() {
        Log.i("PairChatActivity", "mIconImageView被赋值为null");
        mIconImageView = null;
        mVoiceFileId = null;
        mChatMsg = null;
    }

    private void playVoiceRecorderInternal(final ImageView iconImageView, final String voiceFileId, final int type) {
        try {
            // One MediaPlayer is created lazily and reused; the completion listener is replaced on
            // every play.
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Log.e("PairChatActivity", "播放发生错误");
                        return false;
                    }
                });
            }
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // 用户主动停止播放时，不再处理播放结束
                    if (!mIsUserStopPlayVoice) {
                        Log.d("PairChatActivity", "============播放结束==========" + String.valueOf(mChatMsg) + " "
                                + String.valueOf(mIconImageView));
                        if (mChatMsg != null) {
                            mVoiceHandler.obtainMessage(4, mChatMsg.type, 0, mIconImageView).sendToTarget();
                            if (!mIsHorn) {
                                playVoiceStatusSoundInEar("stop.mp3");
                            } else if (mIsHorn) {
                                playVoiceStatusSound("stop.mp3");
                            }
                        }
                    }
                }
            });

            String voiceFilePath = MediaFileManager.getLocalMediaPathfile(voiceFileId);
            // reset() returns the reused player to its idle state, which setDataSource requires.
            // The stream type is chosen before prepare().
            mMediaPlayer.reset();
            if (!mIsHorn) {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            } else if (mIsHorn) {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            mMediaPlayer.setDataSource(voiceFilePath);
            mMediaPlayer.prepare();
            // Cleared just before start(), so an earlier user stop does not suppress this voice's
            // completion handling.
            mIsUserStopPlayVoice = false;
            mMediaPlayer.start();
            Log.d("PairChatActivity", "============开始播放=============");
        } catch (Exception ex) {
            Log.e("PairChatActivity", "播放语音错误", ex);
            // Any setup or start failure posts 4 with the given type and avatar, like a natural
            // end but without the stop sound.
            mVoiceHandler.obtainMessage(4, type, 0, iconImageView).sendToTarget();
        }
    }
}
