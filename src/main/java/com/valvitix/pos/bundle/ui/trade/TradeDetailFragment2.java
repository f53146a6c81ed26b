/*
 * Shows one WeChat or Alipay payment received as a QrCodePayFragment.OrderInfo under the argument
 * key "tradeItem_WX", and lets the user open the bill screen from the title bar. onCreateView
 * fills the views once from that object: merchantName carries the amount, product the timestamp,
 * qrUrl the channel code, orderNumber the result and remark which layout variant to use. Tapping
 * titleRight sends a QueryBasicInfoNewRequest through NetAsyncTask with this fragment as the
 * callback. onSuccess then passes the formatted balance to TradeActivity.startTrade, and failures
 * end in an alert dialog.
 */
package com.valvitix.pos.bundle.ui.trade;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvitix.pos.bundle.BaseFragment;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.QueryBasicInfoNewRequest;
import com.valvitix.pos.bundle.ui.pay.QrCodePayFragment;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog.OnSweetClickListener;
import com.valvitix.pos.bundle.utils.AppPreferences;

public final class TradeDetailFragment2 extends BaseFragment {

	/**
	 * Read once in onCreateView and not refreshed afterwards; every view is filled from this
	 * object's fields.
	 */
	private QrCodePayFragment.OrderInfo tradeItem;
	private Bundle args;

	private TextView timeView;
	private TextView amountView;
	private TextView amountIconView;
	private TextView referenceView;
	private TextView typeView;
	private TextView stateView;
	private TextView haoView;
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.wei_xin_detai, container, false);
		initTitleBar(rootView);
		titleText.setText(R.string.wei_xin_jiao_yi_info);
		// The button's visibility is set later from remark, and also when a balance query
		// succeeds.
		titleRight.setText("账单");

		amountView = (TextView) rootView.findViewById(R.id.wx_money);
		amountIconView = (TextView) rootView.findViewById(R.id.wx_money_icon);

		typeView = (TextView) rootView.findViewById(R.id.wx_type);
		timeView = (TextView) rootView.findViewById(R.id.wx_time);
		haoView = (TextView) rootView.findViewById(R.id.wx_hao);
		stateView = (TextView) rootView.findViewById(R.id.wx_state);
		referenceView = (TextView) rootView.findViewById(R.id.wx_can_kao_hao);

		// getArguments() must be non-null here; a missing "tradeItem_WX" entry only leaves
		// tradeItem null, which skips all filling below.
		args = getArguments();
		tradeItem = (QrCodePayFragment.OrderInfo) args
				.getSerializable("tradeItem_WX");

		if (isAdded() && tradeItem != null) {
			// The literal text "null" counts as a missing trade number, so haoView keeps its
			// layout text.
			if(!"null".equals(tradeItem.tradeNo)&&tradeItem.tradeNo!=null){
				haoView.setText(tradeItem.tradeNo);
			}
			referenceView.setText(tradeItem.channel);
		// product is sliced as four digits of year followed by two each of month, day, hour,
		// minute and second, so it must hold at least 14 characters even when the branch below
		// shows the raw value.
		String year = tradeItem.product.substring(0, 4);
		String month = tradeItem.product.substring(4, 6);
		String day = tradeItem.product.substring(6, 8);
		String hour = tradeItem.product.substring(8, 10);
		String minute = tradeItem.product.substring(10, 12);
		String second = tradeItem.product.substring(12, 14);
			
			// remark "1" with "WX" shows the time as "yyyy-MM-dd    HH:mm:ss", while "ZFB" shows
			// it raw, and both reveal the bill button. Any other remark (TradeQueryFragment sends
			// "2") shows the raw time and hides the button. A qrUrl outside "WX" and "ZFB" under
			// remark "1" leaves time and amount unset.
			if(tradeItem.remark.equals("1")){
				if ("WX".equals(tradeItem.qrUrl)) {
					timeView.setText(year + "-" + month + "-" + day + "    "
							+ hour + ":" + minute + ":" + second);
					titleRight.setVisibility(View.VISIBLE);
					// merchantName must parse as a double; "12.5" becomes "12.50 " with a trailing
					// space.
					String money = String.format("%.2f ", Double.valueOf(tradeItem.merchantName));
					amountView.setText(money);
				} else if ("ZFB".equals(tradeItem.qrUrl)) {
					timeView.setText(tradeItem.product);
					titleRight.setVisibility(View.VISIBLE);
					String money = String.format("%.2f ", Double.valueOf(tradeItem.merchantName));
					amountView.setText(money);
				}
			}else{
				String money = String.format("%.2f ", Double.valueOf(tradeItem.merchantName));
				timeView.setText(tradeItem.product);
				titleRight.setVisibility(View.GONE);
				amountView.setText(money);
			}
			if ("WX".equals(tradeItem.qrUrl)) {
				typeView.setText("微信支付");
			} else if ("ZFB".equals(tradeItem.qrUrl)) {
				typeView.setText("支付宝支付");
			}
			// "0" colours status, amount and currency icon green, and any other value red; null
			// only sets the status text, so amount colours keep their layout defaults.
			if (tradeItem.orderNumber != null) {
				if ("0".equals(tradeItem.orderNumber)) {
					stateView.setText("支付成功");
					stateView.setTextColor(Color.parseColor("#1cbf1a"));
					amountView.setTextColor(Color.parseColor("#1cbf1a"));
					amountIconView.setTextColor(Color.parseColor("#1cbf1a"));
				} else {
					stateView.setText("支付失败");
					stateView.setTextColor(Color.parseColor("#c5041a"));
					amountView.setTextColor(Color.parseColor("#c5041a"));
					amountIconView.setTextColor(Color.parseColor("#c5041a"));
				}
			} else {
				stateView.setText("支付状态获取失败");
				stateView.setTextColor(Color.parseColor("#FF0000"));
			}
		}
		return rootView;
	}

	@Override
	public void onClick(View v) {
		 // Only the title's right button starts the balance query; super.onClick still runs for
		 // every view afterwards.
		 if(v == titleRight){
			 String phone = AppPreferences.getInstance(getActivity())
						.getPhoneNumber();
				QueryBasicInfoNewRequest posRequest = new QueryBasicInfoNewRequest(
						getActivity(), phone, app.getSessionToken());
				// The task is stored in the inherited asyncTask field and reports back through
				// onSuccess or onFailure on this fragment.
				asyncTask = new NetAsyncTask(getActivity(), posRequest, this,
						true, "", getString(R.string.waiting));
				asyncTask.execute();
		 }
		super.onClick(v);
	}

	@Override
	public void onSuccess(BaseRequest request) {
		if (request.isSuccess()) {
			QueryBasicInfoNewRequest posRequest = (QueryBasicInfoNewRequest) request;
			titleRight.setVisibility(View.VISIBLE);
			// balance must parse as a double, for example "100" becomes "100.00 ".
			String balance = String.format("%.2f ", Double.valueOf(posRequest.balance));

			TradeActivity.startTrade(getActivity(), balance);
		} else {
			// Codes "t" and "n" end without any dialog; other failures show the server's message.
			if (!(request.getCode().equals("t") || request.getCode().equals("n"))) {
				final SweetAlertDialog alertDialog = new SweetAlertDialog(
						getActivity());
				alertDialog.setTitleText(getString(R.string.app_name));
				alertDialog.setContentText(request.getMsg(), 1);
				alertDialog.show();
				alertDialog.setConfirmClickListener(
						new OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sweetAlertDialog) {
								alertDialog.dismiss();
							}
						}, "1");
			}
		}
		super.onSuccess(request);
	}

	@Override
	public void onFailure() {
		// Network failure always shows a fixed retry message, and its confirm button only
		// dismisses the dialog.
		final SweetAlertDialog alertDialog = new SweetAlertDialog(getActivity());
		alertDialog.setTitleText(getString(R.string.app_name));
		alertDialog.setContentText("网络异常，请稍候再试。", 1);
		alertDialog.show();
		alertDialog.setConfirmClickListener(new OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				alertDialog.dismiss();
			}
		}, "1");
		super.onFailure();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
