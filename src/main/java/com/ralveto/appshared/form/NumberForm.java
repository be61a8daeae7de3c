/*
 * Dialog for editing one number, with its title and starting value fixed when the form is built.
 * show() with no argument edits that initial value. populateView writes the model as text, and
 * save reads the box back through NumberUtils.toFloat.
 */
package com.ralveto.appshared.form;

import android.app.Activity;
import android.widget.EditText;

import com.bizlog.appshared.R;
import com.ralveto.Constants;
import com.ralveto.util.NumberUtils;

/**
 * Asks for one number. save() gives null for blank or invalid input.
 */
public class NumberForm extends DialogForm<Number> {

    private final String title;
    private final Number initial;

    public NumberForm(Activity activity, String title, Number initial, BaseForm.FormListener<Number> formListener) {
        super(activity, formListener);
        this.title = title;
        this.initial = initial;
    }

    /**
     * Shows initial every time, not the last saved value, because save never changes initial.
     */
    public void show() {
        show(initial);
    }

    @Override
    public int getDialogId() {
        return Constants.Dialog.NUMBER.ordinal();
    }

    @Override
    protected int getViewId() {
        return R.layout.form_number_dialog;
    }

    @Override
    protected String getDialogTitle() {
        return title;
    }

    @Override
    protected void prepareView() {
    }

    @Override
    protected void populateView() {
        // Writes the model rather than initial, so show(Number) with a different value also fills
        // the box.
        getNumber().setText(NumberUtils.toString(getModel()));
    }

    @Override
    public Number save() {
        return NumberUtils.toFloat(getNumber().getText());
    }

    private EditText getNumber() {
        return (EditText) view.findViewById(R.id.txt_form_number);
    }
}
