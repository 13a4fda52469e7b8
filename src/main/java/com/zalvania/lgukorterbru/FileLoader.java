/*
 * Reads a track's title, artists, album, year and embedded artwork on a background thread, from a
 * local path or an http(s) URL. Tags carries the values, or null for failure, back to the main
 * thread. deliver then spreads them over the listener's flat callback.
 */
package com.zalvania.lgukorterbru;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads a track file's (or URL's) tags through MediaMetadataRetriever. */
class FileLoader extends InfoLoaderTask<String, FileLoader.Tags> {
	interface Listener {
		void onComplete(boolean success, String title, String artist, String albumArtist, String album, String year, Bitmap bitmap, AudioItem item);
	}

	/** Tags read in the background, handed to the listener on the main thread (also used by AssetLoader). */
	static final class Tags {
		final String title, artist, albumArtist, album, year;
		final Bitmap bitmap;

		Tags(MediaMetadataRetriever retriever) {
			title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			albumArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
			album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			byte[] picture = retriever.getEmbeddedPicture();
			// Artwork is decoded in the background. It stays null when there is no picture, or
			// when decodeByteArray cannot decode the bytes.
			bitmap = picture != null ? BitmapFactory.decodeByteArray(picture, 0, picture.length) : null;
		}

		/** A null tags reports failure. */
		static void deliver(Listener listener, Tags tags) {
			if (tags == null) {
				listener.onComplete(false, null, null, null, null, null, null, null);
			} else {
				// This path always passes a null AudioItem.
				listener.onComplete(true, tags.title, tags.artist, tags.albumArtist, tags.album, tags.year, tags.bitmap, null);
			}
		}
	}

	private final Listener listener;

	FileLoader(Listener listener) {
		this.listener = listener;
	}

	@Override protected Tags doInBackground(String... params) {
		String path = params[0];
		try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			// Remote sources use the URL overload with an empty header map, and anything else is
			// treated as a local path.
			if (path.startsWith("http://") || path.startsWith("https://")) {
				retriever.setDataSource(path, new HashMap<String, String>());
			} else {
				retriever.setDataSource(path);
			}
			return new Tags(retriever);
		} catch (IOException | RuntimeException ex) {
			// Any failure, such as a missing or unsupported source, becomes null and so reaches
			// the listener as success false.
			return null;
		}
	}

	@Override protected void onPostExecute(Tags tags) {
		Tags.deliver(listener, tags);
	}
}
