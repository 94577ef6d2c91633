package com.pelsavio.tmmssuite.supporttool.model;

/**
 * What the support tool does when it starts: collect the log, dump the device info, or both.
 */
public enum StartupMode {
	All, CollectLog, DumpInfo
}
