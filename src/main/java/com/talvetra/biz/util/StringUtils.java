package com.talvetra.biz.util;

import java.text.NumberFormat;
import java.util.Locale;

public class StringUtils {

    /**
     * The number with the thousands separator of the given language (e.g. "en" 1234567 gives
     * "1,234,567", "de" gives "1.234.567"); at most two decimals.
     */
    public static String thousandSeparatedUnit(double number, String language) {
        NumberFormat format = NumberFormat.getNumberInstance(
                language == null || language.isEmpty() ? Locale.getDefault() : Locale.forLanguageTag(language));
        format.setGroupingUsed(true);
        format.setMaximumFractionDigits(2);
        return format.format(number);
    }

    public static String thousandSeparatedUnit(long number, String language) {
        NumberFormat format = NumberFormat.getIntegerInstance(
                language == null || language.isEmpty() ? Locale.getDefault() : Locale.forLanguageTag(language));
        format.setGroupingUsed(true);
        return format.format(number);
    }
}
