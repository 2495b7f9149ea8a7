/*
 * Exercises the colour parsers on comma-separated RGB or RGBA text and on hex, including what each
 * returns for too few parts, out-of-range parts and non-numeric parts.
 */
package com.talvetra.mmutil;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Colour parsing, with the rules each parser has for alpha, range and bad input. */
@RunWith(RobolectricTestRunner.class)
public class ColorUtilsTest {

    @Test
    public void parsesRgbAndHexColours() {
        assertEquals(Color.rgb(10, 20, 30), ColorUtils.parseColor(" 10,20,30 "));
        // A fractional alpha is scaled to 0..255: 0.5 gives 127, so the value is truncated, not
        // rounded.
        assertEquals(Color.argb(127, 10, 20, 30), ColorUtils.parseColor("10,20,30,0.5", 0));
        // Fewer than three parts returns the caller's default, here 7.
        assertEquals(7, ColorUtils.parseColor("10,20", 7));
        assertEquals(Color.RED, ColorUtils.parseAllColor("#ff0000", 0));
        assertEquals(Color.rgb(1, 2, 3), ColorUtils.parseAllColor("1,2,3", 0));
        // 300 is clamped to 255 and -5 to 0, which gives "#FF0000".
        assertEquals("#FF0000", ColorUtils.parseColor2Str("300,-5,0"));
        // This parser wraps out-of-range parts instead: -1 becomes 255 and 256 becomes 0, as with
        // the low byte.
        assertEquals(Color.rgb(255, 0, 255), ColorUtils.getIntColorByRGBString("-1,0,256", 0));
        // A whole-number fourth part is used directly as alpha; on bad input this parser returns
        // 0, with no caller default.
        assertEquals(Color.argb(128, 1, 2, 3), ColorUtils.getParseColor("1,2,3,128"));
        assertEquals(Color.argb(127, 1, 2, 3), ColorUtils.getParseColor("1, 2, 3, 0.5"));
        assertEquals(0, ColorUtils.getParseColor("1,2"));
        assertEquals(0, ColorUtils.getParseColor("red,green,blue"));
    }
}
