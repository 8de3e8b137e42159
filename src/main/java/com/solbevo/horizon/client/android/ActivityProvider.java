package com.solbevo.horizon.client.android;

import android.app.Activity;

/**
 * Implemented by components that need both the hosting screen and its plain Activity.
 */
public interface ActivityProvider {
	/**
	 * Returns the hosting screen.
	 */
	AbstractHorizonActivity getHost();
	
	Activity getActivity();
}
