package com.renvafen.nasidi2018;

/**
 * The tags read from an audio file.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
}
