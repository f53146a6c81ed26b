package com.valvitix.pos.bundle.ui.home;

import android.os.Handler;

import com.valvitix.pos.bundle.net.request.QueryDetailInfoRequest;

/**
 * What the card verification screens hand back to the home screen: the handler told with what 0
 * when a verification is over (HomePageActivity sets it to its own uiHandler), and the last account
 * details reply.
 */
public final class HomeMessenger {
	public static Handler handler;
	public static boolean detailPending;
	public static QueryDetailInfoRequest queryDetail;

	private HomeMessenger() {
	}
}
