// Replacement for the picture viewer library's pager (com.lib.scaleimage.PhotoViewPagerImpl).
package com.lib.scaleimage;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class PhotoViewPagerImpl extends ViewPager {

    public PhotoViewPagerImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
