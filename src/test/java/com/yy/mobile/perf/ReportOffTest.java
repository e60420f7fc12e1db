/*
 * Checks init with reporting off and a caller-owned thread. Start returns -1, and ends, cost
 * reports and log uploads send nothing and call no callback. Every line logged must begin with the
 * PerfSDK tag. It also checks that destroy leaves a thread the SDK did not build able to take
 * messages.
 */
package com.yy.mobile.perf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;

import com.yy.hiidostatis.api.HiidoSDK;
import com.yy.mobile.perf.executor.PerfTaskExecutor;
import com.yy.mobile.perf.loggable.LogReporter;
import com.yy.mobile.perf.loggable.model.CommonLogData;
import com.yy.mobile.perf.loggable.model.LogData;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The methods run in name order: destroy comes first, in the application that init registered its
 * receiver with (Robolectric gives each test a new one). With reporting off, nothing after it
 * differs.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReportOffTest {
    /**
     * Kept separate from PerfSDKTest's list, so only lines logged in this class are checked.
     */
    static final List<String> lines = new CopyOnWriteArrayList<>();
    static final HandlerThread callerThread = new HandlerThread("caller-report-thread");

    private final PerfSDK sdk = PerfSDK.instance();

    @Before
    public void setUp() {
        sdk.init(RuntimeEnvironment.getApplication(), "app-key", "1.0", new PerfSDKTest.LineLog(lines), false, callerThread);
    }

    @Test
    public void reportingOffTracksAndSendsNothing() throws InterruptedException {
        // -1 is the id returned with reporting off; ending by name, by that id or with a cost must
        // all be harmless.
        assertEquals(-1, sdk.start(6, "off"));
        sdk.end(6, "off");
        sdk.end(6, -1);
        sdk.end(6, "cost", 10L);
        final AtomicInteger callbacks = new AtomicInteger();
        sdk.reportLog(new LogData());
        sdk.reportCommonLog(new CommonLogData(), new LogReporter.Callback() {
            public void onSuccess() {
                callbacks.incrementAndGet();
            }

            public void onError(Exception e) {
                callbacks.incrementAndGet();
            }
        });
        // A no-op given to the single-thread executor runs only after earlier submissions, so once
        // the latch opens, any upload work queued there by reportLog or reportCommonLog has
        // already run.
        final CountDownLatch executorDrained = new CountDownLatch(1);
        PerfTaskExecutor.instance().execute(new Runnable() {
            public void run() {
                executorDrained.countDown();
            }
        }, 0);
        assertTrue(executorDrained.await(30, TimeUnit.SECONDS));
        // Idling the caller's looper runs any work posted to it, so a late report would show up
        // before the asserts.
        shadowOf(callerThread.getLooper()).idle();

        assertTrue(HiidoSDK.instance().reports.isEmpty());
        assertEquals(0, callbacks.get());
        // LineLog joins tag and message with a space, so this checks that the tag is PerfSDK on
        // every line.
        for (String line : lines) {
            assertTrue(line, line.startsWith("PerfSDK "));
        }
    }

    @Test
    public void destroyLeavesCallerThreadRunning() {
        sdk.destroy();
        // post returns false once a looper has quit, so true shows that the caller's thread is
        // still running.
        assertTrue(new Handler(callerThread.getLooper()).post(new Runnable() {
            public void run() {
            }
        }));
    }
}
