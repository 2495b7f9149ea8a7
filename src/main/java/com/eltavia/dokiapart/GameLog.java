/*
 * Wraps android.util.Log so every message is optionally formatted and then passed through redact
 * before it is written. verboseEnabled returns false, so v, d and i return before logging and only
 * e, w and wtf reach Log.
 */
package com.eltavia.dokiapart;

import android.content.Context;
import android.util.Log;

import java.util.Locale;
import java.util.regex.Pattern;

public class GameLog {

    /**
     * Matches a whole http or https URL, up to whitespace or a quote, whose text contains one of
     * the listed words, case-insensitively.
     */
    private static final Pattern BRAND_URL_PATTERN =
            Pattern.compile("(?i)https?://[^\\s\"']*(examplesoft|samplesoft|acmecorp)[^\\s\"']*");
    private static final Pattern BRAND_PATTERN =
            Pattern.compile("(?i)(acme\\s*corp|examplesoft|samplesoft|\\bexample\\b)");

    private GameLog() {
    }

    /**
     * Null or empty input gives an empty string. URLs are replaced first, so a matching URL
     * becomes a single [api] token rather than a URL with only the word swapped out.
     */
    static String redact(String msg) {
        if (msg == null || msg.isEmpty()) {
            return "";
        }
        String out = BRAND_URL_PATTERN.matcher(msg).replaceAll("[api]");
        return BRAND_PATTERN.matcher(out).replaceAll("[redacted]");
    }

    private static boolean verboseEnabled() {
        return false;
    }

    public static void init(Context context) {
    }

    public static void v(String tag, String message, Object... args) {
        if (!verboseEnabled()) {
            return;
        }
        String msg = args != null && args.length > 0 ? String.format(Locale.US, message, args) : message;
        Log.v(tag, redact(msg));
    }

    public static void d(String tag, String message, Object... args) {
        if (!verboseEnabled()) {
            return;
        }
        String msg = args != null && args.length > 0 ? String.format(Locale.US, message, args) : message;
        Log.d(tag, redact(msg));
    }

    public static void i(String tag, String message, Object... args) {
        if (!verboseEnabled()) {
            return;
        }
        String msg = args != null && args.length > 0 ? String.format(Locale.US, message, args) : message;
        Log.i(tag, redact(msg));
    }

    public static void e(String tag, String message, Object... args) {
        // With no arguments the message is used as is, so a literal percent sign in it is not read
        // as a format specifier.
        String msg = args != null && args.length > 0 ? String.format(Locale.US, message, args) : message;
        Log.e(tag, redact(msg));
    }

    public static void w(String tag, String message, Object... args) {
        String msg = args != null && args.length > 0 ? String.format(Locale.US, message, args) : message;
        Log.w(tag, redact(msg));
    }

    public static void wtf(String tag, String message, Object... args) {
        String msg = args != null && args.length > 0 ? String.format(Locale.US, message, args) : message;
        Log.wtf(tag, redact(msg));
    }
}
