/*
 * On confirm, closes the merchant dialog and copies the selected merchant into MyApplication. It
 * then clears itemBusy3 and itemBusy4, posts message 10 to HomePageActivity.uiHandler, and opens
 * PayActivity for the reader type recognised from the stored posSn. selectedMerchant must already
 * be set by a list tap.
 */
package com.valvitix.pos.bundle.ui.home;

import android.app.Dialog;
import android.os.Message;
import android.view.View;

import com.valvitix.pos.bundle.ui.pay.PayActivity;

final class MerchantConfirmListener implements View.OnClickListener {

	private final Dialog dialog;
    final HomePageActivity activity;

    MerchantConfirmListener(final HomePageActivity activity, final Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View v) {
        dialog.dismiss();
        // The merchant's posSn is stored as the session token, the name as the terminal id and the
        // customer number as the order number. The prefix checks below read the posSn back.
        activity.app.setSessionToken(activity.selectedMerchant.posSn);
        activity.app.setTerminalId(activity.selectedMerchant.merchantName);
        activity.app.setOrderNumber(activity.selectedMerchant.customerNo);
        
        HomePageActivity.itemBusy3 = false;
        HomePageActivity.itemBusy4 = false;
        Message message = new Message();
		message.what = 10;
		HomePageActivity.uiHandler.sendMessage(message);
		// Prefix "201" with over 13 characters passes the first 14 as BBPOS, e.g.
		// "20112345678901XY" gives "20112345678901". "041" with over 11 characters passes the
		// first 12 as CY, and "AC" with over 9 passes the first 10 as ACCY. Any other posSn opens
		// no payment screen.
		if (activity.app.getSessionToken().length() > 13 && activity.app.getSessionToken().subSequence(0, 3).equals("201")) {//BBPOS
			PayActivity.startPayByName(activity,activity.app.getSessionToken().subSequence(0, 14).toString(), 
					"BBPOS", "", "");
		}else if (activity.app.getSessionToken().length() > 11 && activity.app.getSessionToken().subSequence(0, 3).equals("041")) {
			PayActivity.startPayByName(activity, activity.app.getSessionToken().subSequence(0, 12).toString(), 
					"CY", "", "");
		}else if (activity.app.getSessionToken().length() > 9 && activity.app.getSessionToken().subSequence(0, 2).equals("AC")) {
			PayActivity.startPayByName(activity,activity.app.getSessionToken().subSequence(0, 10).toString(), 
					"ACCY", "", "");
		}
    }
}
