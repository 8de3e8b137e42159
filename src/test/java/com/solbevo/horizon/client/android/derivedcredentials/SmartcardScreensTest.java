/*
 * Drives virtual smart cards through the app's screens under Robolectric, as a user would.
 * createCard takes the settings list, the PIN prompt and the certificate import prompt in turn,
 * checking each error message on the way. It then reads the new card back from the intent of the
 * settings entry. Each test starts from createCard: one views the card's certificate, changes its
 * PIN and removes the card, and the other logs in with the card through SmartcardPrompt. Every
 * test first clears the database and manager singletons, and each keystore write replaces the
 * certificate that KeyChain serves.
 */
package com.solbevo.horizon.client.android.derivedcredentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.security.KeyChain;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.solbevo.horizon.client.android.DatabaseAdapter;
import com.solbevo.horizon.client.android.PinCache;
import com.solbevo.horizon.client.android.R;
import com.solbevo.horizon.client.android.SmartcardPrompt;
import com.solbevo.horizon.client.android.SolbevoHorizonApplication;
import com.solbevo.horizon.client.android.cdk.AuthInfo;
import com.solbevo.horizon.client.android.settings.DerivedCredentialsFragment;
import com.solbevo.horizon.client.android.util.SharedPreferencesUtil;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import security.PinVerifier;
import smartcard.CertificateInfo;

/** Virtual smart cards through the screens: settings, PIN prompt, certificate import and view, login. */
@RunWith(RobolectricTestRunner.class)
public class SmartcardScreensTest {
    /**
     * Extra key under which AuthInfo travels to and from SmartcardPrompt.
     */
    private static final String EXTRA = "com.solbevo.horizon.client.android.cdk.authInfo.AuthInfo";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private SolbevoHorizonApplication app;

    @Before
    public void setUp() {
        // Nulling both singletons makes each test open a fresh database through its own
        // application.
        ReflectionHelpers.setStaticField(DatabaseAdapter.class, "instance", null);
        ReflectionHelpers.setStaticField(SmartcardManager.class, "instance", null);
        app = (SolbevoHorizonApplication) RuntimeEnvironment.getApplication();
        SharedPreferencesUtil.setAppContext(app);
        // Preferences and AuthInfo are set up before any screen is built, because the screens use
        // both.
        AuthInfo.init();
    }

    /** The device's certificate store: one RSA key with a self-signed certificate (keytool), as KeyChain serves it. */
    private void deviceStore(String alias, String... validity) throws Exception {
        File file = new File(folder.getRoot(), alias + ".p12");
        // O=Example gives the certificate an issuer organisation, which the certificate details
        // dialog is expected to show.
        ProcessBuilder keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", alias,
                "-keyalg", "RSA", "-dname", "CN=Card User,O=Example");
        keytool.command().addAll(List.of(validity));
        assertEquals(0, keytool.inheritIO().start().waitFor());
        System.setProperty("keychain.pkcs12", file.getPath());
        System.setProperty("keychain.password", "secret");
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of a 10 ms sleep plus a main-looper idle, about 3 s in all; the final
        // assert fails the test if the condition never came true.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist when it
        // is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void tapRow(ListView list, int position) {
        // A row view is built from the adapter and clicked, then the main looper is idled so that
        // work posted by the click has run before the caller checks.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PreferenceScreen settings() {
        // A plain activity hosts the fragment; commitNow attaches it at once, so the preference
        // screen exists when this method returns.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DerivedCredentialsFragment fragment = new DerivedCredentialsFragment();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getPreferenceScreen();
    }

    private CertificateInfo createCard() throws Exception {
        PreferenceScreen screen = settings();
        // The last preference is the entry that adds a card, and its intent opens the PIN prompt;
        // there are 2 preferences with no card and 3 with one.
        PinCodeInputPrompt pin = start(PinCodeInputPrompt.class, screen.getPreference(screen.getPreferenceCount() - 1).getIntent());
        type(pin, R.id.pin_code, "1234");
        // A confirmation that differs from the PIN must give the mismatch message and create
        // nothing.
        type(pin, R.id.pin_code_confirm, "1243");
        pin.findViewById(R.id.button_ok).performClick();
        assertEquals(app.getString(R.string.mismatch_pin), text(pin, R.id.error_text));
        type(pin, R.id.pin_code_confirm, "1234");
        pin.findViewById(R.id.button_ok).performClick();

        // The prompt starts the certificate import screen after a matching PIN, and that screen is
        // started by hand from the captured intent.
        Intent next = shadowOf(pin).getNextStartedActivity();
        CertificateImportPrompt certs = start(CertificateImportPrompt.class, next);
        ListView list = certs.findViewById(android.R.id.list);
        // The certificate list fills in the background, so the test waits until it is shown.
        until(() -> list.isShown());
        // Pressing OK before any authentication certificate is chosen gives the
        // missing-certificate error.
        certs.findViewById(R.id.button_ok).performClick();
        assertEquals(app.getString(R.string.vsc_import_cert_auth_missing), text(certs, R.id.error_text));
        // The "old" store is valid for 2 days starting 10 days ago, so its certificate has already
        // expired when the row is tapped.
        deviceStore("old", "-startdate", "-10d", "-validity", "2");
        tapRow(list, 0);
        assertEquals(app.getString(R.string.vsc_cert_expired), text(certs, R.id.error_text));
        // The "auth" store replaces the expired one, and tapping the same row now selects a valid
        // certificate.
        deviceStore("auth", "-validity", "30");
        tapRow(list, 0);
        assertEquals(3, list.getAdapter().getCount());
        // The row text is expected to begin with the issued-by string formatted with "Card User"
        // and an empty second argument.
        assertTrue(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textview_card_name))
                .getText().toString().startsWith(app.getString(R.string.sc_prompt_issued_by, "Card User", "")));
        certs.findViewById(R.id.button_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(certs).getResultCode());
        // Passing RESULT_OK back to the PIN prompt is what makes it finish.
        shadowOf(pin).receiveResult(next, Activity.RESULT_OK, null);
        assertTrue(pin.isFinishing());

        screen = settings();
        // With one card there are three preferences, and the card is the one at index 1.
        assertEquals(3, screen.getPreferenceCount());
        assertEquals("Card User", screen.getPreference(1).getTitle());
        // The card is carried in its settings entry's intent as a serializable extra.
        return (CertificateInfo) screen.getPreference(1).getIntent().getSerializableExtra("EXTRA_VIRTUAL_SMARTCARD");
    }

    @Test
    public void createsAVirtualCardThenShowsItsCertificatesChangesItsPinAndRemovesIt() throws Exception {
        createCard();
        Intent open = settings().getPreference(1).getIntent();
        CardCertificatePrompt card = start(CardCertificatePrompt.class, open);
        ListView list = card.findViewById(android.R.id.list);
        // As in createCard, the certificate list fills in the background.
        until(() -> list.isShown());
        // The first row is labelled with the authentication certificate type.
        assertEquals(app.getString(R.string.cert_type_authentication), ((TextView) list.getAdapter()
                .getView(0, null, list).findViewById(R.id.textview_card_name)).getText().toString());
        tapRow(list, 0);
        // Tapping a row shows a dialog fragment under this tag, and its views are checked against
        // the certificate.
        Dialog details = ((DialogFragment) card.getSupportFragmentManager()
                .findFragmentByTag("TAG_DIALOG_SHOW_CERTIFICATE")).getDialog();
        X509Certificate cert = KeyChain.getCertificateChain(app, "auth")[0];
        assertEquals("Card User", ((TextView) details.findViewById(R.id.to_common)).getText().toString());
        assertEquals("Example", ((TextView) details.findViewById(R.id.by_org)).getText().toString());
        assertTrue(((TextView) details.findViewById(R.id.expires_on)).getText().length() > 0);
        String fingerprint = ((TextView) details.findViewById(R.id.fingerprint_string)).getText().toString();
        // The fingerprint is 20 uppercase hex byte pairs, separated by single spaces.
        assertTrue(fingerprint.matches("([0-9A-F]{2} ){19}[0-9A-F]{2}"));

        // Change PIN: a wrong current PIN is counted; the new one is typed twice.
        card.findViewById(android.R.id.button1).performClick();
        Intent manage = shadowOf(card).getNextStartedActivity();
        PinCodeInputPrompt pin = start(PinCodeInputPrompt.class, manage);
        // Only the current PIN is entered, and it is wrong, so the failure is written to the
        // card's stored retry count.
        type(pin, R.id.pin_code, "9999");
        pin.findViewById(R.id.button_ok).performClick();
        assertEquals(app.getString(R.string.mismatch_pin), text(pin, R.id.error_text));
        SmartcardManager manager = SmartcardManager.getInstance(app);
        assertEquals(1, manager.getVirtualSmartcards().get(0).getRetryCount());
        // The current PIN is now right, but the new PIN and its confirmation differ, which gives
        // the same mismatch message.
        type(pin, R.id.pin_code, "1234");
        type(pin, R.id.pin_code_new, "5678");
        type(pin, R.id.pin_code_confirm, "5670");
        pin.findViewById(R.id.button_ok).performClick();
        assertEquals(app.getString(R.string.mismatch_pin), text(pin, R.id.error_text));
        type(pin, R.id.pin_code_confirm, "5678");
        pin.findViewById(R.id.button_ok).performClick();
        // The prompt finishes with result code 5000 once the PIN has changed.
        assertEquals(5000, shadowOf(pin).getResultCode());
        CertificateInfo stored = manager.getVirtualSmartcards().get(0);
        assertTrue(PinVerifier.verify("5678", stored.getSecret()));
        // A successful change sets the stored retry count back to 0.
        assertEquals(0, stored.getRetryCount());
        // Passing the same code back to the certificate screen makes it finish too.
        shadowOf(card).receiveResult(manage, 5000, null);
        assertTrue(card.isFinishing());

        // Remove it with its (new) PIN.
        pin = start(PinCodeInputPrompt.class, settings().getPreference(1).getIntent()
                .setClass(app, PinCodeInputPrompt.class).putExtra("EXTRA_ACTION_TYPE", 2));
        type(pin, R.id.pin_code, "5678");
        pin.findViewById(R.id.button_remove).performClick();
        assertEquals(5000, shadowOf(pin).getResultCode());
        assertTrue(manager.getVirtualSmartcards().isEmpty());
        // With the card gone, the settings list is back to its two fixed entries.
        assertEquals(2, settings().getPreferenceCount());
    }

    @Test
    public void logsInWithTheVirtualCardAndItsPin() throws Exception {
        CertificateInfo card = createCard();
        X509Certificate cert = KeyChain.getCertificateChain(app, "auth")[0];
        // The application's certificate list and map tie the stored certificate to the card, so
        // the prompt can find the card when it looks it up.
        app.certificates = new X509Certificate[] {cert};
        app.certificateMap.put(cert, card);
        AuthInfo auth = new AuthInfo();
        auth.authInfoType = AuthInfo.TYPE_CERT_AUTH;
        auth.brokerUrl = "https://broker.example:443/";
        SmartcardPrompt prompt = start(SmartcardPrompt.class, new Intent(app, SmartcardPrompt.class)
                .putExtra(EXTRA, auth).putExtra("EXTRA_USE_VIRTUAL_SMART_CARD", true));
        // A wrong PIN gives the mismatch message and is counted in the database.
        type(prompt, R.id.smartcard_pin, "4321");
        prompt.findViewById(R.id.button_connect).performClick();
        assertEquals(app.getString(R.string.mismatch_pin), text(prompt, R.id.error_text));
        assertEquals(1, SmartcardManager.getInstance(app).getVirtualSmartcards().get(0).getRetryCount());
        type(prompt, R.id.smartcard_pin, "1234");
        prompt.findViewById(R.id.button_connect).performClick();
        // Login finishes the prompt in the background, so the test waits for it before reading the
        // result.
        until(prompt::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(prompt).getResultCode());
        AuthInfo answer = (AuthInfo) shadowOf(prompt).getResultIntent().getSerializableExtra(EXTRA);
        assertEquals(cert, answer.certificate);
        assertEquals(-100, answer.certificateIndex);
        // The accepted PIN is cached at index 0.
        assertEquals("1234", new String(PinCache.getInstance().getPin(0)));
        // The successful login sets the stored retry count back to 0.
        assertEquals(0, SmartcardManager.getInstance(app).getVirtualSmartcards().get(0).getRetryCount());
        assertNull(answer.error);
    }
}
