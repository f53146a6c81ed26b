/*
 * Shows the merchant account screen: a list of rows built from the latest detail query, plus exit,
 * password, limit, settings and merchant-switch actions that hand off to HomePageActivity.
 * onResume starts a QueryDetailInfoRequest only while the static shouldRefresh flag is true. Its
 * reply, handled in onSuccess, is copied into fields and into the app object; the rows are then
 * rebuilt through bindItemViews, the fee line is formatted, and a page that asked for a retry is
 * opened. While a field is still an empty string, its row falls back to the value cached on the
 * app object, so the screen has content before the reply arrives. Requests started with this
 * fragment as listener come back through onSuccess or onFailure, whose error dialogs also clear
 * the static animationRunning guard.
 */
package com.valvitix.pos.bundle.ui.home;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvitix.pos.bundle.BaseFragment;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.GetMerchantsRequest;
import com.valvitix.pos.bundle.net.request.QueryDetailInfoRequest;
import com.valvitix.pos.bundle.ui.login.LoginActivity;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;
import com.valvitix.pos.bundle.utils.AppPreferences;
import com.valvitix.pos.bundle.utils.UserSession;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.List;

/**
 * @description 用户信息
 */
public class HomeUserInfoFragment extends BaseFragment {
	/**
	 * Static, so every instance shares it. onResume clears it before starting the detail query, so
	 * later resumes show the cached app.getSpannableText() instead of querying again until other
	 * code sets it back to true.
	 */
	public static boolean shouldRefresh = true;
	/**
	 * Blocks repeated merchant-switch taps. In this class it is set when the title animation
	 * starts and cleared only when an error or network-failure dialog is confirmed.
	 */
	public static boolean animationRunning = false;
	/**
	 * Assigned in onActivityCreated; a message with what == 1 makes the hosting activity handle a
	 * back press.
	 */
	public static Handler backHandler;

	private TextView tvBusinessType;
	private Button btnExit;
	/**
	 * Kept so onSuccess can run bindItemViews again on the same inflated layout.
	 */
	private View rootView;

	private ViewGroup userInfoGroup,  bankInfoGroup;
	private ViewGroup accountPayeeGroup, bankPayeeGroup, merchantStateGroup,
			settlementIntervalGroup;
	private ViewGroup raiseLimitGroup, boundPhoneGroup, resetPasswordGroup,
			resetUserInfoGroup, otherGroup;
	private TextView tvLimit, tvRate, tvPhoneNumber;

	/**
	 * Stays null until a detail query succeeds. While it or merchantNo is null or empty, the
	 * personal info, settlement card and bank form entries offer a retry instead of opening their
	 * page.
	 */
	private String merchantName;// 姓名
	private String merchantNo;// 证件号
	/**
	 * An empty string means not loaded yet: bindItemViews then takes app.getAccountNumber(), and
	 * onSuccess overwrites the field with request.pan.
	 */
	private String accountNumber = "";// 卡号
	private String payeeName = "";// 银行
	private String settlementInterval = "";// 结算间隔
	private String phoneNumber = "";// 电话
	/**
	 * Raw appAuditStatus from the last reply, passed unchanged to the card and bank form pages;
	 * userStateText holds its display label.
	 */
	private String auditStatusKey = "";
	private String userStateText = "";

	/**
	 * These three are filled in onSuccess from request.agentNo, request.alliedBankCode and
	 * request.cityCode, in that order, and passed to showBankFormFragment.
	 */
	public String bankCode = "";
	public String branchCode = "";
	public String cityCode = "";

	private ImageView arrowResetUserInfo;
	private LinearLayout layoutIsGone, layoutExit;
	private ImageView merchantStateArrow;

	/**
	 * Read in onCreateView to decide whether layoutIsGone starts hidden or visible.
	 */
	private boolean layoutHidden = true;
	/**
	 * 0 means nothing is pending. 1 opens the personal info page, 2 opens the settlement card
	 * page and 3 opens the bank form once a detail query succeeds. It is only reset on success, so after a failed retry the
	 * next successful query still opens the page.
	 */
	private int pendingAction = 0;
	/**
	 * Audit message from the last reply. When it is non-empty, the state row's arrow is shown, and
	 * tapping the arrow displays this text.
	 */
	private String rejectReason = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.home_page_user_info_fragment,
				null);
		this.rootView = rootView;

		// Runs before titleText and titleRight are used below; the right-hand title button starts
		// the merchant switch in onClick.
		initTitleBar(rootView);
		titleText.setText(R.string.home_page_user_info_title);
		titleRight.setText("切换商户");
		titleRight.setVisibility(View.VISIBLE);
		titleRight.setOnClickListener(this);

		// Must run before the listeners below are set, because raiseLimitGroup and
		// resetPasswordGroup are only assigned inside bindItemViews.
		bindItemViews(rootView);
		btnExit = (Button) rootView.findViewById(R.id.btn_exit);

		raiseLimitGroup.setOnClickListener(this);
		resetPasswordGroup.setOnClickListener(this);
		btnExit.setOnClickListener(this);

		tvLimit = (TextView) rootView.findViewById(R.id.tv_limit);
		tvRate = (TextView) rootView.findViewById(R.id.tv_rate);
		tvPhoneNumber = (TextView) rootView.findViewById(R.id.tv_phone_number);
		tvBusinessType = (TextView) rootView.findViewById(R.id.tv_business_type);

		layoutIsGone = (LinearLayout) rootView.findViewById(R.id.layot_is_gone);
		layoutExit = (LinearLayout) rootView.findViewById(R.id.layout_out);
		layoutExit.setOnClickListener(this);

		tvBusinessType.setText(app.getBusinessType());
		// The phone number view starts with the cached session token value, which onSuccess
		// replaces with request.posSn when the reply has one.
		tvPhoneNumber.setText(app.getSessionToken());
		// tvBusinessType shows the stored value above until onSuccess sets request.name.

		if (layoutHidden) {
			layoutIsGone.setVisibility(View.GONE);
		} else {
			layoutIsGone.setVisibility(View.VISIBLE);
		}

		return rootView;
	}

	@Override
	public void onResume() {
		// The query key is the app's order id, or the phone number saved in AppPreferences when
		// that id is null or empty; the retry dialogs in onClick apply the same fallback.
		String orderNo = app.getOrderId();
		if (orderNo == null || "".equals(orderNo)) {
			orderNo = AppPreferences.getInstance(getActivity()).getPhoneNumber();
		}

		// Checked before the flag is cleared below, so on the first resume this block is skipped
		// and the query fills the views; later resumes restore the fee text that onSuccess cached.
		if (!shouldRefresh && app.getSpannableText() != null && !"".equals(app.getSpannableText())) {
			tvRate.setText("费率/封顶(元)");
			tvLimit.setText(app.getSpannableText());

		}

		if (shouldRefresh) { // 初始化UI界面
			// Cleared before the request starts, so a second resume during the query does not
			// start another one. onFailure does not set it back, so onResume does not retry a
			// failed first query.
			shouldRefresh = false;
			//获取用户信息
			QueryDetailInfoRequest request = new QueryDetailInfoRequest(getActivity(), orderNo, app.getOrderNumber());
			asyncTask = new NetAsyncTask(getActivity(), request, this, true, "", getString(R.string.waiting));
			asyncTask.startTask();
		}

		super.onResume();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d("test", "SecondActivity - onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The no-argument Handler binds to the looper of the thread running onActivityCreated, the
		// main thread, and each new instance replaces the shared static handler. getActivity() is
		// read only when a message arrives, so the fragment must still be attached then.
		backHandler = new Handler() {
			@SuppressLint("NewApi")
			@Override
			public final void handleMessage(Message msg) {
				if (msg.what == 1) {
					getActivity().onBackPressed();
				}

				super.handleMessage(msg);
			}
		};
	}

	/**
	 * Sets every row's icon, title, value and click listener. It runs once from onCreateView and
	 * again after each successful detail query. The isAdded() checks guard the getString calls,
	 * which throw while the fragment is detached.
	 */
	private void bindItemViews(View rootView) {

		// 设置银行卡
		bankInfoGroup = (ViewGroup) rootView
				.findViewById(R.id.vg_set_bank_info);
		((ImageView) bankInfoGroup.findViewById(R.id.iv_icon))
				.setImageResource(R.drawable.bank_xiu);
		((TextView) bankInfoGroup.findViewById(R.id.tv_text))
				.setText(getString(R.string.set_bank_title));
		bankInfoGroup.setOnClickListener(this);

		//设置个人信息
		userInfoGroup = (ViewGroup) rootView
				.findViewById(R.id.vg_set_user_info);
		((ImageView) userInfoGroup.findViewById(R.id.iv_icon))
				.setImageResource(R.drawable.uiser_info_xiu);
		TextView tvTitle = (TextView) userInfoGroup.findViewById(R.id.tv_text);

		userInfoGroup.findViewById(R.id.tv_line).setVisibility(View.VISIBLE);
		tvTitle.setText(getString(R.string.set_user_title));
		userInfoGroup.setOnClickListener(this);

		// 进账款账号,结算卡管理
		accountPayeeGroup = (ViewGroup) rootView
				.findViewById(R.id.vg_account_payee);
		accountPayeeGroup.setVisibility(View.VISIBLE);
		((ImageView) accountPayeeGroup.findViewById(R.id.iv_icon))
				.setImageResource(R.drawable.zhang_hu_card);
		TextView tvTitle1 = (TextView) accountPayeeGroup
				.findViewById(R.id.tv_text);
		TextView tvTitle2 = (TextView) accountPayeeGroup
				.findViewById(R.id.tv_text_content);
		ImageView needApply = (ImageView) accountPayeeGroup.findViewById(R.id.iv_arrow);

		if (isAdded()) {
			// A null field stays null here, because "".equals(null) is false; the check below
			// treats null, empty and the literal text "null" as no card.
			if ("".equals(accountNumber)) {
				accountNumber = app.getAccountNumber();
			}
			if ("".equals(payeeName)) {
				payeeName = app.getPayeeBank();
			}

			// 卡号只显示前四位和后四位
			String account = "";
			if (accountNumber != null && !"".equals(accountNumber) && !"null".equals(accountNumber)) {
				// Keeps four leading and four trailing characters with seven fixed asterisks
				// between them, whatever the length: "6222021234567890" gives "6222*******7890".
				// Five characters or fewer show nothing.
				if (accountNumber.length() > 5) {
					String start = accountNumber.substring(0, 4);
					String end = accountNumber.substring(accountNumber.length() - 4,
							accountNumber.length());
					for (int i = 0; i < 7; i++) {
						start = start + "*";
					}
					account = start + end;
				}
			}

			tvTitle1.setText(getString(R.string.account_payee));
			tvTitle2.setText(account);
		}

		// The arrow shows only while no card is on file, the only case in which onClick acts on
		// this row.
		if (app.getAccountNumber() != null && !"".equals(app.getAccountNumber())) {
			needApply.setVisibility(View.GONE);
		} else {
			needApply.setVisibility(View.VISIBLE);
		}

		accountPayeeGroup.setOnClickListener(this);

		// 银行付款图标
		bankPayeeGroup = (ViewGroup) rootView
				.findViewById(R.id.vg_bank_payee);
		((ImageView) bankPayeeGroup.findViewById(R.id.iv_icon))
				.setImageResource(R.drawable.zhang_hu_info_y_h);
		TextView tvTitle3 = (TextView) bankPayeeGroup
				.findViewById(R.id.tv_text);
		TextView tvTitle4 = (TextView) bankPayeeGroup
				.findViewById(R.id.tv_text_content);
		ImageView iv_arrow = (ImageView) bankPayeeGroup.findViewById(R.id.iv_arrow);

		if (isAdded()) {
			if ("".equals(payeeName)) {
				payeeName = app.getPayeeBank();
			}

			tvTitle3.setText(getString(R.string.bank_payee));
			tvTitle4.setText(payeeName);
		}

		// The bank name row is display only; onClick has no branch for bankPayeeGroup.
		iv_arrow.setVisibility(View.GONE);

		//用户状态
		merchantStateGroup = (ViewGroup) rootView
				.findViewById(R.id.vg_shang_hu_state);
		((ImageView) merchantStateGroup.findViewById(R.id.iv_icon))
				.setImageResource(R.drawable.zhang_hu_state);
		TextView tvTitle9 = (TextView) merchantStateGroup
				.findViewById(R.id.tv_text);
		TextView tvTitle10 = (TextView) merchantStateGroup
				.findViewById(R.id.tv_text_content);



		merchantStateGroup.findViewById(R.id.tv_line).setVisibility(View.GONE);
		if (isAdded()) {
			// userStateText stays empty until onSuccess maps an audit status to a label, so this
			// row is blank before the first reply.
			if ("".equals(settlementInterval)) {
				settlementInterval = app.getSettlementInterval();
			}

			tvTitle9.setText(getString(R.string.user_state));
			tvTitle10.setText(userStateText);
		}


		merchantStateArrow = (ImageView) merchantStateGroup.findViewById(R.id.iv_arrow);
		merchantStateArrow.setImageResource(R.drawable.zhang_hu_lv_i);

		// rejectReason starts empty, so the arrow appears only after a reply carries a non-empty
		// appAuditMsg. The arrow, not the row, receives the click.
		if (rejectReason != null && !"".equals(rejectReason)) {
			merchantStateArrow.setVisibility(View.VISIBLE);
		} else {
			merchantStateArrow.setVisibility(View.GONE);
		}

		merchantStateArrow.setOnClickListener(this);



		//设置结算时间
		settlementIntervalGroup = (ViewGroup) rootView
				.findViewById(R.id.vg_settlement_interval);
		// The row is hidden but still filled and given a listener; onClick has no branch for it.
		settlementIntervalGroup.setVisibility(View.GONE);
		((ImageView) settlementIntervalGroup.findViewById(R.id.iv_icon))
				.setImageResource(R.drawable.ic_settlement_interval);
		TextView tvTitle7 = (TextView) settlementIntervalGroup
				.findViewById(R.id.tv_text);
		settlementIntervalGroup.findViewById(R.id.tv_line).setVisibility(View.VISIBLE);
		if (isAdded()) {
			if ("".equals(settlementInterval)) {
				settlementInterval = app.getSettlementInterval();
			}

			tvTitle7.setText(getString(R.string.settlement_interval) + settlementInterval);
		}
		settlementIntervalGroup.findViewById(R.id.iv_arrow).setVisibility(View.GONE);
		settlementIntervalGroup.setOnClickListener(this);


		raiseLimitGroup = (ViewGroup) rootView
				.findViewById(R.id.vg_raise_limit);
		((ImageView) raiseLimitGroup.findViewById(R.id.iv_icon))
				.setImageResource(R.drawable.zhuang_hu_info_e_du);
		TextView tvTitle5 = (TextView) raiseLimitGroup
				.findViewById(R.id.tv_text);
		if (isAdded()) {
			tvTitle5.setText(getString(R.string.raise_limit));
		}
		raiseLimitGroup.setOnClickListener(this);


		boundPhoneGroup = (ViewGroup) rootView
				.findViewById(R.id.vg_binded_phone_number);
		((ImageView) boundPhoneGroup.findViewById(R.id.iv_icon))
				.setImageResource(R.drawable.zhang_hu_phone);
		TextView tvTitle6 = (TextView) boundPhoneGroup
				.findViewById(R.id.tv_text);
		TextView tvTitle8 = (TextView) boundPhoneGroup
				.findViewById(R.id.tv_text_content);
		if (isAdded()) {
			if ("".equals(phoneNumber)) {
				phoneNumber = app.getBoundPhone();
			}

			// 手机号只显示前三位和后四位
			String number = "";
			// Keeps the first three and last four characters and stars the rest: "13812345678"
			// (11) gives "138****5678". At six or seven characters, length - 7 is zero or
			// negative, so the ends are joined with no stars; five or fewer show nothing.
			if (phoneNumber != null && !"".equals(phoneNumber)) {
				if (phoneNumber.length() > 5) {
					String start = phoneNumber.substring(0, 3);
					String end = phoneNumber.substring(phoneNumber.length() - 4,
							phoneNumber.length());
					int length = phoneNumber.length() - 7;
					for (int i = 0; i < length; i++) {
						start = start + "*";
					}
					number = start + end;
				}
			}

			tvTitle6.setText(getString(R.string.binned_phone_number));
			tvTitle8.setText(number);
		}

		// Display only; onClick has no branch for boundPhoneGroup.
		boundPhoneGroup.findViewById(R.id.iv_arrow).setVisibility(View.GONE);
		boundPhoneGroup.setOnClickListener(this);

		resetPasswordGroup = (ViewGroup) rootView
				.findViewById(R.id.vg_reset_password);
		((ImageView) resetPasswordGroup.findViewById(R.id.iv_icon))
				.setImageResource(R.drawable.ic_reset_password);
		TextView resetPasswordText = (TextView) resetPasswordGroup
				.findViewById(R.id.tv_text);
		resetPasswordGroup.findViewById(R.id.tv_line).setVisibility(View.GONE);
		if (isAdded()) {
			resetPasswordText.setText(getString(R.string.reset_password));
		}

		resetPasswordGroup.setOnClickListener(this);


		resetUserInfoGroup = (ViewGroup) rootView
				.findViewById(R.id.vg_set_gone);
		ImageView iconView = ((ImageView) resetUserInfoGroup.findViewById(R.id.iv_icon));
		arrowResetUserInfo = (ImageView) resetUserInfoGroup.findViewById(R.id.iv_arrow);
		iconView.setImageResource(R.drawable.zhang_hu_info_xiu_gai);
		TextView resetUserInfoText = (TextView) resetUserInfoGroup
				.findViewById(R.id.tv_text);
		resetUserInfoGroup.findViewById(R.id.tv_line).setVisibility(View.VISIBLE);
		if (isAdded()) {
			resetUserInfoText.setText(getString(R.string.reset_user_info));
		}

		resetUserInfoGroup.setOnClickListener(this);


		otherGroup = (ViewGroup) rootView.findViewById(R.id.vg_other);
		ImageView otherIconView = (ImageView) otherGroup.findViewById(R.id.iv_icon);
		otherIconView.setImageResource(R.drawable.zhang_hu_info_other);
		TextView otherText = (TextView) otherGroup.findViewById(R.id.tv_text);
		otherGroup.findViewById(R.id.tv_line).setVisibility(View.GONE);
		if (isAdded()) {
			otherText.setText(getString(R.string.reset_other));
		}
		otherGroup.setOnClickListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		// BaseFragment sees the click first. The chain below matches views by identity, so every
		// compared field must already be assigned by onCreateView or bindItemViews.
		super.onClick(view);
		if (raiseLimitGroup == view) {
			((HomePageActivity) getActivity()).showListFragment();
		} else if (btnExit == view) {
			// Asks for confirmation. Confirming opens the login screen, drops the current user and
			// finishes the host activity; cancelling only closes the dialog.
			final SweetAlertDialog dialog = new SweetAlertDialog(getActivity());
			dialog.setTitleText(getString(R.string.app_name));
			dialog.setContentText("是否退出？", 1);
			dialog.show();
			dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						  @Override
						  public void onClick(SweetAlertDialog sweetAlertDialog) {
							  dialog.dismiss();
							  LoginActivity.launch(getActivity());
							  UserSession.currentUser = null;
							  getActivity().finish();
						  }
					  }

					, "1");
			dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					dialog.dismiss();
				}
			});
		} else if (accountPayeeGroup == view) {
			// Acts only while no card is on file: it sends what = 3 to HomePageActivity.uiHandler,
			// the same message the bind-card dialogs send on confirm. With a card on file, the tap
			// does nothing.
			if (app.getAccountNumber() == null || "".equals(app.getAccountNumber())){//未申请结算卡
				Message msg = new Message();
				msg.what = 3;
				HomePageActivity.uiHandler.sendMessage(msg);
			}

		} else if (bankInfoGroup == view){
			/**
			 * 进入结算卡管理页
			 * */
			if (app.getAccountNumber() == null || "".equals(app.getAccountNumber())) {//未申请结算卡
				final SweetAlertDialog dialog = new SweetAlertDialog(getActivity());
				dialog.setTitleText(getString(R.string.app_name));
				dialog.setContentText("还未绑定结算卡，是否绑定结算卡？", 1);
				dialog.show();
				dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
							  @Override
							  public void onClick(SweetAlertDialog sweetAlertDialog) {
								  dialog.dismiss();

								  Message msg = new Message();
								  msg.what = 3;
								  HomePageActivity.uiHandler.sendMessage(msg);
							  }
						  }

						, "1");
				dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						dialog.dismiss();
					}
				});
			} else {//已申请结算卡

				// merchantName starts null, so this retry prompt also appears before the first
				// detail query has succeeded. Putting the string checks before the null checks is
				// harmless, since "".equals(null) is false.
				if ("".equals(merchantName) || "".equals(merchantNo) || merchantName == null || merchantNo == null) {//信息获取失败，是否重新获取试试
					final SweetAlertDialog dialog = new SweetAlertDialog(getActivity());
					dialog.setTitleText(getString(R.string.app_name));
					dialog.setContentText("用户信息获取失败，是否重新获取", 1);
					dialog.show();
					dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								  @Override
								  public void onClick(SweetAlertDialog sweetAlertDialog) {
									  dialog.dismiss();

									  //获取用户信息
									  pendingAction = 2;
									  // pendingAction is set before the request, so onSuccess
									  // opens the settlement card page once the retried query
									  // returns. This key comes from getOrderId() instead of
									  // app.getOrderId(), with the same preference fallback.
									  String orderNo = getOrderId();
									  if (orderNo == null || "".equals(orderNo)) {
										  orderNo = AppPreferences.getInstance(getActivity()).getPhoneNumber();
									  }
									  QueryDetailInfoRequest request = new QueryDetailInfoRequest(getActivity(), orderNo, app.getOrderNumber());
									  asyncTask = new NetAsyncTask(getActivity(), request, HomeUserInfoFragment.this, true, "", getString(R.string.waiting));
									  asyncTask.startTask();

								  }
							  }

							, "1");
					dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							dialog.dismiss();

						}
					});
				} else { // 更改结算卡信息
						((HomePageActivity) getActivity()).showCardFragment(2, payeeName, accountNumber, auditStatusKey);
				}
			}
		} else if(userInfoGroup == view) { //修改个人信息
			



			// Follows the same three cases as the settlement card row. With no card, the user is
			// prompted to bind one. With missing name or number, a retry is offered with
			// pendingAction 1. Otherwise showCardFragment opens in mode 1 with the name and
			// identity number.
			if (app.getAccountNumber() == null || "".equals(app.getAccountNumber())) { // 未申请结算卡
				final SweetAlertDialog dialog = new SweetAlertDialog(getActivity());
				dialog.setTitleText(getString(R.string.app_name));
				dialog.setContentText("还未绑定结算卡，是否绑定结算卡？", 1);
				dialog.show();
				dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
							  @Override
							  public void onClick(SweetAlertDialog sweetAlertDialog) {
								  dialog.dismiss();

								  Message msg = new Message();
								  msg.what = 3;
								  HomePageActivity.uiHandler.sendMessage(msg);
							  }
						  }

						, "1");
				dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						dialog.dismiss();
					}
				});
			} else {//已申请结算卡
				if ("".equals(merchantName) || "".equals(merchantNo) || merchantName == null || merchantNo == null) {//信息获取失败，是否重新获取试试
					final SweetAlertDialog dialog = new SweetAlertDialog(getActivity());
					dialog.setTitleText(getString(R.string.app_name));
					dialog.setContentText("用户信息获取失败，是否重新获取", 1);
					dialog.show();
					dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								  @Override
								  public void onClick(SweetAlertDialog sweetAlertDialog) {
									  dialog.dismiss();

									  //获取用户信息
									  pendingAction = 1;
									  String orderNo = getOrderId();
									  if (orderNo == null || "".equals(orderNo)) {
										  orderNo = AppPreferences.getInstance(getActivity()).getPhoneNumber();
									  }
									  QueryDetailInfoRequest request = new QueryDetailInfoRequest(getActivity(), orderNo, app.getOrderNumber());
									  asyncTask = new NetAsyncTask(getActivity(), request, HomeUserInfoFragment.this, true, "", getString(R.string.waiting));
									  asyncTask.startTask();

								  }
							  }

							, "1");
					dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							dialog.dismiss();

						}
					});
				} else { // 更改个人信息
					((HomePageActivity) getActivity()).showCardFragment(1, merchantName, merchantNo, auditStatusKey);

				}
			}
		} else if (merchantStateArrow == view) {//审核未通过
			// Reachable only through the arrow, which bindItemViews shows when rejectReason is
			// non-empty; this dialog sets a confirm listener only.
			final SweetAlertDialog dialog = new SweetAlertDialog(getActivity());
			dialog.setTitleText("拒绝原因");
			dialog.setContentText(rejectReason, 3);
			dialog.show();
			dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						  @Override
						  public void onClick(SweetAlertDialog sweetAlertDialog) {
							  dialog.dismiss();
						  }
					  }

					, "1");
		} else if (view == titleRight) {// 切换商户
			// The static flag ignores further taps while the animation plays or the request is
			// pending; the merchant list request starts only when the title animation ends.
			if (!animationRunning) {
				animationRunning = true;

				Animation animm = AnimationUtils.loadAnimation(getActivity(), R.anim.zhang_dan_anim);
				titleRight.startAnimation(animm);
				animm.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// 获取可切换的商户列表
						GetMerchantsRequest request = new GetMerchantsRequest(getActivity(), getOrderId(), app.getOrderNumber());
						asyncTask = new NetAsyncTask(getActivity(), request, HomeUserInfoFragment.this, true, "", getString(R.string.waiting));
						asyncTask.startTask();
					}
				});
			}
		} else if (view == layoutExit) {
			final SweetAlertDialog dialog = new SweetAlertDialog(getActivity());
			dialog.setTitleText(getString(R.string.app_name));
			dialog.setContentText("是否退出？", 1);
			dialog.show();
			dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						  @Override
						  public void onClick(SweetAlertDialog sweetAlertDialog) {
							  dialog.dismiss();

							  // Like btnExit, this exit path clears UserSession.currentUser.
							  LoginActivity.launch(getActivity());
							  UserSession.currentUser = null;
							  getActivity().finish();

						  }
					  }

					, "1");
			dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					dialog.dismiss();
				}
			});
		} else if (resetUserInfoGroup == view) {//修改个人信息
			// With no card on file, the bank form opens at once with whatever fields are loaded,
			// which may still be empty strings or null, so no retry is offered.
			if (app.getAccountNumber() == null || "".equals(app.getAccountNumber())) { // 未申请结算卡
				((HomePageActivity) getActivity()).showBankFormFragment(payeeName, accountNumber, merchantName, merchantNo, auditStatusKey, bankCode, branchCode, cityCode);
			} else {//已申请结算卡
				if ("".equals(merchantName) || "".equals(merchantNo) || merchantName == null || merchantNo == null) {//信息获取失败，是否重新获取试试
					final SweetAlertDialog dialog = new SweetAlertDialog(getActivity());
					dialog.setTitleText(getString(R.string.app_name));
					dialog.setContentText("用户信息获取失败，是否重新获取", 1);
					dialog.show();
					// Same retry as the personal info entry. pendingAction 3 makes onSuccess open
					// the bank form this branch was tapped for.
					dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								  @Override
								  public void onClick(SweetAlertDialog sweetAlertDialog) {
									  dialog.dismiss();

									  //获取用户信息
									  pendingAction = 3;
									  String orderNo = getOrderId();
									  if (orderNo == null || "".equals(orderNo)) {
										  orderNo = AppPreferences.getInstance(getActivity()).getPhoneNumber();
									  }
									  QueryDetailInfoRequest request = new QueryDetailInfoRequest(getActivity(), orderNo, app.getOrderNumber());
									  asyncTask = new NetAsyncTask(getActivity(), request, HomeUserInfoFragment.this, true, "", getString(R.string.waiting));
									  asyncTask.startTask();

								  }
							  }

							, "1");
					dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							dialog.dismiss();

						}
					});
				} else { // 更改个人信息
					// Reset before the bank form opens here, as on the pendingAction 3 path in
					// onSuccess.
					SettleInfoReviseFragment.bankInfoChanged = false;
					((HomePageActivity) getActivity()).showBankFormFragment(payeeName, accountNumber, merchantName, merchantNo, auditStatusKey, bankCode, branchCode, cityCode);
				}
			}
		} else if (resetPasswordGroup == view) { //修改登录密码
			((HomePageActivity) getActivity()).showVerifyFragment(2);
		} else if (otherGroup == view) { // 系统设置
			((HomePageActivity) getActivity()).showSettingsFragment();
		}
	}

	@Override
	public final void onSuccess(BaseRequest basereq) {
		super.onSuccess(basereq);
		// isSuccess picks the branch: failed replies with code "t" or "n" are ignored silently,
		// and any other failure shows the server message.
		if (basereq.isSuccess()) { //请求成功

			if (basereq instanceof GetMerchantsRequest) { // 切换商户
				GetMerchantsRequest request = (GetMerchantsRequest) basereq;
				List<GetMerchantsRequest.MerchantInfo> infos = request.getMerchants();

				Bundle bundle = new Bundle();
				// The cast requires the list from getMerchants to be a Serializable implementation
				// at runtime; otherwise it throws ClassCastException.
				bundle.putSerializable("merchantList", (Serializable) infos);
				((HomePageActivity) getActivity()).showDetailFragment(bundle);

			} else if (basereq instanceof QueryDetailInfoRequest) {//获取用户信息
				QueryDetailInfoRequest request = (QueryDetailInfoRequest) basereq;

				// Every field is overwritten from the reply, with null when a value is absent; the
				// empty-string fallbacks in bindItemViews do not replace null.
				accountNumber = request.pan;
				auditStatusKey = request.appAuditStatus;
				payeeName = request.bankInfo;
				merchantName = request.legalPerson;
				merchantNo = request.identityNo;
				settlementInterval = request.duration;
				phoneNumber = request.userName;
				rejectReason = request.appAuditMsg;

				bankCode = request.agentNo;
				branchCode = request.alliedBankCode;
				cityCode = request.cityCode;

				// Maps the status code to the label shown in the state row; any other value, null
				// included, gives an empty label.
				if ("TRUE".equals(request.appAuditStatus)) {
					userStateText = "审核开通";
				} else if ("FALSE".equals(request.appAuditStatus)) {
					userStateText = "禁用";
				} else if ("INIT".equals(request.appAuditStatus)) {
					userStateText = "未提交";
				} else if ("WAIT_AUDIT".equals(request.appAuditStatus)) {
					userStateText = "待审核";
				} else if ("AUDIT_REJECT".equals(request.appAuditStatus)) {
					userStateText = "审核拒绝";
				} else if ("WAIT_OPEN".equals(request.appAuditStatus)) {
					userStateText = "待开通";
				} else if ("AUDITING".equals(request.appAuditStatus)) {
					userStateText = "审核中";
				} else {
					userStateText = "";
				}

				// Runs only after all fields above are set, so the masked card and phone, bank
				// name and state label all reflect this reply.
				bindItemViews(rootView); //刷新列表
				tvBusinessType.setText(request.name);

				// posSn is used only when it is neither null nor the text "null"; it then replaces
				// both the cached session token and the displayed value.
				if (!"null".equals(request.posSn) && request.posSn != null) {
					tvPhoneNumber.setText(request.posSn);
					app.setSessionToken(request.posSn);
				}

				app.setAccountNumber(request.pan);
				app.setBusinessType(request.name);

				// Both values must be numeric strings: Float.valueOf throws NumberFormatException
				// on other text and NullPointerException on null. Each is scaled by 100 into a
				// percent, and only the fee result reaches the screen.
				float rateNum = Float.valueOf(request.totalAmount) * 100;
				float limitNum = Float.valueOf(request.fee) * 100;
				// The pattern keeps at least one integer digit and exactly two decimals, so a fee
				// of "0.0055" becomes 0.55 and then "0.55".
				DecimalFormat decimalFormat = new DecimalFormat("##0.00");
				decimalFormat.format(rateNum);
				String limitString = decimalFormat.format(limitNum);
				tvRate.setText("费率/封顶(元)");

				// upperLimitFee must be non-null here. Empty means no cap: the text becomes "0.55%
				// | ---     ", and the fixed first span 0 to 5 covers "0.55%". A six-character
				// rate such as "12.50%" would leave its "%" in the second span.
				if (request.upperLimitFee.equals("")) {
					String lingString = "---     ";
					String content = limitString + "%" + " | " + lingString;
					SpannableStringBuilder style = new SpannableStringBuilder(content);
					style.setSpan(new ForegroundColorSpan(Color.parseColor("#fb820f")), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					style.setSpan(new ForegroundColorSpan(Color.parseColor("#a8a8a8")), 5, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					tvLimit.setText(style);
					app.setSpannableText(style);
				} else {
					String limitString1 = " | ";
					String area = request.upperLimitFee;
					String lingString = "0";
					// With a cap, "0" is appended to it: cap "2" and fee "0.0055" give "0.55% |
					// 20". Characters 0 to 5 take the first color, 5 to 7 (" |") the second, and
					// the rest (" 20") the first again.
					String content = limitString + "%" + limitString1 + area + lingString;
					SpannableStringBuilder style = new SpannableStringBuilder(content);
					style.setSpan(new ForegroundColorSpan(Color.parseColor("#fb820f")), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					style.setSpan(new ForegroundColorSpan(Color.parseColor("#a8a8a8")), 5, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					style.setSpan(new ForegroundColorSpan(Color.parseColor("#fb820f")), 7, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					tvLimit.setText(style);
					// Cached so onResume can restore the fee line without a new query.
					app.setSpannableText(style);
				}

				// These cached copies are what bindItemViews falls back to while the fields are
				// empty strings, as in a freshly created instance of this fragment.
				app.setPayeeBank(request.bankInfo);
				app.setCityCode(request.cityCode);
				app.setBankCityCode(request.alliedBankCode);
				app.setSettlementInterval(request.duration);
				app.setBoundPhone(request.userName);

				if (pendingAction == 1) {//重新获取用户信息后打开个人信息修改页
					pendingAction = 0;
					((HomePageActivity) getActivity()).showCardFragment(1, merchantName, merchantNo, auditStatusKey);
				} else if (pendingAction == 2) { // 重新获取用户信息后打开结算卡管理页
					pendingAction = 0;
					((HomePageActivity) getActivity()).showCardFragment(2, payeeName, accountNumber, auditStatusKey);
				} else if (pendingAction == 3) {
					// Cleared only here on success; a successful reply that arrives with
					// pendingAction 0 opens no page.
					pendingAction = 0;
					SettleInfoReviseFragment.bankInfoChanged = false;
					((HomePageActivity) getActivity()).showBankFormFragment(payeeName, accountNumber, merchantName, merchantNo, auditStatusKey, bankCode, branchCode, cityCode);
				}
			}

		} else if (basereq.getCode().equals("t") || basereq.getCode().equals("n")) {// t、n 状态码不弹窗

		} else {
			// Shown for any unsuccessful reply whose code is neither t nor n. Confirming also
			// clears animationRunning, so the merchant switch works again.
			final SweetAlertDialog dialog = new SweetAlertDialog(getActivity());
			dialog.setTitleText(getString(R.string.app_name));
			dialog.setContentText(basereq.getMsg(), 1);
			dialog.show();
			dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						  @Override
						  public void onClick(SweetAlertDialog sweetAlertDialog) {
							  dialog.dismiss();
							  animationRunning = false;
						  }
					  }

					, "1");
		}
	}

	@Override
	public final void onFailure() {
		// Both request types share this fixed network-error message. Confirming clears
		// animationRunning, and super.onFailure runs after the dialog is shown.
		final SweetAlertDialog dialog = new SweetAlertDialog(getActivity());
		dialog.setTitleText(getString(R.string.app_name));
		dialog.setContentText("网络异常，请稍候再试。", 1);
		dialog.show();
		dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					  @Override
					  public void onClick(SweetAlertDialog sweetAlertDialog) {
						  dialog.dismiss();
						animationRunning = false;
					  }
				  }

				, "1");
		super.onFailure();
	}

}
