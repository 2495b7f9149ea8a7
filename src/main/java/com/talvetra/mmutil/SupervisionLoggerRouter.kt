/*
 * Declares a logging hook that takes one SupervisionAct and string parameters; implementations
 * decide where each entry goes.
 */
package com.talvetra.mmutil

interface SupervisionLoggerRouter {
    fun log(supervisionAct: SupervisionAct, params: Map<String, String>)

    /**
     * Each constant pairs a "record."-prefixed action key with a requireId string, and no two
     * constants share a requireId.
     */
    enum class SupervisionAct constructor(val action: String, val requireId: String) {
        ACT_LOCATION("record.location", "14196"),
        ACT_CLIP("record.pasteboard", "14197"),
        ACT_IMEI("record.imei", "14192"),
        ACT_MMUID("record.mmuid", "14316"),
        ACT_MAC("record.mac", "14191"),
        ACT_DEVICEINFO("record.deviceInfo", "14198"),
        ACT_DEVICE("record.device", "14195"),
        ACT_OS("record.os", "14194"),
        ACT_ANDROID_ID("record.android_id", "14209"),
        ACT_OAID("record.oaid", "14208")
    }
}
