package com.valvitix.pos.bundle.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Tints the status and navigation bars of a window that has them translucent: a view of each
 * bar's height is laid over the decor view and coloured. The screens call each setter by one of
 * several names.
 */
public final class StatusBarHelper {

	private final View statusBarView;
	private final View navigationBarView;

	public StatusBarHelper(Activity activity) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		statusBarView = addBar(decor, "status_bar_height", Gravity.TOP);
		navigationBarView = addBar(decor, "navigation_bar_height", Gravity.BOTTOM);
	}

	private static View addBar(ViewGroup decor, String heightName, int gravity) {
		Resources res = decor.getResources();
		int id = res.getIdentifier(heightName, "dimen", "android");
		View bar = new View(decor.getContext());
		bar.setVisibility(View.GONE);
		decor.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				id == 0 ? 0 : res.getDimensionPixelSize(id), gravity));
		return bar;
	}

	public final void setStatusBarTintEnabled(boolean enabled) {
		statusBarView.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public final void setNavigationBarTintEnabled(boolean enabled) {
		navigationBarView.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	/** 0 leaves the bar untinted. */
	public final void setStatusBarTintResource(int resId) {
		statusBarView.setBackgroundResource(resId);
	}

	public final void setNavigationBarTintResource(int resId) {
		navigationBarView.setBackgroundResource(resId);
	}
}
