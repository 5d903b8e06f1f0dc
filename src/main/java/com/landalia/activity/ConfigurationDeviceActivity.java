/*
 * Finishes adding a device: it binds the device to the app's account through the HTTP API, sets
 * the device's initial and visitor passwords over P2P, and hands the updated contact to the next
 * screen. Intent extras pick one of three entry paths: visitor password first, direct master bind,
 * or locked-device bind. Each path moves forward through API callbacks and through P2P result
 * broadcasts caught by one receiver. Flags shared between the UI thread, the receiver and two
 * worker loops (UDP sending and repeated init-password requests) stop steps from running twice.
 * Timeouts and transport errors get one retry through a dialog; a second failure shows a dialog
 * that closes the screen, and onDestroy stops the loops and pending timeouts.
 */
package com.landalia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldedex.R;
import com.example.libconfigprogress.ConfigProgressRing;
import com.example.libconfigprogress.ProgressListener;
import com.landalia.data.Contact;
import com.landalia.data.ContactDao;
import com.landalia.entity.ApDeviceNetwork;
import com.landalia.global.AppConstants;
import com.landalia.global.ContactCache;
import com.landalia.global.MyApp;
import com.landalia.util.CommonUtils;
import com.landalia.util.DeviceSyncUtil;
import com.landalia.util.ToastUtil;
import com.landalia.util.UdpSender;
import com.landalia.util.UpgradePrefs;
import com.landalia.widget.ConfirmDialog;
import com.landalia.widget.ConfirmDialog2;
import com.libhttp.entity.DeviceBindMasterResult;
import com.libhttp.entity.DeviceSync;
import com.libhttp.entity.LockDeviceBindMasterResult;
import com.libhttp.request.MasterDeviceSync;
import com.libhttp.subscribers.SubscriberListener;
import com.p2p.core.P2PManager;
import com.p2p.core.network.ApiManager;
import com.p2p.core.utils.P2PUtils;

public class ConfigurationDeviceActivity extends BaseActivity implements View.OnClickListener {

	private Context context;
	ImageView back_btn;
	ConfigProgressRing view_progress;
	TextView tx_load, tx_wait, tx_title;
	/**
	 * visitorPassword and visitorUserPassword start from intent extras and are replaced by
	 * loadVisitorKeys after a locked-device bind; ipFragment is the text after the last dot of
	 * ipAddress and is the target that setInitPassword is sent to.
	 */
	String visitorPassword, ipFragment, visitorUserPassword;
	private boolean createPassword;
	private String ipAddress;
	private Contact contact;
	ApDeviceNetwork apDeviceNetwork;
	ConfirmDialog timeoutDialog, errorDialog;
	ConfirmDialog2 exitDialog;
	ConfirmDialog boundDialog;
	boolean receiverRegistered = false;
	int connectType;
	/**
	 * isAp, isSetPwd and createPassword together choose the entry path in startFlow and the texts
	 * shown; isAp is checked before isSetPwd.
	 */
	boolean isAp = false;
	boolean isSetPwd = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configuration_device);
		context = this;
		contact = (Contact) getIntent().getSerializableExtra("contact");
		createPassword = getIntent().getBooleanExtra("isCreatePassword", false);
		ipAddress = getIntent().getStringExtra("ipAddress");
		isAp = getIntent().getBooleanExtra("isAp", false);
		visitorPassword = getIntent().getStringExtra("visitorPwd");
		visitorUserPassword = getIntent().getStringExtra("visitorUserPwd");
		apDeviceNetwork = (ApDeviceNetwork) getIntent().getSerializableExtra("apDeviceNetwork");
		connectType = getIntent().getIntExtra("connectType", 0);
		if (!TextUtils.isEmpty(ipAddress)) {
			// For an address ending in ".23" the fragment is "23"; with no dot, lastIndexOf
			// returns -1 and the whole string is kept.
			ipFragment = ipAddress.substring(ipAddress.lastIndexOf(".") + 1, ipAddress.length());
		}
		isSetPwd = getIntent().getBooleanExtra("isSetPwd", false);
		initViews();
		registerReceivers();
		startFlow();
	}

	private void initViews() {
		back_btn = (ImageView) findViewById(R.id.back_btn);
		view_progress = (ConfigProgressRing) findViewById(R.id.view_progress);
		tx_load = (TextView) findViewById(R.id.tx_load);
		tx_wait = (TextView) findViewById(R.id.tx_wait);
		tx_title = (TextView) findViewById(R.id.tx_title);
		back_btn.setOnClickListener(this);
		// Only completion is handled: the ring switches its text type before the listener's
		// default completion handling runs.
		view_progress.setProgressListner(new ProgressListener<ConfigProgressRing>() {
			@Override
			public void onProgress(ConfigProgressRing progressView, int percent) {
			}

			@Override
			public void onComplete(ConfigProgressRing progressView) {
				progressView.setTextType(1);// 设置View的textType
				super.onComplete(progressView);
			}
		});
		refreshTexts();
	}

	/**
	 * Every binding path shows the bind title and the wait hint; only the plain configuration path
	 * uses the loading text and hides the hint.
	 */
	private void refreshTexts() {
		if (isAp) {
			tx_title.setText(getResources().getString(R.string.bind_device));
			tx_load.setText(CommonUtils.getString(R.string.bind_device_waite));
			tx_wait.setVisibility(View.VISIBLE);
		} else if (isSetPwd) {
			tx_title.setText(getResources().getString(R.string.bind_device));
			tx_load.setText(CommonUtils.getString(R.string.bind_device_waite));
			tx_wait.setVisibility(View.VISIBLE);
		} else if (createPassword) {
			tx_title.setText(getResources().getString(R.string.bind_device));
			tx_load.setText(CommonUtils.getString(R.string.bind_device_waite));
			tx_wait.setVisibility(View.VISIBLE);
		} else {
			tx_title.setText(getResources().getString(R.string.locad_configuration));
			tx_load.setText(CommonUtils.getString(R.string.config_loading_wait));
			tx_wait.setVisibility(View.GONE);
		}
	}

	/**
	 * Only one request is started here; its replies arrive later through API callbacks or
	 * resultReceiver, which then chain the next step.
	 */
	private void startFlow() {
		if (isAp) {
			sendVisitorPwdSet();
		} else {
			if (isSetPwd) {
				bindDevice();
			} else {
				bindLockedDevice();
			}
		}
		// Applies the same texts as refreshTexts; every combination of the three flags ends with
		// the same result.
		if (isAp || isSetPwd) {
			tx_title.setText(getResources().getString(R.string.bind_device));
			tx_load.setText(CommonUtils.getString(R.string.bind_device_waite));
			tx_wait.setVisibility(View.VISIBLE);
		} else if (createPassword) {
			tx_title.setText(getResources().getString(R.string.bind_device));
			tx_load.setText(CommonUtils.getString(R.string.bind_device_waite));
			tx_wait.setVisibility(View.VISIBLE);
		} else {
			tx_title.setText(getResources().getString(R.string.locad_configuration));
			tx_load.setText(CommonUtils.getString(R.string.config_loading_wait));
			tx_wait.setVisibility(View.GONE);
		}

	}

	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.soldedex.ACK_RET_SET_INIT_PASSWORD");
		filter.addAction("com.soldedex.RET_SET_INIT_PASSWORD");
		filter.addAction("com.soldedex.ACK_RET_CHECK_PASSWORD");
		filter.addAction("com.soldedex.RET_SET_VISITOR_DEVICE_PASSWORD");
		filter.addAction("com.soldedex.ACK_RET_SET_VISITOR_DEVICE_PASSWORD");
		// Not exported: from API 33 by its flag, before that by the app's signature permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(resultReceiver, filter, "com.soldedex.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
		// Recorded so that onDestroy unregisters only after a successful registration and only
		// once.
		receiverRegistered = true;
	}

	/**
	 * Fills the admin pair on the contact from fresh keys and the visitor pair either from the
	 * guest key returned by the server or, when it is missing or unusable, from fresh keys.
	 */
	private void loadVisitorKeys(String guestKey) {
		//默认管理员
		String[] adminKeys = P2PUtils.generateKeys(0);
		// generateKeys returns a pair: index 0 goes into the user password field and index 1 into
		// the contact password.
		contact.userPassword = adminKeys[0];
		contact.contactPassword = adminKeys[1];
		//访客账号
		if (TextUtils.isEmpty(guestKey)) {
			String[] userKeys = P2PUtils.generateKeys(1);
			visitorUserPassword = userKeys[0];
			visitorPassword = userKeys[1];
		} else {
			visitorUserPassword = P2PManager.getInstance().decodeGuestKey(AppConstants.accountId, guestKey, 128);
			// A decoded value that is empty or "0" is treated like a missing guest key, so the
			// visitor pair then comes from generateKeys.
			if (!TextUtils.isEmpty(visitorUserPassword) && !visitorUserPassword.equals("0")) {
				visitorPassword = P2PManager.getInstance().encryptPassword(visitorUserPassword);
			} else {
				String[] userKeys = P2PUtils.generateKeys(1);
				visitorUserPassword = userKeys[0];
				visitorPassword = userKeys[1];
			}
		}
	}

	/**
	 * Sends the initial passwords to the device, but only when both ipFragment and contactPassword
	 * are numeric; otherwise nothing is sent and no timeout is scheduled.
	 */
	private void sendBindCheck() {
		if ((!TextUtils.isEmpty(ipFragment) && (CommonUtils.isNumeric(ipFragment)))) {
			if (!TextUtils.isEmpty(contact.contactPassword) && CommonUtils.isNumeric(contact.contactPassword)) {
				// Re-arms allowCheck so that the next 9997 acknowledgement can start one polling
				// thread.
				allowCheck = true;
				P2PManager.getInstance().setInitPassword(ipFragment, contact.contactPassword, contact.userPassword, contact.userPassword);
				// 40 * 1000 ms is 40 s; the timeout is removed when RET_SET_INIT_PASSWORD reports
				// success, otherwise passwordTimeout runs.
				configHandler.postDelayed(passwordTimeout, 40 * 1000);
			}
		}
	}

	/**
	 * Clearing visitorPwdSet lets the next success broadcast be accepted, including after
	 * visitorTimeout has set it.
	 */
	private void sendVisitorPwdSet() {
		visitorPwdSet = false;
		P2PManager.getInstance().setVisitorPassword(contact.getPrimaryTarget(), contact.getPassword(), visitorPassword);
		visitorHandler.postDelayed(visitorTimeout, 40 * 1000);
	}

	/**
	 * Both handlers use the looper of the thread that builds the activity, so the timeouts run
	 * there and can show dialogs.
	 */
	Handler configHandler = new Handler();
	Handler visitorHandler = new Handler();

	/**
	 * Routes P2P results by action; each branch advances the flow only on the result values it
	 * checks and ignores the rest.
	 */
	BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		public void onReceive(Context receiverContext, Intent intent) {
			if (intent.getAction().equals("com.soldedex.ACK_RET_SET_INIT_PASSWORD")) {
				int state = intent.getIntExtra("result", -1);
				// Acknowledgement state 9998 starts the UDP loop and 9997 starts the polling loop;
				// other states change nothing.
				if (state == 9998) {
					startSendingUdp();
				} else if (state == 9997) {
					startCheckingDevice();
					// Turned off after starting so that repeated 9997 acknowledgements do not
					// start more polling threads until sendBindCheck runs again.
					allowCheck = false;
				}
			} else if (intent.getAction().equals("com.soldedex.RET_SET_INIT_PASSWORD")) {
				int result = intent.getIntExtra("result", -1);
				// Results 0 and 43 are both taken as success for the initial password.
				if (result == 0 || result == 43) {
					// The worker loops read these flags before each pass, so they stop within one
					// sleep interval (2 s or 5 s).
					sendingUdp = false;
					checkingDevice = false;
					configHandler.removeCallbacks(passwordTimeout);//remove了等待密码设置成功的超时，防止误判
					ContactCache.getInstance().updateContactState(contact.contactId, 1);
					// The visitor step follows only for a non-empty numeric visitor password;
					// otherwise the flow stops here with no timeout pending.
					if (!TextUtils.isEmpty(visitorPassword)) {
						if (CommonUtils.isNumeric(visitorPassword)) {
							sendVisitorPwdSet();
						}
					}
				}
			} else if (intent.getAction().equals("com.soldedex.RET_SET_VISITOR_DEVICE_PASSWORD")) {
				int result = intent.getIntExtra("result", -1);
				if (result == 0) {
					// The flag makes duplicate success broadcasts start bindDevice only once.
					if (!visitorPwdSet) {
						visitorPwdSet = true;
						visitorHandler.removeCallbacks(visitorTimeout);//remove掉访客密码设置成功的超时
						bindDevice();
					}
				}
			} else if (intent.getAction().equals("com.soldedex.ACK_RET_SET_VISITOR_DEVICE_PASSWORD")) {
				int state = intent.getIntExtra("state", -1);
				int msgId = intent.getIntExtra("msgId", 0);
				if (state == 9998) {
					if (!visitorPwdSet) {
						if (!TextUtils.isEmpty(visitorPassword)) {
							if (CommonUtils.isNumeric(visitorPassword)) {
								// The resend alternates its target by msgId parity: msgId 6 sends
								// to the primary target, msgId 7 to the device id.
								if (msgId % 2 == 0) {
									P2PManager.getInstance().setVisitorPassword(contact.getPrimaryTarget(), contact.contactPassword, visitorPassword);
								} else {
									P2PManager.getInstance().setVisitorPassword(contact.getDeviceId(), contact.contactPassword, visitorPassword);
								}
							}
						}
					}
				}
			}
		}
	};
	/**
	 * Each failure path gets one retry dialog; the flags are never reset, so the next failure on
	 * that path shows the error dialog.
	 */
	boolean firstPasswordRetry = true, firstVisitorRetry = true;
	Runnable passwordTimeout = new Runnable() {
		@Override
		public void run() {
			// Stops both loops first so that no further requests go out while a dialog is shown.
			sendingUdp = false;
			checkingDevice = false;
			if (firstPasswordRetry) {
				firstPasswordRetry = false;
				showTimeoutDialog(2); // 重新检查连通性
			} else {
				showNetworkErrorDialog();
			}
		}
	};

	boolean visitorPwdSet = false;

	Runnable visitorTimeout = new Runnable() {
		@Override
		public void run() {
			// Marking the step as done makes a late success or acknowledgement broadcast be
			// ignored until a retry calls sendVisitorPwdSet, which clears it again.
			visitorPwdSet = true;
			if (firstVisitorRetry) {
				firstVisitorRetry = false;
				showTimeoutDialog(4);// 重新设置其他密码
			} else {
				showNetworkErrorDialog();
			}
		}
	};

	/**
	 * volatile so that the worker thread sees the clear from the UI thread, the receiver or
	 * onDestroy.
	 */
	volatile boolean sendingUdp = false;

	/**
	 * Repeats a UDP packet to the device until sendingUdp is cleared; a second call while the loop
	 * runs returns early.
	 */
	public void startSendingUdp() {
		if (sendingUdp) {
			return;
		}
		// The packet is built once, so a later change to contactPassword is not sent until a new
		// loop starts.
		final byte[] udpData = CommonUtils.buildUdpPacket(AppConstants.accountId,
				contact.contactPassword);
		sendingUdp = true;
		new Thread() {
			@Override
			public void run() {
				try {
					while (sendingUdp) {
						UdpSender.send(udpData, 8899, ipAddress);
						// Sends every 2 s; any exception ends the loop and clears the flag, so a
						// later 9998 acknowledgement can start it again.
						Thread.sleep(2000);
					}
				} catch (Exception e) {
					e.printStackTrace();
					sendingUdp = false;
				}
			}
		}.start();
	}

	/**
	 * Gate for startCheckingDevice, set by sendBindCheck and cleared once polling has started.
	 */
	boolean allowCheck = true;

	volatile boolean checkingDevice = false;

	/**
	 * Runs only when allowCheck is set; it does not test checkingDevice, so allowCheck alone keeps
	 * a second thread from starting.
	 */
	public void startCheckingDevice() {
		if (allowCheck) {
			checkingDevice = true;
			new Thread() {
				@Override
				public void run() {
					try {
						while (checkingDevice) {
							// Repeats the request sent by sendBindCheck every 5 s until success,
							// passwordTimeout or onDestroy clears checkingDevice.
							P2PManager.getInstance().setInitPassword(ipFragment, contact.contactPassword, contact.userPassword, contact.userPassword);
							Thread.sleep(5000);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						checkingDevice = false;
					}
				}
			}.start();
		}
	}

	/**
	 * Shows at most one timeout dialog at a time; the step number appears in the text and picks
	 * the action of the retry button.
	 */
	private void showTimeoutDialog(final int step) {
		if (timeoutDialog == null || !timeoutDialog.isShowing()) {
			timeoutDialog = new ConfirmDialog(context);
			timeoutDialog.setContentText(CommonUtils.formatString(R.string.time_out_check_network, step));
			timeoutDialog.setContentGravity(Gravity.TOP);
			timeoutDialog.setButtonText(getResources().getString(R.string.try_again));
			timeoutDialog.setOnButtonClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					handleRetry(step);
				}
			});
			timeoutDialog.show();
		}
	}

	/**
	 * Step 1 retries the locked bind, 2 the initial password, 4 the visitor password and 5 the
	 * master bind; other values do nothing.
	 */
	private void handleRetry(int step) {
		switch (step) {
			case 1:
				bindLockedDevice();
				break;
			case 2:
				sendBindCheck();
				// 重新检查连通
				break;
			case 4:
				// 重新设置访客密码
				sendVisitorPwdSet();
				break;
			case 5:
				// 重新绑定
				bindDevice();
				break;
			default:
				break;
		}
	}

	/**
	 * Final failure: the only button closes the screen.
	 */
	private void showNetworkErrorDialog() {
		if (errorDialog == null || !errorDialog.isShowing()) {
			errorDialog = new ConfirmDialog(context);
			errorDialog.setContentText(getResources().getString(R.string.network_error_reset_device));
			errorDialog.setContentGravity(Gravity.CENTER);
			errorDialog.setButtonText(getResources().getString(R.string.i_get_it));
			errorDialog.setOnButtonClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
			errorDialog.show();
		}
	}

	/**
	 * Creates a new dialog on each call, so callers check isShowing first; cancel keeps the flow
	 * running in the background.
	 */
	private void showExitDialog() {
		exitDialog = new ConfirmDialog2(context, R.color.selector_blue_text_button, R.color.selector_gray_text_button);
		exitDialog.setContentText(getResources().getString(R.string.give_up_add_device));
		exitDialog.setConfirmText(getResources().getString(R.string.exit));
		exitDialog.setCancelText(getResources().getString(R.string.continue_to_wait));
		exitDialog.setOnConfirmClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		exitDialog.setOnCancelClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exitDialog.dismiss();
			}
		});
		exitDialog.show();
	}

	/**
	 * Shown for error code 10905001 from either bind call; its button closes the screen.
	 */
	private void showBoundDialog() {
		if (boundDialog == null || !boundDialog.isShowing()) {
			boundDialog = new ConfirmDialog(context);
			boundDialog.setContentText(getResources().getString(R.string.has_bound));
			boundDialog.setContentGravity(Gravity.TOP);
			boundDialog.setButtonText(getResources().getString(R.string.i_get_it));
			boundDialog.setOnButtonClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
			boundDialog.show();
		}
	}

	boolean firstBindRetry = true;

	/**
	 * Asks the server to bind the device by contact id; on success it derives the key pairs and
	 * either continues here or passes them to SetDevicePwdActivity.
	 */
	private void bindLockedDevice() {
		ApiManager.getInstance().lockDeviceBindMaster(contact.contactId, new SubscriberListener<LockDeviceBindMasterResult>() {
			@Override
			public void onStart() {
			}

			@Override
			public void onError(String error, Throwable ex) {
				if (firstBindRetry) {
					showTimeoutDialog(1);
					firstBindRetry = false;
				} else {
					showNetworkErrorDialog();
				}
			}

			@Override
			public void onNext(LockDeviceBindMasterResult result) {
				// Results flagged by isErrorResult close the screen before the error code is read.
				if (CommonUtils.isErrorResult(result)) {
					ToastUtil.showLong(context, CommonUtils.getErrorMessage(result));
					finish();
				} else {
					switch (result.getError_code()) {
						case "0":
							String guestKey = result.getGuestKey();
							loadVisitorKeys(guestKey);
							// With createPassword set, the initial password is sent from this
							// screen; otherwise SetDevicePwdActivity takes over with the keys and
							// the IP fragment.
							if (createPassword) {
								sendBindCheck();
								// 开始绑定
							} else {
								Intent intent = new Intent(context, SetDevicePwdActivity.class);
								intent.putExtra("contact", contact);
								intent.putExtra("visitorPwd", visitorPassword);
								intent.putExtra("visitorUserPwd", visitorUserPassword);
								intent.putExtra("ipFrag", ipFragment);
								startActivity(intent);
								finish();
							}
							break;
						case "10902012":
							// A session error only sends a broadcast; the screen stays open and no
							// dialog is shown.
							Intent intent = new Intent();
							intent.setAction("com.soldedex.SESSION_ID_ERROR");
							MyApp.app.sendBroadcast(intent);
							break;
						case "10905001":
							showBoundDialog();
							break;
						case "10905004":
							ToastUtil.showShort(context, R.string.device_lock);
							finish();
							break;
						default:
							ToastUtil.showShort(context, CommonUtils.formatString(R.string.operator_error, result.getError_code()));
							finish();
							break;
					}
				}
			}
		});
	}

	boolean firstMasterBindRetry = true;

	/**
	 * Marks the contact as bound to the current account and sends it to the server together with a
	 * token built from the visitor user password.
	 */
	private void bindDevice() {
		contact.setContactType(15);
		contact.activeUser = AppConstants.accountId;
		Contact tempContact = ContactCache.getInstance().findContact(contact.getDeviceId());
		if (tempContact != null) {
			// Keeps a name already cached for this device id, otherwise the device id becomes the
			// name.
			contact.contactName = tempContact.contactName;
		} else {
			contact.contactName = contact.getDeviceId();
		}
		// Modify time is stored in whole seconds: 12345678 ms becomes "12345".
		contact.setModifyTime(String.valueOf(System.currentTimeMillis() / 1000));
		DeviceSync deviceSync = DeviceSyncUtil.toDeviceSync(contact);
		// Uses the same account id and the argument 128 that decodeGuestKey uses in
		// loadVisitorKeys.
		String token = P2PManager.getInstance().encodeGuestKey(AppConstants.accountId, visitorUserPassword, 128);
		final MasterDeviceSync bindDevice = new MasterDeviceSync(token, deviceSync, contact.getSyncVersion(), contact.getSyncType());
		// When no DeviceSync can be built, nothing is sent and no timeout or dialog follows.
		if (bindDevice.getDeviceSync() != null) {
			ApiManager.getInstance().deviceBindMaster(bindDevice, new SubscriberListener<DeviceBindMasterResult>() {

				@Override
				public void onStart() {
				}

				@Override
				public void onError(String error, Throwable ex) {
					if (firstMasterBindRetry) {
						showTimeoutDialog(5);
						firstMasterBindRetry = false;
					} else {
						showNetworkErrorDialog();
					}
				}

				@Override
				public void onNext(DeviceBindMasterResult result) {
					if (CommonUtils.isErrorResult(result)) {
						ToastUtil.showLong(context, CommonUtils.getErrorMessage(result));
						finish();
					} else {
						switch (result.getError_code()) {
							case "0":
								// The upgrade flag from the server is saved before the contact is
								// stored and the next screen opens.
								UpgradePrefs.getInstance().setContext(context).setUpgradeFlag(result.getLastUpgradeFlag());
								finishBinding();
								finish();
								break;
							case "10902012":
								Intent intent = new Intent();
								intent.setAction("com.soldedex.SESSION_ID_ERROR");
								MyApp.app.sendBroadcast(intent);
								break;
							case "10905001":
								showBoundDialog();
								break;
							case "10905004":
								ToastUtil.showLong(context, R.string.device_lock);
								finish();
								break;
							default:
								ToastUtil.showLong(context, CommonUtils.formatString(R.string.operator_error, result.getError_code()));
								finish();
								break;
						}
					}
				}
			});
		}
	}

	/**
	 * Stores the bound contact in the cache (update when its id is known, add otherwise), asks for
	 * its online status, announces it and opens the screen for adding visitors.
	 */
	private void finishBinding() {
		if (ContactCache.getInstance().findContact(contact.contactId) != null) {
			ContactCache.getInstance().updateContact(contact);
		} else {
			ContactCache.getInstance().addContact(contact);
		}
		String[] ids = {contact.contactId};
		P2PManager.getInstance().requestFriendStatus(ids, 1);
		sendContactBroadcasts();
		if (isAp) {
			// On the AP path, apDeviceNetwork from the intent must be present, since its Wi-Fi
			// name and device id are read here.
			ContactDao.deleteApWifi(context, apDeviceNetwork.getApWifiName());
			ContactCache.getInstance().removeApDevice(apDeviceNetwork.getDeviceId());
		}
		Intent nextIntent = new Intent(context, DeviceBindMasterAndAddVisitorActivity.class);
		nextIntent.putExtra("contact", contact);
		nextIntent.putExtra("visitorPwd", visitorPassword);
		nextIntent.putExtra("visitorUserPwd", visitorUserPassword);
		startActivity(nextIntent);
		finish();
	}

	// 广播
	public void sendContactBroadcasts() {
		// Both broadcasts carry the same contact: one reports the added contact, the other asks
		// listeners to refresh the contact list.
		Intent intent = new Intent();
		intent.setAction("com.soldedex.ADD_CONTACT_SUCCESS");
		intent.putExtra("contact", contact);
		context.sendBroadcast(intent);
		Intent intent2 = new Intent();
		intent2.setAction("com.soldedex.refresh.contants");
		intent2.putExtra("contact", contact);
		context.sendBroadcast(intent2);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Back asks for confirmation instead of leaving, so the running flow is not lost by
			// accident.
			case R.id.back_btn:
				if (exitDialog == null || !exitDialog.isShowing()) {
					showExitDialog();
				}
				break;
		}
	}

	/**
	 * Clears both loop flags, unregisters the receiver and removes pending timeouts so that no
	 * request or dialog follows the closed screen.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		sendingUdp = false;
		checkingDevice = false;
		if (receiverRegistered) {
			unregisterReceiver(resultReceiver);
			receiverRegistered = false;
		}
		configHandler.removeCallbacks(passwordTimeout);
		visitorHandler.removeCallbacks(visitorTimeout);
	}

	@Override
	public int getPageId() {
		return 103;
	}

	/**
	 * A back key-down is consumed and shows the exit dialog; other keys go to the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			if (exitDialog == null || !exitDialog.isShowing()) {
				showExitDialog();
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
}
