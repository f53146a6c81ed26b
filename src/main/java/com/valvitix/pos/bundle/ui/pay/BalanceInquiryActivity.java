/*
 * Shows a title-less screen built from the password input layout, titled for balance inquiry, with
 * only the third of its three sections visible. All the work happens in onCreate: the header text
 * views and the three sections are looked up once and kept in fields.
 */
package com.valvitix.pos.bundle.ui.pay;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvitix.pos.bundle.R;

public class BalanceInquiryActivity extends Activity {

	protected TextView leftText, rightText, titleText ;
	private LinearLayout layoutOne, layoutTwo, layoutThree;
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);    
		// This must run before setContentView, because Android does not allow a window feature to
		// be requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.home_page_input_password_fragment);
		View v = getWindow().getDecorView();

		leftText = (TextView)v.findViewById(R.id.tv_left);
		rightText = (TextView)v.findViewById(R.id.tv_right);
		titleText = (TextView)v.findViewById(R.id.tv_title);
		titleText.setText(R.string.home_page_Balance_inquiry_title);

		// These lookups use the activity's content view from setContentView, as do the text views
		// above, found through v, the window's decor view.
		layoutOne = (LinearLayout)findViewById(R.id.layout_one);
		layoutTwo = (LinearLayout)findViewById(R.id.layout_two);
		layoutThree = (LinearLayout)findViewById(R.id.layout_three);

		// Hiding sections one and two leaves section three as the only visible part of the shared
		// layout.
		layoutOne.setVisibility(View.GONE);
		layoutTwo.setVisibility(View.GONE);
		layoutThree.setVisibility(View.VISIBLE);
		
	}
}
