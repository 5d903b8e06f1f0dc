// Stand-in for the camera device SDK: the layout that holds the panorama view. Its linked views
// (the floating controls) show only with show type 1 (landscape); type 2 is the plain portrait
// layout. A tap on it goes to the owning pano activity's onParentClick (set as click listener).
package com.p2p.core.pano;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class PanoParentRelativelayout extends RelativeLayout {
    private View[] linkedViews = new View[0];
    private int showType = 2;

    public PanoParentRelativelayout(Context context) {
        super(context);
    }

    public PanoParentRelativelayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLinkedView(View[] views) {
        linkedViews = views == null ? new View[0] : views;
        setShowType(showType);
    }

    public void setShowType(int type) {
        showType = type;
        for (View view : linkedViews) {
            if (view != null) {
                view.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
            }
        }
    }
}
