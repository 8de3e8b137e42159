/*
 * Plain holder of one application's multi-launch choice on one broker; setChecked only rewrites
 * isMultiLaunch, and since every field is public, callers may also set the fields directly.
 */
package com.solbevo.horizon.client.android;

/**
 * One application's multi-session choice on a broker (the multi-launch item table).
 */
public class MultiLaunchItem {
    public String id;
    public String brokerUrl;
    public String iconPath;
    public String name;
    public boolean isMultiLaunch;

    public MultiLaunchItem() {
    }

    public MultiLaunchItem(String id, String brokerUrl, String iconPath, String name, boolean isMultiLaunch) {
        this.id = id;
        this.brokerUrl = brokerUrl;
        this.iconPath = iconPath;
        this.name = name;
        this.isMultiLaunch = isMultiLaunch;
    }

    public void setChecked(boolean checked) {
        isMultiLaunch = checked;
    }
}
