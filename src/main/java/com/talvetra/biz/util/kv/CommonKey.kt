/*
 * Shared key-value storage key names, kept as compile-time string constants.
 */
package com.talvetra.biz.util.kv

object CommonKey {
    const val TRUE_OPPOSITE_GENDER = "true_opposite_gender_"
    const val USER_ID_PAY = "user_id_pay"
    const val FROM_LOVE_BELL = "from_love_bell_"
}
