/*
 * init keeps the application context and the receiver, then register posts the one registration
 * runnable on the main thread. Its first run only creates the FCM engine; the engine's token comes
 * back through onReceiveAssistThirdToken, which registers again, and that run sends the token to
 * the server on the single worker thread. Answers return to the receiver through the main handler.
 * Tokens and alias are volatile because the engine, worker and main threads share them. generation
 * lets unRegister drop answers already in flight.
 */
package com.galravan.photon.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.galravan.photon.push.msg.MoMessage;
import com.galravan.photon.push.notification.MoNotify;
import com.galravan.photon.push.notification.NotifyClickActivity;
import com.galravan.photon.push.thirdparty.IPushBridge;
import com.galravan.photon.push.thirdparty.IPushEngine;
import com.galravan.photon.push.thirdparty.NotificationWrapper;
import com.galravan.photon.push.thirdparty.PushLogger;
import com.galravan.photon.push.thirdparty.fcm.FcmPushEngine;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The push core. It starts the FCM engine, registers the FCM token (and the user's alias) with the push
 * server, which answers with this install's client token, turns FCM notifications and pass-through data
 * into {@link MoNotify} / {@link MoMessage}, shows the notifications and calls the app's
 * {@link PushMessageReceiver} on the main thread.
 */
public class PhotonPushManager implements IPushBridge {

    /** True: a notification goes on the channel the receiver gives it; false: on the core's own channel. */
    public static boolean CHANNEL_MODE = false;

    /**
     * getServerType value that picks the oversea server; any other value picks the domestic one.
     */
    public static final int SERVER_OVERSEA = 1;
    /** The system property that points the core at another push server (scheme://host[:port]). */
    public static final String SERVER_PROPERTY = "photon.push.server";
    private static final String SERVER_OVERSEA_URL = "https://push-oversea.example";
    private static final String SERVER_DOMESTIC_URL = "https://push.example";
    /**
     * Sent as the "type" field of every registration, FCM being the one engine this core creates.
     */
    public static final int ENGINE_FCM = 105;
    /**
     * Used unless CHANNEL_MODE is on and the notification names a channel; created on the first
     * show from API 26.
     */
    private static final String CORE_CHANNEL_ID = "photon.push";
    /** The extra that carries the tapped notification to {@link NotifyClickActivity}. */
    public static final String EXTRA_NOTIFY = "photon.push.notify";

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static PhotonPushManager sInstance;

    /**
     * Registration runs and every receiver call go through the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs every network call, so register, unregister and report requests go
     * out in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final OkHttpClient http = new OkHttpClient();
    /**
     * Each shown notification takes the next value, starting at 1, as both notification id and
     * PendingIntent request code.
     */
    private final AtomicInteger notifyIds = new AtomicInteger();
    /**
     * A single Runnable instance, so removeCallbacks can drop a pending run before posting again.
     */
    private final Runnable registration = this::startRegistration;

    private Context context;
    private String appId;
    private PushMessageReceiver receiver;
    private IPushEngine engine;
    /**
     * Null until the engine reports a token.
     */
    private volatile String thirdToken;
    private volatile String alias;
    /**
     * Written on the worker thread, read on the caller's thread by report.
     */
    private volatile String clientToken;
    /** The last registration failed, so the next success is reported again. */
    private volatile boolean failed;
    /** Raised by unRegister, so a registration answered afterwards is dropped. */
    private volatile int generation;

    public static synchronized PhotonPushManager getInstance() {
        if (sInstance == null) sInstance = new PhotonPushManager();
        return sInstance;
    }

    /**
     * Must come before the other calls, which use context, appId and receiver; keeping the
     * application context means the singleton holds no Activity.
     */
    public void init(Context context, String appId, PushMessageReceiver receiver) {
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.receiver = receiver;
        if (receiver.isHuaweiPushOpen() || receiver.isMeizuPushOpen() || receiver.isOppoPushOpen()
                || receiver.isVivoPushOpen() || receiver.isMiPushOpen()) {
            PushLogger.i("vendor push engines are not in this build, FCM only");
        }
        PushLogger.i("init appId=" + appId + " server=" + serverUrl());
        register();
    }

    /** Registers with the push server, with the alias of the last registerWithAlias until unRegister. */
    public void register() {
        // register and registerWithAlias called together make one request to the server
        mainHandler.removeCallbacks(registration);
        mainHandler.post(registration);
    }

    public void registerWithAlias(String alias) {
        // Stays set for every later register until unRegister clears it.
        this.alias = alias;
        register();
    }

    public void unRegister() {
        alias = null;
        // Bumping generation makes a registration already on the worker drop its answer; removing
        // the runnable stops one not yet run.
        generation++;
        mainHandler.removeCallbacks(registration);
        if (engine != null) engine.unregister();
        // The token is cleared before the request, so a second unRegister sends nothing; with no
        // token no request is made and the receiver hears nothing.
        worker.execute(() -> {
            String token = clientToken;
            clientToken = null;
            if (token == null) return;
            try {
                post("/push/unregister", new FormBody.Builder().add("appId", appId).add("clientToken", token).build());
                command(PushMessageReceiver.COMMAND_UNREGISTER, PushMessageReceiver.RESULT_OK, null);
            } catch (Exception e) {
                command(PushMessageReceiver.COMMAND_UNREGISTER, PushMessageReceiver.RESULT_FAILED, e.toString());
            }
        });
    }

    public void onPassThroughMessageClickFromBusiness(MoMessage message) {
        report(message, "click", true);
    }

    public void onPassThroughMessageShowFromBusiness(MoMessage message, boolean shown) {
        report(message, "show", shown);
    }

    /** A tapped notification, from {@link NotifyClickActivity}; true when the app handled it. */
    public boolean onNotificationClicked(MoNotify notify) {
        // False without a receiver, the same answer as an unhandled tap.
        return receiver != null && receiver.onNotificationMessageClicked(notify);
    }

    /**
     * Runs on the main thread. Without an FCM token it only creates the engine; the second run,
     * after the token arrives, reaches the server.
     */
    private void startRegistration() {
        if (receiver == null) return;
        if (thirdToken == null) {
            // the engine asks FCM for its token and hands it back through onReceiveAssistThirdToken
            engine = new FcmPushEngine(this);
            return;
        }
        if (engine != null) engine.register();
        // Captured on the main thread, so the worker uses the alias current at posting and can
        // tell whether unRegister came in between.
        final String registerAlias = alias;
        final int registerGeneration = generation;
        worker.execute(() -> registerOnServer(registerAlias, registerGeneration));
    }

    private void registerOnServer(String registerAlias, int registerGeneration) {
        FormBody.Builder form = new FormBody.Builder().add("appId", appId).add("type", String.valueOf(ENGINE_FCM))
                .add("thirdToken", thirdToken).add("pkg", context.getPackageName());
        if (registerAlias != null) form.add("alias", registerAlias);
        // A client token already held is sent back with the new registration.
        if (clientToken != null) form.add("clientToken", clientToken);
        String token = null;
        String error = null;
        try {
            token = post("/push/register", form.build()).getJSONObject("data").getString("clientToken");
        } catch (Exception e) {
            error = e.toString();
        }
        // unRegister ran after this registration was posted: the answer is dropped without
        // touching tokens or receiver.
        if (registerGeneration != generation) return;
        // onToken fires on failure, on the first success after a failure, and when the server
        // issues a token different from the one held. Example: held "A", answer "A", previous try
        // succeeded: changed is false; answer "B": true.
        final boolean changed = token == null || failed || !token.equals(clientToken);
        failed = token == null;
        // a failed registration keeps the token the server holds, so unRegister can still remove it
        if (token != null) clientToken = token;
        final String result = token;
        final String message = error;
        mainHandler.post(() -> {
            if (changed) receiver.onToken(result != null ? PushMessageReceiver.RESULT_OK : PushMessageReceiver.RESULT_FAILED, result, message);
            // The alias result is reported after every registration that carried an alias, whether
            // or not the token changed.
            if (registerAlias != null) receiver.onCommand(PushMessageReceiver.COMMAND_ALIAS,
                    result != null ? PushMessageReceiver.RESULT_OK : PushMessageReceiver.RESULT_FAILED, message);
        });
    }

    private void report(MoMessage message, String event, boolean shown) {
        // the server knows a message by its id; one without (data that is not JSON) has nothing to report
        if (message.id == null) return;
        // Read at call time, so a report queued before unRegister still sends the token.
        final String token = clientToken;
        worker.execute(() -> {
            try {
                FormBody.Builder form = new FormBody.Builder().add("appId", appId).add("event", event)
                        .add("msgId", String.valueOf(message.id)).add("shown", String.valueOf(shown));
                if (token != null) form.add("clientToken", token);
                post("/push/report", form.build());
            } catch (Exception e) {
                // Report failures are only logged; the receiver is not told.
                PushLogger.printStack(e);
            }
        });
    }

    private void command(int type, int result, String message) {
        mainHandler.post(() -> receiver.onCommand(type, result, message));
    }

    private String serverUrl() {
        String url = System.getProperty(SERVER_PROPERTY);
        if (!TextUtils.isEmpty(url)) return url;
        // The property wins when non-empty; otherwise the receiver's server type decides, and with
        // no receiver yet the domestic server is used.
        return receiver != null && receiver.getServerType() == SERVER_OVERSEA ? SERVER_OVERSEA_URL : SERVER_DOMESTIC_URL;
    }

    /** POSTs a form to the push server; an answer whose "ec" is not 0 is an error. */
    private JSONObject post(String path, FormBody body) throws Exception {
        // The path is appended to the base URL as is, so a base ending in "/" gives a double
        // slash.
        Request request = new Request.Builder().url(serverUrl() + path).post(body).build();
        try (Response response = http.newCall(request).execute()) {
            // A body that is not JSON throws JSONException, which callers handle like a server
            // error.
            JSONObject json = new JSONObject(response.body().string());
            // A missing ec reads as -1, so an answer without it also counts as an error.
            if (json.optInt("ec", -1) != 0) {
                throw new IOException("push server " + path + " ec=" + json.optInt("ec", -1) + " " + json.optString("em"));
            }
            return json;
        }
    }

    // IPushBridge: what the FCM engine reports

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void onReceiveAssistThirdToken(int type, String token) {
        PushLogger.i("third token type=" + type);
        // A new token re-runs registration through the same coalescing path, so the server gets
        // the changed token.
        thirdToken = token;
        register();
    }

    @Override
    public void onGetTokenResult(boolean success, String error) {
        // Only failures go to the receiver; a token that arrives goes through
        // onReceiveAssistThirdToken.
        if (success) return;
        mainHandler.post(() -> receiver.onToken(PushMessageReceiver.RESULT_FAILED, null, error));
    }

    @Override
    public void onReceiveAssistThirdNotification(int type, NotificationWrapper wrapper) {
        // Converted on the engine's thread; onNotificationShow may change the notification on the
        // main thread before it is shown.
        final MoNotify notify = MoNotify.fromFcm(wrapper);
        mainHandler.post(() -> {
            if (receiver != null && receiver.onNotificationShow(notify)) show(notify, wrapper.icon);
        });
    }

    @Override
    public void onReceivePassThroughMessage(int type, String data) {
        if (data == null) {
            PushLogger.i("pass-through message without data dropped");
            return;
        }
        final MoMessage message = MoMessage.parse(data, context.getPackageName());
        mainHandler.post(() -> {
            if (receiver != null) receiver.onReceivePassThroughMessage(message);
        });
    }

    private void show(MoNotify notify, String icon) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = notify.channelId;
        if (!CHANNEL_MODE || TextUtils.isEmpty(channelId)) {
            channelId = CORE_CHANNEL_ID;
            // Notification channels exist from API 26; the core channel is created once and then
            // reused.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
                manager.createNotificationChannel(new NotificationChannel(channelId, "Push", NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        int id = notifyIds.incrementAndGet();
        // The notification travels as JSON in the extra; NEW_TASK is needed because the activity
        // is started from an application context.
        Intent click = new Intent(context, NotifyClickActivity.class).putExtra(EXTRA_NOTIFY, notify.toJson())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The distinct request code keeps each PendingIntent separate; with a shared code,
        // FLAG_UPDATE_CURRENT would replace the extra of earlier notifications.
        PendingIntent tap = PendingIntent.getActivity(context, id, click,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Icon fallback: the drawable named by the message, then the app icon, then a platform
        // icon; getIdentifier returns 0 when no drawable has that name.
        int smallIcon = icon != null ? context.getResources().getIdentifier(icon, "drawable", context.getPackageName()) : 0;
        if (smallIcon == 0) smallIcon = context.getApplicationInfo().icon;
        if (smallIcon == 0) smallIcon = android.R.drawable.stat_notify_chat;
        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIcon)
                .setContentTitle(notify.title)
                .setContentText(notify.desc)
                .setAutoCancel(true)
                .setContentIntent(tap)
                .build();
        manager.notify(id, notification);
    }
}
