/*
 * Binds one recycled list-row view to either a ChatMsg or an UpdateInfo entry, then wires its
 * clicks, long-clicks and context menus. A constructor clears every child view and copies the
 * entry's fields into this object's state; processContent then parses the content, picks a gift,
 * large image, text with thumbnail, comment or error layout, and binds the click handlers. Parsing
 * and binding share mutable fields such as isGift, isImage, commentContent, postContent, uid and
 * msgid, so parsing must finish before any view is shown. Actions go out through LatentCallback
 * (detail, refresh, delete) or by starting profile and comment activities directly, and avatar
 * downloads return through mHandler as a refresh request.
 */
package com.elvara.android.components;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvara.android.Constants;
import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.activity.MainTabActivity;
import com.elvara.android.activity.MakeCommentActivity;
import com.elvara.android.activity.UserProfileActivity;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.ChatMsg;
import com.elvara.android.data.Comment;
import com.elvara.android.data.Gift;
import com.elvara.android.data.MediaMessage;
import com.elvara.android.data.Profile;
import com.elvara.android.data.UpdateInfo;
import com.elvara.android.helper.AvatarCache;
import com.elvara.android.helper.CustomizedContextMenuDialog;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;

import java.io.File;

public class LatentDynamicRow {
	private static final String TAG = "LatentDynamicRow";

	public static final String INTENT_ARRAY_DATA = "array_data";

	/**
	 * Implemented by the row's owner. jumpDetailInfo receives the message id and uid left by
	 * parsing, refreshView is requested after an avatar download, and the deleteItem overload used
	 * depends on mMode in showDeleteDialog: UpdateInfo for MODE_UPDATES_GROUP, ChatMsg for
	 * MODE_MY_PROFILE.
	 */
	public interface LatentCallback {
		void jumpDetailInfo(int msgId, int uid);
		void refreshView();
		void deleteItem(ChatMsg chatMsg, int yyMessgeId, String gift_fileId);
		void deleteItem(UpdateInfo updateInfo, int yyMessgeId, String gift_fileId);
	}
	
	private final LatentCallback mCallback;
	private final EmotionParser mEmotionParser;
	private final PhotoLoader mPhotoLoader;
	private final Context mContext;
	
	private LinearLayout layoutContent;
	private Bitmap avatarBitmap;
	private ImageView ivAvatar;
	private TextView tvUserName;
	private TextView tvUserAction;
	private TextView tvTime;
	private TextView tvLocation;
	private TextView tvCommentCount;
	private TextView tvUpdateContent;
	private ImageView ivCommentContent;
	private ImageView ivCommentContentSmall;
	private TextView tvCommentContent;
	private View latestItem;
	private View layoutTxtContent;
	private View layoutComment;
	private View layoutCommentUser;
	private LinearLayout layoutCommentContent;
	private TextView tvCommentUserName;
	private TextView tvCommentUserAction;
	
	private CustomizedContextMenuDialog mContextMenuDialog;
	
	/**
	 * Only the field matching the constructor used is set. mUpdateInfo stays null for ChatMsg
	 * rows, which makes jumpUserProfile and jumpCommenterProfile do nothing for them.
	 */
	private ChatMsg chatMsg;
	private UpdateInfo mUpdateInfo;
	private final View mConvertView;
	
	private String sourceContent;
	private String msgDesc;
	private String userName;
	private String userAction;
	
	/**
	 * Origin code of an UpdateInfo. Here 3 routes to the gift path, 1 and 2 get a two-item menu,
	 * and 4 gets a third menu item plus the origin-user jump in jumpUserProfile. It stays 0 for
	 * ChatMsg rows.
	 */
	private int source;
	private String originName;
	/**
	 * Starts as the entry owner's uid, but processComment replaces it with the original post's
	 * uid, so later clicks, jumpComment and isMyDynamic all see that value.
	 */
	private int uid;
	private int distance;
	private long time;
	/**
	 * Like uid, processComment overwrites this with the original message id before any click uses
	 * it.
	 */
	private int msgid;
	private int commentCount;
	private int messageKind;
	private int chatMsgType;
	
	private String commentContent = "";
	private String postContent;
	private String commentUserAction;
	private String commentUserName;
	
	/**
	 * These values match item positions only because showUpdatesOptionMenu lists its strings in
	 * this same order.
	 */
	private static final int MENU_TA_SPACE = 0;
	private static final int MENU_COMMENT = 1;
	private static final int MENU_COMMENT_SPACE = 2;
	
	private final int MSG_UPDATA_IMAGE = 100;//更新Image
	private final int MSG_UPDATA_AVATAR = 101;//更新Avatar
	
	/**
	 * The only jump target handled by the row click. jumpKey holds it once a non-gift entry
	 * parses.
	 */
	private final int JUMP_DETAIL_INFO = 300;
	
	/**
	 * One of the MODE_ constants. It is assigned after initView and data init, and is read only
	 * when content is shown and clicks are bound.
	 */
	private int mMode = 0;
	
	private boolean isImage = false;
	private boolean isGift = false;
	private String mFileId = "";
	
	/**
	 * Parse state reset by initOrtherData. isDelCmtOriginContent is set from the comment item's
	 * rmCmtOriginCnt and suppresses the row click.
	 */
	private int jumpKey = 0;
	private boolean isError = false;
	private boolean isDelCmtOriginContent = false;
	
	public static final int MODE_AROUND = 1;
	public static final int MODE_USER_PROFILE = 2;
	public static final int MODE_MY_PROFILE = 3;
	public static final int MODE_UPDATES_GROUP = 4;
	
	/**
	 * Order matters. mConvertView must be set before initView looks up the children, and
	 * initOrtherData clears flags before the data init fills them. With a null chatMsg the row
	 * keeps only the reset views and default fields.
	 */
	public LatentDynamicRow(
			Context context, ChatMsg chatMsg, LatentCallback mCallback,
			EmotionParser emotionParser, PhotoLoader photoLoader, boolean isFriendSpace, View convertView, int mode) {
		mContext = context;
		this.chatMsg = chatMsg;
		initOrtherData();
		this.mCallback = mCallback;
		this.mEmotionParser = emotionParser;
		this.mPhotoLoader = photoLoader;
		this.mConvertView = convertView;
		initView();
		this.mMode = mode;
		if (chatMsg != null) {
			initChatMsgData();
		}
	}

	public LatentDynamicRow(
			Context context, UpdateInfo updateInfo, LatentCallback mCallback,
			EmotionParser emotionParser, PhotoLoader photoLoader, boolean isFriendSpsace, View convertView, int mode) {
		mContext = context;
		this.mUpdateInfo = updateInfo;
		initOrtherData();
		this.mCallback = mCallback;
		this.mEmotionParser = emotionParser;
		this.mPhotoLoader = photoLoader;
		this.mConvertView = convertView;
		initView();
		this.mMode = mode;
		if (mUpdateInfo != null) {
			initUpdatasMsgInfoData();
		}
	}
	
	/**
	 * Clears the flags and texts that parsing sets, so a fresh row starts as not gift, not image
	 * and not error, with empty texts.
	 */
	private void initOrtherData() {
		jumpKey = 0;
		isError = false;
		commentContent = "";
		postContent = "";
		isImage = false;
		isGift = false;
	}
	
	/**
	 * Looks up every child of the recycled view and clears its text, images, listeners and
	 * visibility, so nothing from the entry it showed before survives. processContent then turns
	 * on only what the new content needs.
	 */
	private void initView() {
		latestItem = mConvertView.findViewById(R.id.latest_layout_item);
		ivAvatar = (ImageView)mConvertView.findViewById(R.id.iv_avatar);
		ivAvatar.setImageDrawable(null);
		
		tvUserName = (TextView)mConvertView.findViewById(R.id.tv_user_name);
		tvUserName.setText("");
		
		tvUserAction = (TextView)mConvertView.findViewById(R.id.tv_user_action);
		tvUserAction.setText("");
		
		layoutContent = (LinearLayout)mConvertView.findViewById(R.id.layout_content);
		layoutContent.setVisibility(View.GONE);
		
		tvTime = (TextView)mConvertView.findViewById(R.id.tv_time);
		tvTime.setText("");
		
		layoutCommentContent = (LinearLayout)mConvertView.findViewById(R.id.layout_Comment_content);
		
		tvLocation = (TextView)mConvertView.findViewById(R.id.tv_location);
		tvLocation.setText("");
		
		tvCommentCount = (TextView)mConvertView.findViewById(R.id.tv_comment_count);
		tvCommentCount.setText("");
		
		tvUpdateContent = (TextView)mConvertView.findViewById(R.id.tv_updates_content);
		tvUpdateContent.setText("");
		
		ivCommentContent = (ImageView)mConvertView.findViewById(R.id.iv_comment_content);
		ivCommentContent.setImageDrawable(null);
		// Removes the gift frame that the gift branch puts on this view, in case this view last
		// showed a gift.
		ivCommentContent.setBackgroundResource(0);
		ivCommentContent.setPadding(0, 0, 0, 0);
		
		tvCommentContent = (TextView)mConvertView.findViewById(R.id.tv_comment_content);
		tvCommentContent.setText("");
		
		layoutTxtContent = mConvertView.findViewById(R.id.layout_txt_content);
		layoutComment = mConvertView.findViewById(R.id.layout_comment);
		layoutCommentUser = mConvertView.findViewById(R.id.layout_Comment_user);
		
		tvCommentUserName = (TextView)mConvertView.findViewById(R.id.tv_comment_user_name);
		tvCommentUserName.setText("");
		
		tvCommentUserAction = (TextView)mConvertView.findViewById(R.id.tv_comment_user_action);
		tvCommentUserAction.setText("");
		
		ivCommentContentSmall = (ImageView)mConvertView.findViewById(R.id.iv_comment_content_small);
		ivCommentContentSmall.setImageDrawable(null);
		
		ivCommentContent.setOnClickListener(null);
		ivCommentContentSmall.setOnClickListener(null);
		latestItem.setOnClickListener(null);
		latestItem.setOnLongClickListener(null);
		
		latestItem.setVisibility(View.GONE);
		ivAvatar.setVisibility(View.GONE);
		tvUserName.setVisibility(View.GONE);
		tvUserAction.setVisibility(View.GONE);
		layoutContent.setVisibility(View.GONE);
		tvTime.setVisibility(View.GONE);
		layoutCommentContent.setVisibility(View.GONE);
		tvLocation.setVisibility(View.GONE);
		tvCommentCount.setVisibility(View.GONE);
		tvUpdateContent.setVisibility(View.GONE);
		ivCommentContent.setVisibility(View.GONE);
		tvCommentContent.setVisibility(View.GONE);
		layoutTxtContent.setVisibility(View.GONE);
		layoutComment.setVisibility(View.GONE);
		ivCommentContentSmall.setVisibility(View.GONE);
		layoutCommentUser.setVisibility(View.GONE);
		tvCommentUserName.setVisibility(View.GONE);
		tvCommentUserAction.setVisibility(View.GONE);
	}
	
	/**
	 * For the user's own message, uid and avatar come from the local profile and distance is fixed
	 * at 0. The display name is the my-space string, while originName keeps the nickname for later
	 * jumps.
	 */
	private void initChatMsgData() {
		if (Log.isVerboseEnabled()) {
			Log.v(TAG, " chatMsg : " + chatMsg.toString());
		}
		
		uid = Global.getCommonUid();
		Profile profile = Profile.getMyProfile(mContext.getContentResolver());
		
		// Only the first avatar file id is used. processAvatar may return null, in which case the
		// avatar view stays hidden.
		String fileId = SU.getFirstAvatarFileId(profile.avatarFileId);
		avatarBitmap = processAvatar(fileId, uid, profile.sex);
		
		distance = 0;
		msgDesc = " | " + SU.getReadableLocationDistance(mContext, distance);
		userName = mContext.getString(R.string.updatas_my_space);
		userAction = mContext.getString(R.string.updatas_say);

		msgid = chatMsg.msgId;
		commentCount = chatMsg.comments_count;
		messageKind = chatMsg.msgType;
		chatMsgType = chatMsg.chatMsgType;
		sourceContent = chatMsg.content;
		time = chatMsg.time;

		isDelCmtOriginContent = false;
		originName = profile.nickName;
		commentUserAction = mContext.getString(R.string.updatas_say);
		commentUserName = "";
		postContent = "";
	}

	/**
	 * Copies an update's owner, avatar, distance and content into the shared fields. The location
	 * text is built here but shown only in MODE_AROUND.
	 */
	private void initUpdatasMsgInfoData() {
		userName = mUpdateInfo.getPossibleName(mContext.getContentResolver());
		uid = mUpdateInfo.uid;
		distance = mUpdateInfo.distance;
		
		userAction = mContext.getString(R.string.updatas_say);
		
		String fileId = SU.getFirstAvatarFileId(mUpdateInfo.photoId);
		avatarBitmap = processAvatar(fileId, uid, mUpdateInfo.sex);
		msgDesc = " | " + SU.getReadableLocationDistance(mContext, distance);
		
		msgid = mUpdateInfo.id;
		commentCount = mUpdateInfo.commentCount;
		source = mUpdateInfo.source;
		// ChatMsg rows carry their own chatMsgType, but for updates it is derived. Source 3 maps
		// to 5, so processMsgContent takes the gift path, and anything else maps to -1, so
		// messageKind decides.
		chatMsgType = -1;
		if (source == 3) {
			chatMsgType = 5;
		}
		sourceContent = mUpdateInfo.txt;
		time = mUpdateInfo.time;
		messageKind = mUpdateInfo.type;

		isDelCmtOriginContent = false;
		originName = mUpdateInfo.nickName;
		commentUserAction = mContext.getString(R.string.updatas_say);
		commentUserName = "";
		postContent = "";
	}
	
	public void processContent(boolean isUpdatesInfo) {
		if (Log.isVerboseEnabled()) {
			Log.v(TAG, "time:" + time + ", source:" + source + ", messageKind:" + messageKind + ", content -- " + sourceContent);
		}
		
		// The row is made visible first and hidden again below if parsing fails.
		latestItem.setVisibility(View.VISIBLE);
		
		if (null != avatarBitmap) {
			ivAvatar.setVisibility(View.VISIBLE);
			ivAvatar.setImageBitmap(avatarBitmap);
		}
		
		// Must run first. It sets isGift, isImage, isError, commentContent, postContent and
		// mFileId, and may overwrite uid, msgid and userAction, all of which are read below.
		processMsgContent();
		
		// An unparsable entry or an unknown kind hides the whole row instead of showing partial
		// data.
		if (isError) {
			latestItem.setVisibility(View.GONE);
			Log.v(TAG, "sourceContent error");
		} else {
			tvUserAction.setText(userAction);
			tvUserAction.setVisibility(View.VISIBLE);
			
			String updataTime = SU.calcPairChatTime(mContext, time);
			tvTime.setText(updataTime);
			tvTime.setVisibility(View.VISIBLE);
			
			tvUserName.setText(userName);
			tvUserName.setVisibility(View.VISIBLE);
			
			if (mMode == MODE_AROUND) {
				tvLocation.setText(msgDesc);
				tvLocation.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the location's space in the layout outside
				// MODE_AROUND.
				tvLocation.setVisibility(View.INVISIBLE);
			}

			tvCommentCount.setText(mContext.getString(R.string.updatas_comment_count, String.valueOf(commentCount)));
			tvCommentCount.setVisibility(View.VISIBLE);
			layoutCommentContent.setVisibility(View.VISIBLE);
			layoutComment.setVisibility(View.VISIBLE);
			
			if (!isError) {
				// A gift shows only the gift image on a gift frame. The count and comment layout
				// are hidden, and postContent is cleared so the comment block below stays off.
				if (isGift) {
					postContent = "";
					tvCommentCount.setVisibility(View.GONE);
					ivCommentContent.setBackgroundResource(R.drawable.pair_chat_gift_bk);
					ivCommentContent.setVisibility(View.VISIBLE);
					mPhotoLoader.loadPhoto(mContext, ivCommentContent, mFileId, R.drawable.around_dynamic_def_img);
					layoutComment.setVisibility(View.GONE);
					
					// Registered on the shared PhotoLoader right after loadPhoto. When an image
					// lands, it writes a half-sampled PNG copy named by file id into the small
					// gift folder, unless a non-empty copy already exists. An existing zero-length
					// file is deleted first so it gets rewritten.
					mPhotoLoader.setListener(new PhotoLoader.PhotoLoaderListener() {
						@Override
						public void onSetImageViewSuccess(String mFilePath, String mFileId) {
							File fileSmallGiftImg = new File(Constants.SMALL_GIFT_PHOTO_FROM_SERVER_FOLDER, mFileId);
							if (!fileSmallGiftImg.exists() || (fileSmallGiftImg.exists() && fileSmallGiftImg.length() <= 0)) {
								if (fileSmallGiftImg.exists() && fileSmallGiftImg.length() == 0) {
									fileSmallGiftImg.delete();
								}
								Bitmap bmpDstBitmap = Common.getBitmapInSample(mFilePath, 2);
								if (bmpDstBitmap != null) {
									Common.bitmapToPng(bmpDstBitmap, Constants.SMALL_GIFT_PHOTO_FROM_SERVER_FOLDER, mFileId, true);
								} else {
									Log.w(TAG, "获取缩小1/2的礼物图失败");
								}
							}
						}
					});
				} else {
					// An image with no text shows full width. For example, kind 21 holding only an
					// img item leaves commentContent empty from the reset, so it shows the large
					// image and hides the comment layout.
					if (SU.isEmpty(commentContent) && isImage) {
						if (Log.isVerboseEnabled()) {
							Log.v(TAG, "ivCommentContent, content:" + sourceContent);
						}
						
						layoutComment.setVisibility(View.GONE);
						ivCommentContent.setVisibility(View.VISIBLE);
						ivCommentContentSmall.setVisibility(View.GONE);
						
						mPhotoLoader.loadPhoto(mContext, ivCommentContent, mFileId, R.drawable.around_dynamic_def_img);
						ivCommentContent.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								// A tag of TRUE on the image blocks the jump, while a missing tag
								// or FALSE allows it.
								Boolean isDefault = (Boolean)ivCommentContent.getTag();
								if (isDefault == null || !isDefault.booleanValue()) {
									if (mCallback != null) {
										mCallback.jumpDetailInfo(msgid, uid);
									}
								}
							}
						});
					} else {
						// When there is text, it is shown with emotions replaced. If the entry
						// also has an image, the large view is emptied and unhooked, and the small
						// thumbnail is shown beside the text instead.
						ivCommentContent.setVisibility(View.GONE);
						layoutComment.setVisibility(View.VISIBLE);
						tvCommentContent.setVisibility(View.VISIBLE);
						processKindText(tvCommentContent, commentContent);
						
						if (isImage) {
							Log.d(TAG, "ivCommentContentSmall, content:" + sourceContent);
							ivCommentContent.setVisibility(View.GONE);
							ivCommentContent.setImageDrawable(null);
							ivCommentContent.setOnClickListener(null);
							ivCommentContentSmall.setVisibility(View.VISIBLE);
							
							mPhotoLoader.loadPhoto(mContext, ivCommentContentSmall, mFileId, R.drawable.around_dynamic_def_img);
							ivCommentContentSmall.setOnClickListener(new View.OnClickListener() {
								public void onClick(View view) {
									Boolean isDefault = (Boolean)ivCommentContentSmall.getTag();
									if (isDefault == null || !isDefault.booleanValue()) {
										if (mCallback != null) {
											mCallback.jumpDetailInfo(msgid, uid);
										}
									}
								}
							});
						}
					}

					// Every non-gift entry that reaches here jumps to the detail page on a row
					// click.
					jumpKey = JUMP_DETAIL_INFO;//跳转到详细页面
				}
			} else {
				ivCommentContent.setVisibility(View.GONE);
				tvCommentContent.setVisibility(View.VISIBLE);
				tvCommentContent.setText(R.string.dynamic_error);
			}

			// postContent is filled only by a cmt item, so this block shows the commented original
			// under the original user's name and action, and hides the comment count.
			if (!SU.isEmpty(postContent)) {
				jumpKey = JUMP_DETAIL_INFO;
				
				layoutTxtContent.setVisibility(View.VISIBLE);
				tvUpdateContent.setVisibility(View.VISIBLE);
				processKindText(tvUpdateContent, postContent);
				
				tvCommentCount.setVisibility(View.GONE);
				layoutCommentUser.setVisibility(View.VISIBLE);
				tvCommentUserName.setVisibility(View.VISIBLE);
				tvCommentUserAction.setVisibility(View.VISIBLE);
				
				tvCommentUserName.setText(commentUserName);
				tvCommentUserAction.setText(commentUserAction);
			} else {
				layoutTxtContent.setVisibility(View.GONE);
			}
			
			// When the comment's original was removed (rmCmtOriginCnt 1), both images are hidden
			// and a fixed notice replaces the text. bindLatestItemOnClick also drops the row click
			// in this case.
			if (isDelCmtOriginContent) {
				ivCommentContentSmall.setVisibility(View.GONE);
				ivCommentContent.setVisibility(View.GONE);
				layoutComment.setVisibility(View.VISIBLE);
				tvCommentContent.setVisibility(View.VISIBLE);
				tvCommentContent.setText(R.string.dynamic_del_origin_content);
			}

			bindLatestItemOnClick();
		}
	}
	
	private void processMsgContent() {
		// chatMsgType 5 comes either from the ChatMsg itself or from update source 3.
		if (chatMsgType == 5) {//礼物
			isGift = true;
			
			tvCommentCount.setVisibility(View.GONE);
			processGifiMessage();
		} else {
			// All known kinds parse as MediaMessage and differ only in the userAction set
			// afterwards. That value overrides any up_photo action set by processImageContent:
			// kind 20 with an img item ends up with the say action, while kind 1 keeps whatever
			// parsing left.
			switch (messageKind) {
				case 1:
					processMediaMessage();
					break;
				case 20:
				case 30:
					processMediaMessage();
					userAction = mContext.getString(R.string.updatas_say);
					break;
				case 21:
				case 31:
					processMediaMessage();
					userAction = mContext.getString(R.string.updatas_up_photo);
					break;
				case 22:
				case 32:
					processMediaMessage();
					userAction = mContext.getString(R.string.updatas_voice);
					break;
				case 23:
					processMediaMessage();
					userAction = mContext.getString(R.string.updatas_comment);
					break;
				// Any other kind keeps the raw content as text and marks the row as an error, so
				// processContent hides it.
				default:
					Log.d(TAG, "Unkown message type in message id - " + msgid + " kid -- " + messageKind);
					commentContent = sourceContent;
					latestItem.setOnClickListener(null);
					isError = true;
					break;
			}
		}
	}
	
	private void processGifiMessage() {
		// A gift entry's content must parse as gift JSON. If it does not, the row is flagged as an
		// error and hidden.
		Gift gift = Gift.getGiftFromJsonStr(sourceContent);
		if (gift == null) {
			isError = true;
		} else {
			// The gift name is used only in the user's own gift action text, and mFileId feeds the
			// gift image load.
			proessGiftTextContent(gift.getPossibleName(mContext.getContentResolver()));
			mFileId = gift.fileId;
		}
	}

	/**
	 * 这里处理常规消息，可以携带图片和文本；也可以是评论
	 */
	private void processMediaMessage() {
		// Items are applied in order, and each one overwrites shared fields, so with two txt items
		// only the last text is shown. A bad format or an invalid message flags the row as an
		// error.
		MediaMessage mediaMessage = new MediaMessage(sourceContent);
		if (!mediaMessage.isBadFormat && mediaMessage.isValid()) {
			for (MediaMessage.MediaObject mediaObject : mediaMessage.items) {
				processMediaObject(mediaObject);
			}
		} else {
			Log.d(TAG, "Invalid multi-media message content");
			Log.v(TAG, "The content: " + sourceContent);
			isError = true;
		}
	}
	
	/**
	 * 处理表情替换
	 */
	private void processKindText(TextView textView, String message) {
		// Only line feeds are normalized here. The view's text itself is left to the emotion
		// parser, and the view is then made visible.
		String s = Common.replaceOneLineFeed(message);
		mEmotionParser.checkReplaceFace(textView, s);
		textView.setVisibility(View.VISIBLE);
	}

	/**
	 * A cmt item fills the comment fields, a txt item sets the displayed text, and an img item
	 * sets isImage and the file id. Any other type shows the unsupported-content string as text.
	 */
	private void processMediaObject(MediaMessage.MediaObject mediaObject) {
		switch (mediaObject.type) {
			case cmt:
				processComment(mediaObject);
				break;
			case txt:
				processTextContent(Common.replaceOneLineFeed(mediaObject.fullText));
				break;
			case img:
				isImage = true;
				processImageContent(mediaObject);
				break;
			default:
				processTextContent(mContext.getString(R.string.unsupport_content_old_version));
				break;
		}
	}
	
	/**
	 * Returns whatever the avatar cache holds now, which may be null. A successful download later
	 * posts MSG_UPDATA_AVATAR so the owner can refresh, and a failed one is ignored.
	 */
	private Bitmap processAvatar(String fileId, int uid, int sex) {
		return AvatarCache.getMayDownload(uid, fileId, sex, new UserPhotoManager.DownloadCallback() {
			public void onSucceed(String fileId) {
				mHandler.sendEmptyMessage(MSG_UPDATA_AVATAR);
			}
			
			public void onFailed(String fileId) {
			}
		});
	}
	
	/**
	 * Built with the no-argument constructor, so it runs on the Looper of the thread that creates
	 * the row. Download callbacks post here to get back onto that thread, and both message types
	 * just ask the owner to refresh.
	 */
	final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_UPDATA_IMAGE:
					if (mCallback != null) {
						mCallback.refreshView();
					}
					break;
				case MSG_UPDATA_AVATAR:
					if (mCallback != null) {
						mCallback.refreshView();
					}
					break;
			}
		};
	};

	private void processImageContent(MediaMessage.MediaObject mediaObject) {
		// The file id kept here selects the image to load, and in jumpComment it makes the
		// comment's source type 21 instead of 20.
		mFileId = mediaObject.fileId;

		userAction = mContext.getString(R.string.updatas_up_photo);
		commentUserAction = mContext.getString(R.string.updatas_up_photo);
	}

	private void processTextContent(String message) {
		commentContent = message;
	}
	
	/**
	 * For the user's own entry the action names the gift, and for others it uses a generic gift
	 * string. The check uses uid as it stands during parsing.
	 */
	private void proessGiftTextContent(String message) {
		if (isMyDynamic()) {
			userAction = mContext.getString(R.string.updatas_my_gift, message);
		} else {
			userAction = mContext.getString(R.string.updatas_gift);
		}
	}
	
	/**
	 * Redirects the row to the commented original: its text, author uid, message id and name
	 * replace the current ones, so later clicks target the original post.
	 */
	private void processComment(MediaMessage.MediaObject mediaObject) {
		postContent = mediaObject.fullText;
		uid = mediaObject.originUid;
		msgid = mediaObject.originMsgId;
		originName = mediaObject.originname;
		commentUserName = originName;
		isDelCmtOriginContent = mediaObject.rmCmtOriginCnt == 1;
		
		layoutContent.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Builds a level-1 comment on the current msgid and uid, which after processComment belong to
	 * the original post. sourceMsgType is 20 with no file id and 21 with one, the same kind codes
	 * processMsgContent labels say and up_photo.
	 */
	private void jumpComment() {
		Intent commentIntent = new Intent();
		commentIntent.setClass(mContext, MakeCommentActivity.class);
		
		Comment comment = new Comment();
		comment.level = 1;
		comment.sourceMsgId = msgid;
		comment.sourceUid = uid;
		comment.sourceMsgType = SU.isEmpty(mFileId) ? 20 : 21;
		
		commentIntent.putExtra("commentData", comment);
		mContext.startActivity(commentIntent);
	}
	
	private void jumpUserProfile() {
		// Update rows only. The intent goes to UserProfileActivity with SINGLE_TOP unless the
		// target is the user, in which case MainTabActivity is opened instead.
		if (mUpdateInfo != null) {
			Intent intent = new Intent();
			intent.setClass(mContext, UserProfileActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// Source 4 opens the original user set by processComment, with a minimal profile of
			// uid and name. Other sources open the update's own owner.
			if (source == 4) {
				Profile profile = new Profile();
				profile.uid = uid;
				profile.nickName = originName;

				intent.putExtra("uid", uid);
				int searchUid = ChatFriend.containsUid(mContext.getContentResolver(), uid);
				// A negative result from containsUid sends the fetch action with a profile extra.
				// When it is not negative, only the uid extra is sent.
				if (searchUid < 0) {
					intent.setAction("android.elvara.action.fetchprofile");
					intent.putExtra("profile", profile);
				}
			} else {
				intent.putExtra("uid", mUpdateInfo.uid);
				int searchUid = ChatFriend.containsUid(mContext.getContentResolver(), mUpdateInfo.uid);
				if (searchUid < 0) {
					intent.setAction("android.elvara.action.fetchprofile");
					intent.putExtra("profile", mUpdateInfo.convertToProfile());
				}
			}
			// Opening oneself switches to MainTabActivity, and the static tab index is set before
			// start so that tab is selected.
			if (uid == Global.getCommonUid()) {
				intent.setClass(mContext, MainTabActivity.class);
				MainTabActivity._mCurrentTab = 4;
			}
			mContext.startActivity(intent);
		}
	}
	
	private void jumpCommenterProfile() {
		// Unlike jumpUserProfile, this always uses mUpdateInfo.uid, which processComment never
		// changes, so it opens the update's owner rather than the original author.
		if (mUpdateInfo != null) {
			Intent intent = new Intent();
			intent.setClass(mContext, UserProfileActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			intent.putExtra("uid", mUpdateInfo.uid);
			int searchUid = ChatFriend.containsUid(mContext.getContentResolver(), mUpdateInfo.uid);
			if (searchUid < 0) {
				intent.setAction("android.elvara.action.fetchprofile");
				intent.putExtra("profile", mUpdateInfo.convertToProfile());
			}
			if (mUpdateInfo.uid == Global.getCommonUid()) {
				intent.setClass(mContext, MainTabActivity.class);
				MainTabActivity._mCurrentTab = 4;
			}
			mContext.startActivity(intent);
		}
	}
	
	/**
	 * 跳转赠送礼物的用户资料页面
	 */
	private void jumpSenderProfile() {
		// Re-parses the gift JSON rather than keeping an earlier object. The profile built from it
		// supplies the uid for the intent and the fetch decision.
		Gift gift = Gift.getGiftFromJsonStr(sourceContent);
		if (gift == null) {
			if (Log.isVerboseEnabled()) {
				Log.d(TAG, "Gift sourceContent is error json");
			}
		} else {
			Log.d(TAG, sourceContent);
			Log.d(TAG, gift.toString());
			Profile profile = gift.convertToProfile();
			Intent intent = new Intent();
			intent.setClass(mContext, UserProfileActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("uid", profile.uid);
			int searchUid = ChatFriend.containsUid(mContext.getContentResolver(), profile.uid);
			if (searchUid < 0) {
				intent.setAction("android.elvara.action.fetchprofile");
				intent.putExtra("profile", profile);
			}
			mContext.startActivity(intent);
		}
	}
	
	/**
	 * Choose click behavior from the parse results. A normal entry gets the detail jump, unless
	 * its original was removed. Gifts get profile jumps in some modes, and errors or other gifts
	 * become non-clickable.
	 */
	private void bindLatestItemOnClick() {
		if (Log.isVerboseEnabled()) {
			Log.v(TAG, "isGift : " + isGift + " isError : " + isError + " jumpKey : "+ jumpKey + " originName : " + originName);
		}
		
		if (!isGift && !isError) {
			latestItem.setFocusable(true);
			latestItem.setClickable(true);
			
			if (!isDelCmtOriginContent) {
				latestItem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (Log.isVerboseEnabled()) {
							Log.v(TAG, "goto msgid:" + msgid + ", uid:" + uid + ", jump:" + jumpKey + " originName : " + originName);
						}

						switch (jumpKey) {
							case JUMP_DETAIL_INFO:
								if (mCallback != null) {
									mCallback.jumpDetailInfo(msgid, uid);
								}
								break;
						}
					}
				});
			} else {
				latestItem.setOnClickListener(null);
			}
		} else {//礼物或出错
			// Gift rows are clickable in MODE_AROUND, in MODE_MY_PROFILE, and in
			// MODE_UPDATES_GROUP only for the user's own entries. MODE_AROUND opens the row's
			// user, and the other two open the gift sender. The image click repeats the row click.
			if ((mMode == MODE_AROUND || mMode == MODE_MY_PROFILE || (mMode == MODE_UPDATES_GROUP && isMyDynamic())) && isGift) {
				latestItem.setFocusable(true);
				latestItem.setClickable(true);
				latestItem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mMode == MODE_AROUND) {
							jumpUserProfile();
						} else if (mMode == MODE_MY_PROFILE || mMode == MODE_UPDATES_GROUP) {
							jumpSenderProfile();
						}
					}
				});
				ivCommentContent.setFocusable(true);
				ivCommentContent.setClickable(true);
				ivCommentContent.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mMode == MODE_AROUND) {
							jumpUserProfile();
						} else if (mMode == MODE_MY_PROFILE || mMode == MODE_UPDATES_GROUP) {
							jumpSenderProfile();
						}
					}
				});
			} else {
				// Error rows, and gifts in MODE_USER_PROFILE or in another user's group entry, get
				// no row click. The image stays clickable but keeps whatever listener it already
				// has.
				latestItem.setFocusable(false);
				latestItem.setClickable(false);
				ivCommentContent.setFocusable(true);
				ivCommentContent.setClickable(true);
			}
		}
		
		// MODE_AROUND long-press always opens the source-based option menu. The next check is for
		// other modes, so at most one long-click listener is set.
		if (mMode == MODE_AROUND) {
			latestItem.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showUpdatesOptionMenu();
					return true;
				}
			});
		}
		
		// On the user's own rows, long-press offers the sender menu for gifts and deletion for
		// everything else.
		if (mMode == MODE_MY_PROFILE || (mMode == MODE_UPDATES_GROUP && isMyDynamic())) {
			latestItem.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (isGift) {
						showMsgOptionMenu();
					} else {
						showDeleteDialog();
					}
					return true;
				}
			});
		}
	}
	
	/**
	 * Compares the current uid with the logged-in uid. For comment rows uid has already been
	 * replaced by the original author's, so the result reflects that author.
	 */
	private boolean isMyDynamic() {
		boolean result = false;
		
		if (uid == Global.getCommonUid()) {
			result = true;
		}
		return result;
	}
	
	private void showDeleteDialog() {
		// A single delete item at position 0. Dismissing with no choice does nothing.
		int[] itemArray = {R.string.cmenu_delete};
		mContextMenuDialog = new CustomizedContextMenuDialog(mContext,
				R.drawable.define_appear_icon,
				mContext.getString(R.string.choice_operation_type),
				itemArray,
				new CustomizedContextMenuDialog.ContextOnClickNoListener(){
					public void onContextClickNo(){
					}
				});
		if (mContextMenuDialog != null) {
			mContextMenuDialog.show();
		}
		
		// The listener is attached after show. Any item click, including positions other than 0,
		// dismisses the dialog.
		mContextMenuDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch(position){
					case 0:
						try {
							if (mCallback != null) {
								// MODE_MY_PROFILE reads chatMsg, so those rows must come from the
								// ChatMsg constructor. In any other mode the click only dismisses
								// the dialog.
								if (mMode == MODE_UPDATES_GROUP){
									Log.v(TAG, " delete updates msgid -- " + mUpdateInfo.id);
									mCallback.deleteItem(mUpdateInfo, msgid, mFileId);
								} else if (mMode == MODE_MY_PROFILE) {
									Log.v(TAG, " delete updates msgid -- " + chatMsg.msgId);
									mCallback.deleteItem(chatMsg, msgid, mFileId);
								}
							}
						} catch (Exception e) {
							Log.d(TAG, "delete updates msgid parseInt error");
						}
						break;
				}
				mContextMenuDialog.dismiss();
			}
		});
	}
	
	/**
	 * Menu length grows with source: 3 gives profile only, 1 or 2 add comment, and 4 adds the
	 * commenter's profile. Positions then match MENU_TA_SPACE, MENU_COMMENT and
	 * MENU_COMMENT_SPACE.
	 */
	private void showUpdatesOptionMenu() {
		int[] itemArray = null;
		
		if (source == 3) {//礼物
			itemArray = new int[] {R.string.menu_ta_space};
		} else if (source == 1 || source == 2) {
			itemArray = new int[] {R.string.menu_ta_space, R.string.menu_comment};
		} else if (source == 4){
			itemArray = new int[] {R.string.menu_ta_space, R.string.menu_comment, R.string.menu_comment_space};
		}
		
		mContextMenuDialog = new CustomizedContextMenuDialog(mContext,
				R.drawable.define_appear_icon,
				mContext.getString(R.string.choice_operation_type),
				itemArray,
				new CustomizedContextMenuDialog.ContextOnClickNoListener(){
					public void onContextClickNo(){
					}
				});
		if (mContextMenuDialog != null) {
			mContextMenuDialog.show();
		}
		
		mContextMenuDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch(position){
					case MENU_TA_SPACE:
						jumpUserProfile();
						break;
					case MENU_COMMENT:
						jumpComment();
						break;
					case MENU_COMMENT_SPACE:
						jumpCommenterProfile();
						break;
				}
				mContextMenuDialog.dismiss();
			}
		});
	}
	
	private void showMsgOptionMenu() {
		// A single item, so position 0 is reused through MENU_TA_SPACE to open the gift sender's
		// profile.
		int[] itemArray = {R.string.menu_sendgift_space};
		mContextMenuDialog = new CustomizedContextMenuDialog(mContext,
				R.drawable.define_appear_icon,
				mContext.getString(R.string.choice_operation_type),
				itemArray,
				new CustomizedContextMenuDialog.ContextOnClickNoListener(){
					public void onContextClickNo(){
					}
				});
		if (mContextMenuDialog != null) {
			mContextMenuDialog.show();
		}
		
		mContextMenuDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch(position){
					case MENU_TA_SPACE:
						jumpSenderProfile();
						break;
				}
				mContextMenuDialog.dismiss();
			}
		});
	}
	
	public void setBackground(int resId) {
		// Ignores zero or negative resource ids and a missing item view, so passing 0 leaves the
		// current background in place.
		if (latestItem != null && resId > 0) {
			latestItem.setBackgroundResource(resId);
		}
	}
}
