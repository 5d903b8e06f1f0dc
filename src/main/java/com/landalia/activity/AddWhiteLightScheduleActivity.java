/*
 * Lets the user pick an hour, minute and on/off state for one white-light schedule, and returns
 * the whole schedule list to the caller. The edit index arrives under "flag", with -1 meaning a
 * new entry, and the list arrives under "arrays". initView seeds the two pickers and the
 * open/close choice list from the edited entry, and their listeners write the user's choices into
 * the hour, minute and scheduleOn fields. On save, onClick checks those fields against the list
 * with checkTimeConfict, then either updates the entry in place or appends a new one. It returns
 * the list under the same key with result code 2.
 */
package com.landalia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.logger.core.Logger;
import com.soldedex.R;
import com.landalia.adapter.ChoiceListAdapter;
import com.landalia.entity.WhiteLightScheduleInfo;
import com.landalia.util.ToastUtil;
import com.landalia.widget.PickView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddWhiteLightScheduleActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The current selection. A new schedule starts at 00:00 and switched on; scheduleOn holds 1
     * for on and 0 for off.
     */
    private byte minute = 0;
    private byte hour = 0;
    private byte scheduleOn = 1;
    private PickView pickHour, pickMinute;
    private Context context;
    private Button saveButton;
    private ImageView imgBack;
    private ChoiceListAdapter adapter;
    private TextView titleTView;
    /**
     * Position in arrayList of the entry being edited, or -1 when adding a new schedule.
     */
    private int editIndex = -1;
    private ListView listView;
    private HashMap map;
    private ArrayList<WhiteLightScheduleInfo> arrayList;
    // index of the schedule whose time matched in the last conflict check
    private int conflictIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_white_light_schedule);
        editIndex = getIntent().getIntExtra("flag",-1);
        arrayList = (ArrayList<WhiteLightScheduleInfo>) getIntent().getSerializableExtra("arrays");

        // initView reads editIndex and arrayList, so the intent extras must be read before it
        // runs.
        initView();
        context = this;
    }

    private void initView() {
        saveButton = (Button) findViewById(R.id.save);
        imgBack = (ImageView) findViewById(R.id.back_btn);
        titleTView = (TextView) findViewById(R.id.tv_title);
        saveButton.setOnClickListener(this);
        imgBack.setOnClickListener(this);
        if (editIndex != -1) {
            titleTView.setText(R.string.white_light_time_edit);
            // Editing requires the passed list to be non-null and to contain editIndex.
            minute = arrayList.get(editIndex).getMin();
            hour = arrayList.get(editIndex).getHour();
            scheduleOn = arrayList.get(editIndex).getScheduleON();
        }

        pickHour = (PickView) findViewById(R.id.pickview_hour);
        pickMinute = (PickView) findViewById(R.id.pickview_minute);
        List<String> mHours = new ArrayList<>();
        List<String> mMinutes = new ArrayList<>();

        // Labels are zero-padded (7 becomes "07"), so each row's position equals its numeric value
        // and setSelected(hour) lands on the matching row.
        for (int i = 0; i < 24; i++) {
            if (i < 10) {
                mHours.add("0" + i);
            } else {
                mHours.add("" + i);
            }
        }
        for (int j = 0; j < 60; j++) {
            if (j < 10) {
                mMinutes.add("0" + j);
            } else {
                mMinutes.add("" + j);
            }
        }
        pickHour.setData(mHours);
        pickHour.setSelected(hour);
        pickMinute.setData(mMinutes);
        pickMinute.setSelected(minute);
        pickMinute.setOnSelectListener(new PickView.OnSelectListener() {
            @Override
            public void onSelect(String text) {
                // Byte.parseByte accepts the leading zero, so "07" yields 7.
                minute = Byte.parseByte(text);
            }
        });
        pickHour.setOnSelectListener(new PickView.OnSelectListener() {
            @Override
            public void onSelect(String text) {
                hour = Byte.parseByte(text);
            }
        });
        listView = (ListView) findViewById(R.id.list_open_or_close);
        // Row 0 is "open" and row 1 is "close"; the listener and the initial selection both rely
        // on this order.
        ArrayList options = new ArrayList();
        map = new HashMap();
        map.put("bellName", getResources().getString(R.string.white_light_open));
        map.put("bellId", "0");
        options.add(map);
        map = new HashMap();
        map.put("bellName", getResources().getString(R.string.white_light_close));
        map.put("bellId", "1");
        options.add(map);

        adapter = new ChoiceListAdapter(this, options, 1);
        // A scheduleOn of 1 selects row 0 (open); any other value selects row 1 (close).
        adapter.setSelectedPosition(scheduleOn == 1 ? 0 : 1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.debug("arg2:" + position);
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
                // Maps the row back to the stored value, so clicking row 0 gives 1 and clicking
                // row 1 gives 0.
                if (position == 0) {
                    scheduleOn = 1;
                } else {
                    scheduleOn = 0;
                }
            }
        });

        listView.addFooterView(new View(this));
    }

    @Override
    public int getPageId() {
        return 109;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save:
                // Saving is refused when any schedule already has this hour and minute. The one
                // exception is when the match is the entry being edited and its on/off state
                // changed. For a new entry, editIndex is -1 and conflictIndex is at least 0, so the
                // check short-circuits before arrayList.get(-1) is reached.
                if (checkTimeConfict() && (conflictIndex != editIndex || scheduleOn == arrayList.get(editIndex).getScheduleON())) {
                    ToastUtil.show(context, getString(R.string.the_timeset_already_exists));
                    break;
                }
                // Editing changes the existing entry object inside the list; no copy is made.
                if (editIndex != -1) {
                    arrayList.get(editIndex).setHour(hour);
                    arrayList.get(editIndex).setMin(minute);
                    arrayList.get(editIndex).setScheduleON(scheduleOn);
                } else {
                    // Every new entry gets the fixed values 1 and 0 for the last two constructor
                    // arguments.
                    WhiteLightScheduleInfo scheduleInfo = new WhiteLightScheduleInfo(hour, minute, scheduleOn, (byte) 1, (byte) 0);
                    // The list is null when the caller passed no "arrays" extra; creating it lets
                    // the first schedule be saved.
                    if (arrayList == null) {
                        arrayList = new ArrayList<>();
                    }
                    arrayList.add(scheduleInfo);
                }
                // The list is sent back on the launching intent under "arrays", the same key that
                // was read in onCreate.
                Intent intent = getIntent();
                intent.putExtra("arrays", arrayList);
                setResult(2, intent);
                finish();
                break;
            case R.id.back_btn:
                // Leaving this way sets no result, so the caller receives no list.
                finish();
                break;
            default:
                break;
        }
    }


    //通过比较闹钟时间来确定唯一性
    private boolean checkTimeConfict() {
        // Stops at the first schedule with the same time. conflictIndex is only written on a match,
        // so it is meaningful only when this returns true.
        if (arrayList != null) {
            for (int i = 0; i < arrayList.size(); i++) {
                WhiteLightScheduleInfo info = arrayList.get(i);
                // Suppose index 2 holds 07:30 with the light on. Editing that entry to 07:30 off
                // sets conflictIndex to 2, which equals editIndex, and the state differs, so the
                // save goes through. Keeping it on is refused, and so is choosing 07:30 for a new
                // entry.
                if (info.getHour() == hour && info.getMin() == minute) {
                    conflictIndex = i;
                    return true;
                }
            }
        }
        return false;
    }


}
