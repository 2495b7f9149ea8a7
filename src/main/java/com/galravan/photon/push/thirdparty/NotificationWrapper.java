package com.galravan.photon.push.thirdparty;

import android.net.Uri;

import java.util.HashMap;

/**
 * The notification part of a third-party message, with a copy of its data keys.
 */
public class NotificationWrapper {
    public String title;
    public String body;
    public String channelId;
    public String tag;
    public String icon;
    public String clickAction;
    public Uri imageUrl;
    public Uri link;
    public String sound;
    public HashMap<String, String> dataMap;
}
