/*
 * Registered on the category popup each time it opens; its dismiss callback does nothing.
 */
package com.valvitix.pos.bundle.ui.home;

import android.widget.PopupWindow;

/**
 * 弹出窗口消失监听类
 *
 */
final class PopupDismissListener implements PopupWindow.OnDismissListener {
	final QuickPayHomeFragment fragment;
	PopupDismissListener(QuickPayHomeFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onDismiss() {
	}
}
