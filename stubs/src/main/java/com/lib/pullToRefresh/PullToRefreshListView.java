// Replacement for the pull-to-refresh library's list (com.lib.pullToRefresh.PullToRefreshListView):
// the app only finds it in its layout, so it is a plain ListView.
package com.lib.pullToRefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PullToRefreshListView extends ListView {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
