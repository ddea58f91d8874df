package com.renvafen.nasidi2018;

/**
 * The figures of a Shoutcast stream's status page: listeners, bitrate, whether the stream is up,
 * and the title playing now.
 */
public class ShoutcastMetadata {

	private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

	public boolean online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String streamTitle = "";

	/**
	 * The result that has nothing to show; callers compare it by identity.
	 */
	public static ShoutcastMetadata empty() {
		return EMPTY;
	}

	public String getStreamTitle() {
		return streamTitle;
	}
}
