/*
 * Three presets, each holding four fixed integers that callers read straight from the public final
 * fields.
 */
package com.ralveto.domain;

public enum MagicTripResponse {
	/**
	 * Slow has the longest intervals (45 and 20 seconds) and Quick the shortest (15 and 10);
	 * sensorDelay is 2 except Quick's 3.
	 */
	Slow(45, 20, 3, 2), Normal(30, 15, 2, 2), Quick(15, 10, 1, 3);

	public final int tripStoppedIntervalSecs;
	public final int tripRunningIntervalSecs;
	public final int gpsTimeoutMins;
	public final int sensorDelay;

	private MagicTripResponse(int tripStoppedIntervalSecs, int tripRunningIntervalSecs, int gpsTimeoutMins, int sensorDelay) {
		this.tripStoppedIntervalSecs = tripStoppedIntervalSecs;
		this.tripRunningIntervalSecs = tripRunningIntervalSecs;
		this.gpsTimeoutMins = gpsTimeoutMins;
		this.sensorDelay = sensorDelay;
	}
}
