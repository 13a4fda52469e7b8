/*
 * Reads the metadata tags of one asset track on a background thread and hands them, or null on any
 * failure, to a FileLoader listener through FileLoader.Tags.deliver once the task finishes.
 */
package com.zalvania.lgukorterbru;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads an asset track's tags; answers like FileLoader. Closes the descriptor. */
class AssetLoader extends InfoLoaderTask<AssetFileDescriptor, FileLoader.Tags> {
	private final FileLoader.Listener listener;

	AssetLoader(FileLoader.Listener listener) {
		this.listener = listener;
	}

	@Override protected FileLoader.Tags doInBackground(AssetFileDescriptor... params) {
		// Only params[0] is read; try-with-resources closes both the descriptor and the retriever
		// whether reading succeeds or fails.
		try (AssetFileDescriptor afd = params[0]; MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return new FileLoader.Tags(retriever);
		} catch (IOException | RuntimeException ex) {
			return null;
		}
	}

	@Override protected void onPostExecute(FileLoader.Tags tags) {
		FileLoader.Tags.deliver(listener, tags);
	}
}
