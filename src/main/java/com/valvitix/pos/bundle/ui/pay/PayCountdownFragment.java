package com.valvitix.pos.bundle.ui.pay;

import com.valvitix.pos.bundle.BaseFragment;

/**
 * A screen that follows its activity's 60 s countdown: while it is the current fragment,
 * PayActivity and LoginActivity call updateCountdown each second and onCountdownFinished at the end.
 */
public abstract class PayCountdownFragment extends BaseFragment {
    public abstract void updateCountdown(int secondsLeft);

    public abstract void onCountdownFinished();
}
