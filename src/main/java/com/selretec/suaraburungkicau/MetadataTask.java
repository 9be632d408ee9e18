package com.selretec.suaraburungkicau;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The AsyncTask base of the three track look-ups: a stream's SHOUTcast status
 * (ShoutcastMetadataTask) and the tags of a bundled or an online file (AssetMetadataTask,
 * UrlMetadataTask). The screen keeps the running one and cancels it with cancel(true); a cancelled
 * task reports nothing (AsyncTask then skips onPostExecute).
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
	// Receives a stream's status on the main thread
	public interface Listener
	{
		void onMetadata(TrackResult result);
	}

	/**
	 * A file's look-up: reads the artist, album and year tags with MediaMetadataRetriever, then
	 * reports on the main thread one of three outcomes: the tags; a file that opened but has none
	 * of them (unreadable); or a file the retriever could not open (failure).
	 */
	abstract static class TagTask<Params> extends MetadataTask<Params, TrackInfo>
	{
		private final TrackInfoCallback callback;
		private final Runnable unreadable;
		private final Runnable failure;
		private boolean failed; // written in doInBackground, read in onPostExecute

		TagTask(TrackInfoCallback callback, Runnable unreadable, Runnable failure)
		{
			this.callback = callback;
			this.unreadable = unreadable;
			this.failure = failure;
		}

		// Points the retriever at the file; a RuntimeException when the file can't be opened
		abstract void setDataSource(MediaMetadataRetriever retriever, Params source);

		@Override
		protected TrackInfo doInBackground(Params... sources)
		{
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try
			{
				setDataSource(retriever, sources[0]);
				String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
				if (artist == null && album == null && year == null) return null;
				return new TrackInfo(artist, album, year);
			}
			catch (RuntimeException e)
			{
				failed = true;
				return null;
			}
			finally
			{
				try
				{
					retriever.release();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPostExecute(TrackInfo info)
		{
			if (failed) failure.run();
			else if (info == null) unreadable.run();
			else callback.onTrackInfo(info);
		}
	}
}
