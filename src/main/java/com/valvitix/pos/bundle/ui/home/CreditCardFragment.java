/*
 * Shows a screen whose single button opens a fixed credit-card application page in whatever app
 * handles ACTION_VIEW for it, with a toast when none can be started. The viewDestroyed flag,
 * cleared in onResume and set in onDestroyView, is what allowsBack reports.
 */
package com.valvitix.pos.bundle.ui.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.valvitix.pos.bundle.BaseFragment;
import com.valvitix.pos.bundle.R;

public final class CreditCardFragment extends BaseFragment {

    private Button applyButton;
    // view 是否是消失了的
    private boolean viewDestroyed = false;

    public CreditCardFragment() {
        viewDestroyed = false;
    }

    private View rootView;

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.credit_card, container, false);
        initTitleBar(rootView);
        titleText.setText("申请大额信用卡");
        applyButton = (Button) rootView.findViewById(R.id.btn_shen_qing);
        applyButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public final void onClick(final View v) {
        if (applyButton == v) {
            // startActivity throws when no app can handle the view intent; the catch turns any
            // exception into the toast.
            try {
                Uri uri = Uri.parse("http://cards.example/base/applyer/00000000000AAAA");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "该手机系统没有系统原生浏览器", Toast.LENGTH_SHORT).show();
            }
        }
        super.onClick(v);
    }

    @Override
    public final void onResume() {
        viewDestroyed = false;
        super.onResume();
    }

    @Override
    public final void onDestroyView() {
        viewDestroyed = true;
        super.onDestroyView();
    }

    /**
     * False while the view is showing, true once onDestroyView has run.
     */
    @Override
    public final boolean allowsBack() {
        return viewDestroyed;
    }
}
