/*
 * Tracking lifecycle states; a fresh TrackingData starts as STOPPED.
 */
package com.ralveto.vel.domain;

public enum GPSTrackingStatus {
	STOPPED, TRACKING, PAUSED
}
