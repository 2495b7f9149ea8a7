package com.galravan.photon.push.msg;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A pass-through message: data the push server sends to the app without a notification.
 */
public class MoMessage {
    public String id;
    public String toPkg;
    public long time;
    public int type;
    public String text;
    public int logType;
    public Map<String, String> data;

    /**
     * Reads the server's payload {"id","time","type","text","logType","data":{...}}; a payload that is
     * not a JSON object is kept whole as the text.
     */
    public static MoMessage parse(String payload, String toPkg) {
        MoMessage message = new MoMessage();
        message.toPkg = toPkg;
        message.time = System.currentTimeMillis();
        try {
            JSONObject json = new JSONObject(payload);
            message.id = json.optString("id", null);
            message.time = json.optLong("time", message.time);
            message.type = json.optInt("type");
            message.text = json.optString("text", null);
            message.logType = json.optInt("logType");
            message.data = toMap(json.optJSONObject("data"));
        } catch (Exception e) {
            message.text = payload;
        }
        return message;
    }

    /** The string values of a JSON object, or null when there is none. */
    public static Map<String, String> toMap(JSONObject json) {
        if (json == null) return null;
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.optString(key));
        }
        return map;
    }

    @Override
    public String toString() {
        return "MoMessage{id=" + id + ", toPkg=" + toPkg + ", time=" + time + ", type=" + type
                + ", text=" + text + ", logType=" + logType + ", data=" + data + "}";
    }
}
