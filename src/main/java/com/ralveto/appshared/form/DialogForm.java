/*
 * Turns a BaseForm into an AlertDialog managed by the Activity under getDialogId(). show drops any
 * cached dialog and has the Activity build a new one through onCreate. onCreate inflates the
 * layout, runs prepareView then populateView, and wires OK to validate, save, hide and the
 * listener, in that order. hide and the dismiss listener keep the shown flag and the managed
 * dialog in step.
 */
package com.ralveto.appshared.form;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * A form shown as the Activity's managed dialog getDialogId(): the Activity's onCreateDialog
 * returns onCreate() for that id. The view is inflated with the Activity's own inflater, so the
 * android:onClick handlers of the layout reach the Activity.
 */
public abstract class DialogForm<T> extends BaseForm<T> {

    protected View view;
    private Dialog dialog;

    public DialogForm(Activity activity, FormListener<T> formListener) {
        super(activity, formListener);
    }

    public abstract int getDialogId();

    protected abstract int getViewId();

    protected abstract String getDialogTitle();

    protected String getPositiveButtonText() {
        return "OK";
    }

    /**
     * The cached dialog is dropped first, so title, content and listener are built anew. showDialog
     * runs onCreate() at once, so the view exists when this returns.
     */
    @Override
    public void show(T model) {
        activity.removeDialog(getDialogId());
        super.show(model);
        activity.showDialog(getDialogId());
    }

    @Override
    public void hide() {
        super.hide();
        // Removing the managed dialog dismisses it, so the dismiss listener runs next; it then
        // sees isShown() false and does not call hide a second time.
        activity.removeDialog(getDialogId());
    }

    public Dialog onCreate() {
        // Inflated with no parent because setView below attaches it to the dialog.
        view = activity.getLayoutInflater().inflate(getViewId(), null);
        // prepareView runs first so that adapters exist before populateView sets or selects values
        // in them, as MakeCopyForm relies on for its spinner.
        prepareView();
        populateView();
        final AlertDialog d = new AlertDialog.Builder(activity)
                .setTitle(getDialogTitle())
                .setView(view)
                .setPositiveButton(getPositiveButtonText(), null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The positive button is rebound so that invalid input, which validate() has already
        // explained, leaves the dialog open.
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface di) {
                d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (!validate()) return;
                        // save reads the views while the dialog is still open. The listener is
                        // called only after hide has removed the dialog, so a form it shows next
                        // finds no old dialog under the id.
                        T r = save();
                        hide();
                        if (formListener != null) formListener.onAfterSave(r);
                    }
                });
            }
        });
        // Cancel and Back hide the form. The late dismiss of a replaced dialog is ignored.
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface di) {
                if (di == dialog && isShown()) hide();
            }
        });
        dialog = d;
        return d;
    }
}
