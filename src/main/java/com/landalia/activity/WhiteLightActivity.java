/*
 * Edits a device's list of up to six timed schedule entries. The entries start as a byte array
 * passed in the intent, in which each entry takes an 8-byte record. updateView either shows an
 * empty add prompt or parses the records into scheduleList and shows them in a RecyclerView.
 * Toggling, deleting, or adding and editing through AddWhiteLightScheduleActivity all change
 * scheduleList. After each change, sendScheduleToDevice re-encodes the whole list into 48 bytes
 * and sends it through P2PManager with the contact's id and password.
 */
package com.landalia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.debug.log.LogUtil;
import com.soldedex.R;
import com.landalia.adapter.WhiteLightAdapter;
import com.landalia.data.Contact;
import com.landalia.entity.WhiteLightScheduleInfo;
import com.landalia.util.ToastUtil;
import com.landalia.widget.SwitchView;
import com.landalia.widget.ConfirmDialog2;
import com.p2p.core.P2PManager;

import java.util.ArrayList;
import java.util.Collections;

public class WhiteLightActivity extends BaseActivity implements View.OnClickListener {
    private Context context;
    private ImageView backButton, addButton, addSettingButton;
    private LinearLayout addNewLayout, showLayout;
    private RecyclerView weekList;
    private static Contact contact;
    public WhiteLightAdapter adapter;
    private ArrayList<WhiteLightScheduleInfo> scheduleList;//计划
    /**
     * Must hold at least 48 bytes, because loadSchedules reads up to index 47 (record 5, offset
     * 8*5+7).
     */
    private byte[] data;
    /**
     * Set to 1 after a delete or an editor result. It is not read anywhere in this class.
     */
    private int dataChanged = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_white_light);
        context = this;
        contact = (Contact) getIntent().getSerializableExtra("mContact");
        data = getIntent().getByteArrayExtra("data");
        initViews();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back_btn);
        addButton = (ImageView) findViewById(R.id.button_add);
        addSettingButton = (ImageView) findViewById(R.id.img_add_whitelight_setting);
        addNewLayout = (LinearLayout) findViewById(R.id.ll_add_new_whitelight);
        showLayout = (LinearLayout) findViewById(R.id.ll_show_white_light);
        weekList = (RecyclerView) findViewById(R.id.rl_whitelight);
        weekList.setLayoutManager(new LinearLayoutManager(this));
        weekList.setHasFixedSize(true);
        updateView();

        backButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        addSettingButton.setOnClickListener(this);
    }

    private void updateView() {
        LogUtil.log("showView");
        // Only a value of 1 at index 2, the flag byte of the first record, leads to parsing. Any
        // other value shows the empty add prompt and hides the add button.
        if (data[2] != 1) {//隐藏，显示 开启新的白光任务
            addNewLayout.setVisibility(View.VISIBLE);
            showLayout.setVisibility(View.GONE);
            addButton.setVisibility(View.INVISIBLE);
        } else {//显示，显示 列表信息
            loadSchedules(0);
        }
    }

    /**
     * @param flag 0： 从摄像机读出
     *             1：  从AddWhiteLightScheduleActivity 传回
     */
    private void loadSchedules(int flag) {
        showLayout.setVisibility(View.VISIBLE);
        addNewLayout.setVisibility(View.GONE);
        addButton.setVisibility(View.VISIBLE);
        // Only flag 0 parses the bytes. Flag 1 reuses scheduleList as set by the caller and just
        // rebuilds the adapter around it.
        if (flag == 0) {//初始化
            scheduleList = new ArrayList<WhiteLightScheduleInfo>();
            for (int i = 0; i < 6; i++) {
                // Record i starts at offset 8*i, and a nonzero byte at 8*i+2 marks it as present.
                // For example, i=1 checks data[10] and builds the entry from data[11] to data[15].
                // Empty records are skipped, so list positions need not match record numbers.
                if (data[8 * i + 2] != 0) {
                    scheduleList.add(new WhiteLightScheduleInfo(data[8 * i + 3], data[8 * i + 4], data[8 * i + 5], data[8 * i + 6], data[8 * i + 7]));
                }
            }

        }
        adapter = new WhiteLightAdapter(context, scheduleList);
        adapter.setListener(new WhiteLightAdapter.ItemListener() {
            @Override
            public void onSwitchClick(WhiteLightAdapter.ViewHolder holder, View view, int position) {
                // The enable byte is set to the opposite of the switch's current mode: 1 becomes
                // 0, anything else becomes 1. Only that row is redrawn before the full list is
                // sent.
                if (((SwitchView) view).getModeStatde() == 1) {
                    scheduleList.get(position).setScheduleON_EN((byte) 0);
                } else {
                    scheduleList.get(position).setScheduleON_EN((byte) 1);
                }
                adapter.updateItem(holder, scheduleList.get(position));
                sendScheduleToDevice();
            }

            @Override
            public void onDeleteClick(View v, int position) {
                final ConfirmDialog2 dialog = new ConfirmDialog2(context, R.color.text_color_blue, R.color.radar_blue);
                dialog.setCancelText(getString(R.string.cancel));
                dialog.setConfirmText(getString(R.string.confirm));
                dialog.setMessage(getString(R.string.is_del_whitelight_timesetting));
                dialog.setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        scheduleList.remove(position);
                        adapter.refresh();
                        // Removing the last entry switches back to the empty add prompt. The send
                        // that follows then writes the empty-list record.
                        if (scheduleList.size() == 0) {
                            addNewLayout.setVisibility(View.VISIBLE);
                            showLayout.setVisibility(View.GONE);
                            addButton.setVisibility(View.INVISIBLE);
                        }
                        sendScheduleToDevice();
                        dataChanged = 1;
                    }
                });
                dialog.show();

            }

            @Override
            public void onItemClick(int position) {
                LogUtil.log("onItemClick");
                openScheduleEditor(position);
            }
        });
        // The list is sorted before the adapter is attached, so rows appear in the entries'
        // natural order rather than in record order.
        Collections.sort(scheduleList);
        weekList.setAdapter(adapter);

    }

    private void openScheduleEditor(int position) {
        LogUtil.log("arrays==null" + (scheduleList == null));
        Intent intent = new Intent(context, AddWhiteLightScheduleActivity.class);
        // The position goes out under the key "flag", which sets this editor launch apart from
        // openAddSchedule. That method passes no position.
        intent.putExtra("flag", position);
        intent.putExtra("arrays", scheduleList);
        startActivityForResult(intent, 1);
    }

    //摄像机控制
    public void sendScheduleToDevice() {
        // Starts all zeros, so unused 8-byte slots go out as zeros. For example, with two entries,
        // bytes 0 to 15 are filled and bytes 16 to 47 stay 0.
        byte[] newdata = new byte[48];
        if (scheduleList != null) {
            // An empty list is sent as a single record whose byte 2 is 2, with every entry field
            // zero. A null list sends all 48 bytes as zero.
            if (scheduleList.size() == 0) {
                newdata[0] = -7;
                newdata[1] = 0;
                newdata[2] = 2;
            } else {
                // Entries are written in list order, each as an 8-byte record mirroring the layout
                // parsed in loadSchedules. The 48-byte buffer has room for six entries.
                for (int i = 0; i < scheduleList.size(); i++) {
                    newdata[i * 8] = -7;
                    newdata[8 * i + 1] = 0;
                    newdata[8 * i + 2] = 1;
                    newdata[8 * i + 3] = scheduleList.get(i).getHour();
                    newdata[8 * i + 4] = scheduleList.get(i).getMin();
                    newdata[8 * i + 5] = scheduleList.get(i).getScheduleON();
                    newdata[8 * i + 6] = scheduleList.get(i).getScheduleON_EN();
                    newdata[8 * i + 7] = scheduleList.get(i).getIndex();
                }
            }

        }

        // The static contact must have been set by onCreate from the "mContact" extra.
        P2PManager.getInstance().sendScheduleData(contact.getContactId(), contact.contactPassword, newdata);
    }

    @Override
    public int getPageId() {
        return 109;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.button_add:
                // The six-entry cap matches the six 8-byte slots in the encoded buffer.
                if (scheduleList == null || scheduleList.size() < 6) {
                    openAddSchedule();
                } else if (scheduleList.size() >= 6) {
                    ToastUtil.showToast(context, getString(R.string.white_settings_capped));
                }
                break;
            case R.id.img_add_whitelight_setting:
                // This path opens the editor without checking the six-entry cap.
                openAddSchedule();
                break;
        }

    }

    private void openAddSchedule() {
        Intent intent = new Intent(context, AddWhiteLightScheduleActivity.class);
        intent.putExtra("arrays", scheduleList);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result code of 2 applies changes. Any other result leaves the list unchanged and
        // sends nothing. Here, data is the returned Intent, which shadows the byte array field.
        if (requestCode == 1 && resultCode == 2) {
            scheduleList = (ArrayList<WhiteLightScheduleInfo>) data.getSerializableExtra("arrays");
            // Rebuilds the adapter from the returned list without re-parsing the original bytes,
            // then sends the whole list to the device.
            loadSchedules(1);
            adapter.refresh();
            sendScheduleToDevice();
            dataChanged = 1;
        }
    }


}
