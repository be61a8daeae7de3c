/*
 * Performs blocking HTTP GET requests with optional request headers and returns the response as a
 * String. The one-argument overload delegates with no headers.
 */
package com.ralveto.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class NetUtils {
	public static String httpGet(String url) throws IOException {
		return httpGet(url, null);
	}

	public static String httpGet(String url, Map<String, String> headers)
			throws IOException {
		// An interrupted thread gets null back without any connection being opened.
		if (Thread.currentThread().isInterrupted()) {
			return null;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			if (headers != null) {
				for (Map.Entry<String, String> h : headers.entrySet()) {
					connection.setRequestProperty(h.getKey(), h.getValue());
				}
			}
			// Any status other than 200 returns the status text instead of the body, so the
			// returned String alone does not tell a body from an error message.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return IOUtils.toString(new BufferedInputStream(connection
						.getInputStream()));
			} else {
				return connection.getResponseMessage();
			}

		} finally {
			// Runs after a successful read, after an error status, and when reading throws.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

}
