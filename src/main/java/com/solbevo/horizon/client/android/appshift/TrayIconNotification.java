package com.solbevo.horizon.client.android.appshift;

/**
 * A notification-area icon of the remote desktop, with its tooltip: op 1 adds it, 2 updates it, 3 removes
 * it; data holds its PNG and blacklistKey the program that owns it.
 */
public class TrayIconNotification {
   public String iconId;
   public String tooltip;
   public int op;
   public byte[] data;
   public String blacklistKey;
}
