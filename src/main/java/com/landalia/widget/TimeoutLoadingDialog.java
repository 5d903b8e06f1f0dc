/*
 * Shows a loading dialog that cannot be cancelled by the user and that closes itself after a given
 * delay.
 */
package com.landalia.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;

import com.soldedex.R;

public class TimeoutLoadingDialog extends Dialog {
	private Context context;
	Handler handler  = new Handler();
	Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			if (isShowing()) {
				TimeoutLoadingDialog.this.dismiss();
			}
		}
	};
	public TimeoutLoadingDialog(Context context) {
		super(context, R.style.dialog_p2punlick);
		this.context = context;

		initView();
	}

	private void initView() {

		setContentView(R.layout.dialog_p2p_unlick_load);
		setCancelable(false);
	}

	public void showWithTimeout(int timeout) {
		show();
		// Closes the dialog timeout ms after it is shown.
		handler.postDelayed(timeoutTask, timeout);
	}

	@Override
	public void dismiss() {
		if (handler != null) {
			// Removing the pending task on every dismiss keeps an old timeout from closing a later
			// showing of the same dialog.
			handler.removeCallbacks(timeoutTask);
		}
		super.dismiss();
	}
}
