/*
 * Converts color text into Android packed ARGB ints or hex strings, and keeps no state. Several
 * methods parse comma-separated "r,g,b" or "r,g,b,a" text. They differ in how they treat a fourth
 * alpha field, out-of-range channels and bad input. parseAllColor first tries "#" hex text through
 * the platform parser and otherwise falls back to the comma parser.
 */
package com.talvetra.mmutil;

import android.graphics.Color;
import android.text.TextUtils;

public class ColorUtils {
    public static int parseColor(String color) {
        return parseColor(color, Color.rgb(52,98,255));
    }

    public static int parseColor(String color, int defaultColor) {
        if (TextUtils.isEmpty(color)) {
            return defaultColor;
        } else {
            // A parse error or fewer than three parts lands in the catch and gives defaultColor.
            // Only exactly four fields set alpha, read as a 0-1 fraction, so "10,20,30,0.5" gives
            // alpha 127.
            String rgbs[] = color.trim().split(",");
            int rgb[] = new int[3];
            try {
                rgb[0] = Integer.parseInt(rgbs[0].trim());
                rgb[1] = Integer.parseInt(rgbs[1].trim());
                rgb[2] = Integer.parseInt(rgbs[2].trim());
                if (rgbs.length == 4) {
                    int alpha = (int) (Float.parseFloat(rgbs[3]) * 255);
                    return Color.argb(alpha, rgb[0], rgb[1], rgb[2]);
                }
                return Color.rgb(rgb[0], rgb[1], rgb[2]);
            } catch (Exception e) {
                return defaultColor;
            }
        }

    }

    public static int parseAllColor(String color, int defaultColor) {
        try {
            // Null input throws here and is caught, and parseColor then returns defaultColor for
            // it. Hex text the platform rejects also falls through to the comma parser.
            if (color.contains("#")) {
                return Color.parseColor(color);
            }
        } catch (Exception e) {

        }

        return parseColor(color, defaultColor);
    }

    //这里没加透明度
    public static String parseColor2Str(String str) {
        if (str.contains("#")) {
            return str;
        } else if (!TextUtils.isEmpty(str)) {
            // Example: "255,128,0" gives "#FF8000", while fewer than three parts hits the catch
            // and returns "#ffffff".
            String rgbs[] = str.split(",");
            int rgb[] = new int[3];
            try {
                rgb[0] = Integer.parseInt(rgbs[0].trim());
                rgb[1] = Integer.parseInt(rgbs[1].trim());
                rgb[2] = Integer.parseInt(rgbs[2].trim());
                return "#" + int2HexString(rgb[0]) + int2HexString(rgb[1]) + int2HexString(rgb[2]);
            } catch (Exception e) {

            }
        }
        return "#ffffff";
    }

    /**
     * Clamps into 0-255 and writes two uppercase hex digits, so 300 gives "FF" and -5 gives "00".
     */
    private static String int2HexString(int color) {
        if (color < 0) {
            color = 0;
        }
        if (color > 255) {
            color = 255;
        }
        return String.format("%02X", color);
    }


    /**
     * 由逗号分隔的RGB颜色值字符串 得到对应的int颜色值
     */
    public static int getIntColorByRGBString(String str, int defultColor) {
        if (TextUtils.isEmpty(str)) {
            return defultColor;
        }
        String[] rgbs = str.split(",");
        if (rgbs.length < 3) {
            return defultColor;
        }
        try {
            int r = Integer.valueOf(rgbs[0].trim());
            int g = Integer.valueOf(rgbs[1].trim());
            int b = Integer.valueOf(rgbs[2].trim());
            // Out-of-range channels become 255 rather than the nearest bound, so "300,10,-2" gives
            // rgb(255,10,255).
            r = r < 0 || r > 255 ? 255 : r;
            g = g < 0 || g > 255 ? 255 : g;
            b = b < 0 || b > 255 ? 255 : b;
            return Color.rgb(r, g, b);
        } catch (Exception e) {
            return defultColor;
        }
    }

    /**
     * 从逗号分隔的字符串得到颜色（可带透明度）
     */
    public static int getParseColor(String val) {
        // Empty, short or non-numeric input gives 0, which is transparent black.
        if (TextUtils.isEmpty(val)) {
            return 0;
        }
        // split drops trailing empty strings, so ",128," yields two parts and returns 0, while
        // ",128,5" keeps a blank first part that reads as red 0.
        String[] rgbs = val.split(",");

        if (rgbs.length < 3) {
            return 0;
        }
        try {
            int r = 0;
            if (isNotEmptyAt(rgbs, 0)) {
                r = Integer.valueOf(rgbs[0].trim());
            }
            int g = 0;
            if (isNotEmptyAt(rgbs, 1)) {
                g = Integer.valueOf(rgbs[1].trim());
            }
            int b = 0;
            if (isNotEmptyAt(rgbs, 2)) {
                b = Integer.valueOf(rgbs[2].trim());
            }

            float alpha = 1.0f;
            if (isNotEmptyAt(rgbs, 3)) {
                alpha = Float.valueOf(rgbs[3].trim());
            }

            // An alpha above 1 is taken as a raw 0-255 value, so "0,0,0,128" gives alpha 128,
            // while "0,0,0,0.5" gives 127 and a missing alpha gives 255.
            if (alpha > 1.0f) {
                return argb((int) alpha, r, g, b);
            } else {
                return argb((int) (255 * alpha), r, g, b);
            }
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * True only when index i exists and its trimmed entry is non-empty, which lets blank fields
     * default to 0.
     */
    private static boolean isNotEmptyAt(String[] rgbs, int i) {

        if (rgbs.length > i) {
            String s = rgbs[i];
            if (s != null && !TextUtils.isEmpty(s.trim())) {
                return true;
            }
        }
        return false;
    }

    public static int argb(
            int alpha, int red, int green, int blue) {
        // Each channel is shifted into its byte, from alpha in bits 24-31 down to blue in bits
        // 0-7, so argb(255,52,98,255) is 0xFF3462FF.
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }
}
