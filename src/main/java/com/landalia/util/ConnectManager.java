/*
 * Manages a single device-password dialog for the whole app. showPasswordDialog first dismisses
 * any earlier dialog, builds a new one and stores it. It then forwards the dialog's answers to the
 * caller's callback. isAuthenticating and release read or clear that stored dialog.
 */
package com.landalia.util;

import android.content.Context;

import com.landalia.data.Contact;
import com.landalia.widget.PasswordDialog;
import com.soldedex.R;

/**
 * Asks for a device password. OK hands the dialog, the device id and the typed password to the
 * callback, which dismisses the dialog when it accepts; Cancel closes it.
 */
public class ConnectManager {

    public interface AuthCallback {
        void onShow();

        void onConfirm(PasswordDialog dialog, String contactId, String password);

        void onCancel();
    }

    private static ConnectManager instance;
    /**
     * The dialog shown last, or null after release.
     */
    private PasswordDialog dialog;

    public static synchronized ConnectManager getInstance() {
        if (instance == null) {
            instance = new ConnectManager();
        }
        return instance;
    }

    public void showPasswordDialog(Context context, Contact contact, final AuthCallback callback) {
        // Dismisses any previous dialog, so at most one is tracked.
        release();
        final PasswordDialog passwordDialog = new PasswordDialog(context);
        dialog = passwordDialog;
        passwordDialog.setMode(1);
        passwordDialog.setDeviceId(contact.contactId);
        passwordDialog.setListener(new PasswordDialog.OnPasswordListener() {
            @Override
            public void onConfirm(String deviceId, String password) {
                // Hands over the dialog itself, so the callback decides when to dismiss it.
                callback.onConfirm(passwordDialog, deviceId, password);
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }
        });
        passwordDialog.show();
        // configure is called after show.
        passwordDialog.configure(context.getString(R.string.core_device_password), null,
                context.getString(R.string.input_device_pwd), 0, null, null, 0);
        // Called last, once the dialog is visible.
        callback.onShow();
    }

    /**
     * @return whether the password dialog is showing
     */
    public boolean isAuthenticating() {
        return dialog != null && dialog.isShowing();
    }

    public void release() {
        if (dialog != null) {
            dialog.dismiss();
            // Cleared, so isAuthenticating reports false afterwards.
            dialog = null;
        }
    }
}
