/*
 * Shows one trade record, handed in through the fragment arguments, as a detail screen.
 * onCreateView fills two alternative header layouts, one used when the record has a signature
 * image and one when it does not, and builds detailRows, a list of "title&value" strings that the
 * inner adapter renders. It also decides whether the withdraw button and the SMS block appear.
 * onClick starts a SendSignRequest (SMS) or an AppT0Request (withdraw) through NetAsyncTask, or
 * opens the map activity. Network results come back to onSuccess and onFailure, which show dialogs
 * and replace loadingDialog.
 */
package com.valvitix.pos.bundle.ui.trade;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvitix.pos.bundle.BaseFragment;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.AppT0Request;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.SendSignRequest;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;
import com.valvitix.pos.bundle.utils.Validator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Detail screen for a single trade; the fragment itself is the click listener and the NetAsyncTask
 * callback, so every click and network result funnels through onClick, onSuccess and onFailure.
 */
public final class TradeDetailFragment extends BaseFragment {

    // 交易详情列表
    private ListView detailList;
    /**
     * Each entry is "title&value". An entry whose title part is a single space marks the row that
     * shows the signature bitmap. The adapter's divider positions depend on the exact order in
     * which onCreateView adds the entries.
     */
    private ArrayList<String> detailRows;

    // 自定义字段
    private TextView merChantName; // 商户名称
    private TextView productName; // 产品名称
    private TextView merChantNo; // 商户编号
    private TextView terminalNo; // 终端号
    private TextView bankName; // 发卡行
    private TextView cardNo; // 卡号
    private TextView status; // 状态
    private TextView amount; // 金额
    private TextView tradeTime; // 交易时间
    private TextView tradeAddress; // 交易地址
    private TextView referenceNo; // 参考号
    private TextView flowNo; // 流水号
    private RelativeLayout trade_logo; // logo
    private ImageView mapImage; // 地图
    private ImageView trade_image; // 签名图片
    private LinearLayout qian_min_layout; // 签名布局
    private TextView btn_ti_xian; // 提现

    /**
     * layout_content is shown when tradeItem.signature is present and layout_content_two
     * otherwise. The m_ views below live in the second one, and every value is written to both
     * sets so either layout is complete.
     */
    private LinearLayout layout_content;
    private LinearLayout layout_content_two;

    /**
     * Only assigned when the SMS block is shown (payType other than 2 and a result other than
     * "交易失败"). In every other case it stays null.
     */
    private Button btn_verify_code;
    private EditText phoneTextEdit;
    private TradeQueryFragment.TradeRecord tradeItem;
    private Dialog loadingDialog;
    /**
     * Blocks a second map launch while one is starting. It is set on a map tap and cleared in
     * onCreateView and onResume.
     */
    private boolean navigating = false;
    private boolean active = true;
    /**
     * Passed to AppT0Request. When empty at withdraw time, onClick fills it with the date argument
     * plus the current HH:mm:ss.
     */
    private String dateTime;
    /**
     * Compared as text with today's "yyyy-MM-dd" string, so it must use that exact format for the
     * withdraw button to appear or act.
     */
    private String date;
    /**
     * Trade start time, parsed with the same Validator.parseTimeToSeconds call as a "HH:mm:ss"
     * clock string, so it is expected in that format.
     */
    private String mTime;

    // 自定义详情字段
    private TextView m_merChantName; // 商户名称
    /**
     * Mirror of the fields above inside layout_content_two, filled with identical values.
     */
    private TextView m_productName; // 产品名称
    private TextView m_merChantNo; // 商户编号
    private TextView m_terminalNo; // 终端号
    private TextView m_bankName; // 发卡行
    private TextView m_cardNo; // 卡号
    private TextView m_status; // 状态
    private TextView m_amount; // 金额
    private TextView m_tradeTime; // 交易时间
    private TextView m_tradeAddress; // 交易地址
    private TextView m_referenceNo; // 参考号
    private TextView m_flowNo; // 流水号
    private RelativeLayout m_trade_logo; // logo
    private ImageView m_mapImage; // 地图

    /**
     * 交易详情列表适配器
     */
    private final class TradeDetailAdapter extends BaseAdapter {

        /**
         * Taken from getActivity() when the adapter is constructed, so the adapter must be created
         * while the fragment is attached, as it is in onCreateView.
         */
        private LayoutInflater inflater = getActivity().getLayoutInflater();

        /**
         * Caches the four row views so findViewById runs only when a row view is first inflated,
         * not each time a recycled view is rebound.
         */
        private final class ViewHolder {
            public TextView titleText;
            public TextView contentText;
            public ImageView contentimg;
            public View view_line;
        }

        /**
         * Returning false for every row makes the list rows neither clickable nor selectable.
         */
        @Override
        public boolean isEnabled(int position) {
            // 让listview不响应onitemclick事件
            return false;
        }

        @Override
        public int getCount() {
            return detailRows.size();
        }

        @Override
        public Object getItem(int position) {
            return detailRows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds one "title&value" entry. It draws a divider under two fixed rows, and either shows
         * title and value text or, for the placeholder row, the decoded signature bitmap.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.trade_detail_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.titleText = (TextView) convertView.findViewById(R.id.tv_text1);
                viewHolder.contentText = (TextView) convertView.findViewById(R.id.tv_text2);
                viewHolder.contentimg = (ImageView) convertView.findViewById(R.id.iv_img1);
                viewHolder.view_line = convertView.findViewById(R.id.view_line);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Only payType 1 adds the terminal-number row, so every later row sits one index lower
            // for other pay types. For payType 1 dividers fall under rows 2 (terminal) and 11
            // (flow number); otherwise under rows 1 (product) and 10 (flow number).
            int shift = tradeItem.payType == 1 ? 0 : 1;
            if (position == 2 - shift || position == 11 - shift) {
                viewHolder.view_line.setVisibility(View.VISIBLE);
            } else {
                viewHolder.view_line.setVisibility(View.GONE);
            }

            String str = detailRows.get(position);
            // The split cuts at every "&" and drops trailing empty pieces. "Title&" therefore
            // gives one element and an empty value, " & " gives two single spaces, and a value
            // containing "&" shows only its part before the first "&".
            String[] strs = str.split("&");
            if (!strs[0].equals(" ")) {
                viewHolder.titleText.setText(strs[0]);
                if (strs.length > 1 && strs[1] != null) {
                    viewHolder.contentText.setText(strs[1]);
                    // The text color is set only when the value equals the success or failure
                    // string; other values keep whatever color the view already had.
                    if (strs[1].equals(getString(R.string.home_page_trade_query_success))) {
                        viewHolder.contentText.setTextColor(Color.parseColor("#9ad12d"));
                    } else if (strs[1].equals(getString(R.string.home_page_trade_query_failed))) {
                        viewHolder.contentText.setTextColor(Color.parseColor("#c5041a"));
                    }
                } else {
                    viewHolder.contentText.setText("");
                }
                viewHolder.contentimg.setVisibility(View.GONE);
            } else {
                viewHolder.titleText.setText(" ");
                viewHolder.contentText.setText(" ");
                viewHolder.contentimg.setVisibility(View.VISIBLE);
                // The bitmap is decoded again each time this row is bound. When signature is null
                // the image view stays visible but nothing is set on it.
                if (tradeItem.signature != null) {
                    viewHolder.contentimg.setImageBitmap(BitmapFactory.decodeByteArray(tradeItem.signature, 0,
                            tradeItem.signature.length));
                }
            }
            return convertView;
        }
    }

    private Handler messageHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters here: views are looked up first, then tradeItem and the date strings are
        // read, then detailRows is built, and only after that is the adapter attached and the
        // button visibility decided.
        View Layout = inflater.inflate(R.layout.home_page_trade_detail_fragment, null);
        initTitleBar(Layout);
        // titleText and titleRight come from the base class and are usable only after initTitleBar
        // has run on this layout.
        titleText.setText(R.string.home_page_trade_detail_title);
        titleRight.setVisibility(View.GONE);
        navigating = false;

        detailList = (ListView) Layout.findViewById(R.id.lv_list);
        merChantName = (TextView) Layout.findViewById(R.id.tv_text_01);
        productName = (TextView) Layout.findViewById(R.id.tv_text_02);
        merChantNo = (TextView) Layout.findViewById(R.id.tv_text_03);
        terminalNo = (TextView) Layout.findViewById(R.id.tv_text_04);
        bankName = (TextView) Layout.findViewById(R.id.tv_text_05);
        cardNo = (TextView) Layout.findViewById(R.id.tv_text_06);
        status = (TextView) Layout.findViewById(R.id.tv_text_07);
        amount = (TextView) Layout.findViewById(R.id.tv_text_08);
        tradeTime = (TextView) Layout.findViewById(R.id.tv_text_09);
        tradeAddress = (TextView) Layout.findViewById(R.id.tv_text_10);
        referenceNo = (TextView) Layout.findViewById(R.id.tv_text_11);
        flowNo = (TextView) Layout.findViewById(R.id.tv_text_12);
        trade_image = (ImageView) Layout.findViewById(R.id.iv_img_13);
        trade_logo = (RelativeLayout) Layout.findViewById(R.id.rl_logo);
        mapImage = (ImageView) Layout.findViewById(R.id.img_map);
        // Both map images route to onClick, which opens the same map activity with the record's
        // coordinates.
        mapImage.setOnClickListener(this);

        m_merChantName = (TextView) Layout.findViewById(R.id.tv_text_001);
        m_productName = (TextView) Layout.findViewById(R.id.tv_text_002);
        m_merChantNo = (TextView) Layout.findViewById(R.id.tv_text_003);
        m_terminalNo = (TextView) Layout.findViewById(R.id.tv_text_004);
        m_bankName = (TextView) Layout.findViewById(R.id.tv_text_005);
        m_cardNo = (TextView) Layout.findViewById(R.id.tv_text_006);
        m_status = (TextView) Layout.findViewById(R.id.tv_text_007);
        m_amount = (TextView) Layout.findViewById(R.id.tv_text_008);
        m_tradeTime = (TextView) Layout.findViewById(R.id.tv_text_009);
        m_tradeAddress = (TextView) Layout.findViewById(R.id.tv_text_010);
        m_referenceNo = (TextView) Layout.findViewById(R.id.tv_text_011);
        m_flowNo = (TextView) Layout.findViewById(R.id.tv_text_012);
        m_trade_logo = (RelativeLayout) Layout.findViewById(R.id.rl_logo_01);
        m_mapImage = (ImageView) Layout.findViewById(R.id.img_map_01);
        m_mapImage.setOnClickListener(this);

        // 提现
        btn_ti_xian = (TextView) Layout.findViewById(R.id.btn_ti_xian);
        btn_ti_xian.setOnClickListener(this);
        qian_min_layout = (LinearLayout) Layout.findViewById(R.id.qian_ming_layout);
        // Hidden by default and made visible below only when the record carries a signature.
        qian_min_layout.setVisibility(View.GONE);

        layout_content = (LinearLayout) Layout.findViewById(R.id.layout_content);
        layout_content_two = (LinearLayout) Layout.findViewById(R.id.layout_content_two);

        // tradeItem is dereferenced without a check, so the "tradeItem" argument is required.
        // tradeItem.tradeResult is also compared with equals further down, so it must not be null.
        tradeItem = (TradeQueryFragment.TradeRecord) getArguments().get("tradeItem");
        // 创建正在加载的提示框
        loadingDialog = createLoadingDialog(getActivity(), "正在进行坐标转换...");
        // dateTime, date and mTime may all be absent from the arguments, giving null. Later code
        // compares them with equals on the constant side or checks them for null.
        dateTime = getArguments().getString("dateTime");
        // 日期
        date = getArguments().getString("date");
        // 交易开始时间
        mTime = getArguments().getString("mTime");

        // The presence of signature bytes decides which of the two header layouts and which logo
        // container is visible.
        if (tradeItem.signature != null) {
            qian_min_layout.setVisibility(View.VISIBLE);
            trade_image.setImageBitmap(BitmapFactory.decodeByteArray(tradeItem.signature, 0,
                    tradeItem.signature.length));
            layout_content.setVisibility(View.VISIBLE);
            layout_content_two.setVisibility(View.GONE);
            m_trade_logo.setVisibility(View.GONE);
            trade_logo.setVisibility(View.VISIBLE);
        } else {
            layout_content.setVisibility(View.GONE);
            layout_content_two.setVisibility(View.VISIBLE);
            m_trade_logo.setVisibility(View.VISIBLE);
            trade_logo.setVisibility(View.GONE);

        }
        if (dateTime != null && !dateTime.equals("")) {

        }

        // Rows are appended in display order. Inserting or removing a row moves the divider
        // indices that getView computes from payType.
        detailRows = new ArrayList<String>();

        // 商户名称
        detailRows.add(getString(R.string.merchant_name) + "&" + tradeItem.merchantName);
        // The literal text "null" is treated as missing and leaves the view with its layout text.
        // The list row still receives the raw value, so a Java null shows there as "null".
        if (!"null".equals(tradeItem.merchantName)) {
            merChantName.setText(tradeItem.merchantName);
            m_merChantName.setText(tradeItem.merchantName);
        }
        // 产品名称
        detailRows.add(getString(R.string.product_name) + "&" + tradeItem.productName);
        if (!"null".equals(tradeItem.productName)) {
            productName.setText(tradeItem.productName);
            m_productName.setText(tradeItem.productName);
        }
        // The terminal row exists only for payType 1, which is what the shift in getView accounts
        // for.
        if (tradeItem.payType == 1) {
            // 终端号
            detailRows.add(getString(R.string.terminal_no) + "&" + tradeItem.terminalNo);
            if (!"null".equals(tradeItem.terminalNo)) {
                terminalNo.setText(tradeItem.terminalNo);
                m_terminalNo.setText(tradeItem.terminalNo);
            }
        }
        // 商户编号
        detailRows.add(getString(R.string.merchant_no) + "&" + tradeItem.merchantNo);
        if (!"null".equals(tradeItem.merchantNo)) {
            merChantNo.setText(tradeItem.merchantNo);
            m_merChantNo.setText(tradeItem.merchantNo);
        }

        // 发卡行
        detailRows.add(getString(R.string.bank_name) + "&" + tradeItem.bankCode);
        if (!"null".equals(tradeItem.bankCode)) {
            bankName.setText(tradeItem.bankCode);
            m_bankName.setText(tradeItem.bankCode);
        }

        // 卡号
        detailRows.add(getString(R.string.bank_card_no) + "&" + tradeItem.cardNo);
        // Masks the card as the first 4 characters, seven asterisks and the last 4, whatever the
        // real length, e.g. "1234567890123456" becomes "1234*******3456". Both substring calls
        // need at least 4 characters.
        String cardNumber = "卡号未知";
        if (tradeItem.cardNo == null || "null".equals(tradeItem.cardNo)) {
            cardNumber = "卡号未知";
        } else {
            String card_Front = tradeItem.cardNo.substring(0, 4);
            String card_Late = tradeItem.cardNo.substring(tradeItem.cardNo.length() - 4, tradeItem.cardNo.length());
            tradeItem.cardNo.length();
            for (int i = 0; i < 7; i++) {
                card_Front = card_Front + "*";
            }
            cardNumber = card_Front + card_Late;
        }
        cardNo.setText(cardNumber);
        m_cardNo.setText(cardNumber);

        // 状态
        detailRows.add(getString(R.string.home_page_trade_query_status) + "&" + tradeItem.tradeResult);
        if (!"null".equals(tradeItem.tradeResult)) {
            status.setText(tradeItem.tradeResult);
            m_status.setText(tradeItem.tradeResult);
        }

        // Colors both status views by comparing against the success and failure strings from
        // resources; any other result keeps the layout color.
        if (tradeItem.tradeResult.equals(getString(R.string.home_page_trade_query_success))) {
            status.setTextColor(Color.parseColor("#1cbf1a"));
            m_status.setTextColor(Color.parseColor("#1cbf1a"));
        } else if (tradeItem.tradeResult.equals(getString(R.string.home_page_trade_query_failed))) {
            status.setTextColor(Color.parseColor("#c5041a"));
            m_status.setTextColor(Color.parseColor("#c5041a"));
        }

        // 金额
        detailRows.add(getString(R.string.trade_amount) + "&" + tradeItem.amount
                + getString(R.string.home_page_trade_query_rmb));
        if (!"null".equals(tradeItem.amount)) {
            // The amount must parse as a number. It is shown with two decimals, and the format's
            // trailing space plus " 元" gives two spaces, e.g. "12.5" becomes "12.50  元".
            String amountDetail = String.format("%.2f ", Double.valueOf(tradeItem.amount));
            amount.setText(amountDetail + " 元");
            m_amount.setText(amountDetail + " 元");
        }

        // 交易时间
        detailRows.add(getString(R.string.trade_time) + "&" + tradeItem.tradeDateTime);
        if (!"null".equals(tradeItem.tradeDateTime)) {
            tradeTime.setText(tradeItem.tradeDateTime);
            m_tradeTime.setText(tradeItem.tradeDateTime);
        }

        // 交易地址
        detailRows.add(getString(R.string.trade_address) + "&" + tradeItem.tradeAddress);
        if (!"null".equals(tradeItem.tradeAddress)) {
            tradeAddress.setText(tradeItem.tradeAddress);
            m_tradeAddress.setText(tradeItem.tradeAddress);
        }

        // 参考号
        detailRows.add(getString(R.string.ref_no) + "&" + tradeItem.referenceNo);
        if (!"null".equals(tradeItem.referenceNo)) {
            referenceNo.setText(tradeItem.referenceNo);
            m_referenceNo.setText(tradeItem.referenceNo);
        }

        // 流水号
        detailRows.add(getString(R.string.flow_no) + "&" + tradeItem.flowNo);
        if (!"null".equals(tradeItem.flowNo)) {
            flowNo.setText(tradeItem.flowNo);
            m_flowNo.setText(tradeItem.flowNo);
        }

        // A signature adds two rows: the "signature" title with a blank value, then the " & "
        // placeholder that getView turns into the image row.
        if (tradeItem.payType == 1) {
            // 签名
            if (tradeItem.signature != null) {
                detailRows.add(getString(R.string.signature) + "& ");
                detailRows.add(" & ");
            }
        }

        // Created only after detailRows is complete, because the adapter reads the list directly
        // and no change is signalled later.
        TradeDetailAdapter detailAdapter = new TradeDetailAdapter();
        detailList.setAdapter(detailAdapter);

        /**
         * 产品屏蔽
         */
        if (tradeItem.payType == 2) {
            // For payType 2 these labels are made INVISIBLE, not GONE, so they keep their space in
            // the layout.
            TextView slip = (TextView) Layout.findViewById(R.id.tv_slip);
            TextView stub = (TextView) Layout.findViewById(R.id.tv_trade_stub);
            slip.setVisibility(View.INVISIBLE);
            stub.setVisibility(View.INVISIBLE);
        }

        // 只有交易成功才显示 提现按钮
        if (tradeItem.tradeResult.equals("交易成功") && tradeItem.payType != 2) {
            // 如果是当天
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // The withdraw button shows only for the literal result "交易成功", a payType other than
            // 2, and a date argument equal to today's date. A null date never matches, and
            // titleRight is hidden in every branch.
            String curDate = sdf.format(new Date());
            if (curDate.equals(date)) {
                titleRight.setVisibility(View.GONE);
                btn_ti_xian.setVisibility(View.VISIBLE);
            } else {
                titleRight.setVisibility(View.GONE);
                btn_ti_xian.setVisibility(View.GONE);
            }
        } else {
            titleRight.setVisibility(View.GONE);
            btn_ti_xian.setVisibility(View.GONE);
        }

        // The SMS block is hidden for payType 2 or a "交易失败" result. Otherwise its fields are set
        // up and phoneTextEdit and btn_verify_code are assigned.
        View view = Layout.findViewById(R.id.vg_send_sms);
        if (tradeItem.payType == 2 || tradeItem.tradeResult.equals("交易失败")) {
            view.setVisibility(View.GONE);
        } else {
            phoneTextEdit = (EditText) view.findViewById(R.id.et_edit);
            final ImageView phoneImageIcon = (ImageView) view.findViewById(R.id.iv_icon);
            TextView phoneText = (TextView) view.findViewById(R.id.tv_text);
            phoneText.setText(R.string.phone_number);
            phoneTextEdit.setHint(R.string.login_phonenumber_hint);
            phoneTextEdit.setInputType(InputType.TYPE_CLASS_PHONE);
            phoneImageIcon.setBackgroundResource(R.drawable.login_phone_blak);
            // Swaps the phone icon between its focused and unfocused drawables.
            phoneTextEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View editView, boolean hasFocused) {
                    if (hasFocused) {
                        phoneImageIcon.setBackgroundResource(R.drawable.login_phone_lv);
                    } else {
                        phoneImageIcon.setBackgroundResource(R.drawable.login_phone_blak);
                    }
                }
            });
            phoneTextEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Removes the twelfth character when the text grows past 11. The delete
                    // re-enters this watcher, so longer pasted text is trimmed one character per
                    // pass until 11 remain.
                    if (s.toString().length() > 11) {
                        s.delete(11, 12);
                    }
                    boolean bl = Validator.isValidPhone(s.toString());
                    // The second setEnabled overwrites the first, so the button's state ends up
                    // equal to Validator.isValidPhone on the current text.
                    btn_verify_code.setEnabled(s.length() == 11);
                    btn_verify_code.setEnabled(bl);
                    if (!btn_verify_code.isEnabled()) {
                        btn_verify_code.setTextColor(Color.parseColor("#a8a8a8"));
                    } else {
                        btn_verify_code.setTextColor(Color.parseColor("#1cbf1a"));
                    }
                }
            });

            // The watcher above refers to this button. It is assigned here before any typing can
            // fire the watcher, since the watcher only runs on later edits.
            btn_verify_code = (Button) view.findViewById(R.id.btn_verify_code);
            btn_verify_code.setText(R.string.send_sms);
            btn_verify_code.setBackgroundResource(0);
            btn_verify_code.setTextColor(Color.parseColor("#a8a8a8"));
            btn_verify_code.setVisibility(View.VISIBLE);
            // Starts disabled and grey until the watcher sees a valid number.
            btn_verify_code.setEnabled(false);
            btn_verify_code.setOnClickListener(this);
        }

        // Message what 0 starts an AppT0Request with the stored dateTime and the card number from
        // app.getPan(); other message codes are ignored.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        AppT0Request appT0Request = new AppT0Request(getActivity(), tradeItem.referenceNo, dateTime,
                                app.getPan());
                        // Passing the fragment as callback delivers the result to onSuccess or
                        // onFailure below.
                        asyncTask = new NetAsyncTask(getActivity(), appT0Request, TradeDetailFragment.this, false, "",
                                getString(R.string.waiting));
                        asyncTask.startTask();
                        break;

                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };

        return Layout;
    }

    @Override
    public void onResume() {
        // Clears the guard after returning from the map activity so the map can be opened again.
        navigating = false;
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == btn_verify_code) {
            // Hides the soft keyboard before validating, so the toast or progress is not covered.
            hideKeyboard(phoneTextEdit);

            String mobileNo = phoneTextEdit.getText().toString();
            // The whole text must be 11 digits starting with 1 and then 3, 5, 8 or 7.
            // "13812345678" passes; "14812345678" shows the invalid-number toast and sends
            // nothing.
            if (!mobileNo.matches("^1[3587]\\d{9}")) {
                Toast.makeText(getActivity(), getString(R.string.invalidate_phone_number), Toast.LENGTH_LONG).show();
            } else {
                // getOrderId from the base class supplies the id sent with the SMS request
                // alongside the trade's reference number and time.
                String verifyId = getOrderId();
                BaseRequest sendSignRequest = new SendSignRequest(getActivity(), verifyId, mobileNo,
                        tradeItem.referenceNo, tradeItem.tradeDateTime);
                asyncTask = new NetAsyncTask(getActivity(), sendSignRequest, this, true, "",
                        getString(R.string.waiting));
                asyncTask.startTask();
            }
        } else if (v == btn_ti_xian) {
            Float.valueOf(tradeItem.amount).floatValue();
            // 如果是当天
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String curDate = sdf.format(new Date());
            sdf = new SimpleDateFormat("HH:mm:ss");
            String endTime = sdf.format(new Date());

            // 相差秒数
            long diff = Validator.parseTimeToSeconds(endTime) - Validator.parseTimeToSeconds(mTime);

            // A tap on any other day than the trade date does nothing.
            if (curDate.equals(date)) {
                // 当前时间-开始交易时间 超过2分钟
                if (diff > 120) {
                    // Fills a missing dateTime from the date argument and the current time, so
                    // AppT0Request always receives a non-empty value.
                    if (dateTime == null || "".equals(dateTime)) {
                        dateTime = date + " " + endTime;
                    }
                    AppT0Request appT0Request = new AppT0Request(getActivity(), tradeItem.referenceNo, dateTime,
                            app.getPan());
                    asyncTask = new NetAsyncTask(getActivity(), appT0Request, this, true, "",
                            getString(R.string.waiting));
                    asyncTask.startTask();
                } else {
                    // Remaining wait in whole minutes, rounded up: diff 90 gives ceil(30 / 60) = 1
                    // and diff 0 gives 2. A start time later than now makes diff negative and the
                    // wait larger.
                    long reTime = (long) Math.ceil((120 - diff) / 60f);

                    final SweetAlertDialog alertDialog = new SweetAlertDialog(getActivity());
                    alertDialog.setTitleText("提示");
                    alertDialog.setContent("数据正在同步，" + reTime + "" + "分钟后可以提现", 1);
                    alertDialog.show();
                }
            }
        } else if (v == mapImage) {
            // The first tap sets the guard; further taps are ignored until onResume clears it.
            if (!navigating) {
                navigating = true;
                Intent intent = new Intent(getActivity(), BaiDuMap.class);
                intent.putExtra("longitude", tradeItem.longitude);
                intent.putExtra("latitude", tradeItem.latitude);
                startActivity(intent);
            }
        } else if (v == m_mapImage) {
            if (!navigating) {
                navigating = true;
                Intent intent = new Intent(getActivity(), BaiDuMap.class);
                intent.putExtra("longitude", tradeItem.longitude);
                intent.putExtra("latitude", tradeItem.latitude);
                startActivity(intent);
            }

        }
    }

    /**
     * Called with the finished request. Success is split by request type; failures show the server
     * message unless the code is "t" or "n".
     */
    @Override
    public void onSuccess(BaseRequest httpRequest) {
        super.onSuccess(httpRequest);
        if (httpRequest.isSuccess()) {
            if (httpRequest instanceof SendSignRequest) {
                // Clearing the field fires the TextWatcher, which recomputes the send button from
                // the empty text.
                phoneTextEdit.setText("");
                hideKeyboard(phoneTextEdit);
                Toast.makeText(getActivity(), getString(R.string.send_success), Toast.LENGTH_LONG).show();
            } else if (httpRequest instanceof AppT0Request) {
                // The loading dialog is dismissed if showing and then replaced by a fresh one, a
                // pattern repeated on every result path.
                if (loadingDialog != null) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }
                loadingDialog = createLoadingDialog(getActivity(), "正在进行坐标转换...");

                final SweetAlertDialog alertDialog = new SweetAlertDialog(getActivity());
                alertDialog.setTitleText(getString(R.string.app_name));
                alertDialog.setContent(httpRequest.getMsg(), 2);
                alertDialog.show();
                alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        alertDialog.dismiss();
                    }
                }, "1");

            }
        } else {
            if (loadingDialog != null) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
            loadingDialog = createLoadingDialog(getActivity(), "正在进行坐标转换...");
            // Codes "t" and "n" suppress the dialog; any other failure code shows the server
            // message.
            if (!httpRequest.getCode().equals("t") && !httpRequest.getCode().equals("n")) {
                final SweetAlertDialog alertDialog = new SweetAlertDialog(getActivity());
                alertDialog.setTitleText(getString(R.string.app_name));
                alertDialog.setContent(httpRequest.getMsg(), 1);
                alertDialog.show();
                alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        alertDialog.dismiss();
                    }
                }, "1");
            }
        }
    }

    /**
     * Network failure: the loading dialog is reset, a fixed network error message is shown, and
     * only then does the base handling run.
     */
    @Override
    public void onFailure() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
        loadingDialog = createLoadingDialog(getActivity(), "正在进行坐标转换...");

        final SweetAlertDialog alertDialog = new SweetAlertDialog(getActivity());
        alertDialog.setTitleText(getString(R.string.app_name));
        alertDialog.setContent("网络异常，请稍候再试。", 1);
        alertDialog.show();
        alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                alertDialog.dismiss();
            }
        }, "1");
        super.onFailure();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds a full-screen dialog with an animated image sized from the screen width. The context
     * is cast to Activity, so any other Context type throws a ClassCastException.
     */
    private static Dialog createLoadingDialog(Context context, String msg) {

        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // 得到屏幕宽度
        int screenWidth = dm.widthPixels;
        // 得到手机屏高
        int screenHeigth = dm.heightPixels;

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.loading_dialog, null);
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
        LinearLayout layoutImg = (LinearLayout) v.findViewById(R.id.layout_content_dialog);
        ImageView img = (ImageView) v.findViewById(R.id.img);
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);

        // Copies the current params into LinearLayout.LayoutParams so width and height can be
        // overridden below.
        ViewGroup.MarginLayoutParams iparams = new ViewGroup.MarginLayoutParams(img.getLayoutParams());
        ViewGroup.MarginLayoutParams lparams = new ViewGroup.MarginLayoutParams(layoutImg.getLayoutParams());
        LinearLayout.LayoutParams layoutlparams = new LinearLayout.LayoutParams(lparams);
        LinearLayout.LayoutParams layoutiparams = new LinearLayout.LayoutParams(iparams);
        // The container is a square of a quarter of the screen width and the image a square of
        // width/5 - width/30, using integer division. On a 1080-pixel-wide screen that is 270 and
        // 216 - 36 = 180.
        layoutlparams.height = screenWidth / 4;
        layoutlparams.width = screenWidth / 4;

        layoutiparams.width = screenWidth / 5 - screenWidth / 30;
        layoutiparams.height = screenWidth / 5 - screenWidth / 30;
        img.setLayoutParams(layoutiparams);
        layoutImg.setLayoutParams(layoutlparams);

        // 初始化动画
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
        // 设置动画
        img.startAnimation(hyperspaceJumpAnimation);
        tipTextView.setText(msg);

        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog

        // The dialog can be closed with the back key or by a touch outside its content.
        loadingDialog.setCancelable(true);// 可以用“返回键”取消
        loadingDialog.setCanceledOnTouchOutside(true);// 点击黑色区域可关闭
        // The dialog content is sized to the full screen width and height measured above.
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(screenWidth // 设置布局
                , screenHeigth));

        return loadingDialog;

    }
}
