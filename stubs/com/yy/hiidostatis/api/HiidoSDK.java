/*
 * Stand-in for the statistics SDK (HiidoSDK), which no package registry serves. It has only the
 * members the library calls: it records each reportReturnCode call where tests and the example can
 * read it, and logs it. It sends nothing anywhere.
 */
package com.yy.hiidostatis.api;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HiidoSDK {
    private static final HiidoSDK sInstance = new HiidoSDK();

    /**
     * One line for each reportReturnCode call, in order: "scode uri timeConsumption code".
     */
    public final List<String> reports = new CopyOnWriteArrayList<>();

    public static HiidoSDK instance() {
        return sInstance;
    }

    public void reportReturnCode(int scode, String uri, long timeConsumption, String code) {
        String report = scode + " " + uri + " " + timeConsumption + " " + code;
        reports.add(report);
        Log.i("HiidoSDK", "reportReturnCode " + report);
    }
}
