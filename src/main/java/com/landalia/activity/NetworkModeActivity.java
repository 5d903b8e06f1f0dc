/*
 * Offers the ways of putting a camera on Wi-Fi and passes the chosen one to
 * ConfigureDeviceWiFiActivity as connectType. onCreate reads the found hotspot names from
 * ContactCache once. The third button exists only when that list has a name, and both its label
 * and the extras for type 2 come from the first name.
 */
package com.landalia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.soldedex.R;
import com.landalia.global.ContactCache;
import com.landalia.util.WifiUtils;

import java.util.List;

/**
 * Choose how the camera gets onto the Wi-Fi: smart link (connectType 0), pick its hotspot from a
 * list (1), or the hotspot found by the last search (2).
 */
public class NetworkModeActivity extends BaseActivity implements View.OnClickListener {

    private Button apDeviceButton;
    private String apWifiName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_mode);
        ImageView backButton = (ImageView) findViewById(R.id.back_btn);
        Button smartLinkButton = (Button) findViewById(R.id.bt_smart_link);
        Button apListButton = (Button) findViewById(R.id.bt_ap_list);
        apDeviceButton = (Button) findViewById(R.id.bt_ap_device);
        backButton.setOnClickListener(this);
        smartLinkButton.setOnClickListener(this);
        apListButton.setOnClickListener(this);
        apDeviceButton.setOnClickListener(this);
        // Only the first found hotspot is offered. With none, the button is hidden, so type 2
        // can't be picked and apWifiName stays null.
        List<String> apNames = ContactCache.getInstance().getApDevices();
        if (apNames.isEmpty()) {
            apDeviceButton.setVisibility(View.GONE);
        } else {
            apWifiName = apNames.get(0);
            apDeviceButton.setText(getResources().getString(R.string.configure_ap_device, apWifiName));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.bt_smart_link:
                startConfigure(0);
                break;
            case R.id.bt_ap_list:
                startConfigure(1);
                break;
            case R.id.bt_ap_device:
                startConfigure(2);
                break;
        }
    }

    /**
     * Type 2 also passes the hotspot name and the device id that WifiUtils derives from it; the
     * other types pass connectType alone.
     */
    private void startConfigure(int connectType) {
        Intent intent = new Intent(this, ConfigureDeviceWiFiActivity.class);
        intent.putExtra("connectType", connectType);
        if (connectType == 2) {
            intent.putExtra("apWifiName", apWifiName);
            intent.putExtra("apDeciceid", WifiUtils.getApDeviceId(apWifiName));
        }
        startActivity(intent);
        // This screen closes once the next one starts, so going back from configuration skips the
        // mode choice.
        finish();
    }

    @Override
    public int getPageId() {
        return 90;
    }
}
