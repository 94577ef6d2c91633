/*
 * Stores a tracking level from 0 to 2; any other value is stored as 0.
 */
package com.pelsavio.tmmssuite.tracker;

public class TrackingLevel {
	private static int trackingLevel = 0;
	
	public static void setTrackingLevel(int level){
		trackingLevel = 0 <= level && level <= 2?level:0;
	}
}
