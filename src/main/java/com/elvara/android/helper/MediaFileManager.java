/*
 * Moves chat media files between local storage and the file server over HTTP. An upload checks the
 * local file for a message's file id and posts it as multipart data, with the uid and token in the
 * query string. On success it renames the local file to the id the server returns, then reports
 * through MediaUploadCallback. A download sends a GET for a file id, writes the body into the
 * media directory and checks its length against Content-Length. Both make up to three attempts,
 * pausing ten seconds after a network failure, and run each server- or message-supplied id through
 * isInsideDir before using its path.
 */
package com.elvara.android.helper;

import com.elvara.android.Constants;
import com.elvara.android.Global;
import com.elvara.android.data.MediaMessage;
import com.elvara.android.utils.Common;
import com.elvara.common.log.Log;
import com.elvara.common.utils.AndroidUtil;
import com.elvara.common.utils.FileUtil;
import com.elvara.im.conn.ServerAddress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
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

public class MediaFileManager
{
    private static final String TAG = "MediaFileManager";

    /**
     * Pause in milliseconds after an exception or null response. The sleep runs on the caller's
     * thread, so three failed attempts block it for about 30 seconds, since the sleep also follows
     * the last attempt.
     */
    private static final int RETRY_INTERVAL = 10 * 1000;
    
    /**
     * Number of HTTP attempts that both uploadMedia and downloadMedia make before giving up.
     */
    private static final int RETRY_TIMES = 3;
    
    public static final long UPLOAD_TIME_OUT = 10 * 1000;

    /**
     * Publishes the same limit of 3 attempts to callers.
     */
    public static final int MAX_FAILED_UPLOADS = RETRY_TIMES;

    /**
     * Query-string parameter names sent to the file server; "data" is instead the multipart part
     * name that carries the uploaded file body.
     */
    private static final String PARAM_FILE_ID = "fid";
    private static final String PARAM_MEDIA_EXT = "ext";
    private static final String PARAM_FILE_SIZE = "size";

    private static final String PARAM_UID = "uid";
    private static final String PARAM_TOKEN = "token";
    private static final String PARAM_FILE_DATA = "data";

    /**
     * Codes that getBytesFromFile writes into reason[0] to tell a missing file apart from a read
     * failure.
     */
    public static String FILE_NO_EXIST = "-1";
    public static String FILE_IO_ERROR = "-2";
    
    /**
     * Joins DIR_MEDIA and the id without checking it, so ids that come from outside are passed
     * through isInsideDir before the path is used.
     */
    public static String getLocalMediaPathfile(String fileId)
    {
        return Constants.DIR_MEDIA + "/" + fileId;
    }

    public static String getLocalMediaFullPathfile(String fileId)
    {
        return Constants.DIR_MEDIA_FULL + "/" + fileId;
    }

    /**
     * True only when pathfile's canonical form lies strictly below dir. Canonical resolution
     * removes "..", so an id like "../x" lands outside and fails. An IOException while resolving
     * also counts as outside.
     */
    private static boolean isInsideDir(String dir, String pathfile)
    {
        try
        {
            String base = new File(dir + "/").getCanonicalPath();
            // The canonical form drops the slash added above, so it is put back. Without it, base
            // "media" would also match a sibling such as "media2/x"; the length test then rejects
            // dir itself.
            if (!base.endsWith(File.separator))
            {
                base = base + File.separator;
            }
            String target = new File(pathfile).getCanonicalPath();
            return target.startsWith(base) && target.length() > base.length();
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Each return path of uploadMedia calls exactly one of these methods.
     */
    public static interface MediaUploadCallback
    {
        /**
         * fileId is the server's new id after a real upload, or the unchanged id when the upload
         * is skipped; isSmallPhoto says whether the photo endpoint and photo paths were used.
         */
        void onSucceed(String fileId, String msgCode, boolean isSmallPhoto);

        void onFailed(String msgCode);

        /**
         * Called only when the message has no file media object to upload.
         */
        void onInvalid();
    }
    
    /**
     * Runs synchronously and blocks the calling thread for network I/O and up to three 10-second
     * sleeps before the callback fires.
     */
    public static void uploadMedia(MediaMessage mediaMessage, MediaUploadCallback callback)
    {
        Log.v(TAG, "action:uploadMedia - " + mediaMessage.toJSON().toString());

        // "/uf" takes general media; "/puf" takes images sent to a system user.
        final String urlFileUpload = ServerAddress.getFileServer() + "/uf";
        final String photoUrlUpload = ServerAddress.getFileServer() + "/puf";

        MediaMessage.MediaObject fileObject = mediaMessage.getFileMediaObject();
        if (fileObject == null)
        {
            // Should not happen
            Log.d(TAG, "Unexpected: error call, no file to upload");
            callback.onInvalid();
            return;
        }

        boolean uploadSmallPhoto = false;
        // An image addressed to a system user takes the photo route: it is read from the space big
        // photo path, posted to /puf, and renamed to a type-2 photo path afterwards.
        if (Global.isSystemUser(mediaMessage.messageCommand.mToUid) && (fileObject.type == MediaMessage.MediaType.img))

        {
            uploadSmallPhoto = true;
        }

        // check not yet uploaded
        String originalFileId = fileObject.fileId;
        String msgCode = mediaMessage.messageCommand.id;
        
        // Skips the upload when mediaStatus is above 1 or the id is shorter than 10 characters,
        // and reports the existing id as success; for example, mediaStatus 2 goes straight to
        // onSucceed with the original id.
        if (mediaMessage.mediaStatus > 1
            || originalFileId.length() < 10)
        {
            callback.onSucceed(originalFileId, msgCode, uploadSmallPhoto);
            return;
        }

        // check whether file does exist
        String pathfile = null;
        if (uploadSmallPhoto)
        {
            pathfile = UserPhotoManager.getSpaceBigPhotoPathfile(originalFileId);
        }
        else
        {
            pathfile = getLocalMediaPathfile(originalFileId);
        }

        // Each check from here to the size comparison ends in onFailed: the file is missing, there
        // is no writable storage, the file is empty, or its length differs from the size in the
        // message.
        File oldFile = new File(pathfile);
        if (!oldFile.exists())
        {
            Log.w(TAG, "Unexpected: the file to be upload does not exist - " + pathfile);
            callback.onFailed(msgCode);
            return;
        }

        // check storage and whether file has size
        if (!AndroidUtil.hasStorage(true))
        {
            Log.w(TAG, "FATAL: no writable storage to read/write tobe-uploaded media file");
            callback.onFailed(msgCode);
            return;
        }
        int actualSize = (int) oldFile.length();
        if (actualSize <= 0)
        {
            Log.w(TAG, "Unexpected: the file to be uploaded has 0 size - " + pathfile);
            callback.onFailed(msgCode);
            return;
        }

        // check whether the file size equals to datasource
        if (actualSize != fileObject.size)
        {
            Log.w(TAG,
                "Unexpected: the actual file size does not equal size param -- size/len - "
                    + fileObject.size + "/" + actualSize);
            callback.onFailed(msgCode);
            return;
        }

        // do upload files using HTTP POST method
        StringBuilder sb = new StringBuilder();
        // The token derived from the uid is appended last, so logUrl, taken just before it, is the
        // logged form and never holds the token.
        final int myUid = Global.getCommonUid();

        if (uploadSmallPhoto)
        {
            sb.append(photoUrlUpload + "?");
        }
        else
        {
            sb.append(urlFileUpload + "?");
        }

        // For types other than img, loc or voice the extension is null, and string concatenation
        // then sends the text "null".
        final String mediaExt = getDefaultMediaFileExtension(fileObject.type);
        sb.append(PARAM_MEDIA_EXT + "=" + mediaExt + "&");
        sb.append(PARAM_FILE_SIZE + "=" + String.valueOf(fileObject.size) + "&");
        sb.append(PARAM_UID + "=" + myUid + "&");
        // url without the token, for logging
        String logUrl = sb.toString();
        sb.append(PARAM_TOKEN + "=" + Global.generateFileSystemToken(myUid));
        String url = sb.toString();
        sb.setLength(0);
        sb = null;

        Log.v(TAG, "Upload file to - " + logUrl);

        //upload the media file
        final DefaultHttpClient httpclient = FroyoHelper.getHttpClient();
        HttpPost httppost = new HttpPost(url);
        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

        FileBody bin = new FileBody(oldFile);
        reqEntity.addPart(PARAM_FILE_DATA, bin);
        httppost.setEntity(reqEntity);
        
        HttpResponse response = null;
        HttpEntity resEntity = null;
        String jsonResult = null;

        // Exceptions and null responses sleep and retry. A non-200 status, a returned id outside
        // DIR_MEDIA or a failed rename break out to onFailed. An exception while reading the
        // response body retries at once, without sleeping.
        for (int i = 0; i < RETRY_TIMES; i++)
        {
            try
            {
                // disable "Expect: 100-continue"
                HttpProtocolParams.setUseExpectContinue(httpclient.getParams(), false);
                response = httpclient.execute(httppost);
            }
            catch (Exception e)
            {
                if (Log.isDebugEnabled())
                {
                    Log.d(TAG, "Upload media error", e);
                }
                try
                {
                    // An interrupt during the pause is swallowed and the next attempt starts.
                    Thread.sleep(RETRY_INTERVAL);
                }
                catch (InterruptedException e1)
                {
                }
                Log.d(TAG, "Retry to upload media - " + logUrl);
                continue;
            }
            if (null == response)
            {
                Log.v(TAG, "Upload media error - got NULL response");
                try
                {
                    Thread.sleep(RETRY_INTERVAL);
                }
                catch (InterruptedException e)
                {
                }
                Log.d(TAG, "Retry to upload media - " + logUrl);
                continue;
            }

            final int status = response.getStatusLine().getStatusCode();
            if (HttpStatus.SC_OK != status)
            {
                Log.w(TAG, "Got abnormal status for uploading media - " + status);
                break;
            }

            Log.v(TAG, "Succeed to upload media - " + pathfile);
            
            try
            {
                resEntity = response.getEntity();
                // The whole response body is taken as the new file id.
                jsonResult = EntityUtils.toString(resEntity);
                Log.v(TAG, "Got new fid from server - " + jsonResult);
                
                //rename and callback
                String newFileId = jsonResult;
                // The returned id must resolve strictly inside DIR_MEDIA; for example, "../x" is
                // rejected and the upload reported as failed.
                if (newFileId == null || !isInsideDir(Constants.DIR_MEDIA, getLocalMediaPathfile(newFileId)))
                {
                    Log.w(TAG, "Unexpected: invalid fid from server - " + newFileId);
                    break;
                }
                if (uploadSmallPhoto)
                {
                    pathfile = UserPhotoManager.getTypePhotoPathfile(newFileId, 2, true);
                }
                else
                {
                    pathfile = getLocalMediaPathfile(newFileId);
                }
                File newFile = new File(pathfile);
                // Success is reported only after the local file has been renamed to the new id, so
                // later lookups by that id find it.
                if (oldFile.renameTo(newFile))
                {
                    // callback
                    if (uploadSmallPhoto)
                    {
                        //rename the small photo for space icon
                        renamePossibleSizeLocalFilesWithUploading(originalFileId, newFileId);
                    }
                    callback.onSucceed(newFileId, msgCode, uploadSmallPhoto);
                    return;
                }
                else
                {
                    Log.v(TAG, "Unexpected: rename old file to new file error");
                }
                // A failed rename ends the attempts instead of uploading again.
                break;
                
            }
            catch (Exception e)
            {
                Log.w(TAG, "Fetch response content error", e);
                Log.d(TAG, "Retry to upload media - " + logUrl);
            }
            finally
            {
                try
                {
                    // Also runs on the return and break paths, so the response entity is consumed
                    // and released before the method leaves.
                    if ((null != response) && (null != response.getEntity()))
                    {
                        response.getEntity().consumeContent();
                        reqEntity.consumeContent(); 
                    }
                }
                catch (IOException e)
                {
                    Log.e(TAG, "consumeContent error", e);
                }
            }
        } //end of for

        // Reached after all attempts fail or after a break; aborts the request and reports
        // failure.
        Log.v(TAG, "Have retried times - " + RETRY_TIMES);
        httppost.abort();
        callback.onFailed(msgCode);
        return;
    }

    /**
     * Prepares file as a download target and returns true when it cannot be written. An existing
     * non-empty file is left alone and false returned. A zero-length file is deleted and created
     * again, and a missing one is created. True follows a failed delete, or a createNewFile that
     * returns false or throws.
     */
    public static boolean adjustReadonly(File file, String fileid)
    {
        boolean flag = false; // boolean isReadOnly

        if (file.exists())
        {
            // check if old file is 0 length 
            Log.v(TAG, "Exist the media file - " + fileid);
            if (file.length() > 0)
            {
                Log.v(TAG, "Exist not 0 length file. We think it is valid. Let it be.");
                return false;
            }       
            
            //clean the 0 length file, and then re-create the file to download
            if (!file.delete())
            {
                Log.d(TAG, "Delete the existed 0 len file failed - " + fileid);
                return true;
            }
        }
        
        try
        {
            if (!file.createNewFile())
            {
                Log.d(TAG, "Create new file failed - " + fileid);
                flag = true;
            }
        }
        catch (IOException e)
        {
            Log.w(TAG, "Create new file error - " + fileid, e);
            flag = true;
        }

        return flag;
    }

    /**
     * static synchronized locks on the class, so concurrent downloadMedia calls run one after
     * another. Returns true if the file already has the expected size or a fresh download passes
     * the length checks.
     */
    public static synchronized boolean downloadMedia(MediaMessage.MediaObject mediaObj)
    {
        String pathfile = getLocalMediaPathfile(mediaObj.fileId);

        // Rejects ids that would resolve outside DIR_MEDIA, such as "../x", before any file is
        // touched.
        if (mediaObj.fileId == null || !isInsideDir(Constants.DIR_MEDIA, pathfile))
        {
            Log.w(TAG, "Unexpected: invalid media file id - " + mediaObj.fileId);
            return false;
        }

        final String urlFileDownload = ServerAddress.getFileServer() + "/df";

        boolean downloadOk = false;

        File file = new File(pathfile);

        // A file with exactly mediaObj.size bytes counts as downloaded, and no request is made.
        if (file.exists() && file.length() == mediaObj.size)
        {
            Log.w(TAG, "Already exist file - " + mediaObj.fileId);
            downloadOk = true;
            return downloadOk;
        }

        // A non-empty file of the wrong size passes through unchanged and the download goes ahead;
        // a missing or empty one is created fresh.
        boolean isReadOnly = adjustReadonly(file, mediaObj.fileId);

        if (isReadOnly)
        {
            Log.w(TAG, "FATAL: No writable storage to save media file - " + mediaObj.fileId);
            downloadOk = false;
            return downloadOk;
        }

        // build the download url
        StringBuilder sb = new StringBuilder();
        int uid = Global.getCommonUid();

        sb.append(urlFileDownload + "?");
        sb.append(PARAM_FILE_ID + "=" + mediaObj.fileId + "&");
        sb.append(PARAM_MEDIA_EXT + "=" + getDefaultMediaFileExtension(mediaObj.type) + "&");
        sb.append(PARAM_UID + "=" + uid + "&");
        // url without the token, for logging
        String logUrl = sb.toString();
        sb.append(PARAM_TOKEN + "=" + Global.generateFileSystemToken(uid));
        String url = sb.toString();
        sb.setLength(0);
        sb = null;

        if (Log.isVerboseEnabled())
        {
            Log.v(TAG, "Download file from - " + logUrl);
        }

        //download the media file
        final DefaultHttpClient httpclient = FroyoHelper.getHttpClient();
        HttpGet httpGet = new HttpGet(url);
        
        HttpResponse response = null;
        int status = -1;
        int contentLength = 0;
        String strContentLength = null;
        Header headerContLen = null;

        // Exceptions and null responses sleep and retry; a bad body length deletes the file and
        // retries without sleeping; a non-200 status deletes the file and stops.
        for (int i = 0; i < RETRY_TIMES; i++)
        {
            try
            {
                response = httpclient.execute(httpGet);
            }
            catch (Exception e)
            {
                if (Log.isDebugEnabled())
                {
                    Log.d(TAG, "Download media error", e);
                }
                try
                {
                    Thread.sleep(RETRY_INTERVAL);
                }
                catch (InterruptedException e1)
                {
                }
                Log.d(TAG, "Retry to download media - " + logUrl);
                continue;
            }
            if (null == response)
            {
                Log.d(TAG, "Download media error - got NULL response");
                try
                {
                    Thread.sleep(RETRY_INTERVAL);
                }
                catch (InterruptedException e)
                {
                }
                Log.d(TAG, "Retry to download media - " + logUrl);
                continue;
            }

            status = response.getStatusLine().getStatusCode();
            headerContLen = response.getFirstHeader("Content-Length");
            strContentLength = null;
            if (headerContLen != null)
            {
                strContentLength = headerContLen.getValue();
            }
            // A missing Content-Length leaves 0, which turns off the length check below, so only
            // an empty file is then rejected.
            contentLength = 0;
            if (strContentLength != null)
            {
                contentLength = Integer.parseInt(strContentLength);
            }

            try
            {
                if (HttpStatus.SC_OK == status)
                {
                    InputStream input = response.getEntity().getContent();
                    FileUtil.copyFile(input, file);
                    
                    //check for 0 length file
                    if (file.length() == 0)
                    {
                        Log.w(TAG, "Unexpected: got a 0 size file - fileId:" + mediaObj.fileId);
                        file.delete();
                        Log.d(TAG, "Retry to download media - " + logUrl);
                    }
                    else if (contentLength > 0 && file.length() != contentLength)
                    {
                        Log.w(TAG, "Unexpected: downloaded file length is bad: " 
                            + "Content-Length:" + contentLength
                            + ", downloaded filesize:" + file.length());
                        file.delete();
                        Log.d(TAG, "Retry to download media - " + logUrl);
                    }
                    else
                    {
                        Log.v(TAG, "Got media - download ok - " + mediaObj.fileId);
                        return true;
                    }
                }
                else
                {
                    Log.w(TAG, "Got abnormal status for downloading media - " + status);
                    if (file.exists())
                    {
                        file.delete();
                    }
                    // A non-200 status is not retried, and the method returns false.
                    break;
                }
            }
            catch (IOException e)
            {
                Log.d(TAG, "Process downloaded media io error", e);
                // An I/O error while copying deletes the partial file before the next attempt.
                if (file.exists())
                {
                    file.delete();
                }
                Log.d(TAG, "Retry to download media - " + logUrl);
            }
            finally
            {
                try
                {
                    if ((null != response) && (null != response.getEntity()))
                    {
                        response.getEntity().consumeContent();
                    }
                }
                catch (IOException e)
                {
                    Log.e(TAG, "consumeContent error", e);
                }
            }
        } //end of for

        Log.v(TAG, "Have retried times - " + RETRY_TIMES);
        httpGet.abort();
        
        // Still false here, since every successful path returned earlier.
        return downloadOk;
    }
    
    /**
     * Moves the middle-size and avatar photo files from the old id to the new one. A missing file
     * or failed rename is only logged, and uploadMedia still reports success.
     */
    public static void renamePossibleSizeLocalFilesWithUploading(String originalFileId, String newFileId)
    {//rename small/default photo
        File sOldFile = new File(UserPhotoManager.getSpaceMiddlePhotoPathfile(originalFileId));
        if (sOldFile.exists())
        {
            File sNewFile = new File(UserPhotoManager.getSpaceMiddlePhotoPathfile(newFileId));
            boolean succ = sOldFile.renameTo(sNewFile);
            if (succ)
            {
                Log.v(TAG, "Succeed to rename small photo");
            }
            else
            {
                Log.w(TAG, "Unexpected: Failed to rename small photo file");
            }
        }
        else
        {
            Log.d(TAG, "Small photo file does not exist - " + originalFileId);
        }

        File mOldFile = new File(UserPhotoManager.getAvatarPathfile(originalFileId));

        if (mOldFile.exists())
        {
            File mNewFile = new File(UserPhotoManager.getAvatarPathfile(newFileId));

            boolean succ = mOldFile.renameTo(mNewFile);
            if (succ)
            {
                Log.v(TAG, "Succeed to rename default medium photo");
            }
            else
            {
                Log.w(TAG, "Unexpected: Failed to rename default photo file");
            }
        }
        else
        {
            Log.d(TAG, "Default/medium photo file does not exist - " + originalFileId);
        }
    }

    /**
     * img and loc map to "jpg", voice to "amr", and any other type to null.
     */
    private static String getDefaultMediaFileExtension(MediaMessage.MediaType type)
    {
        String ext = null;
        if (type == MediaMessage.MediaType.img || type == MediaMessage.MediaType.loc)
        {
            ext = "jpg";
        }
        else if (type == MediaMessage.MediaType.voice)
        {
            ext = "amr";
        }
        return ext;
    }

    /**
     * Returns false on any exception. If write fails, the stream is closed before returning.
     */
    public static boolean saveBytes2File(String path, byte[] bytes)
    {
        // Overwrites path. flush and close sit inside the try, so a failure while closing also
        // returns false.
        boolean isSuc = true;
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(path);
            fos.write(bytes);
            fos.flush();
            fos.close();
            Log.d(TAG, "saveString2File OK:" + path);
        }
        catch (Exception e)
        {
            Log.d(TAG, "saveString2File fail:" + path);
            isSuc = false;
            Common.closeQuietly(fos);
        }
        return isSuc;
    }

    /**
     * Returns the file's bytes, or null when the file is missing or a read fails. In that case
     * reason[0] is set, so reason needs at least one element; on success reason is left untouched.
     */
    public static byte[] getBytesFromFile(String path, String[] reason)
    {
        byte[] bytes = null;
        File f = new File(path);
        if (f.exists())
        {
            InputStream is = null;
            try
            {
                is = new FileInputStream(f);
                int length = is.available();

                byte[] buffer = new byte[length];
                is.read(buffer);
                is.close();
                bytes = buffer;
            }
            catch (Exception e)
            {
                Log.e(TAG, "reStoreDB fail", e);
                reason[0] = FILE_IO_ERROR;
                Common.closeQuietly(is);
            }
        }
        else
        {
            reason[0] = FILE_NO_EXIST;
            Log.d(TAG, "getBytesFromFile, file no exist");
        }
        return bytes;
    }
}
