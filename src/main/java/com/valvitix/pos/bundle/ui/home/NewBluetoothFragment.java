/*
 * Shows a waiting screen for an audio card device plugged into the phone's headphone jack:
 * numbered hints, two looping icon animations and a progress bar. onCreateView registers a
 * headset-plug receiver with the activity, and onDestroyView removes it. When the receiver reports
 * a plug-in (state 1), it stops the animations, hides the progress bar and sends message 1 to the
 * static handler one second later. The handler then closes this screen, sets the app's pay type to
 * 1 and opens PayActivity through startPayWithInquiry.
 */
package com.valvitix.pos.bundle.ui.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvitix.pos.bundle.BaseFragment;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.ui.pay.PayActivity;

/**
 * 
 * 新的音频设备连接框架
 *
 */
public final class NewBluetoothFragment extends BaseFragment
{
	public static  String fragmentClassName = "com.valvitix.pos.bundle.ui.pay.BluetoothFragment";
    /**
     * Static and replaced on every onCreateView, so the receiver's delayed message goes to the
     * handler of the most recently created instance.
     */
    public static Handler handler;
	private TextView deviceSearchText;//正在搜索
	private TextView snNameText;//设备名称和 SN
	private ProgressBar progressBar;
	private ImageView iconImage;
	private AnimationDrawable leftAnimation;
	private AnimationDrawable rightAnimation;
	private RelativeLayout scanLayout;
	private View bluetoothView;
	private View rootView;
	private Bundle arguments;
	private ImageView bbposImage;//音频设备图片
	private TextView progressHintText;//底部正在连接文字
	private TextView hintOneText;
	private TextView hintTwoText;
	private TextView hintThreeText;
	private TextView hintFourText;
	private ImageView audioImage;//耳机图片
	private ImageView leftBlueImage;//左侧 蓝牙 图标
	private ImageView rightBlueImage;//右侧 蓝牙 图标
	private LinearLayout bluetoothLayout;//蓝牙连接 布局
	private HeadsetPlugReceiver headsetReceiver;//监听耳机插入的广播
	/**
	 * The framework re-creates fragments through a public no-argument constructor, so it must
	 * stay.
	 */
	public NewBluetoothFragment(){}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
    	// Passing false leaves attaching the view to the fragment manager; the container is used
    	// only for layout params.
    	rootView = inflater.inflate(R.layout.bluetooth_connect, container, false);
        this.initTitleBar(rootView);
        headsetReceiver = new HeadsetPlugReceiver();
		// 定义意图过滤器
		IntentFilter mediaFilter = new IntentFilter();
		mediaFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		// ACTION_HEADSET_PLUG is a sticky broadcast, so the current plug state is delivered right
		// after registering. A device that is already plugged in therefore moves on to payment
		// without being re-inserted.
		getActivity().registerReceiver(headsetReceiver, mediaFilter);
    	titleText.setText("音频设备连接");
    	progressBar = (ProgressBar)rootView.findViewById(R.id.pro_bar);
    	iconImage = (ImageView)rootView.findViewById(R.id.m_icon_img);
        scanLayout = (RelativeLayout) rootView.findViewById(R.id.layout_scan);

        bluetoothView = rootView.findViewById(R.id.view_bluetooth);
        bluetoothView.setVisibility(View.GONE);
        arguments = getArguments();

    	progressBar.setVisibility(View.VISIBLE);
		bbposImage = (ImageView) rootView.findViewById(R.id.img_bbpos);
		bbposImage.setBackgroundResource(R.drawable.bbpos_new);
		progressHintText = (TextView) rootView.findViewById(R.id.tv_pro_bar_hint);
		progressHintText.setText("音频设备连接");
		hintOneText = (TextView) rootView.findViewById(R.id.tv_bbpos_one);
		hintOneText.setText("1.请保持音频设备电量充足;");
		hintTwoText = (TextView) rootView.findViewById(R.id.tv_bbpos_two);
		hintTwoText.setText("2.请确保手机已开启到最大音量;");
		hintThreeText = (TextView) rootView.findViewById(R.id.tv_bbpos_three);
		hintThreeText.setText("3.请确认手机网络环境良好;");
		hintFourText = (TextView) rootView.findViewById(R.id.tv_bbpos_four);
		hintFourText.setText("4.请将音频设备插入到手机耳机孔中");


    	deviceSearchText = (TextView) rootView.findViewById(R.id.text_she_bei);
    	deviceSearchText.setText("正在搜索");
    	deviceSearchText.setVisibility(View.INVISIBLE);
    	audioImage = (ImageView) rootView.findViewById(R.id.yin_pin_img);
    	audioImage.setBackgroundResource(R.drawable.yin_pin_cha_tou);
    	snNameText = (TextView) rootView.findViewById(R.id.tv_sn_name);
    	snNameText.setVisibility(View.INVISIBLE);
    	leftBlueImage = (ImageView) rootView.findViewById(R.id.lan_yan_left);
    	rightBlueImage = (ImageView) rootView.findViewById(R.id.lan_yan_right);
    	bluetoothLayout = (LinearLayout) rootView.findViewById(R.id.layout_lan_ya);
    	//音频插入动画
    	leftBlueImage.setImageResource(R.drawable.lan_yan_anim_left);
    	// The cast works only because these drawables are frame animations; both loops run until a
    	// plug-in stops them.
    	leftAnimation = (AnimationDrawable) leftBlueImage.getDrawable();
    	leftAnimation.start();
    	rightBlueImage.setImageResource(R.drawable.lan_yan_right_anim);
    	rightAnimation = (AnimationDrawable) rightBlueImage.getDrawable();
    	rightAnimation.start(); 
    	
    	 // The no-argument Handler binds to the current thread's looper. onCreateView runs on the
    	 // main thread, so handleMessage can touch views and start activities.
    	 handler = new Handler()
         {
             @Override
             public void handleMessage(Message msg)
             {
                 switch (msg.what)
                 {
                 case 1:
                	 // The message arrives a second after the plug-in, and the fragment may have
                	 // been removed by then; isAdded() prevents using a null activity.
                	 if(isAdded()) {
                		 // The context is taken before onBackPressed removes this screen, so
                		 // PayActivity can still be started with it afterwards.
                		 Context context = getActivity();
                		 NewBluetoothFragment.this.getActivity().onBackPressed();
                		 app.setPayType(1);
	            		 PayActivity.startPayWithInquiry(context, "", "", "", "查余");
                	 }
						break;
                 }
                 super.handleMessage(msg);
             }
         };

    	return rootView;
    }
    

    @Override
    public void onDestroyView() {
    	
		// Unregistering the same receiver twice throws IllegalArgumentException, so the field is
		// nulled after the first call.
		if (headsetReceiver != null) {
			getActivity().unregisterReceiver(headsetReceiver);
			headsetReceiver = null;
		}
        super.onDestroyView();
    }
    

	/**
	 * It is an inner, non-static class so it can reach the fragment's animations, progress bar and
	 * the shared handler.
	 */
	public class HeadsetPlugReceiver extends BroadcastReceiver {
		//耳机插入广播回来时  调用支付页面
		public HeadsetPlugReceiver() {
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			// For this broadcast, "state" is 1 when a headset is plugged in and 0 when it is
			// removed. Removal, or an intent without the extra, does nothing.
			if (intent.hasExtra("state")) {
				if (intent.getIntExtra("state", 0) == 1) {
					if (leftAnimation != null) {
						leftAnimation.stop();
					}
					if (rightAnimation != null) {
						rightAnimation.stop();
					}
					progressBar.setVisibility(View.INVISIBLE);
					Message msg = new Message();
                	msg.what = 1;
                	// This delay gives the plug-in a moment to settle visually before the handler
                	// leaves the screen.
                	handler.sendMessageDelayed(msg, 1000);
				} 
			}
		}
	}
}
