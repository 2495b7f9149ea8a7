package com.galravan.photon.push.notification;

import com.galravan.photon.push.msg.MoMessage;
import com.galravan.photon.push.thirdparty.NotificationWrapper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;

/**
 * A notification message as the push core shows it and hands it to the app.
 */
public class MoNotify {
    public String id;
    public String title;
    public String desc;
    public String action;
    public String channelId;
    public boolean fromFcm;
    /** The business payload: the JSON object under the data key "data". */
    public Map<String, String> data;
    /** Every data key of the message. */
    public Map<String, String> dataMap;

    /** An FCM notification; its id is the data key "id" when the server sent one. */
    public static MoNotify fromFcm(NotificationWrapper wrapper) {
        MoNotify notify = new MoNotify();
        notify.fromFcm = true;
        notify.title = wrapper.title;
        notify.desc = wrapper.body;
        notify.action = wrapper.clickAction != null ? wrapper.clickAction
                : wrapper.link != null ? wrapper.link.toString() : null;
        notify.channelId = wrapper.channelId;
        notify.dataMap = wrapper.dataMap;
        String id = wrapper.dataMap != null ? wrapper.dataMap.get("id") : null;
        notify.id = id != null ? id : UUID.randomUUID().toString();
        String payload = wrapper.dataMap != null ? wrapper.dataMap.get("data") : null;
        if (payload != null) {
            try {
                notify.data = MoMessage.toMap(new JSONObject(payload));
            } catch (JSONException ignored) {
                // a payload that is not a JSON object stays only in dataMap
            }
        }
        return notify;
    }

    public String toJson() {
        try {
            return new JSONObject().put("id", id).put("title", title).put("desc", desc).put("action", action)
                    .put("channelId", channelId).put("fromFcm", fromFcm)
                    .put("data", data == null ? null : new JSONObject(data))
                    .put("dataMap", dataMap == null ? null : new JSONObject(dataMap)).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public static MoNotify fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        MoNotify notify = new MoNotify();
        notify.id = json.optString("id", null);
        notify.title = json.optString("title", null);
        notify.desc = json.optString("desc", null);
        notify.action = json.optString("action", null);
        notify.channelId = json.optString("channelId", null);
        notify.fromFcm = json.optBoolean("fromFcm");
        notify.data = MoMessage.toMap(json.optJSONObject("data"));
        notify.dataMap = MoMessage.toMap(json.optJSONObject("dataMap"));
        return notify;
    }
}
