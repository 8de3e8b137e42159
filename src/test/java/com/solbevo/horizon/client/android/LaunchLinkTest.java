/*
 * Parses launch links with LaunchUriUtils.parseLaunchItem and checks the ConnectionParams it
 * fills. Parsed links are then matched against a signed-in user and a launch item.
 */
package com.solbevo.horizon.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.solbevo.horizon.client.android.cdk.AuthInfo;
import com.solbevo.horizon.client.android.cdk.LaunchItemConnection;
import com.solbevo.horizon.client.android.cdk.UrlLabel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A horizon-client:// link, as the host receives it, parsed into its connection parameters. */
@RunWith(RobolectricTestRunner.class)
public class LaunchLinkTest {

    @Test
    public void linkIsParsedIntoItsConnectionParameters() throws Exception {
        // The path and query are percent-decoded: the farm name comes back with a space and the
        // SAML argument with a plus.
        ConnectionParams p = LaunchUriUtils.parseLaunchItem(Uri.parse(
                "horizon-client://alice@broker.example:8443/Win%2011?domainName=corp&action=start-session"
                        + "&desktopProtocol=BLAST&tokenUserName=bob&SAMLart=a%2Bb"));
        assertEquals("broker.example:8443", p.getServerUrl());
        assertEquals("alice", p.userInfo);
        assertEquals("Win 11", p.farmName);
        // domainName is upper-cased, while domainNameRaw keeps what the link gave.
        assertEquals("CORP", p.domainName);
        assertEquals("corp", p.domainNameRaw);
        assertEquals("start-session", p.action);
        assertEquals("BLAST", p.protocol);
        assertEquals("bob", p.tokenUsername);
        assertEquals("a+b", p.samlArgs);
        assertTrue(p.hasLaunchItem());
        assertFalse(p.isConnectOnly());

        ConnectionParams v6 = LaunchUriUtils.parseLaunchItem(Uri.parse("horizon-client://[::1]/"));
        // An IPv6 literal keeps its brackets in the server URL; with an empty path, the link names
        // only a broker.
        assertEquals("[::1]", v6.getServerUrl());
        assertTrue(v6.isBrokerOnly());

        // Other schemes are no link; an action without an item is refused.
        assertNull(LaunchUriUtils.parseLaunchItem(Uri.parse("https://broker.example/")));
        try {
            LaunchUriUtils.parseLaunchItem(Uri.parse("horizon-client://broker.example/?action=logoff"));
            fail();
        } catch (LaunchException e) {
            // An action without an item throws LaunchException with code 0, whereas a link of
            // another scheme gives null.
            assertEquals(0, e.getCode());
        }
    }

    @Test
    public void aLinkMatchesTheSessionOfItsSignedInUserAndItem() throws Exception {
        AuthInfo signedIn = new AuthInfo();
        signedIn.username = "alice";
        signedIn.domain = "solbevo";
        // The broker URL is built by UrlLabel from the bare host name.
        String brokerUrl = new UrlLabel("localhost").getBrokerUrl();
        ConnectionParams same = LaunchUriUtils.parseLaunchItem(
                Uri.parse("horizon-client://alice@localhost/win11?domainName=solbevo"));
        assertTrue(LaunchUriUtils.isSessionMatch(null, same, brokerUrl, signedIn));
        LaunchItemConnection win11 = new LaunchItemConnection();
        win11.id = "win11";
        assertTrue(LaunchUriUtils.matchesConnection(same, win11));
        ConnectionParams other = LaunchUriUtils.parseLaunchItem(
                Uri.parse("horizon-client://bob@localhost/win11?domainName=solbevo"));
        // Same host, item and domain but another user name, so the session does not match.
        assertFalse(LaunchUriUtils.isSessionMatch(null, other, brokerUrl, signedIn));
    }
}
