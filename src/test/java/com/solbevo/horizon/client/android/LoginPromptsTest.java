/*
 * Drives each login prompt activity with an AuthInfo passed in an intent extra. Each test types
 * into the prompt's fields, clicks its buttons and reads back the result code, the AuthInfo
 * returned in the result intent, and the secrets left in the PinCache slots. setUp rebuilds the
 * database adapter, registers the broker URL and empties PinCache slots 0 to 3, so every slot
 * assertion sees only the current test's writes. The prompts hand typed secrets over through those
 * slots rather than in the returned AuthInfo: the password prompt leaves secret null and puts the
 * password in slot 0. The OAuth test then follows the code through the custom tab URI and the
 * redirect back into AuthInfo.secret.
 */
package com.solbevo.horizon.client.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Base64;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solbevo.horizon.client.android.cdk.AuthInfo;
import com.solbevo.horizon.client.android.cdk.Client;
import com.solbevo.horizon.client.android.util.SharedPreferencesUtil;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** The login prompts, started with the AuthInfo extra that the host hands them. */
@RunWith(RobolectricTestRunner.class)
public class LoginPromptsTest {
    /**
     * The prompts read the AuthInfo from this extra name, and they return their answer under the
     * same name.
     */
    private static final String EXTRA = "com.solbevo.horizon.client.android.cdk.authInfo.AuthInfo";
    /**
     * The explicit port and trailing slash are dropped when the disclaimer splits the URL into
     * "https" and "broker.example".
     */
    private static final String URL = "https://broker.example:443/";
    private Context app;

    @Before
    public void setUp() {
        // Clearing the cached adapter makes the broker insert below go to an adapter built for
        // this test's application.
        ReflectionHelpers.setStaticField(DatabaseAdapter.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        SharedPreferencesUtil.setAppContext(app);
        AuthInfo.init();
        // The prompts look the broker up by this URL. It is not trusted until the disclaimer test
        // marks it so.
        DatabaseAdapter.insertBroker(app, URL, "Broker", false);
        for (int slot = 0; slot < 4; slot++) {
            PinCache.getInstance().setPinBytes(slot, null);
        }
    }

    /**
     * CORP is listed first, and the password prompt gives a user name without a domain this first
     * domain.
     */
    private static AuthInfo auth(int type) {
        AuthInfo a = new AuthInfo();
        a.authInfoType = type;
        a.brokerUrl = URL;
        a.domains = new String[] {"CORP", "LAB"};
        a.clientCredentialCacheTimeout = 1;
        return a;
    }

    private <T extends Activity> T start(Class<T> prompt, AuthInfo a) {
        // setup() drives the prompt through create, start and resume, so its views are ready to
        // fill.
        return Robolectric.buildActivity(prompt, new Intent(app, prompt).putExtra(EXTRA, a)).setup().get();
    }

    private static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static AuthInfo answer(Activity a) {
        // The result intent carries the edited AuthInfo back under the same extra.
        return (AuthInfo) shadowOf(a).getResultIntent().getSerializableExtra(EXTRA);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void passwordPromptRefusesBadUserNamesAndHandsThePasswordOverThroughTheSlotStore() throws Exception {
        WindowsPasswordPrompt a = start(WindowsPasswordPrompt.class, auth(AuthInfo.TYPE_WINDOWS_PASSWORD));
        // The three cases are an empty name, a name with two backslashes, and a domain prefix that
        // is not in the AuthInfo's domains. Each is paired with the error text it must show.
        String[][] refused = {
            {"", app.getString(R.string.invalid_username_empty)},
            {"a\\b\\c", app.getString(R.string.invalid_username_input)},
            {"NOPE\\alice", app.getString(R.string.invalid_username_domain)},
        };
        for (String[] c : refused) {
            type(a, R.id.user_account, c[0]);
            a.findViewById(R.id.button_connect).performClick();
            assertEquals(c[1], text(a, R.id.error_text));
            // A refused name keeps the prompt open.
            assertFalse(a.isFinishing());
        }
        // Saving the password first asks for the device lock through the device admin.
        CheckBox save = a.findViewById(R.id.save_password);
        save.setChecked(true);
        a.onCheckboxClicked(save);
        ShadowActivity.IntentForResult admin = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(DeviceAdminPrompt.class.getName(), admin.intent.getComponent().getClassName());
        // The device admin prompt is started for a result under request code 1002.
        assertEquals(1002, admin.requestCode);
        // Once that prompt reports OK, the password prompt itself asks Android to add PolicyAdmin
        // as the device admin.
        shadowOf(a).receiveResult(admin.intent, Activity.RESULT_OK, null);
        Intent activation = shadowOf(a).getNextStartedActivity();
        assertEquals(android.app.admin.DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, activation.getAction());
        assertEquals(PasswordPolicy.PolicyAdmin.class.getName(), activation.<android.content.ComponentName>getParcelableExtra(
                android.app.admin.DevicePolicyManager.EXTRA_DEVICE_ADMIN).getClassName());

        // A bare user name is accepted and gets the first domain, CORP.
        type(a, R.id.user_account, "alice");
        type(a, R.id.password, "s3cret");
        a.findViewById(R.id.button_connect).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        AuthInfo answered = answer(a);
        assertEquals("alice", answered.username);
        assertEquals("CORP", answered.domain);
        assertTrue(answered.savePassword);
        // The password travels in slot 0, not in the returned AuthInfo, whose secret stays null.
        assertNull(answered.secret);
        assertArrayEquals(bytes("s3cret"), PinCache.getInstance().getPin(0));
    }

    @Test
    public void expiredPasswordAndSecurIdPinRefuseAMismatchThenFillTheSlots() {
        ChangeWindowsPasswordPrompt c = start(ChangeWindowsPasswordPrompt.class,
                auth(AuthInfo.TYPE_WINDOWS_PASSWORD_EXPIRED));
        type(c, R.id.old_password, "old");
        type(c, R.id.new_password, "new1");
        type(c, R.id.new_password_confirm, "new2");
        c.findViewById(R.id.button_confirm).performClick();
        // When the new password and its confirmation differ, the prompt refuses them and shows the
        // mismatch text.
        assertEquals(app.getString(R.string.mismatch_password), text(c, R.id.error_text));
        type(c, R.id.new_password, "new1");
        type(c, R.id.new_password_confirm, "new1");
        c.findViewById(R.id.button_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        // The accepted new password goes to slot 1 and the old password to slot 2.
        assertArrayEquals(bytes("new1"), PinCache.getInstance().getPin(1));
        assertArrayEquals(bytes("old"), PinCache.getInstance().getPin(2));

        SecurIDChangePinPrompt p = start(SecurIDChangePinPrompt.class, auth(AuthInfo.TYPE_SECURID_PIN_CHANGE));
        type(p, R.id.securid_pin, "1234");
        // The confirmation swaps two digits, so the prompt shows the PIN mismatch text. The
        // matching PIN then lands in slot 0.
        type(p, R.id.securid_confirm_pin, "1243");
        p.findViewById(R.id.button_confirm).performClick();
        assertEquals(app.getString(R.string.mismatch_pin), text(p, R.id.error_text));
        type(p, R.id.securid_confirm_pin, "1234");
        p.findViewById(R.id.button_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertArrayEquals(bytes("1234"), PinCache.getInstance().getPin(0));
    }

    @Test
    public void securIdPasscodeTypedByTheUserGoesToTheFirstSlot() {
        SecurIDCodePrompt a = start(SecurIDCodePrompt.class, auth(AuthInfo.TYPE_SECURID_PASSCODE));
        type(a, R.id.securid_username, "bob");
        type(a, R.id.securid_passcode, "87654321");
        a.findViewById(R.id.button_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("bob", answer(a).username);
        // The typed passcode lands in slot 0 and the user name comes back in the AuthInfo.
        assertArrayEquals(bytes("87654321"), PinCache.getInstance().getPin(0));
    }

    @Test
    public void disclaimerIsAcceptedOrDeclinedAndShowsWhetherTheServerIsTrusted() {
        AuthInfo a = auth(AuthInfo.TYPE_DISCLAIMER);
        a.label = "Authorized users only.";
        DisclaimerPrompt d = start(DisclaimerPrompt.class, a);
        assertEquals("Authorized users only.", text(d, R.id.text_disclaimer));
        // Until the broker is trusted, the scheme prefix is struck through and the error icon is
        // shown.
        assertTrue((((TextView) d.findViewById(R.id.broker_url_prefix)).getPaintFlags()
                & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(R.drawable.security_error,
                shadowOf(((ImageView) d.findViewById(R.id.secure_indicator)).getDrawable()).getCreatedFromResId());
        d.findViewById(R.id.tool_tip).performClick();
        // Tapping the tooltip replaces the prefix text with the not-secure tooltip string.
        assertEquals(app.getString(R.string.virtual_trust_indicator_tooltip_not_secure), text(d, R.id.broker_url_prefix));
        d.findViewById(R.id.button_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(d).getResultCode());

        // After trusting the broker, a new prompt splits the URL into scheme and host and shows
        // the good icon.
        DatabaseAdapter.setTrusted(app, URL, true);
        d = start(DisclaimerPrompt.class, a);
        assertEquals("https", text(d, R.id.broker_url_prefix));
        assertEquals("broker.example", text(d, R.id.broker_url));
        assertEquals(R.drawable.security_good,
                shadowOf(((ImageView) d.findViewById(R.id.secure_indicator)).getDrawable()).getCreatedFromResId());
        d.findViewById(R.id.button_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
    }

    @Test
    public void anonymousAccountIsChosenAndRememberedForTheServer() {
        AuthInfo a = auth(AuthInfo.TYPE_ANONYMOUS);
        a.anonymousAccounts = new String[] {"kiosk1", "kiosk2"};
        a.anonymousDefaultAccount = "kiosk1";
        AnonymousLoginPrompt p = start(AnonymousLoginPrompt.class, a);
        ((Spinner) p.findViewById(R.id.user_account_list)).setSelection(1);
        CheckBox remember = p.findViewById(R.id.check_use_account);
        remember.setChecked(true);
        p.onCheckboxClicked(remember);
        p.findViewById(R.id.button_connect).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertEquals("kiosk2", answer(p).anonymousAccount);
        // Choosing to remember the account sets anonymousDialogSuppress on the broker's record,
        // which is looked up by the server-URL column and this URL.
        assertTrue(DatabaseAdapter.getBroker(app, "com_solbevo_horizon_client_android_db_server_url", URL)
                .anonymousDialogSuppress);
    }

    @Test
    public void oauthSignInOpensTheCustomTabAndTheRedirectHandsTheCodeBack() throws Exception {
        AuthInfo a = auth(AuthInfo.TYPE_OAUTH_CODE);
        a.codeChallenge = "chal";
        a.codeChallengeMethod = "S256";
        Intent intent = new Intent(app, OAuthLoginPrompt.class).putExtra(EXTRA, a).putExtra("EXTRA_SERVER_URL", URL);
        OAuthLoginPrompt p = Robolectric.buildActivity(OAuthLoginPrompt.class, intent).setup().get();
        p.findViewById(R.id.button_connect).performClick();
        // The OAuth prompt finishes with result code 1002, not RESULT_OK, and returns the pending
        // AuthInfo for the host to sign in with.
        assertEquals(1002, shadowOf(p).getResultCode());

        // The host then signs in in the custom tab.
        AuthInfo pending = answer(p);
        // startLogin opens the custom tab on the broker's endpoint path with the code challenge
        // and the app's redirect URL.
        OAuthManager.getInstance().startLogin(p, URL, pending, false, null);
        Uri tab = shadowOf(p).getNextStartedActivity().getData();
        assertEquals("/appblast/endpoint", tab.getPath());
        assertEquals("chal", tab.getQueryParameter("code_challenge"));
        assertEquals("horizon-client://redirect", tab.getQueryParameter("redirect_url"));

        // The callback below is handled with a broker client registered as the active client.
        Client client = new Client(Client.Type.BrokerClient, null);
        ClientRegistry.getInstance().setActiveClient(client);
        // The state sent back is a JSON object holding the tab's state value and the domain. It is
        // Base64 encoded without line breaks and then URI-encoded, since Base64 can contain +, /
        // and =.
        String state = Base64.encodeToString(("{\"state\":\"" + tab.getQueryParameter("state")
                + "\",\"domain\":\"CORP\"}").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        Uri redirect = Uri.parse("horizon-client://redirect?code=abc&state=" + Uri.encode(state));
        // A successful callback puts the code "abc" into the pending AuthInfo's secret as UTF-8
        // bytes and stores CORP as the domain for this broker.
        assertEquals(OAuthManager.AuthResult.SUCCEED,
                OAuthManager.getInstance().handleAuthCallback(p, redirect, pending, URL));
        assertArrayEquals(bytes("abc"), pending.secret);
        assertEquals("CORP", OAuthManager.getInstance().getDomain(p, URL));
    }
}
