package com.solbevo.horizon.client.android.cdk;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

/**
 * STAND-IN for the native client library's broker client together with the connection broker
 * itself (neither can be had here). It serves the native methods of {@link Client} as a
 * Robolectric shadow. The broker of a server is a file that the user writes:
 * {@code <broker.dir>/<server name>.properties} (system property broker.dir, default
 * stubs/brokers; see stubs/brokers/localhost.properties and the README). A server with no file
 * is unreachable. Answers reach the client's listeners on the main looper.
 */
@Implements(Client.class)
public class ShadowClient {
    private static final int STEP_PEER_CERT = 0;
    private static final int STEP_DISCLAIMER = 1;
    private static final int STEP_SECURID = 2;
    private static final int STEP_PASSWORD = 3;
    private static final int DEFAULT_AGENT_PORT = 22443;

    /** One native client. */
    static final class Peer {
        final long id;
        final Client client;
        final int type;
        final String titanServer;
        String host;
        String brokerUrl;
        Properties broker;
        String user;
        String domain;
        boolean signedIn;
        boolean locked;
        boolean reauth;
        long lastRequest;
        long task;
        final ArrayDeque<Integer> steps = new ArrayDeque<>();
        final Set<String> protocols = new HashSet<>();
        String preferredProtocol;
        String licenseData;
        LaunchItemConnection pendingLaunch;
        File cacheFile;
        final Runnable emptyTimer = this::disconnect;

        Peer(long id, Client client, int type, String titanServer) {
            this.id = id;
            this.client = client;
            this.type = type;
            this.titanServer = titanServer;
        }

        synchronized void disconnect() {
            signedIn = false;
            locked = false;
            user = null;
            host = null;
            steps.clear();
            cancelTask(task);
        }
    }

    private static final Map<Long, Peer> peers = new HashMap<>();
    private static final Set<Long> cancelled = new HashSet<>();
    /** Per server and user ("host|user"), kept for the run: favorites, sessions, recent items. */
    private static final Map<String, String[]> favorites = new HashMap<>();
    private static final Map<String, Map<String, String>> sessions = new HashMap<>();
    private static final Map<String, LinkedList<String>> recent = new HashMap<>();
    private static long nextId = 1;
    private static Handler mainHandler;

    @RealObject
    private Client realClient;

    @Resetter
    public static synchronized void reset() {
        peers.clear();
        cancelled.clear();
        favorites.clear();
        sessions.clear();
        recent.clear();
        mainHandler = null;
    }

    private static synchronized Peer peer(long id) {
        return peers.get(id);
    }

    private static synchronized long newId() {
        return nextId++;
    }

    static synchronized void cancelTask(long task) {
        cancelled.add(task);
    }

    /** Runs r on the main looper unless the task was cancelled by then. */
    private static void post(long task, Runnable r) {
        synchronized (ShadowClient.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(() -> {
            synchronized (ShadowClient.class) {
                if (cancelled.contains(task)) {
                    return;
                }
            }
            r.run();
        });
    }

    private static Properties loadBroker(String host) {
        File file = new File(System.getProperty("broker.dir", "stubs/brokers"), host + ".properties");
        if (host == null || !file.isFile()) {
            return null;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            return null;
        }
        return props;
    }

    private static String hostOf(String url) {
        if (url == null) {
            return null;
        }
        try {
            String host = URI.create(url.contains("://") ? url : "https://" + url).getHost();
            return host == null ? null : host.toLowerCase(Locale.US);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Implementation
    protected long create(int type, String serverAddress) {
        Peer p = new Peer(newId(), realClient, type, serverAddress);
        synchronized (ShadowClient.class) {
            peers.put(p.id, p);
        }
        return p.id;
    }

    @Implementation
    protected long getCdkConnectionPeer(long clientPeer) {
        return clientPeer;
    }

    @Implementation
    protected static void setClientInfo(ClientInfo clientInfo) {
        // The library hands the display to the broker at launch; the stand-in broker needs none.
    }

    @Implementation
    protected static void setDataSharingAllowed(boolean allowed) {
        // No usage data is sent by the stand-in.
    }

    // ---- Login ----

    @Implementation
    protected void getLaunchItems(long clientPeer, LaunchItemInfo info) {
        Peer p = peer(clientPeer);
        String host = hostOf(info.serverUrl);
        synchronized (p) {
            p.lastRequest = System.currentTimeMillis();
            if (p.signedIn && host != null && host.equals(p.host)) {
                long task = newId();
                post(task, () -> launchItemPrompt(p, task));
                return;
            }
            startLogin(p, host, info.serverUrl);
        }
    }

    /** Connects p to the broker of host and asks for the first login step. */
    private static void startLogin(Peer p, String host, String url) {
        p.disconnect();
        p.task = newId();
        Properties broker = loadBroker(host);
        if (broker == null) {
            error(p, p.task, ErrorInfo.CURL_ERROR, 6, "Could not resolve host: " + host);
            return;
        }
        p.host = host;
        p.broker = broker;
        p.brokerUrl = new UrlLabel(url).getBrokerUrl();
        if ("untrusted".equals(broker.getProperty("certificate"))
                && Ssl.getVerificationMode() != Ssl.VERIFICATION_MODE_INSECURITY) {
            p.steps.add(STEP_PEER_CERT);
        }
        if (broker.getProperty("disclaimer") != null) {
            p.steps.add(STEP_DISCLAIMER);
        }
        if (Boolean.parseBoolean(broker.getProperty("securid"))) {
            p.steps.add(STEP_SECURID);
        }
        p.steps.add(STEP_PASSWORD);
        prompt(p, null);
    }

    private static int authType(int step) {
        switch (step) {
            case STEP_PEER_CERT:
                return AuthInfo.TYPE_PEER_CERTIFICATE;
            case STEP_DISCLAIMER:
                return AuthInfo.TYPE_DISCLAIMER;
            case STEP_SECURID:
                return AuthInfo.TYPE_SECURID_PASSCODE;
            default:
                return AuthInfo.TYPE_WINDOWS_PASSWORD;
        }
    }

    /** Asks the client for the current step; error is shown in the prompt after a failure. */
    private static void prompt(Peer p, String error) {
        int step = p.steps.peek();
        AuthInfo a = new AuthInfo();
        a.authInfoType = authType(step);
        a.brokerUrl = p.brokerUrl;
        a.error = error;
        a.username = p.user;
        a.readOnly = p.user != null;
        String domains = p.broker.getProperty("domains");
        a.domains = domains == null ? new String[0] : domains.split(",");
        a.domain = p.domain != null ? p.domain : a.domains.length > 0 ? a.domains[0] : null;
        if (step == STEP_DISCLAIMER) {
            a.label = p.broker.getProperty("disclaimer");
        } else if (step == STEP_PEER_CERT) {
            a.peerCertificatesErrorCode = Ssl.ERROR_CONFIRM;
        } else if (step == STEP_SECURID) {
            a.passcodeAuthType = AuthInfo.PASSCODE_AUTH_TYPE_RSA_SECURID;
        }
        long task = p.task;
        post(task, () -> {
            Client c = p.client;
            Task t = new Task(task);
            if (p.type == Client.Type.BrokerClient.ordinal()) {
                if (c.onLaunchItemListener == null) {
                    return;
                }
                if (c.onLaunchItemListener.onAuthInfoCacheLoad(c, t, a)) {
                    c.submitAuthInfo(a);
                } else {
                    c.onLaunchItemListener.onAuthInfoPrompt(c, t, a);
                }
            } else if (c.onBackendAuthInfoPromptListener != null) {
                c.onBackendAuthInfoPromptListener.onBackendAuthInfoPrompt(c, t, a);
            }
        });
    }

    @Implementation
    protected void submitAuthInfo(long clientPeer, AuthInfo a) {
        Peer p = peer(clientPeer);
        synchronized (p) {
            p.lastRequest = System.currentTimeMillis();
            if (p.steps.isEmpty()) {
                error(p, newId(), ErrorInfo.BROKER_ERROR, ErrorInfo.BROKER_ERROR_OUT_OF_SEQUENCE_ERROR,
                        "No login step is pending.");
                return;
            }
            int step = p.steps.peek();
            String secret = secretOf(a);
            if (step == STEP_SECURID || step == STEP_PASSWORD) {
                String user = a.username == null ? null : a.username.toLowerCase(Locale.US);
                String key = step == STEP_SECURID ? ".passcode" : ".password";
                String expected = user == null ? null : p.broker.getProperty("user." + user + key);
                boolean domainOk = a.domains == null || a.domains.length == 0 || a.domain == null
                        || Arrays.asList(p.broker.getProperty("domains", "").toUpperCase(Locale.US).split(","))
                        .contains(a.domain.toUpperCase(Locale.US));
                if (expected == null || !expected.equals(secret) || !domainOk
                        || (p.user != null && !p.user.equals(user))) {
                    String message = "Unknown user name or bad password.";
                    error(p, p.task, ErrorInfo.BROKER_ERROR, ErrorInfo.BROKER_ERROR_AUTHENTICATION_FAILED, message);
                    prompt(p, message);
                    return;
                }
                p.user = user;
                p.domain = a.domain;
            }
            p.steps.poll();
            if (!p.steps.isEmpty()) {
                prompt(p, null);
                return;
            }
            boolean reauth = p.reauth;
            p.signedIn = true;
            p.locked = false;
            p.reauth = false;
            long task = p.task;
            AuthInfo saved = new AuthInfo(a);
            // The listener may keep the password it was signed in with, even one read from PinCache.
            saved.secret = secret == null ? null : secret.getBytes(StandardCharsets.UTF_8);
            post(task, () -> {
                Client c = p.client;
                if (c.onLaunchItemListener == null || p.type != Client.Type.BrokerClient.ordinal()) {
                    return;
                }
                c.onLaunchItemListener.onAuthInfoCacheSave(c, new Task(task), saved);
                if (reauth) {
                    c.onLaunchItemListener.onReAuthTaskDone(c);
                } else {
                    c.onLaunchItemListener.onLoginTaskDone(c);
                }
            });
            if (p.pendingLaunch != null) {
                LaunchItemConnection conn = p.pendingLaunch;
                p.pendingLaunch = null;
                launch(p, conn, task);
            } else if (!reauth) {
                post(task, () -> launchItemPrompt(p, task));
            }
        }
    }

    /**
     * The secret of a, or else the one that the prompt left in the app's PinCache slot 0 (the
     * password or passcode), as the library reads it.
     */
    private static String secretOf(AuthInfo a) {
        byte[] secret = a.secret;
        if (secret == null) {
            try {
                Class<?> cache = Class.forName("com.solbevo.horizon.client.android.PinCache");
                secret = (byte[]) cache.getMethod("getPin", int.class).invoke(cache.getMethod("getInstance").invoke(null), 0);
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        return secret == null ? null : new String(secret, StandardCharsets.UTF_8);
    }

    /** Reports an error through the listener that the client's type uses. */
    private static void error(Peer p, long task, long domain, int code, String message) {
        ErrorInfo e = new ErrorInfo(domain, code, message);
        post(task, () -> {
            Client c = p.client;
            Task t = new Task(task);
            if (p.type == Client.Type.BackendClient.ordinal()) {
                if (c.onBackendErrorListener != null) {
                    c.onBackendErrorListener.onBackendError(c, t, e, null);
                }
            } else if (p.type == Client.Type.TitanServiceClient.ordinal()) {
                if (c.onTitanServiceErrorListener != null) {
                    c.onTitanServiceErrorListener.onTitanServiceError(c, t, e, null);
                }
            } else if (c.onLaunchItemListener != null) {
                c.onLaunchItemListener.onErrorInfo(c, t, e, null);
            }
        });
    }

    // ---- Launch items ----

    private static String key(Peer p) {
        return p.host + "|" + p.user;
    }

    private static Map<String, String> sessionsOf(Peer p) {
        return sessions.computeIfAbsent(key(p), k -> new HashMap<>());
    }

    /** The launch item id as the broker file describes it, or null when the user has no such item. */
    private static LaunchItemConnection item(Peer p, String id) {
        List<String> entitled = Arrays.asList(p.broker.getProperty("user." + p.user + ".items", "").split(","));
        String name = p.broker.getProperty("item." + id + ".name");
        if (id == null || name == null || (p.type != Client.Type.TitanServiceClient.ordinal() && !entitled.contains(id))) {
            return null;
        }
        LaunchItemConnection c = new LaunchItemConnection();
        c.id = id;
        c.name = name;
        c.type = p.broker.getProperty("item." + id + ".type", LaunchItemConnection.TYPE_DESKTOP);
        List<String> protocols = new ArrayList<>();
        for (String protocol : p.broker.getProperty("item." + id + ".protocols", "BLAST").split(",")) {
            if (p.protocols.isEmpty() || p.protocols.contains(protocol)) {
                protocols.add(protocol);
            }
        }
        c.protocols = protocols.toArray(new String[0]);
        c.preferredProtocol = protocols.contains(p.preferredProtocol) ? p.preferredProtocol
                : protocols.isEmpty() ? null : protocols.get(0);
        c.canReset = Boolean.parseBoolean(p.broker.getProperty("item." + id + ".reset"));
        c.canRestart = Boolean.parseBoolean(p.broker.getProperty("item." + id + ".restart"));
        // A multi-site broker sends the user on to the site that serves the item, by link.
        c.redirectURI = p.broker.getProperty("item." + id + ".redirect");
        c.sessionId = sessionsOf(p).get(id);
        c.canLogoff = c.sessionId != null;
        c.source = LaunchItemConnection.LaunchItemSource.LaunchItemSourceBroker.value();
        c.authInfo = new AuthInfo();
        c.authInfo.brokerUrl = p.brokerUrl;
        c.authInfo.username = p.user;
        c.authInfo.domain = p.domain;
        return c;
    }

    private static void launchItemPrompt(Peer p, long task) {
        List<LaunchItemConnection> desktops = new ArrayList<>();
        List<LaunchItemConnection> apps = new ArrayList<>();
        synchronized (p) {
            if (!p.signedIn) {
                return;
            }
            for (String id : p.broker.getProperty("user." + p.user + ".items", "").split(",")) {
                LaunchItemConnection c = item(p, id.trim());
                if (c != null && c.protocols.length > 0) {
                    (c.isDesktop() ? desktops : apps).add(c);
                }
            }
        }
        Client c = p.client;
        if (c.onLaunchItemListener != null) {
            c.onLaunchItemListener.onLaunchItemPrompt(c, new Task(task), desktops.toArray(new LaunchItemConnection[0]),
                    apps.toArray(new LaunchItemConnection[0]), new LaunchItemConnection[0]);
        }
    }

    private static boolean checkSignedIn(Peer p) {
        if (!p.signedIn || p.locked) {
            error(p, newId(), ErrorInfo.BROKER_ERROR, ErrorInfo.BROKER_ERROR_NOT_AUTHENTICATED, "Not signed in.");
            return false;
        }
        p.lastRequest = System.currentTimeMillis();
        return true;
    }

    @Implementation
    protected void connectToLaunchItem(long clientPeer, LaunchItemConnection conn) {
        Peer p = peer(clientPeer);
        synchronized (p) {
            if (checkSignedIn(p)) {
                launch(p, conn, newId());
            }
        }
    }

    /** Opens a session of conn on the broker and answers with where to connect. */
    private static void launch(Peer p, LaunchItemConnection conn, long task) {
        LaunchItemConnection item = item(p, conn.id);
        if (item == null) {
            error(p, task, ErrorInfo.BROKER_ERROR, ErrorInfo.BROKER_ERROR_NOT_ENTITLED, "Not entitled to " + conn.id);
            return;
        }
        String protocol = Arrays.asList(item.protocols).contains(conn.preferredProtocol)
                ? conn.preferredProtocol : item.preferredProtocol;
        if (protocol == null) {
            error(p, task, ErrorInfo.BROKER_ERROR, ErrorInfo.BROKER_ERROR_AGENT_PROTOCOL_DISMATCH,
                    "No supported protocol for " + conn.id);
            return;
        }
        item.preferredProtocol = protocol;
        // A remote session that is not running yet needs a new protocol connection to it.
        item.newConnNeeded = !sessionsOf(p).containsKey(item.id);
        item.sessionId = sessionsOf(p).computeIfAbsent(item.id, k -> "session-" + newId());
        item.canLogoff = true;
        item.address = "127.0.0.1";
        item.port = Integer.parseInt(p.broker.getProperty("agent.port", String.valueOf(DEFAULT_AGENT_PORT)));
        item.udpPort = item.port;
        item.token = UUID.randomUUID().toString();
        item.licenseData = p.licenseData;
        LinkedList<String> ids = recentOf(p);
        ids.remove(item.id);
        ids.addFirst(item.id);
        saveRecent(p);
        LaunchItemConnectionInfo info = new LaunchItemConnectionInfo(newId());
        post(task, () -> {
            Client c = p.client;
            Task t = new Task(task);
            if (p.type == Client.Type.BackendClient.ordinal()) {
                if (c.onBackendLaunchItemListener != null) {
                    c.onBackendLaunchItemListener.onBackendLaunchItem(c, t, item, info);
                }
            } else if (p.type == Client.Type.TitanServiceClient.ordinal()) {
                if (c.onTitanServiceLaunchItemListener != null) {
                    c.onTitanServiceLaunchItemListener.onTitanServiceLaunchItem(c, t, item, info);
                }
            } else if (c.onLaunchItemListener != null) {
                c.onLaunchItemListener.onLaunchItem(c, t, item, info);
            }
        });
    }

    @Implementation
    protected void launchItemAction(long clientPeer, LaunchItemConnection conn, int action) {
        Peer p = peer(clientPeer);
        synchronized (p) {
            if (!checkSignedIn(p)) {
                return;
            }
            long task = newId();
            LaunchItemConnection item = item(p, conn.id);
            if (item == null) {
                error(p, task, ErrorInfo.BROKER_ERROR, ErrorInfo.BROKER_ERROR_NOT_ENTITLED, "Not entitled to " + conn.id);
                return;
            }
            if (action == 0 && item.sessionId == null) {
                error(p, task, ErrorInfo.KILL_SESSION_ERROR, ErrorInfo.KILL_SESSION_ERROR_NO_SESSION, "No session to log off.");
                return;
            }
            if ((action == 1 && !item.canReset) || (action == 2 && !item.canRestart)) {
                error(p, task, ErrorInfo.BROKER_ERROR, action == 1 ? ErrorInfo.BROKER_ERROR_RESET_DESKTOP_ERROR
                        : ErrorInfo.BROKER_ERROR_DESKTOP_OPERATION_ERROR, "Not allowed for " + conn.id);
                return;
            }
            // Logging off, resetting and restarting all end the item's session.
            sessionsOf(p).remove(item.id);
            post(task, () -> launchItemPrompt(p, task));
        }
    }

    @Implementation
    protected void removeLaunchItemConnection(long clientPeer, LaunchItemConnection conn) {
        // The broker keeps no record of a client's connection; its session stays.
    }

    @Implementation
    protected void disconnectLaunchItem(long clientPeer, LaunchItemConnection conn) {
        // Disconnecting leaves the session running on the broker, to be reconnected or logged off.
    }

    @Implementation
    protected Task redirectToBackendLaunchItem(long clientPeer, LaunchItemConnection conn, LaunchItemConnectionInfo info) {
        Peer p = peer(clientPeer);
        synchronized (p) {
            String host = hostOf(conn.redirServerUrl);
            if (loadBroker(host) == null) {
                return null;
            }
            startLogin(p, host, conn.redirServerUrl);
            p.pendingLaunch = conn;
            return new Task(p.task);
        }
    }

    @Implementation
    protected void titanConnectToLaunchItem(long clientPeer, LaunchItemConnection conn, String titanPort,
                                            String licenseData, String reverseTicket) {
        Peer p = peer(clientPeer);
        synchronized (p) {
            p.task = newId();
            p.host = hostOf(p.titanServer);
            p.broker = loadBroker(p.host);
            if (p.broker == null) {
                error(p, p.task, ErrorInfo.CURL_ERROR, 6, "Could not resolve host: " + p.host);
                return;
            }
            p.licenseData = licenseData;
            launch(p, conn, p.task);
        }
    }

    @Implementation
    protected void getTitanReverseConnectionToken(long clientPeer, String serverAddr, String reverseUrl,
                                                  String launchItemId, String titanPort) {
        Peer p = peer(clientPeer);
        String token = UUID.randomUUID().toString();
        String ticket = UUID.randomUUID().toString();
        post(newId(), () -> {
            Client c = p.client;
            if (c.onTitanReverseConnServiceTokenListener != null) {
                c.onTitanReverseConnServiceTokenListener.onTitanReverseConnServiceToken(c, launchItemId, serverAddr,
                        token, ticket);
            }
        });
    }

    // ---- Favorites and recent items ----

    @Implementation
    protected void setFavoriteList(long clientPeer, int count, String[] ids) {
        Peer p = peer(clientPeer);
        synchronized (ShadowClient.class) {
            favorites.put(key(p), Arrays.copyOf(ids, count));
        }
    }

    @Implementation
    protected String[] getFavoriteList(long clientPeer) {
        Peer p = peer(clientPeer);
        synchronized (ShadowClient.class) {
            String[] ids = favorites.get(key(p));
            return ids == null ? new String[0] : ids.clone();
        }
    }

    @Implementation
    protected void setRecentCacheFile(long clientPeer, String path) {
        Peer p = peer(clientPeer);
        synchronized (p) {
            p.cacheFile = new File(path);
        }
    }

    /** The cache file holds one entry a server and user: the recent ids, the latest first. */
    private static Properties readRecent(File file) {
        Properties props = new Properties();
        if (file != null && file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.loadFromXML(in);
            } catch (IOException e) {
                // An unreadable cache starts empty.
            }
        }
        return props;
    }

    /** The ids that p's user launched, the latest first; read from the cache file the first time. */
    private static LinkedList<String> recentOf(Peer p) {
        synchronized (ShadowClient.class) {
            return recent.computeIfAbsent(key(p), k -> {
                LinkedList<String> ids = new LinkedList<>();
                for (String id : readRecent(p.cacheFile).getProperty(k, "").split(",")) {
                    if (!id.isEmpty()) {
                        ids.add(id);
                    }
                }
                return ids;
            });
        }
    }

    private static void saveRecent(Peer p) {
        if (p.cacheFile == null) {
            return;
        }
        Properties props = readRecent(p.cacheFile);
        props.setProperty(key(p), String.join(",", recentOf(p)));
        try (OutputStream out = new FileOutputStream(p.cacheFile)) {
            props.storeToXML(out, null);
        } catch (IOException e) {
            // The cache is only a convenience.
        }
    }

    @Implementation
    protected LaunchItemConnection[] getRecentLaunchItems(long clientPeer) {
        Peer p = peer(clientPeer);
        List<LaunchItemConnection> items = new ArrayList<>();
        synchronized (p) {
            if (!p.signedIn) {
                return new LaunchItemConnection[0];
            }
            for (String id : recentOf(p)) {
                LaunchItemConnection c = item(p, id);
                if (c != null) {
                    items.add(c);
                }
            }
        }
        return items.toArray(new LaunchItemConnection[0]);
    }

    // ---- Session state ----

    @Implementation
    protected void keepSessionAlive(long clientPeer) {
        Peer p = peer(clientPeer);
        synchronized (p) {
            long timeout = p.broker == null ? 0 : Long.parseLong(p.broker.getProperty("session.timeout", "0"));
            if (p.signedIn && timeout > 0 && System.currentTimeMillis() - p.lastRequest > timeout * 1000) {
                p.disconnect();
            }
            if (p.signedIn) {
                p.lastRequest = System.currentTimeMillis();
                return;
            }
            ErrorInfo e = new ErrorInfo(ErrorInfo.GENERAL_ERROR, ErrorInfo.GENERAL_ERROR_BROKER_SESSION_TIMEOUT,
                    "The broker session has ended.");
            long task = newId();
            post(task, () -> {
                if (p.client.onLaunchItemListener != null) {
                    p.client.onLaunchItemListener.onGeneralErrorInfo(p.client, e);
                }
            });
        }
    }

    @Implementation
    protected void disconnect(long clientPeer) {
        Peer p = peer(clientPeer);
        p.disconnect();
    }

    @Implementation
    protected void lockSSO(long clientPeer) {
        Peer p = peer(clientPeer);
        synchronized (p) {
            if (!p.signedIn) {
                return;
            }
            p.locked = true;
            post(p.task, () -> {
                if (p.client.onLaunchItemListener != null) {
                    p.client.onLaunchItemListener.onIdleSessionLocked();
                }
            });
        }
    }

    @Implementation
    protected void unLockSSO(long clientPeer) {
        Peer p = peer(clientPeer);
        synchronized (p) {
            if (!p.signedIn || !p.locked) {
                return;
            }
            p.reauth = true;
            // A request of its own: the task of the first login may have been cancelled since.
            p.task = newId();
            p.steps.add(STEP_PASSWORD);
            prompt(p, null);
        }
    }

    @Implementation
    protected int getAuthStatus(long clientPeer) {
        Peer p = peer(clientPeer);
        synchronized (p) {
            return !p.signedIn ? Client.AUTH_STATUS_SSO_NOT_AUTHENTICATED : p.locked ? Client.AUTH_STATUS_SSO_LOCKED : 0;
        }
    }

    @Implementation
    protected boolean isReauthAvailable(long clientPeer) {
        return peer(clientPeer).signedIn;
    }

    @Implementation
    protected void setHaveAuthTypes(long clientPeer, int types) {
        // The stand-in broker offers no SAML or anonymous login, so the hint changes nothing.
    }

    @Implementation
    protected void addSupportedProtocol(long clientPeer, String protocol) {
        Peer p = peer(clientPeer);
        synchronized (p) {
            p.protocols.add(protocol);
        }
    }

    @Implementation
    protected String getGlobalPreferredProtocol(long clientPeer) {
        return peer(clientPeer).preferredProtocol;
    }

    @Implementation
    protected void setGlobalPreferredProtocol(long clientPeer, String protocol) {
        peer(clientPeer).preferredProtocol = protocol;
    }

    static String setting(long clientPeer, String name, String fallback) {
        Peer p = peer(clientPeer);
        return p.broker == null ? fallback : p.broker.getProperty(name, fallback);
    }

    @Implementation
    protected int getBrokerVersion(long clientPeer) {
        return Integer.parseInt(setting(clientPeer, "version", String.valueOf(Client.CASCADIA_MIN_BROKER_VERSION)));
    }

    @Implementation
    protected boolean isTitanMode(long clientPeer) {
        return Boolean.parseBoolean(setting(clientPeer, "titan", "false"));
    }

    @Implementation
    protected int getUserIdleTimeOutInSeconds(long clientPeer) {
        return Integer.parseInt(setting(clientPeer, "idle.timeout", "0"));
    }

    @Implementation
    protected String getWS1ServerHostname(long clientPeer) {
        return setting(clientPeer, "ws1.hostname", null);
    }

    @Implementation
    protected String getSHA256Fingerprint(long clientPeer) {
        return setting(clientPeer, "thumbprint", null);
    }

    @Implementation
    protected int getServerIpProtocolUsage(long clientPeer) {
        return 2;
    }

    @Implementation
    protected String getSignedInUserName(long clientPeer) {
        Peer p = peer(clientPeer);
        return p.signedIn ? p.user : null;
    }

    @Implementation
    protected String getSignedInUser(long clientPeer) {
        Peer p = peer(clientPeer);
        return !p.signedIn ? null : p.domain == null ? p.user : p.domain + "\\" + p.user;
    }

    @Implementation
    protected String getLicenseData(long clientPeer) {
        return peer(clientPeer).licenseData;
    }

    @Implementation
    protected void setLicenseData(long clientPeer, String licenseData) {
        peer(clientPeer).licenseData = licenseData;
    }

    @Implementation
    protected void setEmptyBackendSessionTimer(long clientPeer, int state) {
        Peer p = peer(clientPeer);
        post(0, () -> {
            mainHandler.removeCallbacks(p.emptyTimer);
            if (state > 0) {
                mainHandler.postDelayed(p.emptyTimer, 5 * 60 * 1000);
            }
        });
    }
}
