/*
 * Turns connectivity broadcasts into network-type change callbacks. Register records the current
 * type and builds a receiver that compares each broadcast's current type with the last one it saw.
 * The type is the active network's type name, or NONE when no network is active. The receiver is
 * kept in a static map keyed by callback so unregister can find it, which means callers must
 * unregister with the same callback object.
 */
package com.yy.mobile.perf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Watches connectivity broadcasts and tells a callback when the network type changes.
 */
public class NetworkState {
    private static final String NO_NETWORK = "NONE";

    /**
     * Shared across all contexts and keyed by the callback's equals and hashCode; at most one
     * receiver per callback is remembered.
     */
    private static final Map<Callback, BroadcastReceiver> sReceivers = new ConcurrentHashMap<>();

    public interface Callback {
        void notifyChanged(String networkType);
    }

    /**
     * The connectivity broadcast is sticky, so it arrives once on registering: only a type other
     * than the last one notifies.
     */
    public static void registerNetworkChangeBroadcastReceiver(Context context, final Callback callback) {
        final String typeAtRegistration = getNetworkType(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            private String lastType = typeAtRegistration;

            @Override
            public void onReceive(Context context, Intent intent) {
                String networkType = getNetworkType(context);
                // TextUtils.equals also treats two nulls as equal. For example, WIFI at
                // registration followed by the sticky WIFI broadcast gives no call, while a later
                // NONE calls notifyChanged("NONE").
                if (!TextUtils.equals(networkType, lastType)) {
                    lastType = networkType;
                    callback.notifyChanged(networkType);
                }
            }
        };
        sReceivers.put(callback, receiver);
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Does nothing for a callback that was never registered.
     */
    public static void unregisterNetworkChangeBroadcastReceiver(Context context, Callback callback) {
        // Removing first means a second unregister finds null and does nothing.
        BroadcastReceiver receiver = sReceivers.remove(callback);
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    private static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, which maps to NONE.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info == null ? NO_NETWORK : info.getTypeName();
    }
}
