/*
 * Runs a one-to-one chat screen for the contact whose uid comes in the launching intent. A cursor
 * over that chat's stored messages feeds a ChatAdapter, and bindMessage draws each row by the type
 * derived from the message code. Outgoing text, faces, voice, photos, wallpapers and locations
 * become stored ChatMessage2 rows that are handed to the service. Voice playback state is shared
 * by playVoice, stopVoice, playVoiceFile and againPlayVoiceInView and must change together. The
 * static methods that take the activity as their first argument let listener, handler and thread
 * classes reach its private members.
 */
package com.elvara.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.elvara.android.AppConfig;
import com.elvara.android.AppConfig2;
import com.elvara.android.Environment;
import com.elvara.android.FriendPolicy;
import com.elvara.android.R;
import com.elvara.android.helper.AvatarCache;
import com.elvara.android.helper.AvatarPaths;
import com.elvara.android.helper.FaceHistoryManager;
import com.elvara.android.helper.FaceManager;
import com.elvara.android.helper.LocationHelper;
import com.elvara.android.helper.NotificationHelper;
import com.elvara.android.helper.PresetFaces;
import com.elvara.android.image.AvatarLoader;
import com.elvara.android.model.AvatarKey;
import com.elvara.android.model.ChatMessage2;
import com.elvara.android.model.ContactEntry;
import com.elvara.android.data.MediaMessage;
import com.elvara.android.data.MediaMessage.MediaObject;
import com.elvara.android.data.Relation.FriendShipType;
import com.elvara.android.data.MediaMessage.MediaType;
import com.elvara.android.data.SimpleChatMsg;
import com.elvara.android.data.SimpleChatting;
import com.elvara.android.model.ProfileEntity;
import com.elvara.android.storage.ChatStorage;
import com.elvara.android.utils.DisplayUtils;
import com.elvara.android.utils.FaceCallback;
import com.elvara.android.utils.FaceDrawableLoader;
import com.elvara.android.utils.FaceFlags;
import com.elvara.android.components.FlingGallery;
import com.elvara.android.utils.NetworkListener;
import com.elvara.android.utils.NetworkWatcher;
import com.elvara.android.utils.NoScrollGridView;
import com.elvara.android.utils.PhoneUtils;
import com.elvara.android.utils.PresetFaceAdapter;
import com.elvara.android.utils.StringUtils;
import com.elvara.common.logging.Logger;
import com.elvara.common.util.ImageUtils;
import com.elvara.common.util.StorageUtils;
import com.elvara.common.util.ToastUtils;
import com.elvara.common.location.GeoPoint;
import com.elvara.im.ChatState;
import com.elvara.im.protocol.req.MessageRequestCommand;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements KeyboardListener so the DetectSoftKeyboard view registered in onCreate can report
 * keyboard changes to onKeyboardVisibilityChanged. Most fields are package-visible because the
 * companion listener, handler and thread classes, each built with this activity, read and write
 * them directly.
 */
@SuppressWarnings("deprecation")
public class NewPairChatActivity extends BaseActivity implements
        KeyboardListener {

    /**
     * The tag drawables are static and are reloaded from resources in every onCreate, so all
     * instances share whatever the most recently created instance loaded.
     */
    public static Drawable unsendTagDrawable;
    private static Drawable friendTagDrawable;
    /**
     * Crop output for a chosen wallpaper. The 303 result creates it, or the 302 result creates it
     * from a returned bitmap on devices flagged by AppConfig.isMotoDevice. A successful crop uses
     * it and then sets it to null; a cancelled crop deletes it and sets it to null.
     */
    private static File wallPaperFile;
    public static Drawable serverTagDrawable;
    private static boolean pendingFlag = false;
    /**
     * Set to 1 when a message is moved to the top from the context menu; it is public and static,
     * so it is shared across instances.
     */
    public static int scrollToBottom = 0;
    public static int unusedCounter = 0;
    /**
     * Reset to 0 in onDestroy together with faceMode, because static values outlive the activity.
     */
    private static int pendingAudio = 0;
    /**
     * Static, so it outlives the activity. onKeyDown, onSaveInstanceState and onDestroy set it
     * back to 0, so a new chat screen does not start with the panel assumed open.
     */
    static int faceMode = 0;// 1 = face panel shown
    ContentResolver contentResolver;
    Cursor cursor;
    ChatAdapter chatAdapter;
    /**
     * Absolute path of the temp file created by takePhoto. The 201 result reads the photo from
     * here; when the camera returns the picture as data, that bitmap is saved into this path
     * first.
     */
    String cameraFilePath;
    /**
     * Code of a voice message that just arrived, set by handler message 165. bindMessage clears it
     * when it binds that message and may auto-play the clip.
     */
    private String pendingVoiceId;
    boolean cameraPrepared;
    LocationHelper locationHelper;
    private LocationCallback locationCallback;
    /**
     * When true, takePhoto also requests a location, and sendImage may add the current address as
     * a text part. onDestroy clears it.
     */
    boolean attachLocation;
    Toast toast;
    LinearLayout faceHost;
    private LinearLayout faceTab1HistoryContent;
    private LinearLayout faceTab2HistoryContent;
    ImageButton faceTab1Button;
    ImageButton faceTab2Button;
    ImageButton faceTab3Button;
    ScrollView faceTab1Content;
    ScrollView faceTab2Content;
    private NoScrollGridView faceTab1Grid;
    NoScrollGridView faceTab2Grid;
    GridView faceTab3Grid;
    private NoScrollGridView faceTab1HistoryGrid;
    private NoScrollGridView faceTab2HistoryGrid;
    private NotificationManager notificationManager;
    String sharedText;// share text
    private Parcelable sharedStream;// share picture
    /**
     * Only ever set, to true, through markScrolledByUser.
     */
    boolean scrolledByUser;
    private ImageView textSpinTag;
    private ImageView voiceSpinTag;
    ImageView placeholderImage;
    private Bitmap timeDivisionBitmap;
    BitmapDrawable timeDivisionDrawable;
    private Bitmap chatBgBitmap;
    BitmapDrawable chatBgDrawable;
    Context appContext;
    RelativeLayout pairChatOutside;
    LinearLayout topLayout;
    TextView countView;
    /**
     * Read from AppConfig2 in onCreate and written back in onDestroy. updateSpinTags and the voice
     * auto-play check in bindMessage read it.
     */
    int spinMode;// spin mode: 1=text 2=voice
    ProgressBar progressBar;
    ImageView imageView;
    /**
     * Created lazily by playVoiceFile and then reused. It is reset before each clip and released
     * in onDestroy.
     */
    MediaPlayer voicePlayer;
    MediaRecorder voiceRecorder;
    private Menu menu;
    private ImageView earModeIcon;
    /**
     * These four fields describe the clip now playing: the avatar view used as its status icon,
     * its direction, its message code and its file id. stopVoice acts only when asked to stop this
     * exact code and direction, and it clears the code and the view.
     */
    ImageView playingVoiceStatus;
    int playingVoiceType;
    String playingVoiceId;
    String playingVoicePath;
    Button faceDownloadButton;
    private NetworkWatcher networkWatcher;// listen network status
    FlingGallery flingGallery;
    ImageView recordAnim;
    LinearLayout recordAnimBg;
    View twoSquareView;
    boolean inputLocked;
    Button addFaceButton;
    Button addAttachmentsButton;
    FrameLayout inputModePrompt;
    FrameLayout inputModePrompt2;
    int recordCount;
    /**
     * assetPlayer plays sound assets on the music stream and soundEffectPlayer plays them on the
     * voice-call stream. Each player remembers the last asset path in mAsset or mSound, so
     * repeating a path just restarts the prepared player.
     */
    MediaPlayer assetPlayer;
    private MediaPlayer soundEffectPlayer;
    MediaRecorder mediaRecorder;
    RelativeLayout previewLayout;
    /**
     * Last known location. finishLocation counts its presence as success for the GPS and network
     * methods and turns it into the geo string; the image method loads the map for it.
     */
    GeoPoint nowLocation;
    GeoPoint mediaMapLocation;
    private View.OnClickListener faceDownloadListener;
    private NetworkListener networkListener;
    ChatMessage2 playingChatMsg;// ready to play voice message or had playing
                                // voice message
    ChatRowHolder playingRow;
    ImageView playingStatusView;// record playing status view
    String mediaFileId;// corresponding to "chat_code"
    /**
     * Millisecond position saved by savePlaybackPosition. playVoiceFile seeks to it after
     * starting, and resetPlayingState and resetPlaybackPosition set it back to 0.
     */
    int playbackPosition;
    private FaceAdapter faceTab1HistoryAdapter;
    private FaceAdapter faceTab2HistoryAdapter;
    /**
     * sendVoice reads recordDuration in tenths of a second when the touch recorder is in use and
     * in milliseconds otherwise.
     */
    long recordStartTime;
    long recordDuration;
    String recordFileId;
    VoiceRecorderThread voiceRecorderThread;
    boolean recordCanceled;
    /**
     * Created once and refilled in place on each visit to face tab 2. tab2FaceAdapter is built
     * once over this same list, so it always shows the current entries.
     */
    ArrayList tab2FaceList;
    FaceAdapter tab2FaceAdapter;
    private TextView stateView;
    AbsListView chatListView;
    LinearLayout inputPart;
    /**
     * Taken from the intent and then overwritten with the stored contact's uid. It also keys the
     * chat URI, the wallpaper settings and the presence requests.
     */
    int friendUid;
    ContactEntry friend;
    /**
     * Launch source from the intent. For the notification, friend-picker and shortcut sources, the
     * back key finishes the screen directly or by way of MainTabActivity.
     */
    String loadCategory;
    private final String logTag = "NewPairChatActivity";
    /**
     * Code of the message the context menu acts on; an empty string means none is selected. Moving
     * a message to the top clears it.
     */
    String selectedMsgId;
    /**
     * Menu ids count up from Menu.FIRST. The context menu uses menuCopy through menuResend, and
     * the options menu uses the rest plus the literal 11 for the background dialog.
     */
    private final int menuCopy = Menu.FIRST;
    private final int menuForward = Menu.FIRST + 1;
    private final int menuForwardFriend = Menu.FIRST + 2;
    private final int menuTop = Menu.FIRST + 3;
    private final int menuResend = Menu.FIRST + 4;
    private final int menuAddShortcut = Menu.FIRST + 4;
    private final int menuRemoveChat = Menu.FIRST + 5;
    private final int menuCallMobile = Menu.FIRST + 6;
    private final int menuViewContact = Menu.FIRST + 7;
    private final int menuBlackFriend = Menu.FIRST + 11;
    private final int menuUnblackFriend = Menu.FIRST + 12;
    private final int menuDeleteFriend = Menu.FIRST + 13;
    private final int menuPhoneMode = Menu.FIRST + 14;
    private final int menuHornMode = Menu.FIRST + 15;
    final AtomicInteger requestCounter;
    boolean busy;
    private final int modeNone;
    private final int modeSend;
    /**
     * When this is 1, the next send also sends request 131 with ChatState.active and sets the
     * field back to 0.
     */
    int pendingPresence;
    private Dialog currentDialog;
    /**
     * Face keys of the input text, each followed by '@', such as "[a]@[b]@". updatePositions
     * rebuilds it from positionTags, and onPause uses it to turn image placeholders in the draft
     * back into tags.
     */
    String positionInfo;
    /**
     * Parallel lists kept in ascending order: the character offset of each face image in the input
     * field, and the face key at that offset. updatePositions keeps the two lists aligned.
     */
    final ArrayList positions;
    final ArrayList positionTags;
    int cursorPosition;
    boolean faceHiddenByUser;
    int lastPosition;
    private final boolean loadFullMap;
    /**
     * When tagsEnabled is set, appendFaceText leaves here the face tokens it found, joined by '@'
     * with no trailing separator.
     */
    String tagsText;
    boolean tagsEnabled;
    boolean keyboardVisible;// is keyboard visible or not
    private boolean exitPending;
    /**
     * stopRecorder and cancelVoiceRecorder clear these flags. voiceBusy blocks sound effects,
     * voice auto-play and notification shake. recorderRunning tells cancelVoiceRecorder whether
     * stopRecorder is needed.
     */
    final AtomicBoolean recordingActive;
    final AtomicBoolean voiceBusy;
    final AtomicBoolean recorderRunning;
    /**
     * Request code that startMediaLoad passes to LocationHelper; takePhoto passes the same value
     * as a literal.
     */
    private final int locationRequestCode;
    /**
     * Comes from the "forward" extra. When set, forwarding a message to a friend also finishes
     * this screen.
     */
    private boolean forwardMode;
    /**
     * Ten preset wallpapers. A default wallpaper setting of "recommend_bk_N" selects index N-1,
     * and mBg caches the drawable loaded for that index.
     */
    private final Integer[] mBgResIds;
    private final Drawable[] mBg;
    private final String[] viewNames;
    int currentPage;
    int lastPage;
    private String mAsset;
    private String mSound;
    /**
     * Receives message 105, posted with a delay from onCreate, and message 107, posted after a
     * voice message arrives or is auto-played.
     */
    final Handler uiHandler;
    /**
     * True between onResume and onPause. playVoice records a clip as playing in any case, but
     * starts playback only while this is true.
     */
    private boolean resumed;
    private final boolean proximityEnabled;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private final boolean isProximityNear;
    private final boolean sensorRegistered;
    private final float mTouchStartX;
    private final float mTouchStartY;
    private final boolean pageSwitchIgnore;
    private final boolean galleryEnabled;
    /**
     * One shared listener, attached to every message view that offers a context menu.
     */
    View.OnCreateContextMenuListener contextMenuListener;
    private final View.OnClickListener spinClickListener;
    final int[] mMenuIcons;
    final int[] mMenuIconsNotFriend;
    final View.OnClickListener addFaceClick;
    /**
     * setupTextInput installs keywordFilter ahead of lengthFilter on the input field; lengthFilter
     * is built with a limit of 1000.
     */
    final InputFilter lengthFilter;
    final InputFilter keywordFilter;
    /**
     * Starts as the contact's saved draft, fills the input in setupTextInput, and is saved back in
     * onPause.
     */
    String draftText;
    /**
     * While true, updatePositions ignores deletions but still records insertions.
     */
    boolean skipRemoval;
    long lastKeyTime;
    /**
     * Set by requestLocationRetry. bindMessage consumes it to start one network lookup for a
     * pending outgoing location.
     */
    boolean needLocationRetry;
    private final int msgTypeText;
    private final int msgTypeFriendAsk;
    private final int msgTypeRequest;
    private final int msgTypeRequestAlt;
    private final int msgTypeAgreeFriend;
    private final int msgTypeRejectFriend;
    private final int msgTypeExchange;
    private final int msgTypeExchangeAgree;
    private final int msgTypeExchangeReject;
    private final int msgTypePlain;
    private final int msgTypeWallPaper;
    private final int msgTypeFace;
    private final int msgTypeUnused;
    boolean statusMsg_unload;
    boolean voicErecorder;
    boolean statusMsg_ping;
    final Handler recordHandler;
    boolean statusMsg_close;
    boolean spinMode_simple;
    final Handler playHandler;
    int currentSpinMode;
    final Handler voiceHandler;
    int voicePlayMode;
    final View.OnTouchListener recordTouchListener;
    long lastTouchTime;// avoid double click
    long touchDownTime;// touch down time
    final View.OnTouchListener recordTouchListenerNew;
    final Handler mediaHandler;
    final SurfaceView previewDisplay;
    /**
     * Declared volatile, so a change made on another thread is visible here; released in
     * onDestroy.
     */
    private volatile Camera mCamera;
    boolean recording;
    private PhoneStateListener phoneStateListener;
    /**
     * True while a GPS-and-network lookup started by startMediaLoad is outstanding. The Net method
     * and clearLocationPending reset it.
     */
    boolean locationPending;
    private final View.OnClickListener faceTabClickListener;
    final Handler sendHandler;
    /**
     * In audio mode 1, true routes playback to the music stream and false routes it to the
     * voice-call stream. resetPlayingState sets it back to true.
     */
    boolean playingSpeaker;
    /**
     * Set by againPlayVoiceInView around its stopVoice call, so rerouting a clip plays no stop
     * sound. It is volatile so other threads see its changes.
     */
    volatile boolean playingSkipStopOnce;

    /**
     * Initialises every field, the finals included, and builds the listeners and handlers, each
     * holding a reference to this activity. View fields stay null until onCreate.
     */
    public NewPairChatActivity() {
        selectedMsgId = "";
        requestCounter = new AtomicInteger(0);
        busy = false;
        modeNone = 0;
        modeSend = 1;
        pendingPresence = 0;
        currentDialog = null;
        positionInfo = "";
        positions = new ArrayList();
        positionTags = new ArrayList();
        cursorPosition = 0;
        faceHiddenByUser = false;
        lastPosition = -1;
        loadFullMap = false;
        tagsText = "";
        tagsEnabled = false;
        keyboardVisible = false;
        exitPending = false;
        recordingActive = new AtomicBoolean(false);
        voiceBusy = new AtomicBoolean(false);
        recorderRunning = new AtomicBoolean(false);
        locationRequestCode = 15;
        forwardMode = false;
        mBgResIds = (new Integer[] { R.drawable.recommend_big_bk_1, R.drawable.recommend_big_bk_2,
                R.drawable.recommend_big_bk_3, R.drawable.recommend_big_bk_4, R.drawable.recommend_big_bk_5,
                R.drawable.recommend_big_bk_6, R.drawable.recommend_big_bk_7, R.drawable.recommend_big_bk_8,
                R.drawable.recommend_big_bk_9, R.drawable.recommend_big_bk_10 });
        mBg = new Drawable[mBgResIds.length];
        viewNames = (new String[] { "View1", "View2" });
        currentPage = 0;
        lastPage = 0;
        mAsset = "";
        mSound = "";
        uiHandler = new UiHandler(this);
        resumed = false;
        proximityEnabled = false;
        sensorManager = null;
        proximitySensor = null;
        isProximityNear = true;
        sensorRegistered = false;
        mTouchStartX = -987654.0F;
        mTouchStartY = -987654.0F;
        pageSwitchIgnore = true;
        galleryEnabled = true;
        contextMenuListener = new ContextMenuCreator(this);
        spinClickListener = new SpinClickListener(this);
        mMenuIcons = (new int[] { R.drawable.meida_menu_selector_1, R.drawable.meida_menu_selector_2,
                R.drawable.meida_menu_selector_3, R.drawable.meida_menu_selector_4,
                R.drawable.meida_menu_selector_5 });
        mMenuIconsNotFriend = (new int[] { R.drawable.meida_menu_selector_1, R.drawable.meida_menu_selector_2,
                R.drawable.meida_menu_selector_3, R.drawable.meida_menu_selector_4 });
        addFaceClick = new AddFaceClickListener(this);
        lengthFilter = new LengthFilter(this, 1000);
        keywordFilter = new KeywordFilter(this);
        draftText = "";
        skipRemoval = false;
        lastKeyTime = 0L;
        needLocationRetry = false;
        msgTypeText = 1;
        msgTypeFriendAsk = 2;
        msgTypeRequest = 2001;
        msgTypeRequestAlt = 2002;
        msgTypeAgreeFriend = 3;
        msgTypeRejectFriend = 4;
        msgTypeExchange = 5;
        msgTypeExchangeAgree = 6;
        msgTypeExchangeReject = 7;
        msgTypePlain = 8;
        msgTypeWallPaper = 9;
        msgTypeFace = 10;
        msgTypeUnused = 14;
        statusMsg_unload = false;
        voicErecorder = true;
        statusMsg_ping = false;
        recordHandler = new RecordHandler(this);
        statusMsg_close = false;
        spinMode_simple = false;
        playHandler = new PlayHandler(this);
        currentSpinMode = 0;
        voiceHandler = new VoiceHandler(this);
        voicePlayMode = 0;
        recordTouchListener = new RecordTouchListener(this);
        lastTouchTime = 0L;
        touchDownTime = 0L;
        recordTouchListenerNew = new NewRecordTouchListener(this);
        mediaHandler = new MediaHandler(this);
        previewDisplay = null;
        mCamera = null;
        recording = false;
        phoneStateListener = new CallStateListener(this);
        locationPending = false;
        faceTabClickListener = new FaceTabClickListener(this);
        sendHandler = new SendHandler(this);
        playingSpeaker = true;
        playingSkipStopOnce = false;
    }

    /**
     * Plays playingVoicePath, either from the start or from playbackPosition. The player is
     * created once with a completion listener and reset before each clip, so a new data source can
     * be set. Any failure in setDataSource, prepare or start is logged and reported to
     * mediaHandler as message 4.
     */
    static void playVoiceFile(NewPairChatActivity activity) {
        try {
            if (activity.voicePlayer == null) {
                activity.voicePlayer = new MediaPlayer();
                activity.voicePlayer.setOnCompletionListener(new VoiceCompletionListener(activity));
            }
            String path = AvatarPaths.getPath(activity.playingVoicePath);
            activity.voicePlayer.reset();
            // audio mode 0 plays through the earpiece, 1 through the speaker
            if (AppConfig2.getAudioMode() != 0 && (activity.playingSpeaker || AppConfig2.getAudioMode() != 1)) {
                // Reached when the audio mode is not 0 and either the speaker flag is set or the
                // mode is not 1. Only mode 1 with the speaker flag selects stream 3 (music); any
                // other mode leaves the stream type unchanged here.
                if (activity.playingSpeaker && AppConfig2.getAudioMode() == 1) {
                    activity.voicePlayer.setAudioStreamType(3);
                }
            } else {
                // Mode 0, or mode 1 with the speaker flag off, selects stream 0 (voice call).
                activity.voicePlayer.setAudioStreamType(0);
            }
            activity.voicePlayer.setDataSource(path);
            activity.voicePlayer.prepare();
            activity.voicePlayer.start();
            // Seeks only after start and only when a position was saved. A clip restarted by
            // againPlayVoiceInView therefore continues where it was, while a fresh clip has
            // position 0.
            if (activity.playbackPosition != 0 && activity.voicePlayer != null && activity.voicePlayer.isPlaying()) {
                activity.voicePlayer.seekTo(activity.playbackPosition);
            }
        } catch (Exception e) {
            Logger.info(activity.logTag, "", e);
            activity.mediaHandler.sendEmptyMessage(4);
        }
    }

    /**
     * Stores an outgoing location message whose geo is the marker "location_send_prepare", before
     * any location is known. bindMessage draws such rows with a map placeholder and a spinner
     * until finishLocation replaces the content.
     */
    static void sendLocationPrepare(NewPairChatActivity activity) {
        ChatMessage2.create(FriendPolicy.mapType(1),
                new MediaMessage(MediaType.loc, null, null, 0, null, null,
                        "location_send_prepare").toJSON().toString(), activity.friend.uid, activity.contentResolver, 0);
    }

    /**
     * Launches the camera with request 201, writing into a new temp PNG in Environment.cameraDir.
     * Devices flagged by AppConfig.cameraReturnsData get the picture back as data, which
     * onActivityResult saves into that file; other devices receive the file as the output URI. If
     * the temp file cannot be created, the method only logs and no camera starts.
     */
    static void takePhoto(NewPairChatActivity activity) {
        if (!StorageUtils.isSdcardWritable(true)) {
            ToastUtils.show(activity.appContext, R.string.sdcard_no_writable);
        } else {
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            try {
                File file = File.createTempFile("camera", ".png", new File(Environment.cameraDir));
                activity.cameraFilePath = file.getAbsolutePath();
                if (AppConfig.cameraReturnsData()) {
                    intent.putExtra("return-data", true);
                } else {
                    intent.putExtra("output", Uri.fromFile(file));
                }
                activity.startActivityForResult(intent, 201);
                // Requests a location alongside the photo so the address can be sent with it; 15
                // is the same request code startMediaLoad uses.
                if (activity.attachLocation) {
                    Logger.debug(activity.logTag, " Start to get photo address");
                    activity.locationHelper.requestLocation(15);
                }
            } catch (IOException e) {
                Logger.warn(activity.logTag, "Create tmp camera file faield", e);
            }
        }
    }

    /**
     * Forgets the clip that againPlayVoiceInView could replay and clears the saved position, so
     * the next playVoiceFile starts at 0.
     */
    static void resetPlayingState(NewPairChatActivity activity) {
        activity.playingSkipStopOnce = false;
        activity.playingSpeaker = true;
        activity.playingChatMsg = null;
        activity.playingRow = null;
        activity.playingStatusView = null;
        activity.mediaFileId = null;
        activity.playbackPosition = 0;
    }

    /**
     * Builds grid items whose image comes from icons[i] and whose text comes from items[i]. icons
     * must have at least as many entries as items, or the loop throws
     * ArrayIndexOutOfBoundsException.
     */
    private ListAdapter buildMenuAdapter(final CharSequence items[], final int icons[]) {
        final ArrayList data = new ArrayList();
        for (int i = 0; i < items.length; i++) {
            final HashMap item = new HashMap();
            item.put("itemImage", Integer.valueOf(icons[i]));
            item.put("itemText", items[i]);
            data.add(item);
        }
        return new SimpleAdapter(this, data, R.layout.item_menu, new String[] { "itemImage", "itemText" },
                new int[] { R.id.item_image, R.id.item_text });
    }

    /**
     * Appends the string form of info to positionInfo and returns the new value, so callers can
     * use the call inside an expression.
     */
    static String appendPositionInfo(NewPairChatActivity activity, Object info) {
        return activity.positionInfo = activity.positionInfo + info;
    }

    static String restoreFacePlaceholders(NewPairChatActivity activity, String message, String positions) {
        return activity.replaceFacePlaceholders(message, positions);
    }

    /**
     * Turns the image placeholders of edited text back into face tags. The placeholder is the
     * plain text that Html.fromHtml gives an image span, and each occurrence is replaced in turn
     * by the next '@'-separated tag. For example, positions "[a]@[b]@" splits into ["[a]", "[b]"],
     * because split drops the trailing empty item, so the first placeholder becomes "[a]" and the
     * second "[b]". Replacement stops when placeholders or tags run out. A null or empty message
     * returns "", and null or empty positions return the message unchanged.
     */
    private String replaceFacePlaceholders(String message, String positions) {
        if (message == null || message.length() <= 0) {
            message = "";
        } else if (positions != null && positions.length() > 0) {
            String position[] = positions.split("@");
            if (position.length > 0) {
                Logger.verbose(logTag,
                        (new StringBuilder()).append("positionInfo: ").append(positionInfo).append(", position.size: ")
                                .append(position.length).toString());
                String pattern = Html.fromHtml("<img src=\"0\"/>", FaceManager.imageGetter, null).toString();
                int index = 0;
                while (message.indexOf(pattern) >= 0 && index < position.length) {
                    message = message.replaceFirst(pattern, position[index]);
                    index++;
                }
                Logger.verbose(logTag, (new StringBuilder()).append("message: ").append(message).toString());
            }
        }
        return message;
    }

    /**
     * Writes the bitmap as JPEG at quality 80 and recycles it in every case, even on failure, so
     * callers must not draw it afterwards. The buffered stream is closed first so its buffer is
     * flushed before the file stream closes.
     */
    private static void saveBitmap(Bitmap bitmap, String path, int quality) throws IOException {
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(path);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, bufferedOutputStream);
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
            if (bufferedOutputStream != null) {
                bufferedOutputStream.close();
            }
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
    }

    /**
     * Fills tab 1 with every face in FaceManager.faces, in the key set's iteration order.
     * FaceItemClickListener handles clicks and writes into editText.
     */
    private void setupFaceTab1(final EditText editText) {
        final ArrayList list = new ArrayList();
        for (String key : (Set<String>) FaceManager.faces.keySet()) {
            list.add(FaceManager.faces.get(key));
        }
        faceTab1Grid.setAdapter(new FaceAdapter(this, this, R.layout.face_item, list));
        faceTab1Grid.setOnItemClickListener(new FaceItemClickListener(this, editText));
    }

    /**
     * Replaces the view's text with str. Each bracketed token that is a known face key is drawn as
     * an image span, and everything else stays text. For "hi[smile]!" with [smile] known, "hi" is
     * appended, then the image, and "!" stays in rest and is appended at the end. Unknown tokens
     * also stay in rest as plain text. An empty str appends nothing, leaving the view's current
     * text in place.
     */
    private void appendFaceText(TextView v, String str) {
        if (TextUtils.isEmpty(str)) {
            v.append("");
        } else {
            String tags;
            if (TextUtils.isEmpty(str)) {
                v.append("");
                tags = "";
            } else {
                v.setText("");
                // A token is one or more word characters, '|' characters or CJK ideographs inside
                // square brackets.
                Matcher matcher = Pattern.compile("\\[[\\w|\\u4e00-\\u9fa5]{1,}\\]").matcher(str);
                tags = "";
                boolean matched = false;
                String rest = str;
                while (matcher.find()) {
                    matched = true;
                    String face = matcher.group();
                    tags = tags + face + "@";
                    if (FaceManager.faceKeys.contains(face)) {
                        int index = rest.indexOf(face);
                        CharSequence before = rest.subSequence(0, index);
                        Spanned image = Html.fromHtml("<img src=\"" + face + "\"/>", FaceManager.imageGetter, null);
                        v.append(before);
                        if (image != null) {
                            v.append(image);
                        }
                        // rest moves past the replaced token, so indexOf for the next known token
                        // searches only the text not yet appended.
                        rest = rest.substring(face.length() + index, rest.length());
                    }
                }
                if (matched) {
                    if (rest.length() > 0) {
                        v.append(rest.subSequence(0, rest.length()));
                    }
                } else {
                    // When no token is found, the whole string is shown as plain text.
                    v.setText(str);
                }
            }
            // tagsText receives every token found, known or not, joined by '@'. The next step
            // removes the trailing separator, so "[a]@[b]@" becomes "[a]@[b]".
            if (tagsEnabled) {
                tagsText = tags;
            }
            if (tagsEnabled && tagsText.endsWith("@")) {
                tagsText = tagsText.substring(0, tagsText.length() - 1);
            }
        }
    }

    /**
     * Gives the message a new timestamp and status 0 and saves that. It then rebuilds the packet
     * from the stored message and sends it again as request 151. onContextItemSelected calls this
     * only for messages with status 1.
     */
    private void resendMediaMessage(ChatMessage2 chatMsg) {
        Logger.warn(logTag, (new StringBuilder()).append("resendMediaMessage:").append(chatMsg.code).toString());
        chatMsg.time = System.currentTimeMillis();
        chatMsg.status = 0;
        ChatStorage.updateMessage(contentResolver, chatMsg);
        MediaMessage content = new MediaMessage(chatMsg.content);
        content.messageCommand = chatMsg.toPacket();
        sendMessage2Service(151, 3, content);
    }

    /**
     * When there is no location, or when LocationHelper.loadMapImage throws, the load ends through
     * finishLocation with result -2 and an empty file path. For the image method this leaves the
     * stored message unchanged and sends nothing.
     */
    private void loadMapImage(GeoPoint location, String type, String chatDbId, LocationHelper locationHelper) {
        if (location == null) {
            finishLocation(type, -2, "", chatDbId, locationHelper);
        } else
            try {
                locationHelper.loadMapImage(location);
            } catch (Exception e) {
                Logger.error(logTag, (new StringBuilder()).append("getMapImage():").append(e.getMessage()).toString());
                finishLocation(type, -2, "", chatDbId, locationHelper);
            }
    }

    /**
     * Sends request 151 for the prepared content, then any queued presence change, and clears
     * busy. The caller must already have set content.messageCommand.
     */
    private void sendMessage(MediaMessage content) {
        sendMessage2Service(151, 3, content);
        if (pendingPresence == 1) {
            sendMessage2Service(131, 2, ChatState.ACTIVE);
            pendingPresence = 0;
        }
        busy = false;
    }

    /**
     * Wraps content in a new packet for the friend, with text as the message code and the content
     * JSON as the body. Callers pass an existing chat code, so the stored message and the sent
     * packet share one code.
     */
    private void sendTextMessage(MediaMessage content, String text) {
        MessageRequestCommand body = new MessageRequestCommand(friend.uid, false);
        body.id = text;
        body.msgContent = content.toJSON().toString();
        content.messageCommand = body;
        sendMessage(content);
    }

    /**
     * Opens the image picker. The result arrives as request 303, where the picked image is sent on
     * to cropping.
     */
    static void pickWallPaperImage(NewPairChatActivity activity) {
        Intent intent = new Intent("android.intent.action.PICK");
        intent.setType("image/*");
        activity.startActivityForResult(intent, 303);
    }

    /**
     * Shows one of the three face tabs and hides the other two; the selected tab's button is
     * disabled and the other two are enabled. FaceFlags.enabled is turned off first and is turned
     * back on only when tab 2 is built. Any id other than face_tab2 or face_tab3 selects tab 1.
     */
    static void switchFaceTab(NewPairChatActivity activity, int tabId, EditText editText) {
        FaceFlags.enabled = false;
        switch (tabId) {
            case R.id.face_tab2:
                Logger.debug(activity.logTag, "On Face Tab_2");
                FaceHistoryManager.load(activity);
                activity.faceTab1Button.setEnabled(true);
                activity.faceTab1Content.setVisibility(View.GONE);
                activity.faceTab2Button.setEnabled(false);
                activity.faceTab2Content.setVisibility(View.VISIBLE);
                activity.faceTab3Button.setEnabled(true);
                activity.faceTab3Grid.setVisibility(View.GONE);
                // The list is refilled in place rather than replaced, because tab2FaceAdapter,
                // created once below, keeps this same list instance.
                if (activity.tab2FaceList == null) {
                    activity.tab2FaceList = new ArrayList();
                } else {
                    activity.tab2FaceList.clear();
                }
                FaceHistoryManager.refresh();
                for (String key : (ArrayList<String>) FaceHistoryManager.keys) {
                    activity.tab2FaceList.add(FaceHistoryManager.faces.get(key));
                }
                if (activity.tab2FaceAdapter == null) {
                    activity.tab2FaceAdapter = new FaceAdapter(activity, activity, R.layout.face_tab2_content_item,
                            activity.tab2FaceList);
                }
                activity.faceTab2Grid.setAdapter(activity.tab2FaceAdapter);
                activity.faceTab2Grid.setOnItemClickListener(new Tab2FaceClickListener(activity));
                FaceFlags.enabled = true;
                // The download button appears only when FaceHistoryManager reports an update.
                activity.faceDownloadButton.setVisibility(FaceHistoryManager.hasUpdate() ? View.VISIBLE : View.GONE);
                FaceHistoryManager.loadHistory(activity);
                activity.setupFaceHistoryTab2();
                break;
            case R.id.face_tab3:
                Logger.debug(activity.logTag, "On Face Tab_3");
                activity.faceTab1Button.setEnabled(true);
                activity.faceTab1Content.setVisibility(View.GONE);
                activity.faceTab2Button.setEnabled(true);
                activity.faceTab2Content.setVisibility(View.GONE);
                activity.faceTab3Button.setEnabled(false);
                activity.faceTab3Grid.setVisibility(View.VISIBLE);
                activity.faceTab3Grid.setAdapter(new PresetFaceAdapter(activity,
                        R.layout.face_tab3_content_item, PresetFaces.items));
                activity.faceTab3Grid.setOnItemClickListener(new PresetFaceClickListener(activity, editText));
                break;
            default:
                Logger.debug(activity.logTag, "On Face Tab_1");
                activity.faceTab1Button.setEnabled(false);
                activity.faceTab1Content.setVisibility(View.VISIBLE);
                activity.faceTab2Button.setEnabled(true);
                activity.faceTab2Content.setVisibility(View.GONE);
                activity.faceTab3Button.setEnabled(true);
                activity.faceTab3Grid.setVisibility(View.GONE);
                activity.setupFaceTab1(editText);
                FaceManager.loadHistory(activity);
                activity.setupHistoryFaces(editText);
                break;
        }
    }

    /**
     * Wires the text-input page: the face and attachment buttons, the send button, and the input
     * field with its touch listener, text watcher and filters. draftText is set last, so the
     * restored draft passes through the filters and the watcher that were just installed.
     */
    static void setupTextInput(NewPairChatActivity activity, View view) {
        activity.addFaceButton = (Button) view.findViewById(R.id.addface);
        activity.addAttachmentsButton = (Button) view.findViewById(R.id.add_attachments);
        Button sendButton = (Button) view.findViewById(R.id.send_text);
        EditText input = (EditText) view.findViewById(R.id.input);
        activity.addFaceButton.setOnClickListener(activity.addFaceClick);
        activity.addAttachmentsButton.setOnClickListener(new AttachmentClickListener(activity, input));
        sendButton.setOnClickListener(new SendTextClickListener(activity, input));
        input.setOnTouchListener(new InputTouchListener(activity));
        input.addTextChangedListener(new InputTextWatcher(activity, sendButton));
        input.setFilters(new InputFilter[] { activity.keywordFilter, activity.lengthFilter });
        input.setText(activity.draftText);
    }

    static void showHistoryFaces(NewPairChatActivity activity, EditText editText) {
        activity.setupHistoryFaces(editText);
    }

    /**
     * Follows the same sequence as sendMessage, but sends an already built packet as request 150.
     */
    static void sendPacket(NewPairChatActivity activity, MessageRequestCommand packet) {
        activity.sendMessage2Service(150, 3, packet);
        if (activity.pendingPresence == 1) {
            activity.sendMessage2Service(131, 2, ChatState.ACTIVE);
            activity.pendingPresence = 0;
        }
        activity.busy = false;
    }

    static void resendMessage(NewPairChatActivity activity, ChatMessage2 chatMsg) {
        activity.resendMediaMessage(chatMsg);
    }

    /**
     * Records the message, row, status view and file id that againPlayVoiceInView needs to replay
     * the clip. It also clears the skip flag, so the next stop plays its sound.
     */
    static void setPlayingState(NewPairChatActivity activity, ChatMessage2 chatMsg, ChatRowHolder listRow,
            ImageView voiceStatus, String fileId) {
        activity.playingSkipStopOnce = false;
        activity.playingChatMsg = chatMsg;
        activity.playingRow = listRow;
        activity.playingStatusView = voiceStatus;
        activity.mediaFileId = fileId;
    }

    /**
     * Opens UserProfileActivity for the contact. If the contact has no profile, a minimal one
     * holding account, uid and name is created and stored on the contact itself before it is
     * serialized into the intent.
     */
    static void openProfile(NewPairChatActivity activity, ContactEntry contact) {
        Intent intent = new Intent();
        intent.setClass(activity, UserProfileActivity.class);
        intent.putExtra("uid", contact.uid);
        if (contact.profile == null) {
            contact.profile = new ProfileEntity();
            contact.profile.account = contact.account;
            contact.profile.uid = contact.uid;
            contact.profile.name = contact.contactName;
        }
        intent.putExtra("profile", contact.profile.serialize());
        activity.startActivity(intent);
    }

    static void requestMapImage(NewPairChatActivity activity, GeoPoint location, String method, int resultCode,
            String type, String chatDbId, LocationHelper locationHelper) {
        activity.loadMapImage(location, type, chatDbId, locationHelper);
    }

    static void postMessage(NewPairChatActivity activity, MediaMessage content) {
        activity.sendMessage(content);
    }

    static void startVoicePlayback(NewPairChatActivity activity, ChatRowHolder listRow, ImageView voiceStatus,
            ChatMessage2 chatMsg, String fileId) {
        activity.playVoice(listRow, voiceStatus, chatMsg, fileId);
    }

    static void stopVoicePlayback(NewPairChatActivity activity, String voiceId, int voiceType) {
        activity.stopVoice(voiceId, voiceType);
    }

    static void loadMedia(NewPairChatActivity activity, String method, String uuId, ProgressBar bar, TextView state) {
        activity.startMediaLoad(method, uuId, bar, state);
    }

    /**
     * Delegates to sendImage with type 1.
     */
    static void sendPickedImage(NewPairChatActivity activity, String fileId, boolean withAddress, int type) {
        activity.sendImage(fileId, withAddress, 1);
    }

    // keeps the face positions of the input text in step with an insertion or deletion
    static void updatePositions(NewPairChatActivity activity, boolean inserted, int start, int count, int faceIndex) {
        // On insertion, positions at or after start move up by count. The new face is then placed
        // before the first entry still greater than start, or appended if there is none. For [2,
        // 5] with start 3 and count 1: 2 stays, 5 becomes 6, and 3 goes in front of it, giving [2,
        // 3, 6].
        int changed = 1;
        if (inserted || !activity.skipRemoval) {
            int size = activity.positions.size();
            if (inserted) {
                int added = 0;
                for (int i = 0; i < size; i++) {
                    if (((Integer) activity.positions.get(i)).intValue() >= start) {
                        activity.positions.set(i, ((Integer) activity.positions.get(i)).intValue() + count);
                    }
                    if (added == 0 && start < ((Integer) activity.positions.get(i)).intValue()) {
                        activity.positions.add(i, Integer.valueOf(start));
                        activity.positionTags.add(i, FaceManager.faceKeys.get(faceIndex));
                        size++;
                        // The entry just shifted now sits at i + 1 and has already been processed,
                        // so the loop skips it.
                        i++;
                        added = 1;
                    }
                }
                if (added == 0) {
                    activity.positions.add(Integer.valueOf(start));
                    activity.positionTags.add(FaceManager.faceKeys.get(faceIndex));
                }
            } else {
                // On deletion, entries equal to start or inside (start, start + count) are removed
                // together with their tags, and entries at or after start + count move down by
                // count. For [2, 3, 6] with start 3 and count 1: 3 is removed and 6 becomes 5,
                // giving [2, 5]. changed stays 0 when no face is removed.
                changed = 0;
                for (int i = 0; i < size; i++) {
                    int position = (Integer) activity.positions.get(i);
                    if (position != start && (position <= start || position >= start + count)) {
                        if (((Integer) activity.positions.get(i)).intValue() >= start + count) {
                            activity.positions.set(i, ((Integer) activity.positions.get(i)).intValue() - count);
                        }
                    } else {
                        activity.positions.remove(i);
                        activity.positionTags.remove(i);
                        // Stepping back keeps the next entry, which has slid into index i, from
                        // being skipped.
                        i--;
                        size--;
                        changed = 1;
                    }
                }
            }
            // positionInfo is rebuilt with each tag followed by '@', matching the split done in
            // replaceFacePlaceholders.
            if (changed != 0) {
                activity.positionInfo = "";
                for (int i = 0; i < size; i++) {
                    activity.positionInfo = activity.positionInfo + (String) activity.positionTags.get(i) + "@";
                }
            }
        }
    }

    /**
     * Starts a clip unless the same message code, compared ignoring case, is already recorded as
     * playing. It first stops the current clip. The sender or receiver avatar found two layout
     * levels above the row's content becomes the playing-status view, and stopVoice later restores
     * its bitmap.
     */
    private void playVoice(ChatRowHolder listRow, ImageView voiceStatusNew, ChatMessage2 chatMsg, String mediaFileId) {
        Logger.verbose(logTag, (new StringBuilder()).append("Play voice: ").append(chatMsg.code).append(", ")
                .append(mediaFileId).append(", ").append(chatMsg.direction).toString());
        if (playingVoiceId == null || !playingVoiceId.equalsIgnoreCase(chatMsg.code)) {
            stopVoice(playingVoiceId, playingVoiceType);
            LinearLayout layout = (LinearLayout) listRow.contentLayout.getParent().getParent();
            ImageView v = chatMsg.direction == 1 ? ((ImageView) layout.findViewById(R.id.person_icon2))
                    : ((ImageView) layout.findViewById(R.id.person_icon));

            playingVoiceId = chatMsg.code;
            playingVoiceType = chatMsg.direction;
            playingVoiceStatus = v;
            playingVoicePath = mediaFileId;
            voiceStatusNew.setVisibility(View.GONE);

            // Playing a voice message raises its stored status to 3 but never lowers a higher
            // status.
            if (chatMsg.status < 3)
                ChatStorage.setMessageState(contentResolver, chatMsg.code, 3);
            // While paused, the clip is recorded as playing but nothing starts. When resumed,
            // mediaHandler gets message 5 before the playback thread starts.
            if (resumed) {
                mediaHandler.sendEmptyMessage(5);
                new VoicePlayThread(this).start();
            }
        }
    }

    /**
     * Plays an asset once on the music stream, unless a voice operation is busy or a recording is
     * running. Repeating the last path restarts the prepared player without reloading it; a new
     * path resets and prepares the player. Failures are ignored, but by then mAsset already holds
     * the new path.
     */
    private void playAssetSound(String path) {
        if (!voiceBusy.get() && !recording)
            if (mAsset.equals(path) && assetPlayer != null)
                assetPlayer.start();
            else
                try {
                    mAsset = path;
                    AssetFileDescriptor localAssetFileDescriptor = getResources().getAssets().openFd(path);
                    if (assetPlayer == null)
                        assetPlayer = new MediaPlayer();
                    assetPlayer.reset();
                    assetPlayer.setDataSource(localAssetFileDescriptor.getFileDescriptor(),
                            localAssetFileDescriptor.getStartOffset(), localAssetFileDescriptor.getLength());
                    localAssetFileDescriptor.close();
                    assetPlayer.setAudioStreamType(3);
                    assetPlayer.setLooping(false);
                    assetPlayer.prepare();
                    assetPlayer.start();
                } catch (Exception localException) {
                }
    }

    /**
     * Acts only when voiceId matches the playing code ignoring case, voiceType matches its
     * direction, and a status view is set; otherwise it only logs. It restores the avatar (the
     * friend's avatar for direction 1, the default for others) and clears the playing code and
     * view before stopping the player.
     */
    private void stopVoice(String voiceId, int voiceType) {
        if (voiceId != null && voiceId.equalsIgnoreCase(playingVoiceId) && voiceType == playingVoiceType
                && playingVoiceStatus != null) {
            if (playingVoiceType == 1) {
                playingVoiceStatus.setImageBitmap(AvatarCache.getCacheOrFile(friendUid, null, 0));
            } else {
                playingVoiceStatus.setImageBitmap(AvatarCache.getMyAvatar());
            }
            playingVoiceStatus.postInvalidate();
            playingVoiceStatus = null;
            playingVoiceId = null;
            if (voicePlayer != null) {
                try {
                    if (voicePlayer.isPlaying()) {
                        voicePlayer.stop();
                        // After a real stop, a stop sound plays unless againPlayVoiceInView has
                        // set the skip flag. In mode 1 with the speaker flag the sound uses the
                        // music stream. In mode 0, or mode 1 without the speaker flag, it uses the
                        // voice-call stream. Other modes play no sound.
                        if (!playingSkipStopOnce) {
                            if (AppConfig2.getAudioMode() != 0
                                    && (playingSpeaker || AppConfig2.getAudioMode() != 1)) {
                                if (playingSpeaker && AppConfig2.getAudioMode() == 1) {
                                    playAssetSound("stop.mp3");
                                }
                            } else {
                                playSoundEffect("stop.mp3");
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.debug(logTag, "stop media player error", e);
                }
            }
        } else {
            Logger.verbose(logTag, "Invalid aciton: stop play recorder");
        }
    }

    /**
     * Completes an outgoing location message. For "GpsAndNet" and "Net" it stops the helper and
     * counts as success when nowLocation is set. For "image", any non-empty file path counts as
     * success. Otherwise resultCode stays as passed. On success, the map file named by filePath
     * becomes a thumbnail, which is stored in the message with the geo string and sent under the
     * same chat code.
     */
    final void finishLocation(String method, int resultCode, String filePath, String chat_code,
            LocationHelper locationHelper) {
        if (method.equals("GpsAndNet") || method.equals("Net")) {
            locationHelper.stop();
            if (nowLocation != null) {
                resultCode = 1;
            }
        } else if (method.equals("image") && !filePath.equals("")) {
            resultCode = 1;
        }
        // The geo string is empty when no location is known.
        final String str = nowLocation == null ? "" : LocationHelper.toGeoString(nowLocation);
        Logger.debug(logTag, (new StringBuilder()).append("finish this,geoStr:").append(str).append(",fileName:")
                .append(filePath).append(",result:").append(resultCode).toString());
        if (resultCode == 1) {
            Logger.debug(logTag, "update Location ChatMsg");
            ChatMessage2 msg = ChatStorage.findMessage(getContentResolver(), chat_code);
            String path = AvatarPaths.getPath(filePath);
            File file = new File(path);
            // A missing file ends quietly. A thumbnail failure logs and returns before the stored
            // message is touched.
            if (file.exists()) {
                final int size = (int) file.length();
                String base64;
                try {
                    base64 = ImageUtils.createThumbnail(path);
                } catch (IOException e) {
                    Logger.warn(logTag, "generate thum io error", e);
                    return;
                }
                MediaMessage content = MediaMessage.newLocationMessageWithThumb(base64, str);
                msg.content = content.toJSON().toString();
                ChatStorage.updateMessage(getContentResolver(), msg);
                // Sending needs a non-empty file name and a non-zero size; otherwise the message
                // is updated in storage only.
                if (!"".equals(filePath) && size > 0) {
                    sendTextMessage(content, chat_code);
                }
            }
        }
    }

    /**
     * Adds a text part whose width is capped at two thirds of the screen, for example 320 px on a
     * 480 px screen; appendFaceText draws the faces.
     */
    private void addTextRow(String text, LayoutInflater inflater, ChatRowHolder view) {
        LinearLayout content = (LinearLayout) inflater.inflate(R.layout.chat_content_text, null);
        view.contentLayout.addView(content);
        TextView contentView = (TextView) content.findViewById(R.id.msg_content_text);
        contentView.setMaxWidth(mScreenWidth * 2 / 3);
        if (contentView != null) {
            appendFaceText(contentView, text);
        }
    }

    /**
     * Starts location work for message uuId, with a new callback and helper on each call.
     * "GpsAndNet" requests a location at accuracy 22 and sets locationPending. "Net" sets the
     * stored message's locationState to 1 and requests a network-only fix. "image" sets
     * locationState to 2 and loads the map for nowLocation. Any other method creates the helper
     * but requests nothing.
     */
    private void startMediaLoad(String method, String uuId, ProgressBar v, TextView mState) {
        final MediaLoadCallback callBack = new MediaLoadCallback(this, method, uuId);
        LocationHelper mLocationHelper = new LocationHelper(this, callBack);

        callBack.setLocationHelper(mLocationHelper);
        if (method.equals("GpsAndNet")) {
            Logger.debug(logTag, "getting Location");
            locationPending = true;
            mLocationHelper.setAccuracy(22);
            mLocationHelper.requestLocation(locationRequestCode);
        } else if (method.equals("Net")) {
            locationPending = false;
            ChatMessage2 mCurrentMessage = ChatStorage.findMessage(getContentResolver(), uuId);
            mCurrentMessage.locationState = 1;
            ChatStorage.updateMessage(getContentResolver(), mCurrentMessage);
            mLocationHelper.requestNetworkLocation(locationRequestCode);
        } else if (method.equals("image")) {
            Logger.debug(logTag, "getting Image");
            ChatMessage2 mCurrentMessage = ChatStorage.findMessage(getContentResolver(), uuId);
            mCurrentMessage.locationState = 2;
            ChatStorage.updateMessage(getContentResolver(), mCurrentMessage);
            loadMapImage(nowLocation, method, uuId, mLocationHelper);
        }
    }

    /**
     * Sends an image file as a new message; a missing or empty file only logs. Type 9, which
     * onActivityResult uses for a wallpaper, gets a single-space thumbnail. Other types get a
     * thumbnail from ImageUtils, and a thumbnail failure drops the send. The current address is
     * added as a text part only when withAddress and attachLocation are both set and
     * LocationHelper.address is known.
     */
    private void sendImage(String fileId, boolean withAddress, int type) {
        String path = AvatarPaths.getPath(fileId);
        File file = new File(path);
        if (!file.exists()) {
            Logger.warn(logTag, "Unexpected: image prepared to send does not exist");
        } else if (file.length() == 0L) {
            Logger.warn(logTag, "Unexpected: image prepared to send length is zero");
        } else {
            String thumb;
            switch (type) {
                case 9:
                    thumb = " ";
                    break;
                default:
                    try {
                        thumb = ImageUtils.createThumbnail(file, 70);
                    } catch (IOException e) {
                        Logger.info(logTag, "Generate base64 thumbnail error", e);
                        return;
                    }
                    break;
            }
            int size = (int) file.length();
            MediaMessage content = new MediaMessage(MediaType.img, null, fileId, size, thumb, null, null);
            if (withAddress && attachLocation && LocationHelper.address != null) {
                String address = LocationHelper.address;
                MediaObject part = content.new MediaObject(MediaType.txt, address, null, 0, null, null, null);
                content.items.add(part);
            }
            // ChatMessage2.create stores the row and returns the packet that sendMessage then
            // sends.
            content.messageCommand = ChatMessage2.create(type, content.toJSON().toString(), friend.uid, contentResolver, 0);
            sendMessage(content);
        }
    }

    /**
     * Fills one row for a stored message and returns false only when the message has no code;
     * empty content returns true with nothing drawn. The type comes from
     * FriendPolicy.typeOf(code). A layout height of -2 (WRAP_CONTENT) shows the plain text view,
     * and a height of 0 collapses it when the content is drawn into contentLayout instead.
     */
    private boolean bindMessage(ChatMessage2 chatMsg, ChatRowHolder row, LayoutInflater inflater) {
        String content = chatMsg.content;
        String code = chatMsg.code;
        boolean handled;
        if (TextUtils.isEmpty(code)) {
            handled = false;
        } else if (TextUtils.isEmpty(content)) {
            handled = true;
        } else {
            int type = FriendPolicy.typeOf(code);
            ViewGroup.LayoutParams layoutParams = row.textView.getLayoutParams();
            switch (type) {
                case 0:
                    layoutParams.height = -2;
                    layoutParams.width = -2;
                    appendFaceText(row.textView, content);
                    row.bubbleView.setOnClickListener(null);
                    row.textView.setOnCreateContextMenuListener(contextMenuListener);
                    break;
                // Multi-part content: each part adds its own view to contentLayout, in order.
                // Every part case ends with continue, and the break after the loop leaves the
                // switch, so the invalid-content log below runs only when parsing failed or there
                // are no parts.
                case 1: {
                    layoutParams.height = 0;
                    row.textView.setText("");
                    MediaMessage messageContent = new MediaMessage(content);
                    if (!messageContent.isBadFormat && messageContent.isValid()) {
                        for (MediaObject part : messageContent.items) {
                            String msgCode = chatMsg.code;
                            switch (part.type) {
                                // Image part: the thumbnail is decoded from base64, and the image
                                // and the whole bubble open it through the same listener.
                                case img: {
                                    String fileId = part.fileId;
                                    LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.chat_content_image,
                                            null);
                                    row.contentLayout.addView(layout);
                                    ImageView view = (ImageView) layout.findViewById(R.id.msg_content_image);
                                    view.setOnCreateContextMenuListener(contextMenuListener);
                                    ImageClickListener listener = new ImageClickListener(this, fileId, part, msgCode);
                                    view.setOnClickListener(listener);
                                    row.bubbleView.setOnClickListener(listener);
                                    view.setImageBitmap(ImageUtils.decodeBase64(part.thumb));
                                    continue;
                                }
                                case voice: {
                                    ViewGroup group = (ViewGroup) inflater.inflate(R.layout.chat_content_voice, null);
                                    group.setOnCreateContextMenuListener(contextMenuListener);
                                    row.contentLayout.addView(group);
                                    ImageView statusView = (ImageView) group.findViewById(R.id.msg_content_voice_status);
                                    // a voice message that just arrived is played automatically in voice mode
                                    if (chatMsg.code.equals(pendingVoiceId)) {
                                        // Consumed on the first bind, so the same arrival is not
                                        // auto-played again. It plays only when spinMode is 1,
                                        // nothing else is playing and no voice operation is busy.
                                        // While recording, neither the receive sound
                                        // (playAssetSound checks this) nor the clip plays, but
                                        // message 107 is still posted.
                                        pendingVoiceId = null;
                                        if (spinMode == 1 && playingVoiceId == null && !voiceBusy.get()) {
                                            playAssetSound("receive.mp3");
                                            if (!recording) {
                                                playVoice(row, statusView, chatMsg, part.fileId);
                                            }
                                            uiHandler.sendEmptyMessageDelayed(107, 200L);
                                        }
                                    }
                                    TextView tagView = (TextView) group.findViewById(R.id.msg_content_voice_tag);
                                    tagView.setText(part.timeLong);
                                    VoiceClickListener listener = new VoiceClickListener(this, chatMsg, part, row,
                                            statusView, msgCode);
                                    group.setOnClickListener(listener);
                                    statusView.setOnClickListener(listener);
                                    tagView.setOnClickListener(listener);
                                    row.bubbleView.setOnClickListener(listener);
                                    group.setOnCreateContextMenuListener(contextMenuListener);
                                    statusView.setOnCreateContextMenuListener(contextMenuListener);
                                    tagView.setOnCreateContextMenuListener(contextMenuListener);
                                    ChatItemSizer.applyVoiceWidth(group, statusView, part, chatMsg);
                                    continue;
                                }
                                // Location parts differ by direction. Outgoing ones (0) show
                                // progress and retry states; incoming ones (1) show a text hint
                                // until a map thumbnail exists.
                                case loc: {
                                    String geo = part.geo;
                                    if (chatMsg.direction == 0) {
                                        LinearLayout layout = (LinearLayout) inflater.inflate(
                                                R.layout.chat_content_location, null);
                                        ImageView view = (ImageView) layout.findViewById(R.id.iv_mapImage);
                                        row.contentLayout.addView(layout);
                                        TextView stateText = (TextView) layout.findViewById(R.id.tv_mapImageState);
                                        ProgressBar bar = (ProgressBar) layout.findViewById(R.id.prog_mapImageState);
                                        ChatMessage2 storedMsg = ChatStorage.findMessage(getContentResolver(),
                                                chatMsg.code);
                                        // The marker geo means no location has been found yet.
                                        // needLocationRetry starts one network lookup on the next
                                        // bind and is cleared first, so rebinding does not repeat
                                        // the lookup.
                                        if ("location_send_prepare".equals(geo)) {
                                            view.setBackgroundDrawable(getResources()
                                                    .getDrawable(R.drawable.map_not_found));
                                            if (needLocationRetry) {
                                                needLocationRetry = false;
                                                startMediaLoad("Net", chatMsg.code, bar, stateText);
                                            }
                                            // A stored locationState of 4 or 6 shows the state
                                            // text in place of the progress bar.
                                            if (storedMsg.locationState != 4 && storedMsg.locationState != 6) {
                                                stateText.setVisibility(View.GONE);
                                                bar.setVisibility(View.VISIBLE);
                                            } else {
                                                stateText.setVisibility(View.VISIBLE);
                                                bar.setVisibility(View.GONE);
                                            }
                                            LocationClickListener listener = new LocationClickListener(this, stateText,
                                                    "getGeo", msgCode, geo, bar);
                                            stateText.setOnClickListener(listener);
                                            layout.findViewById(R.id.iv_mapImage)
                                                    .setOnCreateContextMenuListener(contextMenuListener);
                                            layout.findViewById(R.id.iv_mapImage).setOnClickListener(listener);
                                        } else if (TextUtils.isEmpty(part.thumb)) {
                                            view.setBackgroundDrawable(getResources()
                                                    .getDrawable(R.drawable.map_not_found));
                                            if (storedMsg.locationState != 4 && storedMsg.locationState != 6) {
                                                stateText.setVisibility(View.GONE);
                                                bar.setVisibility(View.VISIBLE);
                                            } else {
                                                stateText.setVisibility(View.VISIBLE);
                                                bar.setVisibility(View.GONE);
                                            }
                                            LocationClickListener listener = new LocationClickListener(this, stateText,
                                                    "getImage", msgCode, geo, bar);
                                            stateText.setOnClickListener(listener);
                                            layout.findViewById(R.id.iv_mapImage)
                                                    .setOnCreateContextMenuListener(contextMenuListener);
                                            layout.findViewById(R.id.iv_mapImage).setOnClickListener(listener);
                                        } else {
                                            bar.setVisibility(View.GONE);
                                            stateText.setVisibility(View.GONE);
                                            view.setBackgroundDrawable(null);
                                            if (!TextUtils.isEmpty(part.thumb)) {
                                                view.setImageBitmap(ImageUtils.decodeBase64(part.thumb));
                                            } else {
                                                File file = new File(AvatarPaths.getPath(part.fileId));
                                                if (file.exists()) {
                                                    view.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                                                } else {
                                                    layout.findViewById(R.id.prog_mapImageState)
                                                            .setVisibility(View.VISIBLE);
                                                }
                                            }
                                            view.setOnClickListener(new LocationClickListener(this, stateText, "OK",
                                                    msgCode, geo, bar));
                                            view.setOnCreateContextMenuListener(contextMenuListener);
                                        }
                                    } else if (chatMsg.direction == 1) {
                                        LinearLayout layout = (LinearLayout) inflater.inflate(
                                                R.layout.chat_content_location, null);
                                        row.contentLayout.addView(layout);
                                        LinearLayout textLayout = (LinearLayout) inflater.inflate(
                                                R.layout.chat_content_text, null);
                                        row.contentLayout.addView(textLayout);
                                        TextView view = (TextView) textLayout.findViewById(R.id.msg_content_text);
                                        TextView stateText = (TextView) layout.findViewById(R.id.tv_mapImageState);
                                        // An incoming marker geo means the sender had no position,
                                        // so only a text notice is shown.
                                        if ("location_send_prepare".equals(geo)) {
                                            if (view != null) {
                                                appendFaceText(view, getString(R.string.receive_pos_invalid));
                                            }
                                        } else if (TextUtils.isEmpty(part.thumb)) {
                                            if (view != null) {
                                                appendFaceText(view, getString(R.string.click_scan_pos_map));
                                            }
                                            view.setOnCreateContextMenuListener(contextMenuListener);
                                            view.setOnClickListener(new LocationClickListener(this, view, "OK",
                                                    msgCode, geo, null));
                                        } else {
                                            view.setVisibility(View.GONE);
                                            stateText.setVisibility(View.GONE);
                                            ImageView mapView = (ImageView) layout.findViewById(R.id.iv_mapImage);
                                            if (!TextUtils.isEmpty(part.thumb)) {
                                                mapView.setImageBitmap(ImageUtils.decodeBase64(part.thumb));
                                            } else {
                                                File file = new File(AvatarPaths.getPath(part.fileId));
                                                if (file.exists()) {
                                                    mapView.setImageBitmap(BitmapFactory.decodeFile(file
                                                            .getAbsolutePath()));
                                                } else {
                                                    layout.findViewById(R.id.prog_mapImageState)
                                                            .setVisibility(View.VISIBLE);
                                                }
                                            }
                                            mapView.setOnClickListener(new LocationClickListener(this, view, "OK",
                                                    msgCode, geo, null));
                                            mapView.setOnCreateContextMenuListener(contextMenuListener);
                                        }
                                    }
                                    // The bubble itself takes no clicks for location parts; only
                                    // the inner views do.
                                    row.bubbleView.setOnClickListener(null);
                                    continue;
                                }
                                case txt:
                                    addTextRow(part.fullText, inflater, row);
                                    continue;
                                // Part types without a case show the unsupported-content notice as
                                // text.
                                default:
                                    addTextRow(getString(R.string.unsupport_content_old_version), inflater, row);
                                    row.textView.setOnClickListener(null);
                                    continue;
                            }
                        }
                        break;
                    }
                    Logger.debug(logTag, "Invalid multi-media message content");
                    Logger.verbose(logTag, "The content: " + content);
                    break;
                }
                // An outgoing friend request shows a fixed text. An incoming one parses the
                // content as JSON with the keys nickName, hiMsg, vid, uid, sex, photoids and
                // friendShipType; invalid JSON leaves the row empty and collapsed.
                case 2: {
                    if (chatMsg.direction == 0) {
                        layoutParams.height = -2;
                        String string = getString(R.string.chatMsg_send_ask_friend);
                        row.textView.setText(string);
                        row.textView.setOnClickListener(null);
                        row.bubbleView.setOnClickListener(null);
                        row.textView.setOnCreateContextMenuListener(contextMenuListener);
                        row.textView.setOnCreateContextMenuListener(contextMenuListener);
                        break;
                    }
                    layoutParams.height = 0;
                    row.textView.setText("");
                    JSONObject object;
                    try {
                        object = new JSONObject(chatMsg.content);
                    } catch (JSONException e) {
                        Logger.error(logTag, "processFriendAsk,json error:" + chatMsg.content);
                        break;
                    }
                    View view = inflater.inflate(R.layout.chat_content_friend_ask, null);
                    ((TextView) view.findViewById(R.id.textView_userName)).setText(object.optString("nickName"));
                    TextView hiView = (TextView) view.findViewById(R.id.textView_hi_msg);
                    String hiMsg = object.optString("hiMsg");
                    hiView.setText(hiMsg);
                    ((TextView) view.findViewById(R.id.textView_KID)).setText(object.optString("vid"));
                    ImageView avatarView = (ImageView) view.findViewById(R.id.imageView_avater);
                    int uid = object.optInt("uid");
                    int sex = object.optInt("sex");
                    String photoIds = object.optString("photoids");
                    avatarView.setImageBitmap(AvatarLoader.load(this, new AvatarKey(uid, -1, photoIds, sex)));
                    ImageView friendShipIcon = (ImageView) view.findViewById(R.id.imageView_friendShip);
                    TextView friendShipText = (TextView) view.findViewById(R.id.textView_friendShip);
                    String friendShip = object.optString("friendShipType");
                    FriendShipType defaultType = FriendShipType.FindFriend;
                    // An empty friendShipType, or a name that is not a constant, defaults to
                    // FindFriend. CommonFriend and LBS get their own icon and label; every other
                    // type gets the find label.
                    FriendShipType shipType = defaultType;
                    if (!TextUtils.isEmpty(friendShip)) {
                        try {
                            shipType = FriendShipType.valueOf(friendShip);
                        } catch (IllegalArgumentException e) {
                            shipType = defaultType;
                        }
                    }
                    String string = getString(R.string.last_msg_friend_request);
                    switch (shipType) {
                        case CommonFriend:
                            friendShipIcon.setImageResource(R.drawable.icon_common_friend);
                            friendShipText.setText(string + getString(R.string.tab_maybe_friend));
                            break;
                        case LBS:
                            friendShipIcon.setImageResource(R.drawable.icon_lbs);
                            friendShipText.setText(string + getString(R.string.location_friend_title));
                            break;
                        default:
                            friendShipIcon.setImageResource(R.drawable.icon_find);
                            friendShipText.setText(string + getString(R.string.tab_find));
                            break;
                    }
                    view.setOnClickListener(new FriendAskClickListener(this, uid, hiMsg));
                    view.setOnCreateContextMenuListener(contextMenuListener);
                    row.contentLayout.addView(view);
                    break;
                }
                case 3: {
                    layoutParams.height = -2;
                    String string = getString(R.string.chatMsg_send_agree_friend_ask);
                    row.textView.setText(string);
                    row.textView.setOnClickListener(null);
                    row.bubbleView.setOnClickListener(null);
                    row.textView.setOnCreateContextMenuListener(contextMenuListener);
                    row.textView.setOnCreateContextMenuListener(contextMenuListener);
                    break;
                }
                case 4: {
                    layoutParams.height = -2;
                    String string = getString(R.string.chatMsg_send_reject_friend_ask);
                    row.textView.setText(string);
                    row.textView.setOnClickListener(null);
                    row.bubbleView.setOnClickListener(null);
                    row.textView.setOnCreateContextMenuListener(contextMenuListener);
                    row.textView.setOnCreateContextMenuListener(contextMenuListener);
                    break;
                }
                // An outgoing exchange request shows a fixed text. An incoming one gets agree and
                // reject buttons that share one listener, which holds both buttons and the
                // message.
                case 5: {
                    if (chatMsg.direction == 0) {
                        layoutParams.height = -2;
                        row.textView.setText(R.string.exchange_mobile_send);
                        row.textView.setOnClickListener(null);
                        row.bubbleView.setOnClickListener(null);
                        row.textView.setOnCreateContextMenuListener(contextMenuListener);
                        break;
                    }
                    layoutParams.height = 0;
                    row.textView.setText("");
                    LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.chat_content_exchange_receive, null);
                    row.contentLayout.addView(layout);
                    TextView view = (TextView) layout.findViewById(R.id.textView_exchanged_receive);
                    view.setOnCreateContextMenuListener(contextMenuListener);
                    view.setText(R.string.exchange_mobile_receive);
                    Button agreeButton = (Button) layout.findViewById(R.id.button_agree);
                    Button rejectButton = (Button) layout.findViewById(R.id.button_reject);
                    agreeButton.setBackgroundDrawable(null);
                    rejectButton.setBackgroundDrawable(null);
                    ExchangeMobileClickListener listener = new ExchangeMobileClickListener(this, agreeButton, chatMsg,
                            rejectButton);
                    agreeButton.setOnClickListener(listener);
                    rejectButton.setOnClickListener(listener);
                    break;
                }
                // An accepted exchange shows a button wired to EditContactClickListener, with its
                // background removed.
                case 6: {
                    layoutParams.height = 0;
                    row.textView.setText("");
                    LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.chat_content_exchange_agree, null);
                    row.contentLayout.addView(layout);
                    TextView view = (TextView) layout.findViewById(R.id.textView_exchanged_agree);
                    view.setOnCreateContextMenuListener(contextMenuListener);
                    view.setText(R.string.exchange_mobile_agree);
                    Button button = (Button) layout.findViewById(R.id.button_edit_contact);
                    button.setBackgroundDrawable(null);
                    button.setOnClickListener(new EditContactClickListener(this, button));
                    break;
                }
                case 7: {
                    layoutParams.height = -2;
                    String string = getString(R.string.exchange_mobile_reject);
                    row.textView.setText(string);
                    row.textView.setOnClickListener(null);
                    row.bubbleView.setOnClickListener(null);
                    row.textView.setOnCreateContextMenuListener(contextMenuListener);
                    break;
                }
                // Shows the stored content as raw text, without face parsing.
                case 8:
                    layoutParams.height = -2;
                    row.textView.setText(content);
                    row.textView.setOnClickListener(null);
                    row.bubbleView.setOnClickListener(null);
                    row.textView.setOnCreateContextMenuListener(contextMenuListener);
                    break;
                case 9:
                    layoutParams.height = -2;
                    row.textView.setText(R.string.update_wall_paper);
                    row.textView.setOnClickListener(null);
                    row.bubbleView.setOnClickListener(null);
                    row.textView.setOnCreateContextMenuListener(contextMenuListener);
                    break;
                // A single face sent as a whole message. The content is expected to be a bracketed
                // name, so "[smile]" loads "smile". A callback already registered under the full
                // content is reused rather than creating a new one, and a null drawable shows the
                // refresh placeholder.
                case 10: {
                    row.textView.setText("");
                    layoutParams.height = 0;
                    ImageView view = new ImageView(this);
                    String faceName = content.substring(1, content.length() - 1);
                    FaceDrawableLoader loader = new FaceDrawableLoader(faceName, friend.uid);
                    FaceImageSetter setter = new FaceImageSetter(this, view);
                    Drawable drawable = loader.load(FaceDrawableLoader.callbacks.get(content) == null
                            ? new FaceLoadCallback(this, setter)
                            : (FaceCallback) FaceDrawableLoader.callbacks.get(content));
                    if (drawable == null) {
                        Logger.verbose(logTag, "FACE callBack is null");
                        drawable = getResources().getDrawable(R.drawable.face_download_refresh);
                    }
                    view.setImageDrawable(drawable);
                    row.contentLayout.addView(view, new ViewGroup.LayoutParams(-2, -2));
                    break;
                }
                // Unknown types fall back to showing the raw content.
                default:
                    Logger.debug(logTag, "Unkown message type in message id - " + code);
                    layoutParams.height = -2;
                    row.textView.setText(content);
                    row.textView.setOnClickListener(null);
                    row.bubbleView.setOnClickListener(null);
                    break;
            }
            handled = true;
        }
        return handled;
    }

    static boolean bindMessageRow(NewPairChatActivity activity, ChatMessage2 chatMsg, ChatRowHolder row,
            LayoutInflater inflater) {
        return activity.bindMessage(chatMsg, row, inflater);
    }

    /**
     * True when the character is in Environment.illegalChars.
     */
    static boolean isFilteredChar(Character character) {
        return Environment.illegalChars.contains(character);
    }

    /**
     * Stops any playing clip and interrupts a still-running recorder thread before starting a new
     * one, so the new recording does not start on top of playback or an older recorder thread.
     */
    static void startMediaRecorder(NewPairChatActivity activity) {
        Logger.verbose(activity.logTag, "action:startMediaRecorder");
        activity.stopVoice(activity.playingVoiceId, activity.playingVoiceType);
        activity.forceInterruptRecorder();
        activity.voiceRecorderThread = new VoiceRecorderThread(activity);
        activity.voiceRecorderThread.start();
    }

    /**
     * Restores the avatar of the playing clip without touching the player, using the same rule as
     * stopVoice.
     */
    static void resetPlayingAvatar(NewPairChatActivity activity) {
        if (activity.playingVoiceStatus != null) {
            if (activity.playingVoiceType == 1) {
                activity.playingVoiceStatus.setImageBitmap(AvatarCache.getCacheOrFile(activity.friendUid, null, 0));
            } else {
                activity.playingVoiceStatus.setImageBitmap(AvatarCache.getMyAvatar());
            }
            activity.playingVoiceStatus = null;
        }
    }

    /**
     * Sends message 2 to mediaHandler, clears recordingActive, and calls stopRecorder only when
     * the recorder is marked as running.
     */
    static void cancelVoiceRecorder(NewPairChatActivity activity) {
        Logger.verbose(activity.logTag, "action:cancelVoiceRecorder");
        activity.mediaHandler.sendEmptyMessage(2);
        activity.recordingActive.set(false);
        if (activity.recorderRunning.get()) {
            activity.stopRecorder();
        }
    }

    static void showHardwareError(NewPairChatActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.exception_tips);
        builder.setMessage(R.string.hareware_exception);
        builder.setPositiveButton(R.string.btn_ok, new HardwareErrorListener(activity));
        builder.create().show();
    }

    /**
     * Shows tab 1's recent faces with a new adapter on each call, or hides the section when
     * FaceManager.history is null or empty.
     */
    private void setupHistoryFaces(EditText mMessageEdit) {
        if (FaceManager.history != null && FaceManager.history.size() > 0) {
            faceTab1HistoryContent.setVisibility(View.VISIBLE);
            faceTab1HistoryAdapter = new FaceAdapter(this, this, R.layout.face_item, FaceManager.history);
            faceTab1HistoryGrid.setAdapter(faceTab1HistoryAdapter);
            faceTab1HistoryGrid.setOnItemClickListener(new HistoryFaceClickListener(this, mMessageEdit));
        } else {
            faceTab1HistoryContent.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the record button's touch handler by AppConfig.useTouchRecorder(), the same switch
     * that decides how sendVoice reads recordDuration. The animation views are looked up in the
     * activity layout, not in view.
     */
    static void setupVoiceInput(NewPairChatActivity activity, View view) {
        Button recordButton = (Button) view.findViewById(R.id.record_button);
        if (AppConfig.useTouchRecorder()) {
            recordButton.setOnTouchListener(activity.recordTouchListenerNew);
        } else {
            recordButton.setOnTouchListener(activity.recordTouchListener);
        }
        activity.recordAnim = (ImageView) activity.findViewById(R.id.record_anim);
        activity.recordAnimBg = (LinearLayout) activity.findViewById(R.id.record_anim_bglayout);
    }

    /**
     * Uses the same caching and guards as playAssetSound, but with its own player and mSound key,
     * and plays on stream 0 (voice call).
     */
    private void playSoundEffect(String path) {
        if (!voiceBusy.get() && !recording)
            if (mSound.equals(path) && soundEffectPlayer != null)
                soundEffectPlayer.start();
            else
                try {
                    mSound = path;
                    AssetFileDescriptor localAssetFileDescriptor = getResources().getAssets().openFd(path);
                    if (soundEffectPlayer == null)
                        soundEffectPlayer = new MediaPlayer();
                    soundEffectPlayer.reset();
                    soundEffectPlayer.setDataSource(localAssetFileDescriptor.getFileDescriptor(),
                            localAssetFileDescriptor.getStartOffset(), localAssetFileDescriptor.getLength());
                    localAssetFileDescriptor.close();
                    soundEffectPlayer.setAudioStreamType(0);
                    soundEffectPlayer.setLooping(false);
                    soundEffectPlayer.prepare();
                    soundEffectPlayer.start();
                } catch (Exception localException) {
                }
    }

    /**
     * Clears the playing status view and returns null, so the call can sit inside an assignment
     * expression.
     */
    static ImageView clearPlayingVoiceStatus(NewPairChatActivity activity, ImageView view) {
        activity.playingVoiceStatus = null;
        return null;
    }

    /**
     * Shows the attachment grid in a 294 x 295 dp dialog. Devices flagged by
     * AppConfig.isMotoDevice() get att_menu_array2 with four icons; all others get att_menu_array
     * with five. Each text array must not be longer than its icon list.
     */
    static void showAttachmentMenu(NewPairChatActivity activity, View view) {
        View menuView = View.inflate(activity, R.layout.gridview_menu, null);
        Dialog dialog = new Dialog(activity, R.style.att_dialog);
        dialog.setContentView(menuView,
                new ViewGroup.LayoutParams(DisplayUtils.dipToPx(activity, 294.0F),
                        DisplayUtils.dipToPx(activity, 295.0F)));
        GridView gridView = (GridView) menuView.findViewById(R.id.gridview);
        gridView.setSelector(new ColorDrawable(0));
        if (AppConfig.isMotoDevice()) {
            gridView.setAdapter(activity.buildMenuAdapter(activity.getResources()
                    .getTextArray(R.array.att_menu_array2), activity.mMenuIconsNotFriend));
        } else {
            gridView.setAdapter(activity.buildMenuAdapter(activity.getResources()
                    .getTextArray(R.array.att_menu_array), activity.mMenuIcons));
        }
        gridView.setOnItemClickListener(new AttachmentMenuClickListener(activity, dialog));
        dialog.setOnDismissListener(new AttachmentDialogDismissListener(activity));
        dialog.show();
    }

    static void playAsset(NewPairChatActivity activity, String path) {
        activity.playAssetSound(path);
    }

    /**
     * Sets scrolledByUser to true and returns true, whatever value is passed. The setters below
     * follow the same pattern, each with its own fixed value.
     */
    static boolean markScrolledByUser(NewPairChatActivity activity, boolean value) {
        activity.scrolledByUser = true;
        return true;
    }

    static boolean requestLocationRetry(NewPairChatActivity activity, boolean value) {
        activity.needLocationRetry = true;
        return true;
    }

    static int resetSpinMode(NewPairChatActivity activity, int value) {
        activity.currentSpinMode = 0;
        return 0;
    }

    /**
     * Compares against the playing clip's code ignoring case; returns false when nothing is
     * playing.
     */
    static boolean isPlayingVoice(NewPairChatActivity activity, String voiceId) {
        return activity.playingVoiceId != null && activity.playingVoiceId.equalsIgnoreCase(voiceId);
    }

    static int resetVoicePlayMode(NewPairChatActivity activity, int value) {
        activity.voicePlayMode = 0;
        return 0;
    }

    static String clearPlayingVoiceId(NewPairChatActivity activity, String value) {
        activity.playingVoiceId = null;
        return null;
    }

    /**
     * Offers two choices, a photo or the default wallpaper, which BackgroundChoiceListener handles
     * by item index.
     */
    final void showBackgroundDialog() {
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);

        localBuilder.setTitle(R.string.setting_background);
        localBuilder.setItems(new CharSequence[] { getText(R.string.photo_choice),
                getText(R.string.default_wall_paper) }, new BackgroundChoiceListener(this));
        localBuilder.setNegativeButton(R.string.btn_cancel, new BackgroundCancelListener(this));
        localBuilder.create().show();
    }

    static int resetPlaybackPosition(NewPairChatActivity activity, int value) {
        activity.playbackPosition = 0;
        return 0;
    }

    /**
     * spinMode 1 turns on the voiceSpinTag highlight, 2 leaves both tags off, and any other value
     * turns on the textSpinTag highlight.
     */
    final void updateSpinTags() {
        switch (spinMode) {
        case 2: // voice
            textSpinTag.setBackgroundResource(R.drawable.spin_tag);
            voiceSpinTag.setBackgroundResource(R.drawable.spin_tag);
            break;
        case 1:// text
            textSpinTag.setBackgroundResource(R.drawable.spin_tag);
            voiceSpinTag.setBackgroundResource(R.drawable.spin_tag_on);
            break;
        default:
            textSpinTag.setBackgroundResource(R.drawable.spin_tag_on);
            voiceSpinTag.setBackgroundResource(R.drawable.spin_tag);
        }
    }

    static void playEffect(NewPairChatActivity activity, String path) {
        activity.playSoundEffect(path);
    }

    /**
     * Picks the chat background: the wallpaper saved for this uid, else the one saved for the
     * friend's account, else the default setting. A default of "recommend_bk_N" with N from 1 to
     * 10 uses preset N-1, so "recommend_bk_3" loads mBg[2]. Any other default value is treated as
     * a file path. An unknown suffix, or no setting at all, leaves the background unchanged.
     */
    private void applyWallPaper() {
        String lastWallPaperPath = AppConfig2.getWallPaper(friendUid);
        if (TextUtils.isEmpty(lastWallPaperPath)) {
            String account = friend.account;
            if (!TextUtils.isEmpty(account)) {
                lastWallPaperPath = AppConfig2.getWallPaperByAccount(account);
            }
        }

        String totallyWallPaperPath = AppConfig2.getDefaultWallPaper();
        Logger.verbose(logTag, (new StringBuilder()).append("Totally wall paper path - ").append(totallyWallPaperPath)
                .toString());

        if (TextUtils.isEmpty(lastWallPaperPath)) {
            if (!TextUtils.isEmpty(totallyWallPaperPath)) {
                if (totallyWallPaperPath.startsWith("recommend_bk_")) {
                    String localSubstring = totallyWallPaperPath.substring("recommend_bk_".length(), totallyWallPaperPath.length());
                    if (localSubstring.equals("1"))
                    {
                    	mBg[0] = getResources().getDrawable(mBgResIds[0]);
                    	pairChatOutside.setBackgroundDrawable(mBg[0]);
                    }
                    else if (localSubstring.equals("2")) {
                        mBg[1] = this.getResources().getDrawable(mBgResIds[1]);
                        pairChatOutside.setBackgroundDrawable(mBg[1]);
                    }
                    else if (localSubstring.equals("3")) {
                        mBg[2] = this.getResources().getDrawable(mBgResIds[2]);
                        pairChatOutside.setBackgroundDrawable(mBg[2]);
                    }
                    else if (localSubstring.equals("4")) {
                        mBg[3] = this.getResources().getDrawable(mBgResIds[3]);
                        pairChatOutside.setBackgroundDrawable(mBg[3]);
                    }
                    else if (localSubstring.equals("5")) {
                        mBg[4] = this.getResources().getDrawable(mBgResIds[4]);
                        pairChatOutside.setBackgroundDrawable(mBg[4]);
                    }
                    else if (localSubstring.equals("6")) {
                        mBg[5] = this.getResources().getDrawable(mBgResIds[5]);
                        pairChatOutside.setBackgroundDrawable(mBg[5]);
                    }
                    else if (localSubstring.equals("7")) {
                        mBg[6] = this.getResources().getDrawable(mBgResIds[6]);
                        pairChatOutside.setBackgroundDrawable(mBg[6]);
                    }
                    else if (localSubstring.equals("8")) {
                        mBg[7] = this.getResources().getDrawable(mBgResIds[7]);
                        pairChatOutside.setBackgroundDrawable(mBg[7]);
                    }
                    else if (localSubstring.equals("9")) {
                        mBg[8] = this.getResources().getDrawable(mBgResIds[8]);
                        pairChatOutside.setBackgroundDrawable(mBg[8]);
                    }
                    else if (localSubstring.equals("10")) {
                        mBg[9] = this.getResources().getDrawable(mBgResIds[9]);
                        pairChatOutside.setBackgroundDrawable(mBg[9]);
                    }
                } else {
                    BitmapDrawable localBitmapDrawable = new BitmapDrawable(totallyWallPaperPath);
                    this.pairChatOutside.setBackgroundDrawable(localBitmapDrawable);
                }
            }
        } else {
            BitmapDrawable localBitmapDrawable = new BitmapDrawable(lastWallPaperPath);
            this.pairChatOutside.setBackgroundDrawable(localBitmapDrawable);
        }
    }

    /**
     * Adds the ear-mode icon 57 dp from the top and 3 dp from the right. The same view object is
     * reused, and a view can have only one parent, so it must be removed before it is added again.
     * Switching to horn mode removes it, and onPrepareOptionsMenu offers phone mode only in mode
     * 1.
     */
    private void showEarModeIcon() {
        if (this.earModeIcon == null)
            this.earModeIcon = new ImageView(this);
        this.earModeIcon.setBackgroundResource(R.drawable.ear_mode_icon);
        RelativeLayout.LayoutParams localLayoutParams = new RelativeLayout.LayoutParams(-2, -2);
        localLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        localLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        localLayoutParams.topMargin = DisplayUtils.dipToPx(this, 57.0F);
        localLayoutParams.rightMargin = DisplayUtils.dipToPx(this, 3.0F);
        this.pairChatOutside.addView(this.earModeIcon, localLayoutParams);
    }

    /**
     * Formats the clip length as a string and sends the recorded file as a voice part of a type-1
     * message.
     */
    static void sendVoice(NewPairChatActivity activity, String fileId) {
        String duration;
        if (AppConfig.useTouchRecorder()) {
            // the duration is kept in tenths of a second here
            int tenth = (int) (activity.recordDuration % 10L);
            activity.recordDuration /= 10L;
            // Touch recorder examples: 37 tenths gives "3.7", 30 gives "3", and 2 tenths is
            // dropped because it is under 0.3 s. recordDuration is divided in place, so afterwards
            // it holds whole seconds.
            if (activity.recordDuration <= 0L && tenth < 3) {
                return;
            }
            String seconds = "" + activity.recordDuration;
            duration = tenth > 0 ? seconds + "." + tenth : seconds;
        } else {
            // Otherwise recordDuration is milliseconds and is cut to one decimal, so 3712 becomes
            // "3.712" and then "3.7".
            String seconds = String.valueOf(activity.recordDuration / 1000.0F);
            duration = seconds.substring(0, seconds.indexOf('.') + 2);
        }
        File file = new File(AvatarPaths.getPath(fileId));
        // A missing file only logs, and an empty file also shows a toast; neither is sent.
        if (!file.exists()) {
            Logger.warn(activity.logTag, "Unexpected: the recorded file does not exist - " + fileId);
        } else if (file.length() == 0L) {
            Logger.warn(activity.logTag, "Unexpected: the recorded file length is 0");
            ToastUtils.show(activity, R.string.recorder_zero_length);
        } else {
            int size = (int) file.length();
            MediaMessage content = new MediaMessage(MediaType.voice, null, fileId, size, null, duration, null);
            content.messageCommand = ChatMessage2.create(1, content.toJSON().toString(), activity.friend.uid,
                    activity.contentResolver, 0);
            activity.sendMessage(content);
        }
    }

    /**
     * Interrupts the recorder thread only while it is alive, then drops the reference; a thread
     * that has already finished stays referenced.
     */
    final void forceInterruptRecorder() {
        if ((voiceRecorderThread != null) && (voiceRecorderThread.isAlive()))
            try {
                voiceRecorderThread.interrupt();
                voiceRecorderThread = null;
            } catch (Exception localException) {
                Logger.info(logTag, "forceInterruptRecorder Exception", localException);
            }
    }

    /**
     * Marks the recorder as not running before stopping it, and releases it only on devices
     * flagged by AppConfig.releaseRecorderOnStop. A RuntimeException from stop, such as the one a
     * stop right after start throws, returns false; every other path returns true, including when
     * there is no recorder. voiceBusy is cleared on both paths.
     */
    final boolean stopRecorder() {
        boolean result = false;
        if (this.voiceRecorder != null) {
            try {
                recorderRunning.set(false);
                this.voiceRecorder.stop();
                if (AppConfig.releaseRecorderOnStop())
                    this.voiceRecorder.release();
                Logger.verbose(logTag, "Recorder stopped");
            }
            catch (RuntimeException e)
            {
                Logger.info(logTag, "stop recorder abnormal", e);
                this.voiceBusy.set(false);
                return result;
            }
            this.voiceBusy.set(false);
        }
        return true;
    }

    /**
     * Restarts the playing clip on the current audio route, and only when all recorded playing
     * state is present and the player is playing. The skip flag keeps stopVoice silent. Because
     * stopVoice clears playingVoiceId, playVoice then accepts the same message again. The menu
     * handlers save playbackPosition just before this call, and that is where playVoiceFile seeks.
     */
    final void againPlayVoiceInView() {
        if ((playingChatMsg != null) && (playingRow != null) && (playingStatusView != null)
                && (!StringUtils.isEmpty(mediaFileId)) && (voicePlayer != null) && (voicePlayer.isPlaying())) {
            this.playingSkipStopOnce = true;
            stopVoice(this.playingChatMsg.code, this.playingChatMsg.direction);
            this.playingSkipStopOnce = false;
            playVoice(this.playingRow, this.playingStatusView, this.playingChatMsg, this.mediaFileId);
        } else if ((Logger.isDebugEnabled()) && ((voicePlayer == null) || (!voicePlayer.isPlaying()))) {
            Logger.verbose(logTag, "againPlayVoiceInView : data exist null ");
            if (playingChatMsg == null)
                Logger.verbose(logTag, "againPlayVoiceInView : chatMsg null ");
            if (playingRow == null)
                Logger.verbose(logTag, "againPlayVoiceInView : listRow null ");
            if (playingStatusView == null)
                Logger.verbose(logTag, "againPlayVoiceInView : voiceStatus null ");
            if (mediaFileId == null)
                Logger.verbose(logTag, "againPlayVoiceInView : mediaFileId null ");
        }
    }

    /**
     * Stores the current position in ms only while playing, so a paused or stopped player keeps
     * the previous value.
     */
    private void savePlaybackPosition() {
        if ((voicePlayer != null) && (voicePlayer.isPlaying()))
            this.playbackPosition = voicePlayer.getCurrentPosition();
    }

    /**
     * Tab 2 counterpart of setupHistoryFaces, using FaceHistoryManager.history.
     */
    final void setupFaceHistoryTab2()
    {
        if ((FaceHistoryManager.history != null) && (FaceHistoryManager.history.size() > 0)) {
            faceTab2HistoryContent.setVisibility(View.VISIBLE);
            faceTab2HistoryAdapter = new FaceAdapter(this, this, R.layout.face_tab2_content_item,
                    FaceHistoryManager.history);
            faceTab2HistoryGrid.setAdapter(faceTab2HistoryAdapter);
            faceTab2HistoryGrid.setOnItemClickListener(new Tab2HistoryFaceClickListener(this));
        }
        else {
            faceTab2HistoryContent.setVisibility(View.GONE);
        }
    }

    static boolean clearLocationPending(NewPairChatActivity activity, boolean value) {
        activity.locationPending = false;
        return false;
    }

    /**
     * Runs PendingTask on a new plain thread on every call.
     */
    static void startPendingTask(NewPairChatActivity activity) {
        new Thread(new PendingTask(activity)).start();
    }

    /**
     * Sends request 130 with the friend's uid, then handles content shared into this chat. Shared
     * text takes priority over a shared image stream, and each is cleared after use, so it is not
     * sent again. A stream that cannot be read as a bitmap shows the invalid-photo toast.
     */
    @Override
    protected final void onServiceConnectedCallback() {
        super.onServiceConnectedCallback();
        sendMessage2Service(130, 1, Integer.valueOf(friendUid));
        if (!TextUtils.isEmpty(sharedText)) {
            final String text = sharedText;
            new ShareTextThread(this, text).start();
            sharedText = null;
        } else if (sharedStream != null) {
            try {
                String url = sharedStream.toString();
                final Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                        NewPairChatActivity.this.getContentResolver(), Uri.parse(url));
                if (null != bitmap) {
                    (new SharePhotoThread(this, bitmap)).start();
                }
            } catch (Exception e) {
                Logger.info(logTag, "share system photo error!", e);
                toast.cancel();
                toast.setText(R.string.invalid_photo);
                toast.show();
            }
            sharedStream = null;
        }
    }

    /**
     * Passes every message to the base class first, then handles the chat-specific codes.
     */
    @Override
    protected final void handleServiceMessage(int message, Object obj) {
        boolean needshake = true;
        super.handleServiceMessage(message, obj);
        switch (message) {
        // 141 carries the friend's ChatState. Active or pause shows online; gone or inactive
        // records the current time as last seen, stores it and shows it; composing shows typing.
        case 141: {
            String chatState = ((SimpleChatting) obj).chatState;
            if (ChatState.ACTIVE.equals(chatState) || ChatState.PAUSE.equals(chatState)) {
                stateView.setText(R.string.chat_state_online);
            } else if (ChatState.GONE.equals(chatState) || ChatState.INACTIVE.equals(chatState)) {
                friend.lastSeen = StringUtils.now();
                ChatStorage.updateContactTime(contentResolver, friend);
                stateView.setText(getText(R.string.chat_state_gone) + " "
                        + StringUtils.formatTime(this, friend.lastSeen));
            } else if (ChatState.COMPOSING.equals(chatState)) {
                stateView.setText(R.string.chat_state_typing);
            } else {
                Logger.verbose(logTag, "Unknown friend chat state received - " + chatState);
            }
            break;
        }
        // 161 posts a notification, choosing one kind for the current chat and another for other
        // chats. needshake is false while a voice operation is busy or a recording is running.
        case 161: {
            SimpleChatting contact = (SimpleChatting) obj;
            if (voiceBusy.get() || recording) {
                needshake = false;
            }
            if (friend.uid == contact.uid) {
                NotificationHelper.showMessageNotification(appContext, notificationManager, needshake,
                        getResources().getInteger(R.integer.notification_msg_id));
                break;
            }
            NotificationHelper.showMessageNotification(appContext, notificationManager, contact.uid, contact.lastMsg,
                    needshake, false);
            break;
        }
        // 162 refreshes the list. Unless recording or busy, it starts a thread for the new message
        // when its code is of type 1, the multi-part kind drawn by bindMessage.
        case 162: {
            cursor.requery();
            String mediaFileId = ((SimpleChatMsg) obj).msgCode;
            if (!recording && !voiceBusy.get() && 1 == FriendPolicy.typeOf(mediaFileId)) {
                new VoiceAutoPlayThread(this, mediaFileId).start();
            }
            break;
        }
        case 164:
            cursor.requery();
            break;
        // 165 stores the code of a new voice message for bindMessage to find, then posts 107 after
        // 500 ms.
        case 165:
            pendingVoiceId = (String) obj;
            uiHandler.sendEmptyMessageDelayed(107, 500L);
            break;
        // 603 reapplies the wallpaper.
        case 603:
            applyWallPaper();
            break;
        default:
            break;
        }
    }

    /**
     * When the keyboard is shown, hides the face panel, twoSquareView and the second help prompt,
     * and disables gallery gestures. When it is hidden, shows the face panel again if faceMode is
     * 1; otherwise it shows twoSquareView and enables gestures.
     */
    @Override
    public final void onKeyboardVisibilityChanged(boolean keyboardShown) {
        keyboardVisible = keyboardShown;
        if (keyboardShown) {
            faceHost.setVisibility(View.GONE);
            twoSquareView.setVisibility(View.GONE);
            flingGallery.setIsAllowScoll(false);
            if (inputModePrompt2 != null) {
                inputModePrompt2.setVisibility(View.GONE);
            }
        } else {
            if (faceMode == 1) {
                faceHost.setVisibility(View.VISIBLE);
                twoSquareView.setVisibility(View.GONE);
                flingGallery.setIsAllowScoll(false);
            } else {
                twoSquareView.setVisibility(View.VISIBLE);
                flingGallery.setIsAllowScoll(true);
            }
        }
    }

    /**
     * Dispatches on the request code, and super is called last in every case. A resultCode of -1
     * is RESULT_OK and 0 is RESULT_CANCELED.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String contactName = null;
        Logger.verbose(logTag,
                (new StringBuilder()).append("onActivityResult, requestCode: ").append(requestCode)
                        .append(", resultCode: ").append(resultCode).toString());

        // 200: looks up a phone contact whose number equals the friend's mobile. If one exists,
        // its id and name are stored on the friend and the add-contact label is hidden.
        if (requestCode == 200)
        {
            String contactMobile = friend.mobile;

            Cursor contactCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {"contact_id", "display_name"}, "data1 = ?", new String[]{contactMobile}, null);

            int contactId;
            if (contactCursor.moveToFirst())
            {
                contactId = contactCursor.getInt(contactCursor.getColumnIndex("contact_id"));
                contactName = contactCursor.getString(contactCursor.getColumnIndex("display_name"));
                contactCursor.close();
            }
            else
            {
                // -1 marks that no matching phone contact was found, so nothing is stored.
                contactId = -1;
                contactCursor.close();
            }

            Logger.verbose(logTag, (new StringBuilder()).append("Add contact, contactId: ").append(contactId)
                    .append(", name: ").append(contactName).toString());

            if (contactId >= 0)
            {
                friend.contactId = contactId;
                friend.contactName = contactName;
                friend.refreshDisplayName();
                ChatStorage.updateContact(appContext.getContentResolver(), friend);
                ((TextView) findViewById(R.id.add_contact)).setVisibility(View.INVISIBLE);
                ((TextView) findViewById(R.id.view_title)).setText(friend.getDisplayName());
            }
        }
        else if ((resultCode == -1) && (requestCode == 201))
        {
            // 201 (camera, OK): a returned bitmap is saved into the temp file first, and the file
            // must then exist and be non-empty before CameraPhotoThread handles it.
            if (cameraFilePath != null)
            {
                if ((data != null) && (AppConfig.cameraReturnsData()))
                {
                    Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                    if (bitmap != null)
                        try
                        {
                            saveBitmap(bitmap, cameraFilePath, 80);
                        }
                        catch (Exception e)
                        {
                            Logger.error(logTag, "\u62cd\u7167\u538b\u7f29\u56fe\u7247\u51fa\u9519!");
                        }
                }

                File file = new File(cameraFilePath);
                if ((!file.exists()) || (file.length() == 0L))
                {
                    Logger.error(logTag, "Unexpected: taked photo does not exist - " + cameraFilePath);
                    return;
                }
                Logger.verbose(logTag, "Got camera file - " + cameraFilePath);
                new CameraPhotoThread(this, file).start();
            }
        }
        else if (requestCode == 202)
        {
            // 202: the extras carry fileId, geoStr and chatMsgCode. A result of 1 updates the
            // stored location message and sends it, in the same way as finishLocation.
            if (data != null && data.getIntExtra("result", -1) == 1)
            {
                Logger.debug(logTag, "update Location ChatMsg");
                String fileId = data.getStringExtra("fileId");
                String geoStr = data.getStringExtra("geoStr");
                String chatMsgCode = data.getStringExtra("chatMsgCode");
                ChatMessage2 localChatMessage = ChatStorage.findMessage(getContentResolver(), chatMsgCode);
                String path = AvatarPaths.getPath(fileId);
                File localFile = new File(path);
                if (localFile.exists())
                {
                    int size = (int) localFile.length();
                    String thumb;
                    try
                    {
                        thumb = ImageUtils.createThumbnail(path);
                    }
                    catch (IOException e)
                    {
                        Logger.warn(logTag, "generate thum io error", e);
                        return;
                    }
                    MediaMessage localMsgContent = MediaMessage.newLocationMessageWithThumb(thumb, geoStr);
                    localChatMessage.content = localMsgContent.toJSON().toString();
                    ChatStorage.updateMessage(getContentResolver(), localChatMessage);
                    if (!"".equals(fileId) && size > 0)
                    {
                        sendTextMessage(localMsgContent, chatMsgCode);
                    }
                }
            }
        }
        else if ((requestCode == 203) && (resultCode == -1))
        {
            // 203 (picked image, OK): the file path comes from the _data column, and only the
            // bounds are decoded first to choose a sample size.
            if (data != null)
            {
                Uri localUri = data.getData();
                BitmapFactory.Options localOptions = new BitmapFactory.Options();
                localOptions.inJustDecodeBounds = true;
                Cursor localCursor = contentResolver.query(localUri, new String[] { "_data" }, null, null, null);
                if (localCursor.getCount() <= 0)
                {
                    localCursor.close();
                    return;
                }
                localCursor.moveToFirst();
                String str = localCursor.getString(0);
                localCursor.close();
                BitmapFactory.decodeFile(str, localOptions);
                int width = localOptions.outWidth;
                int height = localOptions.outHeight;
                // The sample size is the width ratio when it is at least the height ratio,
                // otherwise the height ratio, and 1 when the image is narrower than the screen. A
                // 1920 x 1080 image on a 480 x 800 screen gives ratios 4 and 1, so 4; a 600 x 2400
                // image gives 1 and 3, so 3.
                int widthRatio = width / mScreenWidth;
                int sampleSize = height / mScreenHeight;
                if (widthRatio <= 0)
                    sampleSize = 1;
                else if (widthRatio >= sampleSize)
                    sampleSize = widthRatio;
                localOptions.inJustDecodeBounds = false;
                localOptions.inSampleSize = sampleSize;
                localOptions.inTempStorage = new byte[16384];
                Bitmap localBitmap = BitmapFactory.decodeFile(str, localOptions);
                if (localBitmap != null)
                    new GalleryPhotoThread(this, localBitmap).start();
            }
        }
        else if ((requestCode == 303) && (resultCode == -1))
        {
            // 303 (picked wallpaper source, OK): launches the crop activity with request 302.
            // Devices flagged by isMotoDevice get a 100 x 100 bitmap back as data. Other devices
            // crop into a newly created file, using the screen's size as both aspect and output
            // size.
            if (data != null)
            {
                Uri localUri = data.getData();
                if (localUri != null)
                {
                    Logger.verbose(logTag, "PICKED_LOCATION_IMAGE uri: " + localUri);
                    Intent localIntent = new Intent("com.android.camera.action.CROP");
                    if (AppConfig.isMotoDevice())
                    {
                        localIntent.putExtra("return-data", true);
                    }
                    else
                    {
                        String str = AvatarPaths.getPath(FriendPolicy.newFileName());
                        wallPaperFile = new File(str);
                        try
                        {
                            wallPaperFile.createNewFile();
                        }
                        catch (IOException localIOException)
                        {
                            Logger.info(logTag, "create wall paper file error", localIOException);
                        }
                        localIntent.putExtra("output", Uri.fromFile(wallPaperFile));
                    }
                    localIntent.setDataAndType(localUri, "image/*");
                    localIntent.putExtra("crop", true);
                    if (AppConfig.isMotoDevice())
                    {
                        localIntent.putExtra("aspectX", 1);
                        localIntent.putExtra("aspectY", 1);
                        localIntent.putExtra("outputX", 100);
                        localIntent.putExtra("outputY", 100);
                    }
                    else
                    {
                        localIntent.putExtra("aspectX", mScreenWidth);
                        localIntent.putExtra("aspectY", mScreenHeight);
                        localIntent.putExtra("outputX", mScreenWidth);
                        localIntent.putExtra("outputY", mScreenHeight);
                    }
                    localIntent.putExtra("scale", true);
                    localIntent.putExtra("noFaceDetection", true);
                    if (AppConfig.isMotoDevice())
                    {
                        localIntent.putExtra("return-data", true);
                    }
                    else
                    {
                        localIntent.putExtra("output", Uri.fromFile(wallPaperFile));
                    }
                    startActivityForResult(localIntent, 302);
                }
            }
        }
        else if ((requestCode == 302) && (resultCode == -1))
        {
            // 302 (crop, OK): on flagged devices, a returned bitmap is saved to a new file first.
            // A non-empty wallPaperFile then replaces the previous wallpaper for this uid or
            // account, whose file is deleted; the new path is stored for this uid, applied, and
            // sent as a type-9 image without an address.
            Bitmap localBitmap = data != null ? (Bitmap) data.getParcelableExtra("data") : null;
            if ((localBitmap != null) && (AppConfig.isMotoDevice()))
            {
                Logger.verbose(logTag, "Moto to crop wall paper");
                String str = AvatarPaths.getPath(FriendPolicy.newFileName());
                try
                {
                    saveBitmap(localBitmap, str, 80);
                }
                catch (IOException localIOException)
                {
                    localIOException.printStackTrace();
                }
                wallPaperFile = new File(str);
            }
            if ((wallPaperFile != null) && (wallPaperFile.exists()) && (wallPaperFile.length() > 0L))
            {
                String str = AppConfig2.getWallPaper(this.friendUid);
                if (TextUtils.isEmpty(str))
                {
                    String account = this.friend.account;
                    if (!TextUtils.isEmpty(account))
                        str = AppConfig2.getWallPaperByAccount(account);
                }
                if (!TextUtils.isEmpty(str))
                {
                    File localFile = new File(str);
                    if (localFile.exists())
                        localFile.delete();
                }
                String absolutePath = wallPaperFile.getAbsolutePath();
                AppConfig2.setWallPaper(this.friendUid, absolutePath);
                applyWallPaper();
                sendImage(wallPaperFile.getName(), false, 9);
                wallPaperFile = null;
            }
        }
        else if ((requestCode == 302) && (resultCode == 0))
        {
            // 302 cancelled: deletes the prepared output file.
            if ((wallPaperFile != null) && (wallPaperFile.exists()))
            {
                wallPaperFile.delete();
                wallPaperFile = null;
            }
        }
        else if ((requestCode == 204) && (resultCode == -1) && (data != null))
        {
            // 204: the picked contact id is the URI's last path segment. A non-empty name is
            // stored as the friend's contact name and shown in the title.
            int j = Integer.parseInt(data.getData().getLastPathSegment());
            String str = DisplayUtils.getContactName(this.contentResolver, j);
            if (!TextUtils.isEmpty(str))
            {
                ContentValues localContentValues = new ContentValues();
                localContentValues.put(ContactEntry.COLUMN_CONTACT_NAME, str);
                ContactEntry.update(this.contentResolver, localContentValues, this.friend.uid);
                this.friend.contactName = str;
                ((TextView)findViewById(R.id.view_title)).setText(this.friend.getDisplayName());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only logs; any orientation other than portrait is logged as landscape.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        Logger.verbose(logTag, "onConfigurationChanged");

        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            Logger.verbose(logTag, "onConfigurationChanged Orientation: Configuration.ORIENTATION_PORTRAIT");
        }
        else
        {
            Logger.verbose(logTag, "onConfigurationChanged Orientation: Configuration.ORIENTATION_LANDSCAPE");
        }
    }

    /**
     * Acts on selectedMsgId. Copy and both forward actions need a stored message with non-empty
     * content and return false otherwise. They use the raw stored content string. The method
     * returns false in every case.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ChatMessage2 chatMsg;
        switch (item.getItemId()) {
            case menuCopy:
                if (selectedMsgId == null || selectedMsgId.length() <= 0) {
                    return false;
                }
                chatMsg = ChatStorage.findMessage(contentResolver, selectedMsgId);
                if (null == chatMsg || null == chatMsg.content
                        || chatMsg.content.length() <= 0) {
                    return false;
                }
                ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setText(chatMsg.content);
                break;
            case menuForward:
                if (selectedMsgId == null || selectedMsgId.length() <= 0) {
                    return false;
                }
                chatMsg = ChatStorage.findMessage(contentResolver, selectedMsgId);
                if (null == chatMsg || null == chatMsg.content
                        || chatMsg.content.length() <= 0) {
                    return false;
                }
                startActivity(StorageUtils.createShareIntent(
                        getString(R.string.choice_forward_object),
                        getString(R.string.choice_forward_subject), chatMsg.content));
                break;
            case menuForwardFriend:
                if (selectedMsgId == null || selectedMsgId.length() <= 0) {
                    return false;
                }
                chatMsg = ChatStorage.findMessage(contentResolver, selectedMsgId);
                if (null == chatMsg || null == chatMsg.content
                        || chatMsg.content.length() <= 0) {
                    return false;
                }
                // Forwarding to a friend opens the friend list with ACTION_SEND and the content as
                // EXTRA_TEXT; in forward mode this screen then finishes.
                Intent i = new Intent(appContext, MyFriendListActivity.class);
                i.setAction(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_TEXT, chatMsg.content);
                startActivity(i);
                if (forwardMode) {
                    finish();
                }
                break;
            case menuTop:
                if (selectedMsgId != null && selectedMsgId.length() > 0) {
                    // Transcript mode is turned off first, so the list does not jump to the bottom
                    // when the data changes; the selection is cleared afterwards.
                    chatListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                    scrollToBottom = 1;
                    ChatStorage.moveToTop(contentResolver, String.valueOf(friendUid),
                            selectedMsgId);
                    selectedMsgId = "";
                }
                break;
            // Resend applies only to messages with status 1.
            case menuResend:
                if (selectedMsgId != null && selectedMsgId.length() > 0) {
                    ChatMessage2 curMsg = ChatStorage.findMessage(contentResolver,
                            selectedMsgId);
                    if (curMsg.status == 1) {
                        resendMediaMessage(curMsg);
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Builds the whole screen. If no contact is stored locally for the intent uid, it shows a
     * toast and finishes before any view is set up, so the code that follows can rely on friend
     * being non-null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.verbose(logTag, "onCreate");
        // Keeps the screen on while this window is visible; the flag is set before super.onCreate
        // and setContentView.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        MainTabActivity.isInFront = false;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_pair_chat);

        // ChatItemSizer gets the screen size before the adapter binds any row.
        ChatItemSizer.screenWidth = mScreenWidth;
        ChatItemSizer.screenHeight = mScreenHeight;
        contentResolver = getContentResolver();
        appContext = this;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent i = getIntent();
        friendUid = i.getIntExtra("uid", 0);
        loadCategory = i.getStringExtra("load_pair_chat_category");
        forwardMode = i.getBooleanExtra("forward", false);
        friend = ContactEntry.find(contentResolver, friendUid);
        if (friend == null) {
            Logger.debug(logTag, "The uid does not exist locally yet - "
                    + friendUid);
            ToastUtils.show(this, "The chat friend does not exist for uid:"
                    + friendUid);
            finish();
            return;
        }
        friendUid = friend.uid;
        Logger.verbose(logTag,
                new StringBuilder().append("mFriendUid: ").append(friendUid)
                        .append(", loadCategory: ").append(loadCategory)
                        .toString());
        AvatarLoader.load(this, new AvatarKey(friendUid,
                friend.contactId, friend.profile != null ? friend.profile.avatarId
                        : null, friend.profile != null ? friend.profile.sex
                        : 0));
        twoSquareView = findViewById(R.id.two_square);
        draftText = this.friend.draft;
        spinMode = AppConfig2.getSpinMode();
        textSpinTag = (ImageView) findViewById(R.id.spin_text);
        voiceSpinTag = (ImageView) findViewById(R.id.spin_voice);
        flingGallery = (FlingGallery) findViewById(R.id.kk_gallery);
        flingGallery.setOnAnimChangeListener(new GalleryPageListener(this));
        flingGallery.setAdapter(new GalleryAdapter(this, getApplicationContext(),
                android.R.layout.simple_list_item_1, viewNames));
        updateSpinTags();
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        pairChatOutside = (RelativeLayout) findViewById(R.id.pair_chat_outside);

        Resources resource = getResources();
        friendTagDrawable = resource
                .getDrawable(R.drawable.tag_send_friend);
        serverTagDrawable = resource.getDrawable(R.drawable.tag_send_srv);
        unsendTagDrawable = resource.getDrawable(R.drawable.tag_unsend);
        ((TextView) findViewById(R.id.view_title)).setText(friend.getDisplayName());
        ((ImageView) findViewById(R.id.top_bar_split)).setVisibility(View.GONE);

        ((LinearLayout) findViewById(R.id.person_icon_container))
                .setVisibility(View.GONE);

        stateView = (TextView) findViewById(R.id.view_tip);
        if (friend.lastSeen > 0L) {
            stateView.setText(getText(R.string.chat_state_gone)
                    + " "
                    + StringUtils.formatTime(this, friend.lastSeen));
        }
        inputPart = (LinearLayout) findViewById(R.id.input_part);
        // With a saved draft and spin mode 1, the input bar gets a fixed height of 68 dp;
        // otherwise it wraps its content.
        if (!TextUtils.isEmpty(draftText)
                && AppConfig2.getSpinMode() == 1) {
            inputPart.getLayoutParams().height = DisplayUtils.dipToPx(
                    this, 68.0F);
            inputPart.requestLayout();
        } else {
            inputPart.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            inputPart.requestLayout();
        }
        // Opening the chat clears its unread count both in memory and in storage.
        friend.unreadCount = 0;
        ChatStorage.resetUnread(contentResolver, friend);

        uiHandler.sendEmptyMessageDelayed(105, 500L);

        locationCallback = new LocationCallback(this);
        locationHelper = new LocationHelper(this, locationCallback);
        // The first help prompt shows until AppConfig2 marks it as shown. The second prompt shows
        // only once the first has been shown and while the second has not.
        if (!AppConfig2.isInputHelpShown()) {
            inputModePrompt = (FrameLayout) LayoutInflater.from(this).inflate(
                    R.layout.chat_input_mode_prompt, null);
            inputModePrompt.findViewById(R.id.close_help).setOnClickListener(
                    new CloseHelpClickListener(this));
            RelativeLayout.LayoutParams adjust = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.FILL_PARENT);
            adjust.bottomMargin = DisplayUtils.dipToPx(this, 60.0F);
            pairChatOutside.addView(inputModePrompt, adjust);
        }

        timeDivisionBitmap = BitmapFactory.decodeResource(
                getResources(),
                R.drawable.time_division);
        timeDivisionDrawable = new BitmapDrawable(timeDivisionBitmap);

        chatBgBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.chat_bg_2);
        chatBgDrawable = new BitmapDrawable(chatBgBitmap);

        if ((friend != null) && (!FriendPolicy.isSystemUid(Integer.valueOf(friend.uid)))) {

            ContactEntry localContact4Profile = friend;
            Button localButton = (Button) findViewById(R.id.go_his_profile);
            localButton.setVisibility(View.VISIBLE);
            localButton.setOnClickListener(new ProfileClickListener(this, localContact4Profile));
        }

        if ((AppConfig2.isInputHelpShown()) && (!AppConfig2.isInputHelp2Shown())) {
            inputModePrompt2 = (FrameLayout) LayoutInflater.from(this)
                    .inflate(R.layout.chat_input_mode_prompt2, null);
            RelativeLayout.LayoutParams adjust = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.FILL_PARENT);
            adjust.bottomMargin = DisplayUtils.dipToPx(this, 30.0F);
            pairChatOutside.addView(inputModePrompt2, adjust);
        }

        // This uid gets no input bar and no help prompts.
        if (friendUid == 1000000001) {
            inputPart.setVisibility(View.GONE);
            if (inputModePrompt2 != null) {
                inputModePrompt2.setVisibility(View.GONE);
            }
            if (inputModePrompt != null) {
                inputModePrompt.setVisibility(View.GONE);
            }
        }

        // Lists only non-deleted messages, oldest first, with _id breaking ties in time.
        // startManagingCursor ties the cursor's deactivation, requery and closing to the activity
        // lifecycle.
        cursor = contentResolver.query(
                ChatStorage.getChatUri(String.valueOf(friendUid)), null, ChatMessage2.COLUMN_DELETED
                        + "=0", null, ChatMessage2.COLUMN_TIME
                        + " ASC, "
                        + android.provider.BaseColumns._ID + " ASC");
        startManagingCursor(cursor);
        chatAdapter = new ChatAdapter(this, this,
                R.layout.pair_chat_item, cursor, true);
        chatListView = (ListView) findViewById(R.id.lv_chat);
        chatListView.setCacheColorHint(0);
        chatListView.setAdapter(chatAdapter);
        chatListView.setOnScrollListener(new ChatScrollListener(this));
        pairChatOutside.setOnTouchListener(new OutsideTouchListener(this));
        chatListView.setOnTouchListener(new ChatListTouchListener(this));

        faceDownloadListener = new FaceDownloadClickListener(this);
        ((DetectSoftKeyboard) findViewById(R.id.test_keyboard)).setListener(this);

        sharedText = i.getStringExtra(Intent.EXTRA_TEXT);
        sharedStream = i.getParcelableExtra(Intent.EXTRA_STREAM);
        faceHost = (LinearLayout) findViewById(R.id.face_host);
        faceHost.setVisibility(View.GONE);
        // tab1
        faceTab1HistoryContent = (LinearLayout) findViewById(R.id.face_tab1_history_content);
        // tab2
        faceTab2HistoryContent = (LinearLayout) findViewById(R.id.face_tab2_history_content);
        faceTab1Content = (ScrollView) findViewById(R.id.face_tab1_content);
        faceTab2Content = (ScrollView) findViewById(R.id.face_tab2_content);
        faceTab1Button = (ImageButton) findViewById(R.id.face_tab1);
        faceTab1Button.setOnClickListener(faceTabClickListener);
        faceTab2Button = (ImageButton) findViewById(R.id.face_tab2);
        faceTab2Button.setOnClickListener(faceTabClickListener);
        faceTab3Button = (ImageButton) findViewById(R.id.face_tab3);
        faceTab3Button.setOnClickListener(faceTabClickListener);
        // tab1 GridView
        faceTab1Grid = (NoScrollGridView) findViewById(R.id.face_tab1_grid);
        // tab2 GridView
        faceTab2Grid = (NoScrollGridView) findViewById(R.id.face_tab2_grid);
        // tab3 GridView
        faceTab3Grid = (GridView) findViewById(R.id.face_tab3_grid);
        faceDownloadButton = ((Button) findViewById(R.id.face_download));
        faceDownloadButton.setOnClickListener(faceDownloadListener);
        faceTab1HistoryGrid = (NoScrollGridView) findViewById(R.id.face_tab1_history_grid);
        faceTab2HistoryGrid = (NoScrollGridView) findViewById(R.id.face_tab2_history_grid);

        // face_host height
        if (AppConfig2.getFaceHostHeight() != 200) {
            // A stored face panel height other than 200 is applied, except that a stored 100
            // becomes 200.
            int localInt = AppConfig2.getFaceHostHeight();
            LinearLayout.LayoutParams localLayoutParams = (LinearLayout.LayoutParams) faceHost
                    .getLayoutParams();
            localLayoutParams.height = localInt;
            if (AppConfig2.getFaceHostHeight() == 100)
                localLayoutParams.height = 200;
            faceHost.setLayoutParams(localLayoutParams);
        }
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(
                this.phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // In audio mode 0 the ear-mode icon is shown from the start.
        if (AppConfig2.getAudioMode() == 0)
            showEarModeIcon();
    }

    /**
     * Keeps the menu so the block items can be swapped later. The call item needs a mobile number,
     * and the view-contact item needs a linked contact id other than -1.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        Logger.verbose(logTag, "onCreateOptionsMenu");
        this.menu = menu;
        menu.add(0, menuAddShortcut, 0,
                getText(R.string.menu_add_shortcup))
                .setIcon(R.drawable.add_short_cut);

        menu.add(0, menuRemoveChat, 0,
                getText(R.string.menu_remove_chat)).setIcon(
                R.drawable.delete_msg);
        if (!TextUtils.isEmpty(friend.mobile))
            menu.add(0, menuCallMobile, 0,
                    getText(R.string.menu_call_mobile)).setIcon(
                    R.drawable.call_mobile);
        if (friend.contactId != -1) {
            menu.add(0, menuViewContact, 0,
                    getResources().getString(R.string.menu_view_contact))
                    .setIcon(R.drawable.view_contact);
        }
        return true;
    }

    /**
     * Saves spinMode, dismisses a showing dialog, releases the players, recorder and camera, and
     * stops the call-state listener registered in onCreate. The static faceMode and pendingAudio
     * and the attachLocation flag are set back to their starting values for the next instance.
     */
    @Override
    protected void onDestroy() {
        Logger.verbose(logTag, "onDestroy");
        if (friend != null)
            AppConfig2.setSpinMode(spinMode);
        if ((this.currentDialog != null) && (this.currentDialog.isShowing()))
        {
            this.currentDialog.dismiss();
            this.currentDialog = null;
        }
        if (voicePlayer != null)
        {
            try
            {
                voicePlayer.stop();
            }
            catch (Exception localException)
            {
                Logger.info(logTag, "stop media player error", localException);
            }
            finally
            {
                voicePlayer.release();
                voicePlayer = null;
            }
        }
        if (assetPlayer != null)
        {
            if (assetPlayer.isPlaying())
                assetPlayer.stop();
            assetPlayer.release();
            assetPlayer = null;
        }

        if (soundEffectPlayer != null)
        {
            if (soundEffectPlayer.isPlaying())
                soundEffectPlayer.stop();
            soundEffectPlayer.release();
            soundEffectPlayer = null;
        }

        if (this.voiceRecorder != null)
        {
            this.voiceRecorder.release();
            this.voiceRecorder = null;
        }
        if (this.mCamera != null)
        {
            this.mCamera.release();
            this.mCamera = null;
        }

        ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);

        faceMode = 0;
        pendingAudio = 0;
        attachLocation = false;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back press with the face panel open only closes the panel and is consumed. Otherwise
        // it dismisses a showing dialog, or stores the newest message as the contact's summary and
        // decides how to leave; in those cases the event goes on to super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            twoSquareView.setVisibility(View.VISIBLE);
            flingGallery.setIsAllowScoll(true);
            if (faceMode == 1) {
                addAttachmentsButton.setBackgroundResource(R.drawable.add_face_selector);
                faceHost.setVisibility(View.GONE);
                faceMode = 0;
                return true;
            }
            if (null != this.currentDialog && this.currentDialog.isShowing()) {
                this.currentDialog.dismiss();
                this.currentDialog = null;
            } else {
                exitPending = true;
                ContentResolver resolver = contentResolver;
                String friendId = String.valueOf(friendUid);
                ChatMessage2 lastChatMsg;
                // the newest message of this chat becomes the contact's last message
                if (resolver != null && friendId != null && friendId.length() > 0) {
                    // Takes the newest row by _id with no filter, so deleted rows count too. The
                    // send state is kept only for outgoing messages.
                    Cursor lastCursor = resolver.query(ChatStorage.getChatUri(friendId), null, null, null,
                            "_id DESC");
                    if (lastCursor != null) {
                        if (lastCursor.moveToFirst()) {
                            lastChatMsg = ChatMessage2.fromCursor(lastCursor);
                        } else {
                            lastChatMsg = null;
                        }
                        lastCursor.close();
                    } else {
                        lastChatMsg = null;
                    }
                } else {
                    Logger.error("DBHelper", "Invalid param. cr: " + resolver + ", friendId: " + friendId);
                    lastChatMsg = null;
                }
                if (lastChatMsg != null) {
                    MediaMessage.updateLastMsgForPairChat(this, lastChatMsg.row, friend.row);
                    friend.lastMessage = friend.row.lastMsg;
                    friend.lastTime = lastChatMsg.time;
                    friend.lastMsgCode = lastChatMsg.code;
                    friend.unreadCount = 0;
                    if (lastChatMsg.direction == 0) {
                        friend.lastSendState = lastChatMsg.sendState;
                    } else {
                        friend.lastSendState = -1;
                    }
                } else {
                    friend.lastMessage = null;
                    friend.lastTime = 0L;
                    friend.unreadCount = 0;
                    friend.lastMsgCode = null;
                    friend.lastSendState = -1;
                }
                ChatStorage.updateLastMessage(getContentResolver(), friend);
                Logger.debug(logTag, "onKeyDown,loadCategory:" + loadCategory);

                // Screens opened from a notification, the friend picker or a shortcut finish,
                // first starting MainTabActivity when it is not running; other launches report
                // RESULT_OK to the caller.
                if (loadCategory != null
                        && (loadCategory.equalsIgnoreCase("category_from_notification")
                                || loadCategory.equalsIgnoreCase("category_from_select_friend")
                                || loadCategory.equalsIgnoreCase("category_from_shortcut"))) {
                    if (MainTabActivity.isRunning) {
                        finish();
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(this, MainTabActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    setResult(RESULT_OK);
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles the options menu and returns false in every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Adds a launcher shortcut that opens RecentChatListActivity with this uid.
            case menuAddShortcut: {
                final Intent intent = new Intent();
                intent.setClassName(this.getPackageName(),
                        ChatListActivity.class.getName());
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra("uid", friendUid);
                DisplayUtils.addShortcut(this, intent, R.drawable.short_cut,
                        friend.getDisplayName());
                break;
            }
            // Deletes the chat and clears the contact's last-message summary.
            case menuRemoveChat:
                ChatStorage.deleteChat(contentResolver, String.valueOf(friendUid));
                friend.lastMessage = null;
                friend.lastTime = 0L;
                friend.unreadCount = 0;
                ChatStorage.updateLastMessage(getContentResolver(), friend);
                break;
            // When the friend's account normalizes to the mobile number, a '+' is added in front
            // if missing, so mobile "12345" with such an account dials "+12345".
            case menuCallMobile:
                if (friend != null && friend.mobile != null) {
                    String friendMobile = friend.mobile;
                    if (PhoneUtils.normalize(friend.account).equals(friendMobile)) {
                        if (!friendMobile.startsWith("+")) {
                            friendMobile = "+" + friendMobile;
                        }
                    }
                    startActivity(new Intent(Intent.ACTION_CALL, Uri
                            .parse("tel:" + friendMobile)));
                }
                break;
            // Opens the phone contact only if it still exists; otherwise shows an error toast.
            case menuViewContact:
                if (friend != null && friend.contactId != -1) {
                    Cursor cur = getContentResolver().query(
                            ContactsContract.Contacts.CONTENT_URI,
                            new String[] { ContactsContract.Contacts._ID },
                            ContactsContract.Contacts._ID + "=" + friend.contactId, null,
                            null);
                    if (cur.getCount() > 0) {
                        Uri uri = Uri.withAppendedPath(
                                ContactsContract.Contacts.CONTENT_URI,
                                String.valueOf(friend.contactId));
                        Intent viewContact = new Intent();
                        viewContact.setAction(Intent.ACTION_VIEW);
                        viewContact.setData(uri);
                        startActivity(viewContact);
                    } else {
                        Toast
                                .makeText(
                                        this,
                                        R.string.view_phone_contact_info_error,
                                        Toast.LENGTH_SHORT).show();
                    }
                    cur.close();
                }
                break;
            case 11:
                showBackgroundDialog();
                break;
            // Blocking and unblocking swap the two menu items and set relation to 0 or 6.
            case menuBlackFriend:
                ContactEntry.setBlocked(contentResolver, friend, true);
                friend.relation = 0;
                menu.removeItem(menuBlackFriend);
                menu.add(0, menuUnblackFriend, 0,
                        R.string.unblack_friend_text)
                        .setIcon(R.drawable.icon_unblack_friend_menu);
                break;
            case menuUnblackFriend:
                ContactEntry.setBlocked(contentResolver, friend,
                        false);
                friend.relation = 6;
                menu.removeItem(menuUnblackFriend);
                menu.add(0, menuBlackFriend, 0,
                        R.string.black_friend_text)
                        .setIcon(R.drawable.icon_black_friend_menu);
                break;
            case menuDeleteFriend:
                ContactEntry.deleteFriend(this, friend.uid);
                break;
            case menuPhoneMode: {
                // Switching the audio mode saves the playback position and then replays the
                // current clip on the new route.
                AppConfig2.setAudioMode(0);
                showEarModeIcon();
                Toast t4 = Toast.makeText(getApplicationContext(), R.string.phone_mode, Toast.LENGTH_SHORT);
                t4.setGravity(17, 0, 0);
                t4.show();
                savePlaybackPosition();
                againPlayVoiceInView();
                break;
            }
            case menuHornMode: {
                AppConfig2.setAudioMode(1);
                pairChatOutside.removeView(earModeIcon);
                Toast t3 = Toast.makeText(getApplicationContext(), R.string.hore_mode, Toast.LENGTH_SHORT);
                t3.setGravity(17, 0, 0);
                t3.show();
                savePlaybackPosition();
                againPlayVoiceInView();
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Saves the draft with face placeholders turned back into tags through positionInfo, updates
     * the contact time and shows a toast; an empty draft is stored as "". It then sends request
     * 132, saves both face histories and stops the network watcher started in onResume.
     */
    @Override
    protected void onPause() {
        Logger.verbose(logTag, "onPause");
        resumed = false;
        if (!TextUtils.isEmpty(draftText)) {
            String str = draftText;
            friend.draft = replaceFacePlaceholders(str, positionInfo);
            ChatStorage.saveDraft(contentResolver, friend);
            friend.lastTime = System.currentTimeMillis();
            ChatStorage.updateContactTime(contentResolver, friend);
            toast.cancel();
            toast.setText(R.string.draft_tips);
            toast.show();
        } else {
            friend.draft = "";
            ChatStorage.saveDraft(contentResolver, friend);
        }
        sendMessage2Service(132, 1, Integer.valueOf(friendUid));
        FaceManager.saveHistory(this);
        FaceHistoryManager.saveHistory(this);
        networkWatcher.stop();
        super.onPause();
    }

    /**
     * Offers only the switch to the other audio mode: horn in mode 0, phone in mode 1, and neither
     * in any other mode. Both items are removed first, so repeated calls do not stack items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.removeItem(menuPhoneMode);
        menu.removeItem(menuHornMode);
        if (AppConfig2.getAudioMode() == 0)
            menu.add(0, menuHornMode, 0, getText(R.string.changed_to_horn_mode)).setIcon(R.drawable.hore_mode);
        else if (AppConfig2.getAudioMode() == 1)
            menu.add(0, menuPhoneMode, 0, getText(R.string.changed_to_phone_mode)).setIcon(R.drawable.phone_mode);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Marks the activity as resumed, which playVoice checks, then clears the chat notification,
     * reapplies the wallpaper and starts network watching. The watcher is created on the first
     * resume and reused after that.
     */
    @Override
    protected void onResume() {
        Logger.verbose(logTag, "onResume");
        resumed = true;
        startBindService();
        notificationManager.cancel(getResources().getInteger(R.integer.notification_msg_id));
        applyWallPaper();
        networkListener = new ChatNetworkListener(this);
        if (null == networkWatcher) {
            networkWatcher = new NetworkWatcher(this,
                    networkListener);
        }
        networkWatcher.start();
        super.onResume();
    }

    /**
     * Closes the face panel and resets faceMode before state is saved, so the static flag does not
     * stay 1 for a restored screen.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.verbose(logTag, "onSaveInstanceState");
        if (faceMode == 1) {
            faceHost.setVisibility(View.GONE);
            addAttachmentsButton.setBackgroundResource((R.drawable.add_face_selector));
            faceMode = 0;
        }
        super.onSaveInstanceState(outState);
    }

}
