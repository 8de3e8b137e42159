/*
 * Snapshots a UsbDevice into plain values so that the device list can cross a Messenger as a
 * Parcelable array.
 */
package com.solbevo.horizon.client.android.usb;

import android.hardware.usb.UsbDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One enumerated USB device: its id and the descriptor values shown to the user.
 */
public class ViewUsbEnumData implements Parcelable {
   /**
    * The platform's int device id, widened to long; ViewUsbService keys its maps with it and
    * compares it in findDevice.
    */
   public long id;
   public int vendorId;
   public int productId;
   public String name;

   public ViewUsbEnumData(UsbDevice device) {
      this.id = device.getDeviceId();
      this.vendorId = device.getVendorId();
      this.productId = device.getProductId();
      // Falls back to the system device path when the product string is null, so name is null only
      // if both are.
      this.name = device.getProductName() != null ? device.getProductName() : device.getDeviceName();
   }

   /**
    * Reads in the same order writeToParcel writes: long, int, int, string.
    */
   private ViewUsbEnumData(Parcel in) {
      this.id = in.readLong();
      this.vendorId = in.readInt();
      this.productId = in.readInt();
      this.name = in.readString();
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      out.writeLong(this.id);
      out.writeInt(this.vendorId);
      out.writeInt(this.productId);
      out.writeString(this.name);
   }

   public static final Creator<ViewUsbEnumData> CREATOR = new Creator<ViewUsbEnumData>() {
      public ViewUsbEnumData createFromParcel(Parcel in) {
         return new ViewUsbEnumData(in);
      }

      public ViewUsbEnumData[] newArray(int size) {
         return new ViewUsbEnumData[size];
      }
   };
}
