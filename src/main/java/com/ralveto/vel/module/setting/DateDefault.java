package com.ralveto.vel.module.setting;

/**
 * Date default for using date for adding or editing items.
 */
public enum DateDefault {
    Today, Yesterday, LastEntry;
}
