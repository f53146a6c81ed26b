/*
 * Runs the phone-number and SMS-code step of registration. It caps the phone field at 11
 * characters and the code field at 6, checks both on every edit, and enables commit only when both
 * pass and the agreement box is checked. A get-code tap takes a partial wake lock, starts the
 * countdown owned by LoginActivity and sends a GetMuValidCodeRequest; commit sends a
 * VerifyMuValidCodeRequest, and onSuccess or onFailure restores the buttons. Each field's validity
 * is kept in its EditText tag, which updateSubmitState reads, and the static uiHandler accepts a
 * token on message 0.
 */
package com.valvitix.pos.bundle.ui.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvitix.pos.bundle.BaseFragment;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.GetMuValidCodeRequest;
import com.valvitix.pos.bundle.net.request.VerifyMuValidCodeRequest;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;
import com.valvitix.pos.bundle.utils.AppPreferences;
import com.valvitix.pos.bundle.utils.AppSession;
import com.valvitix.pos.bundle.utils.Validator;

/**
 * The fragment passes itself as a click listener to several views and routes every tap through
 * onClick. It also listens to the agreement check box, so toggling the box re-evaluates the commit
 * button.
 */
public class RegisterVerifyCodeFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {
    private EditText phoneEdit;
    private EditText verifyCodeEdit;
    private Button getCodeButton;
    private Button commitButton;
    private CheckBox agreeCheckBox;
    /**
     * Blocks a second verify request while one is pending. It is set false on commit and set true
     * again only when an error dialog from onSuccess or onFailure is confirmed.
     */
    private boolean canCommit = true;
    /**
     * Set false when a device layout is tapped and true when uiHandler receives message 0. It is
     * read in the commit-button condition of updateSubmitState.
     */
    private boolean formEnabled = true;

    /**
     * Comes from the "type" argument. A value of 0 shows the protocol and figure rows, 1 hides
     * them, and any other value leaves the layout defaults.
     */
    private int registType;
    private LinearLayout bbposLayout;
    private LinearLayout gwposLayout;
    private ImageView bbposIcon;
    private ImageView gwposIcon;
    /**
     * Filled from message 0 on uiHandler and emptied when either device layout is tapped.
     */
    private String token;
    /**
     * Partial wake lock held from a get-code tap until resetVerifyButton, allowsBack or onDestroy
     * releases it.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Public and mutable. It becomes true after the gwpos layout is tapped and false after the
     * bbpos layout is tapped.
     */
    public boolean isGwpos = false;
    /**
     * Static, so every onCreateView replaces it and it always refers to the most recently created
     * view. It is bound to the looper of the thread that runs onCreateView.
     */
    public static Handler uiHandler;
    private TextView protocolText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so no layout parameters from the container are applied to
        // the root view.
        View rootView = inflater.inflate(R.layout.regist_verifycode_fragment, null);
        initTitleBar(rootView.findViewById(R.id.vg_actionbar));
        titleText.setText(("注册新账号"));
        // getArguments() must be non-null. If the "type" key is absent, getInt returns 0, which
        // selects the layout with the protocol and figure rows.
        registType = getArguments().getInt("type");
        View ll_protocal = rootView.findViewById(R.id.ll_protocal);
        View ll_figure = rootView.findViewById(R.id.ll_figure);

        if (registType == 0) {
            ll_protocal.setVisibility(View.VISIBLE);
            ll_figure.setVisibility(View.VISIBLE);
        } else if (registType == 1) {
            ll_protocal.setVisibility(View.GONE);
            ll_figure.setVisibility(View.GONE);
        }
        protocolText = (TextView) rootView.findViewById(R.id.tv_protocal);
        bbposLayout = (LinearLayout)rootView.findViewById(R.id.layout_bbpos);
        gwposLayout = (LinearLayout)rootView.findViewById(R.id.layout_gwpos);
        bbposIcon = (ImageView) rootView.findViewById(R.id.iv_bbpos);
        gwposIcon = (ImageView) rootView.findViewById(R.id.iv_gwpos);
        bbposLayout.setOnClickListener(this);
        gwposLayout.setOnClickListener(this);
        protocolText.setOnClickListener(this);
        View phoneTextLayout = rootView.findViewById(R.id.vg_phone_number);
        TextView phoneText = (TextView) phoneTextLayout.findViewById(R.id.tv_text);
        final ImageView phoneIcon = (ImageView) phoneTextLayout.findViewById(R.id.iv_icon);
        phoneIcon.setImageResource(R.drawable.login_phone_blak);
        phoneText.setText(R.string.regist_phone_number);

        phoneEdit = (EditText)phoneTextLayout.findViewById(R.id.et_edit);
        // Both edit fields are looked up by R.id.et_edit inside their own sub-layouts, so each one
        // gets its own fixed id here.
        phoneEdit.setId(10000);
        phoneEdit.setHint(R.string.regist_phone_number_hint);
        phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);

        View verifyCodeLayout = rootView.findViewById(R.id.vg_verifycode);
        TextView verifyCodeText = (TextView) verifyCodeLayout.findViewById(R.id.tv_text);
        TextView bottom_line_Text = (TextView)verifyCodeLayout.findViewById(R.id.tv_bottom_line);
        bottom_line_Text.setVisibility(View.GONE);
        final ImageView verifyCodeIcon = (ImageView) verifyCodeLayout.findViewById(R.id.iv_icon);
        verifyCodeIcon.setImageResource(R.drawable.login_password_blak);
        verifyCodeText.setText(R.string.regist_verifycode);
        getCodeButton = (Button)verifyCodeLayout.findViewById(R.id.btn_verify_code);
        getCodeButton.setOnClickListener(this);
        getCodeButton.setVisibility(View.VISIBLE);
        // The button starts disabled and in the disabled color. The phone watcher enables it once
        // the number validates and no countdown is running.
        getCodeButton.setEnabled(false);
        getCodeButton.setText(R.string.regist_get_verifycode);
        getCodeButton.setTextColor(Color.parseColor("#a8a8a8"));

        agreeCheckBox = (CheckBox) rootView.findViewById(R.id.cb_agree_protocal);
        agreeCheckBox.setOnCheckedChangeListener(this);
        commitButton = (Button) rootView.findViewById(R.id.btn_commit);
        commitButton.setOnClickListener(this);
        verifyCodeEdit = (EditText)verifyCodeLayout.findViewById(R.id.et_edit);
        verifyCodeEdit.setId(10001);
        verifyCodeEdit.setHint(R.string.regist_verifycode_hint);
        verifyCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

        // Each focus listener highlights its own field's icon and dims the other. Because hasFocus
        // is not read, this happens on both focus gain and focus loss.
        phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                phoneIcon.setImageResource(R.drawable.login_phone_lv);
                verifyCodeIcon.setImageResource(R.drawable.login_password_blak);
            }
        });

        verifyCodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                phoneIcon.setImageResource(R.drawable.login_phone_blak);
                verifyCodeIcon.setImageResource(R.drawable.login_password_lv);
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
                // Limits the number to 11 characters once spaces are removed, by deleting the
                // character at index 11. Deleting from s fires this watcher again, so pasting 13
                // digits runs two passes and leaves the first 11.
                if (s.toString().replaceAll(" ", "").length() > 11) {
                    s = s.delete(11, 12);
                }

                // When spaces remain in text longer than 11 characters, the field is rewritten
                // without them, which fires this watcher once more.
                if (s.toString().length() > 11 && s.toString().contains(" ")) {
                    phoneEdit.setText(s.toString().replaceAll(" ", ""));
                }
                // The space-free number is validated and the result is stored in the field's tag
                // for updateSubmitState. The get-code button stays disabled while the activity
                // reports a countdown. The cast requires the host activity to be LoginActivity.
                boolean correct = Validator.isValidPhone(s.toString().replaceAll(" ", ""));
                final boolean isCounting = ((LoginActivity) getActivity()).isCountingDown();
                getCodeButton.setEnabled(correct && !isCounting);
                if (getCodeButton.isEnabled()) {
                    getCodeButton.setTextColor(Color.parseColor("#62c42c"));
                } else {
                    getCodeButton.setTextColor(Color.parseColor("#a8a8a8"));
                }
                phoneEdit.setTag(Boolean.valueOf(correct));
                updateSubmitState();
            }
        });

        verifyCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The code is capped at 6 characters the same way: a seventh digit is deleted at
                // index 6 and the watcher runs again. Only length is checked, so any 6 characters
                // count as valid.
                if (s.toString().length() > 6) {
                    s = s.delete(6, 7);
                }
                boolean correct = s.toString().length() >= 6;
                verifyCodeEdit.setTag(Boolean.valueOf(correct));
                updateSubmitState();
            }
        });

        // Opens the keyboard on the phone field and places the cursor at the end of its text.
        showKeyboard(phoneEdit);
        phoneEdit.setSelection(phoneEdit.length());
        // Message 0 carries a String token in obj; it re-enables the form and recomputes the
        // commit button. Every message, including 0, is also passed to the base handler.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                switch (msg.what) {
                    case 0:
                        token = (String) msg.obj;
                        formEnabled= true;
                        updateSubmitState();
                        break;
                }
                super.handleMessage(msg);
            }
        };
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The check box text color follows its checked state, using the same colors as
        // updateSubmitState.
        if (agreeCheckBox.isChecked()) {
            agreeCheckBox.setTextColor(Color.parseColor("#a8a8a8"));
        } else {
            agreeCheckBox.setTextColor(Color.parseColor("#2f2f2f"));
        }

        ((LoginActivity) getActivity()).isCountingDown();
        // countdownFinished is a static flag on LoginActivity and is cleared when a code is
        // requested. If it is set when the fragment resumes, the get-code button is restored.
        if (LoginActivity.countdownFinished) {
            resetVerifyButton();
        }
    }

    /**
     * Leaving this screen hides the keyboard, cancels the activity's countdown and releases the
     * wake lock. The method always returns false.
     */
    @Override
    public final boolean allowsBack() {
        hideKeyboard(verifyCodeEdit);
        ((LoginActivity) getActivity()).cancelCountdown();
        releaseWakeLock();
        return false;
    }

    /**
     * Shows the remaining seconds followed by the resend label; for example, 45 produces "45" plus
     * that string. It does nothing unless the fragment is resumed. Because the button was just
     * disabled, the branch below always picks the disabled color.
     */
    public final void updateCountdown(final long seconds) {
        if (!isResumed()) {
            return;
        }
        getCodeButton.setText(seconds + getString(R.string.regist_resend_verifycode));
        getCodeButton.setEnabled(false);
        if (getCodeButton.isEnabled()) {
            getCodeButton.setTextColor(Color.parseColor("#62c42c"));
        } else {
            getCodeButton.setTextColor(Color.parseColor("#a8a8a8"));
        }
    }

    /**
     * Restores the get-code label and color. It then re-derives whether the button is enabled from
     * the current phone text and the activity's countdown state, and releases the wake lock. Here
     * the phone text is validated as typed, spaces included, whereas the watcher strips spaces
     * first.
     */
    public final void resetVerifyButton() {
        if (!isResumed()) {
            return;
        }
        getCodeButton.setText(R.string.regist_get_verifycode);
        getCodeButton.setEnabled(true);
        if (getCodeButton.isEnabled()) {
            getCodeButton.setTextColor(Color.parseColor("#62c42c"));
        } else {
            getCodeButton.setTextColor(Color.parseColor("#a8a8a8"));
        }
        final boolean correct = Validator.isValidPhone(phoneEdit.getText().toString());
        final boolean isCounting = ((LoginActivity) getActivity()).isCountingDown();
        getCodeButton.setEnabled(correct && !isCounting);
        releaseWakeLock();
    }

    /**
     * Reads each field's validity from its tag; a null tag, meaning the field has not been edited
     * yet, counts as invalid. It is called from both watchers, the check box listener, uiHandler,
     * the device taps and the request callbacks.
     */
    public final void updateSubmitState() {
        final boolean phoneValid = phoneEdit.getTag() != null ? ((Boolean)phoneEdit.getTag()).booleanValue() : false;
        final boolean codeValid = verifyCodeEdit.getTag() != null ? ((Boolean)verifyCodeEdit.getTag()).booleanValue() : false;
        formEnabled = true;
        final boolean valid = phoneValid && codeValid && agreeCheckBox.isChecked() && formEnabled;
        commitButton.setEnabled(valid);
        if (!commitButton.isEnabled()) {
            commitButton.setTextColor(Color.parseColor("#2b000000"));
        } else {
            commitButton.setTextColor(Color.parseColor("#ffffff"));
        }

        if (agreeCheckBox.isChecked()) {
            agreeCheckBox.setTextColor(Color.parseColor("#a8a8a8"));
        } else {
            agreeCheckBox.setTextColor(Color.parseColor("#2f2f2f"));
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Any lock still held is released before a new one is acquired, so repeated taps do not
        // stack locks.
        if (v == getCodeButton) {
            releaseWakeLock();
            final PowerManager pm = (PowerManager)getActivity().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
            wakeLock.acquire();
            ((LoginActivity) getActivity()).startCountdown();
            // Clearing the static flag stops onResume from resetting the button while this
            // countdown runs.
            LoginActivity.countdownFinished = false;
            BaseRequest request = new GetMuValidCodeRequest(getActivity(), phoneEdit.getText().toString(), "getCustomerCode");
            // This fragment is passed as the callback, so the result returns through onSuccess or
            // onFailure.
            asyncTask = new NetAsyncTask(getActivity(), request, this,false, null,null);
            asyncTask.startTask();

        } else if (v == commitButton) {
            // Besides the canCommit guard, the button is disabled immediately so a second tap
            // cannot send another verify request.
            if (canCommit) {
                canCommit = false;
                commitButton.setEnabled(false);
                hideKeyboard(verifyCodeEdit);
                BaseRequest request = new VerifyMuValidCodeRequest(getActivity(), phoneEdit.getText().toString(), verifyCodeEdit.getText().toString(),
                        AppSession.registParam);
                asyncTask = new NetAsyncTask(getActivity(), request, this,true, null,getString(R.string.waiting));
                asyncTask.startTask();
            }
        }else if (v == bbposLayout){
            bbposIcon.setBackgroundResource(R.drawable.mi1210_02);
            gwposIcon.setBackgroundResource(R.drawable.me30v_01);
            // Choosing a device empties the token and clears the form flag before the commit state
            // is recomputed.
            formEnabled = false;
            updateSubmitState();
            token="";
            isGwpos = false;
        }else if (v == gwposLayout){
            bbposIcon.setBackgroundResource(R.drawable.mi1210_01);
            gwposIcon.setBackgroundResource(R.drawable.me30v_02);
            token="";
            formEnabled = false;
            updateSubmitState();
            isGwpos = true;
            startActivity(new Intent(getActivity(),GuoWeiRegistFragment.class));
        } else if (v == protocolText) {
            ((LoginActivity) getActivity()).showWebPage("服务协议", "http://help.example/mu/help/consult.html");
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateSubmitState();
    }

    /**
     * Only request.isSuccess() decides the outcome. A successful code request needs no further
     * work. A verified code stores the phone number in preferences and in the application object,
     * then calls addOverlayFragment on the activity.
     */
    @Override
    public final void onSuccess(final BaseRequest request) {
        super.onSuccess(request);
        if (request.isSuccess()) {
            if (request instanceof GetMuValidCodeRequest) {
            } else if (request instanceof VerifyMuValidCodeRequest) {
                AppPreferences.getInstance(getActivity()).setPhoneNumber(phoneEdit.getText().toString());
                app.setPhoneNumber(phoneEdit.getText().toString());
                ((LoginActivity) getActivity()).addOverlayFragment();
            }
        } else {
            // Codes "t" and "n" skip the dialog; every other failure code shows the server
            // message.
            if (!request.getCode().equals("t")&&!request.getCode().equals("n")) {
                final SweetAlertDialog alertDialog = new SweetAlertDialog(getActivity());
                alertDialog.setTitleText(getString(R.string.app_name));
                alertDialog.setContentText(request.getMsg(), 1);
                alertDialog.show();
                alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(final SweetAlertDialog sDialog) {
                        alertDialog.dismiss();
                        // Confirming the dialog cancels the countdown, restores the get-code
                        // button and re-arms commit.
                        if(request.getCode().equalsIgnoreCase("n")){
                            LoginActivity.launch(getActivity());
                            getActivity().finish();
                        }
                        ((LoginActivity) getActivity()).cancelCountdown();
                        resetVerifyButton();
                        canCommit = true;
                        commitButton.setEnabled(true);
                    }
                }, "1");
            }
            ((LoginActivity) getActivity()).cancelAlarm();
            // Runs after the activity's alarm is cancelled, whether or not a dialog was shown.
            updateSubmitState();
        }
    }

    /**
     * Shows a fixed network-error message. Only confirming it re-arms canCommit and the commit
     * button. The alarm is cancelled and the commit state recomputed before the base handler runs.
     */
    @Override
    public final void onFailure() {
        final SweetAlertDialog alertDialog = new SweetAlertDialog(getActivity());
        alertDialog.setTitleText(getString(R.string.app_name));
        alertDialog.setContentText("网络异常，请稍候再试。", 1);
        alertDialog.show();
        alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(final SweetAlertDialog sDialog) {
                alertDialog.dismiss();
                canCommit = true;
                commitButton.setEnabled(true);
            }
        }, "1");
        ((LoginActivity) getActivity()).cancelAlarm();
        updateSubmitState();
        super.onFailure();
    }

    /**
     * Releases the lock only if it is still held, and always nulls the field, so calling this
     * repeatedly is harmless.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Releases the wake lock before base teardown so it is not held after the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        releaseWakeLock();
        super.onDestroy();
    }
}
