package com.pelsavio.tmmssuite.util;

/**
 * Shared notification settings: the group the app's status notifications are bundled in.
 */
public class NotificationConstants {

	public static final String GROUP_KEY = "com.pelsavio.tmmssuite.NOTIFICATION_GROUP";
}
