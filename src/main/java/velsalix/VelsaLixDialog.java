/*
 * An Android Dialog that hosts the VelsaLix PIN pad and passes on its three callbacks to its own
 * listener. The constructor only stores the context, Smit, options and listener. onCreate builds a
 * new VelsaLix from them, wires keyBoardListener to it, and sizes the window full width at the
 * bottom of the screen. The dialog is made non-cancelable, so the caller's listener has to dismiss
 * it. A null listener makes every callback a silent no-op.
 */
package velsalix;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import smit.app.lib.Smit;

/**
 * 输入密码的键盘视图；里面放置的是SafeKeyBoard安全控件
 * 
 */
public class VelsaLixDialog extends Dialog {
	public interface OnVelsaLixDialogListener {
		void OnOkButtonPressed(String PinInfo);

		void OnBackButtonPressed();

		void OnWrongPasswdLength();
	}

	public VelsaLixDialog(Context context, Smit smit, OnVelsaLixDialogListener listener) {
		// The 0 is passed to Dialog as the theme resource, which selects the default dialog theme,
		// and the null options make VelsaLix use its defaults.
		this(context, smit, listener, null, 0);
	}

	public VelsaLixDialog(Context context, Smit smit,
			OnVelsaLixDialogListener listener, VelsaLix.AttributeOption ao, int defStyle) {
		super(context, defStyle);
		this.context = context;
		this.listener = listener;
		this.smit = smit;
		this.attributeOption = ao;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The pad is created here rather than in the constructor, using the fields stored there.
		VelsaLix sk = new VelsaLix(this.context, this.smit,
				this.attributeOption);
		sk.setOnVelsaLixListener(this.keyBoardListener);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(sk);

		// 调整对话框的位置和长宽
		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
		p.width = WindowManager.LayoutParams.MATCH_PARENT;
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialogWindow.setGravity(Gravity.BOTTOM);
		dialogWindow.setAttributes(p);// 设置生效
		// The back key and touches outside the dialog do not close it.
		setCancelable(false);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public void setVelsaLixDialogListener(OnVelsaLixDialogListener listener) {
		this.listener = listener;
	}

	/**
	 * The listener field is read at call time, so a later setVelsaLixDialogListener call takes
	 * effect at once.
	 */
	private VelsaLix.OnVelsaLixListener keyBoardListener = new VelsaLix.OnVelsaLixListener() {
		public void OnBackButtonPressed() {
			if (VelsaLixDialog.this.listener != null) {
				VelsaLixDialog.this.listener.OnBackButtonPressed();
			}
		}

		public void OnOkButtonPressed(String PinInfo) {
			if (VelsaLixDialog.this.listener != null) {
				VelsaLixDialog.this.listener
						.OnOkButtonPressed(PinInfo);
			}
		}

		@Override
		public void OnWrongPasswdLength() {
			if (VelsaLixDialog.this.listener != null) {
				VelsaLixDialog.this.listener.OnWrongPasswdLength();
			}
		}

	};
	private Context context;
	/**
	 * Read on every callback, so it can be replaced at any time and may be null.
	 */
	private OnVelsaLixDialogListener listener = null;
	private VelsaLix.AttributeOption attributeOption;
	private Smit smit;
}
