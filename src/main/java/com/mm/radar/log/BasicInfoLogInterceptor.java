/*
 * Fills each passed log with device, app and runtime details and returns the same object. Values
 * that cannot change while the process runs (OS version, package name, manufacturer, model, CPU)
 * are read once into a BasicInfo when the interceptor is built. Everything else, such as memory,
 * battery, network and orientation, is read again on every call. Building the interceptor reads
 * ApmGlobals' context, so ApmGlobals must already hold a context by then.
 */
package com.mm.radar.log;

import android.content.Context;
import android.os.Build;

import com.mm.radar.ApmGlobals;
import com.mm.radar.IRadarLog;
import com.mm.radar.pagepath.PageManager;
import com.mm.radar.util.NetworkUtil;
import com.mm.radar.util.RadarUtil;
import com.mm.radar.util.RomUtil;

/**
 * 向输入日志中添加基础信息
 *
 */
public class BasicInfoLogInterceptor implements ILogInterceptor<IRadarLog> {

    /**
     * Built together with the interceptor, so the package-name lookup inside it runs at that
     * moment rather than on the first log.
     */
    private final BasicInfo mBasicInfo = new BasicInfo();

    @Override
    public IRadarLog process(IRadarLog log) {
        ApmGlobals apmGlobals = ApmGlobals.Instance.getApmGlobals();
        Context context = apmGlobals.context;
        long totalRamInBytes = RadarUtil.getTotalRamInBytes();
        // Percentage of RAM free. With 4096 MB total and 1024 MB free, this gives 25.
        int ramLeft = (int) (RadarUtil.getFreeMem(context) * 100f / totalRamInBytes);
        // Every setter returns the log, so the whole chain changes the passed object in place; the
        // package name is written both as package name and as filter.
        log.setAppVersion(RadarUtil.getVersionName())
            .setAppVersionCode(RadarUtil.getVersionCode(context))
            .setDeviceId(RadarUtil.getDeviceId(context))
            .setUserId(RadarUtil.getUserId())
            .setChannel(RadarUtil.getChannel())
            .setSysVerCode(mBasicInfo.sysVerCode)
            .setSysVerName(mBasicInfo.sysVerName)
            .setIsRoot(RadarUtil.isDeviceRoot() ? 1 : 0)
            .setIsForeground(PageManager.getInstance().isAppForeground() ? 1 : 0)
            .setLogTimeMillis(System.currentTimeMillis())
            .setStartTimeMillis(apmGlobals.appStartTimeMills)
            .setPackageName(mBasicInfo.packageName)
            .setFilter(mBasicInfo.packageName)
            .setManufacturer(mBasicInfo.manufacturer)
            .setModel(mBasicInfo.model)
            .setArchitecture(mBasicInfo.architecture)
            .setRamLeft(ramLeft)
            .setMappingMD5(RadarUtil.getMappingMD5())
            .setDeviceOrientation(RadarUtil.getOrientation(context))
            .setDiskLeft(RadarUtil.getAvailableInternalMemoryRate())
            .setSdcardLeft(RadarUtil.getAvailableSDCardMemoryRate())
            .setUserAttributes(apmGlobals.getUserAttributes())
            .setBattery(RadarUtil.getBattery())
            .setRom(RomUtil.getName())
            .setNetwork(NetworkUtil.getNetwork(context));
        return log;
    }

    /**
     * Holds only values that stay fixed for the process, so they are not read again for every log.
     */
    private static class BasicInfo { // 存储基础信息

        private int sysVerCode = Build.VERSION.SDK_INT; // 系统版本号
        private String sysVerName = Build.VERSION.RELEASE; // 系统版本号
        private String packageName = ApmGlobals.Instance.getApmGlobals().context.getPackageName(); // 包名
        private String manufacturer = Build.MANUFACTURER; // 厂商名
        private String model = Build.MODEL; // 设备型号
        private String architecture = RadarUtil.getCPU(); // CPU 类型

    }
}
