/*
 * Turns Android activity lifecycle callbacks into app-level enter, leave and screen events. Start
 * and stop callbacks arrive on the main thread and are filtered through a set of started activity
 * hash codes. They are then posted as messages to a dedicated handler thread, where a
 * started-activity counter marks foreground when it reaches 1 and background when it falls to 0.
 * On background, leave and terminal events are stored through MATSPUtil, and an app-end message
 * resets state, reports the stored leave event and uploads; the next foreground decides from
 * resumeFromBackground which events to report. Resume and pause report view and disappear screen
 * events built from the activity.
 */
package com.talvetra.autotracker.android.sdk.autotrack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import com.talvetra.autotracker.android.sdk.MATActivityLifecycleCallbacks;
import com.talvetra.autotracker.android.sdk.MATReportHelper;
import com.talvetra.autotracker.android.sdk.MomoAutoTrackerAPI;
import com.talvetra.autotracker.android.sdk.bean.PointEvent;
import com.talvetra.autotracker.android.sdk.bridge.MATParamHelper;
import com.talvetra.autotracker.android.sdk.data.MATSPUtil;
import com.talvetra.autotracker.android.sdk.dialog.MATDialogUtils;
import com.talvetra.autotracker.android.sdk.util.AopUtil;
import com.talvetra.autotracker.android.sdk.util.MATDataHelper;
import com.talvetra.autotracker.android.sdk.util.MATLog;
import com.talvetra.autotracker.android.sdk.util.MATSchemeHelper;
import com.talvetra.autotracker.android.sdk.util.MATUtils;
import com.talvetra.autotracker.android.sdk.visual.VisualizedAutoTrackService;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import org.json.JSONObject;

public class ActivityLifecycleCallbacks implements MATActivityLifecycleCallbacks.SAActivityLifecycleCallbacks {
    private final static String TAG = "ActivityLifecycleCallbacks";
    /**
     * Stays false until the first started message is handled, so a start while it is false is
     * treated as a launch of this process rather than a return from background.
     */
    private boolean resumeFromBackground = false;
    /**
     * Replaced on every buildScreenProperties call; endDataProperty is never replaced and
     * accumulates the merged keys instead.
     */
    private JSONObject activityProperty = new JSONObject();
    private final JSONObject endDataProperty = new JSONObject();

    private Handler mHandler;
    /**
     * Read and written on the handler thread, though onActivityStarted also reads it from the main
     * thread, where it reflects only the start messages handled so far.
     */
    private int mStartActivityCount = 0;
    private int mStartTimerCount;
    private final MomoAutoTrackerAPI momoAutoTrackerInstance;
    /**
     * Delay in milliseconds between self-rescheduled timer messages.
     */
    private static final int TIME_INTERVAL = 2000;
    private final String APP_RESET_STATE = "app_reset_state";
    private final String APP_END_INFO = "app_end_info";
    private final String APP_TERMINAL_INFO = "app_terminal_info";
    private final String TIME = "time";
    private long messageReceiveTime = 0;

    private final int MESSAGE_CODE_APP_END = 0;
    private final int MESSAGE_CODE_START = 100;
    private final int MESSAGE_CODE_STOP = 200;
    private final int MESSAGE_CODE_TIMER = 300;
    private final int MESSAGE_CODE_TERMINAL = 500;

    /**
     * Static, so it is shared by every instance and holds each activity from creation until
     * destruction, in creation order.
     */
    public final static Stack<Activity> lifecycleStack = new Stack<>();
    private final Context mContext;

    /**
     * Set when an enter event is reported and used as the start point of the leave duration; if no
     * enter event was reported since launch, it keeps its previous value, 0 at first.
     */
    public static long firstBecomeActiveTime = 0L;


    public ActivityLifecycleCallbacks(MomoAutoTrackerAPI momoAutoTrackerInstance, Context context) {
        this.momoAutoTrackerInstance = momoAutoTrackerInstance;
        this.mContext = context;
        initHandler();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Stack.remove in onActivityDestroyed takes out this same entry regardless of its
        // position.
        lifecycleStack.push(activity);
        if (!MATDialogUtils.isSchemeActivity(activity)) {
            MATSchemeHelper.handleSchemeUrl(activity, activity.getIntent());
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Scheme activities are never counted, and the hash set stops a second start of an already
        // counted activity from raising the counter twice.
        if (!MATDialogUtils.isSchemeActivity(activity) && !hasActivity(activity)) {
            // Screen properties are built up front only when no activity is counted yet, so they
            // exist before the first resume.
            if (mStartActivityCount == 0) {
                buildScreenProperties(activity);
            }
            // The message is posted before addActivity, and the counter itself changes later on
            // the handler thread.
            sendActivityHandleMessage(MESSAGE_CODE_START);
            addActivity(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            // Properties are rebuilt before the enabled check, so activityProperty stays current
            // even when no event is tracked.
            buildScreenProperties(activity);
            if (!momoAutoTrackerInstance.isAutoTrackEnabled() || momoAutoTrackerInstance.isActivityAutoTrackAppViewScreenIgnored(activity.getClass())) {
                return;
            }
            JSONObject properties = new JSONObject();
            // Merged into a fresh object, so the library fields added next are added to that copy
            // rather than to activityProperty.
            MATUtils.mergeJSONObject(activityProperty, properties);

            JSONObject newProperties = MATDataHelper.appendLibMethodAutoTrack(properties);
            // The identity hash code identifies this activity instance in both the view and the
            // disappear call.
            momoAutoTrackerInstance.trackViewScreen(MATUtils.getScreenUrl(activity), newProperties,
                    System.identityHashCode(activity));
        } catch (Throwable e) {
            MATLog.i(TAG, e);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            buildScreenProperties(activity);
            if (!momoAutoTrackerInstance.isAutoTrackEnabled() || momoAutoTrackerInstance.isActivityAutoTrackAppViewScreenIgnored(activity.getClass())) {
                return;
            }

            JSONObject properties = new JSONObject();
            MATUtils.mergeJSONObject(activityProperty, properties);

            JSONObject newProperties = MATDataHelper.appendLibMethodAutoTrack(properties);

            momoAutoTrackerInstance.trackDisappearScreen(MATUtils.getScreenUrl(activity), newProperties,
                    System.identityHashCode(activity));

        } catch (Throwable e) {
            MATLog.i(TAG, e);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Mirrors the filter in onActivityStarted: only an activity that produced a start message
        // produces a stop message, keeping the counter balanced.
        if (MATDialogUtils.isSchemeActivity(activity) || !hasActivity(activity)) {
            return;
        }
        sendActivityHandleMessage(MESSAGE_CODE_STOP);
        removeActivity(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        lifecycleStack.remove(activity);
        if (lifecycleStack.isEmpty()) {

        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    /**
     * Every message is handled in order on one looper thread, so the counters and flags changed
     * only there are never changed concurrently.
     */
    private void initHandler() {
        try {
            HandlerThread thread =
                    new HandlerThread("SENSORS_DATA_THREAD");
            thread.start();
            mHandler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MESSAGE_CODE_START:
                            handleStartedMessage(msg);
                            break;

                        case MESSAGE_CODE_STOP:
                            handleStoppedMessage(msg);
                            break;

                        case MESSAGE_CODE_TIMER:
                            // The timer only reschedules itself every 2000 ms while at least one
                            // activity is counted; handleStoppedMessage removes the queued timer
                            // message at zero.
                            if (mStartTimerCount > 0) {
                                mHandler.sendEmptyMessageDelayed(MESSAGE_CODE_TIMER, TIME_INTERVAL);
                            }
                            break;

                        case MESSAGE_CODE_APP_END:
                            messageReceiveTime = SystemClock.elapsedRealtime();
                            // With the reset flag, the app enters background, the leave event
                            // stored at stop is reported, and the stored entry and pending flag
                            // are cleared before uploading.
                            if (msg.getData().getBoolean(APP_RESET_STATE)) {
                                resetState();
                                PointEvent event = PointEvent.fromJson(
                                        MATSPUtil.getInstance(mContext).getString(APP_END_INFO));
                                if (event != null) {
                                    MATReportHelper.report(mContext, event);
                                }
                                hasPendingAppExitInfo = false;
                                MATSPUtil.getInstance(mContext).removeSP(APP_END_INFO);
                                MATReportHelper.upload(mContext);
                            }
                            break;
                        case MESSAGE_CODE_TERMINAL:
                            // Reports the terminal event stored at the last stop, if any, then
                            // deletes it so it is reported only once.
                            PointEvent event = PointEvent.fromJson(
                                    MATSPUtil.getInstance(mContext).getString(APP_TERMINAL_INFO));
                            if (event != null) {
                                MATReportHelper.report(mContext, event);
                            }
                            MATSPUtil.getInstance(mContext).removeSP(APP_TERMINAL_INFO);
                            break;
                        default:
                            break;
                    }
                }
            };
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
    }

    private void handleStartedMessage(Message msg) {
        try {
            mStartActivityCount = mStartActivityCount + 1;
            // Only the 0 to 1 transition counts as entering the foreground; further starts only
            // touch the timer counter below.
            if (mStartActivityCount == 1) {
                PointEvent.refreshSessionId();
                // 移除尚未处理的 app end 消息
                mHandler.removeMessages(MESSAGE_CODE_APP_END);
                // Three cases: a return with no pending exit reports a fresh enter event flagged
                // false; a first start in this process reports any leave event stored by an
                // earlier process, queues the terminal message, and reports an enter event flagged
                // true only when detectAppEnterByActivity is set; a return while an exit is still
                // pending reports neither.
                if (!hasPendingAppExitInfo && resumeFromBackground) {
                    long curTime = firstBecomeActiveTime = System.currentTimeMillis();
                    MATReportHelper.report(mContext,
                            MATParamHelper.createAppStartEvent(mContext, "enter", "enter", curTime, false));
                } else if (!resumeFromBackground) {
                    PointEvent event = PointEvent.fromJson(MATSPUtil.getInstance(mContext).getString(APP_END_INFO));
                    if (event != null) {
                        MATReportHelper.report(mContext, event);
                    }

                    sendActivityHandleMessage(MESSAGE_CODE_TERMINAL);

                    if (detectAppEnterByActivity) {
                        long curTime = firstBecomeActiveTime = System.currentTimeMillis();
                        MATReportHelper.report(mContext,
                                MATParamHelper.createAppStartEvent(mContext, "enter", "enter", curTime, true));
                    }
                }
                // Clearing here means a leave event stored but not yet reported through the
                // app-end message is dropped rather than reported after the enter event.
                hasPendingAppExitInfo = false;
                MATSPUtil.getInstance(mContext).removeSP(APP_END_INFO);

                try {
                    momoAutoTrackerInstance.appBecomeActive();
                } catch (Exception e) {
                    MATLog.printStackTrace(e);
                }

                Bundle args = msg.getData();
                try {
                    if (momoAutoTrackerInstance.isAutoTrackEnabled()) {
                        JSONObject properties = new JSONObject();
                        long eventTime = args.getLong(TIME);
                        // Bundle.getLong returns 0 for a missing key, so 0 or a negative stamp
                        // falls back to the current time.
                        properties.put("event_time", eventTime <= 0 ? System.currentTimeMillis() : eventTime);
                        MomoAutoTrackerAPI.sharedInstance().flush();
                    }
                } catch (Exception e) {
                    MATLog.i(TAG, e);
                }

                // The visual service is resumed only on returns from background, never on the
                // first start of the process.
                if (resumeFromBackground) {
                    try {
                        VisualizedAutoTrackService.getInstance().resume();
                    } catch (Exception e) {
                        MATLog.printStackTrace(e);
                    }
                }
                // From here on, every 0 to 1 transition is treated as a return from background.
                resumeFromBackground = true;
            }
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }

        try {
            mStartTimerCount = mStartTimerCount + 1;
            // The first counted activity starts the timer loop; later ones only raise the count.
            if (mStartTimerCount == 1) {
                mHandler.sendEmptyMessage(MESSAGE_CODE_TIMER);
            }
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
    }

    private void handleStoppedMessage(Message msg) {
        try {
            mStartTimerCount = mStartTimerCount - 1;
            // Clamped to 0 so an unbalanced stop cannot leave a negative count that would block
            // restarting the timer.
            if (mStartTimerCount <= 0) {
                mHandler.removeMessages(MESSAGE_CODE_TIMER);
                mStartTimerCount = 0;
            }

            // For example, a stop at count 0 leaves it at 0 instead of -1, so the next start still
            // reaches 1.
            mStartActivityCount = Math.max(0, mStartActivityCount - 1);

            if (mStartActivityCount <= 0) {
                momoAutoTrackerInstance.flush();

                long curTime = System.currentTimeMillis();
                // For example, an enter at 1,000 ms and a stop at 61,000 ms give a duration of
                // 60,000 ms.
                long duration = curTime - firstBecomeActiveTime;
                PointEvent appExitEvent = MATParamHelper.createAppExitEvent(mContext, "leave", "leave", duration, curTime);
                // Stored rather than reported here, so a process that ends before the app-end
                // message is handled can still report it on the next launch.
                MATSPUtil.getInstance(mContext).putString(APP_END_INFO, appExitEvent != null ? appExitEvent.toJson() : null);

                PointEvent appTerminalEvent = MATParamHelper.createAppTerminalEvent(mContext, System.currentTimeMillis());
                MATSPUtil.getInstance(mContext).putString(APP_TERMINAL_INFO, appTerminalEvent != null ? appTerminalEvent.toJson() : null);

                // Marks an exit as stored but not yet reported, until the app-end message or the
                // next start clears it.
                hasPendingAppExitInfo = true;
                // Sent without delay, so a following start message only removes it if it is still
                // queued.
                mHandler.sendMessage(obtainAppEndMessage(true));
            }
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
    }

    /**
     * Stamps the message with wall-clock milliseconds, which handleStartedMessage reads back under
     * the TIME key.
     */
    private void sendActivityHandleMessage(int what) {
        Message message = mHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putLong(TIME, System.currentTimeMillis());
        message.what = what;
        message.setData(bundle);
        mHandler.sendMessage(message);
    }

    private Message obtainAppEndMessage(boolean resetState) {
        // Message.obtain with the handler sets it as target, so only the what and the data need
        // filling in.
        Message message = Message.obtain(mHandler);
        message.what = MESSAGE_CODE_APP_END;
        Bundle data = new Bundle();
        data.putBoolean(APP_RESET_STATE, resetState);
        message.setData(data);
        return message;
    }

    private void resetState() {
        try {
            VisualizedAutoTrackService.getInstance().stop(false);
            momoAutoTrackerInstance.appEnterBackground();
            // Setting the flag here as well ensures that any later start after a background
            // transition is treated as a return.
            resumeFromBackground = true;
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
    }

    private void buildScreenProperties(Activity activity) {
        // The merge below copies the new activity's properties into endDataProperty, which keeps
        // keys from earlier activities too.
        activityProperty = AopUtil.buildTitleNoAutoTrackerProperties(activity);
        MATUtils.mergeJSONObject(activityProperty, endDataProperty);
    }

    /**
     * Keyed by hashCode(), not identity, so two activities with equal hash codes share one entry.
     */
    private Set<Integer> startedActivityHashes = new HashSet<>();
    private boolean hasPendingAppExitInfo = false;
    /**
     * Public and static, so it can be set from outside; it is read only on the first start of the
     * process.
     */
    public static boolean detectAppEnterByActivity = false;

    void addActivity(Activity activity) {
        if (activity != null) {
            startedActivityHashes.add(activity.hashCode());
        }
    }

    boolean hasActivity(Activity activity) {
        return activity != null && startedActivityHashes.contains(activity.hashCode());
    }

    void removeActivity(Activity activity) {
        if (activity != null) {
            startedActivityHashes.remove(activity.hashCode());
        }
    }

}
