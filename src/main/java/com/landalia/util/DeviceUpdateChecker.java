/*
 * Reports the phone's current location to the server for the locally known devices, sending only
 * what changed since the last accepted report. checkDeviceUpdate asks LocationService for a fix.
 * The callback compares the current device IDs and position with the list and location saved in
 * PreferenceStore, builds the payload with joinDeviceInfo and posts it with ApiManager. A reply
 * with code "0" saves the new location and full ID list as the baseline for the next call, and the
 * session-error code is rebroadcast instead.
 */
package com.landalia.util;

import android.content.Intent;

import com.baidu.mapapi.model.LatLng;
import com.landalia.data.DeviceLocation;
import com.landalia.data.PreferenceStore;
import com.landalia.entity.LocalDevice;
import com.landalia.global.ContactCache;
import com.landalia.global.MyApp;
import com.lele.location.GeoDistance;
import com.lele.location.LocationService;
import com.libhttp.entity.HttpResult;
import com.libhttp.subscribers.SubscriberListener;
import com.p2p.core.network.ApiManager;

import java.util.ArrayList;
import java.util.List;

public class DeviceUpdateChecker {
    /**
     * Created on the first getInstance call and shared after that.
     */
    private static DeviceUpdateChecker instance;
    public static DeviceUpdateChecker getInstance(){
        if(instance == null)
            instance = new DeviceUpdateChecker();
        return instance;
    }

    /**
     * The lock covers only registering the location request. The listener body runs later,
     * whenever LocationService calls it, outside this lock.
     */
    public synchronized void checkDeviceUpdate(){
        LocationService.getInstance().requestLocation(MyApp.app, new LocationService.LocationListener() {
            @Override
            public void onLocationChanged(double latitude, double longitude) {
                List<LocalDevice> list = ContactCache.getInstance().getLocalDevices();
                // With no local devices nothing is sent, and the saved baseline stays as it was.
                if(list.size()>0){
                    boolean isNearLastLocation = isNearLastLocation(latitude, longitude);
                    // contactIds keeps every current device so it can be saved on success, while
                    // needToCheckUpdateContactIds is trimmed to the devices actually posted.
                    final List<String> contactIds = new ArrayList<>();
                    final List<String> needToCheckUpdateContactIds = new ArrayList<>();
                    for(LocalDevice device:list){
                        contactIds.add(device.getContactId());
                        needToCheckUpdateContactIds.add(device.getContactId());
                    }
                    final List<String> lastLocationDevices = PreferenceStore.getInstance()
                            .getLocationDevices(MyApp.app);
                    // A report is needed when the device set differs from the saved one or the
                    // phone is outside the 2000 radius around the saved location; the same devices
                    // at a nearby spot send nothing.
                    if(!CommonUtils.isSameIds(lastLocationDevices, contactIds)
                            || !isNearLastLocation
                            ){

                        // Near the old spot only newly added devices are posted: saved [A,B] and
                        // current [A,B,C] send just C. Far away, or with no saved list, every
                        // current device is posted.
                        if (lastLocationDevices != null) {
                            if (isNearLastLocation) {
                                needToCheckUpdateContactIds.removeAll(lastLocationDevices);
                            }
                        }
                        // Only devices were removed near the last location: nothing to report.
                        if (needToCheckUpdateContactIds.isEmpty()) {
                            return;
                        }

                        List<DeviceLocation> deviceLocations = new ArrayList<>();
                        for(int i = 0; i < needToCheckUpdateContactIds.size(); i++){
                            deviceLocations.add(new DeviceLocation(latitude, longitude,
                                    needToCheckUpdateContactIds.get(i)));
                        }
                        // Each entry carries the same current coordinates, joined into one request
                        // body.
                        ApiManager.getInstance().postDeviceLocations(joinDeviceInfo(deviceLocations),
                                new SubscriberListener<HttpResult>() {
                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onNext(HttpResult httpResult) {
                                        handleResult(httpResult);
                                    }

                                    @Override
                                    public void onError(String msg, Throwable e) {

                                    }

                                    public void handleResult(HttpResult httpResult) {
                                        switch (httpResult.getError_code()) {
                                            case "0":
                                                // Saves the full current list, not only the posted
                                                // subset, so the next comparison treats every device
                                                // as already reported.
                                                PreferenceStore.getInstance().setLocation(MyApp.app,
                                                        new DeviceLocation(latitude, longitude));
                                                PreferenceStore.getInstance().setLocationDevices(MyApp.app, contactIds);
                                                break;
                                            case "10902012"://登录错误
                                                Intent intent = new Intent();
                                                intent.setAction("com.soldedex.SESSION_ID_ERROR");
                                                MyApp.app.sendBroadcast(intent);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                });
                    }
                }
            }
        });


    }

    /**
     * Joins entries as contactId|latitude|longitude with commas between them and none at the end.
     * Devices A and B at 1.5, 2.5 give "A|1.5|2.5,B|1.5|2.5", and an empty list gives an empty
     * string.
     */
    private String joinDeviceInfo(List<DeviceLocation> list){
        String join = "";
        for(int i = 0; i < list.size(); i++){
            DeviceLocation device = list.get(i);
            if(i == list.size() - 1){
                join += device.getContactId() + "|" + device.getLatitude() + "|" + device.getLongitude();
            }else {
                join += device.getContactId() + "|" + device.getLatitude() + "|" + device.getLongitude() + ",";
            }
        }
        return join;
    }

    /**
     * Without a saved location this returns false, which makes the caller post every current
     * device.
     */
    private boolean isNearLastLocation(double latitude, double longitude){

        DeviceLocation lastLocation = PreferenceStore.getInstance().getLocation(MyApp.app);
        if(lastLocation != null) {
            LatLng lastLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            LatLng currentLatLng = new LatLng(latitude, longitude);
            return GeoDistance.isWithin(lastLatLng, currentLatLng, 2000);
        }else {
            return false;
        }
    }
}
