package com.solbevo.horizon.client.android;

import android.content.Context;
import android.text.TextUtils;

import com.solbevo.horizon.client.android.util.Utility;

import java.util.HashMap;
import java.util.Locale;

/**
 * Builds the client help URL for a locale and caches it until the locale changes.
 */
public class HelpUrls {
	private static final HashMap<String, String> urlSuffixes = new HashMap<String, String>();
	
	static {
		urlSuffixes.put("en", "");
		urlSuffixes.put("de", "/de-DE");
		urlSuffixes.put("fr", "/fr-FR");
		urlSuffixes.put("ko", "/ko-KR");
		urlSuffixes.put("ja", "/ja-JP");
		// Chinese keys carry the country because the page differs by region. Hong Kong and Macau
		// share the Traditional Chinese pages.
		urlSuffixes.put("zh_CN", "/zh-CN");
		urlSuffixes.put("zh_TW", "/zh-TW");
		urlSuffixes.put("zh_HK", "/zh-TW");
		urlSuffixes.put("zh_MO", "/zh-TW");
		urlSuffixes.put("es", "/es-ES");
	}
	
	private static String currentLocale = "";
	private static String currentUrl = "";
	
	/*
	 * Build Horizon Client Help URL
	 * @param Locale locale
	 * @param String version, version of client
	 * @return String, Client Help URL
	 */
	private static String buildUrl(Locale locale, String version){
		String urlSuffix = null;
		// Lookup order: exact language_country key (e.g. zh_HK), then bare language (e.g. "de" for
		// de_AT), then English.
		String fullName = locale.getLanguage() + "_" + locale.getCountry();
        urlSuffix = urlSuffixes.get(fullName);
        if (urlSuffix == null) {
            // Both branches end the same way: the language match if one exists, else English.
            if (Utility.isEnabled()) {
                urlSuffix = urlSuffixes.getOrDefault(locale.getLanguage(), urlSuffixes.get("en"));
            } else {
                urlSuffix = urlSuffixes.get(locale.getLanguage());
                if (urlSuffix == null) {
                    // Default to English
                    urlSuffix = urlSuffixes.get("en");
                }
            }
        }
        String url = String.format("https://docs.vendor.example%s/bundle/HorizonClientAndroidGuideV%s/page/HorizonClientforAndroidGuide.html"
                		, urlSuffix, version);
        return url;
	}
	
	/*
	 * Get major market version of Horizon Client
	 * @param Context context, app context
	 * @return String, major version, or null if unavailable
	 */
	private static String getMarketVersion(Context context) {

		if (null == context) {
			return null;
		}
		
		String marketVersion = Utility.getMarketVersion(context);
		if (null == marketVersion){
			return null;
		}
		
		// Keeps only the major part, e.g. "8.12.0" gives "8". A string of only dots splits to an
		// empty array, hence the length check.
		String[] versions = marketVersion.split("\\.");
	
		if (versions.length < 1) 
        {
          AppLog.error("Help", String.format("Unexpected market version: %s!", marketVersion));
          return null;
        }
		
		String version = versions[0];
		return version;
	}
	
	/*
	 * Get current Horizon Client Help URL
	 * @return String, current Horizon Client Help URL
	 */
	public static String getHelpUrl(){		
		return currentUrl;
	}
	
	/*
	 * Update current help url with new locale and version.
	 * @param Locale locale
	 * @param Context context, app context
	 */
	public static void update(Locale locale, Context context){
		
		// currentLocale is set only after a successful build, so a failed version lookup is
		// retried on the next call with the same locale.
		if (currentLocale.equals(locale.toString())) {
			return;
		}
		
		String version = getMarketVersion(context);
		if (TextUtils.isEmpty(version)) {
      		return;
        }
		
		currentUrl = buildUrl(locale, version);
    	currentLocale = locale.toString();
    	
	}
}
