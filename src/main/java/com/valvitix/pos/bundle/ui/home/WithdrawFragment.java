/*
 * Runs a two-step withdrawal screen. The user enters the card's last six digits and a 12-digit
 * reference number, which PosT0OrderRequest uses to look up the transaction. A found transaction
 * sets hasSubmitted, shows its details, and turns the submit button into a photo button. The next
 * tap launches the camera into a file under the app's external files directory. onActivityResult
 * downsamples the photo on a worker thread and stores it in imageBase64, and a further tap sends
 * it with the transaction fields through PosT0PayRequest, whose success dialog navigates back.
 */
package com.valvitix.pos.bundle.ui.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.valvitix.pos.bundle.net.request.PosT0OrderRequest;
import com.valvitix.pos.bundle.net.request.PosT0PayRequest;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;
import com.valvitix.pos.bundle.utils.ImageUtils;

import java.io.File;
import java.io.Serializable;

/**
 * 提现界面
 */
public class WithdrawFragment extends BaseFragment {

	private View rootView;
	private LinearLayout layoutOne, layoutTwo;
	/**
	 * Created on the main thread so the worker thread can reach views through it; any message
	 * resets the button label to the withdraw text while hasSubmitted stays true, so the next tap
	 * uploads.
	 */
	private Handler resetHandler;

	private TextView textMsg;
	private ImageView imageView;
	/**
	 * Empty means no photo yet: on the photo step it picks camera over upload, and the order
	 * lookup sends it as is.
	 */
	private String imageBase64 = "";
	private Button goButton, submitButton;

	// 是否已查到交易，之后按钮用于拍照上传
	private boolean hasSubmitted = false;

	private EditText cardLast6Input, referenceNoInput;
	private LinearLayout resultLayout;
	private TextView textTime, textTradeStatus, textWithdrawStatus,
			textAmount;
	/**
	 * Set from the order response; the upload reads its fields, so the upload branch runs only
	 * after a successful lookup.
	 */
	private TransactionInfo2 transactionInfo;

	/**
	 * True from onDestroyView until the next onResume, and returned by allowsBack.
	 */
	private boolean destroyed = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.t_0_web, null, false);

		initTitleBar(rootView);
		titleText.setText("提现");

		layoutOne = (LinearLayout) rootView.findViewById(R.id.layout_one);
		layoutTwo = (LinearLayout) rootView.findViewById(R.id.layout_two);
		textMsg = (TextView) rootView.findViewById(R.id.text_msg);
		goButton = (Button) rootView.findViewById(R.id.btn_go);
		imageView = (ImageView) rootView.findViewById(R.id.img);
		layoutOne.setVisibility(View.VISIBLE);
		layoutTwo.setVisibility(View.GONE);

		submitButton = (Button) rootView.findViewById(R.id.btn_t_x);
		submitButton.setOnClickListener(this);

		View v1 = (View) rootView.findViewById(R.id.vg_card_6);
		cardLast6Input = (EditText) v1.findViewById(R.id.et_edit);
		cardLast6Input.setInputType(InputType.TYPE_CLASS_PHONE);
		cardLast6Input.setHint(R.string.et_t_0_cart);

		ImageView iv = (ImageView) v1.findViewById(R.id.iv_icon);
		TextView tv = (TextView) v1.findViewById(R.id.tv_text);
		iv.setVisibility(View.GONE);
		tv.setText("结算卡后6位");

		cardLast6Input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Keeps six characters by deleting index 6 whenever the length exceeds six; typing
				// a seventh digit after 123456 removes that digit.
				if (s.toString().length() > 6) {
					s.delete(6, 7);
				}
			}
		});

		View v2 = (View) rootView.findViewById(R.id.vg_can_ka_hao);
		referenceNoInput = (EditText) v2.findViewById(R.id.et_edit);
		referenceNoInput.setHint(R.string.et_t_0_can);
		referenceNoInput.setInputType(InputType.TYPE_CLASS_PHONE);
		referenceNoInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Same trimming as the card field, at twelve characters.
				if (s.toString().length() > 12) {
					s.delete(12, 13);
				}
			}
		});

		ImageView iv2 = (ImageView) v2.findViewById(R.id.iv_icon);
		TextView tv2 = (TextView) v2.findViewById(R.id.tv_text);
		iv2.setVisibility(View.GONE);
		tv2.setText("参     考     号");

		resultLayout = (LinearLayout) rootView.findViewById(R.id.layout_return);
		textTime = (TextView) rootView.findViewById(R.id.text_01);
		textTradeStatus = (TextView) rootView.findViewById(R.id.text_02);
		textWithdrawStatus = (TextView) rootView.findViewById(R.id.text_03);
		textAmount = (TextView) rootView.findViewById(R.id.text_04);

		resetHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				submitButton.setText("提现");
				super.handleMessage(msg);
			}
		};

		return rootView;
	}

	/**
	 * Checks the card digits first, then the reference number; for example "12345" shows the
	 * length message and sends nothing.
	 */
	@Override
	public void onClick(View v) {

		if (v == submitButton) {
			if (!hasSubmitted) { // 提现
				String last6 = cardLast6Input.getText().toString();

				boolean clickFlag = true;

				if (TextUtils.isEmpty(last6)) {
					clickFlag = false;

					Toast.makeText(getActivity(), "请输入卡号的后6位", Toast.LENGTH_SHORT).show();
				} else if (last6.length() < 6) {
					clickFlag = false;

					Toast.makeText(getActivity(), "输入长度有误，请输入卡后六位", Toast.LENGTH_SHORT).show();
				} else {
					String referenceNo = referenceNoInput.getText().toString();
					if (TextUtils.isEmpty(referenceNo)) {
						clickFlag = false;

						Toast.makeText(getActivity(), "请输入您的参考号", Toast.LENGTH_SHORT).show();
					} else if (referenceNo.length() < 12) {
						clickFlag = false;

						Toast.makeText(getActivity(), "输入长度有误,参考号为12位", Toast.LENGTH_SHORT).show();
					}
				}

				if (clickFlag) {
					PosT0OrderRequest request = new PosT0OrderRequest(getActivity(), cardLast6Input.getText()
							.toString(), referenceNoInput.getText().toString(), imageBase64, "", "", "","","");
					asyncTask = new NetAsyncTask(getActivity(), request, this, true, "", getString(R.string.waiting));
					asyncTask.startTask();
				}
			} else { // 拍照

				// Request code 1 and the fixed file name must match what onActivityResult expects.
				if (TextUtils.isEmpty(imageBase64)) { // 拍照

					imageFileName = "img.jpg";

					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getSavePath(), "img.jpg")));
					startActivityForResult(intent, 1);
				} else { // 上传图片

					// Sends the photo with the fields returned by the lookup.
					PosT0PayRequest request = new PosT0PayRequest(getActivity(), transactionInfo.ownerId,
							transactionInfo.agentNo, imageBase64, transactionInfo.tradeTime,
							transactionInfo.tradeStatus, transactionInfo.takePhotoFlag, transactionInfo.transactionId,
							transactionInfo.cardNo);

					asyncTask = new NetAsyncTask(getActivity(), request, this, true, "", getString(R.string.waiting));
					asyncTask.startTask();
				}

			}
		}

		super.onClick(v);
	}

	@Override
	public void onResume() {

		destroyed = false;

		super.onResume();
	}

	@Override
	public void onDestroyView() {

		destroyed = true;

		// Clears all six HomePageActivity.itemBusy flags when this view goes away.
		HomePageActivity.itemBusy0 = false;
		HomePageActivity.itemBusy1 = false;
		HomePageActivity.itemBusy2 = false;
		HomePageActivity.itemBusy3 = false;
		HomePageActivity.itemBusy4 = false;
		HomePageActivity.itemBusy5 = false;

		super.onDestroyView();
	}

	@Override
	public final boolean allowsBack() {
		return destroyed;
	}

	/**
	 * Creates the directory if it is missing and returns it with a trailing slash, for example the
	 * external files dir + "/" + saveDirName + "/".
	 */
	@SuppressLint("NewApi")
	private String getSavePath() {
		String path = getActivity().getExternalFilesDir("") + "/" + saveDirName + "/";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path;
	}

	public String imageFileName;
	private String saveDirName;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled capture or any other request code leaves imageBase64 unchanged.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			new Thread(new Runnable() {
				@Override
				public void run() {

					String path = getSavePath() + imageFileName;
					File file = new File(path);

					// Decodes before deleting the original, then saves the reduced bitmap back to
					// the same path.
					Bitmap bm = ImageUtils.decodeSampledBitmap(file.getAbsolutePath(), 640, 480);
					try {
						if (file.exists())
							file.delete();

						byte[] bs = ImageUtils.toByteArray(bm);
						ImageUtils.saveBitmap(bm, path);

						// The camera branch always sets this name, so a captured photo always
						// reaches this branch.
						if (imageFileName.equals("img.jpg")) {
							// Uses flags 0 (default encoding), then re-enables the button and
							// resets its label through the main-thread handler.
							imageBase64 = Base64.encodeToString(bs, 0);
							resetHandler.post(new Runnable() {
								@Override
								public void run() {
									submitButton.setEnabled(true);
								}
							});

							Message message = new Message();
							resetHandler.sendMessage(message);
						}
					} catch (Exception e) {
						e.printStackTrace();
						postPhotoFailed(resetHandler);
					}
				}
			}).start();
		}
	}

	/**
	 * Does not check isSuccess. An order reply with no info shows the server message, and a pay
	 * reply always shows its message and goes back on confirm.
	 */
	@Override
	public final void onSuccess(BaseRequest request) {
		if (request != null) {
			if (request instanceof PosT0OrderRequest) {
				transactionInfo = ((PosT0OrderRequest) request).getOrderInfo();

				if (transactionInfo != null) {
					hasSubmitted = true;

					resultLayout.setVisibility(View.VISIBLE);

					textTime.setText("交易时间:" + transactionInfo.tradeTime);
					textTradeStatus.setText("交易状态:" + transactionInfo.tradeStatus);
					textWithdrawStatus.setText("提现状态:" + transactionInfo.withdrawStatus);
					textAmount.setText("交易金额:" + transactionInfo.tradeAmount);

					// A null flag or any value other than "0" leaves the photo button disabled;
					// the label is the same either way.
					if (transactionInfo.takePhotoFlag != null && "0".equals(transactionInfo.takePhotoFlag)) {
						submitButton.setEnabled(true);
						submitButton.setText("拍照");
					} else {
						submitButton.setEnabled(false);
						submitButton.setText("拍照");
					}

				} else {
					final SweetAlertDialog alertDialog = new SweetAlertDialog(getActivity());
					alertDialog.setTitleText(getString(R.string.app_name));
					alertDialog.setContentText(request.getMsg(), 1);

					alertDialog.show();
					alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							alertDialog.dismiss();
						}
					}, "1");
				}
			} else if (request instanceof PosT0PayRequest) {
				final SweetAlertDialog alertDialog = new SweetAlertDialog(getActivity());
				alertDialog.setTitleText(getString(R.string.app_name));
				alertDialog.setContentText(request.getMsg(), 1);

				alertDialog.show();
				alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@SuppressLint("NewApi")
					@Override
					public void onClick(SweetAlertDialog sSweetAlertDialog) {
						alertDialog.dismiss();

						getActivity().onBackPressed();
					}
				}, "1");
			}
		}
		super.onSuccess(request);
	}

	/**
	 * Serializable holder for the order-lookup fields; the upload passes every field except
	 * withdrawStatus and tradeAmount.
	 */
	public static final class TransactionInfo2 implements Serializable {

		public String withdrawStatus, tradeTime, tradeStatus, tradeAmount, takePhotoFlag, transactionId, agentNo, ownerId,
				cardNo;
	}

}
