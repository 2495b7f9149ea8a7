/*
 * Signals an empty Brotli decompression output, appending the given message, or "null" when none
 * is given.
 */
package com.talvetra.momo.brotlij.exception

class BrotliEmptyOutputException(msg: String? = null) : BrotliException(msg = "depress failed! output is empty..." + "msg:" + msg)
