/*
 * Shows user avatars in image views, taking them from the avatar cache when present and otherwise
 * downloading them in the background. loadPhoto tags each view with the file id it should show.
 * The download task checks that tag before and after reloading the bitmap, so a view reused for
 * another user keeps its newer image. A shared queue of file ids in flight stops the same file
 * from being downloaded twice at once.
 */
package com.elvara.android.components;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.helper.AvatarCache;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.android.utils.SU;
import com.elvara.common.android.WeakAsyncTask;

import java.util.concurrent.CopyOnWriteArrayList;

public class AvatarLoader implements Handler.Callback
{
	/**
	 * When true, a sex-based default avatar is shown while a download runs or after it fails; the
	 * no-argument constructor turns this on.
	 */
	private boolean								mNeedSetDefault	= false;

	private final CopyOnWriteArrayList<String>	mQueue			= new CopyOnWriteArrayList<String>();

	private class DownloadAsyncTask extends WeakAsyncTask<String, Void, Boolean, ImageView>
	{
		int		mUid;
		int		mSex;
		String	mFileId;

		DownloadAsyncTask(ImageView view, int uid, int sex, String fileId)
		{
			super(view);
			mUid = uid;
			mSex = sex;
			mFileId = fileId;
		}

		@Override
		protected Boolean doInBackground(ImageView view, String... params)
		{
			return UserPhotoManager.download(mFileId, 1);
		}

		@Override
		protected final void onPreExecute(ImageView view)
		{
			mQueue.add(mFileId);
		}

		@Override
		protected final void onPostExecute(ImageView view, Boolean result)
		{
			String fileId = (String) view.getTag(R.string.tag_key_1);
			if (!mFileId.equals(fileId))
			{
				mQueue.remove(mFileId);
				return;
			}

			Bitmap photo = null;

			if (result)
			{
				photo = AvatarCache.getCacheOrFileWithNoDefault(mUid, fileId, mSex);
			}

			// The view may have been recycled for another avatar while loading
			fileId = (String) view.getTag(R.string.tag_key_1);
			if (!mFileId.equals(fileId))
			{
				mQueue.remove(mFileId);
				return;
			}

			if (photo != null)
			{
				view.setImageBitmap(photo);
			}
			else if (mNeedSetDefault)
			{
				view.setImageBitmap(AvatarCache.getDefault(mSex));
			}
			// fileId equals mFileId here, so this frees the queue entry and lets a later loadPhoto
			// retry the download.
			mQueue.remove(fileId);
		}
	}

	public AvatarLoader()
	{
		mNeedSetDefault = true;
	}

	public AvatarLoader(boolean needSetDefault)
	{
		mNeedSetDefault = needSetDefault;
	}

	public void clear()
	{
		this.mQueue.clear();
	}

	public void loadPhoto(int uid, int sex, ImageView view, String fileId)
	{
		// Users that are not internal and have no file id get the default at once, with the tag
		// cleared and no download.
		if (!Global.isInternalUser(uid) && SU.isEmpty(fileId))
		{
			view.setTag(R.string.tag_key_1, null);
			view.setImageBitmap(AvatarCache.getDefault(sex));
		}
		else
		{
			view.setTag(R.string.tag_key_1, fileId);
			Bitmap photo = AvatarCache.getCacheOrFileWithNoDefault(uid, fileId, sex);
			if (photo != null)
			{
				view.setImageBitmap(photo);
			}
			else
			{
				if (mNeedSetDefault)
				{
					view.setImageBitmap(AvatarCache.getDefault(sex));
				}
				if (!mQueue.contains(fileId))
				{
					new DownloadAsyncTask(view, uid, sex, fileId).execute();
				}
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
		}
		return false;
	}
}
