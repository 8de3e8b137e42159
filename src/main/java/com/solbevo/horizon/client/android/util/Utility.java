/*
 * Static helpers that gather device facts (manufacturer, displays, input devices, ChromeOS, su
 * binaries, codecs), read tuning values from an optional hcconfig.txt properties file, and check
 * certificates and package signatures. Shared static state ties the methods together:
 * detectChromeOs, run from initContext, sets the flag that many checks read, and appContext must
 * be set before isThinClientDevice or isUsbSupported can return true. Config getters call
 * loadHcConfig first, which reads the file once until initialize or isMethodTracingEnabled clears
 * configLoaded. The single instance from getInstance throttles network-stats toasts through
 * lastNotifiedSeconds.
 */
package com.solbevo.horizon.client.android.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.solbevo.horizon.client.android.BlastConnectionParams;
import com.solbevo.horizon.client.android.AppLog;
import com.solbevo.horizon.client.android.R;
import com.solbevo.horizon.client.android.cdk.Ssl;
import com.solbevo.horizon.client.android.dex.DexManager;
import com.solbevo.horizon.client.android.screen.ScreenState;
import com.solbevo.horizon.client.android.settings.SettingsManager;

import chromeos.ChromeOsLibrary;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import session.NetworkStats;

/**
 * Contains utility routines
 */
public class Utility {
    private static String logTag = "Utility";

    /**
     * Fixed locations tested by hasSuBinary; a file found here counts only if isSetuidFile also
     * accepts its mode string.
     */
    private static final String suPaths[] = {"/system/bin/su", "/system/xbin/su", "/su/bin/su", "/su/xbin/su", "/sbin/su", "/system/su", "/system/bin/.ext/.su"};

    /**
     * False until detectChromeOs runs, so every ChromeOS-dependent check below answers as for a
     * non-ChromeOS device before initContext.
     */
    private static boolean chromeOs = false;
    /**
     * Property names looked up in hcConfig by the config getters; an absent or empty value gives
     * each getter's default.
     */
    private static String serverConnectionModeKey = "BENITServerConnectionMode";
    private static String tcpConnectionCountKey = "BENITTCPConnectionCount";
    private static String udpConnectionCountKey = "BENITUDPConnectionCount";
    private static String tcpBweKey = "enableBlastNetworkTcpBwe";
    private static String vvcQosPolicyKey = "enableBlastNetworkVVCQoSPolicy";
    private static String qosDscpTcpV4Key = "qosPolicyDscpCOutTCPv4";
    private static String qosDscpTcpV6Key = "qosPolicyDscpCOutTCPv6";
    private static String qosDscpUdpV4Key = "qosPolicyDscpCOutUDPv4";
    private static String qosDscpUdpV6Key = "qosPolicyDscpCOutUDPv6";
    private static String bypassKey = "bypass";
    private static String methodTracingKey = "enableLogMethodTracing";
    /**
     * Substring searched for in InputDevice.toString() by isExternalLocationDevice.
     */
    private static String externalLocationMarker = "Location: external";
    /**
     * Set by setRestrictedMode, cleared by initDefaults, read only by canUseFeature.
     */
    private static boolean restrictedMode;
    /**
     * Filled by the first getDisplaySize call and kept, even as (0,0) after a failed read, until
     * initialize clears it.
     */
    private static Point cachedDisplaySize;
    /**
     * Hex digests returned by getCertificateFingerprints in the form verifySignature compares
     * against.
     */
    private static String sha256Fingerprint = "93F647D8558B2DFDA0353A246D5E1A28729A24B33BFF4E14DED77903D5B3F72D";
    private static String sha1Fingerprint = "8D28C8C01F98E8C0571852B0D44BAA5794380057";
    /**
     * Guards loadHcConfig so the file is read once; reset by initialize and
     * isMethodTracingEnabled.
     */
    private static boolean configLoaded = false;
    /**
     * Properties.load adds to or overwrites the entries here and never clears them, so a reload
     * keeps keys that have since left the file.
     */
    private static Properties hcConfig = new Properties();
    /**
     * Fetched on the first isDeviceSecure call and reused after that.
     */
    private static KeyguardManager keyguardManager;
    private static String crlCacheDirName = "SslCrlCache";
    private static String cachedString = null;
    private static boolean enabledFlag = true;
    /**
     * setTrustedIssuers stores the caller's list itself, so later changes to that list show
     * through getTrustedIssuers.
     */
    private static ArrayList<String[]> trustedIssuers = new ArrayList<>();
    /**
     * Boolean written into the new preferences by getMigratedPreferences once the one-time copy
     * has been queued.
     */
    private static String migrationFlagKey = "PREF_MIGRATE_FROM_DEFAULT";

    /**
     * Created on the first getInstance call; holds the per-instance toast throttle state.
     */
    private static Utility instance = null;

    /**
     * Counts every display DisplayManager reports, the built-in one included, so a phone with one
     * external monitor gives 2.
     */
    public static int getDisplayCount(Context context) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = displayManager.getDisplays();
        return displays.length;
    }

    public static boolean isSamsung() {
        // Lower-casing first makes the match case-insensitive, so "Samsung" and "SAMSUNG" both
        // count.
        return Build.MANUFACTURER.toLowerCase().contains("samsung");
    }

    /*
    * Returns the size of primary display in pixel unit. We use getprop utility
    * to execute command and retrieve the size information. sys.display-size
    * type is string, i.e., [width]x[height].
    * */
    synchronized public static Point getDisplaySize() {
        // Returns the first result for the rest of the session, even a (0,0) from a failed read,
        // until initialize clears the cache.
        if (cachedDisplaySize != null) {
            return cachedDisplaySize;
        }

        String cmd[] = {"/system/bin/getprop", "sys.display-size"};
        Point size = new Point();
        BufferedReader bufferedReader = null;
        try {
            Process p = Runtime.getRuntime().exec(cmd);
            bufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String sizeline = bufferedReader.readLine();
            if (sizeline != null) {
                // For output "1920x1080" this gives ["1920", "1080"] and the point (1920, 1080);
                // output without an "x" leaves the point at (0,0), and non-numeric parts throw
                // NumberFormatException, which is caught below.
                String[] wh = sizeline.split("x");
                if (wh.length > 1) {
                    size.set(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing getprop binary, leaves the point at (0,0).
            AppLog.error(logTag, "get Display-Size From SysProp failed");
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Exception e) {
            }
        }
        cachedDisplaySize = size;
        return size;
    }

    public static boolean isScreenWakeEnabled(SharedPreferences pref) {

        // Defaults to true when the key has never been stored.
        boolean isSet = pref.getBoolean("ENABLE_SCREEN_WAKE", true);
        return isSet;
    }

    public static String findFirstMatch(final String text, final String regex) {
        String firstMatch = null;
        if (text != null && regex != null) {
            // Wrapping the regex in a lookahead with a capturing group makes group 1 hold the
            // matched text without consuming input; for text "abc123" and regex "\\d+" the first
            // match is "123". Groups inside the caller's regex are numbered one higher.
            final Pattern p = Pattern.compile("(?=(" + regex + "))");
            final Matcher m = p.matcher(text);
            if (m.find()) {
                firstMatch = m.group(1);
            }
        }
        return firstMatch;
    }

    public static boolean isChromeOsLibraryAvailable(Context context) {
        boolean ret = false;
        // make sure if device is chromebook and the library return no error and success

        if ((isChromeOs() == true) && (ChromeOsLibrary.isInstalled(context) == true)
                && (ChromeOsLibrary.isSupported(context) == true)) {

            ret = true;
        }

        return ret;
    }

    public static Utility getInstance() {
        // The first call creates the instance that every later call shares.
        if (instance == null) {
            instance = new Utility();
        }
        return instance;
    }

    public static boolean isSecondaryDisplayEnabled(SharedPreferences pref) {
        // Defaults to true when the key has never been stored.
        boolean isSet = pref.getBoolean("ENABLE_SECONDARY_DISPLAY", true);
        return isSet;
    }

    private static int getIntConfig(String key, int defaults) {
        // Does not load the file itself; callers run loadHcConfig first.
        String value = hcConfig.getProperty(key);
        if (!TextUtils.isEmpty(value)) {
            try {
                // A value such as "abc" throws NumberFormatException, which is logged, and the
                // caller's default is returned.
                int ret = Integer.valueOf(value).intValue();
                defaults = ret;
                AppLog.debug(logTag, "read config " + key + " = " + ret);
            } catch (RuntimeException e) {
                AppLog.error(logTag, "failed to get int from config file for key" + key);

            }
        }
        return defaults;
    }

    public static boolean isEnabled() {
        return enabledFlag;
    }

    public static boolean isAlwaysSupported() {
        return true;
    }

    public static boolean isMethodTracingEnabled() {
        // Clearing the flag makes every call read hcconfig.txt again, so edits to the file take
        // effect without a restart; tracing defaults to off.
        configLoaded = false;
        loadHcConfig();
        return getBooleanConfig(methodTracingKey, false);
    }

    //Check for Remix Mini and ChromeOS only
    public static boolean isRemixOrChromeOs() {
        // The model check is an exact, case-sensitive comparison.
        return Build.MODEL.equals("Remix Mini") || isChromeOs();
    }


    public static String getMarketVersion(Context context) {
        final PackageManager pm = context.getPackageManager();
        final Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
        try {
            // Reads the MARKET_VERSION meta-data of the package's launch activity; null is
            // returned when the key is absent or the package lookup fails.
            final ActivityInfo activityInfo = pm.getActivityInfo(intent.getComponent(), PackageManager.GET_META_DATA);
            if (activityInfo.metaData != null && activityInfo.metaData.get("MARKET_VERSION") != null) {
                return activityInfo.metaData.get("MARKET_VERSION").toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.errorWithThrowable(logTag, "Error getting Activity information", e);
        }
        return null;
    }

    public static boolean isAsus() {
        return Build.MANUFACTURER.toLowerCase().contains("asus");
    }

    public static ArrayList<String[]> getCertificateFingerprints() {
        // A new list on each call, SHA-256 first then SHA-1, each entry being {algorithm name, hex
        // digest} as verifySignature takes them.
        ArrayList<String[]> ret = new ArrayList<>();
        ret.add(new String[]{"SHA-256", sha256Fingerprint});
        ret.add(new String[]{"SHA-1", sha1Fingerprint});
        return ret;
    }

    private static String getCacheDirPath(Context context) {
        String ret = null;
        // getCacheDir can return null, in which case this method returns null.
        File dir = context.getCacheDir();
        if (dir != null) {
            ret = dir.getAbsolutePath();
        }
        return ret;
    }

    private static void logChromeOsVersion() {
        try {
            // An IllegalStateException from the library is swallowed so ChromeOS detection still
            // completes.
            int version = ChromeOsLibrary.getVersion();
            AppLog.debug(logTag, "ChromeOSSharedLibrary version " + version);
        } catch (IllegalStateException e) {
            //do nothing.
        }
    }

    public static String getFilePath(Context context, String filename) {
        // Joins the cache directory and the file name; for file name "a.pdf" the result is the
        // cache path followed by a separator and "a.pdf".
        return getCacheDirPath(context) + File.separator + filename;
    }

    private static void loadHcConfig() {
        if (configLoaded) {
            return;
        }

        FileInputStream inputStream = null;

        try {
            // The file sits at the root of external storage and is parsed as Java properties
            // (key=value lines); a missing file leaves every default in force.
            File configFile = new File(Environment.getExternalStorageDirectory(), "hcconfig.txt");
            if (configFile.exists()) {
                inputStream = new FileInputStream(configFile);
                hcConfig.load(inputStream);
            }

        } catch (Exception e) {
            AppLog.errorWithThrowable(logTag, "Exception occurs when read hc config file", e);
        } finally {
            // Set in finally, so a missing or unreadable file also counts as loaded and is not
            // retried until the flag is cleared.
            configLoaded = true;
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static boolean getBooleanConfig(String key, boolean defaults) {
        String value = hcConfig.getProperty(key);
        // Boolean.valueOf is true only for "true" in any case; any other non-empty value such as
        // "yes" gives false, not the default.
        if (!TextUtils.isEmpty(value)) {
            defaults = Boolean.valueOf(value);
            AppLog.debug(logTag, "read config " + key + " = " + defaults);
        }
        return defaults;
    }

    private static int getQosDscp(final String key) {
        // DSCP is a 6-bit field, so only 0 to 63 is accepted; 46 passes, while 64, a negative
        // value or a missing key all give -1.
        final int dscp = getIntConfig(key, -1);
        if (dscp >= 0 && dscp <= 63) {
            return dscp;
        } else {
            return -1;
        }
    }

    public static BlastConnectionParams getBlastConnectionParams() {
        loadHcConfig();
        BlastConnectionParams params = new BlastConnectionParams();
        // Both flags default to true when their keys are absent.
        params.enableBlastNetworkTcpBwe = getBooleanConfig(tcpBweKey, true);
        params.enableBlastNetworkVVCQoSPolicy = getBooleanConfig(vvcQosPolicyKey, true);
        params.qosPolicyDscpCOutTCPv4 = getQosDscp(qosDscpTcpV4Key);
        params.qosPolicyDscpCOutTCPv6 = getQosDscp(qosDscpTcpV6Key);
        params.qosPolicyDscpCOutUDPv4 = getQosDscp(qosDscpUdpV4Key);
        params.qosPolicyDscpCOutUDPv6 = getQosDscp(qosDscpUdpV6Key);
        return params;
    }

    public static String getServerConnectionMode() {
        loadHcConfig();
        // "UNKNOWN" is returned when the key is absent.
        return hcConfig.getProperty(serverConnectionModeKey, "UNKNOWN");
    }

    public static boolean isLegacyAndroid() {
        // isAlwaysSupported returns true, so the release comparison is short-circuited and this
        // returns true on every device.
        return isAlwaysSupported() || Build.VERSION.RELEASE.equals("5.1.1");
    }

    public static int getTcpConnectionCount() {
        loadHcConfig();
        // Clamped to 0..20 with a default of 1; 50 gives 20 and -3 gives 0.
        return Math.max(0, Math.min(getIntConfig(tcpConnectionCountKey, 1), 20));
    }

    public static int getUdpConnectionCount() {
        loadHcConfig();
        // Same clamp as the TCP count, with a default of 0.
        return Math.max(0, Math.min(getIntConfig(udpConnectionCountKey, 0), 20));
    }

    public static boolean isSecondaryModeOne(SharedPreferences pref) {
        // Secondary display defaults to enabled and the mode to 1, so with no stored preferences
        // this is the only mode check that returns true.
        if (isSecondaryDisplayEnabled(pref) && getSecondaryDisplayMode(pref) == 1) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isSecondaryModeTwo(SharedPreferences pref) {
        if (isSecondaryDisplayEnabled(pref) && getSecondaryDisplayMode(pref) == 2) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isSecondaryModeThree(SharedPreferences pref) {
        if (isSecondaryDisplayEnabled(pref) && getSecondaryDisplayMode(pref) == 3) {
            return true;
        } else {
            return false;
        }
    }

    public static int getSecondaryDisplayMode(SharedPreferences pref) {
        // Defaults to mode 1 when unset.
        int b = pref.getInt("SECONDARY_DISPLAY_MODE", 1);

        return b;
    }

    public static int getSecondaryDisplayZoomLevel(SharedPreferences pref) {
        // Defaults to level 0 when unset.
        int level = pref.getInt("SECONDARY_DISPLAY_ZOOM_LEVEL", 0);
        return level;
    }

    public static boolean supportsMultiWindow() {
        // Returns true on every device; isMultiWindowActive and isResizableLayout depend on it.
        return true;
    }

    /** The system dark theme, which the screens follow, came with Android 10. */
    public static boolean isThemeChangeSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static void writeFile(Context context, String filename, byte[] data, boolean append) {
        String filePath = Utility.getFilePath(context, filename);
        File outFile = new File(filePath);

        // RandomAccessFile in "rw" mode does not truncate, so without this deletion a shorter
        // write would leave the old file's tail after the new bytes.
        if (outFile.exists() && !append) {
            // delete for non-append
            outFile.delete();
        }

        RandomAccessFile writer = null;
        try {
            writer = new RandomAccessFile(outFile, "rw");

            if (append) {
                // Seeks to the current length so the data lands after the existing content.
                writer.seek(outFile.length());
            }
            writer.write(data);
        } catch (Exception e) {
            // Errors are logged, not thrown, so the caller cannot tell a failed write from a
            // successful one.
            AppLog.errorWithThrowable(logTag, "Exception in writing print file", e);
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public static void setEnabledFlag(boolean enabled) {
        enabledFlag = enabled;
    }

    public static boolean canUseFeature() {
        // Restricted mode blocks the feature except on Remix Mini or ChromeOS, where it is always
        // allowed.
        boolean bRet = !Utility.restrictedMode || isRemixOrChromeOs();
        return bRet;
    }


    public static void deletePdfFiles(Context context) {
        String dirPath = Utility.getCacheDirPath(context) + File.separator;
        File dir = new File(dirPath);

        if (dir.isDirectory()) {
            // Only names in the cache directory itself are checked; files in subdirectories are
            // left alone.
            String[] children = dir.list();
            for (String child : children) {
                // The suffix match is case-sensitive, so "A.PDF" is kept.
                if (child.endsWith(".pdf")) {
                    File pdfFile = new File(dir, child);
                    pdfFile.delete();
                }
            }
        }
    }

    public static int alignToEven(int x) {
        // Clears the lowest bit, rounding down to even: 7 gives 6, 8 stays 8, and -3 gives -4.
        return (x & ~1);
    }

    public static boolean isExternalStorageAvailable(Context context) {
        // Built-in (non-removable) storage counts as available whatever its state; removable
        // storage must be mounted.
        boolean ret = !Environment.isExternalStorageRemovable() || Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
        return ret;
    }

    public static boolean hasEnoughStorage(Context context, long requiredBytes) {
        String cacheDir = getCacheDirPath(context);
        // Without a cache directory there is nothing to measure, so the answer is no.
        if (cacheDir == null || cacheDir.isEmpty()) {
            return false;
        }
        StatFs fs = new StatFs(cacheDir);
        // Free space is blocks times block size and must be strictly greater: 1000 free blocks of
        // 4096 bytes give 4,096,000, which fails for a request of exactly 4,096,000.
        return fs.getAvailableBlocksLong() * fs.getBlockSizeLong() > requiredBytes;
    }

    private static boolean isKeyboardDevice(InputDevice device) {
        // All three must hold: keyboard source bits set, an alphabetic layout, and a physical
        // device, so virtual keyboards are excluded.
        boolean ret = (device.getSources() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD &&
                device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC && !device.isVirtual();
        return ret;
    }

    public static boolean isPointerDevice(InputDevice device) {
        if (device == null) {
            return false;
        }

        // Both bit groups must be present; a touchscreen reports the pointer class but not the
        // mouse bits, so it is not counted.
        int mMouseDevice = InputDevice.SOURCE_MOUSE | InputDevice.SOURCE_CLASS_POINTER;
        boolean ret = ((device.getSources() & mMouseDevice) == mMouseDevice);
        return ret;
    }

    public static boolean isStylusEvent(MotionEvent event) {
        // Only the first pointer's tool type is checked, and only while the server has pen input
        // enabled.
        if (ScreenState.getInstance().serverPenEnabled && event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
            return true;
        }
        return false;
    }

    private static boolean isExternalLocationDevice(InputDevice device) {
        if (device == null) {
            return false;
        }

        // The marker is looked for in the device's text description, not in a structured field.
        String deviceName = device.toString();
        boolean ret = deviceName.contains(externalLocationMarker);

        return ret;
    }

    public static boolean hasKeyboardDevice(Context context) {
        boolean hasKeyboardDevice = false;
        InputManager inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        int[] ids = inputManager.getInputDeviceIds();
        // Stops at the first physical alphabetic keyboard.
        for (int i = 0; i < ids.length; i++) {
            InputDevice device = inputManager.getInputDevice(ids[i]);
            if (Utility.isKeyboardDevice(device)) {
                hasKeyboardDevice = true;
                break;
            }
        }
        return hasKeyboardDevice;
    }

    /**
     * Counts any mouse-class device, built-in touchpads included, unlike hasPointerDevice, which
     * also needs the external-location marker.
     */
    @TargetApi(16)
    public static boolean hasMouseDevice(Context context) {
        boolean hasMouseDevice = false;
        InputManager inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        int[] ids = inputManager.getInputDeviceIds();
        for (int i = 0; i < ids.length; i++) {
            InputDevice device = inputManager.getInputDevice(ids[i]);
            if (isPointerDevice(device)) {
                hasMouseDevice = true;
                break;
            }
        }
        return hasMouseDevice;
    }

    /**
     * Counts only mouse-class devices whose description marks them as external.
     */
    @TargetApi(16)
    public static boolean hasPointerDevice(Context context) {
        boolean hasPointerDevice = false;
        InputManager inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        int[] ids = inputManager.getInputDeviceIds();
        for (int i = 0; i < ids.length; i++) {
            InputDevice device = inputManager.getInputDevice(ids[i]);
            if (isPointerDevice(device) && isExternalLocationDevice(device)) {
                hasPointerDevice = true;
                break;
            }
        }
        return hasPointerDevice;
    }

    public static int getWindowDpi(Activity activity) {
        // 96 is the base DPI; a scaled value is used only when DPI scaling is on and the device is
        // not ChromeOS.
        int dpi = 96;
        if (SharedPreferencesUtil.isDpiScalingEnabled() && !Utility.isChromeOs()) {
            dpi = getScaledDpi(activity);
            // Scaled values under twice the base fall back to 96: density 1.5 gives 144 and so 96,
            // density 2.0 gives 192, density 3.0 gives 288.
            if (dpi < 192) {
                dpi = 96;
            }
        }
        return dpi;
    }

    private static int getScaledDpi(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The cast truncates, so density 2.625 gives 252.
        return (int) (metrics.density * 96);
    }

    public static void setRestrictedMode(boolean restricted) {
        restrictedMode = restricted;
    }

    public static String detectCharset(InputStream stream) {
        final int TAG_LENGTH = 4;
        String charset = Charset.defaultCharset().name();
        int tags[] = new int[TAG_LENGTH];
        byte bytes[] = new byte[TAG_LENGTH];
        try {
            // mark and reset restore the stream to where it was, so the caller reads from the same
            // point; the stream must support mark, otherwise reset throws and is logged.
            stream.mark(TAG_LENGTH);
            stream.read(bytes);
            for (int i = 0; i < TAG_LENGTH; ++i) {
                // Masking turns the signed byte into 0..255 so it can be compared with hex
                // constants: byte -17 becomes 239 (0xef).
                tags[i] = bytes[i] & 0x0ff;
            }

            // Checks the UTF-8 byte order mark, then the big-endian and little-endian UTF-16
            // marks; bytes not filled by a short read stay zero and match none of them, leaving
            // the platform default.
            if (tags[0] == 0xef && tags[1] == 0xbb && tags[2] == 0xbf) {
                charset = "UTF-8";
            } else if (tags[0] == 0xfe && tags[1] == 0xff) {
                charset = "UTF-16BE";
            } else if (tags[0] == 0xff && tags[1] == 0xfe) {
                charset = "Unicode";
            }

        } catch (IOException ex) {
            AppLog.errorWithThrowable(logTag, "IOException in read", ex);
        } finally {
            try {
                stream.reset();
            } catch (IOException ex) {
                AppLog.errorWithThrowable(logTag, "IOException in reset", ex);
            }
        }
        return charset;
    }

    public static String getCrlCacheDir(Context context) {
        File parent = context.getCacheDir();
        File cache = new File(parent, crlCacheDirName);
        // A file in the way gives null instead of a path.
        if (cache.exists()) {
            if (!cache.isDirectory()) {
                AppLog.error(logTag, "SSL CRL cache is not a dir");
                return null;
            }
        } else if (!cache.mkdir()) {
            AppLog.error(logTag, "Failed to create SSL CRL cache dir");
            return null;
        }

        return cache.getAbsolutePath();
    }

    public static void syncFipsMode() {
        boolean fipsMode = SharedPreferencesUtil.isFipsModeEnabled();
        AppLog.debug(logTag, "In preferences, FIPS Mode: " + fipsMode);
        // The Ssl layer reports whether FIPS mode is actually on after the request.
        boolean fipsModeOn = Ssl.updateFipsMode(fipsMode);
        AppLog.debug(logTag, "FIPS Mode is updated: " + fipsModeOn);

        // When FIPS was requested but could not be enabled, the preference is turned off so it
        // matches the real state; the opposite mismatch is left as it is.
        if (fipsMode && !fipsModeOn) {
            SharedPreferencesUtil.setFipsModeEnabled(false);
        }
    }

    public static boolean isChromeOs() {
        return chromeOs;
    }

    // Detects ChromeOS by model name, input device names or the ARC system feature
    public static void detectChromeOs(Context context) {
        // Three checks run in order (model name, input device names, the ARC system feature); the
        // first hit logs the library version and returns.
        chromeOs = Build.MODEL.toLowerCase().contains("chromebook");
        if (chromeOs) {
            logChromeOsVersion();
            return;
        }

        InputManager inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        int[] ids = inputManager.getInputDeviceIds();
        for (int i = 0; i < ids.length; i++) {
            // Each iteration overwrites the flag, so after the loop it is false when no device
            // name contains "chromeos".
            chromeOs = inputManager.getInputDevice(ids[i]).getName().toLowerCase().contains("chromeos");
            if (chromeOs) {
                logChromeOsVersion();
                return;
            }
        }

        FeatureInfo[] features = context.getPackageManager().getSystemAvailableFeatures();
        for (FeatureInfo feature : features) {
            String name = feature.name;
            // A system feature named "org.chromium.arc" also marks the device as ChromeOS.
            if (name != null && name.equals("org.chromium.arc")) {
                chromeOs = true;
                logChromeOsVersion();
                return;
            }
        }
    }

    public static int getRsaKeyLengthBytes(PublicKey publicKey) {
        int ret = 0;
        try {
            Class spec = Class.forName("java.security.spec.RSAPublicKeySpec");
            KeyFactory kf = KeyFactory.getInstance("RSA");
            RSAPublicKeySpec rsaSpec = (RSAPublicKeySpec) kf.getKeySpec(publicKey, spec);
            // Integer division of the modulus bit length: 2048 bits give 256 bytes and 2047 bits
            // give 255; a non-RSA key throws, which leaves 0.
            ret = rsaSpec.getModulus().bitLength() / 8;

        } catch (Exception e) {
            AppLog.error(logTag, "get RSA Key length failed" + e.toString());
        }
        return ret;
    }

    public static boolean isHighDensity(Activity act) {
        // Exclude Chrome OS
        if (isChromeOs()) {
            return false;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // 320 dpi is the xhdpi density bucket; ChromeOS is never counted as high density.
        return (metrics.densityDpi >= 320);
    }

    public static boolean isSamsungFold() {
        if (isSamsung()) {
            // Only Samsung devices whose model starts with "SM-F9" qualify.
            if (Build.MODEL.startsWith("SM-F9")) {
                return true;
            }
        }

        // default return false
        return false;
    }

    // Build and return a crude user friendly terms based on manufacturer and model
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-insensitive: manufacturer "acme" with model "X1" gives "Acme X1",
        // model "ACME X1" stays as it is, and an empty manufacturer leaves the model unchanged.
        if (!model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            // model does not start with manufacturer name, include manufacturer name
            model = manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1) +
                    " " + model;
        }
        return model;
    }

    // Returns the app version identifier, or "0" if it is empty
    public static String getVersionId() {
        // A fixed string; the empty check below applies only if this value becomes empty.
        String verId = "14235036500";

        // if it is empty, return "0"
        if (TextUtils.isEmpty(verId)) {
            return "0";
        } else {
            return verId;
        }
    }

    public static void setTrustedIssuers(ArrayList<String[]> issuers) {
        // Keeps the caller's list itself, not a copy.
        trustedIssuers = issuers;
    }

    public static ArrayList<String[]> getTrustedIssuers() {
        return trustedIssuers;
    }

    public static SharedPreferences getMigratedPreferences(final Context context) {
        // The application context keeps the store independent of the calling activity.
        SharedPreferences newPrefs = context.getApplicationContext().getSharedPreferences(
                "app_default_prefs", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

        // Check if we already migrated
        boolean done = newPrefs.getBoolean(migrationFlagKey, false);

        // Runs once: after the flag is stored, later calls return the new store directly and keys
        // added to the old store are not copied again.
        if (done == false) {
            // first time
            SharedPreferences oldPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor newPrefsEditor = newPrefs.edit();

            // Copy everything
            Map<String, ?> prefsMap = oldPrefs.getAll();
            // Boolean, Float, Integer, Long and String values are copied; other types, such as
            // string sets, are skipped. The old store is left as it is.
            for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Boolean) {
                    newPrefsEditor.putBoolean(entry.getKey(), (Boolean) value);
                } else if (value instanceof Float) {
                    newPrefsEditor.putFloat(entry.getKey(), (Float) value);
                } else if (value instanceof Integer) {
                    newPrefsEditor.putInt(entry.getKey(), (Integer) value);
                } else if (value instanceof Long) {
                    newPrefsEditor.putLong(entry.getKey(), (Long) value);
                } else if (value instanceof String) {
                    newPrefsEditor.putString(entry.getKey(), (String) value);
                }
            }

            // The flag goes into the same batch as the copied values, so the copy and the flag are
            // applied together.
            newPrefsEditor.putBoolean(migrationFlagKey, true);

            // Apply and commit to disk as soon as possible
            newPrefsEditor.apply();
        }

        return newPrefs;
    }

    public static void setCachedString(String strToCache) {
        cachedString = strToCache;
    }

    public static String getCachedString() {
        return cachedString;
    }

    private static String toPem(X509Certificate certificate) {
        String pemCert = null;

        try {
            // MIME encoding with 64-character lines and "\n" separators gives the standard PEM
            // body layout.
            Base64.Encoder encoder = Base64.getMimeEncoder(64, "\n".getBytes());
            byte[] certData = certificate.getEncoded();
            String certBase64 = encoder.encodeToString(certData);
            pemCert =
                    "-----BEGIN CERTIFICATE-----\n" + certBase64 + "\n" + "-----END CERTIFICATE-----\n";
        } catch (Exception ex) {
            AppLog.errorWithThrowable(logTag, "Error converting the certificate to PEM format.", ex);
        }
        // Null when the certificate cannot be encoded; the failure is logged.
        return pemCert;
    }

    public static String getAppVersionName(Context context) {
        final PackageManager manager = context.getPackageManager();
        try {
            // Null is returned below when the package lookup fails.
            return manager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.errorWithThrowable(logTag, "Error getting Package information", e);
        }

        return null;
    }


    // Check if device has any su binary on a valid path
    public static boolean hasSuBinary() {
        // A file at a listed path counts only if ls also shows an owner execute or setuid flag.
        for (int i = 0; i < suPaths.length; i++) {
            if (new File(suPaths[i]).exists()) {
                // also check the permissions
                if (isSetuidFile(suPaths[i])) {
                    AppLog.debug(logTag, "hit the su path at " + suPaths[i]);
                    return true;
                }
            }

        }
        // As additional fallback check which command 'su' can lead to
        if (isSuBinaryPresent()) {
            return true;
        }

        return false;
    }

    // Checks the owner execute position of "ls -l" output for the setuid or execute flag
    private static boolean isSetuidFile(String filePath) {
        final String supString = "s";
        final String execString = "x";
        // In "ls -l" output such as "-rwsr-xr-x", index 3 is the owner execute slot: 's' or 'x'
        // there returns true, while "-rw-r--r--" has '-' and returns false.
        final int idxToCheck = 3;

        BufferedReader bufferedReader = null;
        Process p = null;
        try {
            p = new ProcessBuilder("ls", "-l", filePath).start();
            bufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()));

            String sizeline = bufferedReader.readLine();
            // Missing or too-short output counts as not executable.
            if (sizeline != null && sizeline.length() >= idxToCheck + 1) {
                char mode = sizeline.charAt(idxToCheck);
                if (mode == supString.charAt(0) || mode == execString.charAt(0)) {
                    return true;
                }
            }
        } catch (IOException ex) {
            AppLog.errorWithThrowable(logTag, "failed to list file " + filePath, ex);
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {

            }
            if (p != null) {
                // The child process is destroyed in every case so it is not left running.
                p.destroy();
            }
        }

        return false;
    }

    private static boolean isSuBinaryPresent() {
        final String suStrName = "su";
        final String suCmd = "which " + suStrName;

        BufferedReader bufferedReader = null;
        Process p = null;

        try {
            // Runtime.exec splits this command on whitespace into "which" and "su".
            p = Runtime.getRuntime().exec(suCmd);
            bufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String result = bufferedReader.readLine();
            // A first output line such as a full path ending in "su" counts; empty output or no
            // output gives false.
            if (result != null && result.length() >= 2) {
                if (result.endsWith(suStrName)) {
                    return true;
                }
            }
        } catch (IOException ex) {
            AppLog.errorWithThrowable(logTag, "Failed to find su command path", ex);
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
            }

            if (p != null) {
                p.destroy();
            }
        }
        return false;
    }

    public static boolean verifySignature(String digestAlgo, String digestVal, Signature[] sigArray) {
        // Null or empty input returns false without any parsing.
        if (sigArray == null || sigArray.length <= 0) {
            return false;
        }

        for (Signature signature : sigArray) {
            byte[] bytesCert = signature.toByteArray();
            InputStream input = new ByteArrayInputStream(bytesCert);
            try {

                CertificateFactory cf = CertificateFactory.getInstance("X509");
                // Each Signature's bytes are parsed as an X.509 certificate and then digested in
                // their DER encoding.
                X509Certificate c = (X509Certificate) cf.generateCertificate(input);

                MessageDigest dig = MessageDigest.getInstance(digestAlgo);

                byte[] certDigestBytes = dig.digest(c.getEncoded());

                String certDigest = toHex(certDigestBytes);
                // The comparison ignores case, so an upper-case fingerprint matches the lower-case
                // hex from toHex; the first matching signer returns true.
                if (certDigest.equalsIgnoreCase(digestVal)) {
                    return true;
                }
            } catch (Exception e) {
                // A bad entry or an unknown algorithm is logged and the loop goes on; if nothing
                // matches, the result is false.
                AppLog.error(logTag, e.toString());
            }
        }
        return false;
    }

    // Returns the SHA-1 digest of the data as a hex string
    public static String sha1Hex(byte[] data) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Null when the platform has no SHA-1 provider; otherwise a 40-character lower-case
            // hex string.
            return null;
        }
        digest.update(data);
        return toHex(digest.digest());
    }

    private static String toHex(byte[] bytes) {
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking gives an unsigned value, and single digits are padded with a leading zero:
            // byte 0x0a gives "0a" and byte -1 gives "ff", so the output is twice the byte count.
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                // could use a for loop, but we're only dealing with a single byte
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }

    public static boolean hasH264Encoder(Context context) {
        MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        for (MediaCodecInfo codecInfo : list.getCodecInfos()) {
            // Decoders are skipped; only encoders are asked about AVC.
            if (!codecInfo.isEncoder()) {
                continue;
            }
            try {
                // Throws IllegalArgumentException when the encoder does not handle AVC; the loop
                // then moves to the next codec.
                MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                for (MediaCodecInfo.CodecProfileLevel level : capabilities.profileLevels) {
                    AppLog.debug(logTag, "H.264 profile : level = " + level.profile + " : " + level.level);
                }
                // The first AVC-capable encoder ends the search, after its profile and level pairs
                // are logged.
                return true;
            } catch (IllegalArgumentException e) {
                continue;
            }
        }
        AppLog.debug(logTag, "Cannot detect MediaCodec/H.264 encoder.");
        return false;
    }

    public static String[] getTrustedIssuerPems() {
        ArrayList<String> pems = new ArrayList<>();
        try {
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            trustManagerFactory.init((KeyStore) null);

            // Let's get the default X509TrustManager
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // The first trust manager is taken as the X509 one; a failure here or anywhere below
            // returns null.
            X509TrustManager defaultTrustMgr = (X509TrustManager) trustManagers[0];

            X509Certificate[] acceptedCerts = defaultTrustMgr.getAcceptedIssuers();
            for (X509Certificate cert : acceptedCerts) {
                // An entry is null when toPem fails for that certificate.
                pems.add(toPem(cert));
            }
            return pems.toArray(new String[pems.size()]);
        } catch (Exception ex) {
            AppLog.errorWithThrowable(logTag, "Error getting the trusted issuers", ex);
        }
        return null;
    }

    public static boolean isDeviceSecure(Context context) {
        if (keyguardManager == null) {
            keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        }

        // A secure keyguard (PIN, pattern or password) counts, and ChromeOS always counts as
        // secure.
        return keyguardManager.isKeyguardSecure() || isChromeOs();
    }

    public static boolean isSettingEnabled() {
        // Delegates to the SettingsManager singleton.
        SettingsManager settingsManager = SettingsManager.getInstance();
        return settingsManager.isEnabled();
    }

    public static boolean isSettingDisabled() {
        return !isSettingEnabled();
    }


    public static boolean supportsMultiDisplay() {
        return true;
    }

    public static boolean isApi28OrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isApi29OrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isApi33OrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public static boolean isAlwaysFinishActivities(Context context) {
        // Reads the system setting that destroys activities as soon as they leave the foreground;
        // 0 (off) is used when it is unset.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
    }

    public static Signature[] getSignatures(Context context, String packageName) {
        Signature[] ret = null;
        try {
            PackageManager pm = context.getPackageManager();
            // From API 28 the SigningInfo form is used; earlier releases use the legacy signatures
            // field.
            if (isApi28OrAbove()) {
                SigningInfo signingInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                // With several signers the current APK signers are returned; with one signer the
                // full signing-certificate history is returned.
                if (signingInfo.hasMultipleSigners()) {
                    ret = signingInfo.getApkContentsSigners();
                } else {
                    ret = signingInfo.getSigningCertificateHistory();
                }
            } else {
                ret = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            }

        } catch (Exception e) {
            // Any failure is logged and null is returned, which verifySignature treats as no
            // match.
            AppLog.error(logTag, "failed to get signatures of " + packageName + " " + e.toString());
        }
        return ret;
    }

    public static boolean isMultiWindowActive(Activity act) {

        // ChromeOS and an active DeX session count as multi-window whatever the activity's own
        // state.
        if (isChromeOs()) {
            return true;
        }

        if (DexManager.getInstance().isDexSchiActive()) {
            return true;
        }

        // Standard multi-window
        return supportsMultiWindow() && act.isInMultiWindowMode();
    }

    /**
     * Needs a drawable with positive intrinsic width and height, since createBitmap rejects sizes
     * of zero or less; the drawable is drawn to fill the new ARGB_8888 bitmap.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
    public static Bitmap getBitmapFromResource(Context context, final int drawableId) {
        Drawable drawable = context.getDrawable(drawableId);
        return drawableToBitmap(drawable);
    }

    public static Bitmap getTintedBitmap(Context context, final int drawableId, final int tint) {
        Drawable drawable = context.getDrawable(drawableId);
        // mutate gives this drawable its own state so the tint does not spread to other drawables
        // loaded from the same resource.
        drawable.mutate().setTint(tint);
        return drawableToBitmap(drawable);
    }

    public static String[] splitUserDomain(String text) {
        String ret[] = new String[2];

        // Null or text with more than one backslash or more than one "@" is returned whole as the
        // user name with a null domain: "a\\b\\c" gives {"a\\b\\c", null}.
        if (hasMultipleSeparators(text)) {
            ret[0] = text;
            ret[1] = null;
            return ret;
        }

        String domain = null;
        String userName = text;

        // A backslash takes precedence: "CORP\\alice" gives user "alice" and domain "CORP", and
        // "CORP\\alice@x" gives user "alice@x" and domain "CORP".
        int idx = text.indexOf("\\");
        if (idx != -1) {
            userName = text.substring(idx + 1, text.length());
            domain = text.substring(0, idx);
        } else {
            idx = text.lastIndexOf("@");
            if (idx != -1) {
                userName = text.substring(0, idx);
                domain = text.substring(idx + 1, text.length());
            }
        }

        ret[0] = userName;
        ret[1] = domain;
        return ret;
    }

    public static boolean hasMultipleSeparators(String text) {
        // Null counts as having several separators, so splitUserDomain returns it whole without
        // calling string methods on it.
        if (text == null) {
            return true;
        }

        if ((text.indexOf("\\") != text.lastIndexOf("\\")) ||
                (text.indexOf("@") != text.lastIndexOf("@"))) {
            return true;
        }

        return false;
    }

    public static boolean hasSource(InputEvent event, int sourceField) {
        // Every bit of sourceField must be present in the event's source, not just one of them.
        if ((event.getSource() & sourceField) == sourceField) {
            return true;
        }
        return false;
    }

    public static boolean hasCamera(Context context) {
        PackageManager pm = context.getPackageManager();
        // Any camera counts: front, back or external.
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static boolean isX86Abi() {
        // A substring match, so both "x86" and "x86_64" count.
        return (Build.CPU_ABI.contains("x86"));
    }

    /**
     * Zero means no toast yet, so the first unstable report always shows one.
     */
    private long lastNotifiedSeconds = 0;

    public static native boolean isValidPng(byte[] data);

    public static String detectImageType(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }

        int TAG_LENGTH = Math.min(data.length, 4);
        // missing bytes of short data stay 0 and never match a signature
        int tags[] = new int[4];
        // Copies at most four bytes, masking each to 0..255; two bytes 0xff 0xd8 leave the third
        // slot 0, so the JPEG test fails and null is returned.
        for (int i = 0; i < TAG_LENGTH; ++i) {
            tags[i] = data[i] & 0x0ff;
        }

        if (tags[0] == 0x89 && tags[1] == 0x50 && tags[2] == 0x4e && tags[3] == 0x47) {
            return "PNG";
        } else if (tags[0] == 0xff && tags[1] == 0xd8 && tags[2] == 0xff) {
            return "JPEG";
        } else if (tags[0] == 0x47 && tags[1] == 0x49 && tags[2] == 0x46 && tags[3] == 0x38) {
            return "GIF";
        } else {
            return null;
        }
    }

    public static boolean isAlphanumeric(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        // ASCII letters and digits only: "abc123" passes, while "abc-1" and accented letters fail.
        return text.matches("^[a-zA-Z0-9]+$");
    }

    public static boolean isValidLength(String text) {
        final int minLen = 6;
        final int maxLen = 8;
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        // Bounds are inclusive: "12345" fails, "123456" and "12345678" pass, "123456789" fails.
        return text.length() >= minLen && text.length() <= maxLen;
    }

    public static boolean isUiModeChanged(Configuration oldConfig, Configuration newConfig) {
        // Only the night-mode bits are compared, so other uiMode changes return false.
        return (oldConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) != (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    public static Point getRealDisplaySize(Display display) {
        // A null display gives (0,0) instead of throwing.
        if (display == null) {
            return new Point(0, 0);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics cover the whole panel, including areas taken by system bars.
        display.getRealMetrics(metrics);
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /** The id of the recent item that the launcher holds pending until the login, or null. */
    private static String pendingLaunchItem;

    public static String getPendingLaunchItem() {
        return pendingLaunchItem;
    }

    public static void setPendingLaunchItem(String item) {
        pendingLaunchItem = item;
    }

    /** Keeps the application context for the static helpers that take none. */
    public static void initContext(Context context) {
        // Keeping the application context rather than an activity means no activity stays
        // referenced; the context is stored before the calls below, which may rely on it.
        appContext = context.getApplicationContext();
        SharedPreferencesUtil.setAppContext(appContext);
        // ChromeOS detection runs here, so initContext must come before any ChromeOS-dependent
        // check.
        detectChromeOs(appContext);
    }

    /**
     * Null until initContext runs; isThinClientDevice and isUsbSupported return false until then.
     */
    private static Context appContext;

    /** Cached display and configuration values are read again for the next session. */
    public static void initialize() {
        // Only the flag is cleared; the next loadHcConfig reloads into the same Properties object.
        // The ChromeOS flag is kept.
        cachedDisplaySize = null;
        configLoaded = false;
    }

    public static void initDefaults() {
        initialize();
        // Also lifts restricted mode, so canUseFeature returns true again.
        restrictedMode = false;
    }

    public static void cleanUp(Context context) {
        // Deletes the cached PDF files first, then clears the display and config caches.
        deletePdfFiles(context);
        initialize();
    }

    /** Dialogs take the device's width on phones and a fixed share of it on larger screens. */
    public static void initDialogSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Integer math on the pixel width: 1800 gives 1200 and 1000 gives 666.
        dialogWidth = isPhone(activity) ? metrics.widthPixels : metrics.widthPixels * 2 / 3;
    }

    /**
     * Zero until initDialogSize runs.
     */
    public static int dialogWidth;

    public static int getPreferredDpi(Context context) {
        // The screen's density bucket, for example 480 on an xxhdpi device.
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /** The DPI the remote desktop is asked for: the screen's when high-quality mode syncs it, else 96. */
    public static int getAgentDpi(Context context) {
        return SharedPreferencesUtil.isHighQualityMode() ? getPreferredDpi(context) : 96;
    }

    public static int getDisplayNumber(Context context) {
        // Same value as getDisplayCount.
        return getDisplayCount(context);
    }

    /** The largest resolution the protocol takes from this client: the hcconfig value, else 0x0 (none). */
    public static Point getMaxResolution() {
        loadHcConfig();
        // Each dimension is read on its own, so one can be set while the other stays 0.
        return new Point(getIntConfig("maxResolutionWidth", 0), getIntConfig("maxResolutionHeight", 0));
    }

    public static String getBuildNumber(Context context) {
        try {
            // getLongVersionCode joins the major version code (upper 32 bits) with the version
            // code; "0" is returned when the package lookup fails.
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode());
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    public static String getBuildRevision() {
        // Same value as getVersionId.
        return getVersionId();
    }

    public static boolean isAccessibilityEnabled(Context context) {
        android.view.accessibility.AccessibilityManager manager = (android.view.accessibility.AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // A missing service counts as disabled.
        return manager != null && manager.isEnabled();
    }

    public static boolean isApi24OrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /** Desktop mode: ChromeOS or DeX, where the app runs in resizable windows. */
    public static boolean isDesktopMode() {
        // Any DeX mode other than NonDex counts as desktop mode.
        return isChromeOs() || DexManager.getInstance().getDexMode() != DexManager.DexMode.NonDex;
    }

    public static boolean isDisplayChanged(Configuration oldConfig, Configuration newConfig) {
        // Any change in width, height, density or orientation counts; other configuration changes
        // do not.
        return oldConfig.screenWidthDp != newConfig.screenWidthDp || oldConfig.screenHeightDp != newConfig.screenHeightDp
                || oldConfig.densityDpi != newConfig.densityDpi || oldConfig.orientation != newConfig.orientation;
    }

    /** Every device shows the end-user licence agreement first, until it is accepted. */
    public static boolean isEulaRequired() {
        return true;
    }

    public static boolean isDexSupported() {
        // Every Samsung device is treated as DeX-capable.
        return isSamsung();
    }

    public static boolean isFlexModeSupported() {
        // Flex mode is offered only on the foldable models that isSamsungFold matches.
        return isSamsungFold();
    }

    public static boolean isHighQualityModeSupported(Activity activity) {
        // High-quality mode is offered only on non-ChromeOS screens of at least 320 dpi.
        return isHighDensity(activity);
    }

    /** A phone: the smallest screen side is under 600dp. */
    public static boolean isPhone(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    public static boolean isResizableLayout() {
        // supportsMultiWindow returns true, so this returns true on every device.
        return isChromeOs() || supportsMultiWindow();
    }

    public static boolean isRtavSupported(Context context) {
        // Either a camera or a microphone is enough.
        return hasCamera(context) || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    public static boolean isSeamlessWindowSupported(Context context) {
        // A plain Context that is not an Activity falls through to false unless ChromeOS or DeX
        // applies.
        return isChromeOs() || DexManager.getInstance().isDexSchiActive()
                || (context instanceof Activity && isMultiWindowActive((Activity) context));
    }

    /** Second displays are refused on thin-client devices set up with one screen. */
    public static boolean isSecondaryDisplayBlocked(Context context) {
        // Both must hold: fewer than two displays and a device without a touch screen.
        return getDisplayCount(context) < 2 && isThinClientDevice();
    }

    public static boolean isSessionResumptionEnabled(Context context) {
        // Delegates to the resumption-prompt preference.
        return SharedPreferencesUtil.shouldPromptResumption(context);
    }

    /** Thin-client hardware: a device without touch screen that runs only this client. */
    public static boolean isThinClientDevice() {
        return appContext != null && !appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    /** Tray mode: sessions run in their own windows and the launcher shrinks to the tray icon. */
    public static boolean isTrayModeEnabled(Context context) {
        return isChromeOs() && SharedPreferencesUtil.isSeamlessWindowEnabled(context);
    }

    public static boolean isUsbSupported() {
        // Needs USB host support; false before initContext sets appContext.
        return appContext != null && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    public static boolean isWindowBoundsManaged() {
        // Window bounds are managed only from API 24 and only in ChromeOS or DeX desktop mode.
        return isApi24OrAbove() && isDesktopMode();
    }

    public static boolean requiresNotificationPermission() {
        // From API 33 the app must request the runtime notification permission.
        return isApi33OrAbove();
    }

    public static boolean supportsGenericMotion() {
        return true;
    }

    public static boolean supportsNotificationChannels() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean supportsReceiverExportFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public void handleNetworkStats(Context context, NetworkStats networkStats) {

        long currentSeconds;

        // Logged before the preference check, so disabled stats are still recorded in the log.
        AppLog.debug(logTag, "got network stats " + networkStats.toString());
        if (SharedPreferencesUtil.isNetworkStateDisplayEnabled(context) == false) {
            // we are done
            AppLog.debug(logTag, "network stats display is disabled");
            return;
        }

        // Display network status
        if (networkStats.status == 3) {
            // Also display network status on the screen
            currentSeconds = System.currentTimeMillis() / 1000;
            // limit the notification to once every 5 minutes
            if ((currentSeconds - this.lastNotifiedSeconds) > 300) {
                // Throttle example: last toast at 1000 s, a report at 1250 s is 250 s later and
                // only logged; one at 1301 s shows the toast and moves the mark to 1301.
                showToast(context, R.string.network_unstable);
                this.lastNotifiedSeconds = currentSeconds;
            } else {
                AppLog.debug(logTag, "last network stats displayed in 5 min.");
            }
        }
    }

    public void resetLastNotified() {
        // The next status-3 report then shows a toast at once.
        this.lastNotifiedSeconds = 0;
    }

    public void showToast(Context context, int messageId) {
        // Toast.makeText needs a thread with a Looper, such as the main thread.
        Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
    }
}
