/*
 * Thin delegate that routes both posts to the request bridger fetched from MATBridgeManager. When
 * no bridger is available it logs an IllegalStateException instead of throwing, so callers
 * continue running.
 */
package com.talvetra.autotracker.android.sdk.util;

import com.talvetra.autotracker.android.sdk.bridge.MATBridgeManager;
import com.talvetra.autotracker.android.sdk.bridge.MATRequestBridger;

import java.util.Map;

public class MATHttpUtil {

    public final String TAG = "AutoTrackHttp";

    private final MATRequestBridger mRequest;

    public MATHttpUtil() {
        // Looked up only here; a null result stays null for the life of this object.
        mRequest = MATBridgeManager.obtianBridger(MATRequestBridger.class);
    }

    public interface AutoTrackHttpCallBack {
        void onFail(String errStr);

        void onSuccess(String retMsg);
    }

    public void post(final String url, Map<String, String> params, final AutoTrackHttpCallBack httpCallBack) {
        if(mRequest != null){
            mRequest.post(url, params, httpCallBack);
        }else {
            // Without a bridger neither callback method is ever invoked.
            MATLog.printStackTrace(new IllegalStateException("请在MATConfigOptions中增加MATHttpRequest的实现配置"));
        }
    }

    public String post(String url, Map<String, String> params)
            throws Exception {
        if(mRequest != null){
            return mRequest.post(url, params);
        }else {
            MATLog.printStackTrace(new IllegalStateException("post执行失败，请在MATConfigOptions中增加MATHttpRequest的实现配置"));
        }
        // With no bridger the caller gets an empty string, which looks the same as an empty
        // response; exceptions from a present bridger propagate.
        return "";
    }
}
