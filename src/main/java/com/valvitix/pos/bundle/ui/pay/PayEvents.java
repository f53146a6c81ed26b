package com.valvitix.pos.bundle.ui.pay;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valvitix.pos.bundle.BaseFragment;

/**
 * The pay screen of payType 1 (quick pay without a reader). BankCardAddFragment sets pageClosed
 * when its page goes away and posts what 2 to handler once a quick payment has gone through;
 * either one ends this screen when it shows again.
 */
public final class PayEvents extends BaseFragment {
    public static boolean pageClosed;
    /** Made here so that BankCardAddFragment can post to it before this screen was ever shown. */
    public static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                pageClosed = true;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        if (pageClosed) {
            pageClosed = false;
            getActivity().finish();
        }
    }
}
