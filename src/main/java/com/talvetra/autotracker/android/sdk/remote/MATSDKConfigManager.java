/*
 * Keeps one process-wide list of event configuration entries, filled either from the local
 * database or from a server pull. getInstance lazily creates the single instance, which holds the
 * application context and a Handler on the main looper. getSDKConfig serves the cached list, or
 * loads it from the database on a pool thread when it is empty. pullSDKConfig posts the client
 * source and project scheme to the element URL, turns the response's "data" array into beans with
 * convertBean, stores a non-empty result through setSDKConfig, replaces the cached list, and hands
 * the result back on the main thread.
 */
package com.talvetra.autotracker.android.sdk.remote;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talvetra.autotracker.android.sdk.Core;
import com.talvetra.autotracker.android.sdk.bean.ConfigBean;
import com.talvetra.autotracker.android.sdk.bridge.MATParamHelper;
import com.talvetra.autotracker.android.sdk.data.MATDBManager;
import com.talvetra.autotracker.android.sdk.util.AutoTrackHttpConstant;
import com.talvetra.autotracker.android.sdk.util.JSONUtils;
import com.talvetra.autotracker.android.sdk.util.MATHttpUtil;
import com.talvetra.autotracker.android.sdk.util.MATLog;
import com.talvetra.autotracker.android.sdk.util.MATThreadPools;
import com.talvetra.mmutil.task.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MATSDKConfigManager {
    private Context mContext;
    private Handler handler;
    /**
     * Replaced wholesale, not changed in place: by the database query result or by convertBean's
     * list. Starting empty makes the first getSDKConfig go to the database.
     */
    private List<ConfigBean> configList = new CopyOnWriteArrayList<>();
    private static volatile MATSDKConfigManager matsdkConfigManager;

    private MATSDKConfigManager(Context context) {
        // Bound to the main looper, so posted callbacks run on the main thread whatever thread
        // started the request.
        handler = new Handler(Looper.getMainLooper());
        // The application context outlives any Activity, so the singleton does not hold one.
        mContext = context.getApplicationContext();
    }

    /**
     * Double-checked locking on a volatile field. Only the first caller's context is used, and
     * later context arguments are ignored.
     */
    public static MATSDKConfigManager getInstance(Context context) {
        if (matsdkConfigManager == null) {
            synchronized (MATSDKConfigManager.class) {
                if (matsdkConfigManager == null) {
                    matsdkConfigManager = new MATSDKConfigManager(context);
                }
            }
        }
        return matsdkConfigManager;
    }

    public void getSDKConfig(final IQueryConfigCallback callback) {
        try {
            // Once the list is non-empty it is answered from memory and the database is not read
            // again.
            if (configList == null || configList.isEmpty()) {
                MATThreadPools.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Assigned on the pool thread before the post, so the main-thread callback
                        // sees the loaded list.
                        configList = MATDBManager.getInstance(mContext).queryConfig();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (callback != null)
                                        callback.response(configList);
                                } catch (Exception e) {
                                    MATLog.printStackTrace(e);
                                }
                            }
                        });

                    }
                });

            } else {
                callback.response(configList);
            }
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
    }

    public List<ConfigBean> getConfigList() {
        return configList;
    }

    public interface IQueryConfigCallback {
        void response(List<ConfigBean> configs);
    }


    /**
     * Persists the raw JSON array text. A database error is logged and not passed on.
     */
    public void setSDKConfig(String data) {
        try {
            MATDBManager.getInstance(mContext).insert(data);
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
    }

    public void pullSDKConfig(Callback callback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("clientSource", MATParamHelper.getSource());
            jsonObject.put("projectScheme", Core.getInstance().schemeName);
            Map<String, String> params = JSONUtils.json2Map(jsonObject);
            new MATHttpUtil().post(AutoTrackHttpConstant.getElementUrl(), params, new MATHttpUtil.AutoTrackHttpCallBack() {
                @Override
                public void onSuccess(final String response) {
                    MATLog.i("onSuccess", response);
                    ThreadUtils.execute(2, () -> {
                        try {
                            JSONArray data = new JSONObject(response).optJSONArray("data");
                            // optJSONArray gives null when "data" is absent or not an array, and
                            // the task then ends without touching the cache or calling back.
                            if (data == null) return;
                            MATLog.i("pullSDKConfig", data.toString());
                            List<ConfigBean> configs = convertBean(data.toString());
                            // An empty result is not written but still replaces the cache. For
                            // example, if the server returns [], memory becomes empty while the
                            // stored rows stay, so the next getSDKConfig reloads them from the
                            // database.
                            if (configs != null && !configs.isEmpty()) {
                                setSDKConfig(data.toString());
                            }
                            configList = configs;
                            handler.post(() -> {
                                if (callback != null) callback.response(configs);
                            });
                        } catch (Exception e) {
                            MATLog.printStackTrace(e);
                        }
                    });
                }

                @Override
                public void onFail(String msg) {
                    // The failure is only logged, and the callback is not invoked.
                    MATLog.i("onFail", msg);
                }
            });
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
    }

    /**
     * Each array element becomes a bean with eventType from optInt (0 if missing) and elementId
     * and eventName from optString ("" if missing). For example, [{"eventType":1,"elementId":"a"}]
     * yields one bean with type 1, id "a" and name "". A parse error, such as an element that is
     * not an object, ends the loop and returns the beans built so far. The result is never null.
     */
    public List<ConfigBean> convertBean(String json) {
        List<ConfigBean> configBeanList = new ArrayList<>();

        try {
            JSONArray configArray = new JSONArray(json);
            for (int i = 0; i < configArray.length(); i++) {
                ConfigBean configBean = new ConfigBean();
                JSONObject jsonObj = configArray.getJSONObject(i);
                if (jsonObj != null) {
                    configBean.setEventType(jsonObj.optInt("eventType"));
                    configBean.setElementId(jsonObj.optString("elementId"));
                    configBean.setEventName(jsonObj.optString("eventName"));
                    configBeanList.add(configBean);
                }
            }
        } catch (Exception e) {
        }
        return configBeanList;
    }

    public interface Callback {
        void response(List<ConfigBean> list);
    }
}
