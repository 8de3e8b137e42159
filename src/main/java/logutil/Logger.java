/*
 * Static methods that pass each call unchanged to android.util.Log at the matching priority. The
 * three-argument error also passes the Throwable so its stack trace is logged.
 */
package logutil;

import android.util.Log;

/**
 * Static logging facade of the log packages, over android.util.Log.
 */
public final class Logger {
   private Logger() {
   }

   public static void info(String tag, String message) {
      Log.i(tag, message);
   }

   public static void debug(String tag, String message) {
      Log.d(tag, message);
   }

   public static void warn(String tag, String message) {
      Log.w(tag, message);
   }

   public static void error(String tag, String message) {
      Log.e(tag, message);
   }

   public static void error(String tag, String message, Throwable t) {
      Log.e(tag, message, t);
   }
}
