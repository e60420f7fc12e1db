/*
 * Times tasks through the PerfSDK singleton with reporting on, a caller-owned report thread and a
 * LineLog that collects every SDK line. Each test checks the exact entries in HiidoSDK's reports
 * list, in the form "scode name elapsedMillis code". Tests advance Robolectric's clock and idle
 * the report looper so that queued start and end work runs. setUp clears the reports before each
 * test, but lines keeps growing across tests.
 */
package com.yy.mobile.perf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;

import com.yy.hiidostatis.api.HiidoSDK;
import com.yy.mobile.perf.encrypt.IEncrypt;
import com.yy.mobile.perf.log.ILog;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Timing tasks through PerfSDK, on a report thread the caller hands to init. The methods run in
 * name order: backToBackTasksBothReport comes first, as it must take the first task id.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PerfSDKTest {
    /**
     * Static, so lines logged during the first init in this class remain visible to later tests
     * such as ownLogGetsEveryLine.
     */
    static final List<String> lines = new CopyOnWriteArrayList<>();
    /**
     * This class never starts the thread itself, yet laterInitChangesNothing expects it to be
     * alive after init.
     */
    static final HandlerThread reportThread = new HandlerThread("caller-report-thread");

    /**
     * Records "tag msg" for every level and drops the throwable, so assertions match on text
     * alone; ReportOffTest reuses it.
     */
    static class LineLog implements ILog {
        final List<String> lines;

        LineLog(List<String> lines) {
            this.lines = lines;
        }

        public void d(String tag, String msg) {
            lines.add(tag + " " + msg);
        }

        public void i(String tag, String msg) {
            lines.add(tag + " " + msg);
        }

        public void w(String tag, String msg) {
            lines.add(tag + " " + msg);
        }

        public void e(String tag, String msg, Throwable t) {
            lines.add(tag + " " + msg);
        }
    }

    private final PerfSDK sdk = PerfSDK.instance();

    @Before
    public void setUp() {
        // Every test calls init again; laterInitChangesNothing shows that only the first call
        // takes effect.
        sdk.init(RuntimeEnvironment.getApplication(), "app-key", "1.0", new LineLog(lines), true, reportThread);
        HiidoSDK.instance().reports.clear();
    }

    static void advanceAndIdle(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        shadowOf(reportThread.getLooper()).idle();
    }

    @Test
    public void backToBackTasksBothReport() {
        // Pausing holds all four calls' work in the queue before any of it runs; both tasks must
        // still report, a and then b.
        shadowOf(reportThread.getLooper()).pause();
        sdk.start(1, "a");
        // The 250 ms between a's start and end gives "1 a 250 200", with code 200 taken from end;
        // b starts and ends with no time between, so it gives a cost of 0 and the default code 0.
        ShadowSystemClock.advanceBy(Duration.ofMillis(250));
        sdk.end(1, "a", "200");
        sdk.start(1, "b");
        sdk.end(1, "b");
        shadowOf(reportThread.getLooper()).unPause();
        advanceAndIdle(0);
        assertEquals(Arrays.asList("1 a 250 200", "1 b 0 0"), HiidoSDK.instance().reports);
    }

    @Test
    public void secondStartOfANameReplacesTheFirst() {
        sdk.start(2, "twice");
        advanceAndIdle(100);
        // A second start of the same name restarts its clock, so only the 150 ms since then counts
        // and a single report is made.
        sdk.start(2, "twice");
        advanceAndIdle(150);
        sdk.end(2, "twice");
        advanceAndIdle(0);
        assertEquals(Collections.singletonList("2 twice 150 0"), HiidoSDK.instance().reports);
    }

    @Test
    public void endByIdReportsOnce() {
        int id = sdk.start(3, "c");
        advanceAndIdle(40);
        sdk.end(3, id, "ok");
        // Once the id has ended, neither a second end by that id nor an end by name reports again.
        sdk.end(3, id, "again");
        sdk.end(3, "c", "byname");
        advanceAndIdle(0);
        assertEquals(Collections.singletonList("3 c 40 ok"), HiidoSDK.instance().reports);
    }

    @Test
    public void endWithCostReportsItWithoutStart() {
        // The given 250 ms is reported as the cost, with no start needed.
        sdk.end(4, "cached", 250L);
        advanceAndIdle(0);
        assertEquals(Collections.singletonList("4 cached 250 0"), HiidoSDK.instance().reports);
    }

    @Test
    public void taskPastItsTimeoutIsDroppedWithAWarning() {
        sdk.start(5, "slow");
        // Idling first queues the start and its timeout before the clock jumps.
        advanceAndIdle(0);
        // 60000 ms is the default timeout, as named in the expected warning, so the task is
        // dropped and the later end has nothing to report.
        advanceAndIdle(60_000);
        sdk.end(5, "slow");
        advanceAndIdle(0);
        assertTrue(HiidoSDK.instance().reports.isEmpty());
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.matches("PerfSDK task slow \\(id:\\d+\\) 60000 millis timeout")));
    }

    @Test
    public void laterInitChangesNothing() {
        List<String> otherLines = new CopyOnWriteArrayList<>();
        // A second init with another log, reporting off and no thread must not stop reportThread,
        // turn reporting off or move logging to otherLines.
        sdk.init(RuntimeEnvironment.getApplication(), "other", "2.0", new LineLog(otherLines), false, null);
        assertTrue(reportThread.isAlive());
        sdk.start(6, "still-on");
        sdk.end(6, "still-on");
        advanceAndIdle(0);
        assertEquals(Collections.singletonList("6 still-on 0 0"), HiidoSDK.instance().reports);
        assertTrue(otherLines.isEmpty());
    }

    @Test
    public void ownLogGetsEveryLine() {
        sdk.start(7, "logged");
        sdk.end(7, "logged");
        advanceAndIdle(0);
        // The text must match the SDK's init line exactly, including its full-width colon.
        assertTrue(lines.toString(), lines.contains("PerfSDK isReportToHiido：true,Performance report SDK init"));
        assertTrue(lines.contains("PerfSDK end [logged]"));
        assertTrue(lines.contains("PerfSDK report [logged:0:ms]"));
        // Because a sink is set, nothing tagged PerfSDK reaches android.util.Log.
        assertTrue(ShadowLog.getLogsForTag("PerfSDK").isEmpty());
    }

    @Test
    public void encryptorSetIsReturned() {
        IEncrypt encrypt = new IEncrypt() {
        };
        sdk.setIEncrypt(encrypt);
        assertSame(encrypt, sdk.getIEncrypt());
    }
}
