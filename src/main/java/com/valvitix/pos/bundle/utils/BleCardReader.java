package com.valvitix.pos.bundle.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;
import android.text.TextUtils;

import com.itron.android.bluetooth.BleController;
import com.itron.android.bluetooth.CardInfo;
import com.itron.android.bluetooth.DeviceSearchListener;
import com.valvitix.pos.bundle.MyApplication;
import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.AuthenticationVerifyRequest;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.NameListRequest;
import com.valvitix.pos.bundle.ui.home.CardVerifyFragment;
import com.valvitix.pos.bundle.ui.pay.BluetoothFragment;
import com.valvitix.pos.bundle.ui.pay.PayActivity;
import com.valvitix.pos.bundle.ui.pay.SwipeCardFragment;

/**
 * Drives the itron BLE card reader (the "AC" terminals) through the SDK's BleController: search,
 * open, key renewal and card reads. openDevice, renewKey and startTransaction wait on the reader,
 * so the screens call them off the main thread; what follows a read runs on the main thread. A
 * read for a sale ("00") or a balance inquiry ("31") opens the PIN pad (PasswordInputFragment) in
 * the pay screen, a sale above the trade limit only after the real-name check. A read for a card
 * verification ("21") goes to that check alone, and CardVerifyFragment shows its answer.
 */
public final class BleCardReader implements NetAsyncTask.NetHttpResponseHandler {
    /** The key PasswordInputFragment encrypts the itron card numbers with. */
    private static final String CARD_KEY = "25200003";

    public static BleController bleController;
    /** Trade code of the last read: "00" sale, "31" balance inquiry, "21" card verification. */
    public static String transactionType = "";
    /** The pay screen that waits for the card; PayActivity sets it with the swipe prompt. */
    public static Activity activity;

    private final MyApplication app;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private NetAsyncTask netTask;
    /** The card under the real-name check and the PIN pad's arguments for it. */
    private NameListRequest.NameListEntry entry;
    private Bundle cardArgs;

    public BleCardReader(Context context) {
        app = (MyApplication) context.getApplicationContext();
        bleController = new BleController(app);
    }

    public void searchDevices(DeviceSearchListener listener) {
        bleController.searchDevices(listener);
    }

    public void stopSearch() {
        bleController.stopSearch();
    }

    /** Returns 0 once the reader is open. */
    public int openDevice(String identifier) {
        return bleController.openDevice(identifier);
    }

    public void closeDevice() {
        bleController.closeDevice();
    }

    public void releaseDevice() {
        bleController.release();
    }

    /** Loads a new working key and tells BluetoothFragment: 8 starts the trade, 11 offers a retry. */
    public void renewKey() {
        Message message = new Message();
        message.what = bleController.renewKey() == 0 ? 8 : 11;
        BluetoothFragment.handler.sendMessage(message);
    }

    /**
     * Reads a card for an amount in yuan (empty for a verification) and a trade code, then goes on
     * as the class comment says. Without a card read the pay screen closes.
     */
    public void startTransaction(final String amount, final String tradeCode, final String productName) {
        transactionType = tradeCode;
        final CardInfo card = bleController.readCard(amount, tradeCode);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onCardRead(card, amount, tradeCode, productName);
            }
        });
    }

    private void onCardRead(CardInfo card, String amount, String tradeCode, String productName) {
        if (card == null) {
            Toast.makeText(app, "读卡失败，请重新交易", Toast.LENGTH_LONG).show();
            PayActivity.handler.sendEmptyMessage(0);
            return;
        }
        cardArgs = new Bundle();
        cardArgs.putString("amount", amount);
        cardArgs.putString("pan", card.pan);
        cardArgs.putInt("type_card", card.cardType);
        cardArgs.putString("cardexpiryDate", card.expiryDate);
        cardArgs.putString("random", card.random);
        cardArgs.putString("track2", card.track2);
        cardArgs.putString("wenty_three", card.panSequence);
        cardArgs.putString("fidfive", card.icData);
        cardArgs.putString("ksn", app.getSessionToken());
        cardArgs.putString("commodity_name", productName);
        if ("21".equals(tradeCode)
                || "00".equals(tradeCode) && !TextUtils.isEmpty(app.getTradeAmount()) && Float.valueOf(amount) > Float.valueOf(app.getTradeAmount())) {
            verifyCard(card.pan);
        } else {
            ((PayActivity) activity).showPayFragment(cardArgs);
        }
    }

    /** The real-name check of the card, as the other readers' helpers send it. */
    private void verifyCard(String pan) {
        String cardNo = "";
        try {
            cardNo = CryptoUtils.encrypt(pan, CARD_KEY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        entry = new NameListRequest.NameListEntry();
        entry.noUsing20 = "itron";
        entry.cardNo = cardNo;
        entry.pan = pan;
        entry.userName = app.getOrderId();
        AuthenticationVerifyRequest.AuthenticationInput input = new AuthenticationVerifyRequest.AuthenticationInput();
        input.cardNum = cardNo;
        input.noUsing20 = "itron";
        input.userName = app.getOrderId();
        netTask = new NetAsyncTask(activity, new AuthenticationVerifyRequest(activity, input), this, false, null, null);
        netTask.startTask();
        SwipeCardFragment.swipeHandler.sendEmptyMessage(0);
    }

    @Override
    public void onSuccess(BaseRequest request) {
        SwipeCardFragment.swipeHandler.sendEmptyMessage(1);
        if ("21".equals(transactionType)) {
            if (request.isSuccess()) {
                PayActivity.handler.sendEmptyMessage(0);
                CardVerifyFragment.uiHandler.sendMessage(Message.obtain(null, 2, request.getMsg()));
            } else {
                // The swipe screen hands the card to CardVerifyFragment and closes.
                SwipeCardFragment.swipeHandler.sendMessage(Message.obtain(null, 2, entry));
            }
        } else if (request.isSuccess()) {
            ((PayActivity) activity).showPayFragment(cardArgs);
        } else {
            SwipeCardFragment.showRealNameDialog(request.getMsg(), 0, entry, cardArgs);
        }
    }

    @Override
    public void onFailure() {
        SwipeCardFragment.swipeHandler.sendEmptyMessage(1);
        if ("21".equals(transactionType)) {
            PayActivity.handler.sendEmptyMessage(0);
            CardVerifyFragment.uiHandler.sendMessage(Message.obtain(null, 3, "网络异常，请稍候再试"));
        } else {
            SwipeCardFragment.showNetworkError();
        }
    }

    @Override
    public void onCancel2() {
    }
}
