/*
 * Lets a remote folder path travel inside a Bundle: writeToParcel flattens the single path string,
 * and CREATOR rebuilds an equal object from it.
 */
package com.solbevo.horizon.client.android.appshift;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A remote folder whose files the session engine delivers; it travels in a message Bundle.
 */
public class FileItemPath implements Parcelable {
   public String path;

   public FileItemPath(String path) {
      this.path = path;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(path);
   }

   public static final Creator<FileItemPath> CREATOR = new Creator<FileItemPath>() {
      @Override
      public FileItemPath createFromParcel(Parcel in) {
         // Reads the one string that writeToParcel wrote, so any added field must be written and
         // read in the same order.
         return new FileItemPath(in.readString());
      }

      @Override
      public FileItemPath[] newArray(int size) {
         return new FileItemPath[size];
      }
   };
}
