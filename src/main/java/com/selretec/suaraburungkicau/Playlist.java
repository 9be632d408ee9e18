package com.selretec.suaraburungkicau;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * A list of tracks with the current track, the shuffle order and the repeat and shuffle modes.
 * The bundled tracks of a playlist lie in the app's assets under its folder.
 */
public class Playlist
{
	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	// Why the player moves on: the user asked, the track completed, or it could not be played
	public enum SkipReason
	{
		MANUAL, COMPLETED, ERROR
	}

	public enum UpdateMode
	{
		AUTOMATIC, MANUAL
	}

	private static Random random;

	public String id;
	public String title;
	public String subtitle;
	public String description;
	public String icon;
	public String author;
	public String folder;
	public String sourceUrl;
	public long lastUpdated;
	public UpdateMode updateMode = UpdateMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.State playerState = AudioService.State.Stopped;
	public ArrayList<AudioItem> items = new ArrayList<AudioItem>();
	public ArrayList<Integer> shuffleOrder;
	private int currentIndex = -1;

	Playlist()
	{
	}

	// A playlist read back from its saved file
	public Playlist(PlaylistFile file, Context context) throws IOException
	{
		try
		{
			JSONObject json = file.json;
			id = json.optString("id", null);
			title = json.optString("title", null);
			subtitle = json.optString("subtitle", null);
			description = json.optString("description", null);
			icon = json.optString("icon", null);
			author = json.optString("author", null);
			folder = json.optString("folder", null);
			sourceUrl = json.optString("sourceUrl", null);
			lastUpdated = json.getLong("lastUpdated");
			updateMode = UpdateMode.valueOf(json.getString("updateMode"));
			shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			JSONArray array = json.getJSONArray("items");
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject object = array.getJSONObject(i);
				AudioItem.Builder builder = new AudioItem.Builder();
				builder.uri = object.getString("uri");
				builder.title = object.optString("title");
				builder.description = object.optString("description");
				builder.artist = object.optString("artist");
				builder.album = object.optString("album");
				builder.year = object.optString("year");
				builder.type = AudioItem.Type.valueOf(object.getString("type"));
				items.add(builder.build());
			}
			JSONArray order = json.optJSONArray("shuffleOrder");
			if (order != null)
			{
				shuffleOrder = new ArrayList<Integer>(order.length());
				for (int i = 0; i < order.length(); i++)
					shuffleOrder.add(order.getInt(i));
			}
			setCurrentIndex(json.optInt("currentIndex", -1));
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException("Bad playlist file: " + e.getMessage(), e);
		}
	}

	// Online playlists can be refreshed, so they go through the playlist manager
	public static boolean isExpandable(Context context)
	{
		return NetworkUtil.isNetworkAvailable(context);
	}

	// Makes the random source that shuffle orders are drawn from
	public static synchronized void prepare()
	{
		if (random == null) random = new Random();
	}

	public int size()
	{
		return items != null ? items.size() : 0;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		if (index == -1 || isValidIndex(index)) currentIndex = index;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public boolean isCurrent(int index)
	{
		return index != -1 && index == currentIndex;
	}

	// The name the track is kept under in the audio cache
	public String getFileName(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public boolean isSame(Playlist other)
	{
		return other != null && id != null && id.equals(other.id);
	}

	public void shuffle()
	{
		prepare();
		ArrayList<Integer> order = new ArrayList<Integer>(size());
		for (int i = 0; i < size(); i++)
			order.add(i);
		Collections.shuffle(order, random);
		shuffleOrder = order;
	}

	// Position of a track in the playing order, and the track at a position
	private boolean shuffled()
	{
		return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size();
	}

	private int positionOf(int index)
	{
		return shuffled() ? shuffleOrder.indexOf(index) : index;
	}

	private int indexAt(int position)
	{
		return shuffled() ? shuffleOrder.get(position) : position;
	}

	/**
	 * Moves to the next track in the playing order and returns its index. A manual skip wraps after
	 * the last track. When a track ends, ONE_TRACK stays on it, ALL_TRACKS wraps and OFF returns -1
	 * after the last track, leaving the current index as it is.
	 */
	public int next(SkipReason reason)
	{
		if (size() == 0) return -1;
		if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled()) shuffle();
		if (reason == SkipReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return currentIndex;
		int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
		if (position >= size())
		{
			if (reason != SkipReason.MANUAL && repeatMode == RepeatMode.OFF) return -1;
			position = 0;
		}
		currentIndex = indexAt(position);
		return currentIndex;
	}

	// Moves to the previous track in the playing order, wrapping before the first
	public int previous()
	{
		if (size() == 0) return -1;
		if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled()) shuffle();
		int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
		if (position < 0) position = size() - 1;
		currentIndex = indexAt(position);
		return currentIndex;
	}

	/**
	 * Builds a playlist from the track arrays of the resources.
	 */
	public static class PlaylistExpander
	{
		public enum PlaylistExpanderState
		{
			RUNNING, WAITING, EXPANDING, EXPANDED, CANCELLED
		}

		// The asset folder of the playlist; a playlist keeps it as its subtitle too, so that an
		// expander made from a playlist's id and subtitle finds the same folder.
		public String baseName;
		public String id;
		public String title;
		public String description;
		public String icon;
		public String author;
		public ArrayList<AudioItem> items;
		public long timestamp;
		public volatile PlaylistExpanderState state = PlaylistExpanderState.WAITING;
		public UpdateMode updateMode = UpdateMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		public PlaylistExpander(Context context)
		{
		}

		public PlaylistExpander(String id, String subtitle)
		{
			this.id = id;
			this.baseName = subtitle;
		}

		// Builds the items from the four arrays, as the screen's default playlist does
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			if (isCancelled()) return this;
			state = PlaylistExpanderState.RUNNING;
			items = null;
			if (files != null && titles != null && descriptions != null && types != null
					&& files.length == titles.length && files.length == descriptions.length
					&& files.length == types.length)
			{
				items = new ArrayList<AudioItem>(files.length);
				for (int i = 0; i < files.length; i++)
				{
					if (isCancelled()) return this;
					AudioItem.Builder itemBuilder = new AudioItem.Builder();
					itemBuilder.uri = files[i];
					itemBuilder.title = titles[i];
					itemBuilder.description = descriptions[i];
					itemBuilder.type = AudioItem.Type.valueOf(types[i]);
					items.add(itemBuilder.build());
				}
			}
			timestamp = System.currentTimeMillis();
			state = PlaylistExpanderState.EXPANDED;
			return this;
		}

		public void cancel()
		{
			state = PlaylistExpanderState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == PlaylistExpanderState.CANCELLED;
		}

		public Playlist build()
		{
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.subtitle = baseName;
			playlist.description = description;
			playlist.icon = icon;
			playlist.author = author;
			playlist.folder = baseName;
			playlist.lastUpdated = timestamp;
			playlist.updateMode = updateMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			if (items != null) playlist.items = new ArrayList<AudioItem>(items);
			if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
			return playlist;
		}
	}

	/**
	 * The saved form of a playlist: JSON in one of the app's own files.
	 */
	public static class PlaylistFile
	{
		public enum PlaylistFileState
		{
			LOADING, SAVING, SAVED, CANCELLED, ERROR
		}

		public volatile PlaylistFileState state;
		public long lastModified;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistFile()
		{
		}

		public PlaylistFile(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean hasError()
		{
			return state == PlaylistFileState.ERROR;
		}

		// Reads the file; FileNotFoundException when the app has no such file
		public void load(Context context, String filename) throws IOException
		{
			state = PlaylistFileState.LOADING;
			InputStream in = context.openFileInput(filename);
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1 && state != PlaylistFileState.CANCELLED)
					bytes.write(buffer, 0, count);
				lastModified = context.getFileStreamPath(filename).lastModified();
				json = new JSONObject(bytes.toString("UTF-8"));
			}
			catch (JSONException e)
			{
				throw new IOException("Bad playlist file: " + e.getMessage(), e);
			}
			finally
			{
				in.close();
			}
		}

		public void write(DataOutputStream out) throws IOException
		{
			try
			{
				JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("subtitle", playlist.subtitle);
				json.put("description", playlist.description);
				json.put("icon", playlist.icon);
				json.put("author", playlist.author);
				json.put("folder", playlist.folder);
				json.put("sourceUrl", playlist.sourceUrl);
				json.put("lastUpdated", playlist.lastUpdated);
				json.put("updateMode", playlist.updateMode.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("currentIndex", playlist.getCurrentIndex());
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					JSONObject object = new JSONObject();
					object.put("uri", item.uri);
					object.put("title", item.title);
					object.put("description", item.description);
					object.put("artist", item.artist);
					object.put("album", item.album);
					object.put("year", item.year);
					object.put("type", item.type.name());
					array.put(object);
				}
				json.put("items", array);
				if (playlist.shuffleOrder != null) json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
				out.write(json.toString().getBytes("UTF-8"));
			}
			catch (JSONException e)
			{
				throw new IOException(e.getMessage(), e);
			}
		}
	}
}
