/*
 * Calls the given runnable on the main thread every 500 ms, from start() until stop(). The task
 * re-posts itself after each run, and the first call comes one period after start(), not at once.
 */
package com.velvodex.seventeen;

import android.os.Handler;
import android.os.Looper;

/** Runs a runnable every half second on the main thread, from start() until stop(). */
public class BlinkController {

	private static final long PERIOD_MILLIS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable blink;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			blink.run();
			handler.postDelayed(this, PERIOD_MILLIS);
		}
	};

	public BlinkController(Runnable blink) {
		this.blink = blink;
	}

	public void start() {
		// Drops any pending tick first, so calling start() twice still leaves a single chain of
		// ticks running.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, PERIOD_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
