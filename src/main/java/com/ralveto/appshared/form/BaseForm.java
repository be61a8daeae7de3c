/*
 * Holds the state every form shares: the Activity, the listener told after a save, the model being
 * edited and whether the form is shown. A subclass builds its views in prepareView, fills them
 * from the model in populateView and turns them back into a model in save, while validate accepts
 * everything unless overridden.
 */
package com.ralveto.appshared.form;

import android.app.Activity;

/**
 * A form editing one model. show() only stores the model and marks the form shown; subclasses
 * build and fill their views. A null model means "new".
 */
public abstract class BaseForm<T> {

    public interface FormListener<T> {
        void onAfterSave(T model);
    }

    protected Activity activity;
    /**
     * Package-private so DialogForm can call it after a save; it may be null, and DialogForm
     * checks for that before calling.
     */
    FormListener<T> formListener;
    private T model;
    /**
     * Set by show and cleared by hide; ViewUtils.confirmExit reads it through isShown to decide
     * whether Back asks to save or just finishes.
     */
    private boolean shown;

    /** Only stores its arguments, so forms may be built before the Activity has a window. */
    public BaseForm(Activity activity, FormListener<T> formListener) {
        this.activity = activity;
        this.formListener = formListener;
    }

    public void show(T model) {
        this.model = model;
        shown = true;
    }

    public void hide() {
        shown = false;
    }

    public boolean isShown() {
        return shown;
    }

    public T getModel() {
        return model;
    }

    protected void setModel(T model) {
        this.model = model;
    }

    public void setFormListener(FormListener<T> formListener) {
        this.formListener = formListener;
    }

    protected boolean validate() {
        return true;
    }

    protected abstract void prepareView();

    protected abstract void populateView();

    public abstract T save();
}
