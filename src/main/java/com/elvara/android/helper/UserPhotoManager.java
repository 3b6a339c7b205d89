/*
 * Keeps user photos in per-type local directories, uploads a full-size photo to the file server,
 * and fetches photos either from the photo server or from a direct ad URL. init must run first: it
 * stores the Context that the storage toast and the dynamic-phiz path read, and it picks the full
 * width used in download requests. Upload and both download helpers build a query with the uid and
 * a token from Global and send it with a client from FroyoHelper. Each tries up to RETRY_TIMES
 * times with RETRY_INTERVAL sleeps. Downloads write straight into the target file and delete it
 * when it is empty, short or unreadable. The async variants start one thread per call and report
 * through DownloadCallback.
 */
package com.elvara.android.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.elvara.android.Constants;
import com.elvara.android.Global;
import com.elvara.android.KKPreferenceManager;
import com.elvara.android.R;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.common.utils.AndroidUtil;
import com.elvara.common.utils.FileUtil;
import com.elvara.im.conn.ServerAddress;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class UserPhotoManager {
	
	/**
	 * Photo types: download and getTypePhotoPathfile map each one to a directory, and download
	 * also maps it to a requested pixel width; FULL and ORIGINAL share the same path and width.
	 */
	public static final int TYPE_DEFAULT = 0;
	public static final int TYPE_AVATAR = 1;
	public static final int TYPE_FULL = 2;
	public static final int TYPE_ORIGINAL = 3;
	public static final int TYPE_AD_PIC = 4;
	public static final int TYPE_DYNAMIC_PHIZ = 5;

	public static final int MAX_FAILED_UPLOADS = 3;

	public static final long UPLOAD_TIME_OUT = 10000L;

	private static final String PARAM_MEDIA_EXT = "ext";
	private static final String PARAM_FILE_SIZE = "size";
	private static final String PARAM_FILE_DATA = "data";
	private static final String PARAM_UID = "uid";
	private static final String PARAM_TOKEN = "token";
	private static final String PARAM_FILE_ID = "fid";
	private static final String PARAM_WIDTH = "width";
	private static final String PARAM_HEIGHT = "height";

	private static final String DEFALT_PHOTO_EXT = "jpg";

    private static final String TAG = "UserPhotoManager";
	/**
	 * Attempt count and pause in milliseconds for upload and both download helpers; a request that
	 * throws or returns null on all three attempts spends about 30 seconds asleep before the
	 * method gives up.
	 */
	private static final int RETRY_TIMES = 3;
	private static final int RETRY_INTERVAL = 10000;

	/**
	 * Set only by init and read by the storage toast and by getLocalDynamicPhizFullPathfile, so
	 * before init both see null.
	 */
	private static Context mContext;

	/**
	 * Widths sent as the width parameter, and for download(fileId, type) also as height; only
	 * PHOTO_FULL_WIDTH_PX changes, in init.
	 */
	private static int PHOTO_AVATAR_WIDTH_PX = 108;

	private static int PHOTO_DEFAULT_WIDTH_PX = 240;

	private static int PHOTO_FULL_WIDTH_PX = 480;
	
	/* messages */
    private static final int NO_STORAGE_SPACE = 1111;

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * initializes this class; download threads send NO_STORAGE_SPACE here after a write error, so
     * the toast runs on that thread rather than theirs.
     */
    private static final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case NO_STORAGE_SPACE:

                    // The toast appears only when Common.isAvaiableSpace(5) is false; a write
                    // error with enough space stays silent.
                    if (!Common.isAvaiableSpace(5)) {

                        SU.showOwnToast(mContext, R.string.download_fail_no_space);
                    }
                    break;
            }
        }
    };

	public static void init(Context context) {
		mContext = context;
		// Example: a screen width of 720 gives 640, while 480 or less gives 480, so wider screens
		// request larger full-size photos.
		int userWidth = KKPreferenceManager.getScreenWidth();
		if (userWidth <= 480) {
			UserPhotoManager.PHOTO_FULL_WIDTH_PX = 480;
		} else {
			UserPhotoManager.PHOTO_FULL_WIDTH_PX = 640;
		}
	}

	private static String getLocalMediaAvatarPathfile(String fileId) {
		return Constants.DIR_MEDIA_AVATAR + "/" + fileId;
	}

	private static String getLocalMediaAdPathfile(String fileId) {
		return Constants.DIR_MEDIA_AD_PIC + "/" + fileId;
	}

	private static String getLocalMediaSpaceDefaultPathfile(String fileId) {
		return Constants.DIR_MEDIA_DEFAULT_SPACE + "/" + fileId;
	}

	private static String getLocalMediaSpaceFullPathfile(String fileId) {
		return Constants.DIR_MEDIA_FULL_SPACE + "/" + fileId;
	}
	
	/**
	 * Unlike the other path helpers this uses the app's internal files directory, which needs
	 * mContext from init.
	 */
	private static String getLocalDynamicPhizFullPathfile(String fileId)
	{
		return mContext.getFilesDir() + "/dynamic_phiz/face/" + fileId;
	}

	/** 上传图片：传入本地fid即可上传文件，成功时返回服务器分配的新fid，否则返回null */
	public static synchronized String upload(String originalFileId) {
		// The class-level lock lets only one upload run at a time, so one upload that is retrying
		// holds up every other caller. The source must be the full-space file named by the local
		// fid.
		if (Log.isVerboseEnabled()) {
			Log.v(TAG, "action:upload - " + originalFileId);
		}

		String urlFileUpload = ServerAddress.getFileServer() + "/puf";
		String newFid = null;

		String pathfile = getLocalMediaSpaceFullPathfile(originalFileId);
		File oldFile = new File(pathfile);
		if (!oldFile.exists()) {
			Log.w(TAG, "Unexpected: the file to be upload does not exist - "
					+ pathfile);
			return null;
		}
		if (!AndroidUtil.hasStorage(true)) {
			Log.w(TAG, "FATAL: no writable storage to read/write tobe-uploaded media file");
			return null;
		}

		int filesize = (int) oldFile.length();
		// A zero-length file skips the request entirely and falls through to return newFid, which
		// is still null.
		if (filesize > 0) {
			/* prepare Http message */
			StringBuilder sb = new StringBuilder();
			int uid = Global.getCommonUid();
			// The query carries ext=jpg, the byte size, the uid and a token generated for that
			// uid; the file bytes go in the multipart part named "data".
			sb.append(urlFileUpload + "?");
			sb.append(PARAM_MEDIA_EXT + "=" + DEFALT_PHOTO_EXT + "&");
			sb.append(PARAM_FILE_SIZE + "=" + filesize + "&");
			sb.append(PARAM_UID + "=" + uid + "&");
			sb.append(PARAM_TOKEN + "=" + Global.generateFileSystemToken(uid));
			String url = sb.toString();
			sb.setLength(0);
			Log.v(TAG, "Upload file to - " + url);
			HttpPost upload = new HttpPost(url);
			upload.addHeader("Connection", "Close");

			MultipartEntity ume = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			ume.addPart(PARAM_FILE_DATA, new FileBody(oldFile));
			upload.setEntity(ume);

			DefaultHttpClient httpClient = FroyoHelper.getHttpClient();
			for (int i = 0; i < RETRY_TIMES; i++) {
				HttpResponse response;
				try {
					// Turning off Expect: 100-continue makes the client send the multipart body at
					// once instead of waiting for an interim response.
					HttpProtocolParams.setUseExpectContinue(httpClient.getParams(), false);
					response = httpClient.execute(upload);
				} catch (Exception e) {
					Log.v(TAG, "Upload media error", e);
					try {
						Thread.sleep(RETRY_INTERVAL);
					} catch (InterruptedException e1) {}
					continue;
				}
				if (response != null) {
					int code = response.getStatusLine().getStatusCode();
					if (HttpStatus.SC_OK == code) {
						Log.v(TAG, "Succeed to upload media - " + pathfile);
						try {
							// The whole response body, untrimmed, is taken as the new fid and
							// becomes the new file name.
							String resString = EntityUtils.toString(response.getEntity());
							newFid = resString;

							Log.v(TAG, "Got new fid from server - " + newFid);

							String newPathfile = getLocalMediaSpaceFullPathfile(newFid);
							File newFile = new File(newPathfile);
							// isDirectChild compares canonical paths, so a fid containing a
							// separator or ".." that would land outside DIR_MEDIA_FULL_SPACE is
							// refused and the loop ends with null.
							if (!isDirectChild(new File(Constants.DIR_MEDIA_FULL_SPACE), newFile)) {
								Log.w(TAG, "Unexpected: invalid fid from server - " + newFid);
								break;
							}
							// The local file is moved, not copied, so after success the old fid
							// has no full-space file; MediaFileManager then renames the other
							// sized copies to match.
							if (oldFile.renameTo(newFile)) {
								/* rename possible local file to newFid */
								MediaFileManager.renamePossibleSizeLocalFilesWithUploading(originalFileId, newFid);
								return newFid;
							} else {
								Log.w(TAG, "Unexpected: rename old file to new file error");
							}
							// A failed rename also ends the loop, and upload returns null even
							// though the server answered 200.
							break;
						} catch (Exception e) {
							Log.w(TAG, "Fetch response content error", e);
						} finally {
							try {
								if (response != null && response.getEntity() != null) {
									ume.consumeContent();
									response.getEntity().consumeContent();
								}
							} catch (IOException e) {
								Log.e(TAG, "consumeContent error", e);
							}
						}
					} else if (HttpStatus.SC_INTERNAL_SERVER_ERROR == code) {
						// A 500 is treated as a server timeout: the body is drained and the next
						// attempt starts at once, with no sleep.
						Log.w(TAG, "Server timeout and retry - " + code);
						try {
							if (response.getEntity() != null) {
								response.getEntity().consumeContent();
							}
						} catch (IOException e) {
							Log.e(TAG, "consumeContent error", e);
						}
					} else {
						// Any other status stops retrying.
						Log.w(TAG, "Got abnormal status for uploading media - " + code);
						break;
					}
				} else {
					Log.v(TAG, "Upload media error - got NULL response");
					try {
						Thread.sleep(RETRY_INTERVAL);
					} catch (InterruptedException e) {}
				}
			}

			// Reached when attempts run out or a break fires; abort releases the request before
			// null is returned.
			upload.abort();
			return null;
		} else {
			Log.w(TAG, "Unexpected: the file to be uploaded has 0 size - "
					+ pathfile);
		}

		// Only the zero-size branch gets here, so this always returns null.
		return newFid;
	}

	/**
	 * Compares the canonical parent of file with the canonical dir. A fid of "abc" has the
	 * directory itself as parent and gives true, while "../abc" or "x/abc" resolves elsewhere and
	 * gives false. Canonicalizing can throw IOException, which upload's catch handles.
	 */
	private static boolean isDirectChild(File dir, File file) throws IOException {
		File parent = file.getCanonicalFile().getParentFile();
		return parent != null && parent.equals(dir.getCanonicalFile());
	}

	public static String getAvatarPathfile(String fileId) {
		return getLocalMediaAvatarPathfile(fileId);
	}

	public static String getSpaceBigPhotoPathfile(String fileId) {
		return getLocalMediaSpaceFullPathfile(fileId);
	}

	public static String getSpaceMiddlePhotoPathfile(String fileId) {
		return getLocalMediaSpaceDefaultPathfile(fileId);
	}

	/**
	 * Resolves where a photo of the given type is read from. For DEFAULT and FULL/ORIGINAL the
	 * flag picks the space directories or MediaFileManager's paths; AVATAR and AD_PIC ignore it;
	 * DYNAMIC_PHIZ and unknown types fall to the last branch. download(fileId, type) always writes
	 * to the space directories, so with isFriendSpace false these paths differ from where it
	 * saves.
	 */
	public static String getTypePhotoPathfile(String fileId, int type, boolean isFriendSpace) {
		String pathfile = null;
		if (type == TYPE_DEFAULT) {
			if (isFriendSpace) {
				pathfile = getLocalMediaSpaceDefaultPathfile(fileId);
			} else {
				pathfile = MediaFileManager.getLocalMediaPathfile(fileId);
			}
		} else if (type == TYPE_AVATAR) {
			pathfile = getLocalMediaAvatarPathfile(fileId);
		} else if ((type == TYPE_FULL) || (type == TYPE_ORIGINAL)) {
			if (isFriendSpace) {
				pathfile = getLocalMediaSpaceFullPathfile(fileId);
			} else {
				pathfile = MediaFileManager.getLocalMediaFullPathfile(fileId);
			}
		} else if (type == TYPE_AD_PIC) {
			pathfile = getLocalMediaAdPathfile(fileId);
		} else {
			Log.w(TAG, "Unexpected: unknown photo type - " + type);
			pathfile = MediaFileManager.getLocalMediaPathfile(fileId);
		}
		return pathfile;
	}

	public static boolean isTypePhotoExist(String fileId, int type, boolean isFriendSpace) {

		String pathfile = getTypePhotoPathfile(fileId, type, isFriendSpace);

		File file = new File(pathfile);
		// A zero-length file counts as missing, which matches the download helpers, since they
		// delete empty results.
		if (file.exists() && file.length() > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Each call starts a new thread; the callback then runs on that background thread, not the UI
	 * thread, and a null callback just drops the result.
	 */
	public static void downloadWithNewThread(final String fileId, final int type,
			final DownloadCallback callback) {
		 new Thread() {
	            @Override
	            public void run() {
	                boolean result = download(fileId, type);
	                if (callback != null) {
	                    if (result) {
	                        callback.onSucceed(fileId);
	                    } else {
	                        callback.onFailed(fileId);
	                    }
	                }
	            }
	      }.start();
	}
	
	/* download ADImage ：key 相当于 fileId url相当于fileKey */
	public static void downloadAdPic(final String url, final String key, final DownloadCallback callback) {

		new Thread() {
	            @Override
	            public void run() {
	            	boolean result = downloadScreenWidthNotSameHeight(url, key);
	            	if(callback != null){
	            		if(result){
	                		callback.onSucceed(key);
	                	} else {
	                		callback.onFailed(key);
	                	}
	            	}
	            }
	      }.start();
	}
	
	/**
	 * A non-empty url is fetched as is; otherwise the picture comes from the photo server by
	 * fileId with only a width parameter, so no square size is asked for. Both write into the ad
	 * directory and use PHOTO_FULL_WIDTH_PX.
	 */
	public static boolean downloadScreenWidthNotSameHeight(String url, String fileId){//ADpic
		String pathfile = getLocalMediaAdPathfile(fileId);
		int width = PHOTO_FULL_WIDTH_PX;
		if(url != null && !"".equals(url)){
			boolean result = downloadAdPic(url, pathfile, width,false);
			return result;
		}
		boolean result = download(fileId, pathfile, width,false);
		return result;
	}

	public static boolean download(String fileId, int type) {

		String pathfile = null;
		int width = 0;

		// Example: TYPE_AVATAR gives the avatar directory and width 108, sent as
		// width=108&height=108. DYNAMIC_PHIZ leaves width at 0, so no size parameters are sent;
		// unknown types behave like DEFAULT at 240.
		if (type == TYPE_DEFAULT) {
			pathfile = getLocalMediaSpaceDefaultPathfile(fileId);
			width = PHOTO_DEFAULT_WIDTH_PX;
		} else if (type == TYPE_AVATAR) {
			pathfile = getLocalMediaAvatarPathfile(fileId);
			width = PHOTO_AVATAR_WIDTH_PX;
		} else if ((type == TYPE_FULL) || (type == TYPE_ORIGINAL)) {
			pathfile = getLocalMediaSpaceFullPathfile(fileId);
			width = PHOTO_FULL_WIDTH_PX;
		} else if(type == TYPE_DYNAMIC_PHIZ) {
			pathfile = getLocalDynamicPhizFullPathfile(fileId);
		} else {
			pathfile = getLocalMediaSpaceDefaultPathfile(fileId);
			width = PHOTO_DEFAULT_WIDTH_PX;
		}
		return download(fileId, pathfile, width,true);
	}
	
	private static boolean download(String fileId,
			String localPathfile, int width,boolean isAcquiesceSameHeight) {
		
	    // The server is chosen before the fileId checks, and an empty answer falls back to a fixed
	    // base URL; each failed execute below is counted against this server through
	    // increaseMemoryFailed.
	    String photoUrl = ServerAddress.getMemoryBestServer(ServerAddress.REMOTE_PHOTO_SERVER);
	    Log.d(TAG,"download photoUrl:"+photoUrl);
        if(SU.isEmpty(photoUrl)){
            photoUrl = "http://photo.example";
        }
	    
        String urlFileDownload = photoUrl + "/pdf";
        
		if (TextUtils.isEmpty(fileId)) {
			Log.d(TAG, "Try to downlod empty fileId photo");
			return false;
		} else if (Global.isLocalMediaFileId(fileId)) {
			Log.v(TAG, "Invalid fileId to download - " + fileId);
			return false;
		}

		File localMediaFile = new File(localPathfile);

		// Creates the target directory on first use so that copyFile can create the file.
		if (localMediaFile != null && !localMediaFile.getParentFile().exists()) {
			localMediaFile.getParentFile().mkdirs();
		}

		// When adjustReadonly returns true, the method logs a storage message and returns false
		// without sending any request.
		if (!MediaFileManager.adjustReadonly(localMediaFile, fileId)) {
			/* prepare Http message */
			int uid = Global.getCommonUid();
			StringBuilder sb = new StringBuilder();
			sb.append(urlFileDownload + "?");
			sb.append(PARAM_FILE_ID + "=" + fileId + "&");
			sb.append(PARAM_MEDIA_EXT + "=" + DEFALT_PHOTO_EXT + "&");
			// When isAcquiesceSameHeight is set, the same value also goes in height, which asks
			// for a width-by-width image.
			if (width > 0) {//宽度大于零
			    //width模式
				sb.append(PARAM_WIDTH + "=" + width + "&");
				//进行高度设置
				if(isAcquiesceSameHeight){
				    sb.append(PARAM_HEIGHT + "=" + width + "&");
				}
			}
			sb.append(PARAM_UID + "=" + uid + "&");
			sb.append(PARAM_TOKEN + "=" + Global.generateFileSystemToken(uid));
			String url = sb.toString();
			Log.d(TAG,"download Url:"+url);
			sb.setLength(0);
			if (Log.isVerboseEnabled()) {
				Log.v(TAG, "Download file from - " + url);
			}

			HttpGet download = new HttpGet(url);
			download.addHeader("Connection", "Close");
			DefaultHttpClient httpClient = FroyoHelper.getHttpClient();
			for (int i = 0; i < RETRY_TIMES; i++) {
				HttpResponse response;
				try {
					response = httpClient.execute(download);
				} catch (Exception e) {
				    ServerAddress.increaseMemoryFailed(photoUrl);
					if (Log.isDebugEnabled()) {
						Log.d(TAG, "Download media error", e);
					}
					try {
						Thread.sleep(RETRY_INTERVAL);
					} catch (InterruptedException e1) {}
					continue;
				}
				if (response != null) {
					int code = response.getStatusLine().getStatusCode();

					// A missing Content-Length leaves contentLen at 0, which turns off the length
					// check below.
					Header headerContentLen = response.getFirstHeader("Content-Length");
					String strContentLen = (headerContentLen != null ? headerContentLen
							.getValue() : null);
					int contentLen = (strContentLen != null ? Integer
							.parseInt(strContentLen) : 0);

					try {
						if (HttpStatus.SC_OK == code) {
							Log.v(TAG, "Got media - download ok - " + fileId);
							// The body is copied straight into the target file, so a partial file
							// exists until the checks below accept it or delete it.
							FileUtil.copyFile(response.getEntity().getContent(),
									localMediaFile);
							if (localMediaFile.length() == 0) {
								/* avoid flush down this 0 size file */
								Log.w(TAG,
										"Unexpected: got a 0 size file - fileId:"
												+ fileId);
								localMediaFile.delete();
								// These continue statements retry at once, without sleeping, and
								// the finally block still drains the entity first. Example:
								// Content-Length 5000 with 3000 bytes on disk deletes the file and
								// tries again.
								continue;
							} else if (contentLen > 0
									&& localMediaFile.length() != contentLen) {
								/* client connection broken */
								Log.w(TAG,
										"Unexpected: downloaded file length is bad: Content-Length:"
												+ contentLen
												+ ", downloaded filesize:"
												+ localMediaFile.length());
								localMediaFile.delete();
								continue;
							}
							// The connection manager is shut down only when FroyoHelper sets this
							// flag.
							if (FroyoHelper.shouldShutdownConnection) {
								if (httpClient != null) {
									httpClient.getConnectionManager().shutdown();
								}
							}
							return true;
						} else {
							Log.w(TAG,
									"Got abnormal status for downloading media - "
											+ code + ", " + fileId);
							break;
						}
					} catch (IOException e) {
						// A read or write failure posts NO_STORAGE_SPACE, removes the partial
						// file, and lets the loop try again without sleeping.
						Log.d(TAG, "Process downloaded media io error", e);
						mHandler.sendEmptyMessage(NO_STORAGE_SPACE);
						if ((localMediaFile != null) && localMediaFile.exists()) {
							localMediaFile.delete();
						}
					}finally {
                        try {
                            if (response != null && response.getEntity() != null) {
                                response.getEntity().consumeContent();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "consumeContent error", e);
                        }
                    }
				} else {
					Log.d(TAG, "Download media error - got NULL response");
					try {
						Thread.sleep(RETRY_INTERVAL);
					} catch (InterruptedException e) {}
				}
			}

			// Reached when attempts run out or a non-200 status breaks the loop.
			download.abort();
			return false;
		} else {
			Log.d(TAG, "FATAL: No writable storage to save media file");
			return false;
		}

	}

	/**
	 * Implemented by callers of the async helpers and called on the worker thread, with the fileId
	 * or, for ad pictures, the key.
	 */
	public interface DownloadCallback {
		public void onSucceed(String fileId);

		public void onFailed(String fileId);
	}

	/**
	 * Holds one request's id, type, friend-space flag and callback; the constructor is
	 * package-private, so only this package can build one.
	 */
	public static class Download {

		String fileId;
		int type;
		boolean isFriendSpace;
		DownloadCallback callback;

		Download(String fileId, int type, boolean isFriendSpace,
				DownloadCallback callback) {
			this.fileId = fileId;
			this.type = type;
			this.isFriendSpace = isFriendSpace;
			this.callback = callback;
		}
	}
	
	/**
	 * Runs the same retry and check loop as download, but against a full URL from the caller:
	 * there is no server choice and no increaseMemoryFailed. The trimmed URL is also the key given
	 * to adjustReadonly.
	 */
	private static boolean downloadAdPic(String urlFileDownload, String localPathfile,
	        int width,boolean isAcquiesceSameHeight) {
	    if (SU.isEmpty(urlFileDownload)) {
	        return false;
	    }
	    
		urlFileDownload = urlFileDownload.trim();

		File localMediaFile = new File(localPathfile);

		if (!MediaFileManager.adjustReadonly(localMediaFile, urlFileDownload)) {
			/* prepare Http message */
			int uid = Global.getCommonUid();
			// Name/value pairs for the uid and the token, which WebHelper.attachParamsToUrl
			// appends to the URL.
			String[] str1 = new String[2];
			str1[0] = PARAM_UID;
			str1[1] = uid+"";
			String[] str2 = new String[2];
			str2[0] = "";
			str2[1] = Global.generateFileSystemToken(uid);
			String url = WebHelper.attachParamsToUrl(false, urlFileDownload, str1, str2);
			if (Log.isVerboseEnabled()) {
				Log.v(TAG, "Download file from - " + url);
			}

			HttpGet download = new HttpGet(url);
			download.addHeader("Connection", "Close");
			DefaultHttpClient httpClient = FroyoHelper.getHttpClient();
			for (int i = 0; i < RETRY_TIMES; i++) {
				HttpResponse response;
				try {
					response = httpClient.execute(download);
				} catch (Exception e) {
					if (Log.isDebugEnabled()) {
						Log.d(TAG, "Download media error", e);
					}
					try {
						Thread.sleep(RETRY_INTERVAL);
					} catch (InterruptedException e1) {}
					continue;
				}
				if (response != null) {
					int code = response.getStatusLine().getStatusCode();

					Header headerContentLen = response.getFirstHeader("Content-Length");
					String strContentLen = (headerContentLen != null ? headerContentLen
							.getValue() : null);
					int contentLen = (strContentLen != null ? Integer
							.parseInt(strContentLen) : 0);

					try {
						if (HttpStatus.SC_OK == code) {
							FileUtil.copyFile(response.getEntity().getContent(),
									localMediaFile);
							if (localMediaFile.length() == 0) {
								/* avoid flush down this 0 size file */
								localMediaFile.delete();
								continue;
							} else if (contentLen > 0
									&& localMediaFile.length() != contentLen) {
								/* client connection broken */
								Log.w(TAG,
										"Unexpected: downloaded file length is bad: Content-Length:"
												+ contentLen
												+ ", downloaded filesize:"
												+ localMediaFile.length());
								localMediaFile.delete();
								continue;
							}
							// Unlike download, a success here always shuts down the client's
							// connection manager, whatever FroyoHelper.shouldShutdownConnection
							// says.
							if(httpClient != null){
								httpClient.getConnectionManager().shutdown();
							}
							return true;
						} else {
							Log.w(TAG,
									"Got abnormal status for downloading media - "
											+ code);
							break;
						}
					} catch (IOException e) {
						Log.d(TAG, "Process downloaded AdPic media io error", e);
						mHandler.sendEmptyMessage(NO_STORAGE_SPACE);
						if ((localMediaFile != null) && localMediaFile.exists()) {
							localMediaFile.delete();
						}
					}finally {
                        try {
                            if (response != null && response.getEntity() != null) {
                                response.getEntity().consumeContent();
                            }
                        } catch (IOException e) {
                            Log.e(TAG, "consumeContent error", e);
                        }
                    }
				} else {
					Log.d(TAG, "Download media error - got NULL response");
					try {
						Thread.sleep(RETRY_INTERVAL);
					} catch (InterruptedException e) {}
				}
			}

			download.abort();
			return false;
		} else {
			Log.w(TAG, "FATAL: No writable storage to save media file");
			return false;
		}

	}
	
	/**
     * 通过getRealUrl这个函数你可以得到这个URL最终的地址  功能是获取最终 的地址
     */
    public static String getRealUrl(String urlStr) {
        // HttpURLConnection follows redirects by default, so after getResponseCode, getURL gives
        // the address that finally answered, and the code is only logged. Any exception, such as a
        // malformed URL or a network error, leaves the result as the empty string.
        URL url;
        String realUrl = "";
        try {
            url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // normally, 3xx is redirect
            int code = conn.getResponseCode();
            realUrl = conn.getURL().toString();
            if (code == 302) {
                Log.d(TAG, "HttpURLConnection code:302,url:"+realUrl);
            }else{
                Log.d(TAG, "HttpURLConnection exception code:"+code+",url:"+realUrl);
               }
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return realUrl;
    }
}
