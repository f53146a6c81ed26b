package com.valvitix.pos.bundle.ui.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valvitix.pos.bundle.R;

/**
 * The app's alert dialog: a title, a message with an icon, a confirm button and, once a cancel
 * listener is set, a cancel button. Type 6 adds an input field, type 7 the input field and the
 * verify-code button, type 9 asks a yes/no question and shows both buttons from the start.
 * The int given with the message picks its icon: 0 none, 1 error, 2 success, 3 warning.
 * Each setter has the two names the screens call it by.
 */
public class SweetAlertDialog extends Dialog implements View.OnClickListener {

	/** The verify-code button of the type 7 dialog created last. */
	public static Button verifyCodeButton;

	private static final int[] ICON_COLORS = { 0, 0xffe74c3c, 0xff62c42c, 0xfff0ad4e };

	private final TextView titleView;
	private final View iconView;
	private final TextView contentView;
	private final EditText inputEdit;
	private final Button verifyButton;
	private final Button confirmButton;
	private final Button cancelButton;
	private OnSweetClickListener confirmListener;
	private OnSweetClickListener cancelListener;
	private OnSweetClickListener verifyCodeListener;

	/**
	 * Called by the buttons. Without a listener the confirm and cancel buttons close the dialog.
	 */
	public interface OnSweetClickListener {
		void onClick(SweetAlertDialog dialog);
	}

	public SweetAlertDialog(Context context) {
		this(context, 0);
	}

	public SweetAlertDialog(Context context, int type) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sweet_alert_dialog);
		titleView = (TextView) findViewById(R.id.sweet_title);
		iconView = findViewById(R.id.sweet_icon);
		contentView = (TextView) findViewById(R.id.sweet_content);
		inputEdit = (EditText) findViewById(R.id.sweet_input);
		verifyButton = (Button) findViewById(R.id.sweet_verify_code);
		confirmButton = (Button) findViewById(R.id.sweet_confirm);
		cancelButton = (Button) findViewById(R.id.sweet_cancel);
		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		verifyButton.setOnClickListener(this);
		if (type == 6 || type == 7) {
			findViewById(R.id.sweet_input_row).setVisibility(View.VISIBLE);
		}
		if (type == 7) {
			verifyCodeButton = verifyButton;
		}
		if (type == 9) {
			cancelButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == verifyButton) {
			if (verifyCodeListener != null) {
				verifyCodeListener.onClick(this);
			}
			return;
		}
		OnSweetClickListener listener = v == confirmButton ? confirmListener : cancelListener;
		if (listener != null) {
			listener.onClick(this);
		} else {
			dismiss();
		}
	}

	public void setTitleText(String title) {
		titleView.setText(title);
	}

	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	public void setContentText(String content, int iconType) {
		contentView.setText(content);
		GradientDrawable icon = new GradientDrawable();
		icon.setShape(GradientDrawable.OVAL);
		icon.setColor(ICON_COLORS[iconType]);
		iconView.setBackground(icon);
		iconView.setVisibility(iconType == 0 ? View.GONE : View.VISIBLE);
	}

	public void setContent(String content, int iconType) {
		setContentText(content, iconType);
	}

	public void setConfirmText(String text) {
		confirmButton.setText(text);
	}

	public void setCancelText(String text) {
		cancelButton.setText(text);
	}

	/** The tag ("1" at every call) is not used. */
	public void setConfirmClickListener(OnSweetClickListener listener, String tag) {
		confirmListener = listener;
	}

	public void setConfirmButton(OnSweetClickListener listener, String tag) {
		setConfirmClickListener(listener, tag);
	}

	public void setCancelClickListener(OnSweetClickListener listener) {
		cancelListener = listener;
		cancelButton.setVisibility(View.VISIBLE);
	}

	public void setCancelButton(OnSweetClickListener listener) {
		setCancelClickListener(listener);
	}

	/** Shows the verify-code button, which stays hidden until a listener is set. */
	public void setVerifyCodeClickListener(OnSweetClickListener listener, String tag) {
		verifyCodeListener = listener;
		verifyButton.setVisibility(View.VISIBLE);
	}

	public EditText getEditText() {
		return inputEdit;
	}

	public EditText getInputEdit() {
		return inputEdit;
	}
}
