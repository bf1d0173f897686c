package com.here.android.mpa.internal;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * TimeoutFlag is a boolean flag which will be set false if not updated after a set interval.
 */
public class TimeoutFlag {

	/**
	 * A single thread runs the timeouts, so expirations take effect one at a time in order.
	 */
	private final ScheduledExecutorService scheduler;
	private ScheduledFuture<?> pending;
	private boolean active;
	private Object lock;

	public TimeoutFlag() {
		lock = new Object();
		active = false;
		scheduler = Executors.newSingleThreadScheduledExecutor();
	}

	/**
	 * Returns the flag's state.
	 *
	 * @return the flag's current state.
	 */
	boolean isActive() {
		synchronized (lock) {
			return active;
		}
	}

	/**
	 * Activates the flag and sets a timeout to deactivate it.
	 */
	void refreshTimeout() {
		synchronized (lock) {
			if (active && pending != null) {
				this.pending.cancel(false);
			}

			active = true;
			pending = scheduler.schedule(new Runnable() {
				@Override
				public void run() {
					synchronized (lock) {
						active = false;
					}
				}
			}, 5, TimeUnit.SECONDS);
		}
	}
}
