package app.db;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.grandcentrix.tray.AppPreferences;
import app.settings.AppSettings;
import tw.com.privaza.taiwanradio.R;
import tw.com.privaza.taiwanradio.RadioApplication;
import tw.com.privaza.taiwanradio.model.UpdateChannels;

public class NetworkUtils {

    /**
     * Simple check for network connectivity.
     *
     * @param context a valid Context
     * @return <code>true</code> if OK to make network connection, <code>false</code> otherwise
     */
    public static boolean isNetworkConnected(Context context) {
        // Any exception counts as no connection.
        boolean network = false;

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            network = netInfo != null && netInfo.isConnectedOrConnecting();

            // When offline, stores the network type plus a time-based placeholder as the SSID.
            if (!network) {

                saveFallbackNetworkInfo(context);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return network;
    }

    /**
     * Checks whether WiFi is enabled or being enabled.
     *
     * @param context a valid Context
     * @return <code>true</code> if WiFi is enabled or enabling, <code>false</code> otherwise
     */
    public static boolean isWifiEnabled(Context context) {
        boolean ok = false;

        try {
            // Get a reference to the WifiManager
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if ((wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) || (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING)) {
                ok = true;
                System.out.println("WiFi is Enabled");
            } else {
                ok = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        return ok;
    }

    /**
     * Stores the current network type and an SSID label. The label is "CONN_SSID" when connected
     * but not on wifi, "INIT_SSID" when nothing is known and "EXCEPTION_SSID" if the lookup fails.
     */
    public static void saveNetworkInfo(Context context) {
        String name;
        int currentType = getNetworkType(context);
        AppPreferences store = AppSettings.getPreferences(context);
        store.put("currentNetworkType", currentType);
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
                NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                    name = "CONN_SSID";
                } else {
                    name = "INIT_SSID";
                }
            } else {
                // Get a reference to the WifiManager
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // The SSID is used only once the supplicant has finished associating.
                if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID()) && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                    name = wifiInfo.getSSID();
                } else {
                    name = "INIT_SSID";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            name = "EXCEPTION_SSID";
        }

        store = AppSettings.getPreferences(context);
        store.put("currentWiFiSSID", name);
    }

    /**
     * Stores the last 8 digits of the current milliseconds as the SSID. Each call stores a
     * different value, so it never matches a saved SSID.
     */
    public static void saveFallbackNetworkInfo(Context context) {
        String time = String.valueOf(System.currentTimeMillis());
        // Assumes at least 8 digits, which epoch milliseconds have.
        time = time.substring(time.length() - 8);
        int currentType = getNetworkType(context);
        AppPreferences store = AppSettings.getPreferences(context);
        store.put("currentNetworkType", currentType);
        store.put("currentWiFiSSID", time);
    }

    /**
     * Playback stopped: the network it ran on is no longer recorded, so the stored SSID is
     * replaced as by saveFallbackNetworkInfo.
     */
    public static void onPlaybackStopped(Context context) {
        saveFallbackNetworkInfo(context);
    }

    /** Playback failed: handled like a stop, and the station is reported to the server as failing. */
    public static void onPlaybackFailed(Context context) {
        onPlaybackStopped(context);
        RadioApplication.executeTask(new UpdateChannels.reportFailStationRunnable(context), 0L, "reportFailStationRunnable");
    }

    /** No stream could be set up: handled like a stop. */
    public static void reset(Context context) {
        onPlaybackStopped(context);
    }

    /**
     * Returns 1 for wifi or any other non-mobile network, 2 for mobile only, and 0 for none or on
     * error. Wifi wins when both are connected.
     */
    public static int getNetworkType(Context context) {
        int netType = 0;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                boolean isWifiExist = false;
                boolean isCellularExist = false;

                for (Network network:connectivityManager.getAllNetworks()) {
                    NetworkInfo nwInfo = connectivityManager.getNetworkInfo(network);
                    if(nwInfo != null) {
                        if (nwInfo.isConnected()) {
                            if (nwInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                                isCellularExist = true;
                            } else {
                                isWifiExist = true;
                            }
                        }
                    }
                }

                if(isWifiExist) {
                    netType = 1;
                } else if (isCellularExist) {
                    netType = 2;
                }

            } else {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    int nType = networkInfo.getType();
                    if (nType == ConnectivityManager.TYPE_MOBILE) {
                        netType = 2;
                    } else {
                        netType = 1;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return netType;
    }

    public static void enableWifi(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager.isWifiEnabled() == false)
            {
                wifiManager.setWifiEnabled(true);
                System.out.println("----WiFi is enabled");
            } else {
                System.out.println("----WiFi already enabled");
            }
        } catch (Exception e) {
            System.out.println(new StringBuilder("------WiFi auto enable fail+").append(e.getMessage()).toString());
            e.printStackTrace();
        }
    }

    public static String getUserAgent(Context context) {
        return context.getString(R.string.normal_useragent_title);
    }

    /**
     * Opens, without connecting, an HTTPS connection to the app's server set up as
     * ProgramFetchTask sets up its own: the app's TLS context, BankHostnameVerifier, 8 s connect
     * and 12 s read timeout, and the method. Only POST sends a body, as a form; the caller writes
     * it and sets Content-Length. The URL must be https.
     */
    public static HttpsURLConnection openConnection(String url, String method) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setSSLSocketFactory(SslContextFactory.getSslContext().getSocketFactory());
        connection.setHostnameVerifier(new BankHostnameVerifier());
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(12000);
        connection.setRequestMethod(method);
        connection.setDoInput(true);
        if (method.equals("POST")) {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setDoOutput(true);
        }
        return connection;
    }

    /**
     * Tells the user that the server's host could not be resolved. Callers are worker threads, so
     * the toast is posted to the main thread.
     */
    public static void showNetworkUnavailable(Context context) {
        new Handler(Looper.getMainLooper()).post(() -> RadioApplication.showShortToastRes(context, R.string.network_unavailabl));
    }

}
