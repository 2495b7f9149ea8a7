/*
 * Static helpers that read device, telephony, network, CPU and vendor details from platform
 * services, Build constants, system properties and files under /system, /proc and /sys. They also
 * check app state (installed packages, running processes, foreground status) and can write the
 * clipboard. The OS release, brand and model are cached in public static fields after the first
 * non-empty read, and that read sends the raw value to a supervision log through the AppAsm
 * router; the MAC is cached the same way once a non-empty value is found. Vendor checks cache
 * their answer in private int fields that use -1 for not yet known, 0 for false and 1 for true.
 * Many methods catch failures and return a neutral value such as "", 0, false or "unknown" instead
 * of throwing.
 */
package com.talvetra.mmutil;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.view.Window;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galravan.mdlog.MDLog;
import com.talvetra.mmutil.app.AppContext;
import com.talvetra.mmutil.log.Log4Android;

import info.torvemex.android.appasm.AppAsm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * 设备信息获取的工具类
 */
public class BaseDeviceUtils {
    /**
     * Public caches read by the getters below; an empty or null value counts as not yet read, so
     * the next call repeats the lookup.
     */
    public static String os;
    public static String manufacturer;
    public static String mBrand;
    public static String mac;
    public static String model;
    /**
     * Tri-state cache for isFlyme: -1 not checked yet, 0 no, 1 yes.
     */
    private static int isFlyme = -1;
    /**
     * Same tri-state cache for hasSmartBar; it stays -1 when the lookup fails on an unlisted
     * device, so the check runs again on the next call.
     */
    private static int hasSmartBar = -1;

    /**
     * 获取设备系统版本名称
     */
    public static String getOSVersion() {
        // An empty cache means this is the first call, so the release string is read and logged
        // once; later calls return the cached value without logging.
        if (TextUtils.isEmpty(os)) {
            os = Build.VERSION.RELEASE;
            HashMap<String, String> params = new HashMap<>();
            params.put("version", os);
            try {
                // A logging failure is caught, so a missing router never stops the version from
                // being returned.
                AppAsm.getRouter(SupervisionLoggerRouter.class).log(SupervisionLoggerRouter.SupervisionAct.ACT_OS, params);
            } catch (Throwable e) {
                Log4Android.getInstance().e(e);
            }
        }
        return os;
    }

    /**
     * 获取设备SDK版本
     */
    public static int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * 判断是否为FlyMe系统
     *
     * @return true 为FlyMe 系统，否则为android原生系统或者其他
     */
    public static boolean isFlyme() {
        // A cached answer skips the file read entirely.
        if (isFlyme != -1) {
            return isFlyme == 1;
        }
        // Set to 0 before the read, so any open or parse failure is cached as false and never
        // retried.
        isFlyme = 0;
        FileInputStream is = null;
        try {

            is = new FileInputStream(new File(Environment
                    .getRootDirectory(), "build.prop"));
            Properties props = new Properties();
            props.load(is);

            String manufacturer = props.getProperty("ro.product.manufacturer",
                    null);
            String brand = props.getProperty("ro.product.brand", null);
            // Either the manufacturer or the brand property must equal one fixed vendor name
            // exactly and case-sensitively; a missing property gives null, which never matches.
            if (TextUtils.equals(manufacturer, "Meizu")
                    || TextUtils.equals(brand, "Meizu"))
                isFlyme = 1;

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Closes the stream on both paths; is is still null if the open itself failed.
            IOUtils.closeQuietly(is);
        }

        return isFlyme == 1;

    }

    /**
     * 获取SIM卡的序列号
     */
    public static String getSimSubscriberId() {
        // Without READ_PHONE_STATE the manager is not queried; a denied permission, a missing
        // manager and an exception all return "".
        if (hasPermission(Manifest.permission.READ_PHONE_STATE)) {
            try {
                TelephonyManager tm = (TelephonyManager) AppContext.getContext()
                        .getSystemService(Context.TELEPHONY_SERVICE);

                if (tm != null) {
                    return tm.getSubscriberId();
                }
            } catch (Exception e) {
                Log4Android.getInstance().e(e);
            }
        }

        return "";
    }

    /**
     * 判断手机是否有sim卡
     */
    public static boolean isHasSimCard() {

        try {

            TelephonyManager managerTel = (TelephonyManager) AppContext.getContext().getSystemService(
                    Context.TELEPHONY_SERVICE);

            if (managerTel != null) {
                // Any SIM state other than absent counts as having a card, including unknown,
                // locked or not-ready states.
                return managerTel.getSimState() != TelephonyManager.SIM_STATE_ABSENT;
            }
        } catch (Throwable e) {
            MDLog.printErrStackTrace("BaseDeviceUtils", e);
        }

        // Reached when the manager is null or the call throws.
        return false;

    }

    /**
     * 获取设备的网络类型（2G/2.5G/3G/4G/5G）
     */
    public static String getRadioDetail() {
        try {
            // From API 29 READ_PHONE_STATE is checked before getNetworkType is called; without it
            // the connectivity subtype is used instead, which reports 0 on Wi-Fi.
            if (Build.VERSION.SDK_INT >= 29) {
                if (ActivityCompat.checkSelfPermission(AppContext.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return "" + getNetCodeType();
                }
            }
            TelephonyManager tm = (TelephonyManager) AppContext.getContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Returns the TelephonyManager network-type constant as a decimal string, for example
            // "13" for LTE.
            return "" + tm.getNetworkType();
        } catch (Throwable e) {
            MDLog.printErrStackTrace("BaseDeviceUtils", e);
        }
        // "0" on any failure, the same value as an unknown network type.
        return String.valueOf(0);
    }

    /**
     * 获取设备的网络类型（2G/2.5G/3G/4G/5G）
     */
    public static int getNetCodeType() {
        try {
            ConnectivityManager manager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null) {
                // Wi-Fi, other transports and no network all give 0. Mobile returns the subtype,
                // which uses the same numbering as TelephonyManager network types, so
                // getRadioDetail gets comparable values on both of its paths.
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    return 0;
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return info.getSubtype();
                }
            }
        } catch (Throwable e) {
            MDLog.printErrStackTrace("BaseDeviceUtils", e);
        }
        return 0;
    }


    /**
     * 获取设备当前的电话号码
     */
    public static String getPhoneNumber() {
        try {
            // Permission gate; "" is returned when it is denied, when the manager is missing or
            // when the call throws.
            if (hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager tm = (TelephonyManager) AppContext.getContext()
                        .getSystemService(Context.TELEPHONY_SERVICE);

                if (tm != null) {
                    return tm.getLine1Number();
                }
            }
        } catch (Throwable e) {
            MDLog.printErrStackTrace("BaseDeviceUtils", e);
        }

        return "";
    }

    /**
     * 获取设备sim卡运营商的number
     */
    public static String getSimOperatorNumber() {
        try {
            TelephonyManager tm = (TelephonyManager) AppContext.getContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);

            if (tm != null) {
                // getSimOperator gives the SIM's MCC+MNC digits; getSmsPayOperator and
                // getOperatorStrForReferee match on this exact string.
                return tm.getSimOperator();
            }
        } catch (Throwable e) {
            MDLog.printErrStackTrace("BaseDeviceUtils", e);
        }

        return "";
    }

    /**
     * 获取设备CPU名称
     */
    public static String getCpuName() {
        FileReader fr = null;

        try {
            // Only the first line of /proc/cpuinfo is used.
            fr = new FileReader("/proc/cpuinfo");

            BufferedReader br = new BufferedReader(fr);

            String text = br.readLine();

            // Splits at the first colon followed by whitespace, with limit 2 so later colons stay
            // in the value; "Processor\t: AArch64 Processor rev 4" gives "AArch64 Processor rev 4"
            // in array[1].
            String[] array = text.split(":\\s+", 2);

            for (int i = 0; i < array.length; i++) {
            }
            return array[1];
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(fr);
        }
        // null when the file cannot be opened or read.
        return null;
    }

    /**
     * 获取设备摄像头数
     */
    public static int getCameraNumbers() {

        return Camera.getNumberOfCameras();
    }

    /**
     * 获取设备的android id
     */
    public static String getAndroidId() {
        // "" is the fallback when the secure-settings lookup throws.
        String androidId = "";
        try {
            androidId = Settings.Secure.getString(AppContext.getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Throwable e) {
            Log4Android.getInstance().e(e);
        }

        return androidId;
    }

    /**
     *  获取品牌
     */
    public static String getBrand() {
        // The brand is read and logged only while mBrand is empty.
        if (!TextUtils.isEmpty(mBrand)) {
            return mBrand;
        }
        mBrand = Build.BRAND;
        HashMap<String, String> params = new HashMap<>();
        params.put("brand", mBrand);
        try {
            // Logs the raw Build.BRAND before the fallback below, so an empty brand is logged as
            // empty.
            AppAsm.getRouter(SupervisionLoggerRouter.class).log(SupervisionLoggerRouter.SupervisionAct.ACT_DEVICEINFO, params);
        } catch (Throwable e) {
            Log4Android.getInstance().e(e);
        }
        if (TextUtils.isEmpty(mBrand)) {
            // The placeholder is non-empty, so it is cached and later calls return it without
            // logging again.
            mBrand = "unknown";
        }
        return mBrand;
    }

    /**
     * 获取设备基带信息
     */
    public static String getBaseband() {
        try {
            // SystemProperties is a hidden platform class reached by reflection; its two-argument
            // get is static, which is why the invoker is null.
            Class<?> Jclass = Class.forName("android.os.SystemProperties");
            Object invoker = null;
            Method m_get = null;

            String key = "gsm.version.baseband";
            // Returned when the property is unset, so "no message" means no baseband value, while
            // null means the reflective call failed.
            String default_v = "no message";
            m_get = Jclass.getMethod("get", String.class, String.class);
            Object result = m_get.invoke(invoker, key, default_v);
            if (result != null)
                return result.toString();
        } catch (Throwable e) {
        }
        // Every reflective failure is swallowed and ends here with null.
        return null;
    }

    /**
     * 获取设备Cellid（基站信息）
     */
    public static int getCellid() {

        TelephonyManager tm = (TelephonyManager) AppContext.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);

        int cellid = 0;
        // Without fine-location permission the cell location is not queried and 0 is returned.
        if (ContextCompat.checkSelfPermission(AppContext.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                // A GSM location yields its cell id and a CDMA location yields its base-station
                // id; any other type or a null location leaves 0.
                if (tm.getCellLocation() instanceof GsmCellLocation) {
                    GsmCellLocation info = (GsmCellLocation) tm.getCellLocation();
                    if (info != null) {
                        cellid = info.getCid();
                    }
                } else if (tm.getCellLocation() instanceof CdmaCellLocation) {
                    CdmaCellLocation info = (CdmaCellLocation) tm.getCellLocation();
                    if (info != null) {
                        cellid = info.getBaseStationId();
                    }
                }
            } catch (Exception e) {

            }

        }
        // 0 covers a missing permission, an unknown location type and a swallowed exception alike.
        return cellid;
    }

    /**
     * 获取设备的BSSID（wifi信息）
     */
    public static String getBSSID() {
        try {
            WifiManager wifi = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);

            WifiInfo info = wifi.getConnectionInfo();
            // A null connection info gives ""; exceptions are logged and also give "".
            return info != null ? info.getBSSID() : "";
        } catch (Throwable e) {
            MDLog.printErrStackTrace("BaseDeviceUtils", e);
            return "";
        }
    }

    /**
     * 获取手机短信运营商
     */
    public static String getSmsPayOperator() {
        // Maps the SIM operator code onto one of three carrier labels using the codes listed
        // below; an empty or unlisted code returns "".
        String IMSI = getSimOperatorNumber();
        // 中国移动想充：46000 46002 46007
        // 中国联通：46001 46006
        // 中国电信：46003 46005
        if ("46001".equals(IMSI) || "46006".equals(IMSI)
                ) { // unicom
            return "unicom";
        }
        if ("46000".equals(IMSI) || "46002".equals(IMSI) || "46007".equals(IMSI)) {// mobile
            return "mobile";
        }
        if ("46003".equals(IMSI) || "46005".equals(IMSI)) { // telecom
            return "telecom";
        }
        return "";
    }

    /**
     * 获取设备名称
     */
    public static String getModle() {

        // The model is cached only after a non-empty read; an empty Build.MODEL returns "unknown"
        // without caching, so each such call reads and logs again.
        if (!TextUtils.isEmpty(model)) {
            return model;
        }
        String modle = Build.MODEL;
        HashMap<String, String> params = new HashMap<>();
        params.put("device", modle);
        try {
            AppAsm.getRouter(SupervisionLoggerRouter.class).log(SupervisionLoggerRouter.SupervisionAct.ACT_DEVICE, params);
        } catch (Throwable e) {
            Log4Android.getInstance().e(e);
        }
        if (TextUtils.isEmpty(modle)) {
            return "unknown";
        }

        // Control or non-ASCII characters trigger URL encoding, so the cached model is plain
        // ASCII; "Ωmega 1" becomes "%CE%A9mega+1", while "Pixel 7" has no such character and stays
        // unchanged.
        if (needEncode(modle)) {
            modle = getUTF8String(modle);
        }

        model = modle;
        return modle;
    }

    /**
     * 获取设备制造商
     */
    public static String getManufacturer() {
        // Returns the field only if it already holds a value; the value built below is returned
        // directly to the caller.
        if (!TextUtils.isEmpty(manufacturer)) {
            return manufacturer;
        }
        String mf = Build.MANUFACTURER;
        if (TextUtils.isEmpty(mf)) {
            // The placeholder is plain ASCII, so it never needs encoding.
            mf = "unknow manufacturer";
        }

        if (needEncode(mf)) {
            mf = getUTF8String(mf);
        }

        return mf;
    }

    /**
     * URL-encodes as UTF-8, giving an ASCII-only string; on failure it returns a fixed placeholder
     * instead of the input.
     */
    private static String getUTF8String(String str) {
        try {
            str = URLEncoder.encode(str, "UTF-8");
        } catch (Exception e) {
            str = "momo";
        }
        return str;
    }

    /**
     * True when any char is a control character (0–31) or lies outside printable ASCII (127 and
     * up); null or empty gives false. A tab (9) or 'é' (233) returns true, while plain letters,
     * digits and spaces do not.
     */
    private static boolean needEncode(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        char[] cc = str.toCharArray();

        for (char c : cc) {
            if (c <= 31 || c >= 127) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取设备传感器类型
     */
    public static String getSensorInfo() {
        try {
            SensorManager sm = (SensorManager) AppContext.getContext().getSystemService(
                    Context.SENSOR_SERVICE);
            // TYPE_ALL asks for every sensor on the device.
            List<Sensor> sensors = sm.getSensorList(Sensor.TYPE_ALL);
            String info = "";
            if (sensors != null && sensors.size() > 0) {
                // Only the first two sensor names are used, joined with no separator, for example
                // "AccelerometerGyroscope".
                for (int i = 0; i < sensors.size() && i < 2; i++) {
                    info = info + sensors.get(i).getName();
                }
            }
            if (TextUtils.isEmpty(info)) {
                info = "unknown";
            }
            return info;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Reached only when an exception was caught above.
        return "unknown";
    }

    /**
     * 获取CPU的信息
     */
    public static String getCpuString() {
        // An x86 ABI returns a fixed label without reading any files. Otherwise the name, maximum
        // and minimum frequency are joined with spaces, for example "AArch64 Processor rev 4
        // 1804800 300000". A null name appears as the word "null".
        if (android.os.Build.CPU_ABI.equalsIgnoreCase("x86")) {
            return "Intel";
        }
        return getCpuName() + " " + getMaxCpuFreq() + " " + getMinCpuFreq();

    }

    /**
     * Runs cat in a child process and collects its output in 24-byte chunks, reading cpu0 only.
     * trim removes the newline and any zero chars left from the buffer, since both are at or below
     * U+0020; an IOException gives "N/A".
     */
    private static String getMaxCpuFreq() {
        String result = "";
        ProcessBuilder cmd;
        try {
            String[] args = {"/system/bin/cat",
                    "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
            cmd = new ProcessBuilder(args);
            Process process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] re = new byte[24];
            while (in.read(re) != -1) {
                result = result + new String(re);
            }
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            result = "N/A";
        }
        return result.trim();
    }

    /**
     * Same process as getMaxCpuFreq, reading cpu0's minimum frequency file instead.
     */
    private static String getMinCpuFreq() {
        String result = "";
        ProcessBuilder cmd;
        try {
            String[] args = {"/system/bin/cat",
                    "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq"};
            cmd = new ProcessBuilder(args);
            Process process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] re = new byte[24];
            while (in.read(re) != -1) {
                result = result + new String(re);
            }
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            result = "N/A";
        }
        return result.trim();
    }

    /**
     * These values match TelephonyManager's PHONE_TYPE_* constants, so getPhoneType results can be
     * compared to them directly.
     */
    public static final int PHONE_TYPE_NONE = 0;
    /**
     * Device call phone using the GSM radio.
     */
    public static final int PHONE_TYPE_GSM = 1;
    /**
     * Device call phone using a third-party library
     */
    public static final int PHONE_TYPE_SIP = 3;
    /**
     * Device call phone using the CDMA radio.
     */
    public static final int PHONE_TYPE_CDMA = 2;

    /**
     * 获得phone类型 2 = CDMA 1 = GSM
     */
    public static int getPhoneType() {

        TelephonyManager tm = (TelephonyManager) AppContext.getContext().getSystemService(
                Context.TELEPHONY_SERVICE);
        // -1 when no manager is available, which is distinct from PHONE_TYPE_NONE.
        return tm != null ? tm.getPhoneType() : -1;

    }

    /**
     * 是否是CDMA制式的手机
     */
    public static boolean isCDMAPhone() {
        return getPhoneType() == PHONE_TYPE_CDMA;
    }

    /**
     * 获取手机制式
     */
    public static String getPhoneTypeByRadio() {
        // Both -1 and PHONE_TYPE_NONE fall through to "UNKNOW".
        int phoneType = getPhoneType();
        if (phoneType == PHONE_TYPE_CDMA) {
            return "CDMA";
        } else if (phoneType == PHONE_TYPE_GSM) {
            return "GSM";
        } else if (phoneType == PHONE_TYPE_SIP) {
            return "SIP";
        } else {
            return "UNKNOW";
        }
    }

    public static String getSimOperatorName() {
        TelephonyManager tel = (TelephonyManager) AppContext.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tel != null) {
            // getNetworkOperatorName reports the operator of the network currently registered,
            // which can differ from the SIM's operator when roaming.
            return tel.getNetworkOperatorName();
        } else {
            return "UNKNOW";
        }
    }

    /**
     * 从运营商的number的到运营商，用于接口层上报
     */
    public static String getOperatorStrForReferee() {
        // Uses the same code table as getSmsPayOperator but returns different labels and "other"
        // as the fallback; if the codes change, both methods have to change.
        String IMSI = getSimOperatorNumber();
        // 中国移动想充：46000 46002 46007
        // 中国联通：46001 46006
        // 中国电信：46003 46005
        if ("46001".equals(IMSI) || "46006".equals(IMSI)
                ) {
            return "cnc"; // 中国联通 china net communications
        }
        if ("46000".equals(IMSI) || "46002".equals(IMSI) || "46007".equals(IMSI)) {
            return "cmcc";// 中国移动 china mobile communications corporation
        }
        if ("46003".equals(IMSI) || "46005".equals(IMSI)) {
            return "ctc"; // 中国电信 china telecommunications corporation
        }
        return "other";
    }

    /**
     * 是否是华为手机
     */
    public static boolean isHuaWei() {
        // Exact case-insensitive comparison of Build.MANUFACTURER with a fixed vendor name.
        return Build.MANUFACTURER.equalsIgnoreCase("huawei");
    }

    /**
     * 是否是荣耀手机
     */
    public static boolean isHonor() {
        // Substring match on the lowercased manufacturer, so any manufacturer string containing
        // the word matches.
        return Build.MANUFACTURER.toLowerCase().contains("honor");
    }

    /**
     * 是否是小米手机
     */
    public static boolean isMIUI() {
        return Build.MANUFACTURER.equalsIgnoreCase("xiaomi");
    }


    public static boolean isVivo() {
        return Build.MANUFACTURER.equalsIgnoreCase("vivo");
    }

    public static boolean isOppo() {
        return Build.MANUFACTURER.equalsIgnoreCase("oppo");
    }

    /**
     * 是否支持miui 刘海屏
     */
    private static int isMiUiNotchScreen = -1;

    public static boolean isNotchScreenForMiUi() {
        // Cached after the first read; -1 means not yet read.
        if (isMiUiNotchScreen >= 0) {
            return isMiUiNotchScreen == 1;
        }

        String prop = readSystemProperty("ro.miui.notch", null);
        // Only the exact value "1" counts; an absent, empty or other value caches 0.
        if (!TextUtils.isEmpty(prop) && "1".equals(prop)) {
            isMiUiNotchScreen = 1;
        } else {
            isMiUiNotchScreen = 0;
        }
        return isMiUiNotchScreen == 1;
    }

    public static String readSystemProperty(String propertyName, String defaultValue) {
        Properties props = new Properties();

        // Below API 26 the property is parsed from /system/build.prop; from API 26 on,
        // SystemProperties.get is called by reflection, and an unset property comes back empty, so
        // defaultValue is returned.
        if (Build.VERSION.SDK_INT < 26) {
            try (FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"))) {
                props.load(in);
                return props.getProperty(propertyName, defaultValue);
            } catch (IOException e) {
                MDLog.printErrStackTrace("COMMON", e);
                return defaultValue;
            }
        } else {
            try {
                Class<?> clzSystemProperties = Class.forName("android.os.SystemProperties");
                Method getter = clzSystemProperties.getDeclaredMethod("get", String.class);
                // props is new and empty here, so the helper always falls through to the
                // reflective getter; only this path lowercases the value.
                String propertyValue = invokeGetLowerCaseName(props, getter, propertyName);
                // An empty result is treated as absent and replaced by defaultValue.
                return !TextUtils.isEmpty(propertyValue) ? propertyValue : defaultValue;
            } catch (Exception e) {
                MDLog.printErrStackTrace("COMMON", e);
                return defaultValue;
            }
        }
    }


    /**
     * Takes the value from props when present, otherwise calls the static getter with the name; a
     * failed invocation leaves null. A non-null value is lowercased in the default locale, so
     * "TRUE" becomes "true".
     */
    private static String invokeGetLowerCaseName(Properties props, Method getter, String propertyName) {
        String propertyValue = props.getProperty(propertyName);
        if (propertyValue == null) {
            try {
                propertyValue = (String) getter.invoke(null, new Object[]{propertyName});
            } catch (Exception e) {
            }
        }

        if (propertyValue != null) {
            propertyValue = propertyValue.toLowerCase();
        }
        return propertyValue;
    }


    /**
     * 小米改变 statusbar 字体颜色
     *
     * @param activity
     * @param darkmode 是否把状态栏字体及图标颜色设置为深色
     */
    public static boolean setMiuiStatusBarDarkMode(Activity activity, boolean darkmode) {
        // Only runs when isMIUI matches; other devices return false without touching the window.
        if (BaseDeviceUtils.isMIUI()) {
            Class<? extends Window> clazz = activity.getWindow().getClass();
            try {
                int darkModeFlag = 0;
                // The flag value comes from a vendor-specific hidden LayoutParams class; a missing
                // class, field or method throws, which is caught below and returns false.
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                darkModeFlag = field.getInt(layoutParams);
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                // setExtraFlags takes a value and a mask. With darkmode on, a flag of 16 is passed
                // as (16, 16) and sets the bit; with it off, (0, 16) clears the bit.
                extraFlagField.invoke(activity.getWindow(), darkmode ? darkModeFlag : 0, darkModeFlag);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;


    }

    /**
     * 判断设备是否具有smartbar,如Flyme系统的蓝魔MX2及MX3
     *
     * @return true 具有smartbar
     */
    public static boolean hasSmartBar() {
        // First tries a vendor-added static Build.hasSmartBar() by reflection; if that fails, a
        // short list of device codes decides.
        if (hasSmartBar == -1) {
            try {
                Method method = Class.forName("android.os.Build").getMethod("hasSmartBar");
                hasSmartBar = ((Boolean) method.invoke(null)) ? 1 : 0;
            } catch (Throwable e) {
                // "mx2" is treated as having the bar, and "mx" and "m9" as not; any other device
                // leaves -1, so this call returns false and the reflection is retried next time.
                if (Build.DEVICE.equals("mx2")) {
                    hasSmartBar = 1;
                } else if (Build.DEVICE.equals("mx") || Build.DEVICE.equals("m9")) {
                    hasSmartBar = 0;
                }
            }
        }
        return hasSmartBar == 1;
    }

    /**
     * android6.0里面权限需要特殊处理
     *
     * @param permName
     */
    public static boolean hasPermission(String permName) {

        // Runtime permission check against the app context; the result is logged at info level on
        // every call.
        int permit = ContextCompat.checkSelfPermission(AppContext.getContext(), permName);
        Log4Android.getInstance().i("jdoe hasPermission " + permName + " :" + permit);
        return permit == PackageManager.PERMISSION_GRANTED;

    }

    public static void setClipboardText(CharSequence text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) AppContext.getContext().getSystemService(
                    Context.CLIPBOARD_SERVICE);
            // The clip gets an empty label and replaces the current primary clip; any failure is
            // ignored.
            ClipData clip = ClipData.newPlainText("", text);
            clipboard.setPrimaryClip(clip);
        } catch (Throwable e) {
        }
    }

    /**
     * 判断该应用是否安装
     *
     * @param packageName
     */
    public static boolean checkApkIsInstalled(String packageName) {
        try {
            // A package with no launcher activity counts as not installed, even if it is present.
            Intent intent = null;
            intent = AppContext.getContext().getPackageManager()
                    .getLaunchIntentForPackage(packageName);
            if (intent == null) {
                return false;
            }

            // Also requires the launch intent to resolve to at least one activity that accepts the
            // default category.
            List<ResolveInfo> resolveInfos = AppContext.getContext().getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfos != null && resolveInfos.size() > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable e) {
            MDLog.printErrStackTrace("BaseDeviceUtils", e);
        }
        return false;
    }

    /**
     * 判断单个进行是否运行
     *
     * @param context
     * @param processName
     */
    public static boolean isProcessRunning(Context context, String processName) {
        try {
            ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
            List<RunningAppProcessInfo> processList = am.getRunningAppProcesses();
            if (processList == null) {
                return false;
            }
            for (ActivityManager.RunningAppProcessInfo info : processList) {
                // The process name must match exactly; a null list, no match or an exception
                // returns false.
                if (info.processName.equals(processName)) {
                    return true;
                }
            }
        } catch (Throwable e) {
            MDLog.printErrStackTrace("BaseDeviceUtils", e);
        }

        return false;
    }


    /**
     * 判断应用是否在后台
     *
     * @param context
     * @return true在后台 false在前台
     */
    public static boolean isBackground(Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

            for (RunningAppProcessInfo appProcess : appProcesses) {
                // The app's process is found by its package name; only IMPORTANCE_FOREGROUND
                // counts as foreground, and any other importance, such as visible, counts as
                // background.
                if (appProcess.processName.equals(context.getPackageName())) {
                    if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        return false;
                    } else {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            // An exception, including one from a null process list, reports background, just as a
            // missing process does below.
            return true;
        }
        return true;
    }

    /**
     * 获取设备的mac
     */
    public static String getMAC() {

        // Returns a cached non-empty MAC; otherwise the Wi-Fi connection info is read.
        if (!TextUtils.isEmpty(mac)) {
            return mac;
        }
        try {
            // 获取mac地址：
            WifiManager wifiManager = (WifiManager) AppContext.getContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                String _mac = info.getMacAddress();
                if (!TextUtils.isEmpty(_mac)) {
                    // Only a non-empty value is cached; when none is found, the field keeps its
                    // previous content.
                    mac = _mac;
                }
                // Logs the field on every uncached call where connection info exists, even when no
                // address was found, so a null may be logged.
                logSuperVisionMac(mac);
            }

        } catch (Exception e) {
        }
        // null if no address was ever found; exceptions are swallowed.
        return mac;

    }

    /**
     * Sends a single-entry map through the router; failures are only logged, so callers are
     * unaffected.
     */
    private static void logSuperVisionMac(String mac) {
        HashMap<String, String> params = new HashMap<>();
        params.put("mac", mac);
        try {
            AppAsm.getRouter(SupervisionLoggerRouter.class).log(SupervisionLoggerRouter.SupervisionAct.ACT_MAC, params);
        } catch (Throwable e) {
            Log4Android.getInstance().e(e);
        }
    }

    /**
     * These four methods return constants regardless of device: false, false, true and true.
     */
    public static boolean disableStatusColor() {
        return false;
    }

    public static boolean isMockLocationSet() {
        return false;
    }

    public static boolean isJBVsersion() {
        return true;
    }

    public static boolean isHoneycomb() {
        return true;
    }

}
