package com.landalia.entity;

import java.io.Serializable;

/**
 * The Facebook user signed in on the phone, handed to the bind screens.
 */
public class FBLoginResult implements Serializable {

    public static class FacebookLoginOptioner {
        /**
         * Register a new account with the third-party identity (the login type "3").
         */
        public static final String OPTION_THIRD_REGIST = "3";
    }
}
