/*
 * Runs two DAOs against a fresh in-memory SQLite database made before each test with both tables
 * created. One test checks that saving a sign-in record twice with the same union id updates a
 * single row; the other inserts hotspot rows for two users and checks lookups by user and name, by
 * name alone, and deletion by name.
 */
package com.landalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.landalia.data.ContactInfo;
import com.landalia.data.DeviceDao;
import com.landalia.data.WechatLoginDao;
import com.landalia.data.WechatLoginInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J7: the rules of the sign-in record table (wechatloginrecoder) and the device hotspot table (ap_device).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountDaoTest extends TestSupport {

    private SQLiteDatabase db;

    @Before
    public void openDatabase() {
        // A null path gives an in-memory database, so no test sees rows from another.
        db = SQLiteDatabase.create(null);
        db.execSQL(WechatLoginDao.createTableSql());
        db.execSQL(DeviceDao.createTableSql());
    }

    @Test
    public void signInRecordIsKeptOncePerUnionId() {
        WechatLoginDao dao = new WechatLoginDao(db);
        WechatLoginInfo info = new WechatLoginInfo();
        info.unionId = "wx-1";
        info.contactId = "1000001";
        info.wxName = "Ann";
        // The first save inserts; only a positive result is required.
        assertTrue(dao.saveOrUpdate(info) > 0);

        info.wxName = "Ann B";
        info.autoId = "7";
        // Same unionId, so this save updates the row and returns 1, the count of changed rows; the
        // new name and autoId replace the old values.
        assertEquals(1, dao.saveOrUpdate(info));

        WechatLoginInfo read = dao.findByUnionId("wx-1");
        assertEquals("Ann B", read.wxName);
        assertEquals("1000001", read.contactId);
        assertEquals("7", read.autoId);
        assertNull(dao.findByUnionId("wx-2"));
        // Still one row after two saves.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "wechatloginrecoder"));
    }

    @Test
    public void hotspotsAreFoundPerUserAndDeletedByName() {
        DeviceDao dao = new DeviceDao(db);
        dao.insert(new ContactInfo("acc1", "1000001", "AP-1"));
        // Same device and name as the row above but another user, so it is stored as a second row.
        dao.insert(new ContactInfo("acc2", "1000001", "AP-1"));
        dao.insert(new ContactInfo("acc1", "1000002", "AP-2"));
        // A null record writes nothing and returns 0.
        assertEquals(0, dao.insert(null));

        assertEquals("1000002", dao.findByUserAndName("acc1", "AP-2").getDeviceId());
        assertNull(dao.findByUserAndName("acc2", "AP-2"));
        assertEquals(2, dao.findByName("AP-1").size());

        dao.deleteByName("AP-1");
        assertTrue(dao.findByName("AP-1").isEmpty());
        // Deleting by name leaves rows with other names in place.
        assertNotNull(dao.findByUserAndName("acc1", "AP-2"));
    }
}
