/*
 * A pull-to-refresh list header. Callers set its visible height through setVisibleHeight, and its
 * arrow, hint and progress bar follow a three-value state. The container starts at height 0, so
 * the header stays hidden until a caller grows it.
 */
package com.valvitix.pos.bundle.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvitix.pos.bundle.R;

public final class XListHeader extends LinearLayout {
	private LinearLayout container;
	private ImageView arrowView;
	private TextView hintView;
    private ProgressBar progressBar;
	
	private int state;
	private final int fullRotation;
	private Animation rotateUpAnimation;
	private Animation rotateDownAnimation;

	public XListHeader(Context context) {
		super(context);
		state = 0; // NORMAL
		fullRotation = 180;
		initView(context);
	}
	
	private void initView(Context context) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0);
		container = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
		addView(container, lp);
		setGravity(Gravity.BOTTOM);
		
		arrowView = (ImageView)findViewById(R.id.xlistview_header_arrow);
		hintView = (TextView)findViewById(R.id.xlistview_header_hint_textview);
        progressBar=(ProgressBar) findViewById(R.id.xlistview_header_progressbar);
        // Both animations turn the arrow 180 degrees about its centre over 180 ms. setFillAfter
        // keeps the final angle, so the arrow stays flipped until the reverse animation runs or
        // clearAnimation is called.
        rotateUpAnimation = new RotateAnimation(0.0f, -fullRotation, 
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateUpAnimation.setDuration(180);
        rotateUpAnimation.setFillAfter(true);
        rotateDownAnimation = new RotateAnimation(-fullRotation, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateDownAnimation.setDuration(180);
        rotateDownAnimation.setFillAfter(true);
	}
	
	/** 
	 * 设置状态，有三种状态：正常状态(0)、松手即可刷新状态(1)、正在刷新中状态(2)
	 *  
	 * @param state 状态码值
	 */  
	public final void setState(int state) {
		// Repeating the current state returns early, so repeated calls do not restart an
		// animation.
		if (state == this.state) {
			return ;
		}
        if (state == 2) {
        	arrowView.clearAnimation();
            arrowView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            arrowView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }
		
		switch(state) {
		case 0: // NORMAL
			// Only the change from 1 to 0 animates the arrow back. Leaving state 2 only clears the
			// animation, because the arrow was hidden and cleared while loading.
			if (this.state == 1) {
				arrowView.startAnimation(rotateDownAnimation);
            }
			if (this.state == 2) {
                arrowView.clearAnimation();
            }
			hintView.setText(R.string.xlistview_header_hint_normal);
			break;
		case 1: // RELEASE_TO_LOAD
			 if (this.state != 1) {
                 arrowView.clearAnimation();
                 arrowView.startAnimation(rotateUpAnimation);
                 hintView.setText(R.string.xlistview_header_hint_ready);
             }
			break;
		case 2: // LOADING
			hintView.setText(R.string.xlistview_header_hint_loading);
			break;
		}

		// The stored state is updated last, because the branches above compare against the
		// previous state.
		this.state = state;
	}

	public final void setVisibleHeight(int height) { 
        // A negative height is clamped to 0, so the header collapses completely.
        if (height < 0) {
        	height = 0;
        }
        LayoutParams lp = (LayoutParams)container.getLayoutParams();
        lp.height = height;
        container.setLayoutParams(lp);
    } 
    
	public final int getVisibleHeight() { 
    	// Returns the height from the last layout pass, which can lag behind a value just set by
    	// setVisibleHeight until layout runs again.
    	return container.getHeight();
    } 
}
