/*
 * Drives a password screen whose mode comes from the "type" argument: type 2 shows an old-password
 * field above the new and confirm fields, and other types show only new and confirm. Three text
 * watchers trim each field to 16 characters, update its counter and write hint or error text. Each
 * watcher then stores a Boolean validity flag in its field's tag and calls refreshNextButton,
 * which reads those tags to enable the next button. A tap on the enabled button disables it and
 * either switches fragment or sends a request through NetAsyncTask; onSuccess and onFailure then
 * show dialogs, re-enable the button or move on to login or the home screen.
 */
package com.valvitix.pos.bundle.ui.login;

import android.content.Intent;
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
import com.valvitix.pos.bundle.MyApplication;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.LoginNewRequest;
import com.valvitix.pos.bundle.net.request.ResetPasswordRequest;
import com.valvitix.pos.bundle.ui.home.HomePageActivity;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;
import com.valvitix.pos.bundle.utils.AppPreferences;

import java.text.DecimalFormat;

/**
 * 密码设置/修改页面
 *
 */
public class PasswordSetFragment extends BaseFragment {

    private EditText oldPasswordEdit;//旧密码
    private EditText newPasswordEdit;//新密码
    private EditText confirmPasswordEdit;//确认密码
    private TextView oldPasswordCounter;//原密码位数
    private TextView hintText;//提示文字

    /**
     * Besides the listed values, onClick also handles 0 and 1, and onSuccess changes 3 to 4
     * mid-flow, so the value is not fixed after onCreateView.
     */
    private int flowType;//2修改密码,3设置密码,4设置后登录
    private String phoneNumber;

    /**
     * Sent only with the type 1 request; the other request types read the number from
     * AppPreferences instead.
     */
    private String phone;
    private TextView oldPasswordLabel;
    private Button nextButton;
    /**
     * Mirrors the button's enabled state as set by refreshNextButton, onClick and the dialog
     * callbacks; onClick acts only while it is true, so clearing it before a request blocks repeat
     * taps.
     */
    private boolean nextEnabled = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.regist_set_password_fragment, null);
        initTitleBar(rootView);
        // Bundle.getInt returns 0 when "type" is missing, which onClick treats as the
        // fragment-switch case rather than a request.
        flowType = getArguments().getInt("type");
        phoneNumber = getArguments().getString("phoneNumber");
        phone = getArguments().getString("phone");

        hintText = (TextView) rootView.findViewById(R.id.text_hint_password);

        // Only type 2 shows the old-password row, and only here are oldPasswordLabel and
        // oldPasswordCounter assigned.
        if (flowType == 2) {
            titleText.setText(R.string.regist_xiu_password);
            View oldPasswordView = rootView.findViewById(R.id.vg_ori_password);
            oldPasswordView.setVisibility(View.VISIBLE);
            ImageView iconImageView = (ImageView) oldPasswordView.findViewById(R.id.iv_icon);
            iconImageView.setBackgroundResource(R.drawable.set_pass_word_hui);
            oldPasswordLabel = (TextView) oldPasswordView.findViewById(R.id.tv_text);
            oldPasswordLabel.setText("旧  密  码");
            oldPasswordCounter = (TextView) oldPasswordView.findViewById(R.id.tv_shu_zi);
            oldPasswordCounter.setVisibility(View.VISIBLE);
            oldPasswordCounter.setText("0/16");
            oldPasswordEdit = (EditText) oldPasswordView.findViewById(R.id.et_edit);
            oldPasswordEdit.setHint(R.string.regist_ori_password_hint);
            // TYPE_CLASS_TEXT combined with the password variation masks the typed characters.
            oldPasswordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        } else {
            // Other types hide the back control and the old-password row but still bind
            // oldPasswordEdit, so later code that reads its text or tag finds a view rather than
            // null.
            titleLeft.setVisibility(View.GONE);
            View oldPasswordView = rootView.findViewById(R.id.vg_ori_password);
            oldPasswordView.setVisibility(View.GONE);
            ImageView iconImageView = (ImageView) oldPasswordView.findViewById(R.id.iv_icon);
            iconImageView.setBackgroundResource(R.drawable.set_pass_word_hui);
            TextView titleTextView = (TextView) oldPasswordView.findViewById(R.id.tv_text);
            titleTextView.setText("旧密码");
            titleText.setText(R.string.regist_set_password);
            oldPasswordEdit = (EditText) oldPasswordView.findViewById(R.id.et_edit);
            oldPasswordEdit.setHint(R.string.regist_ori_password_hint);
            oldPasswordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        }

        oldPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Typing a 17th character removes the character at index 16, keeping the field at
                // 16 and the counter at 16/16; the delete inside afterTextChanged runs this
                // watcher again with the shortened text.
                if (editable.toString().length() > 16) {
                    editable = editable.delete(16, 17);
                }
                oldPasswordCounter.setText(editable.length() + "/16");

                boolean legal = false;
                // The old password counts as valid at six or more characters, or when it is
                // exactly "8888"; e.g. "abc12" is invalid and "abc123" is valid.
                if (editable.toString().length() > 5 || "8888".equals(editable.toString())) {
                    legal = true;
                }
                // The new-password field is usable only while the old one is valid, so in type 2
                // nothing can be typed there until this check passes.
                if (legal) {
                    newPasswordEdit.setEnabled(true);
                } else {
                    newPasswordEdit.setEnabled(false);
                }
                // The tag is the flag refreshNextButton reads; it is set before the refresh so the
                // button reflects this keystroke.
                oldPasswordEdit.setTag(legal);
                refreshNextButton();
            }
        });

        //新密码
        View newPasswordView = rootView.findViewById(R.id.vg_new_password);
        ImageView iconImageView = (ImageView) newPasswordView.findViewById(R.id.iv_icon);
        iconImageView.setBackgroundResource(R.drawable.old_pass_icon);
        TextView label = (TextView) newPasswordView.findViewById(R.id.tv_text);
        final TextView newPasswordCounter = (TextView) newPasswordView.findViewById(R.id.tv_shu_zi);
        newPasswordCounter.setVisibility(View.VISIBLE);
        newPasswordCounter.setText("0/16");
        label.setText("新  密  码");
        newPasswordEdit = (EditText) newPasswordView.findViewById(R.id.et_edit);
        // In type 2 the field starts disabled and waits for the old-password watcher; other types
        // enable it at once.
        if (flowType != 2) {
            newPasswordEdit.setEnabled(true);
        } else {
            newPasswordEdit.setEnabled(false);
        }
        newPasswordEdit.setHint(R.string.regist_new_password_hint);
        newPasswordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        newPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().length() > 16) {
                    editable = editable.delete(16, 17);
                }
                newPasswordCounter.setText(editable.length() + "/16");
                boolean legal = false;
                // Six to sixteen characters make the new password valid and unlock the confirm
                // field; e.g. "abc123" unlocks it and deleting back to "abc12" disables it again.
                if (editable.toString().length() > 5) {
                    legal = true;
                }
                if (legal) {
                    confirmPasswordEdit.setEnabled(true);
                } else {
                    confirmPasswordEdit.setEnabled(false);
                }
                // Hint order: empty new password first, then a confirm text of the same length but
                // different, then any length difference, and last an equal pair shorter than six.
                // With new "abcdef" and confirm "abcdeg" the second message shows; with confirm
                // "abc" the third.
                if ("".equals(newPasswordEdit.getText().toString())) {
                    hintText.setText("＊请先输入新密码");
                } else if (!"".equals(confirmPasswordEdit.getText().toString()) && !confirmPasswordEdit.getText().toString().equals(editable.toString()) && confirmPasswordEdit.getText().toString().length() == editable.length()) {
                    hintText.setText("＊两次输入的密码不一致");
                } else if (confirmPasswordEdit.getText().toString().length() < editable.length() || confirmPasswordEdit.getText().toString().length() > editable.length()) {

                    hintText.setText("＊请确保再次输入密码与新密码保持一致");
                } else {
                    // The negated condition holds only when both texts are equal and shorter than
                    // six characters, e.g. both "abc"; otherwise the earlier hint is kept.
                    if (!(!editable.toString().equals(confirmPasswordEdit.getText().toString()) || editable.length() >= 6)) {
                        hintText.setText("＊新密码位数必须为6位及以上");
                    }
                }
                // Type 2 only: the old-password field shows an error when empty, when shorter than
                // six and not "8888", or when equal to the new password; otherwise its error is
                // cleared.
                if (flowType == 2 && oldPasswordEdit.getText().toString().equals("")) {

                    oldPasswordEdit.setError("请输入原密码");
                } else if (flowType == 2 && oldPasswordEdit.getText().toString().length() < 6 && !"8888".equals(oldPasswordEdit.getText().toString())) {

                    oldPasswordEdit.setError("原密码为6位及以上的数字和字母组成");
                } else if (flowType == 2 && oldPasswordEdit.getText().toString().equals(newPasswordEdit.getText().toString())) {

                    oldPasswordEdit.setError("新密码与旧密码一致，请修改新密码");
                } else {
                    oldPasswordEdit.setError(null);
                }

                // The new field's tag holds only the length test; whether it matches the confirm
                // text is checked separately in refreshNextButton.
                legal = editable.toString().length() > 5;
                newPasswordEdit.setTag(legal);
                refreshNextButton();
            }
        });

        //再次输入密码
        View passwordAgainView = rootView.findViewById(R.id.vg_new_password_again);
        ImageView ivIcon = (ImageView) passwordAgainView.findViewById(R.id.iv_icon);
        ivIcon.setBackgroundResource(R.drawable.old_pass_icon);
        TextView tvText = (TextView) passwordAgainView.findViewById(R.id.tv_text);
        TextView tvLine = (TextView) passwordAgainView.findViewById(R.id.tv_bottom_line);
        tvLine.setVisibility(View.GONE);
        final TextView confirmNewPasswordCounter = (TextView) passwordAgainView.findViewById(R.id.tv_shu_zi);
        confirmNewPasswordCounter.setVisibility(View.VISIBLE);
        confirmNewPasswordCounter.setText("0/16");
        tvText.setText("确认密码");
        confirmPasswordEdit = (EditText) passwordAgainView.findViewById(R.id.et_edit);
        // Starts disabled and is enabled only by the new-password watcher once that password
        // reaches six characters.
        confirmPasswordEdit.setEnabled(false);
        confirmPasswordEdit.setHint(R.string.regist_new_password_again_hint);
        confirmPasswordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

        confirmPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().length() > 16) {
                    editable = editable.delete(16, 17);
                }

                // Hint order here: confirm longer than a non-empty new password, then empty new
                // password, then same length but different, then confirm shorter, then equal but
                // under six. If none applies, such as equal and six or more, the hint is left for
                // refreshNextButton to replace.
                if (!"".equals(newPasswordEdit.getText().toString()) && newPasswordEdit.getText().toString().length() < editable.length()) {
                    hintText.setText("＊两次输入的密码不一致");

                } else if ("".equals(newPasswordEdit.getText().toString())) {
                    hintText.setText("＊请先输入新密码");
                } else if (!"".equals(newPasswordEdit.getText().toString()) && !newPasswordEdit.getText().toString().equals(editable.toString()) && newPasswordEdit.getText().toString().length() == editable.length()) {
                    hintText.setText("＊两次输入的密码不一致");

                } else if (newPasswordEdit.getText().toString().length() > editable.length()) {
                    hintText.setText("＊请确保再次输入密码与新密码保持一致");

                } else if (editable.toString().equals(newPasswordEdit.getText().toString()) && editable.length() < 6) {
                    hintText.setText("＊新密码位数必须为6位及以上");

                }

                // Repeats the old-password checks of the new-password watcher without the equality
                // test, and no branch here clears the error.
                if (flowType == 2 && oldPasswordEdit.getText().toString().equals("")) {
                    oldPasswordEdit.setError("请输入原密码");
                } else if (flowType == 2 && oldPasswordEdit.getText().toString().length() < 6 && !"8888".equals(oldPasswordEdit.getText().toString())) {

                    oldPasswordEdit.setError("原密码为6位及以上的数字和字母组成");
                }
                confirmNewPasswordCounter.setText(editable.length() + "/16");
                boolean legal = false;
                // The confirm tag holds only its length test; e.g. "abc123" sets true even if it
                // differs from the new password, which refreshNextButton catches with its equality
                // test.
                if (editable.toString().length() > 5) {
                    legal = true;
                }
                confirmPasswordEdit.setTag(legal);
                refreshNextButton();
            }
        });

        nextButton = (Button) rootView.findViewById(R.id.btn_next);
        // Starts disabled with no tags set; refreshNextButton treats a missing tag as false.
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(this);
        return rootView;
    }

    /**
     * Recomputes the button from the tags on every watcher call. Non-type-2 needs the new and
     * confirm tags true and equal texts; type 2 also needs the old-password tag. When enabled the
     * text turns white and the hint shows the general length rule, overwriting what the watcher
     * just wrote; otherwise the text is translucent black.
     */
    public final void refreshNextButton() {
        nextEnabled = false;


        if (flowType != 2) {
            boolean newPasswordTag = newPasswordEdit.getTag() != null ? (boolean) newPasswordEdit.getTag() : false;
            boolean confirmPasswordTag = confirmPasswordEdit.getTag() != null ? (boolean) confirmPasswordEdit.getTag() : false;
            boolean passwordEqual = newPasswordEdit.getText().toString().equals(confirmPasswordEdit.getText().toString());
            nextButton.setEnabled(newPasswordTag && confirmPasswordTag && passwordEqual);
            if (!nextButton.isEnabled()) {
                nextEnabled = false;
                nextButton.setTextColor(Color.parseColor("#2b000000"));
            } else {
                nextEnabled = true;
                nextButton.setTextColor(Color.parseColor("#ffffff"));
                hintText.setText("＊密码长度6-16字符，建议由数字和字母组成。");
            }
        } else {
            boolean tag1 = newPasswordEdit.getTag() != null ? (boolean) newPasswordEdit.getTag() : false;
            boolean tag2 = confirmPasswordEdit.getTag() != null ? (boolean) confirmPasswordEdit.getTag() : false;
            boolean tag3 = oldPasswordEdit.getTag() != null ? (boolean) oldPasswordEdit.getTag() : false;
            // E.g. old "abc123" with new and confirm both "qwe456" enables the button; old "8888"
            // also passes because its tag is true.
            boolean equal = newPasswordEdit.getText().toString().equals(confirmPasswordEdit.getText().toString());
            nextButton.setEnabled(tag1 && tag2 && tag3 && equal);


            if (!nextButton.isEnabled()) {
                nextEnabled = false;
                nextButton.setTextColor(Color.parseColor("#2b000000"));
            } else {
                nextEnabled = true;
                nextButton.setTextColor(Color.parseColor("#ffffff"));
                hintText.setText("＊密码长度6-16字符，建议由数字和字母组成。");
            }
        }
    }

    /**
     * Acts only for the next button while nextEnabled is true; both flags are cleared first so
     * repeat taps do nothing until a result callback sets them again.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (nextButton == view && nextEnabled) {
            nextEnabled = false;
            nextButton.setEnabled(false);
            hideKeyboard(newPasswordEdit);
            // Type 0 sends no request and calls LoginActivity's showReplaceFragment, so the host
            // must be a LoginActivity or the cast throws ClassCastException; the button is not
            // re-enabled in this path.
            if (flowType == 0) {
                ((LoginActivity) getActivity()).showReplaceFragment();
            } else if (flowType == 1) {
                // Type 1 uses the phone argument with an empty last argument, while type 2 passes
                // the stored phone number with the old password and then the new one.
                ResetPasswordRequest registNewRequest = new ResetPasswordRequest(getActivity(), phone, newPasswordEdit.getText().toString(), "");
                // The fragment is the callback target, so the reply arrives in onSuccess or
                // onFailure below.
                asyncTask = new NetAsyncTask(getActivity(), registNewRequest, this, true, "", getString(R.string.waiting));
                asyncTask.startTask();
            } else if (flowType == 2) {
                ResetPasswordRequest request = new ResetPasswordRequest(getActivity(), AppPreferences.getInstance(getActivity()).getPhoneNumber(), oldPasswordEdit.getText().toString(), newPasswordEdit.getText().toString());
                asyncTask = new NetAsyncTask(getActivity(), request, this, true, "", getString(R.string.waiting));
                asyncTask.startTask();
            } else {
                // Every other type, including 3 and 4, sends the new password with the stored
                // phone number.
                ResetPasswordRequest request = new ResetPasswordRequest(getActivity(), AppPreferences.getInstance(getActivity()).getPhoneNumber(), newPasswordEdit.getText().toString(), "");
                asyncTask = new NetAsyncTask(getActivity(), request, this, true, "", getString(R.string.waiting));
                asyncTask.startTask();
            }
        }
    }

    /**
     * Routes first by request.isSuccess(), then by whether the host is a LoginActivity, then by
     * flowType.
     */
    @Override
    public final void onSuccess(BaseRequest request) {
        super.onSuccess(request);
        if (request.isSuccess()) {
            if (getActivity() instanceof LoginActivity) {
                // Clears the user id before any branch, so the type 4 login must set it again at
                // the end.
                app.setUserId("");
                if (AppPreferences.getInstance(getActivity()).isRememberPassword()) { // kept only where the login screen remembers it
                    AppPreferences.getInstance(getActivity()).setPassword(newPasswordEdit.getText().toString());
                }
                // After the user confirms, flowType becomes 4 before the login request is sent, so
                // that reply falls into the type 4 branch below instead of repeating this dialog.
                if (flowType == 3) {
                    final SweetAlertDialog alert = new SweetAlertDialog(getActivity());
                    alert.setTitle(getString(R.string.app_name));
                    alert.setContentText("设置密码" + request.getMsg(), 2);
                    alert.show();
                    alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            alert.dismiss();
                            flowType = 4;
                            LoginNewRequest registNewRequest = new LoginNewRequest(getActivity(), AppPreferences.getInstance(getActivity()).getPhoneNumber(), newPasswordEdit.getText().toString());
                            asyncTask = new NetAsyncTask(getActivity(), registNewRequest, PasswordSetFragment.this, true, null, getString(R.string.waiting));
                            asyncTask.startTask();
                        }
                    }, "1");
                } else if (flowType == 4) {

                    // Only a LoginNewRequest reply is handled; any other success while flowType is
                    // 4 does nothing and the button stays disabled.
                    if (request instanceof LoginNewRequest) {
                        LoginNewRequest loginNewRequest = (LoginNewRequest) request;
                        MyApplication app = (MyApplication) getActivity().getApplication();
                        // The username is stored with setOrderId unless it equals the literal
                        // "测试".
                        if (!"测试".equals(loginNewRequest.getUsername()))
                            app.setOrderId(loginNewRequest.getUsername());//订单号

                        // Balance and amount are parsed as floats and printed with two decimals,
                        // e.g. "12.5" gives "12.50" and "3" gives "3.00"; a non-numeric string
                        // makes Float.valueOf throw NumberFormatException.
                        DecimalFormat df = new DecimalFormat("#######0.00");
                        Float balance = Float.valueOf(loginNewRequest.getBalance()).floatValue();
                        Float amount = Float.valueOf(loginNewRequest.getAmount()).floatValue();
                        app.setMerchantId(df.format(balance) + "");//余额
                        app.setPayerName(df.format(amount) + "");
                        app.setTerminalId(loginNewRequest.getName());
                        // The customer number is stored only when it is non-null, non-empty and
                        // not the text "null"; otherwise the earlier value stays.
                        if (loginNewRequest.getCustomerNo() == null || "".equals(loginNewRequest.getCustomerNo()) || "null".equals(loginNewRequest.getCustomerNo())) {

                        } else {
                            app.setOrderNumber(loginNewRequest.getCustomerNo());
                        }
                        // posSn becomes the session token unless it is "审核中", empty or the text
                        // "null", in which case the token is set to empty.
                        if ("审核中".equals(loginNewRequest.getPosSn()) || "".equals(loginNewRequest.getPosSn()) || "null".equals(loginNewRequest.getPosSn())) {
                            app.setSessionToken("");
                        } else {
                            app.setSessionToken(loginNewRequest.getPosSn());
                        }

                        app.setUserId(loginNewRequest.getPan());//用户ID
                        // Opens HomePageActivity and finishes the host activity, so back does not
                        // return to this screen.
                        Intent intent = new Intent(getActivity(), HomePageActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }
                } else {
                    // Any other flowType shows a reset result dialog; confirming opens
                    // LoginActivity and re-enables the button without finishing the current
                    // activity.
                    final SweetAlertDialog alert = new SweetAlertDialog(getActivity());
                    alert.setTitle(getString(R.string.app_name));
                    alert.setContentText("重置密码" + request.getMsg(), 2);
                    alert.show();
                    alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            alert.dismiss();
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            startActivity(intent);
                            nextEnabled = true;
                            nextButton.setEnabled(true);
                        }
                    }, "1");
                }
            } else {
                // Outside a LoginActivity the dialog's confirm re-enables the button, opens
                // LoginActivity and finishes the current activity.
                final SweetAlertDialog alert = new SweetAlertDialog(getActivity());
                alert.setTitle("修改密码" + getString(R.string.app_name));
                alert.setContentText(request.getMsg(), 2);
                alert.show();
                alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        alert.dismiss();
                        nextEnabled = true;
                        nextButton.setEnabled(true);
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }
                }, "1");
            }
        } else {
            // A failure code of "t" or "n" shows no dialog, so the button stays disabled after
            // such a reply; any other code shows the message and re-enables it on confirm.
            if (!request.getCode().equals("t") && !request.getCode().equals("n")) {
                final SweetAlertDialog alert = new SweetAlertDialog(getActivity());
                alert.setTitle(getString(R.string.app_name));
                alert.setContentText(request.getMsg(), 1);
                alert.show();
                alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        alert.dismiss();
                        nextEnabled = true;
                        nextButton.setEnabled(true);
                    }
                }, "1");
            }
        }
    }

    /**
     * Shows a fixed network message and re-enables the button when confirmed; super.onFailure runs
     * after the dialog is already shown.
     */
    @Override
    public final void onFailure() {
        final SweetAlertDialog alert = new SweetAlertDialog(getActivity());
        alert.setTitle(getString(R.string.app_name));
        alert.setContentText("网络异常，请稍候再试。", 1);
        alert.show();
        alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                alert.dismiss();
                nextEnabled = true;
                nextButton.setEnabled(true);
            }
        }, "1");
        super.onFailure();
    }
}
