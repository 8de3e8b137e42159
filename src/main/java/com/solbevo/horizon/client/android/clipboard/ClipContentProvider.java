/*
 * Writes image bytes received through call() to one PNG file in the app's external or internal
 * cache directory and serves that file read-only through openFile. The returned Uri carries a tag
 * for the chosen cache directory as its path and the file name as its query, and openFile reads
 * the same two parts back, so both methods must keep that layout. Every image is written to the
 * same file name, so only the latest one can be opened. Query, insert, update and delete do
 * nothing.
 */
package com.solbevo.horizon.client.android.clipboard;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solbevo.horizon.client.android.util.Utility;
import com.solbevo.horizon.client.android.AppLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Provides content URIs for clipboard images received from the remote side:
 * 1. caches the image item set from the remote side.
 * 2. opens the cached image file.
 */
public class ClipContentProvider extends ContentProvider {
  public static final String IMAGE_CACHE_FILE_NAME = "tempClipImage.png";
  private static final String EXTERNAL_CACHE = "EXT_CACHE";
  private static final String CACHE = "CACHE";
  private static final String TAG = "ClipContentProvider";
  private static final String IMAGE_TYPE = "image/png";
  private static final Uri.Builder uriBuilder = new Uri.Builder()
      .scheme(ContentResolver.SCHEME_CONTENT)
      .authority("com.solbevo.horizon.client.android.clipboard.ClipContentProvider");

  public static String getBaseUri() {
    return ClipContentProvider.uriBuilder.build().toString();
  }

  @Override
  public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  /**
   * Reports PNG for every Uri, which fits cacheClipImage because it stores other formats
   * re-encoded as PNG.
   */
  @Override
  public String getType(@NonNull Uri uri) {
    AppLog.debug(TAG, "getType " + ClipContentProvider.IMAGE_TYPE);
    return ClipContentProvider.IMAGE_TYPE;
  }

  @Override
  public Uri insert(@NonNull Uri uri, ContentValues contentValues) {
    return null;
  }

  @Override
  public boolean onCreate() {
    AppLog.debug(TAG, "onCreate");
    return true;
  }

  @Override
  public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
    // Any method name other than setHostImageItem gets an empty Bundle; for that method the Bundle
    // holds the cached file's Uri, which is null when the bytes were not a recognised image or
    // could not be decoded.
    Bundle returnBundle = new Bundle();
    if ("setHostImageItem".equals(method)) {
      byte[] bytes = extras.getByteArray("keyCPImageByteArray");
      Uri uri = this.cacheClipImage(bytes);
      // Send back the cache image file's Uri
      returnBundle.putParcelable("keyCPImageFileUri", uri);
    }
    return returnBundle;
  }

  private Uri cacheClipImage(byte[] bytes) {
    String type = Utility.detectImageType(bytes);
    if (TextUtils.isEmpty(type)) {
      AppLog.error(TAG, "The remote byte array is not an image type we know");
      return null;
    }
    String appFolder;
    String authority;
    if (Utility.isExternalStorageAvailable(getContext())) {
      appFolder = getContext().getExternalCacheDir().getPath();
      authority = ClipContentProvider.EXTERNAL_CACHE;
    } else {
      appFolder = getContext().getCacheDir().getPath();
      authority = ClipContentProvider.CACHE;
    }

    File file = new File(appFolder, ClipContentProvider.IMAGE_CACHE_FILE_NAME);
    OutputStream outputStream = null;
    try {
      // An existing file is reused and FileOutputStream truncates it on open, so the new image
      // replaces the old one instead of being appended to it.
      if (!file.exists() && !file.createNewFile()) {
        AppLog.error(TAG, "Fail to create the image file.");
      } else {
        outputStream = new BufferedOutputStream(new FileOutputStream(file));
        // Non-PNG images are decoded and re-encoded as PNG
        if (Bitmap.CompressFormat.valueOf(type) == Bitmap.CompressFormat.PNG) {
          outputStream.write(bytes);
        } else {
          Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
          if (bitmap == null) {
            return null;
          }
          bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        }

        outputStream.flush();
        AppLog.debug(TAG, "The image is cached into private folder.");
      }
    } catch (IOException e) {
      AppLog.errorWithThrowable(TAG, "IOException when writing image out.", e);
    } finally {
      // Closing in finally also covers the early null return when decoding fails, so that path
      // does not leave the stream open.
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (IOException ioe) {
          AppLog.errorWithThrowable(TAG, "IOException when closing the output stream.", ioe);
        }
      }
    }

    // The directory tag goes in the path and the file name in the query; openFile parses them in
    // that same way.
    Uri.Builder localUriBuilder = uriBuilder.build().buildUpon().path(authority);
    return localUriBuilder.query(ClipContentProvider.IMAGE_CACHE_FILE_NAME).build();
  }

  @Override
  public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override
  public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) {
    // Uri.Builder makes the path absolute once an authority is set, so getPath gives /EXT_CACHE or
    // /CACHE; removing every slash lets it match the bare tags.
    String authority = uri.getPath();
    authority = authority.replace("/", "");
    String fileName = uri.getQuery();

    String appFolder = null;
    if (ClipContentProvider.EXTERNAL_CACHE.equals(authority)) {
      appFolder = getContext().getExternalCacheDir().getPath();
    } else if (ClipContentProvider.CACHE.equals(authority)) {
      appFolder = getContext().getCacheDir().getPath();
    }

    // Only the fixed cache file name is served; an unknown tag or any other query yields null, and
    // the mode argument is ignored because the file always opens read-only.
    if (appFolder != null && ClipContentProvider.IMAGE_CACHE_FILE_NAME.equals(fileName)) {
      File file = new File(appFolder, fileName);
      try {
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
      } catch (FileNotFoundException e) {
        AppLog.errorWithThrowable(TAG, "IOException when opening the file.", e);
      }
    }
    return null;
  }
}
