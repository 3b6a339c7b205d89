/*
 * Carries one resolved notification: its type code, inner and outer text, a type-dependent data
 * payload and the sender's display fields.
 */
package com.elvara.android.data;

import com.elvara.android.utils.SU;

public class NotificationObject {
    public static final String TAG = "NotificationObject";
    
    public int type;
    public String desc;
    public String outerDesc;
    public Object data;

    public int uid;
    public String photoId;
    public int sex;
    public int age;
    public int constellation;
    public String nickName;
    public String remarkName;
    public int distance;
    public long updateTime;
    
    public NotificationObject(){}
    
    /**
     *  获取用户名称.若备注名不为空，则显示备注名，若为空，显示昵称
     */
	public String getPossibleName() {
		if (SU.isEmpty(remarkName))
			return nickName;
		return remarkName;
	}

    public NotificationObject(int type, String desc, String enterAction, String data) {
        this.type = type;
        this.desc = desc;
        this.data = data;
    }

    @Override
    public String toString() {
        // Output starts with Object.toString, i.e. class name and identity hash, followed by desc
        // and data.
        return super.toString() + ",desc:" + desc + ",data:" + data;
    }

}
