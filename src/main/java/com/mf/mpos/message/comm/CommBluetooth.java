/*
 * Connects to a remote device by address over an RFCOMM socket, and passes send, available and
 * recv straight to the socket's streams. init registers an ACL-disconnect broadcast receiver and
 * destory removes it. The receiver sets isACL_DISCONNECTED for the current device, and isConnected
 * checks that flag together with the socket state. Stream errors are logged and come back as 0
 * bytes rather than being thrown.
 */
package com.mf.mpos.message.comm;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mf.mpos.util.Logger;

import java.io.IOException;
import java.util.UUID;

public class CommBluetooth implements IComm {
	private String serror;
	String TAG="CommBlue";
	final UUID BT_UUID_SECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private BluetoothSocket mSocket = null;
	private BluetoothDevice mCurrentDevice;
	/**
	 * Set by BluetoothReceiver when the current device drops its link; only a successful connect
	 * clears it.
	 */
	boolean isACL_DISCONNECTED;
	BluetoothReceiver bluetoothReceiver ;
	Activity mActivity;

	@Override
	public boolean connect(String str) {
		boolean ok = false;
		BluetoothAdapter m_bluetoothAdapter;
		
		// Closes any earlier socket so a reconnect does not leave it open.
		disconnect();
		
		m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (!m_bluetoothAdapter.isEnabled()) {
			m_bluetoothAdapter.enable();
		}
		// str must be a valid hardware address, or getRemoteDevice throws
		// IllegalArgumentException.
		mCurrentDevice = m_bluetoothAdapter.getRemoteDevice(str);
		
		mCurrentDevice.getName();
		if(mCurrentDevice==null||mCurrentDevice.getName()==null) {
			serror="Can not obtain Current BluetoothDevice " ;
			Logger.e("ConnectPosResult", serror);
		}
		try {
			mSocket = mCurrentDevice.createRfcommSocketToServiceRecord(BT_UUID_SECURE);
		} catch (IOException e) {
			serror="Socket Create Failed";
			Logger.e(TAG, serror);
			return ok;
		}
		try {
			//必须将蓝牙搜索停止掉才能进行连接
			m_bluetoothAdapter.cancelDiscovery();
			mSocket.connect();
			Logger.d(TAG,"connected "+mCurrentDevice.getName());
			isACL_DISCONNECTED = false;
			ok = true;
		} catch (IOException e) {
			Logger.e(TAG,"Bluetooth connected "+mCurrentDevice.getName()+ " Failed."+e.getMessage());
		}
		
		return ok;
	}

	@Override
	public void disconnect() {
		if (mSocket != null)
			try {
				mSocket.close();
				mSocket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	@Override
	public int send(byte[] buf, int offset, int len) {
		try {
			mSocket.getOutputStream().write(buf, offset, len);
		} catch (IOException e) {
			e.printStackTrace();
			// A failed write reports 0 bytes sent.
			len = 0;
		}

		return len;
	}

	@Override
	public int available() {
		int available = 0;
		try {
			available = mSocket.getInputStream().available();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return available;
	}

	@Override
	public int recv(byte[] buf, int offset, int len) {
		int len1 = 0;

		try {
			// read blocks until data arrives and returns -1 at end of stream; an IOException gives
			// 0.
			len1 = mSocket.getInputStream().read(buf, offset, len);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return len1;
	}

	@Override
	public void init(Context context) {
		try {
			// A Context that is not an Activity throws ClassCastException here. The empty catch
			// swallows it, so no receiver is registered and isACL_DISCONNECTED is never set.
			mActivity = (Activity)context;
			if(mActivity!=null) {
				bluetoothReceiver = new BluetoothReceiver();
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
				mActivity.registerReceiver(bluetoothReceiver,intentFilter);
			}
		}catch(Exception e){
			
		}

	}

	@Override
	public void destory() {
		if (mActivity != null) {
			try {
				mActivity.unregisterReceiver(this.bluetoothReceiver);
			}catch(Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public boolean isConnected() {
		// Counts as connected only when a socket exists, the socket reports connected, and no ACL
		// disconnect has been seen for the current device.
		return mSocket==null||mSocket.isConnected()==false||isACL_DISCONNECTED? false: true;
	}
	class BluetoothReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if(mCurrentDevice!=null && device.getAddress().equals(mCurrentDevice.getAddress())) {
				isACL_DISCONNECTED = true;
			}

		}
	}
}
