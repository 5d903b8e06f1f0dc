// Stand-in for the Facebook SDK's link share content (com.facebook.share.model.ShareLinkContent).
package com.facebook.share.model;

public class ShareLinkContent {
}
