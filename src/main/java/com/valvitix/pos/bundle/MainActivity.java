/*
 * Screen with consult and login buttons; login builds a LoginNewRequest from the phone number and
 * password saved in AppPreferences and runs it through NetAsyncTask with this activity as the
 * result handler.
 */
package com.valvitix.pos.bundle;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.LoginNewRequest;
import com.valvitix.pos.bundle.utils.AppPreferences;

public class MainActivity extends BaseFragmentActivity implements
		NetAsyncTask.NetHttpResponseHandler {
	
	private Button consultButton;
	private Button loginButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		 setContentView(R.layout.main_activity);
		 
		 consultButton = (Button) findViewById(R.id.btn_consult);
		 consultButton.setOnClickListener(this);
		 
		 loginButton = (Button) findViewById(R.id.btn_login);
		 loginButton.setOnClickListener(this);
	}
	
	@Override public void onClick(View arg0) {
		// BaseFragmentActivity.onClick is empty, so only the branch below acts.
		super.onClick(arg0);
		
		// A consult click falls through without doing anything. Login sends the account that the
		// login screen remembered.
		if(consultButton != arg0 && loginButton == arg0) {
			LoginNewRequest request = new LoginNewRequest(this, AppPreferences.getInstance(this).getPhoneNumber(), AppPreferences.getInstance(this).getPassword());
			// This activity is passed as both context and response handler, so onSuccess,
			// onFailure or onCancel2 below receive the outcome.
			NetAsyncTask asyncTask = new NetAsyncTask(this, request, this, true, null, "正在登录，请稍候。。。");
			asyncTask.execute();
		}
	}
	
	/**
	 * The answer to the login request; nothing on this screen shows it.
	 */
	public final void onSuccess(BaseRequest request) {
		((LoginNewRequest) request).getName();
	}

	/**
	 * Failure and cancel are ignored; the screen stays as it was.
	 */
	public final void onFailure() {
		
	}
	
	public final void onCancel2() {
		
	}

}
