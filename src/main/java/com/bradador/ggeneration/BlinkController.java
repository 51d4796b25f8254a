/*
 * Repeats a runnable on the main looper every 500 ms: loop runs the tick and reposts itself, so
 * the first tick comes at once on start and each later one follows after the previous tick
 * returns.
 */
package com.bradador.ggeneration;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(); the screens'
 * tick toggles the elapsed-time label.
 */
public class BlinkController {
	private static final int PERIOD_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, PERIOD_MS);
		}
	};

	public BlinkController(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		// Removing first keeps a second start from running two loops at twice the rate.
		handler.removeCallbacks(loop);
		handler.post(loop);
	}

	public void stop() {
		handler.removeCallbacks(loop);
	}
}
