/*
 * On each ACTION_DOWN while the layout is enabled, the touch point is stored and a 400 ms animator
 * runs progress from 0 to 1, redrawing each frame; dispatchDraw then paints a white circle over
 * the children that grows from that point while it fades out.
 */
package com.valvitix.pos.bundle.utils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * A LinearLayout that, while enabled, answers a touch with a light circle spreading over its
 * children from the point touched.
 */
public final class RevealLayout extends LinearLayout {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float centerX;
	private float centerY;
	/**
	 * Starts at 1 so no circle is drawn before the first touch; any value below 1 means an
	 * animation is running.
	 */
	private float progress = 1f;

	public RevealLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(0xffffffff);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (isEnabled() && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			centerX = event.getX();
			centerY = event.getY();
			ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(400);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					progress = (Float) animation.getAnimatedValue();
					invalidate();
				}
			});
			animator.start();
		}
		// The event is passed on unchanged, so the children still receive the touch.
		return super.dispatchTouchEvent(event);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (progress < 1f) {
			// Alpha falls linearly from 96 to 0: at progress 0.5 it is 48.
			paint.setAlpha((int) (96 * (1f - progress)));
			// At progress 1 the radius equals the view's diagonal, so the circle covers every
			// corner from any start point; a 300 by 400 view gives 500.
			canvas.drawCircle(centerX, centerY, progress * (float) Math.hypot(getWidth(), getHeight()), paint);
		}
	}
}
