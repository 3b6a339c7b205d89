/*
 * Loads large face images by three-digit code from files in a fixed directory and keeps up to five
 * of them in a soft-reference map, evicting codes in the order they were loaded. initialFaceData
 * must run first, because it creates the queue, list and map and reads the expected face keys from
 * resources. getLargeBitmapForCode checks the map. On a miss or a cleared reference it calls
 * processBitmapWithCache, where largeCacheManage records the code and names any code to evict
 * before the file is decoded and stored. Separate helpers turn a bitmap into PNG bytes and back.
 */
package com.elvara.android.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elvara.android.Constants;
import com.elvara.android.R;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BigFaceParserCache {
	private static final String TAG = "BigFaceParserCache";
	private static final int LARGE_CACHE_MAX = 5;
	/**
	 * Codes in load order. Its size, capped at LARGE_CACHE_MAX, decides when the oldest code's
	 * bitmap leaves the map.
	 */
	private static ConcurrentLinkedQueue<String> mLargeQueue;
	private static final String POMPILE_STRING="^[0-9]{3}$";

	/**
	 * Keyed by face code. Values are soft references, so the collector may clear an entry's
	 * bitmap, and the entry then has to be reloaded.
	 */
	public static ConcurrentHashMap<String,SoftReference<Bitmap>> mLargeCachedFaceMap;

	public static CopyOnWriteArrayList<String> mFaceList;

	/**
	 * Expected face keys read from resources. Its length is the count that isShowDownloand
	 * compares against.
	 */
	public static String[] mapKey;
	/*
	 * 初始化表情包数据
	 */
	public static void initialFaceData(Context context){
		Log.d(TAG,"initialFaceData");
		mLargeQueue = new ConcurrentLinkedQueue<String>();
		mFaceList = new CopyOnWriteArrayList<String>();
		mLargeCachedFaceMap = new ConcurrentHashMap<String,SoftReference<Bitmap>>();
		mapKey=context.getResources().getStringArray(R.array.array_exaggerate_face_map_key);
	}

	/**判断是有效的名称
	 * @param drawableInputCode string
	 * @return boolean
	 */
	private static boolean checkNameMatcher(String drawableInputCode){
		if(SU.isEmpty(drawableInputCode)){
			Log.v(TAG, "checkNameMatcher : input the parame is null");
			return false;
		}
		boolean flag=false;
		// Only an exact three-digit string matches: "007" passes, while "07", "1234" or "12a"
		// fail.
		Pattern pattern=Pattern.compile(POMPILE_STRING);
		Matcher matcher=pattern.matcher(drawableInputCode);
		flag=matcher.matches();
		return flag;
	}

	/** 通过表情编码，获取表情
	 * @param faceCode faceCode
	 * @return Bitmap
	 */
	private static Bitmap getBitmapByFaceCode(String faceCode) {
		Bitmap tempDrawable=null;
		File drawableFile=null;
		// The code is used directly as the file name inside the face directory, and the same name
		// becomes the map key.
		drawableFile = new File(Constants.DIR_BIG_FACE, faceCode);
		if (drawableFile.exists()) {
			tempDrawable= Common.getBitmapByFilePath(drawableFile.getAbsolutePath(), null);
			if(tempDrawable!=null){
				// Only successful decodes are cached. A missing file or a null decode returns null
				// and leaves the map unchanged.
				mLargeCachedFaceMap.put(drawableFile.getName(), new SoftReference<Bitmap>(tempDrawable));
			}
		}else if(Log.isVerboseEnabled())
			Log.v(TAG,"the faceCode not in sdcard");
		return tempDrawable;
	}
	/**
	 * 清空缓存
	 */
	public static void clearLargeCache(){
		if(mLargeCachedFaceMap!=null)
			mLargeCachedFaceMap.clear();
		if(mLargeQueue!=null)
			mLargeQueue.clear();
	}

	/**
	 * 判断表情包数据是否完整
	 * @return
	 */
	public static boolean isShowDownloand(){
		// Requires initialFaceData first, since mFaceList and mapKey are only set there. Returns
		// true while the list holds fewer entries than keys were read, for example 3 of 10.
		return mFaceList.size()<mapKey.length;
	}
	/** 获取bigface
	 * @param inputCode String
	 * @return Bitmap
	 */
	public static Bitmap getLargeBitmapForCode(String inputCode) {
		Bitmap tempDrawable=null;
		if(!SU.isEmpty(inputCode) && checkNameMatcher(inputCode)){
			if(mLargeCachedFaceMap!=null){
				SoftReference<Bitmap> tempReference = mLargeCachedFaceMap.get(inputCode);
				if (tempReference == null) {
					tempDrawable=processBitmapWithCache(inputCode);
				} else {
					// An entry whose bitmap the collector has cleared is dropped and then reloaded
					// exactly as a miss would be.
					tempDrawable = tempReference.get();
					if (tempDrawable == null) {
						mLargeCachedFaceMap.remove(inputCode);
						tempDrawable=processBitmapWithCache(inputCode);
					}
				}
			}else {
				Log.v(TAG,"the mLargeCachedFaceMap is null !!!");
				mLargeCachedFaceMap=new ConcurrentHashMap<String, SoftReference<Bitmap>>();
			}
		}else Log.v(TAG, "getLargeDrawableForCode input the parame is error ： "+inputCode);
		return tempDrawable;
	}
	/** 按缓存队列加载表情，必要时移除最早的缓存
	 */
	private static Bitmap processBitmapWithCache(String inputcode) {
		Bitmap bitmap=null;
		// The queue is updated before the file is loaded, so a code takes a queue slot even if its
		// file turns out to be missing.
		String removeCode=largeCacheManage(inputcode);
		if(!SU.isEmpty(removeCode)){
			if(Log.isVerboseEnabled())
				Log.v(TAG, "getLargeDrawableForCode : remove map cache : "+removeCode);
			mLargeCachedFaceMap.remove(removeCode);
		}
		bitmap=getBitmapByFaceCode(inputcode);
		return bitmap;
	}
	/** 维护缓存队列，返回需要被移除的code
	 */
	private static String largeCacheManage(String inputcode) {
		String removeCode=null;
		if(mLargeQueue!=null){
			Log.v(TAG,"largeCacheManage : size - "+mLargeQueue.size());
			// With five codes queued, a sixth request polls the oldest code, appends the new one
			// and returns the old one for removal from the map. A cache hit never reorders the
			// queue, so eviction follows load order, not use.
			if(mLargeQueue.size()<LARGE_CACHE_MAX){
				if(Log.isVerboseEnabled())
					Log.v(TAG,"largeCacheManage : input mLargeQueue :"+inputcode);
				mLargeQueue.add(inputcode);
			}else{
				removeCode=getTobeRemovedCode(inputcode);
			}
		}else Log.d(TAG,"mLargeQueue is null !!!");
		return removeCode;
	}
	/**获取队列中可以被移除的code
	 * @return String
	 */
	private static String getTobeRemovedCode(String code){
		// poll returns null only for an empty queue. In that case nothing is added and no code is
		// evicted.
		String poolCode=mLargeQueue.poll();
		if(poolCode!=null){
			mLargeQueue.add(code);
		}else poolCode=null;
		return poolCode;
	}
	/** 将Bitmap转换成byte[]
	 * @param tempDrawable  Bitmap
	 * @return byte[]
	 */
	public static byte[] getBytsFromBitmap(Bitmap tempDrawable) {
		byte[] bytArray = null;
		if(tempDrawable==null){
			Log.d(TAG,"getBytArrayForDrawable : parame is null");
			return bytArray;
		}
		ByteArrayOutputStream outputStream = null;
		try {
			outputStream = new ByteArrayOutputStream();
			// Bitmap.compress ignores the quality value for PNG, which is lossless.
			tempDrawable.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			bytArray = outputStream.toByteArray();
		} catch (Exception e) {
			Log.e(TAG, "getBytsForDrawable OutputStream error : " + e.getMessage());
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "getBytArrayForDrawable Close OutputStream error : " + e.getMessage());
			}
			if(tempDrawable!=null){
				// A non-null input bitmap is recycled here even when compressing failed, so
				// callers must not draw or reuse it after this call.
				tempDrawable.recycle();
			}
		}
		return bytArray;
	}
	public static Bitmap getBitmapFromBytes(byte[] bytArray) {
		// Null or empty input returns null without calling the decoder. decodeByteArray also
		// returns null for bytes it cannot decode.
		if(bytArray==null||bytArray.length==0) return null;
		return BitmapFactory.decodeByteArray(bytArray, 0, bytArray.length);
	}
}
