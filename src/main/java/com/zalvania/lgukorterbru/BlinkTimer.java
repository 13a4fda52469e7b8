/*
 * Calls the runnable on the main thread's looper at a fixed interval for as long as running stays
 * set.
 */
package com.zalvania.lgukorterbru;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the given runnable every intervalMillis while running. The caller posts task the first
 * time and sets running; the task posts itself again until running is cleared.
 */
final class BlinkTimer {
	boolean running;
	final Handler handler = new Handler(Looper.getMainLooper());
	long intervalMillis = 500;
	final Runnable task;

	BlinkTimer(final Runnable runnable) {
		task = new Runnable() {
			@Override public void run() {
				// Clearing running ends the chain: the one post still pending runs, but it neither
				// calls the runnable nor posts again.
				if (running) {
					runnable.run();
					handler.postDelayed(this, intervalMillis);
				}
			}
		};
	}
}
