/*
 * Wraps DeX detection and related operations behind one shared instance. init stores a context
 * and, when Utility.isSamsung() passes, builds the SchiHelper and SchiManager that most other
 * methods check first. getDexMode reads the desktop-mode state by reflection, first from the
 * desktop-mode system service and then from a Configuration field as a fallback. getDexDisplay and
 * getDexDisplayId use that mode to pick a display. Enter and exit events are relayed as
 * package-scoped broadcasts guarded by an internal permission, and registerDexReceiver subscribes
 * with the same actions and permission. Methods that use context without a null check, such as
 * getDefaultDisplay, need init to have run first.
 */
package com.solbevo.horizon.client.android.dex;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.view.Display;

import com.solbevo.horizon.client.android.AppLog;
import com.solbevo.horizon.client.android.util.Utility;

import java.lang.reflect.Method;

import schi.SchiHelper;
import schi.SchiManager;

/**
 * Singleton class to wrap dex related operations.
 * Usually, call init() first then use other functions.
 */
public class DexManager {

    /**
     * Component that setPcoipKeyBypass targets; its package string is the same one
     * setActivityKeyBypass pairs with a caller-given class name.
     */
    private static final ComponentName pcoipActivity = new ComponentName("com.solbevo.horizon.client.android",
            "com.solbevo.horizon.client.android.SolbevoHorizonPcoipActivity");

    /**
     * NonDex covers both a missing SCHI setup and DeX being off; DexDual and DexStandalone come
     * from the desktop-mode display type, and the legacy Configuration check can only yield
     * DexStandalone.
     */
    public enum DexMode {
        NonDex, DexStandalone, DexDual
    }

    /**
     * Created eagerly, so getInstance never returns null, but every field stays unset until init
     * runs.
     */
    private final static DexManager instance = new DexManager();

    /**
     * Replaced on every init call, including repeated ones, so broadcasts and system-service
     * lookups use the most recent caller's context.
     */
    private Context context;
    private SchiHelper schiHelper;
    /**
     * Null when init was never called, the device check failed, or SchiHelper setup threw; most
     * methods then return NonDex, false or do nothing.
     */
    private SchiManager schiManager;

    private DexManager() {
    }

    public static DexManager getInstance() {
        return instance;
    }

    /**
     * Broadcast entering DeX mode.
     */
    void sendEnterDexBroadcast() {
        // Before init this silently does nothing, so an enter event that arrives earlier is
        // dropped rather than queued.
        if (context == null) {
            return;
        }

        Intent intent = new Intent("com.solbevo.horizon.client.android.DexManager.ACTION_ENTER_DEX_MODE");
        // Limiting delivery to this package and requiring the internal permission keeps the event
        // inside the app; registerDexReceiver must use the same action strings and permission to
        // receive it.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent, "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
    }

    /**
     * Broadcast leaving DeX mode.
     */
    void sendExitDexBroadcast() {
        if (context == null) {
            return;
        }

        Intent intent = new Intent("com.solbevo.horizon.client.android.DexManager.ACTION_EXIT_DEX_MODE");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent, "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
    }

    /**
     * Get default display instance.
     *
     * @return An instance of display
     */
    public Display getDefaultDisplay() {
        // Dereferences context without a check, so this needs init to have run.
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        return displayManager.getDisplay(Display.DEFAULT_DISPLAY);
    }

    /**
     * Get DeX display instance.
     *
     * @return An instance of dex display, return null if not found
     */
    public Display getDexDisplay() {
        // Skips the display search whenever getDexMode reports NonDex, which includes the case of
        // no SchiManager.
        if (getDexMode() == DexMode.NonDex) {
            return null;
        }

        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // Looks up displays in the desktop category by name; if several match, the first one
        // returned is used.
        Display[] displays = displayManager.getDisplays("com.samsung.android.hardware.display.category.DESKTOP");

        if (displays.length > 0) {
            return displays[0];
        }

        return null;
    }

    /**
     * Get dex display id, if not found use default display id.
     *
     * @return display id.
     */
    public int getDexDisplayId() {
        // Example: in DexDual with a desktop display whose id is 2, this returns 2; in NonDex
        // getDexDisplay returns null and the default display's id is returned instead.
        Display dexDisplay = getDexDisplay();

        if (dexDisplay != null) {
            return dexDisplay.getDisplayId();
        }

        // If there is no dex display, fall back and return default's id.
        Display defaultDisplay = getDefaultDisplay();
        return defaultDisplay.getDisplayId();
    }

    /**
     * Get current DeX mode.
     *
     * @return current DeX mode
     */
    public DexMode getDexMode() {
        if (schiManager == null) {
            // No SCHI manager, treat as non-DeX.
            return DexMode.NonDex;
        }

        // The desktop-mode manager is fetched by service name and its type is only known at run
        // time, so every call on it below goes through reflection.
        Object manager = context.getSystemService("desktopmode");
        if (manager == null) {
            AppLog.warn("DexManager", "Can't find Samsung DesktopModeManager");
        } else {
            try {
                // getDeclaredMethod only sees members declared on the runtime class itself; any
                // reflection failure, such as a missing method or field, lands in the catch block
                // and falls back to the Configuration check.
                Method getState = manager.getClass().getDeclaredMethod("getDesktopModeState");
                Object stateWrapper = getState.invoke(manager);
                Class<?> stateWrapperCls = stateWrapper.getClass();

                int enabled = (Integer) stateWrapperCls.getDeclaredMethod("getEnabled").invoke(stateWrapper);
                // ENABLED and the display-type fields are static, so the argument to getInt is
                // ignored; comparing against them avoids hard-coding their values.
                int enabled_on = stateWrapperCls.getDeclaredField("ENABLED").getInt(stateWrapperCls);

                boolean isEnabled = enabled == enabled_on;
                int displayType = (Integer) stateWrapperCls.getDeclaredMethod("getDisplayType").invoke(stateWrapper);
                int dual = stateWrapperCls.getDeclaredField("DISPLAY_TYPE_DUAL").getInt(stateWrapperCls);
                int standalone = stateWrapperCls.getDeclaredField("DISPLAY_TYPE_STANDALONE").getInt(stateWrapperCls);

                // Both modes require enabled; an enabled state with any other display type falls
                // through to NonDex without trying the legacy check.
                boolean isDualMode = isEnabled && displayType == dual;
                boolean isStandaloneMode = isEnabled && displayType == standalone;

                AppLog.info("DexManager",
                        String.format("Samsung dex mode info: isEnabled = %b, isDualMode = %b, isStandaloneMode = %b",
                                isEnabled, isDualMode, isStandaloneMode));
                if (isDualMode) {
                    return DexMode.DexDual;
                } else if (isStandaloneMode) {
                    return DexMode.DexStandalone;
                }
            } catch (Exception e) {
                // This is DeX device, but not support DeX 3.0, use legacy method.
                AppLog.warnWithThrowable("DexManager",
                        "Device does not support DeX 3.0, use legacy method to check dex mode info", e);

                // Legacy fallback reads the semDesktopModeEnabled field from Configuration and can
                // only report DexStandalone, never DexDual.
                Configuration config = context.getResources().getConfiguration();
                try {
                    Class<?> cls = config.getClass();
                    int enabled_on = cls.getField("SEM_DESKTOP_MODE_ENABLED").getInt(cls);
                    int desktopMode = cls.getField("semDesktopModeEnabled").getInt(config);
                    if (desktopMode == enabled_on) {
                        return DexMode.DexStandalone;
                    }
                } catch (Exception ex) {
                    AppLog.warnWithThrowable("DexManager", "Error getting dex mode info", ex);
                }
            }
        }

        // Reached when the service is missing, DeX is disabled or of an unknown display type, or
        // both reflection paths failed.
        return DexMode.NonDex;
    }

    public void init(Context context) {
        // The context is replaced on every call, but SCHI setup below runs only while schiManager
        // is null, so a failed attempt is retried on the next init.
        this.context = context;

        if (schiManager != null) {
            return;
        }

        if (!Utility.isSamsung()) {
            return;
        }

        // Any exception is logged and swallowed, leaving schiManager null and DeX features off;
        // schiHelper may still be set if only getSchiManager failed.
        try {
            schiHelper = new SchiHelper();
            schiHelper.init(context);
            schiManager = schiHelper.getSchiManager();
        } catch (Exception e) {
            AppLog.error("DexManager", "Get exception to init SchiManager:" + e);
        }
    }

    public boolean isDexEnabledLegacy() {
        // Same Configuration check as getDexMode's fallback but independent of schiManager; before
        // init the null context throws inside the try, so the result is false.
        try {
            Configuration config = context.getResources().getConfiguration();
            Class<?> cls = config.getClass();
            int enabled_on = cls.getField("SEM_DESKTOP_MODE_ENABLED").getInt(cls);
            int desktopMode = cls.getField("semDesktopModeEnabled").getInt(config);
            return desktopMode == enabled_on;
        } catch (Exception ignored) {
        }

        return false;
    }

    public boolean isDexSchiActive() {
        if (schiManager == null) {
            return false;
        }

        // schiHelper is always set whenever schiManager is, because schiManager is assigned from
        // it in the same try block.
        return schiHelper.isInMode(2);
    }

    public void registerDexReceiver(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solbevo.horizon.client.android.DexManager.ACTION_ENTER_DEX_MODE");
        filter.addAction("com.solbevo.horizon.client.android.DexManager.ACTION_EXIT_DEX_MODE");
        // RECEIVER_NOT_EXPORTED plus the permission limit delivery to broadcasts from within the
        // app, matching sendEnterDexBroadcast and sendExitDexBroadcast.
        context.registerReceiver(receiver, filter, "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST", null,
                Context.RECEIVER_NOT_EXPORTED);
    }

    public void setPcoipKeyBypass(boolean enabled) {
        // No-op without SchiManager; failures are only logged, so callers cannot tell whether the
        // bypass took effect.
        if (schiManager == null) {
            return;
        }

        try {
            schiManager.setSystemKeyBypass(pcoipActivity, enabled);
        } catch (Exception e) {
            AppLog.error("DexManager", "Get exception to set System key bypass:" + e);
        }
    }

    // set system key bypass flag on the activity of the appName.
    public void setActivityKeyBypass(boolean enabled, String appName) {
        if (schiManager == null) {
            return;
        }


        // appName is a class name inside the client package; passing the PCoIP activity's class
        // name gives the same result as setPcoipKeyBypass.
        ComponentName compName = new ComponentName("com.solbevo.horizon.client.android", appName);


        try {
            schiManager.setSystemKeyBypass(compName, enabled);
        } catch (Exception e) {
            AppLog.error("DexManager", "Get exception to set System key bypass:" + e);
        }
    }

    /**
     * Do any unregister or remove if needed.
     *
     * @param context An instance of context to remove receiver
     * @param receiver An instance of broadcast receiver to remove
     */
    public void unregisterDexReceiver(Context context, BroadcastReceiver receiver) {
        // Android throws if the receiver was not registered on this context, so pass the same
        // context used in registerDexReceiver.
        context.unregisterReceiver(receiver);
    }
}
