/*
 * Checks that destroy undoes the three-argument init. That init builds the SDK's own
 * PerfReportHandlerThread, registers one connectivity receiver and, with no sink given, logs to
 * android.util.Log. Destroy must then remove the receiver and quit that thread.
 */
package com.yy.mobile.perf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.HandlerThread;

import com.yy.mobile.perf.executor.PerfReportHandlerThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ShutDownTest {

    @Test
    public void destroyUnregistersAndQuitsOwnThread() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        PerfSDK sdk = PerfSDK.instance();
        sdk.init(app, "app-key", "1.0");
        HandlerThread ownThread = sdk.handlerThread;
        Intent networkChange = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        assertTrue(ownThread instanceof PerfReportHandlerThread);
        assertTrue(ownThread.isAlive());
        // Exactly one receiver for the connectivity action shows that init registered once.
        assertEquals(1, shadowOf(app).getReceiversForIntent(networkChange).size());
        assertFalse(ShadowLog.getLogsForTag("PerfSDK").isEmpty());

        sdk.destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(networkChange).isEmpty());
        // join waits up to 5 s for the quit to end the thread before isAlive is checked.
        ownThread.join(5000);
        assertFalse(ownThread.isAlive());
    }
}
