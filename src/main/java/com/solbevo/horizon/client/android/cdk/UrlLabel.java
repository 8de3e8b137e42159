package com.solbevo.horizon.client.android.cdk;

/**
 * A broker address as the user types it ("host", "host:port", "https://host/") and its
 * canonical form. The native library parses it.
 */
public class UrlLabel {
    final String url;
    String brokerUrl;
    String label;
    String hostname;
    int port;
    boolean secure;

    public UrlLabel(String url) {
        this.url = url;
        updateLabel();
    }

    /**
     * Parses the address again; the getters return null (or 0 and false) when it is not valid.
     */
    public native void updateLabel();

    /**
     * @return the full URL, e.g. "https://host:443/".
     */
    public String getBrokerUrl() {
        return brokerUrl;
    }

    /**
     * @return the short form to show: the host, with the port and scheme only when not the defaults.
     */
    public String getLabel() {
        return label;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public boolean getSecure() {
        return secure;
    }
}
