package com.selretec.suaraburungkicau;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the app's assets, from the AssetFileDescriptor that
 * AssetManager.openFd gave for it (closed here once read).
 */
public class AssetMetadataTask extends MetadataTask.TagTask<AssetFileDescriptor>
{
	public AssetMetadataTask(TrackInfoCallback callback, Runnable unreadable, Runnable failure)
	{
		super(callback, unreadable, failure);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor)
	{
		try
		{
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
					descriptor.getLength());
		}
		finally
		{
			try
			{
				descriptor.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
