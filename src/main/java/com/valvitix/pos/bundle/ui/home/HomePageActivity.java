package com.valvitix.pos.bundle.ui.home;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valvitix.pos.bundle.BaseFragment;
import com.valvitix.pos.bundle.BaseFragmentActivity;
import com.valvitix.pos.bundle.MyApplication;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.AppUpdateRequest;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.GetMerchantsRequest;
import com.valvitix.pos.bundle.net.request.QueryBasicInfoNewRequest;
import com.valvitix.pos.bundle.net.request.QueryDetailInfoRequest;
import com.valvitix.pos.bundle.ui.login.PasswordSetFragment;
import com.valvitix.pos.bundle.ui.login.RegisterFragment;
import com.valvitix.pos.bundle.ui.pay.BankCardAddFragment;
import com.valvitix.pos.bundle.ui.pay.QuickPayFragment;
import com.valvitix.pos.bundle.ui.trade.TradeActivity;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;
import com.valvitix.pos.bundle.utils.AppPreferences;
import com.valvitix.pos.bundle.utils.AppUpdater;
import com.valvitix.pos.bundle.utils.BleCardReader;
import com.valvitix.pos.bundle.utils.MainBBposUtils;
import com.valvitix.pos.bundle.utils.SmitPosController;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Home screen after login: the account header, the tile grid, and the container the home screens
 * are shown in over the grid, each on the back stack. It holds the card-reader helpers and the
 * handler the other screens report to.
 */
public class HomePageActivity extends BaseFragmentActivity implements
		NetAsyncTask.NetHttpResponseHandler {
	/** Bundle keys of QuickPayHomeFragment: its type (0 no card, 1 WeChat, 2 Alipay, 3 Baidu
	 * wallet) and the merchant number to pay to. */
	public static String quilPayFragmentName = "quickPayType";
	public static String userIdKey = "consumeNumber";

	public static HomePageActivity instance;
	/** The home context that the pay screens hand back to MainBBposUtils when they close. */
	public static Activity appContext;
	public static Handler uiHandler;
	public static Handler handler;
	public static GridView homeGrid;
	public static MainBBposUtils bbposHelper;
	public static SmitPosController cyHelper;
	public static BleCardReader acHelper;
	/** Set by a tile when it opens its screen, cleared when that screen closes. */
	public static boolean itemBusy0, itemBusy1, itemBusy2, itemBusy3, itemBusy4, itemBusy5;
	public static boolean sessionFlag, ready, swipeActive, payBusy;

	MyApplication app;
	List<GetMerchantsRequest.MerchantInfo> merchantList = new ArrayList<GetMerchantsRequest.MerchantInfo>();
	GetMerchantsRequest.MerchantInfo selectedMerchant;
	String currentMerchantNo;
	BaseAdapter merchantAdapter;

	private ImageView tradeIcon;
	private ImageView userIcon;
	private View withdrawButton;
	private TextView userNameText;
	private TextView userPhoneText;
	private TextView balanceText;
	private TextView limitText;
	private Timer timer;
	private boolean countdownActive;
	private Bundle payArgs;

	/** Positions 0 to 8 of the grid click (here and in HomeFragment) follow this order. */
	static final Integer[] iconIds = { R.drawable.home_shua_ka,
			R.drawable.wu_ka_zhifu, R.drawable.zhuan_zhang,
			R.drawable.chong_zhi, R.drawable.wei_xin_zhifu,
			R.drawable.zhi_fu_bao, R.drawable.xin_yong_ka,
			R.drawable.da_e_xin_yong, R.drawable.jing_dong };
	private String[] tileNames = { "刷卡收款", "无卡支付", "转账汇款", "手机充值", "微信收款",
			"支付宝收款", "信用卡还款", "大额信用卡", "京东" };

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.f_new_home_page);
		app = (MyApplication) getApplication();
		instance = this;
		appContext = this;

		tradeIcon = (ImageView) findViewById(R.id.iv_trade);
		userIcon = (ImageView) findViewById(R.id.user_icon);
		userNameText = (TextView) findViewById(R.id.tv_user_name);
		userPhoneText = (TextView) findViewById(R.id.tv_user_phone);
		balanceText = (TextView) findViewById(R.id.tv_shou);
		limitText = (TextView) findViewById(R.id.tv_e_du);
		// The figures the login stored: amount, balance, merchant name and reader serial.
		balanceText.setText("￥" + app.getPayerName());
		limitText.setText("￥" + app.getMerchantId());
		userNameText.setText(app.getTerminalId());
		userPhoneText.setText(app.getSessionToken());
		tradeIcon.setOnClickListener(this);
		userIcon.setOnClickListener(this);
		userNameText.setOnClickListener(this);
		withdrawButton = findViewById(R.id.btn_withdraw);
		withdrawButton.setOnClickListener(this);

		List<Map<String, Object>> tiles = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < iconIds.length; i++) {
			Map<String, Object> tile = new HashMap<String, Object>();
			tile.put("icon", iconIds[i]);
			tile.put("name", tileNames[i]);
			tiles.add(tile);
		}
		homeGrid = (GridView) findViewById(R.id.grid_view);
		homeGrid.setAdapter(new SimpleAdapter(this, tiles, R.layout.home_page_item,
				new String[] { "icon", "name" }, new int[] { R.id.iv_img1, R.id.tv_text_home_name }));
		homeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A busy tile ignores taps until the screen it opened closes.
				switch (position) {
				case 0:
					if (!itemBusy0) {
						itemBusy0 = true;
						showConsumeFragment(false);
					}
					break;
				case 1:
					if (!itemBusy1) {
						itemBusy1 = true;
						showQuickPayFragment(0);
					}
					break;
				case 4:
					if (!itemBusy4) {
						itemBusy4 = true;
						showQuickPayFragment(1);
					}
					break;
				case 5:
					if (!itemBusy5) {
						itemBusy5 = true;
						showQuickPayFragment(2);
					}
					break;
				case 7:
					showToolbox();
					break;
				default:
					Toast.makeText(HomePageActivity.this,
							R.string.wait_to_online, Toast.LENGTH_SHORT).show();
					break;
				}
			}
		});

		// 1 and 4: the account or a trade changed, ask for the figures again; 10: a merchant or
		// reader was chosen, show it and ask for its figures; 0: show the merchant; 3: bind a
		// settlement card; 7: show an order; 13: a card was read, fill in its holder.
		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 10:
					userNameText.setText(app.getTerminalId());
					userPhoneText.setText(app.getSessionToken());
					// and on as 1
				case 1:
					createReaderHelper();
					// and on as 4
				case 4:
					QueryBasicInfoNewRequest request = new QueryBasicInfoNewRequest(
							HomePageActivity.this, app.getOrderId(), app.getOrderNumber());
					new NetAsyncTask(HomePageActivity.this, request, HomePageActivity.this,
							false, "", getString(R.string.waiting)).startTask();
					break;
				case 0:
					userNameText.setText(app.getTerminalId());
					userPhoneText.setText(app.getSessionToken());
					break;
				case 3:
					showLoginFragment(new Bundle());
					break;
				case 7:
					Bundle args = new Bundle();
					args.putSerializable("tradeItem_WX", (Serializable) msg.obj);
					TradeActivity.startOrderDetail(HomePageActivity.this, args);
					break;
				case 13:
					showRecordFragment((Bundle) msg.obj);
					break;
				default:
					break;
				}
			}
		};
		handler = uiHandler;
		HomeMessenger.handler = uiHandler;
		createReaderHelper();

		// The update check answers in onSuccess, as HomeFragment's does.
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		new NetAsyncTask(this, new AppUpdateRequest(this, versionName), this, false, "",
				getString(R.string.waiting)).startTask();
	}

	/**
	 * The SMIT, BBPOS and itron reader helpers are made when the bound reader is one ("041", "201",
	 * "AC"), as ChooseDeviceFragment makes the BBPOS and AC helpers when their readers are chosen.
	 */
	private void createReaderHelper() {
		String sn = app.getSessionToken();
		if (cyHelper == null && sn != null && sn.startsWith("041")) {
			cyHelper = new SmitPosController(this);
		}
		if (bbposHelper == null && sn != null && sn.startsWith("201")) {
			bbposHelper = new MainBBposUtils(this, app);
		}
		if (acHelper == null && sn != null && sn.startsWith("AC")) {
			acHelper = new BleCardReader(this);
		}
	}

	@Override
	public void onClick(View view) {
		if (tradeIcon == view) {
			TradeActivity.startTrade(this, limitText.getText().toString());
		} else if (userIcon == view) {
			showSettingsFragment();
		} else if (withdrawButton == view) {
			show(new WithdrawFragment(), null);
		} else if (userNameText == view) {
			// The merchants to choose from come back in onSuccess.
			GetMerchantsRequest request = new GetMerchantsRequest(this, app.getOrderId(),
					app.getOrderNumber());
			new NetAsyncTask(this, request, this, true, "", getString(R.string.waiting)).startTask();
		}
		super.onClick(view);
	}

	/** Replaces the shown screen with this one, on the back stack. */
	private void show(Fragment fragment, Bundle args) {
		fragment.setArguments(args);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment_container, fragment);
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
	}

	public final void showConsumeFragment(final boolean animate) {
		show(new ConsumeFragment(), null);
	}

	private void showQuickPayFragment(int type) {
		Bundle args = new Bundle();
		args.putInt(quilPayFragmentName, type);
		args.putString(userIdKey, app.getOrderNumber());
		show(new QuickPayHomeFragment(), args);
	}

	/**
	 * Type 1 edits the holder (a name, b ID number), type 2 the settlement card (a bank, b card
	 * number).
	 */
	public final void showCardFragment(int type, String a, String b, String auditStatus) {
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putString("userOrBank", a);
		args.putString("idOrpan", b);
		args.putString("appAuditStatus", auditStatus);
		show(new RegistFragment(), args);
	}

	public final void showBankFormFragment(String bankName, String cardNo, String name, String idNo,
			String auditStatus, String bankCode, String branchCode, String cityCode) {
		Bundle args = new Bundle();
		args.putString("bankName", bankName);
		args.putString("bankcar", cardNo);
		args.putString("name", name);
		args.putString("id", idNo);
		args.putString("appAuditStatus", auditStatus);
		args.putString("agentNo", bankCode);
		show(new SettleInfoReviseFragment(), args);
	}

	public final void showHomeFragment(Bundle args) {
		show(new BankCardChangeFragment(), args);
	}

	public final void showVerifyFragment(int type) {
		Bundle args = new Bundle();
		args.putInt("type", type);
		show(new PasswordSetFragment(), args);
	}

	public final void showDetailFragment(Bundle args) {
		show(new DetailFragment(), args);
	}

	public final void showListFragment() {
		show(new RaiseLimitFragment(), null);
	}

	public final void showSettingsFragment() {
		show(new NoticeFragment(), null);
	}

	public final void showUserInfo() {
		show(new HomeUserInfoFragment(), null);
	}

	public final void showTerminalSetting() {
		show(new DeviceInfoFragment(), null);
	}

	public final void showAbout() {
		show(new AboutFragment(), null);
	}

	public final void showWebPage(String title, String url) {
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("url", url);
		show(new WebFragment(), args);
	}

	public final void showWebFragment(String title, String url) {
		showWebPage(title, url);
	}

	public final void showToolbox() {
		show(new CreditCardFragment(), null);
	}

	/**
	 * The card-free payment: bind a card and pay with the amount of the bundle. The account details
	 * (in onSuccess) give the card holder and the agent that BankCardAddFragment reads.
	 */
	public final void showPayFragment(Bundle args) {
		payArgs = args;
		QueryDetailInfoRequest request = new QueryDetailInfoRequest(this, app.getOrderId(), app.getOrderNumber());
		new NetAsyncTask(this, request, this, true, "", getString(R.string.waiting)).startTask();
	}

	/** Binds a settlement card, with the bound reader's serial. */
	public final void showLoginFragment(Bundle args) {
		args.putString("sn", app.getSessionToken());
		show(new RegisterFragment(), args);
	}

	/** Verifies a bank card: read it with the reader, then fill in its holder. */
	public final void showMerchantFragment() {
		show(new CardVerifyFragment(), null);
	}

	/** The card holder form for the card number, type and channel of the bundle. */
	public final void showRecordFragment(Bundle args) {
		show(new ResultFragment(), args);
	}

	/** Adds the quick payment over the shown screen, which stays underneath. */
	public final void addPayResultFragment(Bundle args) {
		QuickPayFragment fragment = new QuickPayFragment();
		fragment.setArguments(args);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.fragment_container, fragment);
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Shows the merchants to choose from, the first one chosen; MerchantConfirmListener takes the
	 * chosen one.
	 */
	private void showMerchantDialog(List<GetMerchantsRequest.MerchantInfo> merchants) {
		merchantList = merchants;
		selectedMerchant = merchants.get(0);
		currentMerchantNo = selectedMerchant.posSn;
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View v = LayoutInflater.from(this).inflate(R.layout.f_merchant_switch, null);
		v.findViewById(R.id.layout_merchant_check).setVisibility(View.GONE);
		v.findViewById(R.id.tv_left).setOnClickListener(new MerchantCancelListener(this, dialog));
		v.findViewById(R.id.tv_right).setOnClickListener(new MerchantConfirmListener(this, dialog));
		ListView listView = (ListView) v.findViewById(R.id.lv_list);
		List<String> rows = new ArrayList<String>();
		for (GetMerchantsRequest.MerchantInfo merchant : merchants) {
			rows.add(merchant.merchantName + "  " + merchant.posSn);
		}
		merchantAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice, rows);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(merchantAdapter);
		listView.setItemChecked(0, true);
		listView.setOnItemClickListener(new MerchantItemClickListener(this));
		dialog.setContentView(v);
		dialog.show();
	}

	/**
	 * Counts down 60 seconds for the verification code screens, as PayActivity does. The first
	 * tick runs at once and shows 59; the one after 0 ends it and tells the current screen.
	 */
	public final void startCountdown() {
		timer = new Timer();
		countdownActive = true;
		timer.schedule(new TimerTask() {
			int secondsLeft = 60;

			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						BaseFragment current = getCurrentFragment();
						if (secondsLeft > 0 && countdownActive) {
							secondsLeft--;
							if (current instanceof RegistFragment) {
								((RegistFragment) current).startCountdown(secondsLeft);
							} else if (current instanceof ResultFragment) {
								((ResultFragment) current).showResendCountdown(secondsLeft);
							} else if (current instanceof BankCardAddFragment) {
								((BankCardAddFragment) current).showResendCountdown(secondsLeft);
							} else if (current instanceof QuickPayFragment) {
								((QuickPayFragment) current).setResendCountdown(secondsLeft);
							}
						} else {
							timer.cancel();
							countdownActive = false;
							if (current instanceof RegistFragment) {
								((RegistFragment) current).resetVerifyButton();
							} else if (current instanceof ResultFragment) {
								((ResultFragment) current).showGetCodeButton();
							} else if (current instanceof BankCardAddFragment) {
								((BankCardAddFragment) current).refreshVerifyButton();
							} else if (current instanceof QuickPayFragment) {
								((QuickPayFragment) current).enableResendButton();
							}
						}
					}
				});
			}
		}, 0, 1000);
	}

	public final void cancelCountdown() {
		if (timer != null) {
			timer.cancel();
		}
		countdownActive = false;
	}

	public final boolean isCountdownRunning() {
		return countdownActive;
	}

	@Override
	public void onBackPressed() {
		// Back goes ahead unless the current screen's allowsBack() takes it.
		if (getCurrentFragment() == null || !getCurrentFragment().allowsBack()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelCountdown();
		if (instance == this) {
			instance = null;
			appContext = null;
			uiHandler = handler = HomeMessenger.handler = new Handler();
			homeGrid = null;
			if (bbposHelper != null && bbposHelper.swipeController != null) {
				bbposHelper.releaseSwipeController();
			}
			if (cyHelper != null && cyHelper.smit != null) {
				cyHelper.release();
			}
			if (acHelper != null && acHelper.bleController != null) {
				acHelper.releaseDevice();
			}
			bbposHelper = null;
			cyHelper = null;
			acHelper = null;
		}
	}

	@Override
	public final void onSuccess(final BaseRequest request) {
		if (request instanceof GetMerchantsRequest) {
			if (request.isSuccess() && !((GetMerchantsRequest) request).getMerchants().isEmpty()) {
				showMerchantDialog(((GetMerchantsRequest) request).getMerchants());
			} else if (!"t".equals(request.getCode()) && !"n".equals(request.getCode())) {
				Toast.makeText(this, request.getMsg(), Toast.LENGTH_SHORT).show();
			}
		} else if (request instanceof QueryDetailInfoRequest && request.isSuccess()) {
			QueryDetailInfoRequest detail = (QueryDetailInfoRequest) request;
			payArgs.putString("legalPerson", detail.legalPerson);
			payArgs.putString("identityNo", detail.identityNo);
			payArgs.putString("agentNo", detail.agentNo);
			show(new BankCardAddFragment(), payArgs);
		} else if (request instanceof AppUpdateRequest) {
			if (request.isSuccess()) {
				showUpdateDialog((AppUpdateRequest) request);
			}
		} else if (request.isSuccess()) {
			// Shown and stored as the login stores them: amount as the payer name, balance as
			// the merchant id, posSn as the session token.
			QueryBasicInfoNewRequest info = (QueryBasicInfoNewRequest) request;
			balanceText.setText("￥" + info.amount);
			limitText.setText("￥" + info.balance);
			userNameText.setText(info.name);
			userPhoneText.setText(info.posSn);
			app.setSessionToken(info.posSn);
			app.setMerchantId(info.balance);
			app.setPayerName(info.amount);
		}
	}

	/** Offers the newer version; ignoring it stores it as ignored and closes, as HomeFragment does. */
	private void showUpdateDialog(final AppUpdateRequest update) {
		final SweetAlertDialog alertDialog = new SweetAlertDialog(this);
		alertDialog.setTitleText("新版本提示");
		alertDialog.setContentText(update.advance, 2);
		alertDialog.show();
		alertDialog.setConfirmText("更新");
		alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				alertDialog.dismiss();
				AppUpdater.getInstance(HomePageActivity.this).downloadApk(update.url, 0);
			}
		}, "1");
		alertDialog.setCancelText("忽略此版本");
		alertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				AppPreferences.getInstance(HomePageActivity.this).setIgnoreVersion(update.fileName);
				alertDialog.dismiss();
				finish();
			}
		});
	}

	@Override
	public final void onFailure() {
	}

	@Override
	public final void onCancel2() {
	}
}
