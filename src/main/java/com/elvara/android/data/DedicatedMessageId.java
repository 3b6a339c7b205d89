package com.elvara.android.data;

/**
 * The Class DedicatedMessageId.
 */
public class DedicatedMessageId {
	
	/** 刷新花名册消息ID. */
	public static final String REFRESH_ROSTER = "0000000000";
}
