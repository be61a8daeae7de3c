package com.ralveto.vel.module.setting;

public enum AutoStartOption {
	Power,
	Bluetooth,
	Magic,
	Time,
	Disabled
}
