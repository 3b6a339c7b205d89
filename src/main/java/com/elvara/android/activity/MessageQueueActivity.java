/*
 * Shows the chat messages whose sending failed and lets the user resend one, resend all, or delete
 * one after confirming. On every resume the activity requests its service binding, then refills
 * one shared message list from the content resolver. The adapter reads that same list instance and
 * redraws from it. A resend stamps the row with a new time, resets its status, saves it, and
 * passes a rebuilt media message to the service. Deletes and some service notifications trigger
 * the same reload.
 */
package com.elvara.android.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvara.android.R;
import com.elvara.android.components.EmotionParser;
import com.elvara.android.data.ChatMsg;
import com.elvara.android.data.MediaMessage;
import com.elvara.android.data.SimpleChatMsg;
import com.elvara.android.helper.CustomizedAlertDialog;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.android.storage.DBHelper;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MessageQueueActivity extends BaseActivity {

	private static final String TAG = "MessageQueueActivity";
	/**
	 * The adapter holds this same reference, so the list must be refilled in place with clear and
	 * addAll, never reassigned, or the list view keeps showing the old rows.
	 */
	private ArrayList<ChatMsg> chatMsgs;
	private QueueAdapter mQueueAdapter;
	private ContentResolver mContentResolver;
	private CustomizedAlertDialog mDefineAlertDialog;
	private Button exitButton;
	private Button sendAllButton;
	private ListView lvMessageQueue;
	private TextView emptyView;
	private EmotionParser mEmotionParser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.message_queue);
		
		LinearLayout messageQueueTopLayout = (LinearLayout)findViewById(R.id.message_queue_top_layout);
		messageQueueTopLayout.setBackgroundDrawable(Common.setModeREPEAT(this, R.drawable.all_bg_repeat_icon, 1));
		
		mContentResolver = getContentResolver();
		
		// This runs before onResume calls getCharMsgDatas, which toggles sendAllButton and so
		// needs it created here.
		initTitleButton();
		
		mEmotionParser = new EmotionParser(getApplicationContext());
		
		// Creates the adapter and emptyView that getCharMsgDatas relies on.
		initListView();
	}
	
	private void initListView(){
		
		emptyView = (TextView)findViewById(R.id.empty);
		
		// Created only once, so the adapter and this activity keep sharing one instance.
		if(chatMsgs == null){
			chatMsgs = new ArrayList<ChatMsg>();
		}
		
		mQueueAdapter = new QueueAdapter(this, chatMsgs);
		lvMessageQueue = (ListView) findViewById(R.id.lv_message_queue);
		lvMessageQueue.setDividerHeight(0);
		lvMessageQueue.setAdapter(mQueueAdapter);
		
	}
	
	/**
	 * Replaces the list contents with the current send-fail rows and notifies the adapter. With
	 * three failed rows the list and the send-all button show. With none, only the empty text
	 * shows.
	 */
	private void getCharMsgDatas(){
		chatMsgs.clear();
		
		chatMsgs.addAll(ChatMsg.getSendFailUpdatesInfo(mContentResolver));
		
		mQueueAdapter.notifyDataSetChanged();
		
		if(chatMsgs.size() > 0){
			emptyView.setVisibility(View.GONE);
			lvMessageQueue.setVisibility(View.VISIBLE);
			
			sendAllButton.setVisibility(View.VISIBLE);
		}else{
			emptyView.setVisibility(View.VISIBLE);
			lvMessageQueue.setVisibility(View.GONE);
			
			sendAllButton.setVisibility(View.GONE);
		}
		
	}
	
	private void initTitleButton() {
		final TextView mTitleMessageView = (TextView)findViewById(R.id.view_title);
		mTitleMessageView.setText(R.string.message_queue);
		
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		exitButton = Common.getBackBut(this);
		
		sendAllButton = Common.getFunctionBut(getApplicationContext(), R.string.message_queue_send_all);
		sendAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copies the list so the worker thread iterates a stable snapshot while the UI
				// thread may clear or refill chatMsgs on a resume or delete.
				final ArrayList<ChatMsg> pendingMsgs = chatMsgs != null ? new ArrayList<ChatMsg>(chatMsgs) : null;
				// Resends run off the UI thread because each one writes to the database before
				// messaging the service.
				new Thread(){
					@Override
					public void run() {
						if(pendingMsgs != null){
							for (ChatMsg chatMsg : pendingMsgs) {
								resendMediaMessage(chatMsg);
							}
						}
					}
				}.start();
			}
		});
		
		((LinearLayout)findViewById(R.id.add_leftView)).addView(exitButton,lParams);
		((LinearLayout)findViewById(R.id.add_rightView)).addView(sendAllButton,lParams);
	}
	
    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy");

        super.onDestroy();
        // Because the adapter shares this list, clearing it also empties the adapter.
        if(chatMsgs != null){
        	chatMsgs.clear();
        }
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "onResume");

        super.onResume();

        startBindService();
        
        // Reloading on every resume picks up rows that changed while the screen was hidden.
        getCharMsgDatas();
    }

    @Override
    protected void onPause() {
        Log.v(TAG, "onPause");

        super.onPause();
    }
	
	/**
	 * Called from a row's resend button on the UI thread and from the send-all worker thread. The
	 * new time and a mediaStatus of 0 are saved first. Only then is the stored content wrapped in
	 * a MediaMessage, its command taken from toMessageRequest, and sent with codes 151 and 3.
	 */
	final void resendMediaMessage(ChatMsg chatMsg) {
		Log.d(TAG, "resendMediaMessage:" + chatMsg.code);
		
		chatMsg.time = System.currentTimeMillis();
		chatMsg.mediaStatus = 0;
		DBHelper.updateChatMsg(getContentResolver(), chatMsg);
		
		MediaMessage mediaMessage = new MediaMessage(chatMsg.content);
		mediaMessage.messageCommand = chatMsg.toMessageRequest();
		
		sendMessage2Service(151, 3, mediaMessage);
	}
	
	/**
	 * 删除message确认框
	 * @param msgId
	 */
	public void showComfirmDialog(final String msgId){

		// Dismisses any earlier dialog so only one confirmation is open at a time.
		if (mDefineAlertDialog != null) {
			mDefineAlertDialog.dismiss();
		}
		mDefineAlertDialog = new CustomizedAlertDialog(this, 
				R.drawable.define_dialog_info_icon, 
				getString(R.string.exit_tip_information), 
				getString(R.string.message_queue_del_msg), 
				new CustomizedAlertDialog.OnClickYesListener() {
					@Override
					public void onClickYes() {
						// msgId comes from the delete button's tag, an Integer turned into a
						// string, so parseInt turns it back. An empty id is only logged.
						if(!SU.isEmpty(msgId)){
							int msg_id = Integer.parseInt(msgId);
							
							ChatMsg.deleteMsgUpdatesInfo(getContentResolver(), msg_id);
							
							// Reloading removes the deleted row, and shows the empty text if it
							// was the last one.
							getCharMsgDatas();
						} else {
							Log.v(TAG,"the msgId is error -- " + msgId);
						}
					}
				}, 
				new CustomizedAlertDialog.OnClickNoListener() {
					@Override
					public void onClickNo() {
						if(SU.isEmpty(msgId)){
							Log.v(TAG,"the msgId is error -- " + msgId);
						}
					}
				});

		if (mDefineAlertDialog != null) {
			showAndManageDialog(mDefineAlertDialog);
		}
	}
	
	@Override
	protected void handleServiceMessage(int msg, Object obj) {
		
		// Only code 162 is handled here, with obj cast to SimpleChatMsg. Every code, handled or
		// not, is still passed to the superclass afterwards.
		switch (msg) {
			case 162:
				if (obj != null) {
					SimpleChatMsg simpleChatMsg = (SimpleChatMsg)obj;
					chatShowAdDownView(false, simpleChatMsg.msgType);
				}
				break;
		}
		
		super.handleServiceMessage(msg, obj);
	}
	
	/**
	 * 对下列消息类型重新加载队列
	 * @param isSending
	 * @param msgType
	 */
	private void chatShowAdDownView(boolean isSending, final int msgType) {
		
		// Reloads the queue only for message types 20 to 22 and 30 to 32. Any other type leaves
		// the list as it is.
		Log.v(TAG,"chat show ad Down, msgType : " + msgType);
		
        switch (msgType) {
            case 20:
            case 21:
            case 22:
            case 30:
            case 31:
            case 32:
            	
            	getCharMsgDatas();
                break;
        }
    }
	
	/**
	 * Holds the activity through a weak reference. The per-row view and content fields are
	 * reassigned on every getView call, so they describe only the row being bound at that moment.
	 */
	static class QueueAdapter extends BaseAdapter {

		final WeakReference<MessageQueueActivity> mActivity;
		
		ArrayList<ChatMsg> _chatMsgs;
		
		private boolean isHaveTxt;
		private TextView tvContent;
		
		private boolean isHaveIamge;
		private ImageView ivContent;
		
		private TextView 	tvTime;
		
		private ImageView ivTxtContentIcon;
		private ImageView ivImageIcon;
		
		private ImageButton ibSendAgain;                       //重发
		private ImageButton ibDelete;                          //删除
		
		private Bitmap contentBitmap;
		
		private String txtContent;
		private String sourceContent;
		
		public QueueAdapter(Context context, ArrayList<ChatMsg> chatMsgs) {
			// The context must be a MessageQueueActivity, or this cast throws.
			mActivity = new WeakReference<MessageQueueActivity>((MessageQueueActivity)context);
			this._chatMsgs = chatMsgs;
		}

		@Override
		public int getCount() {
			// A null list reports zero rows. getItem and getItemId then return null and 0.
			return _chatMsgs != null ? _chatMsgs.size() : 0;
		}

		@Override
		public ChatMsg getItem(int position) {
			return _chatMsgs != null && _chatMsgs.size() > 0 ? _chatMsgs.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return _chatMsgs != null && _chatMsgs.size() > 0 ? _chatMsgs.get(position).id : 0 ;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final MessageQueueActivity activity = mActivity.get();
			
			if(convertView == null) {
				// Inflates only when the list view supplies no recycled row.
				convertView = activity.getLayoutInflater().inflate(R.layout.message_queue_item, null);
			}
			
			// Must run before processContent. It hides and clears every child, removes the old
			// click listeners and resets the flags, so a recycled row keeps none of the previous
			// message's image, text or handlers.
			initItemView(convertView);
			
			processContent(activity, _chatMsgs.get(position));
			
			return convertView;
		}
		
		/**
		 * The flags set by processMediaMessage decide what shows. An image whose file fails to
		 * load gets the default picture and no image icon. A text-only message shows the signature
		 * background in the image slot.
		 */
		private void processContent(final MessageQueueActivity activity,final ChatMsg chatMsg) {
			sourceContent = chatMsg.content;
			
			final MediaMessage mediaMessage = new MediaMessage(sourceContent);
			processMediaMessage(mediaMessage);
			
			if(isHaveIamge) {
				ivContent.setVisibility(View.VISIBLE);
				if (contentBitmap == null) {
					ivContent.setImageResource(R.drawable.around_dynamic_def_img);
				} else {
					ivContent.setImageBitmap(contentBitmap);
					ivImageIcon.setVisibility(View.VISIBLE);
				}
			}
			
			if(isHaveTxt) {
				
				tvContent.setVisibility(View.VISIBLE);
				
				if(!SU.isEmpty(txtContent)){
					// The emotion parser fills tvContent from txtContent.
					activity.mEmotionParser.checkReplaceFace(tvContent, txtContent);
					tvContent.setVisibility(View.VISIBLE);
				} else {
					// A text item with empty text shows an error string instead.
					tvContent.setText(R.string.dynamic_error);
				}
				
				if(isHaveIamge) {
					ivTxtContentIcon.setVisibility(View.VISIBLE);
				} else {
					ivContent.setVisibility(View.VISIBLE);
					ivContent.setBackgroundResource(R.drawable.avatar_sinature_icon);
				}
			}

			String updataTime = SU.calcPairChatTime(activity, chatMsg.time);
			tvTime.setText(updataTime);
			tvTime.setVisibility(View.VISIBLE);
			
			ibSendAgain.setVisibility(View.VISIBLE);
			ibSendAgain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Resends only while mediaStatus is at most 2. A resend sets it back to 0.
					if (chatMsg.mediaStatus <= 2) {
						activity.resendMediaMessage(chatMsg);
					}
				}
			});
			
			ibDelete.setVisibility(View.VISIBLE);
			// The row's msgId rides on the button tag. The click handler reads it back as a string
			// for the confirmation dialog.
			ibDelete.setTag(Integer.valueOf(chatMsg.msgId));
			ibDelete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final String msgId = v.getTag().toString();
					activity.showComfirmDialog(msgId);
				}
			});
			
		}

		private void initItemView(View view){
			
			ivContent = (ImageView) view.findViewById(R.id.iv_content);
			ivContent.setVisibility(View.GONE);
			ivContent.setImageDrawable(null);
			ivContent.setBackgroundResource(0);
			
			tvContent = (TextView) view.findViewById(R.id.tv_content);
	        tvContent.setVisibility(View.GONE);
	        tvContent.setText("");
	        
	        tvTime = (TextView) view.findViewById(R.id.tv_time);
	        tvTime.setVisibility(View.GONE);
	        tvTime.setText("");
			
			ivTxtContentIcon = (ImageView) view.findViewById(R.id.iv_txt_content_icon);
			ivTxtContentIcon.setVisibility(View.GONE);
			
			ivImageIcon = (ImageView) view.findViewById(R.id.iv_content_icon);
			ivImageIcon.setVisibility(View.GONE);
			
			ibSendAgain = (ImageButton) view.findViewById(R.id.ib_send_again);
			ibSendAgain.setOnClickListener(null);
			ibSendAgain.setVisibility(View.GONE);
			ibSendAgain.setTag("");
			
			ibDelete = (ImageButton) view.findViewById(R.id.ib_del);
			ibDelete.setOnClickListener(null);
			ibDelete.setVisibility(View.GONE);
			ibDelete.setTag("");
			
			// These flags start false for each row. Only processMediaObject sets them to true.
			contentBitmap = null;
			
			txtContent = "";
			sourceContent = "";
			
			isHaveIamge = false;
			isHaveTxt = false;
		}
		
		private void processImageContent(String fileId){
			contentBitmap = processImage(fileId);
		}
		
		private void processTextContent(String message) {
			txtContent = message;
		}
		
		/**
		 * Loads the bitmap at the path UserPhotoManager gives for this file id. A null result
		 * makes processContent show the default picture.
		 */
		private Bitmap processImage(String fileId) {

			final String contentPhotoFilePath = UserPhotoManager.getSpaceBigPhotoPathfile(fileId);

			return Common.getBitmapByFilePath(contentPhotoFilePath, null);
		}
		
		/**
		 * Only txt and img items set a flag. If several items share a type, the last one's text or
		 * bitmap wins.
		 */
		private void processMediaObject(MediaMessage.MediaObject mediaObject){
			switch (mediaObject.type) {
				case txt:
					isHaveTxt = true;
					processTextContent(mediaObject.fullText);
					break;
				case img:
					isHaveIamge = true;
					processImageContent(mediaObject.fileId);
					break;
			}
		}
		
		private void processMediaMessage(MediaMessage mediaMessage) {
			// Bad or invalid content sets no flags, so the row shows only its time and the two
			// buttons.
			if (mediaMessage.isBadFormat || !mediaMessage.isValid()) {
				Log.d(TAG, "Invalid multi-media message content - sourceContent : "+ sourceContent);
				return;
			}
	
			for (MediaMessage.MediaObject mediaObject : mediaMessage.items) {
				processMediaObject(mediaObject);
			}
		}
	}
}
