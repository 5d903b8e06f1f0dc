// Stand-in for the Facebook SDK's share screen (com.facebook.share.widget.ShareDialog).
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookException;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareDialog {

    /** What the stand-in's Facebook app posted. */
    public static final List<SharePhotoContent> posted = new ArrayList<>();

    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    /** The stand-in's Facebook app takes every kind of content. */
    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    /**
     * The stand-in's Facebook app posts the photos: on the main looper it answers onSuccess when
     * every picture file can be read (and keeps the post in posted), else onError.
     */
    public void show(final SharePhotoContent content) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (SharePhoto photo : content.getPhotos()) {
                    if (photo.getImageUri() == null || !new File(photo.getImageUri().getPath()).canRead()) {
                        callback.onError(new FacebookException("The picture cannot be read"));
                        return;
                    }
                }
                posted.add(content);
                callback.onSuccess(new Sharer.Result(String.valueOf(posted.size())));
            }
        });
    }
}
