/*
 * Masks text in two passes: URLs whose text contains one of the listed names become "[api]", then
 * any remaining brand name becomes "[redacted]". Both patterns are shared static regexes.
 */
package app.defaults;

import kotlin.text.Regex;
import kotlin.text.RegexOption;

/**
 * Masks vendor URLs and vendor names in text.
 */
public final class BrandRedactor {

    public static final BrandRedactor INSTANCE = new BrandRedactor();

    public static final Regex brandPattern =
            new Regex("(?i)(acme\\s*corp|imzorbo|wezorbo|\\bzorbo\\b)", RegexOption.IGNORE_CASE);
    public static final Regex urlPattern =
            new Regex("(?i)https?://[^\\s\"']*(imzorbo|wezorbo|acmecorp)[^\\s\"']*", RegexOption.IGNORE_CASE);

    public String redact(String text) {
        // Null and empty input both return an empty string, so callers never get null back.
        if (text == null || text.length() == 0) return "";
        // The URL pass runs first so that a whole matching URL collapses to "[api]". Otherwise the
        // name pass would replace only the name inside it.
        String result = urlPattern.replace(text, "[api]");
        return brandPattern.replace(result, "[redacted]");
    }

    public String describeLength(String text) {
        return "len=" + safeLength(text);
    }

    public int safeLength(String s) {
        return s == null ? 0 : s.length();
    }
}
