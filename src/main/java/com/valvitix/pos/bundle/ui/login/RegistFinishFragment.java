/*
 * Shows the registration-finished screen and asks LoginActivity to start its retry countdown when
 * the view is built. The host can then push ticks into showCountdown and ask for the next step
 * through showNextStep; both calls are ignored unless the fragment is resumed.
 */
package com.valvitix.pos.bundle.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valvitix.pos.bundle.BaseFragment;
import com.valvitix.pos.bundle.R;

public class RegistFinishFragment extends BaseFragment {
	
	private Button goButton;
	private TextView stepText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.regist_finish_fragment, null);
		initTitleBar(view);
		titleText.setText(R.string.regist);
		titleLeft.setVisibility(View.GONE);
		
		goButton = (Button) view.findViewById(R.id.btn_go);
		stepText = (TextView) view.findViewById(R.id.text_03);
		goButton.setOnClickListener(this);
		((LoginActivity) getActivity()).startRetryCountdown();
		
		return view;
	}
	
	public final void showCountdown(int time){
		// Ignores ticks while the fragment is paused or detached.
		if(isResumed())
		stepText.setText(time + " S ");
	}
	
	public final void showNextStep(){
		if(isResumed())
		((LoginActivity) getActivity()).showTypePhoneFragment(3, "");
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == goButton) {
			// Starts LoginActivity again.
			startActivity(new Intent(getActivity(), LoginActivity.class));
		}
	}
}
