/*
 * Click listener for one notification that starts NotificationTypeMsgActivity from the notices
 * activity, copying the notification's type into the TYPE extra when that type is known.
 */
package com.elvara.android.activity;

import android.content.Intent;
import android.view.View;

import com.elvara.android.data.NotificationMsg;

class NotificationKindClickListener
  implements View.OnClickListener
{
  final NoticesActivityGroup.NotificationListAdapter adapter;
  private final NoticesActivityGroup activity;
  /**
   * Notification captured at construction, so each listener acts on the item it was built for.
   */
  private final NotificationMsg notificationMsg;

  NotificationKindClickListener(NoticesActivityGroup.NotificationListAdapter adapter, NoticesActivityGroup activity, NotificationMsg notificationMsg)
  {
    this.adapter = adapter;
    this.activity = activity;
    this.notificationMsg = notificationMsg;
  }

  public void onClick(View view)
  {
    Intent notiMsgIntent = new Intent(this.activity, NotificationTypeMsgActivity.class);
    // Only types 1, 2, 3 and 9 set the extra; any other type, such as 5, launches the same
    // activity with no TYPE key.
    switch (this.notificationMsg.type)
    {
    case 1:
      notiMsgIntent.putExtra(NotificationMsg.TYPE, 1);
      break;
    case 2:
      notiMsgIntent.putExtra(NotificationMsg.TYPE, 2);
      break;
    case 3:
      notiMsgIntent.putExtra(NotificationMsg.TYPE, 3);
      break;
    case 9:
      notiMsgIntent.putExtra(NotificationMsg.TYPE, 9);
      break;
    default:
      break;
    }
    this.activity.startActivity(notiMsgIntent);
  }
}
