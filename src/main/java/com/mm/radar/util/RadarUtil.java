/*
 * Collects device, process and build details for performance reporting, mostly through static
 * helpers that read Android system services, files under /proc, the app's assets and values stored
 * in ApmGlobals. Several results are computed once and kept in static fields: version code, root
 * flag, mapping MD5, device id, process name and total RAM. Other values, such as available RAM,
 * free memory, storage rates and orientation, are read fresh on every call. Getters that go
 * through ApmGlobals need it populated before they are first called, since a cached value is never
 * refreshed afterwards. Page names are cached per Activity in a weakly keyed map, and stack
 * snapshots are turned into strings or aggregated text.
 */
package com.mm.radar.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.mm.mdata.MData;
import com.mm.radar.ApmGlobals;
import com.mm.radar.IPageNameProvider;
import com.mm.radar.Pair;
import com.mm.radar.walle.WalleChannelReader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RadarUtil {

    /**
     * 应用版本号
     */
    private static long appVersionCode = -1;

    /**
     * 应用版本名
     */
    private static String appVersionName;

    /**
     * Mapping md5
     */
    private static String mappingMD5;

    /**
     * 设备 id
     */
    private static String deviceId;

    /**
     * 是否是 Root 机器的 Flag，0 为不是 Root，1 为 Root
     */
    private static int rootFlag = -1;

    private static final int[] sPid = {android.os.Process.myPid()};

    /**
     * Created on the first getPageName call; weak keys let a destroyed Activity's cached names be
     * collected with it.
     */
    private static Map<Activity, Pair<String,String>> mActivityStringWeakHashMap;

    /**
     * 将线程栈转换为字符串数组
     */
    public static String[] toStringArray(StackTraceElement[] stackTraceElements) {
        // Produces one string per frame in the same order, using each element's toString form such
        // as "com.a.B.run(B.java:10)".
        int elementSize = stackTraceElements.length;
        String[] stackTrace = new String[elementSize];
        for (int i = 0; i < elementSize; ++i)
            stackTrace[i] = stackTraceElements[i].toString();
        return stackTrace;
    }

    public static Map<Thread, String[]> getAllStackTraces() {
        // A snapshot of every live thread at this moment; threads started later are not included.
        Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
        Map<Thread, String[]> result = new HashMap<>(allStackTraces.size());
        for (Map.Entry<Thread, StackTraceElement[]> entry : allStackTraces.entrySet()) {
            result.put(entry.getKey(), toStringArray(entry.getValue()));
        }
        return result;
    }



    /**
     * 应用版本号
     */
    public static long getVersionCode(Context context) {
        // -1 marks "not yet read". The first call copies the code from ApmGlobals and later calls
        // return that copy even if the globals change.
        if (appVersionCode == -1) {
            appVersionCode = ApmGlobals.Instance.getApmGlobals().appVersionCode;
        }
        return appVersionCode;
    }

    /**
     * apk 版本名与版本号组成的字符串
     */
    public static String getVersionName() {
        ApmGlobals apmGlobals = ApmGlobals.Instance.getApmGlobals();
        // Rebuilt on every call, e.g. name "2.3.0" and code 230 give "2.3.0(230)".
        appVersionName = apmGlobals.appVersionName + "(" + apmGlobals.appVersionCode + ")";
        return appVersionName;
    }


    /**
     * Root 检测
     * <p>
     * 判断常用 su 命令的路径是否存在 '/system/bin/su' || '/system/xbin/su'
     */
    public static boolean isDeviceRoot() {
        // -1 means not checked yet. If the file check throws, the flag stays -1 and the next call
        // tries again.
        if (rootFlag != -1) {
            return rootFlag == 1;
        }
        try {
            // Either su binary being present counts as rooted.
            boolean suFileExists = (new File("/system/bin/su")).exists() || (new File("/system/xbin/su")).exists();
            rootFlag = suFileExists ? 1 : 0;
        } catch (Exception e) {
            // ignored
        }
        return rootFlag == 1;
    }

    public static String getMappingMD5() {
        // null means the asset has not been read; an empty result falls through to the Walle
        // channel info below.
        if (mappingMD5 == null) {
            mappingMD5 = innerReadMappingMD5(
                    ApmGlobals.Instance.getApmGlobals().context
            );
        }
        if (TextUtils.isEmpty(mappingMD5)){
            // If the channel info lacks the key, this stores null, so the next call reads the
            // asset and the channel info again.
            mappingMD5 = getMappingMD5FromWalle(ApmGlobals.Instance.getApmGlobals().context);
        }
        return mappingMD5;
    }

    private static String getMappingMD5FromWalle(Context context) {
        Map<String, String> channelInfoMap = WalleChannelReader.getChannelInfoMap(context);
        // Without channel info the result is "", which is kept and returned.
        if (channelInfoMap == null) return "";
        return channelInfoMap.get("mappingMD5");
    }

    private static String innerReadMappingMD5(Context context) {
        AssetManager assetManager = context.getAssets();
        InputStream inputStream = null;
        try {
            // A missing rifle_config.json returns "" at once, before any stream needs closing.
            inputStream = assetManager.open("rifle_config.json");
        } catch (IOException ignore) {
            return "";
        }
        BufferedInputStream bufferedInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        String mappingMd5 = "";
        try {
            bufferedInputStream = new BufferedInputStream(inputStream);
            byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len = 0;
            // Copies the asset in 4 KB chunks until end of stream, so the whole file is in memory
            // before parsing.
            while ((len = bufferedInputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
            // Decoded with the platform default charset.
            String jsonStr = new String(byteArrayOutputStream.toByteArray());
            JSONObject jsonObject = new JSONObject(jsonStr);
            // optString gives "" when the key is absent, and "" is also the result when reading or
            // parsing fails.
            mappingMd5 = jsonObject.optString("mappingMD5");
        } catch (IOException | JSONException ignore) {

        } finally {
            // Closing the buffered stream also closes the asset stream it wraps.
            RadarIOUtils.closeStream(bufferedInputStream, byteArrayOutputStream);
        }
        return mappingMd5;
    }

    /**
     * 检查当前 APK 是否是 Debug 模式打包
     */
    public static boolean isApkDebugable(Context context) {

        try {
            // Only applicationInfo.flags is used, and any failure, including an unknown package,
            // is logged and reported as not debuggable.
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (pkgInfo != null) {
                ApplicationInfo appinfo = pkgInfo.applicationInfo;
                return (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            }
        } catch (Exception e) {
            RadarDebugger.e(e);
        }
        return false;
    }


    /**
     * 电量
     */
    public static int getBattery() {
        return RadarBattery.get().getBattery();
    }

    /**
     * 获取 CPU 框架（abi）
     * <p>
     * eg1: Build.SUPPORTED_ABIS = ["arm64-v8a", "armeabi-v7a", "armeabi"]
     * eg2: Build.SUPPORTED_ABIS = ["armeabi"]
     * <p>
     * 返回： 数组的第一个值为当前设备的框架; eg1 = "arm64-v8a" ; eg2 = "armeabi"
     */
    public static String getCPU() {
        // The first supported ABI is the preferred one; CPU_ABI is used only when the list is
        // empty.
        if (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) {
            return Build.SUPPORTED_ABIS[0];
        }
        return Build.CPU_ABI;
    }


    /**
     * 获取设备号
     */
    public static String getDeviceId(Context context) {
        // Asked again on each call while the stored id is null or empty, so an id that is not yet
        // available is not cached.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = MData.getMmuid(context);
        }
        return deviceId;
    }

    /**
     * 获取用户 id
     */
    public static String getUserId() {
        return ApmGlobals.Instance.getApmGlobals().userId;
    }


    /**
     * 获取 App 分发渠道
     *
     * @return 分发渠道字符串
     */
    public static String getChannel() {
        return ApmGlobals.Instance.getApmGlobals().channel;
    }


    /**
     * 为当前进程分配到的最大内存量
     */
    public synchronized static long getJvmMaxMemory() {
        // Heap ceiling for this runtime in bytes, not device RAM.
        return Runtime.getRuntime().maxMemory();
    }


    /**
     * 获取当前进程已使用的内存
     */
    public synchronized static long getJvmUsedMemory() {
        Runtime runtime = Runtime.getRuntime();
        // Heap in use = heap currently allocated minus its free part, e.g. 64 MB total with 20 MB
        // free gives 44 MB.
        return runtime.totalMemory() - runtime.freeMemory();
    }


    /**
     * -1 means "not read yet". A failed read stores 0, and that 0 is then returned for the rest of
     * the process.
     */
    private static long totalRamInBytes = -1;

    private static long availableRamInBytes = -1;



    public synchronized static long getTotalRamInBytes() {
        if (totalRamInBytes == -1) {
            // A line "MemTotal:   3809036 kB" yields "3809036 kB", upper-cased to "3809036 KB",
            // giving 3809036 * 1024 bytes. A value with no KB, MB or GB suffix leaves bytes at 0.
            String result = extractFieldFromSystemFile(new File("/proc/meminfo"), "MemTotal");
            long bytes = 0;
            if (!TextUtils.isEmpty(result)) {
                result = result.toUpperCase(Locale.US);
                try {
                    if (result.endsWith("KB")) {
                        bytes = convertMemInfoToBytes(result, "KB", 1024);
                    } else if (result.endsWith("MB")) {
                        bytes = convertMemInfoToBytes(result, "MB", 1024 * 1024);
                    } else if (result.endsWith("GB")) {
                        // 1024^3 still fits in an int, and the product is computed as a long
                        // inside convertMemInfoToBytes.
                        bytes = convertMemInfoToBytes(result, "GB", 1024 * 1024 * 1024);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            totalRamInBytes = bytes;
        }
        return totalRamInBytes;
    }



    public synchronized static long getAvailableRamInBytes() {
        // Parsed the same way as MemTotal. Kernels that do not report MemAvailable give a null
        // result and therefore 0.
        String result = extractFieldFromSystemFile(new File("/proc/meminfo"), "MemAvailable");
        long bytes = 0;
        if (!TextUtils.isEmpty(result)) {
            result = result.toUpperCase(Locale.US);
            try {
                if (result.endsWith("KB")) {
                    bytes = convertMemInfoToBytes(result, "KB", 1024);
                } else if (result.endsWith("MB")) {
                    bytes = convertMemInfoToBytes(result, "MB", 1024 * 1024);
                } else if (result.endsWith("GB")) {
                    bytes = convertMemInfoToBytes(result, "GB", 1024 * 1024 * 1024);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // Read again on each call, since available memory changes; the field holds the last reading.
        availableRamInBytes = bytes;
        return availableRamInBytes;
    }

    /**
     * Extracts the field value from /proc/meminfo
     *
     */
    private static String extractFieldFromSystemFile(File file, String firstTokenFilter) {
        String result = null;
        BufferedReader br = null;
        // A missing file gives null without opening anything.
        if (!file.exists()) return result;
        try {
            br = new BufferedReader(new FileReader(file), 1024);
            String line;
            while ((line = br.readLine()) != null) {
                // Splits on the first colon and the whitespace around it; the limit of 2 keeps any
                // later colons inside the value.
                String[] tokens = Pattern.compile("\\s*:\\s*").split(line, 2);
                // The first line whose key matches exactly wins. No match, or an exception while
                // reading, leaves the result null.
                if (1 < tokens.length && tokens[0].equals(firstTokenFilter)) {
                    result = tokens[1];
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            RadarIOUtils.closeStream(br);
        }
        return result;
    }

    static long convertMemInfoToBytes(String memInfo, String spec, int multiplier) {

        // The unit is removed by splitting on it, e.g. "512 MB" split on "MB" gives "512 ",
        // trimmed and multiplied by 1048576. A non-numeric remainder throws NumberFormatException,
        // which the callers catch.
        return Long.parseLong(memInfo.split(spec)[0].trim()) * multiplier;
    }


    /**
     * 获取系统可用内存
     */
    public static long getFreeMem(Context ctx) {
        try {
            // Times the system-service query and logs the duration through RadarDebugger.
            long before = System.currentTimeMillis();
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);
            RadarDebugger.d("获取空闲内存耗时 " + (System.currentTimeMillis() - before));
            // System-wide available memory in bytes; any throwable gives -1.
            return memoryInfo.availMem;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static boolean isInMainProcess(Context context) {
        // The main process carries the package name; other processes of the app have a different
        // name, so this returns false there.
        String processName = getCurrentProcessName(context);
        return TextUtils.equals(context.getPackageName(), processName);
    }

    private static String currentProcessName = null;

    public static String getCurrentProcessName(Context ctx) {
        // Whatever was stored, including "unknown", is returned for the life of the process.
        if (currentProcessName != null) {
            return currentProcessName;
        }
        int pid = android.os.Process.myPid();
        if (ctx != null && pid > 0) {
            FileInputStream in = null;
            try {
                byte[] buffer = new byte[128];
                in = new FileInputStream("/proc/" + pid + "/cmdline");

                // A single read of at most 128 bytes, so longer process names are cut at 128
                // bytes.
                int len = in.read(buffer);
                if (len > 0) {
                    int i;
                    for (i = 0; i < len; i++) {
                        // Stops at the first zero byte, which ends the name in cmdline, or at any
                        // byte outside 7-bit ASCII.
                        if ((buffer[i] & 0xFF) > 128 || buffer[i] <= 0) {
                            break;
                        }
                    }
                    // If the read returned nothing, the field stays null, null is returned and the
                    // next call retries.
                    currentProcessName = new String(buffer, 0, i);
                }
            } catch (Exception ex) {
                // A read failure caches "unknown" permanently.
                currentProcessName = "unknown";
            } finally {
                RadarIOUtils.closeStream(in);
            }
            return currentProcessName;
        }
        // A null context, or a non-positive pid, also caches "unknown".
        currentProcessName = "unknown";
        return currentProcessName;
    }


    /**
     * 获取 Android 设备方向
     */
    public static int getOrientation(Context context) {
        // Portrait maps to 2; landscape and undefined orientations both map to 1.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return 2;
        } else {
            return 1;
        }
    }


    /**
     * 获取内部存储可用率
     */
    public static int getAvailableInternalMemoryRate(){
        try {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long availableBlocks = stat.getAvailableBlocksLong();
            long totalBlocks = stat.getBlockCountLong();
            // Truncated percentage, e.g. 2500 of 10000 blocks gives 25.0 and then 25. With zero
            // total blocks the float division yields NaN or Infinity rather than throwing.
            float availableRate = availableBlocks * 100f / totalBlocks;

            return (int) availableRate;
        }catch (Throwable throwable){
           RadarDebugger.printStackTraces(throwable);
           return -1;
        }
    }

    /**
     * 获取 SD 卡可用率
     */
    public static int getAvailableSDCardMemoryRate() {
        try {
            // Same calculation as the internal storage rate, applied to the primary external
            // storage directory; any failure is logged and gives -1.
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long availableBlocks = stat.getAvailableBlocksLong();
            long totalBlocks = stat.getBlockCountLong();
            float availableRate = availableBlocks * 100f / totalBlocks;

            return (int) availableRate;
        } catch (Throwable throwable) {
            RadarDebugger.printStackTraces(throwable);
            return -1;
        }
    }


    public static String buildThreadInfo(int priority, String state, long id) {
        // e.g. priority 5, state "RUNNABLE", id 12 gives "tid: 12 | state: RUNNABLE | priority:
        // 5".
        return "tid: " + id + " | state: " + state + " | priority: " + priority;
    }




    public static String getPageName(Activity activity) {
        // Short-name variant: the provider's name, or the simple class name as fallback.
        return getPageName(activity, false);
    }

    /**
     * The Pair caches one name per activity: first holds the result when completeName is false,
     * second the result when completeName is true. The WeakHashMap drops an entry once its activity is
     * collected.
     */
    public static String getPageName(Activity activity, boolean completeName) {
        boolean shortName = !completeName;
        Pair<String, String> result  = null;
        // On the very first call the map is created and the lookup skipped, since it is known to
        // be empty.
        if (mActivityStringWeakHashMap == null) {
            mActivityStringWeakHashMap = new WeakHashMap<>();
        }else {
            result  = mActivityStringWeakHashMap.get(activity);
            if (result != null){
                if (shortName && result.first != null){
                    return result.first;
                }
                if (!shortName && result.second != null){
                    return result.second;
                }
            }
        }
        String pageName = null;
        // A registered provider can supply a custom page name; without one, the class name is
        // used.
        IPageNameProvider pageNameProvider = ApmGlobals.Instance.getApmGlobals().pageNameProvider;
        if (pageNameProvider != null) {
            pageName = pageNameProvider.getPageName(activity);
        }

        Class<?> cls = activity.getClass();
        String clsName = cls.getSimpleName();
        String clsFullName = cls.getName();

        // With completeName set, an empty provider result, or one equal to the simple class name, is
        // replaced by the fully qualified name, e.g. "com.example.MainActivity". Without it, the
        // fallback is the simple name "MainActivity".
        if (completeName) {
            pageName = pageName == null || TextUtils.isEmpty(pageName) || clsName.equals(pageName) ? clsFullName : pageName;
        } else {
            pageName = pageName == null || TextUtils.isEmpty(pageName) ? clsName : pageName;
        }
        // The existing Pair is reused, so filling one slot keeps the name already cached in the
        // other.
        if (result == null) result = new Pair<>();
        if (shortName) {
            result.first = pageName;
        } else {
            result.second = pageName;
        }
        mActivityStringWeakHashMap.put(activity, result);
        return pageName;
    }

    /**
     * 设置四大组件是否启用（同步）
     *
     * @param context   上下文
     * @param clazz     组件类
     * @param isEnabled 是否启用
     */
    public static void setEnabledBlocking(
            Context context, Class<?> clazz, boolean isEnabled) {
        try {
            ComponentName componentName = new ComponentName(context, clazz);
            PackageManager pm = context.getPackageManager();

            // DONT_KILL_APP keeps the app's process running after the component state changes. Any
            // failure is logged, not thrown.
            pm.setComponentEnabledSetting(
                    componentName,
                    isEnabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (Throwable e) {
            RadarDebugger.printErrStackTrace(e);
        }

    }

    public static String buildBacktrace(List<StackTraceElement[]> list) {
        // Counts identical backtraces. ArrayMap does not keep insertion order, so output lines may
        // appear in any order.
        Map<String, Integer> stacks = new ArrayMap<>();

        for (StackTraceElement[] stack : list) {
            StringBuilder builder = new StringBuilder();

            int len = stack.length;
            // Frames are appended from the last element to the first, so the outermost caller
            // comes first, joined by ";", e.g. "main;run;work".
            for (int i = len - 1; i >= 0; --i) {
                builder.append(stack[i].toString());
                if (i != 0) builder.append(";");
            }
            String backtrace = builder.toString();

            Integer count = stacks.get(backtrace);
            if (count == null) {
                stacks.put(backtrace, 1);
            } else {
                stacks.put(backtrace, count + 1);
            }
        }

        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Integer> entry : stacks.entrySet()) {
            // One line per distinct backtrace followed by its count, e.g. "main;run;work 3".
            builder.append(entry.getKey()).append(" ").append(entry.getValue()).append("\n");
        }

        return builder.toString();
    }

    public static boolean equal(double d1, double d2) {
        double offset = d1 - d2;
        // Absolute tolerance of 1e-6, e.g. 0.1 + 0.2 against 0.3 differs by about 5.5e-17 and
        // counts as equal. Both bounds are exclusive, and a NaN operand always gives false.
        return offset > -0.000001 && offset < 0.000001;
    }


}
