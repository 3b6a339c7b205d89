/*
 * Serializable report of what happened to one pushed system message: its business type, id and
 * type, the user's action code and extra info. equals compares all five fields, and hashCode mixes
 * the same five, so equal reports also hash alike in hash-based collections.
 */
package com.elvara.im.protocol.model;

import com.elvara.common.utils.StringUtils;

import java.io.Serializable;

public class SystemPushReturn implements Serializable{
	
	/**
	 * Action codes 1 to 9, described by the trailing notes. The constructor does not check userOpt
	 * against them.
	 */
	public static int OPT_MSG_RECEIVE = 1;//客户端收到消息
	public static int OPT_MSG_SHOW = 2;//客户端显示消息
	public static int OPT_MSG_DIMISSON = 3;//关闭客户端
	public static int OPT_MSG_CLICK = 4;//点击
	public static int OPT_MSG_CLOSE = 5;//消息被关闭
	public static int OPT_MSG_OVERRIDE = 6;//消息被覆盖
	public static int OPT_MSG_IGNORE = 7;//消息被忽略
	public static int OPT_MSG_TIMEOUT = 8;//消息超时
	public static int OPT_MSG_RE_RECEIVED_GIVE_UP = 9;//客户端判定为重复消息，或者自定义逻辑认为无需收到
	
	public int businessType;
	public int msgId;
	public  int msgType;
	public int userOpt;
	public  String exinfo;
	
	public SystemPushReturn(int businessType,
					int msgId,
					int msgType,
					int userOpt,
					String exinfo){
		this.businessType = businessType;
		this.msgId = msgId;
		this.msgType = msgType;
		this.userOpt = userOpt;
		this.exinfo = exinfo;
	}

	@Override
	public String toString() {
		return "businessType:" + businessType
				+ ", msgId:" + msgId 
				+ ",msgType:" + msgType 
				+ ",userOpt:" + userOpt
				+ ",exinfo:" + exinfo;
	}
	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof SystemPushReturn) {
			SystemPushReturn another = (SystemPushReturn) o;
			boolean o2 = msgId == another.msgId
					&& userOpt == another.userOpt
					&& businessType == another.businessType
					&& msgType == another.msgType
					&& StringUtils.equals(exinfo, another.exinfo)
					;
			return o2;
		}
		return false;
	}

	@Override
	public int hashCode() {
		int result = msgId;
		result = 31 * result + userOpt;
		result = 31 * result + businessType;
		result = 31 * result + msgType;
		// A null exinfo adds 0, so hashCode does not throw for reports without extra info.
		result = 31 * result + (exinfo == null ? 0 : exinfo.hashCode());
		return result;
	}
	
	
}
