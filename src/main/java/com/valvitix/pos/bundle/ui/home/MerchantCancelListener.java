/*
 * Closes the merchant dialog, clears HomePageActivity's itemBusy3 and itemBusy4 flags, and empties
 * the activity's merchant list so a later selection starts from nothing.
 */
package com.valvitix.pos.bundle.ui.home;

import android.app.Dialog;
import android.view.View;

final class MerchantCancelListener implements View.OnClickListener {

	private final Dialog dialog;
    final HomePageActivity activity;
    MerchantCancelListener(final HomePageActivity activity, final Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View v) {
        dialog.dismiss();
        HomePageActivity.itemBusy3 = false;
        HomePageActivity.itemBusy4 = false;
        activity.merchantList.clear();
    }
}
