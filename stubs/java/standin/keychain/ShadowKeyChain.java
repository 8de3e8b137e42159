package standin.keychain;

import android.app.Activity;
import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Android's KeyChain system service (the device's certificate store and its picker),
 * which the host does not serve. The store is the PKCS#12 file named by the system property
 * keychain.pkcs12 (password: keychain.password, empty if unset). The picker answers with the alias
 * named by keychain.alias, else the first key entry of an asked-for key type, else null.
 */
@Implements(KeyChain.class)
public class ShadowKeyChain {

    @Implementation
    protected static void choosePrivateKeyAlias(Activity activity, KeyChainAliasCallback response,
            String[] keyTypes, Principal[] issuers, String host, int port, String alias) {
        String chosen = null;
        try {
            KeyStore store = load();
            String wanted = System.getProperty("keychain.alias");
            for (String name : Collections.list(store.aliases())) {
                if (!store.isKeyEntry(name)) continue;
                String type = store.getCertificate(name).getPublicKey().getAlgorithm();
                if (wanted != null ? wanted.equals(name) : keyTypes == null || Arrays.asList(keyTypes).contains(type)) {
                    chosen = name;
                    break;
                }
            }
        } catch (Exception e) {
            chosen = null;
        }
        response.alias(chosen);
    }

    @Implementation
    protected static X509Certificate[] getCertificateChain(Context context, String alias) throws Exception {
        Certificate[] chain = load().getCertificateChain(alias);
        return chain == null ? null : Arrays.copyOf(chain, chain.length, X509Certificate[].class);
    }

    private static KeyStore load() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("keychain.pkcs12"))) {
            store.load(in, System.getProperty("keychain.password", "").toCharArray());
        }
        return store;
    }
}
