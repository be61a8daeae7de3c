/*
 * Resolves app files on shared external storage under an app folder, or in the app's private
 * internal storage when external storage is not mounted, and builds UTF-8 readers and writers, zip
 * and unzip, copy and rolling-backup helpers on top of that. getFile is the central resolver: it
 * renames the legacy folder into the new one, creates any subdirectory, and returns the File. The
 * writers go through openFileOutput, which checks the storage state again, so a file resolved by
 * getFile is written under the same rule. backupRawDatabase chains copy and rollingCopy to keep
 * dated database copies, pruning the oldest once there are more than ten.
 */
package com.ralveto.appshared.util;

import android.content.Context;
import android.os.Environment;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.ralveto.appshared.activeandroid.Application;
import com.ralveto.util.IOUtils;
import com.ralveto.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class FileUtils {

  private static final String TEMP_DIR = "temp";

  /**
   * Buffer size, in characters, for the readers and writers opened below.
   */
  private static final int FILE_BUFFER_SIZE = 1024;

  public static boolean hasExternalStorage() {
    // Only the fully mounted state counts; a read-only mount is treated as no external storage.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /** Returns a file in the externally visible directory of the form /TripLog/subdir/file */
  public static File getExternalFile(Context act, String subdir, String file) {
    // Unlike getFile, this never falls back to internal storage: it shows a toast and returns
    // null, so callers must check for null.
    if (!hasExternalStorage()) {
      ViewUtils
          .toastOnMainThread(act, "File cannot be opened or saved. Make sure you've installed SD Card.", Toast.LENGTH_LONG);
      return null;
    } else {
      return getFile(act, subdir, file);
    }
  }

  /** Returns a file in the externally visible directory of the form /TripLog/file */
  public static File getFile(Context act, String file) {
    return getFile(act, null, file);
  }

  /** Returns null if file is null; falls back to internal storage without external storage. */
  public static synchronized File getFile(Context act, String subdir, String file) {
    // A null name yields null rather than a File for the directory itself.
    if (file == null) {
      return null;
    }
    File dir = null;
    // The method is synchronized so the folder rename and mkdirs below do not interleave between
    // threads.
    boolean external = hasExternalStorage();
    if (external) {
      dir = new File(Environment.getExternalStorageDirectory(), "TripLog");
      // Rename old folder to new folder.
      File appFolder = new File(Environment.getExternalStorageDirectory(), "com.ralveto.vel");
      if (appFolder.exists()) {
        // The rename result is ignored; the old folder's existence is checked again on every call.
        appFolder.renameTo(dir);
      }
      if (subdir != null) {
        dir = new File(dir, subdir);
      }
      if (!dir.exists()) {
        dir.mkdirs();
      }

      return new File(dir, file);
    } else {
      // The subdir is dropped here, so the internal fallback is flat: getFile(ctx, "temp",
      // "a.txt") resolves to a.txt in the app's private files directory.
      return act.getFileStreamPath(file);
    }
  }

  /**
   * Returns a temporary file. If external storage exists returns /TripLog/temp/file, otherwise a file in the cache directory.
   */
  public static File getTempFile(Context act, String file) {
    File f;
    if (file == null) {
      f = null;
    } else {
      boolean external = hasExternalStorage();
      if (external) {
        // With external storage, temp files live in the temp subfolder of the app folder, created
        // by getFile.
        f = getFile(act, TEMP_DIR, file);
      } else {
        // Without external storage, the app cache directory is used instead; subdirectories are
        // not involved.
        final File dir = act.getCacheDir();
        if (!dir.exists()) {
          dir.mkdirs();
        }
        f = new File(dir, file);
      }

    }
    return f;
  }

  public static BufferedReader openFileReader(File file) throws IOException {
    // Reads as UTF-8 whatever the platform default charset is.
    return new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"), FILE_BUFFER_SIZE);
  }

  public static BufferedWriter openFileWriter(Context act, File file) throws IOException {
    // Opens in truncate mode, replacing any existing content.
    return new BufferedWriter(new OutputStreamWriter(openFileOutput(act, file), "UTF-8"), FILE_BUFFER_SIZE);
  }

  public static BufferedWriter appendFileWriter(Context act, File file) throws IOException {
    // Same as openFileWriter but in append mode, so existing content is kept.
    return new BufferedWriter(new OutputStreamWriter(openFileOutput(act, file, true), "UTF-8"), FILE_BUFFER_SIZE);
  }

  public static OutputStream openFileOutput(Context act, File file) throws IOException {
    return openFileOutput(act, file, false);
  }

  private static OutputStream openFileOutput(Context act, File file, boolean append) throws IOException {
    // A null file, for example from getExternalFile, is reported as an IOException rather than a
    // NullPointerException.
    if (file == null) {
      throw new IOException("Cannot open the file.");
    }

    // Storage state is checked again at open time, so the write follows the same branch that
    // getFile would choose now.
    if (hasExternalStorage()) {
      final File dir = file.getParentFile();
      // Missing parent directories are created; failing to create them is reported as an
      // IOException.
      if (dir != null && !dir.exists() && !dir.mkdirs()) {
        throw new IOException("Cannot create directory " + dir.getAbsolutePath());
      }
      return new FileOutputStream(file, append);
    } else {
      // Only the file name is used, writing into the app's private files directory, the same place
      // getFileStreamPath resolves to in getFile; MODE_PRIVATE truncates.
      return act.openFileOutput(file.getName(),
          append ? android.content.Context.MODE_APPEND : android.content.Context.MODE_PRIVATE);
    }
  }

  public static String makeLegalFileName(String filename) {
    char[] ch = filename.toCharArray();
    for (int i = 0; i < ch.length; i++) {
      char c = ch[i];
      // Keeps only ASCII digits, letters and hyphens; "My Trip.csv" becomes "My_Trip_csv", so an
      // extension must be appended after calling this.
      if (!(('0' <= c && c <= '9') || ('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z') || c == '-')) {
        ch[i] = '_';
      }
    }
    return new String(ch);
  }

  public static String readFile(File file) throws IOException {
    InputStream is = new FileInputStream(file);
    String str = IOUtils.toString(is);
    is.close();
    return str;
  }

  public static void writeFile(Context context, File file, String s) throws IOException {
    Writer w = openFileWriter(context, file);
    w.write(s);
    w.close();
  }

  public static void zip(File zipFile, File... files) throws IOException {
    // The target zip is created or truncated, and each input is stored under its bare name, so two
    // inputs with the same name make ZipOutputStream throw a ZipException.
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
    try {
      for (File file : files) {
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        out.putNextEntry(new ZipEntry(file.getName()));
        IOUtils.copy(in, out);
        out.closeEntry();
        in.close();
      }
    } finally {
      // The zip stream is closed in the finally block whether or not a copy fails.
      IOUtils.closeQuietly(out);
    }
  }

  public static void unzip(File zipFile) throws IOException {
    ZipFile zip = new ZipFile(zipFile);
    Enumeration<? extends ZipEntry> entries = zip.entries();
    File dir = zipFile.getParentFile();
    // Entries are extracted beside the zip file; the trailing separator keeps a sibling such as
    // "/data/x2" from matching the prefix "/data/x".
    String dirPath = (dir == null ? new File("") : dir).getCanonicalPath() + File.separator;
    while (entries.hasMoreElements()) {
      ZipEntry entry = entries.nextElement();
      File outFile = new File(dir, entry.getName());
      // Skip entries that would be written outside the target directory.
      if (!outFile.getCanonicalPath().startsWith(dirPath)) {
        continue;
      }
      // Directory entries only create folders and carry no content.
      if (entry.isDirectory()) {
        outFile.mkdirs();
        continue;
      }
      File parent = outFile.getParentFile();
      // Parents are created for file entries whose directories are not listed as separate entries.
      if (parent != null && !parent.exists()) {
        parent.mkdirs();
      }
      InputStream in = new BufferedInputStream(zip.getInputStream(entry));
      OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));
      IOUtils.copy(in, out);
      out.close();
      in.close();
    }
    zip.close();
  }

  public static boolean exists(File f) {
    // Null-safe: a null file counts as not existing.
    return f != null && f.exists();
  }

  public static boolean rename(File src, File dest) {
    if (src == null || dest == null) {
      // A null on either side reports failure instead of throwing.
      return false;
    }
    return src.renameTo(dest);
  }

  public static boolean delete(File f) {
    // Deleting a null or missing file returns false.
    return exists(f) && f.delete();
  }

  public static void copy(File src, File dest) throws IOException {
    // A null source or destination makes the copy a silent no-op.
    if (src == null || dest == null) {
      return;
    }
    InputStream in = new BufferedInputStream(new FileInputStream(src));
    // The destination is created or truncated.
    OutputStream out = new BufferedOutputStream(new FileOutputStream(dest));
    IOUtils.copy(in, out);
    in.close();
    out.close();
  }

  public static String getUserFriendlyPath(File file) {
    if (file == null) {
      return null;
    }
    String path = file.getPath();
    // Drops a leading "/mnt", so "/mnt/sdcard/a.db" is shown as "/sdcard/a.db".
    return path.startsWith("/mnt") ? path.substring(4) : path;
  }

  public static void rollingCopy(final File srcFile) throws IOException {
    // The backup name is the source path plus a date suffix, so a second backup on the same day
    // overwrites that day's copy.
    File backupFile = new File(srcFile.getPath() + "." + DateFormat.format("yyyy-MM-dd", Calendar.getInstance()));
    copy(srcFile, backupFile);
    // Siblings whose names start with the source name plus "." count as its backups, including the
    // one just written.
    File[] files = backupFile.getParentFile().listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String filename) {
        return filename != null && filename.startsWith(srcFile.getName() + ".");
      }
    });
    // With more than ten backups only the single oldest by modification time is deleted, so each
    // call trims the set by at most one file.
    if (files != null && files.length > 10) {
      File oldFile = null;
      for (File file : files) {
        if (oldFile == null || file.lastModified() < oldFile.lastModified()) {
          oldFile = file;
        }
      }
      delete(oldFile);
    }
  }

  public static void backupRawDatabase(Context context, String dir) {
    File dbFile = Application.getApplication(context).getDatabaseFile();
    if (exists(dbFile)) {
      // The copy lands in the given subfolder of the app folder, or flat in internal storage, and
      // its dated copies are kept beside it.
      File dbBackupFile = FileUtils.getFile(context, dir, dbFile.getName());
      // Copy failures are swallowed, so a backup never throws to its caller.
      try {
        copy(dbFile, dbBackupFile);
        rollingCopy(dbBackupFile);
      } catch (IOException ex) { /* ignore */}
    }
  }

  /**
   * Returns "" if filename is empty or there's no extension.
   */
  public static String getExtension(String filename) {
    if (StringUtils.isEmpty(filename)) {
      return "";
    }

    // The last dot wins: "a.tar.gz" gives "gz" and "name." gives "".
    int i = filename.lastIndexOf('.');
    String ext;
    if (i == -1) {
      ext = "";
    } else {
      ext = filename.substring(i + 1);
    }
    return ext;
  }

}
