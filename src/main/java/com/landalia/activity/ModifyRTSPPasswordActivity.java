/*
 * Lets the user turn a device's RTSP stream on or off, choose no password or a password, and set
 * that password. It does this by sending P2PManager requests and reacting to three result
 * broadcasts. onCreate reads the contact and an optional starting state, registers the receiver,
 * then either queries the device or renders the passed state. The pendingAction field is shared by
 * the click handler, refreshRtspState, disableRtspOnExit and the receiver, and records which
 * request an incoming result answers.
 */
package com.landalia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.data.Contact;
import com.landalia.data.PreferenceStore;
import com.landalia.util.CommonUtils;
import com.landalia.util.ToastUtil;
import com.landalia.widget.LoadingDialog;
import com.landalia.widget.PasswordDialog;
import com.landalia.widget.SwitchView;
import com.p2p.core.P2PManager;

public class ModifyRTSPPasswordActivity extends BaseActivity implements
		View.OnClickListener {

	ImageView backButton;

	RadioGroup radioGroup;

	SwitchView switchRtsp;

	LinearLayout llModifyPsw;

	TextView txOpenRtsp;

	RadioButton radioNoPsw;

	RadioButton radioWithPsw;

	Button btModifyPsw;

	Contact contact;

	Context context;

	/**
	 * Last known RTSP type, from the intent or a RET_GET_RTSP_TYPE broadcast; -1 means unknown,
	 * and refreshRtspState renders 0, 1, 2 and 3 differently.
	 */
	int rtspState;

	/**
	 * Built on first use and reused by later showPasswordDialog calls.
	 */
	private PasswordDialog passwordDialog;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so results only reach this screen
	 * while it exists.
	 */
	private BroadcastReceiver rtspReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.soldedex.RET_SET_RTSP")) {
				// A missing extra yields -1, which counts as failure.
				int result = intent.getIntExtra("result", -1);
				if (loadingDialog != null && loadingDialog.isShowing())
					loadingDialog.dismiss();
				if (result == 0) {
					// After a successful password set, a stored flag of "1" for this contact
					// becomes "0", so refreshRtspState and disableRtspOnExit stop taking their
					// forced paths.
					if ("1".equals(PreferenceStore.getInstance().getString(ModifyRTSPPasswordActivity.this.context, "rtsp", contact.contactId)))
						PreferenceStore.getInstance().putString(ModifyRTSPPasswordActivity.this.context, "rtsp", contact.contactId, "0");
					
					com.landalia.util.ToastUtil.showToast(ModifyRTSPPasswordActivity.this.context,
							ModifyRTSPPasswordActivity.this.getResources()
									.getString(R.string.set_wifi_success));
					// pendingAction 2 comes from refreshRtspState forcing type 0; once a password
					// exists the with-password layout is shown.
					if(pendingAction == 2){
						showRtspWithPassword();
						pendingAction = -1;
					}
				} else {
					com.landalia.util.ToastUtil.showToast(ModifyRTSPPasswordActivity.this.context,
							ModifyRTSPPasswordActivity.this.getResources()
									.getString(R.string.set_wifi_pwd_fail));
				}

			} else if (intent
					.getAction()
					.equals("com.soldedex.RET_SET_RTSP_TYPE")) {
				int type = intent.getIntExtra("result", -1);
				// pendingAction 3 marks the request sent by disableRtspOnExit, whose result is
				// dropped without touching the views.
				if(pendingAction == 3){
					pendingAction = -1;
					return;
				}
				// the switch tag holds the state requested from the device
				if (type == 0) {
					// Only a switch toggle (pendingAction 0) changes the layout; e.g. tag 1 was
					// set when the switch showed mode 2 and type 2 was sent, so success shows the
					// with-password layout.
					if (pendingAction == 0) {
						if ((int) switchRtsp.getTag() == 1)
							showRtspWithPassword();
						else if ((int) switchRtsp.getTag() == 2)
							showRtspClosed();
					}

				} else {
					com.landalia.util.ToastUtil.showToast(ModifyRTSPPasswordActivity.this.context,
							ModifyRTSPPasswordActivity.this.getResources()
									.getString(R.string.set_wifi_pwd_fail));
					// On failure the tag flips back and the opposite layout is shown; e.g. tag 1
					// means opening failed, so the closed layout returns and the tag becomes 2.
					if (pendingAction == 0) {
						if ((int) switchRtsp.getTag() == 1) {
							showRtspClosed();
							switchRtsp.setTag(2);
						} else if ((int) switchRtsp.getTag() == 2) {
							showRtspWithPassword();
							switchRtsp.setTag(1);
						}
					}
				}
				// pendingAction 2 is kept so the later switch tap and the RET_SET_RTSP handler
				// still see the forced state.
				if(pendingAction != 2)
					pendingAction = -1;
			} else if (intent
					.getAction()
					.equals("com.soldedex.RET_GET_RTSP_TYPE")) {
				// A missing extra gives -1, which matches none of the numbered branches, so views
				// stay as they are unless the stored flag is "1".
				rtspState = intent.getIntExtra("result", -1);
				refreshRtspState();
			}
		}
	};
	/**
	 * -1 means no reply is awaited; 0 is a switch toggle, 2 a forced type 0 awaiting a new
	 * password, 3 the exit request.
	 */
	int pendingAction = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_modify_rtsppassword);
		// Every later request and preference lookup dereferences this contact.
		contact = (Contact) getIntent().getSerializableExtra("contact");
		rtspState = getIntent().getIntExtra("rtspState", -1);
		context = this;
		bindViews();
		registerRtspReceiver();
		// Without a passed state the device is queried, and the switch sits in mode 0 with the
		// closed layout until the answer arrives.
		if (rtspState == -1) {
			P2PManager.getInstance().getRtspState(contact.contactId, contact.getPassword());
			switchRtsp.setModeStatde(0);
			llModifyPsw.setVisibility(View.GONE);
			radioGroup.setVisibility(View.GONE);
			txOpenRtsp.setVisibility(View.VISIBLE);
		} else {
			refreshRtspState();
		}
	}

	/**
	 * A stored flag of "1" or state 3 sends type 0, sets pendingAction 2 and shows the closed
	 * layout, so the next switch tap asks for a new password.
	 */
	private void refreshRtspState() {

		if ("1".equals(PreferenceStore.getInstance().getString(this,
				"rtsp", contact.contactId)) || rtspState == 3) {
			switchRtsp.setModeStatde(2);

			P2PManager.getInstance().setRtspType(contact.getDeviceId(),
					contact.getPassword(), 0);
			pendingAction = 2;
			showRtspClosed();
		} else {
			if (rtspState == 0) {						
				showRtspClosed();
			} else if (rtspState == 1) {
				radioGroup.setVisibility(View.VISIBLE);
				llModifyPsw.setVisibility(View.GONE);
				txOpenRtsp.setVisibility(View.GONE);
				switchRtsp.setModeStatde(1);
				radioNoPsw.setChecked(true);
				radioWithPsw.setChecked(false);
			} else if (rtspState == 2) {
				showRtspWithPassword();
				radioWithPsw.setChecked(true);
				radioNoPsw.setChecked(false);
			}
		}

	}

	/**
	 * Must run after context is assigned, since registration goes through that field.
	 */
	public void registerRtspReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.soldedex.RET_SET_RTSP");
		filter.addAction("com.soldedex.RET_SET_RTSP_TYPE");
		filter.addAction("com.soldedex.RET_GET_RTSP_TYPE");
		context.registerReceiver(rtspReceiver, filter);
	}

	private void showRtspClosed() {
		radioGroup.setVisibility(View.GONE);
		llModifyPsw.setVisibility(View.GONE);
		txOpenRtsp.setVisibility(View.VISIBLE);
		switchRtsp.setModeStatde(2);

	}

	private void showRtspWithPassword() {
		radioGroup.setVisibility(View.VISIBLE);
		llModifyPsw.setVisibility(View.VISIBLE);
		txOpenRtsp.setVisibility(View.GONE);
		switchRtsp.setModeStatde(1);
		radioNoPsw.setChecked(false);
		radioWithPsw.setChecked(true);
	}

	private void bindViews() {
		backButton = (ImageView) findViewById(R.id.back_btn);
		radioGroup = (RadioGroup) findViewById(R.id.radio_group);
		switchRtsp = (SwitchView) findViewById(R.id.switch_rtsp);
		llModifyPsw = (LinearLayout) findViewById(R.id.ll_modify_psw);
		txOpenRtsp = (TextView) findViewById(R.id.tx_open_rtsp);
		radioNoPsw = (RadioButton) findViewById(R.id.radio_no_psw);
		radioWithPsw = (RadioButton) findViewById(R.id.radio_with_psw);
		btModifyPsw = (Button) findViewById(R.id.bt_modify_psw);
		backButton.setOnClickListener(this);
		switchRtsp.setOnClickListener(this);
		radioNoPsw.setOnClickListener(this);
		radioWithPsw.setOnClickListener(this);
		btModifyPsw.setOnClickListener(this);
	}

	@Override
	public int getPageId() {
		return 101;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			CommonUtils.playClickSound(v);
			// May send type 3 before finishing if the stored flag is still "1".
			disableRtspOnExit();
			this.finish();
			break;
		case R.id.switch_rtsp:
			int state = switchRtsp.getModeStatde();
			// Mode 0 is set while a toggle awaits its reply, so taps are ignored until the
			// receiver restores mode 1 or 2.
			if (state != 0) {
				// In the forced state the switch requests type 2 and opens the create-password
				// dialog instead of toggling.
				if (pendingAction == 2) {
					P2PManager.getInstance().setRtspType(
							contact.getDeviceId(), contact.getPassword(),
							2);
					showPasswordDialog(0);
					return;
				}
				// Mode 1 sends type 0 and records tag 2; otherwise type 2 is sent and tag 1
				// recorded; the receiver reads the tag to choose the layout.
				if (state == 1) {
					switchRtsp.setTag(2);
					P2PManager.getInstance().setRtspType(
							contact.getDeviceId(), contact.getPassword(),
							0);
				} else {
					switchRtsp.setTag(1);
					P2PManager.getInstance().setRtspType(
							contact.getDeviceId(), contact.getPassword(),
							2);
				}
				switchRtsp.setModeStatde(0);
				pendingAction = 0;
			}
			break;
		case R.id.radio_no_psw:
			radioNoPsw.setChecked(true);
			radioWithPsw.setChecked(false);
			// Radio taps send the type at once and update the row without waiting for a reply.
			P2PManager.getInstance().setRtspType(
					contact.getDeviceId(), contact.getPassword(),
					1);
			llModifyPsw.setVisibility(View.GONE);
			break;
		case R.id.radio_with_psw:
			radioNoPsw.setChecked(false);
			radioWithPsw.setChecked(true);
			P2PManager.getInstance().setRtspType(
					contact.getDeviceId(), contact.getPassword(),
					2);
			llModifyPsw.setVisibility(View.VISIBLE);
			break;
		case R.id.bt_modify_psw:
			showPasswordDialog(1);
			break;
		default:
			break;
		}

	}

	/**
	 * type 0 titles the dialog for creating a password, type 1 for modifying; other values leave
	 * the title null.
	 */
	private void showPasswordDialog(final int type) {
		String title = null;
		if (type == 0) {
			title = getString(R.string.create_rtsp_psw);
		} else if (type == 1) {
			title = getString(R.string.modify_rtsp_psw);
		}
		if (passwordDialog == null) {
			passwordDialog = new PasswordDialog(context);
		}
		passwordDialog
				.setMode(0);
		passwordDialog.show();
		passwordDialog.configure(title, "",
				getString(R.string.device_pwd_format_error),
				100,
				context.getString(R.string.confirm),
				context.getString(R.string.cancel),
				128);
		passwordDialog.setListener(new PasswordDialog.OnPasswordListener() {
			@Override
			public void onCancel() {
				passwordDialog.dismiss();
			}

			@Override
			public void onConfirm(String value, String password) {
				if (!TextUtils.isEmpty(password)) {
					// Only 8 to 30 characters not flagged by isSimplePassword are sent; e.g. 7
					// characters shows device_password_invalid and the dialog stays open.
					if (password.length() <= 30 && password.length() >= 8) {
						if (CommonUtils.isSimplePassword(password))
							ToastUtil.showToast(context,
									R.string.simple_password);
						else {
							// Built once; the RET_SET_RTSP handler dismisses it.
							if (loadingDialog == null) {
								loadingDialog = new LoadingDialog(context,
										context.getResources().getString(
												R.string.loading), "", "", "");
								loadingDialog
										.setType(2);
							}
							loadingDialog.show();
							
							// The outcome arrives as RET_SET_RTSP; the dialog closes now, before
							// that reply.
							P2PManager.getInstance().setRtspPassword(
									contact.contactId, contact.getPassword(), password, null);
							passwordDialog.dismiss();
						}
					} else {
						ToastUtil.showToast(context,
								R.string.device_password_invalid);
					}
				} else {
					ToastUtil.showToast(context, R.string.not_empty);
				}

			}
		});

	}

	@Override
	public void onBackPressed() {
		disableRtspOnExit();
		super.onBackPressed();
	}

	/**
	 * Only a stored flag of "1" sends type 3 and sets pendingAction 3, so a reply arriving before
	 * teardown is ignored.
	 */
	private void disableRtspOnExit() {
		if("1".equals(PreferenceStore.getInstance().getString(context,
				"rtsp", contact.contactId))){
			P2PManager.getInstance().setRtspType(contact.getDeviceId(), contact.getPassword(), 3);
			pendingAction = 3; 
		}
	}

	/**
	 * Unregistering here pairs with the registration in onCreate.
	 */
	@Override
	protected void onDestroy() {
		if (rtspReceiver != null)
			unregisterReceiver(rtspReceiver);
		super.onDestroy();
	}

}
