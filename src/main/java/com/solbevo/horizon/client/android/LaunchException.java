/*
 * Checked exception that carries the connection parameters that failed to launch, along with an
 * integer code for the failure.
 */
package com.solbevo.horizon.client.android;

public class LaunchException extends Exception {

	private int code;
	private ConnectionParams item;
	
	public LaunchException(ConnectionParams anItem, int aCode) {
		item = anItem;
		code = aCode;
	}
	
	public int getCode() {
		return code;
	}
	
	public ConnectionParams getItem() {
		return item;
	}
}
