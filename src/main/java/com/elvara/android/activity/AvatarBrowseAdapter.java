package com.elvara.android.activity;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.elvara.android.data.Profile;
import com.elvara.android.helper.UserPhotoManager;
import com.elvara.android.storage.AvatarPaths;
import com.elvara.android.utils.SU;

/**
 * The avatars being browsed, one full-size picture each, which the screen's touch handling can
 * move and zoom. The ids are the ones the screen got, or, for a uid, that user's avatars. A
 * picture not on the SD card yet shows its small avatar while it is downloaded; the screen's
 * handler then shows it.
 */
class AvatarBrowseAdapter extends BaseAdapter {

    private final AvatarBrowseActivity activity;

    private final String[] ids;

    AvatarBrowseAdapter(AvatarBrowseActivity activity, String fileIds) {
        this.activity = activity;
        if (SU.isEmpty(fileIds) && activity.uid > 0) {
            Profile profile = Profile.getProfileByUid(activity.getContentResolver(), activity.uid);
            fileIds = profile == null ? null : profile.avatarFileId;
        }
        if (fileIds != null && fileIds.startsWith(",")) {
            fileIds = fileIds.substring(1);
        }
        ids = SU.isEmpty(fileIds) ? new String[0] : fileIds.split(",");
    }

    /** The photo id shown at position. */
    String getFileId(int position) {
        return ids[position];
    }

    @Override
    public int getCount() {
        return ids.length;
    }

    @Override
    public Object getItem(int position) {
        return ids[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView image = convertView instanceof ImageView ? (ImageView) convertView
                : new ImageView(activity);
        image.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setOnTouchListener(activity);
        String fileId = ids[position];
        Drawable picture = Drawable.createFromPath(AvatarPaths.getPath(fileId));
        if (picture == null) {
            picture = Drawable.createFromPath(AvatarPaths.getSmallPath(fileId));
            UserPhotoManager.downloadWithNewThread(fileId, UserPhotoManager.TYPE_FULL,
                    new UserPhotoManager.DownloadCallback() {
                        @Override
                        public void onSucceed(String id) {
                            activity.handler.sendEmptyMessage(0);
                        }

                        @Override
                        public void onFailed(String id) {
                        }
                    });
        }
        image.setImageDrawable(picture);
        return image;
    }
}
