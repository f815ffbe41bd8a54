/*
 * Holds an ordered track list and a current index, -1 for none, which previous(), next() and
 * shuffle() move, with the repeat mode deciding what happens at either end. Builder fills one from
 * a screen's parallel resource arrays. PlaylistExpander does the same after replacing each feed
 * entry with its RSS items. PlaylistFile writes one as JSON and reads it back. Metadata moves
 * between them by reflection over public String fields matched by name, so a new public String
 * field here is saved and restored with no further change, and each public String field of
 * PlaylistExpander needs a namesake here.
 */
package com.mivorio.dev455392.app1038549;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current index and play modes. Screens build it from their
 * four track arrays (Builder); playlist managers expand feeds into tracks (PlaylistExpander) and
 * keep it as a file in app storage (PlaylistFile).
 */
public class Playlist {

	/**
	 * Both mode enums are saved with name() and read back with valueOf, so renaming a constant
	 * makes older saved files fail to load.
	 */
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum CreationMode { AUTOMATIC, MANUAL }
	public enum AdvanceType { MANUAL }

	public String id;
	public String title;
	/** Asset paths are relative to this folder when it is set. */
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	public String ownerClassName;
	/**
	 * Starts empty rather than null; copyStrings and PlaylistFile.read replace it only with a
	 * value that is present.
	 */
	public String ownerId = "";
	public String description, artist, album, imageUrl, author, link;
	public String extension, prefix;
	public String sourceUrl, sourceExtra, sourceType, sourceFlags;

	/**
	 * Private, with no add or remove method, so only this class and its nested classes fill it,
	 * and after that only shuffle() changes it.
	 */
	private final List<AudioItem> items = new ArrayList<>();
	/**
	 * setCurrentIndex stores any value unchecked; an index outside the list simply makes
	 * getCurrentItem() return null.
	 */
	private int currentIndex = -1;

	/** True when the track types name a feed, which a playlist manager must expand. */
	static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		for (String type : context.getResources().getStringArray(typesArrayRes)) {
			if (AudioItem.TrackType.fromToken(type) == AudioItem.TrackType.FEED) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	/** The same list by identity (its id), whatever its tracks. */
	public boolean isSamePlaylist(Playlist other) {
		// TextUtils.equals counts two null ids as equal, so two playlists without ids are the same
		// playlist here.
		return other != null && TextUtils.equals(id, other.id);
	}

	public boolean matches(Object other) {
		return this == other;
	}

	/** The same tracks in the same order. */
	public boolean hasSameContents(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!items.get(i).isSameTrack(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		// Excluding -1 keeps a failed indexOf result from matching while no track is current.
		return index != -1 && index == currentIndex;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public String getTrackUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * Matches by isSameTrack, while indexOf(String) compares only uri; both return the first match
	 * or -1.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Moves back one track; before the first one, to the last with repeat all, else to the first. */
	public void previous() {
		// With three tracks, index 2 goes to 1. Index 0, and -1 with no current track, go to 2
		// under ALL_TRACKS and to 0 otherwise. An empty list keeps -1.
		if (currentIndex > 0) {
			currentIndex--;
		} else if (!items.isEmpty()) {
			currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		}
	}

	/** Moves on one track; after the last one, to the first with repeat all, else it stays. */
	public void next(AdvanceType reason) {
		// With three tracks, -1 goes to 0 and 1 goes to 2. At 2 it wraps to 0 only under
		// ALL_TRACKS, while ONE_TRACK and OFF both leave it at 2. An empty list keeps -1.
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
		} else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			currentIndex = 0;
		}
	}

	/** Puts the tracks in a random order; the current track stays current. */
	public void shuffle() {
		// The current item is taken before shuffling and looked up again afterwards, since the old
		// index would now point at another track.
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null) {
			currentIndex = items.indexOf(current);
		}
	}

	/**
	 * The arrays are parallel, with entry i of each describing track i. The loop runs over files,
	 * so a shorter titles, descriptions or types array throws ArrayIndexOutOfBoundsException.
	 */
	private static List<AudioItem> toItems(String[] files, String[] titles, String[] descriptions, String[] types) {
		List<AudioItem> result = new ArrayList<>();
		for (int i = 0; i < files.length; i++) {
			result.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromToken(types[i])));
		}
		return result;
	}

	/** Copies the public String fields of from that are set into the Playlist fields of the same names. */
	private static void copyStrings(Object from, Playlist to) {
		try {
			for (Field field : from.getClass().getFields()) {
				if (field.getType() == String.class && field.get(from) != null) {
					// A field with no namesake in Playlist makes getField throw
					// NoSuchFieldException, which surfaces as IllegalStateException.
					Playlist.class.getField(field.getName()).set(to, field.get(from));
				}
			}
		} catch (NoSuchFieldException | IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Builds a screen's playlist from its four track arrays (or without tracks, as the shell that EXPAND fills). */
	public static class Builder {
		public String name;
		public CreationMode creationMode = CreationMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		private final List<AudioItem> items = new ArrayList<>();

		public Builder(Context context) {
		}

		/**
		 * Appends, so a second call adds another set of tracks after the first.
		 */
		public Builder fromResources(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = c.getResources();
			items.addAll(toItems(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes)));
			return this;
		}

		/**
		 * Each call makes a new Playlist with its own copy of the collected items and no current
		 * track; name becomes both id and title.
		 */
		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = name;
			playlist.title = name;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClassName = ownerClassName;
			playlist.items.addAll(items);
			return playlist;
		}
	}

	/**
	 * Expands a screen's four track arrays into a playlist on a playlist manager's worker: a feed
	 * entry is fetched and each of its RSS items becomes a track. cancel() may come from another
	 * thread; it stops the expansion and closes a feed connection that is open.
	 */
	public static class PlaylistExpander {
		private enum State { PENDING, RUNNING, DONE }

		public final String id;
		public final String title;
		public String description, artist, album, imageUrl, author, link,
				folder, extension, ownerId, prefix,
				sourceUrl, sourceExtra, sourceType, sourceFlags;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile State state = State.PENDING;
		private volatile boolean cancelled;
		private volatile HttpURLConnection connection;
		/**
		 * Not volatile and written during expand(), so build() belongs after expand() has
		 * returned.
		 */
		private boolean failed;

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Entries are handled in order: a FEED entry is replaced by its feed's tracks, and any
		 * other entry is kept as it is. One unreadable feed stops the loop and marks the expansion
		 * failed, so build() returns null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = State.RUNNING;
			try {
				for (AudioItem entry : toItems(files, titles, descriptions, trackTypes)) {
					if (cancelled) {
						break;
					}
					if (entry.type == AudioItem.TrackType.FEED) {
						readFeed(entry.uri);
					} else {
						items.add(entry);
					}
				}
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				failed = true;
			} finally {
				// Set in finally so the state leaves RUNNING even when an unchecked exception
				// escapes.
				state = State.DONE;
			}
			return this;
		}

		private void readFeed(String url) throws IOException, XmlPullParserException {
			// Stored before getInputStream() connects, so a cancel() during the connect can
			// already disconnect it.
			connection = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = connection.getInputStream()) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				AudioItem item = null;
				// Ends at the document's end or on cancel. nextText() leaves the parser on the
				// field's end tag, so next() moves past it.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					String tag = parser.getName();
					if (event == XmlPullParser.START_TAG) {
						// A new item starts a track. Fields outside any item, such as the
						// channel's own title, are skipped because item is null.
						if ("item".equals(tag)) {
							item = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
						} else if (item != null && "enclosure".equals(tag)) {
							item.uri = parser.getAttributeValue(null, "url");
						} else if (item != null && "title".equals(tag)) {
							item.title = parser.nextText();
						} else if (item != null && "description".equals(tag)) {
							item.description = parser.nextText();
						} else if (item != null && "pubDate".equals(tag)) {
							item.date = parser.nextText();
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(tag) && item != null) {
						if (item.uri != null) {
							items.add(item);
						}
						item = null;
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/** The expanded playlist, or null when a feed could not be read. */
		public Playlist build() {
			if (failed) {
				return null;
			}
			Playlist playlist = new Playlist();
			// Copies every set String field, id and title included; the new playlist gets its own
			// copy of the items and no current track.
			copyStrings(this, playlist);
			playlist.items.addAll(items);
			return playlist;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/**
		 * Reads connection once into a local, so it disconnects the object it tested even if
		 * another feed starts meanwhile.
		 */
		public void cancel() {
			cancelled = true;
			HttpURLConnection open = connection;
			if (open != null) {
				open.disconnect();
			}
		}
	}

	/**
	 * A playlist saved as a JSON file in the app's files directory. Its timestamp is the file's
	 * save time. The state may be set to CANCELLED from another thread while open() reads.
	 */
	public static class PlaylistFile {
		public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		public volatile LoadState state = LoadState.IDLE;
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; a missing file throws FileNotFoundException, an unreadable one leaves it failed. */
		public void open(Context context, String filename) throws IOException {
			state = LoadState.LOADING;
			try (InputStream in = context.openFileInput(filename)) {
				timestamp = context.getFileStreamPath(filename).lastModified();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// The cancel flag is checked between buffer reads; after a cancel the partial text
				// is still handed to the JSON parser.
				for (int n; state != LoadState.CANCELLED && (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
				json = new JSONObject(out.toString("UTF-8"));
			} catch (JSONException e) {
				// Not a playlist: the file is marked failed below.
			} finally {
				// Only a LOADING state is resolved, so a CANCELLED state set during the read
				// stays; a missing file also ends FAILED here before its FileNotFoundException
				// leaves.
				if (state == LoadState.LOADING) {
					state = json != null ? LoadState.LOADED : LoadState.FAILED;
				}
			}
		}

		/**
		 * Needs a successful open() first and builds a new Playlist on each call. Public String
		 * fields present in the JSON are set. Both modes and each track's type are required, and a
		 * missing or unknown value surfaces as IOException. The current index is not saved, so the
		 * result has no current track.
		 */
		public Playlist read(Context context) throws IOException {
			try {
				Playlist result = new Playlist();
				for (Field field : Playlist.class.getFields()) {
					if (field.getType() == String.class && json.has(field.getName())) {
						field.set(result, json.getString(field.getName()));
					}
				}
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray tracks = json.getJSONArray("items");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
							track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.date = track.optString("date", null);
					item.duration = track.optInt("duration");
					result.items.add(item);
				}
				return result;
			} catch (JSONException | IllegalAccessException | IllegalArgumentException e) {
				throw new IOException(e);
			}
		}

		/**
		 * Needs the playlist passed to the constructor. Android's JSONObject drops a key whose
		 * value is null, so unset fields and track properties are left out and come back as null
		 * in read().
		 */
		public void save(Context context, String filename) throws IOException {
			state = LoadState.SAVING;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				JSONObject result = new JSONObject();
				for (Field field : Playlist.class.getFields()) {
					if (field.getType() == String.class) {
						result.put(field.getName(), field.get(playlist));
					}
				}
				result.put("shuffleMode", playlist.shuffleMode.name());
				result.put("repeatMode", playlist.repeatMode.name());
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name())
							.put("artist", item.artist).put("album", item.album).put("date", item.date)
							.put("duration", item.duration));
				}
				result.put("items", tracks);
				out.write(result.toString().getBytes("UTF-8"));
				timestamp = System.currentTimeMillis();
				state = LoadState.SAVED;
			} catch (JSONException | IllegalAccessException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			}
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		public boolean isLoading() {
			return state == LoadState.LOADING;
		}

		public boolean isSaving() {
			return state == LoadState.SAVING;
		}
	}
}
