/*
 * An SslAdvancedPreference built from XML attributes whose dialog click handling passes straight
 * to the parent.
 */
package com.solbevo.horizon.client.android;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

public class AdvancedOptionsPreference extends SslAdvancedPreference {

    public AdvancedOptionsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
    }
}
