package smartcard;

/**
 * The role of a certificate on a virtual smart card. The order is the order of the rows in
 * CertificateImportPrompt; card_certs.type holds name().
 */
public enum CertificateType {
    AUTHENTICATION,
    SIGNATURE,
    ENCRYPTION
}
