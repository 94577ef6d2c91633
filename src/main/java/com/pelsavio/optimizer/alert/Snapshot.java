package com.pelsavio.optimizer.alert;

/**
 * Result of turning "Just a phone" on; the time it was taken.
 */
public class Snapshot {
	final long time = System.currentTimeMillis();
}
