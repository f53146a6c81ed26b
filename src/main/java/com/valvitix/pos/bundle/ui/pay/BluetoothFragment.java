/*
 * Runs the device-connection step of the payment flow. onCreateView reads the "how" argument into
 * how_show and, depending on the mode, starts a Bluetooth connect through cyHelper, a device
 * search through acHelper with mDeviceSearchListener, or an audio-reader session through
 * bbposHelper. It also fills the hint views to match. Progress arrives as integer codes posted to
 * the static handler. The handler updates textSheBei, starts PayActivity, runs startTransaction or
 * renewKey on short worker threads, or leaves the screen through code 0. The title-right button
 * swaps the current device with a stored alternate, and allowsBack and onDestroyView stop scans,
 * reset the audio helper and restore the shared state in MainBBposUtils and HomePageActivity.
 */
package com.valvitix.pos.bundle.ui.pay;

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

import com.itron.android.bluetooth.DeviceInfo;
import com.itron.android.bluetooth.DeviceSearchListener;
import com.valvitix.pos.bundle.BaseFragment;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.ui.home.HomePageActivity;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;
import com.valvitix.pos.bundle.utils.MainBBposUtils;

/**
 * Must be created with arguments that hold a "how" string, because onCreateView calls equals on it
 * at once. Some modes read further keys ("name", "consume_amount", "consume_product_name") from
 * the same arguments.
 */
public final class BluetoothFragment extends BaseFragment {
    /**
     * Replaced by each onCreateView, so the newest instance receives every code. The search
     * listener, the worker threads and the retry dialog post through the class name, not through
     * an instance reference.
     */
    public static Handler handler;
    public static String TAG = "com.valvitix.pos.bundle.ui.pay.BluetoothFragment";
    /**
     * Name of the device being connected, copied from app.getSessionToken() in onCreateView and
     * swapped with the stored alternate by onClick. The SN label shows a prefix of 10, 12 or 14
     * characters of it, depending on mode, so it must be at least that long.
     */
    public static String lanYaName = "";
    public static String lanYaIdentify = "";
    public static String lanYaDeviceName = "";
    /**
     * Status line. discoverComplete compares its current text with the connecting text, so its
     * content also records whether a device matched.
     */
    public static TextView textSheBei;
    public static TextView tvSnName;
    private View fragmentView;
    private ProgressBar pro_bar;
    private ImageView lan_ya_left;
    private ImageView lan_ya_right;
    private ImageView m_icon_img;
    private TextView tvBBPosOne;
    private TextView tvBBPosTwo;
    private TextView tvBBPosThree;
    private TextView tvBBPosFour;
    private TextView tvProBarHint;
    private ImageView yinPinImage;
    private ImageView IvBBPos;
    private RelativeLayout layoutScan;
    private LinearLayout layoutLanYa;
    private View viewBlueTooth;
    private AnimationDrawable animationLeft;
    private AnimationDrawable animationRight;
    /**
     * Arguments captured in onCreateView. Code 6 reads "name" from this copy, while code 8 and the
     * verify modes call getArguments again.
     */
    private Bundle argumments;
    boolean isLanYaDeviceFind = false;
    private boolean hasConnected = false;
    private boolean fanHui = false;
    /**
     * Set true by onDestroyView and set false by onResume and by code 0.
     */
    public boolean isDestroyed = false;
    public boolean isNoPairDialogShowing = false;
    /**
     * Read only by allowsBack in this class: while it is true, the BBPOS modes skip the
     * audio-helper reset.
     */
    public boolean isConnectDialogShowing = false;
    private boolean justShowWindowf = false;
    /**
     * True while a startTransaction or renewKey worker is running; the worker clears it when its loop
     * ends, and code 10 checks it before starting another.
     */
    private boolean isProNeedGone = false;
    /**
     * Loop count for the code 8 and code 10 workers. Both cases reset it to 1 before starting
     * their thread, so each worker makes one call.
     */
    private int pin_pad_time = 1;
    private int get_sn_time = 0;
    /**
     * Chosen by code 8 from how_show and passed to startTransaction: "00" for AC, "31" for ACCY,
     * "21" for AC_VERIFY.
     */
    private String tradeCode = "";
    private int bbpos_get_sn = 0;
    private String lanYaName2 = "";
    private String lanYaIdentify2 = "";
    private String lanYaDeviceName2 = "";
    private String lianjiecount = "1";
    private String snName = "";
    /**
     * Mode taken from the "how" argument. onClick rewrites it to "BBPOS" or "CY" when the devices
     * are swapped, which changes what allowsBack resets and how the next tap behaves.
     */
    private String how_show = "";
    /**
     * Set only by code 0 and read in allowsBack to choose the second setTransactionState argument.
     */
    private boolean cancelConnect = false;

    /**
     * Passed to acHelper.searchDevices by AC, ACCY and AC_VERIFY, and again by the rescan click
     * installed in discoverComplete.
     */
    protected DeviceSearchListener mDeviceSearchListener = new DeviceSearchListener() {
        @Override
        public final void discoverOneDevice(final DeviceInfo deviceDiscovered) {
            // A device matches when its reported name equals the first 10 characters of lanYaName;
            // lanYaName needs at least 10 characters or substring throws. No call is made for
            // devices that do not match.
            if (lanYaName.substring(0, 10).equals(deviceDiscovered.name)) {
                textSheBei.setText("正在连接...");
                // The search is stopped before the worker calls openDevice, so only the first
                // matching report leads to an open.
                HomePageActivity.acHelper.stopSearch();
                new Thread() {
                    @Override
                    public final void run() {
                        // openDevice runs on its own thread so this callback returns at once, and
                        // the result reaches the UI only as a message. A return of 0 posts code
                        // 10, which renews the key; any other value posts code 9, which shows the
                        // failure text.
                        int openDevice = HomePageActivity.acHelper.openDevice(deviceDiscovered.identifier);
                        Message message = new Message();
                        if (openDevice == 0) {
                            message.what = 10;
                            BluetoothFragment.handler.sendMessage(message);
                            return;
                        }
                        message.what = 9;
                        BluetoothFragment.handler.sendMessage(message);
                    }
                }.start();
            }
        }

        @Override
        public final void discoverComplete() {
            // A match sets the connecting text before the search completes, so this text test
            // tells whether any device matched. The not-found text and the rescan click are
            // installed only when nothing matched.
            if (!textSheBei.getText().toString().equals("正在连接...")) {
                textSheBei.setText("未扫描到设备，点击重新扫描");
                // The click reuses this same listener, so a rescan goes through discoverOneDevice
                // and discoverComplete again. Each repeat replaces the previous click listener on
                // textSheBei. If acHelper is null, the click leaves the text unchanged.
                textSheBei.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        if (HomePageActivity.acHelper != null) {
                            HomePageActivity.acHelper.searchDevices(mDeviceSearchListener);
                            textSheBei.setText("正在重新扫描...");
                        }
                    }
                });
            }
        }

        @Override
        public final void disConnected() {
        }
    };

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        this.fragmentView = layoutInflater.inflate(R.layout.bluetooth_connect, viewGroup, false);
        this.initTitleBar(this.fragmentView);
        this.titleText.setText("蓝牙设备连接");
        this.pro_bar = (ProgressBar) this.fragmentView.findViewById(R.id.pro_bar);
        this.m_icon_img = (ImageView) this.fragmentView.findViewById(R.id.m_icon_img);
        this.layoutScan = (RelativeLayout) this.fragmentView.findViewById(R.id.layout_scan);
        this.argumments = this.getArguments();
        // getArguments must be non-null and must carry "how"; a missing value makes the equals
        // calls below throw.
        this.how_show = this.argumments.getString("how");
        this.pro_bar.setVisibility(View.INVISIBLE);
        // Points the audio utilities at this activity; onDestroyView sets the context back to
        // HomePageActivity.appContext.
        MainBBposUtils.mContext = this.getActivity();
        textSheBei = (TextView) this.fragmentView.findViewById(R.id.text_she_bei);
        tvSnName = (TextView) this.fragmentView.findViewById(R.id.tv_sn_name);
        this.lan_ya_left = (ImageView) this.fragmentView.findViewById(R.id.lan_yan_left);
        this.lan_ya_right = (ImageView) this.fragmentView.findViewById(R.id.lan_yan_right);
        this.layoutLanYa = (LinearLayout) this.fragmentView.findViewById(R.id.layout_lan_ya);
        this.lan_ya_left.setImageResource(R.drawable.lan_yan_anim_left);
        this.animationLeft = (AnimationDrawable) this.lan_ya_left.getDrawable();
        this.animationLeft.start();
        this.lan_ya_right.setImageResource(R.drawable.lan_yan_right_anim);
        this.animationRight = (AnimationDrawable) this.lan_ya_right.getDrawable();
        this.animationRight.start();
        this.layoutScan.setFocusable(false);
        // For JHL the icon depends on the first three characters of the session token, "350" or
        // "650"; any other prefix keeps the layout's icon. JHL matches none of the connection
        // branches below, so only the views are set up for it.
        if (how_show.equals("GW")) {
            this.m_icon_img.setBackgroundResource(R.drawable.guo_wei_lanya);
        } else if (how_show.equals("JHL")) {
            if (app.getSessionToken().subSequence(0, 3).equals("350")) {
                this.m_icon_img.setBackgroundResource(R.drawable.jhl_a60_lanya);
            } else if (app.getSessionToken().subSequence(0, 3).equals("650")) {
                this.m_icon_img.setBackgroundResource(R.drawable.jhl_m60_lanya);
            }
        }
        // A Handler built without a Looper binds to the calling thread's looper, here the UI
        // thread. Every case may therefore touch views, even when the message was sent from a
        // worker thread.
        handler = new Handler() {
            @Override
            public final void handleMessage(Message message) {
                switch (message.what) {
                    case 0:
                        // cancelConnect makes a later allowsBack call setTransactionState(-1, 1) instead of
                        // setTransactionState(-1, 0) and keep the AC reader open. Any exception from
                        // onBackPressed is caught and ignored, leaving the screen in place.
                        isDestroyed = false;
                        cancelConnect = true;
                        if (isAdded()) {
                            try {
                                getActivity().onBackPressed();
                            } catch (Exception e) {
                            }
                        }
                        break;
                    case 1:
                        // Restarts the cyHelper connect for the session token in mode 1, the same
                        // mode that CY uses in onCreateView.
                        HomePageActivity.cyHelper.startScan(app.getSessionToken(), 1);
                        break;
                    case 3:
                        // Code 0 is queued with zero delay instead of being handled inline. It
                        // runs after this case has hidden the progress bar and shown the connected
                        // text.
                        Message delayed = new Message();
                        delayed.what = 0;
                        BluetoothFragment.handler.sendMessageDelayed(delayed, 0L);
                        pro_bar.setVisibility(View.INVISIBLE);
                        textSheBei.setText("已连接");
                        break;
                    case 4:
                        pro_bar.setVisibility(View.INVISIBLE);
                        // Makes the scan area focusable and clickable. The click only shows the
                        // progress bar and changes the text; it makes no helper call.
                        textSheBei.setText("设备未开机");
                        layoutScan.setFocusable(true);
                        layoutScan.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View view) {
                                pro_bar.setVisibility(View.VISIBLE);
                                textSheBei.setText("正在连接");
                                if (how_show.equals("JHL")) {
                                }
                            }
                        });
                        break;
                    case 5:
                        pro_bar.setVisibility(View.VISIBLE);
                        textSheBei.setText("正在获取SN号...");
                        break;
                    case 6:
                        // Only GW rescans here, and it uses the "name" argument rather than
                        // lanYaName, in mode 1.
                        if (isAdded() && how_show.equals("GW")) {
                            HomePageActivity.cyHelper.startScan(argumments.getString("name"), 1);
                            break;
                        }
                        break;
                    case 7:
                        // Finishes the hosting activity if attached, sets pay type 1, then starts
                        // PayActivity as a balance inquiry with an empty amount and an empty
                        // product name.
                        if (isAdded()) {
                            getActivity().finish();
                        }
                        app.setPayType(1);
                        PayActivity.startPayWithInquiry(getActivity(), "", "", "", "查余");
                        break;
                    case 8:
                        textSheBei.setText("连接成功");
                        // Only AC, ACCY and AC_VERIFY start PayActivity here. For any other mode
                        // tradeCode keeps its previous value ("" on first use), and the worker
                        // below still passes it to startTransaction.
                        if (how_show.equals("AC")) {
                            tradeCode = "00";
                            PayActivity.startPayWithInquiry(getActivity(), getArguments().getString("consume_amount"), getArguments().getString("consume_product_name"), "", "交易");
                        } else if (how_show.equals("ACCY")) {
                            tradeCode = "31";
                            PayActivity.startPayWithInquiry(getActivity(), getArguments().getString("consume_amount"), getArguments().getString("consume_product_name"), "", "查余");
                        } else if (how_show.equals("AC_VERIFY")) {
                            tradeCode = "21";
                            PayActivity.startPayWithInquiry(getActivity(), getArguments().getString("consume_amount"), getArguments().getString("consume_product_name"), "", "查余");
                        }
                        // The flag is set here without checking it first, unlike code 10. A worker
                        // may therefore start while a renewKey worker is still running, and
                        // whichever loop ends first clears the flag for both.
                        isProNeedGone = true;
                        pin_pad_time = 1;
                        get_sn_time = 0;
                        // The worker keeps the 500 ms sleep and startTransaction off the handler's
                        // thread. With pin_pad_time reset to 1 above, startTransaction runs once, about
                        // 500 ms after PayActivity is started. It is skipped if isProNeedGone is
                        // cleared before the check.
                        new Thread() {
                            @Override
                            public final void run() {
                                for (int i = 0; i < pin_pad_time; i++) {
                                    if (isProNeedGone) {
                                        try {
                                            Thread.sleep(500L);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        HomePageActivity.acHelper.startTransaction(getArguments().getString("consume_amount"), tradeCode, getArguments().getString("consume_product_name"));
                                    }
                                }
                                isProNeedGone = false;
                            }
                        }.start();
                        break;
                    case 9:
                        textSheBei.setText("连接失败");
                        break;
                    case 10:
                        // A code 10 that arrives while a worker is running is dropped, so a
                        // repeated open success or a quick retry does not stack renewKey calls.
                        if (!isProNeedGone) {
                            isProNeedGone = true;
                            pin_pad_time = 1;
                            get_sn_time = 0;
                            // As in code 8, the 500 ms sleep and renewKey run off the UI thread.
                            // With pin_pad_time at 1 there is a single renewKey call, and clearing
                            // the flag afterwards lets the next code 10 through.
                            new Thread() {
                                @Override
                                public final void run() {
                                    for (int i = 0; i < pin_pad_time; i++) {
                                        if (isProNeedGone) {
                                            try {
                                                Thread.sleep(500L);
                                            } catch (InterruptedException e2) {
                                                e2.printStackTrace();
                                            }
                                            HomePageActivity.acHelper.renewKey();
                                        }
                                    }
                                    isProNeedGone = false;
                                }
                            }.start();
                            break;
                        }
                        break;
                    case 11:
                        // The listener registered with "1" posts code 10, which renews the key
                        // again. The other listener closes the activity.
                        final SweetAlertDialog alertDialog = new SweetAlertDialog(getActivity(), 9);
                        alertDialog.setTitleText(getString(R.string.app_name));
                        alertDialog.setContentText("密钥更新失败，是否重新更新", 1);
                        alertDialog.show();
                        alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public final void onClick(SweetAlertDialog dialog) {
                                alertDialog.dismiss();
                                Message failedMessage = new Message();
                                failedMessage.what = 10;
                                BluetoothFragment.handler.sendMessage(failedMessage);
                            }
                        }, "1");
                        alertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public final void onClick(SweetAlertDialog dialog) {
                                alertDialog.dismiss();
                                if (isAdded()) {
                                    getActivity().finish();
                                }
                            }
                        });
                        break;
                    default:
                        break;
                }
                // Every code is passed on to the base Handler after its case, including codes that
                // fall to default.
                super.handleMessage(message);
            }
        };
        this.tvProBarHint = (TextView) this.fragmentView.findViewById(R.id.tv_pro_bar_hint);
        this.tvBBPosOne = (TextView) this.fragmentView.findViewById(R.id.tv_bbpos_one);
        this.tvBBPosTwo = (TextView) this.fragmentView.findViewById(R.id.tv_bbpos_two);
        this.tvBBPosThree = (TextView) this.fragmentView.findViewById(R.id.tv_bbpos_three);
        this.tvBBPosFour = (TextView) this.fragmentView.findViewById(R.id.tv_bbpos_four);
        this.yinPinImage = (ImageView) this.fragmentView.findViewById(R.id.yin_pin_img);
        this.viewBlueTooth = this.fragmentView.findViewById(R.id.view_bluetooth);
        this.viewBlueTooth.setVisibility(View.VISIBLE);
        this.IvBBPos = (ImageView) this.fragmentView.findViewById(R.id.img_bbpos);
        // GW and CY share the Bluetooth setup: lanYaName and its two companions are reloaded from
        // app, the connect starts, and the SN label shows the first 12 characters.
        if (this.how_show.equals("GW") || this.how_show.equals("CY")) {
            lanYaName = app.getSessionToken();
            lanYaIdentify = app.getLanYaIdentify();
            lanYaDeviceName = app.getLanYaDeviceName();
            if (isAdded()) {
                if (this.how_show.equals("CY")) {
                    // An alternate device exists only when getLanYaName2 is non-empty; otherwise
                    // the switch button is removed from the layout. With one, the button is made
                    // VISIBLE and its label follows the alternate's prefix.
                    if (app.getLanYaName2() != null && !"".equals(app.getLanYaName2())) {
                        this.titleRight.setVisibility(View.VISIBLE);
                        if (app.getLanYaName2().substring(0, 3).equals("041")) {
                            this.titleRight.setText("切换蓝牙");
                        } else if (app.getLanYaName2().substring(0, 3).equals("201")) {
                            this.titleRight.setText("切换音频");
                        }
                    } else {
                        this.titleRight.setVisibility(View.GONE);
                    }
                    // CY connects in mode 1 without extras. GW below first hands the fragment
                    // arguments to cyHelper and connects in mode 0.
                    HomePageActivity.cyHelper.startScan(lanYaName, 1);
                } else {
                    HomePageActivity.cyHelper.setExtras(this.getArguments());
                    HomePageActivity.cyHelper.startScan(lanYaName, 0);
                }
            }
            this.titleText.setText("蓝牙设备连接");
            this.tvProBarHint.setText("蓝牙设备连接");
            this.lianjiecount = "1";
            this.IvBBPos.setBackgroundResource(R.drawable.lan_ya_she_bei);
            if (this.isAdded()) {
                tvSnName.setText(lanYaName.subSequence(0, 12));
            }
            this.yinPinImage.setBackgroundResource(R.drawable.lan_yan);
            this.tvBBPosOne.setText(this.getString(R.string.blue_tooth_hint_01));
            this.tvBBPosTwo.setText(this.getString(R.string.blue_tooth_hint_02));
            this.tvBBPosThree.setText(this.getString(R.string.blue_tooth_hint_03));
            this.tvBBPosFour.setText(this.getString(R.string.blue_tooth_hint_04));
        } else if (!this.how_show.equals("AC") && !this.how_show.equals("ACCY")) {
            if (this.how_show.equals("BBPOS") || this.how_show.equals("BBPOS_JY")) {
                // Both audio modes show the "name" argument as the SN label, not a prefix of
                // lanYaName.
                this.lianjiecount = "2";
                lanYaName = app.getSessionToken();
                lanYaIdentify = app.getLanYaIdentify();
                lanYaDeviceName = app.getLanYaDeviceName();
                this.IvBBPos.setBackgroundResource(R.drawable.bbpos_new);
                this.titleText.setText("音频设备连接");
                this.tvProBarHint.setText("音频设备连接");
                textSheBei.setText("请插入音频设备");
                this.tvBBPosOne.setText("1.请保持音频设备电量充足;");
                this.tvBBPosTwo.setText("2.请确保手机已开启到最大音量;");
                this.tvBBPosThree.setText("3.请确认手机网络环境良好;");
                this.tvBBPosFour.setText("4.请将音频设备插入到手机耳机孔中");
                if (this.isAdded()) {
                    tvSnName.setText(this.argumments.getString("name"));
                    // Only BBPOS sets up the device-switch button; BBPOS_JY does not touch
                    // titleRight.
                    if (this.how_show.equals("BBPOS")) {
                        if (app.getLanYaName2() == null || "".equals(app.getLanYaName2())) {
                            this.titleRight.setVisibility(View.GONE);
                        } else {
                            this.titleRight.setVisibility(View.VISIBLE);
                            if (app.getLanYaName2().substring(0, 3).equals("041")) {
                                this.titleRight.setText("切换蓝牙");
                            } else if (app.getLanYaName2().substring(0, 3).equals("201")) {
                                this.titleRight.setText("切换音频");
                            }
                        }
                        // equipmentTerminalNo and the mode are set either way. The SN is requested now
                        // only if the audio device is already plugged in; otherwise the user is
                        // prompted to insert it.
                        if (MainBBposUtils.devicePlugged) {
                            textSheBei.setText("正在获取SN号...");
                            MainBBposUtils.equipmentTerminalNo = lanYaName;
                            HomePageActivity.bbposHelper.setTransactionState(1, 2);
                            HomePageActivity.bbposHelper.setRequestDeviceInfo(false);
                        } else {
                            MainBBposUtils.equipmentTerminalNo = lanYaName;
                            HomePageActivity.bbposHelper.setTransactionState(1, 2);
                            textSheBei.setText("请插入音频设备");
                        }
                    } else {
                        // BBPOS_JY differs from BBPOS by calling setTransactionState(2, 2) and by
                        // handing the fragment arguments to the helper through setPayBundle.
                        if (MainBBposUtils.devicePlugged) {
                            textSheBei.setText("正在获取SN号...");
                            MainBBposUtils.equipmentTerminalNo = lanYaName;
                            HomePageActivity.bbposHelper.setTransactionState(2, 2);
                            HomePageActivity.bbposHelper.setPayBundle(this.getArguments());
                            HomePageActivity.bbposHelper.setRequestDeviceInfo(false);
                        } else {
                            MainBBposUtils.equipmentTerminalNo = lanYaName;
                            HomePageActivity.bbposHelper.setTransactionState(2, 2);
                            HomePageActivity.bbposHelper.setPayBundle(this.getArguments());
                            textSheBei.setText("请插入音频设备");
                        }
                    }
                }
                this.yinPinImage.setBackgroundResource(R.drawable.yin_pin_cha_tou);
            } else if (this.how_show.equals("BBPOS_VERIFY") || this.how_show.equals("SMIT_VERIFY") || this.how_show.equals("AC_VERIFY")) {
                lanYaName = app.getSessionToken();
                lanYaIdentify = app.getLanYaIdentify();
                lanYaDeviceName = app.getLanYaDeviceName();
                // BBPOS_VERIFY repeats the audio setup with setTransactionState(4, 4) and
                // setPayBundle, and shows 14 characters of lanYaName.
                if (this.how_show.equals("BBPOS_VERIFY")) {
                    this.IvBBPos.setBackgroundResource(R.drawable.bbpos_new);
                    this.titleText.setText("音频设备连接");
                    this.tvProBarHint.setText("音频设备连接");
                    textSheBei.setText("请插入音频设备");
                    this.tvBBPosOne.setText("1.请保持音频设备电量充足;");
                    this.tvBBPosTwo.setText("2.请确保手机已开启到最大音量;");
                    this.tvBBPosThree.setText("3.请确认手机网络环境良好;");
                    this.tvBBPosFour.setText("4.请将音频设备插入到手机耳机孔中");
                    if (this.isAdded()) {
                        tvSnName.setText(lanYaName.subSequence(0, 14));
                    }
                    if (MainBBposUtils.devicePlugged) {
                        textSheBei.setText("正在获取SN号...");
                        MainBBposUtils.equipmentTerminalNo = lanYaName;
                        HomePageActivity.bbposHelper.setTransactionState(4, 4);
                        HomePageActivity.bbposHelper.setPayBundle(this.getArguments());
                        HomePageActivity.bbposHelper.setRequestDeviceInfo(false);
                    } else {
                        MainBBposUtils.equipmentTerminalNo = lanYaName;
                        HomePageActivity.bbposHelper.setTransactionState(4, 4);
                        HomePageActivity.bbposHelper.setPayBundle(this.getArguments());
                        textSheBei.setText("请插入音频设备");
                    }
                } else if (this.how_show.equals("SMIT_VERIFY")) {
                    this.titleText.setText("蓝牙设备连接");
                    this.tvProBarHint.setText("蓝牙设备连接");
                    this.lianjiecount = "1";
                    this.IvBBPos.setBackgroundResource(R.drawable.lan_ya_she_bei);
                    if (this.isAdded()) {
                        tvSnName.setText(lanYaName.subSequence(0, 12));
                    }
                    this.yinPinImage.setBackgroundResource(R.drawable.lan_yan);
                    this.tvBBPosOne.setText(this.getString(R.string.blue_tooth_hint_01));
                    this.tvBBPosTwo.setText(this.getString(R.string.blue_tooth_hint_02));
                    this.tvBBPosThree.setText(this.getString(R.string.blue_tooth_hint_03));
                    this.tvBBPosFour.setText(this.getString(R.string.blue_tooth_hint_04));
                    HomePageActivity.cyHelper.startScan(lanYaName, 2);
                } else if (this.how_show.equals("AC_VERIFY")) {
                    this.titleText.setText("蓝牙设备连接");
                    this.tvProBarHint.setText("蓝牙设备连接");
                    textSheBei.setText("正在扫描设备...");
                    this.lianjiecount = "3";
                    this.IvBBPos.setBackgroundResource(R.drawable.itronline_no);
                    this.yinPinImage.setBackgroundResource(R.drawable.lan_yan);
                    this.tvBBPosOne.setText(this.getString(R.string.blue_tooth_hint_01));
                    this.tvBBPosTwo.setText(this.getString(R.string.blue_tooth_hint_02));
                    this.tvBBPosThree.setText(this.getString(R.string.blue_tooth_hint_03));
                    this.tvBBPosFour.setText(this.getString(R.string.blue_tooth_hint_04));
                    if (this.isAdded()) {
                        tvSnName.setText(lanYaName.subSequence(0, 10));
                    }
                    HomePageActivity.acHelper.searchDevices(this.mDeviceSearchListener);
                }
            }
        } else {
            // Only AC and ACCY reach here. The search starts before the SN label is filled; the
            // label shows the same 10-character prefix that discoverOneDevice compares against
            // reported names.
            lanYaName = app.getSessionToken();
            lanYaIdentify = app.getLanYaIdentify();
            lanYaDeviceName = app.getLanYaDeviceName();
            this.titleText.setText("蓝牙设备连接");
            this.tvProBarHint.setText("蓝牙设备连接");
            this.lianjiecount = "3";
            textSheBei.setText("正在扫描设备...");
            HomePageActivity.acHelper.searchDevices(this.mDeviceSearchListener);
            this.IvBBPos.setBackgroundResource(R.drawable.itronline_no);
            if (this.isAdded()) {
                tvSnName.setText(lanYaName.subSequence(0, 10));
            }
            this.yinPinImage.setBackgroundResource(R.drawable.lan_yan);
            this.tvBBPosOne.setText(this.getString(R.string.blue_tooth_hint_01));
            this.tvBBPosTwo.setText(this.getString(R.string.blue_tooth_hint_02));
            this.tvBBPosThree.setText(this.getString(R.string.blue_tooth_hint_03));
            this.tvBBPosFour.setText(this.getString(R.string.blue_tooth_hint_04));
        }
        return this.fragmentView;
    }

    @Override
    public final void onClick(View v) {
        if (v == this.titleLeft) {
            this.getActivity().onBackPressed();
        } else if (v == this.titleRight) {
            if (this.how_show.equals("CY")) {
                if (app.getLanYaName2() != null && !"".equals(app.getLanYaName2())) {
                    // swap the current device with the stored alternative one
                    this.lanYaName2 = app.getLanYaName2();
                    this.lanYaIdentify2 = app.getLanYaIdentify2();
                    this.lanYaDeviceName2 = app.getLanYaDeviceName2();
                    app.setLanYaName2(lanYaName);
                    app.setLanYaIdentify2(lanYaIdentify);
                    app.setLanYaDeviceName2(lanYaDeviceName);
                    lanYaName = this.lanYaName2;
                    lanYaIdentify = this.lanYaIdentify2;
                    lanYaDeviceName = this.lanYaDeviceName2;
                    // After the swap, app holds the device just left, so this test reads the old
                    // device's prefix. "041" sets up the audio path and "201" starts a Bluetooth
                    // connect. Example: current "041…", alternate "201…"; after the tap lanYaName
                    // starts with "201", this branch sees "041", and how_show becomes BBPOS. Any
                    // other prefix swaps the names but changes nothing on screen.
                    if (app.getLanYaName2().substring(0, 3).equals("041")) {
                        this.titleRight.setText("切换蓝牙");
                        this.titleText.setText("音频设备连接");
                        // The Bluetooth scan is cancelled and its device disconnected before the
                        // audio helper is given the new terminal number.
                        HomePageActivity.cyHelper.smit.cancelScan();
                        HomePageActivity.cyHelper.disconnectDevice();
                        if (MainBBposUtils.devicePlugged) {
                            textSheBei.setText("正在获取SN号...");
                            MainBBposUtils.equipmentTerminalNo = lanYaName;
                            HomePageActivity.bbposHelper.setTransactionState(1, 2);
                            HomePageActivity.bbposHelper.setRequestDeviceInfo(false);
                        } else {
                            MainBBposUtils.equipmentTerminalNo = lanYaName;
                            HomePageActivity.bbposHelper.setTransactionState(1, 2);
                            textSheBei.setText("请插入音频设备");
                        }
                        // Changing how_show makes allowsBack reset the audio helper and makes the
                        // next tap take the BBPOS path.
                        this.how_show = "BBPOS";
                        this.IvBBPos.setBackgroundResource(R.drawable.bbpos_new);
                        this.tvProBarHint.setText("音频设备连接");
                        this.tvBBPosOne.setText("1.请保持音频设备电量充足;");
                        this.tvBBPosTwo.setText("2.请确保手机已开启到最大音量;");
                        this.tvBBPosThree.setText("3.请确认手机网络环境良好;");
                        this.tvBBPosFour.setText("4.请将音频设备插入到手机耳机孔中");
                        if (this.isAdded()) {
                            tvSnName.setText(lanYaName.subSequence(0, 14));
                        }
                        this.yinPinImage.setBackgroundResource(R.drawable.yin_pin_cha_tou);
                    } else if (app.getLanYaName2().substring(0, 3).equals("201")) {
                        this.titleRight.setText("切换音频");
                        // Set to CY so the next tap takes the CY path and allowsBack no longer
                        // resets the audio helper.
                        this.how_show = "CY";
                        // The audio helper gets the same setTransactionState(-1, 0) that allowsBack uses
                        // without cancelConnect, before the Bluetooth connect starts.
                        HomePageActivity.bbposHelper.setTransactionState(-1, 0);
                        HomePageActivity.cyHelper.startScan(lanYaName, 1);
                        this.titleText.setText("蓝牙设备连接");
                        this.tvProBarHint.setText("蓝牙设备连接");
                        textSheBei.setText("正在扫描设备...");
                        this.IvBBPos.setBackgroundResource(R.drawable.lan_ya_she_bei);
                        if (this.isAdded() && this.isAdded()) {
                            tvSnName.setText(lanYaName.subSequence(0, 12));
                        }
                        this.yinPinImage.setBackgroundResource(R.drawable.lan_yan);
                        this.tvBBPosOne.setText(this.getString(R.string.blue_tooth_hint_01));
                        this.tvBBPosTwo.setText(this.getString(R.string.blue_tooth_hint_02));
                        this.tvBBPosThree.setText(this.getString(R.string.blue_tooth_hint_03));
                        this.tvBBPosFour.setText(this.getString(R.string.blue_tooth_hint_04));
                    }
                }
            } else {
                // Every other mode, including BBPOS_JY and the verify modes, ignores the right
                // button.
                if (!this.how_show.equals("BBPOS")) return;
                if (app.getLanYaName2() != null && !"".equals(app.getLanYaName2())) {
                    // swap the current device with the stored alternative one
                    this.lanYaName2 = app.getLanYaName2();
                    this.lanYaIdentify2 = app.getLanYaIdentify2();
                    this.lanYaDeviceName2 = app.getLanYaDeviceName2();
                    app.setLanYaName2(lanYaName);
                    app.setLanYaIdentify2(lanYaIdentify);
                    app.setLanYaDeviceName2(lanYaDeviceName);
                    lanYaName = this.lanYaName2;
                    lanYaIdentify = this.lanYaIdentify2;
                    lanYaDeviceName = this.lanYaDeviceName2;
                    // Same choice as on the CY path: the prefix of the device now stored as the
                    // alternate selects the audio setup for "041" or the Bluetooth setup for
                    // "201".
                    if (app.getLanYaName2().substring(0, 3).equals("041")) {
                        this.titleRight.setText("切换蓝牙");
                        this.titleText.setText("音频设备连接");
                        HomePageActivity.cyHelper.smit.cancelScan();
                        HomePageActivity.cyHelper.disconnectDevice();
                        if (MainBBposUtils.devicePlugged) {
                            textSheBei.setText("正在获取SN号...");
                            MainBBposUtils.equipmentTerminalNo = lanYaName;
                            HomePageActivity.bbposHelper.setTransactionState(1, 2);
                            HomePageActivity.bbposHelper.setRequestDeviceInfo(false);
                        } else {
                            MainBBposUtils.equipmentTerminalNo = lanYaName;
                            HomePageActivity.bbposHelper.setTransactionState(1, 2);
                            textSheBei.setText("请插入音频设备");
                        }
                        this.how_show = "BBPOS";
                        this.IvBBPos.setBackgroundResource(R.drawable.bbpos_new);
                        this.tvProBarHint.setText("音频设备连接");
                        this.tvBBPosOne.setText("1.请保持音频设备电量充足;");
                        this.tvBBPosTwo.setText("2.请确保手机已开启到最大音量;");
                        this.tvBBPosThree.setText("3.请确认手机网络环境良好;");
                        this.tvBBPosFour.setText("4.请将音频设备插入到手机耳机孔中");
                        if (this.isAdded()) {
                            tvSnName.setText(lanYaName.subSequence(0, 14));
                        }
                        this.yinPinImage.setBackgroundResource(R.drawable.yin_pin_cha_tou);
                    } else if (app.getLanYaName2().substring(0, 3).equals("201")) {
                        this.titleRight.setText("切换音频");
                        this.how_show = "CY";
                        HomePageActivity.bbposHelper.setTransactionState(-1, 0);
                        HomePageActivity.cyHelper.startScan(lanYaName, 1);
                        this.titleText.setText("蓝牙设备连接");
                        this.tvProBarHint.setText("蓝牙设备连接");
                        textSheBei.setText("正在扫描设备...");
                        this.IvBBPos.setBackgroundResource(R.drawable.lan_ya_she_bei);
                        if (this.isAdded() && this.isAdded()) {
                            tvSnName.setText(lanYaName.subSequence(0, 12));
                        }
                        this.yinPinImage.setBackgroundResource(R.drawable.lan_yan);
                        this.tvBBPosOne.setText(this.getString(R.string.blue_tooth_hint_01));
                        this.tvBBPosTwo.setText(this.getString(R.string.blue_tooth_hint_02));
                        this.tvBBPosThree.setText(this.getString(R.string.blue_tooth_hint_03));
                        this.tvBBPosFour.setText(this.getString(R.string.blue_tooth_hint_04));
                    }
                }
            }
        }
    }

    @Override
    public final void onResume() {
        // Cleared on resume because onDestroyView sets it when the view is torn down.
        this.isDestroyed = false;
        super.onResume();
    }

    @Override
    public final void onDestroy() {
        super.onDestroyView();
    }

    @Override
    public final void onDestroyView() {
        // Marks the view as gone, returns the audio utilities' context from this activity to
        // HomePageActivity.appContext, and clears the six HomePageActivity itemBusy flags.
        this.isDestroyed = true;
        MainBBposUtils.mContext = HomePageActivity.appContext;
        HomePageActivity.itemBusy0 = false;
        HomePageActivity.itemBusy1 = false;
        HomePageActivity.itemBusy2 = false;
        HomePageActivity.itemBusy3 = false;
        HomePageActivity.itemBusy4 = false;
        HomePageActivity.itemBusy5 = false;
        super.onDestroyView();
    }

    /**
     * Always returns false. Before that, the session-token prefix decides which helper is stopped,
     * and how_show together with cancelConnect decides how the audio helper is reset.
     */
    @Override
    public final boolean allowsBack() {
        // Teardown depends on the stored name. Over 13 characters starting "201" skips both
        // teardowns below. Over 11 starting "041" cancels the Bluetooth scan. Over 9 starting "AC"
        // stops the search and closes the device, unless code 0 closes the screen because the swipe
        // screen reads the card on it. Each length test runs before its subSequence, so a short
        // name never throws; a 9-character name does nothing here.
        if (app.getSessionToken().length() > 13 && "201".equals(app.getSessionToken().subSequence(0, 3))) {
        } else if (app.getSessionToken().length() <= 11 || !"041".equals(app.getSessionToken().subSequence(0, 3))) {
            // stopSearch runs on the calling thread, and closeDevice then runs on its own thread
            // so the back press does not wait for the device to close.
            if (app.getSessionToken().length() > 9 && "AC".equals(app.getSessionToken().subSequence(0, 2)) && HomePageActivity.acHelper != null && !cancelConnect) {
                HomePageActivity.acHelper.stopSearch();
                new Thread() {
                    @Override
                    public final void run() {
                        HomePageActivity.acHelper.closeDevice();
                    }
                }.start();
            }
        } else if (HomePageActivity.cyHelper != null) {
            HomePageActivity.cyHelper.smit.cancelScan();
        }
        // Unless the connect dialog is showing, BBPOS modes reset the audio helper. It gets
        // setTransactionState(-1, 1) after code 0 set cancelConnect, and setTransactionState(-1, 0) otherwise.
        if (this.how_show.equals("BBPOS") && !this.isConnectDialogShowing) {
            if (!this.cancelConnect) {
                HomePageActivity.bbposHelper.setTransactionState(-1, 0);
            } else {
                HomePageActivity.bbposHelper.setTransactionState(-1, 1);
            }
        } else if (this.how_show.equals("BBPOS_JY") && !this.isConnectDialogShowing) {
            if (!this.cancelConnect) {
                HomePageActivity.bbposHelper.setTransactionState(-1, 0);
            } else {
                HomePageActivity.bbposHelper.setTransactionState(-1, 1);
            }
        }
        return false;
    }
}
