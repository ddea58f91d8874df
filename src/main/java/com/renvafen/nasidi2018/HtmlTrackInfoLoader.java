package com.renvafen.nasidi2018;

import android.net.Uri;

import java.io.IOException;

/**
 * Gets a live stream's figures from its Shoutcast status page, /7.html on the stream's server,
 * whose body reads "current listeners,status,peak listeners,max listeners,unique listeners,
 * bitrate,title".
 */
public class HtmlTrackInfoLoader extends TrackInfoLoader<String, ShoutcastMetadata> {

	/**
	 * The status page could not be fetched.
	 */
	public static final int ERROR_NO_PAGE = -1;
	/**
	 * The server answered with an error status.
	 */
	public static final int ERROR_HTTP_STATUS = -2;
	/**
	 * The page is not a status page.
	 */
	public static final int ERROR_NOT_STATUS_PAGE = -3;

	private final WebFetcher.LoadListener listener;
	private String streamUri;
	private int error;

	public HtmlTrackInfoLoader(WebFetcher.LoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastMetadata doInBackground(String... uris) {
		streamUri = uris[0];
		String page;
		try {
			Uri stream = Uri.parse(streamUri);
			page = WebFetcher.fetch(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html");
		} catch (WebFetcher.HttpStatusException e) {
			error = ERROR_HTTP_STATUS;
			return null;
		} catch (IOException | RuntimeException e) {
			error = ERROR_NO_PAGE;
			return null;
		}
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			error = ERROR_NOT_STATUS_PAGE;
			return null;
		}
		try {
			ShoutcastMetadata metadata = new ShoutcastMetadata();
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.online = Integer.parseInt(fields[1].trim()) != 0;
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
			metadata.streamTitle = fields[6].trim();
			return metadata;
		} catch (NumberFormatException e) {
			error = ERROR_NOT_STATUS_PAGE;
			return null;
		}
	}

	@Override
	protected void onPostExecute(ShoutcastMetadata metadata) {
		if (metadata != null) {
			listener.onLoaded(metadata);
		} else {
			listener.onFailed(streamUri, error);
		}
	}
}
