package com.talvetra.hdata.android;

import android.content.Context;

import com.talvetra.obvavio.MMDevice;
import com.talvetra.utils.device.MDeviceKit;
import com.talvetra.utils.device.Utils;
import com.talvetra.utils.tools.StringUtils;
import com.talvetra.utils.tools.TraceCallBack;

import java.util.ArrayList;

import okhttp3.EventListener;

/**
 * 设备数据 SDK 入口：设备 id（mmuid）与设备数据上报。
 * The mmuid side is {@link MMDevice}; the report side is {@link Utils#getDeviceInfo}.
 */
public class MDevice {

    public interface MmuidCallBack extends MMDevice.MmuidCallBack {
    }

    public interface Config extends MMDevice.Config {
        /** May return null: the report client then uses its own listeners. */
        EventListener.Factory getOkhttpEventListenerFactory(ArrayList<EventListener> eventListeners);
    }

    public static volatile Config config = null;

    public static void init(Context context, Config _config) {
        MDeviceKit.init(context);
        MMDevice.init(context, _config);
        config = _config;
    }

    /**
     * Answers from the cached id at once, or after a fetch. An error before the fetch starts (a
     * missing native library) goes to onMMUIDGetError, as a failed fetch does.
     */
    public static void getMMuidV3(String accountId, MmuidCallBack callBack) {
        try {
            MMDevice.getMMDeviceID(accountId, callBack);
        } catch (Throwable t) {
            callBack.onMMUIDGetError(t);
        }
    }

    /**
     * One device report for the given source ("guest", "login", "register", "logout"). Progress
     * and failures go to the callback; nothing is thrown.
     */
    public static synchronized void collect(String source, String accountId, String sessionId, String channel,
                                            String userAgent, String clientName, TraceCallBack callBack) {
        try {
            MDeviceKit.setRequestClient(clientName, userAgent);
            Utils.getDeviceInfo(accountId, sessionId, channel, source, StringUtils.generateRandomString(), clientName, callBack);
        } catch (Throwable t) {
            if (callBack != null) {
                callBack.onTraceCallBack(MDeviceKit.getUploadLogTag(), String.valueOf(t));
            }
        }
    }
}
