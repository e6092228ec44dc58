package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Stand-in for ksoap2-android's HttpsTransportSE (ksoap2 is not on Maven Central): sends one SOAP
 * 1.2 call by HTTPS POST to https://host:port + file and hands the reply to the envelope. As in
 * ksoap2, the connection comes from getServiceConnection, so a socket factory set on it is used,
 * and a SOAP 1.2 call carries its action in no header.
 */
public class HttpsTransportSE {

    private final String host;
    private final int port;
    private final String file;
    private final int timeout;
    private String xmlVersionTag = "";
    private HttpsServiceConnectionSE serviceConnection;

    public HttpsTransportSE(String host, int port, String file, int timeout) {
        this.host = host;
        this.port = port;
        this.file = file;
        this.timeout = timeout;
    }

    public void setXmlVersionTag(String tag) {
        xmlVersionTag = tag;
    }

    public HttpsServiceConnectionSE getServiceConnection() throws IOException {
        if (serviceConnection == null) {
            serviceConnection = new HttpsServiceConnectionSE(host, port, file, timeout);
        }
        return serviceConnection;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
        byte[] request = (xmlVersionTag + envelope.write()).getBytes(StandardCharsets.UTF_8);
        HttpsURLConnection connection = getServiceConnection().connection;
        // one call per connection
        serviceConnection = null;
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "ksoap2-android/2.6.0+");
            connection.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8");
            connection.setRequestProperty("Connection", "close");
            connection.setFixedLengthStreamingMode(request.length);
            OutputStream os = connection.getOutputStream();
            os.write(request);
            os.close();
            int code = connection.getResponseCode();
            // a SOAP fault comes with an error status
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                throw new IOException("HTTP " + code);
            }
            try {
                envelope.read(in);
            } finally {
                in.close();
            }
            if (code != HttpsURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
        } finally {
            connection.disconnect();
        }
    }
}
