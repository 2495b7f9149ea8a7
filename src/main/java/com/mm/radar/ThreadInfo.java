/*
 * Serialises one thread's name, id, optional extra info and stack into JSON. toJson asks the
 * provider for stack lines at call time and numbers them in order from 1 as lineId entries under
 * stackList. A null stack array gives an empty stackList, and an empty or null threadInfo is left
 * out.
 */
package com.mm.radar;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thread Info
 */

public class ThreadInfo implements IJson {
    private String threadName;
    private long threadId;
    private IStackTraceProvider stackTracesProvider;
    private String threadInfo;

    public ThreadInfo(String threadName, long threadId, IStackTraceProvider stackTracesProvider) {
        this.threadName = threadName;
        this.threadId = threadId;
        this.stackTracesProvider = stackTracesProvider;
    }

    public ThreadInfo(String threadName, long threadId, String threadInfo, IStackTraceProvider stackTracesProvider) {
        this(threadName, threadId, stackTracesProvider);
        this.threadInfo = threadInfo;
    }

    @Override
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("threadName", threadName);
            result.put("threadId", threadId);
            if (!TextUtils.isEmpty(threadInfo)) {
                result.put("threadInfo", threadInfo);
            }
            JSONArray stackFrames = new JSONArray();
            // stackTracesProvider must be non-null, because a NullPointerException here is not
            // caught by the JSONException handler below.
            String[] stackArray = stackTracesProvider.getStackTraces();
            if (stackArray != null) {
                int index = 1;
                for (String stack : stackArray) {
                    // The index advances even for a null line, so lineId keeps each line's
                    // position in the original array. For example, lines [a, null, b] give b
                    // lineId 3.
                    JSONObject stackFrame = buildStackJson(stack, index);
                    stackFrames.put(stackFrame);
                    index++;
                }
            }

            result.put("stackList", stackFrames);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;

    }

    /**
     * Returns null for a null line and otherwise a two-key object holding lineId and line.
     */
    private static JSONObject buildStackJson(String line, int originalIndex) {
        if (line == null) {
            return null;
        }
        JSONObject stackFrame = new JSONObject();
        try {
            stackFrame.put("lineId", originalIndex);
            stackFrame.put("line", line);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return stackFrame;
    }
}
