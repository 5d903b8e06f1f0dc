/*
 * Shows captured photo records in a one-column grid through PhotoAdapter, with optional date and
 * device filters and a multi-select edit mode for deleting. A broadcast receiver is registered in
 * onCreateView and unregistered in onDestroyView. When it fires it refreshes one record and
 * switches to the empty layout once no photos remain. The image-filter switch shows or hides the
 * filter row, and picking a date or device updates the one shared FilterOption and hands it to the
 * adapter. Entering edit mode hides the filter views and shows the delete bar. Exiting restores
 * the switch, and also the filter row if the switch is still on.
 */
package com.landalia.fragment;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.debug.log.LogUtil;
import com.soldedex.R;
import com.landalia.adapter.AdapterEvents;
import com.landalia.adapter.PhotoAdapter;
import com.landalia.data.Contact;
import com.landalia.entity.FilterOption;
import com.landalia.entity.LocalRec;
import com.landalia.global.ContactCache;
import com.landalia.util.ToastUtil;
import com.landalia.widget.DeviceFilterPopup;
import com.landalia.widget.SwitchTextView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class UtilsFrag extends BaseFragment implements View.OnClickListener {

    private Context context;

    private RelativeLayout contentLayout;
    private RelativeLayout allDeleteLayout;
    private LinearLayout noPictureLayout;

    private ImageView exitSelectButton;
    private TextView selectAllView;
    private ImageView deleteOneButton;

    private RecyclerView recyclerView;
    private PhotoAdapter adapter;
    private List<File> files = new ArrayList<>();

    /**
     * True between enterEditMode or enterEditModeWithListener and exitEditMode. onSelectAllClick
     * uses it to choose between entering edit mode and toggling select all.
     */
    private boolean editMode;

    private LinearLayout filterArea;
    private SwitchTextView filterImageSwitch;
    private TextView deviceFilterView;
    private TextView timeFilterView;

    /**
     * One object is kept and changed in place, and an empty string for time or device id clears
     * that criterion. Because the same object is passed to adapter.setFilter every time, setting a
     * date keeps a device id chosen earlier, and the reverse.
     */
    private FilterOption filterOption;

    /**
     * Reacts only to the PHOTO_NEED_REFRESH action. The record extra may be absent, and then only
     * the empty-list check runs.
     */
    private BroadcastReceiver photoRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.soldedex.PHOTO_NEED_REFRESH":
                    LocalRec localRec = (LocalRec) intent.getSerializableExtra("currentLocalRec");
                    if (localRec != null) {
                        adapter.refreshLocalRec(localRec);
                    }
                    // A refresh may have removed the last photo, so the select control is hidden
                    // and the empty layout shown.
                    if (adapter.getPhotoCount() == 0) {
                        hideSelectAllView();
                        showEmptyView();
                    }
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_utils, container, false);
        context = getActivity();
        // A new FilterOption per created view, so both filters start cleared.
        filterOption = new FilterOption();
        initViews(view);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.soldedex.PHOTO_NEED_REFRESH");
        // Paired with the unregister call in onDestroyView; both use the same activity context
        // kept in the context field.
        context.registerReceiver(photoRefreshReceiver, intentFilter);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Must match the registration in onCreateView, because unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        context.unregisterReceiver(photoRefreshReceiver);
    }

    public void initViews(View view) {
        filterArea = (LinearLayout) view.findViewById(R.id.ll_filte_area);
        // The filter row starts hidden and becomes visible only while the image-filter switch is
        // on.
        filterArea.setVisibility(View.GONE);
        filterImageSwitch = (SwitchTextView) view.findViewById(R.id.stv_filte_image);
        filterImageSwitch.setTexts(getString(R.string.filter_image), getString(R.string.filter_image_cancel));
        filterImageSwitch.setOnCheckedClickListener(new SwitchTextView.OnCheckedClickListener() {
            @Override
            public void onCheckedClick(View v) {
                // With no records at all, the toggle only shows a toast. Turning the switch off
                // clears everything: the adapter filter is set to null, both labels reset, both
                // FilterOption fields emptied, and the row hidden.
                if (adapter.getAllRecs().size() > 0) {
                    if (!filterImageSwitch.isSwitchOn()) {
                        adapter.setFilter(null);
                        timeFilterView.setText(getString(R.string.filter_time_no));
                        deviceFilterView.setText(getString(R.string.filter_device_no));
                        filterOption.setFilterTime("");
                        filterOption.setFilterDeviceId("");
                        filterArea.setVisibility(View.GONE);
                    } else {
                        filterArea.setVisibility(View.VISIBLE);
                    }
                } else {
                    ToastUtil.show(getActivity(), getString(R.string.no_captrue));
                }
            }
        });
        deviceFilterView = (TextView) view.findViewById(R.id.tv_filte_device);
        timeFilterView = (TextView) view.findViewById(R.id.tv_filte_time);
        deviceFilterView.setOnClickListener(this);
        timeFilterView.setOnClickListener(this);

        contentLayout = (RelativeLayout) view.findViewById(R.id.rl_content);
        allDeleteLayout = (RelativeLayout) view.findViewById(R.id.rl_screenshot_alldelete);
        // The touch listener returns false, so this click listener still fires. The touch listener
        // only swaps the delete icon between its pressed and normal backgrounds.
        allDeleteLayout.setOnTouchListener(touchListener);
        allDeleteLayout.setOnClickListener(this);

        noPictureLayout = (LinearLayout) view.findViewById(R.id.l_no_pictrue);
        exitSelectButton = (ImageView) view.findViewById(R.id.iv_exitselmode);
        selectAllView = (TextView) view.findViewById(R.id.chat_selall);
        deleteOneButton = (ImageView) view.findViewById(R.id.iv_delete_one);
        exitSelectButton.setOnClickListener(this);
        selectAllView.setOnClickListener(this);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // A span count of 1 makes the grid a single column.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 1);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new PhotoAdapter(context, this);

        recyclerView.setAdapter(adapter);
        // Checks the new adapter at once, so an empty record set shows the empty layout before any
        // broadcast arrives.
        if (adapter.getPhotoCount() == 0) {
            hideSelectAllView();
            showEmptyView();
        }

        // Starts in the non-edit state: delete bar and exit button hidden, the select label reset,
        // and the filter switch shown.
        exitEditMode();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The content and empty layouts are always toggled together, so exactly one of them is visible
     * after either call.
     */
    public void showEmptyView() {
        contentLayout.setVisibility(View.GONE);
        noPictureLayout.setVisibility(View.VISIBLE);
    }

    public void showContentView() {
        contentLayout.setVisibility(View.VISIBLE);
        noPictureLayout.setVisibility(View.GONE);
    }


    /**
     * The pressed delete drawable is shown while the finger is down, and the normal one on
     * ACTION_UP.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    deleteOneButton.setBackgroundResource(R.drawable.screenshot_delete_press);
                    break;
                case MotionEvent.ACTION_UP:
                    deleteOneButton.setBackgroundResource(R.drawable.screenshot_delete);
                    break;
            }
            return false;
        }
    };

    /**
     * Builds the device list for the device filter popup from the adapter's getRecs list, looking
     * up each record's contact id in ContactCache and skipping ids that are not found. Passing the
     * list through a HashSet drops duplicates by Contact's equals and hashCode, so three records
     * from one device give one entry. The result is then sorted by Contact's natural ordering.
     */
    public List<Contact> getContacts() {
        List<LocalRec> localRecs = adapter.getRecs();
        List<Contact> contacts = new ArrayList<>();
        for (LocalRec localRec : localRecs) {
            Contact contact = ContactCache.getInstance().findContact(localRec.getContactId());
            if (contact != null) {
                contacts.add(contact);
            }
        }

        List<Contact> newContacts = new ArrayList<>(new HashSet<Contact>(contacts));
        Collections.sort(newContacts);
        return newContacts;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_exitselmode:
                exitEditMode();
                break;
            case R.id.chat_selall:
                onSelectAllClick();
                break;
            case R.id.tv_filte_time:
                // Date filtering needs at least one record; with none, only a toast is shown and
                // no picker opens.
                final List<LocalRec> localRecs = adapter.getAllRecs();
                if (localRecs.size() > 0) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date(System.currentTimeMillis()));
                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), R.style.DatePickerTheme, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // DatePicker months are zero-based, so one is added: a picked March
                            // arrives as 2 and becomes 3.
                            monthOfYear += 1;
                            LogUtil.log("点击了");
                            // When year is -1, the else branch clears only the time filter and
                            // leaves any device id in place.
                            if (year != -1) {
                                // Zero-pads month and day into a year-MM-dd string, so month 3 and
                                // day 7 become "03" and "07".
                                String m = monthOfYear < 10 ? "0" + monthOfYear : "" + monthOfYear;
                                String d = dayOfMonth < 10 ? "0" + dayOfMonth : "" + dayOfMonth;
                                final String time = year + "-" + m + "-" + d;
                                LogUtil.log("查找的时间：" + time);
                                boolean hasResult = false;
                                // A date is accepted if any record's date string contains it.
                                // Because this is a substring match, a record whose date has a
                                // time after the day still matches.
                                for (LocalRec localRec : adapter.getAllRecs()) {
                                    if (localRec.getRecDate().contains(time)) {
                                        hasResult = true;
                                        break;
                                    }
                                }
                                // With no matching record, the toast names the MM-dd part, and the
                                // current filter and label are left unchanged.
                                if (!hasResult) {
                                    String month = monthOfYear < 10 ? "0" + monthOfYear : "" + monthOfYear;
                                    String day = (dayOfMonth < 10 ? "0" + dayOfMonth : "" + dayOfMonth) + " ";
                                    ToastUtil.show(context, month + "-" + day + getString(R.string.no_captrue));
                                    return;
                                }
                                LogUtil.log(time);
                                // Updates the label and the shared FilterOption together before
                                // handing it to the adapter, so the label always reflects the
                                // applied time.
                                timeFilterView.setText(time);
                                filterOption.setFilterTime(time);
                                adapter.setFilter(filterOption);
                            } else {
                                timeFilterView.setText(getString(R.string.filter_time_no));
                                filterOption.setFilterTime("");
                                adapter.setFilter(filterOption);
                            }
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    // The picker opens on today. Its max date comes from the newest record, the
                    // first of getAllRecs(). If parsing fails, newDate keeps the current time.
                    DatePicker mDatePicker = datePickerDialog.getDatePicker();
                    Date oldDate = new Date(System.currentTimeMillis());
                    Date newDate = new Date(System.currentTimeMillis());
                    // SimpleDateFormat.parse(String) stops after the pattern, so a record date
                    // with trailing time text still parses by its yyyy-MM-dd prefix.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        oldDate = simpleDateFormat.parse(localRecs.get(localRecs.size() - 1).getRecDate());
                        newDate = simpleDateFormat.parse(localRecs.get(0).getRecDate());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    mDatePicker.setMaxDate(newDate.getTime());
                    datePickerDialog.show();
                } else {
                    ToastUtil.show(getActivity(), getString(R.string.no_captrue));
                }
                break;
            case R.id.tv_filte_device:
                // The popup lists only the devices returned by getContacts, meaning those with
                // records in the adapter's getRecs list.
                DeviceFilterPopup deviceFilterPopup = new DeviceFilterPopup(getActivity(), getContacts());
                deviceFilterPopup.setOnDeviceSelectListener(new DeviceFilterPopup.OnDeviceSelectListener() {
                    @Override
                    public void onDeviceSelect(View view, Contact contact) {
                        // "-1" selects all devices
                        if (!"-1".equals(contact.contactId)) {
                            // A real device stores its id on the shared FilterOption, and any time
                            // already set stays in that object.
                            filterOption.setFilterDeviceId(contact.contactId);
                            applyFilter(filterOption);
                            deviceFilterView.setText(contact.contactName);
                        } else {
                            filterOption.setFilterDeviceId("");
                            adapter.setFilter(filterOption);
                            deviceFilterView.setText(getString(R.string.filter_device_no));
                        }
                    }
                });
                deviceFilterPopup.showAsDropDown(v);
                break;
            case R.id.rl_screenshot_alldelete:
                // Reachable only while the delete bar is visible. That bar is shown in
                // enterEditMode and enterEditModeWithListener and set to GONE otherwise.
                adapter.deleteSelected();
                break;
        }

    }

    private void applyFilter(FilterOption filterOption) {
        adapter.setFilter(filterOption);
    }

    /**
     * The first tap on the select control enters edit mode. Later taps toggle on the label text:
     * "select all" selects every item and relabels to cancel, and "cancel" unselects all and
     * relabels back. A label matching neither string does nothing.
     */
    private void onSelectAllClick() {
        if (!editMode) {
            hideFilterViews();
            enterEditMode();
        } else {
            String select_allstr = selectAllView.getText().toString();
            String str_all = getString(R.string.select_all);
            String str_cancel = getString(R.string.cancel);

            if (select_allstr.equals(str_all)) {
                selectAllView.setText(R.string.cancel);
                adapter.selectAll();
            } else if (select_allstr.equals(str_cancel)) {
                selectAllView.setText(R.string.select_all);
                adapter.unselectAll();
            }
        }
    }

    /**
     * Unlike enterEditModeWithListener, this does not hide the filter views, so callers must do
     * that themselves, as onSelectAllClick does before calling it.
     */
    public void enterEditMode() {
        adapter.enterSelectMode();
        editMode = true;
        selectAllView.setText(R.string.select_all);
        allDeleteLayout.setVisibility(View.VISIBLE);
        exitSelectButton.setVisibility(View.VISIBLE);
    }

    public void enterEditModeWithListener(AdapterEvents.OnEditListener listener) {
        adapter.enterSelectModeWithListener(listener);
        editMode = true;
        selectAllView.setText(R.string.select_all);
        allDeleteLayout.setVisibility(View.VISIBLE);
        exitSelectButton.setVisibility(View.VISIBLE);
        hideFilterViews();
    }

    private void hideFilterViews() {
        filterImageSwitch.setVisibility(View.GONE);
        filterArea.setVisibility(View.GONE);
    }

    /**
     * The filter row is restored only if the switch is still on, so a filter chosen before editing
     * reappears with its labels unchanged.
     */
    public void exitEditMode() {
        adapter.exitSelectMode();
        allDeleteLayout.setVisibility(View.GONE);
        exitSelectButton.setVisibility(View.GONE);
        selectAllView.setText(R.string.select);
        editMode = false;
        filterImageSwitch.setVisibility(View.VISIBLE);
        if (filterImageSwitch.isSwitchOn()) {
            filterArea.setVisibility(View.VISIBLE);
        }
    }

    public void hideSelectAllView() {
        selectAllView.setVisibility(View.GONE);
    }

    public void showSelectAllView() {
        selectAllView.setVisibility(View.VISIBLE);
    }

    public void hideExitButton() {
        exitSelectButton.setVisibility(View.GONE);
    }

    public void hideAllDeleteButton() {
        allDeleteLayout.setVisibility(View.GONE);
    }
}
