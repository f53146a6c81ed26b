/*
 * Base activity that drops the window title, makes status and navigation bars translucent and
 * tints them, and keeps a reference to the fragment that last reported itself current.
 * BaseFragment.onResume calls setCurrentFragment, so getCurrentFragment returns the most recently
 * resumed fragment, or null before any has resumed.
 */
package com.valvitix.pos.bundle;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.valvitix.pos.bundle.utils.StatusBarHelper;

public class BaseFragmentActivity extends FragmentActivity implements
		View.OnClickListener {
	private BaseFragment currentFragment;

	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, which subclasses call after
		// super.onCreate returns.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		// On KitKat and later the translucent-status flag is set once more through the layout
		// params, then tinting is turned on for both bars.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			Window window = getWindow();
			WindowManager.LayoutParams winParams = window.getAttributes();
			final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS; 
			winParams.flags |= bits;
			window.setAttributes(winParams);
			
			StatusBarHelper tintHelper = new StatusBarHelper(this);
			tintHelper.setStatusBarTintEnabled(true);
			tintHelper.setNavigationBarTintEnabled(true);
			tintHelper.setStatusBarTintResource(R.color.title_color);
			tintHelper.setNavigationBarTintResource(0);
		}
	}

	public void onClick(View arg0) {

	}

	public BaseFragment getCurrentFragment() {
		return currentFragment;
	}

	public void setCurrentFragment(BaseFragment currentFragment) {
		this.currentFragment = currentFragment;
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
