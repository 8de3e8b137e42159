package com.solbevo.horizon.client.android.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.solbevo.horizon.client.android.util.SharedPreferencesUtil;
import com.solbevo.horizon.client.android.util.Utility;

/**
 * The display scale a session service lays its displays out with. The primary display is scaled
 * by the screen's density while DPI scaling is on, the secondary one by its zoom level. Changes of
 * those settings (and refresh) ask the service to lay the displays out again (message 1016).
 */
public class RemoteSettings implements SharedPreferences.OnSharedPreferenceChangeListener {
    static final int MSG_UPDATE_LAYOUT = 1016;
    private static RemoteSettings instance;
    private final Context context;
    private Handler handler;

    private RemoteSettings(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized RemoteSettings getInstance(Context context) {
        if (instance == null) {
            instance = new RemoteSettings(context);
        }
        return instance;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void register() {
        Utility.getMigratedPreferences(context).registerOnSharedPreferenceChangeListener(this);
    }

    public void unregister() {
        Utility.getMigratedPreferences(context).unregisterOnSharedPreferenceChangeListener(this);
    }

    public void refresh() {
        if (handler != null) {
            handler.sendEmptyMessage(MSG_UPDATE_LAYOUT);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if ("com.solbevo.horizon.client.android.PREF_KEY_DPI_SCALING".equals(key) || "SECONDARY_DISPLAY_ZOOM_LEVEL".equals(key)) {
            refresh();
        }
    }

    public float getPrimaryScaleFactor() {
        return SharedPreferencesUtil.isDpiScalingEnabled() ? Math.max(1f, context.getResources().getDisplayMetrics().density) : 1f;
    }

    /** Zoom level n enlarges by a quarter per step: 0 is 1, 2 is 1.5. */
    public float getSecondaryScaleFactor() {
        return 1f + Utility.getSecondaryDisplayZoomLevel(Utility.getMigratedPreferences(context)) / 4f;
    }
}
