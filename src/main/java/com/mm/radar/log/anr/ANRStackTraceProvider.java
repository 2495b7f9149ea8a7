/*
 * Adapts a live snapshot of every thread's stack, such as Thread.getAllStackTraces() returns, into
 * the SimpleThreadInfo-to-provider map that ANRLog serializes. The main looper's thread is
 * guaranteed an entry and is placed first in an insertion-ordered map.
 */
package com.mm.radar.log.anr;

import android.os.Looper;

import com.mm.radar.IStackTraceProvider;
import com.mm.radar.StackTraceProvider;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ANRStackTraceProvider implements IANRStackTraceProvider {

    private Map<Thread, StackTraceElement[]> stackTraces;

    /**
     * Modifies the caller's map. If the main thread is absent, it is added with a stack taken now,
     * so the map passed in must be mutable.
     */
    public ANRStackTraceProvider(Map<Thread, StackTraceElement[]> stackTraces) {
        this.stackTraces = stackTraces;
        Thread main = Looper.getMainLooper().getThread();
        StackTraceElement[] mainStack = stackTraces.get(main);
        if (mainStack == null)
            stackTraces.put(main, main.getStackTrace());
    }

    @Override
    public Map<SimpleThreadInfo, IStackTraceProvider> getStackTraceProviderMap() {
        Map<SimpleThreadInfo, IStackTraceProvider> stackTraceProviderMap = new LinkedHashMap<>();
        Thread main = Looper.getMainLooper().getThread();
        StackTraceElement[] mainStack = stackTraces.get(main);
        // The main thread goes in first, without the emptiness check applied to other threads, and
        // the LinkedHashMap keeps it first. Other threads follow in the source map's order and are
        // dropped when their stack is null or empty.
        stackTraceProviderMap.put(new SimpleThreadInfo(main, true), new StackTraceProvider(mainStack));
        Set<Map.Entry<Thread, StackTraceElement[]>> set = stackTraces.entrySet();
        for (Map.Entry<Thread, StackTraceElement[]> entry : set) {
            StackTraceElement[] stackTrace = entry.getValue();
            Thread thread = entry.getKey();
            if (thread == main) {
                continue;
            }
            if (stackTrace != null && stackTrace.length > 0) {
                stackTraceProviderMap.put(new SimpleThreadInfo(thread, false),
                        new StackTraceProvider(stackTrace));
            }
        }
        return stackTraceProviderMap;
    }
}
