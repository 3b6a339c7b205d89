/*
 * Serializable record of a friend's changed details: a user id, a nickname, two update times, a
 * type and a long flag word. toUpdateString prints them, and the class does not override toString.
 */
package com.elvara.im.protocol.model;

import java.io.Serializable;

/**
 * Friend Update Information
 */
public class FriendUpdate implements Serializable {
  
  private static final long serialVersionUID = 2723203179289073829L;
  
  public int uid;
  public String nickName;
  public long lastInfoUpdate;
  public long lastAvatarUpdate;
  public int userType;
  public long businessFlag;

  /**
   * The two update times arrive as int and are widened to long on assignment, so the stored value
   * is the same number, such as 1500 staying 1500, but a caller cannot pass anything above
   * Integer.MAX_VALUE.
   */
  public FriendUpdate(int uid, String nickName, int lastInfoUpdate, 
      int lastAvatarUpdate, int userType, long businessFlag) {
    this.uid = uid;
    this.nickName = nickName;
    this.lastInfoUpdate = lastInfoUpdate;
    this.lastAvatarUpdate = lastAvatarUpdate;
    this.userType = userType;
    this.businessFlag = businessFlag;
  }

  public String toUpdateString() {
    return new StringBuilder(
        "userId:").append(uid).append(", nickName:").append(nickName).append(
            ", lastInfoUpdate:").append(lastInfoUpdate).append(
                ", lastAvatarUpdate:").append(lastAvatarUpdate).append(
                    ", type:").append(userType).append(", businessFlag:").append(
                        businessFlag).toString();
  }

}
