/*
 * Describes one playlist entry and decides what the player and cache may do with it. isAsset picks
 * the asset path, isWebLink and isDownloadable gate network and cache use by URL scheme and type,
 * and isSameAs compares tracks by type and URL only. Items travel between components as
 * Parcelables.
 */
package com.velvodex.seventeen;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset under the playlist folder, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

	/** Where a track comes from. Its name, in any case, is the value of a track-types array. */
	public enum Type {
		ASSET,
		REMOTE,
		STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** An unknown or missing name is read as a remote file. */
		static Type parse(String name) {
			try {
				// Trimmed and upper-cased, so " stream " and "Stream" both give STREAM; a null
				// name throws NullPointerException, which is caught like an unknown name.
				return valueOf(name.trim().toUpperCase(Locale.US));
			} catch (RuntimeException e) {
				return REMOTE;
			}
		}
	}

	/**
	 * Private and reached only through empty(), so every caller shares this instance.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.REMOTE);

	public final String url;
	public final String title;
	public final String description;
	public final Type type;
	/**
	 * Unlike the fields above, these are set after construction and stay null until then.
	 */
	public String artist;
	public String album;
	public String year;

	public AudioItem(String url, String title, String description, Type type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** The one item that stands for no track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isWebLink() {
		String lower = url == null ? "" : url.toLowerCase(Locale.US);
		return !isAsset() && (lower.startsWith("http://") || lower.startsWith("https://"));
	}

	/** A file that can be kept in the download cache; a live stream never ends, so it is not. */
	public boolean isDownloadable() {
		// An https STREAM is a web link but not downloadable, and an ASSET is neither, whatever
		// its url.
		return isWebLink() && !type.isLiveStream();
	}

	/** The same track: the same source at the same URL. */
	public boolean isSameAs(AudioItem other) {
		// Titles and metadata are ignored, so the same URL with another title is the same track,
		// but the same URL as ASSET and as REMOTE is not.
		return other != null && type == other.type
				&& (url == null ? other.url == null : url.equals(other.url));
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls are the same; a null and a non-null item are not, whichever comes first.
		return a == b || (a != null && a.isSameAs(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order of these writes must match the reads in createFromParcel exactly.
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Uses valueOf rather than parse, since writeToParcel always writes an exact constant
			// name.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					Type.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
