package com.ralveto.vel.module.setting;

/**
 * Options for searching the location.
 */
public enum SearchLocation {
    Message,
    NoMessage,
    NoFromLocation,
    Disabled;
}
