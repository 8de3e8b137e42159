/*
 * A preference for the protocol certificate checking mode that adds no behaviour; dialog clicks
 * pass straight to ProtocolCertPreference.
 */
package com.solbevo.horizon.client.android;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

public class ProtocolCertCheckingModePreference extends ProtocolCertPreference {

  public ProtocolCertCheckingModePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    super.onClick(dialog, which);
  }
}
