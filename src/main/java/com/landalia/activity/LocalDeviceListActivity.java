/*
 * Lists the local devices held by ContactCache and lets the user start a new search for them.
 * onCreate fills the list from the cache and registers a receiver. A refresh tap spins the refresh
 * button and starts a search; the search-end broadcast stops the spin, reloads the cache and hands
 * the new list to the adapter. An add-contact success or exit broadcast closes the screen, and
 * onDestroy unregisters the receiver.
 */
package com.landalia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ListView;

import com.soldedex.R;
import com.landalia.adapter.LocalDeviceAdapter;
import com.landalia.entity.LocalDevice;
import com.landalia.global.ContactCache;

import java.util.List;

public class LocalDeviceListActivity extends BaseActivity implements View.OnClickListener {

	private ListView deviceListView;
	private LocalDeviceAdapter deviceAdapter;
	private ImageView backButton;
	private Context context;

	private View emptyView;
	private ImageView refreshButton;
	/**
	 * Read from the intent with a default of 0 and only passed on to the adapter.
	 */
	private int addDeviceMethod = 0;
	/**
	 * Guards unregisterReceiver, which throws for a receiver that is not registered.
	 */
	boolean receiverRegistered;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_local_device_list);
		addDeviceMethod = getIntent().getIntExtra("addDeviceMethod", 0);
		initViews();
		registerReceiver();
	}

	public void initViews() {
		backButton = (ImageView) findViewById(R.id.back_btn);

		deviceListView = (ListView) findViewById(R.id.list_local_device);

		emptyView = findViewById(R.id.line);
		refreshButton = (ImageView) findViewById(R.id.iv_refresh);

		List<LocalDevice> devicesFiltered = ContactCache.getInstance().getLocalDevices();
		updateEmptyState(devicesFiltered);

		// The adapter starts with the cached devices; the receiver gives it those of each search.
		deviceAdapter = new LocalDeviceAdapter(context);
		deviceAdapter.setAddDeviceMethod(addDeviceMethod);
		deviceAdapter.setDevices(devicesFiltered);
		deviceListView.setAdapter(deviceAdapter);

		backButton.setOnClickListener(this);
		refreshButton.setOnClickListener(this);

	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, android.content.Intent intent) {
			// A successful add also reloads the list before finish closes the screen.
			if (intent.getAction().equals("com.soldedex.ADD_CONTACT_SUCCESS")) {
				ContactCache.refreshLocalDevices();
				List<LocalDevice> devicesFiltered = ContactCache.getInstance().getLocalDevices();
				updateEmptyState(devicesFiltered);
				deviceAdapter.setDevices(devicesFiltered);
				finish();
			} else if (intent.getAction().equals("com.soldedex.LOCAL_DEVICE_SEARCH_END")) {
				ContactCache.refreshLocalDevices();
				List<LocalDevice> devicesFiltered = ContactCache.getInstance().getLocalDevices();
				// refreshAnimation stays null until the first refresh tap, so a search end with no
				// tap from this screen skips the cancel.
				if (refreshAnimation != null) {
					refreshAnimation.cancel();
					refreshButton.clearAnimation();
				}
				// Re-enables the refresh button that onClick disabled for the length of the
				// search.
				refreshButton.setClickable(true);

				updateEmptyState(devicesFiltered);
				deviceAdapter.setDevices(devicesFiltered);
			} else if (intent.getAction().equals("com.soldedex.EXIT_ADD_DEVICE")) {
				finish();
			}
		}
	};

	public void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.soldedex.ADD_CONTACT_SUCCESS");
		filter.addAction("com.soldedex.LOCAL_DEVICE_SEARCH_END");
		filter.addAction("com.soldedex.EXIT_ADD_DEVICE");
		context.registerReceiver(receiver, filter);
		receiverRegistered = true;
	}

	/**
	 * Kept in a field so the receiver can cancel the spin started in onClick.
	 */
	Animation refreshAnimation;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.iv_refresh:
			refreshAnimation = AnimationUtils.loadAnimation(context, R.anim.progress_refresh);
			LinearInterpolator lin = new LinearInterpolator();
			refreshAnimation.setInterpolator(lin);
			refreshButton.startAnimation(refreshAnimation);
			ContactCache.getInstance().searchLocalDevices();
			// Blocks repeat taps until the search-end broadcast arrives.
			refreshButton.setClickable(false);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiverRegistered) {
			context.unregisterReceiver(receiver);
			receiverRegistered = false;
		}
	}

	@Override
	public int getPageId() {
		return 44;
	}

	private void updateEmptyState(List<LocalDevice> devicesFiltered) {
		// With no devices the view with id line is hidden and the refresh button shown; with any
		// device it is the reverse, so refresh is only offered while the list is empty.
		if (devicesFiltered.size() <= 0) {
			emptyView.setVisibility(View.GONE);
			refreshButton.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.VISIBLE);
			refreshButton.setVisibility(View.GONE);
		}
	}
}
