/*
 * Holds a stream server's listener counts and bitrate alongside the current song title. Only the
 * title is fixed at construction; the counters are plain mutable package fields.
 */
package com.zalvania.lgukorterbru;

/** A stream server's status line; empty() is the shared "no stats" instance. */
final class ShoutcastStats {
	private static final ShoutcastStats EMPTY = new ShoutcastStats("");

	int status;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	private final String currentSong;

	ShoutcastStats(String currentSong) {
		this.currentSong = currentSong;
	}

	static ShoutcastStats empty() {
		return EMPTY;
	}

	String getCurrentSong() {
		return currentSong;
	}
}
