package com.elvara.android.helper;

import com.elvara.android.Constants;
import com.elvara.common.log.Log;
import com.elvara.common.utils.AndroidUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BigFaceDownload {
	private static final String TAG = "BigFaceDownload";
	
	/**
	 * 下载一个大表情
	 * @param url
	 * @param retries
	 * @param delay
	 * @return
	 */
	public static File download(String faceCode, String url,int retries, long delay) {
		Log.v(TAG, "action:download - " + url);

		File bigFace = null;
		
		// Without storage nothing is fetched and null is returned.
		if (!AndroidUtil.hasStorage(true)) {
			// No storage available for large faces
		} else {
			bigFace = new File(Constants.DIR_BIG_FACE, faceCode);
			
			byte[] result = FroyoHelper.httpGet(url, retries, delay);
			
			if (result != null) {
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(bigFace);
					fos.write(result);
					fos.flush();
					// Releases the downloaded bytes once written, so they can be reclaimed before
					// the method returns.
					result = null;
				} catch (IOException e) {
					Log.e(TAG, "BigFaceDownload httpSimpleGet2 IOException!", e);
					// On a write error the partly written file is removed and null is returned.
					bigFace.delete();
					bigFace = null;
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
						}
					}
				}
			} else {
				bigFace = null;
			}
		}
		
		return bigFace;
	}
}
