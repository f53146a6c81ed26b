/*
 * Base fragment that tells its host activity it is the current fragment on resume, wires a title
 * bar whose left view acts as back, and offers helpers to show and hide the soft keyboard and to
 * hold one cancellable network task. onCreate caches the application object in app, so getOrderId
 * and any subclass use of app need onCreate to have run first. The network callbacks, onCancel2
 * and allowsBack are empty or fixed defaults that subclasses can override.
 */
package com.valvitix.pos.bundle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.ui.home.HomePageActivity;

@SuppressLint("NewApi")
public class BaseFragment extends Fragment implements View.OnClickListener,
		NetAsyncTask.NetHttpResponseHandler {
	protected TextView titleLeft;
	protected TextView titleRight;
	public TextView titleText;
	protected int menuIndex = -1;

	public MyApplication app;
	public NetAsyncTask asyncTask;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast throws ClassCastException if the manifest's application class is not
		// MyApplication.
		app = (MyApplication) getActivity().getApplication();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only these two host types are told which fragment is current; under any other activity
		// nothing is recorded.
		if (getActivity() instanceof BaseFragmentActivity) {
			BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
			activity.setCurrentFragment(this);
		}
		else if(getActivity() instanceof HomePageActivity) {
			HomePageActivity activity = (HomePageActivity) getActivity();
			activity.setCurrentFragment(this);
		}
	}

	/**
	 * Call after inflating a layout that has tv_left, tv_right and tv_title; if the left or right
	 * view is absent, findViewById returns null and the setOnClickListener calls throw.
	 */
	protected final void initTitleBar(View v) {
		titleLeft = (TextView) v.findViewById(R.id.tv_left);
		titleRight = (TextView) v.findViewById(R.id.tv_right);
		titleText = (TextView) v.findViewById(R.id.tv_title);
		titleLeft.setOnClickListener(this);
		titleRight.setOnClickListener(this);
	}

	/**
	 * Only titleLeft is handled: it acts as back and then hides the keyboard. Taps on titleRight
	 * arrive here too but do nothing unless a subclass overrides.
	 */
	public void onClick(View v) {
		if (v == titleLeft) {
			getActivity().onBackPressed();
			hideKeyboard(titleLeft);
		}
	}

	public final void showKeyboard(final View v) {
		// Waits 200 ms on a worker thread, then asks the UI thread to show the keyboard;
		// getActivity is read after the wait, so the fragment must still be attached then.
		new Thread(new Runnable() {
			public final void run() {
				try {
					Thread.sleep(200);
					getActivity().runOnUiThread(new Runnable() {
						public final void run() {
							InputMethodManager imm = (InputMethodManager) getActivity()
									.getSystemService(
											Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(v, 0);
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public final void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
		}
	}

	/** Tells the user, on the main thread that handler runs on, that a photo could not be processed. */
	protected final void postPhotoFailed(Handler handler) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "照片处理失败，请重新拍摄", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Cancels with interruption and drops the reference, so a second call does nothing.
	 */
	protected final void cancelAsyncTask() {
		if (asyncTask != null) {
			asyncTask.cancel(true);
			asyncTask = null;
		}
	}

	/**
	 * Same steps as cancelAsyncTask.
	 */
	protected final void cancelTaskIfRunning() {
		if (asyncTask != null) {
			asyncTask.cancel(true);
			asyncTask = null;
		}
	}

	/**
	 * The default ignores the reply whether or not the request succeeded.
	 */
	public void onSuccess(BaseRequest request) {
		if (request.isSuccess()) {

		}
	}

	public void onFailure() {

	}

	public boolean allowsBack() {
		return false;
	}

	/**
	 * Reads versionName from this app's package info; any exception, including a null activity
	 * once detached, yields "" instead.
	 */
	public String getVersionName() {
		String versionName;
		try {
			// ---get the package info---
			PackageManager pm = getActivity().getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getActivity().getPackageName(),
					0);
			versionName = pi.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			versionName = "";
		}
		return versionName;
	}

	/**
	 * Reads the order id kept on MyApplication, which is null until setOrderId has been called
	 * there.
	 */
	protected final String getOrderId() {
		return app.getOrderId();
	}

	public void onCancel2() {

	}
}
