package com.mm.rifle;

import com.mm.radar.ApmStrategyKt;
import com.mm.radar.VersionType;

public class CrashHelper {

    /**
     * The strategy used when Rifle.init gets none: builder defaults plus the APM default for vt.
     */
    public static UserStrategy defaultStrategy(VersionType vt) {
        return new UserStrategy.Builder()
                .apmStrategy(ApmStrategyKt.defaultStrategy(vt))
                .build(Global.context);
    }

    /**
     * A failure on Rifle's own worker thread is logged and consumed, so it never takes the game down.
     */
    public static boolean onRifleCrash(Throwable e) {
        CrashLog.e("rifle worker failed");
        CrashLog.printErrStackTrace(e);
        return true;
    }
}
