/*
 * Defines a single callback that hands the listener the new text as a string.
 */
package com.ralveto.vel.interfaces;

/**
 * onTextChanged: user changed the text value in the entry view
 */
public interface NumPickerChangeInterface {
    void onTextChanged(String text);
}
