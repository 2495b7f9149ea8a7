/*
 * Turns the system's ANR text into an ANR object and fills an ANRLog from it. ConfirmANR uses
 * matchInformation to parse the reason line and the CPU lines for this process. captureANRMessage
 * and findError poll ActivityManager for a process in NOT_RESPONDING state and take its long
 * message. configANRLog copies the ANR and PageManager's current page information into a log.
 */
package com.mm.radar.log.anr;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.mm.radar.ApmGlobals;
import com.mm.radar.pagepath.PageManager;
import com.mm.radar.util.RadarDebugger;

import java.util.List;

public class ANRUtil {

    /**
     * Availability, stacks and message are set before any parsing. A parsing failure, caught
     * below, therefore still builds an available ANR that keeps the raw message, with 0.0 CPU
     * rates and no reason. A null message skips parsing altogether.
     */
    public static ANR ConfirmANR(String captureANRMessage, IANRStackTraceProvider allStackTrace) {
        ANR.Builder builder = new ANR.Builder();
        try {
            builder.allStackInfo(allStackTrace);
            builder.ANRMessage(captureANRMessage);
            builder.isAvailable(true);
            if (captureANRMessage != null) {
                Object[] objects = matchInformation(captureANRMessage);
                if (objects != null) {
                    RadarDebugger.d("cpu before: %f%%", objects[0]);
                    RadarDebugger.d("cpu after: %f%%", objects[1]);
                    RadarDebugger.d("anr reason: %s", objects[2]);
                    if (objects[0] != null) {
                        // objects holds percent figures, and dividing by 100 gives a fraction, so
                        // 37.0 becomes 0.37.
                        builder.cpuRateBefore(Double.parseDouble("" + objects[0]) / 100);
                    }
                    if (objects[1] != null) {
                        builder.cpuRateAfter(Double.parseDouble("" + objects[1]) / 100);
                    }
                    builder.ANRReason((String) objects[2]);
                }
                RadarDebugger.d("ANR Message: \n %s", captureANRMessage);
            }
        } catch (Throwable e) {
            RadarDebugger.d("handle anr error  ");
            RadarDebugger.printErrStackTrace(e);
        }
        return builder.build();
    }

    /**
     * Returns {cpuBefore, cpuAfter, reason}, any of which may be null, or returns null entirely if
     * a line fails to parse. CPU lines count only after the first "Reason:" line and only when
     * they contain this process's "pid/package". The first such line gives cpuBefore, and each
     * later one overwrites cpuAfter.
     */
    private static Object[] matchInformation(String captureANRMessage) {
        long startMillis = System.currentTimeMillis();
        Object[] objects = null;
        try {
            String pid = "" + Process.myPid();
            String[] lines = captureANRMessage.split("\\n");
            boolean isReasonMatch = false;
            boolean isCpuMatch = false;
            String cpuBefore = null;
            String cpuAfter = null;
            String reason = null;
            Context context = ApmGlobals.Instance.getApmGlobals().context;
            String targetApp = pid + "/" + context.getPackageName();
            for (String line : lines) {
                if (!isReasonMatch && line.startsWith("Reason:")) {
                    // Takes everything after the first colon, trimmed, so "Reason: Input
                    // dispatching timed out" yields "Input dispatching timed out".
                    reason = line.substring(line.indexOf(":") + 1, line.length()).trim();
                    isReasonMatch = true;
                } else if (isReasonMatch && line.contains(targetApp)) {
                    if (!isCpuMatch) {
                        line = line.trim();
                        // Takes the figure before the first %, so the trimmed line "37% 1234/pkg:
                        // 30% user + 7% kernel" gives "37". A matching line with no % makes
                        // substring throw, which aborts the whole parse.
                        cpuBefore = line.substring(0, line.indexOf("%"));
                        isCpuMatch = true;
                    } else {
                        line = line.trim();
                        cpuAfter = line.substring(0, line.indexOf("%"));
                    }
                }
            }
            objects = new Object[3];
            if (cpuBefore != null) {
                // Negative figures are clamped to 0.
                objects[0] = Math.max(0.0D, Double.parseDouble(cpuBefore));
            }
            if (cpuAfter != null) {
                objects[1] = Math.max(0.0D, Double.parseDouble(cpuAfter));
            }
            if (reason != null) {
                objects[2] = reason;
            }
        } catch (Exception e) {
            RadarDebugger.printErrStackTrace(e);
        }
        RadarDebugger.d("matchInformation time: " + (System.currentTimeMillis() - startMillis));
        return objects;
    }

    /**
     * Repeats findError until it finds an entry or 10 seconds have passed since timeBegin. The
     * message is accepted only when the erroring process is this one; otherwise null is returned.
     */
    private static String captureANRMessage(Context context) {
        String anrMessage = null;
        ActivityManager.ProcessErrorStateInfo errorStateInfo = null;
        long timeBegin = System.currentTimeMillis();
        do {
            errorStateInfo = findError(context, 1000 * 2);
        } while (errorStateInfo == null && System.currentTimeMillis() - timeBegin < 1000 * 10);
        if (errorStateInfo == null) {
            RadarDebugger.d("do not find anr message!");
        } else {
            int pid = Process.myPid();
            if (errorStateInfo.pid == pid) {
                anrMessage = errorStateInfo.longMsg;
            }
        }
        return anrMessage;
    }

    /**
     * Returns the first NOT_RESPONDING entry reported for any process, or null. The loop runs
     * while loopTime <= timeoutMills with no pause, so 2000 allows up to 2001 queries, and a
     * negative value is clamped so exactly one query is made.
     */
    private static ActivityManager.ProcessErrorStateInfo findError(Context context,
                                                            long timeoutMills) {
        if (timeoutMills < 0) {
            timeoutMills = 0;
        }
        int loopTime = 0;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        do {
            if (loopTime % 2000 == 0) {
                RadarDebugger.d("main thread block, waiting anr info!");
            }
            List<ActivityManager.ProcessErrorStateInfo> procs = am.getProcessesInErrorState();
            if (procs != null) {
                for (ActivityManager.ProcessErrorStateInfo procErrState : procs) {
                    if (procErrState.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
                        return procErrState;
                    }
                }
            }
            loopTime++;
        } while (loopTime <= timeoutMills);
        RadarDebugger.d("waiting finished!");
        return null;
    }

    /**
     * A null anr is allowed. The complete page name, page name and path reflect PageManager's
     * state at call time.
     */
    public static void configANRLog(ANRLog anrLog, ANR anr) {
        anrLog.setAnr(anr);
        anrLog.setCompletePageName(PageManager.getInstance().getLastActivityCompleteName());
        anrLog.setPageName(PageManager.getInstance().getLastActivityName());
        anrLog.setPagePath(PageManager.getInstance().getAllPaths());
    }
}
