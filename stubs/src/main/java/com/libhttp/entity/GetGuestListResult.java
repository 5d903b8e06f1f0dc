// Stand-in for the vendor's cloud client library: reply to ApiManager.getGuestList, the visitors of
// one device and how many more it may take.
package com.libhttp.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GetGuestListResult extends HttpResult implements Serializable {

    private int guestCount;
    private int canShareCount;
    private List<GuestListBean> guestList = new ArrayList<>();

    public int getGuestCount() {
        return guestCount;
    }

    public int getCanShareCount() {
        return canShareCount;
    }

    public List<GuestListBean> getGuestList() {
        return guestList;
    }

    public void setGuestList(List<GuestListBean> guestList, int canShareCount) {
        this.guestList = guestList;
        this.guestCount = guestList.size();
        this.canShareCount = canShareCount;
    }

    /**
     * Matches by guest id, since the bean may be a deserialised copy; frees one share slot.
     */
    public void removeGuest(GuestListBean guest) {
        Iterator<GuestListBean> it = guestList.iterator();
        while (it.hasNext()) {
            if (it.next().getGuestID().equals(guest.getGuestID())) {
                it.remove();
                guestCount--;
                canShareCount++;
            }
        }
    }

    public static class GuestListBean implements Serializable {

        private String guestID;
        private String createTime;

        public GuestListBean(String guestID, String createTime) {
            this.guestID = guestID;
            this.createTime = createTime;
        }

        public String getGuestID() {
            return guestID;
        }

        public String getCreateTime() {
            return createTime;
        }
    }
}
