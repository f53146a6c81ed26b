/*
 * Lists a merchant's trades page by page, grouped under pinned date headers, and opens a detail
 * screen for a tapped trade. onCreateView builds the bank icon map and adapter over the shared
 * records list, then requests page 1 unless the container currently holds WxDetailFragment.
 * startQuery sends either a page request or a detail request through NetAsyncTask, and both arrive
 * in onSuccess or onFailure. A page result is appended to records, a repeated date header is
 * dropped, the load-more footer is managed and page advances. A detail result becomes an OrderInfo
 * for WeChat or Alipay (payType 3 or 4) or is passed on as a TradeRecord.
 */
package com.valvitix.pos.bundle.ui.trade;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvitix.pos.bundle.BaseFragment;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.OrderDetailRequest;
import com.valvitix.pos.bundle.net.request.OrdersPageRequest;
import com.valvitix.pos.bundle.ui.home.HomePageActivity;
import com.valvitix.pos.bundle.ui.pay.QrCodePayFragment.OrderInfo;
import com.valvitix.pos.bundle.ui.views.PinnedSectionListView;
import com.valvitix.pos.bundle.ui.views.PinnedSectionListView.PinnedSectionListAdapter;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog.OnSweetClickListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TradeQueryFragment extends BaseFragment implements
		OnItemClickListener {

	/**
	 * Set on each trade tap from the group header's date plus the row's time, then sent with the
	 * detail request and put into the detail bundle.
	 */
	private String dateTime;// 组装时间和日期
	private PinnedSectionListView listView;
	/**
	 * Shared by the adapter and the click handler. Rows with itemType 0 are date headers, and each
	 * later row belongs to the nearest header above it.
	 */
	private List<TradeRecord> records;
	private Map<String, Integer> bankIcons;
	private TradeListAdapter adapter;
	/**
	 * Number of the next page to request; it starts at 1 and grows only after a successful page
	 * that leaves records non-empty.
	 */
	private int page = 1;
	private TradeActivity activity;
	private View footerView;
	private LayoutInflater inflater;
	/**
	 * loadProgress and loadText exist only once the footer has been inflated, which is why they
	 * are null-checked in onSuccess.
	 */
	private ProgressBar loadProgress;
	private TextView loadText;
	private TextView eduView;
	private String queryText = "";
	/**
	 * mTime and date are taken from the tapped row and its header, and reach only the non-QR
	 * detail screen.
	 */
	private String mTime;
	private String date;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.home_page_trade_query_fragment, null);
		initTitleBar(view);
		titleText.setText(R.string.home_page_trade_query_title);

		// init bank icons
		bankIcons = new HashMap<String, Integer>();
		// Keys are lowercase bank codes, because getView lowercases bankCode before the lookup;
		// "unknow" is the fallback icon's key.
		bankIcons.put("abc", R.drawable.abc);
		bankIcons.put("bcm", R.drawable.bcom);
		bankIcons.put("bjrcb", R.drawable.bjrcb);
		bankIcons.put("bob", R.drawable.bob);
		bankIcons.put("boc", R.drawable.boc);
		bankIcons.put("btcb", R.drawable.btcb);
		bankIcons.put("ccb", R.drawable.ccb);
		bankIcons.put("ceb", R.drawable.ceb);
		bankIcons.put("cib", R.drawable.cib);
		bankIcons.put("citic", R.drawable.citic);
		bankIcons.put("cmb", R.drawable.cmb);
		bankIcons.put("cmbc", R.drawable.cmbc);
		bankIcons.put("gdb", R.drawable.gdb);
		bankIcons.put("gzrcb", R.drawable.gzrcb);
		bankIcons.put("hxb", R.drawable.hxb);
		bankIcons.put("hzbk", R.drawable.hzbk);
		bankIcons.put("icbc", R.drawable.icbc);
		bankIcons.put("jsb", R.drawable.jsb);
		bankIcons.put("jzb", R.drawable.jzb);
		bankIcons.put("nbcb", R.drawable.nbcb);
		bankIcons.put("njcb", R.drawable.njcb);
		bankIcons.put("psbc", R.drawable.psbc);
		bankIcons.put("sdb", R.drawable.sdb);
		bankIcons.put("shb", R.drawable.shb);
		bankIcons.put("spdb", R.drawable.spdb);
		bankIcons.put("szpab", R.drawable.szpab);
		bankIcons.put("foreignbank", R.drawable.bank_icon_03);
		bankIcons.put("unknow", R.drawable.no_bank);

		Bundle bundle = getArguments();

		listView = (PinnedSectionListView) view.findViewById(R.id.lv_list);
		eduView = (TextView) view.findViewById(R.id.tv_edu);

		// The arguments must be non-null and provide the text under "string" for eduView.
		queryText = bundle.getString("string");
		eduView.setText(queryText);

		listView.setShadowVisible(false);
		records = new ArrayList<TradeRecord>();
		page = 1;
		adapter = new TradeListAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// The fragment in R.id.fragment_container must be non-null. The first page is skipped
		// while it is WxDetailFragment, matched by class name string, and the inner test is simply
		// isAdded().
		if (!getActivity().getSupportFragmentManager()
				.findFragmentById(R.id.fragment_container).getClass().getName()
				.equals("com.valvitix.pos.bundle.ui.trade.WxDetailFragment")) {
			if ((!isAdded()) == false) {
				startQuery(0, true, page);
			}
		}
		// Kept so that onSuccess can inflate the footer view later.
		this.inflater = inflater;

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (TradeActivity) getActivity();
	}

	/**
	 * For type 0, args[0] must be an Integer page number. Any other type needs args[0] as the
	 * reference number and args[1] as the date-time string. Any running task is cancelled through
	 * the base class before being replaced.
	 */
	private void startQuery(int type, boolean showWaiting, Object... args) {
		super.cancelAsyncTask();
		String orderId = super.getOrderId();
		BaseRequest request = null;
		if (type == 0) {
			request = new OrdersPageRequest(getActivity(), orderId,
					(Integer) args[0], app.getSessionToken());
		} else {
			request = new OrderDetailRequest(getActivity(), orderId,
					(String) args[0], (String) args[1]);
		}
		asyncTask = new NetAsyncTask(getActivity(), request, this,
				showWaiting, null, getString(R.string.waiting));
		asyncTask.execute();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		int size = records.size();
		// The footer sits after all records, so position == records.size() is the load-more row,
		// which requests the current page value.
		if (position == size) {
			loadProgress.setVisibility(View.VISIBLE);
			loadText.setText(R.string.loading);
			startQuery(0, false, page);
		}else{
			if(adapter.isEnabled(position)){
				// Walks upward to the nearest header row. For rows [header d1, t1, t2], tapping
				// position 2 passes i=2 and i=1 (enabled) and stops at i=0, giving dateTime = d1 +
				// " " + t2's time.
				for (int i = position;  i >= 0; i--) {
					if (!adapter.isEnabled(i)) {
						// 向上找到所在分组的头部，取其日期
						System.out.println("时间日期 " +records.get(i).date);
						date = records.get(i).date;
						mTime = records.get(position).time;
						dateTime = records.get(i).date + " " + records.get(position).time;
						break;
					}

				}
				
			}
			// A tapped header skips the walk and sends no detail request.
			if (adapter.isEnabled(position)) {
				startQuery(1, true, records.get(position).referenceNo, dateTime);
			}
		}

	}

	@Override
	public void onSuccess(BaseRequest request) {
		super.onSuccess(request);
		if (request instanceof OrdersPageRequest && request.isSuccess()) {
			if (request.isSuccess()) {
				if (loadProgress != null) {
					loadProgress.setVisibility(View.GONE);
					loadText.setText(R.string.load_more);
				}
				List<TradeRecord> rows = ((OrdersPageRequest) request)
						.getTradeList();
				// If any incoming header's date matches an existing header's, only the first
				// incoming row is removed. Existing [H(d1), a] plus new [H(d1), b, H(d2), c] gives
				// [H(d1), a, b, H(d2), c].
				if (records.size() > 0) {
					boolean flag = false;
					for (int i = 0; i < rows.size(); i++) {
						if (rows.get(i).itemType == 0) {
							String time = rows.get(i).date;
							for (int j = (records.size() - 1); j >= 0; j--) {
								if ((records.get(j).itemType == 0)
										&& (time.equals(records.get(j).date))) {
									flag = true;
									break;
								}
							}
						}
					}
					if (flag == true) {
						rows.remove(0);
					}
					records.addAll(rows);
				} else {
					records.addAll(rows);
				}
				// Nothing at all to show: confirming the dialog also leaves the screen through
				// onBackPressed.
				if (records.size() == 0) {
					final SweetAlertDialog alertDialog = new SweetAlertDialog(
							getActivity());
					alertDialog.setTitleText(getString(R.string.app_name));
					alertDialog.setContentText("该商户暂未交易", 1);
					alertDialog.show();
					alertDialog.setConfirmClickListener(
							new OnSweetClickListener() {
								@SuppressLint("NewApi")
								@Override
								public void onClick(
										SweetAlertDialog sweetAlertDialog) {
									alertDialog.dismiss();
									getActivity().onBackPressed();
								}
							}, "1");
				}else {
					adapter.notifyDataSetChanged();
					if (((OrdersPageRequest) request).getTotalPages() > 0) {
						// The footer is added only once. setAdapter is called again afterwards
						// because ListView wraps its adapter to draw footers.
						if (listView.getFooterViewsCount() == 0) {
							footerView = this.inflater.inflate(
									R.layout.trade_query_footer_view, null);
							loadProgress = (ProgressBar) footerView
									.findViewById(R.id.pb_progress);
							loadText = (TextView) footerView
									.findViewById(R.id.tv_load_more);
							listView.addFooterView(footerView);
							listView.setAdapter(adapter);
						}
						// Removed once the last page has loaded. With totalPages 3, loading page 3
						// removes it and page becomes 4.
						if (((OrdersPageRequest) request).getTotalPages() <= page) {
							listView.removeFooterView(footerView);
						}
					}
					page++;
					
				}		
			}

		} else if (request instanceof OrderDetailRequest && request.isSuccess()) {
			if (request.isSuccess()) {
				TradeRecord order = ((OrderDetailRequest) request)
						.getTradeRecord();

				// remark "2" makes TradeDetailFragment2 show the raw tradeDateTime and hide its
				// bill button. "交易成功" maps to orderNumber "0" (success), and any other result maps
				// to "1". tradeResult must be non-null.
				if (order.payType == 3) {
					OrderInfo orderInfo = new OrderInfo();
					orderInfo.merchantName = order.amount;
					orderInfo.product = order.tradeDateTime;
					orderInfo.payTime = "";
					orderInfo.status = "";
					orderInfo.tradeNo = order.orderNo;
					orderInfo.channel = order.referenceNo;
					orderInfo.qrUrl = "WX";
					orderInfo.remark = "2";
					if (order.tradeResult.equals("交易成功")) {
						orderInfo.orderNumber = "0";
					} else {
						orderInfo.orderNumber = "1";
					}

					Bundle bundle = new Bundle();
					bundle.putSerializable("tradeItem_WX", orderInfo);
					TradeActivity mX = (TradeActivity) getActivity();
					mX.showOrderDetailFragment(bundle, 1);
				} else if (order.payType == 4) {

					OrderInfo orderInfo = new OrderInfo();
					orderInfo.merchantName = order.amount;
					orderInfo.product = order.tradeDateTime;
					orderInfo.payTime = "";
					orderInfo.status = "";
					orderInfo.tradeNo = order.orderNo;
					orderInfo.channel = order.referenceNo;
					orderInfo.qrUrl = "ZFB";
					orderInfo.remark = "2";
					if (order.tradeResult.equals("交易成功")) {
						orderInfo.orderNumber = "0";
					} else {
						orderInfo.orderNumber = "1";
					}

					Bundle bundle = new Bundle();
					bundle.putSerializable("tradeItem_WX", orderInfo);
					TradeActivity mX = (TradeActivity) getActivity();
					mX.showOrderDetailFragment(bundle, 1);

				} else {
					// Card and other trades pass the TradeRecord itself, along with the header
					// date and time captured on tap.
					Bundle bundle = new Bundle();
					bundle.putSerializable("tradeItem", order);
					bundle.putSerializable("dateTime", dateTime);
					bundle.putSerializable("date", date);
					bundle.putString("mTime",mTime);

					TradeActivity mX = (TradeActivity) getActivity();
					mX.showOutsideFragment(bundle, 1);
				}
			}
		} else {
			// Covers every unsuccessful page or detail request: the footer is reset so another tap
			// can retry, and codes "t" and "n" show no dialog.
			if (loadProgress != null) {
				loadProgress.setVisibility(View.GONE);
				loadText.setText(R.string.load_more);
			}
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
	}

	@Override
	public void onFailure() {
		// Network failure shows a fixed retry message; the footer stays in its loading state.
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

	/**
	 * Adapts records for PinnedSectionListView: header rows (itemType 0) are pinned and cannot be
	 * clicked, and all other rows are trade items.
	 */
	private final class TradeListAdapter extends BaseAdapter implements
			PinnedSectionListAdapter {

		private final class HeaderViewHolder {
			TextView timeView;
			TextView incomeView;
		}

		private final class ItemViewHolder {
			ImageView icon;
			TextView amountView;
			TextView timeView;
			TextView resultView;
		}

		/**
		 * Taken from getActivity() when the adapter is built, so the fragment must already be
		 * attached at that point.
		 */
		private LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public TradeListAdapter() {
		}

		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(int position) {
			return records.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Recycled views match their row type only because getItemViewType stays within 0 and
			// 1, the range that getViewTypeCount allows.
			if (getItemViewType(position) == TradeRecord.TYPE_ITEM_HEADER) {
				HeaderViewHolder holder;
				if (view == null) {
					view = inflater.inflate(R.layout.trade_query_pinned_list_item, null);

					holder = new HeaderViewHolder();
					// 时间
					holder.timeView = (TextView) view.findViewById(R.id.tv_time);
					// 收入
					holder.incomeView = (TextView) view.findViewById(R.id.tv_income);
					view.setTag(holder);
				} else {
					holder = (HeaderViewHolder) view.getTag();
				}

				holder.timeView.setText(records.get(position).date);
				// income must parse as a double; "1234.5" is shown as "1234.50 " between the
				// income label and the currency string.
				String money = String.format("%.2f ",
						Double.valueOf(records.get(position).income));
				holder.incomeView.setText(getString(R.string.home_page_trade_query_income) + money + getString(R.string.home_page_trade_query_rmb));
			} else {
				ItemViewHolder holder;
				if (view == null) {
					view = inflater.inflate(R.layout.trade_query_list_item, null);

					holder = new ItemViewHolder();
					// 银行卡图标
					holder.icon = (ImageView) view.findViewById(R.id.iv_icon);
					// 卡号
					holder.amountView = (TextView) view.findViewById(R.id.tv_amount);
					// 时间
					holder.timeView = (TextView) view.findViewById(R.id.tv_time);
					// 金额
					holder.resultView = (TextView) view.findViewById(R.id.tv_result);
					view.setTag(holder);
				} else {
					holder = (ItemViewHolder) view.getTag();
				}

				// bankCode must be non-null. The bank map wins first, then tradeType "3" (WeChat)
				// and "4" (Alipay), then the "unknow" icon.
				if (bankIcons.containsKey(records.get(position).bankCode.toLowerCase())) {
					holder.icon.setImageResource(bankIcons.get(records.get(position).bankCode.toLowerCase()));
				} else if ("3".equals(records.get(position).tradeType)) {
					holder.icon.setImageResource(R.drawable.wx_icon_03);
				} else if ("4".equals(records.get(position).tradeType)) {
					holder.icon.setImageResource(R.drawable.zhifubao_icon);
				} else {
					holder.icon.setImageResource(bankIcons.get("unknow"));
				}
				holder.timeView.setText(records.get(position).time);
				String money = String.format("%.2f ",
						Double.valueOf(records.get(position).amount));
				SpannableString ssb = new SpannableString(money + getString(R.string.home_page_trade_query_rmb));
				// Greys only the last character, which is the end of the currency string.
				ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#949494")),
						ssb.length() - 1, ssb.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				String card = "";
				if (records.get(position).cardNo != null) {
					// cardNo needs at least four characters. "1111222233334444" is shown as
					// "1111*******4444": the first four digits, seven asterisks, then the last
					// four.
					String firstFour = records.get(position).cardNo.substring(0, 4);
					String lastFour = records.get(position).cardNo.substring(
							records.get(position).cardNo.length() - 4,
							records.get(position).cardNo.length());
					records.get(position).cardNo.length();

					for (int i = 0; i < 7; i++) {
						firstFour = firstFour + "*";
					}
					card = firstFour + lastFour;
				} else {
					card = "卡号未知";
				}

				// QR trades show their channel name in place of the card number.
				if ("3".equals(records.get(position).tradeType)) {
					holder.amountView.setText("微信支付");
				} else if ("4".equals(records.get(position).tradeType)) {
					holder.amountView.setText("支付宝支付");
				} else {
					holder.amountView.setText(card);
				}
				// Either "交易成功" or "SUCCESS" counts as success. Only the colour differs between
				// the branches, and resultStatus must be non-null.
				if (records.get(position).resultStatus.equals("交易成功")
						|| records.get(position).resultStatus.equals("SUCCESS")) {
					holder.resultView.setText(ssb);
					holder.resultView.setTextColor(Color.parseColor("#1cbf1a"));
				} else {
					holder.resultView.setText(ssb);
					holder.resultView.setTextColor(Color.parseColor("#c5041a"));
				}
			}
			return view;
		}

		@Override
		public int getItemViewType(int position) {
			// itemType must be 0 or 1, matching getViewTypeCount.
			return records.get(position).itemType;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public boolean isItemViewTypePinned(int viewType) {
			return viewType == TradeRecord.TYPE_ITEM_HEADER;
		}

		@Override
		public boolean isEnabled(int position) {
			// Header rows are disabled, which is how onItemClick tells headers from trades.
			return isItemViewTypePinned(getItemViewType(position)) == false;
		}

	}

	@Override
	public void onDestroyView() {
		// Clears the shared payBusy flag whenever this list's view goes away.
		HomePageActivity.payBusy = false;
		super.onDestroyView();
	}

	/**
	 * One record type serves both header rows (date, income) and trade rows; it implements
	 * Serializable so it can travel in a Bundle.
	 */
	public final static class TradeRecord implements Serializable {
		public final static int TYPE_ITEM_HEADER = 0;

		// 列表项类型，0 为分组头部
		public int itemType;
		// 3 为微信，4 为支付宝
		public int payType;
		/**
		 * String form of the channel used by the list icons and labels ("3" or "4"), separate from
		 * the int payType read on the detail result.
		 */
		public String tradeType;
		public String tradeAmount;
		public String tradeTime;
		public String systemRefNo;
		public String voucherNo;
		public String referenceNo;
		public String settleDate;
		public String serialNo;
		public String tradeDateTime;
		// 日期，用于头部显示
		public String date;
		public String time;
		// 头部显示的收入
		public String income;
		public String bankCode;
		public String cardNo;
		public String standardCardNo;
		public String amount;
		public String tradeResult;
		public String tradeMoney;
		public String merchantName;
		public byte[] signature;
		public String resultStatus;
		public String orderNo;
		public String merchantNo;
		public String terminalNo;
		public String productName;
		public String tradeAddress;
		public String flowNo;
		public String longitude;
		public String latitude;
	}
}
