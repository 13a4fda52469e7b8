/*
 * Checks how Playlist moves its cursor on next, on a completed track and on previous, for each
 * repeat mode, in order and in shuffle order. A fixed three-item list is walked through a string
 * of steps. The resulting cursors are joined into one string, so a whole trace is compared in one
 * assertion.
 */
package com.zalvania.lgukorterbru;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

/** Where the cursor goes at the list's ends, by repeat and shuffle mode. */
public class PlaylistAdvanceTest {
	/**
	 * Passing a shuffle order turns shuffle on and takes that order as given. With no order, the
	 * list stays sequential.
	 */
	static Playlist list(Playlist.RepeatMode repeat, Integer... order) {
		Playlist p = new Playlist();
		for (int ii = 0; ii < 3; ii++) {
			p.items.add(new AudioItem("t" + ii, "T" + ii, "", AudioItem.Type.AUDIO));
		}
		p.repeatMode = repeat;
		if (order.length > 0) {
			p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			p.shuffleOrder = Arrays.asList(order);
		}
		return p;
	}

	/** Steps n (next), c (track ended), p (previous); each gives the cursor, after '-' when refused. */
	static String walk(Playlist p, int from, String steps) {
		// The start index is set directly, and -1 means no current track.
		p.setCurrentIndex(from);
		StringBuilder sb = new StringBuilder();
		for (char c : steps.toCharArray()) {
			boolean moved = c == 'p' ? p.moveToPrevious()
					: p.moveToNext(c == 'c' ? Playlist.AdvanceReason.COMPLETED : Playlist.AdvanceReason.MANUAL);
			// A refused move leaves the cursor where it was, so "-2" means the move was refused
			// while at 2.
			sb.append(moved ? "" : "-").append(p.getCurrentIndex());
		}
		return sb.toString();
	}

	@Test public void sequentialEnds() {
		// Traced from -1: three nexts give 0, 1, 2. At the end with repeat off, both a manual next
		// and a completion are refused.
		assertEquals("012-2-2", walk(list(Playlist.RepeatMode.OFF), -1, "nnnnc"));
		assertEquals("-0", walk(list(Playlist.RepeatMode.OFF), 0, "p"));
		// With repeat one, each completion stays on 1, but manual next still moves. The second
		// next is refused at 2, the completion there stays on 2, and the last prev is refused at
		// 0.
		assertEquals("112-2210-0", walk(list(Playlist.RepeatMode.ONE_TRACK), 1, "ccnncppp"));
		// With repeat all, completing the last track wraps to 0, and prev from 0 wraps back to 2.
		assertEquals("0102", walk(list(Playlist.RepeatMode.ALL_TRACKS), 2, "cnpp"));
	}

	@Test public void shuffleFollowsOrder() {
		// In the order 2, 0, 1, next goes 2, 0, 1 and is then refused. Previous walks back 0, 2
		// and is refused at the order's start.
		assertEquals("201-1-102-2", walk(list(Playlist.RepeatMode.OFF, 2, 0, 1), -1, "nnnncppp"));
		assertEquals("01", walk(list(Playlist.RepeatMode.ONE_TRACK, 2, 0, 1), 0, "cn"));
		// Completing index 1, the last in the shuffle order, wraps to 2, the first. Prev from 2
		// wraps back to 1.
		assertEquals("21", walk(list(Playlist.RepeatMode.ALL_TRACKS, 2, 0, 1), 1, "cp"));
	}
}
