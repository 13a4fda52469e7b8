/*
 * A mutable holder for a track's artist, album and year as plain strings.
 */
package com.zalvania.lgukorterbru;

final class TrackInfo {
	String artist;
	String album;
	String year;
}
