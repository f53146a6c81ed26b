/*
 * Hosts a PayResultFragment in the single fragment container and passes it the launching intent's
 * extras, unchanged, as its arguments.
 */
package com.valvitix.pos.bundle.ui.pay;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.valvitix.pos.bundle.BaseFragmentActivity;
import com.valvitix.pos.bundle.R;

public class GWResultFramentActy extends BaseFragmentActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_container);

		Bundle args = getIntent().getExtras();
		FragmentManager fragmentman = this.getSupportFragmentManager();
		FragmentTransaction tran = fragmentman.beginTransaction();
		PayResultFragment resultFG = new PayResultFragment();

		resultFG.setArguments(args);
		tran.replace(R.id.fragment_container, resultFG);

		// commitAllowingStateLoss lets the commit go through even after state has been saved, but
		// the transaction can then be lost if the activity is restored.
		tran.commitAllowingStateLoss();

	}

}
