/*
 * Shows the login screen, which stays locked until a version check against the server finishes.
 * onCreateView starts an AppUpdateRequest at once. If a newer version exists, onSuccess offers it,
 * and the confirm button posts message 1 to the handler to download it. If the result code is u1,
 * it posts message 2, which unlocks the phone, password, checkbox, forgot-password and register
 * controls. A login click sends LoginNewRequest directly once updateFound is set; otherwise it
 * reruns the version check with updateCheckRequested set, so that its u1 result starts the login.
 * A successful login fills the shared app object and preferences, then opens either a follow-up
 * fragment or HomePageActivity.
 */
package com.valvitix.pos.bundle.ui.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valvitix.pos.bundle.BaseFragment;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.AppUpdateRequest;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.GetPwdRequest;
import com.valvitix.pos.bundle.net.request.LoginNewRequest;
import com.valvitix.pos.bundle.net.request.VerifyMuValidCodeRequest;
import com.valvitix.pos.bundle.ui.home.HomePageActivity;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;
import com.valvitix.pos.bundle.utils.AppPreferences;
import com.valvitix.pos.bundle.utils.AppSession;
import com.valvitix.pos.bundle.utils.AppUpdater;
import com.valvitix.pos.bundle.utils.MerchantInfo;
import com.valvitix.pos.bundle.utils.RevealLayout;
import com.valvitix.pos.bundle.utils.Validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Login page
 */

public final class LoginFragment extends BaseFragment implements OnCheckedChangeListener {

	private EditText phoneEdit;
	private EditText passwordEdit;
	private CheckBox rememberCheckBox;
	private TextView forgetPasswordText;
	private Button registButton;
	private Button loginButton;
	private Dialog loadingDialog;

	/**
	 * Blocks repeat login submissions. It is set when a click starts a request or when the fields
	 * fail validation. It is cleared by onResume, by onCancel2 and by the confirm buttons of the
	 * error dialogs.
	 */
	private boolean loginDisabled = false;
	private boolean pendingFlag = false;
	/**
	 * Set true when the version check has ended, either on a u1 (no newer version) result or when
	 * the user confirms the update dialog. While it is false, a login click reruns the check
	 * before logging in.
	 */
	private boolean updateFound = false;

	private RevealLayout revealLayout;

	private Spinner serverSpinner;
	private EditText hintEdit;
	private TextView passwordHintText;



	/**
	 * Select a server as the connection source
	 * **/
	private String[] serverNames = { "31","王五","赵六" ,"main","59","46","外网" };
	/**
	 * Kept in step with serverNames: spinner position i picks serverUrls[i] as
	 * BaseRequest.requestTag, so both arrays must keep the same length and order.
	 */
	private String[] serverUrls = { "http://192.168.1.31:8088/mu/app/" ,"http://192.168.10.49:8888/mu/app/","http://192.168.10.57:8080/mu/app/",
			"http://mu.pos-gateway.example/mu/app/","http://192.168.10.59:8888/mu/app/","http://192.168.10.46:8080/mu/app/","http://testmu.pos-test.example/mu/app/"};

	private LinearLayout updateLayout;
	private TextView updateHintText;
	private ProgressBar progressBar;
	private Handler handler;

	/**
	 * True only when the version check was started by a login click. On a u1 result it makes
	 * onSuccess send the login request instead of revealing the login controls.
	 */
	private boolean updateCheckRequested = false;
	/**
	 * Cached merchant record for the logged-in user, looked up in onSuccess; null means the
	 * response fields are used instead.
	 */
	private MerchantInfo userInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.login_fragment, null);
		revealLayout = (RevealLayout) view.findViewById(R.id.layout1);
		serverSpinner = (Spinner) view.findViewById(R.id.sp_spinner);
		hintEdit = (EditText) view.findViewById(R.id.edit_hint_s);
		passwordHintText = (TextView) view.findViewById(R.id.text_hint_ji_pass);
		initTitleBar(view);

		// Version update request and related controls
		updateLayout = (LinearLayout) view.findViewById(R.id.layout_update);
		updateHintText = (TextView) view.findViewById(R.id.tv_pro_hint);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		// The update-progress area shows first. The login button stays hidden and the inputs stay
		// disabled until handler message 2 or the network-failure dialog reverses this.
		updateLayout.setVisibility(View.VISIBLE);

		// Dialog popup when trying to log in
		loadingDialog = createLoadingDialog(getActivity(), ""); // Dialogue box
		// Starts the version check as soon as the view is built; its outcome arrives in onSuccess
		// or onFailure and decides when the login controls unlock.
		AppUpdateRequest request2 = new AppUpdateRequest(getActivity(), getVersionName());
		asyncTask = new NetAsyncTask(getActivity(), request2, this, false, "", getString(R.string.waiting));
		asyncTask.startTask();

		updateFound = false;
		updateCheckRequested = false;

		// Message 1 carries a download URL in obj and starts the APK download. Message 2 swaps the
		// update area for the login button and enables the inputs. Both are posted from onSuccess
		// with a one-second delay.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				if (msg.what == 1) {
					AppUpdater appUpdater = new AppUpdater(getActivity());
					appUpdater.downloadApk(((String) msg.obj), 0);
				} else if (msg.what == 2) {
					updateLayout.setVisibility(View.GONE);
					loginButton.setVisibility(View.VISIBLE);
					titleRight.setEnabled(true);
					phoneEdit.setEnabled(true);
					passwordEdit.setEnabled(true);
					rememberCheckBox.setEnabled(true);
					forgetPasswordText.setEnabled(true);
				}
			}
		};

		titleText.setText(getResources().getString(R.string.login));
		titleLeft.setVisibility(View.INVISIBLE);
		titleRight.setText(getString(R.string.regist_hylink));
		// The register link stays disabled until the version check ends.
		titleRight.setEnabled(false);

		//phoneEdit configuration
		View viewPhone = view.findViewById(R.id.vg_phone_number);
		final ImageView iv_delect = (ImageView) viewPhone.findViewById(R.id.iv_delect);
		iv_delect.setVisibility(View.INVISIBLE);
		phoneEdit = (EditText) viewPhone.findViewById(R.id.et_edit);
		// Both input rows are built from the same inner layout, so both EditTexts arrive with the
		// id et_edit; giving them distinct ids keeps them apart.
		phoneEdit.setId(10000);
		phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		phoneEdit.setHint(R.string.login_phonenumber_hint);
		// Disabled until the version check unlocks it.
		phoneEdit.setEnabled(false);
		final ImageView iv_icon_phone = (ImageView) viewPhone.findViewById(R.id.iv_icon);
		TextView tv_text_phone = (TextView) viewPhone.findViewById(R.id.tv_text);
		iv_icon_phone.setImageResource(R.drawable.login_phone_blak);
		tv_text_phone.setText("手机号");
		//passwordEdit configuration
		View viewPassword = view.findViewById(R.id.vg_password);
		final  ImageView iv_delect_password = (ImageView) viewPassword.findViewById(R.id.iv_delect);
		TextView iv_text_line = (TextView) viewPassword.findViewById(R.id.iv_text_line);
		iv_text_line.setVisibility(View.GONE);
		iv_delect_password.setVisibility(View.INVISIBLE);
		final ImageView iv_icon_password = (ImageView) viewPassword.findViewById(R.id.iv_icon);
		TextView tv_text_password = (TextView) viewPassword.findViewById(R.id.tv_text);
		iv_icon_password.setImageResource(R.drawable.login_password_blak);
		tv_text_password.setText("密    码");
		passwordEdit = (EditText) viewPassword.findViewById(R.id.et_edit);
		passwordEdit.setEnabled(false);
		passwordEdit.setId(10001);
		passwordEdit.setHint(R.string.login_password_hint);
		passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

	 // Mobile number input check content
		phoneEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// ******************* Judge the number of digits is more than eleven digits * ****************************
				if (s.toString().replaceAll(" ", "").length() > 11) {
					s = s.delete(11, 12);
				}
				//Judge the length is greater than 11 digits and there are spaces, the spaces are deleted
				if (s.toString().length() > 11 && s.toString().contains(" ")) {
					phoneEdit.setText(s.toString().replaceAll(" ", ""));
				}

				boolean phoneValid = Validator.isValidPhone(s.toString().replace(" ", "")); // Determine whether the phone number satisfies the regular.

				// Login validity also depends on the password. More than 4 characters needs at
				// least 6, exactly 4 must equal 8888, and fewer than 4 always fails. For example,
				// 5 characters is rejected and 6 is accepted.
				if (passwordEdit.getText().length() > 4) { // Judgment password length is greater than 4 bits
					phoneValid = passwordEdit.getText().toString().length() > 5 ? phoneValid
							: false;
				} else if (passwordEdit.getText().length() == 4) {
					phoneValid = "8888".equals(passwordEdit.getText().toString()) ? phoneValid : false;
				} else { // Less than 4 bits all unconditionally to interrupt
					phoneValid = false;
				}
				// Prevent the user from arbitrarily deleting the phone number, resulting in no phone number verification, the password is only 4 and does not trigger the last else
				if (!"".equals(passwordEdit.getText().toString())
						&& phoneEdit.getText().length() == 0) {
					passwordEdit.setText("");
				}

				// Text colour, loginDisabled and revealLayout follow phoneValid here; the enabled
				// state of loginButton is set again at the end of this method.
				if (!phoneValid || !phoneValid) { // If the phone number does not meet the requirements text is gray color
					loginButton.setTextColor(Color.parseColor("#2b000000"));
					loginDisabled = true;
					loginButton.setEnabled(false);
					revealLayout.setEnabled(false);
				} else { // If the phone number meets the requirements, the text is white
					loginButton.setTextColor(Color.parseColor("#ffffff"));
					loginDisabled = false;
					loginButton.setEnabled(true);
					revealLayout.setEnabled(true);
				}

				// While typing here only the phone row's clear icon shows; the password row's is
				// hidden.
				if (s.toString().length()>0){
					iv_delect_password.setVisibility(View.INVISIBLE);
					iv_delect.setVisibility(View.VISIBLE);
				}else {
					iv_delect_password.setVisibility(View.INVISIBLE);
					iv_delect.setVisibility(View.INVISIBLE);
				}

				//-----------------------------------Re-check the login button state----------------------------------------------------
				final String phone = phoneEdit.getText().toString().replace(" ", "");
				final String password = passwordEdit.getText().toString();
				if (phone.length() == 11 && (password.length() >= 6 || "8888".equals(password))) {
					loginButton.setEnabled(true);
				} else {
					loginButton.setEnabled(false);
				}
			}
		});

		// Focus swaps the icons between the active and idle drawables, and shows the clear icon
		// only for the focused, non-empty field.
		phoneEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					iv_icon_phone.setImageResource(R.drawable.login_phone_lv);
					iv_icon_password.setImageResource(R.drawable.login_password_blak);
					if (phoneEdit.getText().toString().length() > 0) {
						iv_delect.setVisibility(View.VISIBLE);
						iv_delect_password.setVisibility(View.INVISIBLE);
					} else {
						iv_delect_password.setVisibility(View.INVISIBLE);
						iv_delect.setVisibility(View.INVISIBLE);
					}
				} else {
					iv_delect_password.setVisibility(View.INVISIBLE);
					iv_delect.setVisibility(View.INVISIBLE);
					iv_icon_phone.setImageResource(R.drawable.zhu_ce_phone);
				}
			}
		});
		// Clearing the phone also clears the password.
		iv_delect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				phoneEdit.setText("");
				passwordEdit.setText("");
			}
		});

		passwordEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					iv_icon_password.setImageResource(R.drawable.login_password_lv);
					iv_icon_phone.setImageResource(R.drawable.login_phone_blak);
					if (passwordEdit.getText().toString().length() > 0) {
						iv_delect_password.setVisibility(View.VISIBLE);
						iv_delect.setVisibility(View.INVISIBLE);
					} else {
						iv_delect_password.setVisibility(View.INVISIBLE);
						iv_delect.setVisibility(View.INVISIBLE);
					}
				} else {
					iv_delect_password.setVisibility(View.INVISIBLE);
					iv_delect.setVisibility(View.INVISIBLE);
					iv_icon_password.setImageResource(R.drawable.zhu_ce_password);
				}
			}
		});

	    //Password input check content
		passwordEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Caps the password at 16 characters by deleting the character at index 16 when a
				// seventeenth arrives.
				if (s.toString().length() > 16) {
					s = s.delete(16, 17);
				}
				String string = s.toString();

				// Same rule as the phone watcher: more than 4 characters needs at least 6, and
				// exactly 4 must be 8888.
				boolean passwdValid = passwordEdit.getText().length() > 4 ? passwordEdit
						.getText().toString().length() > 5 ? true : false
						: passwordEdit.getText().length() == 4 && "8888".equals(passwordEdit.getText().toString()) ? true
						: false;

				// This compares the raw length, spaces included, unlike the space-free check at
				// the end of this method.
				boolean phoneValid = phoneEdit.getText().toString().length() == 11;
				if (!passwdValid || !phoneValid) {
					loginButton.setTextColor(Color.parseColor("#2b000000"));
					loginDisabled = true;
					loginButton.setEnabled(false);
					revealLayout.setEnabled(false);
				} else {
					loginButton.setTextColor(Color.parseColor("#ffffff"));
					loginDisabled = false;
					loginButton.setEnabled(true);
					revealLayout.setEnabled(true);
				}

				if (s.toString().length()>0){
					iv_delect_password.setVisibility(View.VISIBLE);
					iv_delect.setVisibility(View.INVISIBLE);
				}else {
					iv_delect_password.setVisibility(View.INVISIBLE);
					iv_delect.setVisibility(View.INVISIBLE);
				}
				//-----------------------------------Re-check the login button state----------------------------------------------------
				final String phone = phoneEdit.getText().toString().replace(" ", "");
				final String password = passwordEdit.getText().toString();
				if (phone.length() == 11 && (password.length() >= 6 || "8888".equals(password))) {
					loginButton.setEnabled(true);
				} else {
					loginButton.setEnabled(false);
				}
			}
		});
		iv_delect_password.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				passwordEdit.setText("");
			}
		});

		rememberCheckBox = (CheckBox) view.findViewById(R.id.cb_remember_password); //  Listen to the CheckBox state
		// Checking or unchecking writes credentials at once through onCheckedChanged.
		rememberCheckBox.setOnCheckedChangeListener(this);
		rememberCheckBox.setEnabled(false);

		forgetPasswordText = (TextView) view.findViewById(R.id.tv_forget_password); // forget the password.
		forgetPasswordText.setOnClickListener(this);
		forgetPasswordText.setEnabled(false);

		registButton = (Button) view.findViewById(R.id.btn_regist);
		registButton.setOnClickListener(this);

		loginButton = (Button) view.findViewById(R.id.btn_login);
		loginButton.setOnClickListener(this);
		// Hidden until the version check finishes.
		loginButton.setVisibility(View.GONE);

		// Set default server
		BaseRequest.requestTag = "http://mu.pos-gateway.example/mu/app/";

		//The configuration corresponds to the host server option of each class and the corresponding network address
		 ArrayAdapter serverAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, serverNames);
		serverSpinner.setAdapter(serverAdapter);
		// Preselects the entry whose URL equals the default tag, index 3 here; if the tag were
		// missing from serverUrls, indexOf would return -1.
		serverSpinner.setSelection(Arrays.asList(serverUrls).indexOf(BaseRequest.requestTag));

		serverSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				// Only requestTag follows the choice; baseUrl is set to one fixed value for every
				// position.
				BaseRequest.requestTag = serverUrls[position];
				BaseRequest.baseUrl = "http://mu.pos-gateway.example/mu/app/";
				System.out.println("连接" + BaseRequest.requestTag);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refills the phone field from preferences each time the screen resumes, which runs the
		// phone watcher.
		String phoneNumber = AppPreferences.getInstance(getActivity()).getPhoneNumber();
		phoneEdit.setText(phoneNumber);
		loginDisabled = false;
		// Forces the button enabled after the phone watcher ran. The password setText below runs
		// the password watcher, which recomputes the enabled state.
		loginButton.setEnabled(true);
		if (!TextUtils.isEmpty(phoneNumber)) {
			phoneEdit.setSelection(phoneNumber.length());
		}
		if (AppPreferences.getInstance(getActivity()).isRememberPassword()) {
			String password = AppPreferences.getInstance(getActivity()).getPassword(); //Initialization of password
			passwordEdit.setText(password);
		} else {
			passwordEdit.setText("");
		}
		// If setChecked changes the state, onCheckedChanged saves or clears credentials using the
		// fields filled just above, so the fields must be set first.
		rememberCheckBox.setChecked(AppPreferences.getInstance(getActivity()).isRememberPassword()); // According to the state value of the CheckBox

		if (rememberCheckBox.isChecked()) { // Password color changes according to the State of CheckBox
			passwordHintText.setTextColor(Color.parseColor("#a8a8a8"));
		} else {
			passwordHintText.setTextColor(Color.parseColor("#2f2f2f"));
		}
	}

	@Override
	public void onClick(View v) {
		if (v == loginButton) {
			if (!loginDisabled) {
				// loginDisabled is set before any request so that a second tap cannot start
				// another.
				loginDisabled = true;
				loginButton.setEnabled(false);
				revealLayout.setEnabled(false);
				// Initialize the object
				AppSession.UserSession.currentUser = null;
				//***************************  Login *****************************
				if (updateFound) {
					LoginNewRequest request = new LoginNewRequest(getActivity(),
							phoneEdit.getText().toString(), passwordEdit.getText().toString());
					asyncTask = new NetAsyncTask(getActivity(), request, this, true, null, getString(R.string.waiting));
				    asyncTask.startTask();
				} else {
					// Reuses the dialog built in onCreateView, creating one only if it is missing.
					if (loadingDialog != null && !loadingDialog.isShowing()) {
						loadingDialog.show();
					} else if (loadingDialog == null) {
						loadingDialog = createLoadingDialog(getActivity(), "");
						loadingDialog.show();
					}
					updateCheckRequested = true;
					AppUpdateRequest updateRequest = new AppUpdateRequest(getActivity(), getVersionName());
					asyncTask = new NetAsyncTask(getActivity(), updateRequest, this, false, "", getString(R.string.waiting));
					asyncTask.startTask();
				}
			}
		} else if (v == forgetPasswordText) {
			((LoginActivity) getActivity()).showPlainFragment();
		} else if (v == registButton) {
			((LoginActivity) getActivity()).showTypeFragment(0);
		}else if (v == titleRight){
			((LoginActivity) getActivity()).showTypeFragment(0);
		}
	}

	/**
	 * Save checkbox state
	 */
	private void saveCredentials() {
		// Marks remember-password on and stores the phone and password text exactly as typed,
		// spaces included.
		passwordHintText.setTextColor(Color.parseColor("#a8a8a8"));
		AppPreferences.getInstance(getActivity()).setRememberPassword(true);	
		AppPreferences.getInstance(getActivity()).setPhoneNumber(phoneEdit.getText().toString()); // Save account, password
		AppPreferences.getInstance(getActivity()).setPassword(passwordEdit.getText().toString());
	}

	/**
	 * Clean checkbox state
	 */
	private void clearCredentials() {
        // Keeps the phone number but stores an empty password, so onResume refills only the phone.
        passwordHintText.setTextColor(Color.parseColor("#2f2f2f"));
		AppPreferences.getInstance(getActivity()).setRememberPassword(false);
		AppPreferences.getInstance(getActivity()).setPhoneNumber(phoneEdit.getText().toString());
		AppPreferences.getInstance(getActivity()).setPassword("");
	}

	@Override
	public void onSuccess(BaseRequest request) {
		super.onSuccess(request);
		// Success responses are told apart by request type; any type not listed here is treated as
		// the version-check result.
		if (request.isSuccess()) {
			if (request instanceof LoginNewRequest) { //----------------Log in successfully-------------------
				final LoginNewRequest request2 = (LoginNewRequest) request;
				// A 4-character password, which the watchers accept only as 8888, skips credential
				// saving and the home screen and opens the phone fragment with type 2.
				if(passwordEdit.getText().length() == 4 ){ // Four-digit password: go straight to the next step
					AppPreferences.getInstance(getActivity()).setPhoneNumber(phoneEdit.getText().toString());
					((LoginActivity) getActivity()).showTypePhoneFragment(2, "");
					app.setOrderId(phoneEdit.getText().toString());
				}
				else {
					if (rememberCheckBox.isChecked()) { // Save or clear selected state
						saveCredentials();
					} else {
						clearCredentials();
					}
					// The order id becomes the server's username, except for one specific name,
					// for which the typed phone number is used.
					if(!"测试".equals(request2.getUsername())){
						app.setOrderId(request2.getUsername()); //Set user name
					}
					else{
						app.setOrderId(phoneEdit.getText().toString());
					}

					// Double.valueOf throws on a null or non-numeric balance or amount. Formatting
					// gives two decimals, with a trailing space on the balance: 12.5 becomes
					// "12.50 ".
					Double balance1 = Double.valueOf(request2.getBalance());
					Double amount1 = Double.valueOf(request2.getAmount());
					String balanceText = String.format("%.2f ",balance1);
					String depositText = String.format("%.2f",amount1);
					app.setTradeAmount(request2.systemLimit);
					//Store user amount or message
					app.setMerchantId(balanceText); // Available balance
					app.setPayerName(depositText); //  A deposit amount
					app.setSingleLimit(request2.getSingleExpression()); // Save items
					// setMerchantId is called a second time here, with the raw balance string.
					app.setMerchantId(request2.getBalance()); // Available balance
					app.setRealName(request2.realName); // Real name
					app.setUserId(request2.getPan()); //Bank number

					// Parses the cached merchant list and looks for an entry matching the order id
					// just set.
					String merchants = AppPreferences.getInstance(getActivity()).getMerchantList();
					List<MerchantInfo> arrayList = new ArrayList<MerchantInfo>();
					arrayList = AppPreferences.parseMerchantList(merchants);
					userInfo = AppPreferences.findMerchant(arrayList, app.getOrderId());

					if(userInfo==null){
				/*
                 Find out if the current user has cached the merchant information, that is,
                 judges whether the logged in user is the same user as the last cached user,
                  because each mobile phone can log in multiple users.
                 If this one has cached the merchant information, then this merchant information is not obtained from the background.
               */
						app.setTerminalId(request2.getName());

						// The customer number is passed to setOrderNumber only when it is
						// non-null, non-empty and not the text null.
						if (request2.getCustomerNo() != null && !"".equals(request2.getCustomerNo())&&!"null".equals(request2.getCustomerNo())) { //Whether judge has a merchant number, if there is,
							// is saved otherwise not saved.
							app.setOrderNumber(request2.getCustomerNo());
						}
						// The POS serial becomes the session token unless it is empty, the text
						// null, or one specific status string; in those cases an empty token is
						// stored.
						if(!"审核中".equals(request2.getPosSn())
								&&!"".equals(request2.getPosSn())
								&&!"null".equals(request2.getPosSn())) {
							app.setSessionToken(request2.getPosSn()); //Preservation of pos number

						} else {
							app.setSessionToken("");
						}
					} else {
						// A cached entry supplies the terminal id, order number and session token
						// instead of the response.
						app.setTerminalId(userInfo.getCode());

						app.setOrderNumber(userInfo.getPhone());
						app.setSessionToken(userInfo.getAddress());
					}
					startActivity(new Intent(getActivity(), HomePageActivity.class));
					// Finishing the host activity keeps the login screen off the back stack.
					getActivity().finish();
				}
			}
			else if (request instanceof GetPwdRequest) { // --------------------------------Send password success------------------
				Toast.makeText(getActivity(), getString(R.string.send_password_success),Toast.LENGTH_LONG).show();
			}
			else if (request instanceof VerifyMuValidCodeRequest) { // -------------------------Verify mu code-----------------

			}

			// --------------------query app new version info success-----------------
			// ****************** Update version *******************************
			else {
				// Reaching here means the version check succeeded, that is, a newer version
				// exists; request is cast to AppUpdateRequest for its notes and download URL.
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}

				final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity());
				sweetAlertDialog.setTitleText("新版本提示");
				sweetAlertDialog.setContentText(((AppUpdateRequest) request).advance, 1);
				sweetAlertDialog.show();
				sweetAlertDialog.setConfirmText("更新");

				sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog1) { // Perform an update operation
				
					sweetAlertDialog.dismiss();
						progressBar.setVisibility(View.GONE);
						updateHintText.setText("检测到最新版本");
						// Marking the check done lets a later login click skip it.
						updateFound = true;

						Message msg = new Message();
						msg.what = 1;
						msg.obj = ((AppUpdateRequest) request).url;
						// One second later the handler starts the download from the response URL.
						handler.sendMessageDelayed(msg, 1000); // Update version
					}
				}, "1");
			}
		} else { // ----------------------Failed to log in-----------------
			// Any failure code other than t, n or u1 shows the server message; t and n get no
			// handling here beyond super.onSuccess.
			if (!request.getCode().equals("t") && !request.getCode().equals("n") && !request.getCode().equals("u1")) {
				// Initialize the object
				AppSession.UserSession.currentUser = null;
				final SweetAlertDialog sweetAlertDialog2 = new SweetAlertDialog(getActivity());
				sweetAlertDialog2.setTitleText(getString(R.string.app_name));
				sweetAlertDialog2.setContentText(request.getMsg(), 1);
				sweetAlertDialog2.show();
				sweetAlertDialog2.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						sweetAlertDialog2.dismiss();
						// Message 2 also unlocks the login controls when this failure came from
						// the version check.
						handler.sendEmptyMessage(2); // shows the login controls after a failed update check too
						loginDisabled = false;
						loginButton.setEnabled(true);
						revealLayout.setEnabled(true);
					}
				}, "1");
	
			} else if (request.getCode().equals("u1")) { // No newer version available
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// For the check started in onCreateView, mark it done and unlock the login
				// controls after one second. For a check started by a login click, send the login
				// now.
				if (!updateCheckRequested) {
					progressBar.setVisibility(View.GONE);
					updateHintText.setText("未检测到最新版本");
					updateHintText.setTextColor(Color.parseColor("#a8a8a8"));
					updateFound = true;
					Message msg2 = new Message();
					msg2.what = 2;
					handler.sendMessageDelayed(msg2, 1000);
				} else { //------------------------Version check done, log in
					LoginNewRequest request2 = new LoginNewRequest(getActivity(),
							phoneEdit.getText().toString(), passwordEdit.getText().toString());
					// This login call passes false where the direct login in onClick passes true.
					asyncTask = new NetAsyncTask(getActivity(), request2, this, false, null, getString(R.string.waiting));
					asyncTask.startTask();
				}
			}
		}
	}

	// ------------auth request or login data request exception---------------
	@Override
	public void onFailure() {
		// Initialize the object.
		AppSession.UserSession.currentUser = null;
		// Covers both the version check and the login. The confirm button restores the same
		// controls as handler message 2 and also re-enables the login button.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity()); // Pop-up
		sweetAlertDialog.setTitleText(getString(R.string.app_name));
		sweetAlertDialog.setContentText("网络异常，请稍候再试。", 1);
		sweetAlertDialog.show();
		sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog dialog) {
				sweetAlertDialog.dismiss();
				loginDisabled = false;
				updateLayout.setVisibility(View.GONE);
				loginButton.setVisibility(View.VISIBLE);
				loginButton.setEnabled(true);
				revealLayout.setEnabled(true);
				titleRight.setEnabled(true);
				phoneEdit.setEnabled(true);
				passwordEdit.setEnabled(true);
				rememberCheckBox.setEnabled(true);
				forgetPasswordText.setEnabled(true);
			}
		}, "1");
		// The base handling runs after the dialog is shown.
		super.onFailure();
	}

	/**
	 * Request cancel
	 */
	@Override
	public void onCancel2() {
		// A cancelled request re-enables the login button so another attempt can be made.
		loginDisabled = false;
		loginButton.setEnabled(true);
		revealLayout.setEnabled(true);
		super.onCancel2();
	}
	
	// --------------------Respond to CheckBox events-----------------------
	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
		// Every toggle writes to preferences at once, using whatever the fields hold at that
		// moment.
		if (arg1) { // Check password state
			saveCredentials();
		} else { //Clean password status
			clearCredentials();
		}
	}

	@Override
	public boolean allowsBack() {
		// Back closes the whole host activity and reports the event as handled.
		getActivity().finish();
		return true;
	}


	/**
	 * Get the current version number
	 */
    @Override
    public String getVersionName()
    {
        // Returns the installed versionName for the version check, or an empty string if the
        // lookup throws.
        PackageInfo packInfo = null;
		try {
            // Get the application package manager
            PackageManager packageManager = getActivity().getPackageManager();
            packInfo = packageManager.getPackageInfo(getActivity().getPackageName(),0);
        String version = packInfo.versionName;
		return version;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
    }

	/**
	 * Build the loading dialog, sized from the screen width
	 */
	private static Dialog createLoadingDialog(Context context, String msg) {
		// Sizes are taken from the screen width with integer division: the content box is width/4
		// square and the image is width/5 minus width/30. On a 1080-pixel-wide screen that gives
		// 270, and 216 - 36 = 180.
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		View v = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
		LinearLayout dialogLayout = (LinearLayout) v.findViewById(R.id.dialog_view);
		LinearLayout contentLayout = (LinearLayout) v.findViewById(R.id.layout_content_dialog);
		ImageView loadingImage = (ImageView) v.findViewById(R.id.img);
		TextView tipText = (TextView) v.findViewById(R.id.tipTextView);
		ViewGroup.MarginLayoutParams imageMargins = new ViewGroup.MarginLayoutParams(loadingImage.getLayoutParams());
		ViewGroup.MarginLayoutParams contentMargins = new ViewGroup.MarginLayoutParams(contentLayout.getLayoutParams());
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(contentMargins);
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageMargins);
		contentParams.height = screenWidth / 4;
		contentParams.width = screenWidth / 4;
		imageParams.width = screenWidth / 5 - screenWidth / 30;
		imageParams.height = screenWidth / 5 - screenWidth / 30;
		loadingImage.setLayoutParams(imageParams);
		contentLayout.setLayoutParams(contentParams);
		loadingImage.startAnimation(AnimationUtils.loadAnimation(context, R.anim.loading_animation));
		tipText.setText(msg);
		Dialog dialog = new Dialog(context, R.style.loading_dialog);
		// The dialog can be dismissed by back or by an outside touch.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		// The content is given the full screen width and height.
		dialog.setContentView(dialogLayout, new LinearLayout.LayoutParams(screenWidth, screenHeight));
		return dialog;
	}

}
