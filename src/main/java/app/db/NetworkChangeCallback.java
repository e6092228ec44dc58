/*
 * Reacts to connectivity changes by rerunning NetworkChangeReceiver's handling on a background
 * thread after a delay. onAvailable starts two threads: one runs the receiver after 1500 ms, and
 * the other posts message 997 to MainActivity after 750 ms. onLost starts only the receiver
 * thread. All threads lock the shared request object, so they run one at a time.
 */
package app.db;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import tw.com.privaza.taiwanradio.MainActivity;
import tw.com.privaza.taiwanradio.controller.NetworkChangeReceiver;

public class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    /**
     * Matches Wi-Fi, cellular, Ethernet, Bluetooth or VPN networks. The same object also serves as
     * the lock that the worker threads share.
     */
    public final NetworkRequest request = new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH)
            .addTransportType(NetworkCapabilities.TRANSPORT_VPN).build();
    public final Context context;

    public NetworkChangeCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onAvailable(Network network) {
        try {
            Thread t = new Thread() {
                @Override
                public void run() {
                    // The lock is held during the sleep, so the threads run strictly in turn. If
                    // this thread wins the lock, the 997 message goes out about 2250 ms after the
                    // callback instead of 750 ms.
                    synchronized (request) {
                        try {
                            sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Calls the receiver directly with a null Intent instead of going through
                        // a broadcast.
                        new NetworkChangeReceiver().onReceive(context, null);
                    }
                }
            };
            t.start();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Started in finally, so message 997 is posted even if starting the first thread
            // throws.
            Thread t = new Thread() {
                @Override
                public void run() {
                    synchronized (request) {
                        try {
                            sleep(750);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        MainActivity.sendHandlerMessage(997);
                    }
                }
            };
            t.start();
        }
    }

    @Override
    public void onLost(Network network) {
        try {
            Thread t = new Thread() {
                @Override
                public void run() {
                    synchronized (request) {
                        try {
                            sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        new NetworkChangeReceiver().onReceive(context, null);
                    }
                }
            };
            t.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
