/*
 * Kotlin extension helpers: dp properties delegate to UIUtils.getPixels, drawables are built from
 * decoded resources, EditText shows or hides the soft keyboard, "r,g,b" strings are parsed
 * leniently, and case/then/elze run one of two actions on a value depending on a predicate.
 */
package com.talvetra.biz.util

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

val Int.dp:Int
    get() = UIUtils.getPixels(this)

val Float.dp:Int
    get() = UIUtils.getPixels(this)

fun Context.createBitmapDrawable(resId: Int, width: Int, height: Int): BitmapDrawable {
    return BitmapDrawable(resources, BitmapUtils.decodeOptimized(this, resId, width, height)).apply {
        // Bounds are set to the decoded bitmap's own size so the drawable has a usable draw area
        // without further setup.
        setBounds(0, 0, intrinsicWidth, intrinsicHeight)
    }
}

fun EditText.hideKeyboard() {
    clearFocus()
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(windowToken, 0)
}

fun EditText.showKeyboard() {
    requestFocus()
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}


inline fun String?.rgbColor(): Int {
        return try {
            // A null receiver yields blank parts whose toInt throws, and fewer than three parts
            // throws on indexing, so both fall back to WHITE; " 12, 34 ,56" gives rgb(12,34,56),
            // and extra parts are ignored.
            val rgbList = this?.split(",") ?: arrayListOf("", "", "")
            val trims = ArrayList<Int>()
            for (i in 0..2) {
                val item = rgbList[i]
                trims.add(item.trim().toInt())
            }
            Color.rgb(trims[0], trims[1], trims[2])
        } catch (e: Exception) {
            Color.WHITE
        }
    }

/**
 * The predicate runs once; then acts only when true and returns the same result, elze acts only
 * when false and returns the original value, so a full chain ends with the receiver.
 */
inline fun <T> T.case(condition: (T) -> Boolean) = CaseResult(this, condition(this))

inline fun <T> CaseResult<T>.then(action: (T) -> Unit): CaseResult<T> {
    if (this.condition) {
        action(this.value)
    }
    return this
}

inline fun <T> CaseResult<T>.elze(action: (T) -> Unit): T {
    if (!this.condition) {
        action(this.value)
    }
    return this.value
}

inline fun Long.thousandsUnit(language: String): String {
    return StringUtils.thousandSeparatedUnit(this, language)
}

inline fun Int.thousandsUnit(language: String): String {
    // An Int is widened to Double, while Long keeps its own overload.
    return StringUtils.thousandSeparatedUnit(this.toDouble(), language)
}

inline fun Double.thousandsUnit(language: String): String {
    return StringUtils.thousandSeparatedUnit(this, language)
}
