package com.solbevo.horizon.client.android.settings;

import android.content.Context;
import android.text.TextUtils;

import com.solbevo.horizon.client.android.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

/**
 * Static helpers that write PCoIP client properties into a file in the app's private "config"
 * directory. Each write rewrites the file from the shared in-memory mProps.
 */
public class PcoipConfiguration {
    // variables to store properties
    private static java.util.Properties mProps = new java.util.Properties();

    private static void setEventFilterMode(Context context, int mode) {
        writeProperty(context, "pcoip.event_filter_mode", String.valueOf(mode));
    }

    /**
     * The in-memory value is set before the file is touched, so it keeps the new value even if the
     * write fails. Write and close failures are only logged, never thrown.
     */
    private static void writeProperty(Context context, String name, String value) {
        mProps.setProperty(name, value);
        FileOutputStream os = null;
        try {
            String configPath = getConfigFilePath(context);
            os = new FileOutputStream(configPath);
            OutputStreamWriter writer = new OutputStreamWriter(os, Charset.defaultCharset());
            mProps.store(writer, null);
        } catch (Exception e) {
            AppLog.errorWithThrowable("PcoipConfiguration", "Exception in changing the property:" + name, e);
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
                AppLog.errorWithThrowable("PcoipConfiguration", "Exception in changing the property:" + name, e);
            }
        }
    }

    /**
     * Null or empty input is stored as the literal text "NULL", not as a blank value.
     */
    public static void setSslCipherList(Context context, String cipherList) {
        if (TextUtils.isEmpty(cipherList)) {
            writeProperty(context, "pcoip.ssl_cipher_list", "NULL");
        } else {
            writeProperty(context, "pcoip.ssl_cipher_list", cipherList);
        }
    }

    public static void setSslCipherSuites(Context context, String cipherSuites) {
        if (TextUtils.isEmpty(cipherSuites)) {
            writeProperty(context, "pcoip.ssl_ciphersuites", "NULL");
        } else {
            writeProperty(context, "pcoip.ssl_ciphersuites", cipherSuites);
        }
    }

    public static void setSslProtocol(Context context, String protocol) {
        if (TextUtils.isEmpty(protocol)) {
            writeProperty(context, "pcoip.ssl_protocol", "NULL");
        } else {
            writeProperty(context, "pcoip.ssl_protocol", protocol);
        }
    }

    public static void setEventFilterModeDefault(Context context) {
        setEventFilterMode(context, 2);
    }

    public static void setEventFilterModeAlternate(Context context) {
        setEventFilterMode(context, 3);
    }

    public static String getConfigFilePath(Context context) {
        // getDir creates the directory if it is missing, with access limited to this app.
        File dir = context.getDir("config", Context.MODE_PRIVATE);
        return new File(dir, "pcoip_client_settings.txt").getAbsolutePath();
    }

    public static String getFilesDirPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }
}
