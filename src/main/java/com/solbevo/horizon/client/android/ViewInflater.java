/*
 * Inflates layout resources for a Context, first passing the current configuration to the
 * overridable onConfigurationChanged hook. setContentView also installs the inflated view on the
 * context, which must then be an Activity.
 */
package com.solbevo.horizon.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;

public class ViewInflater {
	private Context context;

	public ViewInflater(Context context) {
		this.context = context;
	}

	private View inflateView(int resourceId, boolean handleSetContentView) {
		onConfigurationChanged(context.getResources().getConfiguration());
		// With a null parent, the root view's layout_ attributes from the XML are not applied.
		View inflatedView = LayoutInflater.from(context).inflate(resourceId, null);
		// The cast throws ClassCastException when the context is not an Activity.
		if (handleSetContentView) {
			((Activity) context).setContentView(inflatedView);
		}
		return inflatedView;
	}

	public View inflate(int resourceId) {
		return inflateView(resourceId, false);
	}

	/**
	 * Called before every inflation with the current configuration, not only when the
	 * configuration actually changes.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		// Allow subclasses to handle change.
	}

	public void setContentView(int resourceId) {
		inflateView(resourceId, true);
	}
}
