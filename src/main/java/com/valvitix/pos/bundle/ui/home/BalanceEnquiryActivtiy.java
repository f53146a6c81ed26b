/*
 * Shows the result of a balance inquiry that arrives in the launching intent's extras under
 * "balance". The result's currencyCode picks a success or failure look. onCreate binds the title
 * bar and result views, fills them from the result, and routes clicks to onClick.
 */
package com.valvitix.pos.bundle.ui.home;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvitix.pos.bundle.BaseFragmentActivity;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.net.request.BalanceInquiryRequest;

public class BalanceEnquiryActivtiy extends BaseFragmentActivity {
	protected TextView leftText;
	protected TextView rightText;
	protected TextView titleText;
	private TextView moneyText;
	private TextView hintText;
	private ImageView balanceImage;
	private Button sureButton;
	private Bundle bundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m_balance_enquiry);
		
		leftText = (TextView) findViewById(R.id.tv_left);
		rightText = (TextView) findViewById(R.id.tv_right);
		titleText = (TextView) findViewById(R.id.tv_title);
		
		moneyText = (TextView) findViewById(R.id.balance_text_money);
		hintText = (TextView) findViewById(R.id.balance_text_hint);
		balanceImage = (ImageView) findViewById(R.id.balance_img);
		sureButton = (Button) findViewById(R.id.btn_balance_sure);
		
		bundle = getIntent().getExtras();
		
		// The launching intent must carry a BalanceInquiryRequest.BalanceResult under "balance".
		// Neither the extras nor the result is null-checked before use.
		BalanceInquiryRequest.BalanceResult balance = (BalanceInquiryRequest.BalanceResult) bundle.getSerializable("balance");
		// Code "0" shows the success image and the amount prefixed with "￥" in green. Code "1"
		// shows the failure image and the raw balance text in red. Any other code leaves the image
		// and texts as the layout defines them.
		if (balance.currencyCode.equals("0")) {
			balanceImage.setBackgroundResource(R.drawable.cha_e_cheng_gong);
			hintText.setText("查询成功,您的账户当前可用余额为");
			moneyText.setText("￥" + balance.balance);
			moneyText.setTextColor(Color.parseColor("#44c491"));
		}else if (balance.currencyCode.equals("1")) {
			balanceImage.setBackgroundResource(R.drawable.cha_e_shi_bai);
			hintText.setText("查询失败");
			moneyText.setText(balance.balance);
			moneyText.setTextColor(Color.parseColor("#cd5746"));
		}
		
		leftText.setOnClickListener(this);
		rightText.setOnClickListener(this);
		sureButton.setOnClickListener(this);
		
		titleText.setText("余额查询");

		
	}
	
	@Override
	public void onClick(View view){
		// Only the back text and the confirm button close the screen; other clicks, including the
		// right title text, have no effect.
		if (view == leftText) {
			finish();
		}
		else if (view == sureButton) {
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
