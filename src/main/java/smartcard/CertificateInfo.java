package smartcard;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * A virtual smart card (one smart_cards row with its card_certs rows): its name, its encoded PIN
 * and the count of wrong PINs entered since the last right one.
 */
public class CertificateInfo implements Serializable {
    private final long id;
    private final String name;
    private final String secret;
    private int retryCount;
    private final List<CredentialEntry> certificates = new ArrayList<>();

    public CertificateInfo(long id, String name, String secret, int retryCount) {
        this.id = id;
        this.name = name;
        this.secret = secret;
        this.retryCount = retryCount;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The PIN as PinVerifier.encodePin stored it. */
    public String getSecret() {
        return secret;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public List<CredentialEntry> getCertificates() {
        return certificates;
    }

    /** Puts the loaded certificate on the entry of that role. */
    public void setCertificate(CertificateType type, X509Certificate certificate) {
        for (CredentialEntry entry : certificates) {
            if (entry.getType() == type) {
                entry.setCertificate(certificate);
            }
        }
    }

    /** Drops the loaded certificates; they are loaded again after the next right PIN. */
    public void reset() {
        for (CredentialEntry entry : certificates) {
            entry.setCertificate(null);
        }
    }
}
