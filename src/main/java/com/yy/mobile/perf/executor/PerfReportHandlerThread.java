/*
 * A plain HandlerThread subtype whose class alone marks the SDK's own thread, which ShutDownTest
 * checks with instanceof.
 */
package com.yy.mobile.perf.executor;

import android.os.HandlerThread;

/**
 * The report thread that PerfSDK builds when the caller gives none; destroy quits only this kind.
 */
public class PerfReportHandlerThread extends HandlerThread {

    public PerfReportHandlerThread(String name) {
        super(name);
    }
}
