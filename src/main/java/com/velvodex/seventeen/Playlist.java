/*
 * Holds a section's tracks, a play order over them and the index of the current track. The items
 * list never changes after construction; only currentIndex and the order array do. next() and
 * previous() step through positions, and a position maps to a track index through order only under
 * SHUFFLE. PlaylistExpander builds a playlist from resource arrays, and PlaylistLoader writes one
 * to JSON and reads it back. Both end in published(), and a thread that reads the playlist calls
 * sync() first.
 */
package com.velvodex.seventeen;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one section, the order they play in and the current one. A playlist is built by a
 * PlaylistExpander from a section's resource arrays, and kept as JSON by a PlaylistLoader.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistKind { AUTOMATIC }

	/** Why the playlist moves on: the user asked for the next track, or a track ended. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	/**
	 * Writing built under this lock in published(), and reading it under the same lock in sync(),
	 * orders the builder's writes before the reader's reads.
	 */
	private static final Object LOCK = new Object();
	/** How many playlists have been built; guarded by LOCK. */
	private static int built;

	/** The same id means the same playlist, however its tracks have changed. */
	public final String id;
	public final String name;
	/** The asset folder: the part of the name before its last slash. */
	public final String folder;
	public final PlaylistKind kind;
	public final String ownerClassName;
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
	public ShuffleMode shuffleMode;
	public RepeatMode repeatMode;
	public boolean shuffle;
	public boolean autoPlay;
	public boolean repeat;
	public int startIndex;

	private final List<AudioItem> items;
	/** The play order: order[n] is the index of the n-th track to play while shuffling. */
	private int[] order;
	/**
	 * -1 means no current track. positionOfCurrent() then returns -1, so next() starts at position
	 * 0.
	 */
	private int currentIndex = -1;

	private Playlist(String id, String name, PlaylistKind kind, String ownerClassName,
			List<AudioItem> items) {
		// The name stands in for a null id. With both null, isSameAs() is false even against
		// itself.
		this.id = id != null ? id : name;
		this.name = name;
		// "music/jazz/intro" gives folder "music/jazz". A name with no slash, or one only at index
		// 0 such as "/intro", gives "".
		int slash = name == null ? -1 : name.lastIndexOf('/');
		this.folder = slash > 0 ? name.substring(0, slash) : "";
		this.kind = kind;
		this.ownerClassName = ownerClassName;
		this.items = items;
		// The identity order [0, 1, 2, ...]; only shuffle() and fromJson() change it.
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	/** Pairs with sync(): what the building thread wrote is seen by a thread that syncs later. */
	private static Playlist published(Playlist playlist) {
		synchronized (LOCK) {
			built++;
		}
		return playlist;
	}

	/**
	 * A barrier before playlists built on a manager's worker thread are compared on this one.
	 */
	static int sync() {
		synchronized (LOCK) {
			return built;
		}
	}

	/** True when some track of the section is not an asset, so the list can change. */
	static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		for (int i = 0; i < files.length; i++) {
			// A files array longer than the types array reads the missing types from "".
			if (AudioItem.Type.parse(i < types.length ? types[i] : "") != AudioItem.Type.ASSET) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	/** An index outside the list is ignored. */
	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (url != null && url.equals(items.get(i).url)) {
				return i;
			}
		}
		return -1;
	}

	private int orderAt(int position) {
		// Under SEQUENTIAL the position is itself the track index, and order is ignored even after
		// a shuffle.
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	private int positionOfCurrent() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return currentIndex;
		}
		// A linear search. If currentIndex is -1 or missing from order, it returns -1, which
		// next() treats as before the first position.
		for (int n = 0; n < order.length; n++) {
			if (order[n] == currentIndex) {
				return n;
			}
		}
		return -1;
	}

	/**
	 * Moves to the track that plays next, as the shuffle and repeat modes say. A track that ends
	 * under ONE_TRACK plays again; past the last track the list starts over only under ALL_TRACKS.
	 * Returns false when there is no next track; the current index then stays.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// Under ONE_TRACK a track that ends keeps its index and reports true, so the caller plays
		// it again. A MANUAL advance still moves on.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex(currentIndex)) {
			return true;
		}
		// For example, with 3 tracks, SHUFFLE and order [2,0,1], current track 0 is at position 1;
		// next position 2 gives currentIndex = order[2] = 1. From track 1, position 3 is past the
		// end: it returns false under OFF, or track order[0] = 2 under ALL_TRACKS.
		int position = positionOfCurrent() + 1;
		if (position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = orderAt(position);
		return true;
	}

	/** Moves to the track before the current one; before the first only under ALL_TRACKS. */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		// With no current track, -1 - 1 = -2 also wraps, so under ALL_TRACKS previous() starts at
		// the last position.
		int position = positionOfCurrent() - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = items.size() - 1;
		}
		currentIndex = orderAt(position);
		return true;
	}

	/** Draws a new play order that starts with the current track. */
	public void shuffle() {
		// The current track is left out, shuffled around, then put back at the front, so order[0]
		// is always the current track. With no valid current index, every track is shuffled. The
		// list always ends with items.size() entries.
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				list.add(i);
			}
		}
		Collections.shuffle(list);
		if (isValidIndex(currentIndex)) {
			list.add(0, currentIndex);
		}
		for (int n = 0; n < order.length; n++) {
			order[n] = list.get(n);
		}
	}

	/**
	 * Compares the order arrays even under SEQUENTIAL, where they are not used for playing.
	 */
	public boolean sharesOrder(Playlist other) {
		return other != null && Arrays.equals(order, other.order);
	}

	/** The same playlist, whatever its tracks: the same id. */
	public boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The same playlist with the same tracks in the same places. */
	public boolean matches(Object other) {
		// Compares id and the tracks place by place, not the modes, the order or the current
		// index.
		if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
			return false;
		}
		Playlist playlist = (Playlist) other;
		if (playlist.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(playlist.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a playlist from a section's four resource arrays: files, titles, descriptions and
	 * track types, read in step.
	 */
	public static class PlaylistExpander {

		private final String id;
		public String name;
		public PlaylistKind kind = PlaylistKind.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public boolean shuffle;
		public boolean autoPlay;
		public boolean repeat;
		public int startIndex;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile, so another thread that reads isRunning() or isPending() sees what addTracks()
		 * last wrote.
		 */
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean cancelled;

		public PlaylistExpander(Context context) {
			// Id and name stay null here, so the built playlist has a null id and matches no other
			// by isSameAs().
			this(null, null);
			ownerClassName = context.getClass().getName();
		}

		/** Rebuilds the playlist with this id, so it stays the same playlist. */
		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		/** A missing title, description or type is read as empty. Stops once cancelled. */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			started = true;
			// Cancel is checked before each track. The tracks added so far stay, and build() still
			// uses them.
			for (int i = 0; i < files.length && !cancelled; i++) {
				items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
						AudioItem.Type.parse(at(types, i))));
			}
			finished = true;
			return this;
		}

		private static String at(String[] values, int index) {
			return values != null && index < values.length ? values[index] : "";
		}

		public Playlist build() {
			Playlist playlist = new Playlist(id, name, kind, ownerClassName,
					new ArrayList<AudioItem>(items));
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.shuffle = shuffle;
			playlist.autoPlay = autoPlay;
			playlist.repeat = repeat;
			playlist.startIndex = startIndex;
			// No current track is set yet, so the whole list is shuffled.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return published(playlist);
		}

		public boolean isPending() {
			// Pending: addTracks() has not been called and the expander is not cancelled; running:
			// addTracks() has started and not finished.
			return !started && !cancelled;
		}

		public boolean isRunning() {
			return started && !finished && !cancelled;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void cancel() {
			cancelled = true;
		}
	}

	/**
	 * Saves a playlist as JSON in the app's files directory and loads it back. The state may be
	 * set to CANCELLED from another thread; a load then stops between tracks.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile, so a CANCELLED set on another thread is seen by the loading thread between
		 * tracks.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded or saved file was written, in milliseconds since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		/** The playlist last loaded or given to save; null when a load failed. */
		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		private void finish(LoaderState end) {
			// Once cancelled, the state keeps CANCELLED whatever the load or save ends with.
			if (state != LoaderState.CANCELLED) {
				state = end;
			}
		}

		/**
		 * Throws FileNotFoundException for a missing file and IOException when it cannot be read; a
		 * file that is not a saved playlist leaves the loader failed.
		 */
		public void load(Context context, String filename) throws IOException {
			state = LoaderState.LOADING;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (InputStream in = context.openFileInput(filename)) {
					byte[] buffer = new byte[8192];
					// Reads the whole file into memory before parsing, so a parse never sees a
					// partial file.
					for (int n; (n = in.read(buffer)) > 0; ) {
						bytes.write(buffer, 0, n);
					}
				}
				// Text that is not JSON, a missing key or an unknown enum name
				// (IllegalArgumentException from valueOf) ends in FAILED without throwing.
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Playlist loaded = fromJson(json);
				// Null only on cancel: the playlist and timestamp then keep their previous values,
				// and the state stays CANCELLED.
				if (loaded != null) {
					playlist = loaded;
					timestamp = json.getLong("savedAt");
					finish(LoaderState.DONE);
				}
			} catch (JSONException | IllegalArgumentException e) {
				finish(LoaderState.FAILED);
			} catch (IOException e) {
				// Also catches FileNotFoundException, so a missing file marks the loader FAILED
				// before the exception reaches the caller.
				finish(LoaderState.FAILED);
				throw e;
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = LoaderState.SAVING;
			// MODE_PRIVATE replaces any earlier file of the same name.
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				long now = System.currentTimeMillis();
				out.write(toJson(playlist, now).toString().getBytes("UTF-8"));
				// Set only after the bytes are written, so a failed write leaves the old
				// timestamp.
				timestamp = now;
				finish(LoaderState.DONE);
			} catch (JSONException e) {
				finish(LoaderState.FAILED);
				throw new IOException(e);
			}
		}

		private static JSONObject toJson(Playlist playlist, long savedAt) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("savedAt", savedAt);
			json.put("id", playlist.id);
			json.put("name", playlist.name);
			json.put("kind", playlist.kind.name());
			json.put("owner", playlist.ownerClassName);
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("shuffle", playlist.shuffle);
			json.put("autoPlay", playlist.autoPlay);
			json.put("repeat", playlist.repeat);
			json.put("startIndex", playlist.startIndex);
			json.put("currentIndex", playlist.currentIndex);
			JSONArray order = new JSONArray();
			JSONArray tracks = new JSONArray();
			for (int i = 0; i < playlist.items.size(); i++) {
				AudioItem item = playlist.items.get(i);
				// One order entry per track index, in the same count as tracks, which fromJson
				// relies on.
				order.put(playlist.order[i]);
				// A null artist, album or year adds no key, because JSONObject.put removes a key
				// given a null value; fromJson then reads it back as null.
				tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
						.put("description", item.description).put("type", item.type.name())
						.put("artist", item.artist).put("album", item.album)
						.put("year", item.year));
			}
			json.put("order", order);
			json.put("tracks", tracks);
			return json;
		}

		/** Returns null when the load was cancelled part way. */
		private Playlist fromJson(JSONObject json) throws JSONException {
			JSONArray tracks = json.getJSONArray("tracks");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < tracks.length(); i++) {
				if (isCancelled()) {
					return null;
				}
				JSONObject track = tracks.getJSONObject(i);
				// A missing title or description reads as "", while a missing url or type throws
				// JSONException.
				AudioItem item = new AudioItem(track.getString("url"), track.optString("title"),
						track.optString("description"),
						AudioItem.Type.valueOf(track.getString("type")));
				item.artist = track.optString("artist", null);
				item.album = track.optString("album", null);
				item.year = track.optString("year", null);
				items.add(item);
			}
			Playlist loaded = new Playlist(json.getString("id"), json.optString("name", null),
					PlaylistKind.valueOf(json.getString("kind")), json.optString("owner", null),
					items);
			loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			loaded.shuffle = json.optBoolean("shuffle");
			loaded.autoPlay = json.optBoolean("autoPlay");
			loaded.repeat = json.optBoolean("repeat");
			loaded.startIndex = json.optInt("startIndex");
			// An order array shorter than the tracks makes getInt throw, so the load ends FAILED.
			JSONArray order = json.getJSONArray("order");
			for (int n = 0; n < loaded.order.length; n++) {
				loaded.order[n] = order.getInt(n);
			}
			// An index that is out of range is ignored, and the current index then stays -1.
			loaded.setCurrentIndex(json.optInt("currentIndex", -1));
			return published(loaded);
		}
	}
}
