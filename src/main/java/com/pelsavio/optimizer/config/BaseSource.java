/*
 * Gives trigger sources a shared lifecycle and tells registered callbacks when a source turns on
 * or off. start() arms the source, and setActive() clears idle and calls onStart(). resume() sets
 * idle and calls onStop(), and update() re-checks canRun() after a setting changes.
 */
package com.pelsavio.optimizer.config;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSource implements Source {
	private List<SourceCallback> callbacks = new ArrayList<SourceCallback>();
	protected Source.SourceListener listener;
	protected volatile boolean running = false;
	protected volatile boolean suspended = false;
	protected volatile boolean idle = true;
	protected Context context;
	private volatile boolean started = false;

	protected BaseSource(Context context) {
		this.context = context;
	}

	@Override
	public void setListener(SourceListener listener) {
		this.listener = listener;
	}

	@Override
	public void addCallback(SourceCallback callback) {
		synchronized (callbacks) {
			callbacks.add(callback);
		}
	}

	@Override
	public void setActive(boolean enabled) {
		// Ignored before start(). If onStart() leaves the source not running but still suspended,
		// the suspension is dropped and callbacks are told it stopped.
		if (started) {
			idle = false;
			onStart(enabled);
			if (!running && suspended) {
				setSuspended(false);
				notifyStopped();
			}
		}
	}

	@Override
	public void start(boolean active, boolean enabled) {
		started = true;
		if (active) {
			setActive(enabled);
		}
	}

	@Override
	public void stop() {
		stopTask();
		started = false;
	}

	@Override
	public void resume() {
		idle = true;
		onStop();
	}

	@Override
	public synchronized void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	private void stopTask() {
		// Callbacks hear of the stop before onStop() tears the subclass down.
		if (suspended) {
			setSuspended(false);
			notifyStopped();
		}
		onStop();
	}

	protected void notifyStopped() {
		synchronized (callbacks) {
			for (Source.SourceCallback callback : callbacks) {
				callback.onSourceStopped(BaseSource.this);
			}
		}
	}

	protected abstract void onRun();

	protected abstract boolean canRun();

	protected abstract void onStop();

	protected void update() {
		// Only a started, non-idle source reacts: it runs if already running, starts if not, and
		// stops once canRun() turns false.
		if (started && !idle) {
			if (canRun())
				if (running) {
					onRun();
				} else {
					onStart(false);
				}
			else {
				stopTask();
			}
		}
	}

	protected void notifyStarted() {
		synchronized (callbacks) {
			for (SourceCallback callback : callbacks) {
				callback.onSourceChanged(BaseSource.this);
			}
		}
	}

	protected abstract void onStart(boolean enabled);
}
