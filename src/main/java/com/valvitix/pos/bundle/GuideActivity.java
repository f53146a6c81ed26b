/*
 * Welcome screen whose login and register buttons both open LoginActivity and then finish this
 * screen, so back does not return here.
 */
package com.valvitix.pos.bundle;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.valvitix.pos.bundle.ui.login.LoginActivity;

public class GuideActivity extends BaseFragmentActivity {
	private Button loginButton;
	private Button registerButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.guide_activity);

		loginButton = (Button) findViewById(R.id.btn_login);
		registerButton = (Button) findViewById(R.id.btn_regist);

		loginButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View arg0) {
		// BaseFragmentActivity.onClick has an empty body, so this call adds nothing.
		super.onClick(arg0);

		Intent intent = null;
		// Both branches build the same LoginActivity intent.
		if (arg0 == loginButton) {
			intent = new Intent(this, LoginActivity.class);
		} else if (arg0 == registerButton) {
			intent = new Intent(this, LoginActivity.class);
		}

		startActivity(intent);
		// finish drops the guide from the back stack once login has been started.
		finish();
	}

}
