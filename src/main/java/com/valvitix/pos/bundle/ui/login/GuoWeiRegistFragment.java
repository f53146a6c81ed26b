/*
 * Binds a card-reading device to the current user by name. The int extra "device" picks the mode:
 * 1 waits for a plugged-in audio device, 2 and 3 use Android Bluetooth discovery, 4 scans with
 * Smit, and 5 searches through HomePageActivity.acHelper. Picking a row sends the device name to
 * the server in an AddCustomerBindDeviceRequest run by NetAsyncTask, and the answer comes back to
 * onSuccess, onFailure or onCancel2. The static messageHandler handles the numbered steps: start a
 * scan, show or hide progress, bind, and show an error alert. The finishEnabled and stopped flags
 * tie the back button and dialogs to the state of the request and of the lifecycle.
 */
package com.valvitix.pos.bundle.ui.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.itron.android.bluetooth.DeviceInfo;
import com.itron.android.bluetooth.DeviceSearchListener;
import com.valvitix.pos.bundle.MyApplication;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.AddCustomerBindDeviceRequest;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.ui.home.ChooseDeviceFragment;
import com.valvitix.pos.bundle.ui.home.HomePageActivity;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;
import com.valvitix.pos.bundle.utils.AppPreferences;
import com.valvitix.pos.bundle.utils.MainBBposUtils;
import com.valvitix.pos.bundle.utils.StatusBarHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import smit.app.lib.Smit;

/**
 * Screen that lists candidate devices and sends the bind request; it is itself the click listener
 * and the NetAsyncTask response handler.
 */
@SuppressLint("NewApi")
public class GuoWeiRegistFragment extends Activity implements View.OnClickListener,
		NetAsyncTask.NetHttpResponseHandler {

	protected TextView titleView;

	protected TextView leftButton;
	protected TextView rightButton;
	private ListView deviceList;
	private ProgressDialog progressDialog;
	private MyApplication app;
	protected NetAsyncTask netTask;
	private RelativeLayout hintLayout;
	private TextView hintText;
	private ProgressBar progressBar;
	private View line1, line2;
	/**
	 * Name sent in the bind request; a successful bind saves it as both the session token and the
	 * trade time, so onDestroy's release check sees a non-empty token.
	 */
	private String selectedName = "";
	private ImageView leftAnimImage, rightAnimImage;
	private LinearLayout listLayout, deviceIconLayout;
	private ImageView deviceIcon;
	/**
	 * Mode 5 list; deviceInfoAdapter holds this same list reference, so adding here and calling
	 * notifyDataSetChanged refreshes the rows.
	 */
	private List<DeviceInfo> foundDeviceInfos;
	private BluetoothAdapter bluetoothAdapter;
	private DeviceInfoAdapter deviceInfoAdapter;

	/**
	 * Modes 2 to 4 list, shared by reference with bluetoothDeviceAdapter; in mode 4 onFoundDevice
	 * swaps in the scanner's own list.
	 */
	private List<BluetoothDevice> foundDevices;
	private Smit smit;
	private BluetoothDevice selectedDevice;
	private BluetoothDeviceAdapter bluetoothDeviceAdapter;
	private String userToken;
	/**
	 * Set when case 3 registers bluetoothReceiver; it stops a second registration and tells
	 * onDestroy whether unregistering is needed.
	 */
	private boolean receiverRegistered = false;
	/**
	 * Explicit intent naming this class; onSuccess checks that it resolves before posting the mode
	 * 1 error alert.
	 */
	private Intent selfIntent;
	/**
	 * Public and static, so nested receivers and other holders can post to it without an instance;
	 * each onCreate replaces it, so messages reach the most recently created screen.
	 */
	public static Handler messageHandler;
	private boolean alertShown = false;
	/**
	 * True from onStop until onResume; case 5 skips its dialog while true, so no dialog is shown
	 * on a stopped window.
	 */
	private boolean stopped = false;
	/**
	 * Set in onDestroy so that a case 3 message delayed by 2000 ms, still queued at destroy time,
	 * does not register receivers afterwards.
	 */
	private boolean destroyed = false;
	/**
	 * True only while bluetoothStateReceiver is registered; the receiver and onDestroy each clear
	 * it when they unregister.
	 */
	private boolean stateReceiverRegistered = false;

	/**
	 * The back button finishes only while this is true; every bind path clears it, and it returns
	 * to true on failure, on cancel or when an error dialog is confirmed.
	 */
	private boolean finishEnabled = true;
	private DeviceInfo selectedDeviceInfo;

	// Intent 中的 "device" 参数，决定绑定哪类设备（1:音频设备，2~5:蓝牙设备）
	private int deviceType;

	/**
	 * Callbacks for the mode 4 Smit scanner, which is the only mode that creates smit.
	 */
	private Smit.OnSmitListener smitListener = new Smit.OnSmitListener() {

		@Override
		public void onDeviceConnected(BluetoothDevice connDevice) {

		}

		@Override
		public void onDeviceDisconnect(BluetoothDevice disconnDevice) {

		}

		@Override
		public void onScanFinished(List<BluetoothDevice> foundDevices) {

			// Setting the adapter again makes the list redraw from the items it already holds.
			deviceList.setAdapter(bluetoothDeviceAdapter);
			progressBar.setVisibility(View.INVISIBLE);
			hintText.setText("扫描结束，请根据机具的SN号选择正确的蓝牙设备");

		}

		@Override
		public void onResponse(int cmd, Object data) {

		}

		@Override
		// 查找到蓝牙设备
		public void onFoundDevice(List<BluetoothDevice> devices,
				BluetoothDevice newDevice) {
			// Takes the scanner's full list instead of appending newDevice, so the rows always
			// match the scanner's own view.
			foundDevices = devices;
			bluetoothDeviceAdapter.setItems(foundDevices);
			bluetoothDeviceAdapter.notifyDataSetChanged();
			Log.d("wsssddsaadas", "onFoundDevice" + newDevice.getName() + "\n"
					+ newDevice.getAddress());
			Log.d("wwwww",
					"onFoundDevice" + newDevice.getName() + "\n"
							+ newDevice.describeContents());

		}

		@Override
		public void onError(int errCode, String msg) {
			// Only error code 8 is shown, as a long toast; concatenating "" turns a null msg into
			// the text "null" rather than throwing.
			switch (errCode) {
			case 8:
				Toast.makeText(GuoWeiRegistFragment.this, msg + "",
						Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * The BroadcastReceiver that listens for bluetooth broadcasts
	 */
	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Bonded devices were already listed by case 3, so only unbonded finds are added here,
			// which keeps a paired device from appearing twice.
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				System.out.println(device.getName() + "\n"
						+ device.getAddress());
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {

					foundDevices.add(device);
					bluetoothDeviceAdapter.setItems(foundDevices);
					bluetoothDeviceAdapter.notifyDataSetChanged();
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				// Discovery ended on its own or was cancelled; the spinner stops and the hint asks
				// the user to match the device's SN.
				progressBar.setVisibility(View.INVISIBLE);
				hintText.setText("扫描结束，请根据机具的SN号选择正确的蓝牙设备");
			}
		}
	};

	/**
	 * Schedules discovery once an adapter that was switched on by this screen reports STATE_ON.
	 */
	private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only while registered and only on STATE_ON; intermediate states such as
			// STATE_TURNING_ON are ignored, and a missing extra reads as ERROR.
			if (stateReceiverRegistered
					&& intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
							BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
				// Unregisters itself so the start happens only once, then posts code 3 at once,
				// without the 2000 ms delay and without the list animations.
				unregisterReceiver(this);
				stateReceiverRegistered = false;
				messageHandler.sendEmptyMessage(3);
			}
		}
	};

	// 扫描名称以 "AC" 开头的声卡设备
	protected DeviceSearchListener deviceSearchListener = new DeviceSearchListener() {

		@Override
		public void disConnected() {

		}

		@Override
		public void discoverOneDevice(DeviceInfo device) {
			// Resets the hint on every callback, including for devices that are filtered out.
			hintText.setText("正在扫描...");
			// Drops null devices and devices with no name; for example "AC1234" is kept and
			// "BT1234" is skipped.
			if (device != null
					&& device.name != null
					&& device.name.startsWith("AC")) {
				foundDeviceInfos.add(device);
				deviceInfoAdapter.setItems(foundDeviceInfos);
				deviceInfoAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void discoverComplete() {
			// End of the mode 5 search; the spinner stops and the list keeps what was found.
			hintText.setText("扫描结束");
			progressBar.setVisibility(View.INVISIBLE);
		}

	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // On API 19 and later the translucent bars are tinted through StatusBarHelper: the status
        // bar gets title_color and the navigation bar resource 0.
        if (Build.VERSION.SDK_INT >= 19){         
            Window window = getWindow();
            WindowManager.LayoutParams winParams = window.getAttributes();
            final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            winParams.flags |= bits;
            window.setAttributes(winParams);
            StatusBarHelper bar = new StatusBarHelper(this);
            bar.setStatusBarTintEnabled(true);
            bar.setNavigationBarTintEnabled(true);
            bar.setStatusBarTintResource(R.color.title_color);
            bar.setNavigationBarTintResource(0);
        }
		setContentView(R.layout.guo_wei_lan_ya);

		leftButton = (TextView) findViewById(R.id.tv_left);

		rightButton = (TextView) findViewById(R.id.tv_right);

		titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText("蓝牙设备绑定");

		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		app = (MyApplication) getApplication();
		deviceList = (ListView) this.findViewById(R.id.guowei_List);

		hintLayout = (RelativeLayout) findViewById(R.id.layout_hint);
		hintText = (TextView) findViewById(R.id.tv_pro_bar_hint);
		progressBar = (ProgressBar) findViewById(R.id.pro_bar);
		deviceIconLayout = (LinearLayout) findViewById(R.id.img_icon_device);
		line1 = (View) findViewById(R.id.view_line_01);
		line2 = (View) findViewById(R.id.view_line_02);
		deviceIcon = (ImageView) findViewById(R.id.img_ji_ju_icon);
		leftAnimImage = (ImageView) findViewById(R.id.lan_yan_left);
		rightAnimImage = (ImageView) findViewById(R.id.lan_yan_right);
		listLayout = (LinearLayout) findViewById(R.id.layout_lan_ya);
		// Both lists exist before any adapter or handler uses them; adapters keep the references
		// passed to setItems.
		foundDevices = new ArrayList<BluetoothDevice>();
		foundDeviceInfos = new ArrayList<DeviceInfo>();

		receiverRegistered = false;
		selfIntent = new Intent();
		selfIntent.setClassName(this.getPackageName(),
				GuoWeiRegistFragment.class.getName());
		// Created on the main thread, so its messages run on the UI thread and can touch views.
		// Each case number is one step of the bind flow.
		messageHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Starts the mode 4 scan; the spinner and hint appear only when smit exists and
				// scan() reports that it started.
				case 0:
					if (smit != null && smit.scan()) {
						progressBar.setVisibility(View.VISIBLE);
						hintText.setText("正在扫描蓝牙设备...");
					}
					break;
				case 1:

					// The dialog exists only in mode 1, so in other modes this case does nothing.
					if (progressDialog != null && !progressDialog.isShowing()) {
						progressDialog.show();
					}
					break;
				// Binds the name a row tap stored in selectedName just before posting; back is
				// blocked until the request ends.
				case 2:

					leftButton.setClickable(false);
					finishEnabled = false;
					// The order id is used as the user token, with the saved phone number as
					// fallback when it is null.
					userToken = app.getOrderId();
					if (userToken == null) {
						userToken = AppPreferences.getInstance(
								GuoWeiRegistFragment.this).getPhoneNumber();
					}
					AddCustomerBindDeviceRequest request = new AddCustomerBindDeviceRequest(
							GuoWeiRegistFragment.this, userToken,
							app.getCity(), selectedName);
					netTask = new NetAsyncTask(GuoWeiRegistFragment.this, request,
							GuoWeiRegistFragment.this, true, "",
							getString(R.string.waiting));
					netTask.startTask();

					break;
				case 3:
					// Skipped once destroyed or when already registered, so a late delayed message
					// or a second post does nothing.
					if (destroyed || receiverRegistered) {
						break;
					}
					IntentFilter actionFound = new IntentFilter(
							BluetoothDevice.ACTION_FOUND);
					// One receiver is registered under two filters; a single unregisterReceiver
					// call in onDestroy removes both.
					registerReceiver(bluetoothReceiver, actionFound);
					IntentFilter activityFound = new IntentFilter(
							BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
					registerReceiver(bluetoothReceiver, activityFound);
					receiverRegistered = true;
					// List all the previously paired devices at the top
					Set<BluetoothDevice> deviceSet = bluetoothAdapter
							.getBondedDevices();
					// Paired devices go first, but only those whose name is longer than two
					// characters; "AB" or a null name is skipped, "ABC" is kept.
					if (deviceSet.size() > 0) {
						for (BluetoothDevice device : deviceSet) {
							if (device.getName() != null && device.getName().length() > 2) {
								foundDevices.add(device);
								bluetoothDeviceAdapter
										.setItems(foundDevices);
								bluetoothDeviceAdapter.notifyDataSetChanged();
							}
						}
					}
					// A running discovery is cancelled first, so startDiscovery begins a fresh
					// pass.
					if (bluetoothAdapter.isDiscovering()) {
						bluetoothAdapter.cancelDiscovery();
					}
					bluetoothAdapter.startDiscovery();
					break;
				case 4:
					// Passes code 1 on to HomePageActivity.uiHandler.
					Message hintMessage = new Message();
					hintMessage.what = 1;
					HomePageActivity.uiHandler.sendMessage(hintMessage);
					break;
				case 5:
					// Mode 1 error alert with the server message in msg.obj; confirming it closes
					// the screen.
					String hint = (String) msg.obj;
					alertShown = true;
					if (!stopped) {
						final SweetAlertDialog dialog = new SweetAlertDialog(
								GuoWeiRegistFragment.this);
						dialog.setTitleText(
								GuoWeiRegistFragment.this
										.getString(R.string.app_name));
						dialog.setContentText(hint, 1);
						if (!dialog.isShowing()) {
							dialog.show();
						}
						dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sweetAlertDialog) {
								dialog.dismiss();

								finish();
							}
						}, "1");
					}
					break;
				case 6:
					// Hides the SN progress dialog if it exists and is showing.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					break;
				case 7:
					// Like case 2, but the device name arrives in msg.obj and overwrites
					// selectedName before the request is built.
					leftButton.setClickable(false);
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					finishEnabled = false;
					userToken = app.getOrderId();
					if (userToken == null) {
						userToken = AppPreferences.getInstance(
								GuoWeiRegistFragment.this).getPhoneNumber();
					}
					selectedName = (String) msg.obj;
					AddCustomerBindDeviceRequest namedRequest = new AddCustomerBindDeviceRequest(
							GuoWeiRegistFragment.this, userToken,
							app.getCity(), selectedName);
					netTask = new NetAsyncTask(GuoWeiRegistFragment.this, namedRequest,
							GuoWeiRegistFragment.this, true, "",
							getString(R.string.waiting));
					netTask.startTask();

					break;
				}
				super.handleMessage(msg);
			}
		};

		// Defaults to -1 when the extra is missing; a value outside 1 to 5 matches no branch, so
		// no list is wired and no scan starts.
		deviceType = getIntent().getIntExtra("device", -1);
		// Mode 1 hides the list and shows the device icon; binding then waits for handler messages
		// instead of a row tap.
		if (deviceType == 1) {
			// 音频设备绑定
			titleView.setText("音频设备绑定");
			hintLayout.setVisibility(View.GONE);
			listLayout.setVisibility(View.GONE);
			deviceList.setVisibility(View.GONE);
			line1.setVisibility(View.GONE);
			line2.setVisibility(View.GONE);
			deviceIconLayout.setVisibility(View.VISIBLE);

			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("");
			progressDialog.setMessage("正在获取SN号,请耐心等待...");
			progressDialog.setCanceledOnTouchOutside(false);
			// Points MainBBposUtils at this activity before the audio helper is set up.
			MainBBposUtils.mContext = this;
			// If the audio device is already plugged in, the SN progress dialog shows at once and
			// the shared helper is prepared; either way the helper gets setTransactionState(3, 3).
			if (MainBBposUtils.devicePlugged) {
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}

				if (HomePageActivity.bbposHelper != null) {
					HomePageActivity.bbposHelper.setTransactionState(3, 3);
					HomePageActivity.bbposHelper.setRequestDeviceInfo(false);

				}

			} else {
				if (HomePageActivity.bbposHelper != null) {
					HomePageActivity.bbposHelper.setTransactionState(3, 3);
				}

			}
		} else {
			// Types 2 and 3 list the paired and discovered devices; a row's tap binds its name (case 2).
			if (deviceType == 2 || deviceType == 3) {
				bluetoothDeviceAdapter = new BluetoothDeviceAdapter(this);
				bluetoothDeviceAdapter.setItems(foundDevices);
				deviceList.setAdapter(bluetoothDeviceAdapter);
				deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
						// selectedName must be set before code 2 is posted, because case 2 reads
						// the field rather than the message.
						selectedName = ((BluetoothDevice) bluetoothDeviceAdapter.getItem(pos)).getName();
						messageHandler.sendEmptyMessage(2);
					}
				});
			}
			// Mode 2: system Bluetooth discovery, shown after a short animated delay.
			if (deviceType == 2) {
				titleView.setText("蓝牙设备绑定");
				hintLayout.setVisibility(View.VISIBLE);
				deviceList.setVisibility(View.VISIBLE);
				line1.setVisibility(View.VISIBLE);
				line2.setVisibility(View.VISIBLE);
				listLayout.setVisibility(View.VISIBLE);
				deviceIconLayout.setVisibility(View.GONE);
				bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				// The state receiver is registered before enable() so the STATE_ON broadcast
				// cannot be missed.
				if (!bluetoothAdapter.isEnabled()) {
					registerReceiver(bluetoothStateReceiver, new IntentFilter(
							BluetoothAdapter.ACTION_STATE_CHANGED));
					stateReceiverRegistered = true;
					bluetoothAdapter.enable();
				}
				// enable() is asynchronous. If the adapter was only just switched on, isEnabled
				// may still be false here, and then bluetoothStateReceiver schedules discovery.
				if (bluetoothAdapter.isEnabled()) {
					// Only reached when the adapter is already on; the animations run and case 3
					// is posted after 2000 ms.
					leftAnimImage.setImageResource(R.drawable.lan_yan_anim_left);
					AnimationDrawable animationDrawable = (AnimationDrawable) leftAnimImage
							.getDrawable();
					animationDrawable.start();
					rightAnimImage
							.setImageResource(R.drawable.lan_yan_right_anim);
					AnimationDrawable rightDrawable = (AnimationDrawable) rightAnimImage
							.getDrawable();
					rightDrawable.start();

					Message message = new Message();
					message.what = 3;
					messageHandler.sendMessageDelayed(message, 2000);
				}
			} else {
				// Mode 3 runs the same setup as mode 2, so changes to one must be copied to the
				// other.
				if (deviceType == 3) {
					// 蓝牙设备绑定
					titleView.setText("蓝牙设备绑定");
					hintLayout.setVisibility(View.VISIBLE);
					deviceList.setVisibility(View.VISIBLE);
					line1.setVisibility(View.VISIBLE);
					line2.setVisibility(View.VISIBLE);
					listLayout.setVisibility(View.VISIBLE);
					deviceIconLayout.setVisibility(View.GONE);
					bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					if (!bluetoothAdapter.isEnabled()) {
						registerReceiver(bluetoothStateReceiver, new IntentFilter(
								BluetoothAdapter.ACTION_STATE_CHANGED));
						stateReceiverRegistered = true;
						bluetoothAdapter.enable();
					}
					if (bluetoothAdapter.isEnabled()) {
						leftAnimImage
								.setImageResource(R.drawable.lan_yan_anim_left);
						AnimationDrawable animationDrawable = (AnimationDrawable) leftAnimImage
								.getDrawable();
						animationDrawable.start();
						rightAnimImage
								.setImageResource(R.drawable.lan_yan_right_anim);
						AnimationDrawable rightDrawable = (AnimationDrawable) rightAnimImage
								.getDrawable();
						rightDrawable.start();

						Message message = new Message();
						message.what = 3;
						messageHandler.sendMessageDelayed(message, 2000);
					}
				} else {
					// Mode 4 finds devices through Smit; results come back through smitListener.
					if (deviceType == 4) {
						// 通过 Smit 扫描蓝牙设备
						titleView.setText("蓝牙设备绑定");
						smit = new Smit(this);
						smit.setOnSmitListener(smitListener);
						smit.start();
						listLayout.setVisibility(View.VISIBLE);
						deviceIconLayout.setVisibility(View.GONE);
						deviceIcon.setBackgroundResource(R.drawable.lan_ya_she_bei);
						leftAnimImage.setImageResource(R.drawable.lan_yan_anim_left);
						AnimationDrawable leftAnimationDrawable = (AnimationDrawable) leftAnimImage
								.getDrawable();
						leftAnimationDrawable.start();
						rightAnimImage
								.setImageResource(R.drawable.lan_yan_right_anim);
						AnimationDrawable rightAnimationDrawable = (AnimationDrawable) rightAnimImage
								.getDrawable();
						rightAnimationDrawable.start();
						hintLayout.setVisibility(View.VISIBLE);
						deviceList.setVisibility(View.VISIBLE);
						line1.setVisibility(View.VISIBLE);
						line2.setVisibility(View.VISIBLE);
						bluetoothDeviceAdapter = new BluetoothDeviceAdapter(
								this);
						bluetoothDeviceAdapter.setItems(foundDevices);
						deviceList.setAdapter(bluetoothDeviceAdapter);
						// Code 0 starts smit.scan() after 2000 ms, giving smit.start() time first.
						Message message = new Message();
						message.what = 0;
						messageHandler.sendMessageDelayed(message, 2000);

						deviceList
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int pos, long id) {
										// This row tap sends the request directly instead of
										// through code 2; it clears finishEnabled but leaves
										// leftButton clickable.
										selectedDevice = (BluetoothDevice) bluetoothDeviceAdapter
												.getItem(pos);
										userToken = app.getOrderId();
										if (userToken == null) {
											userToken = AppPreferences
													.getInstance(
															GuoWeiRegistFragment.this)
													.getPhoneNumber();
										}

										finishEnabled = false;
										selectedName = selectedDevice.getName();
										AddCustomerBindDeviceRequest request = new AddCustomerBindDeviceRequest(
												GuoWeiRegistFragment.this,
												userToken, app.getCity(),
												selectedName);
										netTask = new NetAsyncTask(
												GuoWeiRegistFragment.this, request,
												GuoWeiRegistFragment.this, true,
												"",
												getString(R.string.waiting));
										netTask.startTask();
									}
								});

					} else {
						// Mode 5 searches with the shared acHelper and lists only devices whose
						// names start with "AC".
						if (deviceType == 5) {
							// 声卡设备搜索
							titleView.setText("蓝牙设备绑定");
							listLayout.setVisibility(View.VISIBLE);
							deviceIconLayout.setVisibility(View.GONE);
							deviceIcon
									.setBackgroundResource(R.drawable.itronline_no);
							leftAnimImage
									.setImageResource(R.drawable.lan_yan_anim_left);
							AnimationDrawable leftAnimationDrawable = (AnimationDrawable) leftAnimImage
									.getDrawable();
							leftAnimationDrawable.start();
							rightAnimImage
									.setImageResource(R.drawable.lan_yan_right_anim);
							AnimationDrawable rightAnimationDrawable = (AnimationDrawable) rightAnimImage
									.getDrawable();
							rightAnimationDrawable.start();
							hintLayout.setVisibility(View.VISIBLE);
							deviceList.setVisibility(View.VISIBLE);
							line1.setVisibility(View.VISIBLE);
							line2.setVisibility(View.VISIBLE);
							deviceInfoAdapter = new DeviceInfoAdapter(this);
							deviceInfoAdapter.setItems(foundDeviceInfos);
							deviceList.setAdapter(deviceInfoAdapter);
							// Results arrive through deviceSearchListener, which fills
							// foundDeviceInfos.
							HomePageActivity.acHelper.searchDevices(deviceSearchListener);
							deviceList
									.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(
												AdapterView<?> parent,
												View view, int pos, long id) {
											selectedDeviceInfo = (DeviceInfo) deviceInfoAdapter
													.getItem(pos);
											userToken = app.getOrderId();
											if (userToken == null) {
												userToken = AppPreferences
														.getInstance(
																GuoWeiRegistFragment.this)
														.getPhoneNumber();
											}
											finishEnabled = false;
											// Binds by the DeviceInfo name; the identifier is only
											// shown in the row.
											selectedName = selectedDeviceInfo.name;

											AddCustomerBindDeviceRequest request = new AddCustomerBindDeviceRequest(
													GuoWeiRegistFragment.this,
													userToken, app.getCity(),
													selectedName);
											netTask = new NetAsyncTask(
													GuoWeiRegistFragment.this,
													request,
													GuoWeiRegistFragment.this,
													true, "",
													getString(R.string.waiting));
											netTask.startTask();
										}
									});
						}
					}
				}
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Lets case 5 show its dialog again once the screen is visible.
		stopped = false;

	}

	@Override
	protected void onStop() {
		// Leaving the screen cancels a running bind request; stopped then keeps case 5 from
		// showing a dialog.
		if (netTask != null) {
			netTask.cancel(true);
		}
		stopped = true;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Stops the Smit scan and releases smit; setting it to null also makes any queued case 0
		// do nothing.
		if (smit != null) {
			smit.cancelScan();
			smit.stop();
			smit = null;
		}
		stopped = true;
		destroyed = true;
		// Needed when the adapter never reported STATE_ON, so the receiver did not remove itself.
		if (stateReceiverRegistered) {
			unregisterReceiver(bluetoothStateReceiver);
			stateReceiverRegistered = false;
		}
		if (netTask != null) {
			netTask.cancel(true);
		}
		// Discovery is cancelled before the receiver goes away so no further found broadcasts are
		// produced.
		if (bluetoothAdapter != null && receiverRegistered) {
			if (bluetoothAdapter.isDiscovering()) {
				bluetoothAdapter.cancelDiscovery();
			}
			unregisterReceiver(bluetoothReceiver);
		}
		// With no session token, meaning no bind succeeded, the shared HomePageActivity helpers
		// are released and set to null.
		if (app.getSessionToken() == null
				|| "".equals(app.getSessionToken())) {
			if (HomePageActivity.acHelper != null
					&& HomePageActivity.acHelper.bleController != null) {
				HomePageActivity.acHelper.stopSearch();
				HomePageActivity.acHelper.releaseDevice();
				HomePageActivity.acHelper = null;
			}
			if (HomePageActivity.bbposHelper != null
					&& HomePageActivity.bbposHelper.swipeController != null) {
				HomePageActivity.bbposHelper.unregisterHeadsetReceiver(this);
				HomePageActivity.bbposHelper.releaseSwipeController();
				HomePageActivity.bbposHelper = null;
			}
			if (HomePageActivity.cyHelper != null
					&& HomePageActivity.cyHelper.smit != null) {
				HomePageActivity.cyHelper.release();
				HomePageActivity.cyHelper=null;
			}
			
		}

		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Only the left button acts, and only while no request blocks finishing; taps on the right
		// button are ignored.
		if (v == leftButton) {
			if (finishEnabled) {
				finish();
			}
		}

	}

	@Override
	public void onSuccess(final BaseRequest request) {
		System.out.println("------" + deviceType + request.isSuccess());
		if (request.isSuccess()) {
			// Storing the name as the session token keeps onDestroy from releasing the shared
			// device helpers.
			app.setSessionToken(selectedName);
			app.setTradeTime(selectedName);
			leftButton.setClickable(false);
			final SweetAlertDialog dialog = new SweetAlertDialog(this);
			dialog.setTitleText(this.getString(R.string.app_name));
			dialog.setContentText(request.getMsg(), 2);
			dialog.show();
			dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					dialog.dismiss();

					// Confirming sends code 1 to both HomePageActivity.uiHandler and
					// ChooseDeviceFragment.handler, then closes this screen.
					Message message = new Message();
					message.what = 1;
					HomePageActivity.uiHandler.sendMessage(message);
					Message message2 = new Message();
					message2.what = 1;
					ChooseDeviceFragment.handler.sendMessage(message2);
					finish();
				}
			}, "1");

		} else {
			// A null code is shown as a generic server error; confirming it re-enables back.
			if (request.getCode() == null) {
				leftButton.setClickable(true);
				final SweetAlertDialog dialogError = new SweetAlertDialog(this);
				dialogError.setTitleText(this.getString(R.string.app_name));
				dialogError.setContentText("服务器出现异常!", 1);
				dialogError.show();
				dialogError.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						dialogError.dismiss();
						finishEnabled = true;
					}
				}, "1");

			} else {
				// Codes "n" and "t" return with no dialog and without restoring leftButton or
				// finishEnabled.
				if (request.getCode().equals("n")) {
					return;
				}
				if (request.getCode().equals("t")) {
					return;
				}
				leftButton.setClickable(true);
				// Outside mode 1 the message appears in a dialog whose confirm only re-enables
				// back.
				if (deviceType != 1) {
					final SweetAlertDialog dialog = new SweetAlertDialog(this);
					dialog.setTitleText(this.getString(R.string.app_name));
					dialog.setContentText(request.getMsg(), 1);
					dialog.show();
					dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							dialog.dismiss();
							finishEnabled = true;
						}
					}, "1");
				} else {
					Message m = new Message();
					m.what = 5;
					m.obj = request.getMsg();
					// In mode 1 the alert goes through case 5 only if selfIntent resolves; case
					// 5's confirm then finishes the screen.
					if (getPackageManager().resolveActivity(selfIntent, 0) != null) {
						messageHandler.sendMessageDelayed(m, 0);
					}
				}

			}
		}
	}

	@Override
	public void onFailure() {
		leftButton.setClickable(true);
		final SweetAlertDialog dialog = new SweetAlertDialog(GuoWeiRegistFragment.this);
		dialog.setTitleText(this.getString(R.string.app_name));
		dialog.setContentText("网络异常，请稍候再试。", 1);
		dialog.show();
		dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(
					SweetAlertDialog sweetAlertDialog) {
				dialog.dismiss();
				finishEnabled = true;
			}
		}, "1");

	}

	@Override
	public void onCancel2() {
		leftButton.setClickable(true);
		finishEnabled = true;
	}

	/**
	 * List rows for BluetoothDevice items; setItems must be called before the adapter is attached,
	 * since getCount reads items directly.
	 */
	final class BluetoothDeviceAdapter extends BaseAdapter {

		List<BluetoothDevice> items;
		private Context context;
		private LayoutInflater inflater;

		public BluetoothDeviceAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}

		public void setItems(List<BluetoothDevice> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.device_item, null);
			}
			// Each row's tag is set to its current position, updated every time the view is
			// reused.
			convertView.setTag(Integer.valueOf(position));
			BluetoothDevice device = items.get(position);
			String deviceName = device.getName();
			String deviceAddress = device.getAddress();
			TextView name = (TextView) convertView
					.findViewById(R.id.device_item_Name);

			// A row gets name and address on two lines; its text is set only when the device
			// reports a name.
			if (deviceName != null) {
				name.setText(deviceName + "\n" + deviceAddress);
			}
			return convertView;
		}
	}

	/**
	 * Same row layout as BluetoothDeviceAdapter, but for DeviceInfo, with the identifier as the
	 * second line.
	 */
	final class DeviceInfoAdapter extends BaseAdapter {

		List<DeviceInfo> items;
		private Context context;
		private LayoutInflater inflater;

		public DeviceInfoAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}

		public void setItems(List<DeviceInfo> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.device_item, null);
			}
			convertView.setTag(Integer.valueOf(position));
			DeviceInfo device = items.get(position);
			String deviceName = device.name;
			String deviceAddress = device.identifier;
			TextView name = (TextView) convertView
					.findViewById(R.id.device_item_Name);
			if (deviceName != null) {
				name.setText(deviceName + "\n" + deviceAddress);
			}
			return convertView;
		}
	}

	/**
	 * Reacts to an intent whose "state" extra is 1 by showing the fragment's progress dialog and
	 * posting code 1 after 1000 ms.
	 */
	public class HeadsetPlugReceiver extends BroadcastReceiver {

		GuoWeiRegistFragment fragment;

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.hasExtra("state")) {
				if (intent.getIntExtra("state", 0) != 0) {
					if (intent.getIntExtra("state", 0) == 1) {

						// fragment must point to a mode 1 instance, since only that mode creates
						// progressDialog.
						if (!fragment.progressDialog.isShowing()) {

							fragment.progressDialog.show();
						}
						Message message = new Message();
						message.what = 1;

						messageHandler.sendMessageDelayed(message, 1000);
					}
				}
			}

		}
	}

}
