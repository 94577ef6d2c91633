package com.pelsavio.optimizer.config;

/**
 * Keeps the name of the source that turned the mode on, and the data flag, across restarts.
 */
public interface ManagerHost extends Source.SourceListener {
	void setActiveSourceName(String name);

	String getActiveSourceName();

	boolean isDataEnabled();

	void setDataEnabled(boolean enabled);
}
