/*
 * Decides whether connecting to a broker should first redirect through an external sign-in URL,
 * and builds and launches that redirect. The per-broker hostname and spId are kept in
 * DatabaseAdapter, read back to decide, then cleared once a redirect is built. The redirect goes
 * either to an app URL or a web URL, depending on what the device's package manager can resolve.
 * If the activity is not resumed, the launch is deferred: a flag is set on the UI thread and
 * launchPendingIntent fires the saved intent later. A single shared instance holds this state and
 * the activity it was created with.
 */
package com.solbevo.horizon.client.android;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AccessPolicyController {

    /**
     * Set on the UI thread when a redirect is deferred and cleared by launchPendingIntent, so each
     * deferred intent is started at most once.
     */
    private boolean launchRequested = false;
    private Set<String> registeredUrls = new HashSet<String>();
    private SolbevoHorizonPcoipActivity activity;
    /**
     * Holds the most recently built redirect intent; each startWs1Redirect call that gets past its
     * checks replaces it.
     */
    private Intent pendingIntent;
    public boolean launchPending;

    /**
     * Once created, getInstance ignores its argument, so resetInstance must be called before a
     * different activity can be bound.
     */
    private static AccessPolicyController instance;

    private AccessPolicyController(SolbevoHorizonPcoipActivity readyActivity) {
        activity = readyActivity;
    }

    public static void resetInstance() { instance = null; }

    public static AccessPolicyController getInstance(SolbevoHorizonPcoipActivity readyActivity) {
        if (instance == null) {
            instance = new AccessPolicyController(readyActivity);
        }
        return instance;
    }

    public class Ws1Info {
        public String ws1Hostname;
        public String spId;
        public String spUrl;
        public String resourceName;
        public String relayInfo;
    }

    /**
     * Returns null for an empty URL or when the broker has no stored row. Only the hostname and
     * spId are filled in; the URL, resource and relay fields are left for the caller.
     */
    private Ws1Info buildWs1Info(final String brokerUrl) {
        Ws1Info result = null;
        if (TextUtils.isEmpty(brokerUrl))
            return null;

        BrokerInfo brokerInfo = DatabaseAdapter.getBroker(activity,
                "com_solbevo_horizon_client_android_db_server_url", brokerUrl);
        if (brokerInfo != null) {
            result = new Ws1Info();
            result.ws1Hostname = brokerInfo.ws1Hostname;
            result.spId = brokerInfo.ws1SpId;
        }

        return result;
    }

    private boolean canOpenHttps() {
        return canResolveUrl("https://");
    }

    /**
     * True when at least one activity can handle ACTION_VIEW for the URI; canOpenHttps uses a bare
     * https URI to check whether any web handler exists.
     */
    private boolean canResolveUrl(String url) {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        List<ResolveInfo> list = activity.getPackageManager().
                queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    private boolean canOpenUrl(String url) {
        return canResolveUrl(url);
    }

    public void addUrl(String url) {
        registeredUrls.add(url);
    }

    public void clearUrls() {
        registeredUrls.clear();
    }

    /**
     * Clears the flag before checking the activity, so a request made while no activity is set is
     * dropped rather than kept.
     */
    public void launchPendingIntent() {
        if (!launchRequested) {
            return;
        }

        launchRequested = false;
        if (activity == null) {
            return;
        }

        activity.startActivity(pendingIntent);
        ((SolbevoHorizonApplication)activity.getApplication()).onActivityDestroyed(activity);
    }

    public Set getUrls() {
        return registeredUrls;
    }

    public boolean hasWs1Hostname(final String brokerUrl) {

        Ws1Info info = buildWs1Info(brokerUrl);

        if (info != null && !TextUtils.isEmpty(info.ws1Hostname)) {
            return true;
        } else
            return false;
    }

    public boolean startWs1Redirect(final String brokerUrl, ConnectionParams params) {


        // && binds tighter than ||, so this bails out when params asks to skip the redirect, or
        // when no hostname is stored, whether or not params is null.
        if (params != null && params.skipsWs1Redirect() || !hasWs1Hostname(brokerUrl)) {
            launchPending = false;
            return false;
        }

        Ws1Info info = buildWs1Info(brokerUrl);
        if (info == null) {
            launchPending = false;
            return false;
        }

        // Clears the stored hostname and spId now that info holds them, so a later call for this
        // broker does not redirect again unless they are saved anew.
        saveWs1Hostname(brokerUrl, null);
        Uri brokerUri = Uri.parse(brokerUrl);
        // Only the host part of the broker URL is kept; the scheme, port and path are dropped.
        info.spUrl = brokerUri.getHost();
        if (params != null) {
            info.resourceName = params.farmName;
            if (params.args != null) {
                info.relayInfo = "args=" + Uri.encode(params.args);
            }
        }
        List<String> urlSpecs = new ArrayList<String>();
        String ws1Url = activity.getWs1AppUrl(info);
        // The app URL is kept only when some app handles it and no activity handles https; in
        // every other case the web URL is used.
        if (canOpenUrl(ws1Url)) {
            if (!canOpenHttps()) {
            } else {
                ws1Url = activity.getWs1WebUrl(info);
            }
        } else {
            ws1Url = activity.getWs1WebUrl(info);
        }

        Uri webpage = Uri.parse(ws1Url);
        pendingIntent = new Intent(Intent.ACTION_VIEW, webpage);
        AppLog.debug("AccessPolicyController", "Generated the URL redirected to ws1: " + ws1Url);
        // When the activity is not in the foreground, the intent is not started here. The
        // UI-thread task marks it requested and quits the app, and launchPendingIntent starts it
        // later.
        if (!activity.resumed) {
            launchPending = true;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    launchRequested = true;
                    activity.quitApp();
                }
            });
        } else {
            activity.startActivity(pendingIntent);
        }
        return true;
    }

    public void saveBrokerInfo(final String brokerUrl, final String hostname, final String spId) {

        if (TextUtils.isEmpty(brokerUrl))
            return;

        // An empty hostname clears both the hostname and the spId, and the spId argument is then
        // ignored.
        if (TextUtils.isEmpty(hostname)) {
            DatabaseAdapter.setWs1Info(activity, brokerUrl, null, null);
        } else {
            DatabaseAdapter.setWs1Info(activity, brokerUrl, hostname, spId);
        }
    }

    public void saveWs1Hostname(final String brokerUrl, final String hostname) {

        AppLog.debug("AccessPolicyController", "Broker url: " + brokerUrl + " ws1 host: " + hostname);
        if (TextUtils.isEmpty(brokerUrl))
            return;

        // Guarded on this, so the two-step clear of spId and hostname cannot interleave with
        // another save made through this instance.
        synchronized (this) {
            if (TextUtils.isEmpty(hostname)) {
                DatabaseAdapter.setWs1SpId(activity, brokerUrl, null);
                DatabaseAdapter.setWs1Hostname(activity, brokerUrl, null);
            } else {
                // A non-empty hostname replaces only the hostname and leaves any stored spId as it
                // was.
                DatabaseAdapter.setWs1Hostname(activity, brokerUrl, hostname);
            }
        }
    }

    public void saveServerValue(final String brokerUrl, final String spId) {

        // Nothing is written if either value is empty, so an spId cannot be cleared through this
        // method.
        if (TextUtils.isEmpty(brokerUrl) || TextUtils.isEmpty(spId))
            return;

        DatabaseAdapter.setWs1SpId(activity, brokerUrl, spId);
    }
}
