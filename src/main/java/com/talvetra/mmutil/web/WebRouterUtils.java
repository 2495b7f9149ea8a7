/*
 * Sends web-page requests to one of two screens through a helper that is registered once. Pages
 * whose address carries a _bid query parameter go to the Mk web screen, and all others go to the
 * plain web screen. startOpenWebPage builds a new intent from a WebRouterConfig, while
 * interceptWebIntent rewrites an existing intent that already targets the web screen. Both methods
 * first take the address out of a JSON descriptor, strip a redirect or authorization prefix and
 * URL-decode the rest, then look for _bid in both forms. Until initOpenHelper is called, nothing
 * is routed.
 */
package com.talvetra.mmutil.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.galravan.mdlog.MDLog;

import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebRouterUtils {
    private static final String PARAM_START_URL = "param_start_url";
    //预取
    private static final String PARAM_PRE_FETCHE = "PARAM_PRE_FETCHE";
    //跟url对应的参数
    private static final String PARAMS_FOR_URL = "PARAMS_FOR_URL";
    private static final String KEY_INTENT_URL = "webview_url";
    private static final String KEY_INTENT_TITLE = "webview_title";
    private static final String KEY_INTENT_PARAMS = "webview_params";
    private static final String KEY_INTENT_FROM_MK = "webview_from_mk";
    private static final String URL_PASSPORT_PREFIX = "https://passport.auth.example/authorize?redirect_uri=";
    private static final String URL_REDIRECT_PREFIX = "https://www.redirect.example/checkurl/?url=";
    private static final String LOG_TAG = "WebRouterUtils";
    /**
     * Shared by all static calls. It opens or retargets the screens and names the web screen
     * class.
     */
    private static OpenWebHelper openWebHelper;

    /**
     * Filled lazily from the helper the first time interceptWebIntent finds it empty. While the
     * helper is missing it stays empty, and the lookup is tried again on the next call.
     */
    private static String WEB_ACTIVITY_CLASS;

    /**
     * Only the first non-null helper is kept and later calls are ignored. Passing null leaves the
     * field unset, so a later call can still set it.
     */
    public static void initOpenHelper(OpenWebHelper helper) {
        if (openWebHelper == null) {
            openWebHelper = helper;
        }
    }

    public static void startOpenWebPage(Context context, WebRouterConfig routerConfig) {
        try {
            if (context == null || routerConfig == null) {
                MDLog.e(LOG_TAG, "startOpenWebPage failed");
                return;
            }

            String urlStr = routerConfig.getUrl();
            if (TextUtils.isEmpty(urlStr)) {
                MDLog.d(LOG_TAG, "url is null");
                return;
            }

            // Both the stripped and the unstripped address are parsed because _bid may sit in the
            // outer address or only in the decoded inner one. With a redirect prefix followed by
            // an encoded address, only the decoded form exposes the inner query.
            String realUrlStr = parseRealUrl(descriptorUrl(urlStr));
            Uri srcRealUri = Uri.parse(descriptorUrl(urlStr));
            Uri uri = Uri.parse(realUrlStr);

            Intent intent = new Intent();
            final String uri_bid = srcRealUri.getQueryParameter("_bid");
            final String uri_real_bid = uri.getQueryParameter("_bid");

            //针对智能定位包含bid的url 需要处理下 只有h5页面才支持bid
            if (TextUtils.isEmpty(uri_bid) && TextUtils.isEmpty(uri_real_bid)) {
                //拼装数据，跳转
                intent.putExtra(KEY_INTENT_URL, urlStr);
                // On the plain route the raw string, JSON descriptor included, is stored as the
                // url extra, not the stripped address.
                intent.putExtra(KEY_INTENT_TITLE, routerConfig.getTitle());
                intent.putExtra(KEY_INTENT_PARAMS, routerConfig.getParams());

                intent.putExtra(KEY_INTENT_FROM_MK, routerConfig.isFromMk());
            } else {//走mkweb
                // Defaults to the raw string, so it is passed on unchanged if the descriptor
                // cannot be parsed. A descriptor without a url key yields an empty string from
                // optString.
                String realUrl = urlStr;
                String extra_params = null;
                String extra_pre_fetch = null;
                // Braces mark a JSON descriptor. A string that contains them but is not valid JSON
                // is logged and kept as it is.
                if (urlStr.contains("{") && urlStr.contains("}")) {
                    //走新方式
                    try {
                        JSONObject jsonObject = new JSONObject(urlStr);
                        realUrl = jsonObject.optString("url");
                        JSONArray jsonArray = jsonObject.optJSONArray("prefetch");
                        if (jsonArray != null) {
                            // Passed on as its JSON text. The extra stays null when the key is
                            // absent or its value is not an array.
                            extra_pre_fetch = jsonArray.toString();
                        }
                        Object params = jsonObject.opt("params");
                        if (params != null) {
                            // params may be any JSON value, and its toString gives the text that
                            // is passed on.
                            extra_params = params.toString();
                        }

                    } catch (Exception e) {
                        MDLog.printErrStackTrace(LOG_TAG, e);
                    }
                }

                intent.putExtra(PARAM_START_URL, realUrl);
                intent.putExtra(PARAM_PRE_FETCHE, extra_pre_fetch);
                intent.putExtra(PARAMS_FOR_URL, extra_params);
                if (openWebHelper != null) {
                    // The config's result code, -1 by default, becomes the request code.
                    openWebHelper.openMkWebActivityForResult(context, intent, routerConfig.getResultCode());
                } else {
                    MDLog.e(LOG_TAG, "Framework OpenWebHelper not set");
                }
                // Returning here means the plain-screen launch below runs only when neither
                // address had _bid.
                return;
            }

            //发送打开页面
            if (openWebHelper != null) {
                openWebHelper.openWebActivityForResult(context, intent, routerConfig.getResultCode());
            } else {
                MDLog.e(LOG_TAG, "Framework OpenWebHelper not set");
            }
        } catch (Exception e) {
            // Failures are logged, not rethrown, so the caller gets no sign that the page did not
            // open.
            MDLog.e(LOG_TAG, "open url --> " + (routerConfig != null ? routerConfig.getUrl() : "") + " failed:" + e.getMessage());
        }
    }

    /**
     * 主要针对全局的url跳转，所以针对智能定位的入口公共逻辑放到这里
     *
     * @return true-表示是 智能定位的Intent,已拦截处理；
     * false -表示是不处理任何事情，交给后续逻辑处理。
     */
    public static boolean interceptWebIntent(Context context, Intent intent) {
        // Null arguments count as not handled.
        if (context == null || intent == null) {
            return false;
        }

        try {
            /**
             * 检查是否需要智能跳转（网页中包含_bid的）
             */
            String clazzName = "";
            // An intent with no explicit component gets an empty class name. It never matches a
            // non-empty web screen class, so implicit intents are left alone.
            if (intent.getComponent() != null) {
                clazzName = intent.getComponent().getClassName();
            }
            if (TextUtils.isEmpty(WEB_ACTIVITY_CLASS)) {
                WEB_ACTIVITY_CLASS = openWebHelper != null ? openWebHelper.getWebViewActivityClassName() : "";
            }
            // Only intents aimed at the helper's web screen class are examined, and the match
            // ignores case.
            if (!TextUtils.isEmpty(WEB_ACTIVITY_CLASS) && WEB_ACTIVITY_CLASS.equalsIgnoreCase(clazzName)) {
                String urlStr = null;
                try {
                    // The intent's data address takes precedence, and the url extra is read only
                    // when there is no data.
                    Uri uri = intent.getData();

                    if (uri == null) {
                        urlStr = intent.getStringExtra(KEY_INTENT_URL);
                    } else {
                        urlStr = uri.toString();
                    }
                } catch (Throwable e) {
                    // Any error while reading the intent leaves urlStr null, which the check below
                    // treats as not handled.
                    MDLog.printErrStackTrace(LOG_TAG, e);
                }

                if (TextUtils.isEmpty(urlStr)) {
                    return false;
                } else {
                    // Same two-form _bid check as in startOpenWebPage: the outer address and the
                    // address with its prefix stripped and decoded.
                    String realUrlStr = parseRealUrl(descriptorUrl(urlStr));
                    Uri srcRealUri = Uri.parse(descriptorUrl(urlStr));
                    Uri uri = Uri.parse(realUrlStr);

                    final String uri_bid = srcRealUri.getQueryParameter("_bid");
                    final String uri_real_bid = uri.getQueryParameter("_bid");
                    //针对智能定位包含bid的url 需要处理下 如果都没有bid就直接跳转
                    if (TextUtils.isEmpty(uri_bid) && TextUtils.isEmpty(uri_real_bid)) {
                        return false;
                    }

                    String extra_params = null;
                    String extra_pre_fetch = null;
                    if (urlStr.contains("{") && urlStr.contains("}")) {
                        //走新方式
                        try {
                            JSONObject jsonObject = new JSONObject(urlStr);
                            // Unlike in descriptorUrl, urlStr itself is replaced here, so the
                            // start-url extra carries the plain address. If parsing fails, it
                            // keeps the raw string.
                            urlStr = jsonObject.optString("url");
                            JSONArray jsonArray = jsonObject.optJSONArray("prefetch");
                            if (jsonArray != null) {
                                extra_pre_fetch = jsonArray.toString();
                            }
                            Object params = jsonObject.opt("params");
                            if (params != null) {
                                extra_params = params.toString();
                            }
                        } catch (Exception e) {
                            MDLog.printErrStackTrace(LOG_TAG, e);
                        }
                    }
                    // The intent is changed in place before the helper is checked. It therefore
                    // loses its web screen target even when the helper is missing and false is
                    // returned.
                    intent.setComponent(null);
                    intent.setPackage(context.getPackageName());

                    intent.putExtra(PARAM_START_URL, urlStr);
                    intent.putExtra(PARAM_PRE_FETCHE, extra_pre_fetch);
                    intent.putExtra(PARAMS_FOR_URL, extra_params);
                    if (openWebHelper != null) {
                        openWebHelper.changeIntentTargetToMk(context, intent);
                        return true;
                    } else {
                        MDLog.e(LOG_TAG, "Framework OpenWebHelper not set");
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            // Errors outside the inner read are printed, and the intent is reported as not
            // handled.
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The "url" of a JSON descriptor, whose _bid decides the route; any other string as it is.
     */
    private static String descriptorUrl(String urlStr) {
        // For example, {"url":"X"} gives X. Braces in a string that is not valid JSON are logged,
        // and the string is returned as it is.
        if (urlStr.contains("{") && urlStr.contains("}")) {
            try {
                return new JSONObject(urlStr).optString("url");
            } catch (Exception e) {
                MDLog.printErrStackTrace(LOG_TAG, e);
            }
        }
        return urlStr;
    }

    /**
     * 解析真实的url
     * 重定向和授权这两种跳转之后的url要去掉前缀
     */
    private static String parseRealUrl(String urlStr) {
        if (!TextUtils.isEmpty(urlStr)) {
            // At most one prefix is removed, with the redirect prefix checked first. The remainder
            // is URL-decoded, so %3F becomes ? and an inner _bid becomes visible to
            // Uri.getQueryParameter.
            if (urlStr.startsWith(URL_REDIRECT_PREFIX)) {
                //替换掉前缀，获取后面都是真是跳转的url
                int index = URL_REDIRECT_PREFIX.length();

                String tempRealUrl = urlStr.substring(index);
                // The one-argument URLDecoder.decode uses the platform's default charset.
                urlStr = URLDecoder.decode(tempRealUrl);
            } else if (urlStr.startsWith(URL_PASSPORT_PREFIX)) {
                //替换掉前缀，获取后面都是真是跳转的url
                int index = URL_PASSPORT_PREFIX.length();

                String tempRealUrl = urlStr.substring(index);
                urlStr = URLDecoder.decode(tempRealUrl);
            }
        }
        // Null or empty input, and addresses with neither prefix, come back unchanged.
        return urlStr;
    }

    /**
     * Supplied by the host app through initOpenHelper. Both open methods receive the config's
     * result code as the request code.
     */
    public interface OpenWebHelper {

        void openWebActivityForResult(Context context, Intent intent, int requestCode);

        void openMkWebActivityForResult(Context context, Intent intent, int requestCode);

        void changeIntentTargetToMk(Context context, Intent inner);

        /**
         * Compared case-insensitively with an intent's component class name to decide whether
         * interceptWebIntent handles the intent.
         */
        String getWebViewActivityClassName();
    }
}
