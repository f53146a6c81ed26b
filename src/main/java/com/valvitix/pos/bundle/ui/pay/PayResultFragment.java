/*
 * Runs one card payment on a progress screen and shows its outcome. onCreateView fills a TransData
 * from the fragment arguments, wraps it in a TransRequest and a NetAsyncTask, then posts what=0 to
 * its own handler one second later; that message highlights step two and starts the task. The task
 * reports back through onSuccess, onFailure or onCancel2. onSuccess marks step three, then posts
 * what=1 (success, open the trade detail) or what=2 (server-reported failure, show its message)
 * one second later, while onFailure shows a connection error at once. The signature bytes and the
 * clickable flag are shared between building the request and these callbacks.
 */
package com.valvitix.pos.bundle.ui.pay;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvitix.pos.bundle.MyApplication;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.TransRequest;
import com.valvitix.pos.bundle.net.request.TransRequest.TransData;
import com.valvitix.pos.bundle.ui.home.HomePageActivity;
import com.valvitix.pos.bundle.ui.trade.TradeActivity;
import com.valvitix.pos.bundle.ui.trade.TradeQueryFragment;
import com.valvitix.pos.bundle.utils.AppPreferences;

/**
 * Implements NetHttpResponseHandler so the task created in onCreateView calls back into this same
 * instance; the views bound in onCreateView must exist before any callback arrives.
 */
@SuppressLint("NewApi")
public final class PayResultFragment extends Fragment implements NetAsyncTask.NetHttpResponseHandler {
	protected MyApplication app;
	protected NetAsyncTask netTask;
	protected TextView leftText;
	protected TextView rightText;
	protected TextView titleText;
	private View rootView = null;
	private LinearLayout layoutOne;
	private LinearLayout layoutTwo;
	private LinearLayout layoutThree;
	private TextView textOne;
	private TextView textTwo;
	private TextView textThree;
	private ImageView dotImageOne;
	private ImageView dotImageTwo;
	private ImageView threeImage;
	private TextView threeText;
	private Button threeButton;
	private AnimationDrawable animationOne;
	private AnimationDrawable animationTwo;
	/**
	 * Main-thread handler keyed by msg.what: 0 starts the request, 1 leaves for the trade detail
	 * after success, 2 shows a failure message; other values fall through to default and only
	 * reach super.handleMessage.
	 */
	private Handler handler;
	private Bundle arguments;
	private static String placeholder = "";
	/**
	 * Raw signature bytes read from the arguments while the request is built; they are
	 * Base64-encoded into transData.sign and later attached to the TradeRecord handed to the
	 * detail screen.
	 */
	private byte[] signature = null;
	/**
	 * Set to false on the first tap of threeButton in the failure paths, so later taps do not call
	 * finish again.
	 */
	private boolean clickable = true;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = LayoutInflater.from(getActivity()).inflate(R.layout.home_page_input_password_fragment, null, false);
		// Binds the header views here because titleText is written further down in this method.
		bindViews(rootView);
		app = (MyApplication) getActivity().getApplication();
		layoutOne = (LinearLayout) rootView.findViewById(R.id.layout_one);
		layoutTwo = (LinearLayout) rootView.findViewById(R.id.layout_two);
		layoutThree = (LinearLayout) rootView.findViewById(R.id.layout_three);
		// All three step layouts start hidden; the initial state set after the handler is created
		// then shows layoutTwo.
		layoutOne.setVisibility(View.GONE);
		layoutTwo.setVisibility(View.GONE);
		layoutThree.setVisibility(View.GONE);
		textOne = (TextView) rootView.findViewById(R.id.tv_text_01);
		textTwo = (TextView) rootView.findViewById(R.id.tv_text_02);
		textThree = (TextView) rootView.findViewById(R.id.tv_text_03);
		dotImageOne = (ImageView) rootView.findViewById(R.id.jiao_yi_dian_01);
		dotImageTwo = (ImageView) rootView.findViewById(R.id.jiao_yi_dian_02);
		threeImage = (ImageView) rootView.findViewById(R.id.three_img);
		threeText = (TextView) rootView.findViewById(R.id.three_text);
		threeButton = (Button) rootView.findViewById(R.id.three_btn);
		bindViews(rootView);
		titleText.setText("处理结果");
		handler = new Handler() {
			@Override
			public final void handleMessage(Message msg) {
				switch (msg.what) {
				// Step two: textTwo turns green with the highlighted background, the other step
				// labels turn grey, the network task starts, and the moving dots switch from the
				// first gap to the second.
				case 0:
					layoutOne.setVisibility(View.GONE);
					layoutTwo.setVisibility(View.VISIBLE);
					layoutThree.setVisibility(View.GONE);
					textTwo.setBackgroundResource(R.drawable.yuan_lv_line);
					textTwo.setTextColor(Color.parseColor("#1cbf1a"));
					textOne.setBackgroundResource(R.drawable.yang_hui_bg);
					textOne.setTextColor(Color.parseColor("#575757"));
					textThree.setBackgroundResource(R.drawable.yang_hui_bg);
					textThree.setTextColor(Color.parseColor("#575757"));
					// netTask is assigned in both branches of onCreateView before message 0 is
					// posted.
					netTask.startTask();
					if (animationOne != null) {
						animationOne.stop();
					}
					if (animationTwo != null) {
						animationTwo.start();
					}
					break;
				case 1:
					// msg.obj is the TransRequest passed from onSuccess; its result becomes the
					// TradeRecord handed to TradeActivity.
					final BaseRequest response = (BaseRequest) msg.obj;
					Bundle bundle = new Bundle();
					TradeQueryFragment.TradeRecord tradeData = ((TransRequest) response).getResult();
					tradeData.signature = signature;
					bundle.putSerializable("tradeItem", tradeData);
					// tradeDateTime must be at least 19 characters, with the date in characters 0-9
					// and the time in 11-18. Character 10, the separator, is skipped. A shorter
					// value throws StringIndexOutOfBoundsException.
					String mTime = tradeData.tradeDateTime.substring(11, 19);
					String date = tradeData.tradeDateTime.substring(0, 10);
					// The record's merchantName and merchantNo are set from the application's
					// terminal id and order number.
					tradeData.merchantName=app.getTerminalId();
					tradeData.merchantNo=app.getOrderNumber();
					bundle.putString("mTime", mTime);
					bundle.putString("date", date);
					// dateTime joins the two substrings with one space, so ten date characters, a
					// space and eight time characters give 19 characters.
					bundle.putString("dateTime", date + " " + mTime);
					TradeActivity.startOutsideTrade(getActivity(), bundle);
					// The current activity is finished after TradeActivity is started; then "00"
					// is sent through HomePageActivity.cyHelper and HomePageActivity.uiHandler
					// receives what=4.
					getActivity().finish();
					HomePageActivity.cyHelper.sendBankData("00");

					Message message2 = new Message();
					message2.what = 4;
					HomePageActivity.uiHandler.sendMessage(message2);
					break;
				case 2:
					// msg.obj is the String that onSuccess passed from response.getMsg().
					String readCode = (String) msg.obj;
					if (readCode.equals("终端未签到")) {
						readCode = "首次绑定机具，请于绑定机具30分钟后交易";
					}
					layoutOne.setVisibility(View.GONE);
					layoutTwo.setVisibility(View.GONE);
					layoutThree.setVisibility(View.VISIBLE);
					threeImage.setBackgroundResource(R.drawable.dialgo_icon);
					threeText.setText(readCode);
					titleText.setText("处理结果");
					// Sends "1" through cyHelper, where the success path sends "00".
					HomePageActivity.cyHelper.sendBankData("1");
					threeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public final void onClick(View arg0) {
							if (clickable) {
								clickable = false;
								getActivity().finish();
							}
						}
					});
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};

		// Initial state before the request runs: layoutTwo visible, textOne highlighted as the
		// current step, and the first dot animation running; animationTwo is only loaded here and
		// is started by message 0.
		layoutOne.setVisibility(View.GONE);
		layoutTwo.setVisibility(View.VISIBLE);
		layoutThree.setVisibility(View.GONE);
		textOne.setBackgroundResource(R.drawable.yuan_lv_line);
		textOne.setTextColor(Color.parseColor("#1cbf1a"));
		textTwo.setBackgroundResource(R.drawable.yang_hui_bg);
		textTwo.setTextColor(Color.parseColor("#575757"));
		textThree.setBackgroundResource(R.drawable.yang_hui_bg);
		textThree.setTextColor(Color.parseColor("#575757"));
		dotImageOne.setImageResource(R.drawable.jiao_yi_dian_anim);
		animationOne = (AnimationDrawable) dotImageOne.getDrawable();
		animationOne.start();
		dotImageTwo.setImageResource(R.drawable.jiao_yi_dian_anim);
		animationTwo = (AnimationDrawable) dotImageTwo.getDrawable();
		MyApplication application = (MyApplication) getActivity()
				.getApplication();
		// getArguments must not be null, because every request field below is read from it.
		arguments = getArguments();
		TransData transData = new TransData();

		String pan = arguments.getString("pan");
		// 设备序列号不以"650"开头时按Smit设备上送，否则按JHL设备上送
		if (!app.getSessionToken().subSequence(0, 3).equals("650")) {
			// A type_card other than 0 or 1 leaves transData with its default field values, yet
			// the request below is still built and sent.
			switch (arguments.getInt("type_card")) {
			case 0:// 这是处理磁条卡
				signature = arguments.getByteArray("signature");
				transData.username = AppPreferences.getInstance(getActivity())
						.getPhoneNumber();
				transData.amount = arguments.getString("amount");
				transData.prdtName = arguments.getString("commodity_name");
				transData.posCati = "";
				// posSn is the first 12 characters of the session token, so the token must be at
				// least 12 characters long here.
				transData.posSn = app.getSessionToken().substring(0, 12);
				transData.pan = pan;
				transData.pin = arguments.getString("pin");
				transData.track2 = arguments.getString("track2");
				transData.track3 = "";
				transData.randomKey = "";
				transData.currencyType = "CNY";
				transData.coordinate = application.getLocationString();
				transData.reserved20 = "Smit";
				// psamId depends only on the card kind and whether a PIN was entered: 022 without
				// a PIN and 021 with one for magnetic stripe, and 052 and 051 for IC cards.
				if (TextUtils.isEmpty(transData.pin)) {
					transData.psamId = "022";
				} else {
					transData.psamId = "021";
				}
				transData.type = "1";
				transData.img = "";
				// Flag 0 is Base64.DEFAULT, so the text is standard Base64 with a line break after
				// every 76 output characters.
				transData.sign = Base64
						.encodeToString(signature, 0);
				transData.cardAcceptorId = "";
				transData.remarks = "";
				transData.reserved21 = "";

				System.out.println("o000----" + transData.psamId);

				break;

			case 1:// 这是处理IC卡
				signature = arguments.getByteArray("signature");
				transData.username = AppPreferences.getInstance(getActivity())
						.getPhoneNumber();
				transData.amount = arguments.getString("amount");
				transData.prdtName = arguments.getString("commodity_name");
				transData.posCati = "";
				transData.posSn = app.getSessionToken().substring(0, 12);
				transData.pan = pan;
				transData.pin = arguments.getString("pin");
				transData.track2=arguments.getString("track2");
				transData.track3 = "";
				transData.randomKey = "";
				transData.currencyType = "CNY";
				transData.coordinate = application.getLocationString();
				transData.reserved20 = "Smit";
				if (TextUtils.isEmpty(transData.pin)) {
					transData.psamId = "052";
				} else {
					transData.psamId = "051";
				}
				transData.type = "1";
				transData.img = "";
				transData.sign = Base64
						.encodeToString(signature, 0);
				transData.cardAcceptorId = "";
				transData.remarks = "";
				transData.reserved21 = "";
				// Only the IC request carries field23, taken from the "wenty_three" argument.
				transData.field23 = arguments.getString("wenty_three");
				System.out.println("IC卡上传数据" + transData.psamId);
				break;
			
			default:
				break;
			}
			// The last constructor argument is "fidfive" in this branch and "track55" in the
			// other.
			TransRequest transRequest = new TransRequest(getActivity(),
					transData, app.getSessionToken(),arguments.getString("fidfive"));
			// Any earlier task is cancelled before being replaced, so the fragment holds one
			// request task at a time.
			cancelNetTask();
			netTask = new NetAsyncTask(getActivity(), transRequest, this,
					false, null, "处理中...");
			Message message = new Message();
			message.what = 0;
			// Message 0 runs after one second, so the request starts then and not while
			// onCreateView is still running.
			handler.sendMessageDelayed(message, 1000);
		} else {
			// Here the card kind comes from the string argument "cardType", which must be present;
			// a value other than "0" or "1" again leaves transData with default fields but still
			// sends the request.
			if (arguments.getString("cardType").equals("0")) {// 处理磁条卡
				signature = arguments.getByteArray("signature");
				transData.username = AppPreferences.getInstance(getActivity())
						.getPhoneNumber();
				transData.amount = arguments.getString("amount");
				transData.prdtName = arguments.getString("goodsName");
				transData.posCati = "";
				// Serial, PAN and PIN come from the arguments snData, strPan and strPin instead of
				// the session token.
				transData.posSn = arguments.getString("snData");
				transData.pan = arguments.getString("strPan");
				transData.pin = arguments.getString("strPin");
				transData.track2 = arguments.getString("track2");
				transData.track3 = "";
				transData.randomKey = arguments.getString("randomkey");
				transData.currencyType = "CNY";
				transData.coordinate = application.getLocationString();
				transData.reserved20 = "JHL";
				if (TextUtils.isEmpty(transData.pin)) {
					transData.psamId = "022";
				} else {
					transData.psamId = "021";
				}
				transData.type = "1";
				transData.img = "";
				transData.sign = Base64
						.encodeToString(signature, 0);
				transData.cardAcceptorId = "";
				transData.remarks = "";
				transData.reserved21 = "";

				System.out.println("o000----" + transData.psamId);

			} else if (arguments.getString("cardType").equals("1")) {// 处理IC卡
				signature = arguments.getByteArray("signature");
				transData.username = AppPreferences.getInstance(getActivity())
						.getPhoneNumber();
				transData.amount = arguments.getString("amount");
				transData.prdtName = arguments.getString("goodsName");
				transData.posCati = "";
				transData.posSn = arguments.getString("snData");
				transData.pan = arguments.getString("strPan");
				transData.pin = arguments.getString("strPin");
				// For IC cards track2 is a newline-separated list of label:value pairs; with
				// track2 "A" and randomkey "B" it starts
				// "encTrack2Eq:A\nencTrack2EqRandomNumber:B\nmaskedPAN:..." and ends with the 5F34
				// line from strNo23.
				transData.track2 = "encTrack2Eq:" + arguments.getString("track2")
						+ "\n" + "encTrack2EqRandomNumber:"
						+ arguments.getString("randomkey") + "\n" + "maskedPAN:"
						+ arguments.getString("strPan") + "\n"
						+ "onlineMessageKsn:" + arguments.getString("snData") + "\n"
						+ "encOnlineMessage:" + arguments.getString("track55")+"\n"+"5F34:"+arguments.getString("strNo23");
				transData.track3 = "";
				transData.randomKey = arguments.getString("randomkey");
				transData.currencyType = "CNY";
				transData.coordinate = application.getLocationString();
				transData.reserved20 = "JHL";
				if (TextUtils.isEmpty(transData.pin)) {
					transData.psamId = "052";
				} else {
					transData.psamId = "051";
				}
				transData.type = "1";
				transData.img = "";
				transData.sign = Base64
						.encodeToString(signature, 0);
				transData.cardAcceptorId = "";
				transData.remarks = "";
				transData.reserved21 = "";
				// field23 repeats strNo23, the value already placed on the 5F34 line of track2.
				transData.field23 = arguments.getString("strNo23");
				System.out.println("IC卡上传数据" + transData.psamId);
			}
			// The serial passed here comes from the application, while transData.posSn above
			// comes from "snData".
			TransRequest transRequest = new TransRequest(getActivity(),
					transData, app.getSessionToken(),
					arguments.getString("track55"));
			// As in the other branch, the old task is cancelled before the new one is created and
			// message 0 is queued.
			cancelNetTask();
			netTask = new NetAsyncTask(getActivity(), transRequest, this,
					false, null, "处理中...");
			Message message = new Message();
			message.what = 0;
			handler.sendMessageDelayed(message, 1000);
		}
		return rootView;
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		// Leaving within the delay sends no payment (0) and opens no detail from a closed screen (1).
		handler.removeMessages(0);
		handler.removeMessages(1);
	}

	/**
	 * Looks up the shared header views; the left header text is always hidden.
	 */
	private void bindViews(View currentView) {
		leftText = (TextView) currentView.findViewById(R.id.tv_left);
		rightText = (TextView) currentView.findViewById(R.id.tv_right);
		titleText = (TextView) currentView.findViewById(R.id.tv_title);
		leftText.setVisibility(View.GONE);
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * cancel(true) may interrupt a running request; the field is then cleared so a later call is a
	 * no-op.
	 */
	private void cancelNetTask() {
		if (netTask != null) {
			netTask.cancel(true);
			netTask = null;
		}
	}

	@Override
	public final void onSuccess(final BaseRequest response) {
		// 当交易成功的时候
		if (response.isSuccess()) {
			// Both outcomes first mark textThree as the current step and show the outcome text;
			// the screen change that follows comes from the delayed message.
			layoutOne.setVisibility(View.GONE);
			layoutTwo.setVisibility(View.VISIBLE);
			layoutThree.setVisibility(View.GONE);
			textThree.setBackgroundResource(R.drawable.yuan_lv_line);
			textThree.setTextColor(Color.parseColor("#1cbf1a"));
			textThree.setText("交易成功");
			textOne.setBackgroundResource(R.drawable.yang_hui_bg);
			textOne.setTextColor(Color.parseColor("#575757"));
			textTwo.setBackgroundResource(R.drawable.yang_hui_bg);
			textTwo.setTextColor(Color.parseColor("#575757"));
			Message message = new Message();
			message.what = 1;
			message.obj = response;
			// The detail screen opens one second later through message 1, which also adds the
			// merchant fields and date strings.
			handler.sendMessageDelayed(message, 1000);
			// This listener opens the detail right away with only the record and signature,
			// without the merchant fields or date strings that message 1 adds.
			threeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					
					Bundle bundle = new Bundle();
					TradeQueryFragment.TradeRecord tradeData = ((TransRequest) response).getResult();
					tradeData.signature = signature;
					bundle.putSerializable("tradeItem", tradeData);
					TradeActivity.startOutsideTrade(getActivity(), bundle);
					getActivity().finish();
				}
			});
		} else {
			layoutOne.setVisibility(View.GONE);
			layoutTwo.setVisibility(View.VISIBLE);
			layoutThree.setVisibility(View.GONE);
			textThree.setBackgroundResource(R.drawable.yuan_lv_line);
			textThree.setTextColor(Color.parseColor("#1cbf1a"));
			textThree.setText("交易失败");
			textOne.setBackgroundResource(R.drawable.yang_hui_bg);
			textOne.setTextColor(Color.parseColor("#575757"));
			textTwo.setBackgroundResource(R.drawable.yang_hui_bg);
			textTwo.setTextColor(Color.parseColor("#575757"));
			Message message = new Message();
			message.what = 2;
			// The handler casts msg.obj to String for case 2, so getMsg must return a String.
			message.obj = response.getMsg();
			handler.sendMessageDelayed(message, 1000);
			// Tapping finishes the activity once; clickable blocks repeats.
			threeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					if (clickable) {
						clickable = false;
						getActivity().finish();
					}
				}
			});
		}
	}

	@Override
	public final void onCancel2() {
	}

	@Override
	public final void onFailure() {
		// A connection failure switches to layoutThree at once, without the one-second delay the
		// onSuccess paths use, and sends nothing through cyHelper.
		layoutOne.setVisibility(View.GONE);
		layoutTwo.setVisibility(View.GONE);
		layoutThree.setVisibility(View.VISIBLE);
		threeText.setText("服务器连接失败");
		// Same single-use finish button as the server-failure path.
		threeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (clickable) {
					clickable = false;
					getActivity().finish();
				}
			}
		});
	}
}
