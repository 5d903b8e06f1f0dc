/*
 * Fills a multiple-choice list with the file names of the device's capture paths, keeping the full
 * paths in pictures at the same indices. The capture button hands the picture mode to the
 * SelectListener, and the delete button hands it the paths whose rows are checked. Neither button
 * does anything until setSelectListener is called.
 */
package com.landalia.widget;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.soldedex.R;
import com.landalia.data.Contact;
import com.landalia.util.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Remote pictures of a device: take one now, or pick pictures to delete.
 */
public class RecordPopup extends BasePopWindow {
    private final int mode;
    private final List<String> pictures = new ArrayList<>();
    private final ListView listView;
    private SelectDialog.SelectListener selectListener;

    /**
     * @param recordMode the picture mode; below 0 means the default mode 0
     */
    public RecordPopup(Context context, Contact contact, byte recordMode) {
        super(context, null, ViewGroup.LayoutParams.WRAP_CONTENT);
        // recordMode is a byte, so the stored mode lies between 0 and 127; any negative value
        // becomes 0.
        this.mode = recordMode < 0 ? 0 : recordMode;
        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_record, null);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        List<String> paths = CommonUtils.getCapturePaths(contact.contactId, 1);
        List<String> names = new ArrayList<>();
        // A null result leaves both lists empty, giving an empty list view rather than a failure.
        if (paths != null) {
            for (String path : paths) {
                pictures.add(path);
                names.add(new File(path).getName());
            }
        }
        listView = (ListView) contentView.findViewById(R.id.lv_record);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Row positions equal indices in pictures because names was filled in the same loop, and
        // getSelected relies on that.
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, names));
        contentView.findViewById(R.id.tx_record_capture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectListener != null) {
                    selectListener.onCapture(mode);
                }
            }
        });
        contentView.findViewById(R.id.tx_record_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectListener != null) {
                    selectListener.onDeleteSelected(getSelected(), mode);
                }
            }
        });
    }

    /**
     * Returns full paths, not names, in list order; when nothing is checked, the result is empty
     * and is still passed to onDeleteSelected.
     */
    private List<String> getSelected() {
        List<String> selected = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < pictures.size(); i++) {
            if (checked != null && checked.get(i)) {
                selected.add(pictures.get(i));
            }
        }
        return selected;
    }

    public void setSelectListener(SelectDialog.SelectListener listener) {
        this.selectListener = listener;
    }
}
