package com.pelsavio.tmmssuite.supporttool.task.extra;

/**
 * Extras of the support tool's log-collection intents.
 */
public class LogTaskExtras {
	public static final String KEY_CATEGORY = "tCode";
}
