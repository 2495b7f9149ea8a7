/*
 * Logging hook: toggle answers for a key, print takes a flag, message and exception.
 */
package com.talvetra.momoenc.config;

public interface ILogPrinter {

    boolean toggle(String key);

    void print(String flag, String msg, Exception err);
}
