/*
 * Runs a card payment that is confirmed by a code sent to the phone. onCreateView shows the amount
 * and phone and completes the QuickCardPayInfo from the arguments, and the commit button sends it
 * as a QuickCardPayRequest. A successful reply stores its record and, 200 ms later through
 * VerifyCodeHandler, prompts for the code. The code is then sent with the record's referenceNo as
 * a ValidateCodeRequest. Success there opens the trade screen, notifies the home screen and closes
 * this one; a GetMerchantsRequest reply instead updates the app's merchant fields.
 */
package com.valvitix.pos.bundle.ui.pay;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valvitix.pos.bundle.BaseFragment;
import com.valvitix.pos.bundle.MyApplication;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.GetMerchantsRequest;
import com.valvitix.pos.bundle.net.request.QuickCardPayRequest;
import com.valvitix.pos.bundle.net.request.ValidateCodeRequest;
import com.valvitix.pos.bundle.ui.home.HomePageActivity;
import com.valvitix.pos.bundle.ui.trade.TradeActivity;
import com.valvitix.pos.bundle.ui.trade.TradeQueryFragment;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;

import java.util.List;

/**
 * 快捷支付界面
 * 
 * 快捷支付发送验证码
 */
public final class QuickPayFragment extends BaseFragment {
	/**
	 * Holds the record from the pay reply, whose referenceNo the code prompt needs, and later the
	 * record from the validation reply.
	 */
	private TradeQueryFragment.TradeRecord tradeItem;
	private Button resendButton, commitButton;
	private Bundle args;
	private QuickCardPayRequest.QuickCardPayInfo fastPayItem;
	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs the fragment.
	 */
	private VerifyCodeHandler verifyHandler = new VerifyCodeHandler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.home_page_no_card_consume_pay_fragment, null);
		initTitleBar(v);
		titleText.setText(R.string.home_page_no_card_consume_title);
		args = getArguments();
		
		// The value from getOrderId is shown and sent as the phone number, here and again with the
		// code.
		String phone = app.getOrderId();
		// 消费金额
		String consumeAmount = args.getString("consume_amount");
		TextView consumeText = (TextView) v
				.findViewById(R.id.tv_consume_amount);
		consumeText.setText(getString(R.string.consume_amount) + consumeAmount
				+ getString(R.string.home_page_trade_query_rmb));

		// 电话号码
		TextView phoneText = (TextView) v
				.findViewById(R.id.tv_phone_number);
		phoneText.setText(getString(R.string.phone_number) + phone);
		// The pay info comes from the caller's arguments and is filled in here with the amount,
		// the phone from getOrderId and the location. A missing "FastPayItem" throws on the next
		// line.
		fastPayItem = (QuickCardPayRequest.QuickCardPayInfo) args
				.get("FastPayItem");
		fastPayItem.amount = consumeAmount;
		fastPayItem.username = phone;
		fastPayItem.coordinate = ((MyApplication) getActivity().getApplication())
				.getLocationString();
		
		commitButton = (Button) v
				.findViewById(R.id.btn_commit);
		commitButton.setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Each tap sends a new request with the same pay info, behind a waiting dialog.
		if (commitButton == v) {
			QuickCardPayRequest request = new QuickCardPayRequest(
					getActivity(), fastPayItem);
			asyncTask = new NetAsyncTask(getActivity(), request, this,
					true, null,  getString(R.string.waiting));
			asyncTask.startTask();
		}
	}
	

	@Override
	public void onSuccess(BaseRequest response) {
		super.onSuccess(response);
		if (response.isSuccess()) {
			if (response instanceof QuickCardPayRequest) {
				tradeItem = ((QuickCardPayRequest) response).getResult();
				QuickCardPayRequest.isAvailable();
				// The prompt is posted with a 200 ms delay rather than shown from this callback.
				Message msg = Message.obtain();
				msg.what = 0;
				verifyHandler.sendMessageDelayed(msg, 200);
			} else if (response instanceof ValidateCodeRequest) {
				tradeItem = ((ValidateCodeRequest) response).getResult();
				
				Bundle bundle = new Bundle();
				bundle.putSerializable("tradeItem", tradeItem);
				// The trade screen gets the validated record, and what 4 goes to the home screen
				// before this screen closes.
				TradeActivity.startOutsideTrade(getActivity(), bundle);
				Message msg = new Message();
				msg.what = 4;
				HomePageActivity.uiHandler.sendMessage(msg);
				getActivity().onBackPressed();
			} else if (response instanceof GetMerchantsRequest){
				List<GetMerchantsRequest.MerchantInfo> temp = ((GetMerchantsRequest)response).getMerchants();
				// Every merchant with the quick-pay name is applied in turn, so the last match
				// wins; its customerNo also goes into the pay info sent on the next commit.
				for(int i = 0;i<temp.size();i++){
					if("快捷商户".equals(temp.get(i).merchantName)){
						GetMerchantsRequest.MerchantInfo temp1 = temp.get(i);
						app.setSessionToken(temp1.posSn);
						app.setTerminalId(temp1.merchantName);
						app.setOrderNumber(temp1.customerNo);
						Message msg = new Message();
						msg.what = 10;
						HomePageActivity.uiHandler.sendMessage(msg);
						fastPayItem.customerNo = temp1.customerNo;
					}
				}
			}
		} else {
			// Codes "t" and "n" fail without a dialog.
			if(!response.getCode().equals("t")&&!response.getCode().equals("n")){
				final SweetAlertDialog alertDialog = new SweetAlertDialog(getActivity());
				alertDialog.setTitleText(getString(R.string.app_name));
				alertDialog.setContentText(response.getMsg(), 1);
				alertDialog.show();
				alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						alertDialog.dismiss();
					}
				}, "1");
			}
			
		}
	}
	@Override
	public void onFailure() {
		final SweetAlertDialog alertDialog = new SweetAlertDialog(getActivity());
		alertDialog.setTitleText(getString(R.string.app_name));
		alertDialog.setContentText("网络异常，请稍候再试。", 1);
		alertDialog.show();
		alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			
			@Override
			public void onClick(SweetAlertDialog sDialog) {
				alertDialog.dismiss();
			}
		}, "1");
		super.onFailure();
	}
	/**
	 * Only updates a resumed fragment that has a button: for 30 it shows "30" followed by the
	 * resend text and disables the button. Otherwise it does nothing.
	 */
	public void setResendCountdown(int second) {
		if (isResumed() && resendButton != null) {
			resendButton.setText(second + getString(R.string.regist_resend_verifycode));
			resendButton.setEnabled(false);
		}
	}

	/**
	 * Restores the send-code label and re-enables the button under the same guard.
	 */
	public void enableResendButton() {
		if (isResumed() && resendButton != null) {
			resendButton.setText(R.string.regist_get_verifycode);
			resendButton.setEnabled(true);
		}
	}

	/**
	 * Handles what 0 only, with a dialog whose input uses the phone keypad type so digits are easy
	 * to enter.
	 */
	private final class VerifyCodeHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				final SweetAlertDialog alertDialog = new SweetAlertDialog(getActivity(), 6);
				alertDialog.setTitleText("快捷支付提示");
				alertDialog.setContentText("请输入收到的验证码", 2);
				alertDialog.show();
				final EditText codeInput = alertDialog.getEditText();
				codeInput.setInputType(InputType.TYPE_CLASS_PHONE);
				alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						String phone = app.getOrderId();
						// tradeItem was set from the pay response before this prompt was posted,
						// and its referenceNo goes with the code as the externalId.
						ValidateCodeRequest request = new ValidateCodeRequest(
								getActivity(), phone, codeInput
										.getText().toString(), tradeItem.referenceNo);

						asyncTask = new NetAsyncTask(getActivity(), request, QuickPayFragment.this,
								true, null, getString(R.string.waiting));
						asyncTask.startTask();
						// The keyboard is hidden from the input before the dialog that owns the
						// input is dismissed.
						hideKeyboard(codeInput);
						alertDialog.dismiss();
					}
				}, "1");
				alertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
					
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						alertDialog.dismiss();
					}
				});
			}
		}
	}
}
