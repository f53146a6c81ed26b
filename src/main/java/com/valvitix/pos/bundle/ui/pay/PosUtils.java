package com.valvitix.pos.bundle.ui.pay;

import com.valvitix.pos.bundle.MyApplication;
import com.valvitix.pos.bundle.utils.AppInitializer;

/**
 * Static access for the quick-pay screens to what MyApplication holds: the logged-in user (its
 * orderId, as the other screens send it as userName) and the bank of the card in hand.
 */
public final class PosUtils {
    private static MyApplication app() {
        return (MyApplication) AppInitializer.getInstance().getContext();
    }

    public static String getUserName() {
        return app().getOrderId();
    }

    public static void setBankName(String bankName) {
        app().setBankName(bankName);
    }
}
