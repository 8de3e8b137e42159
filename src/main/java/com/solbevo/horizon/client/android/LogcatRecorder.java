/*
 * Copies the device log into a timestamped file in the app's private files directory on a
 * background thread, through one process-wide instance. startLogging clears the log buffer,
 * launches logcat and streams its output into the file. stopLogging interrupts that thread and
 * destroys logcat, so the thread can close the file, and awaitStop waits for it to finish. The two
 * threads share the running logcat process through logProcess.
 */
package com.solbevo.horizon.client.android;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

// Recording log for troubleshooting
public class LogcatRecorder {

   private Context context;
   /**
    * The context given on the first call is kept for every later call, and any context passed
    * after that is ignored.
    */
   private static LogcatRecorder instance;
   private Process logProcess = null;
   private String logTimestamp;
   private Thread logThread = null;

   private LogcatRecorder(Context context) {
      this.context = context;
   }

   public static synchronized LogcatRecorder getInstance(Context appContext) {
      if (instance == null) {
         instance = new LogcatRecorder(appContext);
      }
      return instance;
   }
   
   public void startLogging() {
      // A new thread starts only when none is running, so a second call while logging does
      // nothing. The year-to-second timestamp is set before the thread starts because LogTask uses
      // it to name the file.
      if (logThread == null || !logThread.isAlive() || logThread.isInterrupted()) {
         SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
         logTimestamp = sdf.format(new Date());
         logThread = new Thread(new LogTask());
         logThread.start();
      }
   }
   
   public void stopLogging() {
      if (logThread != null && logThread.isAlive() && !logThread.isInterrupted()) {
         // An interrupt alone does not wake a blocked read on the pipe. Destroying logcat ends
         // that read, through end of stream or an exception, so the thread reaches its cleanup.
         logThread.interrupt();
         if (logProcess != null) {
            logProcess.destroy();
            logProcess = null;
         }
      } 
   }

   // Waits (a few seconds at most) until the logging thread has closed its file.
   public void awaitStop() throws InterruptedException {
      Thread thread = logThread;
      if (thread != null) {
         // Waits at most 5000 ms and returns quietly even if the thread is still alive.
         thread.join(5000);
      }
   }

   class LogTask implements Runnable {
      @Override
      public void run() {
         BufferedReader logReader = null;
         BufferedWriter logFileWriter = null;
         Process process = null;
         try {
            // clear logs
            Runtime.getRuntime().exec(new String[] { "logcat", "-c" });
            // "-v time" prefixes each entry with its time, and stderr is merged so that logcat's
            // own errors also land in the file.
            process = new ProcessBuilder().command("logcat", "-v", "time").redirectErrorStream(true).start();
            // Stored in the shared field so that stopLogging, on another thread, can destroy it.
            logProcess = process;
            logReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            File logFileDir = context.getFilesDir();
            File logFile = new File(logFileDir, LogFileNames.getLogFileName(logTimestamp));
            logFileWriter = new BufferedWriter(new FileWriter(logFile));
            char[] buffers = new char[1024];
            while (!Thread.currentThread().isInterrupted()) {
               // Drains the stream in chunks of up to 1024 chars until read returns -1.
               while (true) {
                  int nbytes = logReader.read(buffers);
                  if (nbytes == -1)
                     break;
                  logFileWriter.write(buffers, 0, nbytes);
               }
               // If the thread is interrupted, sleep throws InterruptedException, which the catch
               // below handles before the finally block cleans up.
               Thread.sleep(50);
            }
         } catch (Throwable t) {
            AppLog.errorWithThrowable("LogTask", "Exception in writing log to file", t);
         } finally {
            try {
               if (logFileWriter != null) {
                  logFileWriter.close();
               }
            } catch (Exception e) {
            }
            
            try {
               if (logReader != null) {
                  logReader.close();
               }
            } catch (Exception e) {
            }
            
            if (process != null) {
               process.destroy();
               // The field is cleared only if it still refers to this task's process, so a process
               // started by a newer run is left in place.
               if (logProcess == process) {
                  logProcess = null;
               }
            }
         }
      }
   }
}
