/*
 * A pluggable logger with one method per severity level plus one that reports a Throwable under a
 * tag.
 */
package com.mm.radar;

/**
 * 日志接口
 */
public interface ILog {

    void v(String tag, String message);

    void d(String tag, String message);

    void i(String tag, String message);

    void w(String tag, String message);

    void e(String tag, String message);

    void printError(String tag, Throwable error);
}
