package com.valvitix.pos.bundle.utils;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valvitix.pos.bundle.R;

/**
 * Asks whether to change the settlement card (btn_take_photo) or modify it (btn_pick_photo) for
 * the merchant named at its top; both buttons go to the listener given. A touch outside or Back
 * closes it.
 */
public final class ChangeMerchantPopup extends PopupWindow {

	public ChangeMerchantPopup(Context context, View.OnClickListener listener, String merchantName) {
		super(LayoutInflater.from(context).inflate(R.layout.change_merchant_popup, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		View view = getContentView();
		((TextView) view.findViewById(R.id.change_merchant_name)).setText(merchantName);
		view.findViewById(R.id.btn_take_photo).setOnClickListener(listener);
		view.findViewById(R.id.btn_pick_photo).setOnClickListener(listener);
		setBackgroundDrawable(new ColorDrawable(0));
		setOutsideTouchable(true);
	}
}
