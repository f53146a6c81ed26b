/*
 * Lets the user pick one merchant from a fetched merchant list and then starts a payment for the
 * chosen one. onCreateView fetches the list through NetAsyncTask. onSuccess filters the list and
 * binds MerchantListAdapter, and onItemClick records the tapped merchant. The adapter marks the
 * row whose merchantName equals app.getPassword(), so the selection is kept both in the app object
 * and in selectedMerchant. Confirming copies the merchant into the app, notifies the home screen,
 * closes this screen and sends the payment to one of three reader paths, chosen by the terminal
 * number's prefix.
 */
package com.valvitix.pos.bundle.ui.pay;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TextView;

import com.valvitix.pos.bundle.BaseFragment;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.GetMerchantsRequest;
import com.valvitix.pos.bundle.ui.home.HomePageActivity;
import com.valvitix.pos.bundle.ui.home.HomeUserInfoFragment;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;
import com.valvitix.pos.bundle.utils.AppPreferences;
import com.valvitix.pos.bundle.utils.BleCardReader;
import com.valvitix.pos.bundle.utils.MerchantInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class MerchantSwitchFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {
	private ListView merchantListView;
	private LayoutInflater inflater;
	/**
	 * Stays null until the first successful fetch; when only the view is recreated, the kept list
	 * is rebound without a new request.
	 */
	private List<GetMerchantsRequest.MerchantInfo> merchantList;
	private BaseAdapter adapter;
	/**
	 * Screen width in pixels, used to size each row's name column.
	 */
	private int screenWidth;
	private CheckBox rememberCheckBox;
	private TextView hintText;
	private LinearLayout merchantLayout;
	/**
	 * Set by a row tap or, as a side effect, by getView when it draws the row already marked in
	 * the app; confirm does nothing while it is null.
	 */
	private GetMerchantsRequest.MerchantInfo selectedMerchant;
	/**
	 * Static, so it outlives the view; onDestroyView clears its queue and replaces it with a plain
	 * Handler that ignores what 0.
	 */
	public static Handler resultHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View v = inflater.inflate(R.layout.f_merchant_switch, null);

		initTitleBar(v);

		titleText.setText("商户选择");
		titleRight.setText("确认");
		titleRight.setOnClickListener(this);
		merchantListView = (ListView) v.findViewById(R.id.lv_list);

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;

		merchantLayout = (LinearLayout) v
				.findViewById(R.id.layout_merchant_check);
		rememberCheckBox = (CheckBox) v
				.findViewById(R.id.cb_remember_merchant);
		hintText = (TextView) v.findViewById(R.id.text_hint_merchant);
		merchantLayout.setOnClickListener(this);

		merchantListView.setOnItemClickListener(this);
		// A message with what 0 closes the screen through the activity's back press, but only
		// while the fragment is added; any exception there is swallowed, and any other what is
		// ignored.
		resultHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:

					try {

						if (MerchantSwitchFragment.this.isAdded()) {
							getActivity().onBackPressed();
							Log.d("我去   ", app.getPassword());
						}
					} catch (Exception e) {

					}

					break;
				}
				super.handleMessage(msg);
			}

		};
		// The first creation fetches the merchants behind a waiting dialog, and this fragment
		// receives onSuccess or onFailure.
		if (merchantList == null) {
			GetMerchantsRequest request = new GetMerchantsRequest(
					getActivity(), getOrderId(),
					app.getOrderNumber());

			asyncTask = new NetAsyncTask(getActivity(), request, this,
					true, "", getString(R.string.waiting));
			asyncTask.startTask();
		} else {
			// A list kept from an earlier fetch is rebound directly.
			adapter = new MerchantListAdapter();
			merchantListView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onDestroyView() {
		// Pending messages are dropped and the handler replaced, so a late what 0 no longer
		// reaches this detached fragment.
		if (resultHandler != null) {
			resultHandler.removeCallbacksAndMessages(null);
		}
		resultHandler = new Handler();
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == titleRight) {
			// Nothing happens until a merchant is chosen, either by a tap or by the default mark
			// set in getView.
			if (selectedMerchant != null) {
				// The merchant's fields are copied into the app under these setters' names; the
				// terminal number stored as the session token drives the routing below.
				app.setSessionToken(selectedMerchant.posSn);
				app.setTerminalId(selectedMerchant.merchantName);
				app.setOrderNumber(selectedMerchant.customerNo);
				app.setPassword(selectedMerchant.merchantName);
				app.setPosRate(selectedMerchant.fee);// 费率
				app.setTradeType(selectedMerchant.upperLimitFee);// 封顶费用

				HomeUserInfoFragment.shouldRefresh = true;
				// shouldRefresh and a what 10 message ask the home screen to refresh, and the
				// screen closes before the payment is launched.
				Message msg = new Message();
				msg.what = 10;
				HomePageActivity.uiHandler.sendMessage(msg);
				getActivity().onBackPressed();
				// This snapshot of the merchant is saved to preferences only when the remember box
				// is ticked; its address field holds the terminal number.
				MerchantInfo info = new MerchantInfo();
				info.setAccount(selectedMerchant.fee);// 费率
				info.setRemark("true");
				info.setCode(selectedMerchant.merchantName);
				info.setPhone(selectedMerchant.customerNo);
				info.setName(app.getOrderId());
				info.setAddress(selectedMerchant.posSn);
				info.setBank(selectedMerchant.upperLimitFee);

				if (rememberCheckBox.isChecked()) {
					AppPreferences.getInstance(getActivity())
							.updateMerchantList(getActivity(), info, true);
				}
				// Routing by terminal number: "201" with more than 13 characters passes its first
				// 14 to startPayByName as BBPOS_JY, "AC" with more than 9 uses the Bluetooth
				// reader, and "041" with more than 11 uses the other helper. A "201" number of 10
				// to 13 characters fits no branch, so no payment starts.
				if (app.getSessionToken().length() > 13 && "201"
						.equals(app.getSessionToken().subSequence(0, 3))) {
					PayActivity.startPayByName(getActivity(), (String) app
							.getSessionToken().subSequence(0, 14), "BBPOS_JY",
							getArguments().getString(
									"consume_amount"), getArguments()
									.getString(
											"consume_product_name"));
				} else if (app.getSessionToken().length() > 9 && "AC"
				.equals(app.getSessionToken().subSequence(0, 2))) {
					// With the reader connected, the inquiry screen opens at once and the
					// transaction starts on a background thread after 500 ms; the loop body runs
					// exactly once.
					if (BleCardReader.bleController.isConnected()) {
						app.setPayType(-1);
						PayActivity.startPayWithInquiry(getActivity(),
								getArguments().getString(
										"consume_amount"), getArguments()
								.getString(
										"consume_product_name"), "",
								"交易");

						new Thread() {
							boolean running = true;

							public void run() {

								for (int i = 0; i <= 0; i++) {
									if (running) {
										try {
											Thread.sleep(500);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										HomePageActivity.acHelper
												.startTransaction(getArguments().getString(
														"consume_amount"),
														"00",
														getArguments().getString(
																"consume_product_name"));
									}
								}
								running = false;
							}
						}.start();

					} else {
						// Without a connection, the first 10 characters of the terminal number
						// open the pay screen in AC mode.
						PayActivity.startPayByName(
								getActivity(),
								info.getAddress().subSequence(0, 10).toString(),
								"AC",
								getArguments().getString(
										"consume_amount"),
								getArguments().getString(
										"consume_product_name"));
					}
				} else if (app.getSessionToken().length() > 11 && "041"
				.equals(app.getSessionToken().subSequence(0, 3))) {
					// Each link in the chain is checked, so a missing helper or device falls back
					// to the pay screen instead of throwing.
					if (HomePageActivity.cyHelper != null
							&& HomePageActivity.cyHelper.smit != null
							&& HomePageActivity.cyHelper.smit.isConnected()) {
						app.setPayType(-1);
						PayActivity.startPayWithInquiry(getActivity(),
								getArguments().getString(
										"consume_amount"), getArguments()
								.getString(
										"consume_product_name"), "",
								"交易");

						// consume_amount must parse as a number, so "12.50" gives 12.5; a missing
						// or non-numeric value throws here.
						Double consume = Double.parseDouble(getArguments()
								.getString("consume_amount"));

						HomePageActivity.cyHelper.setExtras(getArguments());
						HomePageActivity.cyHelper.startTransaction(consume, 0, getArguments()
								.getString("consume_product_name"));

					} else {
						// The fallback opens the pay screen in GW mode with the first 12
						// characters of the terminal number.
						Bundle b = new Bundle();
						b.putString("name", (String) app.getSessionToken()
								.subSequence(0, 12));
						b.putString("how", "GW");
						b.putString(
								"consume_amount",
								getArguments().getString(
										"consume_amount"));
						b.putString(
								"consume_product_name",
								getArguments().getString(
										"consume_product_name"));
						PayActivity.startPayByName(
								getActivity(),
								(String) app.getSessionToken().subSequence(0,
										12), "GW", getArguments().getString(
										"consume_amount"),
								getArguments().getString(
										"consume_product_name"));
					}
				}
			}
		} else if (merchantLayout == v) {
			// The whole row toggles the remember box, so a tap anywhere on it flips its state.
			if (rememberCheckBox.isChecked()) {
				rememberCheckBox.setChecked(false);
			} else {
				rememberCheckBox.setChecked(true);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
		// The tapped merchant's name is written through setPassword, which getView compares
		// against, so the redraw moves the radio mark to this row.
		selectedMerchant = merchantList.get(pos);

		app.setTransactionCallback(selectedMerchant);
		app.setPassword(selectedMerchant.merchantName);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onSuccess(BaseRequest response) {
		if (response.isSuccess()) {
			List<GetMerchantsRequest.MerchantInfo> temp = ((GetMerchantsRequest) response)
					.getMerchants();
			// A null or empty reply leaves merchantList and the adapter unchanged; a non-empty one
			// is filtered and replaces them even if nothing passes the filter.
			if (temp != null && temp.size() > 0) {
				List<GetMerchantsRequest.MerchantInfo> merchantsTemp = new ArrayList<GetMerchantsRequest.MerchantInfo>();
				// Two merchant names are dropped, along with terminal numbers that are empty, the
				// text "null", or 9 characters or shorter; "AC12345678", with 10 characters,
				// passes.
				for (int i = 0; i < temp.size(); i++) {
					// 只保留终端编号有效且前缀为201、041或AC的商户
					if (!temp.get(i).merchantName.equals("快捷商户")
							&& !temp.get(i).merchantName.equals("微信商户")&&!temp.get(i).posSn.equals("")&&!temp.get(i).posSn.equals("null")&&temp.get(i).posSn.length()>9&&("201"
							.equals(temp.get(i).posSn.subSequence(0, 3))||"041"
							.equals(temp.get(i).posSn.subSequence(0, 3))||"AC"
							.equals(temp.get(i).posSn.subSequence(0, 2)))) {

						merchantsTemp.add(temp.get(i));
					}
				}
				merchantList = merchantsTemp;
				adapter = new MerchantListAdapter();
				merchantListView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		} else {
			// Codes "t" and "n" suppress the error dialog; any other failing code shows the server
			// message.
			if (!response.getCode().equals("t")
					&& !response.getCode().equals("n")) {
				final SweetAlertDialog alertDialog = new SweetAlertDialog(getActivity());
				alertDialog.setTitleText(getString(R.string.app_name));
				alertDialog.setContentText(response.getMsg(), 1);
				alertDialog.show();
				alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						alertDialog.dismiss();
					}
				}, "1");
			}
		}
		// The base handling runs after the list or the dialog has been shown.
		super.onSuccess(response);
	}

	@Override
	public void onFailure() {
		// Any network failure shows a fixed retry message before the base class handling runs.
		final SweetAlertDialog alertDialog = new SweetAlertDialog(getActivity());
		alertDialog.setTitleText(getString(R.string.app_name));
		alertDialog.setContentText("网络异常，请稍候再试。", 1);
		alertDialog.show();
		alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				alertDialog.dismiss();
			}
		}, "1");
		super.onFailure();
	}

	/**
	 * Reads merchantList directly, so it is only created once that list is non-null.
	 */
	private final class MerchantListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return merchantList.size();
		}

		@Override
		public Object getItem(int pos) {
			return merchantList.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View v, ViewGroup arg2) {
			// Inflates a new row on every call and ignores the recycled view.
			v = inflater.inflate(R.layout.f_merchant_switch_item, null);

			TextView nameText = (TextView) v
					.findViewById(R.id.tv_merchant_name);
			TextView userNameText = (TextView) v.findViewById(R.id.tv_pos_no);
			TextView payRate = (TextView) v.findViewById(R.id.tv_pos_rate);

			LinearLayout merchantItemLayout = (LinearLayout) v
					.findViewById(R.id.layout_merchant_item);

			ViewGroup.MarginLayoutParams simpleLLP = new ViewGroup.MarginLayoutParams(
					merchantItemLayout.getLayoutParams());
			TableLayout.LayoutParams lp = new TableLayout.LayoutParams(simpleLLP);

			// The name column gets half the screen plus 20 pixels, so a 1080-pixel screen gives
			// 560.
			lp.width = (screenWidth / 2 + 20);
			nameText.setLayoutParams(lp);

			nameText.setText(merchantList.get(pos).merchantName);

			if (merchantList.get(pos).fee != null) {
				// fee is a fraction shown as a percent: "0.0055" becomes 0.55 and formats as
				// "0.55".
				float i = Float.valueOf(merchantList.get(pos).fee) * 100;
				DecimalFormat decimalFormat = new DecimalFormat("##0.00");
				String temp = decimalFormat.format(i);

				// The colour ranges assume a five-character rate such as "0.55%": characters 0 to
				// 5 are orange and the rest grey. With a cap, " |" at 5 to 7 is grey and the cap
				// after it orange, with a "0" appended, so cap "2" shows as "0.55% | 20".
				if (merchantList.get(pos).upperLimitFee.equals("")) {
					String text = temp + "% | ---     ";
					SpannableStringBuilder tempString = new SpannableStringBuilder(
							text);
					tempString.setSpan(new ForegroundColorSpan(Color
							.parseColor("#fb820f")), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					tempString.setSpan(new ForegroundColorSpan(Color
							.parseColor("#a8a8a8")), 5, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					payRate.setText(tempString);
				}
				else {
					String text = temp
							+ "% | "
							+ merchantList.get(pos).upperLimitFee + "0";
					SpannableStringBuilder tempString = new SpannableStringBuilder(
							text);
					tempString.setSpan(new ForegroundColorSpan(Color
							.parseColor("#fb820f")), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					tempString.setSpan(new ForegroundColorSpan(Color
							.parseColor("#a8a8a8")), 5, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					tempString.setSpan(new ForegroundColorSpan(Color
							.parseColor("#fb820f")), 7, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					payRate.setText(tempString);
				}

				// The terminal label is only set inside the fee check, so rows with a null fee
				// keep the layout's default text.
				if (!"".equals(merchantList.get(pos).posSn)) {

					userNameText.setText("终端编号：" + merchantList.get(pos).posSn);
				} else
					userNameText.setText("");
			}
			RadioButton radioBtn = (RadioButton) v
					.findViewById(R.id.rb_selected);

			// The mark follows app.getPassword(), and drawing the matching row also sets
			// selectedMerchant, so a merchant marked earlier can be confirmed without a tap. When
			// the stored name is one of the two names filtered out in onSuccess, row 0 is marked
			// and chosen as the default.
			if (app.getPassword() != null
					&& app.getPassword().equals(merchantList.get(pos).merchantName)) {
				radioBtn.setVisibility(View.VISIBLE);
				selectedMerchant = merchantList.get(pos);
			} else if ("微信商户".equals(app.getPassword())||"快捷商户".equals(app.getPassword())) {
				if (pos == 0) {
					radioBtn.setVisibility(View.VISIBLE);
				}
				else
					radioBtn.setVisibility(View.INVISIBLE);
				selectedMerchant = merchantList.get(0);
			} else {
				radioBtn.setVisibility(View.INVISIBLE);
			}

			return v;
		}
	}
}
