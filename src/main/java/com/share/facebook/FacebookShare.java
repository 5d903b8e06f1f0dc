/*
 * Holds one process-wide sharer that posts a single local image through the Facebook share dialog
 * and passes the dialog's outcome to a ShareListener. The host activity must call with() before
 * sharePhoto(). It must also forward its own onActivityResult to onActivityResult() here, because
 * the dialog's result reaches the registered callback only through the CallbackManager.
 */
package com.share.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.widget.ShareDialog;
import com.share.ShareListener;

import java.io.File;

public class FacebookShare {

	private static FacebookShare instance = null;

	/**
	 * Lazy creation runs under the class lock, so concurrent first calls still produce one
	 * instance.
	 */
	public static FacebookShare getInstance() {
		synchronized (FacebookShare.class) {
			if (instance == null) {
				instance = new FacebookShare();
			}
		}
		return instance;
	}

	private FacebookShare() {
	}

	private Activity activity;
	private ShareDialog shareDialog;
	private CallbackManager callbackManager;

	/**
	 * Sets the activity that shows the share dialog; call before sharePhoto.
	 */
	public FacebookShare with(Activity activity) {
		this.activity = activity;
		// Each call replaces both the manager and the dialog, so a callback registered before
		// stays attached to the old dialog.
		callbackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog(activity);
		return this;
	}

	public void sharePhoto(String path, final ShareListener listener) {
		// onStart is reported first even when the call then fails at once with onError.
		listener.onStart();

		if (null == activity) {
			listener.onError(new Throwable("Context is null,call with(context)"));
			return;
		}
		shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {

			@Override
			public void onSuccess(Sharer.Result result) {
				listener.onSuccess(result);
			}

			@Override
			public void onCancel() {
				listener.onCancel();
			}

			@Override
			public void onError(FacebookException error) {
				listener.onError(error);
			}
		});

		// When the installed platform cannot show photo content, the listener gets onError and no
		// dialog opens.
		if (ShareDialog.canShow(SharePhotoContent.class)) {
			SharePhoto photo = new SharePhoto.Builder().setImageUri(Uri.fromFile(new File(path))).build();
			shareDialog.show(new SharePhotoContent.Builder().addPhoto(photo).build());

		} else {
			listener.onError(new FacebookException("don't share to facebook"));
		}
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		this.activity = activity;
		// Until with() has run there is no manager, so any result arriving before then is dropped.
		if (callbackManager != null)
			callbackManager.onActivityResult(requestCode, resultCode, data);
	}
}
