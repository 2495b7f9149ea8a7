/*
 * Adapts a captured StackTraceElement array to IStackTraceProvider and converts it to strings
 * through RadarUtil only when getStackTraces is called.
 */
package com.mm.radar;

import com.mm.radar.util.RadarUtil;

public class StackTraceProvider implements IStackTraceProvider {

    private StackTraceElement[] stackTraceElements;

    public StackTraceProvider(StackTraceElement[] stackTraceElements) {
        this.stackTraceElements = stackTraceElements;
    }

    @Override
    public String[] getStackTraces() {
        return RadarUtil.toStringArray(stackTraceElements);
    }
}
