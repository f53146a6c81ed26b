package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import smit.app.lib.TypeConvert;

/*
	【蓝牙助手类】
	The SPP link to a reader over Android's Bluetooth API, as Pos drives it. start() begins a tick each
	second telling whether the adapter is ready; scan() runs a discovery; connect() opens one RFCOMM
	link (BluetoothConnector); write() sends on it and what it reads comes back through onData. All
	callbacks run on the main thread, to the listener and to every added listener once each.
	interface Listener - the link's events
 */
public class BluetoothHelper
{
	public interface Listener
	{
		void onStarted();

		void onStopped();

		void onScanFinished(List<BluetoothDevice> devices);

		//type: the link that found the device (0 = SPP); signal: its advertisement, null for SPP
		void onFoundDevice(List<BluetoothDevice> devices, BluetoothDevice device, int type, byte[] signal);

		void onDeviceConnected(BluetoothDevice device);

		void onDeviceDisconnect(BluetoothDevice device);

		//connected: the helper is started and the adapter is on, so scan and connect can work
		void onTick(int interval, boolean connected, boolean scanning, List<BluetoothDevice> devices);

		void onData(byte[] data, BluetoothDevice device);
	}

	private static final String TAG = "BluetoothHelper";
	private static final int TICK_MILLIS = 1000;

	private final Context context;
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	private final List<Listener> listeners = new ArrayList<Listener>();
	private Listener listener;
	private BluetoothDevice device;					//the device of the link
	private boolean debug, started, scanning, linked;

	private final Handler handler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 1)
			{
				if (msg.arg1 == BluetoothConnector.STATE_CONNECTED)
				{
					linked = true;
					device = (BluetoothDevice) msg.obj;
					for (Listener l : targets())
						l.onDeviceConnected(device);
				}
				else if (linked)
				{
					linked = false;
					for (Listener l : targets())
						l.onDeviceDisconnect(device);
				}
			}
			else if (msg.what == 2)
			{
				byte[] data = (byte[]) msg.obj;
				if (debug)
					Log.d(TAG, "read: " + TypeConvert.bytesToHexString(data));
				for (Listener l : targets())
					l.onData(data, device);
			}
			else if (msg.what == 3 && debug)
			{
				Log.d(TAG, "write: " + TypeConvert.bytesToHexString((byte[]) msg.obj));
			}
		}
	};

	private final BluetoothConnector connector;

	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			boolean ready = started && adapter != null && adapter.isEnabled();
			for (Listener l : targets())
				l.onTick(TICK_MILLIS, ready, scanning, devices);
			handler.postDelayed(this, TICK_MILLIS);
		}
	};

	private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction()))
			{
				BluetoothDevice found = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (found != null && !devices.contains(found))
				{
					devices.add(found);
					for (Listener l : targets())
						l.onFoundDevice(devices, found, 0, null);
				}
			}
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction()) && scanning)
			{
				scanning = false;
				for (Listener l : targets())
					l.onScanFinished(devices);
			}
		}
	};

	BluetoothHelper(Context context)
	{
		this.context = context;
		this.connector = new BluetoothConnector(context, handler);
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	public void addListener(Listener listener)
	{
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeListener(Listener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * The arguments name a GATT service and its write, read and notify characteristics; the SPP link
	 * has its one service and does without them.
	 */
	public void start(String serviceUuid, String writeUuid, String readUuid, String notifyUuid)
	{
		if (started)
			return;
		started = true;
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		context.registerReceiver(discoveryReceiver, filter);
		for (Listener l : targets())
			l.onStarted();
		handler.post(tick);
	}

	public void stop()
	{
		if (!started)
			return;
		cancelScan();
		connector.stop();
		context.unregisterReceiver(discoveryReceiver);
		handler.removeCallbacks(tick);
		started = false;
		for (Listener l : targets())
			l.onStopped();
	}

	public void scan()
	{
		devices.clear();
		scanning = adapter != null && adapter.startDiscovery();
	}

	public void cancelScan()
	{
		if (adapter != null && scanning)
			adapter.cancelDiscovery();
		scanning = false;
	}

	public boolean connect(BluetoothDevice device)
	{
		if (device == null || adapter == null)
			return false;
		cancelScan();
		connector.connect(device);
		return true;
	}

	//a null mac drops the current link
	public void disconnect(String mac)
	{
		if (linked && (mac == null || mac.equalsIgnoreCase(device.getAddress())))
			connector.stop();
	}

	public boolean isConnected(String address)
	{
		return linked && (address == null || address.equalsIgnoreCase(device.getAddress()));
	}

	//a null address sends on the current link
	public void write(byte[] data, String address)
	{
		if (isConnected(address))
			connector.write(data);
		else
			Log.e(TAG, "write: not connected to " + address);
	}

	private List<Listener> targets()
	{
		List<Listener> all = new ArrayList<Listener>(listeners);
		if (listener != null && !all.contains(listener))
			all.add(0, listener);
		return all;
	}
}
