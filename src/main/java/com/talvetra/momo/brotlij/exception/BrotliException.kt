package com.talvetra.momo.brotlij.exception

/**
 * A brotli decompression failure; checked for Java callers, so Brotli.decompress declares it.
 */
open class BrotliException(msg: String? = null, cause: Throwable? = null) : Exception(msg, cause)
