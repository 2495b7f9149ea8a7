/*
 * Holds one report's identifiers. The caller-given ids are fixed in the constructor, with null
 * turned into "" except for newRequestId, and the client name and user agent are copied from
 * MDeviceKit at that moment. The device ids (mmuid, mac, OAID, Android id) start as "" and are
 * filled in later through setters.
 */
package com.talvetra.utils.device;

/**
 * The parameters of one device report.
 */
public class ParameterHolder {
    public final String accountid;
    public final String sessionid;
    public final String channel;
    public final String source;
    public final String request_id;
    public final String sub_id;
    public final String newRequestId;
    public final long requestTime;
    public final String clientName;
    public final String userAgent;

    /**
     * Volatile, so a value set on one thread is seen by a collector reading on another.
     */
    private volatile String mmuid = "";
    private volatile String macinfo = "";
    private volatile String oaid = "";
    private volatile String android_id = "";

    public ParameterHolder(String accountid, String sessionid, String channel, String source, String request_id,
                           String sub_id, String newRequestId, long requestTime) {
        this.accountid = accountid == null ? "" : accountid;
        this.sessionid = sessionid == null ? "" : sessionid;
        this.channel = channel == null ? "" : channel;
        this.source = source == null ? "" : source;
        this.request_id = request_id == null ? "" : request_id;
        this.sub_id = sub_id == null ? "" : sub_id;
        // Kept as given, so unlike the ids above it may be null.
        this.newRequestId = newRequestId;
        this.requestTime = requestTime;
        // Read once here, so a later MDeviceKit.setRequestClient only affects holders created
        // after it.
        this.clientName = MDeviceKit.getClientName();
        this.userAgent = MDeviceKit.getUserAgent();
    }

    public String getMmuid() {
        return mmuid;
    }

    /**
     * No null check, here or in the other setters: a null passed in is read back as null, not "".
     */
    public void setMmuid(String mmuid) {
        this.mmuid = mmuid;
    }

    public String getMacinfo() {
        return macinfo;
    }

    public void setMacinfo(String macinfo) {
        this.macinfo = macinfo;
    }

    public String getOaid() {
        return oaid;
    }

    public void setOaid(String oaid) {
        this.oaid = oaid;
    }

    public String getAndroid_id() {
        return android_id;
    }

    public void setAndroid_id(String android_id) {
        this.android_id = android_id;
    }
}
