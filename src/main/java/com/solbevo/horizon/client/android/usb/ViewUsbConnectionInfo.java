/*
 * Carries a session's USB channel endpoint between components as a Parcelable, with each field
 * written and read back in one fixed order.
 */
package com.solbevo.horizon.client.android.usb;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where the USB channel of a session connects: the agent address and port, and the channel ticket
 * with the thumbprint that authenticates it.
 */
public class ViewUsbConnectionInfo implements Parcelable {
   public String address;
   public int port;
   public String channelTicket;
   public String thumbprint;
   public String thumbprintAlg;

   public ViewUsbConnectionInfo(String address, int port, String channelTicket, String thumbprint, String thumbprintAlg) {
      this.address = address;
      this.port = port;
      this.channelTicket = channelTicket;
      this.thumbprint = thumbprint;
      this.thumbprintAlg = thumbprintAlg;
   }

   /**
    * Zero: the parcel holds only strings and an int, with no file descriptors.
    */
   @Override
   public int describeContents() {
      return 0;
   }

   /**
    * The order address, port, channelTicket, thumbprint, thumbprintAlg must match the argument
    * order in createFromParcel, or the fields come back swapped.
    */
   @Override
   public void writeToParcel(Parcel out, int flags) {
      out.writeString(this.address);
      out.writeInt(this.port);
      out.writeString(this.channelTicket);
      out.writeString(this.thumbprint);
      out.writeString(this.thumbprintAlg);
   }

   public static final Creator<ViewUsbConnectionInfo> CREATOR = new Creator<ViewUsbConnectionInfo>() {
      public ViewUsbConnectionInfo createFromParcel(Parcel in) {
         // Arguments are evaluated left to right, so each read consumes the next written value in
         // order.
         return new ViewUsbConnectionInfo(in.readString(), in.readInt(), in.readString(), in.readString(), in.readString());
      }

      public ViewUsbConnectionInfo[] newArray(int size) {
         return new ViewUsbConnectionInfo[size];
      }
   };
}
