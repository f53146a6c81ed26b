/*
 * Main home screen. onCreate starts an app update check through NetAsyncTask and builds a grid of
 * nine feature icons that open fragments or show a not-yet-available toast. It also configures the
 * Baidu location client, which runs between onResume and onPause. Network results come back
 * through onSuccess, which either fills the header from a basic-info query or offers an app
 * update. Fragments report themselves through setCurrentFragment so onBackPressed can consult
 * them, and a static handler lets other code refresh the header from MyApplication.
 */
package com.valvitix.pos.bundle.ui.home;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClientOption;
import com.valvitix.pos.bundle.BaseFragment;
import com.valvitix.pos.bundle.BaseFragmentActivity;
import com.valvitix.pos.bundle.MyApplication;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.AppUpdateRequest;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.QueryBasicInfoNewRequest;
import com.valvitix.pos.bundle.ui.trade.TradeActivity;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;
import com.valvitix.pos.bundle.utils.AppPreferences;
import com.valvitix.pos.bundle.utils.AppUpdater;

public class HomePageActivity_old extends BaseFragmentActivity implements
		NetAsyncTask.NetHttpResponseHandler {
	public static String fragmentClassName = "com.valvitix.pos.bundle.ui.pay.NewHomePageFragment";
	/**
	 * Set by fragments through setCurrentFragment. onBackPressed dereferences it, so a fragment
	 * must have registered before Back is pressed.
	 */
	private BaseFragment state;
	private ImageView tradeIcon;
	private ImageView userIcon;
	private TextView userNameText;
	private TextView userPhoneText;
	private TextView balanceText;
	private TextView limitText;
	private GridView gridView;
	protected NetAsyncTask netTask;
	private int screenWidth;
	private MyApplication app;
	/**
	 * The array order fixes the grid positions 0 to 8 that the switch in onItemClick dispatches
	 * on.
	 */
	private Integer[] iconIds = { R.drawable.home_shua_ka,
			R.drawable.wu_ka_zhifu, R.drawable.zhuan_zhang,
			R.drawable.chong_zhi, R.drawable.wei_xin_zhifu,
			R.drawable.zhi_fu_bao, R.drawable.xin_yong_ka,
			R.drawable.da_e_xin_yong, R.drawable.jing_dong };

	/**
	 * Exposed so other code can post what 0 to copy the terminal id and session token from
	 * MyApplication into the header.
	 */
	public static Handler handler;
	private Handler ownHandler;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.f_new_home_page);
		app = (MyApplication) getApplication();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		userIcon = (ImageView) findViewById(R.id.user_icon);
		userNameText = (TextView) findViewById(R.id.tv_user_name);
		userPhoneText = (TextView) findViewById(R.id.tv_user_phone);
		balanceText = (TextView) findViewById(R.id.tv_shou);
		limitText = (TextView) findViewById(R.id.tv_e_du);
		// The request carries the installed versionName. This activity is the response handler, so
		// the result lands in onSuccess.
		AppUpdateRequest request = new AppUpdateRequest(this,
				getVersionName());
		System.out.println("版本+ = " + this);
		netTask = new NetAsyncTask(this, request, this, false, "",
				getString(R.string.waiting));
		netTask.startTask();

		tradeIcon = (ImageView) findViewById(R.id.iv_trade);
		tradeIcon.setOnClickListener(this);
		userIcon.setOnClickListener(this);

		gridView = (GridView) findViewById(R.id.grid_view);
		GridAdapter adapter = new GridAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions 0 and 1 both open ConsumeFragment, and 7 opens CreditCardFragment.
				// Every other position only shows the wait_to_online toast.
				switch (position) {
				case 0:
					showConsumeFragment(false);
					break;
				case 1:
					showConsumeFragment(false);
					break;
				case 2:
					Toast.makeText(HomePageActivity_old.this,
							R.string.wait_to_online, Toast.LENGTH_SHORT).show();
					break;
				case 3:
					Toast.makeText(HomePageActivity_old.this,
							R.string.wait_to_online, Toast.LENGTH_SHORT).show();
					break;
				case 4:
					Toast.makeText(HomePageActivity_old.this,
							R.string.wait_to_online, Toast.LENGTH_SHORT).show();
					break;
				case 5:
					Toast.makeText(HomePageActivity_old.this,
							R.string.wait_to_online, Toast.LENGTH_SHORT).show();
					break;
				case 6:
					Toast.makeText(HomePageActivity_old.this,
							R.string.wait_to_online, Toast.LENGTH_SHORT).show();
					break;
				case 7:
					showHistoryFragment();
					break;
				case 8:
					Toast.makeText(HomePageActivity_old.this,
							R.string.wait_to_online, Toast.LENGTH_SHORT).show();
					break;

				default:
					break;
				}

			}
		});

		// High-accuracy mode, gcj02 coordinates, and a 10000 ms scan span. The client is started
		// in onResume and stopped in onPause, so it only reports while the screen is in front.
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setCoorType("gcj02");
		option.setScanSpan(10000);
		((MyApplication) getApplication()).locationClient.setLocOption(option);

		// For what 0 the name line shows the terminal id and the phone line shows the session
		// token. Other codes are ignored.
		handler = ownHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					userNameText.setText(app.getTerminalId());
					userPhoneText.setText(app.getSessionToken());
					break;

				default:
					break;
				}
			}
		};
	}

	/**
	 * Falls back to an empty version name if the package lookup throws, and the update request is
	 * still sent.
	 */
	private String getVersionName() {
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(),
					0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}

	@Override
	protected void onResume() {
		super.onResume();
		((MyApplication) getApplication()).locationClient.start();
		((MyApplication) getApplication()).locationClient.requestLocation();

		AppPreferences.getInstance(this).getPhoneNumber();
	}

	@Override
	protected void onPause() {
		super.onPause();
		((MyApplication) getApplication()).locationClient.stop();
	}

	@Override
	protected void onDestroy() {
		// Pending messages are cleared and a plain Handler replaces the static one only while it
		// is still ours, leaving a newer instance's handler untouched.
		if (handler == ownHandler) {
			handler.removeCallbacksAndMessages(null);
			handler = new Handler();
		}
		ownHandler = null;
		super.onDestroy();
	}

	/**
	 * One cell per iconIds entry; getItem returns the drawable id and getItemId the position.
	 */
	final class GridAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return iconIds.length;
		}

		@Override
		public Object getItem(int position) {
			return iconIds[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(HomePageActivity_old.this)
						.inflate(R.layout.home_page_item, parent, false);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.iv_img1);
				holder.layout = (LinearLayout) convertView
						.findViewById(R.id.layout_item);
				convertView.setTag(holder);
				// A new cell is sized to a square one third of the screen width, e.g. 1080 px
				// gives 360 by 360. Recycled cells keep that size and reuse the holder stored in
				// their tag.
				holder.layout.setLayoutParams(new LinearLayout.LayoutParams(
						screenWidth / 3, screenWidth / 3));
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.icon.setBackgroundResource(iconIds[position]);
			System.out.println("树木 + " + position);
			return convertView;
		}

		public final class ViewHolder {
			ImageView icon;
			LinearLayout layout;
		}
	}

	@Override
	public void onClick(View view) {

		// The trade icon passes limitText's current text, which onSuccess fills from the queried
		// balance, to TradeActivity. The user icon pushes NoticeFragment onto the back stack.
		// super.onClick runs after either branch.
		if (tradeIcon == view) {
			TradeActivity.startTrade(
					HomePageActivity_old.this,
					limitText.getText().toString());
		} else if (userIcon == view) {
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.replace(R.id.fragment_container, new NoticeFragment());
			transaction.addToBackStack(null);
			transaction.commitAllowingStateLoss();
		}

		super.onClick(view);
	}

	public final void showConsumeFragment(final boolean animate) {

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		// This replace is not added to the back stack, unlike showHistoryFragment, so Back does
		// not return to the previous fragment through the stack.
		transaction.replace(R.id.fragment_container, new ConsumeFragment());
		transaction.commitAllowingStateLoss();
	}

	public final void showHistoryFragment() {

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.fragment_container,
				new CreditCardFragment());
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
	}

	@Override
	public final BaseFragment getCurrentFragment() {
		return state;
	}

	@Override
	public final void setCurrentFragment(final BaseFragment fragment) {
		state = fragment;
	}
	
	@Override
	public void onBackPressed() {
		// The system Back action runs only when the current fragment's allowsBack() returns false;
		// a true result swallows the press here.
		if (!state.allowsBack()) {
			super.onBackPressed();
		}
	}

	private Handler gpsHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {

			// On message 0 with the GPS provider off, a dialog appears. Confirm opens the location
			// settings with request code 0, and cancel finishes this activity.
			if (msg.what == 0) {
				final LocationManager locationManager = (LocationManager) HomePageActivity_old.this
						.getSystemService(Context.LOCATION_SERVICE);
				// 判断GPS模块是否开启，如果没有则提示用户打开

				if (!locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

					final SweetAlertDialog alertDialog = new SweetAlertDialog(
							HomePageActivity_old.this);
					alertDialog
							.setTitleText(HomePageActivity_old.this
									.getString(R.string.app_name));
					alertDialog.setContentText("需要访问您的GPS，请手动打开", 2);

					alertDialog.show();
					alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

						@Override
						public final void onClick(final SweetAlertDialog dialog) {
							alertDialog.dismiss();
							// 转到手机设置界面，用户设置GPS
							Intent intent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivityForResult(intent, 0); // 设置完成后返回到原来的界面
						}

					}, "1");

					alertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {

						@Override
						public final void onClick(final SweetAlertDialog dialog) {

							alertDialog.dismiss();
							HomePageActivity_old.this.finish();
						}
					});

				}

			}

		}
	};

	@Override
	public final void onSuccess(final BaseRequest request) {

		// Nothing happens unless request.isSuccess(). The basic-info fields are stored crosswise
		// on MyApplication: posSn becomes the session token, balance the merchant id, and amount
		// the payer name. They are also shown as the phone, limit and balance texts.
		if (request.isSuccess()) {
			if (request instanceof QueryBasicInfoNewRequest) {
				final QueryBasicInfoNewRequest queryBasicInfoNewRequest = ((QueryBasicInfoNewRequest) request);
				balanceText.setText("￥" + queryBasicInfoNewRequest.amount);
				limitText.setText("￥" + queryBasicInfoNewRequest.balance);
				userNameText.setText(queryBasicInfoNewRequest.name);
				userPhoneText.setText(queryBasicInfoNewRequest.posSn);
				app.setSessionToken(queryBasicInfoNewRequest.posSn);
				app.setMerchantId(queryBasicInfoNewRequest.balance);
				app.setPayerName(queryBasicInfoNewRequest.amount);

			} else {

				// 版本更新
				final SweetAlertDialog alertDialog = new SweetAlertDialog(this);
				alertDialog.setTitleText("新版本提示");
				alertDialog.setContentText(((AppUpdateRequest) request).advance, 2);
				alertDialog.show();
				alertDialog.setConfirmText("更新");
				// Confirm downloads the apk from the request's url. Ignoring stores the request's
				// fileName as the ignored version in AppPreferences.
				alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

					@Override
					public final void onClick(final SweetAlertDialog dialog) {

						alertDialog.dismiss();
						AppUpdater.getInstance(HomePageActivity_old.this)
								.downloadApk(
										((AppUpdateRequest) request).url, 0);
					}

				}, "1");

				alertDialog.setCancelText("忽略此版本");
				alertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {

					@Override
					public final void onClick(final SweetAlertDialog dialog) {

						AppPreferences.getInstance(HomePageActivity_old.this)
								.setIgnoreVersion(
										((AppUpdateRequest) request).fileName);
						alertDialog.dismiss();

					}
				});
			}
		}
	}

	/**
	 * Failures and cancellations leave the screen unchanged.
	 */
	@Override
	public final void onFailure() {
	}

	@Override
	public final void onCancel2() {
	}

}
