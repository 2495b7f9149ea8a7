/*
 * Tracks app and page lifecycle in a process-wide singleton. One adapter, registered in the
 * constructor, updates shared state on each activity event and then forwards the event to an
 * optional outside adapter. From the count of started activities it tells page callbacks when the
 * app moves between foreground and background. It also remembers the last created or resumed
 * activity and keeps a trail of the last 15 create, resume and destroy events with times. Activity
 * and fragment names seen since the last read are collected and drained by getActivityRecords.
 */
package com.mm.radar.pagepath;

import android.app.Activity;
import android.os.Bundle;

import com.galravan.apm.framework.page.ActivityLifeCycleCallbackAdapter;
import com.galravan.apm.framework.page.ActivityLifeCycleHelper;
import com.galravan.apm.framework.page.FragmentLifeCycleHelper;
import com.galravan.apm.framework.page.FragmentLifecycleCallbacks;
import com.mm.radar.util.RadarUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 页面管理器
 */
public class PageManager {
    /**
     * Returned by both last-name getters while no activity is remembered; isEmptyActivityName
     * tests for it.
     */
    public static final String EMPTY_ACTIVITY_NAME = "DO_NOT_EXIT_ACTIVITY";
    private static final String PAGE_ACTION_CREATE = "create";
    private static final String PAGE_ACTION_RESUME = "resume";
    private static final String PAGE_ACTION_DESTROY = "destroy";
    /**
     * Capacity of pagePaths; recordPage drops the oldest entry once this many are held.
     */
    private static final int MAX_COUNT = 15;
    /**
     * The instance, and with it the lifecycle registration, is created only on the first
     * getInstance call, when the JVM initializes this class once.
     */
    private static final class Holder {
        private static final PageManager INSTANCE = new PageManager();
    }

    /**
     * Raised after each start and lowered after each stop; it drives both the foreground callbacks
     * and isAppForeground.
     */
    private int activityCount = 0;
    private String lastActivityName;
    private String lastActivityCompleteName;
    /**
     * Zero means none saved; afterActivityDestroy compares it so that only destroying the
     * remembered activity clears the last names.
     */
    private int lastActivityHashCode;


    /**
     * A set, so registering one callback twice notifies it once; notification order is not
     * defined.
     */
    private Set<PageCallback> callbacks;
    private ArrayBlockingQueue<JSONObject> pagePaths;

    /**
     * Complete names of created activities plus fragment class names; repeats collapse until
     * getActivityRecords empties it.
     */
    private Set<String> pageRecords;//映射表数据
    /**
     * Null means events are handled here only and not forwarded.
     */
    private ActivityLifeCycleCallbackAdapter mActivityLifeCycleCallback;

    /**
     * 私有化构造器
     */
    private PageManager() {
        callbacks = new HashSet<>();
        pagePaths = new ArrayBlockingQueue<>(MAX_COUNT);
        pageRecords = new HashSet<>();
        lastActivityName = null;
        // Global Activity lifecycle callback
        ActivityLifeCycleHelper.registerLifeCycleListener(new ActivityLifeCycleCallbackAdapter() {
            @Override
            public void beforeActivityDestroy(Activity activity) {
                super.beforeActivityDestroy(activity);
                // Each override runs its own bookkeeping before forwarding, so the outside adapter
                // sees state that already reflects the event.
                if (mActivityLifeCycleCallback != null) {
                    mActivityLifeCycleCallback.beforeActivityDestroy(activity);
                }
            }

            @Override
            public void beforeActivityStart(Activity activity) {
                super.beforeActivityStart(activity);
                if (mActivityLifeCycleCallback != null) {
                    mActivityLifeCycleCallback.beforeActivityStart(activity);
                }
            }

            @Override
            public void beforeActivityStop(Activity activity) {
                super.beforeActivityStop(activity);
                if (mActivityLifeCycleCallback != null) {
                    mActivityLifeCycleCallback.beforeActivityStop(activity);
                }
            }

            @Override
            public void beforeActivityPause(Activity activity) {
                super.beforeActivityPause(activity);
                if (mActivityLifeCycleCallback != null) {
                    mActivityLifeCycleCallback.beforeActivityPause(activity);
                }
            }

            @Override
            public void afterActivityPause(Activity activity) {
                super.afterActivityPause(activity);
                if (mActivityLifeCycleCallback != null) {
                    mActivityLifeCycleCallback.afterActivityPause(activity);
                }
            }

            @Override
            public void beforeActivityCreate(Activity activity, Bundle savedInstanceState) {
                super.beforeActivityCreate(activity, savedInstanceState);
                String activityName = RadarUtil.getPageName(activity, true);
                // Saving here means the last names point at the new activity before it is resumed.
                saveLastActivityName(activity);
                pageRecords.add(activityName);
                if (mActivityLifeCycleCallback != null) {
                    mActivityLifeCycleCallback.beforeActivityCreate(activity, savedInstanceState);
                }
            }

            @Override
            public void afterActivityCreate(Activity activity, Bundle savedInstanceState) {
                super.afterActivityCreate(activity, savedInstanceState);
                recordPage(activity, PAGE_ACTION_CREATE);
                if (mActivityLifeCycleCallback != null) {
                    mActivityLifeCycleCallback.afterActivityCreate(activity, savedInstanceState);
                }
            }

            @Override
            public void afterActivityStart(Activity activity) {
                super.afterActivityStart(activity);
                activityCount++;
                // Only the change from 0 to 1 signals foreground: if A and B start, A stops and
                // then B stops, the count goes 1, 2, 1, 0, with foreground at the first start and
                // background at the last stop.
                if (activityCount == 1) {
                    for (PageCallback callback : callbacks) {
                        callback.onAppForeground();
                    }
                }
                if (mActivityLifeCycleCallback != null) {
                    mActivityLifeCycleCallback.afterActivityStart(activity);
                }
            }

            @Override
            public void beforeActivityResume(Activity activity) {
                super.beforeActivityResume(activity);
                saveLastActivityName(activity);
                if (mActivityLifeCycleCallback != null) {
                    mActivityLifeCycleCallback.beforeActivityResume(activity);
                }
            }

            @Override
            public void afterActivityResume(Activity activity) {
                super.afterActivityResume(activity);
                recordPage(activity, PAGE_ACTION_RESUME);
                if (mActivityLifeCycleCallback != null) {
                    mActivityLifeCycleCallback.afterActivityResume(activity);
                }
            }

            @Override
            public void afterActivityStop(Activity activity) {
                super.afterActivityStop(activity);
                activityCount--;
                // Using <= 0 instead of == 0 means background is also reported when a stop drives
                // the count below zero.
                if (activityCount <= 0) {
                    for (PageCallback callback : callbacks) {
                        callback.onAppBackground();
                    }
                }
                if (mActivityLifeCycleCallback != null) {
                    mActivityLifeCycleCallback.afterActivityStop(activity);
                }
            }

            @Override
            public void afterActivityDestroy(Activity activity) {
                super.afterActivityDestroy(activity);
                recordPage(activity, PAGE_ACTION_DESTROY);
                // If A resumes, then B resumes, then A is destroyed, the hash codes differ and B
                // stays the last activity.
                if (activity.hashCode() == lastActivityHashCode) {
                    clearLastActivityName();
                }
                if (mActivityLifeCycleCallback != null) {
                    mActivityLifeCycleCallback.afterActivityDestroy(activity);
                }
            }
        });
        // Only the fragment's class name is recorded; the activity argument is not used, and a
        // null fragment is skipped.
        FragmentLifeCycleHelper.registerFragmentLifecycleCallbacks(new FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(Object activity, Object fragment, Bundle savedInstanceState) {
                super.onFragmentCreated(activity, fragment, savedInstanceState);
                if (fragment == null) {
                    return;
                }
                pageRecords.add(fragment.getClass().getName());
            }
        });
    }

    /**
     * 保存activity名称
     */
    private void saveLastActivityName(Activity activity) {
        lastActivityName = RadarUtil.getPageName(activity);
        // The variant with true is stored as the complete name, which getLastActivityCompleteName
        // returns and pageRecords also uses.
        lastActivityCompleteName = RadarUtil.getPageName(activity, true);
        lastActivityHashCode = activity.hashCode();
    }

    /**
     * 清除last activity 名称
     */
    private void clearLastActivityName() {
        lastActivityName = null;
        lastActivityCompleteName = null;
        lastActivityHashCode = 0;
    }

    /**
     * 设置activity生命周期回调
     */
    public void setActivityLifeCycleCallback(ActivityLifeCycleCallbackAdapter lifeCycleCallback) {
        mActivityLifeCycleCallback = lifeCycleCallback;
    }

    /**
     * 注册意callback监听
     */
    public void registerCallback(PageCallback callback) {
        callbacks.add(callback);
    }

    /**
     * 取消注册的callback监听
     */
    public void unregisterCallback(PageCallback callback) {
        callbacks.remove(callback);
    }

    public static PageManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 记录pager日志
     *
     * @param action   create destroy resume
     */
    private void recordPage(Activity activity, String action) {
        if (activity == null) {
            return;
        }
        String activityName = RadarUtil.getPageName(activity);
        // Making room first keeps the later offer from being refused by the full bounded queue, so
        // the trail always holds the newest 15 events.
        if (pagePaths.size() >= MAX_COUNT) {
            pagePaths.poll();
        }
        String name = activity.getClass().getSimpleName();
        // The simple class name is prefixed only when the page name lacks it: for HomeActivity
        // with page name "feed", a create gives "HomeActivity_feed_create", while a page name
        // already containing "HomeActivity" just gets "_create" added.
        if (!activityName.contains(name)) {
            activityName = name + "_" + activityName + "_" + action;
        } else {
            activityName = activityName + "_" + action;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            // Each entry is a one-key object mapping the page key to the current epoch
            // milliseconds; if put fails, the empty object is still queued.
            jsonObject.put(activityName, System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        pagePaths.offer(jsonObject);
    }

    /**
     * 获取页面映射表
     *
     * @return String[]
     */
    public String[] getActivityRecords() {
        String[] strings = pageRecords.toArray(new String[0]);
        // Clearing makes each call return only the names recorded since the previous call, so a
        // second call in a row gets an empty array.
        pageRecords.clear();
        return strings;
    }


    /**
     * 获取页面名称
     *
     * @return 名称
     */
    public String getLastActivityCompleteName() {
        return (lastActivityCompleteName == null) ? EMPTY_ACTIVITY_NAME : lastActivityCompleteName;
    }

    /**
     * 是否在前台
     *
     * @return boolean
     */
    public boolean isAppForeground() {
        // Foreground means at least one started activity has not yet been stopped.
        return activityCount > 0;
    }

    /**
     * 获取全部页面跳转
     *
     * @return JSONArray
     */
    public JSONArray getAllPaths() {
        JSONArray jsonArray = new JSONArray();
        // Copies the events oldest first into a new array and leaves the queue unchanged.
        for (JSONObject object : pagePaths) {
            jsonArray.put(object);
        }
        return jsonArray;
    }

    /**
     * 获取此刻页面
     *
     * @return 名称
     */
    public String getLastActivityName() {
        return lastActivityName == null ? EMPTY_ACTIVITY_NAME : lastActivityName;
    }

    /**
     * 是否是空白页面
     * @param activityName 页面名称
     * @return boolean
     */
    public boolean isEmptyActivityName(String activityName) {
        // The constant is the receiver of equals, so a null argument returns false.
        return EMPTY_ACTIVITY_NAME.equals(activityName);
    }

}
