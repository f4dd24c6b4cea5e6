package com.lanvotec.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts count seconds down in steps of step seconds on the main thread, telling its listener
 * when it starts, at each step and when it reaches zero.
 */
public class CountdownTimer {

	public interface Listener {
		void onStart(CountdownTimer timer);

		/** remaining: the seconds still to go. */
		void onTick(CountdownTimer timer, int remaining);

		void onFinish(CountdownTimer timer);
	}

	private final int count;
	private final int step;
	private int remaining;
	private boolean running;
	private Listener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// The first tick comes step seconds after start. Count 10, step 3 ticks with 7, 4 and
			// 1, then finishes at -2, after 12 seconds.
			remaining -= step;
			// A count that is not a multiple of step ends on the step that passes zero, not on
			// zero itself.
			if (remaining <= 0) {
				running = false;
				if (listener != null) {
					listener.onFinish(CountdownTimer.this);
				}
			} else {
				if (listener != null) {
					listener.onTick(CountdownTimer.this, remaining);
				}
				// Each tick reposts itself; stop removes the pending post, which ends the chain.
				handler.postDelayed(this, step * 1000L);
			}
		}
	};

	public CountdownTimer(int count, int step) {
		this.count = count;
		this.step = step;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/** Starts the count from the beginning, also while it runs. */
	public void start() {
		// Removes a pending tick first, so two chains never run at once.
		stop();
		remaining = count;
		running = true;
		if (listener != null) {
			listener.onStart(this);
		}
		handler.postDelayed(tick, step * 1000L);
	}

	public void stop() {
		handler.removeCallbacks(tick);
		running = false;
	}

	public boolean isRunning() {
		return running;
	}
}
