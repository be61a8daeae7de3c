/*
 * Manages receipt photos shown as rows of a TableLayout and ties them to stored ExpenseReceipt
 * records. Attaching a photo is gated by the power_user_package purchase: unpaid users get ten
 * free photos before being sent to buy it, and then they choose either the camera or the gallery.
 * Rows hold downscaled bitmaps whose view tag is the Long receipt number. Later lookups, saves and
 * deletes find rows by that tag. The table's last row is not a receipt row; new rows are inserted
 * just before it, and it supplies their column span.
 */
package com.ralveto.vel.module.receipt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.ralveto.appshared.activeandroid.ActiveRecordBase;
import com.ralveto.appshared.form.CameraActivity;
import com.ralveto.appshared.form.GalleryActivity;
import com.ralveto.appshared.util.FileUtils;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.type.ReportLine;
import com.ralveto.util.CollectionUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.billing.BillingActivity;
import com.ralveto.vel.billing.BillingActivityUtils;
import com.ralveto.vel.domain.BillingProduct;
import com.ralveto.vel.domain.ExpenseReceipt;
import com.ralveto.vel.module.account.AccountActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ReceiptUtils {

  /**
   * A null target file means there is nothing to attach to, so nothing is shown.
   */
  public static void onAttachReceiptButtonClick(final Activity activity, final File imageFile) {
    if (imageFile == null) return;

    if (Preferences.isPurchased(activity, BillingProduct.power_user_package)) {
      getImage(activity, imageFile);
    } else {
      // The free trial is counted from stored receipts. For example, with 7 saved the dialog
      // offers 3 more, and at 10 or more the purchase flow starts.
      final long c = ExpenseReceipt.count(activity);
      if (c < 10) {
        // Dialogs are built on the root activity and are skipped if it is finishing, so no dialog
        // is attached to a closing window.
        if (ViewUtils.getRootActivity(activity).isFinishing()) return;
        new AlertDialog.Builder(ViewUtils.getRootActivity(activity))
            .setTitle("Try Attaching Receipt Photo Feature")
            .setMessage("You have " + (10 - c) + " free receipt photos to try.\n\n"
                + BillingProduct.power_user_package.getPurchaseMessage("receipt photo"))
            .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                activity.startActivity(new Intent(activity, AccountActivity.class));
              }
            })
            .setNeutralButton("Try", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                getImage(activity, imageFile);
              }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();

      } else {
        // Casts the activity to BillingActivity, so callers reaching this branch must be billing
        // activities.
        BillingActivityUtils.checkAndPurchase(activity, (BillingActivity)activity,
            BillingProduct.power_user_package,
            "Purchase Camera Feature",
            "You have taken 10 or more receipt photos.\n\n" +
                BillingProduct.power_user_package.getPurchaseMessage("camera"));
      }
    }
  }

  /**
   * Offers the camera or the gallery; both receive only the target file's name, not its full path.
   */
  private static void getImage(final Activity activity, final File imageFile) {
    if (ViewUtils.getRootActivity(activity).isFinishing()) return;
    new AlertDialog.Builder(ViewUtils.getRootActivity(activity))
        .setTitle("Get Image From")
        .setPositiveButton("Camera", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            CameraActivity.startCamera(activity, imageFile.getName());
          }
        }).setNeutralButton("Photo Gallery", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        GalleryActivity.startGallery(activity, imageFile.getName());
      }
    })
        .show();
  }

  /**
   * Rebuilds the receipt rows from the given list. Old image rows first lose their bitmaps and
   * context-menu registration, and then they are removed as one block. That removal starts at the
   * first image row and covers as many rows as were counted, so it assumes the image rows are
   * contiguous.
   */
  public static void populateReceipts(Activity activity, TableLayout tableReceiptList, List<ExpenseReceipt> receipts) {
    int count = 0;
    int minIdx = -1;
    for (int idx = 0; idx < tableReceiptList.getChildCount(); idx++) {
      TableRow row = (TableRow)tableReceiptList.getChildAt(idx);
      View view = row.getChildAt(0);
      if (view instanceof ImageView) {
        ((ImageView)view).setImageBitmap(null);
        activity.unregisterForContextMenu(view);

        if (minIdx == -1) minIdx = idx;
        count++;
      }
    }

    // Need to remove all existing receipts. Otherwise we will get duplicates.
    if (count != 0) tableReceiptList.removeViews(minIdx, count);

    // A null list just leaves the table cleared.
    if (receipts != null) for (ExpenseReceipt receipt : receipts) {
      showReceipt(activity, tableReceiptList, receipt.getFile());
    }
  }

  /**
   * Adds one receipt row before the table's last row. Missing files, and files from which no
   * receipt number can be read (-1), are skipped. The table must already contain a final row whose
   * first cell has TableRow layout params.
   */
  public static void showReceipt(final Activity activity, TableLayout tableReceiptList, File receipt) {
    if (!FileUtils.exists(receipt)) return;

    long receiptNumber = ExpenseReceipt.getReceiptNumber(receipt);
    if (receiptNumber == -1) return;

    ImageView imageView = new ImageView(activity);
    BitmapFactory.Options opts = new BitmapFactory.Options();
    // Decodes at a quarter of the width and height, so a 2000x1500 photo loads as 500x375, a
    // sixteenth of the pixels.
    opts.inSampleSize = 4;

    Bitmap bitmap = BitmapFactory.decodeFile(receipt.getPath(), opts);
    imageView.setImageBitmap(bitmap);
    // The receipt number is stored boxed as a Long; the other methods cast the tag back to Long
    // and compare it by equals.
    imageView.setTag(receiptNumber);
    imageView.setAdjustViewBounds(true);

    imageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A tap opens the same context menu as a long press, which works only because of the
        // registration below.
        activity.openContextMenu(v);
      }
    });

    activity.registerForContextMenu(imageView);

    ViewGroup.MarginLayoutParams rowLayout =
        new ViewGroup.MarginLayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT);
    int dp = ViewUtils.getDP(activity, 5);
    rowLayout.setMargins(dp, dp, dp, dp);

    TableRow.LayoutParams cellLayout = new TableRow.LayoutParams(rowLayout);
    // Copies the column span of the last row's first cell, so that the image spans the same
    // columns.
    cellLayout.span = ((TableRow.LayoutParams)((TableRow)tableReceiptList.getChildAt(tableReceiptList.getChildCount() - 1))
        .getChildAt(0).getLayoutParams()).span;

    TableRow row = new TableRow(activity);
    row.addView(imageView, cellLayout);
    tableReceiptList.addView(row, tableReceiptList.getChildCount() - 1);
  }

  /**
   * Returns the file for one past the highest receipt number shown. For example, tags 0 and 2 give
   * 3, and an empty table gives -1 + 1 = 0.
   */
  public static File getNextImageFile(Activity activity, TableLayout tableReceiptList, ActiveRecordBase<?> owner) {
    long maxReceiptNumber = -1;
    for (int idx = 0; idx < tableReceiptList.getChildCount(); idx++) {
      TableRow row = (TableRow)tableReceiptList.getChildAt(idx);
      if (row.getChildAt(0) instanceof ImageView) {
        Long number = (Long)row.getChildAt(0).getTag();
        maxReceiptNumber = Math.max(maxReceiptNumber, number);
      }
    }
    return ExpenseReceipt.getReceiptFile(activity, owner, maxReceiptNumber + 1);
  }

  /**
   * Save the receipts shown in the list and upload the new ones if enabled.
   * Receipt files are renamed from their index-based names to their final names.
   */
  public static void saveAndUploadReceipts(Activity activity, TableLayout tableReceiptList,
                                           ActiveRecordBase<?> owner, boolean newReceipts) {
    // Get all the ImageView images in that list.
    List<Long> receiptNumbers = new ArrayList<Long>();
    // The numbers are collected in row order, which is the on-screen order.
    for (int idx = 0; idx < tableReceiptList.getChildCount(); idx++) {
      TableRow row = (TableRow)tableReceiptList.getChildAt(idx);
      if (row.getChildAt(0) instanceof ImageView) {
        receiptNumbers.add((Long)row.getChildAt(0).getTag());
      }
    }

    // Save them to database.
    List<ExpenseReceipt> newReceiptsList = ExpenseReceipt.saveReceipts(activity, owner, receiptNumbers);

    // The files move in two steps: temporary files, which have no owner, become the owner's
    // index-based names, and then each new record's index-based file becomes its final file. The
    // second step relies on the first having run for new receipts.
    if (newReceipts) {
      // Rename the temporary receipt files to index-based names of the owner.
      for (long num : receiptNumbers) {
        FileUtils.rename(ExpenseReceipt.getReceiptFile(activity, null, num),
            ExpenseReceipt.getReceiptFileBasedOnIndex(owner, num));
      }
    }
    for (ExpenseReceipt receipt : newReceiptsList) {
      FileUtils.rename(ExpenseReceipt.getReceiptFileBasedOnIndex(owner, receipt.idx),
          receipt.getFile());
    }

    // Uploads happen only when records were newly created and the upload preference is on.
    if (!newReceiptsList.isEmpty() && Preferences.isUploadPhoto(activity)) {
      ExpenseReceipt.upload(activity, newReceiptsList);
    }
  }

  /**
   * Removes only the first row whose tag equals the number. The long argument is boxed to Long, so
   * it matches the stored tag. For an owned record only the row goes; its file stays.
   */
  public static void deleteReceipt(Activity activity, TableLayout tableReceiptList, ActiveRecordBase<?> owner, long imgViewNumber) {
    // Find the ImageView and delete it.
    for (int idx = 0; idx < tableReceiptList.getChildCount(); idx++) {
      TableRow row = (TableRow)tableReceiptList.getChildAt(idx);
      if (row.getChildAt(0) instanceof ImageView && row.getChildAt(0).getTag().equals(imgViewNumber)) {
        tableReceiptList.removeView(row);
        // If this is not an existing ActiveRecord, delete the temporary file.
        if (owner == null) FileUtils.delete(ExpenseReceipt.getReceiptFile(activity, owner, imgViewNumber));
        break;
      }
    }
  }

  public static void appendReportLine(ReportLine report, List<ExpenseReceipt> receipts, boolean asLink) {
    // A null or empty list still fills one empty cell, so the report's columns stay aligned.
    if (CollectionUtils.isEmpty(receipts)) {
      report.appendEmpty(1);
    } else {
      List<String> val = new ArrayList<String>();
      for (int idx = 0; idx < receipts.size(); idx++) {
        String str = String.valueOf(idx + 1); // Numbering shown to users starts at 1.
        if (asLink && receipts.get(idx).url != null) {
          // A receipt with a URL gets a view link when links are requested. For example, two
          // receipts where only the second has a URL give "1" and "2 <a ...>view</a>".
          str += " <a target='_blank' href='" + receipts.get(idx).url + "'>view</a>";
        }
        val.add(str);
      }
      report.append(val, null, false);
    }
  }
}
