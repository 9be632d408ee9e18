package com.selretec.suaraburungkicau;

/**
 * A stream's status as its SHOUTcast server gives it (the seven fields of its 7.html page), or the
 * empty result when there is no usable status.
 */
public final class TrackResult
{
	private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "", 0);

	public final int currentListeners;
	public final int streamStatus; // 1 while a source feeds the stream, 0 when it is down
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate; // kbit/s
	private final String songTitle;
	// 0 for a status; otherwise the TrackResolver error code of a look-up that got none
	final int error;

	TrackResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String songTitle)
	{
		this(currentListeners, streamStatus, peakListeners, maxListeners, uniqueListeners, bitrate, songTitle, 0);
	}

	private TrackResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle, int error)
	{
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
		this.error = error;
	}

	// The song now playing, "" when the server names none
	public String getSongTitle()
	{
		return songTitle;
	}

	// The one shared result without a status; the screen tells it apart by identity
	public static TrackResult empty()
	{
		return EMPTY;
	}

	// A look-up that got no status, with the reason's TrackResolver code
	static TrackResult failure(int error)
	{
		return new TrackResult(0, 0, 0, 0, 0, 0, "", error);
	}
}
