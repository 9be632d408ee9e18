package com.selretec.suaraburungkicau;

/**
 * Receives, on the main thread, the tags that a file look-up read.
 */
public interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo info);
}
