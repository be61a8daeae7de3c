/*
 * Turns the app's database into a zip of per-table CSV files and back again, and moves that zip to
 * and from S3. backup writes one file per DOMAIN_CLASSES entry, plus preferences, version and
 * readme files, next to the target zip; it then zips them and deletes the loose files. restore
 * unzips the file, optionally takes a safety backup, wipes the tables in reverse order and reads
 * each CSV back in list order from the zip's directory. dailyBackup chains a raw database copy, a
 * local backup and an upload, using Preferences flags to decide on the toast and the upload.
 */
package com.ralveto.vel.module.transfer;

import android.content.Context;
import android.os.Environment;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.activeandroid.ActiveRecordBase;
import com.ralveto.appshared.activeandroid.ActiveRecordUtils;
import com.ralveto.appshared.activeandroid.ReflectionUtils;
import com.ralveto.appshared.activeandroid.Trash;
import com.ralveto.appshared.util.AndroidUtils;
import com.ralveto.appshared.util.FileUtils;
import com.ralveto.appshared.util.S3Utils;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.util.ArrayUtils;
import com.ralveto.util.IOUtils;
import com.ralveto.util.NumberUtils;
import com.ralveto.util.ObjectUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.Category;
import com.ralveto.vel.domain.Expense;
import com.ralveto.vel.domain.ExpenseReceipt;
import com.ralveto.vel.domain.Gas;
import com.ralveto.vel.domain.Location;
import com.ralveto.vel.domain.Route;
import com.ralveto.vel.domain.StateMileage;
import com.ralveto.vel.domain.TaxRate;
import com.ralveto.vel.domain.TransactionType;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.domain.Vehicle;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class BackupRestore {
	/**
	 * Result of restore; a null return instead means the calling thread was interrupted.
	 */
	public static enum ReturnCode {
		OK, FILE_NOT_FOUND, WRONG_VERSION, CANCELED
	}

	public static final String BACKUP_DIR = "backup";
	private static final String README_FILE = "readme.txt";
	private static final String VERSION_FILE = "version";

	/** Order matters when restoring; data is wiped out in reverse order. */
	public static Class[] DOMAIN_CLASSES = { TaxRate.class, Category.class, Vehicle.class,
			Location.class, StateMileage.class, TransactionType.class, Expense.class, Trip.class,
			Gas.class, ExpenseReceipt.class, Route.class, Trash.class };

	public static File getBackupFile(Context ctx) {
		String f = ctx.getString(R.string.backup_file);
		// See if the user has specified a directory.
		String dir = Preferences.getBackupDirectory(ctx);
		// A directory chosen by the user wins; otherwise the file sits in the app's backup
		// subdirectory. Either way, its parent directory is also the scratch area that backup and
		// restore use.
		return StringUtils.isNotBlank(dir) ? new File(dir, f) : FileUtils.getFile(ctx, BACKUP_DIR, f);
	}
	public static File getGasLogBackupFile(Context ctx) {
		// The "../" prefix climbs one level from the base directory FileUtils.getFile uses, then
		// descends into the directory named by gaslog_package_name.
		return FileUtils.getFile(ctx, "../" + ctx.getString(R.string.gaslog_package_name) + "/" + BackupRestore.BACKUP_DIR, "GasLogBackup.zip");
	}

	public static File backup(Context ctx, boolean toCloud) throws IOException {
		// Shows the progress toast by default.
		return backup(ctx, true, toCloud);
	}

	/**
	 * Ensures that only one backup job is running at any given time.
	 * 
	 * @return The backup file.
	 */
	public synchronized static File backup(Context ctx, boolean isToast, boolean toCloud)
			throws IOException {
		// Because the method is synchronized on the class, a second caller waits here until the
		// first has zipped its CSV files and deleted them from the shared directory.
		final File f = backup(ctx, getBackupFile(ctx));
		CommonPreferences.setLastBackupDate(ctx);
		FileUtils.rollingCopy(f);

		// Also backup at the sdcard root if possible.
		File sdcardFile = new File(Environment.getExternalStorageDirectory(), f.getName());
		try {
			// A failed copy is ignored, so the main backup still completes and the toast still
			// shows.
			FileUtils.copy(f, sdcardFile);
		} catch (IOException e) {
			// Don't care.
		}

		if (isToast) {
			ViewUtils.toastOnMainThread(ctx,
					"TripLog backing up data to "
							+ (toCloud ? "Cloud" : "Internal Storage") + "...", Toast.LENGTH_SHORT);
		}

		return f;
	}

	public static File createVersionFile(Context ctx, File dir) throws IOException {
		// Create version file.
		File f = new File(dir, VERSION_FILE);
		// The version file holds the client info string; restore deletes it without reading it.
		String content = AndroidUtils.getClientInfo(ctx);
		FileUtils.writeFile(ctx, f, content);
		return f;
	}

	/**
	 * Backup the whole database in csv format, zipped into the given file.
	 * 
	 * @param f
	 *            The zip file to create; its directory holds the temporary files.
	 * @return The backup file, or null if the thread is interrupted.
	 */
	@SuppressWarnings("resource")
	private static File backup(final Context ctx, File f) throws IOException {
		// Checked only once on entry; an interrupt that arrives while the files are being written
		// does not stop the loop.
		if (Thread.currentThread().isInterrupted())
			return null;

		// Delete orphan routes.
		Route.deleteOrphans(ctx);
		final File dir = f.getParentFile();
		final List<File> files = new ArrayList();
		for (int i = 0; i < DOMAIN_CLASSES.length; i++) {
			Class clazz = DOMAIN_CLASSES[i];
			// Each CSV is named after the class's simple name, which is the first name restore
			// looks for.
			File f2 = new File(dir, clazz.getSimpleName());
			files.add(f2);
			BufferedWriter w = FileUtils.openFileWriter(ctx, f2);
			List<Field> fields = ReflectionUtils.getTableFields(ctx, clazz);
			/*
			 * Column headers.
			 */
			for (int j = 0; j < fields.size(); j++) {
				// The header row lists the field names separated by commas; restore reads this
				// first line to match columns back to fields.
				if (j != 0) {
					w.write(',');
				}
				w.write(fields.get(j).getName());
			}
			w.newLine();
			/*
			 * Column values.
			 */
			List<ActiveRecordBase> objects = ActiveRecordBase.query(ctx, clazz);
			for (ActiveRecordBase o : objects) {
				// Each record becomes one line, formatted by ActiveRecordUtils.toBackup from the
				// same field list as the header, so values line up with their column names.
				w.write(ActiveRecordUtils.toBackup(ctx, o, fields));
				w.newLine();
			}
			w.close();
		}
		
		// Backup Common Preferences
		files.add(CommonPreferences.backup(ctx, dir));

		// version file.
		files.add(createVersionFile(ctx, dir));

		// readme file.
		File f2 = new File(dir, README_FILE);
		FileUtils.writeFile(ctx, f2,
				"This zip file contains the raw backup data for the TripLog app."
						+ "  If you are looking for the reports, please go to TripLog app"
						+ " > Reports tab > Email Reports button, and follow the instructions.");
		files.add(f2);

		// All collected files go into the zip at f; they were created in f's directory so the
		// cleanup below can find them.
		FileUtils.zip(f, files.toArray(ArrayUtils.EMPTY_FILE_PARRAY));

		// Cleanup.
		for (File f3 : files) {
			// The loose CSV and helper files are deleted after zipping, on success only, since an
			// exception above skips this loop.
			FileUtils.delete(f3);
		}

		return f;
	}

	public static void wipeOutData(Context ctx) {
		// Reverse iteration.
		for (int i = DOMAIN_CLASSES.length - 1; i >= 0; i--) {
			Class clazz = DOMAIN_CLASSES[i];
			ActiveRecordBase.deleteWithoutSync(ctx, clazz, null);
		}
	}

	/**
	 * Ensures that only one restore job is running at any given time.
	 * 
	 * @param ctx
	 * @return The result code of the restore.
	 */
	public synchronized static ReturnCode restore(Context ctx) throws IOException {
		// Restores the standard backup file with a safety backup first and without reference
		// vehicles, so the tables are wiped before reading.
		return restore(ctx, getBackupFile(ctx), true, null);
	}

	/**
	 * @param backupFirst
	 *            TRUE: if backup prior to restoring. FALSE: don't backup prior to restoring. Should
	 *            be set to FALSE if (restoring damaged backup and threw IOEx but caught here) or if
	 *            it's restoring latest backup.
	 * @param referenceVehicles
	 *            Vehicles in memory that will replace the restored ones having the same ids.
	 *        <p/>
	 *        Returns null immediately if the thread is interrupted. If restoring fails, it will
	 *        restore to the previous state.
	 */
	public static ReturnCode restore(final Context ctx, File f, boolean backupFirst,
			Map<Long, Vehicle> referenceVehicles) throws IOException {
		// Returns null rather than a ReturnCode when the thread is interrupted.
		if (Thread.currentThread().isInterrupted())
			return null;
		// Backup dir in SD Card
		if (!FileUtils.exists(f)) {
			// Falls back to a file of the same name at the external storage root, where backup
			// leaves a copy.
			f = new File(Environment.getExternalStorageDirectory(), f.getName());
			if (!FileUtils.exists(f))
				return ReturnCode.FILE_NOT_FOUND;
		}
		final File dir = f.getParentFile();
		// The loop below looks for the extracted class files in f's directory.
		FileUtils.unzip(f);
		// Delete odds and ends.
		FileUtils.delete(new File(dir, README_FILE));
		FileUtils.delete(new File(dir, VERSION_FILE));

		/*
		 * Pre-restore backup.
		 */
		File preRestoreBackup = null;
		// The safety backup goes to a temp restore file and needs external storage; without it, a
		// failure below has nothing to roll back to.
		if (backupFirst && FileUtils.hasExternalStorage()) {
			preRestoreBackup = backup(ctx,
					FileUtils.getTempFile(ctx, ctx.getString(R.string.restore_file)));
		}

		/*
		 * Actual restore.
		 */
		// Clear Database
		if (referenceVehicles == null) {
			// With reference vehicles, the existing data is kept and the restored rows are added
			// alongside it.
			wipeOutData(ctx);
		}

		ActiveRecordUtils restorer = new ActiveRecordUtils();
		// Classes are read in DOMAIN_CLASSES order, the reverse of wipeOutData.
		for (int i = 0; i < DOMAIN_CLASSES.length; i++) {
			BufferedReader r = null;
			File f2 = null;
			try {
				// First, we assume it's new backup format.
				f2 = new File(dir, DOMAIN_CLASSES[i].getSimpleName());
				// Tries the bare class name first, then the same name with ".csv" added.
				if (!FileUtils.exists(f2)) {
					// Old version of new backup format.
					f2 = new File(dir, DOMAIN_CLASSES[i].getSimpleName() + ".csv");
					if (!FileUtils.exists(f2)) {
						// No file for this class in either format.
						if (DOMAIN_CLASSES[i] == Vehicle.class) {
							// perhaps, the backup file is corrupt.
							throw new IOException("Backup file, "
									+ DOMAIN_CLASSES[i].getSimpleName()
									+ ", cannot be found. Maybe the zip file " + f.getName()
									+ " is corrupted.");
						} else {
							// A missing TransactionType file is replaced by the built-in system
							// types; other missing classes, except Vehicle, are simply skipped.
							if (DOMAIN_CLASSES[i] == TransactionType.class) {
								TransactionType.addSystemTypes(ctx);
							}
							continue;
						}
					}
				}
				// Only case that falls here is f2 is not null and a file exists.
				r = FileUtils.openFileReader(f2);
				// Field headers.
				String header = r.readLine();
				// A header that cannot be mapped becomes an IOException, which triggers the
				// rollback below.
				List<Field> fields = getFields(ctx, DOMAIN_CLASSES[i], f, header);
				// Data
				String line = null;
				while ((line = r.readLine()) != null) {
					// An odd number of quotes means a quoted value spans several lines.
					if (NumberUtils.isOdd(StringUtils.count(line, '"'))) {
						String nextLine;
						while (((nextLine = r.readLine()) != null)
								&& NumberUtils.isEven(StringUtils.count(nextLine, '"'))) {
							line += "\n" + nextLine;
						}
						if (nextLine != null) {
							line += "\n" + nextLine;
						}
					}
					// One restorer serves every class and tracks restored objects by class and id,
					// which the vehicle lookup below relies on.
					ActiveRecordBase o = restorer.restore(ctx, line, DOMAIN_CLASSES[i], fields);
					if (referenceVehicles != null) {
						if (o instanceof Vehicle) {
							// Replace restored Vehicle w/ existing Vehicle.
							for (Long vid : restorer.getObjectIds(Vehicle.class)) {
								if (restorer.getObject(Vehicle.class, vid) == o) {
									Vehicle ov = referenceVehicles.get(vid);
									if (ov != null) {
										restorer.putObject(vid, ov);
										((Vehicle) o).delete();
									}
								}
							}
						}
						// Only in this merge mode is each restored Gas also copied into a new
						// Expense.
						if (o instanceof Gas) {
							// Add the gastank to the Expense book.
							((Gas) o).copyToExpenseAndSave(new Expense(ctx));
						}
					}
				} // loop lines.
			} catch (IOException e) {
				// Rolls back by restoring the safety backup with backupFirst false. The rollback
				// therefore takes no further backup, and it wipes the half-restored tables before
				// the exception is rethrown.
				if (preRestoreBackup != null) {
					restore(ctx, preRestoreBackup, false, null);
				}
				throw e;
			} finally {
				IOUtils.closeQuietly(r);
				// Each extracted class file is removed once it has been read, even on failure.
				FileUtils.delete(f2);
			}
		} // loop classes.

		// Restore preferences
		CommonPreferences.restore(ctx, dir);
		CommonPreferences.setSyncTime(ctx, new Date(1));

		// Reload common prefs.
		Preferences.refresh(ctx, true);

		return ReturnCode.OK;
	}

	public static List<Field> getFields(Context ctx, Class<?> obj, File f, String header)
			throws IOException {
		List<Field> fields = new ArrayList();
		try {
			// Any failure while mapping the header, checked or not, is rethrown as an IOException
			// with the stack trace in its message, so restore's rollback handles it.
			fields = ObjectUtils.getFields(obj, header);
		} catch (Exception e) {
			throw new IOException("Cannot restore " + obj.getSimpleName()
					+ ". Data corrupted. " + ObjectUtils.getStackTrace(e));
		}
		return fields;
	}

	/** @return Upload url. */
	public static String uploadBackupFile(Context ctx) throws IOException {
		// Uploads the same local zip twice: first under a dated archive key, then under the fixed
		// latest key, whose URL is returned.
		File f = getBackupFile(ctx);
		// Upload a dated archive copy.
		S3Utils.upload(ctx, getBackupFileArchiveS3Key(ctx), f);
		// Upload the latest copy.
		return S3Utils.upload(ctx, getBackupFileS3Key(ctx), f);
	}

	/**
	 * Builds the key based on the user's email address. The keys have two forms:<code>
	 * backup/(email).zip
	 * backup(year-month)/(email).(day-hour_min_sec).zip
	 * </code>
	 */
	private static String getBackupFileS3Key(Context ctx) {
		return BACKUP_DIR + "/"
				+ CommonPreferences.getUserEmailWithDefault(ctx) + ".zip";
	}

	private static String getBackupFileArchiveS3Key(Context ctx) {
		final Date now = new Date();
		// The month goes directly after BACKUP_DIR with no separator, and the day and time go into
		// the file name, so all uploads in one month share a directory prefix.
		String key = BACKUP_DIR
				+ DateFormat.format("yyyy-MM", now)
				+ "/"
				+ CommonPreferences.getUserEmailWithDefault(ctx) + "."
				+ DateFormat.format("dd-kk_mm_ss", now) + ".zip";
		return key;
	}

	public static void downloadBackupFile(Context ctx) throws IOException {
		downloadBackupFile(ctx, null);
	}

	public static void downloadBackupFile(Context ctx, S3ObjectSummary summary) throws IOException {
		// Without a summary, it fetches the latest key built from the user's email, passing a null
		// bucket; with a summary, it uses that object's bucket and key. Either way the target is
		// getBackupFile's path, which restore(ctx) reads.
		S3Utils.download(ctx, summary == null ? null : summary.getBucketName(),
				summary == null ? getBackupFileS3Key(ctx) : summary.getKey(), getBackupFile(ctx));
	}

	/**
	 * Automatic backup.
	 * <ol>
	 * <li>Back up the raw database.
	 * <li>Back up to the internal storage and the SD Card root.
	 * <li>Back up to the cloud unless disabled by the user.
	 * </ol>
	 */
	public static void dailyBackup(final Context ctx) throws IOException {
		// Don't do backup within three days of installation.
		if (System.currentTimeMillis() - AndroidUtils.getAppInstallTime(ctx) < 72 * 3600000L) {
			// 72 * 3600000 ms is 72 hours, so nothing happens during the first three days after
			// install.
			return;
		}
		
		if (!Preferences.isDailyBackupNeeded(ctx))
			return;

		// Backup the raw database first.
		FileUtils.backupRawDatabase(ctx, BackupRestore.BACKUP_DIR);

		// The toast follows the daily-backup setting; isCloud only changes the toast's wording.
		boolean isToast = Preferences.isDailyBackupEnabled(ctx);
		boolean isCloud = Preferences.isDailyBackupToCloud(ctx)
				&& !Preferences.isDailyBackupToCloudDisabledByUser(ctx);
		BackupRestore.backup(ctx, isToast, isCloud);

		// Whether to upload depends on the user-disable flag alone, regardless of
		// isDailyBackupToCloud.
		boolean isCloudDisabledByUser = Preferences.isDailyBackupToCloudDisabledByUser(ctx);
		if (!isCloudDisabledByUser) {
			// Back up data.
			BackupRestore.uploadBackupFile(ctx);
		}
	}
}
