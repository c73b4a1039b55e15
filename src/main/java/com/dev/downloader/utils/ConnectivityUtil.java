/*
 * Answers network and Wi-Fi availability questions, using a ConnectivityManager fetched once in
 * init. On Lollipop and later, init also registers a callback: each time a network becomes
 * available, it tells NetworkTimeoutRetryUtil to recover and passes whether the active network is
 * unmetered. Before init, isNetworkAvailable reports true while both Wi-Fi checks report false.
 * The "Frequently" variants read connectivity from a JSON string supplied by UniBaseUtil instead
 * of the manager.
 */
package com.dev.downloader.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.text.TextUtils;

import org.json.JSONObject;

public class ConnectivityUtil {
    private static final String TAG = ConnectivityUtil.class.getSimpleName();
    private static ConnectivityManager manager = null;

    public static void init(Context context) {
        // Only the first call fetches the manager and registers the callback, so later calls with
        // other contexts change nothing.
        if (null == manager) {
            manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // A request built with no changes, so the callback fires for the builder's default
                // kind of network.
                manager.registerNetworkCallback(new NetworkRequest.Builder().build(), new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                        LogUtil.i(TAG, "network onAvailable: " + network + ", " + manager.isActiveNetworkMetered());
                        NetworkTimeoutRetryUtil.getInstance().recover(!manager.isActiveNetworkMetered());
                    }
                });
            }
        }
    }

    public static boolean isNetworkAvailable() {
        if (null != manager) {
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            return (networkInfo != null && networkInfo.isAvailable());
        }
        // With no manager yet, the network is assumed to be available.
        return true;
    }

    public static boolean isNetworkAvailableFrequently() {
        try {
            String json = UniBaseUtil.getNetworkInfoJson().trim();
            if (!TextUtils.isEmpty(json)) {
                // An empty string, a missing isConnected key or a parse failure all count as
                // connected.
                return new JSONObject(json).optBoolean("isConnected", true);
            }
            return true;

        } catch (Exception e) {
            LogUtil.e(TAG, "isNetworkAvailableFrequently: " + e);
        }
        return true;
    }

    public static boolean isWifiAvailable() {
        if (!isNetworkAvailable()) return false;
        if (null != manager) {
            // Any unmetered active network counts as Wi-Fi here.
            return !manager.isActiveNetworkMetered();
        }
        return false;
    }

    public static boolean isWifiAvailableFrequently() {
        if (!isNetworkAvailableFrequently()) return false;
        if (null != manager) {
            return !manager.isActiveNetworkMetered();
        }
        return false;
    }

}
