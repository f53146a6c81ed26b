/*
 * Drives the quick-pay home screen. A keypad builds a yuan amount in textViewConsume as
 * "￥integer.dd", a category popup picks the product name, and the pay and swipe buttons route that
 * amount to a flow chosen by mType. For QR types it checks the daily and single limits, then
 * either orders directly or fetches the merchant list and picks a merchant in find_merchant,
 * asking for a ten-digit invite code when none fits. onSuccess turns each server reply into a
 * PayActivity launch. Connection state lives in isconnect and isBbpos, which the static
 * deviceStatusHandler updates and onResume restores from AppPreferences, while hasPay and the
 * quickPay button's enabled state block a second order.
 */
package com.valvitix.pos.bundle.ui.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.valvitix.pos.bundle.BaseFragment;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.ALiPayOrderRequest;
import com.valvitix.pos.bundle.net.request.AppUpdateRequest;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.GetMerchantsRequest;
import com.valvitix.pos.bundle.net.request.VerifyEposCodeRequest;
import com.valvitix.pos.bundle.net.request.WeChatOrderRequest;
import com.valvitix.pos.bundle.ui.pay.PayActivity;
import com.valvitix.pos.bundle.ui.pay.QrCodePayFragment;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;
import com.valvitix.pos.bundle.utils.AppPreferences;
import com.valvitix.pos.bundle.utils.AppSession;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Every view listener set in onCreateView is this fragment, so each press lands in onClick; the
 * spinner callbacks are empty because the spinner stays hidden.
 */
public final class QuickPayHomeFragment extends BaseFragment implements AdapterView.OnItemSelectedListener {
	private Spinner sp;
	/**
	 * Display width in pixels, read once in onCreateView; it sizes the category popup and each
	 * grid cell.
	 */
	private int screenWidth;
	/**
	 * Static so that other code can post device events to it; onActivityCreated replaces it each
	 * time it runs, and the message codes are handled there.
	 */
	public static Handler deviceStatusHandler;  //设备状态Handler
	/**
	 * Static handler built in onCreateView: message 1 stores an ItemInfo in remaInfo, 2 starts the
	 * push service, and 3 triggers the activity's back handling.
	 */
	public static Handler uiHandler;
	private HomePageActivity homeActivity;  //home页面activity
	/**
	 * Eleven keys: digits 1 to 9, then 0, then the decimal point at index 10; onClick reads each
	 * button's label as the key pressed.
	 */
	private Button[] button;  //数字按键
	private RelativeLayout linearLayout;  //清除
	private ImageView camera;  //相机
	private TextView textCamera;  //相机
	private TextView textBackup;  //备注
	private Button quickPay;   //快速支付button
	private Button swipingCard;  //刷卡支付button
	private ImageView imageViewDeviceState;   //设备状态
	/**
	 * Holds the amount as "￥" + integer part + "." + two decimals. The keypad, limit and pay steps
	 * all parse this text, so that format must be kept.
	 */
	TextView textViewConsume;  //消费金额
	private View linearLayoutDeviceState;
	private GridView categoryGrid;
	/**
	 * Created on the first titleRight click and reused after that; CategoryItemClickListener
	 * dismisses it after a choice.
	 */
	PopupWindow shoppingPopup;  //商品类型弹出窗口
	/**
	 * Index into categoryName of the highlighted category; GoodsAdapter compares each position
	 * with it.
	 */
	int selectedCategory=0;
	//是否可以支付，false表示已经跳转到支付页面
	private boolean hasPay = true;
    //页面是否已经销毁
	private boolean isDestroy = false;
	/**
	 * Product categories, with index 0 matching the default name. GoodsAdapter takes its count
	 * from goodsImagesOdd (15 entries) but its labels from here, so both arrays must keep the same
	 * length.
	 */
	String[] categoryName={"生活服务","男装女装","鞋靴箱包","珠宝配饰","家电办公","母婴用品","护肤彩妆","家居家纺","家装设计","汇吃美食","日用百货","汽车摩托","花鸟文娱","运动户外","其他"};
	private  Integer[] goodsImagesOdd = {R.drawable.goods27,R.drawable.goods1,R.drawable.goods3,
			R.drawable.goods5,R.drawable.goods7,R.drawable.goods9,
			R.drawable.goods11,R.drawable.goods13,R.drawable.goods15,
			R.drawable.goods17,R.drawable.goods19,R.drawable.goods21,
			R.drawable.goods23,R.drawable.goods25,R.drawable.goods29};
	private  Integer[] goodsImagesAlt = {R.drawable.goods27,R.drawable.goods1,R.drawable.goods3,
			R.drawable.goods5,R.drawable.goods7,R.drawable.goods9,
			R.drawable.goods11,R.drawable.goods13,R.drawable.goods15,
			R.drawable.goods17,R.drawable.goods19,R.drawable.goods21,
			R.drawable.goods23,R.drawable.goods25,R.drawable.goods29};	
	private  Integer[] goodsImagesEven = {R.drawable.goods28,R.drawable.goods2,R.drawable.goods4,
			R.drawable.goods6,R.drawable.goods8,R.drawable.goods10,
			R.drawable.goods12,R.drawable.goods14,R.drawable.goods16,
			R.drawable.goods18,R.drawable.goods20,R.drawable.goods22,
			R.drawable.goods24,R.drawable.goods26,R.drawable.goods30};	
	/**
	 * Adapter of the popup grid, created together with the popup.
	 */
	GoodsAdapter categoryAdapter;
	/**
	 * When set, the device icon shows connected, connect events force isconnect to false, and the
	 * swipe button selects pay type 1.
	 */
	boolean isBbpos = false; // BBPOS设备是否连接
	/**
	 * Scanning progress dialog: the device-icon click shows it, and handling message 2 dismisses
	 * it.
	 */
	private ProgressDialog dialog;
	/**
	 * Spinner from createLoadingDialog, shown during merchant lookup or invite-code checks; the
	 * reply and failure paths dismiss it if it is still showing.
	 */
	private Dialog loadingDialog;
	/**
	 * Devices from the last message 2; DeviceSelectListener reads the chosen entry by the dialog
	 * index.
	 */
	List<BluetoothDevice> scanResult;   // 扫描到的蓝牙设备列表
	/**
	 * True when a non-BBPOS device is connected; the handler and onResume sync it with the
	 * connected/disconnected marker in AppPreferences.
	 */
	private boolean isconnect=false;
	private Bundle arguments; // 初始化参数
	private int mType = -1; // 当前支付类型(0:无码消费，1:微信，2:支付宝，3:百度钱包)
	private boolean aBoolean;
	/**
	 * Starts from the userIdKey argument and is replaced by the chosen merchant's customerNo in
	 * find_merchant.
	 */
	private String consumeNumber=""; // 消费用的商户号或者POS号
	public String bbposNumber = "";
	private String strCodeString = ""; // 微信，支付宝下单返回的二维码
	private String amountString= ""; // 金额
	/**
	 * Replaced by each message 1 on uiHandler.
	 */
	public QrCodePayFragment.ItemInfo remaInfo = new QrCodePayFragment.ItemInfo();
	/**
	 * Product name sent with every order; it defaults to categoryName[0] and changes in
	 * CategoryItemClickListener.
	 */
	String name="生活服务";
	private String inviteCodde = ""; // 十位推荐码
	/**
	 * These four flags drive the keypad logic in onClick; onStart and each limit dialog reset all
	 * of them to false.
	 */
	private boolean hasPoint; // 已输入小数点
	private boolean pointPer; // 已输入小数第一位
	private boolean lastDigitCleared; // 已清除小数第二位
	private boolean lastDigitEntered; // 已输入小数第二位

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast means this fragment can only attach to a HomePageActivity; any other host
		// throws ClassCastException.
		homeActivity=(HomePageActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View r=inflater.inflate(R.layout.quick_pay_home, null);
		//页面跳转过来的参数
		arguments = getArguments();
		// mType selects both the title below and the payment branch taken later in onClick and
		// onSuccess.
		mType=arguments.getInt(HomePageActivity.quilPayFragmentName);
        aBoolean = arguments.getBoolean("boolean");
        consumeNumber = arguments.getString(HomePageActivity.userIdKey);
        
        //创建标题栏
        initTitleBar(r);
        titleRight.setText("商品");
		uiHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 2:
					PushManager.startWork(getActivity().getApplicationContext(), 0,
							"YOUR_BAIDU_PUSH_API_KEY");
					break;
				case 3:
					getActivity().onBackPressed();
					break;
				case 1:
					remaInfo=(QrCodePayFragment.ItemInfo) msg.obj;
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};

		//获取屏幕的宽度
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		sp = (Spinner) r.findViewById(R.id.sp_spinner);
		//将可选内容与ArrayAdapter连接起来  
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),  android.R.layout.simple_list_item_1, categoryName); 
		//设置spinner
        sp.setVisibility(View.GONE);
        sp.setAdapter(adapter);
        sp.setOnItemSelectedListener(this);
		textViewConsume= (TextView) r.findViewById(R.id.tv_amount);
		textCamera= (TextView) r.findViewById(R.id.tv_camera);
		textBackup= (TextView) r.findViewById(R.id.tv_remark);
		quickPay = (Button) r.findViewById(R.id.btn_fastpay);
		swipingCard= (Button) r.findViewById(R.id.btn_swipe_card);
		
		// Only the title differs per type; an mType outside 0 to 3 keeps the layout's default
		// title and button text.
		switch (mType) {
        case 0:
        	titleText.setText(R.string.home_page_no_card_consume_title);
        	quickPay.setText(getString(R.string.home_page_fastpay));
            break;
        case 1:
        	titleText.setText(R.string.home_page_weixin_title);
        	quickPay.setText(getString(R.string.home_page_fastpay));
            break;
        case 2:
        	titleText.setText(R.string.home_page_zfb_title);
        	quickPay.setText(getString(R.string.home_page_fastpay));
            break;
        case 3:
        	titleText.setText(R.string.home_page_bdqb_title);
        	quickPay.setText(getString(R.string.home_page_fastpay));
            break;
      
        default:
            break;
		}
       
		//遍历按钮添加监听
		this.button = new Button[11];
		this.button[0] = (Button) r.findViewById(R.id.btn_1);
		this.button[1] = (Button) r.findViewById(R.id.btn_2);
		this.button[2] = (Button) r.findViewById(R.id.btn_3);
		this.button[3] = (Button) r.findViewById(R.id.btn_4);
		this.button[4] = (Button) r.findViewById(R.id.btn_5);
		this.button[5] = (Button) r.findViewById(R.id.btn_6);
		this.button[6] = (Button) r.findViewById(R.id.btn_7);
		this.button[7] = (Button) r.findViewById(R.id.btn_8);
		this.button[8] = (Button) r.findViewById(R.id.btn_9);
		this.button[9] = (Button) r.findViewById(R.id.btn_0);
		this.button[10] = (Button) r.findViewById(R.id.btn_dot);
		for (int i = 0; i < this.button.length; i++) {
			this.button[i].setOnClickListener(this);
		}

		this.linearLayout = (RelativeLayout) r.findViewById(R.id.rl_clear);
		this.imageViewDeviceState = (ImageView) r.findViewById(R.id.iv_device_status);
		this.linearLayoutDeviceState =  r.findViewById(R.id.ll_device_status);
		
		// onResume overwrites this icon from the stored state before the screen is shown.
		this.imageViewDeviceState.setImageResource(R.drawable.device_connected);
		this.camera = (ImageView) r.findViewById(R.id.iv_camera);

		this.linearLayout.setOnClickListener(this);
		this.textCamera.setOnClickListener(this);
		this.textBackup.setOnClickListener(this);
		this.camera.setOnClickListener(this);
		this.imageViewDeviceState.setOnClickListener(this);
		this.quickPay.setOnClickListener(this);
		this.swipingCard.setOnClickListener(this);
		
		//是否有新版本
	    AppUpdateRequest request=new AppUpdateRequest(getActivity(),getVersionName());
	    System.out.println("版本好"+getVersionName());
	    asyncTask = new NetAsyncTask(getActivity(), request, this, false, "", getString(R.string.waiting));
	    // Built once and reused by every scan; touching outside does not close it, so it stays up
	    // until message 2 is handled.
	    dialog = new ProgressDialog(getActivity());
		dialog.setTitle("");
		dialog.setMessage("正在扫描设备，请稍后...");
		dialog.setCanceledOnTouchOutside(false);
		this.textViewConsume.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
			// Caps the integer part at six digits. "￥123456.00" is ten characters; typing 7 gives
			// "￥1234567.00", and deleting index 7 removes the newest digit, restoring
			// "￥123456.00".
			if (s.toString().length()>10) {
				s.delete(7, 8);
			}
			}
		});
		return r;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Resets the keypad flags on each start; onResume resets the text to "￥0.00", so flags and
		// text agree after returning from a pay screen.
		hasPoint=false;
		lastDigitCleared=false;
		pointPer=false;
		lastDigitEntered=false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		 //设备状态Handler
		deviceStatusHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0: // 设备断开
					isconnect = false;
					if (isconnect||isBbpos) {
						imageViewDeviceState.setImageResource(R.drawable.device_connected);
					} else {
						imageViewDeviceState.setImageResource(R.drawable.device_disconnected);
					}
					if (!isconnect) {
						// A disconnect always stores the disconnected marker, so a later onResume
						// shows the disconnected icon.
						AppPreferences.getInstance(getActivity()).setPosState("断开");
					}
					break;
				case 1: // 设备连接
					// An attached BBPOS keeps isconnect false, so the swipe button takes the BBPOS
					// branch instead of the Bluetooth one.
					if (isBbpos) {
						isconnect = false;
					} else {
						isconnect = true;
					}
					// 设置当前设备状态的图标
					if (isconnect ||isBbpos ) {
						imageViewDeviceState.setImageResource(R.drawable.device_connected);
					} else {
						imageViewDeviceState.setImageResource(R.drawable.device_disconnected);
					}
					if (isconnect) {
						AppPreferences.getInstance(getActivity()).setPosState("连接");
					}
					break;
				case 2:  //设备扫描结果
					scanResult = (List<BluetoothDevice>) msg.obj;
			        if (scanResult != null && scanResult.size() > 0) {
					final CharSequence[] items=new CharSequence[scanResult.size()];
					// items[i] is still null when compared, so the test is true only for a
					// non-null name: a named device shows its name, and one with a null name shows
					// its address.
					for (int i = 0; i < scanResult.size(); i++) {
						if (!TextUtils.equals(scanResult.get(i).getName(), items[i])) {
							items[i] = scanResult.get(i).getName();
						} else if (items[i] == null) {
							items[i] = scanResult.get(i).getAddress();
						}
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					dialog.dismiss(); 
					// DeviceSelectListener passes the dialog index on as the pay type, so the
					// order of scanResult matters.
					builder.setTitle("请选择要连接的设备").setItems(items, new DeviceSelectListener(QuickPayHomeFragment.this));
					builder.show();
			        } else {
				        Toast.makeText(getActivity(), "请检查蓝牙设备是否已经开启", Toast.LENGTH_SHORT).show();
				        dialog.dismiss();
			        }
					break;
				case 3:
					// Same icon logic as case 1, but nothing is written to AppPreferences, so
					// onResume can later restore a different state.
					if (isBbpos) {
							isconnect = false;
					} else {
						isconnect = true;
					}
					// 设置当前设备状态的图标
					if (isconnect ||isBbpos) {
						imageViewDeviceState.setImageResource(R.drawable.device_connected);
						
					} else {
						imageViewDeviceState.setImageResource(R.drawable.device_disconnected);
					}
					break;
				case 4: // 设备连接断开
					// Like case 0, except that the stored marker keeps its value.
					isconnect = false;
					if (isconnect||isBbpos) {
						imageViewDeviceState.setImageResource(R.drawable.device_connected);
					} else {
						imageViewDeviceState.setImageResource(R.drawable.device_disconnected);
					}
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-arms the pay button and resets the amount each time the screen returns to the
		// foreground.
		hasPay = true;
		isDestroy = false;
		quickPay.setEnabled(true);
		this.textViewConsume.setText("￥0.00");
		// Restores isconnect from the stored marker: empty or the disconnected marker gives false,
		// the connected marker gives true, and any other value leaves the flag as it was.
		if ("".equals(AppPreferences.getInstance(getActivity()).getPosState())) {
			isconnect = false;
		} else {
			if ("断开".equals(AppPreferences.getInstance(getActivity()).getPosState())) {
				isconnect = false;
			} else if ("连接".equals(AppPreferences.getInstance(getActivity()).getPosState())) {
				isconnect = true;
			}
		}
		if (isBbpos || isconnect) {
			imageViewDeviceState.setImageResource(R.drawable.device_connected);
		} else {
			imageViewDeviceState.setImageResource(R.drawable.device_disconnected);
		}
		System.out.println("dwdaw"+isconnect);
	}

	@Override
	public void onPause() {
		
		super.onPause();
	}
	

	@Override
	public void onDestroyView() {
		// The six HomePageActivity busy flags are cleared together with the view.
		isDestroy = true;
		HomePageActivity.itemBusy0 = false;
		HomePageActivity.itemBusy1 = false;
		HomePageActivity.itemBusy2 = false;
		HomePageActivity.itemBusy3 = false;
		HomePageActivity.itemBusy4 = false;
		HomePageActivity.itemBusy5 = false;
		super.onDestroyView();
	}

	/*
	 * 页面的全部逻辑操作
	 */
	@Override
	@SuppressLint("NewApi")
	public void onClick(View v) {
		 // One dispatcher for every view: title buttons, camera, device icon and the two pay
		 // buttons, with the keypad as the fallback for any other view.
		 if (titleLeft == v) {
            ((HomePageActivity) getActivity()).onBackPressed();
		} else if (this.titleRight == v) {
			// The popup is built once. Its height is two thirds of the width in integer math, so
			// 1080 gives 1080/3*2 = 720. The x offset is half the display width minus half the
			// popup width, which is 0 when the popup spans the full width.
			TextView anchor=titleRight;
			if (shoppingPopup == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View popView = inflater.inflate(R.layout.popwindon_shoping, null);
				categoryGrid = (GridView) popView.findViewById(R.id.pop_grid_view);
				categoryAdapter  = new GoodsAdapter();
				categoryGrid.setAdapter(categoryAdapter);
				shoppingPopup=new PopupWindow(popView, screenWidth, screenWidth/3*2);
			}
			shoppingPopup.setFocusable(true);
			shoppingPopup.setOutsideTouchable(true);
			shoppingPopup.setOnDismissListener(new PopupDismissListener(QuickPayHomeFragment.this));
			// With a background drawable set, outside touches can dismiss the focusable popup.
			shoppingPopup.setBackgroundDrawable(new BitmapDrawable());
			WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
			int xPos = wm.getDefaultDisplay().getWidth()/2 - shoppingPopup.getWidth() / 2;
		    shoppingPopup.showAsDropDown(anchor, xPos, 0);
		    // The grid listener is set again on every open; each tap sets name and
		    // selectedCategory, then dismisses the popup.
		    categoryGrid.setOnItemClickListener(new CategoryItemClickListener(QuickPayHomeFragment.this));
		} else if (v == textCamera || v == camera) { //照相机
			// Request code 0: onActivityResult treats any return with this code, whatever the
			// result code, as the cue to list the bonded Bluetooth devices.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(intent, 0);
		} else if (v == this.imageViewDeviceState) {  //设备状态
			// With a BBPOS attached, the icon does nothing. Otherwise a disconnected state shows
			// the paired-device list, and a connected state only clears isconnect, while the icon
			// and stored marker keep their values.
			if (!isBbpos) {
				if (!isconnect) { // 没有已连接的设备，开始扫描
					 dialog.show();
					 // The scan lists the paired devices, as the bonded-device chooser does.
					 deviceStatusHandler.obtainMessage(2, new ArrayList<BluetoothDevice>(BluetoothAdapter.getDefaultAdapter().getBondedDevices())).sendToTarget();
				} else {  //断开已连接的蓝牙设备
					isconnect = false;
					System.out.println("----------");
				}	
			}
		} else if (v == this.quickPay) {  //快速支付
			 // Float.valueOf throws NumberFormatException if the text left after removing the yuan
			 // sign is not a number.
			 amountString = textViewConsume.getText().toString().replace("￥", "");
			 if (TextUtils.isEmpty(amountString)) {   //判断金额
				 Toast.makeText(getActivity(), R.string.home_page_input_amount, Toast.LENGTH_LONG).show();
				} else {
					float money =  Float.valueOf(amountString);
					// Amounts under 0.1 yuan are refused; for example "￥0.05" parses to 0.05 and
					// shows a toast.
					if (money<0.1) {
						Toast.makeText(getActivity(), "最低消费金额为0.1元，请重新输入", Toast.LENGTH_LONG).show();
					} else {
					// The daily check runs only when both limits are non-empty. A daily limit that
					// is not above 0 blocks every trade, and an amount above it is refused. With a
					// daily limit of "500", an amount of 520 is refused and 300 passes.
					if (app.getDailyLimit()!=null &&(!"".equals(app.getDailyLimit())) && app.getSingleLimit()!=null &&(!"".equals(app.getSingleLimit()))) {
						Float.valueOf(app.getSingleLimit()).floatValue();
						float min=Float.valueOf(app.getDailyLimit()).floatValue();
						if(!(min>0)){
							// Confirming clears the amount, the stored consume amount and the
							// keypad flags, so entry restarts at "￥0.00". The other two limit
							// dialogs reset the same way.
							final SweetAlertDialog sweetDialog = new SweetAlertDialog(getActivity());
							sweetDialog.setTitleText(getString(R.string.app_name));
							sweetDialog.setContentText("交今日消费额度不足,请明日进行交易！", 1);
							sweetDialog.show();
							sweetDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

								@Override
								public void onClick(SweetAlertDialog sweetAlertDialog) {
									sweetDialog.dismiss();
									textViewConsume.setText("￥0.00");
									app.setConsumeAmount("0");
									hasPoint = pointPer = lastDigitCleared = lastDigitEntered = false;
								}
							}, "1");
							return;
						}
					if (money>min) {
						final SweetAlertDialog sweetDialog = new SweetAlertDialog(getActivity());
						sweetDialog.setTitleText(getString(R.string.app_name));
						sweetDialog.setContentText("交易金额超出今日消费额度，无法交易,请重新输入交易金额!", 1);
						sweetDialog.show();
						sweetDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

							@Override
							public void onClick(SweetAlertDialog sweetAlertDialog) {
								sweetDialog.dismiss();
								textViewConsume.setText("￥0.00");
								app.setConsumeAmount("0");
								hasPoint = pointPer = lastDigitCleared = lastDigitEntered = false;
							}
						}, "1");
						return;
					}
					}
					// The single limit is checked even when there is no daily limit. A single
					// limit of "200" with an amount of 300 refuses the trade and shows the maximum
					// formatted as "200.00 ".
					if (app.getSingleLimit()!=null &&(!"".equals(app.getSingleLimit()))) {
						float max1 = Float.valueOf(app.getSingleLimit()).floatValue();
						if (money>max1) {
							final SweetAlertDialog sweetDialog = new SweetAlertDialog(getActivity());
							sweetDialog.setTitleText(getString(R.string.app_name));
							sweetDialog.setContentText("单笔消费金额最高"+String.format("%.2f ", Double.valueOf(app.getSingleLimit()))+"元，请重新输金额！", 1);
							sweetDialog.show();
							sweetDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sweetAlertDialog) {
									sweetDialog.dismiss();
									textViewConsume.setText("￥0.00");
									app.setConsumeAmount("0");
									hasPoint = pointPer = lastDigitCleared = lastDigitEntered = false;
								}
							}, "1");
							return;
						}
					}
					// hasPay is cleared and the button disabled before any request goes out, so a
					// second tap cannot place another order; onResume, the failure dialogs and the
					// invite-code cancel restore both. Types outside 0 to 2 place nothing here.
					switch (mType) {
					case 0: //无码消费
						if (hasPay) {
							hasPay = false;
							quickPay.setEnabled(false);
							Bundle bundle = new Bundle();
							bundle.putString("consume_amount", amountString);   //将金额，支付商户号，支付用户标志、商品名称传给支付页面
							bundle.putString("consume_number", consumeNumber);
							bundle.putBoolean("EOIS_USER", aBoolean);
							bundle.putString("consume_product_name", name);
							((HomePageActivity) getActivity()).showPayFragment(bundle);
					}
						break;
					case 1: //微信
						if (hasPay) {
							// If the terminal is not already the WeChat merchant, the merchant
							// list is fetched first and onSuccess hands it to find_merchant.
							// Otherwise the WeChat order goes out at once, with consumeNumber as
							// the WeChat merchant number and the session token as the POS number.
							if (!"微信商户".equals(app.getTerminalId())) {
								hasPay = false;
								quickPay.setEnabled(false);
								loadingDialog = createLoadingDialog(getActivity(), "请稍等...");
								loadingDialog.show();
								GetMerchantsRequest getMerchantsRequest = new GetMerchantsRequest(getActivity(), getOrderId(), consumeNumber);
								asyncTask = new NetAsyncTask(getActivity(), getMerchantsRequest, this, false, "", getString(R.string.waiting));
								asyncTask.startTask();
							} else {
								hasPay = false;
								quickPay.setEnabled(false);
								Float.valueOf(amountString).floatValue();
								String wxKey = AppPreferences.getInstance(getActivity()).getWxKeyChannelId();
								String weixinMerchantNo = consumeNumber;
								String posNo = app.getSessionToken();
								WeChatOrderRequest weChatOrderRequest = new WeChatOrderRequest(getActivity(),
										app.getOrderId(), wxKey, amountString,"3", name,
										"", "", posNo, weixinMerchantNo, "Android");
								asyncTask = new NetAsyncTask(getActivity(), weChatOrderRequest, this, true, "", getString(R.string.waiting));
								asyncTask.startTask();
								}
						}
					    break;
					case 2:  //支付宝
						if (hasPay) {
							// Same split as WeChat: merchants are looked up first unless the
							// terminal is already the Alipay merchant, in which case an order with
							// payType "4" is sent directly.
							if (!"支付宝商户".equals(app.getTerminalId())) {
								hasPay = false;
								quickPay.setEnabled(false);
								loadingDialog = createLoadingDialog(getActivity(), "请稍等...");
								loadingDialog.show();
								GetMerchantsRequest getMerchantsRequest = new GetMerchantsRequest(getActivity(), getOrderId(), consumeNumber);
								asyncTask = new NetAsyncTask(getActivity(), getMerchantsRequest, this, false, "", getString(R.string.waiting));
								asyncTask.startTask();
							} else {
								hasPay = false;
								quickPay.setEnabled(false);
								PaymentRequest request = new PaymentRequest();
								request.inviteCode = "";
								if ("支付宝商户".equals(app.getTerminalId())) {
									request.aliCustomerNo = consumeNumber;
									request.customerNo = "";
								} else {
									request.aliCustomerNo = "";
									request.customerNo = consumeNumber;
								}
								request.amount = amountString;
								request.productName = name;
								request.posNo = app.getSessionToken();
								request.payType = "4";
								request.operatorId = app.getOrderId();
								ALiPayOrderRequest aLiPayOrderRequest = new ALiPayOrderRequest(getActivity(), request);
								asyncTask = new NetAsyncTask(getActivity(), aLiPayOrderRequest, this, true, "", getString(R.string.waiting));
								asyncTask.startTask();
							}
							}
						break;
					default:
						break;
					}
				}
		 }
		} else if (v == this.swipingCard) {     //刷卡支付
			// Unlike quick pay, swiping checks no daily or single limit. The connection picks the
			// pay type: BBPOS alone gives 1, a Bluetooth link alone gives -1, neither shows a
			// toast, and both flags set runs no branch.
			amountString = textViewConsume.getText().toString().replace("￥", "");
			if (TextUtils.isEmpty(amountString)) {
				Toast.makeText(getActivity(), R.string.home_page_input_amount, Toast.LENGTH_LONG).show();
			} else if (Float.valueOf(amountString).floatValue() < 0.1) {
				Toast.makeText(getActivity(), "最低消费金额为0.1元，请重新输入", Toast.LENGTH_LONG).show();
			} else if (isBbpos && !isconnect) {
				app.setPayType(1);
				PayActivity.startPayWithInquiry(getActivity(), amountString, name, "", "交易");
			} else if (!isBbpos && isconnect) {
				app.setPayType(-1);
				PayActivity.startPayWithInquiry(getActivity(), amountString, name, "", "交易");
				Double.valueOf(Double.parseDouble(amountString));
			} else if (!isBbpos && !isconnect) {
				Toast.makeText(getActivity(), "请插入要连接的设备", Toast.LENGTH_LONG).show();
			}
		} else {
			//数字键盘
			String inputAmount = this.textViewConsume.getText().toString();
			// Clear works from the right. A non-zero fraction first loses its second digit and
			// then the whole fraction, and once the fraction is "00" each press drops the last
			// integer digit: "￥52.37" → "￥52.30" → "￥52.00" → "￥5.00" → "￥0.00".
			if (v == this.linearLayout) {  //清除
				TextView textView = this.textViewConsume;
				String consume = inputAmount.substring(inputAmount.indexOf("￥") + 1);
				// Requires a "." in the text; substring with an indexOf of -1 would throw, so the
				// "￥x.yy" format must hold.
				String canShushu = consume.substring(0, consume.indexOf("."));
				String canShushu2 = consume.substring(consume.indexOf(".") + 1, consume.length());
				if (!canShushu2.equals("00")) {
					// lastDigitCleared records that the second decimal is already zero, so the
					// next clear wipes the whole fraction and returns input to the integer part.
					if (!lastDigitCleared) {
						canShushu2 = canShushu2.substring(0, 1) + "0";
						lastDigitCleared = true;
						lastDigitEntered = false;
					} else {
						canShushu2 = "00";
						pointPer = false;
						hasPoint = false;
					}
				} else {
					canShushu = canShushu.substring(0, canShushu.length() - 1);
					if (canShushu.length() == 0) {
						canShushu = "0";
					}
				}
				// A "00" fraction means no decimal input remains, so all four flags reset and
				// digits go back to the integer part.
				if (canShushu2.equals("00")) {
					hasPoint = false;
					lastDigitCleared = false;
					pointPer = false;
					lastDigitEntered = false;
				}
				textView.setText("￥" + canShushu + "." + canShushu2);
				
			} else {
				TextView textView = this.textViewConsume;
				// The button label is the typed character, so each digit key must be labelled with
				// exactly one digit and the point key with ".".
				String everyClick = ((TextView) v).getText().toString();
				String consume = inputAmount.substring(inputAmount.indexOf("￥") + 1);
				String canShushu = consume.substring(0, consume.indexOf("."));
				String canShushu2 = consume.substring(consume.indexOf(".") + 1, consume.length());
				// The point only switches mode and leaves the text unchanged until a digit
				// follows. Pressing it again resets pointPer, so the next digit rewrites the first
				// decimal.
				if (everyClick.equals(".")) {
					hasPoint = true;
					lastDigitCleared = false;
					pointPer = false;
				} else {
					if (!hasPoint) {
						// A lone "0" is replaced rather than extended: 0 then 5 gives "5", and 5
						// then 2 gives "52".
						if (canShushu.equals("0")) {
							canShushu = everyClick;
						} else {
							canShushu = canShushu + everyClick;
						}
					} else {
						// The first decimal replaces position one and keeps position two, so "00"
						// with 3 becomes "30". The second decimal fills position two once, so "30"
						// with 7 becomes "37", and a later 9 leaves "37" until a clear.
						if (!pointPer) {
							canShushu2 = everyClick + canShushu2.substring(1, 2);
							pointPer = true;
						} else {
							if (!lastDigitEntered) {
								canShushu2 = canShushu2.substring(0, 1) + everyClick;
								lastDigitCleared = false;
								lastDigitEntered = true;
							}
						}
					}
				}
				textView.setText("￥" + canShushu + "." + canShushu2);
			}
		}
	}

	@Override
	public void onDestroy() {
		// The AppPreferences marker keeps its value, so a new instance's onResume restores
		// isconnect from it.
		isconnect = false;
		isBbpos=false;
		super.onDestroy();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	//spinner选择变化监听
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

	//activity的返回
	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 comes from the camera launch. When the phone has paired devices, the
		// chooser lists their names, or the address when a name is null, and BondedDeviceListener
		// receives the matching addresses.
		if (requestCode == 0) {
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter.getBondedDevices().size() > 0) { // 判断当前手机是否已经配对蓝牙设备
	        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
	        // Both arrays are filled in the same loop, so index i in each refers to the same
	        // device.
	        final String[] pair_name=new String[pairedDevices.size()];
	        final String[] address=new String[pairedDevices.size()];
	        int i=0;
	        for (BluetoothDevice device: pairedDevices) {
	        pair_name[i] = device.getName() != null ? device.getName() : device.getAddress();
	        address[i] = device.getAddress();
	        i++;
	        }
	          new AlertDialog.Builder(getActivity()).setTitle("请选择蓝牙设备")
					.setItems(pair_name, new BondedDeviceListener(QuickPayHomeFragment.this, address)).show();
			}
		}
	}

	@Override
	public void onSuccess(BaseRequest request) {
		// Dispatches by request type. A merchant list goes to find_merchant with the current
		// type's merchant name first; a verified invite code places the order with that code and
		// empty merchant numbers; an order reply opens PayActivity with the amount in fen.
		if (request.isSuccess()) {
			if (request instanceof GetMerchantsRequest) {    //获取对应商户资料
				List<GetMerchantsRequest.MerchantInfo> merchants = ((GetMerchantsRequest) request).getMerchants();
				// The first name has top priority and the other three follow in a fixed order; for
				// WeChat the order is WeChat, quick, Alipay, then Baidu wallet merchant.
				switch (mType) {
				case 0:  //无码
					find_merchant(0, merchants, "快捷商户", "微信商户", "支付宝商户","百度钱包商户");
					break;
				case 1:  //微信
					find_merchant(1, merchants, "微信商户", "快捷商户", "支付宝商户","百度钱包商户");
					break;
				case 2:  //支付宝
					find_merchant(2, merchants, "支付宝商户", "快捷商户", "微信商户","百度钱包商户");
					break;
				case 3:  //百度钱包
					find_merchant(3, merchants, "百度钱包商户", "快捷商户", "微信商户","支付宝商户");
					break;
				default:
					break;
				}
			}else if(request instanceof VerifyEposCodeRequest){   //推荐码验证通过后下单
				// Only types 1 and 2 order here; the reply comes back as a WeChatOrderRequest or
				// ALiPayOrderRequest and is handled in the branches below.
				switch (mType) {

				case 1:
					Float.valueOf(amountString).floatValue();
					String wxKey = AppPreferences.getInstance(getActivity()).getWxKeyChannelId();
					app.getMerchantId();
					String posNo = app.getSessionToken();
					WeChatOrderRequest weChatOrderRequest = new WeChatOrderRequest(getActivity(),
							app.getOrderId(), wxKey, amountString, "3",name,
							"", inviteCodde, posNo, "", "Android");
					asyncTask = new NetAsyncTask(getActivity(), weChatOrderRequest, this, false, "", getString(R.string.waiting));
					asyncTask.startTask();
					break;
				case 2:
					PaymentRequest request2 = new PaymentRequest();
					request2.inviteCode = inviteCodde;
					request2.aliCustomerNo = "";
					request2.amount = amountString;
					request2.customerNo = "";
					request2.productName = name;
					request2.posNo = app.getSessionToken();
					request2.payType = "4";
					request2.operatorId = app.getOrderId();
					ALiPayOrderRequest aLiPayOrderRequest = new ALiPayOrderRequest(getActivity(),
							request2);
					asyncTask = new NetAsyncTask(getActivity(), aLiPayOrderRequest, this, false, "", getString(R.string.waiting));
					asyncTask.startTask();
					break;
				default:
					break;
				}		
			}
			else if (request instanceof WeChatOrderRequest) {    //微信相关的
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				
				// Converts yuan to fen, e.g. "12.34" becomes "1234". intValue truncates any
				// fraction left after scaling.
				BigDecimal money1 = new BigDecimal(amountString).movePointRight(2);
				int money=money1.intValue();
				// PayActivity gets the fen amount as a string, the reply's terminalNo and channel
				// "wx"; bbposNumber and strCodeString are cleared after the launch.
				this.strCodeString = ((WeChatOrderRequest) request).getWeChatOrder().terminalNo;
				PayActivity.startPayWithWechat(getActivity(), money+"", name, this.strCodeString, "wx", null);
				// 初始化变量
				bbposNumber = "";
				this.strCodeString = "";
			}else if (request instanceof ALiPayOrderRequest) {  //支付宝相关
				ALiPayOrderRequest.ALiPayOrderDetail payOrderDetail = ((ALiPayOrderRequest) request).getOrderDetail();
				// The reply's externalId and customer number are stored in app before PayActivity
				// opens with its url and channel "zfb".
				app.setPayNote(payOrderDetail.externalId);
				app.setPayTitle(payOrderDetail.aLiCustomerNo);
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				BigDecimal money1 = new BigDecimal(amountString).movePointRight(2);
				int money=money1.intValue();
				this.strCodeString = payOrderDetail.url;
				PayActivity.startPayWithWechat(getActivity(), money+"", name, this.strCodeString, "zfb", null);
				// 初始化变量
				bbposNumber = "";
				this.strCodeString = "";
			}
		} else {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			// Codes "t" and "n" show no dialog. Any other failed code shows the server message,
			// and confirming it re-enables pay.
			if (!request.getCode().equals("t") && !request.getCode().equals("n")) {
			final SweetAlertDialog sweetDialog = new SweetAlertDialog(getActivity());
			sweetDialog.setTitleText(getString(R.string.app_name));
			String message = request.getMsg();
			sweetDialog.setContentText(message, 1);
			sweetDialog.show();
			sweetDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					sweetDialog.dismiss();
					hasPay = true;
					quickPay.setEnabled(true);
				}
			}, "1");
		}
		}
		super.onSuccess(request);
	}

	@Override
	public void onFailure() {
		// A network failure shows a retry dialog, and pay stays blocked until the user confirms
		// it.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		final SweetAlertDialog sweetDialog = new SweetAlertDialog(getActivity());
		sweetDialog.setTitleText(getString(R.string.app_name));
		sweetDialog.setContentText("网络异常，请稍候再试。", 1);
		sweetDialog.show();
		sweetDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				sweetDialog.dismiss();
				hasPay = true;
				quickPay.setEnabled(true);
			}
		}, "1");
		super.onFailure();
	}

	/**
	 * 按优先顺序查找商户并下单；没有绑定终端的商户时要求填写十位推荐码
	 * 
	 * @param type <br/> 1:微信，2:支付宝<br/>
	 */
	private void find_merchant(int type, List<GetMerchantsRequest.MerchantInfo> merchants, String first, String second, String third, String fourth) {
		// Tries the four names in order, and the first one present in the list wins. If several
		// entries share that name, each is copied into app in turn, so the values of the last one
		// remain.
		String[] merchantNames = new String[] {first, second, third, fourth};
		for (int i = 0; i < merchantNames.length; i++) {
			String merchantName = merchantNames[i];
			boolean found = false;
			for (int j = 0; j < merchants.size(); j++) {
				if (merchants.get(j).merchantName.equals(merchantName)) {
					found = true;
					break;
				}
			}
			if (found) {
				for (int j = 0; j < merchants.size(); j++) {
					if (merchants.get(j).merchantName.equals(merchantNames[i])) {
						GetMerchantsRequest.MerchantInfo merchant = merchants.get(j);
						app.setSessionToken(merchant.posSn);
						app.setTerminalId(merchant.merchantName);
						app.setOrderNumber(merchant.customerNo);
						consumeNumber = merchant.customerNo;
						Message msg = new Message();
						msg.what = 10;
						deviceStatusHandler.sendMessage(msg);
					}
				}
				// Type 1 orders through WeChat, type 2 through Alipay, and any other type returns
				// without ordering. For WeChat the merchant number goes to weixinMerchantNo when
				// the chosen merchant is the WeChat one, and to customerNo otherwise.
				switch (type) {
				case 1: {
					Float.valueOf(amountString).floatValue();
					String wxKey = AppPreferences.getInstance(getActivity()).getWxKeyChannelId();
					String customerNo;
					String weixinMerchantNo;
					if ("微信商户".equals(app.getTerminalId())) {
						customerNo = "";
						weixinMerchantNo = consumeNumber;
					} else {
						customerNo = consumeNumber;
						weixinMerchantNo = "";
					}
					String posNo = app.getSessionToken();
					WeChatOrderRequest weChatOrderRequest = new WeChatOrderRequest(getActivity(),
							app.getOrderId(), wxKey, amountString, "3",name,
							customerNo, "", posNo, weixinMerchantNo, "Android");
					asyncTask = new NetAsyncTask(getActivity(), weChatOrderRequest, this, false, "", getString(R.string.waiting));
					asyncTask.startTask();
					return;
				}
				case 2: {
					PaymentRequest request = new PaymentRequest();
					request.inviteCode = "";
					if ("支付宝商户".equals(app.getTerminalId())) {
						request.aliCustomerNo = consumeNumber;
						request.customerNo = "";
					} else {
						request.aliCustomerNo = "";
						request.customerNo = consumeNumber;
					}
					request.amount = amountString;
					request.productName = name;
					request.posNo = app.getSessionToken();
					request.payType = "4";
					request.operatorId = app.getOrderId();
					ALiPayOrderRequest aLiPayOrderRequest = new ALiPayOrderRequest(getActivity(),
							request);
					asyncTask = new NetAsyncTask(getActivity(), aLiPayOrderRequest, this, true, "", getString(R.string.waiting));
					asyncTask.startTask();
					return;
				}
				default:
					return;
				}
			}
			// Reached only when none of the four names is present, since a match returns above. If
			// any merchant has a posSn, the first list entry is used for the order; otherwise the
			// invite-code dialog opens.
			if (i == merchantNames.length - 1) {
				if (get_haveRetailMerchat(merchants)) {
					if (merchants.size() > 0) {
						GetMerchantsRequest.MerchantInfo merchant = merchants.get(0);
						app.setSessionToken(merchant.posSn);
						app.setTerminalId(merchant.merchantName);
						app.setOrderNumber(merchant.customerNo);
						consumeNumber = merchant.customerNo;
						Message msg = new Message();
						msg.what = 10;
						deviceStatusHandler.sendMessage(msg);
						PaymentRequest request = new PaymentRequest();
						request.inviteCode = "";
						switch (type) {
						case 1: {
							Float.valueOf(amountString).floatValue();
							String wxKey = AppPreferences.getInstance(getActivity()).getWxKeyChannelId();
							String customerNo;
							String weixinMerchantNo;
							if ("微信商户".equals(app.getTerminalId())) {
								customerNo = "";
								weixinMerchantNo = consumeNumber;
							} else {
								customerNo = consumeNumber;
								weixinMerchantNo = "";
							}
							String posNo = app.getSessionToken();
							WeChatOrderRequest weChatOrderRequest = new WeChatOrderRequest(getActivity(),
									app.getOrderId(), wxKey, amountString, "3",name,
									customerNo, "", posNo, weixinMerchantNo, "Android");
							asyncTask = new NetAsyncTask(getActivity(), weChatOrderRequest, this, false, "", getString(R.string.waiting));
							asyncTask.startTask();
							break;
						}
						case 2: {
							if ("支付宝商户".equals(app.getTerminalId())) {
								request.aliCustomerNo = consumeNumber;
								request.customerNo = "";
							} else {
								request.aliCustomerNo = "";
								request.customerNo = consumeNumber;
							}
							request.amount = amountString;
							request.productName = name;
							request.posNo = app.getSessionToken();
							request.payType = "4";
							request.operatorId = app.getOrderId();
							ALiPayOrderRequest aLiPayOrderRequest = new ALiPayOrderRequest(getActivity(),
									request);
							asyncTask = new NetAsyncTask(getActivity(), aLiPayOrderRequest, this, false, "", getString(R.string.waiting));
							asyncTask.startTask();
							break;
						}
						default:
							break;
						}
						Log.d("打印几次看看", "有SN号");
					}
				} else {
				// The loading dialog closes before the invite code is requested.
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				final SweetAlertDialog sweetChain = new SweetAlertDialog(getActivity(), 7);
				sweetChain.setTitleText("十位推荐码");
				sweetChain.setContentText("请填写渠道商提供的十位推荐码", 0);
				if (!sweetChain.isShowing()) {
					sweetChain.show();
				}
				final EditText editText = sweetChain.getEditText();
				// Phone input brings up a numeric keypad; the watcher below keeps at most ten
				// characters and shows in the title how many remain.
				editText.setInputType(InputType.TYPE_CLASS_PHONE);
				editText.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						String inviteCodeNumber = s.toString();
						// Removes the eleventh character. The delete fires this watcher again, so
						// longer pasted text is trimmed one character per pass until ten remain.
						if (inviteCodeNumber.length()>10) {
							s=  s.delete(10, 11);
						}
						// The title counts down 10 minus the length: seven characters typed gives
						// case 3, and empty text gives case 10, which restores the original title.
						switch (10-(s.toString()).length()) {
						case 0:
							sweetChain.setTitleText("填写完成");
							break;
						case 1:
							sweetChain.setTitleText("剩余"+"一位");
							break;
						case 2:
							sweetChain.setTitleText("剩余"+"二位");
							break;
						case 3:
							sweetChain.setTitleText("剩余"+"三位");
							break;
						case 4:
							sweetChain.setTitleText("剩余"+"四位");
							break;
						case 5:
							sweetChain.setTitleText("剩余"+"五位");
							break;
						case 6:
							sweetChain.setTitleText("剩余"+"六位");
							break;
						case 7:
							sweetChain.setTitleText("剩余"+"七位");
							break;
						case 8:
							sweetChain.setTitleText("剩余"+"八位");
							break;
						case 9:
							sweetChain.setTitleText("剩余"+"九位");
							break;
						case 10:
							sweetChain.setTitleText("十位推荐码");
							break;
						default:
							break;
						}
					}
				});
				sweetChain.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						// Only a code of exactly ten characters is sent for verification with the
						// session id; onSuccess then places the order with this code.
						inviteCodde = editText.getText().toString();
						if (!"".equals(inviteCodde)) {
							if (inviteCodde.length() == 10) {
								sweetChain.dismiss();
								loadingDialog = createLoadingDialog(getActivity(), "请稍等...");
								loadingDialog.show();
								VerifyEposCodeRequest eposCodeRequest = new VerifyEposCodeRequest(getActivity(), inviteCodde, AppSession.UserSession.sessionId);
								asyncTask = new NetAsyncTask(getActivity(), eposCodeRequest, QuickPayHomeFragment.this, false, null, getString(R.string.waiting));
								asyncTask.startTask();
								// 隐藏软键盘
								hideKeyboard(editText);
							} else {
								sweetChain.setContentText("推荐码的长度为十位", 1);
							}
						} else {
							sweetChain.setContentText("请先填写推荐码，再确定", 1);
						}
					}
				}, "1");
				
			    // Cancelling re-arms the pay button because no request is outstanding.
			    sweetChain.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
			    	@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						sweetChain.dismiss();
						hasPay = true;
						quickPay.setEnabled(true);
					}	
				});
				
				}
			}
		}
	}
	
	//判断是否有绑定了终端的商户
	private static boolean get_haveRetailMerchat(List<GetMerchantsRequest.MerchantInfo> arrayRetailList) {
		// True when at least one entry has a non-empty posSn; an empty list gives false.
		boolean result=false;
		for (int i = 0; i < arrayRetailList.size(); i++) {
			if (arrayRetailList.get(i).posSn!=null && !"".equals(arrayRetailList.get(i).posSn)) {
				result=true;
				break;
			}
		}
		return result;
	}

	/**
	 * Serializable holder for order fields; it has the same fields as PaymentRequest except the
	 * Alipay customer number.
	 */
	public static final class OrderInfo implements Serializable {
		public String operatorId;
		public String productName;
		public String amount;
		public String payType;
		public String customerNo;
		public String inviteCode;
		public String posNo;
	}

	/**
	 * Filled for each Alipay order and passed to ALiPayOrderRequest; as a non-static inner class,
	 * each instance also refers to this fragment.
	 */
	public final class PaymentRequest implements Serializable {
		/** 操作员 */
		public String operatorId;
		/** 商品名称 */
		public String productName;
		/** 金额 */
		public String amount;
		/** 类型 */
		public String payType;
		/** 商户号 */
		public String customerNo;
		/** 十位推荐码 */
		public String inviteCode;
		/** 终端号 */
		public String posNo;
		/** 支付宝商户号 */
		public String aliCustomerNo;
	}

	/**
	 * The WeChat order reply. WeChatOrderRequest fills it; terminalNo holds the QR code text.
	 */
	public static final class MerchantInfo {
		public String orderNo;
		public String productName;
		public String amount;
		public String payType;
		public String weixinMerchantNo;
		public String remark;
		public String terminalNo;
	}
	
	@Override
	public boolean allowsBack() {
		// False while the view exists: onResume sets isDestroy to false and onDestroyView sets it
		// to true.
		return isDestroy;
	}
	
	/**
	 * mContext must be an Activity, because its window manager is read through a cast. Sizes
	 * follow the screen width: the content box is width/4 square and the spinning image width/5 −
	 * width/30, so 1080 px gives 270 and 180. The content is sized to the full screen, and back or
	 * an outside touch cancels the dialog.
	 */
	public static Dialog createLoadingDialog(Context mContext, String msg) {
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.loading_dialog, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
		LinearLayout lin = (LinearLayout) v.findViewById(R.id.layout_content_dialog);
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
		
		ViewGroup.MarginLayoutParams flp = new ViewGroup.MarginLayoutParams(spaceshipImage.getLayoutParams());
		ViewGroup.MarginLayoutParams  lnlp = new ViewGroup.MarginLayoutParams (lin.getLayoutParams());
		LinearLayout.LayoutParams flpm = new LinearLayout.LayoutParams(lnlp);  //外层布局的width,height
		LinearLayout.LayoutParams lnlpm = new LinearLayout.LayoutParams(flp);  //imageview的大小
		flpm.height = width / 4;
		flpm.width = width / 4;
		lnlpm.width = (width / 5) - (width / 30);
		lnlpm.height = (width / 5) - (width / 30);
		spaceshipImage.setLayoutParams(lnlpm);
		lin.setLayoutParams(flpm);
		
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(mContext, R.anim.loading_animation);
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		tipTextView.setText(msg);// 设置加载信息
		Dialog loadingDialog = new Dialog(mContext, R.style.loading_dialog);
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(true);
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(width,height));
		return loadingDialog;
	}
	
	
	/**
	 * Grid adapter for the category popup. Each cell is screenWidth/3 wide and screenWidth/12
	 * high, 360 by 90 at 1080 px, and the cell at selectedCategory is drawn highlighted.
	 */
	final class GoodsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return goodsImagesOdd.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns an image resource id, although the cell shows only the category name.
			return goodsImagesOdd[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A recycled view keeps its ViewHolder in the tag, so the view lookups run only when a
			// cell is first inflated. Every field is still reset below, because a recycled cell
			// may have been the highlighted one.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(QuickPayHomeFragment.this.getActivity()).inflate(
						R.layout.home_page_item, parent, false);
				viewHolder.nameText = (TextView) convertView.findViewById(R.id.tv_text_name_consume);
				viewHolder.itemLayout = (LinearLayout) convertView.findViewById(R.id.layout_item);
				viewHolder.homeNameText = (TextView) convertView.findViewById(R.id.tv_text_home_name);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.itemLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth
							/ 3, screenWidth / 12));
			viewHolder.itemLayout.setBackgroundColor(Color.parseColor("#ffffff"));
			viewHolder.nameText.setVisibility(View.VISIBLE);
			viewHolder.nameText.setText(categoryName[position]);
			viewHolder.homeNameText.setVisibility(View.GONE);
			if (selectedCategory == position) {
				viewHolder.nameText.setBackgroundResource(R.drawable.shang_pin_bg_lv);
				viewHolder.nameText.setTextColor(Color.parseColor("#ffffff"));
			} else {
				viewHolder.nameText.setBackgroundResource(R.drawable.shang_pin_bg_write);
				viewHolder.nameText.setTextColor(Color.parseColor("#2f2f2f"));
			}
			return convertView;
		}
		
		public final class ViewHolder {
			TextView nameText;
			TextView homeNameText;
			LinearLayout itemLayout;
		}
	}
}
