package com.solbevo.horizon.client.android.cdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.solbevo.horizon.client.android.ClientRegistry;
import com.solbevo.horizon.client.android.ConnectionParams;
import com.solbevo.horizon.client.android.ConnectionUriParser;
import com.solbevo.horizon.client.android.LaunchUriUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * The broker jobs through Client, against the stand-in broker of stubs/brokers/localhost.properties.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BrokerClientTest {
    private final List<String> events = new ArrayList<>();
    private AuthInfo prompt;
    private ErrorInfo error;
    private LaunchItemConnection[] desktops;
    private LaunchItemConnection[] apps;
    private LaunchItemConnection launched;
    private Client client;

    @Before
    public void setUp() {
        AuthInfo.init();
        client = new Client(Client.Type.BrokerClient, null);
        client.addSupportedProtocol("BLAST");
        client.setOnLaunchItemListener(new Recorder());
        ClientRegistry.getInstance().setActiveClient(client);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the pending prompt: accepts a disclaimer, or sends user and password. */
    private void answer(String user, String password) {
        if (prompt.authInfoType == AuthInfo.TYPE_DISCLAIMER) {
            client.submitAuthInfo(prompt);
            idle();
        }
        assertEquals(AuthInfo.TYPE_WINDOWS_PASSWORD, prompt.authInfoType);
        prompt.username = user;
        prompt.secret = password.getBytes();
        client.submitAuthInfo(prompt);
        idle();
    }

    private void login() {
        client.getLaunchItems(new LaunchItemInfo("localhost"));
        idle();
        answer("alice", "alice-secret");
    }

    @Test
    public void connectsByLinkAndLogsInAfterDisclaimer() throws Exception {
        ConnectionParams params = ConnectionUriParser.parseConnectionUri(Uri.parse("horizon-client://localhost/win11"));
        ClientRegistry.getInstance().getActiveClient().getLaunchItems(
                new LaunchItemInfo(new UrlLabel(params.getServerUrl()).getBrokerUrl()));
        idle();
        assertEquals(AuthInfo.TYPE_DISCLAIMER, prompt.authInfoType);
        assertEquals("This server is for authorized users only.", prompt.label);
        answer("alice", "alice-secret");

        assertEquals(0, client.getAuthStatus());
        assertEquals("SOLBEVO\\alice", client.getSignedInUser());
        assertTrue(events.contains("login"));
        assertEquals(1, desktops.length);
        assertEquals("win11", desktops[0].id);
        assertArrayEquals(new String[] {"BLAST"}, desktops[0].protocols);
        assertEquals(2, apps.length);
        assertTrue(apps[0].isApp());
    }

    @Test
    public void launchLinkMatchesSignedInSession() throws Exception {
        ConnectionParams item = LaunchUriUtils.parseLaunchItem(Uri.parse("horizon-client://[::1]:8443/win11"));
        assertEquals("[::1]:8443", item.getServerUrl());
        assertTrue(item.hasLaunchItem() && item.isConnectOnly() && !item.isBrokerOnly());
        assertTrue(LaunchUriUtils.parseLaunchItem(Uri.parse("horizon-client://localhost")).isBrokerOnly());

        login();
        String brokerUrl = new UrlLabel("localhost").getBrokerUrl();
        AuthInfo signedIn = desktops[0].authInfo;
        ConnectionParams same = LaunchUriUtils.parseLaunchItem(
                Uri.parse("horizon-client://alice@localhost/win11?domainName=solbevo"));
        assertTrue(LaunchUriUtils.isSessionMatch(null, same, brokerUrl, signedIn));
        assertTrue(LaunchUriUtils.matchesConnection(same, desktops[0]));
        ConnectionParams other = LaunchUriUtils.parseLaunchItem(
                Uri.parse("horizon-client://bob@localhost/win11?domainName=solbevo"));
        assertFalse(LaunchUriUtils.isSessionMatch(null, other, brokerUrl, signedIn));
    }

    @Test
    public void certificateAndPasscodeStepsComeBeforePassword() throws Exception {
        File dir = Files.createTempDirectory("brokers").toFile();
        Files.write(new File(dir, "secure.example.test.properties").toPath(), ("certificate=untrusted\nsecurid=true\n"
                + "user.carol.password=pw\nuser.carol.passcode=123456\nuser.carol.items=d1\n"
                + "item.d1.name=Desk\nitem.d1.protocols=BLAST\n").getBytes());
        System.setProperty("broker.dir", dir.getPath());
        try {
            client.getLaunchItems(new LaunchItemInfo("secure.example.test:8443"));
            idle();
            assertEquals(AuthInfo.TYPE_PEER_CERTIFICATE, prompt.authInfoType);
            assertEquals(Ssl.ERROR_CONFIRM, prompt.peerCertificatesErrorCode);
            client.submitAuthInfo(prompt);
            idle();
            assertEquals(AuthInfo.TYPE_SECURID_PASSCODE, prompt.authInfoType);
            prompt.username = "carol";
            prompt.secret = "000000".getBytes();
            client.submitAuthInfo(prompt);
            idle();
            assertEquals(ErrorInfo.BROKER_ERROR_AUTHENTICATION_FAILED, error.code);
            assertEquals(AuthInfo.TYPE_SECURID_PASSCODE, prompt.authInfoType);
            prompt.username = "carol";
            prompt.secret = "123456".getBytes();
            client.submitAuthInfo(prompt);
            idle();
            assertEquals("carol", prompt.username);
            answer("carol", "pw");
            assertEquals("d1", desktops[0].id);
        } finally {
            System.clearProperty("broker.dir");
        }
    }

    @Test
    public void wrongPasswordAndUnknownServerEndInErrors() {
        client.getLaunchItems(new LaunchItemInfo("https://localhost/"));
        idle();
        answer("alice", "wrong");
        assertEquals(ErrorInfo.BROKER_ERROR, error.domain);
        assertEquals(ErrorInfo.BROKER_ERROR_AUTHENTICATION_FAILED, error.code);
        assertEquals(AuthInfo.TYPE_WINDOWS_PASSWORD, prompt.authInfoType);
        assertTrue(prompt.error != null);
        assertEquals(Client.AUTH_STATUS_SSO_NOT_AUTHENTICATED, client.getAuthStatus());

        answer("alice", "alice-secret");
        assertEquals(0, client.getAuthStatus());

        client.getLaunchItems(new LaunchItemInfo("nosuch.example.test"));
        idle();
        assertEquals(ErrorInfo.CURL_ERROR, error.domain);
        assertEquals(Client.AUTH_STATUS_SSO_NOT_AUTHENTICATED, client.getAuthStatus());
    }

    @Test
    public void favoritesAreKept() {
        login();
        client.setFavoriteList(1, new String[] {"calc", "ignored"});
        assertArrayEquals(new String[] {"calc"}, client.getFavoriteList());
    }

    @Test
    public void recentItemsAreThoseLaunched() {
        login();
        client.connectToLaunchItem(apps[1]);
        client.connectToLaunchItem(desktops[0]);
        idle();
        LaunchItemConnection[] recent = client.getRecentLaunchItemsListener().getRecentLaunchItems();
        assertEquals(2, recent.length);
        assertEquals("win11", recent[0].id);
        assertEquals("calc", recent[1].id);
    }

    @Test
    public void launchAnswersWithConnection() {
        login();
        client.connectToLaunchItem(desktops[0]);
        idle();
        assertEquals("win11", launched.id);
        assertEquals("127.0.0.1", launched.address);
        assertEquals(22443, launched.port);
        assertEquals("BLAST", launched.preferredProtocol);
        assertFalse(launched.token.isEmpty());
        assertEquals(22443, new Connection(client).getRemotePort());

        LaunchItemConnection other = new LaunchItemConnection(desktops[0]);
        assertEquals(desktops[0].name, other.name);
        assertTrue(other.canReset);
        other.id = "admin-desktop";
        client.connectToLaunchItem(other);
        idle();
        assertEquals(ErrorInfo.BROKER_ERROR_NOT_ENTITLED, error.code);
    }

    @Test
    public void logsOffAndResetsDesktop() {
        login();
        client.connectToLaunchItem(desktops[0]);
        idle();
        assertTrue(launched.canLogoff);

        client.logoffLaunchItem(launched);
        idle();
        assertFalse(desktops[0].canLogoff);
        client.logoffLaunchItem(desktops[0]);
        idle();
        assertEquals(ErrorInfo.KILL_SESSION_ERROR, error.domain);

        client.resetLaunchItem(desktops[0]);
        idle();
        assertEquals(ErrorInfo.KILL_SESSION_ERROR, error.domain);
        client.resetLaunchItem(apps[0]);
        idle();
        assertEquals(ErrorInfo.BROKER_ERROR_RESET_DESKTOP_ERROR, error.code);
    }

    @Test
    public void disconnectEndsSession() {
        login();
        client.keepSessionAlive();
        idle();
        assertFalse(events.contains("timeout"));

        client.disconnect();
        assertEquals(Client.AUTH_STATUS_SSO_NOT_AUTHENTICATED, client.getAuthStatus());
        client.keepSessionAlive();
        idle();
        assertTrue(events.contains("timeout"));
        client.connectToLaunchItem(desktops[0]);
        idle();
        assertEquals(ErrorInfo.BROKER_ERROR_NOT_AUTHENTICATED, error.code);
    }

    @Test
    public void backendRedirectLogsInAndLaunchesThenDisconnects() throws Exception {
        Client backend = new Client(Client.Type.BackendClient, null);
        ClientRegistry registry = ClientRegistry.getInstance();
        registry.addBackendClient("localhost", backend);
        backend.setOnBackendAuthInfoPromptListener((c, task, authInfo) -> prompt = authInfo);
        backend.setOnBackendLaunchItemListener((c, task, conn, info) -> launched = conn);
        LaunchItemConnection conn = new LaunchItemConnection();
        conn.id = "win11";
        conn.redirServerUrl = "https://localhost/";
        Client saved = client;
        client = backend;
        assertTrue(backend.redirectToBackendLaunchItem(conn, null) != null);
        idle();
        answer("bob", "bob-secret");
        assertEquals("127.0.0.1", launched.address);
        assertEquals("win11", launched.id);
        assertNull(saved.getSignedInUser());

        registry.removeBackendClient(backend);
        for (int i = 0; i < 100 && backend.getAuthStatus() == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(Client.AUTH_STATUS_SSO_NOT_AUTHENTICATED, backend.getAuthStatus());
        assertFalse(registry.containsBackendClient("localhost"));
    }

    private class Recorder implements Client.OnLaunchItemListener {
        public void onAuthInfoPrompt(Client c, Task task, AuthInfo authInfo) {
            prompt = authInfo;
        }

        public boolean onAuthInfoCacheLoad(Client c, Task task, AuthInfo authInfo) {
            return false;
        }

        public void onAuthInfoCacheSave(Client c, Task task, AuthInfo authInfo) {
        }

        public void onErrorInfo(Client c, Task task, ErrorInfo errorInfo, X509Certificate[] certs) {
            error = errorInfo;
        }

        public void onGeneralErrorInfo(Client c, ErrorInfo errorInfo) {
            if (errorInfo.code == ErrorInfo.GENERAL_ERROR_BROKER_SESSION_TIMEOUT) {
                events.add("timeout");
            }
        }

        public void onGetAuthStatusTaskDone(Client c) {
        }

        public void onLoginTaskDone(Client c) {
            events.add("login");
        }

        public void onReAuthTaskDone(Client c) {
        }

        public void onIdleSessionLocked() {
        }

        public void onLockSSOUnAuth() {
        }

        public void onLaunchItem(Client c, Task task, LaunchItemConnection conn, LaunchItemConnectionInfo info) {
            launched = conn;
        }

        public void onLaunchItemIconReady(Client c, IconInfo iconInfo) {
        }

        public void onLaunchItemPrompt(Client c, Task task, LaunchItemConnection[] d, LaunchItemConnection[] a,
                                       LaunchItemConnection[] s) {
            desktops = d;
            apps = a;
        }

        public void onTitanCreateSpecTaskDone(Client c, String id, String addr, String port, String url, String ticket) {
        }
    }
}
