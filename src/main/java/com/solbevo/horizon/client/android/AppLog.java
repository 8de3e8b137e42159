/*
 * Wraps android.util.Log behind one process-wide switch. Debug and info messages, with or without
 * a throwable, are dropped unless setDebugEnabled(true) has been called, while warnings and errors
 * always reach Log.
 */
package com.solbevo.horizon.client.android;

import android.util.Log;

//This is helper class for logging.
public class AppLog {

   /**
    * Starts false, so debug and info output stays silent until it is enabled. Being static, the
    * switch covers every caller at once.
    */
   private static boolean debugEnabled = false;
   
   public static void debug(String tag, String message) {
      if (debugEnabled) {
         Log.d(tag, message);
      }
   }
   
   public static void debugWithThrowable(String tag,String message, Throwable e) {
      if (debugEnabled) {
         Log.d(tag, message, e);
      }
   }
   
   public static void error(String tag, String message) {
      Log.e(tag, message);
   }
   
   public static void errorWithThrowable(String tag, String message, Throwable e) {
      Log.e(tag, message, e);
   }
   
   public static void setDebugEnabled(boolean enabled) {
      debugEnabled = enabled;
   }

   public static void info(String tag, String message) {
      if (debugEnabled) {
         Log.i(tag, message);
      }
   }

   public static void warn(String tag, String message) {
      Log.w(tag, message);
   }
   
   public static void warnWithThrowable(String tag, String message, Throwable e) {
      Log.w(tag, message, e);
   }
   
   public static void warnThrowable(String tag, Throwable e) {
      Log.w(tag, e);
   }
}
