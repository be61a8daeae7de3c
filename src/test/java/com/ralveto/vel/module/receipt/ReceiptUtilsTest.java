/*
 * Exercises receipt photos on the expense form: attaching from the camera or the gallery, saving
 * the image under receipts/ with an ExpenseReceipt row, uploading it, and the limit on free
 * receipts. Dialogs are driven through Robolectric's latest AlertDialog, with the main looper
 * idled around each click so queued work runs before the next check. The camera and gallery
 * screens are built from intents, and their result is delivered with receiveResult. The tests then
 * check that the screen finishes without launching the camera or chooser a second time. Each test
 * starts from a saved vehicle and the system transaction types.
 */
package com.ralveto.vel.module.receipt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.ralveto.appshared.form.CameraActivity;
import com.ralveto.appshared.form.GalleryActivity;
import com.ralveto.appshared.util.FileUtils;
import com.ralveto.vel.AppTestCase;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.Expense;
import com.ralveto.vel.domain.ExpenseReceipt;
import com.ralveto.vel.domain.TransactionType;
import com.ralveto.vel.domain.Vehicle;
import com.ralveto.vel.module.account.AccountActivity;
import com.ralveto.vel.module.expense.ExpensesActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ReceiptUtilsTest extends AppTestCase {
	/**
	 * The vehicle every test expense belongs to, saved before each test.
	 */
	private Vehicle vehicle;

	@Before
	public void vehicle() {
		TransactionType.addSystemTypes(app); // as MainActivity does on every start
		vehicle = new Vehicle(app);
		vehicle.model = "Focus";
		vehicle.save();
	}

	/**
	 * Runs everything queued on the main looper, so posted work and dialog changes happen before
	 * the next check.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The most recently shown dialog, which the helpers below treat as the one on screen.
	 */
	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String title() {
		return shadowOf(dialog()).getTitle().toString();
	}

	/**
	 * Idles before the click so the dialog is fully shown, and after it so the click handler and
	 * any dialog it opens are processed.
	 */
	private static void click(int which) {
		idle();
		dialog().getButton(which).performClick();
		idle();
	}

	/**
	 * Saves a dated Oil expense for the vehicle before building the activity, then opens the
	 * add-expense form and idles so it appears. receiptGate uses this saved expense as the owner
	 * of its receipts.
	 */
	private ExpensesActivity newExpense(ActivityController<ExpensesActivity> c) {
		Expense last = new Expense(app); // the form takes the last expense's type
		last.date = new Date(0);
		last.type = "Oil";
		last.vehicle = vehicle;
		last.save();
		ExpensesActivity a = c.setup().get();
		a.onAddExpenseButtonClick(null);
		idle();
		return a;
	}

	/** J-RCPT: a photo from the camera becomes a file under receipts/ and an ExpenseReceipt row, then goes to S3. */
	@Test
	public void attachReceiptFromCamera() throws Exception {
		server();
		ActivityController<ExpensesActivity> c = Robolectric.buildActivity(ExpensesActivity.class);
		ExpensesActivity a = newExpense(c);
		((EditText) a.findViewById(R.id.txt_expense_cost)).setText("25");
		// With no receipts yet, attaching first offers a trial of ten free photos. Try, then
		// Camera, then the launch confirmation lead to CameraActivity.
		a.onAttachReceiptButtonClick(null);
		assertEquals("Try Attaching Receipt Photo Feature", title());
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("You have 10 free receipt photos"));
		click(DialogInterface.BUTTON_NEUTRAL); // Try
		assertEquals("Get Image From", title());
		click(DialogInterface.BUTTON_POSITIVE); // Camera
		assertEquals("Launch Camera", title());
		click(DialogInterface.BUTTON_POSITIVE);

		// The camera screen is built from the form's own intent, so it gets the same target folder
		// and file name.
		Intent intent = started(a);
		assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
		// Advancing the clock 300 ms lets the camera screen start its capture request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The camera app writes its photo where it was asked to.
		File photo = FileUtils.getExternalFile(app, "receipts", "temp_0.jpg");
		// Writes a 400 by 300 JPEG at receipts/temp_0.jpg, the path the capture was pointed at.
		photo.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// RESULT_OK with no data is delivered, and the screen finishes using the file it named.
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
		assertTrue(camera.isFinishing());

		c.pause().resume(); // back on the form, the photo shows
		TableLayout table = (TableLayout) a.findViewById(R.id.tbl_expense_details);
		// Counts the table rows whose first child is an ImageView. Exactly one means the photo row
		// was added once.
		int photos = 0;
		for (int i = 0; i < table.getChildCount(); i++)
			if (((TableRow) table.getChildAt(i)).getChildAt(0) instanceof ImageView) photos++;
		assertEquals(1, photos);

		// Saving links the receipt to the expense costing 25. It renames temp_0.jpg to the uuid
		// and index name in the same folder and scales the image, so 400 wide becomes 200.
		a.onExpenseSaveButtonClick(null);
		ExpenseReceipt receipt = ExpenseReceipt.querySingle(app, ExpenseReceipt.class, null, null);
		assertEquals(Expense.querySingle(app, Expense.class, null, "cost = 25").getId(), receipt.expense.getId());
		assertEquals(0, receipt.idx);
		assertEquals(new File(photo.getParentFile(), receipt.uuid + "_0.jpg"), receipt.getFile());
		assertFalse(photo.exists());
		assertEquals(200, BitmapFactory.decodeFile(receipt.getFile().getPath()).getWidth()); // halved
		// The upload runs in the background. The loop polls up to 100 times at 100 ms each, about
		// 10 seconds, reloading the row until url is set.
		for (int i = 0; i < 100 && receipt.url == null; i++) {
			Thread.sleep(100);
			idle();
			receipt = ExpenseReceipt.load(app, ExpenseReceipt.class, receipt.getId());
		}
		assertNotNull(receipt.url);
		assertNotNull(receipt.dateUploaded);
	}

	/** Coming back from the camera app (which covered the screen) with the photo does not open the camera again. */
	@Test
	public void cameraOpensOnceWhenThePhotoComesBack() throws Exception {
		// Builds the camera screen directly with the folder and file extras the expense form
		// passes.
		Intent intent = new Intent(app, CameraActivity.class).putExtra(CameraActivity.EXTRA_IMAGE_FILE_DIR, "receipts")
				.putExtra(CameraActivity.EXTRA_IMAGE_FILE_NAME, "temp_0.jpg");
		ActivityController<CameraActivity> c = Robolectric.buildActivity(CameraActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Intent capture = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		shadowOf(c.get()).clearNextStartedActivities(); // from here on only what the camera screen starts
		File photo = FileUtils.getExternalFile(app, "receipts", "temp_0.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		c.pause().stop().restart(); // the camera app covered it
		// The result arrives after the restart, as when the camera app returns. The assertions
		// check that the screen finishes and starts no second capture.
		shadowOf(c.get()).receiveResult(capture, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(c.get().isFinishing());
		assertNull(shadowOf(c.get()).getNextStartedActivityForResult());
	}

	/** A picture picked in the chooser is saved as the receipt's JPEG, and the chooser is not opened again. */
	@Test
	public void galleryPictureIsSavedAndTheChooserOpensOnce() throws Exception {
		// The picked picture is a 40 by 30 PNG in the cache dir. Its file URI is returned as the
		// chooser's result data.
		File picked = new File(app.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent intent = new Intent(app, GalleryActivity.class).putExtra(GalleryActivity.EXTRA_IMAGE_FILE_DIR, "receipts")
				.putExtra(GalleryActivity.EXTRA_IMAGE_FILE_NAME, "temp_1.jpg");
		ActivityController<GalleryActivity> c = Robolectric.buildActivity(GalleryActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Intent chooser = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		shadowOf(c.get()).clearNextStartedActivities(); // from here on only what the gallery screen starts
		c.pause().stop().restart(); // the picker covered it
		shadowOf(c.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(c.get().isFinishing());
		assertNull(shadowOf(c.get()).getNextStartedActivityForResult());
		// Decoding succeeds only if the picked image was written to receipts/temp_1.jpg.
		assertNotNull(BitmapFactory.decodeFile(FileUtils.getExternalFile(app, "receipts", "temp_1.jpg").getPath()));
	}

	/** The gate: 10 receipts are free, then attaching asks for the power package. */
	@Test
	public void receiptGate() {
		ExpensesActivity a = newExpense(Robolectric.buildActivity(ExpensesActivity.class));
		// The Oil expense saved by newExpense is the only expense, so it owns the receipts added
		// here.
		Expense owner = Expense.querySingle(app, Expense.class, null, null);
		// Adds ten receipts. Just before the tenth (i == 9), nine exist, so the message reports 1
		// free photo left.
		for (int i = 0; i < 10; i++) {
			if (i == 9) {
				a.onAttachReceiptButtonClick(null);
				assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("You have 1 free receipt photos"));
			}
			ExpenseReceipt r = new ExpenseReceipt(app);
			r.expense = owner;
			r.idx = i;
			r.uuid = "u" + i;
			r.save();
		}
		// With ten saved, the allowance is used up and attaching offers the purchase. Upgrade then
		// opens the account screen.
		a.onAttachReceiptButtonClick(null);
		assertEquals("Purchase Camera Feature", title());
		click(DialogInterface.BUTTON_POSITIVE); // Upgrade
		assertEquals(AccountActivity.class.getName(), started(a).getComponent().getClassName());
	}
}
