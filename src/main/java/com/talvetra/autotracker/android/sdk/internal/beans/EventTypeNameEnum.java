package com.talvetra.autotracker.android.sdk.internal.beans;

/**
 * Kinds of automatic events; toString gives the event_type code sent to the server.
 */
public enum EventTypeNameEnum {
    LIST_VIEW("MC"),
    MODULE_CLICK("MC"),
    PAGE_VIEW("PV"),
    PAGE_DISAPPEAR("PD"),
    APP_LAUNCH("AL"),
    APP_TERMINAL("AT");

    private final String code;

    EventTypeNameEnum(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }
}
