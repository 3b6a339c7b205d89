/*
 * Abstract transport beneath a connection. It holds the server URL, and subclasses implement
 * sending, renewing, closing and the last-packet time. Static helpers handle the HTTP body.
 * getCompressedEntity gzips request bytes, getUngzippedContent unwraps a gzip response stream, and
 * getResponse reads the whole stream into a KKResponse, marking some error statuses as
 * unparseable. ConnectorID hands out increasing string ids.
 */
package com.elvara.im.conn;

import com.elvara.common.log.Log;
import com.elvara.im.protocol.KKException;
import com.elvara.im.protocol.KKResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.ByteArrayBuffer;

public abstract class BaseConnector {

	protected static final boolean _isGzipEnabled = false;
	/**
	 * Non-final, so it can be changed at run time; getCompressedEntity leaves arrays shorter than
	 * this value uncompressed.
	 */
	public static long DEFAULT_SYNC_MIN_GZIP_BYTES = 1;

	public static final int STATUS_ABNORMAL_RETRY = 101;
	
	protected static final int DIFF_INVALID_REQUEST_ID = 5;
	
	private static final String TAG = "BaseConnector";
	protected String mServerUrl;

	public BaseConnector(String serverUrl) {
		mServerUrl = serverUrl;
	}


	public void resetServerUrl(String serverUrl) {
		mServerUrl = serverUrl;
	}

	public void shutdown() {
	}

	public boolean isConnected() {
		return false;
	}

	public boolean isConnecting() {

		return false;
	}

	public abstract long getLastPacketActiveTime();


	public abstract void renewConnector(boolean isSwitchNetwork);

	public abstract void send(int messageID, int responseType, byte[] data);

	protected void debug(String format, Object... args) {
		Log.d(TAG, MessageFormat.format(format, args));
	}

	public abstract void close();
	
    /**
     * Ids start at 1000 and getNext increments before returning, so the first id is "1001"; after
     * resetId the next one is "1".
     */
    public static class ConnectorID {
        private static int id = 1000;

        public static String getNext() {
            id++;
            return String.valueOf(id);
        }

        public static int getCurrentId() {
            return id;
        }

        public static void resetId(){
        	id = 0;
        }
    }

	/**
	 * At the threshold of 1, any non-empty data is gzipped; only an empty array is sent as is.
	 */
	public static AbstractHttpEntity getCompressedEntity(byte[] data)
			throws IOException {
		AbstractHttpEntity entity;
		// With the threshold at 1, a 0-byte array takes this branch and a 1-byte array is gzipped.
		if (data.length < DEFAULT_SYNC_MIN_GZIP_BYTES) {
			entity = new ByteArrayEntity(data);
		} else {
			ByteArrayOutputStream arr = new ByteArrayOutputStream();
			OutputStream zipper = new GZIPOutputStream(arr);
			zipper.write(data);
			// Closing the gzip stream before toByteArray writes the gzip trailer, so the copied
			// bytes form a complete gzip body.
			zipper.close();
			entity = new ByteArrayEntity(arr.toByteArray());
			entity.setContentEncoding("gzip");
		}
		return entity;
	}

	@SuppressWarnings("resource")
	public static InputStream getUngzippedContent(HttpEntity entity)
			throws IOException {
		// The stream is returned unwrapped when there is no content encoding header or value. Any
		// value containing "gzip", such as "x-gzip", gets wrapped.
		InputStream responseStream = entity.getContent();
		if (responseStream == null)
			return responseStream;
		Header header = entity.getContentEncoding();
		if (header == null)
			return responseStream;
		String contentEncoding = header.getValue();
		if (contentEncoding == null)
			return responseStream;
		if (contentEncoding.contains("gzip")) {
			Log.v(TAG, "Received zipped response");
			// The GZIPInputStream constructor reads the gzip header at once, so a body that is not
			// gzip makes this throw IOException.
			responseStream = new GZIPInputStream(responseStream);
		}
		return responseStream;
	}

	@SuppressWarnings("resource")
	public static KKResponse getResponse(int status, InputStream instream,
			long responseLength) throws IOException, KKException {
		if (Log.isVerboseEnabled()) {
			Log.v(TAG, "responsed content-length - " + responseLength);
		}
		if (instream == null) {
			Log.e(TAG, "response input stream is null");
			return null;
		}

		// The buffer is sized with an int, so a declared length above Integer.MAX_VALUE is refused
		// before any reading.
		if (responseLength > Integer.MAX_VALUE) {
			throw new IllegalArgumentException(
					"HTTP entity too large to be buffered in memory");
		}
		// A negative length means it is unknown and starts the buffer at 4096 bytes. The buffer
		// grows as chunks are appended, so a wrong declared length does not cut the data.
		long capacity = (responseLength < 0) ? 4096 : responseLength;
		ByteArrayBuffer buffer = new ByteArrayBuffer((int)capacity);

		try {
			byte[] tmp = new byte[4096];
			int l;
			while ((l = instream.read(tmp)) != -1) {
				buffer.append(tmp, 0, l);
			}
		} finally {
			// The input stream is closed even when a read throws.
			instream.close();
		}
		byte[] data = buffer.toByteArray();
		buffer.clear();

		// Error statuses carry no parseable payload
		boolean canParseData = true;
		// Only 404, 500, 502, 504 and 415 are marked unparseable; any other status, such as 400 or
		// 503, keeps canParseData true.
		if (404 == status || 500 == status || 502 == status
				|| 504 == status || 415 == status ) {
			canParseData = false;
		}
		return new KKResponse(data, data.length, canParseData );
	}

	
}
