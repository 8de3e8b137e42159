/*
 * Plain holder for one launcher icon: its grid position and span on a screen, its bitmap, and the
 * server and desktop it opens. Fields default to -1 or null to mean unset, and toString prints
 * them for logs.
 */
package com.solbevo.horizon.client.android;

import android.graphics.Bitmap;

//Data structure to hold information about an icon present in the Launcher
class HomeScreenItem {
	String id = null;
	int screen = -1;
	int cellX = -1;
	int cellY = -1;
	int spanX = 1;
	int spanY = 1;
	int maxX = -1;
	int maxY = -1;
	int index = -1;
	Bitmap icon = null;
	String serverName = null;

	String desktopName = null;

	boolean hidden = false;

	public HomeScreenItem() {

	}

	/**
	 * Copies every field except index and hidden, which stay at -1 and false; the icon bitmap is
	 * shared with the source item, not duplicated.
	 */
	public HomeScreenItem(HomeScreenItem item) {
		this.id = item.id;
		this.cellX = item.cellX;
		this.cellY = item.cellY;
		this.spanX = item.spanX;
		maxX = item.maxX;
		maxY = item.maxY;
		this.spanY = item.spanY;
		this.screen = item.screen;
		this.icon = item.icon;
		serverName = item.serverName;
		desktopName = item.desktopName;
	}

	@Override
	public String toString() {
		return "Item(id=" + this.id + " screen=" + this.screen + " cellX=" + this.cellX + " cellY=" + this.cellY
				+ " spanX=" + this.spanX + " spanY=" + this.spanY + " maxX=" + this.maxX + " maxY=" + this.maxY
				+ " serverName=" + this.serverName + " desktopName=" + this.desktopName + ")";
	}
}
