/*
 * A mutable request body: project, logStore and region say where the entries go, and contents
 * collects items in the order they are added.
 */
package com.yy.mobile.perf.loggable.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The body posted to the log server: where the entries go, and the entries.
 */
public class RequestEntity {
    public String project;
    public String logStore;
    public String region;
    public List<Object> contents = new ArrayList<>();

    public void addContentItem(Object item) {
        contents.add(item);
    }
}
