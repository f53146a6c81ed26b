/*
 * Collects an identity-card number for the phone number passed in the fragment arguments, checks
 * its format as it is typed, and submits it to the server. A text watcher trims the input to 18
 * characters and stores a Boolean validity flag in the input's tag. updateCommitState reads that
 * tag to enable or disable the commit button. A click sends a VerifyIdentityNoRequest through
 * NetAsyncTask with this fragment as the callback, so the result arrives in onSuccess or
 * onFailure. The canCommit flag and the disabled button block repeat submissions until an error
 * dialog's confirm button restores them.
 */
package com.valvitix.pos.bundle.ui.login;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvitix.pos.bundle.BaseFragment;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.VerifyIdentityNoRequest;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;

/**
 * 身份验证
 */
public class IdentityVerifyFragment extends BaseFragment {
	private View rootView;
	private EditText idNumberInput;// 身份证号
	private Button commitButton;// 提交按钮
	private String phone;// 手机号
	private boolean canCommit = true;// 是否可以提交，防止连续提交多次

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.forgot_password, container, false);
		initTitleBar(rootView.findViewById(R.id.vg_actionbar));
		titleText.setText("身份证");
		View id = rootView.findViewById(R.id.vg_phone_number);
		View verifycode = rootView.findViewById(R.id.vg_verifycode);
		TextView idNoText = (TextView) id.findViewById(R.id.tv_text);
		ImageView image = (ImageView) id.findViewById(R.id.iv_icon);
		image.setVisibility(View.GONE);
		image.setImageResource(R.drawable.ic_edittext_phonenumber_normal);
		idNoText.setText("身份证号");
		idNumberInput = (EditText) id.findViewById(R.id.et_edit);
		idNumberInput.setId(10000);
		idNumberInput.setHint("身份证号为15或18位");
		// The password variation masks the number on screen while it is typed.
		idNumberInput.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// Only the one input row is used on this screen, so the verification-code row is hidden.
		verifycode.setVisibility(View.GONE);
		commitButton = (Button) rootView.findViewById(R.id.btn_commit);
		commitButton.setOnClickListener(this);

		// The arguments must hold "phone". It is passed unchanged to the request and to the next
		// screen.
		phone = getArguments().getString("phone");
		idNumberInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Deleting a character edits the Editable, which fires this callback again. A
				// paste of 20 characters therefore shrinks to 19 and then to 18 before validation
				// settles.
				if (s.toString().length() > 18) {
					s = s.delete(18, 19);
				}
				// The result is kept in the tag so that updateCommitState can read it without
				// running the patterns again.
				if (isValidIdNumber(s.toString())) {
					// 满足规则，显示为可用状态
					idNumberInput.setTag(true);
				} else {
					// 不满足规则，显示为不可用状态，
					idNumberInput.setTag(false);
					idNumberInput.setError(s.length() + "");
				}
				updateCommitState();
			}
		});
		// 显示键盘
		showKeyboard(idNumberInput);
		// 光标放在最右边
		idNumberInput.setSelection(idNumberInput.length());
		return rootView;
	}

	/**
	 * 验证身份证号码格式是否合规<br>
	 * 
	 * 15位身份证号码：（1-2）省、自治区、直辖市代码；（3-4）地级市、盟、自治州代码；（5-6）县、县级市、区代码；
	 * （7-12）出生年月日；（13-15）顺序类编号，无法验证；<br>
	 * 
	 * 18位身份证号码：（1-2）省、自治区、直辖市代码；（3-4）地级市、盟、自治州代码；（5-6）县、县级市、区代码；（7
	 * -14）出生年月日；（15-17）顺序类编号，无法验证；（18）校验码；<br>
	 */
	public static boolean isValidIdNumber(String idNumber) {
		// Checks format only: 15 digits, 18 digits, or 17 digits plus an x or X. The date and
		// check digit are not verified.
		if ((idNumber.matches("[0-9]{17}[xX]") || // 18位身份证结尾带x
				idNumber.matches("[0-9]{15}") || // 15位身份证号
		idNumber.matches("[0-9]{18}"))) {// 18位完全由数字组成
			// matches() must cover the whole string, so "12345678901234567X" returns true, while
			// 16 digits match none of the patterns and fall through to false.
			return true;
		}
		return false;
	}

	String[] checkCodes = new String[] { "1", "0", "x", "9", "8", "7", "6", "5", "4", "3", "2" };
    String[] weights = new String[] { "7", "9", "10", "5", "8", "4", "2", "1", "6", "3", "7", "9", "10", "5", "8", "4", "2" };

	/**
	 * 更新提交按钮状态
	 */
	public final void updateCommitState() {
		// A null tag, before any text change has run, counts as invalid, so the button stays
		// disabled.
		Boolean idNumber = idNumberInput.getTag() != null ? (Boolean) idNumberInput
				.getTag() : false;
		commitButton.setEnabled(idNumber);
		if (!commitButton.isEnabled()) {
			commitButton.setTextColor(Color.parseColor("#2b000000"));
		} else {
			commitButton.setTextColor(Color.parseColor("#ffffff"));
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == commitButton) {
			if (canCommit) {
				// Both the flag and the button are switched off before the request starts, so taps
				// during the network call do nothing.
				canCommit = false;
				commitButton.setEnabled(false);
				VerifyIdentityNoRequest request = new VerifyIdentityNoRequest(
						getActivity(), phone, idNumberInput.getText()
								.toString());
				// Passing this fragment as the listener routes the response to onSuccess or
				// onFailure below.
				asyncTask = new NetAsyncTask(getActivity(), request, this,
						true, null, getString(R.string.waiting));
				asyncTask.startTask();
			}
		}
	}

	@Override
	public final void onSuccess(BaseRequest request) {
		// The superclass handling runs before the result is examined.
		super.onSuccess(request);
		// The cast requires the host activity to be LoginActivity. On success the guard is not
		// reset, because the screen moves on.
		if (request.isSuccess()) {
			// 成功，进入下一步
			((LoginActivity) getActivity()).showTypePhoneFragment(1, phone);
		} else if (!request.getCode().equals("t")
				&& !request.getCode().equals("n")) {
			// 错误状态
			final SweetAlertDialog alertDialog = new SweetAlertDialog(
					getActivity());
			alertDialog.setTitleText(getString(R.string.app_name));
			alertDialog.setContentText(request.getMsg(), 1);
			alertDialog.show();
			alertDialog.setConfirmClickListener(
					new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							alertDialog.dismiss();
							// Resetting both the flag and the button lets the user correct the
							// number and submit again.
							canCommit = true;
							commitButton.setEnabled(true);
						}
					}, "1");
		}
	}

	@Override
	public final void onFailure() {
		final SweetAlertDialog alertDialog = new SweetAlertDialog(
				getActivity());
		alertDialog.setTitleText(getString(R.string.app_name));
		alertDialog.setContentText("网络异常，请稍候再试。", 1);
		alertDialog.show();
		alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				alertDialog.dismiss();
				// As in onSuccess, confirming the dialog is the only step here that allows another
				// submission.
				canCommit = true;
				commitButton.setEnabled(true);
			}
		}, "1");
		// The superclass failure handling runs only after the dialog has been shown.
		super.onFailure();
	}
}
