/*
 * Formats playback positions for display. Negative input counts as zero and partial seconds are
 * dropped, so 3,661,999 ms gives "1:01:01".
 */
package com.zalvania.lgukorterbru;

import java.util.Locale;

final class TimeFormatter {
	private TimeFormatter() {}

	/**
	 * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. For example 61,000 gives "1:01".
	 */
	static String format(int ms) {
		int seconds = Math.max(ms, 0) / 1000;
		if (seconds >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
