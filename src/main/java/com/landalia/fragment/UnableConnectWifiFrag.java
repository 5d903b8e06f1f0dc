/*
 * Offers two ways forward after a WiFi connection fails. One button finishes the host activity.
 * The other sends a broadcast with a custom action and no extras, and whichever receiver is
 * registered for that action handles it. onCreateView caches the context and wires both buttons
 * through initViews before any click can arrive.
 */
package com.landalia.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.soldedex.R;

public class UnableConnectWifiFrag extends BaseFragment implements View.OnClickListener {

    private Button tryAgainButton;
    private Button manualConnectButton;
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_unable_connect_wifi, container, false);
        // Kept for the broadcast sent in onClick.
        context = getActivity();
        initViews(rootView);
        return rootView;
    }

    /**
     * Expects the inflated root view, because both buttons are looked up in it and this fragment
     * handles their clicks.
     */
    public void initViews(View view) {
        tryAgainButton = (Button) view.findViewById(R.id.bt_try_again);
        manualConnectButton = (Button) view.findViewById(R.id.bt_try_manual_connect);

        tryAgainButton.setOnClickListener(this);
        manualConnectButton.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.bt_try_again:
                // This closes the whole host activity, not just the fragment.
                getActivity().finish();
                break;

            case R.id.bt_try_manual_connect:
                // The intent carries only an action, so any receiver registered for it gets the
                // broadcast.
                Intent intent = new Intent();
                intent.setAction("com.soldedex.REPLACE_MANUAL_CONNECT_WIFI");
                context.sendBroadcast(intent);
                break;
        }


    }
}
