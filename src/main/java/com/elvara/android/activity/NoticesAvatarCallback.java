/*
 * Avatar download callback for a notices list adapter: a successful download sends message code
 * 124 to the owning activity's handler, and a failure does nothing.
 */
package com.elvara.android.activity;

import com.elvara.android.helper.UserPhotoManager;

class NoticesAvatarCallback
  implements UserPhotoManager.DownloadCallback
{
  final NoticesActivityGroup.CursorChatFriendAdapter adapter;

  NoticesAvatarCallback(NoticesActivityGroup.CursorChatFriendAdapter adapter)
  {
    this.adapter = adapter;
  }

  public void onFailed(String fileId)
  {
  }

  public void onSucceed(String fileId)
  {
    // Here get() may return null, and then no message is sent.
    NoticesActivityGroup activity = (NoticesActivityGroup)this.adapter.mActivity.get();
    if (activity != null)
      activity.mHandler.sendEmptyMessage(124);
  }
}
