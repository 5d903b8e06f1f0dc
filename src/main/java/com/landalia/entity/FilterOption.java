package com.landalia.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The album's filter: a day ("yyyy-MM-dd") and a device id, "" where unset. The album adapter
 * keeps in it the records the filter lets through, which the picture viewer pages over.
 */
public class FilterOption implements Serializable {

    private String filterTime = "";
    private String filterDeviceId = "";
    private List<LocalRec> filterResults = new ArrayList<LocalRec>();

    public void setFilterTime(String filterTime) {
        this.filterTime = filterTime;
    }

    public void setFilterDeviceId(String filterDeviceId) {
        this.filterDeviceId = filterDeviceId;
    }

    public List<LocalRec> getFilterResults() {
        return filterResults;
    }

    public void setFilterResults(List<LocalRec> filterResults) {
        this.filterResults = filterResults;
    }

    /**
     * True when the record is of the day and the device set ("" lets every one through).
     */
    public boolean accept(LocalRec rec) {
        return (filterTime.isEmpty() || rec.getRecDate().contains(filterTime))
                && (filterDeviceId.isEmpty() || filterDeviceId.equals(rec.getContactId()));
    }
}
