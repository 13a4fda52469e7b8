/*
 * Holds tracks plus a cursor, currentIndex, that the move methods step according to the repeat and
 * shuffle modes. In SHUFFLE mode the cursor walks shuffleOrder, a permutation of item indices that
 * is rebuilt whenever its size stops matching items. Otherwise the cursor walks items directly.
 * Loader turns a list into timestamped JSON and back, and PlaylistBuilder builds one from resource
 * arrays and expands folder entries.
 */
package com.zalvania.lgukorterbru;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a cursor, a shuffle order and the repeat and shuffle modes that decide
 * where the cursor goes next. Two lists match when they have the same id.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum CreationMode { AUTOMATIC, MANUAL }
	public enum AdvanceReason { MANUAL, COMPLETED }

	/**
	 * Every list shares this one generator, which is created lazily by prepare.
	 */
	private static Random random;

	public String id;
	public String name;
	public String description;
	public String audioFolder;
	public String fileSort;
	public long lastModified;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public CreationMode creationMode = CreationMode.AUTOMATIC;
	public List<AudioItem> items = new ArrayList<>();
	/** Indices into items, in the order they play while shuffling. */
	public List<Integer> shuffleOrder;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/**
	 * -1 means no current track, and getItem treats any out-of-range value the same way.
	 */
	private int currentIndex = -1;

	Playlist() {}

	/** A list read by the loader. */
	Playlist(Loader loader, Context context) {
		// Copies the list the loader last read, so a successful read must come first; items and
		// shuffleOrder are shared, not copied.
		Playlist read = loader.playlist;
		id = read.id;
		name = read.name;
		description = read.description;
		audioFolder = read.audioFolder;
		fileSort = read.fileSort;
		lastModified = read.lastModified;
		shuffleMode = read.shuffleMode;
		repeatMode = read.repeatMode;
		creationMode = read.creationMode;
		items = read.items;
		shuffleOrder = read.shuffleOrder;
		playerState = read.playerState;
		currentIndex = read.currentIndex;
	}

	static void prepare() {
		if (random == null) {
			random = new Random();
		}
	}

	/**
	 * A list is built by the playlist manager in the background when one of its entries names a
	 * folder (ending in '/'), whose files are listed when the list is expanded.
	 */
	static boolean isExpandable(Context context) {
		// One entry ending in '/' anywhere in the shipped track array is enough.
		for (String file : context.getResources().getStringArray(R.array.Audio522422_track_files)) {
			if (file.endsWith("/")) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		// A null items list counts as empty, so the index helpers below need no null checks.
		return items != null ? items.size() : 0;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getTrackUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		// The index >= 0 guard keeps the -1 "no track" value from matching itself.
		return index >= 0 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean matches(Playlist other) {
		// Lists match by id alone, so their contents may differ, and two lists with null ids match
		// each other.
		return other != null && ObjectUtils.areEqual(id, other.id);
	}

	/** A new random play order of all the items. */
	public void shuffle() {
		prepare();
		List<Integer> order = new ArrayList<>();
		for (int ii = 0; ii < size(); ii++) {
			order.add(ii);
		}
		// Example with three items: [0, 1, 2] may become [2, 0, 1], and the old order is replaced
		// as a whole.
		Collections.shuffle(order, random);
		shuffleOrder = order;
	}

	private List<Integer> playOrder() {
		// Null tells the move methods to step through item indices directly.
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return null;
		}
		// A missing order, or one left stale after items changed size, is rebuilt with a fresh
		// shuffle.
		if (shuffleOrder == null || shuffleOrder.size() != size()) {
			shuffle();
		}
		return shuffleOrder;
	}

	/**
	 * Moves the cursor to the next track in play order. At a track's end ONE_TRACK keeps it where
	 * it is. At the end of the order only ALL_TRACKS wraps; otherwise false is returned and the
	 * cursor stays.
	 */
	public boolean moveToNext(AdvanceReason reason) {
		int count = size();
		if (count == 0) {
			return false;
		}
		// Only a natural end repeats the track, so a MANUAL skip under ONE_TRACK still advances.
		// An invalid cursor such as -1 falls through and starts at the first position.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		List<Integer> order = playOrder();
		// A cursor missing from shuffleOrder gives -1, as the initial -1 does, so the step below
		// lands on position 0.
		int position = order != null ? order.indexOf(currentIndex) : currentIndex;
		// Example with 4 items at position 3: without ALL_TRACKS this returns false. With
		// ALL_TRACKS the position becomes -1, then 0, the first track.
		if (position + 1 >= count) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = -1;
		}
		position++;
		// In shuffle mode the position is mapped back through the order to an item index.
		currentIndex = order != null ? order.get(position) : position;
		return true;
	}

	/** Moves the cursor back in play order; only ALL_TRACKS wraps from the first to the last. */
	public boolean moveToPrevious() {
		int count = size();
		if (count == 0) {
			return false;
		}
		List<Integer> order = playOrder();
		int position = order != null ? order.indexOf(currentIndex) : currentIndex;
		// The first position, or a cursor that was not found, can only step back by wrapping.
		if (position <= 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			// Example with 4 items: the position becomes 4 and then 3 after the decrement, the
			// last in play order.
			position = count;
		}
		position--;
		currentIndex = order != null ? order.get(position) : position;
		return true;
	}

	/**
	 * Reads and writes a list as JSON. The file records when it was written, so the manager can
	 * tell a stale list.
	 */
	public static class Loader {
		public enum State { IDLE, READING, WRITING, CANCELLED, FAILED, DONE }

		/**
		 * The field is volatile so that a cancel set from another thread is seen by the read loop
		 * between chunks.
		 */
		public volatile State state = State.IDLE;
		/**
		 * Holds the milliseconds of the last write, or the value stored in the file after a read.
		 */
		public long timestamp;
		/**
		 * Set by the constructor for writing, or by a successful read.
		 */
		private Playlist playlist;

		public Loader() {}

		public Loader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/** Throws FileNotFoundException when the file is absent, IOException when it is unreadable. */
		public void read(Context context, String filename) throws IOException {
			state = State.READING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				int n;
				// The loop ends at end of stream or as soon as a cancel is seen. After a cancel
				// nothing is parsed, and timestamp and playlist keep their old values.
				while ((n = in.read(buffer)) > 0 && !isCancelled()) {
					bytes.write(buffer, 0, n);
				}
				if (isCancelled()) {
					return;
				}
				JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				// A file without a timestamp field fails and is reported as FAILED.
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json);
				state = State.DONE;
			} catch (IOException | JSONException | IllegalArgumentException e) {
				// Unknown enum names make valueOf throw IllegalArgumentException. That and JSON
				// errors are wrapped so callers catch only IOException, with state FAILED set
				// first.
				state = State.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		public void write(DataOutputStream out) throws IOException {
			try {
				// The write time goes both into the file and into timestamp.
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject()
						.put("timestamp", timestamp)
						.put("id", playlist.id)
						.put("name", playlist.name)
						.put("description", playlist.description)
						.put("audioFolder", playlist.audioFolder)
						.put("fileSort", playlist.fileSort)
						.put("lastModified", playlist.lastModified)
						.put("shuffleMode", playlist.shuffleMode.name())
						.put("repeatMode", playlist.repeatMode.name())
						.put("creationMode", playlist.creationMode.name())
						.put("playerState", playlist.playerState.name())
						.put("currentIndex", playlist.currentIndex);
				// shuffleOrder is written only when present; otherwise fromJson leaves it null and
				// playOrder rebuilds it when needed.
				if (playlist.shuffleOrder != null) {
					json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
				}
				JSONArray items = new JSONArray();
				// A null field makes JSONObject.put drop the key, and fromJson's optString with a
				// null fallback reads it back as null.
				for (AudioItem item : playlist.items) {
					items.put(new JSONObject()
							.put("uri", item.uri)
							.put("title", item.title)
							.put("artist", item.artist)
							.put("album", item.album)
							.put("year", item.year)
							.put("description", item.description)
							.put("type", item.type.name()));
				}
				json.put("items", items);
				// The whole JSON goes out as UTF-8 bytes with no length prefix, matching read,
				// which consumes the entire file.
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist p = new Playlist();
			p.id = json.optString("id", null);
			p.name = json.optString("name", null);
			p.description = json.optString("description", null);
			p.audioFolder = json.optString("audioFolder", null);
			p.fileSort = json.optString("fileSort", null);
			p.lastModified = json.optLong("lastModified");
			// These names are required and must match enum constants exactly, so a renamed
			// constant makes files that hold the old name unreadable.
			p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			p.creationMode = CreationMode.valueOf(json.getString("creationMode"));
			p.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
			// A missing cursor reads as -1, no current track.
			p.currentIndex = json.optInt("currentIndex", -1);
			JSONArray order = json.optJSONArray("shuffleOrder");
			if (order != null) {
				p.shuffleOrder = new ArrayList<>();
				for (int ii = 0; ii < order.length(); ii++) {
					p.shuffleOrder.add(order.getInt(ii));
				}
			}
			// items is required. Each entry needs a type name, and its other fields may be absent.
			JSONArray items = json.getJSONArray("items");
			for (int ii = 0; ii < items.length(); ii++) {
				JSONObject o = items.getJSONObject(ii);
				AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
						o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
				item.artist = o.optString("artist", null);
				item.album = o.optString("album", null);
				item.year = o.optString("year", null);
				p.items.add(item);
			}
			return p;
		}
	}

	/**
	 * Builds a list from the track arrays. An entry ending in '/' names a folder (absolute, or
	 * relative to external storage) and expands to the files in it, ordered by fileSort ("name",
	 * the default, or "date").
	 */
	public static class PlaylistBuilder {
		public enum PlaylistSource { RESOURCES, FILES, DIRECTORY }

		public String id;
		public String name;
		public String audioFolder;
		public String fileSort;
		public String ownerClassName;
		public PlaylistSource source = PlaylistSource.RESOURCES;
		public CreationMode creationMode = CreationMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * volatile so that a cancel from another thread reaches setTracks, which checks it per
		 * entry and per file.
		 */
		private volatile boolean cancelled;

		/** Assets of the shipped list live under the folder named after the activity. */
		public PlaylistBuilder(Context context) {
			// The shipped list gets no id and the audio folder Audio522422.
			this(null, "Audio522422");
		}

		public PlaylistBuilder(String id, String audioFolder) {
			this.id = id;
			this.audioFolder = audioFolder;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			for (int ii = 0; ii < files.length && !cancelled; ii++) {
				// The parallel arrays may be shorter than files: a missing title or description
				// becomes empty, and a missing type is parsed from null.
				String description = ii < descriptions.length ? descriptions[ii] : "";
				AudioItem.Type type = AudioItem.Type.parse(ii < types.length ? types[ii] : null);
				if (!files[ii].endsWith("/")) {
					items.add(new AudioItem(files[ii], ii < titles.length ? titles[ii] : "", description, type));
					continue;
				}
				// One folder entry marks the whole list as DIRECTORY, even when other entries are
				// plain files.
				source = PlaylistSource.DIRECTORY;
				// Example: "Music/" resolves under external storage, while "/sdcard/Music/" is
				// used as is.
				File dir = files[ii].startsWith("/") ? new File(files[ii])
						: new File(Environment.getExternalStorageDirectory(), files[ii]);
				File[] found = dir.listFiles();
				// listFiles gives null for a missing or unreadable folder, which is skipped.
				if (found == null) {
					continue;
				}
				// fileSort must be set before setTracks to take effect, and any value but "date"
				// sorts by name.
				Comparator<File> order = "date".equals(fileSort) ? Comparator.comparingLong(File::lastModified)
						: Comparator.comparing(File::getName);
				Arrays.sort(found, order);
				for (File f : found) {
					if (cancelled) {
						break;
					}
					// Subfolders and hidden files are left out, so folders are not expanded
					// recursively.
					if (f.isFile() && !f.isHidden()) {
						// Only the last extension is dropped: "song.live.mp3" becomes "song.live",
						// and "README" stays as is.
						String title = f.getName().replaceFirst("\\.[^.]*$", "");
						// Every file in the folder takes the folder entry's description and type.
						items.add(new AudioItem(f.getAbsolutePath(), title, description, type));
					}
				}
			}
			return this;
		}

		public Playlist build() {
			Playlist p = new Playlist();
			p.id = id;
			p.name = name;
			p.audioFolder = audioFolder;
			p.fileSort = fileSort;
			p.creationMode = creationMode;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			// The list is copied, so later setTracks calls on the builder leave a built list
			// unchanged.
			p.items = new ArrayList<>(items);
			p.lastModified = System.currentTimeMillis();
			// Only SHUFFLE lists get an order now, and the others get one from playOrder if they
			// switch later.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				p.shuffle();
			}
			return p;
		}
	}
}
