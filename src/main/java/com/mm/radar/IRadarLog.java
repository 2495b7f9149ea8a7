/*
 * Base for radar log records. Each instance owns one JSONObject, which the constructor seeds with
 * a random logId, the subclass's type, a platform marker and the SDK version number. Chained
 * setters then fill in device, app and page fields. Every setter writes into that shared object
 * and returns this. A JSONException is logged and swallowed, so a failed put leaves the field out
 * and does not break the chain. toJson hands out the same live object, so later setter calls still
 * change what a caller already holds. Identity rests on the generated logId: equals and hashCode
 * both use it.
 */
package com.mm.radar;

import android.text.TextUtils;

import com.mm.radar.util.RadarDebugger;

import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class IRadarLog implements IJson {

  private final static String LOG_TIME_MILLIS_KEY = "logTimeMillis";
  private final static String START_TIME_MILLIS_KEY = "startTimeMillis";
  private final static String USER_ID_KEY = "userId";
  private final static String APP_VERSION_CODE_KEY = "appVersionCode";
  private final static String APP_VERSION_KEY = "appVersion";
  private final static String MAPPING_MD5_KEY = "mappingMD5";
  private final static String DEVICE_ORIENTATION_KEY = "deviceOrientation";
  private final static String CHANNEL_KEY = "channel";
  private final static String NETWORK_KEY = "network";
  private final static String IS_ROOT_KEY = "isRoot";
  private final static String IS_FOREGROUND_KEY = "isForeground";
  private final static String RAM_LEFT_KEY = "ramLeft";
  private final static String DISK_LEFT_KEY = "diskLeft";
  private final static String SDCARD_LEFT_KEY = "sdcardLeft";
  private final static String BATTERY_KEY = "battery";
  private final static String COMPLETE_PAGE_NAME_KEY = "completePageName";
  private final static String SDK_VERSION_NUMBER_KEY = "sdkVersionNumber";
  private final static String USER_ATTRIBUTES_KEY = "userAttributes";

  /**
   * Protected so subclasses can add their own fields directly; every setter below writes into this
   * same object.
   */
  protected JSONObject mJSONObject;
  private final String logId;

  /**
   * getType() is called here, before any subclass constructor body runs. A subclass must therefore
   * return its type without relying on its own instance fields, which are not yet set at this
   * point.
   */
  public IRadarLog() {
    mJSONObject = new JSONObject();
    logId = UUID.randomUUID().toString();

    try {
      mJSONObject.put("logId", logId);
      mJSONObject.put("logType", getType());
      mJSONObject.put("platform", 1);
      mJSONObject.put(SDK_VERSION_NUMBER_KEY, 3001008L);
    } catch (JSONException e) {
      e.printStackTrace();
    }

  }

  public abstract int getType();

  @Override
  public JSONObject toJson() {
    return mJSONObject;
  }

  /**
   * The string setters pass values straight to JSONObject.put, which removes the key when the
   * value is null. Setting null therefore clears any earlier value instead of storing null.
   */
  public IRadarLog setAppVersion(String appVersion) {
    try {
      mJSONObject.put(APP_VERSION_KEY, appVersion);
    } catch (JSONException e) {
      RadarDebugger.printErrStackTrace(e);
    }
    return this;
  }

  public IRadarLog setAppVersionCode(long appVersionCode) {
    try {
      // Stored as a string and not a number, unlike the other numeric fields: 42 becomes "42".
      mJSONObject.put(APP_VERSION_CODE_KEY, "" + appVersionCode);
    } catch (JSONException e) {
      RadarDebugger.printErrStackTrace(e);
    }
    return this;
  }

  public IRadarLog setDeviceId(String deviceId) {
    try {
      mJSONObject.put("deviceId", deviceId);
    } catch (JSONException e) {
      RadarDebugger.printErrStackTrace(e);
    }
    return this;
  }

  public IRadarLog setSysVerCode(int versionCode) {
    try {
      mJSONObject.put("sysVerCode", versionCode);
    } catch (JSONException e) {
      RadarDebugger.printErrStackTrace(e);
    }
    return this;
  }

  /**
   * 自定义属性
   *
   * @param userAttributesObj JSONObject对象
   */
  public IRadarLog setUserAttributes(JSONObject userAttributesObj) {
    try {
      // Nests the caller's object as it is under userAttributes; passing null removes any
      // attributes set before.
      mJSONObject.put(USER_ATTRIBUTES_KEY, userAttributesObj);
    } catch (JSONException exp) {
      RadarDebugger.printErrStackTrace(exp);
    }
    return this;
  }

  public IRadarLog setSysVerName(String versionName) {
    try {
      mJSONObject.put("sysVerName", versionName);
    } catch (JSONException e) {
      RadarDebugger.printErrStackTrace(e);
    }
    return this;
  }

  public IRadarLog setIsRoot(int isRoot) {
    try {
      mJSONObject.put(IS_ROOT_KEY, isRoot);
    } catch (JSONException e) {
      RadarDebugger.printErrStackTrace(e);
    }
    return this;
  }

  public IRadarLog setIsForeground(int isForeground) {
    try {
      mJSONObject.put(IS_FOREGROUND_KEY, isForeground);
    } catch (JSONException e) {
      RadarDebugger.printErrStackTrace(e);
    }
    return this;
  }

  public IRadarLog setLogTimeMillis(long time) {
    try {
      mJSONObject.put(LOG_TIME_MILLIS_KEY, time);
    } catch (JSONException e) {
      RadarDebugger.printErrStackTrace(e);
    }
    return this;
  }

  public IRadarLog setStartTimeMillis(long time) {
    try {
      mJSONObject.put(START_TIME_MILLIS_KEY, time);
    } catch (JSONException e) {
      RadarDebugger.printErrStackTrace(e);
    }
    return this;
  }

  public IRadarLog setUserId(String userId) {
    try {
      mJSONObject.put(USER_ID_KEY, userId);
    } catch (JSONException e) {
      RadarDebugger.printErrStackTrace(e);
    }
    return this;
  }

  public IRadarLog setPackageName(String packageName) {
    try {
      mJSONObject.put("packageName", packageName);
    } catch (JSONException e) {
      RadarDebugger.printErrStackTrace(e);
    }
    return this;
  }

  public IRadarLog setFilter(String filter) {
    try {
      mJSONObject.put("filter", filter);
    } catch (JSONException e) {
      RadarDebugger.printErrStackTrace(e);
    }
    return this;
  }

  public IRadarLog setManufacturer(String manufacturer) {
    try {
      mJSONObject.put("manufacturer", manufacturer);
    } catch (JSONException e) {
      RadarDebugger.printErrStackTrace(e);
    }
    return this;
  }

  public IRadarLog setModel(String model) {
    try {
      mJSONObject.put("model", model);
    } catch (JSONException e) {
      RadarDebugger.printErrStackTrace(e);
    }
    return this;
  }

  public IRadarLog setArchitecture(String architecture) {
    try {
      mJSONObject.put("architecture", architecture);
    } catch (JSONException e) {
      RadarDebugger.printErrStackTrace(e);
    }
    return this;
  }

  public IRadarLog setChannel(String channel) {
    try {
      mJSONObject.put(CHANNEL_KEY, channel);
    } catch (JSONException e) {
      RadarDebugger.printErrStackTrace(e);
    }
    return this;
  }

  public IRadarLog setMappingMD5(String md5) {
    try {
      mJSONObject.put(MAPPING_MD5_KEY, md5);
    } catch (JSONException e) {
      RadarDebugger.printErrStackTrace(e);
    }
    return this;
  }

  public IRadarLog setDeviceOrientation(int orientation) {
    try {
      mJSONObject.put(DEVICE_ORIENTATION_KEY, orientation);
    } catch (JSONException e) {
      RadarDebugger.printErrStackTrace(e);
    }
    return this;
  }

  public IRadarLog setRamLeft(int ramLeft) {
    try {
      mJSONObject.put(RAM_LEFT_KEY, ramLeft);
    } catch (JSONException e) {
      RadarDebugger.printErrStackTrace(e);
    }
    return this;
  }

  public IRadarLog setDiskLeft(int diskLeft) {
    try {
      mJSONObject.put(DISK_LEFT_KEY, diskLeft);
    } catch (JSONException e) {
      RadarDebugger.printErrStackTrace(e);
    }
    return this;
  }

  public IRadarLog setSdcardLeft(int sdcardLeft) {
    try {
      mJSONObject.put(SDCARD_LEFT_KEY, sdcardLeft);
    } catch (JSONException e) {
      RadarDebugger.printErrStackTrace(e);
    }
    return this;
  }

  public IRadarLog setBattery(int battery) {
    try {
      mJSONObject.put(BATTERY_KEY, battery);
    } catch (JSONException e) {
      RadarDebugger.printErrStackTrace(e);
    }
    return this;
  }

  public IRadarLog setNetwork(String network) {
    try {
      mJSONObject.put(NETWORK_KEY, network);
    } catch (JSONException e) {
      RadarDebugger.printErrStackTrace(e);
    }
    return this;
  }

  public IRadarLog setRom(String rom) {
    try {
      mJSONObject.put("rom", rom);
    } catch (JSONException e) {
      RadarDebugger.printErrStackTrace(e);
    }
    return this;
  }

  public IRadarLog setCompletePageName(String completePageName) {
    try {
      mJSONObject.put(COMPLETE_PAGE_NAME_KEY, completePageName);
    } catch (JSONException e) {
      RadarDebugger.printErrStackTrace(e);
    }
    return this;
  }

  /**
   * Uses logId, so the result agrees with equals.
   */
  @Override
  public int hashCode() {
    return logId.hashCode();
  }

  public String getLogId() {
    return logId;
  }

  /**
   * optString gives an empty string, not null, when no page name was ever set.
   */
  public String getCompletePageName() {
    return mJSONObject.optString(COMPLETE_PAGE_NAME_KEY);
  }

  /**
   * Two logs are equal when they share both type and logId. Because each logId is a fresh random
   * UUID, separate instances differ unless rewriteInfo or a subclass changes matters. Any object
   * that is not an IRadarLog falls through to Object.equals, which is reference equality and so
   * returns false.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof IRadarLog) {
      IRadarLog compare = (IRadarLog) obj;
      return getType() == compare.getType() && TextUtils.equals(logId, compare.logId);
    }
    return super.equals(obj);
  }

  /**
   * Copies every key of obj into this log and overwrites values already present. For example, a
   * log holding {a:1,b:2} merged with {b:3,c:4} becomes {a:1,b:3,c:4}. A null obj does nothing,
   * and a key whose put fails is skipped without stopping the rest. A copied "logId" key changes
   * only the JSON, not the logId field that equals and hashCode use.
   */
  protected void rewriteInfo(JSONObject obj) {
    if (obj == null) {
      return;
    }
    Iterator<String> keys = obj.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      try {
        mJSONObject.put(key, obj.opt(key));
      } catch (JSONException e) {
        RadarDebugger.printErrStackTrace(e);
      }
    }
  }
}
