package org.ksoap2.transport;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for ksoap2-android's HttpsServiceConnectionSE (ksoap2 is not on Maven Central): the
 * HTTPS connection to the service, opened but not yet connected, so that its TLS socket factory
 * can be set before HttpsTransportSE sends the call through it.
 */
public class HttpsServiceConnectionSE {

    final HttpsURLConnection connection;

    public HttpsServiceConnectionSE(String host, int port, String file, int timeout) throws IOException {
        connection = (HttpsURLConnection) new URL("https", host, port, file).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);
    }

    public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        connection.setSSLSocketFactory(sslSocketFactory);
    }
}
