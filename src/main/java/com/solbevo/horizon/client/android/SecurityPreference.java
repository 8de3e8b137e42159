/*
 * A preference that adds no behaviour: both the constructor and the dialog click handler pass
 * straight through to SecurityModePreference.
 */
package com.solbevo.horizon.client.android;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

public class SecurityPreference extends SecurityModePreference {
   public SecurityPreference(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public void onClick(DialogInterface dialog, int which) {
      super.onClick(dialog, which);
   }
}
