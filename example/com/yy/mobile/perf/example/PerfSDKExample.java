/*
 * Drives PerfSDK the way an app would, under Robolectric. It points log uploads at a loopback
 * LogServer through the perf.log.url property, then inits the SDK with its own report
 * HandlerThread and a stdout ILog. It times several tasks while stepping Robolectric's clock,
 * sends an error log and a common log, and prints what HiidoSDK's reports list and the server
 * received. The report thread's looper runs only when elapse idles it, so each elapse both moves
 * time and lets queued timing work finish. The common log's answer arrives asynchronously, so a
 * latch waits for it.
 */
package com.yy.mobile.perf.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;

import com.yy.hiidostatis.api.HiidoSDK;
import com.yy.mobile.perf.PerfSDK;
import com.yy.mobile.perf.encrypt.IEncrypt;
import com.yy.mobile.perf.log.ILog;
import com.yy.mobile.perf.loggable.LogReporter;
import com.yy.mobile.perf.loggable.model.CommonLogData;
import com.yy.mobile.perf.loggable.model.InfoItem;
import com.yy.mobile.perf.loggable.model.LogData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import logserver.LogServer;

/**
 * The README's example: what an app does with PerfSDK, run under Robolectric with
 * {@code mvn -B test -Dtest=PerfSDKExample}. It prints what comes out and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PerfSDKExample {

    /**
     * Prefixes each line with its level letter and tag, logcat style, so SDK output shows on
     * stdout; e appends the throwable only when one is given.
     */
    private static final ILog PRINT = new ILog() {
        public void d(String tag, String msg) {
            System.out.println("D/" + tag + ": " + msg);
        }

        public void i(String tag, String msg) {
            System.out.println("I/" + tag + ": " + msg);
        }

        public void w(String tag, String msg) {
            System.out.println("W/" + tag + ": " + msg);
        }

        public void e(String tag, String msg, Throwable t) {
            System.out.println("E/" + tag + ": " + msg + (t == null ? "" : " " + t));
        }
    };

    /**
     * This thread belongs to the caller, not to the SDK (it is not a PerfReportHandlerThread), so
     * destroy leaves it running and the example quits it itself at the end.
     */
    private HandlerThread reportThread = new HandlerThread("app-report-thread");

    /** Lets Robolectric's clock run on, then waits until the report thread has done its work. */
    private void elapse(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        shadowOf(reportThread.getLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        LogServer logServer = new LogServer();
        // Must be set before any upload, since the server's port is only known once it has
        // started.
        System.setProperty("perf.log.url", logServer.url());

        PerfSDK sdk = PerfSDK.instance();
        // true turns reporting on; with false, start returns -1 and nothing is sent, as
        // ReportOffTest checks.
        sdk.init(RuntimeEnvironment.getApplication(), "example-app-key", "1.0.0", PRINT, true, reportThread);

        // two named tasks, back to back
        sdk.start(50001, "load-config");
        // The 120 ms of clock between start and end becomes the cost reported for load-config.
        elapse(120);
        sdk.end(50001, "load-config");
        sdk.start(50001, "parse-config");
        elapse(80);
        // The third argument is the code sent with the report; ends without one report code 0 in
        // the tests.
        sdk.end(50001, "parse-config", "200");

        // a task ended by the id that start returned
        int uploadId = sdk.start(50002, "upload");
        elapse(300);
        sdk.end(50002, uploadId, "ok");

        // a cost the app measured itself
        sdk.end(50003, "render", 250L);

        // a task that is never ended within its timeout
        sdk.start(50004, "slow-query", 1000);
        // elapse(0) first lets the start run on the report thread, so its 1000 ms timeout is
        // queued before the clock jumps 1500 ms past it; the later end then finds no task and
        // reports nothing, as taskPastItsTimeoutIsDroppedWithAWarning expects.
        elapse(0);
        elapse(1500);
        sdk.end(50004, "slow-query");
        elapse(0);
        System.out.println("statistics SDK received: " + HiidoSDK.instance().reports);

        sdk.setIEncrypt(new IEncrypt() {
        });
        System.out.println("encryptor held: " + sdk.getIEncrypt());

        LogData logData = new LogData();
        logData.info.add(new InfoItem("exception", "java.lang.IllegalStateException: config missing"));
        sdk.reportLog(logData);
        CommonLogData commonLogData = new CommonLogData();
        commonLogData.info.put("event", "app_start");
        final CountDownLatch answered = new CountDownLatch(1);
        sdk.reportCommonLog(commonLogData, new LogReporter.Callback() {
            public void onSuccess() {
                System.out.println("common log: onSuccess");
                answered.countDown();
            }

            public void onError(Exception e) {
                System.out.println("common log: onError " + e);
                answered.countDown();
            }
        });
        // The wait is capped at 30 s and its result is ignored, so a server that never answers
        // only delays the printout.
        answered.await(30, TimeUnit.SECONDS);
        System.out.println("log server received: " + logServer.stores);

        // Comparing two calls shows that getCollecter returns one shared object.
        System.out.println("collector: " + sdk.getCollecter() + ", again the same: " + (sdk.getCollecter() == sdk.getCollecter()));

        // destroy comes before quitting the thread, so the SDK is shut down while its thread is
        // still alive.
        sdk.destroy();
        reportThread.quit();
        logServer.stop();
    }
}
