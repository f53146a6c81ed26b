/*
 * Runs the login and registration flow in a single fragment container, with LoginFragment as the
 * root and each later screen replacing it behind a slide animation and a back-stack entry. Two
 * Timer countdowns tick on the UI thread and push the remaining seconds to whichever known
 * fragment is showing: a 60-second one that holds a partial wake lock, and a 3-second one for
 * RegistFinishFragment. Both timers, the broadcast receiver and cancelAlarm share the countingDown
 * flag, so clearing it from any of them ends whichever timer is running at its next tick. onCreate
 * configures the application's location client and onResume starts it. The static finishHandler
 * closes the activity when it receives any message.
 */
package com.valvitix.pos.bundle.ui.login;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.baidu.location.LocationClientOption;
import com.valvitix.pos.bundle.BaseFragmentActivity;
import com.valvitix.pos.bundle.MyApplication;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.ui.home.WebFragment;
import com.valvitix.pos.bundle.ui.pay.PayCountdownFragment;

import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class LoginActivity extends BaseFragmentActivity {
	/**
	 * Cancelled by cancelAlarm and by UpdateReceiver once countdownSeconds drops below zero; both
	 * null the manager afterwards, so a second cancel is skipped.
	 */
	private PendingIntent alarmIntent;
	private AlarmManager alarmManager;
	/**
	 * The receiver's tick count. It starts at 60, and only UpdateReceiver lowers it, by one per
	 * broadcast.
	 */
	private int countdownSeconds = 60;
	/**
	 * Set true when either the timer or the receiver reaches its finish branch, and false on each
	 * counting tick. Because it is static, it can be read without an activity reference and keeps
	 * its value after the instance is gone.
	 */
	public static boolean countdownFinished = false;
	/**
	 * Held only while the 60-second countdown runs. It is nulled after each release, so later
	 * release paths skip it.
	 */
	private PowerManager.WakeLock wakeLock;
	private BroadcastReceiver mBroadcastReceiver;
	
	
	/**
	 * Uses an explicit intent with no extras or flags.
	 */
	public static final void launch(Context context) {
		context.startActivity(new Intent(context, LoginActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_container);
		// Puts LoginFragment in the container that the layout just set up.
		showRootFragment();
		
		LocationClientOption option = new LocationClientOption();  
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);  
		option.setCoorType("bd09ll");
		option.setIsNeedAddress(true);
		option.setOpenGps(true);
		// Asks the client for a periodic fix every 10000 ms, on top of the one-off request in
		// onResume.
		option.setScanSpan(10000);
		
		MyApplication app =(MyApplication)LoginActivity.this.getApplication();
		// This only applies the option to the application-wide client; the client is started in
		// onResume.
		app.locationClient.setLocOption(option);
		//注册广播接收器
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("更新UI");
		mBroadcastReceiver = new UpdateReceiver();//创建Receiver
		// Unregistered in onDestroy, so each onCreate pairs with exactly one unregister.
		registerReceiver(mBroadcastReceiver, myIntentFilter);
		
		// The handler is reassigned on each onCreate, so the static field refers to the newest
		// instance. It is created on the UI thread, so finish runs there, whatever msg.what is.
		finishHandler=new Handler(){
			@Override
			public final void handleMessage(Message msg) {
				super.handleMessage(msg);
				LoginActivity.this.finish();
			}
		};
	}

	@Override
	protected void onResume() {
		MyApplication app =(MyApplication)LoginActivity.this.getApplication();
		app.locationClient.start();
		// Starts the shared client each time the activity returns to the front and asks for an
		// immediate fix.
		app.locationClient.requestLocation();
		super.onResume();
	}
	
	/**
	 * Removes every fragment and shows the login screen again: the shown one here, the others of
	 * the container by the replace in showRootFragment. A null entry in the list is skipped.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// 清栈
		FragmentManager fragMgr = getSupportFragmentManager();
		FragmentTransaction transaction = fragMgr.beginTransaction();
		List<Fragment> list = Collections.singletonList(fragMgr.findFragmentById(R.id.fragment_container));
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				Fragment frag = list.get(i);
				if (frag != null)
					transaction.remove(list.get(i));
			}
			// Committed with state loss allowed, like every transaction here, so it does not throw
			// if the activity state is already saved; the change can then be lost on restore.
			transaction.commitAllowingStateLoss();
		}
		showRootFragment();
	}
	
	private void showRootFragment() {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// A replace with no back-stack entry, so back cannot undo it; onKeyDown finishes the
		// activity on this fragment.
		transaction.replace(R.id.fragment_container, new LoginFragment());
		
		transaction.commitAllowingStateLoss();
	}
	
	/**
	 * The int goes to RegisterVerifyCodeFragment under "type". The back-stack entry is named after
	 * the fragment class.
	 */
	public final void showTypeFragment(int type) {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		RegisterVerifyCodeFragment next = new RegisterVerifyCodeFragment();
		Bundle arg = new Bundle();
		arg.putInt("type", type);
		next.setArguments(arg);
		// The four animations are enter, exit, pop-enter and pop-exit, so the scalex pair plays
		// when this entry is popped.
		transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.scalex_enter, R.anim.scalex_exit);
		transaction.replace(R.id.fragment_container, next);
		transaction.addToBackStack(RegisterVerifyCodeFragment.class.getName());
		transaction.commitAllowingStateLoss();
	}
	
	public final void showWebPage(String title, String url) {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		WebFragment web = new WebFragment();
		Bundle arg = new Bundle();
		arg.putString("title", title);
		arg.putString("url", url);
		web.setArguments(arg);
		transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.scalex_enter, R.anim.scalex_exit);
		transaction.replace(R.id.fragment_container, web);
		// An unnamed entry; a back press pops it like the others.
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
	}
	
	public final void showPlainFragment() {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		ForgotPasswordFragment next = new ForgotPasswordFragment();
		transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.scalex_enter, R.anim.scalex_exit);
		transaction.replace(R.id.fragment_container, next);
		transaction.addToBackStack(ForgotPasswordFragment.class.getName());
		transaction.commitAllowingStateLoss();
	}
	
	public final void showPhoneFragment(String phoneNum) {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		IdentityVerifyFragment next = new IdentityVerifyFragment();
		Bundle arg = new Bundle();
		// The number reaches IdentityVerifyFragment under the key "phone".
		arg.putString("phone", phoneNum);
		next.setArguments(arg);
		transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.scalex_enter, R.anim.scalex_exit);
		transaction.replace(R.id.fragment_container, next);
		transaction.addToBackStack(IdentityVerifyFragment.class.getName());
		transaction.commitAllowingStateLoss();
	}
	
	public final void showTypePhoneFragment(int type, String phone) {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		PasswordSetFragment next = new PasswordSetFragment();
		Bundle arg = new Bundle();
		arg.putInt("type", type);
		// PasswordSetFragment receives both "type" and "phone". onKeyDown swallows back while it
		// is showing.
		arg.putString("phone", phone);
		next.setArguments(arg);
		transaction.setCustomAnimations(R.anim.fragment_slide_left_enter,
				R.anim.fragment_slide_left_exit, R.anim.scalex_enter, R.anim.scalex_exit);
		transaction.replace(R.id.fragment_container, next);
		transaction.addToBackStack(PasswordSetFragment.class.getName());
		transaction.commitAllowingStateLoss();
	}
	
	public final void showReplaceFragment() {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		RegistDetailFragment next = new RegistDetailFragment();
		transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.scalex_enter, R.anim.scalex_exit);
		transaction.replace(R.id.fragment_container, next);
		transaction.addToBackStack(RegistDetailFragment.class.getName());
		transaction.commitAllowingStateLoss();
	}
	
	public final void addOverlayFragment() {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		RegistFinishFragment next = new RegistFinishFragment();
		// add, not replace, keeps the previous fragment in the container under
		// RegistFinishFragment. findFragmentById then returns RegistFinishFragment, the most
		// recently added.
		transaction.add(R.id.fragment_container, next);
	   transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.scalex_enter, R.anim.scalex_exit);
		transaction.addToBackStack(RegistFinishFragment.class.getName());
		transaction.commitAllowingStateLoss();
	}

	private Timer countdownTimer;
	private Timer retryTimer;
	/**
	 * Shared by both timers, the receiver and cancelAlarm. When any of them clears it, the running
	 * timer takes its finish branch on its next tick.
	 */
	private boolean countingDown;
	/**
	 * Holds the last count that either timer sent to a fragment.
	 */
	private int remainingSeconds;
	

	/**
	 * The timer schedules no tick after this, so the wake lock is released here. If a tick is already
	 * posted to the UI thread when this runs, it sees countingDown false and takes the finish branch.
	 */
	public final void cancelCountdown() {
		// This only acts when a timer was ever created. Otherwise countingDown keeps its value.
		if (countdownTimer != null) {
			countdownTimer.cancel();
			countingDown = false;
			if (wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}
		}
	}
	/**
	 * The first run is immediate and then repeats every 1000 ms. Starting from 60, the fragment
	 * sees 59 down to 0, and the finish branch runs at about 60 s. A partial wake lock keeps the
	 * CPU running while the screen is off. It is released in the finish branch, in cancelCountdown
	 * or in onDestroy.
	 */
	public final void startCountdown() {
		// 60秒倒计时，每秒刷新当前界面
		
		countdownTimer = new Timer();
		// Set before scheduling so that the immediate first tick takes the counting branch.
		countingDown = true;
		//保持CPU唤醒状态
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A lock still held from an earlier run is released first, so this activity holds at most
		// one lock of its own.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		wakeLock.acquire();

		countdownTimer.schedule(new TimerTask() {
			// The count lives in this TimerTask, so each call counts from 60 on its own. It
			// changes only inside the posted Runnable, on the UI thread.
			int remaining = 60;
			@Override
			public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
								// Also taken when countingDown was cleared elsewhere. For example,
								// the 3-second retry finishing sets it false and so ends this
								// countdown at its next tick.
								if (remaining <= 0 || !countingDown) {
									// A tick that is already queued can still run this branch a
									// second time. The null check on wakeLock keeps that from
									// releasing twice.
									countdownTimer.cancel();
									//释放休眠锁
									if (wakeLock != null) {
										wakeLock.release();
										wakeLock = null;
									}
									countdownFinished=true;
									countingDown = false;
									// Only these three fragment types are told. With any other
									// fragment showing, the count and the finish still happen, but
									// nothing is displayed.
									if(getCurrentFragment() instanceof RegisterVerifyCodeFragment){
										RegisterVerifyCodeFragment current = (RegisterVerifyCodeFragment) getCurrentFragment();
										current.resetVerifyButton();
									}else if(getCurrentFragment() instanceof PayCountdownFragment){
										PayCountdownFragment current = (PayCountdownFragment) getCurrentFragment();
										current.onCountdownFinished();
									}else if(getCurrentFragment() instanceof ForgotPasswordFragment){
										ForgotPasswordFragment current = (ForgotPasswordFragment) getCurrentFragment();
										current.resetCodeButton();
									}
								} else {
									countdownFinished=false;
									remaining--;
									remainingSeconds = remaining;
									if(getCurrentFragment() instanceof RegisterVerifyCodeFragment){
										RegisterVerifyCodeFragment current = (RegisterVerifyCodeFragment) getCurrentFragment();
										current.updateCountdown(remaining);
									}else if(getCurrentFragment() instanceof PayCountdownFragment){
										PayCountdownFragment current = (PayCountdownFragment) getCurrentFragment();
										current.updateCountdown(remaining);
									}else if(getCurrentFragment() instanceof ForgotPasswordFragment){
										ForgotPasswordFragment current = (ForgotPasswordFragment) getCurrentFragment();
										current.updateCountdown(remaining);
									}
								}
							}
						});
				}
			}, 0, 1000);
	}

	/**
	 * Also clears countingDown, so a running timer stops at its next tick.
	 */
	public final void cancelAlarm() {
		if (alarmManager != null) {
			alarmManager.cancel(alarmIntent);
			countingDown = false;
			alarmManager = null;
		}
	}
	
	/**
	 * No wake lock is taken. Starting at 3, the ticks at 0, 1000 and 2000 ms show 2, 1 and 0, and
	 * the tick at about 3000 ms calls showNextStep.
	 */
	public final void startRetryCountdown() {
		// 3秒倒计时
			
		retryTimer = new Timer();
		// Setting the shared flag here also revives the 60-second countdown if it had been stopped
		// only by the flag and its timer is still running.
		countingDown = true;
		retryTimer.schedule(new TimerTask() {
			int remaining = 3;
			@Override
			public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
								if (remaining <= 0 || !countingDown) {
									retryTimer.cancel();
									countingDown = false;
									if(getCurrentFragment() instanceof RegistFinishFragment){
										RegistFinishFragment current = (RegistFinishFragment) getCurrentFragment();
										current.showNextStep();
									}
								} else {
									remaining--;
									remainingSeconds = remaining;
									if(getCurrentFragment() instanceof RegistFinishFragment){
										RegistFinishFragment current = (RegistFinishFragment) getCurrentFragment();
										current.showCountdown(remaining);
									}
								}
							}
						});
				}
			}, 0, 1000);
	}

	/**
	 * Reflects the shared flag, so it does not tell which countdown is running.
	 */
	public final boolean isCountingDown() {
		return countingDown;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 means a held key acts only once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Picks the behaviour by the class of the fragment in the container. On
			// RegistFinishFragment and PasswordSetFragment the key is swallowed. On LoginFragment
			// the activity finishes. Any other fragment is popped through onBackPressed.
			if(getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass().getName().equals("com.valvitix.pos.bundle.ui.login.RegistFinishFragment")){
			}else if(getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass().getName().equals("com.valvitix.pos.bundle.ui.login.PasswordSetFragment")){
			}else if(getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass().getName().equals("com.valvitix.pos.bundle.ui.login.LoginFragment")){
				finish();
			}else{
				onBackPressed();
			}
			// For this key super.onKeyDown is never called, so the branches above are its only
			// handling.
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	/**
	 * Releases the wake lock if a countdown was still running when the activity went away, and the
	 * receiver that onCreate registered.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
		// Cancelling stops further ticks, but one already posted to the UI thread may still run
		// after this.
		if(countdownTimer!=null){
			countdownTimer.cancel();
			countdownTimer=null;
		}
		if(retryTimer!=null){
			retryTimer.cancel();
			retryTimer=null;
		}
		if(wakeLock!=null){
			wakeLock.release();
			wakeLock=null;
		}
	}
	
	
	/**
	 * Each broadcast with the action registered in onCreate counts as one tick. Starting from 60,
	 * the 60th broadcast brings the count to 0 and takes the finish branch; the 61st brings it to
	 * -1 and cancels the alarm.
	 */
	public class UpdateReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println("时间"+countdownSeconds);
			if (intent.getAction().equals("更新UI")) {
				
				System.out.println("时间"+countdownSeconds);
				countdownSeconds--;
				 countdownSeconds =countdownSeconds;
				 // The condition is below zero, so the cancel comes one broadcast after the one
				 // that reports the finish.
				 if(countdownSeconds<0 && alarmManager!=null){
					 alarmManager.cancel(alarmIntent);
					 alarmManager = null;
				 }
				// Unlike the timer, this finish does not notify ForgotPasswordFragment.
				if(countdownSeconds<=0){
					countdownFinished=true;
					countingDown = false;
					if(getCurrentFragment() instanceof RegisterVerifyCodeFragment){
						RegisterVerifyCodeFragment current = (RegisterVerifyCodeFragment) getCurrentFragment();
						current.resetVerifyButton();
					}else if(getCurrentFragment() instanceof PayCountdownFragment){
						PayCountdownFragment current = (PayCountdownFragment) getCurrentFragment();
						current.onCountdownFinished();
					}
				}else{
					countdownFinished=false;
					// Every counting tick sets the shared flag true again, even if a countdown
					// cleared it.
					countingDown = true;
					if(getCurrentFragment() instanceof RegisterVerifyCodeFragment){
						RegisterVerifyCodeFragment current = (RegisterVerifyCodeFragment) getCurrentFragment();
						current.updateCountdown(countdownSeconds);
					}else if(getCurrentFragment() instanceof PayCountdownFragment){
						PayCountdownFragment current = (PayCountdownFragment) getCurrentFragment();
						current.updateCountdown(countdownSeconds);
					}
				}
			}
		}
	}
	
	/**
	 * Null until the first onCreate. It finishes only the instance that created it.
	 */
	public static Handler finishHandler;
	
}
