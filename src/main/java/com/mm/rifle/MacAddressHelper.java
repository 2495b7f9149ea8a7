package com.mm.rifle;

/**
 * Whether crash reports may carry the device's MAC address, and reading it once per start.
 */
public class MacAddressHelper {
    public static volatile boolean canReadMacAddress = true;

    public static void setCanReadMacAddress(boolean canRead) {
        canReadMacAddress = canRead;
        tryReportCodeBoot();
    }

    /**
     * Puts the MAC address into the common info of the reports, on Rifle's worker, if allowed.
     */
    public static void tryReportCodeBoot() {
        if (!canReadMacAddress || Global.commonInfo.macAddress != null) return;
        ThreadUtils.execute(() -> {
            try {
                Global.commonInfo.macAddress = com.talvetra.obvavio.device.MacAddressHelper.getMacAddress();
            } catch (Throwable e) {
                CrashLog.e("mac address not readable: " + e);
            }
        });
    }
}
