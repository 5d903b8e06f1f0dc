// Stand-in for the Facebook SDK's activity-result router (com.facebook.CallbackManager).
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** The stand-in opens no Facebook screen, so no result is routed here: false. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
