/*
 * Shows a user photo in an ImageView from a locally cached file, showing a default drawable and
 * downloading the file in the background when it is not cached yet. The view's tag under
 * R.string.tag_key_1 records which file id the view should show, so a download that finishes after
 * the view was rebound leaves it alone. mQueue holds ids with a download in flight; loadPhoto
 * checks and adds to it, and each path of onPostExecute removes the task's id. The plain view tag
 * is set to true while the default image shows and to false once a real photo shows. A registered
 * listener is told after a downloaded photo is set.
 */
package com.elvara.android.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.elvara.android.R;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.android.WeakAsyncTask;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

// 用户图像加载Loader，本地没有图像时异步下载
public class PhotoLoader implements Handler.Callback {
    /**
     * Ids with a download task in flight, checked before starting a task so the same id is not
     * fetched twice at once.
     */
    private final CopyOnWriteArrayList<String> mQueue = new CopyOnWriteArrayList<String>();
    private PhotoLoaderListener mPhotoLoaderListener = null;

    /**
     * Forgets every in-flight id, so a later loadPhoto for one of them starts a new download even
     * if the older task is still running.
     */
    public void clear() {
        mQueue.clear();
    }

    public void loadPhoto(Context context, ImageView imageview, String fileId,
            int defaultImageResource) {
        // An empty id leaves the view untouched, keeping its current image and tags.
        if (!SU.isEmpty(fileId)) {
            // Written first so that a download for an older id, finishing later, sees a different
            // id here and does not overwrite this view.
            imageview.setTag(R.string.tag_key_1, fileId);
            File file = new File(
                    UserPhotoManager.getSpaceMiddlePhotoPathfile(fileId));
            // A zero-length file counts as missing and is downloaded again.
            if (file.exists() && file.length() > 0) {
                // 文件存在
                Bitmap bitmap = Common.readBitmap(file);
                if (bitmap == null) {
                    // 文件读取失败，显示默认图像
                    bitmap = Common.readBitmap(context, defaultImageResource);
                    imageview.setImageBitmap(bitmap);
                    // A file that exists but fails to decode is not downloaded again here; the
                    // view keeps the default image with the true marker.
                    imageview.setTag(new Boolean(true));
                } else {
                    imageview.setImageBitmap(bitmap);
                    imageview.setTag(new Boolean(false));
                }
            } else {
                // 文件不存在，去下载
                Bitmap bitmap = Common.readBitmap(context, defaultImageResource);
                imageview.setImageBitmap(bitmap);
                // The default image is shown right away; when a task for this id is already
                // queued, no second download starts and that task updates only its own view.
                if (!mQueue.contains(fileId)) {
                    mQueue.add(fileId);
                    new DownloadAsyncTask(context, imageview, fileId,
                            defaultImageResource).execute();
                }
            }
        }
    }

    /**
     * Downloads one file id on a worker thread, holding the view through WeakAsyncTask, and puts
     * the result into that view only if it still asks for the same id.
     */
    private class DownloadAsyncTask
            extends
            WeakAsyncTask<String, Void, Boolean, ImageView> {
        private final String mFileId;
        private final int mDefaultImageResource;
        private Context mContext;

        DownloadAsyncTask(Context context, ImageView iv, String fileId,
                int defaultImageResource) {
            super(iv);
            mFileId = fileId;
            mDefaultImageResource = defaultImageResource;
            mContext = context;
        }

        @Override
        protected final void onPreExecute(ImageView iv) {
        }

        @Override
        protected Boolean doInBackground(ImageView iv, String... params) {
            return UserPhotoManager.download(mFileId, 0);
        }

        @Override
        protected final void onPostExecute(ImageView imageview, Boolean result) {
            // A different id means the view was rebound to another photo, so only this task's
            // queue entry is dropped and nothing is drawn.
            String tagString = (String) imageview.getTag(R.string.tag_key_1);
            if (!mFileId.equals(tagString)) {
                mQueue.remove(mFileId);
                return;
            }
            Bitmap bitmap = null;
            String filePath = UserPhotoManager
                    .getSpaceMiddlePhotoPathfile(tagString);
            // A false result or an empty file leaves bitmap null, which leads to the default image
            // below.
            if (result) {
                File file = new File(filePath);

                if (file.exists() && file.length() > 0) {
                    bitmap = Common.readBitmap(file);
                }
            }
            tagString = (String) imageview.getTag(R.string.tag_key_1);
            if (!mFileId.equals(tagString)) {
                mQueue.remove(mFileId);
                return;
            }
            if (null != bitmap) {
                imageview.setImageBitmap(bitmap);
                imageview.setTag(new Boolean(false));
                // The listener hears only of photos actually shown, getting the local path and the
                // id.
                if (mPhotoLoaderListener != null) {
                    mPhotoLoaderListener.onSetImageViewSuccess(filePath,
                            tagString);
                }
            } else {
                bitmap = Common.readBitmap(mContext, mDefaultImageResource);
                imageview.setImageResource(mDefaultImageResource);
                imageview.setTag(new Boolean(true));
            }
            // tagString equals mFileId here, so this drops the task's own entry and a later
            // loadPhoto can retry the id, for example after a failed download.
            mQueue.remove(tagString);
        }

    }

    /**
     * No message is handled here; returning false lets the Handler fall back to its own handling.
     */
    public boolean handleMessage(Message msg) {
        int what = msg.what;
        return false;
    }

    public interface PhotoLoaderListener {
        public void onSetImageViewSuccess(String filePath, String fileId);
    }

    /**
     * Only one listener is kept; a later call replaces it and null stops notifications.
     */
    public void setListener(PhotoLoaderListener pll) {
        mPhotoLoaderListener = pll;
    }
}
