package com.ralveto.vel.module.setting;

public enum AutoStartPowerSource{
	AC,
	ALL
}
