/*
 * Receives auto-tracking hooks for view clicks, list items, page show/hide, custom point events
 * and WebView loads, and forwards what should be reported to MATReportHelper. Clicks go through
 * checkSdkConfig, which reads the remote ConfigBean list and pulls it again while
 * remainingConfigPulls lasts, then hands it to needTrack. needTrack matches the view's element id
 * and page id against each bean's element id and reports under the bean's event name. It also
 * times pages from PAGE_VIEW to PAGE_DISAPPEAR in pageShowTimeMap, keyed by the caller's item
 * value. Point events skip the config and are routed by their eventType string. loadUrl installs a
 * JavaScript bridge once per view by reflection and then calls the view's own loadUrl by
 * reflection.
 */
package com.talvetra.autotracker.android.sdk;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.talvetra.autotracker.android.sdk.bean.ConfigBean;
import com.talvetra.autotracker.android.sdk.bridge.MATParamHelper;
import com.talvetra.autotracker.android.sdk.internal.beans.EventTypeNameEnum;
import com.talvetra.autotracker.android.sdk.remote.MATSDKConfigManager;
import com.talvetra.autotracker.android.sdk.util.MATLog;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MomoAutoTrackerHelper
{
    private static final String TAG = "MomoAutoTrackerHelper";

    private static HashMap<Integer,Long> eventTimestamp = new HashMap<>();
    //页面展示的时间
    private static HashMap<Long, Long> pageShowTimeMap = new HashMap<Long, Long>();
    /**
     * A process-wide budget of re-pulls that all calls share; once it reaches 0, an empty config
     * makes clicks end without being tracked.
     */
    private static int remainingConfigPulls = 2;

    //View的listView的onItemClick方法的回调
    public static void trackListView(AdapterView<?> adapterView, View itemView,int position){

        if (itemView ==null) {
            return;
        }
        try{
            // The page name is null here, so needTrack derives the page from the view; -1 is
            // passed as the item because clicks are not timed.
            MomoAutoTrackerHelper.checkSdkConfig(itemView.getContext().getApplicationContext(),itemView,null, EventTypeNameEnum.LIST_VIEW,-1);

        }catch (Exception e)
        {
            MATLog.printStackTrace(e);
        }

    }

    //View的onclick方法的回调
    public static void trackViewOnClick(final View itemView){

       if (itemView ==null) {
           return;
       }
        try {
            MomoAutoTrackerHelper.checkSdkConfig(itemView.getContext().getApplicationContext(),itemView,null,EventTypeNameEnum.MODULE_CLICK,-1);
        } catch(Exception e)
        {
                MATLog.printStackTrace(e);
        }
    }

    //查询埋点配置，配置为空时重新拉取
    public synchronized static void checkSdkConfig(final Context context, final View view, final String currentPageName, final Enum eventName, final long item) {

        if (null == context) {
            return;
        }
        try
        {
            MATSDKConfigManager manager = MATSDKConfigManager.getInstance(context);
            // The callback receives whatever config the manager already holds; null and empty
            // lists are treated the same.
            manager.getSDKConfig(new MATSDKConfigManager.IQueryConfigCallback() {
                @Override
                public void response(List<ConfigBean> config) {
                    try {
                        if (config == null || config.isEmpty()) {
                            // Example: the first empty response lowers the count from 2 to 1 and
                            // pulls again, a second lowers it to 0 and pulls, and a third returns
                            // without tracking.
                            if(remainingConfigPulls > 0) {
                                remainingConfigPulls--;
                                MATSDKConfigManager.getInstance(context).pullSDKConfig(new MATSDKConfigManager.Callback() {
                                    @Override
                                    public void response(List<ConfigBean> config) {
                                        // The pulled list is passed on even if it is still empty;
                                        // needTrack then loops over nothing and reports no click.
                                        needTrack(context, view, currentPageName, config, eventName, item, "", null);
                                    }
                                });
                            }else{
                                return;
                            }

                        } else {
                            needTrack(context,view,currentPageName,config, eventName,item, "", null);
                        }
                    } catch (Exception e) {
                        MATLog.printStackTrace(e);
                    }
                }
            });

        }catch (Exception e)
        {
            MATLog.printStackTrace(e);
        }
    }

    /**
     * Receives events from checkSdkConfig and possibly other callers; eventName must be non-null,
     * since every branch calls equals on it and a NullPointerException would only be logged by the
     * catch.
     */
    public synchronized static void needTrack(Context context, View view, String currentPageName, List<ConfigBean> config, Enum eventName, final long item, String sAlias, Map<String, String> sKwargs) {
        try {
            List<ConfigBean> beans;
            // Mapping null to an empty list lets every loop below run zero times instead of
            // failing.
            if (null == config || config.isEmpty()) {
                beans = Collections.emptyList();
            } else {
                beans = config;
            }

            Boolean matched = false;
            Boolean isAdmin = false;
            String adminElementId = "";
            // Scans for the admin bean; if several match, the last one's element id is kept.
            for (int i = 0; i < beans.size(); i++) {
                if (beans.get(i) != null && beans.get(i).getEventName().equals("h_admin_full_android")) {
                    isAdmin = true;
                    adminElementId = beans.get(i).getElementId();
                }
            }

            // Clicks are handled only when a view is present and the type is MODULE_CLICK or
            // LIST_VIEW.
            if (view != null && (eventName.equals(EventTypeNameEnum.MODULE_CLICK) || eventName.equals(EventTypeNameEnum.LIST_VIEW))) {


                // 这个是element
                String elementName = MATParamHelper.getElementId(view);

                // 重新组装pageId
                if (TextUtils.isEmpty(currentPageName)) {
                    // The view's page id is looked up among the beans, and the last bean whose
                    // element id equals it gives the page name; with no match the page name stays
                    // empty.
                    String trackPageName = MATParamHelper.getPageId(view);
                    for (int i = 0; i < beans.size(); i++) {
                        if (beans.get(i) != null && !TextUtils.isEmpty(beans.get(i).getElementId()) && beans.get(i).getElementId().equals(trackPageName)) {
                            currentPageName = beans.get(i).getEventName();
                        }
                    }
                }

                if (!TextUtils.isEmpty(elementName)) {
                    // Every bean whose element id matches reports separately, so duplicate beans
                    // in the config give duplicate click events.
                    for (int i = 0; i < beans.size(); i++) {
                        if (beans.get(i) != null && !TextUtils.isEmpty(beans.get(i).getElementId()) && beans.get(i).getElementId().equals(elementName)) {
                            // 执行上报
                            MATReportHelper.trackAppClickEvent(view, currentPageName, beans.get(i).getEventName(), eventName);
                            matched = true;
                        }
                    }
                }
                //如果没有匹配的，按用户ID末位决定是否直接上报
                if (isAdmin && !TextUtils.isEmpty(adminElementId) && !adminElementId.equals("") && !matched) {
                    // Example: userId "10087" ends in "7", and if adminElementId contains "7" the
                    // click is reported with the raw element id as its event name; an empty userId
                    // makes substring throw, which the outer catch logs.
                    String userId = MATParamHelper.getUserId();
                    if (adminElementId.contains(userId.substring(userId.length() -1 ,userId.length()))){
                        MATReportHelper.trackAppClickEvent(view, currentPageName, elementName, eventName);
                    }
                }
            }

            // The show time is recorded before any matching, so it exists for a later
            // PAGE_DISAPPEAR even when no bean matches.
            if (!TextUtils.isEmpty(currentPageName) && eventName.equals(EventTypeNameEnum.PAGE_VIEW) ) {
                //记录页面展示时间
                pageShowTimeMap.put(item, System.currentTimeMillis());
                for (int i = 0; i < beans.size(); i++) {
                    if (beans.get(i) != null && !TextUtils.isEmpty(beans.get(i).getElementId()) && beans.get(i).getElementId().equals(currentPageName)) {
                        // 执行上报
                        MATReportHelper.trackAppViewScreenEvent(context, currentPageName, beans.get(i).getEventName(),eventName, sAlias, sKwargs);
                        matched = true;
                    }
                }
                // With no matching bean, the page name itself is used as the event name, so page
                // views are always reported.
                if (!matched){
                    MATReportHelper.trackAppViewScreenEvent(context, currentPageName, currentPageName, eventName, sAlias, sKwargs);
                }
            }

            if (!TextUtils.isEmpty(currentPageName) && eventName.equals(EventTypeNameEnum.PAGE_DISAPPEAR)) {
                // remove makes each recorded show time usable only once; a disappear event with no
                // earlier PAGE_VIEW for the same item reports nothing.
                Long timeSpend = pageShowTimeMap.remove(item);
                if (null == timeSpend) {
                    return;
                }

                // Example: shown at 1000 ms and hidden at 4500 ms gives a duration of 3500 ms
                // under the "duration" key.
                timeSpend = System.currentTimeMillis() - timeSpend;
                JSONObject durationJson = new JSONObject();
                durationJson.put("duration", timeSpend);
                for (int i = 0; i < beans.size(); i++) {
                    if (beans.get(i) != null && !TextUtils.isEmpty(beans.get(i).getElementId()) && beans.get(i).getElementId().equals(currentPageName)) {
                        // 执行上报
                        MATReportHelper.trackAppDisappearScreenEvent(context, currentPageName, beans.get(i).getEventName(), eventName, durationJson, sAlias, sKwargs);
                        matched = true;
                    }
                }
                // As with page views, an unmatched page still reports its duration under its own
                // name.
                if (!matched) {
                    MATReportHelper.trackAppDisappearScreenEvent(context, currentPageName, currentPageName, eventName, durationJson, sAlias, sKwargs);
                }

            }
        } catch (Exception e) {
             MATLog.printStackTrace(e);
        }
    }

    public static void trackDialog(DialogInterface dialog, int whichButton) {
    }

    /**
     * Does not read the remote config: after the null-context check it forwards directly to
     * needTrackEventPoint.
     */
    public synchronized static void checkSdkConfigWithPointEvent(final Context context, final String eventType, final String objName, JSONObject properties) {

        if (null == context) {
            return;
        }
        try {
            needTrackEventPoint(context, eventType, objName, properties);

        } catch (Exception e) {
            try {
                MATLog.printStackTrace(e);
            } catch (Exception e1) {
                MATLog.printStackTrace(e1);
            }
        }
    }

    public synchronized static void checkSdkConfigWithPointEvent(final Context context, final String eventType, final String objName, final String pageName, JSONObject properties) {

        if (null == context) {
            return;
        }
        try {
            needTrackEventPoint(context, eventType, objName, pageName, properties);

        } catch (Exception e) {
            try {
                MATLog.printStackTrace(e);
            } catch (Exception e1) {
                MATLog.printStackTrace(e1);
            }
        }
    }

    /**
     * Routing: "element" goes to the element point, "page" goes to the view-screen point, and any
     * other value, null included, is sent as a typed event with no page.
     */
    public synchronized static void needTrackEventPoint(Context context, String eventType, String objName, JSONObject properties) {

        try {
            if ("element".equals(eventType)) {
                MATReportHelper.trackAppElementEventPoint(context, objName, properties);
            } else if ("page".equals(eventType)) {
                MATReportHelper.trackAppViewScreenEventPoint(context, objName, properties);
            } else {
                MATReportHelper.trackAppEventPointWithEventType(context, objName, eventType, properties);
            }

        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
    }

    /**
     * Same routing as the four-argument overload, except that the typed-event branch also passes
     * pageName.
     */
    public synchronized static void needTrackEventPoint(Context context, String eventType, String objName, String pageName, JSONObject properties) {

        try {
            if ("element".equals(eventType)) {
                MATReportHelper.trackAppElementEventPoint(context, objName, properties);
            } else if ("page".equals(eventType)) {
                MATReportHelper.trackAppViewScreenEventPoint(context, objName, properties);
            } else {
                MATReportHelper.trackAppEventPointWithEventType(context, objName, pageName, eventType, properties);
            }

        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
    }

    private static boolean isSupportJellyBean() {
        return true;
    }

    /**
     * The bridge is installed before the reflective loadUrl call, so the interface is registered
     * before the page starts loading.
     */
    public static void loadUrl( View webView,String url) {
        loadUrl2(webView,url);
        MomoAutoTrackerHelper.invokeWebViewLoad(webView,"loadUrl", new Object[]{url}, new Class[]{String.class});
    }

    public static void loadUrl2(View view, String url) {
        if (view == null) {
            MATLog.i(TAG, "WebView has not initialized.");
            return;
        }
        setupH5Bridge(view);
    }

    //自动采集webview事件时注入H5桥接
    private static void setupH5Bridge(View view) {
        //开启自动埋点的情况下
        if (MomoAutoTrackerAPI.sharedInstance() instanceof MATAPIEmptyImplementation) {
            // When the shared instance is a MATAPIEmptyImplementation, no bridge is installed and
            // only the URL load happens.
            return;
        } else if (MomoAutoTrackerHelper.isSupportJellyBean() &&
                MomoAutoTrackerAPI.sharedInstance().getConfigOptions() != null &&
                MomoAutoTrackerAPI.sharedInstance().getConfigOptions().isAutoTrackWebView) {
            setupWebView(view);//自动埋点
        }
    }

    //对webview实现JavaScriptInterface接口
    private static void setupWebView(View view) {
        // The tag works as a per-view marker, so each view gets the interface at most once; any
        // non-null object is enough.
        if ((null != view) && (view.getTag(R.id.sensors_analytics_tag_view_webview) == null)) {
            //防止重复设置
            view.setTag(R.id.sensors_analytics_tag_view_webview, new Object());
            addJavascriptInterface(view, new AppWebViewInterface(MomoAutoTrackerAPI.sharedInstance().getContext(), view), "Momo_App_Report_Sdk_Bridge");//反射调用，最后一个参数为暴露在h5中的对象的名字
        }
    }

    private static void addJavascriptInterface(View webView, Object object, String name) {
        try {
            // Reflection lets any View class that exposes public getSettings and
            // addJavascriptInterface methods receive the bridge.
            Class<?> cl = webView.getClass();
            //若没设置JavaScript支持，声明支持
            try {
                // Failures while enabling JavaScript are ignored on purpose, so the interface is
                // still added.
                Method getSettings = cl.getMethod("getSettings");
                Object settings = getSettings.invoke(webView);
                if (null != settings) {
                    final Method setJavaScriptEnabled = settings.getClass().getMethod("setJavaScriptEnabled",
                            boolean.class);
                    setJavaScriptEnabled.invoke(settings, true);
                }
            } catch (final Exception ex) {
            }

            //添加JavascriptInterface，接受<JS>的交互
            Method addJavascriptInterface = cl.getMethod(
                    "addJavascriptInterface", Object.class, String.class);
            addJavascriptInterface.invoke(webView, object, name);
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
    }

    /**
     * getMethod finds only public methods whose parameter types match exactly; if the lookup or
     * the call fails, the error is logged and the URL is not loaded.
     */
    private static void invokeWebViewLoad(View webView, String methodName, Object[] params, Class<?>[] methodParamTypes) {

        if (webView == null) {
            MATLog.i(TAG, "WebView has not initialized.");
            return;
        }

        try {
            Class<?> cl = webView.getClass();
            Method method = cl.getMethod(methodName, methodParamTypes);
            method.invoke(webView, params);
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
    }
}
