// Stand-in for the Facebook SDK's shared picture (com.facebook.share.model.SharePhoto).
package com.facebook.share.model;

import android.net.Uri;

public class SharePhoto {
    private final Uri imageUri;

    private SharePhoto(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public static class Builder {
        private Uri imageUri;

        public Builder setImageUri(Uri imageUri) {
            this.imageUri = imageUri;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(imageUri);
        }
    }
}
