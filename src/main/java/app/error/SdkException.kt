/*
 * An IOException that carries a numeric code, a display message, an optional mutable payload and
 * an error string; only the error string becomes the exception message.
 */
package app.error

import java.io.IOException

/** 携带错误码、错误信息与附加数据的 IO 异常。 */
open class SdkException : IOException {
    val errorMessage: String
    var data: Any? = null

    val code: Int

    val error: String

    constructor(errorMessage: String, code: Int, data: Any? = null, error: String = "") : super(error)  {
        this.errorMessage = errorMessage
        this.code = code
        this.data = data
        this.error = error
    }
}
