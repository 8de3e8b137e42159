/*
 * Tests SmartcardManager against a Robolectric application. The first test builds a virtual card
 * from a certificate that KeyChain serves out of a keytool-made PKCS#12 file, then follows its PIN
 * through verification, failure counting, reset on logout and discard at the retry limit. The
 * second test writes a version 8 database by hand and checks that a PIN stored in it still
 * verifies once the manager opens that file. Both tests depend on the @Before step clearing the
 * two static instance fields first.
 */
package com.solbevo.horizon.client.android.derivedcredentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.security.KeyChain;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import security.PinVerifier;
import smartcard.CertificateInfo;
import smartcard.CertificateType;
import smartcard.CredentialEntry;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SmartcardManagerTest {
    /**
     * Each test gets a fresh directory for its keystore file, which is deleted when the test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Both keep the first caller's context for the process: another test's, with its database. */
    @Before
    public void useThisTestsDatabase() {
        // Nulling the fields by reflection makes the next getInstance call build a new object with
        // this test's application.
        org.robolectric.util.ReflectionHelpers.setStaticField(
                com.solbevo.horizon.client.android.DatabaseAdapter.class, "instance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(SmartcardManager.class, "instance", null);
    }

    /** A PKCS#12 file with one RSA key and its self-signed certificate, made by the JDK's keytool. */
    private File pkcs12(String alias, String... validity) throws Exception {
        File file = new File(folder.getRoot(), alias + ".p12");
        // keytool is taken from java.home, so the JDK running the tests supplies it; the caller's
        // validity options are appended after the fixed ones.
        ProcessBuilder keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", alias,
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Card User");
        keytool.command().addAll(List.of(validity));
        // inheritIO sends keytool's output to the test log, and a nonzero exit fails here rather
        // than later on a missing file.
        assertEquals(0, keytool.inheritIO().start().waitFor());
        // The KeyChain used in these tests reads the store named by these two properties, so the
        // latest call decides which key it serves.
        System.setProperty("keychain.pkcs12", file.getPath());
        System.setProperty("keychain.password", "secret");
        return file;
    }

    @Test
    public void virtualCardFromKeyChainCertificatesChecksItsPin() throws Exception {
        // A 30-day validity starting now keeps the certificate current for the whole test.
        pkcs12("auth", "-validity", "30");
        // A one-element array lets the lambda store the alias, because a captured local must be
        // effectively final.
        String[] chosen = new String[1];
        // The next line reads chosen[0] straight away, so the callback must have run before this
        // call returns.
        KeyChain.choosePrivateKeyAlias(null, alias -> chosen[0] = alias, new String[]{"RSA"}, null, null, 0, null);
        X509Certificate cert = KeyChain.getCertificateChain(RuntimeEnvironment.getApplication(), chosen[0])[0];
        // SHA-1 of the DER encoding, read as an unsigned number and printed in lowercase hex;
        // leading zero digits are dropped, so a digest starting 0x0a prints as "a…".
        String hash = new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())).toString(16);
        Map<CertificateType, CredentialEntry> certs = new EnumMap<>(CertificateType.class);
        certs.put(CertificateType.AUTHENTICATION, new CredentialEntry(chosen[0], CertificateType.AUTHENTICATION, hash));
        // The card is expected to hold only one certificate afterwards, so a null entry adds
        // nothing.
        certs.put(CertificateType.SIGNATURE, null);

        SmartcardManager manager = SmartcardManager.getInstance(RuntimeEnvironment.getApplication());
        long id = manager.createVirtualSmartcard("Card User", "2468", certs);
        // -1 is the value that means creation failed.
        assertNotEquals(-1, id);

        CertificateInfo card = manager.getVirtualSmartcards().get(0);
        assertEquals(id, card.getId());
        assertEquals(1, card.getCertificates().size());
        assertEquals("auth", card.getCertificates().get(0).getAlias());
        assertEquals(hash, card.getCertificates().get(0).getHash());
        // The stored secret is checked with PinVerifier: the chosen PIN verifies and any other PIN
        // does not.
        assertTrue(PinVerifier.verify("2468", card.getSecret()));
        assertFalse(PinVerifier.verify("1357", card.getSecret()));

        // Wrong PINs are counted in the database, a right one clears the count, the limit discards the card.
        manager.recordPinFailure(card, card.getRetryCount());
        // The card is fetched again, so the count checked here is the one saved in the database.
        assertEquals(1, manager.getVirtualSmartcards().get(0).getRetryCount());
        manager.logout(card);
        assertEquals(0, manager.getVirtualSmartcards().get(0).getRetryCount());
        // The loop can end only because recordPinFailure raises the count on the card object it is
        // passed, not just on the stored row.
        while (card.getRetryCount() < manager.getMaxPinRetryCount()) {
            manager.recordPinFailure(card, card.getRetryCount());
        }
        manager.discardCertificate(card);
        // Once the count has reached the maximum, discarding leaves no virtual cards at all.
        assertTrue(manager.getVirtualSmartcards().isEmpty());
    }

    @Test
    public void aPinSavedInVersionEightOfTheDatabaseStillVerifiesAfterItsUpgrade() {
        // The database file name the application opens.
        String name = "com_solbevo_horizon_client_android_database.db";
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Deleting the file first keeps a database left by an earlier test from being opened in
        // place of this one.
        app.deleteDatabase(name);
        android.database.sqlite.SQLiteDatabase old =
                android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(name), null);
        old.execSQL("CREATE TABLE com_solbevo_horizon_client_android_connection_servers_table "
                + "(com_solbevo_horizon_client_android_db_entry_id INTEGER PRIMARY KEY)");
        // Both tables are created with version-8 columns, and the PIN is inserted as the literal
        // "2468".
        old.execSQL("CREATE TABLE smart_cards (id INTEGER PRIMARY KEY, name TEXT NOT NULL, pin TEXT NOT NULL, "
                + "pin_failed_count INTEGER DEFAULT 0)");
        old.execSQL("CREATE TABLE card_certs (id INTEGER PRIMARY KEY, card_id INTEGER NOT NULL, type TEXT NOT NULL, "
                + "alias TEXT NOT NULL, hash TEXT NOT NULL)");
        old.execSQL("INSERT INTO smart_cards (name, pin) VALUES (?, ?)", new Object[]{"Card User", "2468"});
        // Marks the file as version 8, so the manager's first open of it starts from that version.
        old.setVersion(8);
        old.close();
        // After the @Before reset, this getInstance call is the first to open the file written
        // above.
        CertificateInfo card = SmartcardManager.getInstance(app).getVirtualSmartcards().get(0);
        assertTrue(PinVerifier.verify("2468", card.getSecret()));
    }
}
