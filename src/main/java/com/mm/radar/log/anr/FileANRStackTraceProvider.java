/*
 * Parses a thread-dump text file into the same SimpleThreadInfo-to-stack map that the live
 * provider builds. Reading starts at a "version: radar_anr" line or at the line naming this
 * process's pid. It then alternates between looking for a thread header containing "tid=" and
 * collecting that thread's lines until a blank line closes the block. The main thread is
 * recognised from its stack frames, not its name. Entries go into a HashMap with no fixed order,
 * and ANRLog moves the main thread to the front.
 */
package com.mm.radar.log.anr;

import android.os.Process;

import com.mm.radar.IStackTraceProvider;
import com.mm.radar.util.RadarDebugger;
import com.mm.radar.util.RadarIOUtils;
import com.mm.radar.util.RadarUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileANRStackTraceProvider implements IANRStackTraceProvider {

    private File traceFile;

    public FileANRStackTraceProvider(File traceFile) {
        this.traceFile = traceFile;
    }

    @Override
    public Map<SimpleThreadInfo, IStackTraceProvider> getStackTraceProviderMap() {
        RadarDebugger.d("getStackTraceProviderMap");
        // The map is returned as it stands even after an IOException, holding the threads parsed
        // up to that point.
        Map<SimpleThreadInfo, IStackTraceProvider> stackTraceProviderMap = new HashMap<>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(traceFile)));
            String line;
            boolean isStart = false;
            boolean isFoundKeyInfo = false;
            SimpleThreadInfo info = null;
            int appPid = Process.myPid();
            String startTag = "pid " + appPid;
            String endTag = "end " + appPid;
            List<String> stackTraces = new ArrayList<>();
            // A thread block still open at end of file is never stored, because blocks are saved
            // only on a blank line.
            while ((line = reader.readLine()) != null) {
                // Everything before the start line is ignored, and this check runs only until it
                // first matches.
                if (!isStart && (line.startsWith("version: radar_anr") || line.contains(startTag))) {
                    RadarDebugger.d("read trace file start");
                    isStart = true;
                    continue;
                }
                if (isStart) {
                    // Between thread blocks, a header opens a block, the end tag for this pid
                    // stops reading, and any other line is skipped.
                    if (!isFoundKeyInfo) {
                        if (line.contains("tid=")) {
                            //"Binder_3" prio=5 tid=18 Runnable
                            String regex = "\"(.*)\".*prio=(\\d+).*tid=(\\d+)\\s(.*)";
                            Pattern pattern = Pattern.compile(regex);
                            Matcher matcher = pattern.matcher(line);
                            // For the example header above, the groups are name Binder_3, priority
                            // 5, tid 18 and state Runnable. If the header does not match, info
                            // stays null but the block is still entered, so its lines are read and
                            // then discarded at the next blank line.
                            if (matcher.find()) {
                                String name = matcher.group(1);
                                String priority = matcher.group(2);
                                String tid = matcher.group(3);
                                String threadInfoAndState = matcher.group(4);
                                info = new SimpleThreadInfo(name, Long.parseLong(tid),
                                        RadarUtil.buildThreadInfo(Integer.parseInt(priority), threadInfoAndState,
                                                Long.parseLong(tid)), false);
                                stackTraces.clear();
                            }
                            isFoundKeyInfo = true;
                        } else if (line.contains(endTag)) {
                            RadarDebugger.d("read trace file finish");
                            break;
                        }
                        continue;
                    }
                    //stack trace for info
                    if (line.trim().equals("")) {
                        if (info != null) {
                            final String[] strings = stackTraces.toArray(new String[0]);
                            stackTraceProviderMap.put(info, new IStackTraceProvider() {
                                @Override
                                public String[] getStackTraces() {
                                    return strings;
                                }
                            });
                        }
                        isFoundKeyInfo = false;
                        stackTraces.clear();
                        info = null;
                        continue;
                    }
                    line = line.trim();
                    // Frame lines have "at " removed. A frame in android.app.ActivityThread.main
                    // marks this thread as the main one.
                    if (line.startsWith("at ")) {
                        line = line.replace("at ", "");
                        if (info != null) {
                            if (line.contains("android.app.ActivityThread.main")) {
                                info.setMainThread(true);
                            }
                        }
                    } else {
                        // Non-frame lines starting with |, kernel: or ( are dropped, and any other
                        // line is kept in the stack.
                        if (line.startsWith("|")) {
                            continue;
                        }
                        if (line.startsWith("kernel:")) {
                            continue;
                        }
                        if (line.startsWith("(")) {
                            continue;
                        }
                    }
                    stackTraces.add(line);
                }
            }
        } catch (IOException e) {
            RadarDebugger.printStackTraces(e);
        } finally {
            RadarIOUtils.closeAllQuietly(reader);
        }
        return stackTraceProviderMap;
    }
}
