package com.mm.rifle;

/**
 * Checks user key/values: null is refused; text over the length limit throws in debug builds and is
 * cut to the limit otherwise.
 */
class Validator {
    private final int maxLength;
    private final boolean debuggable;

    Validator(int maxLength, boolean debuggable) {
        this.maxLength = maxLength;
        this.debuggable = debuggable;
    }

    boolean isNull(Object value, String name) {
        if (value != null) return false;
        CrashLog.e(name + " can not be null");
        return true;
    }

    String limitStringLength(String value) {
        if (value.length() <= maxLength) return value;
        String message = "length " + value.length() + " over the limit " + maxLength + ": " + value;
        if (debuggable) throw new IllegalArgumentException(message);
        CrashLog.e(message);
        return value.substring(0, maxLength);
    }
}
