/*
 * Lets the user pick one merchant from a list passed in the fragment arguments and makes it the
 * app's active merchant. A merchant counts as qualifying when its posSn is longer than 9
 * characters and starts with "201", "041" or "AC". onCreateView reads the list, may move the app's
 * display name to the first qualifying merchant, and sets up the remember box from saved
 * preferences. Row clicks in onItemClick change the selection and the display name, and
 * MerchantAdapter redraws rows from that display name, which also resets selectedMerchant. The
 * confirm button in onClick copies the selection into the app object, leaves the screen and passes
 * a saved record to AppPreferences.
 */
package com.valvitix.pos.bundle.ui.home;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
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
import com.valvitix.pos.bundle.net.request.GetMerchantsRequest.MerchantInfo;
import com.valvitix.pos.bundle.utils.AppPreferences;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DetailFragment extends BaseFragment implements AdapterView.OnItemClickListener{

	private LinearLayout checkLayout;
	/**
	 * MerchantAdapter and onItemClick both index this list directly by ListView position.
	 */
	private List<MerchantInfo> merchantList;//所有商户
	private ListView merchantListView;
	private LayoutInflater inflater;
	private BaseAdapter adapter;
	/**
	 * Set by onItemClick and overwritten by MerchantAdapter.getView for the row whose name equals
	 * the app's display name. It stays null until one of those runs, and then confirm only goes
	 * back.
	 */
	private MerchantInfo selectedMerchant;
	private CheckBox rememberCheckBox;
	private TextView hintText;
	/**
	 * Pixel width of the default display, read in onCreateView; rows size their name column from
	 * it.
	 */
	private int screenWidth;
	/**
	 * Remembered entry for the app's current order number found in preferences, or null when none
	 * is stored.
	 */
	private com.valvitix.pos.bundle.utils.MerchantInfo orderParams;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		 View v=inflater.inflate(R.layout.home_page_merchant_list_fragment, null);
		 DisplayMetrics dm = new DisplayMetrics();  
		    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		    screenWidth = dm.widthPixels;    
	        initTitleBar(v);
			titleText.setText("商户列表");
			titleRight.setText("确认");
			titleRight.setOnClickListener(this);
			// Requires an argument Bundle holding a List under "merchantList"; every helper below
			// iterates this list without a null check.
			merchantList = (List<MerchantInfo>) getArguments().getSerializable("merchantList");
			//查询 是否有可用的商户
			if (isNoRoutableMerchant() && !"".equals(getRoutableMerchantName())) {
				app.setDisplayName(getRoutableMerchantName());//有可用商户时使用可用商户的名字
			}
			merchantListView = (ListView) v.findViewById(R.id.lv_list_meschant_list);
			checkLayout = (LinearLayout) v.findViewById(R.id.layout_merchant_check);
			rememberCheckBox = (CheckBox) v.findViewById(R.id.cb_remember_merchant);
			hintText = (TextView) v.findViewById(R.id.text_hint_merchant);
			checkLayout.setOnClickListener(this);
			adapter = new MerchantAdapter();
			merchantListView.setAdapter(adapter);
			merchantListView.setOnItemClickListener(this);
			// Saved merchants come back from preferences as JSON. findMerchant is asked for the
			// entry matching the app's order number, which is the value onClick stores through
			// setName.
			String json = AppPreferences.getInstance(
					DetailFragment.this.getActivity()).getMerchantList();
			List<com.valvitix.pos.bundle.utils.MerchantInfo> lsit = new ArrayList<com.valvitix.pos.bundle.utils.MerchantInfo>();
			lsit=AppPreferences.parseMerchantList(json);
			orderParams = AppPreferences.findMerchant(lsit,app.getOrderNumber());
			// A remembered entry wins: the box starts checked, and its code (filled from
			// merchantName in onClick) becomes the display name, replacing the choice made above.
			if(orderParams!=null){
				checkLayout.setEnabled(true);
				rememberCheckBox.setEnabled(true);
				rememberCheckBox.setChecked(true);
				app.setDisplayName(orderParams.getCode());
			}else{//判断是否有商户有子码
				// Without a remembered entry, the box is offered unchecked only when some merchant
				// has a non-empty posSn. Otherwise it is hidden and disabled so it cannot be
				// toggled.
				if(hasAnyTerminalNo(merchantList)){
					checkLayout.setVisibility(View.VISIBLE);
					checkLayout.setEnabled(true);
					rememberCheckBox.setEnabled(true);
					rememberCheckBox.setChecked(false);
				}else{
					checkLayout.setVisibility(View.INVISIBLE);
					checkLayout.setEnabled(false);
					rememberCheckBox.setEnabled(false);
					rememberCheckBox.setChecked(false);
					
				}
			}
			return v;
	}
	
	@Override
	public void onClick(View v) {
		 // The base class handles its own views first; the branches below react only to the
		 // confirm button and the remember row.
		 super.onClick(v);
		if(v==titleRight){
			if(selectedMerchant!=null){//选择了商户的情况下
				// Field mapping into the app object: posSn becomes the session token, merchantName
				// becomes the terminal id and display name, customerNo becomes the order number,
				// fee becomes the rate and upperLimitFee becomes the trade type.
				app.setSessionToken(selectedMerchant.posSn);
				app.setTerminalId(selectedMerchant.merchantName);
				app.setOrderNumber(selectedMerchant.customerNo);
				app.setDisplayName(selectedMerchant.merchantName);
				app.setPosRate(selectedMerchant.fee);
				app.setTradeType(selectedMerchant.upperLimitFee);
				// Flags the user info screen to reload, leaves this screen and posts message 1 to
				// the activity's handler. The statements after this still run in the same call.
				HomeUserInfoFragment.shouldRefresh = true;
				getActivity().onBackPressed();
				Message message = new Message();
				message.what =1;
				HomePageActivity.uiHandler.sendMessage(message);
				// Builds the record passed to preferences, turning each null field into an empty
				// string. Name takes app.getOrderNumber(), which was just set to customerNo, so a
				// non-null customerNo ends up in both phone and name.
				com.valvitix.pos.bundle.utils.MerchantInfo orderParams = new com.valvitix.pos.bundle.utils.MerchantInfo();
				if(selectedMerchant.fee!=null){
					orderParams.setAccount(selectedMerchant.fee);
				}else{
					orderParams.setAccount("");
				}
				orderParams.setRemark("true");
				if(selectedMerchant.merchantName!=null){
					orderParams.setCode(selectedMerchant.merchantName);
				}else{
					orderParams.setCode("");
				}
				if(selectedMerchant.customerNo!=null){
					orderParams.setPhone(selectedMerchant.customerNo);
				}else{
					orderParams.setPhone("");
				}
				if(app.getOrderNumber()!=null){
					orderParams.setName(app.getOrderNumber());
				}else{
					orderParams.setName("");
				}
				if(selectedMerchant.posSn!=null){
					orderParams.setAddress(selectedMerchant.posSn);
				}else{
					orderParams.setAddress("");
				}
				if(selectedMerchant.upperLimitFee!=null){
					orderParams.setBank(selectedMerchant.upperLimitFee);
				}else{
					orderParams.setBank("");
				}
				
				// Mirrors the record as a JSON object under the keys fee, issave, merchantName,
				// merchantNo, phone, possn and upperLimitfee; a JSONException is only printed.
				JSONArray array=new JSONArray();
				JSONObject object= new JSONObject();;
				try {
					object.put("fee", orderParams.getAccount());
					object.put("issave", orderParams.getRemark());
					object.put("merchantName", orderParams.getCode());
					object.put("merchantNo", orderParams.getPhone());
					object.put("phone", orderParams.getName());
					object.put("possn", orderParams.getAddress());
					object.put("upperLimitfee", orderParams.getBank());
					array.put(object);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// Both branches skip the two named merchant entries and any posSn that is empty or
				// the text "null". For every other merchant, the record goes to updateMerchantList
				// with the box state as its flag.
				if(rememberCheckBox.isChecked()){//记住商户选项
					if(!selectedMerchant.merchantName.equals("快捷商户")&&!selectedMerchant.merchantName.equals("微信商户")&&!selectedMerchant.posSn.equals("")&&!selectedMerchant.posSn.equals("null")){//当前选择的不是常用商户(利用了只要常用商户posId是无）
						AppPreferences.getInstance(DetailFragment.this.getActivity()).updateMerchantList(getActivity(), orderParams, true);
						}
				}else{
					if(!selectedMerchant.merchantName.equals("快捷商户")&&!selectedMerchant.merchantName.equals("微信商户")&&!selectedMerchant.posSn.equals("")&&!selectedMerchant.posSn.equals("null")){//当前选择的不是常用商户
						AppPreferences.getInstance(DetailFragment.this.getActivity()).updateMerchantList(getActivity(), orderParams, false);

						}
				}
			}else{//未选择商户的情况下，直接点返回
				getActivity().onBackPressed();
			}
		}else if(checkLayout==v){
			// Tapping anywhere on the row flips the box, so the whole row acts as its label.
			if(rememberCheckBox.isChecked()){
				rememberCheckBox.setChecked(false);
			}else{
				rememberCheckBox.setChecked(true);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Example: a posSn of "AC12345678" (10 characters, prefix AC) qualifies, so that merchant
		// becomes the display name and the box appears. A 9-character posSn passes the first test
		// but fails the second, so only the selection changes.
		selectedMerchant = merchantList.get(position);
		if(!selectedMerchant.merchantName.equals("快捷商户")&&!selectedMerchant.merchantName.equals("微信商户")&&!selectedMerchant.posSn.equals("")&&!selectedMerchant.posSn.equals("null")){
			if(selectedMerchant.posSn.length()>9&&("201".equals(selectedMerchant.posSn.subSequence(0, 3))||"041".equals(selectedMerchant.posSn.subSequence(0, 3))||"AC".equals(selectedMerchant.posSn.subSequence(0, 2)))){
				//显示
				app.setTransactionCallback(selectedMerchant);
				app.setDisplayName(selectedMerchant.merchantName);
				checkLayout.setVisibility(View.VISIBLE);
			}
		}else{//隐藏
			checkLayout.setVisibility(View.INVISIBLE);
		}
		// Redrawing runs getView, which marks the row matching the display name and reassigns
		// selectedMerchant to it. A click that did not change the display name therefore leaves
		// confirm on that row once it is redrawn.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Returns true as soon as one merchant has a posSn other than the empty string; the text
	 * "null" counts as present, and an empty list gives false.
	 */
	private static boolean hasAnyTerminalNo(List<MerchantInfo> merchantlist) {
		List<MerchantInfo> newList = new ArrayList<MerchantInfo>();
		boolean result = false;
		for(int i=0; i<merchantlist.size(); i++){
			if(!"".equals(merchantlist.get(i).posSn)){
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Rows come straight from merchantList by position. getView also drives the selection state
	 * and the remember row, not just the row display.
	 */
	private final class MerchantAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return merchantList.size();
		}

		@Override
		public Object getItem(int position) {
			return merchantList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			 // A fresh row view is inflated on every call, so no state from an earlier row carries
			 // over.
			 View view = inflater.inflate(R.layout.f_merchant_switch_item, null);
			 TextView merchantNameText = (TextView) view.findViewById(R.id.tv_merchant_name);
			 TextView terminalText = (TextView) view.findViewById(R.id.tv_pos_no);
			 TextView rateText = (TextView) view.findViewById(R.id.tv_pos_rate);
			 LinearLayout mlayout = (LinearLayout) view.findViewById(R.id.layout_merchant_item);
			 //set margin of merchantname view
			  final ViewGroup.MarginLayoutParams margineParams = new  ViewGroup.MarginLayoutParams( mlayout.getLayoutParams());
			   //alloc a new layout params for the layout
				final LinearLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
						margineParams);
				//set the new width params
				layoutParams.width = screenWidth/2+20;
				// The name column is half the screen width plus 20 px, for example 560 px on a
				// 1080-px display; the margins are copied from the item layout's params.
				merchantNameText.setLayoutParams(layoutParams);
			 merchantNameText.setText(merchantList.get(position).merchantName);
			 // The name is shown dimmed unless the merchant is qualifying, which is the same test
			 // onItemClick and the helpers use.
			 if(merchantList.get(position).posSn.equals("")||merchantList.get(position).posSn.equals("null")){
					merchantNameText.setTextColor(Color.parseColor("#a8a8a8"));
			 }else{//posSn不为空显示contents区分是否有子码
				 if(merchantList.get(position).posSn.length()>9){
					 if("201".equals(merchantList.get(position).posSn.subSequence(0, 3))||"041".equals(merchantList.get(position).posSn.subSequence(0, 3))||"AC".equals(merchantList.get(position).posSn.subSequence(0, 2))){
						 merchantNameText.setTextColor(Color.parseColor("#000000"));
					 }else{
						 merchantNameText.setTextColor(Color.parseColor("#a8a8a8"));
					 }
				 }else{
					 merchantNameText.setTextColor(Color.parseColor("#a8a8a8"));
				 }
			 }
			 // The text "null" is still shown as a terminal number here; only an empty posSn
			 // clears the text.
			 if(!"".equals(merchantList.get(position).posSn)){
				 terminalText.setText("终端编号："+merchantList.get(position).posSn);
			 }else{
				 terminalText.setText("");
			 }
			 RadioButton rb = (RadioButton) view.findViewById(R.id.rb_selected);
			 // The radio mark follows the app's display name, not the clicked position, and this
			 // row becomes selectedMerchant. A null or empty posSn hides both the mark and the
			 // remember row.
			 if(app.getDisplayName()!=null&&app.getDisplayName().equals(merchantList.get(position).merchantName)){//选中
				 rb.setVisibility(View.VISIBLE);
				 selectedMerchant = merchantList.get(position);
				// 选中后的checkbox显示
				if (selectedMerchant.posSn == null || "".equals(selectedMerchant.posSn)) {
					checkLayout.setVisibility(View.INVISIBLE);
					rb.setVisibility(View.INVISIBLE);
				} else {
					checkLayout.setVisibility(View.VISIBLE);
					rb.setVisibility(View.VISIBLE);
				}
				
			}else{
				rb.setVisibility(View.INVISIBLE);
			}
			 // fee is a fraction shown as a percentage with two decimals: "0.0078" gives 0.78,
			 // which formats as "0.78".
			 float rate = Float.valueOf(merchantList.get(position).fee) * 100;  
			 DecimalFormat df = new DecimalFormat("##0.00");
			 String exchangeRate = df.format(rate);//2.81%
			 if(merchantList.get(position).upperLimitFee.equals("")){//如果费率上限为空时显示手续费为---
				 // Without a cap, the first five characters get one color and the rest, including
				 // the dashes, are grey.
				 String content = exchangeRate + "% |   ---  ";
				SpannableStringBuilder style=new SpannableStringBuilder(content);  
				style.setSpan(new ForegroundColorSpan(Color.parseColor("#fb820f")),0,5,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  //设置颜色  
				style.setSpan(new ForegroundColorSpan(Color.parseColor("#a8a8a8")),5,content.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  //设置颜色  
				rateText.setText(style);
			 }else{
			 // With a cap, the text reads, for example, "0.78% | 20.00" for an upperLimitFee of
			 // "20.0". Characters 0-5 ("0.78%") are orange, 5-7 (" |") grey and the rest orange.
			 // These fixed offsets assume a five-character percentage such as "0.78%".
			 String content = exchangeRate + "% | " +merchantList.get(position).upperLimitFee+"0";  
				SpannableStringBuilder style=new SpannableStringBuilder(content);  
				style.setSpan(new ForegroundColorSpan(Color.parseColor("#fb820f")),0,5,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  //设置颜色  
				style.setSpan(new ForegroundColorSpan(Color.parseColor("#a8a8a8")),5,7,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  //设置颜色
				 style.setSpan(new ForegroundColorSpan(Color.parseColor("#fb820f")),7,content.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  //设置颜色  
				 rateText.setText(style);
			 }
				return view;
		}
		
	}

	@Override
	public void onDestroyView() {
		// Clears the user info screen's animation flag before the view is torn down.
		HomeUserInfoFragment.animationRunning = false;
		super.onDestroyView();
	}
	
	/**
	 * Returns the name of the first qualifying merchant, or "" when there is none; onCreateView
	 * treats "" as nothing to switch to.
	 */
	private String getRoutableMerchantName(){
		String merchantName = "";
		for (int i = 0; i < merchantList.size(); i++) {
			if (merchantList.get(i).posSn != null && !"".equals(merchantList.get(i).posSn)) {
				if (merchantList.get(i).posSn.length() > 9 &&
						("201".equals(merchantList.get(i).posSn.subSequence(0, 3)) ||
						"041".equals(merchantList.get(i).posSn.subSequence(0, 3)) ||
						"AC".equals(merchantList.get(i).posSn.subSequence(0, 2)))) {
					merchantName = merchantList.get(i).merchantName;
					break;
				}
			}
		}
		return merchantName;
	}
	
	/**
	 * Returns true unless a merchant whose name equals the display name is qualifying. A null
	 * display name or an empty list gives true.
	 */
	private boolean isNoRoutableMerchant(){
		boolean isNo = true;
		for (int i = 0; i < merchantList.size(); i++) {
			if (merchantList.get(i).merchantName.equals(app.getDisplayName())) {
				if (merchantList.get(i).posSn != null && !"".equals(merchantList.get(i).posSn) && !"null".equals(merchantList.get(i).posSn)) {
					if (merchantList.get(i).posSn.length() > 9 &&
							("201".equals(merchantList.get(i).posSn.subSequence(0, 3)) ||
							"041".equals(merchantList.get(i).posSn.subSequence(0, 3)) ||
							"AC".equals(merchantList.get(i).posSn.subSequence(0, 2)))) {
						isNo = false;
						break;
					}
				}
			}
		}
		return isNo;
	}

	

}
