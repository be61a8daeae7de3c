/*
 * Opens a chooser for any image content, decodes the picked image, and writes it as a JPEG at
 * quality 80 to an external file named by the starting intent. run() resolves the file and stores
 * its path in CommonPreferences, and onActivityResult reads that path back. No field or saved
 * state carries the path between those two steps. startGallery opens the activity with the fixed
 * directory "receipts". The activity finishes after any result.
 */
package com.ralveto.appshared.form;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.provider.MediaStore;

import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.util.FileUtils;
import com.ralveto.appshared.util.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Lets the user pick an image and saves it as a JPEG file.
 */
public class GalleryActivity extends Activity implements Runnable {
   public static final String EXTRA_IMAGE_FILE_DIR = "EXTRA_IMAGE_FILE_DIR";
   public static final String EXTRA_IMAGE_FILE_NAME = "EXTRA_IMAGE_FILE_NAME";
   private static final int REQUEST_CODE_PICK_IMAGE = 1;

   @Override
   protected void onStart() {
      // Posted on every start, including the return from the chooser. The isFinishing check in
      // run() handles that later call.
      new Handler(getMainLooper()).postDelayed(this, 300);

      super.onStart();
   }

   @Override
   public void run() {
      // Once the chooser has answered, onActivityResult has finished the activity.
      if (isFinishing()) return;
      File imageFile = FileUtils.getExternalFile(this, getIntent().getStringExtra(EXTRA_IMAGE_FILE_DIR),
            getIntent().getStringExtra(EXTRA_IMAGE_FILE_NAME));
      if (imageFile != null) {
         // The path is persisted because this activity keeps no field or saved state for it.
         // onActivityResult reads it back.
         CommonPreferences.setImageFilePath(this, imageFile.getPath());
         startActivityForResult(
               Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), "Select Picture From"),
               REQUEST_CODE_PICK_IMAGE);
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // A cancelled pick, or another request code, skips saving and only finishes.
      if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == RESULT_OK) {
         FileOutputStream fOut;
         try {
            // Save image.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
            fOut = new FileOutputStream(CommonPreferences.getImageFilePath(this));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
            fOut.flush();
            fOut.close();

            bitmap.recycle();
         } catch (Throwable e) {
            ViewUtils.showErrorMessageOnMainThread(this, "Read Image Failed",
                  "Oops. Something went wrong while reading the image file.", e);
         }
      }
      finish();
   }

   public static void startGallery(Activity activity, String fileName) {
      // The directory is always "receipts". Only the file name comes from the caller.
      activity.startActivity(new Intent(activity, GalleryActivity.class).putExtra(EXTRA_IMAGE_FILE_DIR, "receipts")
            .putExtra(EXTRA_IMAGE_FILE_NAME, fileName));
   }

}
