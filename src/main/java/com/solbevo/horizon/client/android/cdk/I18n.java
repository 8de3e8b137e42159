package com.solbevo.horizon.client.android.cdk;

import android.content.res.AssetManager;

import com.solbevo.horizon.client.android.AppLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Locale;
import java.util.Properties;

/**
 * Used for setting the language to use in the view.
 *
 * The AssetManager must be set before setLocale has any effect.
 */
public class I18n {
    private static final I18n instance = new I18n();
    private static final String TAG = "I18n";
    private static final String PROPERTIES_DIR = "properties";

    private String locale;
    private AssetManager assetManager;

    private I18n() {
        // An empty string means no locale is applied. setLocale compares against it to skip
        // repeated calls.
        locale = "";
    }

    /**
     * Returns an instance of an I18n object. The I18n object is instantiated when the class is
     * loaded and thus does not require a null check.
     * @return An instance of the I18n class.
     */
    public static synchronized I18n getInstance() {
        return instance;
    }

    private native void reset();
    private native void setLocale(String locale, Object[] keys, Object[] values);

    /**
     * Sets the AssetManager instance that will be used for reading the .properties files.
     *
     * @param assetManager The AssetManager used to open the .properties files.
     */
    public void setAssetManager(AssetManager assetManager) {
        this.assetManager = assetManager;
    }

    /**
     * Instructs CDK to utilize a specific locale for its presented strings.
     *
     * @param locale The locale to use.
     */
    public void setLocale(Locale locale) {
        AppLog.debug(TAG, "Setting locale to: " + locale.toString());

        // Without an AssetManager nothing happens. The CDK is not reset and the recorded locale
        // stays.
        if (assetManager == null) {
            return;
        }

        // Asking again for the applied locale returns before reset, so loaded strings are kept.
        if (this.locale.equals(locale.toString())) {
            // We are already on the correct locale.
            return;
        }

        // Cleared before reset. If loading fails below, no locale is recorded, and the same locale
        // is retried on the next call.
        this.locale = "";

        // Reset CDK before any new files are read.
        reset();

        // The CDK has already been reset, so a locale with no language leaves no strings loaded.
        if (locale.getLanguage().length() == 0) {
            AppLog.debug(TAG, "Ignoring locale; no language specified");
            return;
        }

        InputStream inputStream = null;

        String propertiesFile = null;

        // If we have a country then add it to the properties file name.
        if (locale.getCountry().length() > 0) {
            // For example, French Canada gives "properties/fr_CA.properties".
            propertiesFile = PROPERTIES_DIR + File.separator + locale.getLanguage() + "_" + locale.getCountry() + ".properties";

            try {
                inputStream = assetManager.open(propertiesFile);
            } catch (IOException e) {
                AppLog.warn(TAG, "Could not find long language file for locale " + locale + ": " + e);
                inputStream = null;
            }
        }

        // If we didn't find a properties file for the specific country, just use language.
        if (inputStream == null) {
            // Falls back to the language alone, such as "properties/fr.properties". If this is
            // missing, the CDK stays reset with no locale recorded.
            propertiesFile = I18n.PROPERTIES_DIR + File.separator + locale.getLanguage() + ".properties";

            try {
                inputStream = assetManager.open(propertiesFile);
            } catch (IOException e) {
                AppLog.warn(TAG, "Could not find short language file for locale " + locale + ": " + e);
                return;
            }
        }

        Properties properties = new Properties();

        try {
            // Properties.load reads the stream as ISO 8859-1 with backslash escapes.
            properties.load(inputStream);
        } catch (IOException e) {
            AppLog.warn(TAG, "Could not load properties: " + e);
            return;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                // Failures on close are ignored.
            }
        }

        // Recorded only after the file loaded, so a failed attempt is retried later.
        this.locale = locale.toString();
        // The two arrays must line up by index. Both are taken from the same table, with no change
        // in between.
        setLocale(this.locale, Collections.list(properties.keys()).toArray(),
                properties.values().toArray());
    }
}
