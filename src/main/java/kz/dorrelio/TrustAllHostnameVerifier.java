/*
 * A HostnameVerifier that passes every check to the platform default verifier, captured from
 * HttpsURLConnection when the instance is built, so later changes to the default do not affect it.
 */
package kz.dorrelio;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class TrustAllHostnameVerifier implements HostnameVerifier {

    final LicenseManager client;

    private final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    TrustAllHostnameVerifier(final LicenseManager client) {
        this.client = client;
    }

    @Override
    public boolean verify(final String s, final SSLSession sslSession) {
        return platformVerifier.verify(s, sslSession);
    }
}
