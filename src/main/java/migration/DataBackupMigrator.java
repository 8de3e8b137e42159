/*
 * Copies settings and the saved server list from an older installed app into this one, reading
 * both through a content provider that must belong to the old app's package. migrate runs the
 * settings step first and the broker step second. Each step queries the same provider URI, with a
 * selection string naming the data set, and collects the rows before saving them. Settings are
 * renamed through a key map and written as typed preference values; broker rows become BrokerInfo
 * objects inserted through DatabaseAdapter. isOldAppInstalled checks the old package's version
 * code, and requestPermissionActivity starts a permission activity, telling the callback when none
 * can be found.
 */
package migration;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.solbevo.horizon.client.android.BrokerInfo;
import com.solbevo.horizon.client.android.DatabaseAdapter;
import com.solbevo.horizon.client.android.AppLog;
import com.solbevo.horizon.client.android.util.SharedPreferencesUtil;
import com.solbevo.horizon.client.android.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataBackupMigrator {
    /**
     * Public and static so every log line from this class, and any caller that wants it, shares
     * one tag.
     */
    public static String logTag = "DataBackUpFromOldApp";
    /**
     * Computed once per instance. The ownership check in isProviderFromOldApp and the version
     * lookup in isOldAppInstalled both compare against this one value.
     */
    private final String oldAppPackage = buildOldAppPackage();
    /**
     * Only used by requestPermissionActivity, to report that no activity handled the permission
     * intent.
     */
    private final MigrationCallback callback;

    public DataBackupMigrator(MigrationCallback callback) {
        this.callback = callback;
    }

    /**
     * Builds the package name at runtime: the prefix "com.", then each char of the array moved
     * down by one code point, then a fixed suffix. The array must stay in step with that minus-one
     * shift, or the provider and version checks will look for a different package.
     */
    private String buildOldAppPackage() {
        StringBuilder sb = new StringBuilder();
        sb.append("com.");
        char[] encoded = new char[]{'w','n','x','b','s','f'};
        for (char c : encoded) sb.append((char)(c - 1));
        sb.append(".view.client.android");
        return sb.toString();
    }

    /**
     * Maps the last dot-separated segment of an old key to the key this app stores it under. The
     * map is rebuilt on every saveAppSettings call. A new key need not share the old name:
     * PREF_KEY_TOUCH_REDIRECTION maps to a key ending in PREF_TOUCH_REDIRECTION, and that new name
     * is the case label saveAppSettings matches.
     */
    private Map<String, String> buildPreferenceKeyMap() {
        Map<String, String> map = new HashMap<>();

        map.put("PREF_KEY_FAVORITE_RESOLUTION", "com.solbevo.horizon.client.android.settings.PREF_KEY_FAVORITE_RESOLUTION");
        map.put("PREF_KEY_FULL_SCREEN_TOUCHPAD", "com.solbevo.horizon.client.android.settings.PREF_KEY_FULL_SCREEN_TOUCHPAD");
        map.put("PREF_KEY_TOOL_TIPS", "com.solbevo.horizon.client.android.settings.PREF_KEY_TOOL_TIPS");
        map.put("PREF_KEY_TOUCH_REDIRECTION", "com.solbevo.horizon.client.android.settings.PREF_TOUCH_REDIRECTION");
        map.put("PREF_KEY_TOUCHPAD_SENSITIVITY", "com.solbevo.horizon.client.android.settings.PREF_KEY_TOUCHPAD_SENSITIVITY");
        map.put("PREF_KEY_THINCLIENT_MODE", "com.solbevo.horizon.client.android.settings.PREF_KEY_THINCLIENT_MODE");
        map.put("PREF_KEY_ENABLE_LOG", "com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_LOG");
        map.put("PREF_KEY_ENABLE_GEOLOCATION", "com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_GEOLOCATION");
        map.put("PREF_KEY_KEYBOARD_POPUP", "com.solbevo.horizon.client.android.settings.PREF_KEY_KEYBOARD_POPUP");
        map.put("PREF_KEY_KEYBOARD_DISMISS", "com.solbevo.horizon.client.android.settings.PREF_KEY_KEYBOARD_DISMISS");
        map.put("PREF_KEY_USE_JAPANESE_106_109_LAYOUT", "com.solbevo.horizon.client.android.settings.PREF_KEY_USE_JAPANESE_106_109_LAYOUT");
        map.put("PREF_KEY_ENABLE_H264", "com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_H264");
        map.put("PREF_KEY_ENABLE_NETWORK_STATE_DISPLAY", "com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_NETWORK_STATE_DISPLAY");
        map.put("PREF_KEY_ANONYMOUS_LOGIN", "com.solbevo.horizon.client.android.settings.PREF_KEY_ANONYMOUS_LOGIN");
        map.put("PREF_KEY_CERTIFICATE_REVOCATION_CHECK", "com.solbevo.horizon.client.android.settings.PREF_KEY_CERTIFICATE_REVOCATION_CHECK");
        map.put("PREF_KEY_ENABLE_FIPS_MODE", "com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_FIPS_MODE");
        map.put("PREF_KEY_SIGNATURE_ALGORITHMS", "com.solbevo.horizon.client.android.settings.PREF_KEY_SIGNATURE_ALGORITHMS");
        map.put("PREF_KEY_SUPPORTED_GROUPS", "com.solbevo.horizon.client.android.settings.PREF_KEY_SUPPORTED_GROUPS");
        // The Ssl entries map a bare name to a key with the "Ssl." prefix. For example, an old key
        // "a.b.SecurityMode" splits to its last segment "SecurityMode" and becomes
        // "Ssl.SecurityMode".
        map.put("SecurityMode", "Ssl.SecurityMode");
        map.put("ProtocolCertCheckingMode", "Ssl.ProtocolCertCheckingMode");
        map.put("EnableTLSv11", "Ssl.EnableTLSv11");
        map.put("EnableTLSv12", "Ssl.EnableTLSv12");
        map.put("CipherOption", "Ssl.CipherOption");
        map.put("EnableTLSv13", "Ssl.EnableTLSv13");
        map.put("CipherSuitesOption", "Ssl.CipherSuitesOption");
        map.put("UseDefaultCipherOption", "Ssl.UseDefaultCipherOption");


        return map;
    }

    /**
     * Resolves the URI's authority to a provider and compares the owning package with
     * oldAppPackage. The result is false when no provider resolves, so a missing old app and a
     * foreign provider are treated the same way.
     */
    private boolean isProviderFromOldApp(Context context, Uri uri) {
        ProviderInfo info = context.getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
        return info != null && oldAppPackage.equals(info.packageName);
    }

    /**
     * Returns false on an ownership mismatch or on any exception. When the query gives a cursor,
     * it returns the result of saveAppSettings. When the query gives null, it returns true, having
     * migrated nothing.
     */
    private boolean migrateAppSettings(Activity activity) {
        Map<String,String> appSettings = new HashMap<String, String>();
        try {
            // The broker step uses the same URI. The selection argument carries the data set name,
            // AppSettingsData here, for the provider to interpret.
            Uri settingsUri = Uri.parse("content://com.horizon.view.client.android.provider" +
                    ".DataBackupContentProvider");

            // The check runs before the query, so no rows are read from a provider that another
            // package registered under this authority.
            if (!isProviderFromOldApp(activity, settingsUri)) {
                AppLog.error(logTag, "Backup content provider does not belong to the old app");
                return false;
            }

            Cursor cur = activity.getContentResolver().query(
                    settingsUri,
                    null,
                    "AppSettingsData",
                    null,
                    null);

            if (cur != null) {
                // getColumnIndex returns -1 when the provider has no column of that name.
                int keyIdx = cur.getColumnIndex("Key");
                int valIdx = cur.getColumnIndex("Value");

                try {
                while (cur.moveToNext()) {
                    String key = cur.getString(keyIdx);
                    String value = cur.getString(valIdx);
                    // If the provider returns the same key twice, the later row overwrites the
                    // earlier one in the map.
                    appSettings.put(key, value);
                    AppLog.error(logTag, "Key: + " + key + " Value: " + value);
                }

                } finally {
                    // The cursor is closed in finally, before saving, so it is released even when
                    // reading a row throws.
                    cur.close();
                }

                // Uses the application context, so the preferences are not tied to the activity's
                // lifetime.
                return saveAppSettings(appSettings, activity.getApplicationContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error(logTag, "Failed to retrieve app settings data from cursor");
            return false;
        }

        // Reached only when the query returned a null cursor.
        return true;
    }

    /**
     * Follows the same steps as migrateAppSettings with the BrokerListData selection. It returns
     * false on an ownership mismatch or an exception, the result of saveBrokerList when a cursor
     * came back, and true for a null cursor.
     */
    private boolean migrateBrokerList(Activity activity) {
        List<BrokerInfo> brokers = new ArrayList<BrokerInfo>();
        try {
            Uri settingsUri = Uri.parse("content://com.horizon.view.client.android.provider" +
                    ".DataBackupContentProvider");

            if (!isProviderFromOldApp(activity, settingsUri)) {
                AppLog.error(logTag, "Backup content provider does not belong to the old app");
                return false;
            }

            Cursor cur = activity.getContentResolver().query(
                    settingsUri,
                    null,
                    "BrokerListData",
                    null,
                    null);

            if (cur != null) {
                int serverUrlIdx = cur.getColumnIndex("DbBrokerUrl");
                int serverNicknameIdx = cur.getColumnIndex("DbBrokerNickname");
                int serverTrustedIdx = cur.getColumnIndex("DbBrokerTrusted");

                AppLog.error(logTag, "URL index: " + serverUrlIdx + " Nickname index: " + serverNicknameIdx + " Trusted: " + serverTrustedIdx);
                try {
                while (cur.moveToNext()) {
                    String dbServerUrl = cur.getString(serverUrlIdx);
                    String dbServerNickName = cur.getString(serverNicknameIdx);
                    String dbServerTrusted = cur.getString(serverTrustedIdx);
                    // Only the exact string "true" marks a broker trusted. A null column value
                    // counts as not trusted.
                    boolean isTrusted = "true".equals(dbServerTrusted);

                    // Trust is stored here as one of two string tokens. saveBrokerList turns it
                    // back into a boolean by comparing with the trusted token, so the two literals
                    // must stay identical.
                    BrokerInfo broker = new BrokerInfo();
                    broker.serverUrl = dbServerUrl;
                    broker.nickname = dbServerNickName;
                    broker.trusted = isTrusted ? "com_solbevo_horizon_client_android_trusted" :
                            "com_solbevo_horizon_client_android_not_trusted";
                    brokers.add(broker);
                    AppLog.error(
                            logTag, "dbServerUrl: + " + dbServerUrl +
                                    " dbServerNickName: " + dbServerNickName +
                                    " dbServerTrusted: " + dbServerTrusted);
                }

                } finally {
                    cur.close();
                }
                // Called after the cursor is closed. All rows are collected first, so nothing is
                // inserted if reading fails partway through.
                return saveBrokerList(brokers, activity.getApplicationContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error(logTag, "Failed to retrieve broker list data from cursor ");
            return false;
        }

        return true;
    }

    /**
     * For each entry, resolves the new key and then lets the switch pick the stored type. Booleans
     * are true only for the exact string "true", ints go through Integer.parseInt, and strings are
     * copied. A value of "abc" for an int key, or a null value, throws. The catch then returns
     * false and skips the remaining entries, while writes already applied stay in place. Each case
     * commits its own edit with apply, which writes asynchronously.
     */
    private boolean saveAppSettings(Map<String, String> data, Context context) {
        try {
            SharedPreferences pref = Utility.getMigratedPreferences(context);
            Map<String, String> preferenceKeys = buildPreferenceKeyMap();

            for (Map.Entry<String, String> entry : data.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                // split takes a regex, so the dot is escaped to split on a literal dot. A key with
                // no dot gives a one-element array and keeps its name.
                String[] arr = key.split("\\.");

                // Dotted keys are mapped by their last segment; plain keys are used as they are
                if (arr != null && arr.length > 1) {
                    // For example, "x.y.PREF_KEY_TOOL_TIPS" becomes the full settings key for tool
                    // tips. A last segment that is not in the map gives null.
                    key = preferenceKeys.get(arr[arr.length - 1]);
                }

                // Keys that could not be mapped are skipped instead of failing the whole save.
                if (key == null) continue;

                // Resolved keys with no matching case are ignored. The plain labels, such as
                // ENABLE_SECONDARY_DISPLAY, option_default_launch_view and send_log_email, match
                // only when the old key had no dot, because dotted keys are always replaced by a
                // map lookup.
                switch (key) {
                    // Display Related Settings.
                    case "ENABLE_SECONDARY_DISPLAY":
                        pref.edit().putBoolean("ENABLE_SECONDARY_DISPLAY",
                                value.equals("true")).apply();
                        break;
                    case "SECONDARY_DISPLAY_MODE":
                        pref.edit().putInt("SECONDARY_DISPLAY_MODE",
                                Integer.parseInt(value)).apply();
                        break;
                    case "ENABLE_SCREEN_WAKE":
                        pref.edit().putBoolean("ENABLE_SCREEN_WAKE",
                                value.equals("true")).apply();
                        break;
                    case "SECONDARY_DISPLAY_ZOOM_LEVEL":
                        pref.edit().putInt("SECONDARY_DISPLAY_ZOOM_LEVEL",
                                Integer.parseInt(value)).apply();
                        break;

                    // App Related Settings.
                    case "com.solbevo.horizon.client.android.settings.PREF_KEY_FAVORITE_RESOLUTION":
                        pref.edit().putInt("com.solbevo.horizon.client.android.settings.PREF_KEY_FAVORITE_RESOLUTION",
                                Integer.parseInt(value)).apply();
                        break;
                    case "option_default_launch_view":
                        pref.edit().putString("option_default_launch_view",
                                value).apply();
                        break;
                    case "option_high_quality_mode":
                        pref.edit().putBoolean("option_high_quality_mode",
                                value.equals("true")).apply();
                        break;
                    case "com.solbevo.horizon.client.android.settings.PREF_KEY_FULL_SCREEN_TOUCHPAD":
                        pref.edit().putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_FULL_SCREEN_TOUCHPAD",
                                value.equals("true")).apply();
                        break;
                    case "com.solbevo.horizon.client.android.settings.PREF_KEY_TOOL_TIPS":
                        pref.edit().putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_TOOL_TIPS",
                                value.equals("true")).apply();
                        break;
                    case "com.solbevo.horizon.client.android.settings.PREF_TOUCH_REDIRECTION":
                        pref.edit().putBoolean("com.solbevo.horizon.client.android.settings.PREF_TOUCH_REDIRECTION",
                                value.equals("true")).apply();
                        break;
                    case "com.solbevo.horizon.client.android.settings.PREF_KEY_TOUCHPAD_SENSITIVITY":
                        pref.edit().putInt("com.solbevo.horizon.client.android.settings.PREF_KEY_TOUCHPAD_SENSITIVITY",
                                Integer.parseInt(value)).apply();
                        break;
                    case "com.solbevo.horizon.client.android.settings.PREF_KEY_THINCLIENT_MODE":
                        pref.edit().putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_THINCLIENT_MODE",
                                value.equals("true")).apply();
                        break;
                    case "option_allow_data_sharing":
                        pref.edit().putBoolean("option_allow_data_sharing",
                                value.equals("true")).apply();
                        break;
                    case "com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_LOG":
                        pref.edit().putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_LOG",
                                value.equals("true")).apply();
                        break;
                    case "send_log_email":
                        pref.edit().putString("send_log_email",
                                value).apply();
                        break;
                    case "com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_GEOLOCATION":
                        pref.edit().putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_GEOLOCATION",
                                value.equals("true")).apply();
                        break;
                    case "com.solbevo.horizon.client.android.settings.PREF_KEY_KEYBOARD_POPUP":
                        pref.edit().putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_KEYBOARD_POPUP",
                                value.equals("true")).apply();
                        break;
                    case "com.solbevo.horizon.client.android.settings.PREF_KEY_KEYBOARD_DISMISS":
                        pref.edit().putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_KEYBOARD_DISMISS",
                                value.equals("true")).apply();
                        break;
                    case "com.solbevo.horizon.client.android.settings.PREF_KEY_USE_JAPANESE_106_109_LAYOUT":
                        pref.edit().putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_USE_JAPANESE_106_109_LAYOUT",
                                value.equals("true")).apply();
                        break;
                    case "com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_H264":
                        pref.edit().putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_H264",
                                value.equals("true")).apply();
                        break;
                    case "com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_NETWORK_STATE_DISPLAY":
                        pref.edit().putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_NETWORK_STATE_DISPLAY",
                                value.equals("true")).apply();
                        break;
                    case "com.solbevo.horizon.client.android.settings.PREF_KEY_ANONYMOUS_LOGIN":
                        pref.edit().putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_ANONYMOUS_LOGIN",
                                value.equals("true")).apply();
                        break;

                    // Security Enhancements
                    case "Ssl.SecurityMode":
                        pref.edit().putInt("Ssl.SecurityMode",
                                Integer.parseInt(value)).apply();
                        break;
                    case "Ssl.ProtocolCertCheckingMode":
                        pref.edit().putInt("Ssl.ProtocolCertCheckingMode",
                                Integer.parseInt(value)).apply();
                        break;
                    case "Ssl.EnableTLSv11":
                        pref.edit().putBoolean("Ssl.EnableTLSv11",
                                value.equals("true")).apply();
                        break;
                    case "Ssl.EnableTLSv12":
                        pref.edit().putBoolean("Ssl.EnableTLSv12",
                                value.equals("true")).apply();
                        break;
                    case "Ssl.CipherOption":
                        pref.edit().putString("Ssl.CipherOption",
                                value).apply();
                        break;
                    case "Ssl.EnableTLSv13":
                        pref.edit().putBoolean("Ssl.EnableTLSv13",
                                value.equals("true")).apply();
                        break;
                    case "Ssl.CipherSuitesOption":
                        pref.edit().putString("Ssl.CipherSuitesOption",
                                value).apply();
                        break;
                    case "com.solbevo.horizon.client.android.settings.PREF_KEY_CERTIFICATE_REVOCATION_CHECK":
                        pref.edit().putInt("com.solbevo.horizon.client.android.settings.PREF_KEY_CERTIFICATE_REVOCATION_CHECK",
                                Integer.parseInt(value)).apply();
                        break;
                    case "com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_FIPS_MODE":
                        pref.edit().putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_FIPS_MODE",
                                value.equals("true")).apply();
                        break;
                    case "Ssl.UseDefaultCipherOption":
                        pref.edit().putBoolean("Ssl.UseDefaultCipherOption",
                                value.equals("true")).apply();
                        break;
                    case "com.solbevo.horizon.client.android.settings.PREF_KEY_SIGNATURE_ALGORITHMS":
                        pref.edit().putString("com.solbevo.horizon.client.android.settings.PREF_KEY_SIGNATURE_ALGORITHMS",
                                value).apply();
                        break;
                    case "com.solbevo.horizon.client.android.settings.PREF_KEY_SUPPORTED_GROUPS":
                        pref.edit().putString("com.solbevo.horizon.client.android.settings.PREF_KEY_SUPPORTED_GROUPS",
                                value).apply();
                        break;
                }
            }
            return true;
        } catch (Exception e) {
            AppLog.error(logTag, "Failed to save the app settings data, message " + e.getMessage());
            return false;
        }
    }

    /**
     * Inserts brokers in list order and recovers the boolean trust flag from the string token. An
     * exception stops the loop and returns false, and brokers inserted before it remain in the
     * database.
     */
    private boolean saveBrokerList(List<BrokerInfo> brokerList, Context context) {
        try {
            for (BrokerInfo broker : brokerList) {
                DatabaseAdapter.insertBroker(context, broker.serverUrl,
                        broker.nickname, broker.trusted.equals("com_solbevo_horizon_client_android_trusted"));
            }
            return true;
        } catch (Exception e) {
            AppLog.error(logTag, "Failed to save the broker info");
            return false;
        }
    }

    /**
     * Returns true only when the old package is installed and its versionCode is at least
     * 1241220002. A package that is not found raises an exception, which is caught and gives
     * false.
     */
    public boolean isOldAppInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            return (pm.getPackageInfo(oldAppPackage, PackageManager.GET_META_DATA).versionCode >= 1241220002);
        } catch (Exception e) {
            AppLog.error(logTag,"Old horizon app doesn't exist in device");
            return false;
        }
    }

    /**
     * Settings are migrated before brokers. The boolean results of both steps are discarded.
     */
    public void migrate(Activity activity) {
        migrateAppSettings(activity);
        migrateBrokerList(activity);

        // Set even when one or both steps failed, so this flag records that a migration was
        // attempted, not that it succeeded.
        SharedPreferencesUtil.setBackUpDataFromOldApp(true);
    }

    /**
     * Sends an implicit intent with a custom action. The result comes back to the activity's
     * onActivityResult under request code 1001.
     */
    public void requestPermissionActivity(Activity activity) {
        try {
            Intent intent = new Intent(
                            "com.horizon.client.GRANT_CONTENT_PERMISSION");
            activity.startActivityForResult(intent, 1001);
        } catch (ActivityNotFoundException e) {
            AppLog.error(logTag, "Content provider permission activity not found " + e.getMessage());
            // Fires only when no installed activity handles the action. It is not called when the
            // user denies the permission.
            callback.onPermissionActivityMissing();
        }
    }
}
