/*
 * Hosts trade screens and chooses a fragment from the "tradeType" int in the intent extras: 0 for
 * the query list, 1 for TradeDetailFragment, 2 for TradeDetailFragment2. The static starters write
 * tradeType, and for 1 and 2 also "fromOutside", into the bundle, then launch this activity. Types
 * 1 and 2 are added only on a fresh start, because on recreation the fragment manager restores
 * them itself. Type 0 replaces the container's contents every time.
 */
package com.valvitix.pos.bundle.ui.trade;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.valvitix.pos.bundle.BaseFragmentActivity;
import com.valvitix.pos.bundle.R;

/**
 * 交易
 */
public class TradeActivity extends BaseFragmentActivity {

    /**
     * A missing key reads as 0, which selects the query list.
     */
    public int tradeType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        tradeType = bundle.getInt("tradeType");
        // replace removes any restored fragment in the container, so this branch may run even when
        // state is being restored.
        if (tradeType == 0) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            TradeQueryFragment fragment = new TradeQueryFragment();
            fragment.setArguments(bundle);
            transaction.replace(R.id.fragment_container, fragment);
            transaction.commitAllowingStateLoss();
        } else if (tradeType == 1 && savedInstanceState == null) {
            showOutsideFragment(bundle, 0);
        } else if (tradeType == 2 && savedInstanceState == null) {
            showOrderDetailFragment(bundle, 0);
        }

    }

    /**
     * The String parameter is stored under "string", while the tradeType key is always 0.
     */
    public static void startTrade(Context context, String tradeType) {
        Intent intent = newIntent(context);
        Bundle bundle = new Bundle();
        bundle.putInt("tradeType", 0);
        bundle.putString("string", tradeType);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public static void startOutsideTrade(Context context, Bundle tradeItem) {
        Intent intent = newIntent(context);
        // Writes into the caller's own bundle, so the caller sees these keys afterwards.
        tradeItem.putInt("tradeType", 1);
        tradeItem.putBoolean("fromOutside", true);
        intent.putExtras(tradeItem);
        context.startActivity(intent);
    }

    public static void startOrderDetail(Context context, Bundle tradeItem) {
        Intent intent = newIntent(context);
        tradeItem.putInt("tradeType", 2);
        tradeItem.putBoolean("fromOutside", true);
        intent.putExtras(tradeItem);
        context.startActivity(intent);
    }

    private static Intent newIntent(Context context) {
        return new Intent(context, TradeActivity.class);
    }

    /**
     * first 1 adds slide animations; onCreate passes 0, so screens opened at launch appear without
     * them.
     */
    public void showOutsideFragment(Bundle bundle, int first) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        TradeDetailFragment fragment = new TradeDetailFragment();
        fragment.setArguments(bundle);
        if (first == 1) {
            transaction.setCustomAnimations(
                    R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                    R.anim.scalex_enter, R.anim.scalex_exit);
        }
        // add rather than replace, so the new detail fragment stacks over whatever is already in
        // the container.
        transaction.add(R.id.fragment_container, fragment);
        // Only containsKey is checked, so even a false value counts; since both starters set the
        // key, only direct callers get a back-stack entry.
        if (!bundle.containsKey("fromOutside")) transaction.addToBackStack(null);
        // Allows committing after state has been saved, at the cost of the change being lost if
        // the activity is then restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Same flow as showOutsideFragment, but with TradeDetailFragment2.
     */
    public void showOrderDetailFragment(Bundle bundle, int first) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        TradeDetailFragment2 fragment = new TradeDetailFragment2();
        fragment.setArguments(bundle);
        if (first == 1) {
            transaction.setCustomAnimations(
                    R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                    R.anim.scalex_enter, R.anim.scalex_exit);
        }
        transaction.add(R.id.fragment_container, fragment);
        if (!bundle.containsKey("fromOutside")) transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }
}
