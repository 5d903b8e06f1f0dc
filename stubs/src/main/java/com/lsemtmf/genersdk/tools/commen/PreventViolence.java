// Replacement for the SDK tool that blocks repeated taps (com.lsemtmf.genersdk.tools.commen.PreventViolence).
package com.lsemtmf.genersdk.tools.commen;

import android.content.Context;
import android.view.View;

public class PreventViolence {

    /** Disables the view for ms milliseconds, so a quick second tap does nothing. */
    public static void preventClick(Context context, final View view, int ms) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, ms);
    }
}
