package com.selretec.suaraburungkicau;

/**
 * The tags read from a track's file for the track info dialog. A tag the file lacks is null.
 */
public final class TrackInfo
{
	public final String artist;
	public final String album;
	public final String year;

	public TrackInfo(String artist, String album, String year)
	{
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
