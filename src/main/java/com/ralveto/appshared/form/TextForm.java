/*
 * Dialog with a fixed title and message above one editable line, where the model is the starting
 * text. show(String) fills the box with that string. save returns whatever is in the box, empty
 * text included, since no validate is overridden here.
 */
package com.ralveto.appshared.form;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.bizlog.appshared.R;
import com.ralveto.Constants;

/**
 * Asks for one line of text under a message. save() gives the text as typed.
 */
public class TextForm extends DialogForm<String> {

    private final String title;
    private final String message;

    public TextForm(Activity activity, String title, String message, BaseForm.FormListener<String> formListener) {
        super(activity, formListener);
        this.title = title;
        this.message = message;
    }

    @Override
    public int getDialogId() {
        return Constants.Dialog.TEXT.ordinal();
    }

    @Override
    protected int getViewId() {
        return R.layout.form_text_dialog;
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
        ((TextView) view.findViewById(R.id.txt_form_text_message)).setText(message);
        // A null model, the "new" case, leaves the box empty, because TextView treats null text as
        // empty.
        getTextBox().setText(getModel());
    }

    @Override
    public String save() {
        return getTextBox().getText().toString();
    }

    /**
     * Protected so a subclass can reach the same box that save reads.
     */
    protected EditText getTextBox() {
        return (EditText) view.findViewById(R.id.txt_form_text);
    }
}
