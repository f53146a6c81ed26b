/*
 * Shows the card-reading screen for a balance inquiry or a payment, then waits for a card from one
 * of two readers. Pay type 1 starts the BBPOS helper held by HomePageActivity. Pay type 2 runs a
 * SwipeCardTask, which reports to onSwipeResult, and that method hands the card data to
 * PayActivity's password screen. Other classes drive the screen through the static swipeHandler
 * and the static dialog helpers. Message 3, sent when the real-name prompt is confirmed, starts a
 * FindCardTypeRequest; its reply arrives in onSuccess or onFailure and is forwarded to
 * HomePageActivity.uiHandler. The static dialogs exist only after onActivityCreated has run, and
 * onDestroyView resets reader state, busy flags and the handler.
 */
package com.valvitix.pos.bundle.ui.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvitix.pos.bundle.BaseFragment;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.FindCardTypeRequest;
import com.valvitix.pos.bundle.net.request.NameListRequest;
import com.valvitix.pos.bundle.swiper.MfSwipeListener;
import com.valvitix.pos.bundle.swiper.SwipeCardTask;
import com.valvitix.pos.bundle.ui.home.CardVerifyFragment;
import com.valvitix.pos.bundle.ui.home.HomePageActivity;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;
import com.valvitix.pos.bundle.utils.BleCardReader;
import com.valvitix.pos.bundle.utils.CryptoUtils;
import com.valvitix.pos.bundle.utils.MainBBposUtils;

import java.text.DecimalFormat;
import java.util.Hashtable;

/**
 * 刷卡/插卡页面
 */
public final class SwipeCardFragment extends BaseFragment implements DialogInterface.OnCancelListener, MfSwipeListener {
    private ImageView bgImage;
    /**
     * Static so other classes can post to the live screen. Message 0 shows the loading dialog, 1
     * dismisses it, 2 forwards a card entry to CardVerifyFragment and 3 starts the card-type
     * lookup.
     */
    public static Handler swipeHandler;
    private Bundle arguments;
    private TextView amountText;
    private TextView merchantText;
    private TextView posRateText;
    private LinearLayout transactionLayout;
    private LinearLayout balanceLayout;
    /**
     * Message 0 builds a new dialog each time and overwrites this reference; message 1 dismisses
     * whichever dialog it currently holds.
     */
    public static Dialog loadingDialog;
    private boolean ready = true;
    public boolean interactive = true;
    /**
     * Set by message 2 or 3. onSuccess writes the looked-up card type into it, so it must be set
     * before the FindCardTypeRequest replies.
     */
    public NameListRequest.NameListEntry cardInfo;
    /**
     * These three dialogs are built in onActivityCreated. showLoading and hideLoading check for
     * null, while showNetworkError and showRealNameDialog expect the dialogs to exist already.
     */
    private static ProgressDialog progressDialog;
    private static SweetAlertDialog realNameDialog;         // 银行卡实名认证提示框
    private static SweetAlertDialog networkErrorDialog;     // 网络异常的提示框
    /**
     * Written by the real-name confirm button and passed to app.setExtras when message 3 is
     * handled.
     */
    private static Bundle pendingArgs;  // 待处理的跳转参数

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_page_swipe_card_fragment, null);
        bgImage = (ImageView) view.findViewById(R.id.iv_swipe_card_bg);
        initTitleBar(view);
        titleRight.setVisibility(View.GONE);
        titleLeft.setVisibility(View.GONE);
        titleText.setText("请刷卡或插卡");
        // The arguments must carry swipeType. 查余 (balance) shows the balance layout, 交易
        // (transaction) shows amount, terminal and rate, and any other value leaves both layouts
        // as the XML sets them.
        arguments = this.getArguments();

        balanceLayout = (LinearLayout) view.findViewById(R.id.layout_cha_yu);
        transactionLayout = (LinearLayout) view.findViewById(R.id.layout_jiao_yi);

        if ("查余".equals(arguments.getString("swipeType"))) {
            balanceLayout.setVisibility(View.VISIBLE);
            transactionLayout.setVisibility(View.GONE);
        } else if ("交易".equals(arguments.getString("swipeType"))) {
            balanceLayout.setVisibility(View.GONE);
            transactionLayout.setVisibility(View.VISIBLE);
            amountText = (TextView) view.findViewById(R.id.tv_swipe_amount);
            merchantText = (TextView) view.findViewById(R.id.tv_swipe_merchant_name);
            posRateText = (TextView) view.findViewById(R.id.tv_swipe_pos_rate);
            amountText.setText(arguments.getString("consume_amount"));
            merchantText.setText(app.getTerminalId() + "（费率/封顶值）");
            // The stored rate is turned into a percentage with two decimals, so 0.0055 becomes
            // 0.55 and is formatted as "0.55".
            float rate = Float.valueOf(app.getPosRate()) * 100;
            DecimalFormat df2 = new DecimalFormat("##0.00");
            String strRate = df2.format(rate);
            // With no trade type the cap is shown as dashes. In "0.55% | ---     ", characters 0
            // to 5 ("0.55%") are orange and the rest grey; these offsets fit a four-character rate
            // such as 0.55.
            if (app.getTradeType().equals("")) {
                strRate = strRate + "% | ---     ";
                SpannableStringBuilder ssb = new SpannableStringBuilder(strRate);
                ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#fb820f")), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#a8a8a8")), 5, strRate.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                posRateText.setText(ssb);
            } else {
                // With a trade type of "20" the text reads "0.55% | 200". Characters 0 to 5 are
                // the orange rate, 5 to 7 the grey " |", and 7 to the end the orange cap value.
                strRate = strRate + "% | " + app.getTradeType() + "0";
                SpannableStringBuilder ssb = new SpannableStringBuilder(strRate);
                ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#fb820f")), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#a8a8a8")), 5, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#fb820f")), 7, strRate.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                posRateText.setText(ssb);
            }
        }

        swipeHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // The empty text leaves only the spinning image in the dialog.
                        loadingDialog = createLoadingDialog(getActivity(), "");
                        loadingDialog.show();
                        break;
                    case 1:
                        // Dismissing is wrapped so that an exception thrown when the window has
                        // already gone is ignored.
                        try {
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        } catch (Exception e) {
                        }
                        break;
                    case 2:
                        // Message 2 passes the card to CardVerifyFragment.uiHandler as its message
                        // 0, then sends message 0 to PayActivity.handler; both handlers are static
                        // fields of those classes.
                        cardInfo = (NameListRequest.NameListEntry) msg.obj;

                        Message message = new Message();
                        message.what = 0;
                        message.obj = cardInfo;
                        CardVerifyFragment.uiHandler.sendMessage(message);

                        Message message1 = new Message();
                        message1.what = 0;
                        PayActivity.handler.sendMessage(message1);
                        break;
                    case 3:
                        cardInfo = (NameListRequest.NameListEntry) msg.obj;
                        // Message 3 clears HomePageActivity.ready, stores the pending arguments as
                        // app extras and asks the server for the card type. Passing this fragment
                        // as the listener routes the reply to onSuccess or onFailure.
                        HomePageActivity.ready = false;
                        app.setExtras(pendingArgs);

                        FindCardTypeRequest findCardTypeReq = new FindCardTypeRequest(getActivity(), cardInfo);
                        asyncTask = new NetAsyncTask(getActivity(), findCardTypeReq, SwipeCardFragment.this, true, "", getString(R.string.waiting));
                        asyncTask.startTask();
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }

        };

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setOnCancelListener(this);
        progressDialog.setCancelable(false);

        realNameDialog = new SweetAlertDialog(getActivity(), 9);
        realNameDialog.setTitleText(getActivity().getString(R.string.app_name));

        networkErrorDialog = new SweetAlertDialog(getActivity());
        networkErrorDialog.setTitleText(getString(R.string.app_name));

        // While this screen is shown, the BBPOS utilities use its activity as their context;
        // onDestroyView puts the application context back.
        MainBBposUtils.mContext = getActivity();
        // Pay type 1 uses the BBPOS reader owned by HomePageActivity: its state is reset first,
        // then the card check starts and the arguments are handed over. A pay type other than 1 or
        // 2 starts no reader here.
        if (app.getPayType() == 1) {
            HomePageActivity.bbposHelper.setTransactionState(-1, 1);
            HomePageActivity.bbposHelper.startCardCheck();
            HomePageActivity.bbposHelper.setPayBundle(this.getArguments());
        } else if (app.getPayType() == 2) {
            // The MF reader (device type 2) reads the card; its PIN is taken on the password screen.
            new SwipeCardTask(getActivity(), 0, this).execute(arguments.getString("consume_amount"));
        }
    }

    /** The card the MF reader read goes to the password screen, as MainBBposUtils hands on the BBPOS reader's. */
    @Override
    public void onSwipeResult(boolean isOk, int cardType, int errorCode, Object card) {
        if (!isAdded()) {
            return; // the screen was left while the reader waited for the card
        }
        if (isOk) {
            // The reader delivers its result as a Hashtable of string fields, one of them PAN.
            Hashtable<String, String> cardData = (Hashtable<String, String>) card;
            if (cardType == 1) {
                // The password screen reads a chip card's number, encrypted, under this name.
                try {
                    cardData.put("icc_card_pan", CryptoUtils.encrypt(cardData.get("PAN"), "25200003"));
                } catch (Exception e) {
                    // If encryption fails, the stack trace is printed and the card data goes on
                    // without icc_card_pan.
                    e.printStackTrace();
                }
            }
            // The card data travels inside this screen's own argument bundle, next to swipeType
            // and consume_amount; the activity must be a PayActivity or the cast throws.
            arguments.putSerializable("cardData", cardData);
            ((PayActivity) getActivity()).showPayFragment(arguments);
        } else {
            // A failed read shows a toast ("card data read failed, please swipe again") and closes
            // the whole activity.
            Toast.makeText(getActivity(), "卡数据读取失败，请重新刷卡！", Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    /**
     * The reader's progress and PIN callbacks need no action on this screen.
     */
    @Override
    public void onInfoStart() {}

    @Override
    public void onCardStart() {}

    @Override
    public void onPinStart() {}

    @Override
    public void onPinResult(boolean isOk, int errorCode, Object pin) {}

    @Override
    public void onResume() {
        super.onResume();
        // These handlers are static fields of other fragments and stay null unless those fragments
        // set them, hence the checks; each one that exists gets message 0 when this screen
        // resumes.
        if (BluetoothFragment.handler != null) {
            Message message = new Message();
            message.what = 0;
            BluetoothFragment.handler.sendMessage(message);
        }
        if (MerchantSwitchFragment.resultHandler != null) {
            Message message = new Message();
            message.what = 0;
            MerchantSwitchFragment.resultHandler.sendMessage(message);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // 关闭刷卡页面，重置刷卡器状态
        if (HomePageActivity.bbposHelper != null) {
            // State -1, 0 is the same reset used when back is pressed; it is skipped when the
            // helper was never created.
            HomePageActivity.bbposHelper.setTransactionState(-1, 0);
        }
        MainBBposUtils.mContext = HomePageActivity.appContext;
        HomePageActivity.itemBusy0 = false;
        HomePageActivity.itemBusy1 = false;
        HomePageActivity.itemBusy2 = false;
        HomePageActivity.itemBusy3 = false;
        HomePageActivity.itemBusy4 = false;
        HomePageActivity.itemBusy5 = false;
        // Queued messages are dropped and the static field gets an empty Handler. A later message
        // 3 from showRealNameDialog then finds a non-null handler that does nothing, instead of
        // calling into this destroyed view.
        swipeHandler.removeCallbacksAndMessages(null);
        swipeHandler = new Handler();
        super.onDestroyView();
    }

    /**
     * Replaces any dialog already showing with the new message. Nothing happens before
     * onActivityCreated has created the dialog, and exceptions from show are swallowed.
     */
    public static void showLoading(String msg) {
        hideLoading();
        if (progressDialog != null) {
            try {
                progressDialog.setMessage(msg);
                progressDialog.show();
            } catch (Exception e) {
            }
        }
    }

    public static void hideLoading() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Needs networkErrorDialog, so it can only run after onActivityCreated. Its confirm button
     * dismisses the dialog and sends message 0 to PayActivity.handler; onFailure calls it.
     */
    public static void showNetworkError() {
        networkErrorDialog.setContentText("网络异常，请稍候再试。", 1);

        try {
            networkErrorDialog.show();
        } catch (Exception e) {

        }

        networkErrorDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                networkErrorDialog.dismiss();

                Message msg = new Message();
                msg.what = 0;
                PayActivity.handler.sendMessage(msg);
            }
        }, "1");
    }

    /**
     * Asks whether to verify the bank card's real name because the amount is large. Confirm queues
     * message 3 on swipeHandler with the entry, and cancel sends message 0 to PayActivity.handler.
     */
    public static void showRealNameDialog(String title, int type, final NameListRequest.NameListEntry entry, final Bundle args) {
        realNameDialog.setContentText("由于交易金额较大，是否进行银行卡实名认证", 1);
        realNameDialog.show();
        realNameDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                realNameDialog.dismiss();
                Message message = new Message();
                message.what = 3;
                message.obj = entry;
                String cardNO = entry.pan;
                swipeHandler.sendMessage(message);
                // Assigning pendingArgs after the send still comes first, because swipeHandler was
                // made on the main thread and handles the message on a later looper pass, after
                // this click handler returns.
                pendingArgs = args;

            }
        }, "1");
        realNameDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                realNameDialog.dismiss();
                Message msg = new Message();
                msg.what = 0;
                PayActivity.handler.sendMessage(msg);
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Registered on progressDialog, whose non-cancelable setting keeps the back key from
        // cancelling it; it only shows a toast ("cancelled").
        Toast.makeText(getActivity(), "已取消", Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean allowsBack() {
        if (app.getPayType() == 1) {
            HomePageActivity.bbposHelper.cancelCardCheck();
            HomePageActivity.bbposHelper.setTransactionState(-1, 0);
        }
        if (HomePageActivity.cyHelper != null) {
            if (HomePageActivity.cyHelper.smit != null)
                HomePageActivity.cyHelper.smit.exec(0x400B, null);
        }
        if (HomePageActivity.acHelper != null) {
            if (BleCardReader.bleController != null) {
                new Thread() {
                    @Override
                    public void run() {
                        HomePageActivity.acHelper.releaseDevice();
                    }
                }.start();
            }
        }
        return false;
    }

    @SuppressLint("NewApi")
    //刷卡中
    public static Dialog createLoadingDialog(final Context context, String msg) {
        int dw, dh;
        DisplayMetrics dm = new DisplayMetrics();
        // If the context is not an Activity, the metrics stay at zero and every size below becomes
        // 0.
        try {
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        } catch (Exception e) {
        }
        dw = dm.widthPixels;
        dh = dm.heightPixels;
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.loading_dialog, null);// 得到加载view

        LinearLayout layoutContent = (LinearLayout) v.findViewById(R.id.layout_content_dialog);
        ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字

        LinearLayout dialogView = (LinearLayout) v.findViewById(R.id.dialog_view);

        ViewGroup.MarginLayoutParams marginParamsImg = new ViewGroup.MarginLayoutParams(spaceshipImage.getLayoutParams());
        ViewGroup.MarginLayoutParams marginParamsContent = new ViewGroup.MarginLayoutParams(layoutContent.getLayoutParams());

        LinearLayout.LayoutParams layoutParamsContent = new LinearLayout.LayoutParams(marginParamsContent);
        LinearLayout.LayoutParams layoutParamsImg = new LinearLayout.LayoutParams(marginParamsImg);

        // Sizes depend on the screen width only. At 1080 px the box is 270 by 270, and the image
        // is 1080/5 - 1080/30 = 216 - 36 = 180 px square.
        layoutParamsContent.height = dw/4;
        layoutParamsContent.width = dw/4;

        layoutParamsImg.width = dw / 5 - dw / 30;
        layoutParamsImg.height = dw / 5 - dw / 30;

        spaceshipImage.setLayoutParams(layoutParamsImg);
        layoutContent.setLayoutParams(layoutParamsContent);

        // 加载动画
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
                context, R.anim.loading_animation);
        // 使用ImageView显示动画
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);

        tipTextView.setText(msg);// 设置加载信息

        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
        loadingDialog.setCancelable(false);// 是否可以按“返回键”消失
        loadingDialog.setCanceledOnTouchOutside(false);// 点击加载框以外的区域
        // The root view is given the full screen size, dw by dh.
        loadingDialog.setContentView(dialogView, new LinearLayout.LayoutParams(
                dw,// 设置布局
                dh));

        return loadingDialog;
    }

    @Override
    public void onSuccess(BaseRequest request) {
        // Only a FindCardTypeRequest, started by message 3, has a success path, and
        // super.onSuccess runs after every reply.
        if (request.isSuccess()) {
            if (request instanceof FindCardTypeRequest) {
                FindCardTypeRequest req = (FindCardTypeRequest) request;
                FindCardTypeRequest.Info cardTypeInfo = req.getCardTypeInfo();

                // The card type goes into cardInfo's unused field and the bank name into app.
                // PayActivity then gets message 0, and HomePageActivity.uiHandler gets message 13
                // with a bundle of BankNo, cardType and noUsing20.
                cardInfo.unused = cardTypeInfo.cardType;
                app.setBankName(cardTypeInfo.bankName);

                Bundle arg = new Bundle();
                arg.putString("BankNo", cardInfo.pan);
                arg.putString("cardType", cardInfo.unused);
                arg.putString("noUsing20", cardInfo.noUsing20);

                Message message = new Message();
                message.what = 0;
                PayActivity.handler.sendMessage(message);

                Message message1 = new Message();
                message1.what = 13;
                message1.obj = arg;
                HomePageActivity.uiHandler.sendMessage(message1);
            }
        } else {
            if (request instanceof FindCardTypeRequest) {
                // Codes "t" and "n" show no alert. Any other failure code shows the server
                // message, except the card-type failure text, which is replaced by a prompt to
                // call the 400 number on the login page.
                if (!request.getCode().equals("t") && !request.getCode().equals("n")) {
                    final SweetAlertDialog alert = new SweetAlertDialog(getActivity());
                    alert.setTitleText(getString(R.string.app_name));
                    if ("卡类型识别失败".equals(request.getMsg())) {
                        alert.setContentText("卡类型识别失败,请联系登录页400电话", 1);
                    } else {
                        alert.setContentText(request.getMsg(), 1);
                    }
                    alert.show();
                    alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            alert.dismiss();
                            Message message1 = new Message();
                            message1.what = 0;
                            PayActivity.handler.sendMessage(message1);
                        }
                    }, "1");
                }
            } else {
                // Other requests show the server message unchanged; confirming either alert sends
                // message 0 to PayActivity.handler.
                if (!request.getCode().equals("t") && !request.getCode().equals("n")) {
                    final SweetAlertDialog alert = new SweetAlertDialog(getActivity());
                    alert.setTitleText(getString(R.string.app_name));
                    alert.setContentText(request.getMsg(), 1);
                    alert.show();
                    alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            alert.dismiss();
                            Message message1 = new Message();
                            message1.what = 0;
                            PayActivity.handler.sendMessage(message1);
                        }
                    }, "1");
                }
            }
        }
        super.onSuccess(request);
    }

    @Override
    public void onFailure() {
        // A network failure shows the shared network-error dialog before the base handling runs.
        showNetworkError();
        super.onFailure();
    }
}
