/*
 * Routes a payment flow to one of several screens, chosen by the integer extra payType, and shows
 * each one by replacing the content of a single fragment container. The static start methods each
 * build an intent for one payType. Type 8 instead receives its extras through a static field that
 * is set just before the activity starts. A static Handler, created anew in each onCreate, lets
 * other code show or dismiss a loading dialog and close the screen. startCountdown runs a
 * one-second timer on the UI thread that feeds the current fragment, and onDestroy cancels it.
 */
package com.valvitix.pos.bundle.ui.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvitix.pos.bundle.BaseFragmentActivity;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.utils.BleCardReader;
import com.valvitix.pos.bundle.utils.MainBBposUtils;

import java.util.Timer;
import java.util.TimerTask;

public class PayActivity extends BaseFragmentActivity {

	/**
	 * Static so that other classes can post to it; it is replaced on every onCreate, so it refers
	 * to the most recently created instance. Message 0 dismisses the dialog and finishes, message
	 * 1 shows a new dialog, and message 2 acts as back.
	 */
	public static Handler handler;
	/**
	 * Message 1 overwrites this with a newly created dialog, and message 0 dismisses whichever
	 * dialog is stored here at that moment.
	 */
	public static Dialog loadingDialog;

	private Timer timer;
	/**
	 * Copy of the countdown's latest value, written on each tick.
	 */
	private int remainingSeconds;
	/**
	 * Set to false to stop the countdown at its next tick; it also goes false once the count
	 * reaches zero.
	 */
	private boolean countdownActive;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_container);
		// payType defaults to 0 when the extra is absent, so an intent without it opens the
		// card-swipe screen. A value outside 0 to 8 adds no fragment and leaves the container
		// empty.
		if(getIntent().getIntExtra("payType", 0) == 0) {
			
			Bundle args = getIntent().getExtras();
			FragmentManager fragmentman = this.getSupportFragmentManager();
			FragmentTransaction tran = fragmentman.beginTransaction();
			SwipeCardFragment swipFG = new SwipeCardFragment();

			swipFG.setArguments(args);
			tran.replace(R.id.fragment_container, swipFG);
			tran.commitAllowingStateLoss();

			// Gives both card-reader helpers a static reference to this activity for the swipe
			// flow.
			MainBBposUtils.activity = this;
			BleCardReader.activity = this;

		} else if(getIntent().getIntExtra("payType", 0) == 1) {
			
			Bundle args = getIntent().getExtras();
			FragmentManager fragmentman = this.getSupportFragmentManager();
			FragmentTransaction tran = fragmentman.beginTransaction();
			PayEvents payFG = new PayEvents();

			payFG.setArguments(args);
			tran.replace(R.id.fragment_container, payFG);
			tran.commitAllowingStateLoss();

		}else if(getIntent().getIntExtra("payType", 0) == 2) {
			FragmentManager fragmentman = this.getSupportFragmentManager();
			FragmentTransaction tran = fragmentman.beginTransaction();
			TelChargingFragment telFG =  new TelChargingFragment();
			// The four arguments are the enter and exit animations for this replace, followed by
			// the pop-enter and pop-exit animations.
			tran.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.scalex_enter, R.anim.scalex_exit); 

			// Unlike the other types, this fragment is given no arguments.
			tran.replace(R.id.fragment_container, telFG);
			tran.commitAllowingStateLoss();

		}else if(getIntent().getIntExtra("payType", 0) == 3) {

			// Types 3 and 7 both go through showPayFragment and show the same password input
			// screen.
			showPayFragment(getIntent().getExtras());

		}else if(getIntent().getIntExtra("payType", 0) == 4) {

			Bundle args = getIntent().getExtras();
			FragmentManager fragmentman = this.getSupportFragmentManager();
			FragmentTransaction tran = fragmentman.beginTransaction();
			QrCodePayFragment qrCodePayFragment = new QrCodePayFragment();

			qrCodePayFragment.setArguments(args);
			tran.replace(R.id.fragment_container, qrCodePayFragment);
			tran.commitAllowingStateLoss();

		}else if(getIntent().getIntExtra("payType", 0) == 5) {

			Bundle args = getIntent().getExtras();
			FragmentManager fragmentman = this.getSupportFragmentManager();
			FragmentTransaction tran = fragmentman.beginTransaction();
			MerchantSwitchFragment merchantfg = new MerchantSwitchFragment();

			merchantfg.setArguments(args);
			tran.replace(R.id.fragment_container, merchantfg);
			tran.commitAllowingStateLoss();
			// Types 5 and 6 also store this activity as the context in MainBBposUtils.
			MainBBposUtils.mContext =this;
		}else if(getIntent().getIntExtra("payType", 0) == 6) {

			Bundle args = getIntent().getExtras();
			FragmentManager fragmentman = this.getSupportFragmentManager();
			FragmentTransaction tran = fragmentman.beginTransaction();
			BluetoothFragment bluetoothFragment = new BluetoothFragment();

			bluetoothFragment.setArguments(args);
			tran.replace(R.id.fragment_container, bluetoothFragment);
			tran.commitAllowingStateLoss();
			MainBBposUtils.mContext =this;
		}else if(getIntent().getIntExtra("payType", 0) == 7) {

			showPayFragment(getIntent().getExtras());

		}else if(getIntent().getIntExtra("payType", 0) == 8) {

			// Type 8 takes its arguments from the static pendingExtras set by startPayWithExtras,
			// not from the intent; if that field was never set, the fragment receives null
			// arguments.
			Bundle args = pendingExtras;
			FragmentManager fragmentman = this.getSupportFragmentManager();
			FragmentTransaction tran = fragmentman.beginTransaction();
			PasswordInputFragment fillCardInfoFrag = new PasswordInputFragment();

			fillCardInfoFrag.setArguments(args);
			tran.replace(R.id.fragment_container, fillCardInfoFrag);
			tran.commitAllowingStateLoss();
		}

		handler = new Handler(){
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					try {
						if(loadingDialog != null 
								&&	 loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
					} catch (Exception e) {
					}
					// finish runs even when dismissing the dialog throws, because that exception
					// is swallowed above.
					finish();
					break;
				case 1:
					try {
						// Each message 1 builds a new dialog and stores it in the static field,
						// replacing any earlier reference.
						loadingDialog = createLoadingDialog(PayActivity.this, "");
						loadingDialog.show();
					} catch (Exception e) {
					}
					break;
				case 2:
					onBackPressed();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	 
	/**
	 * Replaces the container with a new PasswordInputFragment that holds args, using the same four
	 * animations as payType 2.
	 */
	public final void showPayFragment(Bundle args) {
		FragmentManager fragmentman = this.getSupportFragmentManager();
		FragmentTransaction tran = fragmentman.beginTransaction();
		PasswordInputFragment payFG = new PasswordInputFragment();

		payFG.setArguments(args);
		tran.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.scalex_enter, R.anim.scalex_exit); 
		tran.replace(R.id.fragment_container, payFG);
		
		tran.commitAllowingStateLoss();
	}

	/**
	 * Each call creates a new Timer whose task runs at once and then every 1000 ms, posting its
	 * work to the UI thread so that it can touch fragment views. The count lives in the task, so
	 * every call starts again at 60. Example: the first run turns 60 into 59 and shows 59. The
	 * sixtieth run shows 0, and the sixty-first finds 0, cancels the timer and calls the current
	 * fragment's finish hook.
	 */
	public final void startCountdown() {
		timer = new Timer();
		countdownActive = true;
		timer.schedule(new TimerTask() {
			int secondsLeft = 60;

			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {

						// A cleared countdownActive and a count of zero both lead to the else
						// branch, which cancels the timer and signals the current fragment.
						if (secondsLeft > 0 && countdownActive) {
							secondsLeft--;
							remainingSeconds = secondsLeft;

							// Only these three fragment types receive ticks; with any other
							// fragment on screen, the count still advances silently.
							if(getCurrentFragment() instanceof BankCardAddFragment) {
								((BankCardAddFragment)getCurrentFragment()).showResendCountdown(secondsLeft); 
							} else if (getCurrentFragment() instanceof QuickPayFragment) {
								((QuickPayFragment)getCurrentFragment()).setResendCountdown(secondsLeft);
							} else if (getCurrentFragment() instanceof PayCountdownFragment) {
								((PayCountdownFragment)getCurrentFragment()).updateCountdown(secondsLeft);
							}
						} else {
							timer.cancel();
							countdownActive = false;

							if(getCurrentFragment() instanceof BankCardAddFragment) {
								((BankCardAddFragment)getCurrentFragment()).refreshVerifyButton();
							} else if (getCurrentFragment() instanceof QuickPayFragment) {
								((QuickPayFragment)getCurrentFragment()).enableResendButton();
							} else if (getCurrentFragment() instanceof PayCountdownFragment) {
								((PayCountdownFragment)getCurrentFragment()).onCountdownFinished();
							}
						}
					}
				});
			}
		}, 0, 1000);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a running countdown so that its task no longer posts work for a destroyed
		// activity.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * context must be an Activity, because it is cast in order to read the display metrics. All
	 * sizes come from the screen width: on a screen 1080 px wide, the image container is 270 px
	 * square and the image is 216 - 36 = 180 px square.
	 */
	@SuppressLint("NewApi")
	public static Dialog createLoadingDialog(Context context, String msg) {

		DisplayMetrics dm = new DisplayMetrics();
		Activity activity = (Activity) context;

		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int widthpx = dm.widthPixels;
		int heightpx = dm.heightPixels;


		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.loading_dialog, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
		LinearLayout imgLayout = (LinearLayout) v
				.findViewById(R.id.layout_content_dialog);
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);

		// These copies keep the margins from the inflated layout, while the width and height are
		// replaced below.
		MarginLayoutParams OldLp = new MarginLayoutParams(spaceshipImage.getLayoutParams());
		MarginLayoutParams LayoutLp = new MarginLayoutParams(imgLayout.getLayoutParams());


		LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(LayoutLp);
		LinearLayout.LayoutParams oldSp = new LinearLayout.LayoutParams(OldLp);

		sp.height = widthpx/4;
		sp.width = widthpx/4;

		oldSp.width = widthpx/5 - widthpx/30;
		oldSp.height = widthpx/5 - widthpx/30;

		spaceshipImage.setLayoutParams(oldSp);
		imgLayout.setLayoutParams(sp);

		// 加载动画
		Animation spaceshipAnimation = AnimationUtils.loadAnimation(context,
				R.anim.loading_animation);
		// 使用ImageView显示动画
		spaceshipImage.startAnimation(spaceshipAnimation);
		tipTextView.setText(msg);

		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
		loadingDialog.setCancelable(false);// 不可以用“返回键”取消
		loadingDialog.setCanceledOnTouchOutside(false);// 屏蔽外触
		// The dialog content is sized to the full screen width and height, in pixels.
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				widthpx, heightpx));// 设置布局

		return loadingDialog;

	}

	/**
	 * Starts payType 0, the card-swipe screen, with the balance-inquiry flag and swipe type as
	 * extras. Any exception thrown while starting is swallowed, so the caller gets no sign of
	 * failure.
	 */
	public static void startPayWithInquiry(Context mContext,String consumeAmount,String productName, String balanceInquiry,String swipType) {
		try {
			Intent intent = new Intent(mContext, PayActivity.class); 
			intent.putExtra("payType", 0); 
			intent.putExtra("consume_amount", consumeAmount);
			intent.putExtra("IS_BALANCE_INQUIRY", balanceInquiry);
			intent.putExtra("consume_product_name", productName);
			intent.putExtra("swipeType", swipType);
			mContext.startActivity(intent);
		}catch(Exception e) {
		}
	}

	// Extras for payType 8 are handed over through this field instead of the intent.
	private static Bundle pendingExtras = null;

	/**
	 * Stores extras in the static pendingExtras before starting, so that onCreate reads them for
	 * payType 8. A second call made before that onCreate replaces them.
	 */
	public static void startPayWithExtras(Context mContext, Bundle extras) {
		Intent intent = new Intent(mContext, PayActivity.class);
		intent.putExtra("payType", 8);
		pendingExtras = extras;
		mContext.startActivity(intent);
	}

	/**
	 * payType 6 opens the Bluetooth screen, with name and how passed as extras alongside the
	 * amount and product name.
	 */
	public static void startPayByName(Context mContext,String name, String how,String consumeAmount,String productName) {
		Intent intent = new Intent(mContext, PayActivity.class); 
		intent.putExtra("payType", 6); 
		intent.putExtra("name", name);
		intent.putExtra("how", how);
		intent.putExtra("consume_amount", consumeAmount);
		intent.putExtra("consume_product_name", productName);
		mContext.startActivity(intent);
	}

	/**
	 * payType 5 opens the merchant switch screen with the amount and product name.
	 */
	public static void startPayWithAmount(Context mContext,String consumeAmount,String productName) {
		Intent intent = new Intent(mContext, PayActivity.class); 
		intent.putExtra("payType", 5); 
		intent.putExtra("consume_amount", consumeAmount);
		intent.putExtra("consume_product_name", productName);
		mContext.startActivity(intent);
	}

	/**
	 * payType 4 opens the QR code screen. wxInfo is passed as an extra, so
	 * QrCodePayFragment.OrderInfo must match one of putExtra's types, such as Serializable or
	 * Parcelable.
	 */
	public static void startPayWithWechat(Context mContext, String consumeAmount, String productName_short, String productName_xml, String productName_wx,
										  QrCodePayFragment.OrderInfo wxInfo) {
		Intent intent = new Intent(mContext, PayActivity.class);
		intent.putExtra("payType", 4);
		intent.putExtra("consume_amount", consumeAmount);
		intent.putExtra("consume_product_name", productName_short);
		intent.putExtra("consume_product_name_xml", productName_xml);
		intent.putExtra("consume_product_name_wx", productName_wx);
		intent.putExtra("consume_product_name_wx_info", wxInfo);

		mContext.startActivity(intent);
	}

	/**
	 * payType 3 opens the password input screen through showPayFragment.
	 */
	public static void startPayWithAmountOnly(Context mContext,String amount,String productName) {
		Intent intent = new Intent(mContext, PayActivity.class); 
		intent.putExtra("payType", 3); 
		intent.putExtra("consume_amount", amount);
		intent.putExtra("consume_product_name", productName);
		mContext.startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// Back goes ahead unless the current screen's allowsBack() takes it.
		if (getCurrentFragment() == null || !getCurrentFragment().allowsBack()) {
			// If there is no current fragment, back proceeds as normal.
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key is passed through unchanged.
		return super.onKeyDown(keyCode, event);
	}
}
