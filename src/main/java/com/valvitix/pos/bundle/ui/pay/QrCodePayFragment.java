/*
 * Shows a payment screen that either draws a QR code from a string in the fragment arguments or
 * shows an order-info panel, with the amount argument divided by 100 and shown with two decimals.
 * onCreateView sizes the code from the screen width, then initView picks the mode from
 * "consume_product_name_wx", builds the static handler, and for "zfb" starts a query that repeats
 * every 3 seconds. Other code posts results to the static handler: messages 1 and 2 switch to the
 * info panel with the OrderInfo in msg.obj, 3 shows a timeout dialog, and every message stops the
 * polling. onDestroyView stops the polling and swaps in a bare Handler.
 */
package com.valvitix.pos.bundle.ui.pay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.valvitix.pos.bundle.BaseFragment;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.ui.home.HomePageActivity;
import com.valvitix.pos.bundle.ui.trade.TradeActivity;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;
import com.valvitix.pos.bundle.utils.AppPreferences;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Hashtable;

/**
 * 微信/支付宝二维码支付
 */
public final class QrCodePayFragment extends BaseFragment {
    /**
     * Defaults only; onCreateView overwrites both with the same value, so the code is always
     * square.
     */
    private int qrWidth = 200;
    private int qrHeight = 200;
    private String qrContent;
    /**
     * Holds the amount after dividing the argument by 100, so "1250" becomes 12.5.
     */
    private float amount = 0.0F;

    private View rootView;
    private TextView hintText;
    private TextView moneyText;
    private ImageView qrImage;
    LinearLayout qrLayout;
    LinearLayout infoLayout;
    private Bundle arguments;

    /**
     * Static so other classes can post payment results here; initView replaces it each time the
     * view is built.
     */
    public static Handler handler;


    private ImageView infoImage;
    private TextView orderText;
    /**
     * Comes from the arguments in info mode or from msg.obj in cases 1 and 2, and is passed on
     * as-is when the order text is clicked, so it is null if neither has happened.
     */
    OrderInfo orderInfo;
    /** Asks every 3 s whether the Alipay order was paid; MyApplication.onSuccess answers on handler. */
    private final Runnable orderQuery = new Runnable() {
        public void run() {
            app.submitOrder();
            // Reposts itself through the static field, so queries go on until something calls
            // removeCallbacks with this Runnable.
            handler.postDelayed(this, 3000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.two_code_wx, container, false);
        AppPreferences.getInstance(getActivity()).setWxKey("2");
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int screenWidth = display.getWidth();
        // Divides before multiplying, so widths round down to a multiple of 8 first: 1080 gives
        // 675 and 1085 also gives 135 * 5 = 675.
        qrWidth = screenWidth / 8 * 5;
        qrHeight = screenWidth / 8 * 5;
        // Must come after the size is set, because showQrCode reads qrWidth and qrHeight.
        initView(rootView);
        return rootView;
    }

    private void initView(View view) {
        arguments = getArguments();
        hintText = (TextView) view.findViewById(R.id.text_hint);
        moneyText = (TextView) view.findViewById(R.id.text_money);

        qrImage = (ImageView) view.findViewById(R.id.qr_image);
        initTitleBar(view);
        titleText.setText(R.string.two_code_wx_title);

        // Float.valueOf on a missing key throws NullPointerException; a value such as "1250"
        // becomes 12.5 and is formatted below as "12.50".
        amount = Float.valueOf(arguments.getString("consume_amount")) / 100;
        // Always prints two decimals and at least one integer digit, so 0.5 shows as "0.50".
        DecimalFormat decimalFormat = new DecimalFormat("##0.00");
        String priceString = decimalFormat.format(amount);
        moneyText.setText("￥" + priceString);

        qrLayout = (LinearLayout) view.findViewById(R.id.layout_one);
        infoLayout = (LinearLayout) view.findViewById(R.id.layout_two);
        // Selects the mode: "wx" and "zfb" show the QR code, and any other value, including a
        // missing one, shows the info panel with an OrderInfo read from the arguments.
        if ("wx".equals(arguments.get("consume_product_name_wx"))) {
            qrLayout.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
            qrContent = arguments.getString("consume_product_name_xml");
            titleText.setText(R.string.two_code_wx_title);
            showQrCode(qrContent);
        } else if ("zfb".equals(arguments.get("consume_product_name_wx"))) {
            qrLayout.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
            hintText.setText(getActivity().getString(R.string.two_code_zfb));
            titleText.setText(R.string.two_code_zfb_title);
            qrContent = arguments.getString("consume_product_name_xml");
            showQrCode(qrContent);
            app.getUserInfo();
        } else {
            qrLayout.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
            orderInfo = (OrderInfo) arguments.get("consume_product_name_wx_info");
        }

        infoImage = (ImageView) view.findViewById(R.id.img_info);
        orderText = (TextView) view.findViewById(R.id.text_ding_dan);
        orderText.setTextColor(Color.parseColor("#0573ca"));
        // The fragment is the listener, so clicks land in onClick below.
        orderText.setOnClickListener(this);


        arguments = getArguments();
        // Built during view creation on the main thread, so it runs on the main looper and may
        // touch the views directly.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                // Runs before the switch, so a message of any what value, even one not handled
                // below, stops further queries.
                removeCallbacks(orderQuery);
                switch (msg.what) {
                    // Case 1 shows the order panel and also sends what 4 to the home screen's
                    // handler; case 2 does the same without notifying it.
                    case 1:
                        qrLayout.setVisibility(View.GONE);
                        infoLayout.setVisibility(View.VISIBLE);
                        orderInfo = (OrderInfo) msg.obj;

                        Message message = new Message();
                        message.what = 4;
                        HomePageActivity.uiHandler.sendMessage(message);

                        break;
                    case 2:
                        qrLayout.setVisibility(View.GONE);
                        infoLayout.setVisibility(View.VISIBLE);
                        orderInfo = (OrderInfo) msg.obj;
                        break;
                    case 3:
                        // Case 3 is the timeout: the dialog's confirm button closes it and goes
                        // back, leaving this payment screen.
                        final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity());
                        sweetAlertDialog.setTitleText(getString(R.string.app_name));
                        sweetAlertDialog.setContentText("交易超时，请重新发起支付宝交易", 1);
                        sweetAlertDialog.show();
                        sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                            @Override
                            public void onClick(SweetAlertDialog dialog) {
                                sweetAlertDialog.dismiss();
                                getActivity().onBackPressed();
                            }
                        }, "1");
                        break;
                }
                super.handleMessage(msg);
            }
        };
        // Polling runs only in the "zfb" mode, and the first query fires 3 seconds after the view
        // is built.
        if ("zfb".equals(arguments.get("consume_product_name_wx"))) {
            handler.postDelayed(orderQuery, 3000);
        }
    }

    @Override
    public void onDestroyView() {
        // Must run before the handler is replaced; otherwise a pending query would still run on
        // the old handler and repost itself onto the new one through the static field.
        handler.removeCallbacks(orderQuery);
        // A plain Handler does nothing with messages, so results posted after the view is gone no
        // longer reach the destroyed views.
        handler = new Handler();
        super.onDestroyView();
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        // Passes the order under "tradeItem_WX" to the detail screen, which startOrderDetail opens
        // with tradeType 2, then finishes the host so Back does not return to this payment screen.
        if (v == orderText) {
            Bundle args = new Bundle();
            args.putSerializable("tradeItem_WX", orderInfo);
            TradeActivity.startOrderDetail(getActivity(), args);
            getActivity().finish();

        } else if (v == titleLeft) {

            // The back arrow goes back and also sends what 4 to the home screen, as case 1 does.
            getActivity().onBackPressed();

            Message message = new Message();
            message.what = 4;
            HomePageActivity.uiHandler.sendMessage(message);
        }


        // Runs for every clicked view after the branches above.
        super.onClick(v);
    }


    /**
     * 二维码
     *
     * @param content
     */
    private void showQrCode(String content) {
        try {
            com.google.zxing.qrcode.QRCodeWriter writer = new com.google.zxing.qrcode.QRCodeWriter();
            // Null or empty content draws nothing, so the image keeps whatever the layout gave it.
            if (content != null && !"".equals(content) && content.length() > 0) {
                BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, qrWidth, qrHeight);
                System.out.println("w:" + bitMatrix.getWidth() + "h:" + bitMatrix.getHeight());
                // The UTF-8 hint makes non-ASCII content encode as UTF-8 in the matrix that is
                // actually drawn.
                Hashtable<EncodeHintType, String> hints = new Hashtable<>();
                hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
                BitMatrix bitMatrix1 = new com.google.zxing.qrcode.QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, qrWidth, qrHeight, hints);

                // Row-major buffer indexed y * width + x: with width 675, the point (2, 1) lands
                // at 677; set modules become opaque black and the rest opaque white.
                int[] pixels = new int[qrWidth * qrHeight];

                for (int y = 0; y < qrHeight; y++) {
                    for (int x = 0; x < qrWidth; x++) {
                        if (bitMatrix1.get(x, y)) {
                            pixels[y * qrWidth + x] = 0xff000000;
                        } else {
                            pixels[y * qrWidth + x] = 0xffffffff;
                        }
                    }
                }
                // ARGB_8888 matches the 32-bit colour ints, and the stride is qrWidth because each
                // row is one width long.
                Bitmap bitmap = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, qrWidth, 0, 0, qrWidth, qrHeight);
                qrImage.setImageBitmap(bitmap);
            }
        } catch (WriterException e) {
            // On an encoding failure the trace is printed and no image is set.
            e.printStackTrace();
        }
    }

    /**
     * Serializable name/value pair whose fields default to empty strings instead of null.
     */
    public final static class ItemInfo implements Serializable {
        public String name = "";
        public String value = "";
    }

    /**
     * Serializable so it can travel in a Bundle through putSerializable and be read back with a
     * cast; every field is a string and stays null until it is set.
     */
    public final static class OrderInfo implements Serializable {
        public String merchantName;
        public String orderNumber;
        public String tradeNo;
        public String product;
        public String remark;
        public String payAmount;
        public String payTime;
        public String status;
        public String channel;
        public String qrUrl;
    }
}
