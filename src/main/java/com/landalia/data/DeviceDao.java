/*
 * Stores device records in the ap_device SQLite table, each tying a device id and name to an
 * active user. The caller supplies the open database and creates the table from createTableSql;
 * the other methods insert, look up and delete rows by name or by user and name, and deleteByName
 * reuses findByName and deleteByUserAndName.
 */
package com.landalia.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceDao {

    private SQLiteDatabase db;

    public DeviceDao(SQLiteDatabase db) {
        this.db = db;
    }

    public static String createTableSql() {
        // Keys are column names and values their SQL type clauses; a HashMap keeps no insertion
        // order.
        HashMap<String, String> columnMap = new HashMap<String, String>();
        columnMap.put("id", "integer PRIMARY KEY AUTOINCREMENT");
        columnMap.put("deviceId", "varchar");
        columnMap.put("name", "varchar");
        columnMap.put("activeUser", "varchar");
        return TableSqlBuilder.createTableSql("ap_device", columnMap);
    }

    /**
     * @return 新行ID；数据为空或违反约束时返回0
     */
    public long insert(ContactInfo deviceInfo) {
        long id = 0;
        if (deviceInfo != null) {
            ContentValues cv = new ContentValues();
            cv.put("deviceId", deviceInfo.getDeviceId());
            cv.put("name", deviceInfo.getName());
            cv.put("activeUser", deviceInfo.getActiveUser());
            try {
                // Only constraint failures are swallowed, leaving id at 0; other SQL errors still
                // propagate.
                id = db.insertOrThrow("ap_device", null, cv);
            } catch (SQLiteConstraintException ex) {
            }
        }
        return id;
    }

    public ContactInfo findByUserAndName(String activeUser, String deviceName) {
        ContactInfo deviceInfo = null;
        String sql = "SELECT * FROM ap_device WHERE activeUser=? AND name=?";
        Cursor c = db.rawQuery(sql, new String[]{activeUser, deviceName});
        if (c != null) {
            // Each matching row overwrites the previous result, so with several matches the last
            // row read wins; null means no match.
            while (c.moveToNext()) {
                int dbId = c.getInt(c.getColumnIndex("id"));
                String deviceId = c.getString(c.getColumnIndex("deviceId"));
                String name = c.getString(c.getColumnIndex("name"));
                // activeUser comes from the argument, not the column, since the query already
                // filtered on it.
                deviceInfo = new ContactInfo(dbId, activeUser, deviceId, name);
            }
            // The cursor is closed only after all rows are copied out, because its values are
            // unreadable after close.
            c.close();
        }
        return deviceInfo;
    }

    public List<ContactInfo> findByName(String deviceName) {
        List<ContactInfo> deviceInfos = new ArrayList<ContactInfo>();
        String sql = "SELECT * FROM ap_device WHERE name=?";
        Cursor c = db.rawQuery(sql, new String[]{deviceName});
        if (c != null) {
            while (c.moveToNext()) {
                int dbId = c.getInt(c.getColumnIndex("id"));
                String deviceId = c.getString(c.getColumnIndex("deviceId"));
                String name = c.getString(c.getColumnIndex("name"));
                String activeUser = c.getString(c.getColumnIndex("activeUser"));
                deviceInfos.add(new ContactInfo(dbId, activeUser, deviceId, name));
            }
            c.close();
        }
        // Empty, never null, when no row has that name.
        return deviceInfos;
    }

    public int deleteByUserAndName(String activeUser, String deviceName) {
        String where = "activeUser=? AND name=?";
        // Returns the number of rows removed.
        return db.delete("ap_device", where, new String[]{activeUser, deviceName});
    }

    public void deleteByName(String deviceName) {
        List<ContactInfo> deviceInfos = findByName(deviceName);
        // A delete removes every row for that user and name, so when two found rows share a pair,
        // the later call deletes 0 rows.
        for (int i = 0; i < deviceInfos.size(); i++) {
            deleteByUserAndName(deviceInfos.get(i).getActiveUser(), deviceInfos.get(i).getName());
        }
    }
}
