/*
 * Immutable description of one track, made only through Builder, whose build turns each null
 * string into "" and a null type into ASSET. Two comparisons exist: equals checks every field,
 * while same checks only type and a trimmed, case-insensitive address. The Parcel form writes the
 * six strings and then the type's name, and CREATOR reads them back in that order.
 */
package com.selretec.suaraburungkicau;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a file bundled in the playlist's asset folder, an online file or a live
 * stream.
 */
public final class AudioItem implements Parcelable
{
	public enum Type
	{
		ASSET, // bundled in the app's assets, under the playlist folder
		URL, // an online file, which can be downloaded into the cache
		STREAM; // a live stream

		public boolean isStream()
		{
			return this == STREAM;
		}
	}

	/**
	 * With no builder field set, every string is "" and the type is ASSET; empty() hands out this
	 * one shared instance.
	 */
	private static final AudioItem EMPTY = new Builder().build();

	public final String uri;
	public final String title;
	public final String description;
	public final String artist;
	public final String album;
	public final String year;
	public final Type type;

	/**
	 * Because of these defaults the fields are never null, so equals and hashCode can call methods
	 * on them directly.
	 */
	private AudioItem(Builder builder)
	{
		uri = builder.uri != null ? builder.uri : "";
		title = builder.title != null ? builder.title : "";
		description = builder.description != null ? builder.description : "";
		artist = builder.artist != null ? builder.artist : "";
		album = builder.album != null ? builder.album : "";
		year = builder.year != null ? builder.year : "";
		type = builder.type != null ? builder.type : Type.ASSET;
	}

	/**
	 * True for both URL and STREAM, since either is opened from its address rather than from the
	 * assets.
	 */
	public boolean isUrl()
	{
		return type != Type.ASSET;
	}

	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	/**
	 * Only URL counts, so live streams never go into the audio cache.
	 */
	public boolean isCacheable()
	{
		return type == Type.URL;
	}

	public static AudioItem empty()
	{
		return EMPTY;
	}

	// Two items are the same track when they have the same type and address
	public static boolean same(AudioItem a, AudioItem b)
	{
		if (a == null || b == null) return a == b;
		return a.type == b.type && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	public static String normalizeUri(String uri)
	{
		return uri != null ? uri.trim() : "";
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (!(o instanceof AudioItem)) return false;
		AudioItem other = (AudioItem) o;
		return type == other.type && uri.equals(other.uri) && title.equals(other.title)
				&& description.equals(other.description) && artist.equals(other.artist)
				&& album.equals(other.album) && year.equals(other.year);
	}

	@Override
	public int hashCode()
	{
		// Uses only uri and type, both checked by equals, so equal items hash alike.
		return 31 * uri.hashCode() + type.hashCode();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			Builder builder = new Builder();
			builder.uri = in.readString();
			builder.title = in.readString();
			builder.description = in.readString();
			builder.artist = in.readString();
			builder.album = in.readString();
			builder.year = in.readString();
			// valueOf needs the name that writeToParcel stored last, after the six strings.
			builder.type = Type.valueOf(in.readString());
			return builder.build();
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};

	public static final class Builder
	{
		public String uri;
		public String title;
		public String description;
		public String artist;
		public String album;
		public String year;
		public Type type;

		public AudioItem build()
		{
			return new AudioItem(this);
		}
	}
}
