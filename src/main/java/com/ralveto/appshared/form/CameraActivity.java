/*
 * Launches the device camera to capture a photo into an external file named by the starting
 * intent, then rewrites that file as a JPEG at half its width and height. Callers use startCamera,
 * which shows an instruction dialog unless a stored preference says to skip it, and then opens
 * this activity with the fixed directory "receipts". After the delayed run() starts the capture,
 * the file path is kept in imageFile and in the saved instance state. This lets onActivityResult
 * read the photo after the activity is recreated, and stops onStart from launching a second
 * capture. The activity finishes after any result.
 */
package com.ralveto.appshared.form;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.bizlog.appshared.R;
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.util.FileUtils;
import com.ralveto.appshared.util.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;

public class CameraActivity extends Activity implements Runnable {

   public static final String EXTRA_IMAGE_FILE_DIR = "EXTRA_IMAGE_FILE_DIR";
   public static final String EXTRA_IMAGE_FILE_NAME = "EXTRA_IMAGE_FILE_NAME";
   private static final int REQUEST_CODE_TAKE_PHOTO = 1;
   private static final String STATE_IMAGE_FILE = "STATE_IMAGE_FILE";
   /**
    * Null until run() resolves the target file. A non-null value marks the capture as started, and
    * onStart checks it. It is restored from saved state in onCreate.
    */
   private File imageFile;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The bundle is non-null when the activity is recreated, for example after the system kills
      // it while the camera app is in front. Restoring the path lets onActivityResult find the
      // photo, and keeps onStart from posting run() again.
      if (savedInstanceState != null) {
         String path = savedInstanceState.getString(STATE_IMAGE_FILE);
         if (path != null) {
            imageFile = new File(path);
         }
      }
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (imageFile != null) {
         outState.putString(STATE_IMAGE_FILE, imageFile.getAbsolutePath());
      }
   }

   @Override
   protected void onStart() {
      // Until the camera has been started, onStart schedules run() on the main thread after a 300 ms delay.
      if (imageFile == null) {
         new Handler(getMainLooper()).postDelayed(this, 300);
      }

      super.onStart();
   }

   @Override
   public void run() {
      // The directory and file name come from the extras set by start(). If getExternalFile
      // returns null, no capture is launched.
      imageFile = FileUtils.getExternalFile(this, getIntent().getStringExtra(EXTRA_IMAGE_FILE_DIR),
            getIntent().getStringExtra(EXTRA_IMAGE_FILE_NAME));
      if (imageFile != null) {
         // Because EXTRA_OUTPUT is set, the camera writes the full image to imageFile instead of
         // returning it in the result intent. That is why onActivityResult reads the file and
         // ignores data.
         startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,
               ViewUtils.uriFromFile(this, imageFile)), REQUEST_CODE_TAKE_PHOTO);
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
         if (resultCode != RESULT_OK) {
            ViewUtils.toastOnMainThread(this, "Picture was not taken", Toast.LENGTH_LONG);
         } else {
            try {
               Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
               // Integer halving, for example 4000x3000 becomes 2000x1500. The false argument
               // turns off bilinear filtering.
               Bitmap resized = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, false);

               // Store.
               FileOutputStream fOut = new FileOutputStream(imageFile);
               // Overwrites the original capture at the same path, with JPEG quality 80.
               resized.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
               fOut.close();

               // Clean up.
               bitmap.recycle();
               resized.recycle();
            } catch (Throwable e) {
               // Catching Throwable also covers an OutOfMemoryError from decoding a large photo,
               // as well as I/O failures.
               ViewUtils.showErrorMessageOnMainThread(this, "Process Image Failed",
                     "Oops. Something went wrong after taking the picture.", e);
            }
         }
      }
      // Reached for every request code and result, so the activity never stays open after the
      // camera returns.
      finish();
   }

   /**
    * The instruction dialog shows only while the skip preference is unset. The file name is passed
    * through unchanged to the camera activity's extras.
    */
   public static void startCamera(final Activity activity, final String fileName) {
      if (CommonPreferences.isCameraInstructionSkipped(activity)) {
         start(activity, fileName);
      } else {
         // Activity could have been destroyed already.
         if (activity.isFinishing()) {
            return;
         }
         // Inflated with no parent because the dialog supplies the container through setView.
         final View dialogView = activity.getLayoutInflater().inflate(R.layout.camera_instruction, null);
         new AlertDialog.Builder(activity).setView(dialogView).setTitle("Launch Camera").setPositiveButton("Launch",
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     // The checkbox is read only when Launch is pressed. Dismissing the dialog
                     // neither stores the skip choice nor opens the camera.
                     if (((CheckBox) dialogView.findViewById(R.id.chk_camera_instruction_skip)).isChecked()) {
                        CommonPreferences.setCameraInstructionSkipped(activity);
                     }
                     start(activity, fileName);
                  }
               }).show();
      }
   }

   private static void start(Activity activity, String fileName) {
      // The directory is always "receipts". Only the file name varies per caller.
      activity.startActivity(new Intent(activity, CameraActivity.class).putExtra(EXTRA_IMAGE_FILE_DIR, "receipts")
            .putExtra(EXTRA_IMAGE_FILE_NAME, fileName));
   }

}
