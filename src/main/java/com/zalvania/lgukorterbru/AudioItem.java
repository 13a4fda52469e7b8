/*
 * Describes one playlist track and moves between components as a Parcelable. Its uri decides how
 * it is played: isRemote covers http or https URLs, isAsset covers relative paths, and anything
 * else is a local file. normalizeUri and isSameTrack compare tracks by location alone, ignoring
 * titles and tags.
 */
package com.zalvania.lgukorterbru;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path relative to the playlist's audioFolder, an
 * absolute file path, or an http(s) URL.
 */
public class AudioItem implements Parcelable {
	/** Track types, named in lower case in R.array.Audio522422_track_types. */
	public enum Type {
		AUDIO, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		static Type parse(String name) {
			// Anything other than "live_stream", ignoring case and surrounding spaces, parses as
			// AUDIO, null included; " Live_Stream " gives LIVE_STREAM.
			return name != null && name.trim().equalsIgnoreCase("live_stream") ? LIVE_STREAM : AUDIO;
		}
	}

	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public String uri;
	public Type type = Type.AUDIO;

	/**
	 * Every empty() call returns this one instance, so changing its public fields changes it for
	 * all callers.
	 */
	private static final AudioItem EMPTY = new AudioItem();

	public AudioItem() {}

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isRemote() {
		return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
	}

	public boolean isAsset() {
		return uri != null && uri.length() > 0 && !uri.startsWith("/") && !uri.contains("://");
	}

	public boolean isDownloadable() {
		return isRemote() && !type.isLiveStream();
	}

	/** Trimmed, without a file:// scheme or a trailing slash. */
	public static String normalizeUri(String uri) {
		String s = uri.trim();
		if (s.regionMatches(true, 0, "file://", 0, 7)) {
			s = s.substring(7);
		}
		return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		return a != null && b != null && a.uri != null && b.uri != null
				&& normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	@Override public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return ObjectUtils.areEqual(uri, other.uri) && ObjectUtils.areEqual(title, other.title)
				&& ObjectUtils.areEqual(artist, other.artist) && ObjectUtils.areEqual(album, other.album)
				&& ObjectUtils.areEqual(year, other.year) && ObjectUtils.areEqual(description, other.description)
				&& type == other.type;
	}

	@Override public int hashCode() {
		// Only the uri is hashed, and equals also compares uri, so equal items always share a
		// hash.
		return uri != null ? uri.hashCode() : 0;
	}

	@Override public int describeContents() {
		return 0;
	}

	@Override public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(description);
		out.writeString(uri);
		// Field order must match createFromParcel exactly; type travels as its enum name.
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			item.title = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.description = in.readString();
			item.uri = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
