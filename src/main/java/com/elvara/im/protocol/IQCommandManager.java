/*
 * Keeps pending IQ commands in one static concurrent map keyed by IQ id, shared by all callers.
 */
package com.elvara.im.protocol;

import java.util.concurrent.ConcurrentHashMap;

// IQ命令管理
// key=iq id,value = IQ 命令
public class IQCommandManager
{

	private static ConcurrentHashMap<Integer, String[]>	commands	= new ConcurrentHashMap<Integer, String[]>();

	public static void clear()
	{
		commands.clear();
	}

	public static void putIqCommand(int iqid, String[] value)
	{
		commands.put(iqid, value);
	}

	/**
	 * Returns null for an unknown id. A found entry is removed, so a later poll of the same id
	 * returns null unless it is put again.
	 */
	public static String[] pollIqCommand(int iqId)
	{
		String[] value = commands.get(iqId);
		commands.remove(iqId);
		return value;
	}

}
