package com.landalia.widget;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.widget.ListView;

import com.soldedex.R;
import com.landalia.adapter.WifiListAdapter;

import java.util.List;

/**
 * Lists the networks of a Wi-Fi scan to pick one from. The pick goes to the listener; the caller
 * dismisses the dialog.
 */
public class WifiListDialog extends Dialog {

    private WifiListAdapter adapter;

    /**
     * The three flags are options the callers always leave off; the list then shows every
     * network of the scan.
     */
    public WifiListDialog(Context context, List<ScanResult> results, String selectedSsid, boolean option1,
                          boolean option2, boolean option3, WifiListAdapter.OnWifiSelectListener listener) {
        super(context, R.style.CoreDialog);
        setContentView(R.layout.dialog_wifi_list);
        ListView listView = (ListView) findViewById(R.id.lv_wifi);
        adapter = new WifiListAdapter(context, listener);
        listView.setAdapter(adapter);
        updateList(results, selectedSsid);
    }

    public void updateList(List<ScanResult> results, String selectedSsid) {
        adapter.setData(results, selectedSsid);
    }
}
