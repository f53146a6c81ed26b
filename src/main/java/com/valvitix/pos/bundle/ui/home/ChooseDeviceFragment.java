/*
 * Lets the user pick a card reader type before registration. Each tap releases the reader helpers
 * of other kinds, which are held in static fields on HomePageActivity. It then opens
 * GuoWeiRegistFragment with the chosen code in the "device" extra. A static handler lets other
 * screens close this one by sending it any message, and onDestroy clears two HomePageActivity busy
 * flags and retires that handler.
 */
package com.valvitix.pos.bundle.ui.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvitix.pos.bundle.MyApplication;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.ui.login.GuoWeiRegistFragment;
import com.valvitix.pos.bundle.utils.BleCardReader;
import com.valvitix.pos.bundle.utils.MainBBposUtils;
import com.valvitix.pos.bundle.utils.StatusBarHelper;

@SuppressLint("NewApi")
public class ChooseDeviceFragment extends Activity implements View.OnClickListener {
	protected TextView leftText;
	protected TextView rightText;
	protected TextView titleText;
	private ImageView bbposImage;
	private ImageView jhlImage;
	private ImageView gwImage;
	private ImageView jhlM60Image;
	private LinearLayout figureLayout;
	private Button deviceButton;
	
	/**
	 * Besides 1 and 5, the taps also send 3 for the M60 image and 4 for the gw image.
	 */
	private  int deviceCode = 1; // 1 == BBPOS， 5 == 金好利
	
	/**
	 * Published so other code can finish this screen: any message posted here calls finish().
	 */
	public static Handler handler;
	private Handler ownHandler;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requesting the no-title feature has to happen before any content view is set, so it
		// comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置透明状态栏
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		// On API 19 and later the status bar is also made translucent through the window
		// attributes and tinted with title_color by StatusBarHelper.
		if (Build.VERSION.SDK_INT >= 19) {
			Window window = getWindow();
			WindowManager.LayoutParams localLayoutParams = window
					.getAttributes();
			localLayoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			window.setAttributes(localLayoutParams);

			StatusBarHelper androidSystem = new StatusBarHelper(this);
			androidSystem.setStatusBarTintEnabled(true);
			androidSystem.setNavigationBarTintEnabled(true);
			androidSystem.setStatusBarTintResource(R.color.title_color);
			androidSystem.setNavigationBarTintResource(0);
		}
		setContentView(R.layout.f_choose_device);
		
		leftText = (TextView) findViewById(R.id.tv_left);
		rightText = (TextView) findViewById(R.id.tv_right);
		titleText = (TextView) findViewById(R.id.tv_title);
		
		titleText.setText("设备选择");
		
		leftText.setOnClickListener(this);
		rightText.setOnClickListener(this);
		
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		bbposImage = (ImageView) findViewById(R.id.tv_bbpos);
		jhlImage = (ImageView) findViewById(R.id.tv_jhl);
		gwImage = (ImageView) findViewById(R.id.tv_gw);
		jhlM60Image = (ImageView) findViewById(R.id.tv_jhl_m60);
		figureLayout = (LinearLayout) findViewById(R.id.ll_figure);
		deviceButton = (Button) findViewById(R.id.btn_device);
		
		bbposImage.setOnClickListener(this);
		jhlImage.setOnClickListener(this);
		gwImage.setOnClickListener(this);
		jhlM60Image.setOnClickListener(this);
		deviceButton.setOnClickListener(this);
        
        
        // The same instance is kept in both fields so onDestroy can tell whether the static
        // handler still belongs to this activity.
        handler = ownHandler = new Handler() {
			@Override
			public final void handleMessage(Message msg) {
				ChooseDeviceFragment.this.finish();
				super.handleMessage(msg);
			}
        };
        
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onClick(View view) {
		if (view == bbposImage) {
			// BBPOS path: the BBPOS helper is created lazily with this activity as its context.
			// The CY helper is released and nulled only if its smit is set, and the AC helper only
			// if its bleController is set; otherwise they stay in place.
			if (HomePageActivity.bbposHelper == null) {
				HomePageActivity.bbposHelper = new MainBBposUtils(ChooseDeviceFragment.this, (MyApplication) getApplication());
				HomePageActivity.bbposHelper.mContext = ChooseDeviceFragment.this;
			}
			if (HomePageActivity.cyHelper != null) {
				if (HomePageActivity.cyHelper.smit != null) {
					HomePageActivity.cyHelper.release();
					HomePageActivity.cyHelper = null;
				}
			}
			if (HomePageActivity.acHelper != null) {
				if (HomePageActivity.acHelper.bleController != null) {
					HomePageActivity.acHelper.releaseDevice();
					HomePageActivity.acHelper = null;
				}
			}
			deviceCode = 1;
			
			Intent intent = new Intent(ChooseDeviceFragment.this, GuoWeiRegistFragment.class);
			intent.putExtra("device", deviceCode);
			startActivity(intent);
			
		}
		else if (view == jhlImage) {
			// jhl path: a BleCardReader is created if none exists. The BBPOS helper is dropped
			// only when its swipeController is set, while any CY helper is always released.
			if (HomePageActivity.acHelper == null) {
				HomePageActivity.acHelper = new BleCardReader(this);
			}
			if (HomePageActivity.bbposHelper != null) {
				if (HomePageActivity.bbposHelper.swipeController != null) {
			        HomePageActivity.bbposHelper.releaseSwipeController();
					HomePageActivity.bbposHelper = null; 
				}
			}
			if (HomePageActivity.cyHelper != null) {
					HomePageActivity.cyHelper.release();
					HomePageActivity.cyHelper = null; 
			}
			deviceCode = 5;
			Intent intent = new Intent(ChooseDeviceFragment.this, GuoWeiRegistFragment.class);
			intent.putExtra("device", deviceCode);
			startActivity(intent);
		}
		else if (view == jhlM60Image) {
			// The M60 path releases and creates no helpers; it only forwards code 3.
			deviceCode = 3;
			Intent intent = new Intent(ChooseDeviceFragment.this, GuoWeiRegistFragment.class);
			intent.putExtra("device", deviceCode);
			startActivity(intent);
		} 
		else if (view == gwImage) {
			// gw path: the AC and BBPOS helpers are released under the same conditions as above.
			// The CY helper is left alone, and no helper is created.
			if (HomePageActivity.acHelper != null) {
				if (HomePageActivity.acHelper.bleController != null) {
					HomePageActivity.acHelper.releaseDevice();
					HomePageActivity.acHelper = null;
				}
			}
			if (HomePageActivity.bbposHelper != null) {
				if (HomePageActivity.bbposHelper.swipeController != null) {
			        HomePageActivity.bbposHelper.releaseSwipeController();
					HomePageActivity.bbposHelper = null; 
				}
			}
			deviceCode = 4;
			Intent intent = new Intent(ChooseDeviceFragment.this, GuoWeiRegistFragment.class);
			intent.putExtra("device", deviceCode);
			startActivity(intent);
		} 
		else if (view == leftText) {
			finish();
		}
	}
	@Override
	protected void onDestroy() {
		// Lets the items guarded by itemBusy0 and itemBusy5 on HomePageActivity be used again once
		// this screen is gone.
		HomePageActivity.itemBusy0 = false;
		HomePageActivity.itemBusy5 = false;
		// Pending messages are dropped. The static handler is swapped for a plain Handler only
		// while it is still ours, so a newer instance's handler is not overwritten. Later messages
		// then reach a handler that does nothing.
		if (ownHandler != null) {
			ownHandler.removeCallbacksAndMessages(null);
			if (handler == ownHandler) {
				handler = new Handler();
			}
			ownHandler = null;
		}
		super.onDestroy();
	}
}
