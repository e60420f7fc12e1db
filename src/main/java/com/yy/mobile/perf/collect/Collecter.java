/*
 * Holds the application, app key and version it was built with; nothing shown here reads them.
 */
package com.yy.mobile.perf.collect;

import android.app.Application;

/**
 * The collector that PerfSDK.getCollecter builds from the values of the first init.
 */
public class Collecter {
    private final Application application;
    private final String appKey;
    private final String version;

    public Collecter(Application application, String appKey, String version) {
        this.application = application;
        this.appKey = appKey;
        this.version = version;
    }
}
