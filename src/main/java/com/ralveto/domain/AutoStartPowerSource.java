/*
 * Two-value enum, AC or ALL, with no fields or methods.
 */
package com.ralveto.domain;

public enum AutoStartPowerSource{
	AC,
	ALL
}
