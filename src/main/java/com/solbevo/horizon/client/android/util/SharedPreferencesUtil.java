/*
 * Static getters and setters for app settings, most of them stored in the preferences returned by
 * Utility.getMigratedPreferences. Methods that take a Context use it. The rest use the static
 * appContext, which setAppContext must set before any of them is called. Four dex multi-monitor
 * settings live in a separate "dex_mode_pref" file instead. applySslSettings and applySslProtocols
 * read the stored TLS choices and push them into Ssl and PcoipConfiguration. Several TLS defaults
 * and rules are repeated in those two methods and in isSignatureAlgorithmValid.
 */
package com.solbevo.horizon.client.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import com.solbevo.horizon.client.android.AppLog;
import com.solbevo.horizon.client.android.cdk.Ssl;
import com.solbevo.horizon.client.android.dex.DexManager;
import com.solbevo.horizon.client.android.settings.PcoipConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SharedPreferencesUtil {

    /**
     * A raw HashMap held for other code. This class only stores it and returns it, and never reads
     * it.
     */
    private static HashMap cache;
    /**
     * Used by every method without a Context parameter. It is null until setAppContext runs.
     */
    private static Context appContext;

    /**
     * Index 0 ("recent") is the default launch view, and index 1 ("servers") is the only stored
     * value that isServersDefaultLaunchView treats as true.
     */
    public static final String [] launchViewValues = {"recent", "servers"};

    public static void enableHiddenFeature(final Context context) {
        final SharedPreferences app_sp = Utility.getMigratedPreferences(context);
        final SharedPreferences.Editor editor = app_sp.edit();
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background, so a read right after this call sees true.
        editor.putBoolean("EnableHiddenFeature", true).apply();
    }

    public static boolean isHiddenFeatureEnabled(final Context context) {
        final SharedPreferences app_sp = Utility.getMigratedPreferences(context);
        return app_sp.getBoolean("EnableHiddenFeature", false);
    }

    public static boolean isRootedWarningEnabled(final Context context) {
        final SharedPreferences app_sp = Utility.getMigratedPreferences(context);
        return app_sp.getBoolean("AllShowRootedWarn", true);
    }

    public static void disableRootedWarning(final Context context) {
        final SharedPreferences app_sp = Utility.getMigratedPreferences(context);
        final SharedPreferences.Editor editor = app_sp.edit();
        editor.putBoolean("AllShowRootedWarn", false).apply();
    }

    /**
     * This reads through appContext, not a passed Context, so it depends on setAppContext having
     * run.
     */
    public static boolean isHighQualityMode() {
        final SharedPreferences app_sp = Utility.getMigratedPreferences(appContext);
        return app_sp.getBoolean("option_high_quality_mode", false);
    }

    public static void setFlexModeEnabled(final Context context, final boolean enable) {
        final SharedPreferences app_sp = Utility.getMigratedPreferences(context);
        final SharedPreferences.Editor editor = app_sp.edit();
        editor.putBoolean("option_flex_mode_key", enable).apply();
    }

    public static boolean isFlexModeEnabled(final Context context) {
        // On devices where the fold check fails, this returns false without reading the stored
        // value. On the others the default is true, so only a stored false turns the mode off.
        if (!Utility.isSamsungFold()) {
            return false;
        }
        final SharedPreferences app_sp = Utility.getMigratedPreferences(context);
        return app_sp.getBoolean("option_flex_mode_key", true);
    }

    /**
     * The result is true through any of three routes: legacy dex with a keyboard; an Activity in
     * multi-window mode, with a keyboard, when the ChromeOS check is false; or the stored
     * thin-client flag. A plain non-Activity Context skips the second route.
     */
    public static boolean isDexEnabled(final Context context) {
        if (DexManager.getInstance().isDexEnabledLegacy() && Utility.hasKeyboardDevice(context)) {
            return true;
        }
        if (context instanceof Activity && !Utility.isChromeOs() && Utility.supportsMultiWindow() && ((Activity) context).isInMultiWindowMode()) {
            if (Utility.hasKeyboardDevice(context)) {
                return true;
            }
        }
        final SharedPreferences app_sp = Utility.getMigratedPreferences(context);
        return app_sp.getBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_THINCLIENT_MODE", false);
    }

    public static boolean isServersDefaultLaunchView(final Context context) {
        final SharedPreferences app_sp = Utility.getMigratedPreferences(context);
        // When nothing is stored, the default "recent" does not equal "servers", so the result is
        // false. The comparison is case-sensitive, which is why setDefaultLaunchView lowercases
        // before it stores.
        return app_sp.getString("option_default_launch_view", launchViewValues[0]).equals(launchViewValues[1]);
    }

    public static void setDexAutoLaunch(final Context context, final boolean setAutoLaunch) {
        SharedPreferences app_sp = Utility.getMigratedPreferences(context);
        final SharedPreferences.Editor editor = app_sp.edit();
        editor.putBoolean("dex_auto_launch_key", setAutoLaunch).apply();
    }

    public static boolean isDexAutoLaunchEnabled(final Context context) {
        SharedPreferences app_sp = Utility.getMigratedPreferences(context);
        return app_sp.getBoolean("dex_auto_launch_key", false);
    }

    public static void setDexMultiMonitor(final Context context, final boolean enabled) {
        // This file is separate from the migrated preferences and is opened through the
        // application context with MODE_MULTI_PROCESS, so the dex multi-monitor keys never appear
        // in the migrated store.
        SharedPreferences dex_sp = context.getApplicationContext().getSharedPreferences("dex_mode_pref", Context.MODE_MULTI_PROCESS);
        final SharedPreferences.Editor editor = dex_sp.edit();
        editor.putBoolean("dex_multi_monitor_key", enabled).apply();
    }

    public static boolean isDexMultiMonitorEnabled(final Context context) {
        SharedPreferences dex_sp = context.getApplicationContext().getSharedPreferences("dex_mode_pref", Context.MODE_MULTI_PROCESS);
        return dex_sp.getBoolean("dex_multi_monitor_key", false);
    }

    public static void setDexMultiMonitorScreen(final Context context, int screenId) {
        SharedPreferences dex_sp = context.getApplicationContext().getSharedPreferences("dex_mode_pref", Context.MODE_MULTI_PROCESS);
        final SharedPreferences.Editor editor = dex_sp.edit();
        editor.putInt("dex_multi_monitor_screen_key", screenId).apply();
    }

    public static int getDexMultiMonitorScreen(final Context context) {
        SharedPreferences dex_sp = context.getApplicationContext().getSharedPreferences("dex_mode_pref", Context.MODE_MULTI_PROCESS);
        // Gives 0 when no screen id has been stored.
        return dex_sp.getInt("dex_multi_monitor_screen_key", 0);
    }

    public static void setDexAutoLaunchItem(final Context context, final String uuid) {
        final SharedPreferences app_sp = Utility.getMigratedPreferences(context);
        final SharedPreferences.Editor editor = app_sp.edit();
        editor.putString("DEX_AUTO_LAUNCH_ITEM", uuid).apply();
    }

    public static String getDexAutoLaunchItem(final Context context) {
        final SharedPreferences app_sp = Utility.getMigratedPreferences(context);
        // Gives null when no item has been stored, so callers must check for null.
        return app_sp.getString("DEX_AUTO_LAUNCH_ITEM", null);
    }

    public static HashMap getCache() {
        return cache;
    }

    public static void setCache(HashMap cache) {
        SharedPreferencesUtil.cache = cache;
    }

    public static void setAllFilesAccessGranted() {
        final SharedPreferences app_sp = Utility.getMigratedPreferences(appContext);
        final SharedPreferences.Editor editor = app_sp.edit();
        editor.putBoolean("SetAllFilesAccess", true).apply();
    }

    public static boolean isAllFilesAccessSet() {
        final SharedPreferences app_sp = Utility.getMigratedPreferences(appContext);
        return app_sp.getBoolean("SetAllFilesAccess", false);
    }

    public static int getCertificateRevocationCheck() {
        // Returns 0 early in two cases: when the multi-window check fails, and when the key was
        // never stored. In the second case the FIPS rule below does not apply. For example: key
        // absent → 0; FIPS on and stored 0 → 1; FIPS on and stored 2 → 2.
        if (!Utility.supportsMultiWindow()) {
            return 0;
        }
        final SharedPreferences app_sp = Utility.getMigratedPreferences(appContext);
        if (!app_sp.contains("com.solbevo.horizon.client.android.settings.PREF_KEY_CERTIFICATE_REVOCATION_CHECK")) {
            return 0;
        }
        int certificateRevocationCheckSetting = app_sp.getInt("com.solbevo.horizon.client.android.settings.PREF_KEY_CERTIFICATE_REVOCATION_CHECK", 0);
        // FIPS mode does not allow the check to be off
        if (isFipsModeEnabled() && certificateRevocationCheckSetting == 0) {
            return 1;
        } else {
            return certificateRevocationCheckSetting;
        }
    }

    public static void setCertificateRevocationCheck(int value) {
        final SharedPreferences app_sp = Utility.getMigratedPreferences(appContext);
        app_sp.edit().putInt("com.solbevo.horizon.client.android.settings.PREF_KEY_CERTIFICATE_REVOCATION_CHECK", value).apply();
    }

    public static boolean isFipsModeEnabled() {
        // When the multi-window check fails, this gives false whatever is stored, and that also
        // turns off the override in getCertificateRevocationCheck.
        if (!Utility.supportsMultiWindow()) {
            return false;
        }
        final SharedPreferences app_sp = Utility.getMigratedPreferences(appContext);
        return app_sp.getBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_FIPS_MODE", false);
    }

    public static void setFipsModeEnabled(boolean enabled) {
        final SharedPreferences app_sp = Utility.getMigratedPreferences(appContext);
        app_sp.edit().putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_FIPS_MODE", enabled).apply();
    }

    /**
     * Each signature name is accepted if any of these holds: the stored TLSv1.1 flag is on, or no
     * algorithm list is stored. Otherwise the name is rewritten and compared. Example:
     * "SHA256withRSA" splits into ["SHA256","RSA"] and becomes "RSA+SHA256", which must equal one
     * trimmed ':'-separated entry. "SHA256WithRSA" (capital W) does not split, so it is rejected.
     */
    public static boolean isSignatureAlgorithmValid(String signatureName) {
        if (TextUtils.isEmpty(signatureName)) {
            return false;
        }
        final SharedPreferences app_sp = Utility.getMigratedPreferences(appContext);
        if (app_sp.getBoolean("Ssl.EnableTLSv11", false)) {
            return true;
        }
        String signatureAlgorithmsSetting = getSignatureAlgorithms();
        if (TextUtils.isEmpty(signatureAlgorithmsSetting)) {
            return true;
        }
        // split takes a regex and drops trailing empty strings, so a name ending in "with", such
        // as "SHA256with", gives one part and is rejected.
        String[] splitName = signatureName.split("with");
        if (splitName.length != 2) {
            AppLog.debug("SharedPreferencesUtil", "The certificate signature algorithm name: "
                    + signatureName + " cannot besplit with 'with'.");
            return false;
        }
        // Turn "<hash>with<key>" into the "<key>+<hash>" form used by the settings
        String cipherSuiteName = splitName[1] + "+" + splitName[0];
        String[] signatureAlgorithms = signatureAlgorithmsSetting.split(":");
        for (String algorithmName : signatureAlgorithms) {
            AppLog.debug("SharedPreferencesUtil", "Compare the certificate signature algorithm name: "
                    + signatureName + " with " + algorithmName);
            if (algorithmName.trim().equals(cipherSuiteName)) {
                AppLog.debug("SharedPreferencesUtil", "The certificate signature algorithm name: "
                        + signatureName + " is valid.");
                return true;
            }
        }
        AppLog.debug("SharedPreferencesUtil", "The certificate signature algorithm name: "
                + signatureName + " is not valid.");
        return false;
    }

    public static String getSignatureAlgorithms() {
        final SharedPreferences app_sp = Utility.getMigratedPreferences(appContext);
        return app_sp.getString("com.solbevo.horizon.client.android.settings.PREF_KEY_SIGNATURE_ALGORITHMS", "");
    }

    public static void setSignatureAlgorithms(String signatureAlgorithms) {
        final SharedPreferences app_sp = Utility.getMigratedPreferences(appContext);
        app_sp.edit()
                .putString("com.solbevo.horizon.client.android.settings.PREF_KEY_SIGNATURE_ALGORITHMS", signatureAlgorithms.trim())
                .apply();
    }

    public static String getSupportedGroups() {
        final SharedPreferences app_sp = Utility.getMigratedPreferences(appContext);
        return app_sp.getString("com.solbevo.horizon.client.android.settings.PREF_KEY_SUPPORTED_GROUPS", "");
    }

    public static void setSupportedGroups(String supportedGroups) {
        final SharedPreferences app_sp = Utility.getMigratedPreferences(appContext);
        app_sp.edit()
                .putString("com.solbevo.horizon.client.android.settings.PREF_KEY_SUPPORTED_GROUPS", supportedGroups.trim())
                .apply();
    }

    public static boolean shouldPromptResumption(final Context context) {
        SharedPreferences sp_defs = Utility.getMigratedPreferences(context);
        return sp_defs.getBoolean("ShouldPromptResumption", true);
    }

    public static void setShouldPromptResumption(final Context context, final boolean shouldPromptResumption) {
        SharedPreferences sp_defs = Utility.getMigratedPreferences(context);
        final SharedPreferences.Editor editor = sp_defs.edit();
        editor.putBoolean("ShouldPromptResumption", shouldPromptResumption).apply();
    }

    public static boolean isSeamlessWindowEnabled(final Context context) {
        // When the library check fails, this is false without reading anything. Otherwise the
        // default is true.
        if (!Utility.isChromeOsLibraryAvailable(context)) {
            return false;
        }
        SharedPreferences sp_defs = Utility.getMigratedPreferences(context);
        return sp_defs.getBoolean("option_seamless_window", true);
    }

    public static boolean isLastFullTouchpadShowing(final Context context) {
        SharedPreferences sp_defs = Utility.getMigratedPreferences(context);
        return sp_defs.getBoolean("LastFullTouchpadShowing", false);
    }

    public static void setLastFullTouchpadShowing(final Context context, final boolean showingFullTouchpad) {
        final SharedPreferences sp_defs = Utility.getMigratedPreferences(context);
        final SharedPreferences.Editor editor = sp_defs.edit();
        editor.putBoolean("LastFullTouchpadShowing", showingFullTouchpad).apply();
    }

    public static boolean isMultiLaunchTableEnabled(final String tag) {
        SharedPreferences sp_defs = Utility.getMigratedPreferences(appContext);
        // The key is the prefix followed by the tag, so the tag here must match the key passed to
        // setMultiLaunchTableStatus.
        return sp_defs.getBoolean("MultiLaunchTableStatus" + tag, false);
    }

    public static void setMultiLaunchTableStatus(final String key, final boolean status) {
        final SharedPreferences sp_defs = Utility.getMigratedPreferences(appContext);
        final SharedPreferences.Editor editor = sp_defs.edit();
        editor.putBoolean("MultiLaunchTableStatus" + key, status);
        editor.apply();
    }

    public static boolean isBackUpDataFromOldApp() {
        final SharedPreferences sp_defs = Utility.getMigratedPreferences(appContext);
        return sp_defs.getBoolean("BackUpDataFromOldApp", false);
    }

    public static void setBackUpDataFromOldApp(boolean isOldApp) {
        final SharedPreferences sp_defs = Utility.getMigratedPreferences(appContext);
        final SharedPreferences.Editor editor = sp_defs.edit();
        editor.putBoolean("BackUpDataFromOldApp", isOldApp).apply();
    }

    public static void setDefaultLaunchView(final Context context,
                                            final String viewMode) {
        // Locale.US keeps the lowercasing stable in any device locale, so "Servers" becomes
        // "servers". Values outside launchViewValues return without writing and leave the stored
        // view as it was. A null viewMode throws.
        String targetMode = viewMode.toLowerCase(
                Locale.US);
        List<String> viewModes = Arrays.asList(launchViewValues);
        if (!viewModes.contains(targetMode)) {
            return;
        }

        final SharedPreferences sp_defs = Utility.getMigratedPreferences(context);
        final SharedPreferences.Editor editor = sp_defs.edit();
        editor.putString("option_default_launch_view", targetMode)
                .apply();
    }

    public static boolean isNotificationAccessRequested() {
        final SharedPreferences sp = Utility.getMigratedPreferences(appContext);
        return sp.getBoolean("NotificationAccessRequested", false);
    }

    public static void setNotificationAccessRequested(final boolean status) {
        final SharedPreferences sp = Utility.getMigratedPreferences(appContext);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("NotificationAccessRequested", status).apply();
    }

    public static boolean isGeolocationEnabled() {
        SharedPreferences app_sp = Utility.getMigratedPreferences(appContext);
        return app_sp.getBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_GEOLOCATION", false);
    }

    /** Whether the remote desktop follows the screen's density (on unless turned off). */
    public static boolean isDpiScalingEnabled() {
        return Utility.getMigratedPreferences(appContext).getBoolean(
                "com.solbevo.horizon.client.android.PREF_KEY_DPI_SCALING", true);
    }

    public static boolean isNetworkStateDisplayEnabled(final Context context) {
        SharedPreferences app_sp = Utility.getMigratedPreferences(context);
        return app_sp.getBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_NETWORK_STATE_DISPLAY", true);
    }

    public static void setDerivedCredentialsEnabled(boolean enabled) {
        final SharedPreferences app_sp = Utility.getMigratedPreferences(appContext);
        app_sp.edit().putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_DERIVED_CREDENTIALS", enabled).apply();
    }

    public static boolean isDerivedCredentialsEnabled() {
        final SharedPreferences app_sp = Utility.getMigratedPreferences(appContext);
        return app_sp.getBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_DERIVED_CREDENTIALS", false);
    }

    public static Pair<Boolean, Float> getPieMenuPosition(final Context context, Pair<Boolean, Float> defaultPos) {
        SharedPreferences app_sp = Utility.getMigratedPreferences(context);
        // Each half falls back on its own to the matching part of defaultPos, so the result can
        // mix a stored side with a default ratio.
        boolean isRight = app_sp.getBoolean("pieMenuPosition_isRight", defaultPos.first);
        float floatRatio = app_sp.getFloat("pieMenuPosition_yRatio", defaultPos.second);
        return new Pair<>(isRight, floatRatio);
    }

    public static void setPieMenuPosition(final Context context, Pair<Boolean, Float> position) {
        SharedPreferences app_sp = Utility.getMigratedPreferences(context);
        // Each half is written by its own editor and apply(), so the two values are committed
        // separately.
        app_sp.edit().putBoolean("pieMenuPosition_isRight", position.first).apply();
        app_sp.edit().putFloat("pieMenuPosition_yRatio", position.second).apply();
    }

    public static int getProtocolCertCheckingMode() {
        final SharedPreferences app_sp = Utility.getMigratedPreferences(appContext);
        // The default comes from Ssl, not from this class.
        return app_sp.getInt("Ssl.ProtocolCertCheckingMode", Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_THUMBPRINT);
    }

    public static float getSidebarPosition(final Context context, float defaultPos) {
        SharedPreferences app_sp = Utility.getMigratedPreferences(context);
        return app_sp.getFloat("sidebarPosition_yRatio", defaultPos);
    }

    public static void setSidebarPosition(final Context context, float pos) {
        SharedPreferences app_sp = Utility.getMigratedPreferences(context);
        app_sp.edit().putFloat("sidebarPosition_yRatio", pos).apply();
    }

    /**
     * A stored cipher option or suite list is used in either branch; FIPS mode only changes the
     * defaults used when nothing is stored. FIPS also forces TLSv1.1 off whatever is stored.
     */
    public static void applySslSettings() {
        final SharedPreferences preferences = Utility.getMigratedPreferences(appContext);
        boolean enableTLSv11;
        if (isFipsModeEnabled()) {
            Ssl.setCipherControlString(preferences.getString("Ssl.CipherOption", "!aNULL:ECDHE+AES"));
            Ssl.setCipherControlSuites(preferences.getString("Ssl.CipherSuitesOption", "TLS_AES_256_GCM_SHA384" + ":" + "TLS_AES_128_GCM_SHA256"));
            Ssl.setEnableTLSv11(false);
            enableTLSv11 = false;
        } else {
            Ssl.setCipherControlString(preferences.getString("Ssl.CipherOption", "!aNULL:kECDH+AESGCM:ECDH+AESGCM:RSA+AESGCM:kECDH+AES:ECDH+AES:RSA+AES"));
            Ssl.setCipherControlSuites(preferences.getString("Ssl.CipherSuitesOption", "TLS_AES_256_GCM_SHA384" + ":" + "TLS_CHACHA20_POLY1305_SHA256" + ":" + "TLS_AES_128_GCM_SHA256"));
            enableTLSv11 = preferences.getBoolean("Ssl.EnableTLSv11", false);
            Ssl.setEnableTLSv11(enableTLSv11);
        }
        boolean enableTLSv12 = preferences.getBoolean("Ssl.EnableTLSv12", true);
        Ssl.setEnableTLSv12(enableTLSv12);
        // TLSv1.3 is forced off only when 1.1 is on and 1.2 is off. For example, 1.1=true and
        // 1.2=false gives 1.3=false; every other pair uses the stored 1.3 flag, which defaults to
        // true.
        Ssl.setEnableTLSv13(enableTLSv11 && !enableTLSv12 ? false : preferences.getBoolean("Ssl.EnableTLSv13", true));
        String signatureAlgorithms = getSignatureAlgorithms();
        // An empty signature list is not pushed, so Ssl keeps whatever list it already had. The
        // supported-groups check below works the same way.
        if (!TextUtils.isEmpty(signatureAlgorithms)) {
            Ssl.setSignatureAlgorithms(signatureAlgorithms);
        }
        String supportedGroups = getSupportedGroups();
        if (!TextUtils.isEmpty(supportedGroups)) {
            Ssl.setSupportedGroups(supportedGroups);
        }
    }

    /**
     * Unlike applySslSettings, this method never checks FIPS mode, so the stored TLSv1.1 flag and
     * the non-FIPS cipher defaults always apply here.
     */
    public static void applySslProtocols() {
        final SharedPreferences preferences = Utility.getMigratedPreferences(appContext);
        boolean enableTLSv11 = preferences.getBoolean("Ssl.EnableTLSv11", false);
        boolean enableTLSv12 = preferences.getBoolean("Ssl.EnableTLSv12", true);
        boolean enableTLSv13 = enableTLSv11 && !enableTLSv12 ? false : preferences.getBoolean("Ssl.EnableTLSv13", true);
        final String cipherList = preferences.getString("Ssl.CipherOption", "!aNULL:kECDH+AESGCM:ECDH+AESGCM:RSA+AESGCM:kECDH+AES:ECDH+AES:RSA+AES");
        PcoipConfiguration.setSslCipherList(appContext, cipherList);
        final String cipherSuites = preferences.getString("Ssl.CipherSuitesOption", "TLS_AES_256_GCM_SHA384" + ":" + "TLS_CHACHA20_POLY1305_SHA256" + ":" + "TLS_AES_128_GCM_SHA256");
        PcoipConfiguration.setSslCipherSuites(appContext, cipherSuites);
        ArrayList protocolList = new ArrayList<>();
        if (enableTLSv11) {
            protocolList.add("TLS1.1");
        }
        if (enableTLSv12) {
            protocolList.add("TLS1.2");
        }
        if (enableTLSv13) {
            protocolList.add("TLS1.3");
        }
        // Joins the enabled versions with ':'. With the defaults (1.1 off, 1.2 on, 1.3 on) the
        // result is "TLS1.2:TLS1.3". If all are off, an empty string is passed to
        // PcoipConfiguration.
        StringBuilder sb = new StringBuilder();
        if (!protocolList.isEmpty()) {
            sb.append((String) protocolList.get(0));
            for (int index = 1; index < protocolList.size(); index++) {
                sb.append(":");
                sb.append((String) protocolList.get(index));
            }
        }
        final String sslProtocol = sb.toString();
        PcoipConfiguration.setSslProtocol(appContext, sslProtocol);

    }

    /** ARC mode: the app runs on ChromeOS with the platform library. */
    public static boolean isArcMode(final Context context) {
        return Utility.isChromeOsLibraryAvailable(context);
    }

    /** App sessions run in the session services, with local windows and tray icons: in tray mode. */
    public static boolean isServiceLaunchEnabled(final Context context) {
        return Utility.isTrayModeEnabled(context);
    }

    public static boolean isEulaPending(final Context context) {
        // The accepted flag defaults to false, so the EULA counts as pending until setEulaAccepted
        // stores true.
        return !Utility.getMigratedPreferences(context).getBoolean("com.solbevo.horizon.client.android.PREF_KEY_EULA_ACCEPTED", false);
    }

    public static void setEulaAccepted(final Context context) {
        Utility.getMigratedPreferences(context).edit().putBoolean("com.solbevo.horizon.client.android.PREF_KEY_EULA_ACCEPTED", true).apply();
    }

    public static boolean isPcoipDisabled() {
        return Utility.getMigratedPreferences(appContext).getBoolean("com.solbevo.horizon.client.android.PREF_KEY_DISABLE_PCOIP", false);
    }

    public static boolean isInputCapsDisabled(final Context context) {
        return Utility.getMigratedPreferences(context).getBoolean("com.solbevo.horizon.client.android.PREF_KEY_DISABLE_INPUT_CAPS", false);
    }

    /** Locked (kiosk) mode: the session's toolbar and menus stay hidden. */
    public static boolean isLockedMode(final Context context) {
        return Utility.getMigratedPreferences(context).getBoolean("com.solbevo.horizon.client.android.PREF_KEY_LOCKED_MODE", false);
    }

    /** A resolution set for this device by its administrator overrides the user's choice until the user picks one. */
    public static boolean isResolutionOverridden() {
        return Utility.getMigratedPreferences(appContext).getBoolean("com.solbevo.horizon.client.android.PREF_KEY_RESOLUTION_OVERRIDDEN", false);
    }

    public static boolean isSecurityModeLocked() {
        return Utility.getMigratedPreferences(appContext).getBoolean("com.solbevo.horizon.client.android.PREF_KEY_SECURITY_MODE_LOCKED", false);
    }


    /**
     * Every method that has no Context parameter reads through this field, so it must be called
     * before any of them.
     */
    public static void setAppContext(Context context) {
        appContext = context;
    }
}
