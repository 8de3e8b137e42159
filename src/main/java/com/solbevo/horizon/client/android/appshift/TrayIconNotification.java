package com.solbevo.horizon.client.android.appshift;

/**
 * A notification-area icon of the remote desktop, with its tooltip.
 */
public class TrayIconNotification {
   public String iconId;
   public String tooltip;
}
