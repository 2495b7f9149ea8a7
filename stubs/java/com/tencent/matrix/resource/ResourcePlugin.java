/*
 * Stand-in for Tencent Matrix (APM library), which cannot be had here: the served 0.6.0 lacks the
 * members the code calls and Matrix works through native hooks. Only the members the code calls.
 */
package com.tencent.matrix.resource;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Debug;

import com.tencent.matrix.plugin.Plugin;
import com.tencent.matrix.report.Issue;
import com.tencent.matrix.resource.config.ResourceConfig;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity leak watch: each destroyed activity is held weakly; if it is still reachable after
 * {@link #CHECK_DELAY_MS} and a GC, it has leaked, and one "memory" issue is reported with the
 * activity's class and the reference chain found from the static fields of the activity's and the
 * application's classes, of the classes met on the way, and from the live threads:
 * "Leak Reference:static a.B sX;a.C mY;" (hprof analysis is not possible here).
 */
public class ResourcePlugin extends Plugin {

    /**
     * Fixed here, whereas Matrix reads its leak-check interval from the plugin's dynamic config.
     */
    static final long CHECK_DELAY_MS = 5000;
    private static final int MAX_VISITS = 50000;

    private final ResourceConfig config;
    private ScheduledExecutorService checker;
    private Application.ActivityLifecycleCallbacks callbacks;

    public ResourcePlugin(ResourceConfig config) {
        this.config = config;
    }

    @Override
    public String getTag() {
        return "memory";
    }

    @Override
    protected void onStart() {
        checker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Matrix-LeakChecker");
            t.setDaemon(true);
            return t;
        });
        callbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                watch(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        };
        application.registerActivityLifecycleCallbacks(callbacks);
    }

    @Override
    protected void onStop() {
        application.unregisterActivityLifecycleCallbacks(callbacks);
        checker.shutdownNow();
    }

    private void watch(Activity activity) {
        final WeakReference<Activity> ref = new WeakReference<>(activity);
        final String name = activity.getClass().getName();
        checker.schedule(() -> check(ref, name), CHECK_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private void check(WeakReference<Activity> ref, String name) {
        if (!config.detectDebugger && Debug.isDebuggerConnected()) return;
        for (int i = 0; i < 3 && ref.get() != null; i++) {
            Runtime.getRuntime().gc();
            System.runFinalization();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
        Activity leaked = ref.get();
        if (leaked == null) return;
        JSONObject content = new JSONObject();
        try {
            // The dump mode is only recorded and no heap dump is taken for any mode, unlike
            // Matrix, where the mode decides whether an hprof is dumped.
            content.put("dump_mode", config.dumpMode.name());
            content.put("activity", name);
            content.put("leak_detail", "Leak Reference:" + referenceChain(leaked));
        } catch (JSONException ignore) {
        }
        leaked = null;
        onDetectIssue(new Issue(getTag(), content));
    }

    /** One step of the search: the object reached and how it was reached from its parent. */
    private static final class Node {
        final Object value;
        final Node parent;
        final String step;

        Node(Object value, Node parent, String step) {
            this.value = value;
            this.parent = parent;
            this.step = step;
        }
    }

    /**
     * Matrix finds the chain in a heap dump; here a breadth-first walk over live fields, begun at
     * static fields and threads and capped at MAX_VISITS polled nodes, returns the first chain
     * that reaches the activity, or an empty string when none is found within the cap.
     */
    private String referenceChain(Activity target) {
        Map<Object, Boolean> seen = new IdentityHashMap<>();
        Map<Class<?>, Boolean> classesSeen = new IdentityHashMap<>();
        ArrayDeque<Node> queue = new ArrayDeque<>();
        addStatics(target.getClass(), queue, classesSeen);
        addStatics(application.getClass(), queue, classesSeen);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            queue.add(new Node(t, null, "thread " + t.getClass().getName() + " " + t.getName().replace(' ', '_')));
        }
        int visits = 0;
        while (!queue.isEmpty() && visits++ < MAX_VISITS) {
            Node node = queue.poll();
            Object value = node.value;
            if (value == null || seen.put(value, Boolean.TRUE) != null) continue;
            if (value == target) return describe(node);
            Class<?> cls = value.getClass();
            if (value instanceof Reference || value instanceof String || value instanceof Class) continue;
            addStatics(cls, queue, classesSeen);
            if (cls.isArray()) {
                if (cls.getComponentType().isPrimitive()) continue;
                for (int i = 0, n = Array.getLength(value); i < n; i++) {
                    queue.add(new Node(Array.get(value, i), node, "array " + cls.getComponentType().getName() + "[] [" + i + "]"));
                }
                continue;
            }
            for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                    Object child = read(f, value);
                    if (child != null) queue.add(new Node(child, node, cls.getName() + " " + f.getName()));
                }
            }
        }
        return "";
    }

    private static void addStatics(Class<?> cls, ArrayDeque<Node> queue, Map<Class<?>, Boolean> classesSeen) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            if (classesSeen.put(c, Boolean.TRUE) != null) return;
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                Object value = read(f, null);
                if (value != null) queue.add(new Node(value, null, "static " + c.getName() + " " + f.getName()));
            }
        }
    }

    private static Object read(Field f, Object owner) {
        try {
            f.setAccessible(true);
            return f.get(owner);
        } catch (Throwable e) {
            return null;
        }
    }

    private static String describe(Node node) {
        List<String> steps = new ArrayList<>();
        for (Node n = node; n != null && n.step != null; n = n.parent) {
            steps.add(0, n.step);
        }
        StringBuilder sb = new StringBuilder();
        for (String s : steps) sb.append(s).append(';');
        return sb.toString();
    }
}
