/*
 * Keeps avatar bitmaps per user id in a static map of soft references, so memory pressure can
 * reclaim them. The map is filled from bundled drawables, files on disk or background downloads. A
 * lookup tries the map, then the disk file, and only getMayDownload goes on to start a download.
 * Downloads are shared per file id: the first request marks the id in mDownloadingQueue, and later
 * ones park their callbacks in mWaitingCallbacks until it ends. init must run first, since every
 * static field is null until then.
 */
package com.elvara.android.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.data.Profile;
import com.elvara.android.helper.UserPhotoManager.DownloadCallback;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AvatarCache {
	private static final String TAG = "AvatarCache";
	
	private static Context mContext;
	/**
	 * Entries whose bitmap was reclaimed are removed lazily, the next time getCacheInternally
	 * reads them.
	 */
	private static ConcurrentHashMap<Integer, SoftReference<Bitmap>> mCacheMap;
	private static ConcurrentLinkedQueue<String> mDownloadingQueue;
	/**
	 * Callbacks of requests that arrived while their file id was already downloading, keyed by
	 * file id.
	 */
	private static ConcurrentHashMap<String, ConcurrentLinkedQueue<DownloadCallback>> mWaitingCallbacks;
	
	/**
	 * Calling it again replaces all three collections, dropping cached bitmaps and waiting
	 * callbacks.
	 */
	public static void init(Context context) {
		mContext = context;
		mDownloadingQueue = new ConcurrentLinkedQueue<String>();
		mWaitingCallbacks = new ConcurrentHashMap<String, ConcurrentLinkedQueue<DownloadCallback>>();
		mCacheMap = new ConcurrentHashMap<Integer, SoftReference<Bitmap>>();
	}
	
	public static void remove(Integer uid) {
		mCacheMap.remove(uid);
	}
	
	/**
	 * Returns at once: on a miss it starts a download and returns the default bitmap, and the
	 * callback fires later. A null or non-positive uid, or an empty file id, starts no download
	 * and the callback is not called.
	 */
	public static Bitmap getMayDownload(Integer uid, String avatarFileId, int sex,
			DownloadCallback cb) {
		Bitmap bmp = null;
		if (uid != null && uid > 0) {
			bmp = getCacheInternally(uid, avatarFileId, sex);
			
			if (bmp == null) {
				downloadAvatar(uid, avatarFileId, cb);
				bmp = getDefault(sex);
			}
		} else {
			bmp = getDefault(sex);
		}
		return bmp;
	}
	
	/**
	 * Get cached avatar bitmap or default bitmap when the the cache or file not exists,<br />
	 * but will NOT trigger download action
	 * 
	 * @param uid
	 * @param avatarFileId
	 * @param sex
	 * @return
	 */
	public static Bitmap getCacheOrFile(Integer uid, String avatarFileId, int sex) {
		Bitmap bmp = null;
		
		if (uid != null && uid > 0) {
			bmp = getCacheInternally(uid, avatarFileId, sex);
			if (bmp == null) {
				bmp = getDefault(sex);
			}
		} else {
			bmp = getDefault(sex);
		}
		
		return bmp;
	}
	
    /**
     * 
     * @param uid
     * @param avatarFileId
     * @param sex
     * @return cache bitmap or null, or the default bitmap for an invalid uid
     */
	public static Bitmap getCacheOrFileWithNoDefault(Integer uid, String avatarFileId, int sex) {
		Bitmap bmp = null;
		
		if (uid != null && uid > 0) {
			bmp = getCacheInternally(uid, avatarFileId, sex);
		} else {
			bmp = getDefault(sex);
		}
		
		return bmp;
	}
	
	/**
	 * System users and uid 3615 get bundled drawables whatever the file id; other users are read
	 * from disk. Any bitmap found is cached under the uid.
	 */
	private static Bitmap getAvatarFromFile(int uid,String avatarFileId) {
		Bitmap bmp = null;
		
		if (Global.isSystemUser(uid)) {
			if (uid == 1000000001) {// 申请好友
				bmp = BitmapFactory.decodeResource(mContext.getResources(),
						R.drawable.kk_request_friend);
			} else if (uid == 1000000002) {// 微博好友
				bmp = BitmapFactory.decodeResource(mContext.getResources(),
						R.drawable.kk_sina_weibo);
			} else {// default
				bmp = BitmapFactory.decodeResource(mContext.getResources(),
						R.drawable.kk_team);
			}
		} else if (uid == 3615){
			bmp = BitmapFactory.decodeResource(mContext.getResources(),	R.drawable.kk_team);
		}else{
			bmp = getAvatarFromFile(avatarFileId);
		}
		
		if (bmp != null) {
			put(uid, bmp);
		}
		
		return bmp;
	}
	
	/**
	 * Empty ids return null without touching the disk; nothing is cached here.
	 */
	public static Bitmap getAvatarFromFile(String avatarFileId) {
		Bitmap bmp = null;
		if (!SU.isEmpty(avatarFileId)) {
			String avatarFilePathfile = UserPhotoManager.getAvatarPathfile(avatarFileId);
			bmp = Common.getBitmapByFilePath(avatarFilePathfile,
					null);
		}
		return bmp;
	}
	
	/**
	 * Only the in-progress ids and the cached bitmaps are cleared; mWaitingCallbacks keeps its
	 * entries, and a later request for a cleared id starts a new download.
	 */
	public static void clearAll() {
		mDownloadingQueue.clear();
		mCacheMap.clear();
	}
	
	public static Bitmap getMyAvatar() {
		Profile myProfile = Profile.getMyProfile(mContext.getContentResolver());
		Bitmap bmp = null;
		if (myProfile != null) {
			String myAvatarFileId = SU.getFirstAvatarFileId(myProfile.avatarFileId);
			if (!SU.isEmpty(myAvatarFileId)) {
				bmp = AvatarCache.getCacheOrFile(myProfile.uid, myAvatarFileId,
						myProfile.sex);
			}
		}
		return bmp;
	}
	
	public static String getMyAvatarFileId() {
		String avatarFileId = null;
		Profile myProfile = Profile.getMyProfile(mContext.getContentResolver());
		if (myProfile != null) {
			avatarFileId = SU.getFirstAvatarFileId(myProfile.avatarFileId);
		}
		return avatarFileId;
	}
	
	/**
	 * Only 2 selects female_head; -1, 1 and any other value give male_head. A new bitmap is
	 * decoded on every call and is not cached.
	 */
	public static Bitmap getDefault(int sex) {
		Bitmap bmp = null;
		if (sex == -1) {
			bmp = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.male_head);
		} else if (sex == 1) {
			bmp = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.male_head);
		} else if (sex == 2) {
			bmp = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.female_head);
		} else {
			bmp = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.male_head);
		}
		return bmp;
	}
	
	/**
	 * Live bitmaps are recycled, so no one holding them may draw them again. ConcurrentHashMap
	 * allows keys to be removed during the keySet walk. The counters only feed the log.
	 */
	private static void clearCachedDeeply() {
		int emptyKeyCount = 0, recycleCount = 0;
		SoftReference<Bitmap> bmpSoftRef = null;
		Bitmap bmp = null;
		
		for (Integer key : mCacheMap.keySet()) {
			bmpSoftRef = mCacheMap.get(key);
			if (bmpSoftRef != null) {
				bmp = bmpSoftRef.get();
				
				if (bmp == null) {
					emptyKeyCount++;
					
					if (Log.isVerboseEnabled()) {
						Log.v(TAG, "Cleared empty cache key - " + emptyKeyCount);
					}
				} else {
					bmp.recycle();
					recycleCount++;
					
					if (Log.isVerboseEnabled()) {
						Log.v(TAG, "Cleared existed key, and recycle the bitmap - " + recycleCount);
					}
				}
				
				mCacheMap.remove(key);
			}
		}
	}
	
	private static void put(Integer uid, Bitmap bmp) {
		if ((bmp != null) && (uid != null) && (uid > 0)) {
			mCacheMap.put(uid, new SoftReference<Bitmap>(bmp));
		}
	}
	
	private static Bitmap getCacheInternally(Integer uid, String avatarFileId,
			int sex) {
		Bitmap bmp = null;
		
		// Three cases: with no entry the file is read; a reclaimed entry is removed and then the
		// file is read; a live entry is returned.
		SoftReference<Bitmap> bmpSoftRef = mCacheMap.get(uid);
		
		if (bmpSoftRef == null) {
			bmp = getAvatarFromFile(uid,avatarFileId);
		} else {
			bmp = bmpSoftRef.get();
			
			if (bmp == null) {
				mCacheMap.remove(uid);
				
				bmp = getAvatarFromFile(uid,avatarFileId);
			}
		}
		
		return bmp;
	}

	private static void downloadAvatar(int uid, String avatarFileId, DownloadCallback cb) {
		if (!SU.isEmpty(avatarFileId)) {
			if (mDownloadingQueue.contains(avatarFileId)) {
				if (Log.isVerboseEnabled()) {
					Log.v(TAG, "Already in download queue - "
							+ avatarFileId);
				}
				if (cb != null) {
					ConcurrentLinkedQueue<DownloadCallback> waiting = new ConcurrentLinkedQueue<DownloadCallback>();
					// putIfAbsent keeps a single list per file id when requests race, and the
					// callback joins whichever list ended up in the map.
					ConcurrentLinkedQueue<DownloadCallback> prev = mWaitingCallbacks.putIfAbsent(avatarFileId, waiting);
					(prev != null ? prev : waiting).add(cb);
				}
			} else {
				// Marked before the download starts, so later requests for the same id queue up
				// instead of starting another download.
				mDownloadingQueue.add(avatarFileId);
				// Start true download action.
				UserPhotoManager.downloadWithNewThread(avatarFileId, 1,
						new DownloadCallback() {
							@Override
							public void onSucceed(String photoId) {
								mDownloadingQueue.remove(photoId);
								
								// The bitmap is decoded from the file just saved and is cached
								// under the uid of the request that started the download.
								Bitmap avatarFileBmp = getAvatarFromFile(avatarFileId);
								if (avatarFileBmp != null) {
									put(uid, avatarFileBmp);
								} else {
									Log.d(TAG, "Unexpected: failed get avatar from downloaded file.");
								}
								
								if (cb != null) {
									cb.onSucceed(photoId);
								}
								
								// remove takes the list out of the map, so its callbacks run once,
								// after the starting request's own callback.
								ConcurrentLinkedQueue<DownloadCallback> waiting = mWaitingCallbacks.remove(avatarFileId);
								if (waiting != null) {
									for (DownloadCallback w : waiting) {
										w.onSucceed(photoId);
									}
								}
							}
							
							@Override
							public void onFailed(String photoId) {
								// Nothing is cached on failure, so the next getMayDownload for
								// this uid starts a fresh download.
								mDownloadingQueue.remove(photoId);
								
								if (cb!= null) {
									cb.onFailed(photoId);
								}
								
								ConcurrentLinkedQueue<DownloadCallback> waiting = mWaitingCallbacks.remove(avatarFileId);
								if (waiting != null) {
									for (DownloadCallback w : waiting) {
										w.onFailed(photoId);
									}
								}
							}
						});
			}
		}
	}

}
