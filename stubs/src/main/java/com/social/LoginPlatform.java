// Stand-in for the social sign-in library's platform list (com.social.LoginPlatform).
package com.social;

public enum LoginPlatform {
    FACEBOOK
}
