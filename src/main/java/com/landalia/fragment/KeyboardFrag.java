/*
 * Shows the current account's alarm records in a list that is read from ContactDao in pages of 50
 * and appended to one records list, which the adapter also holds. Scrolling to the bottom while
 * idle loads the next page. The broadcast receiver and the clear dialog both go back to the first
 * page through updateEmptyView, which reloads the data and switches between the empty layout and
 * the clear button. Records of alarm type 1 get a defence-area name after each load. The receiver
 * is registered when the view is created and unregistered in onDestroy.
 */
package com.landalia.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.soldedex.R;
import com.landalia.adapter.AlarmRecordAdapter;
import com.landalia.data.AlarmRecord;
import com.landalia.data.ContactDao;
import com.landalia.data.AddressInfo;
import com.landalia.global.AppConstants;
import com.landalia.util.ToastUtil;
import com.landalia.util.CommonUtils;
import com.landalia.widget.ConfirmDialog2;
import com.lib.pullToRefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class KeyboardFrag extends BaseFragment implements View.OnClickListener, AbsListView.OnScrollListener {
    /** 清除 报警记录 */
    private ImageView clearButton;
    /** 无报警记录布局 */
    LinearLayout noAlarmLayout;
    ListView alarmList;
    PullToRefreshListView refreshList;
    private Context context;
    private AlarmRecordAdapter adapter;
    private int visibleCount;
    private boolean receiverRegistered = false;
    private List<AlarmRecord> records = new ArrayList<AlarmRecord>();
    /**
     * Index of the last row on screen. onScroll sets it, and it is compared with the adapter's
     * last index to detect the bottom of the list.
     */
    private int lastVisibleIndex = 0;
    /**
     * Zero-based page number, so page*pageSize is the offset of the next query.
     */
    private int page = 0;
    private int pageSize = 50;

    /**
     * Both actions are handled the same way: reload from the first page, then notify the adapter.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.soldedex.REFRESH_ALARM_RECORD")) {
                updateEmptyView();
                adapter.updateData();
            } else if (intent.getAction().equals("com.soldedex.REFRESH_ALARM_MESSAGE")) {
                updateEmptyView();
                adapter.updateData();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /** 初始化布局 */
        View view = inflater.inflate(R.layout.fragment_keyboard, container, false);
        // context must be set before initViews and registerRefreshReceiver, because both of them
        // use it.
        context = getActivity();
        initViews(view);
        registerRefreshReceiver();
        return view;
    }

    public void initViews(View view) {
        clearButton = (ImageView) view.findViewById(R.id.clear);
        noAlarmLayout = (LinearLayout) view.findViewById(R.id.l_no_alarm_record);
        alarmList = (ListView) view.findViewById(R.id.list_allarm);
        refreshList =(PullToRefreshListView)view.findViewById(R.id.pull_refresh_list);
        clearButton.setOnClickListener(this);
        // This runs before the adapter exists, so the first reload fills records directly, and the
        // adapter below is built on that same list. It also needs noAlarmLayout and clearButton to
        // be looked up first.
        updateEmptyView();
        adapter = new AlarmRecordAdapter(context, records);
        alarmList.setAdapter(adapter);
        alarmList.setOnScrollListener(this);
    }

    /**
     * 加载报警信息
     * 
     * @return 记载的数据条目数
     */
    int loadPage(){
    	int count=0;
    	// Offset and row count for the query. For example, page 2 gives {100, 50}.
    	int[] limits={page*pageSize, pageSize};
    	List<AlarmRecord> temp=ContactDao.findAlarmRecords(context, AppConstants.accountId,limits);
    	records.addAll(temp);
    	count=temp.size();
    	// Names are resolved over the whole list, not only the rows just added.
    	resolveAddresses();
    	return count;
    }
    
    /**
     * 重新加载recode队列
     * @return 重新加载到的数据条目数
     */
    int reload(){
    	// Drops every loaded page so that the next query starts at offset 0.
    	page=0;
    	records.clear();
    	return loadPage();
    }
    
    /**
     * 注册更新广播器
     */
    public void registerRefreshReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.soldedex.REFRESH_ALARM_RECORD");
        intentFilter.addAction("com.soldedex.REFRESH_ALARM_MESSAGE");
        context.registerReceiver(refreshReceiver, intentFilter);
        receiverRegistered = true;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    	// With 50 rows the last index is 49, and onScroll reports 49 when rows 40 to 49 are on
    	// screen.
    	int itemsLastIndex = adapter.getCount() - 1;
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastVisibleIndex == itemsLastIndex) {
        	page++;
        	int count=loadPage();
        	if(count>0){
        		adapter.notifyDataSetChanged();
        	}else{
        		// Nothing came back, so the increment is undone and the next attempt asks for the
        		// same page again.
        		page--;
        		// No toast while the first row is still visible, for example when the whole list
        		// fits on screen.
        		if(view.getFirstVisiblePosition()!=0)
        			ToastUtil.showToast(context, R.string.no_alarm_record,1000);
        	}
            
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        visibleCount = visibleItemCount;
        // For example, first 40 and visible 10 gives 49.
        lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clear:
                // With an empty list only a toast is shown and no dialog opens.
                if (records.size() <= 0) {
                    ToastUtil.showToast(context, CommonUtils.getString(R.string.no_alarm_record),
                            2000);
                } else {
                    final ConfirmDialog2 dialog=new ConfirmDialog2(context);
                    dialog.setTitle(context.getResources().getString(R.string.sure_to_empty));
                    dialog.setConfirmListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                           if(dialog!=null&&dialog.isShowing()){
                               dialog.dismiss();
                           }
                           // Deletes every record of the account, then reloads from the first page
                           // so that the list and the empty view match the emptied store.
                           ContactDao.deleteAlarmRecords(context, AppConstants.accountId);
                           updateEmptyView();
                           adapter.updateData();
                        }
                    });
                    dialog.setCancelListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            if(dialog!=null&&dialog.isShowing()){
                                dialog.dismiss();
                            }
                            
                        }
                    });
                    dialog.show();
                }
                break;

            default:
                break;
        }
    }

    /**
     * 解析报警记录的防区名称
     */
    public void resolveAddresses() {
        if (records == null || records.size() == 0) {
            return;
        }
        // One AddressInfo is reused as the lookup key, and its group and item are overwritten on
        // each pass.
        AddressInfo ainfo = new AddressInfo();
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).alarmType == 1) {
                ainfo.setGroup(records.get(i).group);
                ainfo.setItem(records.get(i).item);
                AddressInfo info = ContactDao.findDefenceArea(context, records.get(i).deviceId, ainfo);
                if (info != null) {
                    records.get(i).areaName = info.getName();
                } else {
                    // The fallback name counts 8 items per group. For example, group 2, item 3
                    // gives area 3 + 1 + 8 = 12.
                    records.get(i).areaName = context.getResources().getString(R.string.area)
                            + (records.get(i).item + 1 + (records.get(i).group - 1) * 8);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            // The flag is cleared first so that the receiver is unregistered at most once.
            receiverRegistered = false;
            context.unregisterReceiver(refreshReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * 更新空View
     */
    public void updateEmptyView(){
    	// The reload also refreshes the data: records is reset to the first page before the count
    	// decides which view is shown.
    	int count=reload();
    	if(count>0){
    		noAlarmLayout.setVisibility(View.GONE);
            clearButton.setVisibility(View.VISIBLE);
    	}else{
    		noAlarmLayout.setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.GONE);
    	}
    }

}
