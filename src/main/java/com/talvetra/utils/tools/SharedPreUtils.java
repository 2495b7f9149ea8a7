package com.talvetra.utils.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvetra.utils.device.MDeviceKit;

public class SharedPreUtils {
	/**
	 * 存储指定content数据数据
	 * @param sharedName  表名称
	 * @param key  字段名
	 * @param value  值
	 * @return
	 */
	public static boolean putInt(String sharedName,String key,int value){
		SharedPreferences sharedPreferences = null;
		SharedPreferences.Editor editor = null;
		try {
			sharedPreferences = MDeviceKit.getContext().getSharedPreferences(sharedName, Context.MODE_PRIVATE);
			editor = sharedPreferences.edit();
			editor.putInt(key, value);
			return editor.commit();
		} catch (Exception e) {
			MLog.printStackTrace(e);
			return false;
		}
	}
	/**
	 * 存储指定content数据数据
	 * @param sharedName  表名称
	 * @param key  字段名
	 * @param value  值
	 * @return
	 */
	public static boolean putFloat(String sharedName,String key,float value){
		SharedPreferences sharedPreferences = null;
		SharedPreferences.Editor editor = null;
		try {
			sharedPreferences = MDeviceKit.getContext().getSharedPreferences(sharedName, Context.MODE_PRIVATE);
			editor = sharedPreferences.edit();
			editor.putFloat(key, value);
			return editor.commit();
		} catch (Exception e) {
			MLog.printStackTrace(e);
			return false;
		}
	}
	/**
	 * 存储指定content数据数据
	 * @param sharedName  表名称
	 * @param key  字段名
	 * @param value  值
	 * @return
	 */
	public static boolean putLong(String sharedName,String key,long value){
		SharedPreferences sharedPreferences = null;
		SharedPreferences.Editor editor = null;
		try {
			sharedPreferences = MDeviceKit.getContext().getSharedPreferences(sharedName, Context.MODE_PRIVATE);
			editor = sharedPreferences.edit();
			editor.putLong(key, value);
			return editor.commit();
		} catch (Exception e) {
			MLog.printStackTrace(e);
			return false;
		}
	}
	/**
	 * 存储指定content数据数据
	 * @param sharedName  表名称
	 * @param key  字段名
	 * @param value  值
	 * @return
	 */
	public static boolean putString(String sharedName,String key,String value){
		SharedPreferences sharedPreferences = null;
		SharedPreferences.Editor editor = null;
		try {
			sharedPreferences = MDeviceKit.getContext().getSharedPreferences(sharedName, Context.MODE_PRIVATE);
			editor = sharedPreferences.edit();
			editor.putString(key, value);
			return editor.commit();
		} catch (Exception e) {
			MLog.printStackTrace(e);
			return false;
		}
	}
	/**
	 * 获取指定content数据数据
	 * @param sharedName  表名称
	 * @param key  字段名
	 * @return
	 */
	public static int getInt(String sharedName,String key){
		SharedPreferences sharedPreferences = null;
		try {
			sharedPreferences = MDeviceKit.getContext().getSharedPreferences(sharedName, Context.MODE_PRIVATE);
			return sharedPreferences.getInt(key, -1);
		} catch (Exception e) {
			MLog.printStackTrace(e);
			return -1;
		}
	}
	/**
	 * 获取指定content数据数据
	 * @param sharedName  表名称
	 * @param key  字段名
	 * @return
	 */
	public static float getFloat(String sharedName,String key){
		SharedPreferences sharedPreferences = null;
		try {
			sharedPreferences = MDeviceKit.getContext().getSharedPreferences(sharedName, Context.MODE_PRIVATE);
			return sharedPreferences.getFloat(key, -1);
		} catch (Exception e) {
			MLog.printStackTrace(e);
			return -1;
		}
	}
	/**
	 * 获取指定content数据数据
	 * @param sharedName  表名称
	 * @param key  字段名
	 * @return
	 */
	public static long getLong(String sharedName,String key){
		SharedPreferences sharedPreferences = null;
		try {
			sharedPreferences = MDeviceKit.getContext().getSharedPreferences(sharedName, Context.MODE_PRIVATE);
			return sharedPreferences.getLong(key, -1);
		} catch (Exception e) {
			MLog.printStackTrace(e);
			return -1;
		}
	}
	/**
	 * 获取指定content数据数据
	 * @param sharedName  表名称
	 * @param key  字段名
	 * @return
	 */
	public static String getString(String sharedName,String key){
		SharedPreferences sharedPreferences = null;
		try {
			sharedPreferences = MDeviceKit.getContext().getSharedPreferences(sharedName, Context.MODE_PRIVATE);
			return sharedPreferences.getString(key,null);
		} catch (Exception e) {
			MLog.printStackTrace(e);
			return null;
		}
	}
}
