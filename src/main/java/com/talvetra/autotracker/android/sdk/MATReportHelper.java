/*
 * Turns click, page and custom-point data into PointEvent objects through MATParamHelper and
 * passes each one to report. report stores the event through MATDBManager on a MATThreadPools
 * worker. Every public method is static and synchronized on the class, and each wraps its work in
 * a try block that logs exceptions through MATLog, so callers never see an exception. The track
 * methods differ only in their guard checks and in which MATParamHelper factory they call. upload
 * asks the database manager to push pending rows, also on the pool.
 */
package com.talvetra.autotracker.android.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.talvetra.autotracker.android.sdk.bean.PointEvent;
import com.talvetra.autotracker.android.sdk.bridge.MATParamHelper;
import com.talvetra.autotracker.android.sdk.data.MATDBManager;
import com.talvetra.autotracker.android.sdk.util.AutoTrackHttpConstant;
import com.talvetra.autotracker.android.sdk.util.JSONUtils;
import com.talvetra.autotracker.android.sdk.util.MATHttpUtil;
import com.talvetra.autotracker.android.sdk.util.MATLog;
import com.talvetra.autotracker.android.sdk.util.MATThreadPools;

import java.util.Map;

import org.json.JSONObject;

public class MATReportHelper
{
    public synchronized static void trackAppClickEvent(View view, String pageName, String eventName, Enum eventType)
    {
        // A null view returns at once, because the view is the only source of the context that
        // report needs.
        if (view == null)
        {
            return;
        }
        try
        {
            PointEvent event = MATParamHelper.createClickEvent(view, pageName, eventName, eventType);
            // The queued task holds the application context, not the view's own context.
            report(view.getContext().getApplicationContext(), event);
        }
        catch (Exception e)
        {
            MATLog.printStackTrace(e);
        }
    }

    public synchronized static void trackAppViewScreenEvent(Context context, String pageName, String eventName, Enum eventType, String sAlias, Map<String, String> sKwargs)
    {
        try
        {
            // TextUtils.isEmpty treats null and "" the same way, so a page event with no page name
            // is dropped without being logged.
            if (TextUtils.isEmpty(pageName))
            {
                return;
            }
            PointEvent event = MATParamHelper.createViewScreenEvent(context, pageName, eventName, eventType, sAlias, sKwargs);
            report(context, event);
        }
        catch (Exception e)
        {
            MATLog.printStackTrace(e);
        }
    }

    public synchronized static void trackAppDisappearScreenEvent(Context context, String pageName, String eventName, Enum eventType, JSONObject durationJson, String sAlias, Map<String, String> sKwargs)
    {
        try
        {
            if (TextUtils.isEmpty(pageName))
            {
                return;
            }
            PointEvent event = MATParamHelper.createDisappearScreenEvent(context, pageName, eventName, eventType, durationJson, sAlias, sKwargs);
            report(context, event);
        }
        catch (Exception e)
        {
            MATLog.printStackTrace(e);
        }
    }

    public synchronized static void trackAppViewScreenEventPoint(Context context, String eventName, JSONObject properties)
    {
        try
        {
            // The same empty-or-null rule applies to eventName here, while the element and typed
            // variants below reject only null.
            if (TextUtils.isEmpty(eventName))
            {
                return;
            }
            PointEvent event = MATParamHelper.createViewScreenEventPoint(context, eventName, properties);
            MATLog.d("REPORTHELPER", "event:");
            MATLog.d("REPORTHELPER", event.toString());
            report(context, event);
        }
        catch (Exception e)
        {
            MATLog.printStackTrace(e);
        }
    }

    public synchronized static void trackAppElementEventPoint(Context context, String objName, JSONObject properties)
    {
        // Only null is rejected, so an empty objName still produces an event.
        if (objName == null)
        {
            return;
        }
        try
        {
            PointEvent event = MATParamHelper.createElementEventPoint(context, objName, properties);
            report(context, event);
        }
        catch (Exception e)
        {
            MATLog.printStackTrace(e);
        }
    }

    public synchronized static void trackAppEventPointWithEventType(Context context, String eventName, String eventType, JSONObject properties)
    {
        if (eventName == null)
        {
            return;
        }
        try
        {
            // This overload reports without a page and passes "" as the page name.
            PointEvent event = MATParamHelper.createEventPointWithEventType(context, eventName, "", eventType, properties);
            report(context, event);
        }
        catch (Exception e)
        {
            MATLog.printStackTrace(e);
        }
    }

    public synchronized static void trackAppEventPointWithEventType(Context context, String eventName, String pageName, String eventType, JSONObject properties)
    {
        if (eventName == null)
        {
            return;
        }
        try
        {
            PointEvent event = MATParamHelper.createEventPointWithEventType(context, eventName, pageName, eventType, properties);
            report(context, event);
        }
        catch (Exception e)
        {
            MATLog.printStackTrace(e);
        }
    }

    /**
     * Returns after queuing the task, so the database insert and any HTTP send happen later on a
     * pool thread; the try block here covers only the submission to the pool.
     */
    public static synchronized void report(final Context context, final PointEvent event) {
        try {
            MATThreadPools.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // The null check runs on the worker, so a null event is still queued but does
                    // no database work.
                    if (null == event) {
                        return;
                    }
                    final MATDBManager matdbManager = MATDBManager.getInstance(context);
                    // Each call installs a new listener on the getInstance result before
                    // inserting; the listener captures this matdbManager so it can delete the row
                    // it sent.
                    matdbManager.setDbListener(new MATDBManager.DbListener() {
                        @Override
                        public void sendHttpRequest(String data, final int id) {
                            try {
                                JSONObject json = new JSONObject();
                                // Stored data goes under the "events" key and is then flattened
                                // into a string map for the POST to the saveSchema address.
                                json.put("events", data);
                                Map<String, String> postParams = JSONUtils.json2Map(json);
                                String response = new MATHttpUtil().post(AutoTrackHttpConstant.saveSchema(), postParams);
                                JSONObject result = new JSONObject(response);
                                // optBoolean gives false when "data" is missing or not a boolean,
                                // so in that case the row with this id is not deleted.
                                boolean succeed = result.optBoolean("data");
                                if (succeed) {
                                    matdbManager.delete(id);
                                }
                            }
                            catch (Exception e)
                            {
                                MATLog.printStackTrace(e);
                            }
                        }
                    });
                    // The listener is set before insert so it is already in place for any send
                    // that follows storage.
                    matdbManager.insert(event);
                }
            });
        }
        catch (Exception e)
        {
            MATLog.printStackTrace(e);
        }
    }

    // 主动上传
    public static synchronized void upload(final Context context)
    {
        try
        {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // Runs on the pool thread and passes true to tryUpload.
                    MATDBManager.getInstance(context).tryUpload(true);
                }
            };
            MATThreadPools.getInstance().execute(task);
        }
        catch (Exception e)
        {
            MATLog.printStackTrace(e);
        }
    }

}
