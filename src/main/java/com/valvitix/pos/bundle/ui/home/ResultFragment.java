/*
 * Collects the cardholder details for a card verification step and submits them: name, ID number,
 * phone, SMS code, and for credit cards the CVV and expiry. onCreateView reads the channel, card
 * number and card type from the fragment arguments and shows the card number masked. It attaches
 * TextWatchers that trim each field and recompute boolean flags, and those flags decide whether
 * the submit button is enabled. For the epos channel, name and ID come locked from application
 * state and a detail query; other channels let the user type them. The get-code button starts a
 * countdown in the host activity and requests an SMS code, and submit sends an
 * AuthenticationVerifyRequest. onSuccess and onFailure handle the replies to all three request
 * types and route onward.
 */
package com.valvitix.pos.bundle.ui.home;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvitix.pos.bundle.BaseFragment;
import com.valvitix.pos.bundle.MyApplication;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.AuthenticationVerifyRequest;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.QueryDetailInfoRequest;
import com.valvitix.pos.bundle.net.request.ValidCodeRequest;
import com.valvitix.pos.bundle.ui.pay.PayActivity;
import com.valvitix.pos.bundle.ui.pay.SignatureActivity;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;
import com.valvitix.pos.bundle.utils.CryptoUtils;
import com.valvitix.pos.bundle.utils.Validator;

public final class ResultFragment extends BaseFragment
{
	private EditText userNameEdit, userIdEdit, phoneEdit, codeEdit, expiryEdit, cvvEdit;
	Button getCodeButton, submitButton;
	private TextView cardNumberText;
	private LinearLayout cardNumberLayout;
	private LinearLayout expiryLayout, cvvLayout;

	/**
	 * Each flag records whether one input currently passes its check. Every watcher recomputes the
	 * submit button's enabled state from a subset of these flags, so any edit re-gates submit at
	 * once.
	 */
	boolean phoneValid = false;
	private boolean pending = false;
	boolean idValid = false, codeValid = false, nameValid = false, expiryValid = false,
		cvvValid = false;

	/**
	 * channel holds the "noUsing20" argument; this code branches on the values epos, smit, bbpos
	 * and itron. bankNo is the raw card number, which is sent plain or encrypted on submit.
	 */
	private String channel = "", bankNo = "";
	String cardType = "";

	private Bundle arguments;
	private MyApplication app2;
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.f_write_card_info, container, false);
		initTitleBar(rootView);
		titleText.setText(getString(R.string.write_card_title));
		app2 = (MyApplication) getActivity().getApplication();

		cardNumberText = (TextView) rootView.findViewById(R.id.f_write_card_number);
		cardNumberLayout = (LinearLayout) rootView.findViewById(R.id.layout_write_card_number);
		userNameEdit = (EditText) rootView.findViewById(R.id.tv_write_user_name);
		userIdEdit = (EditText) rootView.findViewById(R.id.tv_write_user_id);
		phoneEdit = (EditText) rootView.findViewById(R.id.tv_write_phone);
		codeEdit = (EditText) rootView.findViewById(R.id.et_write_code);
		cvvEdit = (EditText) rootView.findViewById(R.id.et_write_cvv);
		expiryEdit = (EditText) rootView.findViewById(R.id.et_write_time);

		cvvLayout = (LinearLayout) rootView.findViewById(R.id.layout_cvv);
		expiryLayout = (LinearLayout) rootView.findViewById(R.id.layout_time);

		// The code field stays disabled until a ValidCodeRequest succeeds in onSuccess, so a code
		// cannot be typed before one is requested.
		codeEdit.setEnabled(false);
		getCodeButton = (Button) rootView.findViewById(R.id.btn_get_code);
		submitButton = (Button) rootView.findViewById(R.id.btn_wirte_caid_sure);
		getCodeButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);

		arguments = getArguments();
		bankNo = arguments.getString("BankNo");
		channel = arguments.getString("noUsing20");
		cardType = arguments.getString("cardType");
		// A missing card type is treated as debit, which hides the CVV and expiry rows below.
		if (cardType == null) cardType = "DEBIT_CARD";

		Log.d("我去 ===",arguments.getString("noUsing20"));
		Log.d("我去11002 ===",cardType);

		if ("CREDIT_CARD".equals(cardType)){
			cvvLayout.setVisibility(View.VISIBLE);
			expiryLayout.setVisibility(View.VISIBLE);
			// When an edit pushes the text past three characters, the fourth is removed, and that
			// deletion runs this watcher again on the shorter text. The flag set here is true only
			// at exactly three characters. This watcher gates submit on four flags, without the
			// name and ID flags.
			cvvEdit.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{}

				@Override
				public void afterTextChanged(Editable s) {
					if (s.length() > 3) {
						s.delete(3, 4);
					}
					expiryValid = (s.length() == 3);
					submitButton.setEnabled(expiryValid && phoneValid&& codeValid&& cvvValid);

				}
			});
			// Expiry is capped at four characters, and its validity comes from
			// Validator.isValidExpiry on the trimmed text.
			expiryEdit.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (s.length() > 4){
						s.delete(4,5);
					}
					cvvValid = Validator.isValidExpiry(s.toString());
					submitButton.setEnabled(expiryValid && phoneValid && codeValid && cvvValid);
				}
			});
		}else{
			cvvLayout.setVisibility(View.GONE);
			expiryLayout.setVisibility(View.GONE);
		}
		if (arguments.getString("noUsing20").equals("epos")) {
			// The result of this order detail query arrives in onSuccess, which locks name
			// and ID and fills them from the reply.
			QueryDetailInfoRequest queryRequest = new QueryDetailInfoRequest(getActivity(), app2.getOrderId(), app2.getOrderNumber());
			// This fragment is passed as the callback, so the reply reaches onSuccess or onFailure
			// below.
			asyncTask = new NetAsyncTask(getActivity(), queryRequest, this, true, null, getString(R.string.waiting));
			asyncTask.startTask();
		}
		// The smit channel hides the card number row; every other channel shows a masked number.
		if (arguments.getString("noUsing20").equals("smit")){
			cardNumberLayout.setVisibility(View.GONE);
		}else{
			cardNumberLayout.setVisibility(View.VISIBLE);
			String nickname="";
			// Masking keeps the first four and last four characters with seven asterisks between,
			// so a 16-digit number displays as 15 characters: 4 digits, 7 stars, 4 digits. An
			// empty or absent number shows a fixed placeholder text instead.
			if (arguments.getString("BankNo")!=null&&!arguments.getString("BankNo").equals("")){
				nickname = arguments.getString("BankNo").substring(0,4);
				String name1 = arguments.getString("BankNo").substring(arguments.getString("BankNo").length()-4,arguments.getString("BankNo").length());
				for (int i = 0 ;i<7;i++){
					nickname=nickname+"*";
				}
				nickname=nickname+name1;
			}else{
				nickname="卡号未知";
			}
			cardNumberText.setText(nickname);
		}

		// For epos, name and ID are filled from application state and locked. The ID keeps its
		// first six and last four characters, with length minus nine asterisks between, so an
		// 18-character ID shows 6 + 9 + 4 = 19 characters. Any exception, such as from a null or
		// too-short remark, is swallowed and leaves the fields as they are.
		if (arguments.getString("noUsing20").equals("epos")) {
			userNameEdit.setEnabled(false);
			userIdEdit.setEnabled(false);
			try {
				userNameEdit.setText(app2.getRecipientPhone());
				String name = app2.getRemark();
				String name1 = name.substring(0,6);
				String name2 = name.substring(name.length()-4,name.length());
				for (int i = 0 ;i<name.length()-9;i++){
					name1=name1+"*";
				}
				name1=name1+name2;
				userIdEdit.setText(name1);
			}catch (Exception e){

			}
			// The epos watchers gate submit on phone and code only, plus expiry and CVV for credit
			// cards, since name and ID are not typed here.
			phoneEdit.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{}

				@Override
				public void afterTextChanged(Editable s) {
					// Deleting one character fires this watcher again, so an over-long paste is
					// trimmed one character per pass until eleven remain.
					if (s.toString().length() > 11) {
						s = s.delete(11, 12);
					}
					// Spaces are stripped before validation. The get-code button's enabled state
					// and its green or grey colour follow the result.
					phoneValid = Validator.isValidPhone(s.toString().replace(" ", ""));
					if (phoneValid)
					{
						getCodeButton.setEnabled(true);
						getCodeButton.setTextColor(Color.parseColor("#62c42c"));
					}
					else
					{
						getCodeButton.setEnabled(false);
						getCodeButton.setTextColor(Color.parseColor("#a8a8a8"));
					}
					if ("CREDIT_CARD".equals(cardType)) {
						submitButton.setEnabled(expiryValid && phoneValid && codeValid && cvvValid);
					} else {
						submitButton.setEnabled(phoneValid && codeValid);
					}
				}
			});

			codeEdit.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{}

				@Override
				public void afterTextChanged(Editable s) {
					// Input is capped at six characters, so the >= 6 test below means exactly six.
					if (s.length() > 6) {
						s.delete(6, 7);
					}
					String code = s.toString();
					codeValid = (code.length() >= 6);
					if ("CREDIT_CARD".equals(cardType)) {
						submitButton.setEnabled(expiryValid && phoneValid&& codeValid&& cvvValid);
					} else {
						submitButton.setEnabled(phoneValid&& codeValid);
					}
				}
			});

		}else{

		// Non-epos channels let the user type name and ID. These watchers gate submit on all six
		// flags for credit cards, or on four for debit.
		userNameEdit.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}

			@Override
			public void afterTextChanged(Editable s)
			{
				// A name counts as valid from two characters on.
				nameValid = (s.length() >= 2);
				if ("CREDIT_CARD".equals(cardType)) {
					submitButton.setEnabled(expiryValid && cvvValid && nameValid&& idValid && phoneValid&& codeValid);
				} else {
					submitButton.setEnabled(nameValid && idValid && phoneValid&& codeValid);
				}
			}
		});

		userIdEdit.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}

			@Override
			public void afterTextChanged(Editable s)
			{
				// The cap is 18 characters, the longest ID form the check below accepts.
				if (s.length() > 18)
				{
					s = s.delete(18, 19);
				}
				String idCard = s.toString();
				// Accepts 15 digits, 18 digits, or 17 digits followed by a lowercase or
				// uppercase x.
				idValid = (idCard.matches("[0-9]{17}[xX]") || idCard.matches("[0-9]{15}") || idCard.matches("[0-9]{18}"));
				if ("CREDIT_CARD".equals(cardType)) {
					submitButton.setEnabled(expiryValid && cvvValid && nameValid&& idValid && phoneValid&& codeValid);
				} else {
					submitButton.setEnabled(nameValid && idValid && phoneValid&& codeValid);
				}
			}
		});

		phoneEdit.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}

			@Override
			public void afterTextChanged(Editable s) {
				// This uses the same trimming and button colouring as the epos phone watcher, but
				// submit also needs the name and ID flags here.
				if (s.toString().length() > 11) {
					s = s.delete(11, 12);
				}
				phoneValid = Validator.isValidPhone(s.toString().replace(" ", ""));
				if (phoneValid)
				{
					getCodeButton.setEnabled(true);
					getCodeButton.setTextColor(Color.parseColor("#62c42c"));
				}
				else
				{
					getCodeButton.setEnabled(false);
					getCodeButton.setTextColor(Color.parseColor("#a8a8a8"));
				}

				if ("CREDIT_CARD".equals(cardType)) {
					submitButton.setEnabled(expiryValid && cvvValid && nameValid&& idValid && phoneValid&& codeValid);
				} else {
					submitButton.setEnabled(nameValid && idValid && phoneValid&& codeValid);
				}
			}
		});

		codeEdit.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}

			@Override
			public void afterTextChanged(Editable s) {
				// This applies the same six-character cap as the epos code watcher.
				if (s.length() > 6) {
					s.delete(6, 7);
				}
				String code = s.toString();
				codeValid = (code.length() >= 6);
				if ("CREDIT_CARD".equals(cardType)) {
					submitButton.setEnabled(expiryValid && cvvValid && nameValid&& idValid && phoneValid&& codeValid);
				} else {
					submitButton.setEnabled(nameValid && idValid && phoneValid&& codeValid);
				}
			}
		});
	}

		return rootView;
	}

	@Override
	public void onClick(View v)
	{
		// The host's countdown starts before the request is sent. It is cancelled again in
		// onFailure, or when the dialog for a failed code request is confirmed. The phone text is
		// sent as typed, spaces included.
		if (v == getCodeButton)
		{
			((HomePageActivity)getActivity()).startCountdown();
			ValidCodeRequest validCodeRequest = new ValidCodeRequest(getActivity(), phoneEdit.getText().toString());
			asyncTask = new NetAsyncTask(getActivity(), validCodeRequest, this, true, "", getString(R.string.waiting));
			asyncTask.startTask();
		}
		else if (v == submitButton)
		{
			AuthenticationVerifyRequest.AuthenticationInput authenticationInput = new AuthenticationVerifyRequest.AuthenticationInput();
			authenticationInput.name = userNameEdit.getText().toString();
			// smit sends the card number as is; other channels send it encrypted. If encryption
			// throws, the stack trace is printed and cardNum is not assigned here.
			if ("smit".equals(channel)){
				authenticationInput.cardNum=bankNo;
			}else{
				try {
					authenticationInput.cardNum= CryptoUtils.encrypt(bankNo, "YOUR_ENCRYPTION_KEY");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// epos sends the full ID from application state, not the masked text shown in the
			// field.
			if (arguments.getString("noUsing20").equals("epos")) {
				authenticationInput.idCard = app2.getRemark();
			}else{
				authenticationInput.idCard = userIdEdit.getText().toString();
			}
			authenticationInput.noUsing20 = channel;
			authenticationInput.phoneNum = phoneEdit.getText().toString();
			authenticationInput.validCode = codeEdit.getText().toString();
			authenticationInput.userName = app2.getOrderId();
			if ("CREDIT_CARD".equals(cardType)){
				authenticationInput.cvv = cvvEdit.getText().toString();
				String expiry = expiryEdit.getText().toString();
				// MMYY -> YYMM
				if (expiry.length() == 4) {
					// With input 1234, month is 12 and year is 34, which gives 3412.
					String month = expiry.substring(0, 2);
					String year = expiry.substring(2, 4);
					expiry = year + month;
				}

				// An expiry of any length other than four is sent as typed.
				authenticationInput.validDate = expiry;
			}else {
				// Debit cards send an empty CVV and expiry.
				authenticationInput.cvv = "";
				authenticationInput.validDate = "";
			}

			AuthenticationVerifyRequest authenRequest = new AuthenticationVerifyRequest(getActivity(), authenticationInput);
			asyncTask = new NetAsyncTask(getActivity(), authenRequest, this, true, "", getString(R.string.waiting));
			asyncTask.startTask();
		}

		// The base handler runs after either branch, for every click.
		super.onClick(v);
	}

	/** 显示重发倒计时 */
	public void showResendCountdown(int second)
	{
		// Updates happen only while the fragment is resumed, so ticks that arrive while it is
		// paused change nothing. The label is the second count followed by the resend text.
		if (isResumed())
		{
			getCodeButton.setText(second + getString(R.string.regist_resend_verifycode));
			getCodeButton.setTextColor(Color.parseColor("#a8a8a8"));
			getCodeButton.setEnabled(false);
		}
	}

	/** 显示获取验证码按钮 */
	public void showGetCodeButton()
	{
		// Restores the enabled green button, again only while the fragment is resumed.
		if (isResumed())
		{
			getCodeButton.setText(R.string.regist_get_verifycode);
			getCodeButton.setTextColor(Color.parseColor("#62c42c"));
			getCodeButton.setEnabled(true);
		}
	}

	@Override
	public void onSuccess(final BaseRequest request)
	{
		// 请求验证码
		if (request instanceof ValidCodeRequest)
		{
			// A successful code request unlocks the code field. A failure shows the server
			// message; on confirm, it cancels the countdown, restores the button and locks the
			// code field again.
			if (request.isSuccess())
			{
				codeEdit.setEnabled(true);
			}
			else
			{
				final SweetAlertDialog dialog = new SweetAlertDialog(getActivity());
				dialog.setTitleText(getString(R.string.app_name));
				dialog.setContentText(request.getMsg(), 1);
				dialog.show();
				dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
				{

					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog)
					{
						dialog.dismiss();
						((HomePageActivity) getActivity()).cancelCountdown();
						showGetCodeButton();
						codeEdit.setEnabled(false);
					}
				}, "1");
			}
		}
		// 确定
		else if (request instanceof AuthenticationVerifyRequest)
		{
			if (request.isSuccess()) {
				// Success routing. Non-epos channels go back, then either notify HomeMessenger
				// with what = 0 when HomePageActivity.ready is set, or continue to signature
				// (smit) or payment (bbpos, itron). Any other channel value does nothing more.
				// epos goes back and shows the pay result. Going back detaches this fragment, so
				// the host is kept for what follows.
				final HomePageActivity home = (HomePageActivity) getActivity();
				if (!"epos".equals(channel)) {
					if (HomePageActivity.ready) {
						final SweetAlertDialog dialog = new SweetAlertDialog(getActivity());
						dialog.setTitleText(getString(R.string.app_name));
						dialog.setContentText(request.getMsg(), 2);
						dialog.show();
						dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

							@Override
							public void onClick(SweetAlertDialog sweetAlertDialog) {
								dialog.dismiss();
								getActivity().onBackPressed();

								Message message = new Message();
								message.what = 0;
								HomeMessenger.handler.sendMessage(message);
							}
						}, "1");
					} else {
						final SweetAlertDialog dialog = new SweetAlertDialog(getActivity());
						dialog.setTitleText(getString(R.string.app_name));
						dialog.setContentText(request.getMsg(), 2);
						dialog.show();
						dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

							@Override
							public void onClick(SweetAlertDialog sweetAlertDialog) {
								dialog.dismiss();
								try {
									getActivity().onBackPressed();
								} catch (Exception e) {
								}
								if (arguments.getString("noUsing20").equals("smit")) {
									Intent intent = new Intent(home, SignatureActivity.class);
									intent.putExtras(app2.getExtras());
									home.startActivity(intent);
								} else if (arguments.getString("noUsing20").equals("bbpos")) {
									PayActivity.startPayWithExtras(home, app2.getExtras());
								} else if (arguments.getString("noUsing20").equals("itron")) {
									PayActivity.startPayWithExtras(home, app2.getExtras());
								}
							}
						}, "1");
					}
				} else {
					final SweetAlertDialog dialog = new SweetAlertDialog(getActivity());
					dialog.setTitleText(getString(R.string.app_name));
					dialog.setContentText(request.getMsg(), 2);
					dialog.show();
					dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

						@SuppressLint("NewApi") @Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							dialog.dismiss();
							getActivity().onBackPressed();

							Bundle bundle = new Bundle();
							bundle.putSerializable("FastPayItem", app2.getAccountCallback());

							home.addPayResultFragment(bundle);
						}
					}, "1");
				}
			} else {
				// A failed verification only shows the server message, and the entered fields stay
				// as they are.
				final SweetAlertDialog dialog = new SweetAlertDialog(getActivity());
				dialog.setTitleText(getString(R.string.app_name));
				dialog.setContentText(request.getMsg(), 1);
				dialog.show();
				dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						dialog.dismiss();
					}
				}, "1");
			}
		} else if (request instanceof QueryDetailInfoRequest) {
			// A successful detail query is stored in HomeMessenger's static fields and clears
			// detailPending. It fills name and ID using the same six-plus-four ID masking as
			// onCreateView, and exceptions leave the fields unchanged.
			if (request.isSuccess())
			{
				HomeMessenger.detailPending = false;
				HomeMessenger.queryDetail = (QueryDetailInfoRequest) request;
				userNameEdit.setEnabled(false);
				userIdEdit.setEnabled(false);
				try {
					userNameEdit.setText(HomeMessenger.queryDetail.legalPerson);
					String name = HomeMessenger.queryDetail.identityNo;
					String name1 = name.substring(0,6);
					String name2 = name.substring(name.length()-4,name.length());
					for (int i = 0 ;i<name.length()-9;i++){
						name1=name1+"*";
					}
					name1=name1+name2;
					userIdEdit.setText(name1);
				}catch (Exception e){

				}

			}
			else
			{
				final SweetAlertDialog dialog = new SweetAlertDialog(getActivity());
				dialog.setTitleText(getString(R.string.app_name));
				dialog.setContentText(request.getMsg(), 1);
				dialog.show();
				dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
				{

					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog)
					{
						dialog.dismiss();
					}
				}, "1");
			}
		}

		// The base handler runs for every request type after the branches above.
		super.onSuccess(request);
	}

	@Override
	public void onFailure()
	{
		// One generic network-error dialog covers any request. Confirming it cancels the countdown
		// and restores the get-code button, even when the failed request was not a code request.
		final SweetAlertDialog dialog = new SweetAlertDialog(getActivity());
		dialog.setTitleText(getString(R.string.app_name));
		dialog.setContentText("网络异常，请稍候重试", 1);
		dialog.show();
		dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
		{

			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog)
			{
				dialog.dismiss();
				((HomePageActivity) getActivity()).cancelCountdown();
				showGetCodeButton();
			}
		}, "1");
		super.onFailure();
	}

}
