package com.mm.rifle.exception;

/**
 * One exception to record: the thread it happened on, the thread that records it, what it is, and
 * the throwable.
 */
public class RifleExceptionHandler {
    private final Thread happenThread;
    private final Thread dumpThread;
    private final RifleException exception;
    private final Throwable throwable;

    public RifleExceptionHandler(Thread happenThread, Thread dumpThread, RifleException exception, Throwable throwable) {
        this.happenThread = happenThread;
        this.dumpThread = dumpThread;
        this.exception = exception;
        this.throwable = throwable;
    }

    public Thread getHappenThread() {
        return happenThread;
    }

    public Thread getDumpThread() {
        return dumpThread;
    }

    public RifleException getException() {
        return exception;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
