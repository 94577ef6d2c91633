package com.pelsavio.optimizer.config;

/**
 * A condition that can turn "Just a phone" on (battery threshold, schedule).
 */
public interface Source {

	/** The host the source reports to. */
	interface SourceListener {
	}

	interface SourceCallback {
		void onSourceChanged(Source source);

		void onSourceStopped(Source source);
	}

	void setListener(SourceListener listener);

	void addCallback(SourceCallback callback);

	void setActive(boolean enabled);

	void start(boolean active, boolean enabled);

	void stop();

	void resume();

	void setSuspended(boolean suspended);

	int getType();

	String getName();
}
