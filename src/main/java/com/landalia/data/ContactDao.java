/*
 * Gives static, Context-taking access to one SQLite database: db() lazily builds a single DbHelper
 * on the application context and returns its writable database, which every method here uses.
 * DbHelper.onCreate creates the tables of two other DAOs first, then the contact, alarm-record and
 * defence-area tables from column maps. The contact, alarm and area methods run SQL against those
 * tables directly, while the hotspot and login-record calls hand the database to DeviceDao and
 * WechatLoginDao. Every query and write is scoped by an activeUser or deviceId that the caller
 * passes in.
 */
package com.landalia.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The database facade: each call builds the table DAO over the one open database.
 */
public final class ContactDao {

    private static final String DB_NAME = "landalia.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_CONTACT = "contact";
    private static final String TABLE_ALARM = "alarm_record";
    private static final String TABLE_AREA = "defence_area";

    /**
     * Shared by all calls and guarded by the class lock that db() takes.
     */
    private static DbHelper helper;

    private ContactDao() {
    }

    static class DbHelper extends SQLiteOpenHelper {

        /**
         * The application context the helper was built with; db() compares it by identity to
         * decide whether to rebuild the helper.
         */
        final Context context;

        DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // SQLiteOpenHelper calls this only when the database file is first created at
            // DB_VERSION, so changes to these definitions do not reach an existing file by
            // themselves.
            db.execSQL(DeviceDao.createTableSql());
            db.execSQL(WechatLoginDao.createTableSql());

            HashMap<String, String> contact = new HashMap<String, String>();
            // The id column gives each contact row an increasing key, and findAllByUser orders by
            // it, so contacts come back in insertion order.
            contact.put("id", "integer PRIMARY KEY AUTOINCREMENT");
            contact.put("contactId", "varchar");
            contact.put("activeUser", "varchar");
            contact.put("contactName", "varchar");
            contact.put("contactPassword", "varchar");
            contact.put("userPassword", "varchar");
            contact.put("contactType", "integer");
            contact.put("subType", "integer");
            contact.put("modifyTime", "varchar");
            contact.put("dropFlag", "integer");
            contact.put("permission", "integer");
            contact.put("deviceInfoVersion", "varchar");
            contact.put("source", "integer");
            contact.put("capability", "integer");
            contact.put("customId", "integer");
            contact.put("mac", "varchar");
            db.execSQL(TableSqlBuilder.createTableSql(TABLE_CONTACT, contact));

            HashMap<String, String> alarm = new HashMap<String, String>();
            alarm.put("id", "integer PRIMARY KEY AUTOINCREMENT");
            alarm.put("activeUser", "varchar");
            alarm.put("deviceId", "varchar");
            alarm.put("alarmType", "integer");
            alarm.put("alarmGroup", "integer");
            alarm.put("alarmItem", "integer");
            alarm.put("alarmTime", "integer");
            db.execSQL(TableSqlBuilder.createTableSql(TABLE_ALARM, alarm));

            HashMap<String, String> area = new HashMap<String, String>();
            // This table has no key column, so a device can hold several rows for one (areaGroup,
            // areaItem); findDefenceArea then takes whichever row comes first.
            area.put("deviceId", "varchar");
            area.put("areaGroup", "integer");
            area.put("areaItem", "integer");
            area.put("name", "varchar");
            db.execSQL(TableSqlBuilder.createTableSql(TABLE_AREA, area));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static synchronized SQLiteDatabase db(Context context) {
        // The application context outlives activities, so the helper cached in a static field
        // keeps no activity alive.
        Context app = context.getApplicationContext();
        if (helper == null || helper.context != app) {
            helper = new DbHelper(app);
        }
        // SQLiteOpenHelper keeps the opened database and returns the same instance on later calls
        // until it is closed, so this does not reopen the file each time.
        return helper.getWritableDatabase();
    }

    // ap_device: the device hotspots of a user

    public static ContactInfo findContact(Context context, String activeUser, String apWifiName) {
        // A new DeviceDao is built on each call over the shared database, so it keeps no state
        // between calls.
        return new DeviceDao(db(context)).findByUserAndName(activeUser, apWifiName);
    }

    public static long insertContact(Context context, ContactInfo info) {
        return new DeviceDao(db(context)).insert(info);
    }

    public static void deleteApWifi(Context context, String apWifiName) {
        new DeviceDao(db(context)).deleteByName(apWifiName);
    }

    // wechatloginrecoder

    public static void saveWechatLoginInfo(Context context, WechatLoginInfo info) {
        new WechatLoginDao(db(context)).saveOrUpdate(info);
    }

    // contact: the devices of a user

    public static List<Contact> findAllByUser(Context context, String activeUser) {
        List<Contact> contacts = new ArrayList<Contact>();
        // Rows come back in id order. Fields not stored in the table, such as ipAddress, status
        // and the mode fields, stay at their defaults.
        Cursor c = db(context).rawQuery("SELECT * FROM " + TABLE_CONTACT + " WHERE activeUser=? ORDER BY id",
                new String[]{activeUser});
        while (c.moveToNext()) {
            Contact contact = new Contact();
            // activeUser is set from the argument rather than read from the row; it is the same
            // value the WHERE clause matched.
            contact.activeUser = activeUser;
            contact.contactId = c.getString(c.getColumnIndex("contactId"));
            contact.contactName = c.getString(c.getColumnIndex("contactName"));
            contact.contactPassword = c.getString(c.getColumnIndex("contactPassword"));
            contact.userPassword = c.getString(c.getColumnIndex("userPassword"));
            contact.contactType = c.getInt(c.getColumnIndex("contactType"));
            contact.subType = c.getInt(c.getColumnIndex("subType"));
            contact.setModifyTime(c.getString(c.getColumnIndex("modifyTime")));
            contact.setDropFlag(c.getInt(c.getColumnIndex("dropFlag")));
            contact.setPermission(c.getInt(c.getColumnIndex("permission")));
            contact.deviceInfoVersion = c.getString(c.getColumnIndex("deviceInfoVersion"));
            contact.source = c.getInt(c.getColumnIndex("source"));
            contact.setCapability(c.getInt(c.getColumnIndex("capability")));
            contact.setCustomId(c.getInt(c.getColumnIndex("customId")));
            contact.setMac(c.getString(c.getColumnIndex("mac")));
            contacts.add(contact);
        }
        c.close();
        return contacts;
    }

    /**
     * Writes the contact under (contactId, activeUser): updates the row if there is one, else inserts it.
     */
    public static void saveContact(Context context, String activeUser, Contact contact) {
        ContentValues cv = new ContentValues();
        cv.put("contactId", contact.contactId);
        cv.put("activeUser", activeUser);
        cv.put("contactName", contact.contactName);
        cv.put("contactPassword", contact.contactPassword);
        cv.put("userPassword", contact.userPassword);
        cv.put("contactType", contact.contactType);
        cv.put("subType", contact.subType);
        cv.put("modifyTime", contact.getModifyTime());
        cv.put("dropFlag", contact.getDropFlag());
        cv.put("permission", contact.getPermission());
        cv.put("deviceInfoVersion", contact.deviceInfoVersion);
        cv.put("source", contact.source);
        cv.put("capability", contact.getCapability());
        cv.put("customId", contact.getCustomId());
        cv.put("mac", contact.getMac());
        SQLiteDatabase db = db(context);
        String[] key = new String[]{contact.contactId, activeUser};
        // update returns the number of rows changed. Zero means no row has this key yet, so the
        // same values are inserted instead; if two rows share one key, both are updated.
        if (db.update(TABLE_CONTACT, cv, "contactId=? AND activeUser=?", key) == 0) {
            db.insert(TABLE_CONTACT, null, cv);
        }
    }

    // alarm_record and defence_area

    /**
     * @param limits {offset, count}
     * @return the user's alarm records, newest first; never null
     */
    public static List<AlarmRecord> findAlarmRecords(Context context, String activeUser, int[] limits) {
        List<AlarmRecord> records = new ArrayList<AlarmRecord>();
        // Sorts newest first by alarmTime, then by id among equal times, so the later insert comes
        // first. limits {0, 20} reads the first 20 rows and {20, 20} the next 20; limits must hold
        // at least two entries.
        Cursor c = db(context).rawQuery("SELECT * FROM " + TABLE_ALARM
                        + " WHERE activeUser=? ORDER BY alarmTime DESC, id DESC LIMIT ? OFFSET ?",
                new String[]{activeUser,
                        String.valueOf(limits[1]), String.valueOf(limits[0])});
        while (c.moveToNext()) {
            AlarmRecord record = new AlarmRecord();
            // areaName is not stored in this table, so it stays null here.
            record.deviceId = c.getString(c.getColumnIndex("deviceId"));
            record.alarmType = c.getInt(c.getColumnIndex("alarmType"));
            record.group = c.getInt(c.getColumnIndex("alarmGroup"));
            record.item = c.getInt(c.getColumnIndex("alarmItem"));
            record.alarmTime = c.getLong(c.getColumnIndex("alarmTime"));
            records.add(record);
        }
        c.close();
        return records;
    }

    /**
     * Stores an alarm of a device for the user.
     */
    public static void insertAlarmRecord(Context context, String activeUser, AlarmRecord record) {
        ContentValues cv = new ContentValues();
        cv.put("activeUser", activeUser);
        cv.put("deviceId", record.deviceId);
        cv.put("alarmType", record.alarmType);
        cv.put("alarmGroup", record.group);
        cv.put("alarmItem", record.item);
        cv.put("alarmTime", record.alarmTime);
        // alarmTime goes into an integer column, which SQLite stores in up to eight bytes, so the
        // millisecond long keeps its full value and sorts numerically.
        db(context).insert(TABLE_ALARM, null, cv);
    }

    public static void deleteAlarmRecords(Context context, String activeUser) {
        // Removes every alarm row of this user; other users' rows and the defence-area names stay.
        db(context).delete(TABLE_ALARM, "activeUser=?", new String[]{activeUser});
    }

    /**
     * @return the stored name of the area (group, item of key) of the device; null if none
     */
    public static AddressInfo findDefenceArea(Context context, String deviceId, AddressInfo key) {
        AddressInfo info = null;
        Cursor c = db(context).rawQuery("SELECT name FROM " + TABLE_AREA
                        + " WHERE deviceId=? AND areaGroup=? AND areaItem=?",
                new String[]{deviceId, String.valueOf(key.getGroup()), String.valueOf(key.getItem())});
        // Only the first matching row is read. The returned object is new, so the caller's key is
        // left unchanged.
        if (c.moveToFirst()) {
            info = new AddressInfo();
            info.setGroup(key.getGroup());
            info.setItem(key.getItem());
            info.setName(c.getString(0));
        }
        c.close();
        return info;
    }
}
