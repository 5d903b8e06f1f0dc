/*
 * Reads and writes an upgrade flag and a sync time in the private "deviceinfo" shared preferences
 * through one shared instance. setContext must be called before any other method, because each of
 * them opens the preferences through the stored context.
 */
package com.landalia.util;

import android.content.Context;
import android.content.SharedPreferences;

public class UpgradePrefs {
	private static UpgradePrefs instance;
	private Context context;
	private UpgradePrefs(){}
	public static UpgradePrefs getInstance(){
		if(instance == null)
			instance = new UpgradePrefs();
		return instance;
	}

	public UpgradePrefs setContext(Context context){
		this.context = context;
		return this;
	}

	public UpgradePrefs setUpgradeFlag(String flag){
		SharedPreferences preferences = context.getSharedPreferences(
				"deviceinfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		try {
			// A non-numeric flag such as "abc" is stored as 0, while "3" is stored as 3.
			editor.putInt("myLastUpgradeFlag",Integer.valueOf(flag));
		} catch (NumberFormatException e) {
			editor.putInt("myLastUpgradeFlag",0);
		}
		editor.apply();
		return this;
	}

	public UpgradePrefs setUpgradeFlag(int flag){
		SharedPreferences preferences = context.getSharedPreferences(
				"deviceinfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("myLastUpgradeFlag", flag);
		editor.apply();
		return this;
	}

	public int getUpgradeFlag(){
		SharedPreferences preferences = context.getSharedPreferences(
				"deviceinfo", Context.MODE_PRIVATE);
		// Returns 1 when no flag has been saved yet.
		return preferences.getInt("myLastUpgradeFlag", 1);
	}

	/**
	 * 保存同步时间
	 */
	public void setSyncTime(String time){
		SharedPreferences preferences = context.getSharedPreferences(
				"deviceinfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("synctime", time);
		editor.apply();
	}

	/**
	 * 获取同步时间
	 * @return 同步时间
	 */
	public long getSyncTime(){
		SharedPreferences preferences = context.getSharedPreferences(
				"deviceinfo", Context.MODE_PRIVATE);
		// The time is kept as a string and parsed here. With nothing saved this returns 0, and a
		// non-numeric saved value throws NumberFormatException.
		return Long.valueOf(preferences.getString("synctime", "0"));
	}
}
