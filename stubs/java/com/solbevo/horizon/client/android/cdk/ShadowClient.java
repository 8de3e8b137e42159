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
    private static final int DEFAULT_AGENT_PORT = 22443;
    /** The library's code for a certificate that may not be confirmed (past the codes that Ssl names). */
    private static final int CERT_ERROR_INVALID = 4;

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
        /** The user let the login go on past the broker's certificate; later steps carry it. */
        boolean certificateConfirmed;
        /** The PKCE verifier of the pending cloud sign-in step. */
        String verifier;
        /** What the client may save once signed in: the password step's answer. */
        AuthInfo saved;
        long lastRequest;
        long task;
        final ArrayDeque<Integer> steps = new ArrayDeque<>();
        final Set<String> protocols = new HashSet<>();
        /** The items that this client launched (it has a connection to their sessions) and whose icons it has. */
        final Set<String> launched = new HashSet<>();
        final Set<String> icons = new HashSet<>();
        /** The users ("host|user") whose sessions this client has seen. */
        final Set<String> sessionsRead = new HashSet<>();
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
            saved = null;
            certificateConfirmed = false;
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
    /** What users changed in the run ("host|user.<name>.<key>": a new password or PIN), over the broker file. */
    private static final Map<String, String> changes = new HashMap<>();
    /** Codes that the sign-in page issued: code -> "challenge|host|user". */
    private static final Map<String, String> codes = new HashMap<>();
    /** The user of each server's refresh token ("host"), kept by the library for the run. */
    private static final Map<String, String> refreshTokens = new HashMap<>();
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
        changes.clear();
        codes.clear();
        refreshTokens.clear();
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
            startLogin(p, host, info.serverUrl, null);
        }
    }

    /**
     * Connects p to the broker of host and asks for the first login step. A backend broker signs in the user
     * that the main broker signed in (sso, else null), after its certificate.
     */
    private static void startLogin(Peer p, String host, String url, AuthInfo sso) {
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
        if (broker.getProperty("certificate") != null && Ssl.getVerificationMode() != Ssl.VERIFICATION_MODE_INSECURITY) {
            p.steps.add(AuthInfo.TYPE_PEER_CERTIFICATE);
        }
        if (sso != null && sso.username != null) {
            p.user = sso.username;
            p.domain = sso.domain;
        } else {
            addUserSteps(p, broker);
        }
        if (p.steps.isEmpty()) {
            signedIn(p, new AuthInfo(sso));
        } else {
            prompt(p, null);
        }
    }

    /** The steps that sign the user in, in this order: disclaimer, smart card, then account or passcode and password. */
    private static void addUserSteps(Peer p, Properties broker) {
        if (broker.getProperty("disclaimer") != null) {
            p.steps.add(AuthInfo.TYPE_DISCLAIMER);
        }
        if (Boolean.parseBoolean(broker.getProperty("smartcard"))) {
            p.steps.add(AuthInfo.TYPE_CERT_AUTH);
        }
        // Unauthenticated access (where the client allows it) and the cloud sign-in take the place of passcode
        // and password.
        Object have = CdkShadows.settings.get("client.haveAuthTypes");
        if (broker.getProperty("anonymous") != null && have != null
                && ((Integer) have & AuthInfo.HAVE_AUTH_TYPE_ANONYMOUS) != 0) {
            p.steps.add(AuthInfo.TYPE_ANONYMOUS);
        } else if (Boolean.parseBoolean(broker.getProperty("oauth"))) {
            p.steps.add(refreshTokenUser(p.host) != null ? AuthInfo.TYPE_OAUTH_REFRESH_TOKEN : AuthInfo.TYPE_OAUTH_CODE);
        } else {
            if (Boolean.parseBoolean(broker.getProperty("securid"))) {
                p.steps.add(AuthInfo.TYPE_SECURID_PASSCODE);
            }
            p.steps.add(AuthInfo.TYPE_WINDOWS_PASSWORD);
        }
    }

    private static synchronized String refreshTokenUser(String host) {
        return refreshTokens.get(host);
    }

    /** The label that the library sends with each SecurID step. */
    private static String securIdLabel(int step) {
        if (step == AuthInfo.TYPE_SECURID_NEXT_TOKENCODE) {
            return "Wait for the tokencode to change, then enter the next tokencode.";
        } else if (step == AuthInfo.TYPE_SECURID_PIN_CHANGE) {
            return "Enter a new PIN of 4 to 8 digits.";
        } else if (step == AuthInfo.TYPE_SECURID_WAIT) {
            return "Wait for the tokencode to change, then enter the new passcode.";
        }
        return "Enter your user name and passcode.";
    }

    /** Asks the client for the current step; error is shown in the prompt after a failure. */
    private static void prompt(Peer p, String error) {
        int step = p.steps.peek();
        AuthInfo a = new AuthInfo();
        a.authInfoType = step;
        a.brokerUrl = p.brokerUrl;
        a.error = error;
        a.username = p.user;
        a.readOnly = p.user != null;
        String domains = p.broker.getProperty("domains");
        a.domains = domains == null ? new String[0] : domains.split(",");
        a.domain = p.domain != null ? p.domain : a.domains.length > 0 ? a.domains[0] : null;
        if (p.certificateConfirmed) {
            a.peerCertificatesErrorCode = Ssl.ERROR_USER_CONFIRMED;
        }
        if (step == AuthInfo.TYPE_DISCLAIMER) {
            a.label = p.broker.getProperty("disclaimer");
        } else if (step == AuthInfo.TYPE_PEER_CERTIFICATE) {
            String certificate = p.broker.getProperty("certificate");
            a.peerCertificatesErrorCode = "tunnel".equals(certificate) ? Ssl.ERROR_CONFIRM_TUNNEL_CERT
                    : "invalid".equals(certificate) ? CERT_ERROR_INVALID : Ssl.ERROR_CONFIRM;
        } else if (step == AuthInfo.TYPE_SECURID_PASSCODE || step == AuthInfo.TYPE_SECURID_NEXT_TOKENCODE
                || step == AuthInfo.TYPE_SECURID_PIN_CHANGE || step == AuthInfo.TYPE_SECURID_WAIT) {
            a.passcodeAuthType = AuthInfo.PASSCODE_AUTH_TYPE_RSA_SECURID;
            a.label = securIdLabel(step);
        } else if (step == AuthInfo.TYPE_WINDOWS_PASSWORD) {
            a.clientCredentialCacheTimeout = Integer.parseInt(p.broker.getProperty("credential.timeout", "0"));
        } else if (step == AuthInfo.TYPE_ANONYMOUS) {
            a.anonymousAccounts = p.broker.getProperty("anonymous").split(",");
            a.anonymousDefaultAccount = p.broker.getProperty("anonymous.default");
        } else if (step == AuthInfo.TYPE_OAUTH_CODE || step == AuthInfo.TYPE_OAUTH_REFRESH_TOKEN) {
            // The broker asks the identity provider for a code bound to this challenge (PKCE).
            p.verifier = UUID.randomUUID().toString();
            a.codeChallenge = challenge(p.verifier);
            a.codeChallengeMethod = "S256";
            a.username = refreshTokenUser(p.host);
        }
        long task = p.task;
        post(task, () -> {
            Client c = p.client;
            Task t = new Task(task);
            if (p.type == Client.Type.BrokerClient.ordinal()) {
                if (c.onLaunchItemListener == null) {
                    return;
                }
                boolean cached = c.onLaunchItemListener.onAuthInfoCacheLoad(c, t, a);
                if (cached && a.authInfoType == AuthInfo.TYPE_WINDOWS_PASSWORD) {
                    // A saved password is used within the broker's credential timeout only, and stays saved.
                    cached = a.clientCredentialTimestamp + a.clientCredentialCacheTimeout > System.currentTimeMillis() / 1000;
                    a.savePassword = cached;
                    a.secret = cached ? a.secret : null;
                }
                if (cached) {
                    c.submitAuthInfo(a);
                } else {
                    c.onLaunchItemListener.onAuthInfoPrompt(c, t, a);
                }
            } else if (c.onBackendAuthInfoPromptListener != null) {
                c.onBackendAuthInfoPromptListener.onBackendAuthInfoPrompt(c, t, a);
            }
        });
    }

    /** The S256 code challenge of verifier. */
    private static String challenge(String verifier) {
        try {
            byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.UTF_8));
            return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The broker's sign-in page (/appblast/endpoint), which the client opens in a custom tab: it signs user in
     * with password at the broker of the page's host and answers with the redirect that hands the client a code
     * for the page's code challenge, or an error.
     */
    public static String signIn(String page, String user, String password) {
        android.net.Uri uri = android.net.Uri.parse(page);
        String host = hostOf(page);
        Properties broker = loadBroker(host);
        android.net.Uri.Builder redirect = android.net.Uri.parse(uri.getQueryParameter("redirect_url")).buildUpon();
        if (broker == null || !password.equals(userValue(host, broker, user, "password"))) {
            return redirect.appendQueryParameter("error", "access_denied").build().toString();
        }
        String code = UUID.randomUUID().toString();
        synchronized (ShadowClient.class) {
            codes.put(code, uri.getQueryParameter("code_challenge") + "|" + host + "|" + user);
        }
        String state = "{\"state\":\"" + uri.getQueryParameter("state") + "\"}";
        return redirect.appendQueryParameter("code", code).appendQueryParameter("state",
                java.util.Base64.getEncoder().encodeToString(state.getBytes(StandardCharsets.UTF_8))).build().toString();
    }

    /** A user's value: what the user changed in this run (a password, a PIN), else the broker file's. */
    private static synchronized String userValue(String host, Properties broker, String user, String key) {
        String changed = changes.get(host + "|user." + user + "." + key);
        return changed != null ? changed : broker.getProperty("user." + user + "." + key);
    }

    private static String userValue(Peer p, String key) {
        return userValue(p.host, p.broker, p.user, key);
    }

    private static synchronized void change(Peer p, String key, String value) {
        changes.put(p.host + "|user." + p.user + "." + key, value);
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
            int step = p.steps.poll();
            String refused = check(p, step, a);
            if (refused != null) {
                p.steps.addFirst(step);
                error(p, p.task, ErrorInfo.BROKER_ERROR, ErrorInfo.BROKER_ERROR_AUTHENTICATION_FAILED, refused);
                prompt(p, refused);
                return;
            }
            if (!p.steps.isEmpty()) {
                prompt(p, null);
                return;
            }
            signedIn(p, p.saved != null ? p.saved : new AuthInfo(a));
        }
    }

    /**
     * Checks the answer a to step against the broker file and what users changed in the run. Returns why it is
     * refused, or null; the steps that it leads to are put first.
     */
    private static String check(Peer p, int step, AuthInfo a) {
        String secret = step == AuthInfo.TYPE_OAUTH_CODE || step == AuthInfo.TYPE_OAUTH_REFRESH_TOKEN
                ? (a.secret == null ? null : new String(a.secret, StandardCharsets.UTF_8)) : secretOf(a);
        String confirmation = a.confirmation == null ? null : new String(a.confirmation, StandardCharsets.UTF_8);
        if (step == AuthInfo.TYPE_PEER_CERTIFICATE) {
            p.certificateConfirmed = a.peerCertificatesErrorCode == Ssl.ERROR_USER_CONFIRMED;
        } else if (step == AuthInfo.TYPE_SECURID_PASSCODE || step == AuthInfo.TYPE_WINDOWS_PASSWORD) {
            boolean password = step == AuthInfo.TYPE_WINDOWS_PASSWORD;
            String user = a.username == null ? null : a.username.toLowerCase(Locale.US);
            String expected = user == null ? null : userValue(p.host, p.broker, user, password ? "password" : "passcode");
            boolean domainOk = a.domains == null || a.domains.length == 0 || a.domain == null
                    || Arrays.asList(p.broker.getProperty("domains", "").toUpperCase(Locale.US).split(","))
                    .contains(a.domain.toUpperCase(Locale.US));
            if (expected == null || !expected.equals(secret) || !domainOk || (p.user != null && !p.user.equals(user))) {
                return "Unknown user name or bad password.";
            }
            p.user = user;
            p.domain = a.domain;
            if (password) {
                p.saved = new AuthInfo(a);
                // The listener may keep the password it was signed in with, even one read from PinCache.
                p.saved.secret = secret.getBytes(StandardCharsets.UTF_8);
                p.saved.clientCredentialTimestamp = !a.savePassword ? 0
                        : a.clientCredentialTimestamp != 0 ? a.clientCredentialTimestamp : System.currentTimeMillis() / 1000;
                if (Boolean.parseBoolean(userValue(p, "expired"))) {
                    p.steps.addFirst(AuthInfo.TYPE_WINDOWS_PASSWORD_EXPIRED);
                }
            } else if (Boolean.parseBoolean(userValue(p, "newpin"))) {
                p.steps.addFirst(AuthInfo.TYPE_SECURID_PIN_CHANGE);
            } else if (userValue(p, "nexttokencode") != null) {
                p.steps.addFirst(AuthInfo.TYPE_SECURID_NEXT_TOKENCODE);
            }
        } else if (step == AuthInfo.TYPE_SECURID_NEXT_TOKENCODE) {
            if (!userValue(p, "nexttokencode").equals(secret)) {
                return "Bad tokencode.";
            }
        } else if (step == AuthInfo.TYPE_WINDOWS_PASSWORD_EXPIRED || step == AuthInfo.TYPE_SECURID_PIN_CHANGE) {
            boolean pin = step == AuthInfo.TYPE_SECURID_PIN_CHANGE;
            String old = a.oldSecret == null ? null : new String(a.oldSecret, StandardCharsets.UTF_8);
            if (!pin && !userValue(p, "password").equals(old)) {
                return "Unknown user name or bad password.";
            }
            if (secret == null || !secret.equals(confirmation) || (pin ? !secret.matches("\\d{4,8}") : secret.isEmpty())) {
                return pin ? "The PIN must be 4 to 8 digits, entered twice." : "The new password must be entered twice.";
            }
            // The new password is the user's from now on; the new PIN is the user's passcode.
            change(p, pin ? "passcode" : "password", secret);
            change(p, pin ? "newpin" : "expired", "false");
            if (pin) {
                p.steps.addFirst(AuthInfo.TYPE_SECURID_PASSCODE);
                p.steps.addFirst(AuthInfo.TYPE_SECURID_WAIT);
            } else {
                p.saved.secret = secret.getBytes(StandardCharsets.UTF_8);
            }
        } else if (step == AuthInfo.TYPE_ANONYMOUS) {
            if (!Arrays.asList(p.broker.getProperty("anonymous").split(",")).contains(a.anonymousAccount)) {
                return "Unknown account.";
            }
            p.user = a.anonymousAccount;
        } else if (step == AuthInfo.TYPE_OAUTH_CODE || step == AuthInfo.TYPE_OAUTH_REFRESH_TOKEN) {
            // A code of the sign-in page for this step's challenge, or else the refresh token of the server.
            String issued;
            synchronized (ShadowClient.class) {
                issued = secret == null ? null : codes.remove(secret);
            }
            String[] parts = issued == null ? new String[0] : issued.split("\\|");
            if (parts.length == 3 && parts[0].equals(challenge(p.verifier)) && parts[1].equals(p.host)) {
                p.user = parts[2];
            } else if (secret == null && step == AuthInfo.TYPE_OAUTH_REFRESH_TOKEN) {
                p.user = refreshTokenUser(p.host);
            } else {
                return "The sign-in failed.";
            }
            synchronized (ShadowClient.class) {
                refreshTokens.put(p.host, p.user);
            }
        } else if (step == AuthInfo.TYPE_CERT_AUTH && a.certificate != null) {
            // The certificate's common name is the user; without a certificate the password steps follow.
            String user = null;
            for (String part : a.certificate.getSubjectX500Principal().getName().split(",")) {
                user = part.startsWith("CN=") ? part.substring(3).toLowerCase(Locale.US) : user;
            }
            if (user == null || p.broker.getProperty("user." + user + ".items") == null) {
                return "The certificate names no user.";
            }
            p.user = user;
            p.steps.clear();
        }
        return null;
    }

    /** The login is done: the client may save what it signed in with; the launch items or the launch follow. */
    private static void signedIn(Peer p, AuthInfo saved) {
        boolean reauth = p.reauth;
        p.signedIn = true;
        p.locked = false;
        p.reauth = false;
        long task = p.task;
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
        // The broker locks the login as unauthenticated user.<name>.unauthlock seconds after the sign-in.
        String unauthLock = userValue(p, "unauthlock");
        if (unauthLock != null) {
            post(task, () -> mainHandler.postDelayed(() -> lockUnauthenticated(p, task),
                    Long.parseLong(unauthLock.trim()) * 1000));
        }
    }

    /** Locks p's login, signed in under task, as unauthenticated and tells the client so. */
    private static void lockUnauthenticated(Peer p, long task) {
        synchronized (p) {
            if (!p.signedIn || p.task != task) {
                return;
            }
            p.locked = true;
        }
        if (p.client.onLaunchItemListener != null) {
            p.client.onLaunchItemListener.onLockSSOUnAuth();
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

    /** The user's sessions on the broker: to a client's first look, also those that the broker file says ran before. */
    private static Map<String, String> sessionsOf(Peer p) {
        Map<String, String> running = sessions.computeIfAbsent(key(p), k -> new HashMap<>());
        if (p.sessionsRead.add(key(p))) {
            for (String id : p.broker.getProperty("user." + p.user + ".sessions", "").split(",")) {
                if (!id.trim().isEmpty()) {
                    running.putIfAbsent(id.trim(), "session(" + newId() + ")");
                }
            }
        }
        return running;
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
        c.usbEnabled = Boolean.parseBoolean(p.broker.getProperty("item." + id + ".usb"));
        // An app's multi-session mode: disabled, off or on (the user may change these two), or enforced.
        c.appMultiSessionMode = Math.max(0, Arrays.asList("disabled", "off", "on", "enforced")
                .indexOf(p.broker.getProperty("item." + id + ".multisession", "disabled")));
        // A multi-site broker sends the user on to the site that serves the item, by link.
        c.redirectURI = p.broker.getProperty("item." + id + ".redirect");
        // Protocol redirection: the broker of another server (its broker file) serves the item's session.
        c.redirServerUrl = p.broker.getProperty("item." + id + ".backend");
        c.isProtocolRedirectionNeeded = c.redirServerUrl != null;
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
        List<LaunchItemConnection> appSessions = new ArrayList<>();
        synchronized (p) {
            if (!p.signedIn) {
                return;
            }
            for (String id : p.broker.getProperty("user." + p.user + ".items", "").split(",")) {
                LaunchItemConnection c = item(p, id.trim());
                if (c != null && c.protocols.length > 0) {
                    (c.isDesktop() ? desktops : apps).add(c);
                }
                // A running app session that this client has no connection to can be resumed with the apps open in it.
                if (c != null && c.isApp() && c.sessionId != null && !p.launched.contains(c.id)) {
                    LaunchItemConnection s = new LaunchItemConnection(c);
                    s.type = LaunchItemConnection.TYPE_APP_SESSION;
                    s.hasRemotableAssets = true;
                    appSessions.add(s);
                }
            }
        }
        Client c = p.client;
        if (c.onLaunchItemListener != null) {
            c.onLaunchItemListener.onLaunchItemPrompt(c, new Task(task), desktops.toArray(new LaunchItemConnection[0]),
                    apps.toArray(new LaunchItemConnection[0]), appSessions.toArray(new LaunchItemConnection[0]));
        }
        // Then the library downloads each item's icon (item.<id>.icon, a file), once: it is ready two seconds later.
        desktops.addAll(apps);
        for (LaunchItemConnection item : desktops) {
            String icon = p.broker.getProperty("item." + item.id + ".icon");
            if (icon != null && p.icons.add(item.id)) {
                IconInfo info = new IconInfo();
                info.iconId = item.id;
                info.path = new File(System.getProperty("broker.dir", "stubs/brokers")).toPath().resolve(icon)
                        .toAbsolutePath().toString();
                info.url = new File(info.path).toURI().toString();
                mainHandler.postDelayed(() -> {
                    if (c.onLaunchItemListener != null) {
                        c.onLaunchItemListener.onLaunchItemIconReady(c, info);
                    }
                }, 2000);
            }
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
            if (!checkSignedIn(p)) {
                return;
            }
            if (!Boolean.parseBoolean(p.broker.getProperty("titan"))) {
                launch(p, conn, newId());
                return;
            }
            if (item(p, conn.id) == null) {
                error(p, newId(), ErrorInfo.BROKER_ERROR, ErrorInfo.BROKER_ERROR_NOT_ENTITLED, "Not entitled to " + conn.id);
                return;
            }
            // In cloud mode the broker makes a spec of the item on its cloud service, which the client then
            // connects to (through the reverse connection URL, if the broker names one).
            String server = p.broker.getProperty("titan.server", p.host);
            String port = p.broker.getProperty("agent.port", String.valueOf(DEFAULT_AGENT_PORT));
            String reverseUrl = p.broker.getProperty("titan.reverse");
            String ticket = UUID.randomUUID().toString();
            post(newId(), () -> {
                if (p.client.onLaunchItemListener != null) {
                    p.client.onLaunchItemListener.onTitanCreateSpecTaskDone(p.client, conn.id, server, port, reverseUrl,
                            ticket);
                }
            });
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
        // An app in multi-session mode, as the client asks for it, gets a session of its own at each launch.
        if (conn.appMultiSessionMode == LaunchItemConnection.AppMultiSessionMode.EnabledDefaultOn.value()
                || conn.appMultiSessionMode == LaunchItemConnection.AppMultiSessionMode.EnabledEnforced.value()) {
            sessionsOf(p).remove(item.id);
        }
        // A remote session that is not running yet, or that this client has no connection to, needs a new
        // protocol connection to it. A resumed app session stays one.
        item.newConnNeeded = !sessionsOf(p).containsKey(item.id) | p.launched.add(item.id);
        item.type = conn.isAppSession() ? conn.type : item.type;
        // A session's id ends in "(<number>)", by which the client tells the app sessions apart.
        item.sessionId = sessionsOf(p).computeIfAbsent(item.id, k -> "session(" + newId() + ")");
        item.canLogoff = true;
        item.address = p.broker.getProperty("item." + item.id + ".address", "127.0.0.1");
        item.port = Integer.parseInt(p.broker.getProperty("agent.port", String.valueOf(DEFAULT_AGENT_PORT)));
        item.udpPort = item.port;
        item.token = UUID.randomUUID().toString();
        // An item with USB redirection gets the agent's framework channel and its ticket for it.
        if (item.usbEnabled) {
            item.frameworkChannel = "framework";
            item.channelTicket = UUID.randomUUID().toString();
        }
        // The remote side of the session acts as the item's keys say (keyboard layout, printing, capture, tray icons,
        // open windows).
        Properties broker = p.broker;
        standin.mks.MksEngine.remote(key -> broker.getProperty("item." + item.id + "." + key));
        item.licenseData = p.licenseData;
        // The remote side of the session lists the apps that the user is entitled to.
        List<String> apps = new ArrayList<>();
        for (String id : p.broker.getProperty("user." + p.user + ".items", "").split(",")) {
            LaunchItemConnection app = item(p, id.trim());
            if (app != null && app.isApp()) {
                apps.add(app.name);
            }
        }
        standin.mks.MksEngine.entitle(apps);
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
            if (action == 3) {
                // Resetting the application sessions ends the session of each of the user's apps that may be reset.
                for (String id : p.broker.getProperty("user." + p.user + ".items", "").split(",")) {
                    LaunchItemConnection app = item(p, id.trim());
                    if (app != null && app.isApp() && app.canReset) {
                        sessionsOf(p).remove(app.id);
                    }
                }
                post(task, () -> launchItemPrompt(p, task));
                return;
            }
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
        // The client dropped its connection to the item's session, which stays: a next launch connects anew.
        Peer p = peer(clientPeer);
        synchronized (p) {
            p.launched.remove(conn.id);
        }
    }

    @Implementation
    protected void disconnectLaunchItem(long clientPeer, LaunchItemConnection conn) {
        // Disconnecting leaves the session running on the broker, to be reconnected or logged off.
        removeLaunchItemConnection(clientPeer, conn);
    }

    @Implementation
    protected Task redirectToBackendLaunchItem(long clientPeer, LaunchItemConnection conn, LaunchItemConnectionInfo info) {
        Peer p = peer(clientPeer);
        synchronized (p) {
            String host = hostOf(conn.redirServerUrl);
            if (loadBroker(host) == null) {
                return null;
            }
            p.pendingLaunch = conn;
            startLogin(p, host, conn.redirServerUrl, conn.authInfo);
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
            p.steps.add(AuthInfo.TYPE_WINDOWS_PASSWORD);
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
        // The login types that the client says it has (SAML, anonymous) are kept as the library keeps them.
        CdkShadows.settings.put("client.haveAuthTypes", types);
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
