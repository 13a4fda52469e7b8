/*
 * A callback that receives the artist, album and year gathered for a track.
 */
package com.zalvania.lgukorterbru;

interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
