package com.talvetra.module_thread.task;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Handler for tagged posts. The tag is the message token; a number or char sequence tag stands for
 * the interned string of its text, so equal values given in different objects name one token.
 */
public class WeakHandler {
    private final Handler handler;

    public WeakHandler(Looper looper) {
        handler = new Handler(looper);
    }

    public boolean post(Runnable runnable) {
        return handler.post(runnable);
    }

    public boolean postDelayed(Object tag, Runnable runnable, long delayMillis) {
        return handler.postAtTime(runnable, token(tag), SystemClock.uptimeMillis() + delayMillis);
    }

    public void removeCallbacks(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    public void removeCallbacks(Runnable runnable, Object token) {
        handler.removeCallbacks(runnable, token(token));
    }

    public void removeCallbacksAndMessages(Object tag) {
        handler.removeCallbacksAndMessages(token(tag));
    }

    private static Object token(Object tag) {
        return tag instanceof Number || tag instanceof CharSequence ? tag.toString().intern() : tag;
    }
}
