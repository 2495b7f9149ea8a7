/*
 * Supplies a thread's stack as lines of text; ThreadInfo numbers these lines when it serialises
 * them.
 */
package com.mm.radar;

/**
 * stacktraces提供者接口
 */

public interface IStackTraceProvider {
    String[] getStackTraces();
}
