/*
 * Shows a merchant's identity record or bank-card record read-only, picked by the "type" argument,
 * and allows editing only when the audit status is "AUDIT_REJECT". Unlocking takes two steps: a
 * password dialog sends LoginNewRequest, and its success posts message 1 to imageHandler, which
 * reopens the dialog in code mode and requests an SMS code; a confirmed code sets verified and
 * enables the inputs. Photos go from launchCamera to the camera activity to onActivityResult,
 * which scales and Base64-encodes them on a worker thread, and imageHandler then shows a thumbnail
 * and flags the button's tag true. The commit button checks those tags and fields before sending
 * UpdateIdentityInfoRequest or UpdateBankInfoRequest, and every network reply comes back through
 * onSuccess or onFailure. The countdown itself lives on HomePageActivity, while startCountdown and
 * resetVerifyButton repaint the static verifyCodeButton of SweetAlertDialog.
 */
package com.valvitix.pos.bundle.ui.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.Base64;
import com.valvitix.pos.bundle.BaseFragment;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.FindBankInfoRequest;
import com.valvitix.pos.bundle.net.request.GetMuValidCodeRequest;
import com.valvitix.pos.bundle.net.request.LoginNewRequest;
import com.valvitix.pos.bundle.net.request.UpdateBankInfoRequest;
import com.valvitix.pos.bundle.net.request.UpdateIdentityInfoRequest;
import com.valvitix.pos.bundle.ui.login.ProvinceActivity;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;
import com.valvitix.pos.bundle.utils.ImageUtils;

import java.io.File;
import java.lang.ref.SoftReference;

/**
 * Acts as the click listener for its own buttons and as the network callback, through onSuccess
 * and onFailure, for every request it starts.
 */
public class RegistFragment extends BaseFragment {
	private Button commitButton;
	private EditText realNameInput;
	private EditText idNumberInput;
	private Bundle arguments;
	// 1 当前为用户信息页面 2当前为银行卡信息页面
	private int userTypeCode = 1;
	private int bankTypeCode = 2;
	/**
	 * Copied from the "type" argument in onCreateView and compared with userTypeCode and
	 * bankTypeCode to choose the layout, the photos that are required and the update request sent
	 * on commit.
	 */
	private int type = 1;
	private SweetAlertDialog verifyDialog;
	private EditText dialogInput;
	private Button idFrontButton;
	private Button idBackButton;
	/**
	 * Becomes true only after VerifyValidCodeRequest succeeds. Until then commit reopens the
	 * password dialog, and failures are written into the verify dialog rather than into a separate
	 * alert.
	 */
	private boolean verified = false;
	private LinearLayout userInfoLayout;
	private LinearLayout bankInfoLayout;
	private LinearLayout selectCityLayout;
	private EditText bankCardInput;
	private EditText bankAddressInput;
	private Button handIdCardButton;
	private Button handBankCardButton;
	/**
	 * These four Base64 strings are written on the photo worker thread and later read on the UI
	 * thread at commit. Each stays empty until its photo has been processed.
	 */
	public String handIdCardImg = "";
	public String handBankCardImg = "";
	public String idFrontImg = "";
	public String idBackImg = "";
	/**
	 * Set by launchCamera and read again after the camera returns, both to rebuild the file path
	 * and to decide which Base64 field gets the image. Starting a second capture overwrites it.
	 */
	public String capturedFileName;
	private TextView cityIdText;
	/**
	 * Static so that code outside the fragment can post the chosen bank city back here.
	 * onDestroyView swaps it for a plain Handler.
	 */
	public static Handler cityHandler;
	private ImageView arrowImage;
	private TextView selectCityText;
	/**
	 * The last city delivered through cityHandler; its allowedBankCode is stored on the
	 * application object and later read back for UpdateBankInfoRequest.
	 */
	private FindBankInfoRequest.BankInfo selectedCity;
	private View cityLine1;
	private View cityLine2;
	/**
	 * Name of the per-user subfolder under the app's external files directory where every captured
	 * photo is written.
	 */
	private String userDirName;
	private Button handHeldIdButton;
	private Button handBankCardBackButton;

	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.regist_fragment, null);
		initTitleBar(view);
		
		// The screen width in pixels is measured once here and drives the pixel sizes of the photo
		// buttons in both modes.
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;

		userInfoLayout = (LinearLayout) view.findViewById(R.id.layouyt_user_info);
		bankInfoLayout = (LinearLayout) view.findViewById(R.id.layouyt_bank_info);
		// 选择城市

		selectCityLayout = (LinearLayout) view.findViewById(R.id.layout_select_city);
		cityIdText = (TextView) view.findViewById(R.id.city_id);
		arrowImage = (ImageView) view.findViewById(R.id.iv_arrow);
		selectCityText = (TextView) view.findViewById(R.id.tv_select_city);

		cityLine1 = view.findViewById(R.id.city_line_01);
		cityLine2 = view.findViewById(R.id.city_line_02);
		commitButton = (Button) view.findViewById(R.id.btn_commit);
		commitButton.setBackgroundResource(R.drawable.bg_btn);
		commitButton.setTextColor(Color.parseColor("#ffffff"));
		commitButton.setText("修 改");

		commitButton.setOnClickListener(this);
		// The argument keys are shared by both modes: in bank mode "userOrBank" holds the bank
		// address text and "idOrpan" holds the card number.
		arguments = getArguments();
		realName = arguments.getString("userOrBank");
		idNumber = arguments.getString("idOrpan");
		auditStatus = arguments.getString("appAuditStatus");
		type = arguments.getInt("type");
		userDirName = app.getUserDirName();

		titleText.setText(getResources().getString(R.string.regist));

		// Identity mode: the name and ID fields are filled from the arguments but stay disabled
		// until the SMS code has been verified.
		if (type == userTypeCode) {
			titleText.setText(getResources().getString(R.string.set_user_title));
			userInfoLayout.setVisibility(View.VISIBLE);
			bankInfoLayout.setVisibility(View.GONE);

			View edLayout1 = view.findViewById(R.id.vg_name);
			TextView text1 = (TextView) edLayout1.findViewById(R.id.tv_text);
			ImageView ims1 = (ImageView) edLayout1.findViewById(R.id.iv_icon);
			ims1.setImageResource(R.drawable.name_shanghua);
			text1.setText("真实姓名");
			realNameInput = (EditText) edLayout1.findViewById(R.id.et_edit);
			if (isAdded()) {
				realNameInput.setText(realName);
			}
			realNameInput.setEnabled(false);

			View edLayout2 = view.findViewById(R.id.vg_id_card);
			TextView text2 = (TextView) edLayout2.findViewById(R.id.tv_text);
			ImageView ims2 = (ImageView) edLayout2.findViewById(R.id.iv_icon);
			ims2.setImageResource(R.drawable.shengfenzheng);
			text2.setText("身份证号");
			idNumberInput = (EditText) edLayout2.findViewById(R.id.et_edit);

			if (isAdded()) {
				String tempIdnumber = "";
				// Keeps the first six and last four characters and fills the middle with length
				// minus ten plus one asterisks. An 18-character ID therefore becomes 6 + 9 + 4 =
				// 19 characters. With 6 to 9 characters the stretches overlap: for example, 8
				// characters give no asterisks and repeat two of the characters. The unmasked
				// value stays in idNumber.
				if (!"".equals(idNumber) && !"null".equals(idNumber) && idNumber.length()>5) {
					String temp = idNumber.substring(0, 6);
					String temp2 = idNumber.substring(idNumber.length()-4, idNumber.length());
					int idLengh=idNumber.length();
					int teplen=temp.length();
					int temp2len=temp2.length();
					int shengyu=idLengh-teplen-temp2len+1;
					for (int i = 0; i < shengyu; i++) {
						temp = temp+"*";
					}
					tempIdnumber=temp+temp2;
				}
				idNumberInput.setText(tempIdnumber);
			}
			idNumberInput.setEnabled(false);

			idFrontButton = (Button) view.findViewById(R.id.btn_iden_z_id);
			idFrontButton.setOnClickListener(this);
			idFrontButton.setEnabled(false);
			// A tag of false means no photo has been taken yet. imageHandler sets it to true, and
			// commit refuses to send while it is false.
			idFrontButton.setTag(false);
			

			idBackButton = (Button) view.findViewById(R.id.btn_iden_f_id);

			idBackButton.setOnClickListener(this);
			idBackButton.setEnabled(false);
			idBackButton.setTag(false);
			
			handIdCardButton = (Button) view.findViewById(R.id.btn_hand_id_card);
			handIdCardButton.setOnClickListener(this);
			handIdCardButton.setVisibility(View.VISIBLE);
			handIdCardButton.setEnabled(false);
			handIdCardButton.setTag(false);
			
			// Front and back each get half the screen width and a third of it plus 40 in height;
			// the third slot is smaller. On a 1080-pixel-wide screen that is 540×400 for each card
			// side and 330×280 for the third slot.
			ViewGroup.MarginLayoutParams layParamsMry = new ViewGroup.MarginLayoutParams(idBackButton.getLayoutParams());
			ViewGroup.MarginLayoutParams layParamsMry2 = new ViewGroup.MarginLayoutParams(idBackButton.getLayoutParams());
			
			LinearLayout.LayoutParams layParamslg1 = new LinearLayout.LayoutParams(layParamsMry);
			LinearLayout.LayoutParams layParamslg2 = new LinearLayout.LayoutParams(layParamsMry2);
			LinearLayout.LayoutParams layParamslg3 = new LinearLayout.LayoutParams(layParamsMry2);

			
			layParamslg1.height = (screenWidth/3) + 40;
			layParamslg1.width = screenWidth/2;
			layParamslg1.weight = 1;
			
			layParamslg2.height = (screenWidth/3) + 40;
			layParamslg2.width = screenWidth/2;
			layParamslg2.weight = 1;

			layParamslg3.height = (screenWidth/4) + 10;
			layParamslg3.width = screenWidth/3 - 30;
			layParamslg3.weight = 1;
			layParamslg3.setMargins(5, 0, 0, 0);
			
			handIdCardButton.setLayoutParams(layParamslg3);
			// In identity mode only the front and back photos are used, so the hand-held slot is
			// sized and then hidden.
			handIdCardButton.setVisibility(View.GONE);
			
			layParamslg1.setMargins(5, 0, 10, 0);
			idFrontButton.setLayoutParams(layParamslg1);
			
			layParamslg2.setMargins(10, 0, 5, 0);
			idBackButton.setLayoutParams(layParamslg2);

		} else if (type == bankTypeCode) {
			titleText.setText(getResources().getString(R.string.set_bank_title));
			userInfoLayout.setVisibility(View.GONE);
			bankInfoLayout.setVisibility(View.VISIBLE);
			selectCityLayout.setVisibility(View.VISIBLE);
			selectCityText.setVisibility(View.GONE);

			cityLine1.setVisibility(View.GONE);
			cityLine2.setVisibility(View.VISIBLE);
			arrowImage.setVisibility(View.GONE);
			
			View edLayout1 = view.findViewById(R.id.vg_bank_name);
			TextView text1 = (TextView) edLayout1.findViewById(R.id.tv_text);
			ImageView ims1 = (ImageView) edLayout1.findViewById(R.id.iv_icon);
			ImageView iv_delect = (ImageView) edLayout1.findViewById(R.id.iv_delect);
			ims1.setImageResource(R.drawable.kaifuhang);
			text1.setText("开户行地址");
			bankAddressInput = (EditText) edLayout1.findViewById(R.id.et_edit);
			bankAddressInput.setHint("请输入开户行地址");
			bankAddressInput.setEnabled(false);
			if (isAdded()) {
				bankAddressInput.setText(realName);
				cityIdText.setText(realName);
			}
			// While disabled, the click listener does not fire. Once verification enables it, a
			// tap opens ProvinceActivity with "how_select" naming this class.
			cityIdText.setEnabled(false);
			cityIdText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent it = new Intent(getActivity(), ProvinceActivity.class);
					it.putExtra("how_select", RegistFragment.class.getName());
					startActivity(it);
				}
			});
			

			View edLayout2 = view.findViewById(R.id.vg_bank_card_no);
			TextView text2 = (TextView) edLayout2.findViewById(R.id.tv_text);
			ImageView ims2 = (ImageView) edLayout2.findViewById(R.id.iv_icon);
			ImageView iv_delect2 = (ImageView) edLayout2.findViewById(R.id.iv_delect);
			
			ims2.setImageResource(R.drawable.bankcard);
			text2.setText("银行卡号");
			bankCardInput = (EditText) edLayout2.findViewById(R.id.et_edit);
			bankCardInput.setInputType(InputType.TYPE_CLASS_NUMBER);
			bankCardInput.setHint("请输入银行卡号");
			bankCardInput.setEnabled(false);
			if (isAdded()) {

				String tempIdnumber = "";
				// Unlike the ID mask, this one always shows the first four characters, exactly
				// seven asterisks and the last four, so any card number longer than five
				// characters displays as 15 characters.
				if (!"".equals(idNumber) && !"null".equals(idNumber) && idNumber.length()>5) {
					String temp = idNumber.substring(0, 4);
					String temp2 = idNumber.substring(idNumber.length()-4, idNumber.length());
					int idLengh=idNumber.length();
					int shengyu=7;
					for (int i = 0; i < shengyu; i++) {
						temp = temp+"*";
					}
					tempIdnumber=temp+temp2;
				}
			
				bankCardInput.setText(tempIdnumber);
			}

			handBankCardButton = (Button) view.findViewById(R.id.btn_hand_bank_card);
			handBankCardButton.setOnClickListener(this);
			handBankCardButton.setEnabled(false);
			handBankCardButton.setTag(false);
			
			// This button takes the hand-held ID photo saved as "handIdCard.jpg", even though its
			// view id belongs to the bank-card row.
			handHeldIdButton = (Button) view.findViewById(R.id.btn_hand_bank_card_01);
			handHeldIdButton.setBackgroundResource(R.drawable.zhang_hu_bang_ding_shou_chi_id);
			handHeldIdButton.setOnClickListener(this);
			handHeldIdButton.setEnabled(false);
			handHeldIdButton.setTag(false);
			
			handBankCardBackButton = (Button) view.findViewById(R.id.btn_hand_bank_card_02);
			
			// The same sizes as in identity mode: the bank card and the hand-held ID share the
			// row, and the third slot is sized and then hidden.
			ViewGroup.MarginLayoutParams layParamsMry = new ViewGroup.MarginLayoutParams(handBankCardButton.getLayoutParams());
			
			LinearLayout.LayoutParams layParamslg1 = new LinearLayout.LayoutParams(layParamsMry);
			LinearLayout.LayoutParams layParamslg2 = new LinearLayout.LayoutParams(layParamsMry);
			LinearLayout.LayoutParams layParamslg3 = new LinearLayout.LayoutParams(layParamsMry);
			
			layParamslg1.height = (screenWidth/3) + 40;
			layParamslg1.width = screenWidth/2;
			layParamslg1.weight = 1;
			
			layParamslg2.height = (screenWidth/3) + 40;
			layParamslg2.width = screenWidth/2;
			layParamslg2.weight = 1;

			layParamslg3.height = (screenWidth/4) + 10;
			layParamslg3.width = screenWidth/3 - 30;
			layParamslg3.weight = 1;
			
			
			layParamslg3.setMargins(5, 0, 0, 0);
			layParamslg2.setMargins(10, 0, 5, 0);
			layParamslg1.setMargins(5, 0, 10, 0);
			
			handBankCardButton.setLayoutParams(layParamslg1);
			handHeldIdButton.setLayoutParams(layParamslg2);
			handBankCardBackButton.setLayoutParams(layParamslg3);
			handHeldIdButton.setVisibility(View.VISIBLE);
			handBankCardBackButton.setVisibility(View.GONE);
			
			
			// 添加textchange事件
			bankAddressInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (s.toString().length() > 0) {
						iv_delect.setVisibility(View.VISIBLE);
						iv_delect2.setVisibility(View.INVISIBLE);
					} else {
						iv_delect.setVisibility(View.INVISIBLE);
						iv_delect2.setVisibility(View.INVISIBLE);
					}
				}
			});
			// 添加焦点事件
			bankAddressInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						// input获得焦点
						if (bankAddressInput.getText().toString().length() > 0) {
							iv_delect.setVisibility(View.VISIBLE);
							iv_delect2.setVisibility(View.INVISIBLE);
						} else {
							iv_delect.setVisibility(View.INVISIBLE);
							iv_delect2.setVisibility(View.INVISIBLE);
						}
					} else {
						// input未获得焦点
						iv_delect.setVisibility(View.INVISIBLE);
						iv_delect2.setVisibility(View.INVISIBLE);
					}
				}
			});

			// 删除事件
			iv_delect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					bankAddressInput.setText("");
				}
			});

			bankCardInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						// input获得焦点
						if (bankCardInput.getText().toString().length() > 0) {
							iv_delect2.setVisibility(View.VISIBLE);
							iv_delect.setVisibility(View.INVISIBLE);
						} else {
							iv_delect2.setVisibility(View.INVISIBLE);
							iv_delect.setVisibility(View.INVISIBLE);
						}
					} else {
						// input未获得焦点
						iv_delect2.setVisibility(View.INVISIBLE);
						iv_delect.setVisibility(View.INVISIBLE);
					}
				}
			});
			// 添加textchange事件
			bankCardInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (s.toString().length() > 0) {
						iv_delect2.setVisibility(View.VISIBLE);
						iv_delect.setVisibility(View.INVISIBLE);
					} else {
						iv_delect2.setVisibility(View.INVISIBLE);
						iv_delect.setVisibility(View.INVISIBLE);
					}
				}
			});
			iv_delect2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					bankCardInput.setText("");
				}
			});

			// Created in onCreateView, so it runs on the UI thread. A message with what 2 carries
			// a Bundle whose "city" entry is a BankInfo; the code is cached on the application
			// object and the city name becomes the text sent as the bank name.
			cityHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// 选择开户城市后返回
					if (msg.what == 2) {
						Bundle cityBundle = (Bundle) msg.obj;
						// 缓存下城市信息
						selectedCity = (FindBankInfoRequest.BankInfo) cityBundle.getSerializable("city");
						app.setBankCityCode(selectedCity.allowedBankCode);
						app.setBankCityCode(selectedCity.allowedBankCode);
						
						cityIdText.setText(selectedCity.name);
					}
					super.handleMessage(msg);
				}
			};
		}

		// A rejected merchant gets the password dialog straight away and an enabled commit button.
		// Any other status locks every button and labels commit as not editable.
		if (auditStatus.equals("AUDIT_REJECT")) {
			// 如果商户被拒绝请开放修改权限
			showVerifyDialog(0);
			commitButton.setEnabled(true);
			commitButton.setText("修 改");
			if (type == userTypeCode) {
				idBackButton.setEnabled(true);
				idFrontButton.setEnabled(true);
			} else {
				handBankCardButton.setEnabled(true);
				handHeldIdButton.setEnabled(true);
				handBankCardBackButton.setEnabled(true);
			}
		} else {
			commitButton.setEnabled(false);
			commitButton.setText("不可修改");
			if (type == userTypeCode) {
				idBackButton.setEnabled(false);
				idFrontButton.setEnabled(false);
			} else {
				handBankCardButton.setEnabled(false);
				handHeldIdButton.setEnabled(false);
				handBankCardBackButton.setEnabled(false);
			}
		}
		
		return view;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (type == bankTypeCode) {
			cityHandler = new Handler();
		}
	}

	/**
	 * Stays zero until onCreateView measures the display.
	 */
	private int screenWidth;
	
	/**
	 * Converts dp to pixels and rounds to the nearest value: at density 2.0, 60 dp gives 120 + 0.5
	 * = 120.5, which truncates to 120.
	 */
	public final int dpToPx(float dp)
	{
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}	

	@Override
	public void onClick(View v) {
		// Each photo button maps to a fixed file name. onActivityResult and imageHandler compare
		// against the same literal names, so all three places must change together.
		if (v == handHeldIdButton) {
			// 手持身份证
			launchCamera("handIdCard.jpg");
		} else if (v == handBankCardButton) {
			// 手持银行卡
			launchCamera("handBankCard.jpg");
		} else if (v == idFrontButton) {
			// 身份证
			launchCamera("identityNoImg1.jpg");
		} else if (v == idBackButton) {
			// 反面证
			launchCamera("identityNoImg2.jpg");
		} else if (v == commitButton) {
			// Commit has three outcomes: a status other than rejected shows an alert and leaves
			// the screen, rejected but unverified reopens the password dialog, and verified
			// validates the inputs and sends the update.
			if (auditStatus.equals("AUDIT_REJECT")) {
				if (!verified) {
					showVerifyDialog(0);
				} else {
					if (type == userTypeCode) {
						// 个人信息修改
						boolean isCanCommit = true;
						Boolean a = (Boolean) idFrontButton.getTag();
						Boolean b = (Boolean) idBackButton.getTag();
						
						if (!a) {
							Toast.makeText(getActivity(), "请添加身份证正面照", Toast.LENGTH_SHORT).show();
							isCanCommit = false;
						} else if (!b) {
							Toast.makeText(getActivity(), "请添加身份证反面照", Toast.LENGTH_SHORT).show();
							isCanCommit = false;
						}
						
						if (isCanCommit) {
							String orderId = getOrderId();
							UpdateIdentityInfoRequest request = new UpdateIdentityInfoRequest(getActivity(),
									orderId, idFrontImg, idBackImg);
							asyncTask = new NetAsyncTask(getActivity(), request, this, true, null,
									getString(R.string.waiting));
							asyncTask.startTask();
						}
					} else if (type == bankTypeCode) {
						// 银行信息修改
						boolean isCanCommit = true;
						// Checks run in order and stop at the first failure: empty card, fewer
						// than 16 characters (so a 15-digit number stops here), empty city text,
						// then the hand-held ID photo and the bank-card photo.
						String bankCode = this.bankCardInput.getText().toString();
						if (TextUtils.isEmpty(bankCode)) {
							Toast.makeText(getActivity(), "请输入您的银行卡号", Toast.LENGTH_SHORT).show();
							this.bankCardInput.requestFocus();
							isCanCommit = false;
						} else if (bankCode.length() < 16) {
							Toast.makeText(getActivity(), "请输入合法的银行卡号", Toast.LENGTH_SHORT).show();
							this.bankCardInput.requestFocus();
							this.bankCardInput.setSelection(this.bankCardInput.length());
							isCanCommit = false;
						} else if (TextUtils.isEmpty(this.cityIdText.getText().toString())) {
							Toast.makeText(getActivity(), "请输入开户行", Toast.LENGTH_SHORT).show();
							this.bankAddressInput.requestFocus();
							isCanCommit = false;
						} else {
							Boolean a = (Boolean) handHeldIdButton.getTag();
							Boolean b = (Boolean) handBankCardButton.getTag();
							if (!a) {
								Toast.makeText(getActivity(), "请添加手持身份证正面照", Toast.LENGTH_SHORT).show();
								isCanCommit = false;
							} else if (!b) {
								Toast.makeText(getActivity(), "请添加手持银行卡正面照", Toast.LENGTH_SHORT).show();
								isCanCommit = false;
							}
						}
						if (isCanCommit) {
							// 修改银行卡
							String orderId = getOrderId();
							// The selected city's display text is sent together with the typed
							// card number, the two Base64 photos and the account, city and
							// bank-city codes kept on the application object.
							UpdateBankInfoRequest request = new UpdateBankInfoRequest(getActivity(), orderId,
									cityIdText.getText().toString(), bankCardInput.getText().toString(),
									handIdCardImg, handBankCardImg,
									app.getAccountId(),
									app.getCityCode(),
									app.getBankCityCode());
									
							asyncTask = new NetAsyncTask(getActivity(), request, this, true, null,
									getString(R.string.waiting));
							asyncTask.startTask();
						}

					}
				}
			} else {
				// Confirming this alert closes it and goes back, since this status allows no
				// edits.
				final SweetAlertDialog dialog = new SweetAlertDialog(getActivity());
				dialog.setTitleText(getString(R.string.app_name));
				dialog.setContentText("该商户当前状态不可进行修改", 1);
				dialog.show();
				dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					@SuppressLint("NewApi")
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						dialog.dismiss();
						getActivity().onBackPressed();
					}
				}, "1");
			}
		}
		super.onClick(v);
	}

	private void launchCamera(String smallPicName) {
		capturedFileName = smallPicName;
		// Uses the image-capture action with the "output" extra, so the camera writes the full
		// image to the named file in the user's folder. Request code 1 is the one onActivityResult
		// looks for.
		Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
		getImageByCamera.putExtra("output", Uri.fromFile(new File(getImageDir(), smallPicName)));
		startActivityForResult(getImageByCamera,1);
	}

	@SuppressLint("NewApi")
	private String getImageDir() {
		// The returned path ends with a slash, so callers append the file name directly. The
		// folder is created on first use.
		String dir = getActivity().getExternalFilesDir("") + "/" + userDirName + "/";
		File fileDir = new File(dir);

		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		
		return dir;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful capture with request code 1 is processed. A cancelled capture leaves
		// the previous photo, string and tag unchanged.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {

				// Decoding, re-saving and Base64 encoding run off the UI thread; the result is
				// handed back through imageHandler, which touches the buttons.
				new Thread(new Runnable() {
					@Override
					public void run() {
						String fileDirPath = getImageDir()+capturedFileName;
						
						File file = new File(fileDirPath);
						// The camera's full-size file is decoded into a bitmap sampled against 640
						// by 480 before that file is removed.
						Bitmap bmp = ImageUtils.decodeSampledBitmap(file.getAbsolutePath(), 640, 480);	//bitmap基本大小
						try {
							// The original is deleted and the reduced bitmap is saved to the same
							// path, so the file on disk becomes the small version that the
							// thumbnail is later loaded from.
							if (file.exists()) {
								file.delete();
							}

							byte[] pic = ImageUtils.toByteArray(bmp);
							File imgFile = ImageUtils.saveBitmap(bmp, fileDirPath);

							if (capturedFileName.equals("handIdCard.jpg")) {
								handIdCardImg = Base64.encodeToString(pic, 0);
							} else if (capturedFileName.equals("handBankCard.jpg")) {
								handBankCardImg = Base64.encodeToString(pic, 0);
							} else if (capturedFileName.equals("identityNoImg1.jpg")) {
								idFrontImg = Base64.encodeToString(pic, 0);
							} else if (capturedFileName.equals("identityNoImg2.jpg")) {
								idBackImg = Base64.encodeToString(pic, 0);
							}
							// On any exception the trace is printed and postPhotoFailed is called
							// instead. The button's tag stays false, so commit keeps asking for
							// that photo.
							Message msg = Message.obtain();
							msg.what = 0;
							msg.obj = imgFile;
							imageHandler.sendMessage(msg);
						} catch (Exception ex) {
							ex.printStackTrace();
							postPhotoFailed(imageHandler);
						}
					}
				}).start();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Mode 0 asks for the login password and mode 1 asks for an SMS code. Each call builds a new
	 * dialog and replaces verifyDialog, so later callbacks act on the newest one.
	 */
	private void showVerifyDialog(final int mode) {
		verifyDialog = new SweetAlertDialog(getActivity(), 7);
		verifyDialog.setTitleText("验证密码");
		verifyDialog.setContentText("请填写登录密码进行登录验证", 0);
		if (!verifyDialog.isShowing()) {
			verifyDialog.show();
		}
		dialogInput = verifyDialog.getEditText();
		dialogInput.setInputType(InputType.TYPE_CLASS_PHONE);
		if (mode == 1) {
			dialogInput.setHint("请输入验证码");
			dialogInput.setInputType(InputType.TYPE_CLASS_PHONE);
		} else {
			dialogInput.setSingleLine(true);
			dialogInput.setHint("请输入密码");
			dialogInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		}

		// An empty input only shows a toast. Otherwise the request matching the mode is sent, and
		// its reply arrives in onSuccess.
		verifyDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				String orderId = getOrderId();
				if (mode == 1) {
					if (!"".equals(dialogInput.getText().toString())) {
						verifyDialog.setTitle("验证码");
						verifyDialog.setContentText("正在验证验证码，请稍等...", 0);
						VerifyValidCodeRequest smsVerifyPwdRequest = new VerifyValidCodeRequest(getActivity(),
								orderId, dialogInput.getText().toString());
						asyncTask = new NetAsyncTask(getActivity(), smsVerifyPwdRequest, RegistFragment.this, true,
								null, getString(R.string.waiting));
						asyncTask.startTask();
					} else {
						Toast.makeText(getActivity(), "验证码为空", Toast.LENGTH_SHORT).show();
					}
				} else {
					if (!"".equals(dialogInput.getText().toString())) {
						LoginNewRequest limitLoginRequest = new LoginNewRequest(getActivity(), orderId,
								dialogInput.getText().toString());
						asyncTask = new NetAsyncTask(getActivity(), limitLoginRequest, RegistFragment.this, true,
								null, getString(R.string.waiting));
						asyncTask.startTask();
					} else {
						Toast.makeText(getActivity(), "密码不能为空", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}, "1");

		// Cancelling at any step stops the activity's countdown and leaves the screen.
		verifyDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			@SuppressLint("NewApi")
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				verifyDialog.dismiss();
				((HomePageActivity) getActivity()).cancelCountdown();
				getActivity().onBackPressed();
			}
		});

		// The get-code button is a static field of SweetAlertDialog and starts grey; its listener
		// resends GetMuValidCodeRequest.
		if (mode == 1) {
			SweetAlertDialog.verifyCodeButton.setText(R.string.regist_get_verifycode);
			SweetAlertDialog.verifyCodeButton.setTextColor(Color.parseColor("#a8a8a8"));
			verifyDialog.setVerifyCodeClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					verifyDialog.setTitle("验证码");
					verifyDialog.setContentText("正在获取验证码，请稍等...", 0);
					String orderId = getOrderId();
					GetMuValidCodeRequest request = new GetMuValidCodeRequest(getActivity(), orderId, "");
					asyncTask = new NetAsyncTask(getActivity(), request, RegistFragment.this, true, null,
							getString(R.string.waiting));
					asyncTask.startTask();
				}
			}, "1");
		}
	}

	/**
	 * Created as a field, on the thread that builds the fragment. It handles three cases: what 0
	 * means a processed photo, 1 means the password was accepted, and 2 means the code was
	 * accepted.
	 */
	private Handler imageHandler = new Handler() {
		@Override
		public final void handleMessage(final Message msg) {
			switch (msg.what) {
			// 照片处理完成
			case 0:
				File imgFile = (File) msg.obj;
				String fileName = imgFile.getName();
				
				// The thumbnail is 60 by 40 dp in pixels. The soft reference is read immediately,
				// so the drawable holds the bitmap directly.
				SoftReference mSoftReference = new SoftReference(ImageUtils.loadThumbnail(imgFile.getAbsolutePath(), dpToPx(60), dpToPx(40)));
				BitmapDrawable bd = new BitmapDrawable((Bitmap) mSoftReference.get());
				
				// Matching on the saved file name tells the handler which button receives the
				// thumbnail and a true tag.
				if (fileName.equals("identityNoImg1.jpg")) {
					idFrontButton.setBackgroundDrawable(bd);
					idFrontButton.setTag(true);
				} else if (fileName.equals("identityNoImg2.jpg")) {
					idBackButton.setBackgroundDrawable(bd);
					idBackButton.setTag(true);
				} else if (fileName.equals("handBankCard.jpg")) {
					handBankCardButton.setBackgroundDrawable(bd);
					handBankCardButton.setTag(true);
				} else if (fileName.equals("handIdCard.jpg")) {
					handHeldIdButton.setBackgroundDrawable(bd);
					handHeldIdButton.setTag(true);
				}
				
				break;
			// 登录密码验证通过
			case 1:
				// Reached one second after the password success text is shown. The handler swaps
				// to the code dialog and requests a code at once, without a progress dialog,
				// keeping the get-code button disabled while it waits.
				verifyDialog.dismiss();
				showVerifyDialog(1);
				SweetAlertDialog.verifyCodeButton.setEnabled(false);
				verifyDialog.setTitle("验证码");
				verifyDialog.setContentText("正在获取验证码，请稍等...", 0);
				String orderId = getOrderId();
				GetMuValidCodeRequest request = new GetMuValidCodeRequest(getActivity(), orderId, "");
				asyncTask = new NetAsyncTask(getActivity(), request, RegistFragment.this, false, null, null);
				asyncTask.startTask();
				break;
			// 验证码验证通过
			case 2:
				// Only a dialog that is still showing is closed, and only then is commit
				// relabelled for submission.
				if (verifyDialog != null && verifyDialog.isShowing()) {
					verifyDialog.dismiss();
					commitButton.setBackgroundResource(R.drawable.bg_btn);
					commitButton.setTextColor(Color.parseColor("#ffffff"));
					commitButton.setText("提 交");
				}
			}
		};
	};
	/**
	 * These are filled from the arguments in onCreateView. idNumber keeps the unmasked value that
	 * verification later writes back into the field.
	 */
	private String realName = "";
	private String idNumber = "";
	private String auditStatus = "";

	@Override
	public final void onSuccess(BaseRequest baseRequest) {
		// The request checks are separate ifs, but each reply matches only one request class, so
		// only one branch runs per reply.
		if (baseRequest.isSuccess()) {
			if (baseRequest instanceof LoginNewRequest) {
				verifyDialog.setTitle("验证密码成功");
				verifyDialog.setContentText("登录密码验证通过，请进行下一步", 0);
				Message msg1 = new Message();
				msg1.what = 1;
				imageHandler.sendMessageDelayed(msg1, 1000);
			}

			if (baseRequest instanceof GetMuValidCodeRequest) {
				verifyDialog.setTitle("验证码");
				verifyDialog.setContentText("验证码已发送，请注意查收！\n如1分钟内没有收到请点击再次获取", 0);

				((HomePageActivity) getActivity()).startCountdown();
				SweetAlertDialog.verifyCodeButton.setEnabled(false);
			}
			if (baseRequest instanceof VerifyValidCodeRequest) {
				verifyDialog.setTitle("验证成功");
				// After the code is verified, the real unmasked ID or card number replaces the
				// masked text, and the fields that commit reads become editable.
				if (type == userTypeCode) {
					verifyDialog.setContentText("验证码验证通过，可以修改用户信息了", 2);
					SweetAlertDialog.verifyCodeButton.setEnabled(false);
					realNameInput.setEnabled(true);
					idNumberInput.setEnabled(true);
					idFrontButton.setEnabled(true);
					idBackButton.setEnabled(true);
					idNumberInput.setText(idNumber);
				} else {
					verifyDialog.setContentText("验证码验证通过，可以修改银行卡信息了", 2);
					handHeldIdButton.setEnabled(true);
					handBankCardButton.setEnabled(true);
					cityIdText.setEnabled(true);
					arrowImage.setVisibility(View.VISIBLE);
					
					bankCardInput.setText(idNumber);
					SweetAlertDialog.verifyCodeButton.setEnabled(false);
					bankAddressInput.setEnabled(true);
					bankCardInput.setEnabled(true);
				}
				// From here on commit sends updates instead of reopening the password dialog.
				verified = true;

				Message msg1 = new Message();
				msg1.what = 2;
				imageHandler.sendMessageDelayed(msg1, 1000);
			}

			if (baseRequest instanceof UpdateIdentityInfoRequest) {
				final SweetAlertDialog dialog = new SweetAlertDialog(getActivity());
				dialog.setTitleText(getString(R.string.app_name));
				dialog.setContentText(baseRequest.getMsg(), 2);
				dialog.show();
				dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					@SuppressLint("NewApi")
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						dialog.dismiss();
						// 刷新个人信息页面				
						HomeUserInfoFragment.shouldRefresh = true;
						SettleInfoReviseFragment.bankInfoChanged = true;
						getActivity().onBackPressed();
						
						Message msg1 = new Message();
						msg1.what = 1;
						HomePageActivity.uiHandler.sendMessage(msg1);
					}
				}, "1");
			}

			if (baseRequest instanceof UpdateBankInfoRequest) {
				final SweetAlertDialog dialog = new SweetAlertDialog(getActivity());
				dialog.setTitleText(getString(R.string.app_name));
				dialog.setContentText(baseRequest.getMsg(), 2);
				dialog.show();
				dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					@SuppressLint("NewApi")
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						dialog.dismiss();
						// 刷新个人信息页面				
						HomeUserInfoFragment.shouldRefresh = true;
						SettleInfoReviseFragment.bankInfoChanged = true;
						getActivity().onBackPressed();
						Message msg1 = new Message();
						msg1.what = 1;
						HomePageActivity.uiHandler.sendMessage(msg1);
					}
				}, "1");
			}

		} else {
			// Before verification, a rejected password or code is shown inside the verify dialog
			// and the input is cleared. Replies whose code is "t" or "n" skip this. After
			// verification the error appears in its own alert.
			if (!verified) {
				if (!baseRequest.getCode().equals("t")
						&& !baseRequest.getCode().equals("n")) {
					if (baseRequest instanceof LoginNewRequest) {
						verifyDialog.setContentText(baseRequest.getMsg(), 1);
						dialogInput.setText("");
					}
					if (baseRequest instanceof VerifyValidCodeRequest) {
						verifyDialog.setContentText(baseRequest.getMsg(), 1);
						dialogInput.setText("");
					}
				}
			} else {
				final SweetAlertDialog dialog = new SweetAlertDialog(getActivity());
				dialog.setTitleText(getString(R.string.app_name));
				dialog.setContentText(baseRequest.getMsg(), 1);
				dialog.show();
				dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						dialog.dismiss();
					}
				}, "1");
			}
		}
		super.onSuccess(baseRequest);
	}

	@Override
	public final void onFailure() {
		// A network failure before verification is reported in the verify dialog, the countdown is
		// cancelled and the get-code button is enabled again.
		if (!verified) {
			verifyDialog.setContentText("网络异常，请稍后再试", 1);
			((HomePageActivity) getActivity()).cancelCountdown();
			resetVerifyButton();
		} else {
			final SweetAlertDialog dialog = new SweetAlertDialog(getActivity());
			dialog.setTitleText(getString(R.string.app_name));
			dialog.setContentText("网络异常，请稍后再试", 1);
			dialog.show();
			dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					dialog.dismiss();
				}
			}, "1");
		}
		super.onFailure();
	}

	public final void resetVerifyButton() {
		// Does nothing unless the fragment is resumed and a verify dialog has been created.
		// Because the button is enabled just before the colour check, it always turns green.
		if (isResumed() && verifyDialog != null) {
			SweetAlertDialog.verifyCodeButton.setText(R.string.regist_get_verifycode);
			SweetAlertDialog.verifyCodeButton.setEnabled(true);
			if (SweetAlertDialog.verifyCodeButton.isEnabled()) {
				SweetAlertDialog.verifyCodeButton.setTextColor(Color.parseColor("#62c42c"));
			} else {
				SweetAlertDialog.verifyCodeButton.setTextColor(Color.parseColor("#a8a8a8"));
			}
		}
	}

	@Override
	public void onResume() {
		// Returning to the screen after the activity's countdown has ended makes the get-code
		// button usable again.
		if (!((HomePageActivity) getActivity()).isCountdownRunning()) {
			resetVerifyButton();
		}
		super.onResume();
	}

	public final void startCountdown(int second) {
		// Only repaints while resumed. Single digits are zero-padded, so 9 shows as "09", while
		// 120 stays "120". The button is disabled first, so the grey colour branch is always
		// taken.
		if (isResumed()) {
			String text = String.valueOf(second);
			if (text.length() == 1) {
				text = "0" + text;
			}

			SweetAlertDialog.verifyCodeButton.setText(text + getString(R.string.regist_resend_verifycode));
			SweetAlertDialog.verifyCodeButton.setEnabled(false);
			if (SweetAlertDialog.verifyCodeButton.isEnabled()) {
				SweetAlertDialog.verifyCodeButton.setTextColor(Color.parseColor("#62c42c"));
			} else {
				SweetAlertDialog.verifyCodeButton.setTextColor(Color.parseColor("#a8a8a8"));
			}
		}
	}

}
