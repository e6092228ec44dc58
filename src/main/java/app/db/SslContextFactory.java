package app.db;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * TLS for the app's own HTTPS requests and the SOAP search.
 */
public class SslContextFactory {

    /**
     * A TLSv1.2 context with the platform's default key and trust managers, so which server
     * certificates are trusted is a setting of the platform (on a JVM the javax.net.ssl.trustStore
     * property). Returns null when the context cannot be made.
     */
    public static SSLContext getSslContext() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, null);
            return sslContext;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
            return null;
        }
    }
}
