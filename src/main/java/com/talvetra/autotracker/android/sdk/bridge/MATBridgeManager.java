/*
 * Keeps one shared object per interface, keyed by the interface's fully qualified class name. The
 * object is either registered explicitly or created on first lookup by reflection from a class
 * name built by a fixed rule. Lookups read the concurrent map without locking. Only the creation
 * path locks, and it checks the map again before creating anything.
 */
package com.talvetra.autotracker.android.sdk.bridge;

import com.talvetra.autotracker.android.sdk.util.MATLog;

import java.util.concurrent.ConcurrentHashMap;

public class MATBridgeManager {

    /**
     * Keys are class names from Class.getName. ConcurrentHashMap rejects null keys and values, so
     * registerBridger with a null bridger throws.
     */
    private static final ConcurrentHashMap<String, Object> sInstanceMap = new ConcurrentHashMap<>(64);

    /**
     * key - bridger接口全类型（ bridger类全名 ）
     * value 实例对象
     *
     * @param clz
     * @param bridger
     */
    public static void registerBridger(Class<?> clz, Object bridger) {
        // Replaces any earlier object for the same interface, including one created by
        // obtianBridger.
        sInstanceMap.put(clz.getName(), bridger);
    }

    /**
     * 获取bridger中的注册的实例对象，如果找不到会以指定的格式尝试获取默认的实现类
     *
     * @param tClass
     * @param <T>
     */
    public static <T> T obtianBridger(Class<T> tClass) {

        ConcurrentHashMap<String, Object> instanceMap = sInstanceMap;
        // 尝试获取以前注册的实例
        Object object = instanceMap.get(tClass.getName());

        // The cast is unchecked. A registered object of the wrong type fails with
        // ClassCastException only where the caller uses the result.
        if (object != null) {
            return (T) object;
        }

        // 以指定的格式尝试获取默认的实现类
        synchronized (instanceMap) {
            // For example, an interface with simple name MATRequestBridger maps to
            // com.talvetra.molive.bridge.impl.MATRequestBridgerImpl2.
            String path = "com.talvetra.molive.bridge.impl." + tClass.getSimpleName() + "Impl2";

            try {
                // Another thread may have registered or created the object while this one waited
                // for the lock. Without this check, a second instance would replace the first.
                if (instanceMap.containsKey(tClass.getName())) {
                    return (T) instanceMap.get(tClass.getName());
                }

                Class clz = Class.forName(path);
                // The class needs an accessible no-argument constructor. Otherwise the exception
                // is logged and null is returned.
                Object bridger = clz.newInstance();
                instanceMap.put(tClass.getName(), bridger);
                return (T) bridger;
            } catch (ClassNotFoundException e) {
                MATLog.printStackTrace(new Exception("Bridger Impl ClassNotFound : " + path));
            } catch (Exception e) {
                MATLog.printStackTrace(e);
            }

        }
        // Failures are not cached, so each later call repeats the class lookup and the logging.
        return null;
    }
}
