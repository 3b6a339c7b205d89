package com.elvara.android.activity;

import com.elvara.android.helper.UserPhotoManager;

class NoticesActivityGroupCursorChatFriendAdapterClosure
  implements UserPhotoManager.DownloadCallback
{
  final NoticesActivityGroup.CursorChatFriendAdapter adapter;

  NoticesActivityGroupCursorChatFriendAdapterClosure(NoticesActivityGroup.CursorChatFriendAdapter adapter)
  {
    this.adapter = adapter;
  }

  public void onFailed(String fileId)
  {
  }

  public void onSucceed(String fileId)
  {
    ((NoticesActivityGroup)this.adapter.mActivity.get()).mHandler.sendEmptyMessage(124);
  }
}
