/*
 * Shows the merchant account screen: cached income, balance, name and phone from the app object,
 * plus help, about, webchat and service rows whose icons are hidden. Taps route to
 * HomePageActivity screens. The withdraw button, once its animation ends, fetches the merchant
 * list through NetAsyncTask with this fragment as the callback. onSuccess either refreshes figures
 * and app state from a QueryBasicInfoNewRequest or hands a GetMerchantsRequest list to the
 * activity under "merchantList"; failures show an alert. The static handler lets other code close
 * this screen by posting message 1.
 */
package com.valvitix.pos.bundle.ui.home;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvitix.pos.bundle.BaseFragment;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.GetMerchantsRequest;
import com.valvitix.pos.bundle.net.request.GetMerchantsRequest.MerchantInfo;
import com.valvitix.pos.bundle.net.request.QueryBasicInfoNewRequest;
import com.valvitix.pos.bundle.ui.login.LoginActivity;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;
import com.valvitix.pos.bundle.utils.AppSession;

import java.io.Serializable;
import java.util.List;

/**
 * Turns off lint's API-level check for the whole class.
 */
@SuppressLint("NewApi")
public final class NoticeFragment extends BaseFragment {

	private ViewGroup userInfoGroup, terminalSettingGroup, helpGroup,
			aboutGroup,serviceGroup,webchatGroup;
	private TextView todayIncomeText, balanceText,merchantNameText,phoneText;
	private ImageView avatarImage,arrowImage;
	private Button withdrawButton;
	/**
	 * Static, so it holds the handler of the most recently created instance; it is null until
	 * onActivityCreated first runs.
	 */
	public static Handler handler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.home_page_merchant_manage_fragment,
				null);

		// bind title views
		initTitleBar(v);
		// The right title button carries the logout drawable but starts hidden; clicks on it open
		// the logout dialog in onClick.
		titleText.setText(R.string.home_page_merchant_manage_title);
		titleRight.setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.login_out), null, null,
				null);
		titleRight.setVisibility(View.GONE);
		titleRight.setOnClickListener(this);
		// get views
		avatarImage = (ImageView) v.findViewById(R.id.iv_head_icon);
		avatarImage.setOnClickListener(this);
		todayIncomeText = (TextView) v.findViewById(R.id.tv_today_income);
		// Cached values are shown only when present. onSuccess refreshes them from
		// QueryBasicInfoNewRequest.
		if (app.getPayerName() != null) {
			todayIncomeText.setText("今日收款: ￥" + app.getPayerName());
		}
		balanceText = (TextView) v.findViewById(R.id.tv_balance);
		if(app.getMerchantId() != null){
			balanceText.setText("可消费额度: ￥" + app.getMerchantId());
		}
		merchantNameText = (TextView) v.findViewById(R.id.tv_merchant_name);
		merchantNameText.setText(app.getTerminalId());
		// Sets the display name to the terminal id, so DetailFragment's rows mark the merchant
		// whose name equals it.
		app.setDisplayName(app.getTerminalId());
		phoneText = (TextView) v.findViewById(R.id.tv_phone_number);
		// The phone is shown only when it is non-null and not the text "null"; otherwise the
		// layout's own text stays.
		if(!"null".equals(app.getPhoneNumber()) && app.getPhoneNumber() != null){
        phoneText.setText(app.getPhoneNumber());
		}
		userInfoGroup = (ViewGroup) v.findViewById(R.id.vg_user_info);
		// The user info row is hidden but still keeps its click listener.
		userInfoGroup.setVisibility(View.GONE);
		ImageView iconImage1 = (ImageView) userInfoGroup
				.findViewById(R.id.iv_icon);
		iconImage1.setImageResource(R.drawable.ic_terminal_setting);
		TextView txt1 = (TextView) userInfoGroup.findViewById(R.id.tv_text);
		txt1.setText(getString(R.string.home_page_user_info_title));

		// Each row reuses the same item layout, so the icon, text, line and arrow are looked up
		// inside the row's group; each icon is set and then hidden.
		terminalSettingGroup = (ViewGroup) v
				.findViewById(R.id.vg_terminal_setting);
		ImageView iconImage2 = (ImageView) terminalSettingGroup
				.findViewById(R.id.iv_icon);
		iconImage2.setImageResource(R.drawable.other_zhong_duan);
		iconImage2.setVisibility(View.GONE);
		TextView txt2 = (TextView) terminalSettingGroup
				.findViewById(R.id.tv_text);
		txt2.setText(getString(R.string.terminal_setting));

		helpGroup = (ViewGroup) v.findViewById(R.id.vg_help);
		ImageView iconImage3 = (ImageView) helpGroup.findViewById(R.id.iv_icon);
		iconImage3.setImageResource(R.drawable.other_helpe);
		iconImage3.setVisibility(View.GONE);
		TextView txt3 = (TextView) helpGroup.findViewById(R.id.tv_text);
		txt3.setText(getString(R.string.help));

		aboutGroup = (ViewGroup) v.findViewById(R.id.vg_about);
		ImageView iconImage4 = (ImageView) aboutGroup
				.findViewById(R.id.iv_icon);
		iconImage4.setImageResource(R.drawable.other_guan_yu);
		iconImage4.setVisibility(View.GONE);
		TextView txt4 = (TextView) aboutGroup.findViewById(R.id.tv_text);
		TextView line4 = (TextView) aboutGroup.findViewById(R.id.tv_line);
		line4.setVisibility(View.GONE);
		txt4.setText(getString(R.string.about));

		webchatGroup = (ViewGroup) v.findViewById(R.id.vg_webchat);
		ImageView iconImage5 = (ImageView) webchatGroup
				.findViewById(R.id.iv_icon);
		iconImage5.setImageResource(R.drawable.other_wei_xin);
		iconImage5.setVisibility(View.GONE);
		TextView txt5 = (TextView) webchatGroup.findViewById(R.id.tv_text);
		txt5.setText(getString(R.string.webchat1));
		TextView txt11 = (TextView) webchatGroup.findViewById(R.id.tv_text_content);
		txt11.setText(getString(R.string.wei_xin_hao));
		// The webchat and service rows show a value text instead of an arrow, and the about and
		// webchat rows also drop their divider line.
		ImageView webchatArrowImage = (ImageView) webchatGroup.findViewById(R.id.iv_arrow);
		webchatArrowImage.setVisibility(View.GONE);   
		TextView line5 = (TextView) webchatGroup.findViewById(R.id.tv_line);
		line5.setVisibility(View.GONE);

		serviceGroup = (ViewGroup) v.findViewById(R.id.vg_service);
		ImageView iconImage6 = (ImageView) serviceGroup
				.findViewById(R.id.iv_icon);
		iconImage6.setImageResource(R.drawable.other_phone);
		iconImage6.setVisibility(View.GONE);
		TextView txt6 = (TextView) serviceGroup.findViewById(R.id.tv_text);
		txt6.setText("客 服  电 话");
		TextView txt12 = (TextView) serviceGroup.findViewById(R.id.tv_text_content);
		txt12.setText(getString(R.string.phone));
		ImageView arrowImage1 = (ImageView) serviceGroup.findViewById(R.id.iv_arrow);
		arrowImage1.setVisibility(View.GONE);

		arrowImage = (ImageView) v.findViewById(R.id.iv_arrow);
		withdrawButton = (Button) v.findViewById(R.id.btn_withdrawals_01);
		// set listeners
		terminalSettingGroup.setOnClickListener(this);
		userInfoGroup.setOnClickListener(this);
		helpGroup.setOnClickListener(this);
		aboutGroup.setOnClickListener(this);
		webchatGroup.setOnClickListener(this);
		serviceGroup.setOnClickListener(this);
		withdrawButton.setOnClickListener(this);
		arrowImage.setOnClickListener(this);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Replaced on every onActivityCreated. Message 1 goes back from this screen; any other
		// code reaches only the base handler.
		handler = new Handler() {
        	@Override
        	public void handleMessage(Message msg) {
            if (msg.what == 1) {
            	getActivity().onBackPressed();
            }
            super.handleMessage(msg);
        	}    
    	};
	}

	@Override
	public void onClick(View v) {
		if (titleLeft == v) {
			((HomePageActivity) getActivity()).onBackPressed();
		} else if (avatarImage == v || arrowImage == v) {
			// Both the avatar and the arrow play the scale animation on the avatar, and user info
			// opens only when the animation ends.
			Animation animation = AnimationUtils.loadAnimation(getActivity(),
					R.anim.scale);
			avatarImage.startAnimation(animation);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					((HomePageActivity) getActivity()).showUserInfo();
				}
			});
		} else if (userInfoGroup == v) {
			((HomePageActivity) getActivity()).showUserInfo();
		} else if (terminalSettingGroup == v) {
			((HomePageActivity) getActivity()).showTerminalSetting();
		} else if (aboutGroup == v) {
			((HomePageActivity) getActivity()).showAbout();
		} else if (helpGroup == v){
			((HomePageActivity) getActivity()).showWebPage(getString(R.string.help), "http://help.example/help/help.html");
		}
		else if (withdrawButton == v) {
			// The merchant request is sent only after the button animation ends, built from this
			// fragment's getOrderId() and the app's getOrderId().
			Animation animation = AnimationUtils.loadAnimation(getActivity(),R.anim.zhang_dan_anim);
			withdrawButton.startAnimation(animation);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					GetMerchantsRequest request = new GetMerchantsRequest(getActivity(),getOrderId(),app.getOrderId());
					// This fragment is the callback, so the result arrives in onSuccess or
					// onFailure.
					asyncTask = new NetAsyncTask(getActivity(), request, NoticeFragment.this, true, "", getString(R.string.waiting));
					asyncTask.startTask();
				}
			});
		}
		else if (v == titleRight) {
			// Logout asks for confirmation. Confirming opens login, finishes this activity and
			// clears the session's current user; cancelling only dismisses the dialog.
			final SweetAlertDialog st = new SweetAlertDialog(getActivity());
			st.setTitleText(getString(R.string.app_name));
			st.setContentText("是否退出？", 1);
			st.show();
		    st.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
				
				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					st.dismiss();
			    	LoginActivity.launch(getActivity());
			    	getActivity().finish();
			    	AppSession.UserSession.currentUser = null;
				}
			}, "1");
		    st.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
				
				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					st.dismiss();
				}
			});
		}
	}

	@Override
	public void onSuccess(BaseRequest request) {
		super.onSuccess(request);
		// Only successful responses update the screen, and the branch depends on the request's
		// concrete type.
		if (request.isSuccess()) {
			if (request instanceof QueryBasicInfoNewRequest) {
				QueryBasicInfoNewRequest req = (QueryBasicInfoNewRequest) request;
				todayIncomeText.setText("今日收款: ￥" + req.amount);
				balanceText.setText("可消费额度: ￥" + req.balance);
				// posSn replaces the session token only when it is non-null and not the text
				// "null"; name becomes both the terminal id and the display name.
				if(!"null".equals(req.posSn) && req.posSn != null){
					app.setSessionToken(req.posSn);
				}
				app.setUserId(req.pan);
				app.setTerminalId(req.name);
				app.setDisplayName(req.name);
			}else if (request instanceof GetMerchantsRequest) {
				GetMerchantsRequest r1 = (GetMerchantsRequest) request;
				List<MerchantInfo> merchantList = r1.getMerchants();
				Bundle bundle=new Bundle();
				// The list travels as a Serializable under "merchantList", the key DetailFragment
				// reads in onCreateView.
				bundle.putSerializable("merchantList",(Serializable) merchantList);
				((HomePageActivity) getActivity()).showDetailFragment(bundle);
			}
		}else {
			// Error codes "t" and "n" get no dialog; any other code shows the server's message.
			if (!request.getCode().equals("t") && !request.getCode().equals("n")) {
				final SweetAlertDialog st = new SweetAlertDialog(getActivity());
				st.setTitleText(getString(R.string.app_name));
				st.setContentText(request.getMsg(), 1);
				st.show();
			    st.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						st.dismiss();
					}
				}, "1");
			}
		}
	}

	@Override
	public void onFailure() {
		// A network failure shows a fixed retry-later message before the base class's failure
		// handling runs.
		final SweetAlertDialog st = new SweetAlertDialog(getActivity());
		st.setTitleText(getString(R.string.app_name));
		st.setContentText("网络异常，请稍候再试。", 1);
		st.show();
	    st.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				st.dismiss();
			}
		}, "1");
		super.onFailure();
	}
}
