/*
 * Static helpers shared by the screens: dialogs on the root Activity, work on a cached background
 * pool, posting to the main thread, spinner and list adapter refreshes, date parsing in the
 * display formats, and intents for links, mail and PendingIntents. Each OnMainThread variant only
 * posts its plain counterpart to the main looper, so background code may call it. Dialog helpers
 * do nothing while the root Activity is finishing, so a late callback after the user leaves shows
 * nothing.
 */
package com.ralveto.appshared.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.ralveto.Constants;
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.form.BaseForm;
import com.ralveto.util.DateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Dialogs, threads, view and intent helpers. Dialogs go to the root Activity (tabs live in a
 * TabActivity) and are skipped while it is finishing.
 */
public final class ViewUtils {

    /**
     * One cached pool for all background work: it adds a thread when all are busy and reuses idle
     * ones, and nothing here shuts it down, so its threads outlive any single Activity.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();

    private ViewUtils() {
    }

    /* Dialogs */

    public static void alert(Activity activity, String title, String msg, OnClickListener onOk) {
        Activity a = getRootActivity(activity);
        // When the dialog is skipped here, onOk is never called either.
        if (a.isFinishing()) return;
        new AlertDialog.Builder(a).setTitle(title).setMessage(msg).setPositiveButton(android.R.string.ok, onOk).show();
    }

    public static void alertOnMainThread(final Activity activity, final String title, final String msg, final OnClickListener onOk) {
        // The alert is posted, so it appears on a later pass of the main loop even when this is
        // called on the main thread.
        runOnMainThread(activity, () -> alert(activity, title, msg, onOk));
    }

    public static void confirm(Activity activity, String title, String msg, OnClickListener onYes, OnClickListener onNo) {
        twoButtonDialog(activity, title, msg, "Yes", "No", onYes, onNo);
    }

    public static void confirmOnMainThread(Activity activity, String title, String msg, OnClickListener onYes, OnClickListener onNo) {
        twoButtonDialogOnMainThread(activity, title, msg, "Yes", "No", onYes, onNo);
    }

    public static void confirmDelete(Activity activity, String itemLabel, OnClickListener onYes) {
        // A null onNo means No only closes the dialog.
        confirm(activity, "Delete", "Do you want to delete " + itemLabel + "?", onYes, null);
    }

    /** With no form open, Back does its default and finishes the Activity. */
    public static void confirmExit(Activity activity, BaseForm<?> form, OnClickListener onSave, OnClickListener onDiscard) {
        if (form == null || !form.isShown()) {
            activity.finish();
            return;
        }
        // Save and Discard do only what onSave and onDiscard do; the Activity stays open unless
        // one of them finishes it.
        twoButtonDialog(activity, "Save changes?", "Do you want to save your changes?", "Save", "Discard", onSave, onDiscard);
    }

    private static void twoButtonDialog(Activity activity, String title, String msg, String posText, String negText,
            OnClickListener onPos, OnClickListener onNeg) {
        Activity a = getRootActivity(activity);
        if (a.isFinishing()) return;
        new AlertDialog.Builder(a).setTitle(title).setMessage(msg)
                .setPositiveButton(posText, onPos).setNegativeButton(negText, onNeg).show();
    }

    public static void twoButtonDialogOnMainThread(final Activity activity, final String title, final String msg, final String posText,
            final String negText, final OnClickListener onPos, final OnClickListener onNeg) {
        runOnMainThread(activity, () -> twoButtonDialog(activity, title, msg, posText, negText, onPos, onNeg));
    }

    public static void showErrorMessage(Activity activity, String title, String msg, Throwable e) {
        // The error is logged and written through LogUtils even when the alert is skipped because
        // the Activity is finishing.
        Log.e(ViewUtils.class.getSimpleName(), msg, e);
        LogUtils.log(activity, title + ": " + msg + " " + e);
        alert(activity, title, e == null ? msg : msg + "\n\n" + e, null);
    }

    public static void showErrorMessageOnMainThread(final Activity activity, final String title, final String msg, final Throwable e) {
        runOnMainThread(activity, () -> showErrorMessage(activity, title, msg, e));
    }

    /* Progress and threads */

    public static ProgressDialog showProgressDialog(Activity activity, String title, String msg, Runnable job) {
        return showProgressDialog(activity, title, msg, job, false);
    }

    /**
     * Shows a spinner and runs job, if any, in the background; the spinner closes when the job
     * ends. Without a job the caller dismisses the returned dialog (null if none could be shown).
     */
    public static ProgressDialog showProgressDialog(Activity activity, String title, String msg, final Runnable job, boolean cancelable) {
        final Activity a = getRootActivity(activity);
        // Null when the Activity is finishing; the job still runs, only the spinner is left out.
        final ProgressDialog d = a.isFinishing() ? null : ProgressDialog.show(a, title, msg, true, cancelable);
        if (job != null) {
            runBackground(a, () -> {
                try {
                    job.run();
                } finally {
                    if (d != null) runOnMainThread(a, () -> {
                        // Checked again on the main thread, because the Activity may have
                        // finished, or a cancel may have dismissed the dialog, while the job ran.
                        if (!a.isFinishing() && d.isShowing()) d.dismiss();
                    });
                }
            });
        }
        return d;
    }

    /** cancel(true) on the result interrupts the job. */
    public static Future<?> runBackground(Context context, Runnable job) {
        // Returns at once; an exception thrown by job surfaces from the Future's get() as an
        // ExecutionException.
        return BACKGROUND.submit(job);
    }

    public static <T> Future<T> backgroundSync(Context context, Callable<T> job) {
        // Returns at once; the caller blocks on get() for the Callable's value.
        return BACKGROUND.submit(job);
    }

    /** Queues the job on the main thread, also when called there: it runs after the caller's code. */
    public static void runOnMainThread(Context context, Runnable job) {
        new Handler(Looper.getMainLooper()).post(job);
    }

    public static void toast(Context context, String msg, int duration) {
        // Toast needs a thread with a looper, which toastOnMainThread provides for background
        // callers.
        Toast.makeText(context, msg, duration).show();
    }

    public static void toastOnMainThread(final Context context, final String msg, final int duration) {
        runOnMainThread(context, () -> toast(context, msg, duration));
    }

    /* Views and adapters */

    /** Selects the first item equal to the given one and returns its position, or -1. */
    public static int setSelection(Spinner spinner, Object item) {
        SpinnerAdapter adapter = spinner.getAdapter();
        if (item != null && adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                // Uses equals, so a different but equal instance matches. A null item or a spinner
                // with no adapter leaves the selection unchanged.
                if (item.equals(adapter.getItem(i))) {
                    spinner.setSelection(i);
                    return i;
                }
            }
        }
        return -1;
    }

    public static void setSelection(Spinner spinner, int position) {
        spinner.setSelection(position);
    }

    /** Redraws the items after one changed, and selects item unless it is null. */
    public static void refresh(Spinner spinner, Object item) {
        ((BaseAdapter) spinner.getAdapter()).notifyDataSetChanged();
        // The cast above throws unless the adapter is a BaseAdapter; the item is then matched by
        // equals as in setSelection.
        if (item != null) setSelection(spinner, item);
    }

    public static void updateAdapter(ListActivity activity, ListAdapter adapter) {
        // A different adapter is installed. The same one is only told its data changed, so the
        // list is not reset; an adapter already in place that is not a BaseAdapter gets no
        // refresh.
        if (activity.getListAdapter() != adapter) activity.setListAdapter(adapter);
        else if (adapter instanceof BaseAdapter) ((BaseAdapter) adapter).notifyDataSetChanged();
    }

    public static void updateAdapter(ExpandableListActivity activity, ExpandableListAdapter adapter) {
        // Same rule as the list version, for expandable lists and BaseExpandableListAdapter.
        if (activity.getExpandableListAdapter() != adapter) activity.setListAdapter(adapter);
        else if (adapter instanceof BaseExpandableListAdapter) ((BaseExpandableListAdapter) adapter).notifyDataSetChanged();
    }

    /** Parses MEDIUM_DATE_FORMAT text; null if it does not parse. */
    public static Date getDate(CharSequence date) {
        return DateUtils.getDate(Constants.MEDIUM_DATE_FORMAT, date);
    }

    /** The day of MEDIUM_DATE_FORMAT date text at the SHORT_TIME_FORMAT time; null if either does not parse. */
    public static Date getDate(CharSequence date, CharSequence time) {
        Date d = getDate(date);
        Date t = DateUtils.getDate(Constants.SHORT_TIME_FORMAT, time);
        return d == null || t == null ? null : DateUtils.merge(d, t);
    }

    public static void hideKeyboard(Activity activity) {
        View v = activity.getCurrentFocus();
        // With nothing focused, the decor view still supplies a window token, so the keyboard
        // closes.
        if (v == null) v = activity.getWindow().getDecorView();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static int getDP(Context context, int dp) {
        // E.g. 16 dp at density 1.5 gives 24 px; rounding turns 16 dp at density 1.3 (20.8) into
        // 21 rather than truncating to 20.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Climbs getParent() to the top, e.g. from a tab's Activity to its TabActivity; an Activity
     * with no parent is returned as is.
     */
    public static Activity getRootActivity(Activity activity) {
        while (activity.getParent() != null) activity = activity.getParent();
        return activity;
    }

    /* Intents */

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A context that is not an Activity has no task to start into, so NEW_TASK is required
        // there.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app can open the URL, the error becomes a long toast instead of an uncaught
            // exception.
            toast(context, "No app found to open " + url, Toast.LENGTH_LONG);
        }
    }

    /** Without attachments the mail goes to the support address ("email us"). */
    public static void sendEmail(Context context, String subject, String body, File... attachments) {
        // SEND_MULTIPLE is used only for two or more files, because EXTRA_STREAM then holds a list
        // instead of one Uri. message/rfc822 asks for mail apps, and the grant flag lets the
        // chosen app read the FileProvider Uris.
        Intent intent = new Intent(attachments.length > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND)
                .setType("message/rfc822")
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (attachments.length == 0) {
            // Only the case without attachments sets a recipient; with files the user enters one.
            intent.putExtra(Intent.EXTRA_EMAIL, CommonPreferences.supportEmail(context));
        } else if (attachments.length == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, uriFromFile(context, attachments[0]));
        } else {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            for (File f : attachments) uris.add(uriFromFile(context, f));
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        Intent chooser = Intent.createChooser(intent, "Send email");
        // The flag goes on the chooser because that is the intent actually started.
        if (!(context instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /** A content:// Uri other apps may read, from the FileProvider "<package>.fileprovider". */
    public static Uri uriFromFile(Context context, File file) {
        // A provider must be declared under this authority, the package name plus ".fileprovider",
        // and the file must lie in one of its configured paths, or getUriForFile throws.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static PendingIntent pendingIntentForActivity(Context context, Intent intent) {
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so requestCode decides which intents share one.
        return PendingIntent.getActivity(context, requestCode(intent), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** The services run in the foreground, so from Android 8 they are started as such. */
    public static PendingIntent pendingIntentForService(Context context, Intent intent) {
        return Build.VERSION.SDK_INT >= 26
                ? PendingIntent.getForegroundService(context, requestCode(intent), intent, PendingIntent.FLAG_UPDATE_CURRENT)
                : PendingIntent.getService(context, requestCode(intent), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * PendingIntents that differ only in extras (e.g. pause and resume of one service) would be
     * one; the extras decide the request code so that each keeps its own.
     */
    private static int requestCode(Intent intent) {
        int code = 0;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Sums key hash XOR value-text hash over all extras, so their order does not matter,
            // and an intent with no extras gets 0. The sum may overflow and wrap, which only
            // changes the number.
            for (String key : extras.keySet()) code += key.hashCode() ^ String.valueOf(extras.get(key)).hashCode();
        }
        return code;
    }
}
