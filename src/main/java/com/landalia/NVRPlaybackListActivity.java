/*
 * Shows a list built from four fixed strings. Tapping a row opens NVRPlayBackActivity with the row
 * position under "chinnal" and with the "contact" extra forwarded from the intent that started
 * this screen.
 */
package com.landalia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.soldedex.R;
import com.landalia.activity.BaseActivity;
import com.landalia.adapter.ChannelListAdapter;

public class NVRPlaybackListActivity extends BaseActivity{

	private ListView listView;
	private ChannelListAdapter adapter;

	private String [] items ={"0","1","2","3"};

	private Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_nvrplayback);
		initViews();
	}

	private void initViews() {
		listView = (ListView) findViewById(R.id.lv_nvrlist);
		adapter = new ChannelListAdapter(items); 
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Intent intent = new Intent();
				intent.setClass(context, NVRPlayBackActivity.class);
				// The zero-based row position is sent, not the string at that row. The two match
				// only because items holds "0" to "3" in order.
				intent.putExtra("chinnal", position);
				intent.putExtra("contact", getIntent().getSerializableExtra("contact"));
				startActivity(intent);
			}

		});
	}

	@Override
	public int getPageId() {
		return 82;
	}



}
