/*
 * Turns Matrix issue reports into Radar records. Trace issues whose detail is an ANR type become
 * ANR log entries. Memory reports made in fork-analyse mode have their leak detail parsed into a
 * JSON array of reference entries, which goes to the leak log. Lifecycle callbacks do nothing, and
 * issues with any other tag are dropped.
 */
package com.mm.rifle

import com.mm.radar.log.anr.ANRLog
import com.mm.radar.log.memory.RadarMemoLeakLog
import com.mm.radar.util.RadarDebugger
import com.tencent.matrix.plugin.Plugin
import com.tencent.matrix.plugin.PluginListener
import com.tencent.matrix.report.Issue
import com.tencent.matrix.resource.config.ResourceConfig
import com.tencent.matrix.trace.constants.Constants
import org.json.JSONArray
import org.json.JSONObject

object MatrixPluginListener : PluginListener {
    override fun onInit(plugin: Plugin) {
    }

    override fun onStart(plugin: Plugin) {
    }

    override fun onStop(plugin: Plugin) {
    }

    override fun onDestroy(plugin: Plugin) {
    }

    override fun onReportIssue(issue: Issue) {
        val content = issue.content
        when (issue.tag) {
            "Trace_EvilMethod" -> {
                // The safe cast drops details that are not a Constants.Type, so such issues record
                // nothing.
                val type = content.get("detail") as? Constants.Type
                if (type != null) when(type){
                    Constants.Type.ANR -> {
                        // Plain ANRs carry no error text; signal ANRs pass processError, which
                        // optString returns as an empty string when it is absent.
                        ANRLog.recordAnr(null)
                    }
                    Constants.Type.SIGNAL_ANR ,
                    Constants.Type.SIGNAL_ANR_NATIVE_BACKTRACE ->{
                        ANRLog.recordAnr(content.optString("processError"))
                    }
                    else -> {}
                }
            }
            "memory" -> {
                // Reports from any other dump mode are ignored.
                if (content.optString("dump_mode") == ResourceConfig.DumpMode.FORK_ANALYSE.name) {
                    val activity = content.optString("activity")
                    val leakDetail = content.optString("leak_detail")
                    // A detail without the prefix is logged and dropped, including an absent
                    // field, since optString turns it into an empty string.
                    if (!leakDetail.startsWith("Leak Reference:")) {
                        RadarDebugger.e("RadarMemoLeakLog reportLeak: detail is not start with Leak Reference:$leakDetail")
                        return
                    }
                    val array = JSONArray()


                    // Entries are split on ';' and fields on spaces. For example, "Leak
                    // Reference:static com.a.B sInst;com.c.D mField" gives {static, com.a.B,
                    // sInst} and {"", com.c.D, mField}.
                    leakDetail.removePrefix("Leak Reference:")
                        .split(";")
                        .asSequence()
                        .filter { it.isNotBlank() }.mapNotNull { leakItem ->
                            val jsonObject = JSONObject()
                            val infoList = leakItem.split(" ").map { it.trim() }
                            if (infoList.isEmpty()) {
                                return@mapNotNull null
                            }
                            val type = infoList[0]
                            // Only for these three kinds is the first field the reference type;
                            // otherwise the type is empty and the class and reference names shift
                            // left by one field.
                            if (type == "static" || type == "array" || type == "thread") {
                                jsonObject.put("referenceType", type)
                                // Missing fields become empty strings, so short entries are still
                                // kept.
                                jsonObject.put("className", infoList.getOrNull(1) ?: "")
                                jsonObject.put("referenceName", infoList.getOrNull(2) ?: "")
                            } else {
                                jsonObject.put("referenceType", "")
                                jsonObject.put("className", infoList.getOrNull(0) ?: "")
                                jsonObject.put("referenceName", infoList.getOrNull(1) ?: "")
                            }
                            jsonObject
                        }.forEach {
                            array.put(it)
                        }
                    // The array is empty when every item was blank, and it is still reported.
                    RadarMemoLeakLog.reportLeak(activity, array)
                }
            }
        }
    }
}
