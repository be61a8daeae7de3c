/*
 * Robolectric tests for the cloud parts of TransferActivity: the trial offer that has to be
 * accepted before the first upload, refusal once the trial has run out, the search for earlier
 * backups by email, and recovery of receipt photos from S3. Each test calls server() first, and
 * every check on stored objects goes through S3Utils. Uploads and searches finish in the
 * background, so results are awaited through dialog titles or view text.
 */
package com.ralveto.vel.module.transfer;

import static com.ralveto.vel.module.DialogDriver.await;
import static com.ralveto.vel.module.DialogDriver.ok;
import static com.ralveto.vel.module.DialogDriver.press;
import static com.ralveto.vel.module.DialogDriver.title;
import static com.ralveto.vel.module.DialogDriver.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.util.S3Utils;
import com.ralveto.util.DateUtils;
import com.ralveto.vel.AppTestCase;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.BillingProduct;
import com.ralveto.vel.domain.Expense;
import com.ralveto.vel.domain.ExpenseReceipt;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J-DATA-CLOUD, J-DATA-HISTORIC, J-DATA-PHOTOS: backups and receipt photos in S3, behind the cloud trial. */
public class CloudBackupTest extends AppTestCase {
	private static final String EMAIL = "owner@example.com";

	/**
	 * setup() without visible() is enough, because these tests call the click handlers directly.
	 */
	private TransferActivity open() {
		return Robolectric.buildActivity(TransferActivity.class).setup().get();
	}

	@Test
	public void backupToCloudStartsTheTrialAsksTheEmailAndUploads() throws Exception {
		server();
		TransferActivity a = open();
		a.onBackupToCloudClick(null);
		assertEquals("Try data backup to cloud", title());
		// Nothing is uploaded while the trial offer is still open.
		assertTrue(S3Utils.searchBackup(EMAIL).isEmpty());
		// On the trial dialog the negative button is the one that continues to the email prompt.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Your email address", title());
		type(R.id.txt_form_text, EMAIL);
		ok();
		// The upload runs off the main thread; the completion dialog marks its end.
		await(() -> title().equals("Backup Completed"));
		assertEquals(EMAIL, CommonPreferences.getUserEmail());
		assertEquals(2, S3Utils.searchBackup(EMAIL).size());
		File copy = File.createTempFile("backup", ".zip");
		S3Utils.download(app, null, "backup/" + EMAIL + ".zip", copy);
		// The copy downloaded from the email's key must be byte for byte the local backup zip.
		assertArrayEquals(Files.readAllBytes(BackupRestore.getBackupFile(app).toPath()), Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void expiredCloudTrialUploadsNothing() throws Exception {
		server();
		CommonPreferences.setUserEmail(app, EMAIL);
		// Setting the trial start 31 days back puts the trial past its end when the screen checks
		// it.
		Preferences.setDate(app, BillingProduct.cloud_storage.name() + "_start_use", DateUtils.add(new Date(), Calendar.DATE, -31));
		TransferActivity a = open();
		a.onBackupToCloudClick(null);
		assertEquals("Trial Period Expired", title());
		press(DialogInterface.BUTTON_NEGATIVE);
		// Declining in the expired-trial dialog closes the screen, and nothing is uploaded.
		assertTrue(a.isFinishing());
		assertTrue(S3Utils.searchBackup(EMAIL).isEmpty());
	}

	@Test
	public void historicBackupsAreFoundByEmail() throws Exception {
		server();
		File zip = File.createTempFile("backup", ".zip");
		S3Utils.upload(app, "backup/" + EMAIL + ".zip", zip);
		// A second object under another email checks that the search returns only the owner's
		// backup.
		S3Utils.upload(app, "backup/other@example.com.zip", zip);
		TransferActivity a = open();
		while (started(a) != null) ;
		// The loop above empties started(a) of intents fired during creation, so the check below
		// sees only the activity this click starts.
		a.onRestoreHistoricDataClick(null);
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(BackupActivity.class.getName(), started(a).getComponent().getClassName());

		BackupActivity list = Robolectric.buildActivity(BackupActivity.class).setup().get();
		EditText search = list.findViewById(R.id.txt_backups_search);
		search.setText("owner");
		list.onSearchCloudButtonClick(null);
		// A partial address is rejected with a dialog before any search is made.
		assertEquals("Incomplete email address", title());
		search.setText(EMAIL);
		list.onSearchCloudButtonClick(null);
		await(() -> list.getExpandableListAdapter().getChildrenCount(0) > 0);
		// Group 0 lists one backup: the other address's object is not included.
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
	}

	@Test
	public void missingReceiptPhotosComeBackFromTheCloud() throws Exception {
		server();
		Expense expense = new Expense(app);
		expense.date = new Date();
		expense.saveWithoutSync();
		// saveReceipts returns the created receipts; the single element gets one receipt for this
		// expense.
		ExpenseReceipt receipt = ExpenseReceipt.saveReceipts(app, expense, Collections.singletonList(0L)).get(0);
		File photo = receipt.getFile();
		// The receipt's folder may not exist yet, so it is created before the bytes are written.
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), new byte[] {1, 2, 3});
		// The URL returned by the upload is what marks the receipt as recoverable from the cloud.
		receipt.url = S3Utils.upload(app, receipt.getS3Key(), photo);
		receipt.saveWithoutSync();
		// With the local file gone, the screen counts one missing photo that the cloud can supply.
		assertTrue(photo.delete());

		TransferActivity a = open();
		TextView stats = a.findViewById(R.id.txt_transfer_photo_stats);
		assertTrue(stats.getText().toString().contains("1 of them can be recovered from Cloud"));
		a.onRestorePhotosFromCloudClick(null);
		await(() -> stats.getText().toString().contains("All of them are present"));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(photo.toPath()));
		// With every photo present, the restore button is disabled.
		assertFalse(a.findViewById(R.id.btn_transfer_restore_photos).isEnabled());
	}
}
