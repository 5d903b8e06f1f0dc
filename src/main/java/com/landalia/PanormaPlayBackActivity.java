/*
 * Plays back a list of recorded files from one device in a full-screen view, which can be
 * panoramic, with controls for previous and next file, pause, seeking, fast play, screenshots,
 * local recording and volume. Progress and play state come in as broadcasts to actionReceiver,
 * which moves the seek bar, flips the pause icon and switches fast mode; user actions go through
 * onClick and the seek bar callbacks into the base playback class. fileIndex is the committed
 * position in playbackList, while pendingIndex is moved first and copied into fileIndex only when
 * the file opens. Device alarms raised during playback show a dialog from which the user can mute
 * the alarm, unbind it, or switch to live monitoring through contactHandler. Every call to finish
 * in this class goes through exitPage, which runs only once.
 */
package com.landalia;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.sensor.SensorCommander;
import com.landalia.data.Contact;
import com.landalia.data.PreferenceStore;
import com.landalia.global.AppConstants;
import com.landalia.global.ContactCache;
import com.landalia.listener.ScreenshotTask;
import com.landalia.entity.LocalRec;
import com.landalia.util.CommonUtils;
import com.landalia.util.NetworkUtil;
import com.landalia.util.PlayerNavigator;
import com.landalia.util.ScreenHelper;
import com.landalia.util.ToastUtil;
import com.landalia.widget.AlarmCloseVoice;
import com.landalia.widget.LoadingDialog;
import com.landalia.widget.MoniterTimeTextview;
import com.landalia.widget.PasswordConfirmDialog;
import com.landalia.widget.PlayBackFastLayout;
import com.landalia.widget.VideoStatusView;
import com.landalia.widget.control.ControlBar;
import com.landalia.widget.control.MonitorRangeSeekBar;
import com.p2p.core.P2PManager;
import com.p2p.core.pano.BasePanoPlayBackActivity;
import com.p2p.core.pano.PanoParentRelativelayout;
import com.p2p.core.analytics.EventReporter;

import java.io.File;
import java.util.ArrayList;

/**
 * Handles its own clicks, touches and seek bar events; onClick dispatches by view id, so each view
 * given this listener in initViews needs a case there.
 */
public class PanormaPlayBackActivity extends BasePanoPlayBackActivity implements View.OnClickListener,
		View.OnTouchListener, MonitorRangeSeekBar.OnRangeSeekBarChangeListener {
	/**
	 * Fetched in onCreate; muteVoice, unmuteVoice and onDestroy check it for null before changing
	 * the music stream.
	 */
	private AudioManager audioManager = null;
	/**
	 * Read by toggleBars to choose between sliding the bars out and sliding them back in.
	 */
	private boolean barsVisible = true;
	LinearLayout controlBottomLayout;
	ImageView closeVoiceView;
	/**
	 * Set by muteVoice and unmuteVoice, and by the volume keys when the tracked volume reaches or
	 * leaves 0; the close_voice click reads it to pick the opposite action.
	 */
	private boolean voiceMuted = false;
	ImageView previousView;
	ImageView pauseView;
	ImageView nextView;
	/**
	 * Its range is 0 to the max from the seek broadcast, and its selected max value is the current
	 * position used for seeking and fast play.
	 */
	private MonitorRangeSeekBar seekBar;
	private RelativeLayout playbackLayout;
	private ImageView fastView;
	RelativeLayout topLayout;
	TextView fileNameView;
	/**
	 * Overlay created in initViews and visible only in fast mode; tapping it requests a rewind.
	 */
	private PlayBackFastLayout fastLayout;
	/**
	 * Waiting dialog shown while a fast play request is pending; fastTimerActive says whether it
	 * is open.
	 */
	private LoadingDialog fastDialog;
	private ImageView screenShotView;
	private ImageView recorderView;
	/**
	 * Created on first use by showRecordStatus and then only shown or hidden.
	 */
	private VideoStatusView recordStatusView;
	ImageView backView;
	/**
	 * 当前播放的文件名称
	 */
	private String currentFileName;
	/**
	 * 录像文件列表
	 */
	ArrayList<String> playbackList = new ArrayList<String>();
	/**
	 * Read from the "contact" intent extra on every create; getPanoType returns 0 when it is null.
	 */
	private Contact contact;
	/**
	 * 布放文件指针
	 */
	private int fileIndex = 0;

	/**
	 * 当前处理文件指针
	 */
	private int pendingIndex = fileIndex;

	/**
	 * Set to this in onCreate; dialogs, toasts and the receiver use it, so none of them may run
	 * before onCreate.
	 */
	Context context;
	/**
	 * Mirrors the play state from PLAYBACK_CHANGE_STATE broadcasts; the pause button reads it to
	 * choose resume or pause.
	 */
	boolean paused = false;

	/**
	 * Started in initScreenHelper and stopped in onDestroy.
	 */
	ScreenHelper screenHelper;

	/**
	 * 当前播放音量
	 */
	private int currentVolume;
	/**
	 * Upper bound for currentVolume when the volume-up key is pressed.
	 */
	private int maxVolume;

	/**
	 * Makes onDestroy unregister actionReceiver only after it was registered, and only once.
	 */
	boolean receiverRegistered = false;

	/**
	 * mainType and subType come from the latest alarm broadcast and are copied into the Contact
	 * built by checkPasswordListener.
	 */
	int mainType;
	int subType;

	/**
	 * Replaced on each alarm broadcast; RET_KEEP_CLIENT and the mute paths change the state of
	 * whichever instance is current.
	 */
	AlarmCloseVoice alarmCloseVoice;
	/**
	 * 告警ID
	 */
	private String alarmContactId = "";
	/**
	 * 自定义命令告警
	 */
	private boolean customCmdAlarm = false;

	/**
	 * 报警类型
	 */
	private int alarmType;
	/**
	 * Holds the alarm dialog, then the clear-confirm dialog, then the loading dialog; each show
	 * method overwrites the field.
	 */
	private LoadingDialog alarmDialog;

	/**
	 * 最后一次告警id
	 */
	private String lastAlarmId = "";

	/**
	 * True from enterFastMode until exitFastMode; the recorder button is disabled in between.
	 */
	private boolean fastMode = false;

	/**
	 * True while fastDialog waits for the device to report state 16 or 18, or until its 8000 ms
	 * timeout.
	 */
	private boolean fastTimerActive = false;

	private boolean isRecording = false;

	/**
	 * Set by startRecording and handed to refreshAlbum in stopRecording.
	 */
	private String recordPath = null;

	/**
	 * Dispatches on the action string; an action with no branch is ignored.
	 */
	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.soldedex.P2P_REJECT")) {
				// 点对点拒绝接听
				exitPage();
			} else if (intent.getAction().equals("com.soldedex.PLAYBACK_CHANGE_SEEK")) {// 更新播放进度
				// While the user drags the thumb, progress broadcasts are dropped so they do not
				// move it under the finger.
				if (!seeking) {
					int max = intent.getIntExtra("max", 0);
					int current = intent.getIntExtra("current", 0);
					// Example: max 600 and current 150 give a range of 0 to 600 with the thumb at
					// 150; when current reaches 600, fast mode ends.
					seekBar.setRangeValues(0, max);
					seekBar.setSelectedMaxValue(current);
					if (fastMode) {
						fastLayout.setFastTime(current);
					}
					if (current == max) {
						if (fastMode) {
							exitFastMode();
						}
					}
				}
			} else if (intent.getAction().equals("com.soldedex.PLAYBACK_CHANGE_STATE")) {
				// 0 and 1 both show the play icon and mark paused, 2 marks playing; 16 and 18
				// close the fast play wait and enter or leave fast mode; any other value changes
				// nothing.
				int playState = intent.getIntExtra("state", 0);
				switch (playState) {
				case 0:
					paused = true;
					pauseView.setImageResource(R.drawable.selector_playback_play);
					break;
				case 1:
					paused = true;
					pauseView.setImageResource(R.drawable.selector_playback_play);
					break;
				case 2:
					paused = false;
					pauseView.setImageResource(R.drawable.selector_playback_pause);
					break;
				// Playback is running once fast play starts, so a paused icon is switched back to
				// pause.
				case 16:
					if (fastTimerActive) {
						fastDialog.dismiss();
						fastTimerActive = false;
					}
					if (!fastMode) {
						enterFastMode();
						if (paused) {
							paused = false;
							pauseView.setImageResource(R.drawable.selector_playback_pause);
						}
					}
					break;
				// Same as 16, but leaves fast mode instead of entering it.
				case 18:
					if (fastTimerActive) {
						fastDialog.dismiss();
						fastTimerActive = false;
					}
					if (fastMode) {
						exitFastMode();
						if (paused) {
							paused = false;
							pauseView.setImageResource(R.drawable.selector_playback_pause);
						}
					}
					break;
				}
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {// 屏幕关闭
				exitPage();
			} else if (intent.getAction().equals("com.soldedex.MONITOR_NEWDEVICEALARMING")) {
				// messagetype defaults to 2, so any value but 1 takes the contactId branch below.
				int messagetype = intent.getIntExtra("messagetype", 2);
				int at = intent.getIntExtra("alarm_type", 0);
				alarmType = at;
				customCmdAlarm = intent.getBooleanExtra("isCustomCmdAlarm", false);
				int hardLevel = intent.getIntExtra("group", -1);
				int subLevel = intent.getIntExtra("item", -1);
				boolean isCustom = intent.getBooleanExtra("isSupport", false);
				boolean isSurpportDelete = intent.getBooleanExtra("isSupportDelete", false);
				subType = intent.getIntExtra("subType", -1);
				mainType = intent.getIntExtra("mainType", -1);
				String customMsg = intent.getStringExtra("customMsg");
				if (messagetype == 1) {
					alarmContactId = intent.getStringExtra("alarm_id");
					// A repeat of the alarm id last handled is dropped while the password dialog
					// for it is still open, so that dialog is not covered by a new alarm dialog.
					if (lastAlarmId.equals(alarmContactId) && checkDialog != null && checkDialog.isShowing()) {
						return;
					}
					lastAlarmId = alarmContactId;
				} else {
					// These alarms do not update lastAlarmId, so they are never dropped as
					// repeats.
					alarmContactId = intent.getStringExtra("contactId");
					// 透传告警通知
					Log.i("dxsmoniter_alarm", "透传推送" + alarmContactId);
				}
				String alarmTypeStr = CommonUtils.getAlarmTypeText(alarmContactId, at, isCustom, hardLevel, subLevel,
						customMsg);
				// 告警信息
				StringBuffer alarmMsg = new StringBuffer(CommonUtils.getString(R.string.tab_device)).append("：").append(
						CommonUtils.getDeviceName(alarmContactId));
				alarmMsg.append("\n").append(CommonUtils.getString(R.string.allarm_type)).append(alarmTypeStr);
				// Type 13 starts the voice widget in state 2, the same state a successful
				// RET_KEEP_CLIENT reply sets.
				int voiceCloseState = 0;
				if (at == 13) {// 门铃报警
					voiceCloseState = 2;
				}
				alarmCloseVoice = new AlarmCloseVoice(context, alarmContactId);
				alarmCloseVoice.setState(voiceCloseState);
				alarmCloseVoice.setcloseClickListener(voiceCloseListener);
				// 弹出告警信息对话框
				showAlarmDialog(alarmMsg.toString(), alarmContactId, isSurpportDelete, alarmCloseVoice);

			} else if (intent.getAction().equals("com.soldedex.RET_KEEP_CLIENT")) {
				intent.getIntExtra("iSrcID", -1);
				// Only boption decides: 0 moves the current voice widget to state 2, and any other
				// value leaves it as it is.
				byte result = intent.getByteExtra("boption", (byte) -1);
				if (result == 0) {
					if (alarmCloseVoice != null) {
						alarmCloseVoice.setState(2);
						alarmCloseVoice.refreshState();
					}
				}
			} else if (intent.getAction().equals("com.soldedex.DELETE_BINDALARM_ID")) {
				// Arrives after showClearAlarmDialog sends the unbind; the loading dialog is
				// closed, 0 with resultType 1 shows success, -1 shows not supported, and the
				// default 1 shows nothing.
				int deleteResult = intent.getIntExtra("deleteResult", 1);
				int resultType = intent.getIntExtra("resultType", -1);
				if (alarmDialog != null && alarmDialog.isShowing()) {
					alarmDialog.dismiss();
				}
				if (deleteResult == 0) {
					if (resultType == 1) {
						ToastUtil.show(context, R.string.set_wifi_success);
					}
				} else if (deleteResult == -1) {
					ToastUtil.show(context, R.string.device_not_support);
				}
			} else if (intent.getAction().equals("com.soldedex.RET_CUSTOM_CMD_DISCONNECT")) {
				String contactId = intent.getStringExtra("contactId");
				// Closes the alarm dialog only when the disconnect is for the device now alarming
				// and the alarm is of type 13.
				if (alarmContactId.equals(contactId) && alarmType == 13) {
					if (alarmDialog != null) {
						alarmDialog.dismiss();
					}
				}
			}
		}
	};

	/**
	 * A device found in ContactCache is muted after a confirm dialog using its stored password; an
	 * unknown one needs the device password typed through showMutePasswordDialog.
	 */
	public void showCloseAlarmDialog(String callId, int alarmType) {
		final Contact contact = ContactCache.getInstance().findContact(callId);
		if (contact != null) {
			LoadingDialog loadingDialog = new LoadingDialog(context, context.getResources().getString(
					R.string.mute_the_alarm), context.getResources().getString(R.string.confirm_close), context
					.getResources().getString(R.string.exit), context.getResources().getString(R.string.cancel));
			loadingDialog.setOnConfirmListener(new LoadingDialog.ConfirmListener() {

				@Override
				public void onConfirm() {
					if (alarmCloseVoice != null) {
						alarmCloseVoice.setState(AlarmCloseVoice.STATE_CLOSING);
						alarmCloseVoice.refreshState();
					}
					// 关闭本机警号
					SensorCommander.getInstance().closeAlarm(contact.getContactId(), contact.contactPassword);
				}
			});
			loadingDialog.showConfirmDialog();
		} else {
			showMutePasswordDialog(callId);
		}
	}

	/**
	 * 声音关闭确认回调
	 */
	AlarmCloseVoice.CloseListener voiceCloseListener = new AlarmCloseVoice.CloseListener() {
		@Override
		public void onCloseClick(String callId, int alarmType) {
			// The widget shows closing before either dialog appears, and stays that way if the
			// dialog is cancelled.
			alarmCloseVoice.setState(AlarmCloseVoice.STATE_CLOSING);
			alarmCloseVoice.refreshState();
			showCloseAlarmDialog(callId, alarmType);
		}
	};

	/**
	 * Kept in muteDialog so mutePasswordListener can dismiss it after sending the command.
	 */
	void showMutePasswordDialog(String contactId) {
		muteDialog = new PasswordConfirmDialog(context, CommonUtils.getString(R.string.mute_the_alarm)
				, contactId, getResources().getString(R.string.input_device_pwd), mutePasswordListener);
		muteDialog.show();
	}

	/**
	 * Kept in checkDialog, which the alarm broadcast checks when dropping repeats.
	 */
	void showCheckPasswordDialog(String contactId) {
		checkDialog = new PasswordConfirmDialog(context
				, CommonUtils.getString(R.string.check)
				, contactId, getResources().getString(R.string.input_device_pwd), checkPasswordListener);
		checkDialog.show();
	}

	/**
	 * 密码确认框 (关闭声音)
	 */
	private Dialog muteDialog;

	/**
	 * 密码确认框(告警关联)
	 */
	private Dialog checkDialog;

	/**
	 * 设备密码确认回调
	 */
	private PasswordConfirmDialog.OnPasswordConfirmListener mutePasswordListener = new PasswordConfirmDialog.OnPasswordConfirmListener() {
		@Override
		public void onConfirm(String password, String contactId) {
			// A blank password or one over 30 characters shows a toast and returns, leaving the
			// dialog open for another try.
			if (password.trim().equals("")) {
				ToastUtil.show(context, R.string.input_device_pwd);
				return;
			}
			if (password.length() > 30) {
				ToastUtil.show(context, R.string.device_password_invalid);
				return;
			}
			if (alarmCloseVoice != null) {
				alarmCloseVoice.setState(AlarmCloseVoice.STATE_CLOSING);
				alarmCloseVoice.refreshState();
			}
			// The password is encrypted by P2PManager before the command is sent, and the dialog
			// closes only after sending.
			String encryptPwd = P2PManager.getInstance().encryptPassword(password);

			// 关闭报警器
			SensorCommander.getInstance().closeAlarm(contactId, encryptPwd);
			muteDialog.dismiss();
		}
	};

	/**
	 * Builds a temporary Contact from the alarm id and the typed password, with types from the
	 * latest alarm broadcast, and opens monitoring for it through contactHandler.
	 */
	private PasswordConfirmDialog.OnPasswordConfirmListener checkPasswordListener = new PasswordConfirmDialog.OnPasswordConfirmListener() {
		@Override
		public void onConfirm(String password, String contactId) {
			if (password.trim().equals("")) {
				ToastUtil.show(context, R.string.input_device_pwd);
				return;
			}
			if (password.length() > 30) {
				ToastUtil.show(context, R.string.device_password_invalid);
				return;
			}

			// Unlike the mute path, the dialog is closed before the command is prepared.
			if (checkDialog != null && checkDialog.isShowing()) {
				checkDialog.dismiss();
			}

			String encryptPwd = P2PManager.getInstance().encryptPassword(password);
			Contact contact = new Contact();
			contact.contactId = contactId;
			contact.activeUser = AppConstants.accountId;
			contact.contactName = contactId;
			contact.contactPassword = encryptPwd;
			contact.contactType = mainType;
			contact.subType = subType;
			pendingContact = contact;
			AppState.updateState(0, "");
			Message msg = new Message();
			msg.obj = contact;
			// The 500 ms delay matches handleAlarmCheck; handling happens in contactHandler.
			contactHandler.sendMessageDelayed(msg, 500);
		}
	};

	Contact pendingContact;

	/**
	 * Check goes to handleAlarmCheck, clear asks for confirmation in showClearAlarmDialog, cancel
	 * only closes; onVoiceClose does nothing here.
	 */
	private LoadingDialog.AlarmListener alarmDialogListener = new LoadingDialog.AlarmListener() {

		@Override
		public void onConfirm(String alarmId, boolean isAlarm, Dialog dialog) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			handleAlarmCheck(alarmId);
		}

		@Override
		public void onVoiceClose(String callId, AlarmCloseVoice alarmCloseVoice) {

		}

		@Override
		public void onClear(String alarmId, boolean isAlarm, Dialog dialog) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			showClearAlarmDialog(alarmId);
		}

		@Override
		public void onCancel(String alarmId, boolean isAlarm, Dialog dialog) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	};

	private String pendingAlarmId = "";

	/**
	 * 获取设备关联
	 */
	private void handleAlarmCheck(final String alarmId) {
		// alarmDialog is read without a null check below; this method is reached only from
		// alarmDialogListener, which showAlarmDialog attaches to alarmDialog.
		Contact contact = ContactCache.getInstance().findContact(alarmId);
		if (contact != null) {
			// finish does not remove messages already queued, so the delayed message still opens
			// monitoring after this activity has begun closing.
			exitPage();
			AppState.updateState(0, "");
			Message msg = new Message();
			msg.obj = contact;
			contactHandler.sendMessageDelayed(msg, 500);
		} else {
			if (alarmDialog.isShowing()) {
				alarmDialog.dismiss();
			}
			showCheckPasswordDialog(alarmId);
		}
	}

	/**
	 * Builds the monitoring intent: resolveMonitorIntent fills in the target, and the extras carry
	 * the contact, connectType 0 and requestRecord. alarmType is read when the message runs, so it
	 * is the type of the latest alarm broadcast.
	 */
	Handler contactHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (alarmDialog != null && alarmDialog.isShowing()) {
				alarmDialog.dismiss();
			}
			Contact contact = (Contact) msg.obj;
			Intent intent = new Intent();
			PlayerNavigator.getInstance().resolveMonitorIntent(context, contact, intent);
			intent.putExtra("contact", contact);
			intent.putExtra("connectType", 0);
			intent.putExtra("requestRecord", true);
			if (alarmType == 13) {
				intent.putExtra("isSurpportOpenDoor", true);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return false;
		}
	});

	/**
	 * Runs after ScreenshotTask has written the combined picture; it refreshes the album with the
	 * first capture path and turns off the time view cache that prepareSnapshot turned on.
	 */
	private Handler snapshotHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case ScreenshotTask.MSG_SAVED:// 保存图片
				CommonUtils.refreshAlbum(CommonUtils.getCapturePaths(contact.contactId, 1).get(0), LocalRec.Type.TypeImage);
				ToastUtil.show(context, getResources().getString(R.string.capture_success)
						+ AppConstants.StoragePaths.SCREENSHOT_DIR);
				if (timeView != null) {
					timeView.setDrawingCacheEnabled(false);
				}
				break;
			}
			return false;
		}
	});

	@Override
	public void onBackPressed() {
		exitPage();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArrayList("playbacklist", playbackList);
		outState.putInt("currentFile", fileIndex);
		outState.putString("currentFileName", currentFileName);
	}

	@Override
	protected void onPlaybackError(boolean result, int errorCode) {}

	/**
	 * 文件播放成功后提交文件指针
	 */
	private void commitFileIndex() {
		// Each caller rolls pendingIndex back when a file fails to open, so fileIndex changes only
		// after a file has opened.
		fileIndex = pendingIndex;
	}

	/**
	 * A screen event reported by ScreenHelper closes the page.
	 */
	private void initScreenHelper() {
		screenHelper = new ScreenHelper(context);
		screenHelper.setOnScreenListener(new ScreenHelper.OnScreenListener() {

			@Override
			public void onScreenEvent() {
				exitPage();
			}
		});
		screenHelper.start();
	}

	private long lastBackPressTime = 0L;

	/**
	 * 退出
	 */
	public void exitPage() {
		// Many paths call this, including back, screen off, reject and interruption, so the flag
		// makes stopping recording and playback happen once.
		if (finishing)
			return;
		finishing = true;
		if (isRecording) {
			stopRecording();
		}
		P2PManager.getInstance().stopPlayback();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cleared again in onDestroy.
		AppState.setPlaybackActive(true);
		Window window = getWindow();
		// Lets the page show over the lock screen, turn the screen on and keep it on.
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_playback_pano);
		this.context = this;
		contact = (Contact) getIntent().getSerializableExtra("contact");
		// A fresh start reads the intent; a recreation reads the bundle written by
		// onSaveInstanceState under the same keys.
		if (savedInstanceState == null) {
			/*
			 * 录像播放列表
			 */
			playbackList = getIntent().getStringArrayListExtra("playbacklist");
			/*
			 * 当前播放到的文件
			 */
			fileIndex = getIntent().getIntExtra("currentFile", 0);
			currentFileName = getIntent().getStringExtra("currentFileName");
		} else {
			playbackList = savedInstanceState.getStringArrayList("playbacklist");
			fileIndex = savedInstanceState.getInt("currentFile", 0);
			currentFileName = savedInstanceState.getString("currentFileName");
		}

		// Both indexes start equal, so the first previous or next moves one step from the starting
		// file.
		pendingIndex = fileIndex;
		initViews();
		initPanoView();
		initTimeView();
		registerActionReceiver();
		initScreenHelper();
		if (audioManager == null) {
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}
		// The music volume at start is what onDestroy writes back to the stream.
		currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Must come after initViews, because muting and unmuting set closeVoiceView's icon.
		applyVoiceSetting();
	}

	/**
	 * 获取回放的音量设置
	 */
	private void applyVoiceSetting() {
		// When the setting was never stored, the sound is on.
		boolean voiceOpen = PreferenceStore.getInstance().getBooleanDefaultTrue(context, "playback_voice");
		if (voiceOpen) {
			unmuteVoice();
		} else {
			muteVoice();
		}
	}

	@Override
	public void onPlaybackInterrupted() {
		exitPage();
		super.onPlaybackInterrupted();
	}


	/**
	 * Looks up the views, attaches the listeners and builds the fast play overlay and dialog.
	 */
	private void initViews() {
		controlBottomLayout = (LinearLayout) findViewById(R.id.control_bottom);
		closeVoiceView = (ImageView) findViewById(R.id.close_voice);
		previousView = (ImageView) findViewById(R.id.previous);
		pauseView = (ImageView) findViewById(R.id.pause);
		nextView = (ImageView) findViewById(R.id.next);
		seekBar = (MonitorRangeSeekBar) findViewById(R.id.seek_bar);
		playbackLayout = (RelativeLayout) findViewById(R.id.playback_layout);
		fastView = (ImageView) findViewById(R.id.fast);
		// 快进提示
		fastLayout = new PlayBackFastLayout(context);
		playbackLayout.addView(fastLayout);
		// After addView without params, the parent supplies its own RelativeLayout params, so the
		// cast holds and the centering rule can be added.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) fastLayout.getLayoutParams();
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		fastLayout.setLayoutParams(lp);
		fastLayout.setVisibility(View.GONE);

		screenShotView = (ImageView) findViewById(R.id.screen_shot);
		recorderView = (ImageView) findViewById(R.id.playback_recoder);
		topLayout = (RelativeLayout) findViewById(R.id.r_top);
		fileNameView = (TextView) findViewById(R.id.tx_file_name);
		backView = (ImageView) findViewById(R.id.iv_back);
		closeVoiceView.setOnClickListener(this);
		controlBottomLayout.setOnTouchListener(this);
		previousView.setOnClickListener(this);
		pauseView.setOnClickListener(this);
		nextView.setOnClickListener(this);
		seekBar.setOnRangeSeekBarChangeListener(this);
		// The range stays 0 to 0 until the first seek broadcast.
		seekBar.setRangeValues(0, 0);
		fastView.setOnClickListener(this);
		screenShotView.setOnClickListener(this);
		recorderView.setOnClickListener(this);
		backView.setOnClickListener(this);
		fastLayout.setOnClickListener(fastClickListener);
		if (contact != null && contact.isPanorama()) {
			setPanoType(contact.getPanoType());
		}
		fileNameView.setText(currentFileName);
		// Cancel and timeout both stop fast play and turn the recorder back on.
		fastDialog = new LoadingDialog(context);
		fastDialog.setOnCancelListener(cancelListener);
		fastDialog.setOnTimeoutListener(timeoutListener);
		if (NetworkUtil.isMobileNetwork(context)) {
			ToastUtil.show(this, R.string.mobile_flow_tip);
		}
	}

	private View.OnClickListener fastClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (fastMode) {
				// The rewind starts from the thumb position; outside fast mode a tap only turns
				// the recorder back on.
				fastRewind((Integer) seekBar.getSelectedMaxValue());
			}
			setRecorderEnabled(true);
		}
	};

	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			stopFastPlay();
			setRecorderEnabled(true);
		}
	};

	private LoadingDialog.TimeoutListener timeoutListener = new LoadingDialog.TimeoutListener() {
		@Override
		public void onTimeout() {
			// Fired by the 8000 ms timeout set in onClick when the device did not confirm in time.
			stopFastPlay();
			setRecorderEnabled(true);
		}
	};
	/**
	 * 时间显示
	 */
	private MoniterTimeTextview timeView;

	/**
	 * The view goes into parentLayout, which only findParentLayout assigns.
	 */
	private void initTimeView() {
		timeView = new MoniterTimeTextview(context);
		parentLayout.addView(timeView);
	}

	private void registerActionReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.soldedex.P2P_REJECT");
		filter.addAction("com.soldedex.PLAYBACK_CHANGE_SEEK");
		filter.addAction("com.soldedex.PLAYBACK_CHANGE_STATE");
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction("com.soldedex.MONITOR_NEWDEVICEALARMING");
		filter.addAction("com.soldedex.RET_KEEP_CLIENT");
		filter.addAction("com.soldedex.DELETE_BINDALARM_ID");
		filter.addAction("com.soldedex.RET_CUSTOM_CMD_DISCONNECT");
		// The receiver is not exported: from API 33 by its flag, before that by the app's
		// signature permission. Broadcasts from other apps are then not delivered, while this
		// app's and system broadcasts such as screen off still are.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(actionReceiver, filter, "com.soldedex.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
		// From here onDestroy will unregister the receiver.
		receiverRegistered = true;
	}

	/**
	 * Any visible alarm dialog is closed first, so only the newest alarm is shown; the listener is
	 * attached after showAlarm.
	 */
	private void showAlarmDialog(String alarmString, String alarmId, boolean isSurpportDelete,
			AlarmCloseVoice alarmCloseVoice) {
		if (alarmDialog != null && alarmDialog.isShowing()) {
			alarmDialog.dismiss();
		}
		alarmDialog = new LoadingDialog(context);
		alarmDialog.setMessage(alarmString);
		alarmDialog.setPositiveText(R.string.check);
		alarmDialog.setNegativeText(R.string.cancel);
		alarmDialog.setNeutralText(R.string.clear_bundealarmid);
		alarmDialog.showAlarm(isSurpportDelete, alarmId, alarmCloseVoice);
		alarmDialog.setAlarmListener(alarmDialogListener);
		pendingAlarmId = alarmId;
	}

	/**
	 * Confirming sends the unbind and swaps in a loading dialog that the DELETE_BINDALARM_ID
	 * broadcast closes.
	 */
	private void showClearAlarmDialog(final String alarmId) {
		alarmDialog = new LoadingDialog(context, context.getResources().getString(R.string.clear_bundealarmid),
				context.getResources().getString(R.string.clear_bundealarmid_tips), context.getResources().getString(
						R.string.confirm), context.getResources().getString(R.string.cancel));
		alarmDialog.setOnConfirmListener(new LoadingDialog.ConfirmListener() {

			@Override
			public void onConfirm() {
				P2PManager.getInstance().clearBindAlarmId(String.valueOf(alarmId));
				alarmDialog.dismiss();
				showEmptyAlarmDialog();
			}
		});
		alarmDialog.showConfirmDialog();
	}

	private void showEmptyAlarmDialog() {
		alarmDialog = new LoadingDialog(context);
		alarmDialog.showLoading();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The volume is tracked here and the event is left unconsumed by returning false without
		// calling super. Example with max 15: at 15 volume up stays at 15; at 1 volume down gives
		// 0 and the muted icon.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {// 增大音量
			currentVolume++;
			if (currentVolume > maxVolume) {
				currentVolume = maxVolume;
			}
			if (currentVolume != 0) {
				voiceMuted = false;
				closeVoiceView.setImageResource(R.drawable.selector_playback_voice);
			}
			return false;
		} else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {// 减小音量
			currentVolume--;
			if (currentVolume < 0) {
				currentVolume = 0;
			}
			if (currentVolume == 0) {
				voiceMuted = true;
				closeVoiceView.setImageResource(R.drawable.selector_playback_voiceno);
			}
			return false;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onDestroy() {
		if (audioManager != null) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
		}

		if (receiverRegistered == true) {
			context.unregisterReceiver(actionReceiver);
			receiverRegistered = false;
		}
		if (screenHelper != null) {
			screenHelper.stop();
		}
		AppState.setPlaybackActive(false);
		super.onDestroy();
	}

	/**
	 * currentVolume is kept so that unmuteVoice can restore it.
	 */
	private void muteVoice() {
		voiceMuted = true;
		closeVoiceView.setImageResource(R.drawable.selector_playback_voiceno);
		if (audioManager != null) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		}
	}

	private void unmuteVoice() {
		voiceMuted = false;
		closeVoiceView.setImageResource(R.drawable.selector_playback_voice);
		// A tracked volume of 0 is raised to 1 so that unmuting is audible.
		if (currentVolume == 0) {
			currentVolume = 1;
		}
		if (audioManager != null) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			exitPage();
			break;
		case R.id.close_voice:
			if (voiceMuted) {
				unmuteVoice();
			} else {
				muteVoice();
			}
			break;
		case R.id.previous:
			// Example: with fileIndex 0, pendingIndex becomes -1, a toast shows and it is put back
			// to 0; an index past the list end or a failed open also restores it.
			pendingIndex--;
			if (pendingIndex <= -1) {
				ToastUtil.show(context, R.string.no_previous_file);
				pendingIndex++;
			} else {
				if (pendingIndex < playbackList.size() && openRecordFile(playbackList.get(pendingIndex)) == true) {
					currentFileName = playbackList.get(pendingIndex);
					fileNameView.setText(currentFileName);
					// Fast mode and recording end before the new file's index is committed.
					if (fastMode) {
						exitFastMode();
					}
					if (isRecording) {
						stopRecording();
					}
					commitFileIndex();
				} else {
					pendingIndex++;
				}
			}
			break;
		case R.id.pause:
			if (paused) {
				resumePlayback();
			} else {
				pausePlayback();
			}
			break;
		case R.id.next:
			playNext();
			break;
		case R.id.screen_shot:
			captureScreen(0);
			break;
		case R.id.fast:
			// Any earlier waiting dialog is closed before a new one starts. If the device does not
			// confirm within 8000 ms, timeoutListener stops fast play.
			if (fastTimerActive) {
				fastDialog.dismiss();
				fastTimerActive = false;
			}
			fastDialog.showLoading();
			fastDialog.setCancelable(true);
			fastDialog.setTimeout(8000L);
			fastTimerActive = true;
			// Outside fast mode, recording stops and fast forward starts from the thumb; in fast
			// mode the same button rewinds instead.
			if (!fastMode) {
				if (isRecording) {
					stopRecording();
				}
				fastForward((Integer) seekBar.getSelectedMaxValue());
			} else {
				fastRewind((Integer) seekBar.getSelectedMaxValue());
			}
			break;
		case R.id.playback_recoder:
			if (!isRecording) {
				startRecording(contact);
			} else {
				stopRecording();
			}
			break;
		}
	}

	/**
	 * Example: with 3 files and pendingIndex 2, it becomes 3, which is not below the size, so a
	 * toast shows and it goes back to 2. Also called when the seek bar is dragged to its end.
	 */
	private void playNext() {
		pendingIndex++;
		if (pendingIndex >= playbackList.size()) {
			ToastUtil.show(context, R.string.no_next_file);
			pendingIndex--;
		} else {
			if (prepareRecordFile(playbackList.get(pendingIndex)) == true) {
				currentFileName = playbackList.get(pendingIndex);
				fileNameView.setText(currentFileName);
				if (fastMode) {
					exitFastMode();
				}

				if (isRecording) {
					stopRecording();
				}
				commitFileIndex();
			} else {
				pendingIndex--;
			}
		}
	}

	/**
	 * Hiding starts the 300 ms slide-out and then hides the views, with the bottom bar kept
	 * INVISIBLE; showing makes them visible first so the slide-in can be seen.
	 */
	public void toggleBars() {
		if (barsVisible) {
			barsVisible = false;
			Animation topAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
			Animation bottomAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
			topAnimation.setDuration(300);
			bottomAnimation.setDuration(300);
			controlBottomLayout.startAnimation(bottomAnimation);
			topLayout.startAnimation(topAnimation);
			topLayout.setVisibility(View.GONE);
			controlBottomLayout.setVisibility(View.INVISIBLE);
		} else {
			barsVisible = true;
			controlBottomLayout.setVisibility(View.VISIBLE);
			topLayout.setVisibility(View.VISIBLE);
			Animation bottomAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
			Animation topAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
			bottomAnimation.setDuration(300);
			topAnimation.setDuration(300);
			controlBottomLayout.startAnimation(bottomAnimation);
			topLayout.startAnimation(topAnimation);
		}
	}

	/**
	 * True while the seek bar thumb is dragged; read by the seek broadcast branch.
	 */
	boolean seeking = false;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches on the bottom bar are consumed so they are not passed up to parent views; all
		// other views return false.
		boolean ret = true;
		switch (v.getId()) {
		case R.id.control_bottom:
			ret = true;
			break;
		default:
			ret = false;
			break;
		}
		return ret;
	}

	boolean finishing = false;

	@Override
	public int getActivityType() {
		return 33;
	}

	@Override
	public void onPlaybackReleased() {}

	@Override
	protected void onPlayerReady() {}

	@Override
	protected void onPlayerReleased() {}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Example: a press at time t shows a toast; another press within 2000 ms exits; one at t
		// plus 2500 ms shows the toast again and restarts the window.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (System.currentTimeMillis() - lastBackPressTime > 2000) {

				ToastUtil.show(context, R.string.Press_again_exit);
				lastBackPressTime = System.currentTimeMillis();
			} else {
				exitPage();
			}
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	private ControlBar.OnControlClickListener controlClickListener = new ControlBar.OnControlClickListener() {
		@Override
		public void onControlClick(View view) {
			exitPage();
		}
	};

	@Override
	public void onSeekValueChanged(MonitorRangeSeekBar bar, Object oldValue, Object newValue) {
		// Example: with a range of 0 to 600, dragging to 600 moves straight on to the next file.
		seeking = true;
		bar.setSelectedMaxValue((Number) newValue);
		if (newValue.equals(bar.getAbsoluteMaxValue())) {
			playNext();
		}
	}

	@Override
	public void onSeekFinished(MonitorRangeSeekBar bar, Object oldValue, Object newValue, int tag) {
		// Releasing the thumb leaves fast mode and seeks to the chosen value, which is an Integer
		// because the range was set with ints.
		seeking = false;
		if (fastMode) {
			exitFastMode();
		}
		seekPlayback((Integer) newValue);
	}

	@Override
	protected void onTimeUpdate(final long timeStamp) {
		// Views may only be changed on the UI thread, so the update is posted there; runOnUiThread
		// runs it at once when already on that thread.
		if (timeView != null) {
			((PanormaPlayBackActivity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					timeView.setTime(timeStamp);
				}
			});
		}
	}

	@Override
	public void prepareSnapshot(int width, int height) {
		// The drawing cache of the time view becomes the bitmap that ScreenshotTask lays over a
		// panorama capture; snapshotHandler turns the cache off again.
		if (timeView != null) {
			/*
			 * 获取时间显示
			 */
			timeView.setDrawingCacheEnabled(true);
			snapshot = timeView.getDrawingCache();
		}
	}

	@Override
	protected void onPlayStateChanged(int status) {

	}

	private void enterFastMode() {
		// The overlay is shown and the recorder disabled together with the flag.
		if (fastLayout != null) {
			fastLayout.setVisibility(View.VISIBLE);
		}
		fastMode = true;
		setRecorderEnabled(!fastMode);
	}

	/**
	 * 取消快进回放
	 */
	private void exitFastMode() {
		// Hides the overlay and turns the recorder back on.
		if (fastLayout != null) {
			fastLayout.setVisibility(View.GONE);
		}
		fastMode = false;
		setRecorderEnabled(!fastMode);
	}

	private void startRecording(Contact contact) {
		EventReporter.onEvent(context, "videoToLocal", "Video to the local");
		// A failed path lookup is reported as missing storage and no recording starts.
		try {
			recordPath = CommonUtils.getRecordFilePath(AppConstants.accountId, contact);
		} catch (NoSuchFieldException | NullPointerException e) {
			ToastUtil.show(context, R.string.sd_no_exist, 2000);
			e.printStackTrace();
			return;
		}
		// isRecording becomes true only when P2PManager accepts the path.
		if (P2PManager.getInstance().startRecord(this.recordPath)) {
			isRecording = true;
			recorderView.setImageResource(R.drawable.selector_playback_recoding);
			showRecordStatus(2);
			ToastUtil.showLong(context, R.string.recoder_start);
		} else {
			recorderView.setImageResource(R.drawable.selector_playback_recoder);
			ToastUtil.showLong(context, String.valueOf(30403002));
		}
	}

	private void stopRecording() {
		// The flag is cleared before stopping, whatever stopRecord returns; a nonzero result shows
		// the video folder and adds the file to the album.
		isRecording = false;
		if (P2PManager.getInstance().stopRecord() != 0) {
			String path = AppConstants.StoragePaths.VIDEO_DIR + File.separator + AppConstants.accountId + File.separator
					+ contact.contactId;
			ToastUtil.showLong(context, getResources().getString(R.string.recoder_stop) + path);
			CommonUtils.refreshAlbum(recordPath, LocalRec.Type.TypeVideo);
		} else {
			ToastUtil.showLong(context, R.string.recoder_error);
		}
		recorderView.setImageResource(R.drawable.selector_playback_recoder);
		hideRecordStatus();
	}

	private void showRecordStatus(int type) {
		// Created once and placed centered above the bottom bar; type is used only on that first
		// call.
		if (recordStatusView == null) {
			recordStatusView = new VideoStatusView(context, type, VideoStatusView.STATE_RECORDING);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layoutParams.addRule(RelativeLayout.ABOVE, R.id.control_bottom);
			playbackLayout.addView(recordStatusView, layoutParams);
		}
		recordStatusView.setVisibility(View.VISIBLE);
		recordStatusView.startBlink();
	}

	private void hideRecordStatus() {
		if (recordStatusView != null) {
			recordStatusView.setVisibility(View.GONE);
		}
	}

	private void setRecorderEnabled(boolean enabled) {
		// The disabled state swaps the icon and makes the button unclickable, so a click during
		// fast play does nothing.
		if (recorderView != null) {
			if (enabled) {
				recorderView.setImageResource(R.drawable.selector_playback_recoder);
				recorderView.setClickable(true);
			} else {
				recorderView.setImageResource(R.drawable.playback_recod_p);
				recorderView.setClickable(false);
			}
		}
	}

	@Override
	protected int handleBack() {
		// Closes the page before the base class handles back.
		exitPage();
		return super.handleBack();
	}

	/**
	 * 显示区域
	 */
	private PanoParentRelativelayout parentLayout;

	@Override
	public PanoParentRelativelayout findParentLayout() {

		// parentLayout is set only here, and initTimeView adds the time view to it.
		parentLayout = (PanoParentRelativelayout) findViewById(R.id.rl_parent_playback);
		return parentLayout;
	}

	@Override
	public void onPanoViewCreated() {}

	/**
	 * 时间显示的截图，用于叠加到全景截图上
	 */
	private Bitmap snapshot;

	@Override
	public void handlePictureSaved(boolean isSuccess, String path) {
		// Panorama captures get the time overlay through ScreenshotTask, which reports to
		// snapshotHandler; others show success and refresh the album at once; both are passed to
		// scanMediaFile.
		if (isSuccess) {
			if (contact.isPanorama()) {
				new ScreenshotTask(snapshotHandler, snapshot).execute(new String[]{path});
			} else {
				ToastUtil.show(context, getResources().getString(R.string.capture_success)
						+ AppConstants.StoragePaths.SCREENSHOT_DIR);
				CommonUtils.refreshAlbum(path, LocalRec.Type.TypeImage);
			}
			CommonUtils.scanMediaFile(path);
		} else {
			ToastUtil.show(context, R.string.capture_failed);
		}
	}

	@Override
	public int getPanoType() {
		return contact != null ? contact.getPanoType() : 0;
	}

	@Override
	public void onParentClick(View v) {
		// A tap on the display area shows or hides the top and bottom bars.
		toggleBars();
	}

	private void captureScreen(int type) {
		// The path comes from the contact and type, and the base class writes the picture and
		// reports to handlePictureSaved.
		String fileName = CommonUtils.getScreenshotPath(contact, type);
		takeScreenshot(-1, fileName);
	}
}
