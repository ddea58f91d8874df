package com.renvafen.nasidi2018;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S) for AudioCacheService, asking for ACCEPT_HEADER and
 * refusing a reply of one of the UNACCEPTABLE_MIME_TYPES. It reports DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED and ERROR (ERROR_MESSAGE) as local
 * broadcasts that carry the request's extras back. Its CANCEL action stops the downloads of
 * FROM_URI requested up to the cancel's TIMESTAMP.
 */
public class FileDownloader extends IntentService {

	private static final String EXTRA = "com.renvafen.nasidi2018.extra.";

	/** Time of the last cancel of each URI. */
	private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * A cancel is noted here, on the main thread, since the worker thread may be busy with the very
	 * download that it stops.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.renvafen.nasidi2018.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private static boolean isCancelled(Intent request) {
		Long cancelled = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
		return cancelled != null && cancelled >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
	}

	private Intent report(String result, Intent request) {
		return new Intent("com.renvafen.nasidi2018.FileDownloader.broadcast." + result).putExtras(request);
	}

	private void send(Intent report) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(report);
	}

	/**
	 * The file is written beside its target and takes the target's place only when complete, so a
	 * failed or cancelled download leaves no file behind.
	 */
	@Override
	protected void onHandleIntent(Intent request) {
		if (request.getAction() != null) {
			return; // a cancel, already noted
		}
		File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		File part = new File(file.getPath() + ".part");
		String result = "CANCELLED";
		String error = null;
		HttpURLConnection connection = null;
		try {
			if (!isCancelled(request)) {
				send(report("DOWNLOADING", request));
				connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
				String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
				if (accept != null) {
					connection.setRequestProperty("Accept", accept);
				}
				if (connection.getResponseCode() / 100 != 2) {
					throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
				}
				String type = connection.getContentType();
				ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
				if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
					throw new IOException("Unacceptable type " + type);
				}
				long total = connection.getContentLength();
				long done = 0;
				long reported = 0;
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(part);
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0 && !isCancelled(request); done += n) {
						out.write(buffer, 0, n);
						// about once a second at most
						if (System.currentTimeMillis() - reported >= 1000) {
							reported = System.currentTimeMillis();
							send(report("PROGRESS", request).putExtra(EXTRA + "PROGRESS_BYTES", done + n)
									.putExtra(EXTRA + "TOTAL_BYTES", total));
						}
					}
				} finally {
					out.close();
					in.close();
				}
				if (!isCancelled(request)) {
					if (!part.renameTo(file)) {
						throw new IOException("Cannot write " + file);
					}
					result = "DOWNLOADED";
				}
			}
		} catch (IOException e) {
			result = "ERROR";
			error = e.getMessage();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			part.delete();
		}
		send(report(result, request).putExtra(EXTRA + "ERROR_MESSAGE", error));
	}
}
