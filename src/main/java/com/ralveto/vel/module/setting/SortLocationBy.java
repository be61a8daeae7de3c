package com.ralveto.vel.module.setting;

/**
 * How to sort locations.
 */
public enum SortLocationBy {
    Alphabet, StreetName, Recent;
}
