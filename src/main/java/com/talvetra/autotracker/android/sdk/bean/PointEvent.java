/*
 * Holds one tracking event as a flat set of string fields and converts it to and from a JSON
 * object string whose keys match the field names. Instances are filled through setters or rebuilt
 * with fromJson, then turned into text with toJson. The static sessionId is shared by the whole
 * process: each new instance copies its current value into s_session_id when it is constructed, so
 * calling refreshSessionId starts a new session only for events created after the call. fromJson
 * later overwrites that copied value with the one stored in the JSON.
 */
package com.talvetra.autotracker.android.sdk.bean;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求参数处理类
 */
public class PointEvent {

    /**
     * Created once when the class loads, and only replaced by refreshSessionId. Each instance
     * copies it at construction through the s_session_id initializer, so this static and an
     * instance's own session id can differ later.
     */
    public static String sessionId = UUID.randomUUID().toString();

    /**
     * Instances that already exist keep the id they copied. Only PointEvent objects constructed
     * after this call receive the new random UUID.
     */
    public static void refreshSessionId() {
        sessionId = UUID.randomUUID().toString();
    }

    /**
     * 事件id
     */
    String event_id;

    /**
     * 用户id （已登录用户id）
     */
    String user_id;

    /**
     * 事件名称
     */
    String event_name;

    /**
     * 页面名称
     */
    String page_name;

    /**
     * 事件类型
     */
    String event_type;

    /**
     * 前端上报时间戳
     */
    String client_timestamp;

    /**
     * 后端时间戳
     */
    String server_timestamp = "";

    /**
     * 经度
     */
    String lng;

    /**
     * 纬度
     */
    String lat;

    /**
     * 真实ip
     */
    String ip = "";

    /**
     * 应用名称
     */
    String app_name;

    /**
     * 应用版本名称
     */
    String app_version;

    /**
     * 应用版本号
     */
    String app_build_version;

    /**
     * sdk版本
     */
    String sdk_version;

    /**
     * ios / android
     */
    String platform;

    /**
     * 当前系统版本
     */
    String platform_version;

    /**
     * 设备品牌
     */
    String device_brand;

    /**
     * 设备型号
     */
    String device_model;

    /**
     * 设备唯一标识id
     */
    String device_id;

    /**
     * 游客id
     */
    String guest_id;

    /**
     * 扩展信息
     */
    String kwargs;

    /**
     * ab 实验 id
     */
    String ab_test_id;

    /**
     * 来源地址
     */
    String refer;

    /**
     * 会话id
     */
    String s_session_id = sessionId;

    /**
     * 神策id （ 参考神策sdk文档）
     */
    String s_device_id;

    /**
     * oaid
     */
    String a_oaid;

    /**
     * 全局顺序
     */
    String global_sequence;

    /**
     * 事件来源类名
     */
    String s_class;
    /**
     * 事件标识
     */
    String s_alias;


    /**
     * Returns the same per-instance field as getS_session_id, not the static sessionId, so after a
     * refresh this can still return the old id.
     */
    public String getSessionId() {
        return s_session_id;
    }

    public String getEvent_id() {
        return event_id;
    }

    public void setEvent_id(String event_id) {
        this.event_id = event_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getEvent_name() {
        return event_name;
    }

    public void setEvent_name(String event_name) {
        this.event_name = event_name;
    }

    /**
     * This is the only setter for s_session_id, and its name does not follow the field name.
     * fromJson uses it to restore the stored id over the one copied at construction.
     */
    public void setSession_id(String session_id) {
        this.s_session_id = session_id;
    }

    public String getS_alias() {
        return s_alias;
    }

    public void setS_alias(String s_alias) {
        this.s_alias = s_alias;
    }

    public String getS_session_id() {
        return s_session_id;
    }

    public String getS_device_id() {
        return s_device_id;
    }

    public void setS_device_id(String s_device_id) {
        this.s_device_id = s_device_id;
    }

    public String getS_class() {
        return s_class;
    }

    public void setS_class(String s_class) {
        this.s_class = s_class;
    }

    public String getA_oaid() {
        return a_oaid;
    }

    public void setA_oaid(String a_oaid) {
        this.a_oaid = a_oaid;
    }

    public String getGlobal_sequence() {
        return global_sequence;
    }

    public void setGlobal_sequence(String global_sequence) {
        this.global_sequence = global_sequence;
    }

    public String getPage_name() {
        return page_name;
    }

    public void setPage_name(String page_name) {
        this.page_name = page_name;
    }

    public String getEvent_type() {
        return event_type;
    }

    public void setEvent_type(String event_type) {
        this.event_type = event_type;
    }

    public String getClient_timestamp() {
        return client_timestamp;
    }

    public void setClient_timestamp(String client_timestamp) {
        this.client_timestamp = client_timestamp;
    }

    public String getServer_timestamp() {
        return server_timestamp;
    }

    public void setServer_timestamp(String server_timestamp) {
        this.server_timestamp = server_timestamp;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public String getApp_version() {
        return app_version;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    public String getApp_build_version() {
        return app_build_version;
    }

    public void setApp_build_version(String app_build_version) {
        this.app_build_version = app_build_version;
    }

    public String getSdk_version() {
        return sdk_version;
    }

    public void setSdk_version(String sdk_version) {
        this.sdk_version = sdk_version;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getPlatform_version() {
        return platform_version;
    }

    public void setPlatform_version(String platform_version) {
        this.platform_version = platform_version;
    }

    public String getDevice_brand() {
        return device_brand;
    }

    public void setDevice_brand(String device_brand) {
        this.device_brand = device_brand;
    }

    public String getDevice_model() {
        return device_model;
    }

    public void setDevice_model(String device_model) {
        this.device_model = device_model;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getGuest_id() {
        return guest_id;
    }

    public void setGuest_id(String guest_id) {
        this.guest_id = guest_id;
    }

    public String getKwargs() {
        return kwargs;
    }

    public void setKwargs(String kwargs) {
        this.kwargs = kwargs;
    }

    public String getAb_test_id() {
        return ab_test_id;
    }

    public void setAb_test_id(String ab_test_id) {
        this.ab_test_id = ab_test_id;
    }

    public String getRefer() {
        return refer;
    }

    public void setRefer(String refer) {
        this.refer = refer;
    }


    /**
     * Writes every field under a key equal to its field name. With the Android org.json library,
     * putting a null value removes the key, so unset fields are left out of the output.
     * server_timestamp and ip start as "", so they appear as empty strings unless a setter set
     * them to null. For example, an event with only event_id "e1" set produces the keys event_id,
     * server_timestamp and ip.
     */
    public String toJson() {
        JSONObject jsonObject = null;
        try {
            // The object is created before any put. If a put throws, the catch only logs the
            // error, and the partly filled object is still turned into a string below.
            jsonObject = new JSONObject();
            jsonObject.put("event_id", event_id);
            jsonObject.put("user_id", user_id);
            jsonObject.put("event_name", event_name);
            jsonObject.put("page_name", page_name);
            jsonObject.put("event_type", event_type);
            jsonObject.put("client_timestamp", client_timestamp);
            jsonObject.put("server_timestamp", server_timestamp);
            jsonObject.put("lng", lng);
            jsonObject.put("lat", lat);
            jsonObject.put("ip", ip);
            jsonObject.put("app_name", app_name);
            jsonObject.put("app_version", app_version);
            jsonObject.put("app_build_version", app_build_version);
            jsonObject.put("sdk_version", sdk_version);
            jsonObject.put("platform", platform);
            jsonObject.put("platform_version", platform_version);
            jsonObject.put("device_brand", device_brand);
            jsonObject.put("device_model", device_model);
            jsonObject.put("device_id", device_id);
            jsonObject.put("guest_id", guest_id);
            jsonObject.put("kwargs", kwargs);
            jsonObject.put("ab_test_id", ab_test_id);
            jsonObject.put("refer", refer);

            // These six keys are written after the shared ones. fromJson reads them back with the
            // same names, so renaming a key here also needs the matching change in fromJson.
            jsonObject.put("s_session_id", s_session_id);
            jsonObject.put("s_device_id", s_device_id);
            jsonObject.put("a_oaid", a_oaid);
            jsonObject.put("global_sequence", global_sequence);
            jsonObject.put("s_class", s_class);
            jsonObject.put("s_alias", s_alias);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Whatever the object holds at this point becomes the result, including a partial object
        // after a logged JSONException.
        return jsonObject.toString();
    }

    /**
     * Reads back the keys written by toJson. optString gives "" for a missing key, so a field that
     * was null before toJson comes back as an empty string, not null. If the text cannot be
     * parsed, the exception is only logged and null is returned, so callers must check the result.
     */
    public static PointEvent fromJson(String json) {
        PointEvent pointEvent = null;
        try {
            // Parsing happens before the instance is created, so malformed input leaves pointEvent
            // null and skips every setter.
            JSONObject jsonObject = new JSONObject(json);
            // Like any new instance, this one first copies the current static sessionId. The
            // setter call below replaces that with the stored value.
            pointEvent = new PointEvent();
            pointEvent.setEvent_id(jsonObject.optString("event_id"));
            pointEvent.setUser_id(jsonObject.optString("user_id"));
            pointEvent.setEvent_name(jsonObject.optString("event_name"));
            pointEvent.setPage_name(jsonObject.optString("page_name"));
            pointEvent.setEvent_type(jsonObject.optString("event_type"));
            pointEvent.setClient_timestamp(jsonObject.optString("client_timestamp"));
            pointEvent.setServer_timestamp(jsonObject.optString("server_timestamp"));
            pointEvent.setLng(jsonObject.optString("lng"));
            pointEvent.setLat(jsonObject.optString("lat"));
            pointEvent.setIp(jsonObject.optString("ip"));
            pointEvent.setApp_name(jsonObject.optString("app_name"));
            pointEvent.setApp_version(jsonObject.optString("app_version"));
            pointEvent.setApp_build_version(jsonObject.optString("app_build_version"));
            pointEvent.setSdk_version(jsonObject.optString("sdk_version"));
            pointEvent.setPlatform(jsonObject.optString("platform"));
            pointEvent.setPlatform_version(jsonObject.optString("platform_version"));
            pointEvent.setDevice_brand(jsonObject.optString("device_brand"));
            pointEvent.setDevice_model(jsonObject.optString("device_model"));
            pointEvent.setDevice_id(jsonObject.optString("device_id"));
            pointEvent.setGuest_id(jsonObject.optString("guest_id"));
            pointEvent.setKwargs(jsonObject.optString("kwargs"));
            pointEvent.setAb_test_id(jsonObject.optString("ab_test_id"));
            pointEvent.setRefer(jsonObject.optString("refer"));

            // The stored session id takes priority over the current one. If the key is absent, the
            // event ends up with "", not the current session.
            pointEvent.setSession_id(jsonObject.optString("s_session_id"));
            pointEvent.setS_device_id(jsonObject.optString("s_device_id"));
            pointEvent.setA_oaid(jsonObject.optString("a_oaid"));
            pointEvent.setGlobal_sequence(jsonObject.optString("global_sequence"));
            pointEvent.setS_class(jsonObject.optString("s_class"));
            pointEvent.setS_alias(jsonObject.optString("s_alias"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return pointEvent;
    }

    @Override
    public String toString() {
        // Builds a readable dump of every field for logging, with null fields printed as null. The
        // order of the fields here differs from toJson, and this text is not valid JSON, so it
        // cannot be passed to fromJson.
        return "PointEvent{" +
                ", page_name='" + page_name + '\'' +
                ", event_type='" + event_type + '\'' +
                "event_id='" + event_id + '\'' +
                ", s_session_id='" + s_session_id + '\'' +
                ", user_id='" + user_id + '\'' +
                ", event_name='" + event_name + '\'' +
                ", s_alias='" + s_alias + '\'' +
                ", s_device_id='" + s_device_id + '\'' +
                ", s_class='" + s_class + '\'' +
                ", a_oaid='" + a_oaid + '\'' +
                ", client_timestamp='" + client_timestamp + '\'' +
                ", global_sequence='" + global_sequence + '\'' +
                ", server_timestamp='" + server_timestamp + '\'' +
                ", lng='" + lng + '\'' +
                ", lat='" + lat + '\'' +
                ", ip='" + ip + '\'' +
                ", app_name='" + app_name + '\'' +
                ", app_version='" + app_version + '\'' +
                ", app_build_version='" + app_build_version + '\'' +
                ", sdk_version='" + sdk_version + '\'' +
                ", platform='" + platform + '\'' +
                ", platform_version='" + platform_version + '\'' +
                ", device_brand='" + device_brand + '\'' +
                ", device_model='" + device_model + '\'' +
                ", device_id='" + device_id + '\'' +
                ", guest_id='" + guest_id + '\'' +
                ", kwargs='" + kwargs + '\'' +
                ", ab_test_id='" + ab_test_id + '\'' +
                ", refer='" + refer + '\'' +
                '}';
    }
}
