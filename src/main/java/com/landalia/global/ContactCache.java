package com.landalia.global;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.landalia.data.Contact;
import com.landalia.data.ContactDao;
import com.landalia.entity.LocalDevice;
import com.landalia.util.WifiUtils;
import com.p2p.core.P2PManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The devices of the signed-in account in memory (loaded through ContactDao), the device
 * hotspots of the last Wi-Fi scan and the devices found on the LAN.
 */
public class ContactCache {

    private static ContactCache instance;

    private final List<Contact> contacts = new ArrayList<Contact>();
    private final List<String> apDevices = new ArrayList<String>();
    private final List<LocalDevice> localDevices = new ArrayList<LocalDevice>();

    public static synchronized ContactCache getInstance() {
        if (instance == null) {
            instance = new ContactCache();
        }
        return instance;
    }

    /**
     * Loads the live devices of AppConstants.accountId from the database; called at app start.
     */
    public static void load(Context context) {
        List<Contact> stored = ContactDao.findAllByUser(context, AppConstants.accountId);
        ContactCache cache = getInstance();
        synchronized (cache) {
            cache.contacts.clear();
            for (Contact contact : stored) {
                if (contact.getDropFlag() == 1) {
                    cache.contacts.add(contact);
                }
            }
        }
    }

    /**
     * Reloads from the database and tells the screens.
     */
    public static void refreshAll() {
        load(MyApp.app);
        sendBroadcast("com.soldedex.refresh.contants");
    }

    private static void sendBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(MyApp.app.getPackageName());
        MyApp.app.sendBroadcast(intent);
    }

    public synchronized Contact getContact(String id) {
        for (Contact contact : contacts) {
            if (contact.contactId != null && contact.contactId.equals(id)) {
                return contact;
            }
        }
        return null;
    }

    public Contact findContact(String id) {
        return getContact(id);
    }

    public synchronized List<Contact> getContacts() {
        return new ArrayList<Contact>(contacts);
    }

    public void addContact(Contact contact) {
        synchronized (this) {
            contacts.remove(contact);
            contacts.add(contact);
        }
        ContactDao.saveContact(MyApp.app, AppConstants.accountId, contact);
    }

    public void updateContact(Contact contact) {
        synchronized (this) {
            int i = contacts.indexOf(contact);
            if (i >= 0) {
                contacts.set(i, contact);
            } else {
                contacts.add(contact);
            }
        }
        ContactDao.saveContact(MyApp.app, AppConstants.accountId, contact);
    }

    /**
     * Updates the device and tells the screens.
     */
    public void modifyContact(Contact contact) {
        updateContact(contact);
        sendBroadcast("com.soldedex.refresh.contants");
    }

    /**
     * Drops the device: out of the list, and kept in the database as dropped (dropFlag 0) for the sync.
     */
    public void deleteContact(Contact contact) {
        synchronized (this) {
            contacts.remove(contact);
        }
        contact.setDropFlag(0);
        ContactDao.saveContact(MyApp.app, AppConstants.accountId, contact);
    }

    /**
     * @param state 1 online
     */
    public synchronized void updateContactState(String id, int state) {
        Contact contact = getContact(id);
        if (contact != null) {
            contact.setStatus(state);
        }
    }

    // device hotspots

    public synchronized int getApDeviceCount() {
        return apDevices.size();
    }

    public synchronized List<String> getApDevices() {
        return new ArrayList<String>(apDevices);
    }

    /**
     * Keeps the device hotspots of a fresh Wi-Fi scan, then broadcasts AP_SEARCH_END.
     */
    public void searchApDevices() {
        new Thread() {
            @Override
            public void run() {
                WifiManager wifi = (WifiManager) MyApp.app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifi.startScan();
                List<String> found = new ArrayList<String>();
                List<ScanResult> results = wifi.getScanResults();
                if (results != null) {
                    for (ScanResult result : results) {
                        if (WifiUtils.isDeviceApSsid(result.SSID) && !found.contains(result.SSID)) {
                            found.add(result.SSID);
                        }
                    }
                }
                synchronized (ContactCache.this) {
                    apDevices.clear();
                    apDevices.addAll(found);
                }
                sendBroadcast("com.soldedex.AP_SEARCH_END");
            }
        }.start();
    }

    public synchronized void removeApDevice(String deviceId) {
        for (int i = apDevices.size() - 1; i >= 0; i--) {
            if (deviceId != null && deviceId.equals(WifiUtils.getApDeviceId(apDevices.get(i)))) {
                apDevices.remove(i);
            }
        }
    }

    // devices on the LAN

    public synchronized List<LocalDevice> getLocalDevices() {
        return new ArrayList<LocalDevice>(localDevices);
    }

    /**
     * Starts the device's LAN search; its end is broadcast as LOCAL_DEVICE_SEARCH_END.
     */
    public void searchLocalDevices() {
        P2PManager.getInstance().searchLocalDevices();
    }

    /**
     * Makes the result of the last LAN search the list of local devices.
     */
    public static void refreshLocalDevices() {
        List<P2PManager.LanDevice> found = P2PManager.getInstance().getSearchResult();
        ContactCache cache = getInstance();
        synchronized (cache) {
            cache.localDevices.clear();
            for (P2PManager.LanDevice device : found) {
                cache.localDevices.add(new LocalDevice(device.deviceId, device.ip));
            }
        }
    }

    /**
     * Asks each device (all of them when ids is null) whether it has a firmware update.
     */
    public void checkUpdate(String[] contactIds) {
        for (Contact contact : getContacts()) {
            if (contactIds == null || Arrays.asList(contactIds).contains(contact.contactId)) {
                P2PManager.getInstance().checkDeviceUpdate(contact.contactId, contact.getPassword());
            }
        }
    }
}
