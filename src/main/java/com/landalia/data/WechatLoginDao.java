/*
 * Stores login records keyed by a union id in the SQLite table wechatloginrecoder, using a
 * database handle the caller supplies. The static createTableSql builds the table definition, and
 * that SQL must have run before any instance method uses the table. insert and update copy the
 * same nine WechatLoginInfo fields into ContentValues, and findByUnionId reads them back into a
 * new object. saveOrUpdate looks the record up first and then picks one of the two writes.
 * Constraint failures are printed and reported as -1 rather than thrown.
 */
package com.landalia.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

public class WechatLoginDao {

    /**
     * The caller owns this handle and every method shares it; this class never opens or closes it.
     */
    private SQLiteDatabase db;

    public static String createTableSql(){
        // HashMap keeps no insertion order, so the column order in the produced SQL depends on how
        // TableSqlBuilder walks the map, not on the order written here.
        HashMap<String, String> tb = new HashMap<>();
        tb.put("id", "integer PRIMARY KEY AUTOINCREMENT");
        tb.put("jwlogintype", "varchar");
        tb.put("unionid", "varchar");
        tb.put("jwcontactid", "varchar");
        tb.put("jwemail", "varchar");
        tb.put("jwcountrycode", "varchar");
        tb.put("phone", "varchar");
        tb.put("jwautoid", "varchar");
        tb.put("wxname", "varchar");
        tb.put("wximgurl", "varchar");

        return TableSqlBuilder.createTableSql("wechatloginrecoder", tb);

    }

    public WechatLoginDao(SQLiteDatabase db) {
        this.db = db;
    }

    public long insert(WechatLoginInfo info) {
        long result = -1L;
        // id is left out so that the AUTOINCREMENT key assigns it.
        ContentValues values = new ContentValues();
        values.put("jwlogintype", info.loginType);
        values.put("unionid", info.unionId);
        values.put("jwcontactid", info.contactId);
        values.put("jwemail", info.email);
        values.put("jwcountrycode", info.countryCode);
        values.put("phone", info.phone);
        values.put("wximgurl", info.wxImgUrl);
        values.put("wxname", info.wxName);
        values.put("jwautoid", info.autoId);

        try {
            // Returns the new row id. Only constraint errors are caught, which leaves the -1
            // default, while other SQLException types still propagate.
            result =  db.insertOrThrow("wechatloginrecoder", null, values);
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
        }
        return result;
    }

    public WechatLoginInfo findByUnionId(String unionId) {
        String[] selectionArgs = new String[]{unionId};
        Cursor cursor = db.rawQuery("SELECT * FROM wechatloginrecoder WHERE unionid=?", selectionArgs);
        WechatLoginInfo info = null;
        if (cursor != null ) {
            // Each matching row overwrites info, so when several rows share a union id the last
            // one read is returned. No match leaves info null.
            while (cursor.moveToNext()) {
                info = new WechatLoginInfo();

                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String loginType = cursor.getString(cursor.getColumnIndex("jwlogintype"));
                String unionid = cursor.getString(cursor.getColumnIndex("unionid"));
                String contactId = cursor.getString(cursor.getColumnIndex("jwcontactid"));
                String email = cursor.getString(cursor.getColumnIndex("jwemail"));
                String phone = cursor.getString(cursor.getColumnIndex("phone"));
                String countryCode = cursor.getString(cursor.getColumnIndex("jwcountrycode"));
                String wxImgUrl = cursor.getString(cursor.getColumnIndex("wximgurl"));
                String wxName = cursor.getString(cursor.getColumnIndex("wxname"));
                String autoId = cursor.getString(cursor.getColumnIndex("jwautoid"));
                info.id = id;
                info.loginType = loginType;
                info.unionId = unionid;
                info.contactId = contactId;
                info.phone = phone;
                info.countryCode = countryCode;
                info.email = email;
                info.wxImgUrl = wxImgUrl;
                info.wxName = wxName;
                info.autoId = autoId;
            }
            cursor.close();
        }

        return info;


    }

    public int update(WechatLoginInfo info) {
        int result = -1;

        String[] whereArgs = new String[] {info.unionId};

        ContentValues values = new ContentValues();
        values.put("jwlogintype", info.loginType);
        values.put("unionid", info.unionId);
        values.put("jwcontactid", info.contactId);
        values.put("jwemail", info.email);
        values.put("jwcountrycode", info.countryCode);
        values.put("phone", info.phone);
        values.put("wximgurl", info.wxImgUrl);
        values.put("wxname", info.wxName);
        values.put("jwautoid", info.autoId);

        try {
            // Returns the number of rows whose unionid matched, or 0 when none did. It also
            // rewrites unionid with the same value.
            result =  db.update("wechatloginrecoder", values, "unionid=?", whereArgs);
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
        }

        return result;
    }

    // Updates the row with the same union id if present, otherwise inserts a new one
    public int saveOrUpdate(WechatLoginInfo info) {
        // The lookup and the write are separate statements with no transaction around them. The
        // result has mixed meanings: update gives a row count (1 for one existing row), insert
        // gives the new row id cast to int (for example 7), and -1 means a caught constraint
        // error.
        WechatLoginInfo theInfo = findByUnionId(info.unionId);
        if (null != theInfo) {
            return update(info);
        }
        return (int) insert(info);
    }

}
