/*
 * Passed between screens and AudioService as a Parcelable. The type decides how the service opens
 * a track, by asset descriptor or by uri, and what may be offered: only FILE is cacheable, and
 * FILE and STREAM are shareable. Two items count as the same track when their uris are equal.
 */
package com.E.L.I.lab.dev3939.andapps023;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: its texts, its uri and the kind of source it plays from. */
public class AudioItem implements Parcelable {

	/** The kinds the *_track_types arrays name in lower case ("asset", "file", "stream", "podcast"). */
	public enum TrackType {
		/** A file packaged in the APK's assets under the playlist's folder. */
		ASSET,
		/** An audio file at a web address; it can be cached. */
		FILE,
		/** A live stream. */
		STREAM,
		/** An RSS 2.0 feed; expanding the playlist replaces it by the feed's items. */
		PODCAST;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	public String title;
	public String description;
	public String uri;
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	/**
	 * artist, album and year start null and are set afterwards.
	 */
	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** An asset's path in the APK: under the playlist's folder, or the uri alone without one. */
	String assetPath(String folder) {
		// Example: folder music and uri a.mp3 give music/a.mp3; a null or empty folder gives
		// a.mp3.
		return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
	}

	public boolean isCacheable() {
		return type == TrackType.FILE;
	}

	/** True when the uri is a public web address. */
	public boolean isShareable() {
		return type == TrackType.FILE || type == TrackType.STREAM;
	}

	/** The same track, also when the two items come from different playlist instances. */
	public boolean isSameAs(AudioItem other) {
		// A null uri on this side makes it false, so empty() matches no item, not even another
		// empty one.
		return other != null && uri != null && uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// False when either item is null.
		return a != null && a.isSameAs(b);
	}

	/** A stand-in that is the same as no track. */
	public static AudioItem empty() {
		// Its null type makes isAsset, isCacheable and isShareable all false.
		return new AudioItem(null, null, null, null);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(type == null ? null : type.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String uri = in.readString();
			String title = in.readString();
			String description = in.readString();
			String type = in.readString();
			// A null type name comes back as a null type; an unknown name makes valueOf throw.
			AudioItem item = new AudioItem(uri, title, description, type == null ? null : TrackType.valueOf(type));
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
