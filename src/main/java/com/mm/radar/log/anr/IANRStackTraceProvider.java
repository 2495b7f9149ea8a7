/*
 * A source of per-thread stacks for an ANR, keyed by thread description.
 */
package com.mm.radar.log.anr;

import com.mm.radar.IStackTraceProvider;

import java.util.Map;

public interface IANRStackTraceProvider {

    Map<SimpleThreadInfo, IStackTraceProvider> getStackTraceProviderMap();
}
