/*
 * Lets at most one registered source, the current one, hold activation, with a higher getType()
 * taking over from a lower one. The displaced or waiting source is kept as pending and reactivated
 * when the current one reports it stopped. The host stores the current source's name so start()
 * can restore it, and it receives the mobile-data flag.
 */
package com.pelsavio.optimizer.config;

import java.util.ArrayList;
import java.util.List;

public class SourceManager implements Source.SourceCallback {
	public interface Listener {
		void onStart();

		void onStop();
	}

	private ManagerHost host;
	private List<Source> sources = new ArrayList<Source>(2);
	private Source current;
	private Source pending;
	private volatile boolean running = false;
	private volatile boolean dataEnabled;
	private Listener listener;

	public SourceManager(ManagerHost host) {
		this.host = host;
	}

	private synchronized void reset() {
		setCurrent(null);
		pending = null;
	}

	private void setCurrent(Source source) {
		current = source;
		if (current != null) {
			host.setActiveSourceName(current.getName());
		} else {
			host.setActiveSourceName("");
		}
	}

	private void loadDataFlag() {
		dataEnabled = host.isDataEnabled();
	}

	public void stopAll() {
		synchronized (sources) {
			for (Source s : sources) {
				s.stop();
			}
		}
		running = false;
	}

	@Override
	public void onSourceChanged(Source source) {
		boolean changed = false;
		Source toDisable = null;

		if (!this.running) {
			return;
		}
		synchronized (this) {
			if (current == source) {
				return;
			}

			// A higher-type source preempts: a type-2 source replaces a type-1 current, which
			// becomes pending; otherwise the newcomer waits as pending. Either way the pending
			// source is put back to idle through resume().
			if (current == null || source.getType() > current.getType()) {
				pending = current;
				setCurrent(source);
				changed = true;
				setDataEnabled(false);
			} else {
				pending = source;
			}
			toDisable = pending;
		}

		// listener.onStart() fires only when a source takes over with nothing current before it.
		if (changed && toDisable == null && listener != null) {
			listener.onStart();
		}

		if (toDisable != null) {
			toDisable.resume();
		}
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void start(boolean running) {
		Source activeSource = null;
		current = null;
		pending = null;
		this.running = true;

		String name = host.getActiveSourceName();
		loadDataFlag();

		synchronized (sources) {
			for (Source source : sources) {
				// The source saved by the host is marked suspended and started last, after all the
				// others.
				if (name.equals(source.getName())) {
					current = source;
					source.setSuspended(true);
				}
			}
			activeSource = current;
			for (Source source : sources) {
				if (source != activeSource) {
					source.start(running, dataEnabled);
				}
			}
			if (activeSource != null) {
				activeSource.start(running, dataEnabled);
			}
		}
	}

	public void startAll() {
		running = true;
		setDataEnabled(true);
		synchronized (sources) {
			for (Source source : sources) {
				source.setActive(true);
			}
		}
	}

	@Override
	public void onSourceStopped(Source source) {
		Source update = null;
		boolean display = false;

		if (!running) {
			return;
		}

		synchronized (this) {
			if (current == null) {
				return;
			}
			if (current == source) {
				// Only the current source's stop matters here. Pending is promoted and
				// reactivated, or, if none was waiting, the listener hears onStop().
				setCurrent(pending);
				pending = null;
				update = current;
				display = true;
			}
		}
		if (update != null) {
			update.setActive(false);
		} else if (display) {
			if (listener != null) {
				listener.onStop();
			}
		}
	}

	public synchronized void setDataEnabled(boolean enabled) {
		// The host is told only on an actual change.
		if (dataEnabled != enabled) {
			dataEnabled = enabled;
			host.setDataEnabled(enabled);
		}
	}

	public void shutdown() {
		synchronized (sources) {
			for (Source source : sources) {
				source.resume();
				source.setSuspended(false);
			}
		}
		running = false;
		reset();
	}

	public void addSource(Source source) {
		source.addCallback(this);
		source.setListener(host);
		synchronized (sources) {
			sources.add(source);
		}
	}
}
