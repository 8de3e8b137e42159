/*
 * Exercises log capture, crash logs, archiving and mail sharing in the app's files directory under
 * Robolectric. Before each test, ShadowLog output goes to the shared buffer file, and the cached
 * recorder and FileProvider roots are cleared so this test's context and files dir are used. The
 * tests then write through Log or lay out files, and they read back results from the file system
 * or through the content resolver. Recording runs behind the test's back, so the test polls for
 * files and sleeps before reading them. Sharing is checked on the chooser intent, whose wrapped
 * mail intent carries content URIs and whose initial intents put the log viewer activity first.
 */
package com.solbevo.horizon.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, instrumentedPackages = "com.solbevo.horizon.client.android.cdk")
public class LogFileNamesTest {
   private final Context context = RuntimeEnvironment.getApplication();

   /** Each Robolectric sandbox opens robolectric.logging anew, truncating it: this one appends to the buffer. */
   @Before
   public void appendToTheLogBuffer() throws Exception {
      // The stream is opened to append with autoflush on, so each Log line reaches the buffer file
      // as soon as it is written and nothing from earlier tests is lost.
      ShadowLog.stream = new PrintStream(new FileOutputStream(System.getenv("LOGCAT_BUFFER"), true), true);
      // The recorder keeps the first caller's context for the process: another test's, whose files are gone.
      org.robolectric.util.ReflectionHelpers.setStaticField(LogcatRecorder.class, "instance", null);
      // The file provider keeps the first test's files dir for the process, as a device's never changes.
      ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
            androidx.core.content.FileProvider.class, "sCache")).clear();
   }

   /**
    * Polls every 10 ms until the condition holds. If the condition is still false ten seconds
    * after the call, the assertion fails with "timed out".
    */
   private static void await(BooleanSupplier condition) throws InterruptedException {
      long end = System.currentTimeMillis() + 10000;
      while (!condition.getAsBoolean()) {
         assertTrue("timed out", System.currentTimeMillis() < end);
         Thread.sleep(10);
      }
   }

   private static String read(File file) throws Exception {
      // The bytes are decoded with the platform default charset.
      return new String(Files.readAllBytes(file.toPath()));
   }

   private String text(Uri uri) throws Exception {
      // Reads through the content resolver, as a receiving app would, so the FileProvider URI must
      // resolve back to the file.
      try (java.io.InputStream in = context.getContentResolver().openInputStream(uri)) {
         return new String(in.readAllBytes());
      }
   }

   /** A mail app on the device that takes this mail. */
   static void addMailApp(Context context, Intent mail) {
      // Registering one activity for this exact intent lets package queries find a mail app.
      // Without it, buildShareIntent returns null.
      ResolveInfo mailApp = new ResolveInfo();
      mailApp.activityInfo = new ActivityInfo();
      mailApp.activityInfo.packageName = "mail.app";
      mailApp.activityInfo.name = "mail.app.Compose";
      shadowOf(context.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
   }

   private static Intent mail(String action) {
      // The type limits the chooser to mail apps.
      return new Intent(action).setType("message/rfc822");
   }

   @Test
   public void loggingOnWritesTheLogFileAndOffStopsIt() throws Exception {
      LogFileNames.startLogging(context);
      // Waits until the timestamped log file exists, so the line logged below is written after
      // recording has started.
      await(() -> !LogFileNames.findLogFiles(context, "Horizon_View_Client_logs_\\d{14}\\.txt").isEmpty());
      // The sleeps give the recorder time to copy "while logging" before the stop. After the stop
      // and flush, the later line must stay out of the file.
      Thread.sleep(300);
      Log.i("LogFileNamesTest", "while logging");
      Thread.sleep(1500);
      LogFileNames.stopLogging(context);
      LogFileNames.flushLogs(context);
      Log.i("LogFileNamesTest", "after logging");
      Thread.sleep(300);
      // get(0) takes the first file that matches, which is the one recording created.
      File log = LogFileNames.findLogFiles(context, "Horizon_View_Client_logs_\\d{14}\\.txt").get(0);
      String text = read(log);
      assertTrue(text, text.contains("while logging"));
      assertFalse(text.contains("after logging"));
   }

   @Test
   public void crashLogIsWrittenAndOfferedByMail() throws Exception {
      Log.e("AndroidRuntime", "java.lang.IllegalStateException: crash for the test");
      // The crash log is built from the recorded buffer, so it contains the AndroidRuntime error
      // logged just above.
      File crashLog = LogFileNames.createCrashLog(context, context.getFilesDir(), LogFileNames.getCrashLogName());
      assertTrue(read(crashLog).contains("crash for the test"));

      Intent mail = mail(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Model : " + Build.MODEL);
      Intent chooser = LogFileNames.createAttachmentChooser(context, mail, "Send", List.of(crashLog));
      // The chooser wraps the mail intent in EXTRA_INTENT.
      Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals(Intent.ACTION_SEND, sent.getAction());
      // The mail app gets a link that it may read, as Android 7 and later require.
      assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
      // The attachment is a content URI that reads back the same text as the crash log file.
      assertEquals(read(crashLog), text(sent.getParcelableExtra(Intent.EXTRA_STREAM)));
      assertEquals("Model : " + Build.MODEL, sent.getStringExtra(Intent.EXTRA_TEXT));
      // The log viewer is offered beside the mail apps, with the same text and file.
      Intent viewer = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
      // The viewer is the LogDumpPrompt activity in the same package, and it gets a plain file
      // path rather than a URI.
      assertEquals(LogFileNames.class.getPackage().getName() + ".LogDumpPrompt", viewer.getComponent().getClassName());
      assertEquals(crashLog.getPath(), viewer.getStringArrayExtra(Intent.EXTRA_STREAM)[0]);
   }

   @Test
   public void logsAreArchivedAndSentByMail() throws Exception {
      File dir = context.getFilesDir();
      // There are two names that match the log patterns and one that does not. Archiving zips only
      // the matches and deletes their originals, so notes.txt stays.
      Files.write(new File(dir, "Horizon_View_Client_logs_20260101120000.txt").toPath(), "app log".getBytes());
      Files.write(new File(dir, "libcdk_20260101120000.txt").toPath(), "cdk log".getBytes());
      Files.write(new File(dir, "notes.txt").toPath(), "not a log".getBytes());
      LogFileNames.archiveLogs(context);
      // The alternation matches the zipped app log and the zipped library log, so exactly two
      // files are found.
      List<File> logs = LogFileNames.findLogFiles(context, "Horizon_View_Client_logs_\\d{14}\\.txt\\.zip|libcdk_\\d{14}\\.txt\\.zip");
      assertEquals(2, logs.size());
      assertFalse(new File(dir, "libcdk_20260101120000.txt").exists());
      assertTrue(new File(dir, "notes.txt").exists());
      try (ZipFile zip = new ZipFile(new File(dir, "libcdk_20260101120000.txt.zip"))) {
         // Each zip holds a single entry named after the file it replaced.
         assertEquals("cdk log", new String(zip.getInputStream(zip.getEntry("libcdk_20260101120000.txt")).readAllBytes()));
      }

      Map<String, String> info = LogFileNames.getLogInfo(context);
      assertEquals(context.getPackageName(), info.get("Package"));
      assertEquals(Build.MODEL, info.get("Model"));
      Intent mail = mail(Intent.ACTION_SEND_MULTIPLE).putExtra(Intent.EXTRA_TEXT, info.toString());
      // With no mail app registered, no share intent is built.
      assertNull(LogFileNames.buildShareIntent(context, mail, "Send", logs));

      addMailApp(context, mail);
      Intent sent = LogFileNames.buildShareIntent(context, mail, "Send", logs).getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
      // A multiple-send carries an ArrayList of content URIs in the same order as the files given.
      ArrayList<Uri> uris = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
      assertEquals("content", uris.get(0).getScheme());
      assertEquals(read(logs.get(1)), text(uris.get(1)));
      // The text is the Map's toString, which writes entries as key=value, hence "Model=".
      assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Model=" + Build.MODEL));

      // The log viewer, offered beside the mail apps, shows the zipped logs' text.
      Intent viewer = (Intent) LogFileNames.buildShareIntent(context, mail, "Send", logs)
            .getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
      // The viewer activity is started with the intent the chooser offered, so it reads the same
      // zipped logs.
      android.widget.TextView shown = org.robolectric.Robolectric.buildActivity(LogDumpPrompt.class, viewer).setup().get()
            .findViewById(R.id.log_dump);
      await(() -> {
         // Idling the main looper on each poll lets posted text updates reach the view before it
         // is checked.
         shadowOf(android.os.Looper.getMainLooper()).idle();
         return shown.getText().toString().contains("app log\n") && shown.getText().toString().contains("cdk log\n");
      });
   }
}
