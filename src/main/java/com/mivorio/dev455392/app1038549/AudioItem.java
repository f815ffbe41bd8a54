/*
 * A plain mutable value passed between screens and the service as a Parcelable. Two items match on
 * uri plus title. The type decides download, live-stream and asset handling, while isRemoteFile
 * and isLocalFile look only at the uri's prefix.
 */
package com.mivorio.dev455392.app1038549;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is an asset path (relative to the playlist's folder), a local
 * file, or a remote url; it is also the track's key in the audio cache.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kinds of track the *_track_types arrays name, by their token: "asset", "remote",
	 * "stream" (a live stream) and "feed" (an RSS feed that a playlist manager expands).
	 */
	public enum TrackType {
		ASSET, REMOTE, STREAM, FEED;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		public static TrackType fromToken(String token) {
			// " feed " becomes FEED; Locale.US keeps the upper-casing independent of the device
			// language, and an unknown token throws IllegalArgumentException from valueOf.
			return valueOf(token.trim().toUpperCase(java.util.Locale.US));
		}
	}

	public String title;
	public String description;
	public String uri;
	public String artist;
	public String album;
	public String date;
	public int duration;
	public TrackType type = TrackType.ASSET;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.ASSET);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same; a null and a non-null never do.
		return a == b || (a != null && a.isSameTrack(b));
	}

	public boolean isSameTrack(AudioItem other) {
		// TextUtils.equals treats two nulls as equal, so items whose uri and title are both null
		// match.
		return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
	}

	public boolean isDownloadable() {
		// Only REMOTE counts; STREAM and FEED are never downloadable, whatever their uri.
		return type == TrackType.REMOTE;
	}

	public boolean isRemoteFile() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isLocalFile() {
		return uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This order must match createFromParcel exactly, since a Parcel holds no field names.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(date);
		out.writeInt(duration);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.date = in.readString();
			item.duration = in.readInt();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
