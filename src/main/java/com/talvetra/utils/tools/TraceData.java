/*
 * Turns a report step into one JSON line. Each LogNode's fixed numeric code is written beside its
 * name, and constructTraceData adds the report's ids, the message, an optional try number and the
 * current time.
 */
package com.talvetra.utils.tools;

import com.talvetra.utils.device.ParameterHolder;

import org.json.JSONObject;

/**
 * One trace line of a device report, as JSON: the step, the report it belongs to, a message and the
 * try number where the step is a network try.
 */
public class TraceData {

    public enum LogNode {
        START_COLLECTION_DATA(1),
        CALL_SDK_FAILED(2),
        DATA_COLLECTION_FAILED(3),
        DATA_COLLECTION_COMPLETED(4),
        PREPARE_TO_SEND_NETWORK_REQUEST(5),
        SEND_NETWORK_REQUEST_TIMES(6),
        NETWORK_REQUEST_SUCCESSFUL_TIMES(7),
        NETWORK_REQUEST_FAILED_TIMES(8),
        REQUEST_TIMED_OUT(9),
        WAIT_ONE_SECOND_AND_REQUEST_AGAIN(10),
        NETWORK_REQUEST_FAILED(11),
        NETWORK_REQUEST_EXCEPTION(12);

        public final int code;

        LogNode(int code) {
            this.code = code;
        }
    }

    public static String constructTraceData(LogNode node, ParameterHolder holder, String msg) {
        // -1 marks a step without a try number, so no "times" key is written.
        return constructTraceData(node, holder, msg, -1);
    }

    public static String constructTraceData(LogNode node, ParameterHolder holder, String msg, int times) {
        JSONObject json = new JSONObject();
        try {
            json.put("node", node.name());
            json.put("code", node.code);
            // With no holder the line carries only the step, message, try number and time.
            if (holder != null) {
                // The new request id goes under "request_id"; holder.request_id is not written.
                json.put("request_id", holder.newRequestId);
                json.put("source", holder.source);
                json.put("account_id", holder.accountid);
            }
            json.put("msg", msg == null ? "" : msg);
            // A try number of 0 is written; only negative values are left out.
            if (times >= 0) {
                json.put("times", times);
            }
            json.put("time", System.currentTimeMillis());
        } catch (Exception ignored) {
        }
        return json.toString();
    }
}
