/*
 * Sends logs through PerfSDK to a loopback LogServer and checks what reaches each log store. It
 * also calls LogReporter.postByUrlConn directly to see how each kind of failure reaches the
 * callback. The server is created once for the class, and its url goes into the perf.log.url
 * property before init, since every upload goes to it.
 */
package com.yy.mobile.perf.loggable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.yy.mobile.perf.PerfSDK;
import com.yy.mobile.perf.loggable.model.CommonLogData;
import com.yy.mobile.perf.loggable.model.InfoItem;
import com.yy.mobile.perf.loggable.model.LogData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import logserver.LogServer;

@RunWith(RobolectricTestRunner.class)
public class LogReporterTest {
    /**
     * Static so the server and its port survive across tests; setUp creates it only on the first
     * run.
     */
    private static LogServer server;

    /**
     * Records the outcome and opens its latch on either path, so a test can wait for whichever
     * comes.
     */
    static class ResultCallback implements LogReporter.Callback {
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * volatile because these are written on the reporting thread and read on the test thread
         * after the latch opens.
         */
        volatile boolean succeeded;
        volatile Exception error;

        public void onSuccess() {
            succeeded = true;
            done.countDown();
        }

        public void onError(Exception e) {
            error = e;
            done.countDown();
        }
    }

    @Before
    public void setUp() throws IOException {
        if (server == null) {
            server = new LogServer();
            System.setProperty("perf.log.url", server.url());
        }
        PerfSDK.instance().init(RuntimeEnvironment.getApplication(), "app-key", "1.0");
    }

    @Test
    public void errorLogReachesErrlogStore() throws InterruptedException {
        LogData logData = new LogData();
        logData.info.add(new InfoItem("exception", "IllegalStateException"));
        PerfSDK.instance().reportLog(logData);
        // the executor runs in order: once a common log is answered, the error log has been posted
        ResultCallback after = new ResultCallback();
        PerfSDK.instance().reportCommonLog(new CommonLogData(), after);
        assertTrue(after.done.await(30, TimeUnit.SECONDS));

        // Only this test posts error logs, so the first errlog entry is the one just sent.
        JsonObject entry = server.stores.get("errlog").get(0);
        // The InfoItem arrives as a member of the entry's info object, keyed by its key.
        assertEquals("IllegalStateException", entry.getAsJsonObject("info").get("exception").getAsString());
    }

    @Test
    public void commonLogReachesNormalLogStoreAndSucceeds() throws InterruptedException {
        CommonLogData commonLogData = new CommonLogData();
        commonLogData.info.put("event", "app_start");
        ResultCallback callback = new ResultCallback();
        PerfSDK.instance().reportCommonLog(commonLogData, callback);
        assertTrue(callback.done.await(30, TimeUnit.SECONDS));

        assertTrue(callback.succeeded);
        // The last entry is taken because other tests also post common logs to the same server.
        JsonObject entry = server.stores.get("normal_log").get(server.stores.get("normal_log").size() - 1);
        assertEquals("app_start", entry.getAsJsonObject("info").get("event").getAsString());
    }

    @Test
    public void postByUrlConnReportsEachFailure() throws IOException {
        ResultCallback otherCode = new ResultCallback();
        // The body lacks project, logStore and contents, so the server answers 200 with code 1001;
        // postByUrlConn returns that body and passes it to onError as the exception message.
        String body = LogReporter.postByUrlConn(server.url(), "{}", otherCode);
        assertTrue(body, body.contains("\"code\":1001"));
        assertEquals(body, otherCode.error.getMessage());

        ResultCallback notFound = new ResultCallback();
        // A path with no server context gets 404; the returned text is the status message, and the
        // error message is the status code.
        assertEquals("Not Found", LogReporter.postByUrlConn(server.url().replace("zipPut", "missing"), "{}", notFound));
        assertEquals("404", notFound.error.getMessage());

        int freePort;
        // Binding port 0 and closing at once leaves a port with nothing listening, so the
        // connection is refused: null is returned and onError receives the exception.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            freePort = socket.getLocalPort();
        }
        ResultCallback noServer = new ResultCallback();
        assertNull(LogReporter.postByUrlConn("http://127.0.0.1:" + freePort + "/", "{}", noServer));
        assertNotNull(noServer.error);
    }
}
