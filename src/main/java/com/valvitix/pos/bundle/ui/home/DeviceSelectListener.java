/*
 * Handles a pick in the scanned-device dialog: the chosen list index is stored as the app's pay
 * type, a toast asks to disconnect BBPOS when one is attached, and the picked device is logged.
 */
package com.valvitix.pos.bundle.ui.home;

import android.content.DialogInterface;
import android.widget.Toast;

/**
 * 设备选择监听类
 *
 */
final class DeviceSelectListener implements DialogInterface.OnClickListener {
	final QuickPayHomeFragment fragment;
	
	DeviceSelectListener(QuickPayHomeFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.app.setPayType(which);
		if (fragment.isBbpos) {   
			Toast.makeText(fragment.getActivity(),"请先断开BBPOS设备连接", Toast.LENGTH_SHORT).show();
		}
		System.out.println("sssssss"+fragment.scanResult.get(which));
	}				
}
