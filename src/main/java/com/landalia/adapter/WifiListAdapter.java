/*
 * Feeds a ListView with Wi-Fi scan results that setData filters into the adapter's own list, so
 * later changes to the caller's scan list do not show. getView binds each row's name and selected
 * mark. It also sets a click listener that reports the row to OnWifiSelectListener, with
 * getWifiType and two CommonUtils checks computed at click time.
 */
package com.landalia.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The networks of a Wi-Fi scan, one row per name; the selected name is marked. A tap reports the
 * name, its type (0 open, 1 WEP, 2 WPA), whether it is a 5 GHz network and whether it is open.
 */
public class WifiListAdapter extends BaseAdapter {

    private Context context;
    private List<ScanResult> wifiList = new ArrayList<ScanResult>();
    private String selectedSsid;
    private OnWifiSelectListener listener;

    public WifiListAdapter(Context context, OnWifiSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setData(List<ScanResult> results, String selectedSsid) {
        this.selectedSsid = selectedSsid;
        // Old rows are cleared first, so a null results list leaves the adapter empty.
        wifiList.clear();
        List<String> names = new ArrayList<String>();
        if (results != null) {
            for (ScanResult result : results) {
                // Keeps the first scan result for each non-empty SSID and skips later ones with
                // the same name; for example "home", "", "home", "cafe" gives the rows home and
                // cafe.
                if (!TextUtils.isEmpty(result.SSID) && !names.contains(result.SSID)) {
                    names.add(result.SSID);
                    wifiList.add(result);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return wifiList.size();
    }

    @Override
    public Object getItem(int position) {
        return wifiList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_wifi, parent, false);
        }
        final ScanResult result = wifiList.get(position);
        TextView nameText = (TextView) convertView.findViewById(R.id.tx_wifi_name);
        nameText.setText(result.SSID);
        // Set on every bind because rows are recycled; a null selectedSsid marks no row.
        nameText.setSelected(result.SSID.equals(selectedSsid));
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onWifiSelected(result.SSID, getWifiType(result), CommonUtils.is5GHz(result.frequency),
                            CommonUtils.isOpenNetwork(result));
                }
            }
        });
        return convertView;
    }

    static int getWifiType(ScanResult result) {
        if (result.capabilities == null) {
            return 0;
        }
        // WPA is checked before WEP, so a capabilities string that lists both gives 2.
        // "[WPA2-PSK-CCMP][ESS]" gives 2, "[WEP][ESS]" gives 1 and "[ESS]" gives 0.
        if (result.capabilities.contains("WPA")) {
            return 2;
        } else if (result.capabilities.contains("WEP")) {
            return 1;
        }
        return 0;
    }

    public interface OnWifiSelectListener {
        void onWifiSelected(String ssid, int type, boolean is5GHz, boolean isOpen);
    }
}
