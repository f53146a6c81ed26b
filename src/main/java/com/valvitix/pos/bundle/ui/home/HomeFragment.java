/*
 * Builds the home screen and handles its two network results. onCreateView fills four header texts
 * from values held on `app`, fills a grid of icons through HomeIconAdapter and starts a
 * version-check request whose result comes back through onSuccess. onSuccess handles two cases: a
 * QueryBasicInfoNewRequest result refreshes the header texts and writes the same values back to
 * `app`, and any other successful result is shown as an update dialog. Clicks on the trade button
 * and the user icon go through onClick, and clicks on grid cells go through an anonymous listener
 * that switches on the cell position.
 */
package com.valvitix.pos.bundle.ui.home;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvitix.pos.bundle.BaseFragment;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.AppUpdateRequest;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.QueryBasicInfoNewRequest;
import com.valvitix.pos.bundle.ui.trade.TradeActivity;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;
import com.valvitix.pos.bundle.utils.AppPreferences;
import com.valvitix.pos.bundle.utils.AppUpdater;

public final class HomeFragment extends BaseFragment {

	public static String fragmentClassName = "com.valvitix.pos.bundle.ui.pay.NewHomePageFragment";
	private View rootView;
	private TextView balanceText;
	private TextView quotaText;
	private TextView userNameText;
	private TextView userPhoneText;
	private ImageView tradeButton;
	private ImageView userIcon;
	private GridView gridView;  //首页图标布局
	private int screenWidth; //屏幕宽度
	private RelativeLayout animLayout;
	/**
	 * The grid's cell count, its images and the positions used in the click switch all follow the
	 * order of this array, which it shares with HomePageActivity.
	 */
	private Integer[] iconIds = HomePageActivity.iconIds;

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.f_new_home_page, container,false);

		animLayout = (RelativeLayout) rootView.findViewById(R.id.rl_layout_anim);

		DisplayMetrics dm = new DisplayMetrics();
		this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// screenWidth sizes every grid cell as a square of screenWidth / 3, so a 1080 px wide
		// screen gives 360 x 360 px cells.
		screenWidth = dm.widthPixels; //屏幕宽高
		int screenHeight = dm.heightPixels;

		userIcon = (ImageView) rootView.findViewById(R.id.user_icon);
		userNameText = (TextView) rootView.findViewById(R.id.tv_user_name);
		userPhoneText = (TextView) rootView.findViewById(R.id.tv_user_phone);
		balanceText = (TextView) rootView.findViewById(R.id.tv_shou);
		quotaText = (TextView) rootView.findViewById(R.id.tv_e_du);
		// The header is filled from `app` only while the fragment is attached; otherwise the texts
		// keep their layout defaults. These are the same getters that onSuccess writes through the
		// setters, so values loaded earlier show up again when the view is rebuilt.
		if (isAdded()) {
			balanceText.setText("￥"+app.getPayerName());
			quotaText.setText("￥"+app.getMerchantId());
			userNameText.setText(app.getTerminalId());
			userPhoneText.setText(app.getSessionToken());
		}

		//首页图标
		gridView = (GridView) rootView.findViewById(R.id.grid_view);
		HomeIconAdapter ia = new HomeIconAdapter();
		gridView.setAdapter(ia);

		//请求版本信息
		AppUpdateRequest request = new AppUpdateRequest(getActivity(), getVersionName());
		System.out.println("版本+ = " + getVersionName());
		// The fragment passes itself as the callback, so the version-check result arrives in
		// onSuccess below.
		asyncTask = new NetAsyncTask(getActivity(), request, this, false, "", getString(R.string.waiting));
		asyncTask.execute();

		tradeButton = (ImageView) rootView.findViewById(R.id.iv_trade);
		// The fragment itself listens for clicks, and onClick tells the sources apart by
		// reference.
		tradeButton.setOnClickListener(this);
		userIcon.setOnClickListener(this);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /**
             * position item 位置    view 当前item的view
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 opens the consume screen and position 7 opens the toolbox. Positions
                // 2–6 and 8 show the same short toast, and position 1 or any other position does
                // nothing.
                switch (position) {
                    case 0:
                        ((HomePageActivity)getActivity()).showConsumeFragment(false);
                        break;
                    case 2:
                        Toast.makeText(getActivity(),R.string.wait_to_online,Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        Toast.makeText(getActivity(),R.string.wait_to_online,Toast.LENGTH_SHORT).show();
                        break;
                    case 4:
                        Toast.makeText(getActivity(), R.string.wait_to_online, Toast.LENGTH_SHORT).show();
                        break;
                     case 5:
                         Toast.makeText(getActivity(), R.string.wait_to_online, Toast.LENGTH_SHORT).show();
                         break;
                     case 6:
                         Toast.makeText(getActivity(), R.string.wait_to_online, Toast.LENGTH_SHORT).show();
                         break;
                     case 7:
                         ((HomePageActivity)getActivity()).showToolbox();
                         break;
                     case 8:
                         Toast.makeText(getActivity(), R.string.wait_to_online, Toast.LENGTH_SHORT).show();
                         break;
                     default:
                         break;
                 }
			}

		});
		return rootView;
	}



	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}



	@Override
	public void onResume() {
		// The stored phone number is read only while the user-name field is still empty.
		if ("".equals(userNameText.getText().toString())) {
			AppPreferences.getInstance(getActivity()).getPhoneNumber();
		}
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(final View v) {
		if (tradeButton == v) {
			// The quota text is passed as it is shown, including its "￥" prefix.
			TradeActivity.startTrade(getActivity(), quotaText.getText().toString());
		} else if(userIcon == v){
			((HomePageActivity)getActivity()).showSettingsFragment();
		}
		super.onClick(v);
	}

	@Override
	public boolean allowsBack() {
		//禁止返回
		this.getActivity().moveTaskToBack(true);
		// moveTaskToBack(true) sends the whole task to the background even if this activity is not
		// the task root.
		return true;
	}

	@Override
	public void onSuccess(final BaseRequest request) {
		// Failed results skip all handling here and go straight to super.onSuccess.
		if (request.isSuccess()) {
			if(request instanceof QueryBasicInfoNewRequest){

				QueryBasicInfoNewRequest resquest = (QueryBasicInfoNewRequest)request;

				balanceText.setText("￥"+resquest.amount);
				quotaText.setText("￥"+resquest.balance);
				userNameText.setText(resquest.name);
				userPhoneText.setText(resquest.posSn);

				// The mapping is a round trip with onCreateView: posSn goes to sessionToken (phone
				// field), balance to merchantId (quota field) and amount to payerName (balance
				// field). For example, an amount of "120.00" shows as "￥120.00" now and again when
				// the view is rebuilt.
				app.setSessionToken(resquest.posSn);
				app.setMerchantId(resquest.balance);
				app.setPayerName(resquest.amount);

			}else {
				// Every other successful request that reaches this branch is treated as the
				// version check started in onCreateView.
				final AppUpdateRequest request1 = (AppUpdateRequest) request;
				final SweetAlertDialog alertDialog = new SweetAlertDialog(this.getActivity());
				alertDialog.setTitleText("新版本提示");
				alertDialog.setContentText(request1.advance,2);
				alertDialog.show();
				alertDialog.setConfirmText("更新");
				alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						alertDialog.dismiss();
						// The dialog is dismissed before the APK download starts from the URL in
						// the update response.
						AppUpdater.getInstance(HomeFragment.this.getActivity()).downloadApk(request1.url, 0);
					}
				}, "1");
				alertDialog.setCancelText("忽略此版本");
				alertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						// Ignoring stores the offered file name as the ignored version and then
						// closes the hosting activity.
						AppPreferences.getInstance(HomeFragment.this.getActivity()).setIgnoreVersion(request1.fileName);
						alertDialog.dismiss();
						HomeFragment.this.getActivity().finish();
					}
				});
			}
		}
		super.onSuccess(request);
	}

    //图标适配器
	final class HomeIconAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// One cell per entry in iconIds, and getItem returns that drawable resource id.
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
			HomeIconHolder holder;
			// The holder pattern means fresh cells are inflated and sized only once, and recycled
			// cells keep their size.
			if(convertView == null){
				holder = new HomeIconHolder();
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				convertView = inflater.inflate(R.layout.home_page_item, parent, false);
				holder.icon = (ImageView) convertView.findViewById(R.id.iv_img1);
				holder.layout = (LinearLayout) convertView.findViewById(R.id.layout_item);
				convertView.setTag(holder);
				holder.layout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 3, screenWidth / 3));
			}else{
				holder = (HomeIconHolder) convertView.getTag();
			}
			// The background is set again on every bind because a recycled cell may still show
			// another position's icon.
			holder.icon.setBackgroundResource(iconIds[position]);
			System.out.println("树木 + " + position);
			return convertView;
		}

		//界面中的布局
		public final class HomeIconHolder{
			ImageView icon;
			LinearLayout layout;
		}
	}

}
