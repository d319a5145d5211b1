/*
 * Two stateless helpers. One fetches a URL's body as bytes; the other computes the server clock
 * offset, which is stored as a string.
 */
package com.sylefen.sdk.json;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConfigurationHelper {

	/**
	 * GETs the url; its body, or null on any failure.
	 */
	public byte[] downloadFileToBytes(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				// Any status other than 200 returns null, including other 2xx codes. The finally
				// block still disconnects.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
				in.close();
				return out.toByteArray();
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			Log.w("EA", "Not to worry: Exception caught trying downloadFileToBytes, returning null", e);
			return null;
		}
	}

	/**
	 * The server clock's offset from the local one, in seconds.
	 */
	public String getOffsetAsString(long serverEpochSeconds, long localMillis) {
		// For example, server time 1000 s and local time 998500 ms give 1000 - 998 = 2. Integer
		// division drops the leftover milliseconds.
		return String.valueOf(serverEpochSeconds - localMillis / 1000);
	}
}
