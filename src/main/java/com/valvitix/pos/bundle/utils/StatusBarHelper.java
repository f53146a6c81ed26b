package com.valvitix.pos.bundle.utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

/**
 * Tints the status and navigation bars of a window that has them translucent: a view of each
 * bar's height is laid over the decor view and coloured. Each view takes the height of the
 * window's system-bar inset (top, bottom), as the screens' fitsSystemWindows padding does, so
 * it covers nothing where the window has no bar. The screens call each setter by one of
 * several names.
 */
public final class StatusBarHelper {

	private final View statusBarView;
	private final View navigationBarView;

	public StatusBarHelper(Activity activity) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		statusBarView = addBar(decor, Gravity.TOP);
		navigationBarView = addBar(decor, Gravity.BOTTOM);
		decor.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
			@Override
			public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
				setHeight(statusBarView, insets.getSystemWindowInsetTop());
				setHeight(navigationBarView, insets.getSystemWindowInsetBottom());
				return v.onApplyWindowInsets(insets);
			}
		});
	}

	private static View addBar(ViewGroup decor, int gravity) {
		View bar = new View(decor.getContext());
		bar.setVisibility(View.GONE);
		decor.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, gravity));
		return bar;
	}

	private static void setHeight(View bar, int height) {
		ViewGroup.LayoutParams params = bar.getLayoutParams();
		if (params.height != height) {
			params.height = height;
			bar.setLayoutParams(params);
		}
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
