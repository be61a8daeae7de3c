/*
 * Dialog that reads a copy count, an Interval and a skip-weekends flag and returns them as a
 * MakeCopy. It shows no existing model: the count starts at 1 and the spinner lists every Interval
 * in declaration order. validate keeps the dialog open until the count parses to 1 or more.
 */
package com.ralveto.appshared.form;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.bizlog.appshared.R;
import com.ralveto.Constants;
import com.ralveto.appshared.adapter.SimpleArrayAdapter;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.type.Interval;
import com.ralveto.util.NumberUtils;

/**
 * Asks how many copies to make, how far apart, and whether to skip weekends. The listener makes
 * the copies.
 */
public class MakeCopyForm extends DialogForm<MakeCopy> {

    public MakeCopyForm(Activity activity, BaseForm.FormListener<MakeCopy> formListener) {
        super(activity, formListener);
    }

    @Override
    public int getDialogId() {
        return Constants.Dialog.MAKE_COPY.ordinal();
    }

    @Override
    protected int getViewId() {
        return R.layout.form_make_copy_dialog;
    }

    @Override
    protected String getDialogTitle() {
        return "Make Copies";
    }

    @Override
    protected void prepareView() {
        getInterval().setAdapter(new SimpleArrayAdapter<Interval>(activity, Interval.values()));
    }

    @Override
    protected void populateView() {
        getCopies().setText("1");
    }

    @Override
    protected boolean validate() {
        // The default 0 makes text that toInt cannot read fail the check, along with 0 and
        // negative counts; "3" passes.
        if (NumberUtils.toInt(getCopies().getText(), 0) < 1) {
            ViewUtils.alert(activity, "Invalid number of copies", "Please enter 1 or more copies.", null);
            return false;
        }
        return super.validate();
    }

    @Override
    public MakeCopy save() {
        // The default 1 is only a fallback, since validate has already accepted the text. The cast
        // to Interval holds because prepareView filled the adapter with Interval values only.
        return new MakeCopy(NumberUtils.toInt(getCopies().getText(), 1), (Interval) getInterval().getSelectedItem(),
                getSkipWeekends().isChecked());
    }

    /**
     * Looked up on each call in the view that DialogForm.onCreate inflated, so these getters work
     * only after the dialog has been created.
     */
    private EditText getCopies() {
        return (EditText) view.findViewById(R.id.txt_form_copies);
    }

    private Spinner getInterval() {
        return (Spinner) view.findViewById(R.id.spn_form_interval);
    }

    private CheckBox getSkipWeekends() {
        return (CheckBox) view.findViewById(R.id.chk_form_skip_weekends);
    }
}
