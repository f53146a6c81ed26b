/*
 * Collects a PIN after a card read, on a six-dot keypad or from a Bluetooth device when pay type
 * is 2, then sends a card payment or a balance inquiry through NetAsyncTask. The session token
 * picks the flow. A "201" prefix reads a "cardData" Hashtable and
 * MainBBposUtils.balanceQueryPending; an "AC" prefix reads a flat argument Bundle and
 * BleCardReader.transactionType. A payment first opens SignatureActivity, then onActivityResult
 * builds TransData, and handler message 0 starts the request a second later. onSuccess and
 * onFailure drive the three-step progress strip, then open the trade record, an error panel or
 * BalanceEnquiryActivtiy.
 */
package com.valvitix.pos.bundle.ui.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvitix.pos.bundle.BaseSwiperControllerFragment;
import com.valvitix.pos.bundle.MyApplication;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.BalanceInquiryRequest;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.TransRequest;
import com.valvitix.pos.bundle.swiper.MfSwipeListener;
import com.valvitix.pos.bundle.swiper.SwipeCardTask;
import com.valvitix.pos.bundle.ui.home.BalanceEnquiryActivtiy;
import com.valvitix.pos.bundle.ui.home.HomePageActivity;
import com.valvitix.pos.bundle.ui.trade.TradeActivity;
import com.valvitix.pos.bundle.ui.trade.TradeQueryFragment;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;
import com.valvitix.pos.bundle.utils.AppPreferences;
import com.valvitix.pos.bundle.utils.BleCardReader;
import com.valvitix.pos.bundle.utils.CryptoUtils;
import com.valvitix.pos.bundle.utils.MainBBposUtils;

import java.text.DecimalFormat;
import java.util.Hashtable;

/**
 * Implements MfSwipeListener so SwipeCardTask can hand back a PIN entered on the device. The
 * keypad, commit button and clear area all register this fragment as their click listener, so
 * every tap arrives in the onClick override.
 */
@SuppressLint("NewApi")
public final class PasswordInputFragment extends BaseSwiperControllerFragment implements MfSwipeListener{
	
	/**
	 * Set in onCreateView to 1 for a "201" session token and 2 for an "AC" token; any other token
	 * leaves it at -1. onFailure treats every value except 1 as the "AC" flow.
	 */
	private int flowType = -1; // 1 bbpos 2 itron
	/**
	 * Holds eleven keys: digits 1 to 9, then 0 at index 9 and the dot key at index 10. A tap
	 * appends the button's own label to pin, so the dot key adds whatever text it shows.
	 */
	private Button[] numberButtons;
	private Button commitPasswordButton;
	private RelativeLayout clearPasswordRelativeLayout;
	/**
	 * Six dot views filled left to right. A non-null tag marks a filled slot, so for keypad input
	 * the number of tagged views equals pin.length().
	 */
	private ImageView [] ivArr; 
	/**
	 * Holds the PIN as typed and is encrypted only when a request is built. An empty value means
	 * no PIN, and that picks the no-PIN psamId code in every request builder.
	 */
	private String pin = "";
	/**
	 * Only created when pay type is 2; dismissProgress tolerates null, but showProgress does not.
	 */
	private ProgressDialog progressDialog;
	/**
	 * At most one task is kept; startSwiperTask and onDestroyView cancel the previous one before
	 * it is replaced or dropped.
	 */
	private SwipeCardTask swiperTask;
	
	/**
	 * cardArgs is set only on the "AC" flow and is read by the inline balance inquiry in onClick
	 * and by request code 1 in onActivityResult. tradeArgs is filled by handler2 message 1.
	 */
	private Bundle
	cardArgs,//绑定机刷卡传递数据
	tradeArgs;
	
	private LinearLayout
	layout_input_jiao_yi,//交易
	layout_input_cha_yu,//差余
	
	layout_one,layout_two,layout_three;//三个布局
	private TextView tv_text_01,tv_text_02,tv_text_03;
	private Handler handler;//Handler
	/**
	 * Static, so other components can post to the instance created by the most recent
	 * onCreateView. Message 1 stores a Bundle in tradeArgs, message 2 triggers a back press and
	 * message 3 finishes the activity.
	 */
	public static Handler handler2;//传递bundle
	private AnimationDrawable animationDrawable,animationDrawable2;
	private TextView
	three_text,//结果提示
	tv_input_amount,//交易金额
	tv_input_pan,//交易账号
	tv_input_merchant_name,//商户姓名
	tv_input_pos_rate;//费率
	private ImageView 
	viewById_01,viewById_02,//转动的小圆点  
	three_img;
	private Button three_btn;

	/**
	 * Raw bytes returned by SignatureActivity under the "signature" extra. They are Base64-encoded
	 * into TransData.sign and attached to the TradeRecord that is shown after success.
	 */
	private byte[] signature=null;
	
	/**
	 * canFinish stops the result button from finishing the activity twice. clickable blocks repeat
	 * commit taps until a length error or onResume resets it. backAllowed turns true on the first
	 * onActivityResult call, whatever its result.
	 */
	private boolean resultShown=false,
			canFinish=true,
			clickable=true,
			backAllowed=false;
	
	//按下返回键
	@Override
	public boolean allowsBack(){
		// The back key is ignored until a signature screen has returned, so the PIN screen cannot
		// be left with the back key before then.
		if(backAllowed) return true;
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.home_page_input_password_fragment, null);
		initTitleBar(view);
		layout_input_jiao_yi=(LinearLayout)view.findViewById(R.id.layout_input_jiao_yi);
		layout_input_cha_yu=(LinearLayout)view.findViewById(R.id.layout_input_cha_yu);
		
		// Example: a 14-character token starting "201" takes this branch and a 10-character token
		// starting "AC" takes the next. Any other token skips both, so the tv_input_* views stay
		// null and both info panels keep their inflated visibility.
		if(app.getSessionToken().length()>13&&"201".equals(app.getSessionToken().subSequence(0, 3))){
			flowType = 1;
			
			Bundle bundle = getArguments();
			
			// A null cardData or a missing "cardType" throws here or at the equals call below.
			// cardType "0" reads the "PAN" key and any other value reads "icc_card_pan_wu".
			Hashtable<String, String> decodeData = (Hashtable<String, String>) bundle.getSerializable("cardData");
			
			String cardTypes=decodeData.get("cardType");
			
			HomePageActivity.bbposHelper.resetSwipeController();
			// When false, shows the payment panel with amount, masked card number, terminal and
			// rate; when true, shows only the balance panel.
			if (!MainBBposUtils.balanceQueryPending)// 交易
			{
				layout_input_jiao_yi.setVisibility(View.VISIBLE);
				layout_input_cha_yu.setVisibility(View.GONE);
				
				tv_input_amount=(TextView)view.findViewById(R.id.tv_input_amount);
				tv_input_pan=(TextView)view.findViewById(R.id.tv_input_pan);
				tv_input_merchant_name=(TextView)view.findViewById(R.id.tv_input_merchant_name);
				tv_input_pos_rate=(TextView)view.findViewById(R.id.tv_input_pos_rate);
				
				// 交易金额
				tv_input_amount.setText(bundle.getString("consume_amount"));
				//卡号 
				String pan="";
				// Masking keeps the first four and last four characters with seven asterisks
				// between, so "6222021234567890" becomes "6222*******7890". The result is always
				// fifteen characters, whatever the length of the PAN, and a PAN shorter than four
				// characters throws.
				if(cardTypes.equals("0")){
					if(decodeData.get("PAN")!=null){
						String panstr1=  decodeData.get("PAN").substring(0, 4);
						String panstr2=decodeData.get("PAN").substring(decodeData.get("PAN").length()-4, decodeData.get("PAN").length());
						decodeData.get("PAN").length();
						for(int i=0;i<7;i++){
							panstr1+="*";
						}
						pan=panstr1+panstr2;
					}else{
						pan="卡号未知";
					}
				}else{
					if(decodeData.get("icc_card_pan_wu")!=null){
						String panstr1=  decodeData.get("icc_card_pan_wu").substring(0, 4);
						String panstr2=decodeData.get("icc_card_pan_wu").substring(decodeData.get("icc_card_pan_wu").length()-4, decodeData.get("icc_card_pan_wu").length());
						decodeData.get("icc_card_pan_wu").length();
						for(int i=0;i<7;i++){
							panstr1+="*";
						}
						pan=panstr1+panstr2;
					}else{
						pan="卡号未知";
					}
				}
				tv_input_pan.setText(pan);
				//商户名称
				tv_input_merchant_name.setText(app.getTerminalId()+"（费率/封顶值）");
				//费率
				String rate= new DecimalFormat("##0.00").format(Float.valueOf(app.getPosRate())*100);
				//封顶值
				if(app.getTradeType().equals("")){//判断是否有封顶值  
					// With no cap the text is the rate plus "% | ---" and padding. Characters 0 to
					// 5 are orange and the rest grey, so "0.55% | ---" colours exactly "0.55%",
					// while a two-digit rate such as "12.50" leaves the "%" grey.
					String ratestr=rate+"% | "+"---".toString()+"     ";   
					SpannableStringBuilder ssb = new SpannableStringBuilder(ratestr); 
					ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#fb820f")), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
					ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#a8a8a8")), 5, ratestr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
					tv_input_pos_rate.setText(ssb); 
				}else{
					// With a cap the trade type is followed by a literal "0". Spans: 0 to 5
					// orange, 5 to 7 grey (the " |" part), then orange to the end. Example: trade
					// type "2" gives "0.55% | 20".
					String ratestr=rate+"% | "+app.getTradeType()+"0".toString();   
					SpannableStringBuilder ssb = new SpannableStringBuilder(ratestr); 
					ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#fb820f")), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
					ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#a8a8a8")), 5, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
					ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#fb820f")), 7, ratestr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
					tv_input_pos_rate.setText(ssb); 
				}
				
			} else if (MainBBposUtils.balanceQueryPending)// 差余
			{
				layout_input_jiao_yi.setVisibility(View.GONE);
				layout_input_cha_yu.setVisibility(View.VISIBLE);
			}
			
			
		}
		else if(app.getSessionToken().length()>9&&"AC".equals(app.getSessionToken().subSequence(0, 2))){
			flowType = 2;
			
			// The arguments Bundle is kept in cardArgs because the commit handler and
			// onActivityResult read it later.
			cardArgs = getArguments();
			// transactionType "00" shows the payment panel and any other value shows the balance
			// panel.
			if ("00".equals(BleCardReader.transactionType))// 交易
			{
				layout_input_jiao_yi.setVisibility(View.VISIBLE);
				layout_input_cha_yu.setVisibility(View.GONE);
				
				tv_input_amount=(TextView)view.findViewById(R.id.tv_input_amount);
				tv_input_pan=(TextView)view.findViewById(R.id.tv_input_pan);
				tv_input_merchant_name=(TextView)view.findViewById(R.id.tv_input_merchant_name);
				tv_input_pos_rate=(TextView)view.findViewById(R.id.tv_input_pos_rate);
				
				// 交易金额
				tv_input_amount.setText(cardArgs.getString("amount"));
				//卡号 
				
				String pan=cardArgs.getString("pan");
				if(pan!=null){
					String panstr1= pan.substring(0, 4);
					String panstr2=pan.substring(pan.length()-4,pan.length());
					pan.length();
					for(int i=0;i<7;i++){
						panstr1+="*";
					}
					pan=panstr1+panstr2;
				}else{
					pan="卡号未知";
				}
				tv_input_pan.setText(pan);
				//商户名称
				tv_input_merchant_name.setText(app.getTerminalId()+"（费率/封顶值）");
				//费率
				String rate= new DecimalFormat("##0.00").format(Float.valueOf(app.getPosRate())*100);
				//封顶值
				if(app.getTradeType().equals("")){//判断是否有封顶值  
					String ratestr=rate+"% | "+"---".toString()+"     ";   
					SpannableStringBuilder ssb = new SpannableStringBuilder(ratestr); 
					ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#fb820f")), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
					ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#a8a8a8")), 5, ratestr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
					tv_input_pos_rate.setText(ssb); 
				}else{
					String ratestr=rate+"% | "+app.getTradeType()+"0".toString();   
					SpannableStringBuilder ssb = new SpannableStringBuilder(ratestr); 
					ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#fb820f")), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
					ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#a8a8a8")), 5, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
					ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#fb820f")), 7, ratestr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
					tv_input_pos_rate.setText(ssb); 
				}
				
			} else {
				layout_input_jiao_yi.setVisibility(View.GONE);
				layout_input_cha_yu.setVisibility(View.VISIBLE);
			}
		}
		
		// From here on the setup is shared by both flows and also runs for a token that matched
		// neither prefix.
		titleText.setText(R.string.home_page_input_password_title);
		layout_one=(LinearLayout) view.findViewById(R.id.layout_one);//第一个动画提示
		layout_two=(LinearLayout) view.findViewById(R.id.layout_two);//第交易提示
		layout_three=(LinearLayout) view.findViewById(R.id.layout_three);//返回提示
		
		tv_text_01=(TextView) view.findViewById(R.id.tv_text_01);
		tv_text_02=(TextView) view.findViewById(R.id.tv_text_02);
		tv_text_03=(TextView) view.findViewById(R.id.tv_text_03);
		
		
		viewById_01=(ImageView) view.findViewById(R.id.jiao_yi_dian_01);//两个动画图片
		viewById_02=(ImageView) view.findViewById(R.id.jiao_yi_dian_02);
		three_img=(ImageView) view.findViewById(R.id.three_img);
		three_text=(TextView)view.findViewById(R.id.three_text);
		three_btn=(Button) view.findViewById(R.id.three_btn);
		
		// Each key registers this fragment; onClick tells keys apart by type, not by index, so the
		// order in this array does not affect input.
		numberButtons=new Button[11];
		numberButtons[0]=(Button) view.findViewById(R.id.btn_1);
		numberButtons[1]=(Button) view.findViewById(R.id.btn_2);
		numberButtons[2]=(Button) view.findViewById(R.id.btn_3);
		numberButtons[3]=(Button) view.findViewById(R.id.btn_4);
		numberButtons[4]=(Button) view.findViewById(R.id.btn_5);
		numberButtons[5]=(Button) view.findViewById(R.id.btn_6);
		numberButtons[6]=(Button) view.findViewById(R.id.btn_7);
		numberButtons[7]=(Button) view.findViewById(R.id.btn_8);
		numberButtons[8]=(Button) view.findViewById(R.id.btn_9);
		numberButtons[9]=(Button) view.findViewById(R.id.btn_0);
		numberButtons[10]=(Button) view.findViewById(R.id.btn_dot);
		for(int i=0;i<numberButtons.length;i++){
			numberButtons[i].setOnClickListener(this);
		}
		clearPasswordRelativeLayout=(RelativeLayout) view.findViewById(R.id.rl_clear);
		
		// The array order sets the fill order: appendDigit fills from index 0 upward and
		// deleteDigit clears from index 5 downward.
		ivArr=new ImageView[6];
		ivArr[0]=(ImageView) view.findViewById(R.id.iv_pw1);
		ivArr[1]=(ImageView) view.findViewById(R.id.iv_pw2);
		ivArr[2]=(ImageView) view.findViewById(R.id.iv_pw3);
		ivArr[3]=(ImageView) view.findViewById(R.id.iv_pw4);
		ivArr[4]=(ImageView) view.findViewById(R.id.iv_pw5);
		ivArr[5]=(ImageView) view.findViewById(R.id.iv_pw6);
		commitPasswordButton=(Button) view.findViewById(R.id.btn_commit);
		commitPasswordButton.setOnClickListener(this);
		
		clearPasswordRelativeLayout.setOnClickListener(this);

		// With pay type 2 the PIN comes from the device. The swipe task starts at once, and
		// onPinResult later calls submitPayment. startSwiperTask reads the "cardData" argument, so
		// this path needs it.
		if(app.getPayType() == 2){
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setCancelable(false);

			//密码提示
			showProgress("请在蓝牙设备上输入密码");
			startSwiperTask();
		}
		
		 // Message 0 is posted one second after the TransRequest task is created. It highlights
		 // step two, starts that task, and swaps the first dot animation for the second. Message 1
		 // opens the trade record and message 2 shows the error panel.
		 handler=new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
						layout_one.setVisibility(View.GONE);
						layout_two.setVisibility(View.VISIBLE);
						layout_three.setVisibility(View.GONE);
						
						tv_text_02.setBackgroundResource(R.drawable.yuan_lv_line);
						tv_text_02.setTextColor(Color.parseColor("#1cbf1a"));
						tv_text_01.setBackgroundResource(R.drawable.yang_hui_bg);
						tv_text_01.setTextColor(Color.parseColor("#575757"));
						tv_text_03.setBackgroundResource(R.drawable.yang_hui_bg);
						tv_text_03.setTextColor(Color.parseColor("#575757"));
						// asyncTask must already hold the TransRequest task built in
						// onActivityResult, because this is the only place that task is started.
						asyncTask.startTask();
						if(animationDrawable!=null){
							animationDrawable.stop();
						}
						if(animationDrawable2!=null){
							animationDrawable2.start();
						}
					break;
				case 1://成功后跳转
					// Only onSuccess sends message 1, with a TransRequest as obj; the cast below
					// requires that type.
					BaseRequest req = (BaseRequest) msg.obj;
					Bundle args = new Bundle();
						TradeQueryFragment.TradeRecord tradeRecord =  ((TransRequest) req).getResult();
						tradeRecord.signature = signature;
						args.putSerializable("tradeItem", tradeRecord);
						// tradeDateTime must be at least 19 characters laid out as date, space,
						// time. Characters 11 to 18 give the time and 0 to 9 give the date, and a
						// shorter value throws.
						String result1 = tradeRecord.tradeDateTime.substring(11, 19);//时间(时分秒)
						String result2 = tradeRecord.tradeDateTime.substring(0, 10);//日期
						
						tradeRecord.latitude = app.getLatitude();
						
						tradeRecord.longitude = app.getLongitude();
						
						args.putString("mTime", result1);  
						args.putString("date", result2);
						
						TradeActivity.startOutsideTrade(getActivity(), args);
					getActivity().finish();
					// After the record screen opens and this activity finishes,
					// HomePageActivity.uiHandler gets message 4.
					Message msg1 = new Message();
					msg1.what = 4;
					HomePageActivity.uiHandler.sendMessage(msg1);
					 
					break;
				case 2://错误提示
					
					
					// obj is the server message string from a failed TransRequest. The one message
					// matched below is swapped for a longer hint about waiting after first binding
					// the device.
					String msg2=(String) msg.obj;
					
					String entity=msg2;
					if(entity.equals("终端未签到")){
						entity="首次绑定机具，请于绑定机具30分钟后交易";
					}		
					layout_one.setVisibility(View.GONE);
					layout_two.setVisibility(View.GONE);
					layout_three.setVisibility(View.VISIBLE);
					three_img.setBackgroundResource(R.drawable.dialgo_icon);
					three_text.setText(entity);
					titleText.setText("处理结果");
					//返回首页键
					three_btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// canFinish is cleared on the first tap, so later taps return before
							// calling finish again.
							if(!canFinish){
								return;
							}else{
								canFinish=false;
							}
							
						getActivity().finish();
						}
					});
					break;

				default:
					break;
				}
				
				super.handleMessage(msg);
			}

		};
		handler2=new Handler(){
			@SuppressLint("NewApi")
			@Override
			public void handleMessage(Message msg) {
				// This handler is static and can outlive the fragment, so messages are dropped
				// once the fragment is detached and getActivity would no longer be usable.
				if(!isAdded()){
					return;
				}
				if(msg.what==1){
					tradeArgs= (Bundle) msg.obj;
				}else if(msg.what==2){
					getActivity().onBackPressed();
				}
				else if(msg.what==3){
					getActivity().finish();
				}
				super.handleMessage(msg);
			}
		};
		
		return view;
	}

	@Override
	public void onResume() {
		// Re-enables the commit button when the screen comes back, for example after returning
		// from SignatureActivity.
		clickable = true;
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		// The commit button is itself a Button, so it must be tested before the generic Button
		// branch; otherwise its label would be appended to the PIN.
		if(v == commitPasswordButton){
			if(!clickable){
				return;
			}
			clickable = false;
			// The "201" flow hands off to submitPayment, which does its own length check; the "AC"
			// flow is handled inline below.
			if(app.getSessionToken().length()>13&&"201".equals(app.getSessionToken().subSequence(0, 3))){
				submitPayment();
			}
			else if(app.getSessionToken().length()>9&&"AC".equals(app.getSessionToken().subSequence(0, 2))){
				// The PIN must be empty, meaning no PIN, or at least six characters. Three digits
				// shows the toast and re-enables the button, while zero or six digits go on.
				if(pin.length() < 6 && pin.length() != 0){
					Toast.makeText(getActivity(), R.string.home_page_input_password_length, Toast.LENGTH_LONG).show();
					clickable = true;
					return;
				}
				if ("00".equals(BleCardReader.transactionType))// 交易
				{
					// For a payment, the request continues in onActivityResult under request code
					// 1 once a signature is returned.
					startActivityForResult(new Intent(getActivity(), SignatureActivity.class), 1);
					return;
				}else// 差余查询
				{
					Bundle bundle = getArguments();
					// getInt returns 0 for a missing key, so a missing "type_card" takes the "0"
					// branch. That branch sends empty field23 and field55; the other sends
					// "wenty_three" and "fidfive" from the card arguments.
					String type_card = cardArgs.getInt("type_card")+"";
					BalanceInquiryRequest.BalanceInquiryInput bii = new BalanceInquiryRequest.BalanceInquiryInput();
					if(type_card.equals("0")){

						bii.customerNo = app.getOrderNumber();
						bii.expiredDate = cardArgs.getString("cardexpiryDate");//卡片到期日；
						bii.field23 = "";//卡片序列号

						bii.field55 = "";//芯片域：55域内容
						bii.noUsing20 = "itron";
						// A missing or empty pan shows a dialog whose confirm button finishes the
						// activity, and returns before any request is made. An exception from
						// encrypt is only printed, leaving bii.pan unassigned here.
						if(cardArgs.getString("pan") !=null&&!"".equals(cardArgs.getString("pan"))){
							try{
								bii.pan = CryptoUtils.encrypt(cardArgs.getString("pan"), "25200003");
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						else {
							final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity());
							sweetAlertDialog.setTitleText(getString(R.string.app_name));
							sweetAlertDialog.setContentText("卡号获取失败，请重新交易", 1);
							sweetAlertDialog.show();
							sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog dialog) {
									sweetAlertDialog.dismiss();
									getActivity().finish();
								}
							}, "1");
							return;
						}
						if(!"".equals(pin)){
							try{
								bii.pin = CryptoUtils.encrypt(pin, "25200003");
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						bii.posSn = app.getSessionToken();
						// This branch sends "022" when no PIN was typed and "021" otherwise; the
						// other card type uses "052" and "051".
						if(TextUtils.isEmpty(pin)){
							bii.psamId = "022";
						}else{
							bii.psamId = "021";
						}
						bii.randomKey = cardArgs.getString("random");
						bii.track2 = cardArgs.getString("track2");
						bii.track3 = "";
						bii.userName = getOrderId();
					}else{
						bii.customerNo = app.getOrderNumber();
						bii.field23 = cardArgs.getString("wenty_three");
						bii.field55 = cardArgs.getString("fidfive");
						bii.noUsing20 = "itron";
						if(cardArgs.getString("pan") !=null&&!"".equals(cardArgs.getString("pan"))){
							try{
								bii.pan = CryptoUtils.encrypt(cardArgs.getString("pan"), "25200003");
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						else {
							final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity());
							sweetAlertDialog.setTitleText(getString(R.string.app_name));
							sweetAlertDialog.setContentText("卡号获取失败，请重新交易", 1);
							sweetAlertDialog.show();
							sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog dialog) {
									sweetAlertDialog.dismiss();
									getActivity().finish();
								}
							}, "1");
							return;
						}
						if(!"".equals(pin)){
							try{
								bii.pin = CryptoUtils.encrypt(pin, "25200003");
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						bii.posSn = app.getSessionToken();
						if(TextUtils.isEmpty(pin)){
							bii.psamId = "052";
						}else{
							bii.psamId = "051";
						}
						bii.randomKey = cardArgs.getString("random");
						bii.track2 = cardArgs.getString("track2");
						// The expiry is kept only if it is longer than four characters: a
						// four-character value is sent as empty and a five-character one is sent
						// whole. A null value throws.
						if(cardArgs.getString("cardexpiryDate").length() > 4){
							bii.expiredDate = cardArgs.getString("cardexpiryDate");
						}else{
							bii.expiredDate = "";
						}
						bii.track3 = "";
						bii.userName = getOrderId();
					}

					// The result comes back to this fragment's onSuccess or onFailure; the
					// BalanceInquiryRequest branches there open BalanceEnquiryActivtiy.
					asyncTask = new NetAsyncTask(getActivity(), new BalanceInquiryRequest(getActivity(), bii), this, true, null, null);
					asyncTask.startTask();
				}

			}
		}else if(v instanceof Button){
			// Any other Button is a keypad key; its text becomes the next PIN character.
			appendDigit(((Button) v).getText().toString());
		}else if(v instanceof RelativeLayout){
			// The clear area is the only RelativeLayout given this listener, so it removes the
			// last character.
			deleteDigit();
		}
	}


	
	/**
	 * Used for commit in the "201" flow and after a device PIN arrives. It applies the same rule
	 * as onClick: an empty PIN or at least six characters.
	 */
	private void submitPayment(){
		if(pin.length() < 6 && (pin.length() != 0)){
			Toast.makeText(getActivity(), R.string.home_page_input_password_length, Toast.LENGTH_LONG).show();
			clickable = true;
			return;
		}
		Bundle data = getArguments();
		
		if (!MainBBposUtils.balanceQueryPending)// 交易
		{
			// An empty "IS_BALANCE_INQUIRY" string opens SignatureActivity with request code 0.
			// Any other value, including a missing key since "".equals(null) is false, opens
			// BalanceInquiryActivity instead.
			if("".equals(data.getString("IS_BALANCE_INQUIRY"))){
				startActivityForResult(new Intent(getActivity(), SignatureActivity.class), 0);	
			}else{
				startActivity(new Intent(getActivity(), BalanceInquiryActivity.class));
			}
			
		} else if (MainBBposUtils.balanceQueryPending)// 差余
		{
			
			// A balance inquiry built from the "cardData" Hashtable. Card type "0" uses "PAN",
			// "expiryDate", "randomNumber" and "encTrack2"; other types use the "icc_card_*" keys.
			Hashtable<String, String> decodeData = (Hashtable<String, String>) getArguments().getSerializable("cardData");
			String cardTypes=decodeData.get("cardType");
			
			BalanceInquiryRequest.BalanceInquiryInput bii = new BalanceInquiryRequest.BalanceInquiryInput();
			if(cardTypes.equals("0")){

				bii.customerNo = app.getOrderNumber();
				bii.expiredDate = decodeData.get("expiryDate");//卡片到期日；
				bii.field23 = "";//卡片序列号
			
				bii.field55 = "";//芯片域：55域内容
				bii.noUsing20 = "bbpos";
				// A missing or empty PAN shows a dialog that finishes the activity and returns
				// before any request is sent.
				if(decodeData.get("PAN") !=null&&!"".equals(decodeData.get("PAN"))){
					try{
						bii.pan = CryptoUtils.encrypt(decodeData.get("PAN"), "25200003");
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				else {
					final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity());
					sweetAlertDialog.setTitleText(getString(R.string.app_name));
					sweetAlertDialog.setContentText("卡号获取失败，请重新交易", 1);
					sweetAlertDialog.show();
					sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog dialog) {
							sweetAlertDialog.dismiss();
							getActivity().finish();
						}
					}, "1");
					return;
				}
				if(!"".equals(pin)){
					try{
						bii.pin = CryptoUtils.encrypt(pin, "25200003");
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				bii.posSn = app.getSessionToken();
				if(TextUtils.isEmpty(pin)){
					bii.psamId = "022";
				}else{
					bii.psamId = "021";
				}
				bii.randomKey = decodeData.get("randomNumber");
				bii.track2 = decodeData.get("encTrack2");
				bii.track3 = "";
				bii.userName = getOrderId();
			}else{
				bii.customerNo = app.getOrderNumber();
				bii.field23 = "";
				bii.field55 = "";
				bii.noUsing20 = "bbpos";
				// This branch sends "icc_card_pan" as stored, without passing it through
				// CryptoUtils.
				if(decodeData.get("icc_card_pan") !=null&&!"".equals(decodeData.get("icc_card_pan"))){
					try{
						bii.pan = decodeData.get("icc_card_pan");
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				else {
					final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity());
					sweetAlertDialog.setTitleText(getString(R.string.app_name));
					sweetAlertDialog.setContentText("卡号获取失败，请重新交易", 1);
					sweetAlertDialog.show();
					sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog dialog) {
							sweetAlertDialog.dismiss();
							getActivity().finish();
						}
					}, "1");
					return;
				}
				if(!"".equals(pin)){
					try{
						bii.pin = CryptoUtils.encrypt(pin, "25200003");
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				bii.posSn = app.getSessionToken();
				if(TextUtils.isEmpty(pin)){
					bii.psamId = "052";
				}else{
					bii.psamId = "051";
				}
				bii.randomKey = decodeData.get("icc_card_randomkey");
				bii.track2 = decodeData.get("icc_card_data");
				// An expiry longer than four characters is cut to its first four, so "abcdef" is
				// sent as "abcd"; a value of four or fewer characters is sent empty and a null
				// value throws.
				if(decodeData.get("icc_card_expiredDate").length() > 4){
					bii.expiredDate = decodeData.get("icc_card_expiredDate").substring(0,4);
				}else{
					bii.expiredDate = "";
				}
				bii.track3 = "";
				bii.userName = getOrderId();
			}

			// The fourth argument is true here, as for the other balance inquiry, and false for
			// payment requests.
			asyncTask = new NetAsyncTask(getActivity(), new BalanceInquiryRequest(getActivity(), bii), this, true, null, null);
			asyncTask.startTask();
		}
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 comes from submitPayment in the "201" flow and 1 from onClick in the "AC"
		// flow. backAllowed turns true whatever the result.
		super.onActivityResult(requestCode, resultCode, data);
		backAllowed=true;
		if(requestCode == 0){
			// On OK the title changes, the back arrow hides, step one is highlighted, the first
			// dot animation runs and the second is loaded for handler message 0 to start.
			if(resultCode == Activity.RESULT_OK){
				titleText.setText(R.string.home_page_input_password_title_other);
				titleLeft.setVisibility(View.GONE);
				
				layout_one.setVisibility(View.GONE);//第一个动画提示
				layout_two.setVisibility(View.VISIBLE);//第交易提示
				layout_three.setVisibility(View.GONE);//返回提示
				
				tv_text_01.setBackgroundResource(R.drawable.yuan_lv_line);
				tv_text_01.setTextColor(Color.parseColor("#1cbf1a"));
				tv_text_02.setBackgroundResource(R.drawable.yang_hui_bg);
				tv_text_02.setTextColor(Color.parseColor("#575757"));
				tv_text_03.setBackgroundResource(R.drawable.yang_hui_bg);
				tv_text_03.setTextColor(Color.parseColor("#575757"));
				
				viewById_01.setImageResource(R.drawable.jiao_yi_dian_anim);//圆点动画
				animationDrawable=(AnimationDrawable) viewById_01.getDrawable();
				animationDrawable.start();
				viewById_02.setImageResource(R.drawable.jiao_yi_dian_anim);//圆点动画
				animationDrawable2=(AnimationDrawable) viewById_02.getDrawable();
				
				
				TransRequest.TransData transData = new TransRequest.TransData();
				Bundle bundle=getArguments();
				Hashtable<String, String> decodeData = (Hashtable<String, String>) bundle.getSerializable("cardData");
				String cardTypes=decodeData.get("cardType");
				// A null result Intent or a missing "signature" extra fails here or at the Base64
				// call below.
				signature = data
						.getByteArrayExtra("signature");
				MyApplication me = (MyApplication) getActivity().getApplication();
				if(decodeData.containsKey("manufacturer")){
					String manu = decodeData.get("manufacturer");
				}
				transData.reserved20 = "bbpos";
				// menuIndex, kept by the base class, chooses the reserved21 label.
				if(menuIndex == 2){
					transData.reserved21 = "bluetoothPos";
				}else{
					transData.reserved21 = "swipePos";
				}
				// Card type "0" sends the encrypted "PAN", "ksn" as posSn, "encTrack2" and
				// "randomNumber". Other types send "icc_card_sn", "icc_card_pan" as stored,
				// "icc_card_data", and "randomNumber" or an empty string.
				if(cardTypes.equals("0")){
					String pan="";
					if(decodeData.get("PAN") !=null&&!"".equals(decodeData.get("PAN"))){
						try{
							pan = CryptoUtils.encrypt(decodeData.get("PAN"), "25200003");
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					String ksn = decodeData.get("ksn");
					String track2 = decodeData.get("encTrack2");
					String randomNumber = decodeData.get("randomNumber");

					transData.username = getOrderId();
					transData.amount = bundle.getString("consume_amount");
					transData.prdtName = bundle.getString("consume_product_name");
					transData.posCati = "";
					transData.posSn = ksn;
					transData.pan = pan;
					String tempPin = "";
					
					// The PIN is encrypted only when one was typed; otherwise transData.pin stays
					// empty and psamId takes the no-PIN code.
					if(!"".equals(pin)){
						try{
							tempPin = CryptoUtils.encrypt(pin, "25200003");
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					transData.pin = tempPin;
					
					transData.track2 = track2;
					transData.track3 = "";
					transData.randomKey = randomNumber;
					transData.currencyType = "CNY";
					String location = me.getLocationString();
					transData.coordinate = location;
					transData.reserved20 = "bbpos";
					if(TextUtils.isEmpty(pin)){
						transData.psamId = "022";
					}
					else{
						transData.psamId = "021";
					}
					//图像
					transData.type = "1";
					transData.img = "";
					//签名
					transData.sign = Base64.encodeToString(signature, 0);
					//商户号
					transData.cardAcceptorId = "";
					//备注
					transData.remarks = "";
				}
				else{
					transData.username = getOrderId();
					transData.amount = bundle.getString("consume_amount");
					transData.prdtName = bundle.getString("consume_product_name");
					transData.posCati = "";
					transData.posSn = decodeData.get("icc_card_sn");
					transData.pan = decodeData.get("icc_card_pan");
					
					String tempPin = "";
					
					if(!"".equals(pin)){
						try{
							tempPin = CryptoUtils.encrypt(pin, "25200003");
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					transData.pin = tempPin;
					transData.track2 = decodeData.get("icc_card_data");
					transData.track3 = "";
					if(decodeData.containsKey("randomNumber")){
						transData.randomKey = decodeData.get("randomNumber");
					}else{
						transData.randomKey = "";
					}
					transData.currencyType = "CNY";
					String location = me.getLocationString();
					transData.coordinate = location;
					if(TextUtils.isEmpty(pin)){
						transData.psamId = "052";
					}
					else{
						transData.psamId = "051";
					}
					//图像
					transData.type = "1";
					transData.img = "";
					//签名
					transData.sign = Base64.encodeToString(signature, 0);
					//商户号
					transData.cardAcceptorId = "";
					//备注
					transData.remarks = "";
					transData.reserved20 = "bbpos";
				}
				
				// The request is refused for an empty pan or amount, a pan of sixteen characters
				// or fewer, or a non-empty pin of six characters or fewer. The dialog shows the
				// first matching cause, and its confirm button finishes the activity. For example,
				// a 16-character pan that was not encrypted is refused.
				if("".equals(transData.pan)||"".equals(transData.amount)||(transData.pan.length() <= 16)||(!"".equals(transData.pin) && transData.pin.length()<= 6)){
					
					final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity());
					sweetAlertDialog.setTitleText(getString(R.string.app_name));
					if("".equals(transData.pan)){
						sweetAlertDialog.setContentText("卡号获取失败，请重新交易", 1);
					}else if("".equals(transData.amount)){
						sweetAlertDialog.setContentText("金额获取失败，请重新交易", 1);
					}else if(transData.pan.length() < 17){
						sweetAlertDialog.setContentText("卡号加密失败，请重新交易", 1);
					}else if(transData.pin.length() < 7){
						sweetAlertDialog.setContentText("密码加密失败，请重新交易", 1);
					}
					sweetAlertDialog.show();
					sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog dialog) {
							sweetAlertDialog.dismiss();
							getActivity().finish();
						}
					}, "1");
					return;
				}else{
					// The fourth constructor argument is empty here, while the "AC" flow passes
					// "fidfive" there.
					TransRequest transRequest = new  TransRequest(getActivity(), transData, app.getSessionToken(),"");
					
					// Any running task is cancelled first. The new task is only created here;
					// handler message 0 starts it one second later.
					cancelTaskIfRunning();
					
					asyncTask = new NetAsyncTask(getActivity(), transRequest, this, false, null, null);
					
					Message msg = new Message();
					msg.what = 0;
					
					handler.sendMessageDelayed(msg, 1000);
				}
			}else if(app.getPayType() == 2){
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setCancelable(false);

				//密码提示
				showProgress("请在蓝牙设备上输入密码");
				startSwiperTask();
			}
		}else if(requestCode == 1){
			if(resultCode == Activity.RESULT_OK){
				
				
				titleText.setText(R.string.home_page_input_password_title_other);
				titleLeft.setVisibility(View.GONE);
				
				layout_one.setVisibility(View.GONE);//第一个动画提示
				layout_two.setVisibility(View.VISIBLE);//第交易提示
				layout_three.setVisibility(View.GONE);//返回提示
				
				tv_text_01.setBackgroundResource(R.drawable.yuan_lv_line);
				tv_text_01.setTextColor(Color.parseColor("#1cbf1a"));
				tv_text_02.setBackgroundResource(R.drawable.yang_hui_bg);
				tv_text_02.setTextColor(Color.parseColor("#575757"));
				tv_text_03.setBackgroundResource(R.drawable.yang_hui_bg);
				tv_text_03.setTextColor(Color.parseColor("#575757"));
				
				viewById_01.setImageResource(R.drawable.jiao_yi_dian_anim);//圆点动画
				animationDrawable=(AnimationDrawable) viewById_01.getDrawable();
				animationDrawable.start();
				viewById_02.setImageResource(R.drawable.jiao_yi_dian_anim);//圆点动画
				animationDrawable2=(AnimationDrawable) viewById_02.getDrawable();
				
				Bundle bundle=cardArgs;
				TransRequest.TransData transData = new TransRequest.TransData();
				if(bundle!=null){
					// getInt returns 0 for a missing key, so cardTypes is never null and a missing
					// "type_card" takes the "0" branch.
					Integer cardtypint=bundle.getInt("type_card");
					String cardTypes=cardtypint.toString();
					if(cardTypes!=null){
						signature = data
								.getByteArrayExtra("signature");
						MyApplication me = (MyApplication) getActivity().getApplication();

						if(cardTypes.equals("0")){
							String pan="";

							// The "AC" flow uses the stored phone number as username, while the
							// "201" flow uses getOrderId.
							transData.username = AppPreferences.getInstance(getActivity()).getPhoneNumber();
							transData.amount = bundle.getString("amount");
							transData.prdtName = bundle.getString("commodity_name");
							transData.posCati = "";
							transData.posSn = bundle.getString("ksn");
							if(bundle.getString("pan") !=null && !"".equals(bundle.getString("pan"))){
								try{
									pan = CryptoUtils.encrypt(bundle.getString("pan"), "25200003");
								}catch(Exception e){
									e.printStackTrace();
								}
							}
							transData.pan = pan;
							String tempPin = "";
							if(!"".equals(pin)){
								try{
									tempPin = CryptoUtils.encrypt(pin, "25200003");
								}catch(Exception e){
									e.printStackTrace();
								}
							}
							transData.pin = tempPin;
							transData.track2 = bundle.getString("track2");
							transData.track3 = "";
							transData.randomKey = "";
							transData.currencyType = "CNY";
							String location = me.getLocationString();
							transData.coordinate = location;
							transData.reserved20 = "itron";
							// The choice rests on the encrypted value: it is empty only when no
							// PIN was typed or when encryption threw.
							if(TextUtils.isEmpty(transData.pin)){
								transData.psamId = "022";
							}
							else{
								transData.psamId = "021";
							}
							//图像
							transData.type = "1";
							transData.img = "";
							//签名
							transData.sign = Base64.encodeToString(signature, 0);
							//商户号
							transData.cardAcceptorId = "";
							//备注
							transData.remarks = "";
							transData.reserved21 = "";
						}else{
							
							String strPin = "";
							if(!"".equals(pin)){
								try{
									strPin = CryptoUtils.encrypt(pin, "25200003");
								}catch(Exception e){
									e.printStackTrace();
								}
							}
							transData.pin = strPin;
							transData.username = AppPreferences.getInstance(getActivity()).getPhoneNumber();
							transData.amount = bundle.getString("amount");
							transData.prdtName = bundle.getString("commodity_name");
							transData.posCati = "";
							transData.posSn = bundle.getString("ksn");
							
							String pan="";
							if(bundle.getString("pan") !=null && !"".equals(bundle.getString("pan"))){
								try{
									pan = CryptoUtils.encrypt(bundle.getString("pan"), "25200003");
								}catch(Exception e){
									e.printStackTrace();
								}
							}
							transData.pan = pan;
							transData.track2 = bundle.getString("track2");
							transData.track3 = "";
							transData.randomKey = "";
							transData.currencyType = "CNY";
							String location = me.getLocationString();
							transData.coordinate = location;
							transData.reserved20 = "itron";
							if(TextUtils.isEmpty(transData.pin)){
								transData.psamId = "052";
							}
							else{
								transData.psamId = "051";
							}
							//图像
							transData.type = "1";
							transData.img = "";
							//签名
							transData.sign = Base64.encodeToString(signature, 0);
							//商户号
							transData.cardAcceptorId = "";
							//备注
							transData.remarks = "";
							transData.reserved21 = "";
							transData.field23 = bundle.getString("wenty_three");
						}
						
						// Only emptiness is checked here; pan starts as "" so it is never null,
						// and a null amount passes this test.
						if("".equals(transData.pan)||"".equals(transData.amount)){
							
							final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity());
							sweetAlertDialog.setTitleText(getString(R.string.app_name));
							if("".equals(transData.pan)){
								sweetAlertDialog.setContentText("卡号获取失败，请重新交易", 1);
							}else if("".equals(transData.amount)){
								sweetAlertDialog.setContentText("金额获取失败，请重新交易", 1);
							}
							sweetAlertDialog.show();
							sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog dialog) {
									sweetAlertDialog.dismiss();
									getActivity().finish();
								}
							}, "1");
							return;
						}else{
							// cardArgs "fidfive" goes in as the fourth constructor argument.
							TransRequest transRequest = new  TransRequest(getActivity(), transData, app.getSessionToken(), bundle.getString("fidfive"));

							cancelTaskIfRunning();

							asyncTask = new NetAsyncTask(getActivity(), transRequest, this, false, null, null);
							Message msg = new Message();
							msg.what = 0;

							handler.sendMessageDelayed(msg, 1000);
						}
					}
				}else{
					final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity());
					sweetAlertDialog.setTitleText(getString(R.string.app_name));
					sweetAlertDialog.setContentText("卡数据读取失败，请重新刷卡！", 1);
					sweetAlertDialog.show();
					sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog dialog) {
							sweetAlertDialog.dismiss();
							getActivity().finish();
						}
					}, "1");
					return;
				}
			}
		}
	}

	/**
	 * Fills the first untagged dot from the left and appends the digit. When all six are tagged
	 * the digit is dropped, so keypad input never makes pin longer than six characters.
	 */
	private void appendDigit(String digit){
		for(int location = 0;location<ivArr.length;location++){
			if(ivArr[location].getTag() == null){
				ivArr[location].setImageResource(R.drawable.input_password_circular);
				ivArr[location].setBackgroundResource(R.drawable.input_password_lv);
				ivArr[location].setTag(new Object());
				pin += digit;
				break;
			}
		}
	}

	/**
	 * Clears the rightmost tagged dot and removes the last PIN character; with no tagged dot
	 * nothing changes. It relies on the tags matching pin length.
	 */
	private void deleteDigit(){
		for(int location = 5;location>=0;location--){
			if(ivArr[location].getTag() != null){
				ivArr[location].setImageResource(R.drawable.input_password_circular_empty);
				ivArr[location].setBackgroundResource(R.drawable.input_password_bg);
				ivArr[location].setTag(null);
				pin = pin.substring(0, pin.length() - 1);
				break;
			}
		}
	}
	/**
	 * An earlier message is dismissed before the new one is set and shown. progressDialog must
	 * already exist, which holds only under pay type 2.
	 */
	private void showProgress(String text){
		dismissProgress();
		progressDialog.setMessage(text);
		progressDialog.show();
	}

	private void dismissProgress(){
		if(progressDialog != null)
			progressDialog.dismiss();
	}

	/**
	 * A task that is still running is cancelled before the replacement starts. The new task gets
	 * the "PAN" and "cardType" values from "cardData" and reports to this listener.
	 */
	private void startSwiperTask(){
		if(swiperTask != null){
			swiperTask.cancel(true);
			swiperTask = null;
		}
		Hashtable<String, String> decodeData = (Hashtable<String, String>) getArguments().getSerializable("cardData");
		String cardNo = decodeData.get("PAN");
		String type = decodeData.get("cardType");
		swiperTask = new SwipeCardTask(getActivity(), 1, this);
		swiperTask.execute(cardNo,type);
	}

	@Override
	public void onInfoStart() {

	}

	@Override
	public void onCardStart() {

	}


	@Override
	public void onSwipeResult(boolean execSuccess, int resultCode, int index,
			Object value) {

	}

	@Override
	public void onPinStart() {

	}


	/**
	 * On success the device value becomes pin and goes through submitPayment, including its length
	 * check. On failure a toast is shown and the activity finishes.
	 */
	@Override
	public void onPinResult(boolean execSuccess, int resultCode,
			Object value) {
		dismissProgress();
		if(execSuccess){
			pin = (String) value;
			submitPayment();
		}else{
			Toast.makeText(getActivity(), "密码输入出现异常", Toast.LENGTH_SHORT).show();
			getActivity().finish();
		}
	}


	@Override
	public void onSuccess(final BaseRequest request) {
		// isSuccess separates server-accepted results from refusals; transport failures arrive in
		// onFailure instead.
		if(request.isSuccess()){
			if(request instanceof  TransRequest){
				layout_one.setVisibility(View.GONE);
				layout_two.setVisibility(View.VISIBLE);
				layout_three.setVisibility(View.GONE);
				tv_text_03.setBackgroundResource(R.drawable.yuan_lv_line);
				tv_text_03.setTextColor(Color.parseColor("#1cbf1a"));
				// Step three is marked and handler message 1 opens the trade record a second
				// later. The result button is wired to open the same record at once.
				tv_text_03.setText("交易成功");
				tv_text_01.setBackgroundResource(R.drawable.yang_hui_bg);
				tv_text_01.setTextColor(Color.parseColor("#575757"));
				tv_text_02.setBackgroundResource(R.drawable.yang_hui_bg);
				tv_text_02.setTextColor(Color.parseColor("#575757"));
				
				Message msg = new Message();
				msg.what=1;
				msg.obj = request;
				handler.sendMessageDelayed(msg, 1000);
				
				three_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Bundle args = new Bundle();
						TradeQueryFragment.TradeRecord tradeRecord = ((TransRequest) request).getResult();
						tradeRecord.signature = signature;
						args.putSerializable("tradeItem", tradeRecord);
						TradeActivity.startOutsideTrade(getActivity(), args);
						getActivity().finish();
					}
				});
					
				
			} else if(request instanceof BalanceInquiryRequest){
				BalanceInquiryRequest.BalanceResult result = ((BalanceInquiryRequest) request).getBalanceResult();
				// currencyCode acts as the status passed to BalanceEnquiryActivtiy: "0" here on
				// success, "1" on the failure paths, with the server message or a network text in
				// balance.
				result.currencyCode = "0";
				if(isAdded()){
					// The PIN screen is popped before the balance screen opens; the back press is
					// skipped if the fragment is no longer added.
					getActivity().onBackPressed();
				}
				Intent intent = new Intent(getActivity(), BalanceEnquiryActivtiy.class);
				Bundle bd = new Bundle();
				bd.putSerializable("balance", result);
				intent.putExtras(bd);
				startActivity(intent);
			}
		}else{
			if(request instanceof  TransRequest){
				layout_one.setVisibility(View.GONE);
				layout_two.setVisibility(View.VISIBLE);
				layout_three.setVisibility(View.GONE);
				tv_text_03.setBackgroundResource(R.drawable.yuan_lv_line);
				tv_text_03.setTextColor(Color.parseColor("#1cbf1a"));
				// A failed trade uses the same green step-three styling as success, with different
				// text. Handler message 2 then shows the server message on the error panel.
				tv_text_03.setText("交易失败");
				tv_text_01.setBackgroundResource(R.drawable.yang_hui_bg);
				tv_text_01.setTextColor(Color.parseColor("#575757"));
				tv_text_02.setBackgroundResource(R.drawable.yang_hui_bg);
				tv_text_02.setTextColor(Color.parseColor("#575757"));
				
				Message msg = new Message();
				msg.what=2;
				msg.obj =  request.getMsg();
				handler.sendMessageDelayed(msg, 1000);
				three_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if(!canFinish){
							return;
						}else{
							canFinish=false;
						}
						getActivity().finish();
					}
				});
			}else if(request instanceof BalanceInquiryRequest){
				BalanceInquiryRequest.BalanceResult result = new BalanceInquiryRequest.BalanceResult();
				if(isAdded()){
					getActivity().onBackPressed();
				}
				result.currencyCode = "1";
				result.balance = request.getMsg();
				Intent intent = new Intent(getActivity(), BalanceEnquiryActivtiy.class);
				Bundle bd = new Bundle();
				bd.putSerializable("balance", result);
				intent.putExtras(bd);
				startActivity(intent);
			}
		}
	}


	@Override
	public void onFailure() {
		// Network failure with no server reply. flowType 1 branches on balanceQueryPending; every
		// other value, including -1, branches on transactionType.
		super.onFailure();
		//BBPOS
		if(flowType == 1){
			if (!MainBBposUtils.balanceQueryPending)// 交易
			{
				layout_one.setVisibility(View.GONE);
				layout_two.setVisibility(View.GONE);
				layout_three.setVisibility(View.VISIBLE);
				three_text.setText("网络异常，服务器连接失败，请稍后再试");
				three_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if(!canFinish){
							return;
						}else{
							canFinish=false;
						}
						getActivity().finish();
					}
				});
			} else if (MainBBposUtils.balanceQueryPending)// 差余
			{
				
				BalanceInquiryRequest.BalanceResult result = new BalanceInquiryRequest.BalanceResult();
				if(isAdded()){
					getActivity().onBackPressed();
				}
				result.currencyCode = "1";
				result.balance = "网络异常，服务器连接失败";
				Intent intent = new Intent(getActivity(), BalanceEnquiryActivtiy.class);
				Bundle bd = new Bundle();
				bd.putSerializable("balance", result);
				intent.putExtras(bd);
				startActivity(intent);
			}
		}else{
			// "00" shows the network error panel and "31" opens the balance screen with a failure
			// status; any other transaction type gets no screen change here.
			if(BleCardReader.transactionType.equals("00")){
				layout_one.setVisibility(View.GONE);
				layout_two.setVisibility(View.GONE);
				layout_three.setVisibility(View.VISIBLE);
				three_text.setText("网络异常，服务器连接失败，请稍后再试");
				three_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if(!canFinish){
							return;
						}else{
							canFinish=false;
						}
						getActivity().finish();
					}
				});
			}else if(BleCardReader.transactionType.equals("31")){
				//差余查询
				BalanceInquiryRequest.BalanceResult result = new BalanceInquiryRequest.BalanceResult();
				if(isAdded()){
					getActivity().onBackPressed();
				}
				result.currencyCode = "1";
				result.balance = "网络异常，服务器连接失败";
				Intent intent = new Intent(getActivity(), BalanceEnquiryActivtiy.class);
				Bundle bd = new Bundle();
				bd.putSerializable("balance", result);
				intent.putExtras(bd);
				startActivity(intent);
			}
		}
	}


	@Override
	public void onDestroyView() {
		// The swipe task is cancelled and the dialog dismissed before the view goes, so neither
		// reports into a torn-down screen.
		if(swiperTask != null){
			swiperTask.cancel(true);
			swiperTask = null;
		}
		dismissProgress();
		super.onDestroyView();
	}
}
