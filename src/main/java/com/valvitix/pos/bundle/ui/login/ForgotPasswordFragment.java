/*
 * Builds the forgot-password screen, where a phone field and a verification-code field each trim
 * their input and store a Boolean validity tag on the EditText, and updateCommitButton reads both
 * tags to enable the commit button. Tapping the code button starts the hosting LoginActivity's
 * countdown and sends a code request for the typed phone number. Tapping commit sends the phone
 * and code for verification. While the countdown runs, LoginActivity drives the code button
 * through updateCountdown and resetCodeButton. getActivity() is cast to LoginActivity without a
 * check, so the fragment must be hosted by one.
 */
package com.valvitix.pos.bundle.ui.login;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvitix.pos.bundle.BaseFragment;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.GetMuValidCodeRequest;
import com.valvitix.pos.bundle.net.request.VerifyPwdValidCodeRequest;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;

@SuppressLint("NewApi")
public class ForgotPasswordFragment extends BaseFragment {
	
	public static String ACTION = ForgotPasswordFragment.class.getName() + ".action";
	
	private View rootView;
	
	private Button codeButton;
	private Button commitButton;
	private EditText phoneEdit;
	private EditText codeEdit;
	
	private boolean submitting = true;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
				
		// The container is not attached here because the fragment framework adds the returned view
		// itself.
		rootView = inflater.inflate(R.layout.forgot_password, container, false);
		initTitleBar(rootView.findViewById(R.id.vg_actionbar));
		titleText.setText("忘记密码");
		
		View phoneNumberLayout = rootView.findViewById(R.id.vg_phone_number);
		// These are final because the focus listeners below capture them to swap icons.
		final TextView phoneTitleTextView = (TextView) phoneNumberLayout.findViewById(R.id.tv_text);
		final ImageView phoneImageView = (ImageView) phoneNumberLayout.findViewById(R.id.iv_icon);
		phoneImageView.setImageResource(R.drawable.login_phone_blak);
		phoneTitleTextView.setText(R.string.regist_phone_number);
		phoneEdit = (EditText) phoneNumberLayout.findViewById(R.id.et_edit);
		phoneEdit.setId(10000);
		phoneEdit.setHint(R.string.regist_phone_number_hint);
		phoneEdit.setInputType(EditorInfo.TYPE_CLASS_PHONE);
		

		View verifyCodeLayout = rootView.findViewById(R.id.vg_verifycode);
		TextView verifyTitleTextView = (TextView) verifyCodeLayout.findViewById(R.id.tv_text);
		TextView bottomLineTextView = (TextView) verifyCodeLayout.findViewById(R.id.tv_bottom_line);
		bottomLineTextView.setVisibility(View.GONE);
		final ImageView verifyImageView = (ImageView) verifyCodeLayout.findViewById(R.id.iv_icon);
		verifyImageView.setImageResource(R.drawable.login_password_blak);
		verifyTitleTextView.setText(R.string.regist_verifycode);
		codeButton = (Button) verifyCodeLayout.findViewById(R.id.btn_verify_code);
		codeButton.setOnClickListener(this);
		codeButton.setVisibility(View.VISIBLE);
		// The code button starts disabled in the inactive color until the phone watcher sees
		// exactly 11 characters.
		codeButton.setEnabled(false);
		codeButton.setTextColor(Color.parseColor("#a8a8a8"));
		
		commitButton = (Button) rootView.findViewById(R.id.btn_commit);
		commitButton.setOnClickListener(this);
		
		codeEdit = (EditText) verifyCodeLayout.findViewById(R.id.et_edit);
		codeEdit.setId(10001);
		codeEdit.setHint(R.string.regist_verifycode_hint);
		codeEdit.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
		
		codeButton.setText(R.string.regist_get_verifycode);
		
		// hasFocus is ignored, so any focus change on the phone field, gained or lost, sets the
		// phone icon to login_phone_lv and the code icon to login_password_blak; the code field's
		// listener does the reverse.
		phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				phoneImageView.setImageResource(R.drawable.login_phone_lv);
				verifyImageView.setImageResource(R.drawable.login_password_blak);
			}
		});
		
		codeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				phoneImageView.setImageResource(R.drawable.login_phone_blak);
				verifyImageView.setImageResource(R.drawable.login_password_lv);
			}
		});
		
		phoneEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Editing the Editable inside afterTextChanged fires this watcher again, so each
				// pass removes one character past the 11th until 11 remain; a pasted 13 digits is
				// trimmed in two passes.
				if (s.toString().length()>11) {
					s.delete(11, 12);
				}
				// The code button is enabled only for exactly 11 characters and only while no
				// countdown is running, so a new code cannot be requested before the current
				// countdown ends.
				boolean isPhoneValid = s.toString().length() == 11;
				boolean isCountingDown = ((LoginActivity) getActivity()).isCountingDown();
				codeButton.setEnabled(isPhoneValid && !isCountingDown);
				// The Boolean tag is how updateCommitButton learns the phone field's validity
				// without recomputing it.
				phoneEdit.setTag(isPhoneValid);
				if (codeButton.isEnabled()) {
					codeButton.setTextColor(Color.parseColor("#62c42c"));
				} else {
					codeButton.setTextColor(Color.parseColor("#a8a8a8"));
				}
				updateCommitButton();
			}

		});

		codeEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The same repeated-trim rule applies, capping the code at 6 characters, so after
				// trimming ">= 6" means exactly 6.
				if (s.toString().length()>6) {
					s.delete(6, 7);
				}
				boolean isCodeValid = s.toString().length() >= 6;
				codeEdit.setTag(isCodeValid);
				updateCommitButton();
			}

		});
		
		// This opens the keyboard on the phone field and puts the cursor after any existing text.
		showKeyboard(phoneEdit);
		phoneEdit.setSelection(phoneEdit.length());
		
		return rootView;
	}
	
	/**
	 * Leaving the screen cancels the activity's countdown first, so it does not keep ticking into
	 * a fragment that is gone.
	 */
	@Override
	public boolean allowsBack() {
		((LoginActivity) getActivity()).cancelCountdown();
		return super.allowsBack();
	}
	
	/**
	 * A null tag means that field's watcher has not run yet and counts as invalid, so commit stays
	 * disabled until both fields have been edited into valid lengths.
	 */
	public void updateCommitButton() {
		boolean isPhoneNumberValid = false;
		if (phoneEdit.getTag() != null) {
			isPhoneNumberValid = (Boolean) phoneEdit.getTag();
		}
		boolean isPasswordValid = false;
		if (codeEdit.getTag()!=null) {
			isPasswordValid = (Boolean) codeEdit.getTag();
		}
		commitButton.setEnabled(isPhoneNumberValid && isPasswordValid);
		if (!commitButton.isEnabled()) {
			// Color.parseColor reads this as #AARRGGBB, so the disabled text is black with alpha
			// 0x2b.
			commitButton.setTextColor(Color.parseColor("#2b000000"));
		} else {
			commitButton.setTextColor(Color.parseColor("#ffffff"));
		}
		
	}
	
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The countdown starts before the request is sent, and the static countdownFinished flag
		// is cleared so onResume does not reset the button while the countdown is running.
		if (v == codeButton) {
			((LoginActivity) getActivity()).startCountdown();
			LoginActivity.countdownFinished = false;
			GetMuValidCodeRequest request = new GetMuValidCodeRequest(getActivity(), phoneEdit.getText().toString(), "getPwdCode");
			asyncTask = new NetAsyncTask(getActivity(), request, this, false, null, null);
			asyncTask.startTask();
		} else if (v == commitButton) {
			submitting = true;
			submitting = false;
			// Commit stays disabled after the tap until the onFailure dialog's confirm re-enables
			// it or a later edit calls updateCommitButton.
			commitButton.setEnabled(false);
			hideKeyboard(codeEdit);
			VerifyPwdValidCodeRequest request = new VerifyPwdValidCodeRequest(getActivity(), phoneEdit.getText().toString(), codeEdit.getText().toString());
			// Unlike the code request, this task is given true and the waiting string.
			asyncTask = new NetAsyncTask(getActivity(), request, this, true, null, getString(R.string.waiting));
			asyncTask.startTask();
		} 
	}
	
	/**
	 * Called with the seconds left. Updates made while the fragment is not resumed are dropped.
	 * For 42 the label becomes "42" followed by the resend text.
	 */
	public void updateCountdown(long secondsUntilFinished) {
		if (isResumed()) {
			codeButton.setText(secondsUntilFinished + getString(R.string.regist_resend_verifycode));
			codeButton.setEnabled(false);
			if (codeButton.isEnabled()) {
				codeButton.setTextColor(Color.parseColor("#62c42c"));
			} else {
				codeButton.setTextColor(Color.parseColor("#a8a8a8"));
			}
		}
	}
	
	/**
	 * Restores the request label and recomputes the enabled state from the phone length and the
	 * countdown state, using the same rule as the phone watcher.
	 */
	public void resetCodeButton() {
		if (isResumed()) {
			codeButton.setText(R.string.regist_get_verifycode);
			codeButton.setEnabled(true);
			boolean isPhoneValid = phoneEdit.getText().toString().length() == 11;
			boolean isCountingDown = ((LoginActivity) getActivity()).isCountingDown();
			codeButton.setEnabled(isPhoneValid && !isCountingDown);
			if (codeButton.isEnabled()) {
				codeButton.setTextColor(Color.parseColor("#62c42c"));
			} else {
				codeButton.setTextColor(Color.parseColor("#a8a8a8"));
			}
		}
	}
	
	
	@Override
	public void onSuccess(final BaseRequest response) {
		super.onSuccess(response);
		// On success only the verify request moves on, to the activity's phone fragment. A
		// successful code request needs nothing more because its countdown is already running.
		if (response.isSuccess()) {
			if (response instanceof VerifyPwdValidCodeRequest) {
				((LoginActivity) getActivity()).showPhoneFragment(phoneEdit.getText().toString());
			} 
		} else {
			// Codes "t" and "n" return after super.onSuccess without a dialog and without
			// cancelling the countdown.
			if (response.getCode().equals("t") || response.getCode().equals("n")) {
				return;
			}
			// Code "66" sends the user to showTypePhoneFragment with 1 and the typed phone,
			// leaving the countdown running.
			if ("66".equals(response.getCode())) {
				((LoginActivity) getActivity()).showTypePhoneFragment(1, phoneEdit.getText().toString());
				return;
			}
			// Any other error code shows the server message, then cancels the countdown and resets
			// the code button so a new code can be requested.
			final SweetAlertDialog alertDialog = new SweetAlertDialog(getActivity());
			alertDialog.setTitleText(getString(R.string.app_name));
			alertDialog.setContentText(response.getMsg(), 1);
			alertDialog.show();
			alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog dialog) {
					alertDialog.dismiss();
					if (response.getCode().equalsIgnoreCase("n")) {
						LoginActivity.launch(getActivity());
						getActivity().finish();
						submitting = true;
						commitButton.setEnabled(true);
					}
				}
			}, "1");
			((LoginActivity) getActivity()).cancelCountdown();
			resetCodeButton();
		}
	}
	
	@Override
	public void onFailure() {
		// Any network failure shows a fixed message. Its confirm re-enables commit, and the
		// countdown is cancelled before super.onFailure runs.
		final SweetAlertDialog alertDialog = new SweetAlertDialog(getActivity());
		alertDialog.setTitleText(getString(R.string.app_name));
		alertDialog.setContentText("网络异常，请稍候再试。", 1);
		alertDialog.show();
		alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog dialog) {
				alertDialog.dismiss();
				submitting = true;
				commitButton.setEnabled(true);
			}
		}, "1");
		((LoginActivity) getActivity()).cancelCountdown();
		resetCodeButton();
		super.onFailure();
	}
	
	@Override
	public void onResume() {
		// If the static countdownFinished flag is set, resetCodeButton is called, before
		// super.onResume.
		if (LoginActivity.countdownFinished) {
			resetCodeButton();
		}
		super.onResume();
	}
}
