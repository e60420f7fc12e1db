/*
 * Implementations receive text that Log has already formatted; e may be passed a null throwable.
 */
package com.yy.mobile.perf.log;

/**
 * The log sink an app hands to init. Each call takes the tag and the finished message.
 */
public interface ILog {
    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg, Throwable t);
}
