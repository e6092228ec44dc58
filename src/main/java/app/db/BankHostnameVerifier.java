/*
 * Hostname check for HTTPS connections: it refuses an empty hostname and passes every other name
 * to the platform's default verifier.
 */
package app.db;

import android.text.TextUtils;

import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * VerifyHostname
 */
public class BankHostnameVerifier implements HostnameVerifier {

    public final String[] arrayHost = new String[]{
            "bank.idv.tw",
            "bank.idv",
            "bank.com"
    };

    @Override
    public boolean verify(String hostname, SSLSession session) {
        if (TextUtils.isEmpty(hostname)) {
            return false;
        } else {
            // A hostname equal to any arrayHost entry returns false without reaching the default
            // verifier. The match is exact and case-sensitive.
            return !Arrays.asList(this.arrayHost).contains(hostname)
                    && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

}
