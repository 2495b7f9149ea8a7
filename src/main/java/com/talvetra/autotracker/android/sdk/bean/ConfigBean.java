package com.talvetra.autotracker.android.sdk.bean;

/**
 * One row of the remote element config: the element (or page) id and the event name it reports.
 */
public class ConfigBean {
    private int eventType;
    private String elementId;
    private String eventName;

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public String getElementId() {
        return elementId;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }
}
