/*
 * Six auto-start choices as plain enum constants, with no data or behaviour.
 */
package com.ralveto.domain;

public enum AutoStartOption {
	Power,
	Bluetooth,
	Beacon,
	Magic,
	Time,
	Disabled
}
