/*
 * Static helpers: toasts with a fixed background icon, copying string maps into JSON, blank
 * checks, timestamp parsing and formatting, and turning millisecond timestamps into relative
 * labels such as minutes, hours or days ago. The relative-time formatters share hasMinutesElapsed,
 * hasHoursElapsed and the isOneDayBefore-style checks, all of which compare against the current
 * clock. calcLocalLbsUpdateTime first shifts a server time onto the local clock before formatting.
 * Several methods use the static mFormat pattern yy-MM-dd HH:mm:ss both for formatting and for
 * parsing.
 */
package com.elvara.android.utils;

import android.content.Context;
import android.text.TextUtils;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.common.utils.ChineseUtil;
import com.elvara.common.utils.DialogUtil;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公共函数工具包
 */
public class SU {
  /**
   * 格式化
   */
  private static SimpleDateFormat mFormat = new SimpleDateFormat(
          "yy-MM-dd HH:mm:ss");

  /**
   * 显示自定义的toast信息
   * @param context 上下文
   * @param resId ResID
   */
  public static void showOwnToast(Context context, int resId) {
    // Both overloads pass the same background drawable to DialogUtil.showDefineToast.
    DialogUtil.showDefineToast(context, resId, R.drawable.wait_dialog_bg_icon);
  }

  public static void showOwnToast(Context context, String text) {
    DialogUtil.showDefineToast(context, text, R.drawable.wait_dialog_bg_icon);
  }

  /**
   * 添加所有
   * @param json Json对象
   * @param maps 键值对
   */
  public static void putJsonAll(JSONObject json,
          HashMap<String, String> maps) {
    Set<String> keys = maps.keySet();
    Iterator<String> iter = keys.iterator();
    while (iter.hasNext()) {
      // The try sits inside the loop, so a JSONException on one key is dropped and the remaining
      // entries are still copied.
      try {
        String key = iter.next();
        json.put(key, maps.get(key));
      } catch (JSONException e) {
      }
    }
  }

  /**
   * 判断输入字符串是否为空
   * @param value 待判断的字符串
   * @return 返回结果（为空、仅含空白或者为null）
   */
  public static boolean isEmpty(String value) {
    // Whitespace-only strings count as empty, so "  " returns true.
    return value == null || value.length() == 0 || value.trim().length() == 0;
  }

  public static String getFirstAvatarFileId(String avatarFileIds) {
    if (TextUtils.isEmpty(avatarFileIds)) {
      return null;
    }
    // Strips one leading comma, then returns the text up to the next comma: ",a,b" gives "a",
    // "abc" gives "abc", and ",,x" gives "".
    if (avatarFileIds.startsWith(",")) {
      avatarFileIds = avatarFileIds.substring(1);
    }
    int index = avatarFileIds.indexOf(",");
    if (index >= 0) {
      return avatarFileIds.substring(0, index);
    } else {
      return avatarFileIds;
    }
  }

  /**
   * 将时间转换为字符串的格式表达
   * @param time 时间值
   * @return 转换后的时间字符串值
   */
  public static String parseTime2String(long time) {
    // Uses the shared two-digit-year pattern, the same one parseTimeStr2Long reads back.
    return mFormat.format(new Date(time));
  }

  /**
   * 将时间转换为字符串的格式表达(仅日期)
   * @param time 时间值
   * @return 转换后的时间字符串值
   */
  public static String parseTime2DateStr(long time) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    return format.format(new Date(time));
  }

  /**
   * 将时间转换为字符串的格式表达(时分秒)
   * @param time 时间值
   * @return 转换后的时间字符串值
   */
  public static String parseTime2TimeStr(long time) {
    SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
    return format.format(new Date(time));
  }

  /**
   * 将时间转换为字符串的格式表达(年月日时分秒)
   * @param time 时间值
   * @return 转换后的时间字符串值
   */
  public static String parseTime2DateTimeStr(long time) {
    SimpleDateFormat format =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    return format.format(new Date(time));
  }

  /**
   * 转换获取可读的LBS更新距离
   * @param context
   * @param distance
   * @return 距离
   */
  public static String getReadableLocationDistance(Context context, int distance) {
    String distanceStr = "";
    // A distance of 0 is shown as 10 meters.
    if (distance == 0) {
      distance = 10;
    }
    // From 100 up the value is shown in kilometers: 2000 gives 2 with no decimals, and 1234 gives
    // 1.234, rounded half up to 1.23. Below 100, including negative values, it stays in meters.
    if (distance >= 100) {
      if (distance % 1000 == 0) {
        distanceStr =
                (distance / 1000) + " "
                        + context.getString(R.string.location_kilometer);
      } else {
        float right = distance / 1000.0f;
        BigDecimal b = new BigDecimal(right);
        float f1 = b.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        distanceStr = f1 + " " + context.getString(R.string.location_kilometer);
      }
    } else {
      distanceStr = distance + " " + context.getString(R.string.location_meter);
    }
    return distanceStr;
  }

  /**
   * 将字符串格式表达转换为时间
   * @param time 时间值
   * @return 转换后的时间整数值（毫秒）
   */
  public static long parseTimeStr2Long(String time) {
    long timeLong = 0;
    try {
      // Any failure, including null or text not matching the pattern, leaves the result at 0.
      Date date = mFormat.parse(time);
      timeLong = date.getTime();
    } catch (Exception e) {
      // DO NOTHING
    }
    return timeLong;
  }

  public static boolean hasTenMinuteElapsed(long preTime, long time)
          throws ParseException {
    // Returns true when there is no previous time, or when the two times are more than 60,000 ms
    // (one minute) apart in either direction.
    if (preTime <= 0) {
      return true;
    }
    long diff = Math.abs(time - preTime);
    if (diff > (60 * 1000)) {
      return true;
    }
    return false;
  }

  public static long getLongTime(String time) {
    // Empty or unparseable text gives 0.
    if (TextUtils.isEmpty(time)) {
      return 0;
    }
    long longTime = 0;
    try {
      Date date = mFormat.parse(time);
      longTime = date.getTime();
    } catch (ParseException e) {
    }
    return longTime;
  }

  public static boolean hasMinutesElapsed(int minutes, long oldMillis) {
    // Returns true when oldMillis is 0 or negative, or when it lies within the given minutes of
    // now in either direction; it is false only when further away. For example, 60 minutes is
    // 3,600,000 ms. The long literals keep the product in long arithmetic.
    if (oldMillis > 0) {
      long curMillis = System.currentTimeMillis();
      long diff = Math.abs(curMillis - oldMillis);
      if (diff > (minutes * 60L * 1000L)) {
        return false;
      }
    }
    return true;
  }

  public static boolean hasHoursElapsed(int hours, long oldMillis) {
    // Same rule as hasMinutesElapsed with an hour window; 24 hours is 86,400,000 ms.
    if (oldMillis > 0) {
      long curMillis = System.currentTimeMillis();
      long diff = Math.abs(curMillis - oldMillis);
      if (diff > (hours * 60L * 60L * 1000L)) {
        return false;
      }
    }
    return true;
  }

  public static boolean isOneDayBefore(long oldMillis) {
    // Non-positive times count as old; otherwise the result is true when oldMillis is at or before
    // now minus 86,400,000 ms.
    if (oldMillis <= 0) {
      return true;
    }
    long oneDayMillis = 24 * 60 * 60 * 1000;
    long diff = Math.abs(System.currentTimeMillis() - oneDayMillis);
    if (oldMillis <= diff) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean isTwoDayBefore(long oldMillis) {
    // Same check with a two-day window of 172,800,000 ms.
    if (oldMillis <= 0) {
      return true;
    }
    long twoDayMillis = 24 * 60 * 60 * 2 * 1000;
    long diff = Math.abs(System.currentTimeMillis() - twoDayMillis);
    if (oldMillis <= diff) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean isThreeDayBefore(long oldMillis) {
    // Three-day window of 259,200,000 ms, which still fits in int before being widened to long.
    if (oldMillis <= 0) {
      return true;
    }
    long threeDayMillis = 24 * 60 * 60 * 3 * 1000;
    long diff = Math.abs(System.currentTimeMillis() - threeDayMillis);
    if (oldMillis <= diff) {
      return true;
    } else {
      return false;
    }
  }

  public static int realDayTime(long oldMillis) {
    // Whole days elapsed, rounded down, so 50 hours ago gives 2. Non-positive or future times give
    // 3.
    if (oldMillis <= 0) {
      return 3;
    }
    long curMillis = System.currentTimeMillis();
    if (curMillis > oldMillis) {
      long diff = curMillis - oldMillis;
      int day = (int) (diff / (24 * 60 * 60 * 1000));
      return day;
    } else {
      return 3;
    }
  }

  public static String getLocalTimeStr() {
    // Formats the current time with the shared yy-MM-dd HH:mm:ss pattern.
    String timeStr = mFormat.format(System.currentTimeMillis());
    return timeStr;
  }

  public static long getLocalTimeLong() {
    return System.currentTimeMillis();
  }

  public static String getLocalTimeStr(Date date) {
    // A null date yields an empty string.
    if (date == null) {
      return "";
    }
    String timeStr = mFormat.format(date);
    return timeStr;
  }

  public static boolean delayMoreThanOneMinute(long curTime, long timestamp) {
    // Returns false whenever either time is 0 or negative; otherwise returns true for a gap over
    // 60,000 ms.
    if (curTime > 0 && timestamp > 0) {
      long diff = Math.abs(curTime - timestamp);
      if (diff > 60 * 1000) {
        return true;
      }
    }
    return false;
  }

  // 计算消息显示时间
  public static String calcMainTime(Context context, long sendTime) {
    String sendTimeStr = "";
    // Non-positive times give an empty string.
    if (sendTime <= 0) {
      return sendTimeStr;
    }
    long nowMillis = getLocalTimeLong();
    // todayDate is today at 00:00:00 local time, with the milliseconds of now kept.
    Date todayDate = new Date(nowMillis);
    todayDate.setHours(0);
    todayDate.setMinutes(0);
    todayDate.setSeconds(0);
    Date sendDate = new Date(sendTime);
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    sendTimeStr = timeFormat.format(sendDate);
    // Times from today or later show just HH:mm. From yesterday's midnight up to today's midnight
    // they show the yesterday label plus HH:mm. Anything older shows the full yyyy-MM-dd HH:mm.
    if (sendTime < todayDate.getTime()) {
      Calendar cal = Calendar.getInstance();
      cal.setTime(todayDate);
      cal.add(Calendar.DATE, -1);
      Date yesterDay = cal.getTime();
      if (sendTime >= yesterDay.getTime()) {
        String formatSendTime =
                context.getString(R.string.yesterday_format) + " " + sendTimeStr;
        return formatSendTime;
      }
      return dateFormat.format(sendDate);
    }
    return sendTimeStr;
  }

  // 计算消息显示时间
  public static String calcMsgTime(Context context, long sendTime) {
    String sendTimeStr = "";
    if (sendTime <= 0) {
      return sendTimeStr;
    }
    Date sendDate = new Date(sendTime);
    // For positive times the result is always month-day and time, with no relative label.
    SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
    return dateFormat.format(sendDate);
  }

  // 转到本地时间
  public static String calcLocalLbsUpdateTime(Context context, long serverTime) {
    long loginServerTime = Global.getServerTimestampe();
    long loginLocalTime = Global.getLocalTimestampe();
    // Maps a server timestamp onto the local clock using the pair recorded at login: with a login
    // server time of 1000, a login local time of 1500 and serverTime 4000, localTime is 1500 +
    // 3000 = 4500.
    long diff = serverTime - loginServerTime;
    long localTime = loginLocalTime + diff;
    return calcLbsUpdateTime(context, localTime);
  }

  // 计算私聊消息显示时间
  public static String calcPairChatTime(Context context,
          long sendTime) {
    String sendTimeStr = "";
    if (sendTime <= 0) {
      return sendTimeStr;
    }
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    long nowMillis = getLocalTimeLong();
    Date todayDate = new Date(nowMillis);
    todayDate.setHours(0);
    todayDate.setMinutes(0);
    todayDate.setSeconds(0);
    Date sendDate = new Date(sendTime);
    // Within 60 minutes of now, in either direction, shows whole minutes ago, clamped to 0 for
    // future times.
    if (hasMinutesElapsed(60, sendTime)) {
      long before = (nowMillis - sendTime) / (60 * 1000);
      if (before < 0) {
        before = 0;
      }
      sendTimeStr =
              before + " " + context.getString(R.string.minute_before);
    } else {
      SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
      sendTimeStr = timeFormat.format(sendDate);
      if (sendTime < todayDate.getTime()) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(todayDate);
        ArrayList<Date> beforeDay = new ArrayList<Date>();
        // Collects the midnights of the previous five days, newest first, so the first midnight
        // the send time reaches picks the label.
        for (int i = 1; i < 6; i++) {
          cal.add(Calendar.DATE, -1);
          Date yesterday = cal.getTime();
          beforeDay.add(yesterday);
        }
        for (int i = 0; i < beforeDay.size(); i++) {
          Date temp = beforeDay.get(i);
          long time = temp.getTime();
          if (sendTime >= time) {
            String formatSendTime;
            // Index 0 is yesterday; indexes 1 to 4 use the weekday name from getWeek. For example,
            // a time two days back at 15:00 shows the weekday label, the weekday name, then 15:00.
            if (i == 0) {
              formatSendTime = " " + context.getString(R.string.yesterday_format);
            } else {
              formatSendTime =
                      " " + context.getString(R.string.weekday)
                              + context.getString(getWeek(temp.getDay()));
            }
            return formatSendTime + " " + sendTimeStr;
          }
        }
        // Anything earlier than the fifth midnight back falls back to the full date and time.
        return " " + dateFormat.format(sendDate);
      } else {
        // Today's times get a leading space, like the other branches.
        sendTimeStr = " " + sendTimeStr;
      }
    }
    return sendTimeStr;
  }

  public static String calcLbsUpdateTime(Context context, long updateTime) {
    String updateTimeStr = "";
    if (updateTime <= 0) {
      return updateTimeStr;
    }
    long nowMillis = getLocalTimeLong();
    // 一小时内显示xxx分钟前在线
    if (hasMinutesElapsed(60, updateTime)) {
      // Minutes are floored and future times clamp to 0, so 90 seconds ago shows 1.
      long before = (nowMillis - updateTime) / (60 * 1000);
      if (before < 0) {
        before = 0;
      }
      updateTimeStr =
              before + " " + context.getString(R.string.minute_before)
                      + context.getString(R.string.online);
    } else {
      if (hasHoursElapsed(24, updateTime)) {// 24小时内显示xxx小时前在线
        // Hours are floored, so 5.5 hours ago shows 5.
        long before = (nowMillis - updateTime) / (60 * 60 * 1000);
        if (before < 0) {
          before = 0;
        }
        updateTimeStr =
                before + " " + context.getString(R.string.hour_before)
                        + context.getString(R.string.online);
      } else {// 24小时以后显示xxx天前在线
        // Beyond 24 hours the day count is bucketed and capped: 30 hours ago gives 1, 50 hours
        // gives 2, and three days or more gives 3.
        if (isThreeDayBefore(updateTime)) {
          updateTimeStr =
                  "3 " + context.getString(R.string.day_before)
                          + context.getString(R.string.online);
        } else if (isTwoDayBefore(updateTime)) {
          updateTimeStr =
                  "2 " + context.getString(R.string.day_before)
                          + context.getString(R.string.online);
        } else {
          updateTimeStr =
                  "1 " + context.getString(R.string.day_before)
                          + context.getString(R.string.online);
        }
      }
    }
    return updateTimeStr;
  }

  /**
   * Same buckets as calcLbsUpdateTime, without the online label appended.
   */
  public static String calcLbsUpdateTime2(Context context, long updateTime) {
    String updateTimeStr = "";
    if (updateTime <= 0) {
      return updateTimeStr;
    }
    long nowMillis = getLocalTimeLong();
    // 一小时内显示xxx分钟前
    if (hasMinutesElapsed(60, updateTime)) {
      long before = (nowMillis - updateTime) / (60 * 1000);
      if (before < 0) {
        before = 0;
      }
      updateTimeStr =
              before + " " + context.getString(R.string.minute_before);
    } else {
      if (hasHoursElapsed(24, updateTime)) {// 24小时内显示xxx小时前
        long before = (nowMillis - updateTime) / (60 * 60 * 1000);
        if (before < 0) {
          before = 0;
        }
        updateTimeStr =
                before + " " + context.getString(R.string.hour_before);
      } else {// 24小时以后显示xxx天前
        if (isThreeDayBefore(updateTime)) {
          updateTimeStr = "3 " + context.getString(R.string.day_before);
        } else if (isTwoDayBefore(updateTime)) {
          updateTimeStr = "2 " + context.getString(R.string.day_before);
        } else {
          updateTimeStr = "1 " + context.getString(R.string.day_before);
        }
      }
    }
    return updateTimeStr;
  }

  public static String calConcernedTime(Context context, long updateTime) {
    String updateTimeStr = "";
    if (updateTime <= 0) {
      return updateTimeStr;
    }
    long nowMillis = getLocalTimeLong();
    if (hasMinutesElapsed(60, updateTime)) {
      long before = (nowMillis - updateTime) / (60 * 1000);
      if (before < 0) {
        before = 0;
      }
      updateTimeStr =
              before + " " + context.getString(R.string.minute_before);
    } else {
      if (hasHoursElapsed(24, updateTime)) {// 24小时内显示xxx小时前
        long before = (nowMillis - updateTime) / (60 * 60 * 1000);
        if (before < 0) {
          before = 0;
        }
        updateTimeStr =
                before + " " + context.getString(R.string.hour_before);
      } else {// 24小时以后显示xxx天前
        // Unlike calcLbsUpdateTime, the day count is not capped, so 10 days ago shows 10.
        updateTimeStr =
                realDayTime(updateTime) + " " + context.getString(R.string.day_before);
      }
    }
    return updateTimeStr;
  }

  public static boolean isNowNight() {
    Calendar calendar = Calendar.getInstance();
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    // Hours 0 through 6 count as night, so 06:59 is still night.
    if (hour >= 0 && hour <= 6) {
      return true;
    }
    return false;
  }

  private static int getWeek(int week) {
    int weekDay;
    // Maps Date.getDay values, 0 for Sunday through 6 for Saturday, to string resource ids; any
    // other value maps to Sunday.
    switch (week) {
      case 0:
        weekDay = R.string.sunday;
        break;
      case 1:
        weekDay = R.string.monday;
        break;
      case 2:
        weekDay = R.string.tuesday;
        break;
      case 3:
        weekDay = R.string.wenday;
        break;
      case 4:
        weekDay = R.string.thurday;
        break;
      case 5:
        weekDay = R.string.firday;
        break;
      case 6:
        weekDay = R.string.saturday;
        break;
      default:
        weekDay = R.string.sunday;
        break;
    }
    return weekDay;
  }

  public static String getDisplayNameFirstLetter(String displayName) {
    String firstLetter = ChineseUtil.getFirstLetter(displayName);
    char c = '#';
    String caracter = String.valueOf(c);
    // A "#" from ChineseUtil is replaced by "ZZA", which orders after the single letters A to Z in
    // plain string comparison.
    if (caracter.equals(firstLetter)) {
      firstLetter = "ZZA";
    }
    return firstLetter;
  }

  public static long getOneMinutebefore() {
    // Current time minus one minute, in milliseconds.
    Calendar cal = Calendar.getInstance();
    cal.add(Calendar.MINUTE, -1);
    return cal.getTime().getTime();
  }
}
