/*
 * Holds the server lists and the currently chosen HTTP and TCP addresses as static state, and
 * picks servers by counting failures per host. Failures are counted either in memory in mFailedMap
 * or in CommonPreferences; getMemoryBestServer and getPersistentBestServer build a host-to-count
 * map and hand it to getBestServer, which returns the list entry with the fewest failures.
 * resetAccessServers uses the in-memory counts to choose CURRENT_TCP_ADDRESS and then the HTTP
 * address, and the path getters append fixed paths to CURRENT_HTTP_ADDRESS.
 */
package com.elvara.im.conn;

import com.elvara.common.CommonPreferences;
import com.elvara.common.log.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class ServerAddress {
	private final static String TAG = "ServerAddress";

	/**
	 * The HTTP and TCP lists are read as parallel: resetAccessServers takes the HTTP entry at the
	 * same position as the chosen TCP entry.
	 */
	public static ArrayList<String> REMOTE_HTTP_SERVER;

	public static ArrayList<String> REMOTE_TCP_SERVER;

	public static ArrayList<String> REMOTE_PHOTO_SERVER;

	public static String CURRENT_HTTP_ADDRESS;

	public static String CURRENT_TCP_ADDRESS;

	/**
	 * Failure counts keyed by the host that getHost returns, so different URLs on one host share a
	 * count; cleared only by clearMemory.
	 */
	private static ConcurrentHashMap<String, Integer> mFailedMap = new ConcurrentHashMap<String, Integer>();

	/**
	 * Get the update server.
	 * 
	 * @return
	 */
	public static String getUpdateServer() {
		return CURRENT_HTTP_ADDRESS + PATH_UPDATE;
	}

	/**
	 * Get the app server.
	 * 
	 * @return
	 */
	public static String getAppServer() {
		return CURRENT_HTTP_ADDRESS + PATH_APPS;
	}

	/**
	 * Get the pay server.
	 * 
	 * @return
	 */
	public static String getPayServer() {
		return CURRENT_HTTP_ADDRESS + PATH_PAY;
	}

	/**
	 * Get the froyo server.
	 * 
	 * @return
	 */
	public static String getFroyoServer() {
		return CURRENT_HTTP_ADDRESS + PATH_FROYO;
	}

	/**
	 * Get the file transfer server.
	 * 
	 * @return
	 */
	public static String getFileServer() {
		return CURRENT_HTTP_ADDRESS + PATH_FILES;
	}

	/**
	 * Reset access servers: picks the TCP server with the fewest failures in
	 * memory and the HTTP server at the same position.
	 * 
	 */
	public static void resetAccessServers() {
		CURRENT_TCP_ADDRESS = resetTcpBestRootServer();

		// If the chosen TCP address is not in the list, for example null from an empty list, the
		// HTTP server is chosen by its own failure counts instead.
		int index = REMOTE_TCP_SERVER.indexOf(CURRENT_TCP_ADDRESS);
		if (index < 0) {
			CURRENT_HTTP_ADDRESS = resetHttpBestRootServer();
		} else {
			CURRENT_HTTP_ADDRESS = REMOTE_HTTP_SERVER.get(index);
		}

		Log.i(TAG, "Have reset to get access root server - tcp:" + CURRENT_TCP_ADDRESS + ", http:" + CURRENT_HTTP_ADDRESS);
	}

	private static String resetHttpBestRootServer() {
		Log.v(TAG, "action:resetHttpBestRootServer - " + REMOTE_HTTP_SERVER);
		return getMemoryBestServer(REMOTE_HTTP_SERVER);
	}

	private static String resetTcpBestRootServer() {
		Log.v(TAG, "action:resetTcpBestRootServer - " + REMOTE_TCP_SERVER);
		return getMemoryBestServer(REMOTE_TCP_SERVER);
	}

	/**
	 * Clear memory failed times.
	 * 
	 */
	public static void clearMemory() {
		mFailedMap.clear();
	}

	/**
	 * Increase failed count of the server in memory
	 * 
	 */
	public static void increaseMemoryFailed(String url) {
		Log.v(TAG, "action:increaseMemoryFailed - " + url);
		String host = getHost(url);
		if (host != null) {
			// A host not yet in the map starts at 1; otherwise its count goes up by one.
			Integer times = mFailedMap.get(host);
			if (times == null) {
				mFailedMap.put(host, 1);
			} else {
				mFailedMap.put(host, times + 1);
			}
		}
	}

	/**
	 * Increase failed count of this server in persistent
	 * 
	 */
	public static void increasePersistentFailed(String url) {
		String host = getHost(url);
		if (host != null) {
			CommonPreferences.increaseAppServerFailedTimes(host);
		}
	}

	/**
	 * Get best server in memory, the host that fewest failed recorded.
	 * 
	 * @param serverList
	 * @return
	 */
	public static synchronized String getMemoryBestServer(ArrayList<String> serverList) {
		Log.v(TAG, "action:getMemoryBestServer");
		if (mFailedMap == null) {
			mFailedMap = new ConcurrentHashMap<String, Integer>();
		}

		return getBestServer(mFailedMap, false, serverList);
	}

	/**
	 * Clear persistent failed times.
	 * 
	 */
	public static void clearPersistent(String... urls) {
		// Each argument is passed to CommonPreferences as it is; getPersistentBestServer passes a
		// host here, not a full URL.
		for (String url : urls) {
			CommonPreferences.clearAppServerFailedTimes(url);
		}
	}

	/**
	 * Get best server in persistent, best means the host that fewest failed
	 * recorded.
	 * 
	 * @param serverList
	 * @return
	 */
	public static synchronized String getPersistentBestServer(ArrayList<String> serverList) {
		Log.v(TAG, "action:getPersistentBestServer");
		ConcurrentHashMap<String, Integer> failedMap = new ConcurrentHashMap<String, Integer>();
		// Counts are read per host, and entries with no host are skipped.
		for (String url : serverList) {
			String host = getHost(url);
			if (host != null) {
				int num = CommonPreferences.getAppServerFailedTimes(host);
				// Over 65535 the host's stored count is cleared and treated as zero.
				if (num > 65535) { // 2^16 - 1
					// reset
					clearPersistent(host);
					num = 0;
				}
				failedMap.put(host, num);
			}
		}

		return getBestServer(failedMap, true, serverList);
	}

	private static synchronized String getBestServer(ConcurrentHashMap<String, Integer> failedMap,
			boolean isPersistent, ArrayList<String> serverList) {
		// A null or empty list yields null; a single entry is returned without looking at any
		// counts.
		if (serverList == null) {
			return null;
		} else {
			int size = serverList.size();
			if (size == 0) {
				return null;
			} else if (size == 1) {
				return serverList.get(0);
			}
		}

		int size = serverList.size();
		int[] failedTimes = new int[size];
		int index = 0;
		for (String url : serverList) {
			String host = getHost(url);
			if (host != null) {
				Integer o = failedMap.get(host);
				if (o != null) {
					failedTimes[index] = o;
				} else {
					failedTimes[index] = 0;
				}

				if (Log.isVerboseEnabled()) {
					Log.v(TAG, new StringBuilder("Failed host:").append(host).append(", times:")
							.append(failedTimes[index]).toString());
				}
				index++;
			}
		}

		// Maps each distinct count to the position of the last server that has it, since later
		// puts overwrite earlier ones.
		HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
		index = 0;
		for (int time : failedTimes) {
			map.put(time, index);
			index++;
		}

		// all servers have the same failed times
		if (map.size() <= 1) {
			Log.v(TAG, new StringBuilder("Same times, get the first one - ").append(serverList.get(0)).toString());
			return (serverList.get(0));
		}

		int[] alltimes = new int[map.size()];
		int i = 0;
		for (int key : map.keySet()) {
			alltimes[i] = key;
			i++;
		}

		// Sorting the distinct counts puts the smallest first; counts 3, 1, 1 map 3 to 0 and 1 to
		// 2, so the server at position 2 is returned.
		Arrays.sort(alltimes);

		int failedTime = alltimes[0];
		int smallIndex = map.get(failedTime);
		String url = serverList.get(smallIndex);

		Log.v(TAG, new StringBuilder("Best server (few failed times): ").append(failedTime)
				.append(", ").append(url).toString());

		return url;
	}

	// ~ facility methods ---------------------------------------------------------------------

	private static String getHost(String url) {
		if (url == null) {
			return null;
		}

		url = url.trim();
		if (url.startsWith("http://")) {
			URI uri;
			try {
				uri = new URI(url);
				// URI.getHost can return null when the authority does not parse as a server host,
				// and callers then skip the entry.
				url = uri.getHost();
				return url;
			} catch (URISyntaxException e) {
				Log.d(TAG, "Unexpected: invalid url - " + url);
				return null;
			}
		} else {
			return url;
		}
	}

	private static final String PATH_UPDATE = "/update";

	private static final String PATH_APPS = "/apps";

	private static final String PATH_PAY = "/pay";

	private static final String PATH_FROYO = "/froyo";

	private static final String PATH_FILES = "/files";
}
