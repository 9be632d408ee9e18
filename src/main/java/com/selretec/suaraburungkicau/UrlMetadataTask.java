package com.selretec.suaraburungkicau;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an online file from its address. The retriever takes an http(s) address
 * only in its (uri, headers) form; no extra headers are sent.
 */
public class UrlMetadataTask extends MetadataTask.TagTask<String>
{
	public UrlMetadataTask(TrackInfoCallback callback, Runnable unreadable, Runnable failure)
	{
		super(callback, unreadable, failure);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String uri)
	{
		retriever.setDataSource(uri, new HashMap<String, String>());
	}
}
