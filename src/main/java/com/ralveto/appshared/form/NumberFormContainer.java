/*
 * Callers store the form with setNumberForm before showing it, since showDialog builds the dialog
 * at once and needs getNumberForm to return it.
 */
package com.ralveto.appshared.form;

/**
 * An Activity that keeps the NumberForm currently prompting, so its onCreateDialog can build it.
 */
public interface NumberFormContainer {

    NumberForm getNumberForm();

    void setNumberForm(NumberForm form);
}
