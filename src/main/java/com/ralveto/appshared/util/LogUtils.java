/*
 * Debug logging that, when enabled by preference or by a debug build, echoes each message to
 * logcat and appends a timestamped line to a log file in temp storage. Each call opens the file in
 * append mode, writes one line and closes it; write failures are only logged.
 */
package com.ralveto.appshared.util;

import android.content.Context;
import android.util.Log;

import com.ralveto.appshared.CommonPreferences;

import java.io.BufferedWriter;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtils {

  private static final String LOG_FILE = "log.txt";

  /**
   * SimpleDateFormat is not thread-safe, so the formatting below synchronizes on this shared
   * instance.
   */
  private static final DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("M/d HH:mm:ss.SSS");

  public static boolean logEnabled(Context context) {
    return CommonPreferences.isDebugLogs() || AndroidUtils.isDebug(context);
  }

  public static File getLogFile(Context context) {
    return FileUtils.getTempFile(context, LOG_FILE);
  }

  public static void log(final Context c, final String message) {
    log(c, null, message);
  }

  public static void log(final Context c, Object obj, String message) {
    if (!logEnabled(c)) {
      return;
    }

    Log.e(c.getClass().getSimpleName(), message);

    File log = getLogFile(c);
    try {
      BufferedWriter w = FileUtils.appendFileWriter(c, log);
      synchronized (TIMESTAMP_FORMAT) {
        w.write(TIMESTAMP_FORMAT.format(new Date()));
      }
      w.write(" [");
      // The hash modulo 10000 tells instances apart in the file and keeps its sign, so -12345
      // becomes -2345.
      w.write(c.getClass().getSimpleName() + "-" + (c.hashCode() % 10000));
      w.write("] ");
      w.write(message);
      if (obj != null) {
        w.write(" [");
        w.write(obj.getClass().getSimpleName());
        w.write("@");
        w.write(String.valueOf(obj.hashCode()));
        w.write(" ");
        w.write(obj.toString());
        w.write(" : ");
        w.write(Thread.currentThread().toString());
        w.write("]");
      }
      w.newLine();
      w.close();
    } catch (Exception ex) {
      Log.e(c.getClass().getSimpleName(), "write to log file failed", ex);
    }
  }

  public static void log(final Context c, Object obj, String format, Object... args) {
    // Formatting happens before the enabled check, so its cost is paid even when logging is off.
    String message = String.format(format, args);
    log(c, obj, message);
  }

}
