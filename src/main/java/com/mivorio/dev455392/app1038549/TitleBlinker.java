/*
 * A self-reposting Runnable on a main-looper Handler repeats the tick for as long as running is
 * true.
 */
package com.mivorio.dev455392.app1038549;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread every half second between start() and stop(); the screens use it
 * to blink the elapsed time while paused.
 */
final class TitleBlinker {

	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			if (running) {
				tick.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		}
	};

	TitleBlinker(Runnable tick) {
		this.tick = tick;
	}

	void start() {
		if (!running) {
			running = true;
			// The first tick comes one interval after start(), not at once; a second start() while
			// running posts nothing.
			handler.postDelayed(loop, INTERVAL_MILLIS);
		}
	}

	void stop() {
		running = false;
		// Clearing the flag and removing the pending post together stop the loop.
		handler.removeCallbacks(loop);
	}
}
