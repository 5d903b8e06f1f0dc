/*
 * Runs a live monitoring session for one device contact and adds panorama-specific views on top of
 * the base panorama screen. onCreate reads the Contact and connect type from the intent and builds
 * the buttons and the control menu. If the contact has a stored password, it then starts audio,
 * the broadcast receiver, voice state and device queries; otherwise it shows the password prompt,
 * whose confirm callback runs the same steps. After that, session progress arrives as broadcasts
 * in p2pReceiver: a ready broadcast may start recording, a display broadcast builds the panorama
 * overlays, and rejections go through onConnectError. Shared flags such as p2pReady, displayReady,
 * localRecording, speaking, voiceMuted, controlsVisible and finishing tie the buttons, menus and
 * broadcast handlers together. exitPage is the common way out, and onDestroy undoes the volume,
 * receiver, polling and timer state.
 */
package com.landalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.CalteLor.PanoSDK;
import com.soldedex.R;
import com.landalia.activity.MainControlActivity;
import com.landalia.data.Contact;
import com.landalia.data.PreferenceStore;
import com.landalia.devicesync.DeviceSyncUploader;
import com.landalia.entity.LocalRec;
import com.landalia.entity.Sensor;
import com.landalia.global.AppConstants;
import com.landalia.global.ContactCache;
import com.landalia.listener.ScreenshotTask;
import com.landalia.sensor.SensorCommander;
import com.landalia.util.CommonUtils;
import com.landalia.util.ConnectManager;
import com.landalia.util.LocalRecLoader;
import com.landalia.util.NetworkUtil;
import com.landalia.util.ToastUtil;
import com.landalia.widget.ConfirmDialog;
import com.landalia.widget.ConfirmDialog2;
import com.landalia.widget.HeaderView;
import com.landalia.widget.LoadingDialog;
import com.landalia.widget.LockPopup;
import com.landalia.widget.MobileFlowTipView;
import com.landalia.widget.MoniterTimeTextview;
import com.landalia.widget.MonitorLoadErrorView;
import com.landalia.widget.MonitorTitleView;
import com.landalia.widget.PasswordDialog;
import com.landalia.widget.PhotoPreviewDialog;
import com.landalia.widget.RecordPopup;
import com.landalia.widget.RelativeP2PView;
import com.landalia.widget.SelectDialog;
import com.landalia.widget.SensorListPopup;
import com.landalia.widget.SpeakVoiceState;
import com.landalia.widget.VideoStatusView;
import com.landalia.widget.control.PanDisplayView;
import com.landalia.widget.control.PanFunctionView;
import com.landalia.widget.menulist.MenuItemView;
import com.landalia.widget.menulist.MenuRecycleView;
import com.logger.core.Logger;
import com.p2p.core.P2PManager;
import com.p2p.core.analytics.EventReporter;
import com.p2p.core.pano.BasePanoActivity;
import com.p2p.core.pano.PanoParentRelativelayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Overrides hooks declared by BasePanoActivity (parent layout, SDK-ready connect, picture saving,
 * snapshot preparation, preview mode, time and bit-rate updates, exit) and handles taps on every
 * button wired in bindViews.
 */
public class PanoramaActivity extends BasePanoActivity implements View.OnClickListener{
	private Context context;
	private HeaderView headerView;
	private RelativeP2PView p2pView;
	private ImageView backButton;
	private TextView titleView;
	private ImageView videoButton;
	/**
	 * 对讲按钮
	 */
	private ImageView speakButton;
	private ImageView screenshotButton;
	private ImageView voiceButton;
	private RelativeLayout titleLayout;
	private LinearLayout portraitControlLayout;
	private LinearLayout landControlLayout;
	private ImageView fullScreenButton;
	private ImageView hangupButton;
	private ImageView landVoiceButton;
	private ImageView landScreenshotButton;
	private ImageView defenceStateButton;
	private ImageView landSpeakButton;
	private ImageView landVideoButton;
	private RelativeLayout controlLayout;
	private MenuRecycleView controlList;
	/**
	 * 巡航按钮
	 */
	private ImageView autoCruiseButton;
	/**
	 * 设置按钮
	 */
	private ImageView setButton;
	/**
	 * 加载失败
	 */
	private MonitorLoadErrorView loadErrorView;
	/**
	 * 监控头部
	 */
	private MonitorTitleView titleBar;
	/**
	 * 当前方向
	 */
	private int orientation;
	/**
	 * 正在说话提示View
	 */
	private SpeakVoiceState speakVoiceState;
	/**
	 * 录像状态提示View
	 */
	private VideoStatusView videoStatusView;
	/**
	 * 连接信息
	 */
	private Contact contact;
	/**
	 * Read from the "connectType" extra, default 0; with value 1, a code-9 rejection shows the
	 * wait-for-network dialog instead of closing the page, and the value is forwarded to
	 * MainControlActivity.
	 */
	private int connectType;
	private LoadingDialog waitDialog;
	private MobileFlowTipView flowTipView;
	/**
	 * Created lazily by the first GET_LAMP_STATUS broadcast for this device, with function type 3
	 * so that onMenuItemClick sends lamp on/off commands.
	 */
	private MenuItemView lightMenuItem;
	/**手动录像*/
	private RecordPopup recordPopup;
	/**
	 * Drawing cache of the time overlay, grabbed in prepareSnapshot and handed to ScreenshotTask
	 * when a panorama picture is saved.
	 */
	private Bitmap snapshotBitmap;
	private LockPopup lockPopup;
	/**
	 * Its tag holds the light state as Integer 1 (on) or 0 (off); updateWhiteLightIcon and every
	 * toggle read that tag, so the tag must be set before the icon is drawn.
	 */
	private MenuItemView whiteLightMenuItem;
	/**
	 * Runs the 30-second white-light state polling loop; onDestroy removes all of its callbacks,
	 * which ends the loop.
	 */
	private Handler uiHandler = new Handler();
	/**
	 * 视频截图对话框
	 */
	PhotoPreviewDialog snapshotDialog;
	SensorListPopup sensorDialog;
	/**
	 * Becomes 1 only when the support query answers 3; until then a newly created white-light item
	 * is added hidden.
	 */
	int whiteLightSupported;
	ConfirmDialog waitNetworkDialog;
	/**
	 * The pending auto-hide task; scheduleHide cancels it before scheduling a new one, so only the
	 * latest tap's five-second countdown can hide the bars.
	 */
	HideControlsTask hideControlsTask;
	private PanoParentRelativelayout parentLayout;
	/**
	 * Guards unregisterReceiver in onDestroy, and tells the password-confirm callback whether the
	 * start-up steps skipped in onCreate still have to run.
	 */
	private boolean receiverRegistered = false;
	/**
	 * Together with contactType 5, selects tap-to-toggle intercom instead of press-and-hold in
	 * initControls.
	 */
	private boolean touchSpeakMode = false;
	/**
	 * 截图是否进行中
	 */
	private boolean snapshotShowing = false;
	/**
	 * 说话是否进行中
	 */
	private boolean speaking = false;
	/**
	 * 是否消除声音
	 */
	private boolean voiceMuted = false;
	/**
	 * 是否需要录像
	 */
	private boolean recordRequested = false;
	/**
	 * True between a successful startRecording call and stopRecord; exitPage stops an active
	 * recording before hanging up.
	 */
	private boolean localRecording = false;
	/**
	 * p2p是否连接好
	 */
	private boolean p2pReady = false;
	/**
	 * Set when the display broadcast arrives, and also by onConnectError's first retry, so at most
	 * one automatic reconnect happens before errors are shown.
	 */
	private boolean displayReady = false;
	/**
	 * Makes exitPage run once, and keeps a code-9 rejection from opening the network wait dialog
	 * while the page is already closing.
	 */
	private boolean finishing = false;
	/**
	 * 是否显示控制layout
	 */
	private boolean controlsVisible = true;
	/**
	 * Items given to controlList in initControls; the lamp and white-light items are added later
	 * straight to controlList when their broadcasts arrive.
	 */
	private ArrayList<MenuItemView> menuItems = new ArrayList<>();
	/**
	 * 控制更多 点击事件
	 */
	MenuItemView.MenuItemClickListener menuClickListener = new MenuItemView.MenuItemClickListener() {

		@Override
		public void onItemClick(MenuItemView menuItemView) {
			onMenuItemClick(menuItemView);
		}
	};
	/**
	 * 选择录像方式
	 */
	public byte recordMode = -1;
	/**
	 * 选择图片监听
	 */
	private SelectDialog.SelectListener selectListener = new SelectDialog.SelectListener() {
		@Override
		public void onDeleteSelected(List<String> selectList, int currentMode) {
			// An empty selection only shows a toast; the delete confirmation opens only when at
			// least one item is selected.
			if (selectList.size() <= 0) {
				ToastUtil.showLong(context, R.string.selecte_least_one);
			} else {
				confirmDelete(selectList.size(), currentMode);
			}
		}

		@Override
		public void onCapture(int currentMode) {
			// Sends the picture command with operation 1 for the current mode (confirmDelete sends
			// 3) and shows the wait dialog, which shows a toast if nothing closes it within 10
			// seconds.
			CommonUtils.sendPictureCommand(contact.getDeviceId(), contact.getPassword(), 1, currentMode);
			showWaitDialog();
		}
	};
	RelativeP2PView.ScreenshotListener screenshotListener = new RelativeP2PView.ScreenshotListener() {

		@Override
		public void onScreenshotClick(String path) {
			File file = new File(path);
			// The preview opens only if the captured file is on disk; snapshotShowing stays true
			// until the dialog is dismissed.
			if (file.exists()) {
				LocalRec localRec = LocalRecLoader.toLocalRec(file, LocalRec.Type.TypeImage);
				snapshotShowing = true;
				snapshotDialog = new PhotoPreviewDialog(context, localRec);
				snapshotDialog.showPreview();
				snapshotDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						snapshotShowing = false;
					}
				});
			}
		}
	};
	private View.OnTouchListener speakTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning true for ACTION_DOWN keeps the gesture on this view, so the matching
			// ACTION_UP reaches it and stops the intercom; every other action returns false.
			boolean result = true;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startIntercom();
				break;
			case MotionEvent.ACTION_UP:
				stopIntercom();
				break;
			default:
				result = false;
				break;
			}
			return result;
		}

	};
	/**
	 * Created during field initialisation on the UI thread, so ScreenshotTask's MSG_SAVED is
	 * handled on the main looper, where views may be touched.
	 */
	private Handler captureHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == ScreenshotTask.MSG_SAVED) {
				// Rebuilds the same first capture path that handlePictureSaved gave
				// ScreenshotTask, so the preview shows the file the task just wrote.
				String path = CommonUtils.getCapturePaths(contact.contactId, 1).get(0);
				p2pView.showCapture(path, orientation, 1.0f);
				CommonUtils.refreshAlbum(path, LocalRec.Type.TypeImage);
				ToastUtil.showText(context, PanoramaActivity.this.getResources().getString(R.string.capture_success) + AppConstants.StoragePaths.SCREENSHOT_DIR);
				if(timeTextView!=null){
					// Turns off the drawing cache that prepareSnapshot turned on to grab the time
					// overlay.
					timeTextView.setDrawingCacheEnabled(false);
				}

			}
			return false;
		}
	});

	MonitorTitleView.TitleBackListener titleBackListener = new MonitorTitleView.TitleBackListener() {
		@Override
		public void onBack() {
			// The title bar's back action only returns to portrait; leaving the page goes through
			// exitPage.
			PanoramaActivity.this.setOrientationMode(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	};
	MonitorLoadErrorView.RefreshListener errorRefreshListener = new MonitorLoadErrorView.RefreshListener() {

		@Override
		public void onRefresh() {
			// Retrying from the error view reconnects with the current contact and shows the
			// loading state until a new display or error broadcast arrives.
			PanoramaActivity.this.initAfterSdkReady();
			loadErrorView.startLoading();
			loadErrorView.setVisibility(View.VISIBLE);
		}
	};
	BroadcastReceiver p2pReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Dispatches on the action string; actions that appear with an empty branch are taken
			// in without any effect.
			if (intent.getAction().equals("com.soldedex.P2P_ACCEPT")) {
				Log.e("TimeTest","------------P2P_ACCEPT-------------");
				sendAcceptCommand();
			} else if (intent.getAction().equals("com.soldedex.P2P_READY")) {
				Log.e("TimeTest","------------P2P_READY-------------");
				Log.e("dxsTest","P2P_READY");
				// Auto-recording needs both the "requestRecord" intent extra and the
				// "alarm_monitor_auto_record" preference, which defaults to true; the start itself
				// is delayed 500 ms by delayStartRecord.
				onP2pReady();
				boolean autoRecord = PreferenceStore.getInstance()
						.getBooleanDefaultTrue(context,
								"alarm_monitor_auto_record");
				if (recordRequested
						&& autoRecord) {
					delayStartRecord();
				}
				initRecordState();
			} else if (intent.getAction().equals("com.soldedex.RET_P2PDISPLAY")) {
				Log.e("TimeTest","------------RET_P2PDISPLAY-------------");
				// The display broadcast marks both the stream and the display as ready, so
				// recording and the record menu become usable from here on.
				displayReady = true;
				p2pReady = true;
				headerView.setVisibility(View.GONE);
				// 初始化全景数据
				initPanDisplay();
				refreshPanView();
				initTimeText();
				if(loadErrorView != null) {
					loadErrorView.setVisibility(View.GONE);
				}
			} else if (intent.getAction().equals("com.soldedex.P2P_REJECT")) {
				String error = intent.getStringExtra("error");
				// A rejection without a "code" extra counts as code 9; onConnectError never
				// retries code 9, and this branch then either waits for the network (connectType
				// 1) or exits.
				int errorCode = intent.getIntExtra("code", 9);
				onConnectError(error, errorCode);
				if (errorCode == 9) {
					if (connectType == 1 && !finishing) {
						showNetworkWaitDialog();
					} else {
						exitPage();
					}
				}
			} else if (intent.getAction().equals("com.soldedex.P2P_MONITOR_NUMBER_CHANGE")) {
				// set count to activity
				int number = intent.getIntExtra("number", -1);
				// 正在录像
				int isRecording = intent.getIntExtra("isRecording", -1);
				// 是否有 sd 卡
				int isHaveTF = intent.getIntExtra("isHaveTF", -1);
				int videoType = intent.getIntExtra("videoType", -1);
				int isVideoSuccess = intent.getIntExtra("isVideoSuccess", -1);

				if (titleBar != null) {
					// A user level of 2 passes false as the second argument to setWatchNumber;
					// every other level passes true.
					if (contact.getUserLevel() == 2) {
						titleBar.setWatchNumber(number, false);
					} else {
						titleBar.setWatchNumber(number, true);
					}
				}

			} else if (intent.getAction().equals("com.soldedex.RET_TF_VIDEO_STATE")) {
			} else if (intent.getAction().equals("com.soldedex.ACK_GET_REMOTE_DEFENCE")) {
			} else if (intent.getAction().equals("com.soldedex.RET_GET_SENSOR_WORKMODE")) {
				int iSrcID = intent.getIntExtra("iSrcID", 0);
				byte boption = intent.getByteExtra("boption", (byte) -1);
				byte[] data = intent.getByteArrayExtra("data");
				// Option 1 carries a 14-byte header: byte 4 is the wired device count, bytes 5 to
				// 8 the wired defence-area count, byte 9 the wireless device count and bytes 10 to
				// 13 the wireless defence-area count. A shorter payload returns before sensorMode
				// changes.
				if (boption == 1) {
					if (data.length < 14) {
						return;
					}
					byte bWiredDeviceCount = data[4];
					int bWiredDefenceAreaCount = CommonUtils.bytesToInt(data, 5);
					byte bWirelessDeviceCount = data[9];
					int bWirelessDefenceAreaCount = CommonUtils.bytesToInt(data, 10);
					parseSensorData(data, bWiredDeviceCount, bWiredDefenceAreaCount, bWirelessDeviceCount, bWirelessDefenceAreaCount);
					// After parsing, command 1 is sent to every control sensor collected so far,
					// not only to the ones found in this payload.
					sendControlToAll((byte) 1);
				}

				// Set to 1 for any option once the early return is passed, and pushed to an open
				// sensor popup so its rows follow the new mode.
				sensorMode = 1;
				if (sensorDialog != null) {
					sensorDialog.setMode(sensorMode);
				}
			} else if (intent.getAction().equals("com.soldedex.RET_GET_LAMPSTATE")) {
			} else if (intent.getAction().equals("com.soldedex.ACK_RET_PRESET_POS")) {
			} else if (intent.getAction().equals("com.soldedex.GET_PREPOINT_SURPPORTE")) {
			} else if (intent.getAction().equals("com.soldedex.RET_GET_PRESETMOTOROS")) {
			} else if (intent.getAction().equals("com.soldedex.RET_SET_PRESETMOTOROS")) {
			} else if (intent.getAction().equals("com.soldedex.RET_DELETE_PRESETMOTOROS")) {
			} else if (intent.getAction().equals("com.soldedex.RET_GET_IS_PRESETMOTOROS")) {
			} else if (intent.getAction().equals("com.soldedex.RET_GET_ALLARMIMAGE")) {
			} else if (intent.getAction().equals("com.soldedex.GET_LAMP_STATUS")) {
				int result = intent.getIntExtra("result", -1);
				String deviceId = intent.getStringExtra("deviceId");
				// Only a valid result for this device counts; result 1 marks the item closed and
				// any other value marks it open before it is added to the list.
				if (deviceId.equals(contact.getDeviceId()) && result != -1) {
					if (lightMenuItem == null) {
						lightMenuItem = new MenuItemView(context);
						lightMenuItem.setStateImages(R.drawable.lightoff, R.drawable.lightoff, R.drawable.lighton, R.drawable.lighton, R.drawable.switch_loading);
						lightMenuItem.setFunType(3);
						lightMenuItem.setPosition(3);
						lightMenuItem.setOnClickMenuItemViewListener(menuClickListener);
					}
					if (result == 1) {
						lightMenuItem.setOpen(false);
					} else {
						lightMenuItem.setOpen(true);
					}
					controlList.addItem(lightMenuItem);
				}
			} else if (intent.getAction().equals("com.soldedex.SET_LAMP_STATUS")) {
			} else if (intent.getAction().equals("com.soldedex.ACK_SET_LAMP_STATUS")) {
			} else if (intent.getAction().equals("com.soldedex.MONITOR_NEWDEVICEALARMING")) {
			} else if (intent.getAction().equals("com.soldedex.RET_GET_FOCUS_ZOOM_POSITION")) {
			} else if (intent.getAction().equals("com.soldedex.RET_SET_FOCUS_ZOOM_POSITION")) {
			} else if (intent.getAction().equals("com.soldedex.DELETE_BINDALARM_ID")) {
			} else if (intent.getAction().equals("com.soldedex.ACK_RET_CHECK_PASSWORD")) {
				int result = intent.getIntExtra("result", -1);
				String deviceID = intent.getStringExtra("deviceId");
				// The reply matches this page when it names either the contact id or its IP
				// address.
				if (deviceID.equals(contact.contactId)
						|| deviceID.equals(contact.getIpAddress())) {
					// 9999 asks for the password again, and 9998 repeats the check with the stored
					// password. 9997 and 9996 act only while the wait dialog from the settings
					// button is showing: 9997 opens MainControlActivity and closes this page, and
					// 9996 shows a permission toast. Because of that condition, the check sent by
					// refreshDeviceState at start-up never opens settings.
					if (result == 9999) {
						ConnectManager.getInstance().showPasswordDialog(PanoramaActivity.this,contact,connectListener);
					} else if (result == 9998) {
						P2PManager.getInstance().verifyPassword(contact.getDeviceId(), contact
								.getPassword());
					} else if (result == 9997) {
						if (waitDialog != null && waitDialog.isShowingDialog()) {
							waitDialog.dismissDialog();
							Intent intent2 = new Intent();
							intent2.setClass(context,
									MainControlActivity.class);
							intent2.putExtra("contact", contact);
							intent2.putExtra("type", contact.contactType);
							intent2.putExtra("connectType", connectType);
							intent2.putExtra("isMonitor", true);
							startActivity(intent2);
							exitPage();
						}
					} else if (result == 9996) {
						if (waitDialog != null && waitDialog.isShowingDialog()) {
							waitDialog.dismissDialog();
							ToastUtil.showToast(context, R.string.insufficient_permissions);
						}
					}
				}

			} else if (intent.getAction().equals("com.soldedex.RET_SET_WHITELIGHT")) {
				int result = intent.getIntExtra("result", -1);
				// Result 0 is success. Any other result flips the tag back, undoing the switch the
				// click handler made before the command was sent.
				if (result == 0) {
					// 设置白光成功
					ToastUtil.showText(context,getString(R.string.set_wifi_success));
				} else {
					// 设置白光失败，状态调回原来的状态
					if ((Integer) whiteLightMenuItem.getTag() == 1) {
						whiteLightMenuItem.setTag(0);
						updateWhiteLightIcon();
					} else {
						whiteLightMenuItem.setTag(1);
						updateWhiteLightIcon();
					}
					ToastUtil.showText(context,getString(R.string.set_wifi_pwd_fail));
				}
			} else if (intent.getAction().equals("com.soldedex.RET_GET_WHITELIGHT_STATE")) {
				int result = intent.getIntExtra("result", -1);
				String deviceId = intent.getStringExtra("deviceId");
				// The first state reply creates the item, hides it unless support was already
				// reported, and starts a self-reposting request every 30 seconds. Later replies,
				// including the polled ones, only update the tag and icon.
				if (contact.getDeviceId().equals(deviceId)) {
					whiteLightState = result;
					Logger.info("获取白光灯状态：" + result);
					if (whiteLightMenuItem == null) {
						whiteLightMenuItem = new MenuItemView(context);
						whiteLightMenuItem.setTag(result);
						updateWhiteLightIcon();
						whiteLightMenuItem.setFunType(4);
						whiteLightMenuItem.setOnClickMenuItemViewListener(new MenuItemView.MenuItemClickListener() {
							@Override
							public void onItemClick(MenuItemView menuItemView) {
								if ((Integer) whiteLightMenuItem.getTag() == 1) {
									whiteLightMenuItem.setTag(0);
									updateWhiteLightIcon();
									P2PManager.getInstance().setWhiteLight(contact.getDeviceId(), contact.getPassword(), 0);
								} else {
									whiteLightMenuItem.setTag(1);
									updateWhiteLightIcon();
									P2PManager.getInstance().setWhiteLight(contact.getDeviceId(), contact.getPassword(), 1);
								}
							}
						});
						if (whiteLightSupported != 1) {
							whiteLightMenuItem.setVisibility(View.GONE);
						}

						controlList.addItem(whiteLightMenuItem);
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {

								@Override
								public void run() {
									P2PManager.getInstance().getWhiteLightState(contact.getDeviceId(),
											contact.getPassword());
									uiHandler.postDelayed(this, 30 * 1000);
								}
							});
						}
					} else {
						whiteLightMenuItem.setTag(result);
						updateWhiteLightIcon();
					}
				}

			} else if (intent.getAction().equals("com.soldedex.RET_GET_WHITELIGHT_SUPPORT")) {
				int result = intent.getIntExtra("result", -1);
				Logger.info("获取61号命令：" + result);
				// Support and state can arrive in either order: if the state came first, the
				// hidden item is shown here; if the support came first, the item is created
				// visible.
				if (result == 3) {
					whiteLightSupported = 1;
					if (whiteLightState != -1) {
						whiteLightMenuItem.setVisibility(View.VISIBLE);
					}
				}
			} else if (intent.getAction().equals("com.soldedex.RET_GET_SD_CARD_FORMAT")) {
			}
		}
	};
	/**
	 * Stays -1 unless initControls sets it for contactType 5 or touch-speak mode and a user level
	 * other than 2: 1 when subType is 1, otherwise 0. The value 1 opens the multi-lock selector,
	 * and any other value opens the single unlock confirmation.
	 */
	private int lockType = -1;
	/**
	 * Id of the lock image tapped in LockPopup, read later by the confirm button to choose which
	 * output to drive.
	 */
	private int selectedLock = -1;
	/**
	 * Wireless control sensors collected from work-mode replies, with no two sharing the same
	 * first four bytes of sensor data (see findSensorById).
	 */
	private List<Sensor> controlSensors = new ArrayList<>();
	/**
	 * 布撤防模式
	 */
	private int sensorMode = 0;
	private SensorListPopup.SensorSelectListener sensorSelectListener = new SensorListPopup.SensorSelectListener() {

		@Override
		public void onSensorClick(int postion, Sensor sensor) {
			if (sensor.isControlSensor()) {
				// Lamp states 1 or 3 send command 3, and states 2 or 4 send command 2; any other
				// state sends nothing, but the row is still set to state 0 and redrawn.
				if (sensor.getLampState() == 1 || sensor.getLampState() == 3) {
					sendControl((byte) 3, sensor);
				} else if (sensor.getLampState() == 2 || sensor.getLampState() == 4) {
					sendControl((byte) 2, sensor);
				}
				sensor.setLampState((byte) 0);
				sensorDialog.refreshItem(postion);

			}

		}
	};
	/**
	 * -1 until the first white-light state reply; the support handler uses this to tell whether
	 * the item exists yet.
	 */
	int whiteLightState = -1;
	private long lastBackTime = 0;
	/**
	 * Set by startRecord and passed to the album refresh when recording stops.
	 */
	String recordPath = "";
	ConnectManager.AuthCallback connectListener = new ConnectManager.AuthCallback() {

		@Override
		public void onShow() {

		}

		/**
		 * 输入设备密码，进行密码验证,设备端修改后，重新连接
		 */
		@Override
		public void onConfirm(PasswordDialog inputDialog, String contactId, String password) {
			// A valid password is stored twice on the contact, plain and encrypted, with the
			// modify time in whole seconds, for example 1700000000123 ms becomes "1700000000". The
			// cache update and the upload happen only if the contact is already cached.
			if (checkPassword(password)) {
				if (inputDialog != null && inputDialog.isShowing()) {
					inputDialog.dismiss();
				}
				String encryptedPassword = P2PManager.getInstance().encryptPassword(password);
				contact.userPassword = password;
				contact.contactPassword = encryptedPassword;
				contact.passwordState = 2;
				contact
						.setModifyTime(String.valueOf(System.currentTimeMillis() / 1000));
				if (ContactCache.getInstance().getContact(contact.contactId) != null) {
					ContactCache.getInstance().updateContact(contact);
					DeviceSyncUploader.getInstance().pushNewDevice(contact);
				}
				// When the page opened without a password, onCreate skipped these steps; they run
				// here once, and receiverRegistered keeps a second confirm from registering the
				// receiver again.
				if (!receiverRegistered) {
					initPlayState();
					initAudio();
					registerP2PReceiver();
					initVoiceState();
				}
				// Reconnects with the new password and requests the device state again; that
				// request includes another password check, whose reply comes back through
				// ACK_RET_CHECK_PASSWORD.
				initAfterSdkReady();
				refreshDeviceState();
				loadErrorView.startLoading();
				if (inputDialog != null) {
					inputDialog.dismiss();
				}

			}
		}

		// Cancelling the password prompt closes the page.
		@Override
		public void onCancel() {
			// 取消按钮
			exitPage();
		}
	};
	/**
	 * One timer is shared by all auto-hide tasks; onDestroy cancels it, which also drops any
	 * pending hide.
	 */
	Timer timer = new Timer();
	/**
	 * Only the title bar's animation carries this listener, so it fires once per toggle. At the
	 * end it flips controlsVisible and sets the final visibility; panorama contacts only ever hide
	 * the title bar.
	 */
	Animation.AnimationListener controlsAnimListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (controlsVisible) {
				controlsVisible = false;
				if (contact.isPanorama()) {
					titleBar.setVisibility(View.GONE);
				} else {
					controlLayout.setVisibility(View.GONE);
					titleBar.setVisibility(View.GONE);
				}

			} else {
				controlsVisible = true;
				if (contact.isPanorama()) {
					titleBar.setVisibility(View.VISIBLE);
				} else {
					controlLayout.setVisibility(View.VISIBLE);
					titleBar.setVisibility(View.VISIBLE);
				}
			}

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	};
	private PanFunctionView panFunctionView;
	private PanDisplayView panDisplayView;
	private MoniterTimeTextview timeTextView;
	private PanFunctionView.PanClickListener panDisplayListener = new PanFunctionView.PanClickListener() {

		@Override
		public void onPanClick(View view, int id, int value) {
			onPanoModeSelected(id, value);
		}

		@Override
		public void onPanTouch(View view, int id, boolean value) {

		}
	};
	private PanFunctionView.PanClickListener panFunctionListener = new PanFunctionView.PanClickListener() {
		@Override
		public void onPanClick(View view, int id, int value) {
			// Ids 0, 1 and 2 map to record, voice and snapshot; the cruise item starts the
			// wide-angle tour only for a non-zero value.
			switch (id) {
				case 0:
					toggleRecord();
					break;
				case 1:
					EventReporter.onEvent(context, "setVoiceState", "Sets mute state vertical screen");
					toggleVoice();
					break;

				case 2:
					// prepareSnapshot(1, -1) saves the panorama texture. applyDisplayMode(0) then
					// calls prepareSnapshot again with serial id -1, which in this class only
					// refreshes the overlay bitmap and saves nothing.
					prepareSnapshot(1, -1);
					applyDisplayMode(0);
					break;
				case PanFunctionView.ITEM_CRUISE:
					if (value != 0) {
						setWideAngleTour(true);
					}
					break;

				default:
					break;
			}
		}

		@Override
		public void onPanTouch(View view, int id, boolean value) {
			// A pressed state starts the intercom and a released one stops it, the same as the
			// press-and-hold touch listener.
			if (value) {
				startIntercom();
			} else {
				stopIntercom();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_panamo);
		context = this;
		setupWindowFlags();
		contact = (Contact) getIntent().getSerializableExtra(
				"contact");
		connectType = getIntent().getIntExtra("connectType",
				0);
		// 录像
		recordRequested = getIntent().getBooleanExtra("requestRecord", false);
		bindViews();
		// Without a stored password, only the password prompt is shown. The receiver, the audio
		// capture and the device queries start once a password is given (see connectListener).
		if (!contact.hasPassword()) {
			ConnectManager.getInstance().showPasswordDialog(context,contact,connectListener);
		} else {
			initPlayState();
			initAudio();
			registerP2PReceiver();
			refreshDeviceState();
			initVoiceState();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared again in onDestroy, so the flag is true only while this page exists and has been
		// resumed.
		AppState.setMonitoring(true);
	}
	/**
	 * Lets the page show over the lock screen, turn the screen on, and keep it on for the whole
	 * session.
	 */
	private void setupWindowFlags() {
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * The speak buttons are left out of the click wiring here because initControls chooses between
	 * click and touch handling for them.
	 */
	private void bindViews() {
		backButton = (ImageView) findViewById(R.id.back_btn);
		titleView = (TextView) findViewById(R.id.title);
		videoButton = (ImageView) findViewById(R.id.iv_p_video);
		speakButton = (ImageView) findViewById(R.id.iv_p_speak);
		screenshotButton = (ImageView) findViewById(R.id.iv_p_screenshot);
		voiceButton = (ImageView) findViewById(R.id.iv_p_voice);
		headerView = (HeaderView) findViewById(R.id.header_view);
		p2pView = (RelativeP2PView) findViewById(R.id.layout_p2p);
		titleLayout = (RelativeLayout) findViewById(R.id.layout_title);
		portraitControlLayout = (LinearLayout) findViewById(R.id.p_control);

		landControlLayout = (LinearLayout) findViewById(R.id.l_control);
		fullScreenButton = (ImageView) findViewById(R.id.iv_full_screen);
		hangupButton = (ImageView) findViewById(R.id.iv_hangup);
		landVoiceButton = (ImageView) findViewById(R.id.iv_l_voice);
		landScreenshotButton = (ImageView) findViewById(R.id.iv_l_screenshot);
		defenceStateButton = (ImageView) findViewById(R.id.iv_defence_state);
		landSpeakButton = (ImageView) findViewById(R.id.iv_l_speak);
		landVideoButton = (ImageView) findViewById(R.id.iv_l_video);
		controlLayout = (RelativeLayout) findViewById(R.id.rl_control);
		controlList = (MenuRecycleView) findViewById(R.id.control_list);
		autoCruiseButton = (ImageView) findViewById(R.id.iv_auto_cruise);
		setButton = (ImageView) findViewById(R.id.iv_set);
		flowTipView = (MobileFlowTipView) findViewById(R.id.mftv_monitor_mobile_flow_tip);
		// On a mobile network a data-usage tip is shown before the stream starts.
		if (NetworkUtil.isMobileNetwork(context)) {
			// 提示流量消耗
			flowTipView.showTip();
		}

		backButton.setOnClickListener(this);
		videoButton.setOnClickListener(this);
		screenshotButton.setOnClickListener(this);
		voiceButton.setOnClickListener(this);
		fullScreenButton.setOnClickListener(this);
		hangupButton.setOnClickListener(this);
		landVoiceButton.setOnClickListener(this);
		landScreenshotButton.setOnClickListener(this);
		defenceStateButton.setOnClickListener(this);
		landSpeakButton.setOnClickListener(this);
		landVideoButton.setOnClickListener(this);
		autoCruiseButton.setOnClickListener(this);
		setButton.setOnClickListener(this);

		headerView.initHeader();
		headerView.updateImage(contact.contactId);
		titleView.setText(contact.contactName);
		// The error view and the title bar are created in code and added inside the video view, so
		// they sit over the stream.
		loadErrorView = new MonitorLoadErrorView(context);
		loadErrorView.setRefreshClickListener(errorRefreshListener);
		p2pView.addView(loadErrorView);
		titleBar = new MonitorTitleView(context);
		titleBar.setBackClickListener(titleBackListener);
		p2pView.addView(titleBar);

		initControls();
		orientation = Configuration.ORIENTATION_PORTRAIT;
		p2pView.setScreenShotListener(screenshotListener);
		// Runs after initControls and resets the settings and defence buttons by user level alone,
		// replacing the defence-button visibility that initControls set.
		updateButtonVisibility();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
		case R.id.iv_hangup:
			exitPage();
			break;
		case R.id.iv_set:
			// The settings button first checks the password and shows the wait dialog; only a 9997
			// reply received while that dialog shows opens the settings page.
			P2PManager.getInstance().verifyPassword(contact.getDeviceId(), contact.getPassword());
			showWaitDialog();
			break;
		case R.id.iv_full_screen:
			// Asks for landscape; the layout change itself happens in onConfigurationChanged.
			setOrientationMode(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case R.id.iv_l_voice:
		case R.id.iv_p_voice:
			toggleVoice();
			break;
		case R.id.iv_l_video:

		case R.id.iv_p_video:
			toggleRecord();
			break;
		case R.id.iv_auto_cruise:
			setWideAngleTour(true);
			break;
		case R.id.iv_l_screenshot:
		case R.id.iv_p_screenshot:
			prepareSnapshot(1, -1);
			applyDisplayMode(0);
			break;
		// Wired only for contactType 5 or touch-speak mode: a tap starts the intercom and the next
		// one stops it.
		case R.id.iv_l_speak:
		case R.id.iv_p_speak:
			if (speaking) {
				stopIntercom();
			} else {
				startIntercom();
			}
			break;
		}
	}

	private void showWaitDialog() {
		// A new dialog is created only when none is showing, so repeated taps share one dialog and
		// one 10-second timeout.
		if (waitDialog == null || !waitDialog.isShowingDialog()) {
			waitDialog = new LoadingDialog(context);
			waitDialog.showLoading();
			waitDialog.setTimeout(10000L);
			waitDialog
					.setOnTimeoutListener(new LoadingDialog.TimeoutListener() {

						@Override
						public void onTimeout() {
							ToastUtil.showToast(context,
									R.string.other_was_checking);
						}
					});
		}
	}

	/**
	 * @param mode
	 */
	private void applyDisplayMode(int mode) {
		// Converts the mode index with CommonUtils.getModeId for this contact and passes it
		// through prepareSnapshot with serial id -1, so no picture is saved.
		prepareSnapshot(-1, CommonUtils.getModeId(contact, mode));
	}

	private void initVoiceState() {
		// The "monitor_voice" preference defaults to true, so sound is on unless it was turned
		// off.
		if (PreferenceStore.getInstance().getBooleanDefaultTrue(context, "monitor_voice")) {
			enableVoice();
		} else {
			disableVoice();
		}
	}

	private void toggleVoice() {
		if (voiceMuted) {
			enableVoice();
		} else {
			disableVoice();
		}
	}

	private void initControls() {
		// The record item is always present; the sensor, unlock, lamp and white-light items depend
		// on the contact's abilities or on later broadcasts.
		MenuItemView recordItem = new MenuItemView(context);
		recordItem.setImages(R.drawable.monitor_control_record, R.drawable.monitor_control_record_p);
		recordItem.setFunType(0);
		recordItem.setPosition(0);
		recordItem.setOnClickMenuItemViewListener(menuClickListener);
		menuItems.add(recordItem);
		if (!contact.isSensorSupported()) {
			defenceStateButton.setVisibility(View.VISIBLE);
		} else {
			MenuItemView sensorItem = new MenuItemView(context);
			sensorItem.setImages(R.drawable.monitor_control_sensor, R.drawable.monitor_control_sensor_p);
			sensorItem.setFunType(1);
			sensorItem.setPosition(1);
			sensorItem.setOnClickMenuItemViewListener(menuClickListener);
			menuItems.add(sensorItem);
			defenceStateButton.setVisibility(View.GONE);
		}

		// These contacts get tap-to-toggle intercom, and users whose level is not 2 also get the
		// unlock item; every other contact uses press-and-hold.
		if (contact.contactType == 5 || touchSpeakMode) {
			speakButton.setOnClickListener(this);
			landSpeakButton.setOnClickListener(this);
			if (contact.getUserLevel() != 2) {
				lockType = contact.subType == 1 ? 1 : 0;
				MenuItemView unlockItem = new MenuItemView(context);
				unlockItem.setImages(R.drawable.monitor_control_key, R.drawable.monitor_control_key_p);
				unlockItem.setFunType(2);
				unlockItem.setPosition(2);
				unlockItem.setOnClickMenuItemViewListener(menuClickListener);
				menuItems.add(unlockItem);
			}
		} else {
			speakButton.setOnTouchListener(speakTouchListener);
			landSpeakButton.setOnTouchListener(speakTouchListener);
		}
		if (contact.isCruiseSupported()) {
			autoCruiseButton.setVisibility(View.VISIBLE);
		} else {
			autoCruiseButton.setVisibility(View.GONE);
		}

		if((!contact.isPanControlSupported()) && (panDisplayView != null)){
			panDisplayView.resetModes();
		}

		controlList.setDatas(menuItems);
	}

	private void onMenuItemClick(MenuItemView menuItemView) {
		// Function types: 0 is record (which needs an active stream), 1 the sensor list, 2 unlock,
		// 3 the lamp and 4 the white light.
		switch (menuItemView.getFunType()) {
		case 2:
			onUnlockClick();
			break;

		case 0:
			if (!p2pReady) {
				ToastUtil.showToast(context,R.string.prepoint_cannottosee);
			} else {
				showRecordPopup();
			}
			break;

		case 3:
			// An open lamp item sends status 1 and a closed one sends 0; the state from the device
			// comes back through the lamp status broadcast.
			if (menuItemView.isOpen()) {
				P2PManager.getInstance().setLampStatus(contact.getDeviceId(), contact.getPassword(), 1);
			} else {
				P2PManager.getInstance().setLampStatus(contact.getDeviceId(), contact.getPassword(), 0);
			}
			break;

		case 1:
			showSensorList(controlSensors);
			break;
		case 4:
			// Flips the tag and icon at once and sends the new value; a failed reply in the
			// set-white-light broadcast flips them back.
			if ((Integer) menuItemView.getTag() == 1) {
				menuItemView.setTag(0);
				updateWhiteLightIcon();
				P2PManager.getInstance().setWhiteLight(contact.getDeviceId(), contact.getPassword(), 0);
			} else {
				menuItemView.setTag(1);
				updateWhiteLightIcon();
				P2PManager.getInstance().setWhiteLight(contact.getDeviceId(), contact.getPassword(), 1);
			}
			break;
		}
	}

	@Override
	public PanoParentRelativelayout createParentLayout(){
		parentLayout = (PanoParentRelativelayout) findViewById(R.id.rl_parent);
		return parentLayout;
	}
	/**
	 * 设置录像方式
	 */
	private void showRecordPopup() {
		// A new popup is created only if none is showing, and it gets the current recordMode and
		// the capture/delete listener.
		if (recordPopup == null || !recordPopup.isShowing()) {
			recordPopup = new RecordPopup(context, contact, recordMode);
			recordPopup.setSelectListener(selectListener);
			recordPopup.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
		}
	}
	/**
	 * 删除图片
	 * @param selectSize
	 * @param currentMode
	 */
	public void confirmDelete(final int selectSize, final int currentMode) {
		// Confirming sends the picture command with operation 3 for the current mode and shows the
		// wait dialog.
		LoadingDialog dialog = new LoadingDialog(context,
				context.getResources().getString(R.string.delete), context
						.getResources().getString(R.string.sure_to_delete),
				context.getResources().getString(R.string.delete), context
						.getResources().getString(R.string.cancel));
		dialog.setOnConfirmListener(new LoadingDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
				showWaitDialog();
				CommonUtils.sendPictureCommand(contact.getDeviceId(), contact.getPassword(), 3,
						currentMode);
			}
		});
		dialog.showDialog();
	}

	private void updateButtonVisibility() {
		// Level-2 users lose the settings and defence buttons; all other levels get both.
		if (contact.getUserLevel() == 2) {
			setButton.setVisibility(View.GONE);
			defenceStateButton.setVisibility(View.GONE);
		} else {
			setButton.setVisibility(View.VISIBLE);
			defenceStateButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void initAfterSdkReady() {
		// Marks this device as being monitored in AppState, which onDestroy resets, and connects
		// with the account id plus a trailing colon as the account string.
		AppState.setDeviceId(contact.contactId);
		AppState.setMonitorState(1);
		String account = AppConstants.accountId + ":";
		P2PManager.getInstance().connect(
				AppConstants.accountId,
				contact.getPassword(), true, 1, contact.getDeviceId(),
				contact.getIpAddress(), account, 2, contact.contactId,
				contact.subType, contact.videoMode, contact.audioMode, contact.streamMode);
	}

	@Override
	public void handlePictureSaved(boolean success, String path) {
		// Panorama captures are finished by ScreenshotTask, which gets the overlay bitmap and
		// writes to the first capture path, and captureHandler then shows the result. Other
		// captures are shown, scanned and added to the album here.
		if (success) {
			if (contact != null
					&& contact.isPanorama()) {
				new ScreenshotTask(captureHandler, snapshotBitmap).execute(CommonUtils.getCapturePaths(contact.contactId, 1).get(0));
			} else {
				p2pView.showCapture(path, orientation, 1f);
				ToastUtil.showText(context, getResources().getString(R.string.capture_success) + AppConstants.StoragePaths.SCREENSHOT_DIR);
				CommonUtils.scanMediaFile(path);
				CommonUtils.refreshAlbum(path, LocalRec.Type.TypeImage);
			}
		} else {
			ToastUtil.showToast(context, R.string.capture_failed);
		}
	}
	@Override
	public int getPreviewMode() {

		// Falls back to preview mode 33 when no contact is set; otherwise the contact's pano type
		// is used.
		return contact == null ? 33 : contact.getPanoType();
	}


	@Override
	public void onDelayedStart() {
		// Applies display mode 1 when the base class signals its delayed start.
		applyDisplayMode(1);
	}

	@Override
	public void onParentClick(View v) {
		Logger.debug("onParentClick:" + v.getClass());
		// For panorama contacts, a tap on the picture also closes the display-mode menu and, where
		// cruise is supported, stops the wide-angle tour before the bars are toggled.
		if (contact != null
				&& contact.isPanorama()) {
			if (panDisplayView != null) {
				panDisplayView.collapseMenu();
			}
			if (contact != null
					&& contact.isCruiseSupported()) {
				setWideAngleTour(false);
			}
		}
		toggleControlBar();
	}
	@Override
	public void prepareSnapshot(int serial_id,int modeid){
		// This override freezes the time overlay into snapshotBitmap, which handlePictureSaved
		// then passes to ScreenshotTask for panorama captures. A serial id other than -1 saves a
		// picture of the panorama.
		if(timeTextView!=null){
			timeTextView.setDrawingCacheEnabled(true);
			snapshotBitmap=timeTextView.getDrawingCache();
		}
		if (serial_id != -1) {
			PanoSDK.saveTexture(CommonUtils.getScreenshotPath(contact, 0));
		}
	}

	private void sendAcceptCommand() {
		// Answers the accept broadcast by opening audio and video with both arguments set to 1.
		P2PManager.getInstance().openAudioAndVideo(1, 1);
	}

	private void startIntercom() {
		EventReporter.onEventStart(context, "intercom", "Intercom horizontal screen");
		speakButton.setImageResource(R.drawable.portrait_speak_p);
		landSpeakButton.setImageResource(R.drawable.ic_send_audio_p);
		// Unmutes the outgoing audio, the reverse of stopIntercom, and sets speaking so a second
		// tap in tap mode stops the intercom.
		setMute(false);
		speaking = true;
		if (speakVoiceState == null) {
			// The speaking overlay is created once, with the orientation current at that moment,
			// and after that it is only shown or hidden.
			speakVoiceState = new SpeakVoiceState(context, orientation);
			p2pView.addView(speakVoiceState);
		} else {
			speakVoiceState.setVisibility(View.VISIBLE);
		}
		if (panDisplayView != null) {
			panDisplayView.collapseMenu();
		}
	}

	private void stopIntercom() {
		EventReporter.onEventEnd(context, "intercom", "Intercom horizontal screen");
		speakButton.setImageResource(R.drawable.portrait_speak);
		landSpeakButton.setImageResource(R.drawable.ic_send_audio);
		// Mutes the outgoing audio again and hides the speaking overlay; the button icons go back
		// to their idle images.
		setMute(true);
		speaking = false;
		if (speakVoiceState != null) {
			speakVoiceState.setVisibility(View.GONE);
		}
	}
	private AudioManager audioManager;
	/**原始音量*/
	private int originalVolume;
	/**最大音量*/
	private int maxVolume;
	/**
	 * Records the music-stream volume at start-up; enableVoice restores it and onDestroy puts it
	 * back after disableVoice set the stream to 0.
	 */
	private void initAudio() {
		if (audioManager == null) {
			audioManager = (AudioManager) this
					.getSystemService(AUDIO_SERVICE);
		}
		originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	private void enableVoice() {
		voiceMuted = false;
		voiceButton.setImageResource(R.drawable.selector_half_screen_voice_open);
		landVoiceButton.setImageResource(R.drawable.m_voice_on);
		if (panFunctionView != null) {
			panFunctionView.setItemImages(1, new int[] {R.drawable.monitor_l_pan_voice, R.drawable.monitor_l_pan_voice_p });
		}
		// A starting volume of 0 is raised to 1, so turning voice on always makes sound; for
		// example, a muted phone ends up at volume 1.
		if (originalVolume == 0) {
			originalVolume = 1;
		}
		if(audioManager != null) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					originalVolume, 0);
		}
	}

	private void disableVoice() {
		voiceMuted = true;
		voiceButton
				.setImageResource(R.drawable.selector_half_screen_voice_close);
		landVoiceButton.setImageResource(R.drawable.m_voice_off);
		if (panFunctionView != null) {
			panFunctionView.setItemImages(1, new int[] {
					R.drawable.monitor_l_pan_voiceoff,
					R.drawable.monitor_l_pan_voiceoff_p });
		}
		if(audioManager != null){
			// Muting sets the device-wide music stream to 0 rather than muting the player, which
			// is why onDestroy restores the saved volume.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		}
	}
	@Override
	public int getPanoSize() {
		// Returns 100 * 1000, which is 100000.
		return 100 * 1000;
	}
	private void registerP2PReceiver() {
		// Every action that p2pReceiver handles must be added here; an action missing from this
		// filter never reaches the receiver.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.soldedex.P2P_ACCEPT");
		intentFilter.addAction("com.soldedex.P2P_READY");
		intentFilter.addAction("com.soldedex.P2P_REJECT");
		intentFilter.addAction("com.soldedex.RET_P2PDISPLAY");
		intentFilter.addAction("com.soldedex.P2P_MONITOR_NUMBER_CHANGE");
		intentFilter.addAction("com.soldedex.RET_GET_REMOTE_DEFENCE");
		intentFilter.addAction("com.soldedex.RET_SET_REMOTE_DEFENCE");
		intentFilter.addAction("com.soldedex.ACK_GET_REMOTE_DEFENCE");

		intentFilter.addAction("com.soldedex.RET_GET_SENSOR_WORKMODE");
		intentFilter.addAction("com.soldedex.RET_TF_VIDEO_STATE");
		intentFilter.addAction("com.soldedex.MONITOR_NEWDEVICEALARMING");
		intentFilter.addAction("com.soldedex.DELETE_BINDALARM_ID");
		intentFilter.addAction("com.soldedex.ACK_RET_CHECK_PASSWORD");
		intentFilter.addAction("com.soldedex.RET_GET_SD_CARD_FORMAT");
		// 白光灯开启与关闭
		intentFilter.addAction("com.soldedex.RET_SET_WHITELIGHT");
		intentFilter.addAction("com.soldedex.RET_GET_WHITELIGHT_STATE");
		intentFilter.addAction("com.soldedex.RET_GET_WHITELIGHT_SUPPORT");
		intentFilter.addAction("com.soldedex.GET_LAMP_STATUS");
		// The receiver is not exported, so only broadcasts from this app reach it: on Android 13
		// and later by its flag, before that by the app's signature permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(p2pReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(p2pReceiver, intentFilter, "com.soldedex.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
		receiverRegistered = true;
	}

	private void onUnlockClick() {
		// Lock type 1 opens the multi-lock popup; -1 and 0 go to the single unlock confirmation.
		if (lockType == -1 || lockType == 0) {
			showUnlockConfirm();
		} else if (lockType == 1) {
			showLockSelector();
		}
	}

	private void showLockSelector() {
		// The popup height is 112 dp converted to pixels for this screen.
		int popupHeight = CommonUtils.dip2px(context,
				112);
		lockPopup = new LockPopup(context, null, popupHeight, lockType,
				contact.contactId);
		lockPopup.setListener(new LockPopup.OnLockListener() {

			@Override
			public void onImageClick(ImageView v, int id) {
				selectedLock = id;
				final ConfirmDialog2 dialog = new ConfirmDialog2(context);
				// Custom lock names are stored in preferences under "lock" plus the contact id,
				// keyed by the lock id, and the long-click handler below writes them under the
				// same keys.
				String lockName = PreferenceStore.getInstance()
						.getString(context,
								"lock" + contact.contactId,
								"" + selectedLock);
				// Id 0 is shown as number 1, and other ids are shown as they are, for example id 2
				// as "lock 2".
				int lockNumber = selectedLock < 1 ? selectedLock + 1
						: selectedLock;
				if (!TextUtils.isEmpty(lockName)) {
					dialog.setContent(getString(R.string.is_open_lock)
							+ lockName);
				} else {
					dialog.setContent(getString(R.string.is_open_lock)
							+ getString(R.string.lock) + lockNumber);
				}
				dialog.setCancelText(getString(R.string.cancel));
				dialog.setConfirmText(getString(R.string.confirm));
				dialog.setConfirmListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Lock ids 1 and 2 send the same GPIO pattern with a different second
						// argument; any other id sends nothing, and the dialog closes in every
						// case.
						switch (selectedLock) {
						case 1:
							P2PManager.getInstance().setGpioControl(
									contact.getDeviceId(),
									contact.getPassword(), 0, 2,
									new int[] { 0xfffffff1, 1000, 0xfffffff1 });
							break;
						case 2:
							P2PManager.getInstance().setGpioControl(
									contact.getDeviceId(),
									contact.getPassword(), 0, 1,
									new int[] { 0xfffffff1, 1000, 0xfffffff1 });
							break;
						default:
							break;
						}
						dialog.dismiss();
					}
				});
				dialog.setCancelListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}

			@Override
			public void onTextLongClick(final TextView view, final int id) {
				final PasswordDialog dialog = new PasswordDialog(context);
				dialog.setMode(0);
				dialog.show();
				dialog.configure(getString(R.string.custom_lock_name),
						"", getString(R.string.hint_input_lock_name), 100,
						context.getString(R.string.confirm), context.getString(R.string.cancel), 128);
				dialog.setListener(new PasswordDialog.OnPasswordListener() {

					@Override
					public void onCancel() {
						dialog.dismiss();
					}

					@Override
					public void onConfirm(String contactId, String lockName) {
						// A lock name must be non-empty and at most 10 characters; an invalid name
						// keeps the dialog open.
						if (TextUtils.isEmpty(lockName)) {
							ToastUtil.showToast(context,R.string.not_empty);
							return;
						}
						if (lockName.length() > 10) {
							ToastUtil.showText(context,getString(R.string.hint_input_error));
							return;
						}
						view.setText(lockName);
						PreferenceStore.getInstance().putString(
								context, "lock" + contact.contactId,
								"" + id, lockName);
						ToastUtil.showToast(context,R.string.set_wifi_success);
						dialog.dismiss();
					}
				});
			}
		});
		lockPopup.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
	}

	private void showUnlockConfirm() {
		final ConfirmDialog2 dialog = new ConfirmDialog2(context);
		dialog.setTitle(R.string.confirm_open_door);
		dialog.setConfirmText(context.getResources().getString(R.string.confirm));
		dialog.setCancelText(context.getResources().getString(R.string.cancel));
		dialog.setCancelListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setConfirmListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Confirming sends two commands in order, a custom unlock command and then the
				// open-door command.
				P2PManager.getInstance().sendCustomCmd(contact.getDeviceId(),
						contact.getPassword(), "IPC1anerfa" + ":" + "unlock");
				P2PManager.getInstance().sendOpenDoor(contact.getDeviceId(),
						contact.getPassword());
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void showSensorList(List<Sensor> controlSensors) {
		// Shows the popup 107 dp high at the bottom, then applies the current sensor mode.
		int popupHeight = CommonUtils.dip2px(context,
				107);
		sensorDialog = new SensorListPopup(context, popupHeight, controlSensors);
		sensorDialog.setSensorSelectListener(sensorSelectListener);
		sensorDialog.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
		sensorDialog.setMode(sensorMode);
	}

	/**
	 * Wired records are 21 bytes each and start right after the 14-byte header. The wireless
	 * section starts at 14 plus the wired defence-area count, and data[3] selects its record size.
	 */
	private void parseSensorData(byte[] data, byte wiredDeviceCount, int wiredDefenceAreaCount, byte wirelessDevicecount, int wirelessDefenceAreaCount) {
		byte[] wiredSenorData = new byte[21];
		byte[] wirelessSenorData = new byte[24];
		// Returns before parsing if the wired records, or the wireless records counted at 24 bytes
		// each, would run past the array. For example, 2 wired devices need at least 2 * 21 + 14 =
		// 56 bytes.
		if (wiredDeviceCount * 21 + 14 > data.length) {
			return;
		}
		if (wiredDefenceAreaCount + 14 + wirelessDevicecount * 24 > data.length) {
			return;
		}
		for (int i = 0; i < wiredDeviceCount; i++) {
			System.arraycopy(data, wiredSenorData.length * i + 14, wiredSenorData, 0, wiredSenorData.length);
			new Sensor(0, wiredSenorData, wiredSenorData[0]);
		}
		// Format 0 packs 24-byte wireless records; format 1 packs 49-byte records, of which only
		// the first 24 bytes are used.
		if (data[3] == 0) {
			for (int i = 0; i < wirelessDevicecount; i++) {
				System.arraycopy(data, wiredDefenceAreaCount + 14 + wirelessSenorData.length * i, wirelessSenorData, 0, wirelessSenorData.length);
				Sensor wirelessSensor = new Sensor(0, wirelessSenorData, wirelessSenorData[0]);
				Sensor repeatWirelessSenor = findSensorById(wirelessSensor.getSensorData(), 0);
				// A wireless sensor is kept only if it is a control sensor and its first four data
				// bytes do not match one already in controlSensors, so repeated replies do not add
				// duplicates.
				if (wirelessSensor.isControlSensor() && repeatWirelessSenor == null) {
					controlSensors.add(wirelessSensor);
				}
			}
		} else if (data[3] == 1) {
			byte[] tempData = new byte[49];
			for (int i = 0; i < wirelessDevicecount; i++) {
				System.arraycopy(data, wiredDefenceAreaCount + 14 + tempData.length * i, tempData, 0, tempData.length);
				System.arraycopy(tempData, 0, wirelessSenorData, 0, wirelessSenorData.length);
				Sensor wirelessSensor = new Sensor(0, wirelessSenorData, wirelessSenorData[0]);
				Sensor repeatedWirelessSensor = findSensorById(wirelessSensor.getSensorData(), 0);
				if (wirelessSensor.isControlSensor() && repeatedWirelessSensor == null) {
					controlSensors.add(wirelessSensor);
				}
			}
		}
	}

	private void sendControlToAll(byte command) {
		// Sends the command only to entries that report themselves as control sensors; sendControl
		// checks the same thing again.
		for (Sensor controlSensor : controlSensors) {
			if (controlSensor.isControlSensor()) {
				sendControl(command, controlSensor);
			}
		}
	}

	private void sendControl(byte command, Sensor sensor) {
		if (sensor.isControlSensor()) {
			SensorCommander.getInstance().sendSensorCommand(contact.getDeviceId(),
					contact.getPassword(), command, sensor.getSensorData());
		}
	}

	/**
	 * Compares the four bytes at the offset in dataTarget with the first four bytes of each stored
	 * sensor and returns the first match, or null. dataTarget must hold at least offset + 4 bytes.
	 */
	private Sensor findSensorById(byte[] dataTarget, int offset) {
		Sensor findSensor = null;
		byte[] temp = new byte[4];
		byte[] tempTarget = new byte[4];
		System.arraycopy(dataTarget, offset, tempTarget, 0, tempTarget.length);
		for (Sensor controlSensor : controlSensors) {
			System.arraycopy(controlSensor.getSensorData(), 0, temp, 0, temp.length);
			if (Arrays.equals(temp, tempTarget)) {
				findSensor = controlSensor;
				break;
			}
		}
		return findSensor;
	}

	private void updateWhiteLightIcon() {
		// Tag 0 puts the off image first and any other value puts the on image first; the item and
		// its Integer tag must already exist.
		if ((Integer) whiteLightMenuItem.getTag() == 0) {
			whiteLightMenuItem.setImages(R.drawable.white_light_off_hand, R.drawable.white_light_on_hand);
		} else {
			whiteLightMenuItem.setImages(R.drawable.white_light_on_hand, R.drawable.white_light_off_hand);
		}
	}

	@Override
	public void onExitRequested() {
		// Closes the page through exitPage first, so recording stops and the session hangs up, and
		// then lets the base class finish its own exit handling.
		exitPage();
		super.onExitRequested();
	}

	private void exitPage() {
		// Stops any recording first, then hangs up and finishes; later calls do nothing once
		// finishing is set.
		if (!finishing) {
			finishing = true;
			if (localRecording) {
				stopRecord();
			}
			P2PManager.getInstance().hangUp();
			finish();
		}
	}

	@Override
	public void onDestroy() {
		// Restores the saved music volume and unregisters the receiver only if it was registered.
		// It then clears the polling callbacks and the hide timer, and resets AppState to no
		// device and monitor state 0.
		ConnectManager.getInstance().release();

		if (audioManager != null) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					originalVolume, 0);
		}

		if (receiverRegistered) {
			unregisterReceiver(p2pReceiver);
			receiverRegistered = false;
		}
		AppState.setMonitoring(false);
		uiHandler.removeCallbacksAndMessages(null);
		timer.cancel();
		AppState.setDeviceId("");
		AppState.setMonitorState(0);
		super.onDestroy();
	}

	@Override
	protected void onTimeChanged(final long timestamp) {
		// The text is set inside runOnUiThread, because views may only change on the UI thread.
		if (timeTextView != null) {
			PanoramaActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					timeTextView.setTime(timestamp);
				}
			});
		}
	}
	/**
	 * 获取当前带宽
	 */
	@Override
	protected void onBitRateChanged(int bitRate){
		if(titleBar != null){

			titleBar.setBitRate(bitRate);
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Logger.debug("onConfigurationChanged:" + orientation);
		super.onConfigurationChanged(newConfig);
		// Saves the new orientation before the layout update, because updateLayoutForOrientation
		// and later taps read this field.
		orientation = newConfig.orientation;
		updateLayoutForOrientation();
	}
	private void updateLayoutForOrientation() {
		// Portrait shows the title, the portrait controls and the full-screen button, and sets the
		// panel show type to 2. Landscape shows the landscape controls and the hang-up button;
		// panorama contacts then hide the control layout and use the function panel with show type
		// 1.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) controlLayout.getLayoutParams();
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			titleLayout.setVisibility(View.VISIBLE);
			portraitControlLayout.setVisibility(View.VISIBLE);
			fullScreenButton.setVisibility(View.VISIBLE);
			titleBar.setVisibility(View.VISIBLE);
			controlLayout.setVisibility(View.VISIBLE);
			landControlLayout.setVisibility(View.GONE);
			hangupButton.setVisibility(View.GONE);
			titleBar.setOrientation(1);
			updateControlsPanel(false);
			controlLayout.setVisibility(View.VISIBLE);
		} else {
			titleLayout.setVisibility(View.GONE);
			portraitControlLayout.setVisibility(View.GONE);
			fullScreenButton.setVisibility(View.GONE);
			landControlLayout.setVisibility(View.VISIBLE);
			hangupButton.setVisibility(View.VISIBLE);
			titleBar.setOrientation(0);
			if (contact.isPanorama()) {
				controlLayout.setVisibility(View.GONE);
				updateControlsPanel(true);
			} else {
				controlLayout.setVisibility(View.VISIBLE);
			}
		}
		controlLayout.setLayoutParams(layoutParams);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// A first back press shows a toast and starts a 2-second window, and a second press
			// inside it exits. For example, presses at 0 ms and 1500 ms exit, while a press at
			// 2500 ms only shows the toast again.
			if(System.currentTimeMillis() - lastBackTime > 2000){
				ToastUtil.showToast(context, R.string.press_again_monitor);
				lastBackTime = System.currentTimeMillis();
			}else{
				exitPage();
			}

			result = true;
		}else{
			result = super.onKeyDown(keyCode, event);
		}


		return result;
	}

	public void showNetworkWaitDialog() {
		// Pressing the button or dismissing the dialog in any other way closes the page.
		if (waitNetworkDialog == null || !waitNetworkDialog.isShowing()) {
			waitNetworkDialog = new ConfirmDialog(context);
			waitNetworkDialog.setContent(getResources().getString(R.string.device_wait_network));
			waitNetworkDialog.setOnButtonClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					exitPage();
				}
			});
			waitNetworkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					exitPage();
				}
			});
			waitNetworkDialog.show();
		}
	}
	public void onConnectError(String message, int code) {
		// The first error before the display is ready, for any code other than 9, triggers one
		// silent reconnect and marks displayReady, so a second error is shown. For example, code 3
		// twice means a reconnect and then an error message.
		if (!displayReady && code != 9) {
			displayReady = true;
			initAfterSdkReady();
		} else {
			// error state
			if (loadErrorView != null) {
				// For code 0, level-0 users see the device message and other levels see the
				// permission text, and code 0 also brings up the password prompt.
				if (code == 0) {
					if (contact.getUserLevel() == 0) {
						loadErrorView.setError(message);
					} else {
						String tipMessage =getResources().getString(R.string.insufficient_permissions);
						loadErrorView.setError(tipMessage);
					}
				} else {
					loadErrorView.setError(message);
				}
			}
			if (code == 0) {
				ConnectManager.getInstance().showPasswordDialog(context,contact,connectListener);
			}

		}
	}
	private void toggleRecord() {
		// Ignored until the stream is ready and when CommonUtils reports a fast repeat click;
		// otherwise it switches between start and stop.
		if (p2pReady && !CommonUtils.isFastClick()) {
			if (localRecording) {
				stopRecord();
			} else {
				startRecord(contact);
			}
		}
	}
	private void delayStartRecord() {
		Handler handler = new Handler();
		// Starts recording after 500 ms and clears recordRequested, so the auto-record request is
		// used once.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				startRecord(contact);
				recordRequested =false;
			}
		}, 500);
	}
	public void startRecord(Contact contact) {
		try {
			// If no record path can be built, a no-storage toast is shown and recording does not
			// start.
			recordPath = CommonUtils.getRecordFilePath(AppConstants.accountId, contact);
		} catch (NoSuchFieldException | NullPointerException e) {
			ToastUtil.show(context, R.string.sd_no_exist , 2000);
			e.printStackTrace();
			return;
		}
		// Only a successful start sets localRecording and switches the icons to recording,
		// including the panel item if it exists; a failed start shows a fixed code string.
		if (P2PManager.getInstance().startRecording(recordPath)) {// success
			localRecording = true;
			videoButton.setImageResource(R.drawable.bg_button_localrecode_on);
			landVideoButton.setImageResource(R.drawable.bg_button_localrecode_on_h);
			if (panFunctionView != null) {
				panFunctionView.setItemImages(0, new int[] {
						R.drawable.playback_recoding,
						R.drawable.playback_recoding_p });
			}
			showVideoStatus(orientation, 2);
			ToastUtil.showToast(context, R.string.recoder_start );
		} else {
			ToastUtil.showLong(context, "30403002");
		}
	}
	public void stopRecord() {
		// The flag is cleared and the icons reset whatever stopRecording returns; a result of 0
		// shows the error toast, and any other result shows the video folder and refreshes the
		// album with recordPath.
		localRecording = false;
		if (P2PManager.getInstance().stopRecording() == 0) {
			ToastUtil.showLong(context,R.string.recoder_error );
		} else {
			String path = AppConstants.StoragePaths.VIDEO_DIR + File.separator
					+ AppConstants.accountId
					+ File.separator + contact.contactId;
			ToastUtil.showLong(context, getResources().getString(R.string.recoder_stop)
					+ path);
			CommonUtils.refreshAlbum(recordPath, LocalRec.Type.TypeVideo);
		}
		videoButton.setImageResource(R.drawable.bg_button_localrecode);
		landVideoButton.setImageResource(R.drawable.bg_button_localrecord_h);
		if (panFunctionView != null) {
			panFunctionView.setItemImages(0, new int[] {
					R.drawable.playback_recod, R.drawable.playback_recod_p });
		}
		hideVideoStatus();
	}
	private void showVideoStatus(int orientation, int state) {
		// The status overlay is created once with the orientation at that time; after that only
		// its state changes, and it is shown and starts blinking.
		if (videoStatusView == null) {
			videoStatusView = new VideoStatusView(context, orientation, state);
			p2pView.addView(videoStatusView);
		} else {
			videoStatusView.setState(state);
		}
		videoStatusView.setVisibility(View.VISIBLE);
		videoStatusView.startBlink();
	}
	private void hideVideoStatus() {
		if (videoStatusView != null) {
			videoStatusView.setVisibility(View.GONE);
		}
	}
	/**
	 * 验证输入的设备密码
	 * @param contactPassword 设备密码
	 * @return true 符合密码要求，false 不符合密码要求
	 */
	private boolean checkPassword(String contactPassword) {
		boolean isPasswordCorrect = false;
		// Passwords that are empty after trimming, or longer than 30 characters counting spaces,
		// are rejected with a toast. For example, "   " and a 31-character string both fail.
		if (TextUtils.isEmpty(contactPassword.trim())) {
			ToastUtil.showToast(context,  R.string.input_device_pwd);
		} else if (contactPassword.length() > 30) {
			// 设备密码超出30位
			ToastUtil.showToast(context, R.string.device_password_invalid);
		} else {
			isPasswordCorrect = true;
		}
		return isPasswordCorrect;
	}
	// 重新获取设备状态
	private void refreshDeviceState() {
		// Sends four requests; the password-check reply comes back as ACK_RET_CHECK_PASSWORD and
		// the sensor work-mode reply as RET_GET_SENSOR_WORKMODE.
		P2PManager.getInstance().getDeviceSettings(contact.getDeviceId(), contact.getPassword());
		P2PManager.getInstance().getDeviceStatus(contact.getDeviceId(), contact.getPassword());
		P2PManager.getInstance().verifyPassword(contact.getDeviceId(), contact.getPassword());
		SensorCommander.getInstance().requestSensorWorkMode(contact.getDeviceId(), contact.getPassword());
	}
	/**
	 * 改变头部尾部的显示与隐藏
	 */
	private void toggleControlBar() {
		// Works only outside portrait. Hiding animates the bars out and lets the listener set them
		// to GONE. Showing makes the title bar visible before its animation and schedules an
		// auto-hide after 5 seconds.
		if (orientation != Configuration.ORIENTATION_PORTRAIT) {
			if (controlsVisible) {
				Animation top_out = AnimationUtils.loadAnimation(this, R.anim.monitor_top_out);
				top_out.setAnimationListener(controlsAnimListener);
				Animation bottom_out = AnimationUtils.loadAnimation(this, R.anim.monitor_buttom_out);
				if (contact.isPanorama()) {
					titleBar.startAnimation(top_out);
				} else {
					controlLayout.startAnimation(bottom_out);
					titleBar.startAnimation(top_out);
				}
			} else {
				titleBar.setVisibility(View.VISIBLE);
				Animation top_in = AnimationUtils.loadAnimation(this, R.anim.monitor_top_in);
				top_in.setAnimationListener(controlsAnimListener);
				Animation bottom_in = AnimationUtils.loadAnimation(this, R.anim.monitor_buttom_in);
				if (contact.isPanorama()) {
					titleBar.startAnimation(top_in);
				} else {
					titleBar.startAnimation(top_in);
					controlLayout.startAnimation(bottom_in);
				}
				scheduleHide();
			}
		}
	}
	private void scheduleHide() {
		// Cancelling the earlier task first means each new show restarts the 5-second countdown
		// instead of adding a second one.
		if (hideControlsTask != null) {
			hideControlsTask.cancel();
		}
		hideControlsTask = new HideControlsTask();
		timer.schedule(hideControlsTask, 5000);
	}
	class HideControlsTask extends TimerTask {
		@Override
		public void run() {
			((PanoramaActivity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Runs on the UI thread and rechecks landscape and visibility there, so a
					// rotation or a manual hide in the meantime cancels the auto-hide.
					if (orientation == Configuration.ORIENTATION_LANDSCAPE
							&& controlsVisible) {
						toggleControlBar();
					}
				}
			});
		}
	}

	/**
	 * 初始化，3D 控制项
	 */
	private void initPanDisplay(){
		// Only panorama contacts get the display-mode view; the old one is removed by its tag
		// before a new one is added for each display broadcast.
		if(contact != null && contact.isPanorama()){
			View existPanDisplay = p2pView.findViewWithTag("PanDisplayControl");
			if (existPanDisplay != null) {
				p2pView.removeView(existPanDisplay);
			}
			panDisplayView = new PanDisplayView(context, contact);
			panDisplayView.setTag("PanDisplayControl");
			panDisplayView.setOnMonitorPanClickListner(panDisplayListener);
			p2pView.addView(panDisplayView);
			panDisplayView.resetModes();
			if (contact.isCruiseSupported()) {
				autoCruiseButton.setVisibility(View.VISIBLE);
			} else {
				autoCruiseButton.setVisibility(View.GONE);
			}
		} else {
			Log.e("initDisplay", "mContact==null or mContact is not Panorama");
		}
	}
	private void refreshPanView(){
		if(contact != null && contact.isPanorama() && panDisplayView != null){
			panDisplayView.refreshState();
		}
	}
	private void onPanoModeSelected(int id, int value){
		// Only value 0 changes the mode: ids 0 to 3 pick quarter, two-plane, nav-mix and cylinder,
		// and id 4 or any other id picks nav-sphere.
		if(value == 0){
			if(id == 0){
				setShowMode("PM_QUARTER");
			}else if(id == 1){
				setShowMode("PM_2PLANE");
			}else if(id == 2){
				setShowMode("PM_NAVMIX");
			}else if(id == 3){
				setShowMode("PM_CYLINDER");
			}else if(id ==4){
				setShowMode("PM_NAVSPHERE");
			}else{
				setShowMode("PM_NAVSPHERE");
			}

		}
	}
	private void initTimeText(){
		// The old overlay is always removed, but a new one is added only for panorama contacts, so
		// other contacts end up with no time overlay.
		View existTimeText = p2pView.findViewWithTag("TimeTextView");
		if (existTimeText != null) {
			p2pView.removeView(existTimeText);
		}
		if(contact != null && contact.isPanorama()){
			timeTextView = new MoniterTimeTextview(context, getVerticalOffset());
			timeTextView.setTag("TimeTextView");
			p2pView.addView(timeTextView);
		}
	}
	public void updateControlsPanel(boolean horizontalFlag) {
		if(contact != null && contact.isPanorama()){
			// The function panel is created once, linked to the parent layout and given a record
			// icon that matches localRecording, since it may first appear after recording has
			// started.
			if (panFunctionView == null) {
				panFunctionView = new PanFunctionView(this, contact.subType);
				panFunctionView.setTag("PanFunction");
				panFunctionView.setOnMonitorPanClickListner(panFunctionListener);
				if (localRecording) {
					panFunctionView.setItemImages(0, new int[] {R.drawable.playback_recoding, R.drawable.playback_recoding_p });
				} else {
					panFunctionView.setItemImages(0, new int[] {R.drawable.playback_recod, R.drawable.playback_recod_p });
				}
				View linkedView[] = new View[1];
				linkedView[0] = panFunctionView;
				parentLayout.setLinkedView(linkedView);
				p2pView.addView(panFunctionView);
			}
			// Landscape uses show type 1 and portrait uses show type 2; non-panorama contacts
			// always use type 2 and have the display-mode view hidden.
			if (horizontalFlag) {
				if(parentLayout !=null){
					parentLayout.setShowType(1);
				}
			} else {
				if(parentLayout !=null){
					parentLayout.setShowType(2);
				}
			}
		} else {
			if(parentLayout !=null){
				parentLayout.setShowType(2);
			}
			if(panDisplayView != null){
				panDisplayView.setVisibility(View.GONE);
			}
		}
	}
}
