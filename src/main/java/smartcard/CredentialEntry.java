package smartcard;

import java.io.Serializable;
import java.security.cert.Certificate;

/**
 * One certificate of a virtual smart card: its KeyChain alias, its role and the SHA-1 hex of its
 * encoding (one card_certs row). The certificate itself is loaded from KeyChain when needed.
 */
public class CredentialEntry implements Serializable {
    private final String alias;
    private final CertificateType type;
    private final String hash;
    private Certificate certificate;

    public CredentialEntry(String alias, CertificateType type, String hash) {
        this.alias = alias;
        this.type = type;
        this.hash = hash;
    }

    public String getAlias() {
        return alias;
    }

    public CertificateType getType() {
        return type;
    }

    public String getHash() {
        return hash;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(Certificate certificate) {
        this.certificate = certificate;
    }
}
