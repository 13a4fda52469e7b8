/*
 * Reads the stream type setting from the default shared preferences.
 */
package com.zalvania.lgukorterbru;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
	private PodcastPreferences() {}

	/** The user's stream type, STREAM unless the default preferences say otherwise. */
	static StreamType getStreamType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("stream_type", StreamType.STREAM.name());
		// The stored text must match a StreamType constant exactly, or valueOf throws
		// IllegalArgumentException.
		return StreamType.valueOf(name);
	}
}
