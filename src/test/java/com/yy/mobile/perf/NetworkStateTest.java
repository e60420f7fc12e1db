/*
 * Checks how a connectivity broadcast affects pending task timeouts. A broadcast with an unchanged
 * network type leaves same-network's 1000 ms timeout in force, so its end 1500 ms later reports
 * nothing. A change to no network drops network-lost's pending timeout, so its end 1500 ms later
 * reports a cost of 1500 with code 0.
 */
package com.yy.mobile.perf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.yy.hiidostatis.api.HiidoSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateTest {

    @Test
    public void networkChangeDropsPendingTimeoutsButKeepsTasks() {
        Application app = RuntimeEnvironment.getApplication();
        PerfSDK sdk = PerfSDK.instance();
        sdk.init(app, "app-key", "1.0");
        // The three-argument init gives the SDK no thread, so handlerThread is the one the SDK
        // built itself.
        Looper reportLooper = sdk.handlerThread.getLooper();

        sdk.start(7, "same-network", 1000);
        // Idling lets the start run on the report thread, so its timeout is queued before the
        // broadcast arrives.
        shadowOf(reportLooper).idle();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcast receivers run on the main looper, which must be idled for onReceive to happen.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        shadowOf(reportLooper).idle();

        sdk.start(7, "network-lost", 1000);
        shadowOf(reportLooper).idle();
        // With no active network, the type becomes NONE, which differs from the type at
        // registration, so notifyChanged fires.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));

        sdk.end(7, "same-network");
        sdk.end(7, "network-lost");
        shadowOf(reportLooper).idle();
        assertEquals(Collections.singletonList("7 network-lost 1500 0"), HiidoSDK.instance().reports);
    }
}
