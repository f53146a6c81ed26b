package com.valvitix.pos.bundle.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A pad to sign on with a finger. The strokes go into a transparent bitmap, which getBitmap
 * hands out.
 */
public class SignaturePad extends View {

	public interface OnSignedListener {
		/** A stroke has been drawn. */
		void onSigned();

		/** The pad has been wiped. */
		void onCleared();
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap bitmap;
	private Canvas bitmapCanvas;
	private float lastX;
	private float lastY;
	private OnSignedListener listener;

	public SignaturePad(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
	}

	public void setOnSignedListener(OnSignedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		Bitmap old = bitmap;
		bitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
		bitmapCanvas = new Canvas(bitmap);
		if (old != null) {
			bitmapCanvas.drawBitmap(old, 0, 0, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			bitmapCanvas.drawPoint(x, y, paint);
			break;
		case MotionEvent.ACTION_MOVE:
			bitmapCanvas.drawLine(lastX, lastY, x, y, paint);
			break;
		case MotionEvent.ACTION_UP:
			bitmapCanvas.drawLine(lastX, lastY, x, y, paint);
			if (listener != null) {
				listener.onSigned();
			}
			break;
		default:
			return false;
		}
		lastX = x;
		lastY = y;
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
	}

	/** Wipes the pad and tells the listener. */
	public void clear() {
		if (bitmap != null) {
			bitmap.eraseColor(Color.TRANSPARENT);
		}
		invalidate();
		if (listener != null) {
			listener.onCleared();
		}
	}

	/** The signature on a transparent background, as large as the pad. */
	public Bitmap getBitmap() {
		if (bitmap == null) {
			onSizeChanged(getWidth(), getHeight(), 0, 0);
		}
		return bitmap;
	}
}
