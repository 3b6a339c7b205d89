/*
 * Models one pack record, with its price, download state and progress, and moves it between the
 * database and memory. initData seeds the table straight through a SQLiteDatabase from a
 * comma-separated asset, while getPhizList, both updatePhiz methods and insertPhiz go through a
 * ContentResolver at URI_Phiz. getContentValues builds the columns for every write and parseCursor
 * rebuilds an object on every read, so a new column must be added to both.
 */
package com.elvara.android.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.elvara.android.storage.ChatProvider;
import com.elvara.common.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class DynamicPhiz {
	public static final String PHIZPATH = "dynamic_phiz";
	public static final String PHIZPNAME = "phiz_p_name";
	public static final String UPDATE_TIME = "update_time";
	public static final String FACEIMAGE = "face_image";
	public static final String PHIZFACE = "face";
	public static final String PRICE = "price";
	public static final String SIZE = "size";
	public static final String STATUS = "status";
	public static final String DOWNLOADURL = "download_url";
	public static final String DOWNLOADED_SIZE = "downloaded_size";
	public static final String TYPE = "type";
	public static final String ISBUY = "is_buy";
	public static final int PHIZ_TYPE_INTERNAL = 0; //标识是内置包
	public static final int PHIZ_TYPE_DOWNLOAD = 1; //标识是动态下载包
	public static final int PHIZ_STATUS_NOT_DOWNLOAD = 0;
	public static final int PHIZ_STATUS_DOWNLOADING = 1;
	public static final int PHIZ_STATUS_DOWNLOAD_PAUSE = 2;
	public static final int PHIZ_STATUS_DOWNLOADED = 3;
	
	public static final Uri URI_Phiz = Uri.withAppendedPath(ChatProvider.CONTENT_URI, PHIZPATH);
	
	private int updateTime;
	private String faceImage;
	private int price;
	private int size;
	private int status;
	private int downloadedSize;
	private String downloadUrl;
	private boolean isBuy;
	private int type;
	/**
	 * Row _id, set only by parseCursor or setId; the instance updatePhiz matches on it, and it
	 * stays 0 on objects made by a constructor.
	 */
	private long id;
	private int phizPName;
	
	public DynamicPhiz() {
		
	}
	
	public DynamicPhiz(int phizPName, int updateTime, int price, 
			String faceImage, String downloadUrl) {
		this.phizPName = phizPName;
		this.updateTime = updateTime;
		this.price = price;
		this.faceImage = faceImage;
		this.downloadUrl = downloadUrl;
	}
	
	/**
	 * Only IOException is caught, so a non-numeric field throws NumberFormatException out of the
	 * method. updateTime and downloadedSize are not in the file, so they are inserted as 0.
	 */
	public static void initData(SQLiteDatabase db, Context context) {
		InputStreamReader inputReader = null;
		BufferedReader bufReader = null;
		try {
			inputReader = new InputStreamReader(context.getAssets().open("data/phiz.txt"));
			bufReader = new BufferedReader(inputReader);
			String line = "";
			while((line = bufReader.readLine()) != null) {
				if(!line.startsWith("//")) {
					// split drops trailing empty strings, so "7,a.png,0,0,,1,0," yields seven
					// elements and is skipped, while an empty middle slot such as the url in
					// "7,a.png,0,0,,1,0,1" keeps the length at eight.
					String[] datas = line.split(",");
					if(datas != null && datas.length == 8) {
						DynamicPhiz phiz = new DynamicPhiz();
						phiz.phizPName = Integer.parseInt(datas[0]);
						phiz.faceImage = datas[1];
						phiz.price = Integer.parseInt(datas[2]);
						phiz.status = Integer.parseInt(datas[3]);
						phiz.downloadUrl = datas[4];
						// Any text except exactly "0" counts as bought, so "1" and " 0" with a
						// leading space both give true.
						phiz.isBuy = !("0".equals(datas[5]));
						phiz.size = Integer.parseInt(datas[6]);
						phiz.type = Integer.parseInt(datas[7]);
						db.insert(PHIZPATH, null, phiz.getContentValues());
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(bufReader != null) {
					bufReader.close();
				}
				if(inputReader != null) {
					inputReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes every field except id, so updates never change _id. isBuy goes in as a Boolean,
	 * stored as 1 or 0 and read back by parseCursor as an int.
	 */
	private ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(PHIZPNAME, getPhizPName());
		cv.put(FACEIMAGE, getFaceImage());
		cv.put(DOWNLOADURL, getDownloadUrl());
		cv.put(ISBUY, isBuy());
		cv.put(PRICE, getPrice());
		cv.put(SIZE, getSize());
		cv.put(STATUS, getStatus());
		cv.put(TYPE, getType());
		cv.put(DOWNLOADED_SIZE, getDownloadedSize());
		cv.put(UPDATE_TIME, getUpdateTime());
		return cv;
	}
	
	public static List<DynamicPhiz> getPhizList(ContentResolver cr) {
		List<DynamicPhiz> list = new ArrayList<DynamicPhiz>();
		// A null projection returns all columns, which parseCursor needs because it looks up each
		// column by name.
		Cursor cursor = cr.query(URI_Phiz, null, null, null, PHIZPNAME + " ASC");
		DynamicPhiz phiz;
		
		while (cursor.moveToNext()) {
			phiz = parseCursor(cursor);
			if(phiz != null) {
				list.add(phiz);
			}
		}
		cursor.close();
		
		return list;
	}
	
	public int updatePhiz(ContentResolver cr) {
		// Hits a row only when id came from parseCursor or setId; the result is the number of rows
		// changed.
		return cr.update(URI_Phiz, getContentValues(), "_id=" + getId(), null);
	}
	
	/**
	 * Matches by pack number rather than _id and writes only the columns in cv, so the count can
	 * exceed one if the number repeats.
	 */
	public static int updatePhiz(ContentResolver cr, ContentValues cv, int packId) {
		Log.d("xgwtest:packId," + packId);
		return cr.update(URI_Phiz, cv, PHIZPNAME + "=" + packId, null);
	}
	
	public Uri insertPhiz(ContentResolver cr) {
		return cr.insert(URI_Phiz, getContentValues());
	}
	
	/**
	 * Reads the cursor's current row, so the caller must already have moved it onto one; a column
	 * missing from the cursor gives index -1, so all eleven columns named here must be present.
	 */
	public static DynamicPhiz parseCursor(Cursor cursor) {
		DynamicPhiz p = null;
		p = new DynamicPhiz();

		p.id = cursor.getLong(cursor.getColumnIndex("_id"));
		p.downloadUrl = cursor.getString(cursor.getColumnIndex(DOWNLOADURL));
		p.price = cursor.getInt(cursor.getColumnIndex(PRICE));
		p.faceImage = cursor.getString(cursor.getColumnIndex(FACEIMAGE));
		p.phizPName = cursor.getInt(cursor.getColumnIndex(PHIZPNAME));
		p.isBuy = cursor.getInt(cursor.getColumnIndex(ISBUY)) == 0 ? false : true;
		p.status = cursor.getInt(cursor.getColumnIndex(STATUS));
		p.type = cursor.getInt(cursor.getColumnIndex(TYPE));
		p.size = cursor.getInt(cursor.getColumnIndex(SIZE));
		p.downloadedSize = cursor.getInt(cursor.getColumnIndex(DOWNLOADED_SIZE));
		p.updateTime = cursor.getInt(cursor.getColumnIndex(UPDATE_TIME));
		
		return p;
	}

	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getPhizPName() {
		return phizPName;
	}

	public void setPhizPName(int phizName) {
		this.phizPName = phizName;
	}

	public String getFaceImage() {
		return faceImage;
	}

	public void setFaceImage(String faceImage) {
		this.faceImage = faceImage;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public boolean isBuy() {
		return isBuy;
	}

	public void setBuy(boolean isBuy) {
		this.isBuy = isBuy;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getDownloadedSize() {
		return downloadedSize;
	}


	public void setDownloadedSize(int downloadedSize) {
		this.downloadedSize = downloadedSize;
	}
	

	public int getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(int updateTime) {
		this.updateTime = updateTime;
	}

	@Override
	public boolean equals(Object o) {
		// Two packs with different _id, price or status but the same pack number are equal, so
		// List contains or indexOf finds a pack by its number alone.
		if((o instanceof DynamicPhiz)) {
			DynamicPhiz p = (DynamicPhiz)o;
			return phizPName == p.phizPName;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// must agree with equals, which compares only the pack name
		return phizPName;
	}
	
}
