/*
 * Records the tapped row of the activity's merchant list as its selectedMerchant and that
 * merchant's posSn as currentMerchantNo. It then notifies the adapter so the list redraws, and pos
 * must index merchantList.
 */
package com.valvitix.pos.bundle.ui.home;

import android.view.View;
import android.widget.AdapterView;

final class MerchantItemClickListener implements AdapterView.OnItemClickListener {

    final HomePageActivity activity;

    MerchantItemClickListener(final HomePageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(final AdapterView<?> parent,
                            final View view, final int pos, final long id) {
        activity.selectedMerchant = activity.merchantList.get(pos);
        activity.currentMerchantNo = activity.merchantList.get(pos).posSn;
        activity.merchantAdapter.notifyDataSetChanged();
    }
}
