/*
 * Drives the broker sign-in: one broker client, made in onCreate, calls back here for each login
 * step, and each step opens a prompt screen whose answer comes back through onActivityResult and
 * is handed to the client. At startup, startupCheck either asks the old app's permission screen or
 * follows a launch link (handleIntent); with no link it shows the saved servers as a dashboard, or
 * a welcome layout when none is saved. connectToBroker starts a login, and onLaunchItemPrompt then
 * either launches an item already chosen (from the dashboard's recent items or from a link) or
 * opens the launch-item selector. Much state is shared between these steps: brokerUrl, the parsed
 * link, the SAML artifact, the pending launch, the current task and the prompt intent held by
 * startPrompt; resetToStart clears it and shows the servers again. Subclasses supply the waiting
 * view.
 */
package com.solbevo.horizon.client.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.UserManager;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.solbevo.horizon.client.android.cdk.AuthInfo;
import com.solbevo.horizon.client.android.cdk.Client;
import com.solbevo.horizon.client.android.cdk.ErrorInfo;
import com.solbevo.horizon.client.android.cdk.IconInfo;
import com.solbevo.horizon.client.android.cdk.LaunchItemConnection;
import com.solbevo.horizon.client.android.cdk.LaunchItemInfo;
import com.solbevo.horizon.client.android.cdk.Ssl;
import com.solbevo.horizon.client.android.cdk.Task;
import com.solbevo.horizon.client.android.cdk.UrlLabel;
import com.solbevo.horizon.client.android.derivedcredentials.SmartcardManager;
import com.solbevo.horizon.client.android.util.SharedPreferencesUtil;
import com.solbevo.horizon.client.android.util.Utility;

import java.io.File;
import java.lang.ref.WeakReference;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import migration.DataBackupMigrator;
import migration.MigrationCallback;
import smartcard.CertificateInfo;
import smartcard.CertificateType;
import smartcard.CredentialEntry;

/**
 * The host of the broker flow. It owns the main broker client, answers its callbacks by starting
 * the prompt of each login step and handing the prompt's answer back through
 * {@link Client#submitAuthInfo(AuthInfo)}, shows the launch items, and keeps the saved servers:
 * the welcome screen when there is none, the dashboard otherwise. Prompts built on BaseActivity
 * report themselves here as the prompt page.
 */
public abstract class AbstractHorizonActivity extends AppCompatActivity
        implements Client.OnLaunchItemListener, View.OnClickListener, MigrationCallback {

    public enum QuitReason {
        QuitForLockSession, QuitForReconnection, QuitForSomeErrors, QuitForURIConnection, QuitFromConnection
    }

    /**
     * Set through setUrlHandlingStage: ConnectingOrTakingAction when a login or launch starts,
     * DesktopListIsNotShowing when the servers are reloaded or the broker sends its launch items.
     */
    public enum UrlHandlingStage {
        ConnectingOrTakingAction, DesktopIsShowing, DesktopListIsNotShowing, LaunchItemDaaSMultiSiteRedirection
    }

    private static final String TAG = "AbstractHorizonActivity";
    /**
     * Key of the AuthInfo sent to every login prompt; onAuthResult reads the answered copy back
     * from the result under the same key.
     */
    static final String EXTRA_AUTH_INFO = "com.solbevo.horizon.client.android.cdk.authInfo.AuthInfo";
    /** Recent items ("broker URL/id") removed by the user, which the broker's recent list holds until launched again. */
    private static final String REMOVED_RECENT_ITEMS = "com.solbevo.horizon.client.android.REMOVED_RECENT_ITEMS";
    /**
     * Key under which the dashboard returns the URL of the chosen server.
     */
    static final String EXTRA_BROKER_URL = "com.solbevo.horizon.client.android.brokerListPrompt.BrokerUrl";
    /** Named, not linked: the selector is built with the launch-item screens. */
    static final String LAUNCH_ITEM_SELECTOR = "com.solbevo.horizon.client.android.LaunchItemSelectorPrompt";
    /**
     * Column used to look up a saved server by its broker URL in DatabaseAdapter.
     */
    static final String SERVER_URL_KEY = "com_solbevo_horizon_client_android_db_server_url";
    /**
     * Request codes of the screens started from here; onActivityResult branches on them, and
     * startPrompt records the last one in pendingRequestCode.
     */
    static final int REQUEST_ADD_SERVER = 1;
    static final int REQUEST_AUTH = 2;
    static final int REQUEST_LAUNCH_ITEMS = 3;
    static final int REQUEST_DASHBOARD = 4;
    static final int REQUEST_EDIT_SERVER = 7;
    static final int REQUEST_IMPORT_TOKEN = 12;
    static final int REQUEST_TOKENS = 13;
    static final int REQUEST_SETTINGS = 3000;
    /** The old app's permission screen, whose answer brings that app's servers and settings over. */
    static final int REQUEST_OLD_APP_DATA = 1001;
    /** Session slots: SessionActivity1-4 in the foreground, SessionService5-8 in the tray. */
    private static final int MAX_SESSIONS = 4;

    /**
     * The values getSecurityLevel chooses between, one for each SSL verification mode.
     */
    protected static int securityLevelFull;
    protected static int securityLevelConfirm;
    protected static int securityLevelInsecure;

    protected boolean appSession;
    protected boolean desktopShowing;
    /**
     * When true, onCreate does only the superclass work and finishApp leaves the broker client
     * connected.
     */
    protected boolean alreadyInitialized;
    protected boolean cancelRequested;
    protected boolean fromLauncherShortcut;
    /**
     * Cleared by onReAuthTaskDone and resetAlarmState; while true, a chosen item is launched
     * through checkAuthStatus instead of directly, and prompts and the selector are told the
     * session is locked.
     */
    protected boolean idleLocked;
    protected boolean keepProcessAlive;
    protected boolean lockPending;
    protected boolean progressShowing;
    /**
     * The inverse of setLaunchFlag's argument; onErrorInfo sends errors to the prompt page only
     * while this is true.
     */
    protected boolean promptActive;
    protected boolean reconnectOnResume;
    protected boolean sessionLimitHit;
    protected boolean sessionRunning;
    protected boolean ssoLoginPending;
    protected boolean virtualSmartcardEnabled;
    /**
     * Set when a launch link started the login and reset by clearIntent.
     */
    public boolean launchedFromUri;
    public boolean launchingAppSession;
    public boolean quitRequested;
    public boolean secondaryDisplayAllowed;
    public boolean resumed;

    /**
     * The client that carries the whole login and launch; this activity is its listener, so every
     * callback below comes from it.
     */
    protected Client brokerClient;
    protected ClientRegistry clientManager;
    protected DelayedAlarm idleAlarm;
    protected ViewInflater viewFactory;
    /**
     * Set by prompt screens through setPromptPage; while it is set, reloadDesktops opens no second
     * dashboard, and clearPendingDialogs finishes it.
     */
    protected BaseActivity promptPage;
    private final DataBackupMigrator migrator = new DataBackupMigrator(this);
    protected String brokerUrl;
    /**
     * Always assigned together with brokerUrl in connectToBroker.
     */
    protected String brokerUrlCache;
    protected String lastAgentAddress;
    /**
     * The item being launched; onGetAuthStatusTaskDone and onReAuthTaskDone connect it once the
     * broker's auth check finishes.
     */
    protected LaunchItemConnection launchingConnection;
    /**
     * The item that logoffAndReconnect logs off and connects again; nothing happens there while it
     * is null.
     */
    protected LaunchItemConnection lastLaunchConnection;
    protected LaunchItemConnection retryConnection;
    protected LaunchItemConnection activeConnection;
    /**
     * A recent item picked on the dashboard; it waits through the login and is consumed by
     * onLaunchItemPrompt.
     */
    protected LaunchItemConnection pendingSelection;
    /**
     * Read when the selector answers with session resumption; only entries with remotable assets
     * and no active session are queued.
     */
    protected LaunchItemConnection[] appSessionConnections;
    /**
     * All launch items of the last broker answer, desktops first and then applications.
     */
    protected LaunchItemConnection[] launchItems;
    /**
     * Items waiting for a free session slot; connectNextDesktop takes them from the front.
     */
    protected List<LaunchItemConnection> pendingCleanupItems = new ArrayList<LaunchItemConnection>();
    protected HashMap<String, String> appShiftIconPaths = new HashMap<String, String>();
    /**
     * Icon paths keyed by the icon id the broker reports, and by item id for recent items; copies
     * are sent to the selector.
     */
    protected Map<String, String> launchItemIconPaths = new HashMap<String, String>();
    protected List<BrokerInfo> brokerInfos;
    /**
     * The parameters of the launch link being followed; read by the prompts for user, domain and
     * accounts and cleared by clearIntent.
     */
    protected ConnectionParams parsedUrlLink;
    protected AuthInfo savedAuthInfo;
    protected Task currentTask;
    protected Task pendingTask;
    protected Intent importTokenIntent;
    public Intent pendingLaunchIntent;
    /**
     * The request code of the last startPrompt call.
     */
    protected int pendingRequestCode;
    protected long pendingRequestId = -1L;
    protected QuitReason quitReason;
    /**
     * Starts as DesktopListIsNotShowing until a login or launch begins.
     */
    protected UrlHandlingStage urlHandlingStage = UrlHandlingStage.DesktopListIsNotShowing;
    protected int sidebarWidth;
    protected Button addServerButton;
    protected ImageButton helpButton;

    /** The prompt started last, kept until it answers, with what the page saved into it. */
    private Intent heldIntent;
    /** The login step whose answer is pending in the OAuth custom tab. */
    private AuthInfo oauthAuthInfo;
    /**
     * Taken from a launch link or applyWs1Saml; onAuthInfoPrompt uses it once to answer the
     * broker's SAML step without a prompt, then drops it.
     */
    private String samlArtifact;
    private AlertDialog quitDialog;
    /** The user let the login go on past a certificate that could not be verified. */
    private boolean certificateConfirmed;
    /**
     * Held weakly, so this reference alone does not keep a closed settings screen in memory;
     * clearPendingDialogs finishes it if it is still there.
     */
    private WeakReference<android.app.Activity> settingsPage;

    /**
     * Reads the system configuration, not this activity's, and compares the size bucket: a SMALL
     * or NORMAL screen counts as a phone, LARGE or XLARGE does not.
     */
    public static boolean isPhone() {
        return (Resources.getSystem().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A second pass keeps the existing client, registry and flags untouched.
        if (alreadyInitialized) {
            return;
        }
        AuthInfo.init();
        HelpUrls.update(getResources().getConfiguration().locale, this);
        brokerInfos = managedBrokers();
        // Biometric-only is on only when fingerprint hardware exists and at least one finger is
        // enrolled; a missing FingerprintManager service leaves it off.
        FingerprintManager fingerprints = getSystemService(FingerprintManager.class);
        FingerprintPrompt.useBiometricOnly = fingerprints != null && fingerprints.isHardwareDetected()
                && fingerprints.hasEnrolledFingerprints();
        viewFactory = new ViewInflater(this);
        clientManager = ClientRegistry.getInstance();
        // The broker client has no parent client; listener, recent-item cache file and registry
        // entry are all set before any login can start.
        brokerClient = new Client(Client.Type.BrokerClient, null);
        brokerClient.setOnLaunchItemListener(this);
        brokerClient.getRecentLaunchItemsListener().setCacheFile(new File(getFilesDir(), "recent-desktops.xml"));
        clientManager.setActiveClient(brokerClient);
    }

    /** The servers that the device's management sets in the app's managed configuration (res/xml/app_restrictions). */
    private List<BrokerInfo> managedBrokers() {
        // The restrictions bundle holds "broker_list" as an array of bundles, each mapped field by
        // field into a BrokerInfo; with no array the list is empty.
        List<BrokerInfo> brokers = new ArrayList<BrokerInfo>();
        Parcelable[] list = ((UserManager) getSystemService(USER_SERVICE))
                .getApplicationRestrictions(getPackageName()).getParcelableArray("broker_list");
        for (int i = 0; list != null && i < list.length; i++) {
            // Each entry is cast to Bundle, so the restriction schema must store bundles here.
            Bundle entry = (Bundle) list[i];
            BrokerInfo info = new BrokerInfo();
            info.serverUrl = entry.getString("server_url");
            info.nickname = entry.getString("nickname");
            info.windowsUsername = entry.getString("username");
            info.domain = entry.getString("domain");
            brokers.add(info);
        }
        return brokers;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tracks foreground state for code that checks the public resumed field.
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so that a later getIntent, for instance in followLinkOrShowServers
        // after the licence is accepted, sees this new intent.
        setIntent(intent);
        // While the licence is pending a link waits: after Accept, startupCheck follows it.
        if (!Utility.isEulaRequired() || !SharedPreferencesUtil.isEulaPending(this)) {
            handleIntent(intent);
        }
    }

    /**
     * The first screen. Where the old app is installed and its data was not yet brought over, its permission screen
     * is asked first (its answer brings the data over, then the start goes on).
     */
    protected void startupCheck() {
        // The permission screen is requested only while the backup flag is unset and the old app
        // is installed; its answer arrives as REQUEST_OLD_APP_DATA.
        if (!SharedPreferencesUtil.isBackUpDataFromOldApp() && migrator.isOldAppInstalled(this)) {
            migrator.requestPermissionActivity(this);
        } else {
            followLinkOrShowServers();
        }
    }

    /** Nothing of the old app can be brought over: the start goes on. */
    @Override
    public void onPermissionActivityMissing() {
        followLinkOrShowServers();
    }

    /** A launch link is followed, otherwise the saved servers are shown. */
    private void followLinkOrShowServers() {
        // handleIntent returns true when it acted on the intent, even on an OAuth failure, where
        // resetToStart shows the servers itself; only false leads to the server list here.
        if (!handleIntent(getIntent())) {
            showDesktopList();
        }
    }

    /**
     * Follows a launch link or the OAuth redirect carried by intent. Returns false when the intent
     * carries neither.
     */
    private boolean handleIntent(Intent intent) {
        // An intent with no data URI is neither a link nor a redirect.
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null) {
            return false;
        }
        // The OAuth redirect answers the step stored in oauthAuthInfo; that step is dropped
        // whatever the outcome, and a FAIL result sends the user back to the start.
        if ("horizon-client".equalsIgnoreCase(uri.getScheme()) && "redirect".equalsIgnoreCase(uri.getHost())) {
            if (OAuthManager.getInstance().handleAuthCallback(this, uri, oauthAuthInfo, brokerUrl)
                    == OAuthManager.AuthResult.FAIL) {
                resetToStart();
            }
            oauthAuthInfo = null;
            return true;
        }
        // getSecureIdType returns -1 for a URI that is no token link; otherwise the type is stored
        // and the import prompt gets the URI.
        int tokenType = LaunchUriUtils.getSecureIdType(uri);
        if (tokenType != -1) {
            saveTokenType(tokenType);
            startPrompt(new Intent(this, ImportTokenPrompt.class).setData(uri), REQUEST_IMPORT_TOKEN);
            return true;
        }
        ConnectionParams params;
        // A link that does not parse shows its error and returns false, so the caller falls back
        // to the server list.
        try {
            params = LaunchUriUtils.parseLaunchItem(uri);
        } catch (LaunchException ex) {
            LaunchUriUtils.showLaunchError(this, ex);
            return false;
        }
        if (params == null) {
            return false;
        }
        String serverUrl = params.getServerUrl();
        // The broker URL is derived from the link's server URL; when no broker URL comes out, the
        // link is ignored.
        String url = new UrlLabel(serverUrl).getBrokerUrl();
        if (url == null) {
            return false;
        }
        // The link's parameters, its SAML artifact and its shortcut origin are kept for the
        // prompts that follow; the server is saved before the login begins.
        parsedUrlLink = params;
        launchedFromUri = true;
        fromLauncherShortcut = params.fromshortcut;
        samlArtifact = params.samlArgs;
        saveBroker(this, url, serverUrl);
        connectToBroker(url);
        return true;
    }

    /** Adds the server to the saved ones unless it is there already, named by its label. */
    protected void saveBroker(Context context, String brokerUrl, String serverUrl) {
        // Inserts only when no saved server has this broker URL, so following the same link twice
        // keeps one entry and its saved settings.
        if (DatabaseAdapter.getBroker(context, SERVER_URL_KEY, brokerUrl) == null) {
            DatabaseAdapter.insertBroker(context, brokerUrl, new UrlLabel(serverUrl).getLabel(), false);
        }
    }

    /**
     * Signs in to the broker: the client asks for each login step, then hands the launch items. The
     * library is told first whether the user allows anonymous (unauthenticated) login.
     */
    protected void connectToBroker(String url) {
        // certificateConfirmed is reset for every login, so the trust that onLoginTaskDone stores
        // reflects only this login's certificate answer.
        brokerUrl = brokerUrlCache = url;
        certificateConfirmed = false;
        setUrlHandlingStage(UrlHandlingStage.ConnectingOrTakingAction);
        showWaitingView();
        // With the anonymous-login setting on, the client is told it may use anonymous login;
        // otherwise the value is 0, no extra auth types.
        brokerClient.setHaveAuthTypes(Utility.getMigratedPreferences(this).getBoolean(
                "com.solbevo.horizon.client.android.settings.PREF_KEY_ANONYMOUS_LOGIN", false) ? AuthInfo.HAVE_AUTH_TYPE_ANONYMOUS : 0);
        // Starts the login; the client then calls onAuthInfoCacheLoad and onAuthInfoPrompt for
        // each step, and onLaunchItemPrompt at the end.
        brokerClient.getLaunchItems(new LaunchItemInfo(url));
    }

    /**
     * True when the servers table holds at least one saved server.
     */
    protected boolean hasConnectionServersTable(Context context) {
        return !DatabaseAdapter.hasNoBrokers(context,
                "com_solbevo_horizon_client_android_connection_servers_table");
    }

    protected void showDesktopList() {
        hideWaitingView();
        reloadDesktops(true);
    }

    protected void onMainViewShown() {
        reloadDesktops(true);
    }

    /** The dashboard of saved servers, or the welcome screen when there is none. */
    protected void reloadDesktops(boolean firstShow) {
        // The dashboard is opened only when no prompt page is showing, so a reload while a prompt
        // is up adds no second dashboard.
        setUrlHandlingStage(UrlHandlingStage.DesktopListIsNotShowing);
        if (hasConnectionServersTable(this)) {
            if (promptPage == null) {
                // Recent items the user removed are filtered out by the key "broker URL/id":
                // removing item d1 of broker URL u stores "u/d1", and that item is skipped here
                // until connectItem launches it again.
                LaunchItemConnection[] recent = brokerClient.getRecentLaunchItemsListener().getRecentLaunchItems();
                List<LaunchItemConnection> kept = new ArrayList<>();
                Set<String> removedItems = removedRecentItems();
                for (LaunchItemConnection conn : recent == null ? new LaunchItemConnection[0] : recent) {
                    if (!removedItems.contains(conn.authInfo.brokerUrl + "/" + conn.id)) {
                        kept.add(conn);
                    }
                }
                onRecentItemsLoaded(kept.toArray(new LaunchItemConnection[0]));
                Intent intent = new Intent(this, DashboardPrompt.class);
                // firstShow reaches the dashboard as NeedCheckLogOption; reloads after a prompt
                // pass false.
                intent.putExtra("com.solbevo.horizon.client.android.NeedCheckLogOption", firstShow);
                startPrompt(intent, REQUEST_DASHBOARD);
            }
            return;
        }
        // Welcome layout: with no add-server button in the current layout nothing is shown or
        // wired.
        View addServer = findViewById(R.id.button_add_server);
        if (addServer == null) {
            return;
        }
        View welcome = addServer;
        // Climbs from the button to the ancestor whose parent is the view with id frame, stopping
        // early at the root if no such parent exists.
        while (welcome.getParent() instanceof View && ((View) welcome.getParent()).getId() != R.id.frame) {
            welcome = (View) welcome.getParent();
        }
        // Only that ancestor stays visible among the frame's children; every sibling is set to
        // GONE.
        if (welcome.getParent() instanceof ViewGroup) {
            ViewGroup frame = (ViewGroup) welcome.getParent();
            for (int i = 0; i < frame.getChildCount(); i++) {
                frame.getChildAt(i).setVisibility(frame.getChildAt(i) == welcome ? View.VISIBLE : View.GONE);
            }
        }
        addServer.setOnClickListener(this);
        View help = findViewById(R.id.help_url);
        if (help != null) {
            help.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Add server opens the address prompt, whose answer arrives as REQUEST_ADD_SERVER; help
        // opens the help URL through a browser chooser.
        if (v.getId() == R.id.button_add_server) {
            startPrompt(new Intent(this, BrokerAddressPrompt.class), REQUEST_ADD_SERVER);
        } else if (v.getId() == R.id.help_url) {
            Intent help = new Intent(Intent.ACTION_VIEW, Uri.parse(HelpUrls.getHelpUrl()));
            startActivity(Intent.createChooser(help, getString(R.string.choose_browser)));
        }
    }

    private void startPrompt(Intent intent, int requestCode) {
        // The intent is held until onActivityResult, so saveIntentExtra can add to it in the
        // meantime; the request code is stored as well.
        heldIntent = intent;
        pendingRequestCode = requestCode;
        startActivityForResult(intent, requestCode);
    }

    public void setPromptPage(BaseActivity page) {
        promptPage = page;
    }

    public void saveIntentExtra(String key, ArrayList<String> data) {
        // Without a held intent the data is dropped.
        if (heldIntent != null) {
            heldIntent.putStringArrayListExtra(key, data);
        }
    }

    public void clearHeldIntent() {
        heldIntent = null;
    }

    /** Set while the prompt page is paused by what it launched, cleared when it is back in front. */
    public void setLaunchFlag(boolean launching) {
        // Inverted: launching true means the prompt page is not active.
        promptActive = !launching;
    }

    /** The settings screen, which is no prompt page, is closed with the prompts. */
    public void onSettingsOpened(android.app.Activity settings) {
        settingsPage = new WeakReference<android.app.Activity>(settings);
    }

    // Client callbacks

    @Override
    public void onAuthInfoPrompt(Client client, Task task, AuthInfo authInfo) {
        // The task is stored so that onAuthResult can cancel it when the prompt is dismissed.
        currentTask = task;
        int type = authInfo.authInfoType;
        // A SAML step is answered at once from the link's artifact, which is then cleared, so a
        // second SAML step opens no prompt and gets no artifact here.
        if (type == AuthInfo.TYPE_SAML && samlArtifact != null) {
            authInfo.secret = PinCache.toSecret(samlArtifact.toCharArray());
            samlArtifact = null;
            client.submitAuthInfo(authInfo);
            return;
        }
        if (type == AuthInfo.TYPE_PEER_CERTIFICATE) {
            confirmCertificate(client, authInfo);
            return;
        }
        Class<?> prompt = null;
        Intent intent = new Intent();
        if (type == AuthInfo.TYPE_WINDOWS_PASSWORD) {
            // A password saved for the fingerprint waits in the first slot for the finger.
            byte[] saved = PinCache.getInstance().getPin(0);
            // The fingerprint prompt is chosen only when the server's credential type is "BIO" and
            // a password waits in slot 0; otherwise the password prompt opens.
            prompt = "BIO".equals(authInfo.credentialType) && saved != null
                    ? FingerprintPrompt.class : WindowsPasswordPrompt.class;
            PinCache.clear(saved);
            // For a link login, the user name is the user part that splitUserDomain returns from
            // the link's user info, and the domain comes from the link.
            ConnectionParams link = parsedUrlLink;
            if (link != null) {
                intent.putExtra("EXTRA_FROM_URL_REQUEST", true);
                if (!TextUtils.isEmpty(link.userInfo)) {
                    intent.putExtra("EXTRA_USER_NAME", Utility.splitUserDomain(link.userInfo)[0]);
                }
                intent.putExtra("EXTRA_BROKER_DOMAIN", link.domainName);
            } else {
                // The saved domain, which onAuthInfoCacheLoad put in.
                intent.putExtra("EXTRA_BROKER_DOMAIN", authInfo.domain);
            }
        } else if (type == AuthInfo.TYPE_WINDOWS_PASSWORD_EXPIRED) {
            prompt = ChangeWindowsPasswordPrompt.class;
        } else if (type == AuthInfo.TYPE_SECURID_PASSCODE || type == AuthInfo.TYPE_SECURID_NEXT_TOKENCODE) {
            prompt = SecurIDCodePrompt.class;
            // A token user name from the link takes precedence over the one the broker sent.
            if (parsedUrlLink != null && parsedUrlLink.tokenUsername != null) {
                intent.putExtra("EXTRA_USER_NAME", parsedUrlLink.tokenUsername);
            } else {
                // The user that the broker sent (read-only), as the password prompt shows it.
                intent.putExtra("EXTRA_USER_NAME", authInfo.username);
            }
        } else if (type == AuthInfo.TYPE_SECURID_PIN_CHANGE) {
            prompt = SecurIDChangePinPrompt.class;
        } else if (type == AuthInfo.TYPE_SECURID_WAIT) {
            prompt = SecurIDWaitPrompt.class;
        } else if (type == AuthInfo.TYPE_DISCLAIMER) {
            prompt = DisclaimerPrompt.class;
        } else if (type == AuthInfo.TYPE_ANONYMOUS) {
            prompt = AnonymousLoginPrompt.class;
            if (parsedUrlLink != null) {
                intent.putExtra("EXTRA_FROM_URL", true);
                intent.putExtra("EXTRA_ANONYMOUS_ACCOUNT", parsedUrlLink.unauthenticatedAccessAccount);
            }
        } else if (type == AuthInfo.TYPE_OAUTH_CODE || type == AuthInfo.TYPE_OAUTH_REFRESH_TOKEN) {
            prompt = OAuthLoginPrompt.class;
            intent.putExtra("EXTRA_SERVER_URL", authInfo.brokerUrl);
            intent.putExtra("EXTRA_USER_PRINCIPAL", authInfo.username);
        } else if (type == AuthInfo.TYPE_CERT_AUTH || type == AuthInfo.TYPE_X509_CERTIFICATE) {
            prompt = SmartcardPrompt.class;
            // The virtual-smartcard setting is read per prompt; loadCertificates uses it to decide
            // whether to open the device's certificate chooser.
            virtualSmartcardEnabled = SharedPreferencesUtil.isDerivedCredentialsEnabled();
            intent.putExtra("EXTRA_USE_VIRTUAL_SMART_CARD", virtualSmartcardEnabled);
        }
        // An unknown step type opens nothing and submits nothing, so the task stays pending and
        // the waiting view stays up.
        if (prompt == null) {
            AppLog.error(TAG, "No prompt for auth type " + type);
            return;
        }
        hideWaitingView();
        intent.setClass(this, prompt);
        intent.putExtra(EXTRA_AUTH_INFO, authInfo);
        if (idleLocked) {
            intent.putExtra("EXTRA_RETURN_FROM", 25);
        }
        // The smartcard prompt opens only after loadCertificates has filled the certificate list;
        // every other prompt opens at once.
        if (prompt == SmartcardPrompt.class) {
            loadCertificates(intent);
        } else {
            startPrompt(intent, REQUEST_AUTH);
        }
    }

    /**
     * Lists the certificates that SmartcardPrompt offers, then opens it: the authentication certificates of the
     * virtual cards (derived credentials), else the one that the user picks in the device's store. KeyChain is
     * read off the main thread.
     */
    private void loadCertificates(final Intent prompt) {
        // The certificate list and the certificate-to-card map live on the application object, so
        // the smartcard prompt reads them from there; the map is cleared on each call.
        final SolbevoHorizonApplication app = (SolbevoHorizonApplication) getApplication();
        final KeyChainAliasCallback picked = alias -> {
            List<X509Certificate> certificates = new ArrayList<X509Certificate>();
            app.certificateMap.clear();
            try {
                if (alias != null) {
                    // The chosen alias comes first in the list, as the leaf of its chain (index
                    // 0).
                    certificates.add(KeyChain.getCertificateChain(this, alias)[0]);
                }
                // Only certificates of type AUTHENTICATION are offered, each mapped to the card it
                // belongs to.
                for (CertificateInfo card : virtualSmartcardEnabled
                        ? SmartcardManager.getInstance(this).getVirtualSmartcards() : new ArrayList<CertificateInfo>()) {
                    for (CredentialEntry entry : card.getCertificates()) {
                        if (entry.getType() == CertificateType.AUTHENTICATION) {
                            X509Certificate certificate = KeyChain.getCertificateChain(this, entry.getAlias())[0];
                            certificates.add(certificate);
                            app.certificateMap.put(certificate, card);
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.warnWithThrowable(TAG, "Could not read a certificate", e);
            }
            app.certificates = certificates.toArray(new X509Certificate[0]);
            // The prompt start is posted to the UI thread, since this callback can run on a worker
            // thread.
            runOnUiThread(() -> startPrompt(prompt, REQUEST_AUTH));
        };
        // With virtual cards on, the chooser is skipped and the callback runs on a new thread with
        // no alias; otherwise the device chooser offers RSA keys and calls back with the user's
        // pick, or null.
        if (virtualSmartcardEnabled) {
            new Thread(() -> picked.alias(null)).start();
        } else {
            KeyChain.choosePrivateKeyAlias(this, picked, new String[] {"RSA"}, null, null, -1, null);
        }
    }

    /**
     * Dialog 17: the licence agreement, pending on a first start where it is required; declining quits. 12 and 14:
     * the session timed out or the broker locked the login, which the next launch asks for again; 18: the agent's
     * address could not be resolved. OK on 12 or 18 goes back to the launch items.
     */
    @Override
    protected android.app.Dialog onCreateDialog(int id, Bundle args) {
        // The dialogs are not cancelable, so only their buttons close them; 14 has no OK action,
        // and after it the user stays where they are.
        if (id == 12 || id == 14 || id == 18) {
            return new AlertDialog.Builder(this).setCancelable(false).setMessage(id == 12
                    ? R.string.error_prompt_session_timed_out : id == 14 ? R.string.login_locked_message
                    : R.string.agent_address_unresolved_message).setPositiveButton(R.string.action_ok,
                    id == 12 || id == 18 ? (dialog, which) -> backToLaunchItems() : null).create();
        }
        // Ids not listed go to the superclass.
        if (id != 17) {
            return super.onCreateDialog(id, args);
        }
        return new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.eula_title)
                .setMessage(R.string.eula_message)
                .setPositiveButton(R.string.action_accept, (dialog, which) -> {
                    // Accepting stores the acceptance and then runs the startup that the licence
                    // held back.
                    com.solbevo.horizon.client.android.util.SharedPreferencesUtil.setEulaAccepted(this);
                    startupCheck();
                })
                .setNegativeButton(R.string.action_decline, (dialog, which) -> finishApp()).create();
    }

    /** The broker's certificate could not be verified: the user goes on or cancels the login. */
    private void confirmCertificate(final Client client, final AuthInfo authInfo) {
        hideWaitingView();
        // Only ERROR_CONFIRM and ERROR_CONFIRM_TUNNEL_CERT can be overridden; any other code gets
        // an error dialog with Cancel alone.
        boolean confirmable = authInfo.peerCertificatesErrorCode == Ssl.ERROR_CONFIRM
                || authInfo.peerCertificatesErrorCode == Ssl.ERROR_CONFIRM_TUNNEL_CERT;
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false)
                .setTitle(confirmable ? R.string.security_warning_title : R.string.security_error_title)
                .setMessage(confirmable ? R.string.security_warning_message : R.string.security_error_message)
                .setNegativeButton(R.string.action_cancel, (dialog, which) -> onAuthResult(RESULT_CANCELED, null));
        if (confirmable) {
            builder.setPositiveButton(R.string.action_continue, (dialog, which) -> {
                // The override is recorded so that onLoginTaskDone stores the server as not
                // trusted, and the certificate step is resubmitted as user-confirmed.
                certificateConfirmed = true;
                authInfo.peerCertificatesErrorCode = Ssl.ERROR_USER_CONFIRMED;
                showWaitingView();
                client.submitAuthInfo(authInfo);
            });
        }
        builder.show();
    }

    /** Fills authInfo from the saved server: the user name and domain, and a saved password. */
    @Override
    public boolean onAuthInfoCacheLoad(Client client, Task task, AuthInfo authInfo) {
        // With no saved server for the URL nothing is filled and the prompt opens.
        BrokerInfo info = DatabaseAdapter.getBroker(this, SERVER_URL_KEY, authInfo.brokerUrl);
        if (info == null) {
            return false;
        }
        if (authInfo.authInfoType == AuthInfo.TYPE_WINDOWS_PASSWORD) {
            // A read-only user name from the broker is kept; otherwise the saved user name
            // replaces it when one is saved.
            if (!TextUtils.isEmpty(info.windowsUsername) && !authInfo.readOnly) {
                authInfo.username = info.windowsUsername;
            }
            authInfo.domain = info.domain;
            authInfo.credentialType = info.credentialType;
            authInfo.clientCredentialTimestamp = info.clientCredentialTimestamp;
            // A password in slot 0 is taken and the slot emptied, so it answers one login; true is
            // returned only when a password was there.
            authInfo.secret = PinCache.getInstance().getPin(0);
            PinCache.getInstance().setPinBytes(0, null);
            return authInfo.secret != null;
        }
        if (authInfo.authInfoType == AuthInfo.TYPE_ANONYMOUS) {
            // The anonymous prompt is skipped only when the server saves an account and the user
            // chose to suppress the dialog.
            if (info.anonymousDialogSuppress && !TextUtils.isEmpty(info.anonymousAccount)) {
                authInfo.anonymousAccount = info.anonymousAccount;
                return true;
            }
            return false;
        }
        if (authInfo.authInfoType == AuthInfo.TYPE_SECURID_PASSCODE) {
            // The SecurID user name is filled in, but false still opens the passcode prompt.
            authInfo.username = info.securidUsername;
        }
        return false;
    }

    @Override
    public void onAuthInfoCacheSave(Client client, Task task, AuthInfo authInfo) {
        // The last argument tells the adapter whether this login came from a launch link.
        DatabaseAdapter.updateAuthInfo(this, authInfo, parsedUrlLink != null);
    }

    @Override
    public void onErrorInfo(Client client, Task task, ErrorInfo errorInfo, X509Certificate[] certs) {
        AppLog.error(TAG, "Broker error " + errorInfo.code + ": " + errorInfo.message);
        // While a prompt page is in front the error shows on it and the login goes on.
        if (promptPage != null && promptActive) {
            showPromptError(errorInfo.message);
            return;
        }
        Toast.makeText(this, errorInfo.message, Toast.LENGTH_LONG).show();
        // After a refused password the broker asks again; other errors end the login.
        if (errorInfo.code != ErrorInfo.BROKER_ERROR_AUTHENTICATION_FAILED) {
            resetToStart();
        }
    }

    @Override
    public void onGetAuthStatusTaskDone(Client client) {
        // An SSO-locked client is unlocked first; otherwise any pending launch proceeds.
        // checkAuthStatus calls this directly as well.
        if (client.getAuthStatus() == Client.AUTH_STATUS_SSO_LOCKED) {
            client.unLockSSO();
        } else if (launchingConnection != null) {
            connectItem(launchingConnection);
        }
    }

    @Override
    public void onLoginTaskDone(Client client) {
        ssoLoginPending = false;
        // Stored as trusted only when the user overrode no certificate warning and verification is
        // not in insecure mode.
        DatabaseAdapter.setTrusted(this, brokerUrl,
                !certificateConfirmed && Ssl.getVerificationMode() != Ssl.VERIFICATION_MODE_INSECURITY);
    }

    @Override
    public void onReAuthTaskDone(Client client) {
        // A successful re-authentication ends the idle lock and launches any waiting item.
        idleLocked = false;
        lockPending = false;
        if (launchingConnection != null) {
            connectItem(launchingConnection);
        }
    }

    @Override
    public void onLaunchItemIconReady(Client client, IconInfo iconInfo) {
        // Icons arrive one by one; each time, the full map goes to the selector in a broadcast
        // limited to this package and guarded by the internal permission.
        launchItemIconPaths.put(iconInfo.iconId, iconInfo.path);
        // The selector, when open, takes the paths and draws the icons anew.
        sendBroadcast(new Intent("com.solbevo.horizon.client.android.launchItemsPrompt.updateSelectorPageIconPath")
                .setPackage(getPackageName())
                .putExtra("EXTRA_EXTRA_LAUNCH_ITEM_ICON_MAP", new HashMap<String, String>(launchItemIconPaths)),
                "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
        sendBroadcast(new Intent("com.solbevo.horizon.client.android.launchItemsPrompt.refreshSelectorPageIcon")
                .setPackage(getPackageName()), "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
    }

    /** Shows the launch items in LaunchItemSelectorPrompt, or launches the one already picked. */
    @Override
    public void onLaunchItemPrompt(Client client, Task task, LaunchItemConnection[] desktops,
                                   LaunchItemConnection[] apps, LaunchItemConnection[] satellites) {
        currentTask = task;
        // For 2 desktops and 3 apps the array has 5 entries, the apps at indexes 2 to 4; the
        // application object gets the same array.
        launchItems = new LaunchItemConnection[desktops.length + apps.length];
        System.arraycopy(desktops, 0, launchItems, 0, desktops.length);
        System.arraycopy(apps, 0, launchItems, desktops.length, apps.length);
        ((SolbevoHorizonApplication) getApplication()).launchItemConnections = launchItems;
        setUrlHandlingStage(UrlHandlingStage.DesktopListIsNotShowing);
        LaunchItemConnection picked = pendingSelection;
        // A pick from the dashboard wins over the link; the link's item is matched by id or name,
        // ignoring case.
        if (picked == null && parsedUrlLink != null && parsedUrlLink.hasLaunchItem()) {
            picked = findConnectionByIdOrName(launchItems, parsedUrlLink.farmName);
            // The link's item is launched once, as the launcher's link switch drops it; later the launch items show.
            parsedUrlLink.farmName = null;
        }
        // A picked item skips the selector; the pending pick is cleared before launching so the
        // next launch-item answer does not launch it again.
        if (picked != null) {
            pendingSelection = null;
            Utility.setPendingLaunchItem(null);
            launchingConnection = picked;
            // While the login is locked for idleness the broker asks for it again first.
            if (idleLocked) {
                checkAuthStatus();
            } else {
                connectItem(picked);
            }
            return;
        }
        hideWaitingView();
        BrokerInfo info = DatabaseAdapter.getBroker(this, SERVER_URL_KEY, brokerUrl);
        Intent intent = new Intent().setClassName(this, LAUNCH_ITEM_SELECTOR);
        // Without a saved server the selector shows the broker URL as the name.
        intent.putExtra("EXTRA_BROKER_NICKNAME", info == null ? brokerUrl : info.nickname);
        intent.putExtra("EXTRA_PRIVATE_MODE", info != null && info.privateMode);
        intent.putExtra("EXTRA_SESSION_LOCKED", idleLocked);
        intent.putExtra("EXTRA_FAV_LAUNCH_ITEM_IDS", client.getFavoriteList());
        intent.putExtra("EXTRA_GLOBAL_PREFERRED_PROTOCOL", client.getGlobalPreferredProtocol());
        intent.putExtra("EXTRA_EXTRA_LAUNCH_ITEM_ICON_MAP", new HashMap<String, String>(launchItemIconPaths));
        // True when at least one application can be reset.
        boolean appsCanReset = false;
        for (LaunchItemConnection app : apps) {
            appsCanReset |= app.canReset;
        }
        intent.putExtra("EXTRA_APPS_CAN_RESET", appsCanReset);
        // Only sessions that this client does not already show (in tray mode, its session slots) are offered to resume.
        intent.putExtra("EXTRA_APP_SESSION_CONNECTION_LIST", satellites == null ? new LaunchItemConnection[0]
                : Arrays.stream(satellites).filter(s -> !SessionManager.getInstance().isActive(
                        SessionManager.getSessionKey(s))).toArray(LaunchItemConnection[]::new));
        intent.putExtra("com.solbevo.horizon.client.android.FIRST_TIME_SHOW_SELECTOR", true);
        startPrompt(intent, REQUEST_LAUNCH_ITEMS);
    }

    /** The recent items, which the dashboard's Recent tab shows, with their icons. */
    protected void onRecentItemsLoaded(LaunchItemConnection[] conns) {
        ((SolbevoHorizonApplication) getApplication()).launchItemConnections = conns;
        for (LaunchItemConnection conn : conns) {
            if (conn.iconPath != null) {
                launchItemIconPaths.put(conn.id, conn.iconPath);
            }
        }
    }

    // Prompt answers

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The held intent is dropped first, so a prompt started while handling this answer holds
        // its own intent.
        clearHeldIntent();
        if (requestCode == REQUEST_AUTH) {
            onAuthResult(resultCode, data);
        } else if (requestCode == REQUEST_ADD_SERVER) {
            // A URL with OK connects; result 2 opens settings; any other answer returns to the
            // servers.
            String url = data == null ? null
                    : data.getStringExtra("com.solbevo.horizon.client.android.brokerAddressPrompt.BrokerUrl");
            if (resultCode == RESULT_OK && !TextUtils.isEmpty(url)) {
                connectToBroker(url);
            } else if (resultCode == 2) {
                openSettings();
            } else {
                reloadDesktops(false);
            }
        } else if (requestCode == REQUEST_DASHBOARD) {
            onDashboardResult(resultCode, data);
        } else if (requestCode == REQUEST_OLD_APP_DATA) {
            // The old app's data is migrated whatever the permission screen answered, and the
            // start then goes on.
            migrator.migrate(this);
            followLinkOrShowServers();
        } else if (requestCode == REQUEST_EDIT_SERVER || (requestCode == REQUEST_SETTINGS && !desktopShowing)) {
            reloadDesktops(false);
        } else if ((requestCode == REQUEST_TOKENS || requestCode == REQUEST_IMPORT_TOKEN) && data != null) {
            // Adding a token goes on to the import, its Browse (6) to the file picker, whose answer goes back to
            // the import; any other answer of the soft-token screens returns to the passcode prompt, which reads
            // the chosen token's serial number, or, with no login pending, to the start.
            boolean fromPicker = data.getComponent() != null
                    && FileExplorer.class.getName().equals(data.getComponent().getClassName());
            // Traced: 6 opens the file picker under the same request code; an answer from the
            // picker, or 3, opens the import; anything else opens the passcode prompt under
            // REQUEST_AUTH, but only when the answer came from the token list.
            String next = resultCode == 6 ? FileExplorer.class.getName()
                    : resultCode == 3 || fromPicker ? "com.solbevo.horizon.client.android.ImportTokenPrompt"
                    : "com.solbevo.horizon.client.android.SecurIDCodePrompt";
            if (requestCode == REQUEST_TOKENS || resultCode == 6 || fromPicker) {
                startPrompt(new Intent(data).setClassName(this, next), next.endsWith("SecurIDCodePrompt")
                        ? REQUEST_AUTH : requestCode);
            } else if (!desktopShowing) {
                showDesktopList();
            }
        } else if (requestCode == REQUEST_LAUNCH_ITEMS) {
            // The selector returns the chosen item with favorites and a global protocol, which are
            // stored on the client before the launch.
            if ((resultCode == RESULT_OK || resultCode == LaunchItemSelectorPrompt.RESULT_SESSION_LOCKED) && data != null) {
                LaunchItemConnection item = data.getParcelableExtra("EXTRA_LAUNCH_ITEM_CONNECTION");
                ArrayList<String> favorites = data.getStringArrayListExtra("EXTRA_FAV_LAUNCH_ITEM_IDS");
                if (favorites != null) {
                    brokerClient.setFavoriteList(favorites.size(), favorites.toArray(new String[0]));
                }
                String protocol = data.getStringExtra("EXTRA_GLOBAL_PREFERRED_PROTOCOL");
                brokerClient.setGlobalPreferredProtocol(protocol);
                // The chosen item takes the global protocol when it offers it.
                applyPreferredProtocol(item, protocol);
                launchingConnection = item;
                showWaitingView();
                // Picked while the login was locked for idleness: the broker asks for it again first.
                if (resultCode == RESULT_OK) {
                    connectItem(item);
                } else {
                    checkAuthStatus();
                }
            } else if (resultCode == LaunchItemSelectorPrompt.RESULT_SELECTED && data != null) {
                // A confirmed log off, reset or restart; the broker answers with the refreshed launch items.
                LaunchItemConnection item = data.getParcelableExtra("EXTRA_LAUNCH_ITEM_CONNECTION");
                showWaitingView();
                if ("DESKTOP_ACTION_LOGOFF".equals(data.getAction())) {
                    brokerClient.logoffLaunchItem(item);
                } else if ("DESKTOP_ACTION_RESTART".equals(data.getAction())) {
                    brokerClient.restartLaunchItem(item);
                } else if ("APPLICATION_ACTION_RESET".equals(data.getAction())) {
                    brokerClient.resetApplicationSessions();
                } else {
                    // Any other action resets the item.
                    brokerClient.resetLaunchItem(item);
                }
            } else if (resultCode == LaunchItemSelectorPrompt.RESULT_SESSION_RESUMPTION && appSessionConnections != null) {
                // Resume: the app sessions with apps left open, but those this client shows, connect one after another.
                for (LaunchItemConnection session : appSessionConnections) {
                    if (session.hasRemotableAssets
                            && !SessionManager.getInstance().isActive(SessionManager.getSessionKey(session))) {
                        pendingCleanupItems.add(session);
                    }
                }
                showWaitingView();
                // Only the first queued session starts here; connectNextDesktop takes the next one
                // only when called again.
                connectNextDesktop();
            } else if (resultCode == RESULT_CANCELED || resultCode == LaunchItemSelectorPrompt.RESULT_LOGOUT
                    || resultCode == LaunchItemSelectorPrompt.RESULT_SESSION_CANCELLED
                    || resultCode == LaunchItemSelectorPrompt.RESULT_ACCOUNT_SIGN_OUT) {
                brokerClient.disconnect();
                resetToStart();
            }
        }
    }

    private void onAuthResult(int resultCode, Intent data) {
        // The prompt returns its copy of the AuthInfo; without it the step cannot be submitted.
        AuthInfo authInfo = data == null ? null : (AuthInfo) data.getSerializableExtra(EXTRA_AUTH_INFO);
        if (resultCode == 2 && authInfo != null) {
            // The fingerprint gives way to the password; the passcode prompt asks for the soft
            // tokens. The login step stays pending.
            boolean password = authInfo.authInfoType == AuthInfo.TYPE_WINDOWS_PASSWORD;
            startPrompt(new Intent(data).setClassName(this, password ? WindowsPasswordPrompt.class.getName()
                    : "com.solbevo.horizon.client.android.TokenListPrompt"), password ? REQUEST_AUTH : REQUEST_TOKENS);
            return;
        }
        // Any answer other than OK, 4002, 1002 or 1003, or one without AuthInfo, cancels the task,
        // disconnects and returns to the start.
        if (authInfo == null || !(resultCode == RESULT_OK || resultCode == 4002
                || resultCode == 1002 || resultCode == 1003)) {
            if (currentTask != null) {
                currentTask.cancel();
                currentTask = null;
            }
            brokerClient.disconnect();
            resetToStart();
            return;
        }
        if (resultCode == 1002 || resultCode == 1003) {
            // A new, private or other account signs in in the custom tab; the redirect answers.
            oauthAuthInfo = authInfo;
            OAuthManager.getInstance().startLogin(this, authInfo.brokerUrl, authInfo, resultCode == 1003,
                    parsedUrlLink == null ? null : parsedUrlLink.domainName);
            return;
        }
        int type = authInfo.authInfoType;
        // Disclaimer, anonymous and OAuth steps carry no secrets; for the rest, slot 0 fills the
        // secret only if the prompt left none in it, and all three slots are emptied after
        // reading.
        if (!(type == AuthInfo.TYPE_DISCLAIMER || type == AuthInfo.TYPE_ANONYMOUS
                || type == AuthInfo.TYPE_OAUTH_CODE || type == AuthInfo.TYPE_OAUTH_REFRESH_TOKEN)) {
            // The prompts leave the secrets in the slot store: the secret, its confirmation, the old one.
            PinCache pins = PinCache.getInstance();
            if (authInfo.secret == null) {
                authInfo.secret = pins.getPin(0);
            }
            authInfo.confirmation = pins.getPin(1);
            authInfo.oldSecret = pins.getPin(2);
            for (int slot = 0; slot < 3; slot++) {
                pins.setPinBytes(slot, null);
            }
        }
        // The client answers with the next step, an error or the launch items.
        showWaitingView();
        brokerClient.submitAuthInfo(authInfo);
    }

    private void onDashboardResult(int resultCode, Intent data) {
        // A recent item sets the pending pick and its own broker URL; otherwise the chosen
        // server's URL is used; with no URL nothing happens.
        if (resultCode == RESULT_OK && data != null) {
            LaunchItemConnection recent = data.getParcelableExtra("EXTRA_LAUNCH_ITEM_CONNECTION");
            String url = data.getStringExtra(EXTRA_BROKER_URL);
            if (recent != null && recent.authInfo != null) {
                pendingSelection = recent;
                Utility.setPendingLaunchItem(recent.id);
                url = recent.authInfo.brokerUrl;
            }
            if (!TextUtils.isEmpty(url)) {
                connectToBroker(url);
            }
        } else if (resultCode == 3) {
            startPrompt(new Intent(this, BrokerAddressPrompt.class), REQUEST_ADD_SERVER);
        } else if (resultCode == 5) {
            openSettings();
        } else if (resultCode == 7 && data != null) {
            Intent edit = new Intent(this, ViewServerEdit.class);
            edit.putExtra("com.solbevo.horizon.client.android.BROKER_INFO",
                    data.<BrokerInfo>getParcelableExtra("com.solbevo.horizon.client.android.BROKER_INFO"));
            startPrompt(edit, REQUEST_EDIT_SERVER);
        } else if (resultCode == 4) {
            finishApp();
        } else if (resultCode == 2 && data != null && data.getParcelableExtra("EXTRA_LAUNCH_ITEM_CONNECTION") != null) {
            LaunchItemConnection removed = data.getParcelableExtra("EXTRA_LAUNCH_ITEM_CONNECTION");
            Set<String> removedItems = removedRecentItems();
            removedItems.add(removed.authInfo.brokerUrl + "/" + removed.id);
            Utility.getMigratedPreferences(this).edit().putStringSet(REMOVED_RECENT_ITEMS, removedItems).apply();
            reloadDesktops(false);
        } else {
            reloadDesktops(false);
        }
    }

    private void openSettings() {
        startActivityForResult(new Intent().setClassName(this,
                "com.solbevo.horizon.client.android.settings.SettingsActivity"), REQUEST_SETTINGS);
    }

    protected void showPromptError(String message) {
        // Title and message are passed to the prompt page; without one the error is not shown.
        Bundle args = new Bundle();
        args.putString("FORWARD_ERROR_TITLE", getString(R.string.warning_title));
        args.putString("FORWARD_ERROR_MESSAGE", message);
        if (promptPage != null) {
            promptPage.handleResult(1000, args);
        }
    }

    // Launching

    protected void connectItem(LaunchItemConnection conn) {
        // Launching an item the user removed from recents takes it off the removed set, so it
        // shows in the recent list again.
        Set<String> removedItems = removedRecentItems();
        if (conn.authInfo != null && removedItems.remove(conn.authInfo.brokerUrl + "/" + conn.id)) {
            Utility.getMigratedPreferences(this).edit().putStringSet(REMOVED_RECENT_ITEMS, removedItems).apply();
        }
        // The user's multi-session choice for an app (MultiLaunchDialog), unless the broker enforces the mode.
        if (conn.isApp() && conn.appMultiSessionMode != LaunchItemConnection.AppMultiSessionMode.EnabledEnforced.value()) {
            // The choice is keyed by host and, when the URL names one, port: a broker on host h at
            // port 8443 gives "h:8443"; without a port, getPort is -1 and the key is "h".
            java.net.URI uri = java.net.URI.create(conn.authInfo.brokerUrl);
            MultiLaunchItem choice = DatabaseAdapter.getMultiLaunchItem(this,
                    uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : ""), conn.id);
            if (choice != null) {
                // A saved choice maps to default on or default off; without one the broker's mode
                // stays.
                conn.appMultiSessionMode = (choice.isMultiLaunch ? LaunchItemConnection.AppMultiSessionMode.EnabledDefaultOn
                        : LaunchItemConnection.AppMultiSessionMode.EnabledDefaultOff).value();
            }
        }
        brokerClient.connectToLaunchItem(conn);
    }

    /** A copy of the recent items that the user removed, "broker URL/id". */
    private Set<String> removedRecentItems() {
        // A new set is returned, because a set read from SharedPreferences must not be changed in
        // place; callers edit the copy and save it back.
        return new HashSet<String>(Utility.getMigratedPreferences(this).getStringSet(REMOVED_RECENT_ITEMS,
                new HashSet<String>()));
    }

    protected void checkAuthStatus() {
        // Runs the auth-status handling directly on the broker client, without a broker round
        // trip.
        onGetAuthStatusTaskDone(brokerClient);
    }

    protected LaunchItemConnection findConnectionByIdOrName(LaunchItemConnection[] items, String key) {
        // Returns the first item whose id or name equals the key, ignoring case; null for missing
        // items or key.
        if (items == null || key == null) {
            return null;
        }
        for (LaunchItemConnection item : items) {
            if (key.equalsIgnoreCase(item.id) || key.equalsIgnoreCase(item.name)) {
                return item;
            }
        }
        return null;
    }

    /** Keeps the given protocol when the item offers it; otherwise the item's first one. */
    protected void applyPreferredProtocol(LaunchItemConnection conn, String protocol) {
        // Items that list no protocols are left as they are.
        if (conn.protocols == null || conn.protocols.length == 0) {
            return;
        }
        // With protocols [A, B]: a requested B is used; a requested C keeps a preferred B, and
        // with no valid preferred one A is used.
        if (protocol != null && Arrays.asList(conn.protocols).contains(protocol)) {
            conn.preferredProtocol = protocol;
        } else if (conn.preferredProtocol == null || !Arrays.asList(conn.protocols).contains(conn.preferredProtocol)) {
            conn.preferredProtocol = conn.protocols[0];
        }
    }

    /** The SAML artifact of a link answers the broker's SAML step for this launch. */
    protected void applyWs1Saml(LaunchItemConnection conn, String artifact) {
        samlArtifact = artifact;
    }

    /** Remembers the kind of token that a token link imports (CTF, CT-KIP or file). */
    protected void saveTokenType(int tokenType) {
        Utility.getMigratedPreferences(this).edit()
                .putInt("com.solbevo.horizon.client.android.PREF_KEY_TOKEN_TYPE", tokenType).apply();
    }

    protected int getSecurityLevel() {
        // FULL gives the full level, INSECURITY the insecure level, and any other mode the confirm
        // level.
        int mode = Ssl.getVerificationMode();
        if (mode == Ssl.VERIFICATION_MODE_FULL) {
            return securityLevelFull;
        }
        return mode == Ssl.VERIFICATION_MODE_INSECURITY ? securityLevelInsecure : securityLevelConfirm;
    }

    protected boolean hasReachedSessionLimit() {
        // Counts the sessions that the registry holds for the broker client; four or more means no
        // free slot.
        return clientManager.getSessionNamesForClient(brokerClient).size() >= MAX_SESSIONS;
    }

    protected boolean isLoggingEnabled() {
        return Utility.getMigratedPreferences(this).getBoolean(
                "com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_LOG", false);
    }

    protected void onLaunchStarted() {
        // True only when the item being launched is an application session.
        launchingAppSession = launchingConnection != null && launchingConnection.isAppSession();
        setUrlHandlingStage(UrlHandlingStage.ConnectingOrTakingAction);
    }

    protected void completeLaunch() {
        // Ends the waiting state of a launch: no pending task, no cancel request, no waiting view.
        pendingTask = null;
        cancelRequested = false;
        hideWaitingView();
    }

    protected void clearPendingLaunch() {
        // Also clears the pending item recorded in Utility, so no later launch-item answer picks
        // it up.
        launchingConnection = null;
        pendingSelection = null;
        Utility.setPendingLaunchItem(null);
        currentTask = null;
    }

    /** Launches the next item that waits for a free session slot. */
    protected void connectNextDesktop() {
        // Nothing happens while the queue is empty or all slots are taken; the item leaves the
        // queue before it is connected.
        if (!pendingCleanupItems.isEmpty() && !hasReachedSessionLimit()) {
            launchingConnection = pendingCleanupItems.remove(0);
            connectItem(launchingConnection);
        }
    }

    protected void backToLaunchItems() {
        // Drops the pending launch and asks the broker for the launch items again, which reopens
        // the selector.
        clearPendingLaunch();
        showWaitingView();
        brokerClient.getLaunchItems(new LaunchItemInfo(brokerUrl));
    }

    /** Logs off the last launched item, then connects it again. */
    protected void logoffAndReconnect() {
        // The same item is logged off and connected again in one pass, and it becomes the item
        // being launched.
        if (lastLaunchConnection != null) {
            brokerClient.logoffLaunchItem(lastLaunchConnection);
            launchingConnection = lastLaunchConnection;
            connectItem(lastLaunchConnection);
        }
    }

    protected void setUrlHandlingStage(UrlHandlingStage stage) {
        urlHandlingStage = stage;
    }

    // Screens and dialogs

    public abstract void showWaitingView();

    protected abstract void hideWaitingView();

    protected void updateProgressState() {
        // Shows the indeterminate progress indicator when progressShowing is true.
        setProgressBarIndeterminateVisibility(progressShowing);
    }

    /** Back to the start screen: the link, the launch and the login state are dropped. */
    protected void resetToStart() {
        // The link is cleared before showDesktopList, so the server list is shown and no link is
        // followed again.
        resetAppShift();
        clearIntent();
        clearPendingLaunch();
        launchItems = null;
        savedAuthInfo = null;
        oauthAuthInfo = null;
        showDesktopList();
    }

    protected void clearIntent() {
        // An empty intent replaces the current one, so a later getIntent carries no link.
        setIntent(new Intent());
        parsedUrlLink = null;
        samlArtifact = null;
        launchedFromUri = false;
    }

    protected void resetAppShift() {
    }

    /** A new launch clears the idle lock; the idle alarm, which the launch has just reset, keeps running. */
    protected void resetAlarmState() {
        idleLocked = false;
    }

    protected void showSessionIdleDialog() {
        new AlertDialog.Builder(this).setMessage(R.string.error_prompt_session_timed_out)
                .setPositiveButton(R.string.action_ok, null).show();
    }

    /** The certificate in args; once read, the dialog that asked for it comes back. */
    protected void showCertificateDetails(final Bundle args) {
        // When the details are accepted, the dialog whose id is stored under PENDING_DIALOG_ID
        // opens again with the same arguments.
        CertDetailDialogFragment details = CertDetailDialogFragment.newInstance(
                new CertDetailDialogFragment.CertificateDialogListener() {
                    @Override
                    public void onAccept() {
                        showDialog(args.getInt("PENDING_DIALOG_ID"), args);
                    }
                });
        details.setArguments(args);
        details.show(getSupportFragmentManager(), "cert_detail");
    }

    protected void clearPendingDialogs() {
        // The quit dialog, the prompt page and the settings screen are all closed.
        dismissQuitDialog();
        if (promptPage != null) {
            promptPage.finish();
            promptPage = null;
        }
        if (settingsPage != null && settingsPage.get() != null) {
            settingsPage.get().finish();
        }
        settingsPage = null;
    }

    protected void removeAllDialogs() {
        dismissQuitDialog();
    }

    protected void dismissQuitDialog() {
        if (quitDialog != null) {
            quitDialog.dismiss();
            quitDialog = null;
        }
    }

    public void quitApp() {
        // Marks the quit as asked for by the user before closing.
        quitRequested = true;
        finishApp();
    }

    protected void finishApp() {
        clearPendingDialogs();
        // The broker client is disconnected only when this instance set it up, that is, when
        // alreadyInitialized is false.
        if (brokerClient != null && !alreadyInitialized) {
            brokerClient.disconnect();
        }
        finish();
    }
}
