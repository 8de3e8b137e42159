/*
 * Static helpers for launch URIs. They parse a URI into ConnectionParams and rebuild broker URLs
 * with a mid query. They read query values and classify SecurID token URIs. They map
 * LaunchException codes to message resources. They also decide whether a new launch matches the
 * current session or a launch item. isSessionMatch uses getUrlLabel and brokerUrlWithMid to
 * compare broker addresses, then checks session id, pin, user and domain in that order.
 */
package com.solbevo.horizon.client.android;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.solbevo.horizon.client.android.cdk.AuthInfo;
import com.solbevo.horizon.client.android.cdk.LaunchItemConnection;
import com.solbevo.horizon.client.android.cdk.UrlLabel;

import java.net.URI;
import java.util.Locale;

/* ******************************************************
 * Helper methods for processing a launch URI.
 ********************************************************/
public class LaunchUriUtils {

    // cache of previous label
   private static UrlLabel cachedLabel;

    /**
     * Rejects logoff and start-session actions that name no farm, throwing code 0, which
     * getErrorMessageId maps to the no-launch-item message; a null parse result is returned as is.
     */
    public static ConnectionParams parseLaunchItem(Uri launchUri) throws LaunchException {
        ConnectionParams connectionParams = ConnectionUriParser.parseConnectionUri(launchUri);
        if (connectionParams != null && ("logoff".equalsIgnoreCase(connectionParams.action) || 
        	"start-session".equalsIgnoreCase(connectionParams.action)) && 
        	TextUtils.isEmpty(connectionParams.farmName)) 
        {
            throw new LaunchException(connectionParams, 0);
        }
    	return connectionParams;
    }

    public static String brokerUrlWithMid(String brokerUrl, String mid) {
        if (!TextUtils.isEmpty(brokerUrl) && !TextUtils.isEmpty(mid)) {
            UrlLabel label = new UrlLabel(brokerUrl);           
            return label.getBrokerUrl() + "?mid=" + mid;
        }
        return brokerUrl;
    }

    /**
     * Matches the parameter name without regard to case but decodes the value from the original
     * text, so its case is kept. Returns null when there is no query or no match.
     */
    public static String getQueryParam(Uri uri, String name) {
        String query = uri.getQuery();
        if (TextUtils.isEmpty(query)) {
            return null;
        }
        String lowerCaseQuery = query.toLowerCase(Locale.US);
        name = name.toLowerCase(Locale.US);
        String value = null;
        String[] uriTokens = query.split("&");
        String[] lowerCaseUriTokens = lowerCaseQuery.split("&");
        // Scans from the last token and keeps only the first hit, so the last occurrence wins; for
        // "a=1&A=2" and name "a" the result is "2".
        for (int i = lowerCaseUriTokens.length - 1; i >= 0; i--) {
            if (lowerCaseUriTokens[i].startsWith(name + "=") && value == null) {
                // The lowered and original queries split into the same tokens, so index i finds
                // the original spelling of the value.
                int pos = uriTokens[i].indexOf("=");
                if (pos >= 0) {
                    value = Uri.decode(uriTokens[i].substring(pos + 1));
                }
            }
        }
        return value;
    }

    public static int getSecureIdType(Uri launchUri) {
        int secureIdType = -1;
        if (launchUri == null) {
            return secureIdType;
        }

        URI dummyUri = null;
        try {
            // URI.create throws IllegalArgumentException on malformed input, which is reported as
            // -1 instead of propagating.
            dummyUri = URI.create(launchUri.toString());
        } catch(IllegalArgumentException ex) {
            return secureIdType;
        }

        String scheme = dummyUri.getScheme();
        String host = dummyUri.getHost();
        String path = dummyUri.getPath();

        if ( (("http".equals(scheme) && "127.0.0.1".equals(host) && "/securid/ctf".equals(path)) ||
              ("viewclient-securid".equals(scheme) && "ctf".equals(host))) ) {
            secureIdType = 0;
        } else if ( (("http".equals(scheme) && "127.0.0.1".equals(host) && "/securid/ctkip".equals(path)) ||
              ("viewclient-securid".equals(scheme) && "ctkip".equals(host))) ) {
            secureIdType = 1;
        } else if ("file".equals(scheme)) {
            secureIdType = 2;
        }

        return secureIdType;
    }

    /**
     * Returns the resource ID for the error message corresponding to the error code of the given exception.
     * 
     * @param launchException An exception produced by {@link #parseLaunchItem}.
     * @return A resource ID for the error message corresponding to the exception's error code.
     */
    public static int getErrorMessageId(LaunchException launchException) {
        int errorCode = launchException.getCode();
        switch (errorCode) {
        case 0:
            return R.string.connection_url_error_no_launch_item;
        case 1:
            return R.string.connect_to_url_error_bad_host_name;
        // Any code other than 0 or 1 falls back to the general message.
        default:
            return R.string.connection_url_error_general;
        }
    }

    /**
     * Returns cachedLabel when it is set, otherwise a new label for brokerUrl.
     */
    private static UrlLabel getUrlLabel(String brokerUrl) {
        if (cachedLabel != null) {
            return cachedLabel;
        }
        return new UrlLabel(brokerUrl);
    }

    /**
     * Checks run in order and the first decisive one returns: a missing current broker URL, then
     * the broker URL including mid, then session id, then pin, then username and finally domain.
     */
    public static boolean isSessionMatch(ConnectionParams currentParams, ConnectionParams newParams, String currentBrokerUrl,
    		AuthInfo authInfo) {
        if (newParams == null) {
            // new and current params are considered to be the same if there are no new params.
        	return true;
        }

        // Without a current broker there is nothing to match a non-null new launch against.
        if (currentBrokerUrl == null) {
        	return false;
        }

        UrlLabel label = getUrlLabel(newParams.getServerUrl());
        // Appends "?mid=" when the new params carry a mid, so a launch differing only by mid does
        // not match; the comparison ignores case.
        String brokerUrl = brokerUrlWithMid(label.getBrokerUrl(), newParams.mid);

        if (brokerUrl == null || !brokerUrl.equalsIgnoreCase(currentBrokerUrl)) {
        	return false;
        }

        // A session id, when present, decides alone: it must equal the current id exactly, and a
        // missing current params or id gives false.
        final String newSessionId = newParams.horizonid;
        if (!TextUtils.isEmpty(newSessionId)) {
        	final String currentSessionId = currentParams != null ? currentParams.horizonid : null;
        	return newSessionId.equals(currentSessionId);
        }

        if (!TextUtils.isEmpty(newParams.pin)) {
        	// when newParams contains pin, sessions are considered distinct even if other credentials match
        	return false;
        }

        // With no authInfo, a match needs a launch with no user; otherwise names compare ignoring
        // case, and a launch with no user never matches.
        final String newUsername = newParams.userInfo;
        if (authInfo == null) {
            return newUsername == null;
        } else if (newUsername == null) {
		    return false;
        } else if (!newUsername.equalsIgnoreCase(authInfo.username)) {
            return false;
        }
 
        // The new domain must equal the upper-cased authInfo domain exactly, so "CORP" matches a
        // stored "corp" but a new "corp" does not.
        final String newDomain = newParams.domainName;
        if (newDomain == null) {
            return false;
        } else {
            if (!newDomain.equals(authInfo.domain.toUpperCase(Locale.US))) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * A null params means "no filter" and matches any item; otherwise farmName must equal the
     * item's id or its name exactly, and a missing farmName matches nothing.
     */
    public static boolean matchesConnection(ConnectionParams connParams, LaunchItemConnection launchItem) {
        if (connParams == null) {
            return true;
        }
        final String itemId = connParams.farmName;
        if (itemId == null) {
            return false;
        }
        if (itemId.equals(launchItem.id)) {
            return true;
        }
        if (itemId.equals(launchItem.name)) {
            return true;
        }
        return false;
    }

    /**
     * Shows the mapped message as a long toast in the given context.
     */
    public static void showLaunchError(Context context, LaunchException launchException) {
        Toast.makeText(context, getErrorMessageId(launchException), Toast.LENGTH_LONG).show();
    }
}
