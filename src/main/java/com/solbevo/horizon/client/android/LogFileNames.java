/*
 * Raw logs carry a 14-digit timestamp in their names so that RAW_LOGS can find them again:
 * startLogging opens the native library's file and starts the logcat recorder, and stopLogging
 * undoes both. archiveLogs first waits for the recorder to stop, then zips each match.
 * createCrashLog, getLogInfo and buildShareIntent supply a report mail's attachments and body, and
 * prepareLogs builds a separate structured pipeline once per process.
 */
package com.solbevo.horizon.client.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.solbevo.horizon.client.android.cdk.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import aggregator.LogSchema;
import app.logging.LogPipeline;
import app.logging.RollingFileAggregator;

// Names, starts, stops and collects the troubleshooting logs in the app's files dir, and builds the
// intents that send them by e-mail.
public final class LogFileNames {
   private static final String TAG = "LogFileNames";
   // The raw log families; archiveLogs zips each one to <name>.zip.
   private static final String RAW_LOGS = "Horizon_View_Client_logs_\\d{14}\\.txt|pcoip_client_\\d{4}_\\d{2}_\\d{2}_\\w{8}-\\w{6}|libcdk_\\d{14}\\.txt|blastproxy-\\d*\\.log.A|mks-\\d*\\.log|method_trace_\\d{14}\\.trace";
   /**
    * Set once by prepareLogs under the class lock and kept for the life of the process; null until
    * then.
    */
   private static LogPipeline pipeline;

   private LogFileNames() {
   }

   /**
    * yyyyMMddHHmmss gives the 14 digits that RAW_LOGS expects; SimpleDateFormat is not
    * thread-safe, so each call makes a new one.
    */
   private static String timestamp() {
      return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
   }

   public static String getLogFileName(String timestamp) {
      return "Horizon_View_Client_logs_" + timestamp + ".txt";
   }

   public static String getCrashLogName() {
      // The name fits the first RAW_LOGS pattern, so such a file in the files dir gets archived.
      return getLogFileName(timestamp());
   }

   // Dumps the device log, which holds the crash's stack trace, into dir/name; null when it fails.
   public static File createCrashLog(Context context, File dir, String name) {
      File file = new File(dir, name);
      try {
         // logcat -d dumps the buffer and exits, and stderr is merged in so that one stream holds
         // everything.
         Process process = new ProcessBuilder("logcat", "-d", "-v", "time").redirectErrorStream(true).start();
         try (InputStream in = process.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
         }
         // The output is read to its end before waitFor, so a full pipe cannot keep logcat from
         // exiting.
         process.waitFor();
         return file;
      } catch (Exception e) {
         Log.e(TAG, "Cannot write the crash log", e);
         // The partial file is removed, so a failed dump leaves nothing behind.
         file.delete();
         return null;
      }
   }

   // Device and app facts for a mail body, in order; a value of "\n" marks a header.
   public static Map<String, String> getLogInfo(Context context) {
      // LinkedHashMap keeps insertion order, so each header comes before its own facts in the mail
      // body.
      Map<String, String> info = new LinkedHashMap<>();
      info.put("Application", "\n");
      info.put("Package", context.getPackageName());
      try {
         PackageInfo pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
         // Gives the name and then the code, e.g. versionName X with code 5 gives "X (5)"; without
         // the package, the value is "unknown".
         info.put("Version", pkg.versionName + " (" + pkg.getLongVersionCode() + ")");
      } catch (PackageManager.NameNotFoundException e) {
         info.put("Version", "unknown");
      }
      info.put("Device", "\n");
      info.put("Manufacturer", Build.MANUFACTURER);
      info.put("Model", Build.MODEL);
      info.put("Android", Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
      info.put("ABI", Arrays.toString(Build.SUPPORTED_ABIS));
      info.put("Time", new Date().toString());
      return info;
   }

   // Attaches the files to the mail intent, as the app's file provider's links that the mail app may
   // read, and offers it in a chooser, beside the log viewer.
   public static Intent createAttachmentChooser(Context context, Intent mail, String title, List<File> files) {
      ArrayList<Uri> uris = new ArrayList<>();
      String[] paths = new String[files.size()];
      mail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      for (int i = 0; i < paths.length; i++) {
         // The authority is the package name plus ".fileprovider" and must match the app's
         // declared provider; each file must also lie in a path that this provider shares.
         uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", files.get(i)));
         paths[i] = files.get(i).getPath();
      }
      // One file with ACTION_SEND goes as a single stream; anything else, two files or none,
      // becomes ACTION_SEND_MULTIPLE with a list.
      if (uris.size() == 1 && Intent.ACTION_SEND.equals(mail.getAction())) {
         mail.putExtra(Intent.EXTRA_STREAM, uris.get(0));
      } else {
         mail.setAction(Intent.ACTION_SEND_MULTIPLE);
         mail.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
      }
      // The viewer gets the mail text and the plain file paths, not content links, under
      // EXTRA_STREAM.
      Intent viewer = new Intent().setClassName(context, "com.solbevo.horizon.client.android.LogDumpPrompt")
            .putExtra(Intent.EXTRA_TEXT, mail.getStringExtra(Intent.EXTRA_TEXT)).putExtra(Intent.EXTRA_STREAM, paths);
      return Intent.createChooser(mail, title).putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] {viewer});
   }

   // As createAttachmentChooser; null when no app can send the mail.
   public static Intent buildShareIntent(Context context, Intent mail, String title, List<File> files) {
      if (context.getPackageManager().queryIntentActivities(mail, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
         return null;
      }
      return createAttachmentChooser(context, mail, title, files);
   }

   public static List<File> findLogFiles(Context context, String regex) {
      List<File> found = new ArrayList<>();
      // listFiles returns null when the dir cannot be read, which gives an empty list; only
      // top-level files are scanned.
      File[] files = context.getFilesDir().listFiles();
      if (files != null) {
         for (File file : files) {
            // matches needs the whole name to fit, so "x.txt.zip" does not match a pattern that
            // ends in \.txt, and archives are not zipped again.
            if (file.isFile() && file.getName().matches(regex)) {
               found.add(file);
            }
         }
      }
      return found;
   }

   // Zips each raw log into <name>.zip and deletes the raw file.
   public static void archiveLogs(Context context) {
      // Waits for the recorder first, so a file it is still writing is not zipped half done and
      // then deleted.
      flushLogs(context);
      for (File log : findLogFiles(context, RAW_LOGS)) {
         File zip = new File(log.getPath() + ".zip");
         try (InputStream in = new FileInputStream(log);
               ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(log.getName()));
            copy(in, out);
            out.closeEntry();
         } catch (Exception e) {
            Log.e(TAG, "Cannot archive " + log.getName(), e);
            // On failure the partial zip is removed and the raw log stays, so it can be archived
            // on a later call.
            zip.delete();
            continue;
         }
         log.delete();
      }
   }

   // Waits until the logcat recording has closed its file.
   public static void flushLogs(Context context) {
      try {
         LogcatRecorder.getInstance(context.getApplicationContext()).awaitStop();
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }
   }

   public static void startLogging(Context context) {
      setLoggingEnabled(context, true);
      // The name fits the libcdk pattern in RAW_LOGS, so archiveLogs picks this file up.
      Debug.openLog(new File(context.getFilesDir(), "libcdk_" + timestamp() + ".txt").getPath());
      LogcatRecorder.getInstance(context.getApplicationContext()).startLogging();
   }

   public static void stopLogging(Context context) {
      LogcatRecorder.getInstance(context.getApplicationContext()).stopLogging();
      Debug.closeLog();
      setLoggingEnabled(context, false);
   }

   public static void enableLogging(Context context) {
      startLogging(context);
   }

   public static void disableLogging(Context context) {
      stopLogging(context);
   }

   // Turns the app's and the native library's debug output on or off.
   public static void setLoggingEnabled(Context context, boolean enabled) {
      AppLog.setDebugEnabled(enabled);
      Debug.enableDebugLogging(enabled);
   }

   // Starts, once a process, the structured log whose rolling files keep uncaught exceptions.
   public static synchronized void prepareLogs(Context context) {
      // The null check, made under synchronized, means one pipeline however often this is called.
      if (pipeline == null) {
         LogSchema schema = new LogSchema(new File(context.getFilesDir(), "logs").getPath(), 5,
               7L * 24 * 3600 * 1000, true, 8192, 1024 * 1024);
         // Every priority and tag passes the filter; each record is the date, priority/tag and
         // message, with the stack trace on new lines when there is a throwable.
         pipeline = new LogPipeline((priority, tag) -> true,
               (priority, tag, message, t) -> new Date() + " " + priority + "/" + tag + ": " + message
                     + (t == null ? "" : "\n" + Log.getStackTraceString(t)),
               new RollingFileAggregator(schema));
         pipeline.installUncaughtExceptionHandler().start();
      }
   }

   private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
      byte[] buffer = new byte[8192];
      // read returns -1 at the end of the stream; the streams are left open for the caller to
      // close.
      for (int n; (n = in.read(buffer)) != -1; ) {
         out.write(buffer, 0, n);
      }
   }
}
