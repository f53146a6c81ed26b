/*
 * Handles a tap in the paired-device chooser: it saves that device's address, then opens
 * PayActivity with the keyed amount and the product name.
 */
package com.valvitix.pos.bundle.ui.home;

import android.content.DialogInterface;

import com.valvitix.pos.bundle.ui.pay.PayActivity;

/**
 * 已配对蓝牙设备的选择监听类
 *
 */
final class BondedDeviceListener implements DialogInterface.OnClickListener {
	private final String[] addresses;
	final QuickPayHomeFragment fragment;
	
	BondedDeviceListener(QuickPayHomeFragment fragment, String[] addresses) {
		this.fragment = fragment;
		this.addresses = addresses;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which must index addresses in the same order as the listed names.
		fragment.app.setBluetoothAddress(addresses[which]);
		String money = fragment.textViewConsume.getText().toString().replace("￥", "");
		PayActivity.startPayWithInquiry(fragment.getActivity(), money, fragment.name, "", "交易");
	}
}
