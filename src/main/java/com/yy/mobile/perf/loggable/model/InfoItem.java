/*
 * A mutable key/value pair that LogData's adapter writes as one JSON member.
 */
package com.yy.mobile.perf.loggable.model;

/**
 * One key/value pair of an error log.
 */
public class InfoItem {
    public String key;
    public String value;

    public InfoItem(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
