/*
 * A list footer, inflated from a layout, whose hint text and progress bar follow a numeric state.
 * Its content area can be collapsed or pushed up by a bottom margin.
 */
package com.valvitix.pos.bundle.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvitix.pos.bundle.R;

public final class XListFooter extends LinearLayout {
	
	private Context context;
	private View contentView;
	private View progressView;
	private TextView hintView;

	public XListFooter(Context context) {
		super(context);
		this.context = context;
		initView();
	}
	
	private void initView() {
		// The layout is inflated without a parent and then added, so the layout params set next
		// decide its width and height.
		LinearLayout moreView = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.xlistview_footer, null);
		addView(moreView);
		moreView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		contentView = moreView.findViewById(R.id.xlistview_footer_content);
		progressView = moreView.findViewById(R.id.xlistview_footer_progressbar);
		hintView = (TextView)moreView.findViewById(R.id.xlistview_footer_hint_textview);
	}
	
	/**
	 * Change the footer state, including PULL_TO_LOAD_MORE(0)、RELEASE_TO_LOAD(1)、LOADING(2).
	 * @param state
	 */
	public final void setState(int state) {
		// Both views are hidden first, so each branch turns on only what it needs. Any state other
		// than 1 or 2 shows the pull-to-load-more hint.
		hintView.setVisibility(View.INVISIBLE);
		progressView.setVisibility(View.INVISIBLE);
		
		if (state == 1) { // RELEASE_TO_LOAD
            hintView.setVisibility(VISIBLE);
            hintView.setText(R.string.xlistview_footer_hint_ready);
		} else if (state == 2) { // LOADING
            hintView.setVisibility(VISIBLE);
            progressView.setVisibility(VISIBLE);
            hintView.setText(R.string.xlistview_header_hint_loading);
		} else { // PULL_TO_LOAD_MORE
            hintView.setVisibility(VISIBLE);
            hintView.setText(R.string.xlistview_footer_hint_normal);
		}
	}
	
	/**
	 * set margin between foot and body in pixel
	 * @param height
	 */
	public final void setBottomMargin(int height) {
		// A negative height is ignored and the current margin is kept.
		if (height < 0) {
			return;
		}
		// The cast requires the content view's layout params to be LinearLayout.LayoutParams,
		// which holds when its parent is a LinearLayout.
		LayoutParams lp = (LayoutParams)contentView.getLayoutParams();
		lp.bottomMargin = height;
		contentView.setLayoutParams(lp);
	}
	
	/**
	 * get margin between foot and body
	 * @return
	 */
	public final int getBottomMargin() {
		LayoutParams lp = (LayoutParams)contentView.getLayoutParams();
		return lp.bottomMargin;
	}
	
	/**
	 * hide footer content (hint and progressbar)
	 */
	public final void hideContent() {
		LayoutParams layoutParams = (LayoutParams)contentView.getLayoutParams();
		// A height of 0 collapses the content while the footer itself stays in place. showContent
		// undoes this by restoring WRAP_CONTENT.
		layoutParams.height = 0;
		contentView.setLayoutParams(layoutParams);
	}
	
	public final void showContent() {
		LayoutParams lp = (LayoutParams)contentView.getLayoutParams();
		lp.height = LayoutParams.WRAP_CONTENT;
		contentView.setLayoutParams(lp);
	}

}
