/*
 * Caches decoded icons in a static soft-reference map backed by icon files in read and write
 * directories. initDirectories must run first, because it sets the target icon size that
 * selectIconHash compares against and fills the directory lists. Until it runs, iconSize is 0 and
 * both lists are empty. loadBitmap looks in memory, then in the read directories in order, and
 * caches what it decodes. saveIcon writes raw bytes to the first usable write directory and keeps
 * the bitmap only in memory when no write directory exists.
 */
package com.solbevo.horizon.client.android.appshift;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;

import com.solbevo.horizon.client.android.util.Utility;
import com.solbevo.horizon.client.android.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IconCache {
   /**
    * Directories searched in order by loadBitmap and hasCachedIcon.
    */
   private static List<String> readDirs = new ArrayList();
   private static List<String> writeDirs = new ArrayList();
   /**
    * Soft references let the runtime reclaim bitmaps under memory pressure; a cleared entry falls
    * through to the file lookup.
    */
   private static Map<String, SoftReference<Bitmap>> memoryCache = new HashMap();
   private static int iconSize;

   /**
    * Density 120 and 160 map to 24, 240 to 36, and every other density, including higher ones, to
    * 48.
    */
   private static int computeIconSize(Context context) {
      int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
      switch(densityDpi) {
      case 120:
         return 24;
      case 160:
         return 24;
      case 240:
         return 36;
      default:
         return 48;
      }
   }

   public static Bitmap loadBitmap(String iconName) {
      Bitmap bm = null;
      SoftReference<Bitmap> ref = (SoftReference)memoryCache.get(iconName);
      if (ref != null) {
         bm = (Bitmap)ref.get();
         if (bm != null) {
            return bm;
         }
      }

      for(int i = 0; i < readDirs.size(); ++i) {
         FileInputStream fin = null;

         try {
            File file = new File(readDirs.get(i), iconName);
            if (!file.exists()) {
               continue;
            }

            fin = new FileInputStream(file);
            // The buffer is sized by available() and filled in a loop, because one read may return
            // fewer bytes; a short file stops early and fails the n >= total check.
            int total = fin.available();
            byte[] buffer = new byte[total];

            int n;
            int read;
            for(n = 0; n < total; n += read) {
               read = fin.read(buffer, n, total - n);
               if (read < 0) {
                  break;
               }
            }

            // Only a complete read that passes the PNG check is decoded and cached; otherwise bm
            // stays null.
            if (n >= total && Utility.isValidPng(buffer)) {
               bm = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
               if (bm != null) {
                  SoftReference<Bitmap> softRef = new SoftReference(bm);
                  memoryCache.put(iconName, softRef);
               }
            }
            // the first existing file decides the result, valid or not
            return bm;
         } catch (Exception readError) {
            // An exception moves on to the next read directory instead of ending the search.
            AppLog.error("CacheUtils", "failed to get bitmap from cache: " + readError.getMessage());
         } finally {
            if (fin != null) {
               try {
                  fin.close();
               } catch (IOException closeError) {
                  AppLog.error("CacheUtils", "failed to close FileInputStream: " + closeError.getMessage());
               }
            }

         }
      }

      return bm;
   }

   /**
    * An exact width match returns at once. Otherwise the best larger icon is preferred, and the
    * best smaller one is the fallback. One diff is shared by both directions, so order matters.
    * For target 48, widths 32, 64, 40 return the 64 entry, but widths 40, 64 return the 40 entry,
    * because 64's diff of 16 exceeds the 8 already set by 40.
    */
   public static String selectIconHash(Context context, IconMetaData[] metaDatas) {
      if (metaDatas != null && metaDatas.length > 0) {
         int diff = Integer.MAX_VALUE;
         int pos = -1;
         int posSmaller = -1;

         for(int i = 0; i < metaDatas.length; ++i) {
            IconMetaData imd = metaDatas[i];
            int sizeDiff = imd.width - iconSize;
            if (sizeDiff == 0) {
               return imd.hash;
            }

            if (sizeDiff > 0 && sizeDiff <= diff) {
               pos = i;
               diff = sizeDiff;
            } else if (sizeDiff < 0 && Math.abs(sizeDiff) < diff) {
               posSmaller = i;
               diff = Math.abs(sizeDiff);
            }
         }

         if (pos != -1) {
            return metaDatas[pos].hash;
         } else {
            // Reached only when no larger icon was recorded; a non-empty array always sets one of
            // the two indexes.
            return metaDatas[posSmaller].hash;
         }
      } else {
         return null;
      }
   }

   public static String getFilesDirPath(Context context) {
      File file = context.getFilesDir();
      return file == null ? null : file.getAbsolutePath();
   }

   /**
    * A file that merely exists counts as cached, even if loadBitmap would later reject it as
    * invalid.
    */
   public static boolean hasCachedIcon(String name) {
      if (name == null) {
         return false;
      } else {
         SoftReference<Bitmap> ref = (SoftReference)memoryCache.get(name);
         if (ref != null && ref.get() != null) {
            return true;
         } else {
            for(int i = 0; i < readDirs.size(); ++i) {
               File f = new File((String)readDirs.get(i), name);
               if (f.exists()) {
                  return true;
               }
            }

            return false;
         }
      }
   }

   public static void saveIcon(byte[] data, String iconName) {
      // Without a write directory the icon lives only in memory and is lost once the soft
      // reference clears.
      if (writeDirs.size() == 0) {
         Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
         SoftReference<Bitmap> softRef = new SoftReference(bm);
         memoryCache.put(iconName, softRef);
      }

      for(int i = 0; i < writeDirs.size(); ++i) {
         FileOutputStream fout = null;

         try {
            File f = new File((String)writeDirs.get(i));
            if (!f.exists() && !f.mkdirs()) {
               AppLog.error("CacheUtils", "Failed to make folder for " + (String)writeDirs.get(i));
               continue;
            }

            // The file is written straight from the raw bytes, and the memory cache is not filled
            // on this path; loadBitmap fills it on the next read.
            fout = new FileOutputStream((String)writeDirs.get(i) + File.separator + iconName);
            fout.write(data);
            // stop after the first folder that was written successfully
            return;
         } catch (Exception writeError) {
            AppLog.errorWithThrowable("CacheUtils", "Exception in saving unity touch image cache", writeError);
         } finally {
            if (fout != null) {
               try {
                  fout.close();
               } catch (Exception closeError) {
                  // ignored
               }
            }
         }
      }

   }

   public static void initDirectories(Context context) {
      // Clearing both lists makes repeated calls replace the directories instead of appending to
      // them.
      iconSize = computeIconSize(context);
      readDirs.clear();
      writeDirs.clear();
      String extStatus = Environment.getExternalStorageState();
      File extDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
      // External storage is read only while it is mounted read-only, and it is added before
      // internal storage so it is searched first.
      if ("mounted_ro".equals(extStatus) && extDir != null) {
         String intDir1 = extDir.getAbsolutePath();
         readDirs.add(intDir1);
      }

      File dir = context.getFilesDir();
      if (dir != null) {
         String intDir = dir.getAbsolutePath();
         readDirs.add(intDir);

         // only write to internal storage while more than 10% of it is free
         StatFs stat = new StatFs(dir.getPath());
         long totalBlocks = stat.getBlockCount();
         float availbleBlocks = (float)stat.getAvailableBlocks();
         // With 1000 total blocks, 101 available enables writing while exactly 100 does not.
         if (availbleBlocks > 0.1F * (float)totalBlocks) {
            writeDirs.add(dir.getAbsolutePath());
         }

      }
   }
}
