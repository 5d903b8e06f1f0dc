/*
 * Stores app and per-account settings as key-value pairs through one shared, lazily created
 * instance. Every method opens the preference file again on each call, then either reads with a
 * fixed default or writes through an editor, so the object itself caches nothing. The getString,
 * putString and getStringSet helpers take the file name from the caller; every other method uses
 * "gwell". Writers that call commit block until the file is written; those that call apply return
 * at once and write in the background, and in both cases later reads in this process see the new
 * value immediately. Keys that include AppConstants.accountId read it at the moment of the call,
 * so changing that id switches which stored values every such method sees.
 */
package com.landalia.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.landalia.util.CommonUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Thin wrapper over SharedPreferences. Nearly every value lives in the "gwell" file, opened with
 * mode 0 (private). Keys prefixed with AppConstants.accountId hold one value per account.
 * Unprefixed keys are shared by every account on the device.
 */
public class PreferenceStore {
    /**
     * Set once by getInstance and never reset; no other field exists, so every caller shares this
     * one object.
     */
    private static PreferenceStore instance = null;

    /**
     * Private so that getInstance is the only way to obtain an object.
     */
    private PreferenceStore() {

    }

    /**
     * The method is synchronized, so the first call creates the instance and every later call from
     * any thread gets that same object back.
     */
    public static synchronized PreferenceStore getInstance() {
        if (instance == null) {
            synchronized (PreferenceStore.class) {
                if (instance == null) {
                    instance = new PreferenceStore();
                }
            }
        }

        return instance;
    }

    /**
     * Reads from any preference file named by table_name; a missing key yields an empty string,
     * not null.
     */
    public String getString(Context context, String table_name, String key) {
        SharedPreferences settings = context.getSharedPreferences(table_name, 0);
        return settings.getString(key, "");
    }

    /**
     * Uses apply, so this returns before the value reaches disk, though later reads in this
     * process already see it.
     */
    public void putString(Context context, String table_name, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences(table_name, 0);
        SharedPreferences.Editor localEditor = settings.edit();
        localEditor.putString(key, value);
        localEditor.apply();
    }

    /**
     * A missing key returns a new empty HashSet, so the result is never null for an absent key.
     */
    public Set<String> getStringSet(Context context, String table_name, String key) {
        SharedPreferences settings = context.getSharedPreferences(table_name, 0);
        return settings.getStringSet(key, new HashSet<String>());
    }

    /**
     * The key is the account id followed by fixed text: for account id 123 it is
     * "123last_auto_check_update_time".
     */
    public void setLastAutoCheckUpdateTime(long currentTimeMillis, Context
            context) {
        SharedPreferences settings = context.getSharedPreferences(
                "gwell", 0);
        SharedPreferences.Editor localEditor = settings.edit();
        localEditor.putLong(
                com.landalia.global.AppConstants.accountId
                        + "last_auto_check_update_time",
                currentTimeMillis);
        // commit blocks until the write finishes; its boolean success result is discarded here.
        localEditor.commit();

    }

    /**
     * Returns 0 when the current account has never stored a time.
     */
    public long getLastAutoCheckUpdateTime(Context context) {
        SharedPreferences mySharePreferences = context
                .getSharedPreferences("gwell", 0);
        long time = mySharePreferences.getLong(
                com.landalia.global.AppConstants.accountId
                        + "last_auto_check_update_time", 0);
        return time;
    }

    /**
     * Per-account value under the account id plus "ignore_alarm_time", written synchronously with
     * commit.
     */
    public void setIgnoreAlarmTime(Context context, long time) {
        SharedPreferences settings = context.getSharedPreferences(
                "gwell", 0);
        SharedPreferences.Editor localEditor = settings
                .edit();
        localEditor.putLong(
                com.landalia.global.AppConstants.accountId
                        + "ignore_alarm_time", time);
        localEditor.commit();
    }

    /**
     * Returns 0 when nothing was stored for the current account.
     */
    public long getIgnoreAlarmTime(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                "gwell", 0);
        return settings
                .getLong(
                        com.landalia.global.AppConstants.accountId
                                + "ignore_alarm_time", 0);
    }

    /**
     * The key is prefixed with the current account id, so isAutoStart reads this value back only
     * when it is passed that same id as name.
     */
    public void setAutoStart(Context context, boolean auto) {
        SharedPreferences settings = context.getSharedPreferences("gwell", 0);
        SharedPreferences.Editor localEditor = settings.edit();
        localEditor.putBoolean(com.landalia.global.AppConstants.accountId + "is_auto_start", auto);
        localEditor.commit();
    }

    /**
     * Unlike the other readers, the key prefix comes from the caller rather than
     * AppConstants.accountId; an absent key gives false.
     */
    public boolean isAutoStart(Context context, String name) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "gwell", 0);
        return sharedPreferences.getBoolean(name + "is_auto_start", false);
    }

    /**
     * Stored per account under the account id plus "alarm_time_interval".
     */
    public void setAlarmTimeInterval(Context context, int time) {
        SharedPreferences settings = context.getSharedPreferences(
                "gwell", 0);
        SharedPreferences.Editor localEditor = settings.edit();
        localEditor.putInt(
                com.landalia.global.AppConstants.accountId
                        + "alarm_time_interval", time);
        localEditor.commit();
    }

    /**
     * Returns 10 when the current account has no stored interval.
     */
    public int getAlarmTimeInterval(Context context) {
        SharedPreferences mySharePreferences = context
                .getSharedPreferences("gwell", 0);
        return mySharePreferences.getInt(
                com.landalia.global.AppConstants.accountId
                        + "alarm_time_interval", 10);
    }


    public void setShowNotify(Context context, boolean isShow) {
        SharedPreferences settings = context.getSharedPreferences(
                "gwell", 0);
        SharedPreferences.Editor localEditor = settings.edit();
        localEditor.putBoolean(
                com.landalia.global.AppConstants.accountId
                        + "is_show_notify", isShow);
        localEditor.commit();
    }

    /**
     * Defaults to true, so this returns true until the account stores false.
     */
    public boolean isShowNotify(Context context) {
        SharedPreferences mySharedPreferences = context
                .getSharedPreferences("gwell", 0);
        return mySharedPreferences.getBoolean(
                com.landalia.global.AppConstants.accountId
                        + "is_show_notify", true);
    }

    /**
     * The key has no account prefix; the value is written synchronously with commit.
     */
    public void setRememberPass(Context context, boolean remember) {
        SharedPreferences settings = context.getSharedPreferences(
                "gwell", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("is_remember_pass", remember);
        editor.commit();
    }

    /**
     * Returns true until setRememberPass stores false.
     */
    public boolean isRememberPass(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                "gwell", 0);
        return settings.getBoolean("is_remember_pass", true);
    }

    /**
     * A single value under "recent_login_type" with no account prefix, so the last write from any
     * account wins.
     */
    public void setRecentLoginType(Context context, int type) {
        SharedPreferences settings = context.getSharedPreferences(
                "gwell", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("recent_login_type", type);
        editor.commit();
    }

    /**
     * The setters from here through setABellType take the value before the Context, the reverse of
     * most methods in this class. Each C setting has an A twin whose key differs only in the c_ or
     * a_ prefix after the account id, so the two are stored independently per account.
     */
    public void setCVibrateState(int vibrate_state, Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "gwell", 0);
        SharedPreferences.Editor localEditor = pref.edit();
        localEditor.putInt(com.landalia.global.AppConstants.accountId + "c_vibrate_state",
                vibrate_state);
        localEditor.commit();
    }

    /**
     * Returns 1 when the current account has stored nothing.
     */
    public int getCVibrateState(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "gwell", 0);
        return pref.getInt(com.landalia.global.AppConstants.accountId + "c_vibrate_state", 1);
    }

    public void setAVibrateState(int vibrate_state, Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "gwell", 0);
        SharedPreferences.Editor localEditor = pref.edit();
        localEditor.putInt(com.landalia.global.AppConstants.accountId + "a_vibrate_state",
                vibrate_state);
        localEditor.commit();
    }

    public int getAVibrateState(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "gwell", 0);
        return pref.getInt(com.landalia.global.AppConstants.accountId + "a_vibrate_state", 1);
    }

    /**
     * Key for account 123 is "123c_system_bell"; the A twin uses "123a_system_bell".
     */
    public void setCSystemBell(int system_bell, Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "gwell", 0);
        SharedPreferences.Editor localEditor = pref.edit();
        localEditor.putInt(com.landalia.global.AppConstants.accountId + "c_system_bell",
                system_bell);
        localEditor.commit();
    }

    /**
     * Returns -1 when unset, as do getASystemBell, getCSdBell and getASdBell.
     */
    public int getCSystemBell(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "gwell", 0);
        return pref.getInt(com.landalia.global.AppConstants.accountId + "c_system_bell", -1);
    }

    public void setASystemBell(int system_bell, Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "gwell", 0);
        SharedPreferences.Editor localEditor = pref.edit();
        localEditor.putInt(com.landalia.global.AppConstants.accountId + "a_system_bell",
                system_bell);
        localEditor.commit();
    }

    public int getASystemBell(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "gwell", 0);
        return pref.getInt(com.landalia.global.AppConstants.accountId + "a_system_bell", -1);
    }

    public int getCSdBell(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "gwell", 0);
        return pref.getInt(com.landalia.global.AppConstants.accountId + "c_sd_bell", -1);
    }

    public void setCSdBell(int sd_bell, Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "gwell", 0);
        SharedPreferences.Editor localEditor = pref.edit();
        localEditor.putInt(com.landalia.global.AppConstants.accountId + "c_sd_bell", sd_bell);
        localEditor.commit();
    }

    public int getASdBell(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "gwell", 0);
        return pref.getInt(com.landalia.global.AppConstants.accountId + "a_sd_bell", -1);
    }

    public void setASdBell(int sd_bell, Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "gwell", 0);
        SharedPreferences.Editor localEditor = pref.edit();
        localEditor.putInt(com.landalia.global.AppConstants.accountId + "a_sd_bell", sd_bell);
        localEditor.commit();
    }

    /**
     * Key for account 123 is "123c_selectpos"; the A twin uses "123a_selectpos".
     */
    public void setCSelectPos(int pos, Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "gwell", 0);
        SharedPreferences.Editor localEditor = pref.edit();
        localEditor.putInt(com.landalia.global.AppConstants.accountId + "c_selectpos", pos);
        localEditor.commit();
    }

    /**
     * Returns 0 when unset, the same default as getASelectPos.
     */
    public int getCSelectPos(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "gwell", 0);
        return pref.getInt(com.landalia.global.AppConstants.accountId + "c_selectpos", 0);
    }

    public void setASelectPos(int pos, Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "gwell", 0);
        SharedPreferences.Editor localEditor = pref.edit();
        localEditor.putInt(com.landalia.global.AppConstants.accountId + "a_selectpos", pos);
        localEditor.commit();
    }

    public int getASelectPos(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "gwell", 0);
        return pref.getInt(com.landalia.global.AppConstants.accountId + "a_selectpos", 0);
    }

    public void setCMuteState(int mute_state, Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "gwell", 0);
        SharedPreferences.Editor localEditor = pref.edit();
        localEditor.putInt(com.landalia.global.AppConstants.accountId + "c_mute_state",
                mute_state);
        localEditor.commit();
    }

    /**
     * Returns 1 when unset, the same default as getAMuteState.
     */
    public int getCMuteState(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "gwell", 0);
        return pref.getInt(com.landalia.global.AppConstants.accountId + "c_mute_state", 1);
    }

    public void setAMuteState(int mute_state, Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "gwell", 0);
        SharedPreferences.Editor localEditor = pref.edit();
        localEditor.putInt(com.landalia.global.AppConstants.accountId + "a_mute_state",
                mute_state);
        localEditor.commit();
    }

    public int getAMuteState(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "gwell", 0);
        return pref.getInt(com.landalia.global.AppConstants.accountId + "a_mute_state", 1);
    }

    public void setCBellType(int bell_type, Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "gwell", 0);
        SharedPreferences.Editor localEditor = pref.edit();
        localEditor.putInt(com.landalia.global.AppConstants.accountId + "c_bell_type",
                bell_type);
        localEditor.commit();
    }

    /**
     * Returns 0 when unset, the same default as getABellType.
     */
    public int getCBellType(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "gwell", 0);
        return pref.getInt(com.landalia.global.AppConstants.accountId + "c_bell_type", 0);
    }


    public void setABellType(int bell_type, Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "gwell", 0);
        SharedPreferences.Editor localEditor = pref.edit();
        localEditor.putInt(com.landalia.global.AppConstants.accountId + "a_bell_type",
                bell_type);
        localEditor.commit();
    }

    public int getABellType(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "gwell", 0);
        return pref.getInt(com.landalia.global.AppConstants.accountId + "a_bell_type", 0);
    }

    /**
     * Stores under the caller's key exactly as given, with no account prefix; a caller wanting a
     * per-account value must put the id into key itself.
     */
    public void setBooleanByKey(String key, boolean value, Context context) {
        SharedPreferences pref = context.getSharedPreferences("gwell", 0);
        SharedPreferences.Editor localEditor = pref.edit();
        localEditor.putBoolean(key, value);
        localEditor.commit();
    }

    /**
     * Returns false for an absent key.
     */
    public boolean getBooleanByKey(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("gwell", 0);
        return pref.getBoolean(key, false);
    }

    /**
     * Writes the fixed key "is_email_sendself", which getBooleanByKey can read back by that name.
     */
    public void setEmailSendSelf(Context context, boolean flag) {
        SharedPreferences pref = context.getSharedPreferences("gwell", 0);
        SharedPreferences.Editor localEditor = pref.edit();
        localEditor.putBoolean("is_email_sendself", flag);
        localEditor.commit();
    }

    /**
     * Uses the same file, key handling and default as setBooleanByKey, so both pairs read and
     * write one shared key space.
     */
    public void setBooleanByKey2(String key, boolean value, Context context) {
        SharedPreferences pref = context.getSharedPreferences("gwell", 0);
        SharedPreferences.Editor localEditor = pref.edit();
        localEditor.putBoolean(key, value);
        localEditor.commit();
    }

    /**
     * Returns false for an absent key, exactly as getBooleanByKey does.
     */
    public boolean getBooleanByKey2(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("gwell", 0);
        return pref.getBoolean(key, false);
    }

    public void setMallUrl(Context context, String url) {
        SharedPreferences pref = context.getSharedPreferences("gwell", 0);
        SharedPreferences.Editor localEditor = pref.edit();
        localEditor.putString("mall_url", url);
        localEditor.commit();
    }

    /**
     * Returns null, not an empty string, when no URL was stored.
     */
    public String getMallUrl(Context context) {
        SharedPreferences pref = context.getSharedPreferences("gwell", 0);
        return pref.getString("mall_url", null);
    }

    /**
     * Stores whatever string is passed under "system_message_index", with no account prefix.
     */
    public void setSystemMessageIndex(Context context, String url) {
        SharedPreferences pref = context.getSharedPreferences("gwell", 0);
        SharedPreferences.Editor localEditor = pref.edit();
        localEditor.putString("system_message_index", url);
        localEditor.commit();
    }

    /**
     * Returns null when nothing was stored.
     */
    public String getSystemMessageIndex(Context context) {
        SharedPreferences pref = context.getSharedPreferences("gwell", 0);
        return pref.getString("system_message_index", null);
    }

    public void setNoReadCount(Context context, int size) {
        SharedPreferences pref = context.getSharedPreferences("gwell", 0);
        SharedPreferences.Editor localEditor = pref.edit();
        localEditor.putInt("no_read_count", size);
        localEditor.commit();
    }

    /**
     * Returns 0 when no count was stored.
     */
    public int getNoReadCount(Context context) {
        SharedPreferences pref = context.getSharedPreferences("gwell", 0);
        return pref.getInt("no_read_count", 0);
    }

    public void setFocusZoomTime(Context context, long time) {
        SharedPreferences pref = context.getSharedPreferences("gwell", 0);
        SharedPreferences.Editor localEditor = pref.edit();
        localEditor.putLong("focus_zoom_time", time);
        localEditor.commit();
    }

    /**
     * Returns 0 when no time was stored.
     */
    public long getFocusZoomTime(Context context) {
        SharedPreferences pref = context.getSharedPreferences("gwell", 0);
        return pref.getLong("focus_zoom_time", 0);
    }

    public void setHelpUrl(Context context, String url) {
        SharedPreferences pref = context.getSharedPreferences("gwell", 0);
        SharedPreferences.Editor localEditor = pref.edit();
        localEditor.putString("help_url", url);
        localEditor.commit();
    }

    /**
     * Returns an empty string when unset, whereas getMallUrl returns null.
     */
    public String getHelpUrl(Context context) {
        SharedPreferences pref = context.getSharedPreferences("gwell", 0);
        return pref.getString("help_url", "");
    }


    public void setHelpIndex(Context context, int index) {
        SharedPreferences pref = context.getSharedPreferences("gwell", 0);
        SharedPreferences.Editor localEditor = pref.edit();
        localEditor.putInt("help_index", index);
        localEditor.commit();
    }

    /**
     * Returns 0 when no index was stored.
     */
    public int getHelpIndex(Context context) {
        SharedPreferences pref = context.getSharedPreferences("gwell", 0);
        return pref.getInt("help_index", 0);
    }

    /**
     * Same key space as the other boolean helpers; only the parameter order differs, with the
     * Context first.
     */
    public void setBooleanByKey3(Context context, String key, boolean value) {
        SharedPreferences pref = context.getSharedPreferences("gwell", 0);
        SharedPreferences.Editor localEditor = pref.edit();
        localEditor.putBoolean(key, value);
        localEditor.commit();
    }

    public boolean getBooleanByKey3(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("gwell", 0);
        return pref.getBoolean(key, false);
    }

    /**
     * The key is "WIFI_PWD" followed by contactId and carries no account prefix, so each contact
     * id has one value shared by all accounts; contact 123 gives "WIFI_PWD123".
     */
    public void setWifiPassword(Context context, String contactId, String pwd) {
        SharedPreferences setPwd = context.getSharedPreferences("gwell", 0);
        SharedPreferences.Editor pwdEditor = setPwd.edit();
        pwdEditor.putString("WIFI_PWD" + contactId, pwd);
        pwdEditor.commit();
    }

    /**
     * Returns an empty string when nothing was stored for id.
     */
    public String getWifiPassword(Context context, String id) {
        SharedPreferences pwdPreferences = context.getSharedPreferences("gwell", 0);
        String pwd = pwdPreferences.getString("WIFI_PWD" + id, "");
        return pwd;
    }

    /**
     * The key joins the account id, fixed text and id, so each account keeps its own time per id:
     * account 5 and id 77 give "5CANCLE_FORMAT_TF_CARD_TIME77".
     */
    public void setCancelFormatTfCardTime(Context context, String id, long time) {
        SharedPreferences settings = context.getSharedPreferences("gwell", 0);
        SharedPreferences.Editor localEditor = settings.edit();
        localEditor.putLong(com.landalia.global.AppConstants.accountId + "CANCLE_FORMAT_TF_CARD_TIME" + id, time);
        localEditor.commit();
    }

    /**
     * Returns 0 when this account never stored a time for id.
     */
    public long getCancelFormatTfCardTime(Context context, String id) {
        SharedPreferences settings = context.getSharedPreferences("gwell", 0);
        return settings.getLong(com.landalia.global.AppConstants.accountId + "CANCLE_FORMAT_TF_CARD_TIME" + id, 0);
    }

    /**
     * Only one entry is kept, because each call overwrites "ap_start_time" with id and time joined
     * by '|'. For example, id A and time 1000 become "A|1000", and a null startTime is written as
     * the text "null".
     */
    public void setApStartTime(Context context, String id, Long startTime) {
        SharedPreferences setPwd = context.getSharedPreferences("gwell", 0);
        SharedPreferences.Editor pwdEditor = setPwd.edit();
        pwdEditor.putString("ap_start_time", id + "|" + startTime);
        pwdEditor.apply();
    }

    /**
     * Returns the joined string as stored, or empty when unset; splitting it apart is left to the
     * caller.
     */
    public String getApStartTime(Context context) {
        SharedPreferences apStartTimePreferences = context.getSharedPreferences("gwell", 0);
        String s = apStartTimePreferences.getString("ap_start_time", "");
        return s;
    }

    /**
     * Shares its key space with the other boolean helpers, so the same unset key reads as true
     * through getBooleanDefaultTrue but as false through getBooleanByKey.
     */
    public void setBooleanDefaultTrue(Context context, String key, boolean value) {
        SharedPreferences pref = context.getSharedPreferences("gwell", 0);
        SharedPreferences.Editor localEditor = pref.edit();
        localEditor.putBoolean(key, value);
        localEditor.apply();
    }

    public boolean getBooleanDefaultTrue(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("gwell", 0);
        return pref.getBoolean(key, true);
    }

    /**
     * Written with apply and read back by getAdjustedClarity, which supplies 2 as the default.
     */
    public void setMonitorDefaultClarity(Context context, int clarity) {
        SharedPreferences pref = context.getSharedPreferences("gwell", 0);
        SharedPreferences.Editor localEditor = pref.edit();
        localEditor.putInt("monitor_default_clarity", clarity);
        localEditor.apply();
    }

    // For currentClarity 2 the stored value is reduced to 0 (stored 0 or 2) or 1 (anything else).
    public int getAdjustedClarity(Context context, int currentClarity) {
        // With nothing stored, the default 2 applies, so currentClarity 2 yields 0. Any other
        // currentClarity returns the stored value unchanged: stored 1 with currentClarity 0 gives
        // 1.
        SharedPreferences pref = context.getSharedPreferences("gwell", 0);
        int clarity = pref.getInt("monitor_default_clarity", 2);

        switch (currentClarity) {
            case 2:
                if (clarity != 2 && clarity != 0) {
                    return 1;
                }
                break;
            default:
                return clarity;
        }

        return 0;

    }

    /**
     * A null or empty frag is ignored. Otherwise it must parse as a long: "42" stores 42, while
     * "4x" prints a stack trace and leaves the earlier value in place.
     */
    public void setMallSystemMessageFrag(Context context, String frag) {
        SharedPreferences pref = context.getSharedPreferences("gwell", 0);
        if (!TextUtils.isEmpty(frag)) {
            try {
                long l = Long.parseLong(frag);
                SharedPreferences.Editor localEditor = pref.edit();
                localEditor.putLong("mall_system_message_frag", l);
                localEditor.apply();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns 0 when nothing was stored.
     */
    public long getMallSystemMessageFrag(Context context) {
        SharedPreferences pref = context.getSharedPreferences("gwell", 0);
        return pref.getLong("mall_system_message_frag", 0);
    }

    public void setMallSystemMessageTime(Context context, long time) {
        SharedPreferences pref = context.getSharedPreferences("gwell", 0);
        SharedPreferences.Editor localEditor = pref.edit();
        localEditor.putLong("mall_system_message_time", time);
        localEditor.apply();
    }

    /**
     * Returns 0 when no time was stored.
     */
    public long getMallSystemMessageTime(Context context) {
        SharedPreferences pref = context.getSharedPreferences("gwell", 0);
        return pref.getLong("mall_system_message_time", 0);
    }

    public void setP2pConnectTime(Context context, long time) {
        SharedPreferences pref = context.getSharedPreferences("gwell", 0);
        SharedPreferences.Editor localEditor = pref.edit();
        localEditor.putLong("p2pConnectTime", time);
        localEditor.apply();
    }

    /**
     * Returns 0 when no time was stored.
     */
    public long getP2pConnectTime(Context context) {
        SharedPreferences pref = context.getSharedPreferences("gwell", 0);
        return pref.getLong("p2pConnectTime", 0);
    }

    /**
     * The key is the literal text shown and has no account prefix; isShowGuide returns false until
     * this stores true.
     */
    public void setShowGuide(Context context, boolean isShow) {
        SharedPreferences pref = context.getSharedPreferences("gwell", 0);
        SharedPreferences.Editor localEditor = pref.edit();
        localEditor.putBoolean("03.27.00.22show_guide", isShow);
        localEditor.commit();
    }

    public boolean isShowGuide(Context context) {
        SharedPreferences settings = context.getSharedPreferences("gwell", 0);
        return settings.getBoolean("03.27.00.22show_guide", false);
    }

    /**
     * Stores the text from DeviceLocation.toPreferenceString, which getLocation parses as latitude
     * and longitude separated by '|'.
     */
    public void setLocation(final Context ctx, DeviceLocation deviceLocation) {
        final SharedPreferences pref = ctx.getSharedPreferences("gwell", 0);
        final SharedPreferences.Editor localEditor = pref.edit();
        localEditor.putString("location", deviceLocation.toPreferenceString());
        localEditor.apply();
    }

    /**
     * Returns null when nothing is stored or either number fails to parse; "12.5|3.25" yields
     * latitude 12.5 and longitude 3.25.
     */
    public DeviceLocation getLocation(Context context) {
        DeviceLocation data = null;
        SharedPreferences pref = context.getSharedPreferences("gwell", 0);
        String s = pref.getString("location", "");
        if (!s.equals("")) {
            data = new DeviceLocation();
            // split takes a regular expression, so the pipe is escaped; an unescaped "|" would
            // split between every character.
            String[] split = s.split("\\|");
            try {
                data.setLatitude(Double.parseDouble(split[0]));
                data.setLongitude(Double.parseDouble(split[1]));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return null;
            }
        }
        return data;
    }

    /**
     * One info string per id, with no account prefix.
     */
    public void setDeviceVersionUpdateInfo(final Context ctx, String id, String info) {
        final SharedPreferences pref = ctx.getSharedPreferences("gwell", 0);
        final SharedPreferences.Editor localEditor = pref.edit();
        localEditor.putString("device_version_update_info" + id, info);
        localEditor.apply();
    }

    /**
     * Returns an empty string when no info was stored for id.
     */
    public String getDeviceVersionUpdateInfo(Context ctx, String id) {
        SharedPreferences pref = ctx.getSharedPreferences("gwell", 0);
        return pref.getString("device_version_update_info" + id, "");
    }

    /**
     * The list is flattened into one string by CommonUtils.listToString and rebuilt by
     * CommonUtils.stringToList in getLocationDevices.
     */
    public void setLocationDevices(Context ctx, List<String> locationDevices) {
        SharedPreferences pref = ctx.getSharedPreferences("gwell", 0);
        SharedPreferences.Editor localEditor = pref.edit();
        localEditor.putString("location_devices", CommonUtils.listToString(locationDevices));
        localEditor.apply();
    }

    public List<String> getLocationDevices(Context context) {
        SharedPreferences pref = context.getSharedPreferences("gwell", 0);
        String string = pref.getString("location_devices", "");
        // An absent or empty stored string gives null rather than an empty list, so callers must
        // check for null.
        if (TextUtils.isEmpty(string)) {
            return null;
        } else {
            return CommonUtils.stringToList(string);
        }

    }

    /**
     * The key joins "visitor_permission", the current account id, account and number with no
     * separator; returns 0 when unset.
     */
    public long getVisitorPermission(final Context context, String account, String number) {
        return context.getSharedPreferences("gwell", 0)
                .getLong("visitor_permission" + com.landalia.global.AppConstants.accountId + account + number, 0);
    }

    /**
     * Written with apply; reading it back requires the same account id, account and number.
     */
    public void setVisitorPermission(final Context context, String account, String number, long time) {
        SharedPreferences pref = context.getSharedPreferences("gwell", 0);
        SharedPreferences.Editor localEditor = pref.edit();
        localEditor.putLong("visitor_permission" + com.landalia.global.AppConstants.accountId + account + number, time);
        localEditor.apply();
    }
}
