/*
 * Holds the string values used for chat states: composing, pause, active, inactive and gone.
 */
package com.elvara.im;

public class ChatState {
	
	public static final String COMPOSING = "composing";

	public static final String PAUSE = "pause";

	public static final String ACTIVE = "active";

	public static final String INACTIVE = "inactive";

	public static final String GONE = "gone";
	
}
