/*
 * Collects a credit card's number, bound phone, expiry and CVV for the cardholder passed in the
 * fragment arguments, then runs a chain of network requests that ends in a quick card payment
 * confirmed by an SMS code. A commit click validates the fields, fills the shared payParams,
 * preCheckParams and bindParams, and starts a FindCardTypeRequest. Each reply arrives in
 * onSuccess, which starts the next request: card type, then authentication, then
 * QuickCardPayRequest. A created payment posts message 0 to ResultHandler, whose dialog sends a
 * ValidateCodeRequest, and that request's success opens the trade result and leaves the page.
 * Errors go through message 1 or onFailure, which show a dialog, unlock commit through
 * submitEnabled and go back.
 */
package com.valvitix.pos.bundle.ui.pay;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvitix.pos.bundle.BaseFragment;
import com.valvitix.pos.bundle.MyApplication;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.AuthenticationVerifyRequest;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.FindCardTypeRequest;
import com.valvitix.pos.bundle.net.request.GetValidCodeRequest;
import com.valvitix.pos.bundle.net.request.NameListRequest;
import com.valvitix.pos.bundle.net.request.QuickCardPayRequest;
import com.valvitix.pos.bundle.net.request.ValidateCodeRequest;
import com.valvitix.pos.bundle.ui.home.HomePageActivity;
import com.valvitix.pos.bundle.ui.trade.TradeActivity;
import com.valvitix.pos.bundle.ui.trade.TradeQueryFragment;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;
import com.valvitix.pos.bundle.utils.CryptoUtils;
import com.valvitix.pos.bundle.utils.Validator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each NetAsyncTask is given this fragment as its callback, so every reply comes back through
 * onSuccess or onFailure. netTask only keeps the latest task, since each step of the chain
 * reassigns it.
 */
public final class BankCardAddFragment extends BaseFragment {
    /**
     * 异步网络任务对象
     */
    private NetAsyncTask netTask;

    /**
     * 快捷支付返回的订单对象
     */
    private TradeQueryFragment.TradeRecord tradeInfo;

    /**
     * 异步消息处理对象
     */
    private ResultHandler uiHandler = new ResultHandler();

    /**
     * Turns messages posted from onSuccess into dialogs. what 0 asks for the SMS code after a
     * payment order is created, and what 1 shows a server error text. Other what values are
     * ignored.
     */
    private class ResultHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //跳转到验证码输入界面
            if (msg.what == 0) {
                // Commit is unlocked as soon as the payment order exists, because from here on the
                // code dialog drives the next step.
                submitEnabled = true;
                commitButton.setEnabled(true);

                // 显示验证码对话框 
                final SweetAlertDialog smsCodeDlg = new SweetAlertDialog(getActivity(), 6);
                smsCodeDlg.setTitleText("快捷支付提示");
                smsCodeDlg.setContentText("请输入收到的验证码", 2);
                smsCodeDlg.show();
                // The input field is fetched after show(). It is typed as phone input so a numeric
                // keypad appears.
                final EditText codeEdit = smsCodeDlg.getInputEdit();
                codeEdit.setInputType(InputType.TYPE_CLASS_PHONE);
                //确定
                smsCodeDlg.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        // The code is checked against the same order id that was sent as
                        // payParams.username, and against the referenceNo of the record returned
                        // by QuickCardPayRequest, so tradeInfo must already be set here.
                        String orderId = getOrderId();
                        ValidateCodeRequest cmdRequest = new ValidateCodeRequest(
                                getActivity(), orderId/*出口号*/, codeEdit.getText().toString(), tradeInfo.referenceNo/*订单号*/);
                        // Its reply comes back to onSuccess as a ValidateCodeRequest.
                        netTask = new NetAsyncTask(getActivity(), cmdRequest, BankCardAddFragment.this, true, null, getString(R.string.waiting));
                        netTask.startTask();
                        hideKeyboard(codeEdit);
                        smsCodeDlg.dismiss();
                    }
                }, "1");
                //取消
                smsCodeDlg.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        smsCodeDlg.dismiss();
                        // Cancelling abandons the payment and leaves the page. submitEnabled was
                        // already reset when the dialog opened.
                        getActivity().onBackPressed();
                    }
                });
            }
            //失败 ,提示错误
            else if (msg.what == 1) {
                // msg.obj holds the server text that onSuccess put there, possibly the rewritten
                // card-type message.
                String msgStr = (String) msg.obj;
                final SweetAlertDialog errDlg = new SweetAlertDialog(getActivity());
                errDlg.setTitleText("快捷支付提示");
                errDlg.setContentText(msgStr, 1);
                errDlg.show();
                errDlg.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        errDlg.dismiss();
                        // The form is unlocked only on confirm, right before the page is left.
                        submitEnabled = true;
                        commitButton.setEnabled(true);
                        getActivity().onBackPressed();
                    }
                }, "1");
            }
        }
    }

    /**
     * 快捷支付请求参数
     */
    private QuickCardPayRequest.QuickCardPayInfo payParams;

    /**
     * 防止重提操作
     */
    private boolean submitEnabled = true;

    /**
     * 代理商号
     */
    private String agentNo = "";
    /**
     * Disabled while a submit chain runs. It is re-enabled together with submitEnabled by the code
     * dialog, the error dialog and the network failure dialog.
     */
    private Button commitButton;
    /*
     * 预检查参数 
	 */
    private NameListRequest.NameListEntry preCheckParams = new NameListRequest.NameListEntry();
    
    /*
     * 绑卡参数 
	 */
    private AuthenticationVerifyRequest.AuthenticationInput bindParams = new AuthenticationVerifyRequest.AuthenticationInput();
    
    /*
     * 邀请码
     */
    private EditText inviteCodeEdit;
    
    /*
     * 持卡人姓名
     */
    private EditText accountNameEdit;
    
    /*
     * 身份证号
     */
    private EditText idCardEdit;
    
    /*
     * 银行名称
     */
    private EditText bankNameEdit;
    
    /*
     * 银行卡卡号
     */
    private EditText cardNumberEdit;
    
    /*
     * 银行卡绑定手机号
     */
    private EditText phoneEdit;
    
    /*
     * 银行卡有效期
     */
    private EditText validityEdit;
    
    /*
     * 银行卡CVV
     */
    private EditText cvvEdit;
    
    /*
     * 验证码
     */
    private EditText verifyCodeEdit;
    
    /*
     * 获取验证码
     */
    private Button verifyCodeButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View layout = inflater.inflate(R.layout.home_page_add_bank_card_fragment, null);

        initTitleBar(layout);
        titleText.setText(R.string.add_card);
        Bundle bundle = getArguments();
        // The arguments bundle is required here. It is read again at submit for identityNo, the
        // consume product name and amount, and consume_number.
        agentNo = bundle.getString("agentNo");
        // 邀请码 初始化
        View invitationNameLayout = layout.findViewById(R.id.vg_invitation_name);
        // Every form row reuses the same child ids (tv_text, iv_icon, et_edit), so views are
        // looked up inside the row's own container and not in the whole layout.
        TextView tvTitle1 = (TextView) invitationNameLayout.findViewById(R.id.tv_text);
        ImageView ivIcon1 = (ImageView) invitationNameLayout.findViewById(R.id.iv_icon);
        ivIcon1.setVisibility(View.GONE);
        tvTitle1.setText(R.string.invitation_name);
        inviteCodeEdit = ((EditText) invitationNameLayout
                .findViewById(R.id.et_edit));
        inviteCodeEdit.setFocusable(false);
        inviteCodeEdit.setHint("邀请码");
        bundle.getInt("size");
        // The invitation row is built but hidden, and inviteCodeEdit is not read on submit.
        invitationNameLayout.setVisibility(View.GONE);

        // 持卡人姓名 初始化
        View accountNameLayout = layout.findViewById(R.id.vg_account_name);
        accountNameLayout.setFocusable(false);
        TextView tvTitle2 = (TextView) accountNameLayout.findViewById(R.id.tv_text);
        ImageView ivIcon2 = (ImageView) accountNameLayout.findViewById(R.id.iv_icon);
        ivIcon2.setVisibility(View.GONE);
        tvTitle2.setText(R.string.account_name);
        accountNameEdit = ((EditText) accountNameLayout
                .findViewById(R.id.et_edit));
        // The name cannot be edited. It comes from the legalPerson argument and is the value that
        // submit validates and sends.
        accountNameEdit.setFocusable(false);
        accountNameEdit.setHint("持卡人姓名");
        if (isAdded()) {
            String accountName = bundle.getString("legalPerson");
            accountNameEdit.setText(accountName);
        }
        
        //身份证号
        View idCardLayout = layout.findViewById(R.id.vg_id_card);
        idCardLayout.setFocusable(false);
        TextView idCardTextView = (TextView)idCardLayout.findViewById(R.id.tv_text);
        ImageView ivIcon3 = (ImageView) idCardLayout.findViewById(R.id.iv_icon);
        ivIcon3.setVisibility(View.GONE);
        idCardTextView.setText(R.string.regist_idcard);
        idCardEdit = (EditText)idCardLayout.findViewById(R.id.et_edit);
        idCardEdit.setFocusable(false);
        idCardEdit.setHint("持卡人身份证号");
        if(isAdded()) {
        	String identityNo = bundle.getString("identityNo");
            if(identityNo != null && !"".equals(identityNo)) {
            	// Requires at least six characters, otherwise substring throws. It keeps the first
            	// 6 and last 4 characters and puts length minus 9 stars between them, so an
            	// 18-character number is shown as 6 characters, 9 stars and 4 characters.
            	String front = identityNo.substring(0, 6);
            	String rear = identityNo.substring(identityNo.length()-4, identityNo.length());
            	int starCount = identityNo.length() - 9;
            	identityNo = front;
            	for(int i=0;i<starCount;i++) {
            		identityNo = identityNo +"*";
            	}
            	identityNo = identityNo + rear;
            	// Only the masked form is shown. Submit reads the full identityNo from the
            	// arguments again.
            	idCardEdit.setText(identityNo);
            } else {
            	idCardEdit.setText("");
            }
        }

        //银行名称，隐藏
        View bankNameLayout = layout.findViewById(R.id.vg_bank_name);
        TextView tvTitle4 = (TextView) bankNameLayout.findViewById(R.id.tv_text);
        ImageView ivIcon4 = (ImageView) bankNameLayout.findViewById(R.id.iv_icon);
        ivIcon4.setVisibility(View.GONE);
        tvTitle4.setText(R.string.add_card_bank_name);
        bankNameEdit = ((EditText) bankNameLayout
                .findViewById(R.id.et_edit));
        // The bank name row is hidden, and bankNameEdit is not read on submit.
        bankNameLayout.setVisibility(View.GONE);

        //银行卡卡号
        View bankCardNOLayout = layout.findViewById(R.id.vg_bank_card_no);
        TextView bankCardTextView = (TextView) bankCardNOLayout.findViewById(R.id.tv_text);
        ImageView bankCardIvIcon = (ImageView) bankCardNOLayout.findViewById(R.id.iv_icon);
        bankCardIvIcon.setVisibility(View.GONE);
        bankCardTextView.setText(R.string.add_card_bank_card_no);
        cardNumberEdit = ((EditText) bankCardNOLayout.findViewById(R.id.et_edit));
        cardNumberEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        cardNumberEdit.setHint("只支持本人本手机的信用卡");
        cardNumberEdit.setTextColor(Color.parseColor("#575757"));
        // Regroups the card number into blocks of four digits separated by spaces while the user
        // types. It keeps the cursor after the same digit and caps the text at 23 characters,
        // which is 19 digits plus 4 spaces. The callbacks share state: beforeTextChanged records
        // the old length and space count, onTextChanged copies the new text and decides whether to
        // reformat, and afterTextChanged rewrites the field.
        cardNumberEdit.addTextChangedListener(new TextWatcher() {
        	
        	int beforeTextLength = 0;
        	int onTextLength = 0;
        	// isChanged marks a pending reformat. It also absorbs the nested callbacks fired by
        	// the setText call inside afterTextChanged.
        	boolean isChanged = false;
        	int location = 0;//记录光标的位置   
        	private char[] tempChar;   
        	private StringBuffer bankCardStringBuffer = new StringBuffer();  
        	int spaceNumberA = 0;//空格数
        	@Override   
        	public void onTextChanged(CharSequence s, int start, int before,int count) {   

        		onTextLength = s.length();   
        		bankCardStringBuffer.append(s.toString()); 
        		// Skips reformatting when the length is unchanged, when the text has 3 characters
        		// or fewer (no separator is needed yet), or on the nested pass triggered by the
        		// field's own setText. That nested pass clears isChanged, so its afterTextChanged
        		// does nothing.
        		if (onTextLength == beforeTextLength || onTextLength <= 3   
        				|| isChanged) {   
        			isChanged = false;   
        			return;   
        		}   
        		isChanged = true;  
        	}   
        	@Override   
        	public void beforeTextChanged(CharSequence s, int start, int count,   
        			int after) {   
        		beforeTextLength = s.length();  
        		// The buffer is emptied here so that onTextChanged appends only the current text.
        		if (bankCardStringBuffer.length() > 0) {  
        			bankCardStringBuffer.delete(0, bankCardStringBuffer.length());  
        		} 
        		// spaceNumberA is the number of spaces before the edit, so afterTextChanged can
        		// tell how many separators it added.
        		spaceNumberA = 0;
        		for (int i = 0; i < s.length(); i++) {  
        			if (s.charAt(i) == ' ')  
        				spaceNumberA++;  
        		}  
        	}   
        	@Override   
        	public void afterTextChanged(Editable s) {   
        		if (isChanged) {   
        			// The cursor position is taken before the rewrite, then shifted right by the
        			// number of spaces added.
        			location = cardNumberEdit.getSelectionEnd();   
        			int index = 0;   
        			// Removes every space. index advances only when nothing was deleted, because a
        			// deletion shifts the next character into the same slot.
        			while (index < bankCardStringBuffer.length()) {   
        				if (bankCardStringBuffer.charAt(index) == ' ') {   
        					bankCardStringBuffer.deleteCharAt(index);   
        				} else {   
        					index++;   
        				}   
        			}   
        			int spaceNumberB = 0;   
        			// Inserts spaces at indexes 4, 9, 14 and 19. The buffer grows with each
        			// insert, so the loop keeps finding the next j%5==4 slot. For example,
        			// 12345678 becomes 1234 5678 with one space added.
        			for (int j = 0; j < bankCardStringBuffer.length(); j++) {   
        				if (j % 5 == 4) {   
        					spaceNumberB++;   
        					bankCardStringBuffer.insert(j, ' ');   
        				}   
        			}   
        			//空格数增加时光标位置后移
        			if (spaceNumberB > spaceNumberA) {
        				location = location + (spaceNumberB - spaceNumberA);   	
        			}  		
        			tempChar = new char[bankCardStringBuffer.length()];   
        			bankCardStringBuffer.getChars(0, bankCardStringBuffer.length(), tempChar, 0);  
        			//最多保留23个字符
        			if (bankCardStringBuffer.length() > 23) { 
        				// Removes everything from index 23 on, so a pasted number is cut too.
        				bankCardStringBuffer.delete(23, bankCardStringBuffer.length());  
        			}   
        			String str = bankCardStringBuffer.toString();   
        			// Clamps the cursor so setSelection never gets an index past the text, which
        			// may have been cut to 23 characters.
        			if (location > str.length()) {   
        				location = str.length();   
        			} else if (location < 0) {   
        				location = 0;   
        			}   
        			// setText fires this watcher again. isChanged is still true at that moment,
        			// which turns the nested pass into a no-op.
        			cardNumberEdit.setText(str);   
        			Selection.setSelection(cardNumberEdit.getText(), location);   
        			isChanged = false;   
        		}   
        	}   
        }); 
        
        //银行卡绑定的手机号
        View phoneLayout = layout.findViewById(R.id.vg_phone_number);
        TextView phoneTextView = (TextView) phoneLayout.findViewById(R.id.tv_text);
        ImageView phoneNumberIvIcon = (ImageView) phoneLayout.findViewById(R.id.iv_icon);
        phoneNumberIvIcon.setVisibility(View.GONE);
        phoneTextView.setText(R.string.phone_number);
        phoneEdit = (EditText) phoneLayout.findViewById(R.id.et_edit);
        phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        getOrderId();
        phoneEdit.addTextChangedListener(new TextWatcher() {
			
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
	        	String str = s.toString();
	        	// Deletes only the character at index 11. That delete re-enters this callback, so
	        	// longer or pasted text is trimmed one character at a time down to 11.
	        	if(str.length()>11) {
	        		s = s.delete(11, 12);
	        	}
	        	// The verify button is enabled only at exactly 11 characters. refreshVerifyButton
	        	// applies the same rule.
	        	if (s.length() == 11) {
	        		verifyCodeButton.setEnabled(true);
	        	} else {
	        		verifyCodeButton.setEnabled(false);
	        	}	
			}
		});
        phoneEdit.setHint("持卡人银行卡绑定的手机号");
        phoneEdit.setFocusable(true);
        //银行卡有效期
        View cardValidityLayout = layout.findViewById(R.id.vg_card_validity);
        TextView cardValidityTextView = (TextView) cardValidityLayout.findViewById(R.id.tv_text);
        ImageView cardValidityIvIcon = (ImageView) cardValidityLayout.findViewById(R.id.iv_icon);
        cardValidityIvIcon.setVisibility(View.GONE);
        cardValidityTextView.setText(R.string.add_card_card_validity);
        validityEdit = ((EditText) cardValidityLayout.findViewById(R.id.et_edit));
        validityEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        validityEdit.setHint("MMYY");
        validityEdit.setTextColor(Color.parseColor("#575757"));
        validityEdit.addTextChangedListener(new TextWatcher() {
			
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
	        	// Uses the same one-at-a-time trimming as the phone field, capped at 4 characters
	        	// for MMYY.
	        	if (s.length() > 4) {
					s.delete(4, 5);
				}
			}
		});
        //银行卡CVV
        View cardCvvLayout = layout.findViewById(R.id.vg_cvv);
        TextView cardCvvTextView = (TextView) cardCvvLayout.findViewById(R.id.tv_text);
        ImageView cardCvvIcon = (ImageView) cardCvvLayout.findViewById(R.id.iv_icon);
        cardCvvIcon.setVisibility(View.GONE);
        cardCvvTextView.setText(R.string.add_card_card_cvv);
        cvvEdit = ((EditText) cardCvvLayout.findViewById(R.id.et_edit));
        cvvEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        cvvEdit.setHint("卡背面签名栏后3位数字");
        cvvEdit.setTextColor(Color.parseColor("#575757"));
        cvvEdit.addTextChangedListener(new TextWatcher() {
			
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
				// Uses the same trimming, capped at 3 digits.
				if (s.length() > 3) {
					s.delete(3, 4);
				}
			}
		});
        //验证码
        View verifyCodeLayout = layout.findViewById(R.id.vg_verifycode);
        TextView verifyCodeTextView = (TextView) verifyCodeLayout.findViewById(R.id.tv_text);
        ImageView verifyCodeIcon = (ImageView) verifyCodeLayout.findViewById(R.id.iv_icon);
        verifyCodeIcon.setVisibility(View.GONE);
        verifyCodeTextView.setText(R.string.add_card_verfiycode);
        verifyCodeEdit = ((EditText) verifyCodeLayout.findViewById(R.id.et_edit));
        verifyCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        verifyCodeEdit.setTextColor(Color.parseColor("#575757"));
        verifyCodeButton = ((Button) verifyCodeLayout.findViewById(R.id.btn_verify_code));
        // Both buttons route to this fragment's onClick.
        verifyCodeButton.setOnClickListener(this);
        verifyCodeButton.setVisibility(View.VISIBLE);
        // Stays disabled until the phone watcher sees 11 characters.
        verifyCodeButton.setEnabled(false);

        commitButton = (Button) layout.findViewById(R.id.btn_commit);
        commitButton.setOnClickListener(this);

        return layout;
    }
    /*
     * 去掉字符串中的空白字符
     */
    private static String stripWhitespace(String str){  
        // Returns an empty string for null. Otherwise every whitespace character is removed, so
        // 1234 5678 gives 12345678.
        String dest = "";  
        if(str!=null){  
            Pattern p   =   Pattern.compile("\\s*|\t|\r|\n");    
            Matcher m   =   p.matcher(str);    
            dest    =   m.replaceAll("");    
        }  
        return dest;  
    }  

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Checks run in form order and stop at the first bad field, which gets focus and a toast.
        // The name and id fields are not focusable, so for those two only the toast shows.
        if (commitButton == v) {

            if (TextUtils.isEmpty(accountNameEdit.getText().toString())) {
                accountNameEdit.requestFocus();
                Toast.makeText(getActivity(), "请输入持卡人姓名", Toast.LENGTH_SHORT).show();
                return;
            }
            
            if (TextUtils.isEmpty(idCardEdit.getText().toString())) {
            	idCardEdit.requestFocus();
                Toast.makeText(getActivity(), "请输入身份证号", Toast.LENGTH_SHORT).show();
                return;
            }

            if (TextUtils.isEmpty(cardNumberEdit.getText().toString())) {
            	cardNumberEdit.requestFocus();
                Toast.makeText(getActivity(), "请输入信用卡卡号", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // The Luhn check runs on the digits only, because the field holds the spaces added by
            // the formatter.
            if(!Validator.isValidLuhn(stripWhitespace(cardNumberEdit.getText().toString()))) {
            	cardNumberEdit.requestFocus();
            	Toast.makeText(getActivity(), "信用卡卡号输入有误，请检查后重新输入", Toast.LENGTH_SHORT).show();
                return;
            }
            
            if (TextUtils.isEmpty(phoneEdit.getText().toString())) {
            	phoneEdit.requestFocus();
                Toast.makeText(getActivity(), "请输入银行卡绑定的手机号", Toast.LENGTH_SHORT).show();
                return;
            }
            
            if (!Validator.isValidPhone(phoneEdit.getText().toString())) {
            	phoneEdit.requestFocus();
            	Toast.makeText(getActivity(), "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                return;
            }
            
            if (TextUtils.isEmpty(validityEdit.getText().toString())) {
            	validityEdit.requestFocus();
            	Toast.makeText(getActivity(), "请输入银行卡有效期", Toast.LENGTH_SHORT).show();
                return;
            }
            
            if(!Validator.isValidExpiry(validityEdit.getText().toString())) {
            	validityEdit.requestFocus();
            	Toast.makeText(getActivity(), "请输入正确的银行卡有效期", Toast.LENGTH_SHORT).show();
                return;
            }

            if (TextUtils.isEmpty(cvvEdit.getText().toString())) {
            	cvvEdit.requestFocus();
            	Toast.makeText(getActivity(), "请输入卡背面签名栏后3位数字", Toast.LENGTH_SHORT).show();
                return;
            }
 
            // submitEnabled blocks a second chain while one is pending. It is reset only by
            // ResultHandler message 0, the error dialog confirm and the onFailure dialog confirm,
            // so a failure reply with code t or n leaves commit disabled.
            if (submitEnabled) {
                submitEnabled = false;
                commitButton.setEnabled(false);

                payParams = new QuickCardPayRequest.QuickCardPayInfo();
                // The same order id is used later in the SMS code request.
                payParams.username = getOrderId();//出口号
                payParams.pan = stripWhitespace(cardNumberEdit.getText().toString());//卡号
                payParams.cvv = cvvEdit.getText().toString();//信用卡背面后三位
                payParams.expireDate = validityEdit.getText().toString();//有效期
                // The input is MMYY and is sent as YYMM, by moving the last two characters in
                // front of the first two.
                if(payParams.expireDate.length() == 4) {
                	String MM = payParams.expireDate.substring(0,2);
            		String YY = payParams.expireDate.substring(2,4);
            		payParams.expireDate = YY + MM;
                }
                Bundle bundle = getArguments();
                payParams.bankInfo = "";//银行信息
                // This is the full id number from the arguments, not the masked text shown in
                // idCardEdit.
                payParams.uid = bundle.getString("identityNo");//身份证号
                payParams.name = accountNameEdit.getText().toString();//姓名
                payParams.tel = phoneEdit.getText().toString();//电话
                payParams.prdtName = getArguments().getString("consume_product_name");
                payParams.amount = getArguments().getString("consume_amount");
                payParams.coordinate = ((MyApplication) getActivity().getApplication()).getLocationString();
                payParams.agentNo = agentNo;
                payParams.customerNo = getArguments().getString("consume_number");
                
                //卡号加密，失败时只打印异常
                String encryptBankCardNo = "";
                try {
					encryptBankCardNo = CryptoUtils.encrypt(stripWhitespace(cardNumberEdit.getText().toString()), "CARD_KEY");
				} catch (Exception e) {
					e.printStackTrace();
				}
                
                /** 卡类型查询 */
                preCheckParams = new NameListRequest.NameListEntry();
                preCheckParams.noUsing20 = "epos";
                preCheckParams.pan = encryptBankCardNo;
                preCheckParams.userName = PosUtils.getUserName();
                
                /** 绑卡 */
                bindParams.name = payParams.name;
                try {
					bindParams.cardNum = CryptoUtils.encrypt(payParams.pan, "CARD_KEY");
				} catch (Exception e) {
					e.printStackTrace();
				}
                bindParams.idCard = payParams.uid;
                bindParams.noUsing20 = "epos";
                bindParams.phoneNum = payParams.tel;
                bindParams.validCode = "";
                bindParams.userName = PosUtils.getUserName();
                bindParams.cvv = "";
                bindParams.validDate = "";
                
                /** 检查流程 */
                FindCardTypeRequest typeRequest = new FindCardTypeRequest(getActivity(), preCheckParams);
                netTask = new NetAsyncTask(getActivity(), typeRequest,
                        BankCardAddFragment.this, true, "", getString(R.string.waiting));
                netTask.startTask();
            }
        }
        // 获取验证码
        else if(verifyCodeButton == v) {
        	((HomePageActivity)getActivity()).startCountdown();
	        GetValidCodeRequest request = new GetValidCodeRequest(getActivity(), phoneEdit.getText().toString());
	    	netTask = new NetAsyncTask(getActivity(), request, BankCardAddFragment.this, false, null,null);
	    	netTask.startTask();
        }
        else if (titleLeft == v) {
            // The title back button marks the pay page as closed. onDestroyView sets the same
            // flag.
            PayEvents.pageClosed = true;
        }
    }

    /**
     * Shows the remaining seconds and keeps the button disabled during the countdown. It does
     * nothing unless the fragment is resumed.
     */
    public void showResendCountdown(int second) {

        if (isResumed()) {
            this.verifyCodeButton.setText(second+getString(R.string.regist_resend_verifycode));
            this.verifyCodeButton.setEnabled(false);
        }
    }

    /**
     * Restores the button label. The second setEnabled overrides the first, so the button ends up
     * enabled only when the phone field holds 11 characters.
     */
    public void refreshVerifyButton() {

        if (isResumed()) {
            this.verifyCodeButton.setText(R.string.regist_get_verifycode);
            this.verifyCodeButton.setEnabled(true);
            this.verifyCodeButton.setEnabled((phoneEdit.getText().length() == 11) ? true : false);
        }
    }

    @Override
    public void onSuccess(BaseRequest request) {
    	
        // Dispatches by request type. The submit chain runs FindCardTypeRequest,
        // AuthenticationVerifyRequest, QuickCardPayRequest and ValidateCodeRequest in that order.
        // On each failure except codes t and n, message 1 with the server text is posted after 200
        // ms.
        if (request instanceof QuickCardPayRequest) {
            if (request.isSuccess()) {
                // tradeInfo must be set before message 0, because the code dialog reads its
                // referenceNo.
                tradeInfo = ((QuickCardPayRequest) request).getResult();
                // 跳转到验证码界面进行支付
                QuickCardPayRequest.isAvailable();
                Message msg = Message.obtain();
                msg.what = 0;
                // Posted with a 200 ms delay instead of being shown directly. ResultHandler then
                // opens the code dialog.
                uiHandler.sendMessageDelayed(msg, 200);
            } else {
                if (!request.getCode().equals("t") && !request.getCode().equals("n")) {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.obj = request.getMsg();
                    uiHandler.sendMessageDelayed(msg, 200);
                }
            }
        } 
        //不失败则进入支付结果页
        else if (request instanceof ValidateCodeRequest) {
        	if (request.isSuccess()) {
                // Opens the trade result with the returned record marked as successful, then
                // leaves this page (while it still has its activity).
                tradeInfo = ((ValidateCodeRequest) request).getResult();
	            // The record's tradeResult is overwritten with the success text before the record
	            // is handed to TradeActivity.
	            tradeInfo.tradeResult = getString(R.string.home_page_trade_query_success);
	            
                Bundle bundle = new Bundle();
                bundle.putSerializable("tradeItem", tradeInfo);
                TradeActivity.startOutsideTrade(getActivity(), bundle);
	            
	            /** 通知首页 **/
	            Message statsMessage = new Message();
	            // Tells HomePageActivity (what 4) and PayEvents (what 2) that the payment went
	            // through, before this page is left.
	            statsMessage.what = 4;
	            HomePageActivity.uiHandler.sendMessage(statsMessage);
	            
	        	Message okMsg = new Message();
	            okMsg.what = 2;
	            PayEvents.handler.sendMessage(okMsg);
                getActivity().onBackPressed();
	            
            } else {
                if (!request.getCode().equals("t") && !request.getCode().equals("n")) {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.obj = request.getMsg();
                    uiHandler.sendMessageDelayed(msg, 200);
                }
            }
        }
        else if (request instanceof NameListRequest) {
            if (request.isSuccess()) {
            	QuickCardPayRequest request2 = new QuickCardPayRequest(getActivity(), payParams);
            	netTask = new NetAsyncTask(getActivity(), request2,BankCardAddFragment.this, true, null, getString(R.string.waiting));
                netTask.startTask();
            } else {
            	/**快捷支付的认证*/
            	AuthenticationVerifyRequest.AuthenticationInput fastPayParams = new AuthenticationVerifyRequest.AuthenticationInput();
            	fastPayParams.name = payParams.name;
            	
				try {
					fastPayParams.cardNum = CryptoUtils.encrypt(payParams.pan, "CARD_KEY");
				} catch (Exception e) {
					e.printStackTrace();
				}
            	fastPayParams.idCard = payParams.uid;
            	fastPayParams.noUsing20 = "epos";
            	fastPayParams.phoneNum = payParams.username;
            	fastPayParams.validCode = "";
            	fastPayParams.userName = PosUtils.getUserName();
            	// Unlike bindParams, this input carries the cvv and the expiry already swapped to
            	// YYMM.
            	fastPayParams.cvv = payParams.cvv;
            	fastPayParams.validDate = payParams.expireDate;
            	AuthenticationVerifyRequest actRequest = new AuthenticationVerifyRequest(getActivity(), fastPayParams);
                netTask = new NetAsyncTask(getActivity(), actRequest,
                        BankCardAddFragment.this, true, "", getString(R.string.waiting));
                netTask.startTask();
            }
        }
        else if (request instanceof AuthenticationVerifyRequest) {
            // Success of either authentication input leads to the same QuickCardPayRequest built
            // from payParams.
            if (request.isSuccess()) {
            	QuickCardPayRequest request2 = new QuickCardPayRequest(getActivity(), payParams);
            	netTask = new NetAsyncTask(getActivity(), request2,
                        BankCardAddFragment.this, true, null, getString(R.string.waiting));
                netTask.startTask();
            } else {
                if (!request.getCode().equals("t") && !request.getCode().equals("n")) {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.obj = request.getMsg();
                    uiHandler.sendMessageDelayed(msg, 200);
                }
            }
        }else if (request instanceof FindCardTypeRequest) {
        	if (request.isSuccess()) {
        		FindCardTypeRequest.Info cardTypeInfo = ((FindCardTypeRequest) request).getCardTypeInfo();
        		// The bank name found for the card is stored through PosUtils before
        		// authentication starts.
        		PosUtils.setBankName(cardTypeInfo.bankName);
        		AuthenticationVerifyRequest actRequest = new AuthenticationVerifyRequest(getActivity(), bindParams);
                netTask = new NetAsyncTask(getActivity(), actRequest,
                        BankCardAddFragment.this, true, "", getString(R.string.waiting));
                netTask.startTask();
            } else {
                if (!request.getCode().equals("t") && !request.getCode().equals("n")) {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    // Only this exact server text is replaced by the fuller message. Any other
                    // text is shown as it was sent.
                    if("卡类型识别失败".equals(request.getMsg())){
                    	msg.obj = "卡类型识别失败,请联系登录页400电话";
                    } else {
                    	msg.obj = request.getMsg();
                    }
                    uiHandler.sendMessageDelayed(msg, 200);
                }
            }
        }
    }

    @Override
    public void onFailure() {

        // Shows one fixed network error for any request in the chain, including the SMS code
        // request. Confirming re-enables commit and leaves the page.
        final SweetAlertDialog errDlg = new SweetAlertDialog(getActivity());
        errDlg.setTitleText(getString(R.string.app_name));
        errDlg.setContentText("网络异常，请稍候再试。", 1);
        errDlg.show();
        errDlg.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                errDlg.dismiss();
                submitEnabled = true;
                commitButton.setEnabled(true);
                getActivity().onBackPressed();
            }
        }, "1");
        super.onFailure();
    }

    @Override
    public void onResume() {

        // Requires a HomePageActivity host. While its countdown runs, the button keeps the
        // countdown label; otherwise the button is reset.
        if (!((HomePageActivity) getActivity()).isCountdownRunning()) {
            refreshVerifyButton();
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {

        // Any teardown of the view marks the page closed, whether or not the payment finished.
        PayEvents.pageClosed = true;
        super.onDestroyView();
    }
}
