/*
 * Starts a device data collection run for one account and session, reports its progress through an
 * optional trace callback, and posts the result to a derived upload address. getDeviceInfo builds
 * a ParameterHolder with a fresh request id and start time, checks its input on the caller's
 * thread, then hands the holder to a background task through ThreadUtils. That task fills device
 * identifiers into the holder, builds the payload with getCollectData, derives the URL with
 * prepareUploadUrl and posts with HttpClient. Exceptions from each stage go to the callback
 * instead of the caller.
 */
package com.talvetra.utils.device;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.talvetra.encrypt.MDString;
import com.talvetra.hdata.android.Coded;
import com.talvetra.hdata.android.MDevice;
import com.talvetra.obvavio.MMDevice;
import com.talvetra.utils.network.HttpClient;
import com.talvetra.utils.tools.CollectData;
import com.talvetra.utils.tools.MLog;
import com.talvetra.utils.tools.MMJSON;
import com.talvetra.utils.tools.StringUtils;
import com.talvetra.utils.tools.ThreadUtils;
import com.talvetra.utils.tools.TraceCallBack;
import com.talvetra.utils.tools.TraceData;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Returns at once; collection and upload run later on another thread. The START trace is sent
     * before validation, so a call with an empty sub_id produces START followed by
     * CALL_SDK_FAILED.
     */
    public static void getDeviceInfo(String accountid, String sessionid, String channel, String source, String request_id, String sub_id, TraceCallBack callBack) {

        try {
            String newRequestId = generateRandomIdSafely();
            long requestTime = System.currentTimeMillis();

            ParameterHolder holder = new ParameterHolder(accountid, sessionid, channel, source, request_id, sub_id, newRequestId, requestTime);

            if (callBack != null) {
                callBack.onTraceCallBack(MDeviceKit.getUploadLogTag(), TraceData.constructTraceData(TraceData.LogNode.START_COLLECTION_DATA, holder, ""));
            }

            // A failed check throws into the catch below, so the background task is never queued.
            validateParameters(sub_id);

            ThreadUtils.execute(() -> executeDataCollectionAndUpload(holder, callBack));

        } catch (Exception e) {
            try {
                // The holder from the try block is out of scope here, so a new one is built with
                // an empty generated id and a time of 0.
                ParameterHolder holder = new ParameterHolder(accountid, sessionid, channel, source, request_id, sub_id, "", 0);
                if (callBack != null) {
                    callBack.onTraceCallBack(MDeviceKit.getUploadLogTag(), TraceData.constructTraceData(TraceData.LogNode.CALL_SDK_FAILED, holder, e.getMessage()));
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Both JSON objects get the same common fields and device info; only androidDid is wrapped and
     * passed to Coded.doCommand. A non-empty result is returned as Base64, otherwise the plain
     * report JSON is returned, so callers get either form as a string and cannot tell them apart
     * from the type.
     */
    public static String getCollectData(ParameterHolder holder, TraceCallBack back) {
        
        JSONObject androidDid = new JSONObject();
        
        JSONObject plainReport = new JSONObject();
        
        try {
            // A failure here is only logged; collection goes on with whichever fields were already
            // put.
            populateCommonFields(androidDid, holder);
            populateCommonFields(plainReport, holder);
            
        } catch (JSONException e) {
            MLog.printStackTrace(e);
        }
        
        try {
            String deviceInfo = getJavaDeviceInfo(MDeviceKit.getContext(), holder);

            androidDid.put(MDString.decode(new byte[]{}), deviceInfo);
            
            plainReport.put(MDString.decode(new byte[]{}), deviceInfo);
            
            JSONObject innerPayload = new JSONObject();
            
            innerPayload.put(MDString.decode(new byte[]{}), androidDid.toString());
            
            byte[] encryptedData = Coded.doCommand(innerPayload.toString().getBytes(), 102);
            
            if (encryptedData != null && encryptedData.length > 0) {
                // Base64.DEFAULT inserts line breaks into longer output, so the returned text is
                // multi-line.
                return Base64.encodeToString(encryptedData, Base64.DEFAULT);
            }

            if (back != null) {
                back.onTraceCallBack(MDeviceKit.getUploadLogTag(), TraceData.constructTraceData(TraceData.LogNode.DATA_COLLECTION_FAILED, holder, MDString.decode(new byte[]{}))
                );
            }
            
        } catch (Exception e) {
            handleException(plainReport, e);
        }
        // Reached when the transformed bytes were null or empty, or after an exception whose
        // details handleException added.
        return plainReport.toString();
    }

    /**
     * Any holder field that is null leaves its key absent, because org.json's put removes the
     * mapping for a null value.
     */
    private static void populateCommonFields(JSONObject jsonObject, ParameterHolder holder) throws JSONException {
        jsonObject.put(MDString.decode(new byte[]{}), holder.accountid);
        jsonObject.put(MDString.decode(new byte[]{}), holder.sessionid);
        jsonObject.put(MDString.decode(new byte[]{}), holder.channel);
        jsonObject.put(MDString.decode(new byte[]{}), holder.source);
        jsonObject.put(MDString.decode(new byte[]{}), MDeviceKit.getSDKVersion());
    }

    /**
     * Records the exception's toString followed by each frame as class name, separator and method
     * name; the list renders in its bracketed, comma-separated form.
     */
    private static void handleException(JSONObject errorInfo, Exception e) 
    {
        try {
            List<String> stackTrace = new ArrayList<>();
            for (StackTraceElement element : e.getStackTrace()) {
                String className = element.getClassName();
                String methodName = element.getMethodName();
                stackTrace.add(className + MDString.decode(new byte[]{}) + methodName);
            }
            errorInfo.put(MDString.decode(new byte[]{}), e + MDString.decode(new byte[]{}) + stackTrace);

        } catch (Exception ignored) {
        }
    }

    /**
     * CollectData writes into the MMJSON according to holder.source, and the filled object is
     * returned serialized.
     */
    private static String getJavaDeviceInfo(Context context, ParameterHolder holder) {
        
        MMJSON mmjson = new MMJSON();
        new CollectData(context, mmjson, holder).collectDataToMMJSON(holder.source);
        return mmjson.toString();
    }

    private static String generateRandomIdSafely() 
    {
        try {
            return StringUtils.generateRandomString();
        } catch (Exception e) {
            // Used only if random generation throws; two fallbacks in the same millisecond give
            // the same id.
            return MDString.decode(new byte[]{}) + System.currentTimeMillis();
        }
    }

    /**
     * Rejects a null or empty sub_id and a missing context before any background work, since
     * collection needs MDeviceKit's context.
     */
    private static void validateParameters(String sub_id) {
        
        if (TextUtils.isEmpty(sub_id)) {
            throw new IllegalArgumentException(MDString.decode(new byte[]{}));
        }
        
        if (MDeviceKit.getContext() == null) {
            throw new IllegalArgumentException(MDString.decode(new byte[]{}));
        }
    }

    /**
     * Joins the string produced by Coded.doCommand on urlEntity, the current time, the URL-encoded
     * account id and the caller's request_id (not the generated one). A null account id makes
     * URLEncoder throw, which becomes the RuntimeException caught by
     * executeDataCollectionAndUpload.
     */
    private static String prepareUploadUrl(ParameterHolder holder, JSONObject urlEntity) {
        
        try {
            return new String(Coded.doCommand(urlEntity.toString().getBytes(), 104)) + System.currentTimeMillis() + MDString.decode(new byte[]{}) + URLEncoder.encode(holder.accountid, MDString.decode(new byte[]{}
            )) + MDString.decode(new byte[]{}) + holder.request_id;
        } catch (Exception e) {
            MLog.printStackTrace(e);
            throw new RuntimeException(MDString.decode(new byte[]{}), e);
        }
    }

    private static void executeDataCollectionAndUpload(ParameterHolder holder, TraceCallBack back) {
        try {
            //尝试从MMDevice获取did
            String deviceId = MMDevice.getDeviceID(MDeviceKit.getContext());
            // Without an id from MMDevice, getMMuidV3 reports through its callback; an error sets
            // an empty mmuid instead of leaving the old value.
            if (TextUtils.isEmpty(deviceId)) {
                //没有获取到did，则从hdata库获取mmuid
                MDevice.getMMuidV3(holder.accountid, new MDevice.MmuidCallBack() {
                    @Override
                    public void onMMUIDGetComplete(String mmuid) {
                        holder.setMmuid(mmuid);
                    }

                    @Override
                    public void onMMUIDGetError(Throwable throwable) {
                        holder.setMmuid("");
                    }
                });
            } else {
                holder.setMmuid(deviceId);
            }
            //尝试从MMDevice获取mac信息
            holder.setMacinfo(StringUtils.isEmpty(MMDevice.getMacinfo()) ? "" : MMDevice.getMacinfo());
            //尝试从MMDevice获取oaid
            holder.setOaid(StringUtils.isEmpty(MMDevice.getOAID()) ? "" :MMDevice.getOAID());
            // Only the android id read is guarded on its own; a throw from the MAC or OAID reads
            // goes to the outer catch and stops the upload.
            try {
                //尝试从MMDevice获取androidId
                holder.setAndroid_id(StringUtils.isEmpty(MMDevice.getAndroid_id()) ? "" : MMDevice.getAndroid_id());
            } catch (Exception e) {
                holder.setAndroid_id("");
            }

            JSONObject uploadUrl = new JSONObject();
            // The code is stored in JSON and read back with getInt, so a non-numeric code throws
            // JSONException and the run is reported as DATA_COLLECTION_FAILED.
            uploadUrl.put(MDString.decode(new byte[]{}), MDeviceKit.getUploadUrlCode());

            // isOversea is a shared static flag that each run overwrites.
            MDeviceKit.isOversea =  uploadUrl.getInt(MDString.decode(new byte[]{})) == 28;
            String data = getCollectData(holder, back);
            if (back != null) {
                // Sent even when getCollectData fell back to the plain report.
                back.onTraceCallBack(MDeviceKit.getUploadLogTag(), TraceData.constructTraceData(TraceData.LogNode.DATA_COLLECTION_COMPLETED, holder, ""));
            }
            // The response text from doPost is discarded; network outcomes reach the caller only
            // through the trace callback.
            new HttpClient(prepareUploadUrl(holder, uploadUrl), data).doPost(holder, back);

        } catch (Exception e) {
            if (back != null) {
                back.onTraceCallBack(MDeviceKit.getUploadLogTag(), TraceData.constructTraceData(TraceData.LogNode.DATA_COLLECTION_FAILED, holder, e.getMessage())
                );
            }
        }
    }
}
