/*
 * Keeps receipt photo records attached to an expense or a trip and moves their image files between
 * local storage and S3. Each receipt is identified by a random uuid plus an idx; the local file
 * name combines the two, while the S3 key uses only the uuid. saveReceipts brings a parent's
 * stored receipts in line with a list of indexes, deleting dropped ones and creating new ones. The
 * static upload and download methods run each receipt's own transfer on a background task behind a
 * cancellable progress dialog, advancing the dialog's progress once per receipt. A successful
 * upload stores the returned url and upload date on the row.
 */
package com.ralveto.vel.domain;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.ralveto.appshared.activeandroid.ActiveRecordBase;
import com.ralveto.appshared.activeandroid.annotation.Column;
import com.ralveto.appshared.activeandroid.annotation.Table;
import com.ralveto.appshared.util.AndroidUtils;
import com.ralveto.appshared.util.FileUtils;
import com.ralveto.appshared.util.S3Utils;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.util.CollectionUtils;
import com.ralveto.util.NumberUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.Preferences;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Expense receipt photos.
 */
@Table(name = "ExpenseReceipt")
public class ExpenseReceipt extends ActiveRecordBase<ExpenseReceipt> {

    private static final String INDEX_FIELD_NAME = "idx";
    public static final int MAX_FREE_PHOTOS = 10;
    private static final String URL_FIELD_NAME = "url";
    /**
     * Besides reading idx, this field also reads aggregate values that the queries alias as "idx",
     * such as COUNT(*) and DISTINCT parent ids.
     */
    private static final Field INDEX_FIELD;
    public static final Field URL_FIELD;

    @Column(name = "expense")
    @JsonIgnore
    public Expense expense;
    @Column(name = "trip")
    @JsonIgnore
    public Trip trip;
    /**
     * Position of the photo within its parent's receipts; receipt files and index lists refer to
     * photos by this number.
     */
    @Column(name = "idx")
    public long idx;

    @Column(name = "dateUploaded")
    public Date dateUploaded;

    @Column(name = "uuid")
    public String uuid;

    @Column(name = URL_FIELD_NAME)
    public String url;

    static {
        // getField only finds public fields, so renaming idx or url makes class initialization
        // fail.
        try {
            INDEX_FIELD = ExpenseReceipt.class.getField(INDEX_FIELD_NAME);
            URL_FIELD = ExpenseReceipt.class.getField(URL_FIELD_NAME);
        } catch (Exception e) {
            throw new RuntimeException();
        }
    }

    public ExpenseReceipt() {
    }

    public ExpenseReceipt(Context context) {
        super(context);
    }

    ///////////////////  EXPENSE \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\

    @JsonProperty("expense")
    public Long getExpenseServerId() {
        return getServerId(expense);
    }

    public void setExpenseServerId(Long serverId) {
        expense = findByServerId(Expense.class, serverId);
    }

    @JsonProperty("trip")
    public Long getTripServerId() {
        return getServerId(trip);
    }

    public void setTripServerId(Long serverId) {
        this.trip = findByServerId(Trip.class, serverId);
    }

    @JsonIgnore
    public File getFile() {
        // Named uuid_idx.jpg under the external "receipts" folder, which keeps files from
        // different receipts apart even when they share an idx.
        return FileUtils.getExternalFile(getContext(), "receipts", this.uuid + "_" +idx+ ".jpg");
    }

    @JsonIgnore
    public static long getReceiptNumber(File file){
        // Reads the text between the first "_" and the following "." as the index, e.g. "42_3.jpg"
        // gives 3; a null file gives -1, and -1 is also passed as the fallback for text that
        // cannot be parsed.
        return file != null ?  NumberUtils.toLong(StringUtils.substringBetween(file.getName(), "_", "."), -1L) : -1L;
    }

    @JsonIgnore
    public String getS3Key() {
        // The key omits idx, so it depends only on the uuid being unique for each receipt.
        return "receipts/" + this.uuid + ".jpg";
    }

    @Override
    public boolean isGoodToSync() {
        return true;
    }

    public static long count(Context context){
        // The row count comes back through the idx alias; when no row is returned the count is 0.
        var item = querySingle(context, ExpenseReceipt.class, new String[]{"COUNT(*) AS " + INDEX_FIELD_NAME});
        return item == null ? 0 : item.idx;
    }

    public static long countUploaded(Context context){
        // Same aliasing as count, restricted to receipts that have an upload date.
        var item = querySingle(context, ExpenseReceipt.class, new String[]{"COUNT(*) AS " + INDEX_FIELD_NAME}, "dateUploaded IS NOT NULL");
        return item == null ? 0 : item.idx;
    }

    /**create receipt file name */
    @JsonIgnore
    public  static File getReceiptFileBasedOnIndex(ActiveRecordBase<?> record, long index){
        // Used before a receipt row exists; a parent without an id yields "temp__" followed by the
        // index, e.g. "temp__2.jpg".
        return FileUtils.getExternalFile(record.getContext(),
                "receipts", (record.getId() == null ? "temp_" : record.getId()) + "_"+ index + ".jpg");
    }

    /**
     * Returns the file of the parent's stored receipt with the given index, otherwise a file named
     * after the parent id (or "temp_" without parent or id) and the index.
     */
    @JsonIgnore
    public static File getReceiptFile(Context context, ActiveRecordBase<?> parent, long receiptIndex){
        if (parent != null) {
            var list = parent instanceof Expense ? ((Expense) parent).getReceipts()
                    : parent instanceof Trip ? ((Trip) parent).getReceipts()
                    : Collections.<ExpenseReceipt>emptyList();
            // A stored receipt with this index keeps its uuid-based file name, so an existing
            // photo is reused instead of being named after the parent.
            for (var r : list) if (r.idx == receiptIndex) return r.getFile();
            return getReceiptFileBasedOnIndex(parent, receiptIndex);
        }
        // Without a parent the name has a single underscore, e.g. "temp_2.jpg", unlike the
        // "temp__2.jpg" given for a parent without an id.
        return FileUtils.getExternalFile(context, "receipts", "temp_" + receiptIndex + ".jpg");


    }

    @JsonIgnore
    public static List<Long> getExpenseIdsHasReceipt(Context context) {
        // The DISTINCT parent column is aliased to idx so the reflected index field can read each
        // id.
        List<Long> list = CollectionUtils.collect(query(context, ExpenseReceipt.class,
                new String[]{"DISTINCT expense AS " + INDEX_FIELD_NAME}), INDEX_FIELD);
        return list;
    }

    @JsonIgnore
    public static List<Long> getTripIdsHasReceipt(Context context) {
        List<Long> list = CollectionUtils.collect(query(context, ExpenseReceipt.class,
                new String[]{"DISTINCT trip AS " + INDEX_FIELD_NAME}), INDEX_FIELD);
        return list;
    }

    /**---Save receipts--
     *
     * @param receipts current list of receipt indexes -> stored receipts not in the list are deleted
     * @param parent expense or trip owning the receipts -> needs to be saved prior to calling this method
     * @return the newly created receipts
     */
    public static List<ExpenseReceipt> saveReceipts(Context context, ActiveRecordBase<?> parent, List<Long> receipts) {
        // Receipts are only linked to a stored Expense or Trip; any other parent type, or a parent
        // without an id, gets back an empty list and nothing is changed.
        var added = new ArrayList<ExpenseReceipt>();
        // receipts are only saved for parents already stored
        if (parent == null || parent.getId() == null) return added;

        var expense = parent instanceof Expense ? (Expense) parent : null;
        var trip = parent instanceof Trip ? (Trip) parent : null;
        var allReceipts = expense != null ? expense.getReceipts() : trip != null ? trip.getReceipts() : null;
        if(allReceipts== null) return added;

        for (var r : allReceipts) {
            // Delete receipt if it disappeared from full list
            if (!receipts.contains(r.idx)) r.delete();
        }
        // and save it if needed
        var actuals = CollectionUtils.collect(allReceipts, INDEX_FIELD);
        for (var receiptIdx : receipts) {
            if (!actuals.contains(receiptIdx)) {
                var receipt = new ExpenseReceipt(context);
                if (expense != null) receipt.expense = expense;
                if (trip != null) receipt.trip = trip;
                receipt.idx = receiptIdx;
                // A fresh uuid for each new receipt gives it its own local file name and S3 key.
                receipt.uuid = UUID.randomUUID().toString();
                receipt.save();
                added.add(receipt);
            }
        }
        return added;
    }

    public static void upload(Activity activity, List<ExpenseReceipt> list) {
        // Nothing is shown or started for an activity that is already closing.
        if (activity.isFinishing()) return;

        // Unless uploads over cellular are allowed, Wi-Fi must be on; otherwise nothing is
        // uploaded now and the user is only told so.
        if (!Preferences.isUploadOnCell(activity) && !AndroidUtils.isWifiOn(activity)) {
            ViewUtils.toast(activity, "Receipts will be uploaded next time on WiFi.", Toast.LENGTH_LONG);
            return;
        }
        var progDailog = new ProgressDialog(activity);
        progDailog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progDailog.setTitle("Uploading Photos");
        progDailog.setMessage("Uploading " + list.size() + " receipt photo(s)...");
        progDailog.setMax(list.size());
        // The background task is started before the dialog is shown; its returned future lets a
        // cancel of the dialog interrupt the task.
        var future = ViewUtils.runBackground(activity, new Runnable() {
            @Override
            public void run() {

                try {
                    for (var receipt : list) {
                        // Cancellation is checked only between receipts; a transfer that has
                        // started is allowed to finish.
                        if (Thread.currentThread().isInterrupted())
                            break;

                        // An IOException here ends the loop, so later receipts in the list are not
                        // uploaded in this run.
                        receipt.upload();
                        ViewUtils.runOnMainThread(activity, new Runnable() {
                            @Override
                            public void run() {
                                progDailog.incrementProgressBy(1);
                            }
                        });
                    }
                } catch (IOException e) {
                    ViewUtils.showErrorMessageOnMainThread(activity,
                            "Upload Failed", "Oops. Something went wrong while uploading.", e);

                } finally {
                    // Dismissed on the main thread so it runs after show().
                    ViewUtils.runOnMainThread(activity, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!activity.isFinishing() && progDailog.isShowing())
                                    progDailog.dismiss();
                            } catch (Exception ignore) {
                            }
                        }
                    });
                }
            }
        });
        progDailog.setCancelable(true);
        progDailog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling with interruption sets the flag that the upload loop checks before
                // each receipt.
                future.cancel(true);
            }
        });
        progDailog.show();
    }

    private void upload() throws IOException {
        // Receipts with a url already, or without a local file, are skipped, so running the upload
        // again does not send them twice.
        if (url == null && FileUtils.exists(getFile())) {
            url = S3Utils.upload(getContext(), getS3Key(), getFile());

            if (url != null) {
                dateUploaded = new Date();
                // serverId and syncTime are copied from the stored row before saving, so this save
                // keeps the database values for those two fields instead of the ones held in
                // memory.
                var fromDb =  ActiveRecordBase.load(getContext(), ExpenseReceipt.class, this.getId());
                this.serverId = fromDb.serverId;
                this.syncTime = fromDb.syncTime;
                save();
            }
        }
    }


    /**
     * Download list of receipts, then runs the given callback on the main thread.
     */
    public static void download(Activity activity, List<ExpenseReceipt> list, Runnable then) {
        // Unlike upload, there is no Wi-Fi check before downloading.
        if (activity.isFinishing()) return;

        var progDailog = new ProgressDialog(activity);
        progDailog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progDailog.setTitle("Downloading Photos");
        progDailog.setMessage("Downloading " + list.size() + " receipt photo(s)...");
        progDailog.setMax(list.size());
        progDailog.setCancelable(true);
        var future = ViewUtils.runBackground(activity, new Runnable() {
            @Override
            public void run() {

                for (var receipt : list) {
                    if (Thread.currentThread().isInterrupted())
                        break;

                    try {
                        // A failed download is ignored so the remaining receipts still download
                        // and progress still advances.
                        receipt.download();
                    } catch (IOException io) {
                    }

                    ViewUtils.runOnMainThread(activity, new Runnable() {
                        @Override
                        public void run() {
                            progDailog.incrementProgressBy(1);
                        }
                    });
                }
                // The callback is queued after the loop whether it finished, broke on cancel or
                // had failures, and it runs before the dialog is dismissed.
                ViewUtils.runOnMainThread(activity, then);
                // Dismissed on the main thread so it runs after show().
                ViewUtils.runOnMainThread(activity, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!activity.isFinishing() && progDailog.isShowing())
                                progDailog.dismiss();
                        } catch (Exception ignore) {
                        }
                    }
                });
            }

        });
        progDailog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                future.cancel(true);
            }
        });
        progDailog.show();
    }

    /** Downloads receipt from S3 server and saves it in local storage*/
    public void download() throws IOException {
        // The bucket name is derived from the stored url, so the receipt must already have been
        // uploaded; the file is written to the same local path getFile uses.
        S3Utils.download(getContext(), S3Utils.getBucketName(url), getS3Key(), getFile());
    }

}
