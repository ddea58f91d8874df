package com.renvafen.nasidi2018;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a small web page, such as a stream's status page, or opens a remote file.
 */
public final class WebFetcher {

	private static final int TIMEOUT_MILLIS = 10000;

	/**
	 * Receives the stream's figures, or the address of the page that failed and the error.
	 */
	public interface LoadListener {
		void onLoaded(ShoutcastMetadata metadata);

		void onFailed(String url, int error);
	}

	/**
	 * Thrown when the server answers with an error status.
	 */
	public static class HttpStatusException extends IOException {
		public HttpStatusException(int status) {
			super("HTTP " + status);
		}
	}

	private WebFetcher() {
	}

	/**
	 * The page's text. Some stream servers serve their status pages to browsers only, hence the
	 * browser user agent.
	 */
	public static String fetch(String url) throws IOException {
		InputStream in = open(url);
		try {
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				page.write(buffer, 0, count);
			}
			return page.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * The body of the file at this address, as a browser asks for it.
	 */
	public static InputStream open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		int status = connection.getResponseCode();
		if (status >= 400) {
			connection.disconnect();
			throw new HttpStatusException(status);
		}
		return connection.getInputStream();
	}
}
