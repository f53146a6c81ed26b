/*
 * Runs a point-of-sale amount entry screen. A keypad builds a "￥integer.two-digit" string in
 * amountView, and a popup grid picks the product category. The swipe button checks the amount
 * against limits held by app, then launches PayActivity through one of several card-reader paths,
 * chosen by the session token's leading characters. Reader state arrives from three places: the
 * EmvSwipeController callbacks in deviceListener, broadcasts to myBroadcastReceiver, and messages
 * on the static messageHandler. All three feed the audioConnected, bluetoothConnected and
 * deviceConnected flags, which onResume and the status label read. A payment above the
 * trade-amount threshold first runs QueryDetailInfoRequest, and onSuccess repeats the same reader
 * routing once the reply is stored.
 */
package com.valvitix.pos.bundle.ui.home;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bbpos.emvswipe.CAPK;
import com.bbpos.emvswipe.EmvSwipeController.AutoConfigError;
import com.bbpos.emvswipe.EmvSwipeController.BatteryStatus;
import com.bbpos.emvswipe.EmvSwipeController.CheckCardMode;
import com.bbpos.emvswipe.EmvSwipeController.CheckCardResult;
import com.bbpos.emvswipe.EmvSwipeController.DisplayText;
import com.bbpos.emvswipe.EmvSwipeController.EmvSwipeControllerListener;
import com.bbpos.emvswipe.EmvSwipeController.Error;
import com.bbpos.emvswipe.EmvSwipeController.NfcDataExchangeStatus;
import com.bbpos.emvswipe.EmvSwipeController.StartEmvResult;
import com.bbpos.emvswipe.EmvSwipeController.TerminalSettingStatus;
import com.bbpos.emvswipe.EmvSwipeController.TransactionResult;
import com.valvitix.pos.bundle.BaseFragment;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.AppUpdateRequest;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.QueryDetailInfoRequest;
import com.valvitix.pos.bundle.ui.pay.BluetoothFragment;
import com.valvitix.pos.bundle.ui.pay.PayActivity;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;
import com.valvitix.pos.bundle.utils.AppPreferences;
import com.valvitix.pos.bundle.utils.AppUpdater;
import com.valvitix.pos.bundle.utils.BleCardReader;
import com.valvitix.pos.bundle.utils.MainBBposUtils;
import com.valvitix.pos.bundle.utils.MerchantInfo;
import com.valvitix.pos.bundle.utils.SmitPosController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * @ClassName: ConsumeFragment
 * @Description: 消费界面
 */
@SuppressLint("NewApi")
public final class ConsumeFragment extends BaseFragment implements AdapterView.OnItemSelectedListener {
	private ImageView cameraIcon, checkIcon, fastPayIcon;
	private Button swipeButton;
	/**
	 * Amount text without the currency sign. It is refreshed from amountView on each swipe or
	 * fast-pay tap, and read later by onSuccess and by messageHandler case 1, so those deferred
	 * paths use the value from the most recent tap.
	 */
	private String amount;
	private Spinner categorySpinner;
    private TextView amountView;
    public  TextView deviceStatusText;
    private TextView cameraLabel, remarkText;
    private Button[] numberButtons;
    /**
     * Stops a second payment from starting. It is cleared just before reader routing, and set
     * again by onResume, the device callbacks, the connect-first dialogs and the network failure
     * dialogs.
     */
    private boolean payEnabled = true;
    
    private RelativeLayout clearLayout;
    private View deviceStatusLayout;
    private PopupWindow categoryPopup;
    /**
     * Keypad state. dotEntered sends digits to the decimals. firstDecimalSet and secondDecimalSet
     * record which decimal places have been typed. decimalTrimmed records that one delete already
     * cleared the second decimal, so the next delete clears both. onStart and the delete handler
     * reset all four.
     */
    private boolean dotEntered = false, firstDecimalSet = false, decimalTrimmed = false, secondDecimalSet = false;
    private GridView categoryGrid;
    private ProductGridAdapter categoryAdapter;
    /**
     * The receiver posts connection messages here. Each run of onCreateView replaces this static
     * field with a new Handler bound to the current fragment instance.
     */
    public static Handler messageHandler;//外接蓝牙handler处理
    private int screenWidth;
    /**
     * audioConnected follows the plugged reader for the 201 token prefix. bluetoothConnected is
     * set by broadcasts and handler messages. deviceConnected is copied from
     * HomePageActivity.sessionFlag for the 350 and 650 prefixes. Payment for 350 and 650 needs the
     * first two false and the third true.
     */
    private boolean audioConnected = false, bluetoothConnected = false, deviceConnected = false;
    /**
     * The position of each name is the index shared by the popup grid, selectedCategory and
     * productName. The spinner shows the same list.
     */
    private String[] categoryNames = { "生活服务", "男装女装", "鞋靴箱包",
            "珠宝配饰", "家电办公", "母婴用品", "护肤彩妆", "家居家纺", "家装设计", "汇吃美食", "日用百货", "汽车摩托",
            "花鸟文娱", "运动户外", "其他" };
    /**
     * productImagesA supplies the item count and the items of ProductGridAdapter. Its 15 entries
     * line up with the 15 category names, so a grid position indexes categoryNames directly.
     */
    private Integer[] productImagesA = { R.drawable.goods27, R.drawable.goods1,R.drawable.goods3, R.drawable.goods5, R.drawable.goods7, R.drawable.goods9,R.drawable.goods11, R.drawable.goods13, R.drawable.goods15, 
    		R.drawable.goods17, R.drawable.goods19,R.drawable.goods21, R.drawable.goods23, R.drawable.goods25,R.drawable.goods29 };
    private Integer[] productImagesB = { R.drawable.goods27, R.drawable.goods1,R.drawable.goods3, R.drawable.goods5, R.drawable.goods7, R.drawable.goods9,R.drawable.goods11, R.drawable.goods13, R.drawable.goods15,
    		R.drawable.goods17, R.drawable.goods19,R.drawable.goods21, R.drawable.goods23, R.drawable.goods25,R.drawable.goods29 };
    private Integer[] productImagesC = { R.drawable.goods28, R.drawable.goods2,R.drawable.goods4, R.drawable.goods6, R.drawable.goods8, R.drawable.goods10,R.drawable.goods12, R.drawable.goods14, R.drawable.goods16, 
    		R.drawable.goods18, R.drawable.goods20,R.drawable.goods22, R.drawable.goods24, R.drawable.goods26,R.drawable.goods30 };
    public static myBroadcastReceiver receiver;//外接蓝牙
    /**
     * Serial number and battery percentage from the latest onReturnDeviceInfo. The battery value
     * must parse as an integer there.
     */
    private String deviceSn, batteryLevel;
    /**
     * snDialog is built in onCreateView, and the device callbacks assume it is non-null.
     * autoConfigDialog exists only between the timeout dialog's confirm and the auto-configuration
     * completion or error callback, which both null it.
     */
    private ProgressDialog snDialog, autoConfigDialog;
    /**
     * The default equals categoryNames[0] and matches selectedCategory 0. The popup's item click
     * updates both together and copies the name into app.
     */
    private String productName = "生活服务";
    private int selectedCategory = 0;
    // 接口回调
	private EmvSwipeControllerListener deviceListener = new EmvSwipeControllerListener() {
		@Override
		public void onWaitingForCard(CheckCardMode checkCardMode) {
		}
		@Override
		public void onReturnReversalData(String tlv) {
		}
		@Override
		public void onReturnBatchData(String tlv) {
		}
		@Override
		public void onReturnTransactionResult(TransactionResult transactionResult, Hashtable<String, String> decodeData) {
		}
		@Override
		public void onReturnTransactionResult(TransactionResult transactionResult) {
		}
		@Override
		public void onRequestFinalConfirm() {
		}
		@Override
		public void onRequestOnlineProcess(String tlv) {
		}
		@Override
		public void onReturnTransactionLog(String tlv) {
		}
		@Override
		public void onReturnEmvLoadLog(String[] emvLoadLog) {
		}
		@Override
		public void onRequestSetAmount() {
		}
		@Override
		public void onRequestPinEntry() {
		}
		@Override
		public void onReturnEncryptPinResult(
				Hashtable<String, String> decodeData) {
		}
		@Override
		public void onReturnPowerOffIccResult(boolean isSuccess) {
		}
		@Override
		public void onReturnPowerOnIccResult(boolean isSuccess, String atr,
				String atrLen, int atrLenInt) {
		}
		@Override
		public void onReturnEmvReportList(Hashtable<String, String> emvReportList) {
		}
		@Override
		public void onReturnEmvReport(String emvReport) {
		}
		@Override
		public void onReturnApduResult(boolean isSuccess, String apduResult,
				int apduResultLen) {
		}
		@Override
		public void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apduResult) {
		}
		@Override
		public void onDevicePlugged() {
		    System.out.println("开启获取SN号");
		    // Records in the shared MainBBposUtils flag that the reader is present. onResume reads
		    // this flag to rebuild the status label for the 201 prefix.
		    MainBBposUtils.devicePlugged = true;
		    // A connected Bluetooth reader keeps priority, so the audio status label is left alone
		    // while bluetoothConnected is true.
		    if (!bluetoothConnected) {
		        refreshAudioStatus();
		    }
		    payEnabled = true;
		    swipeButton.setEnabled(true);
		}
		@Override
		public void onReturnPowerOffNfcResult(boolean isSuccess) {
		}
		@Override
		public void onReturnPowerOnNfcResult(boolean isSuccess,
				String atr, int atrLen) {
		}
		@Override
		public void onReturnUpdateTerminalSettingResult(
				TerminalSettingStatus status) {
		}
		@Override
		public void onDeviceUnplugged() {
		    // The shared flag is cleared first, so a later onResume shows the reader as missing
		    // even when the label update below is skipped.
		    MainBBposUtils.devicePlugged = false;
		    // An unplug during the serial read closes its progress dialog. snDialog must already
		    // exist, which onCreateView ensures.
		    if (snDialog.isShowing())
		        snDialog.dismiss();
		    if (swipeButton != null) {
		        payEnabled = true;
		        swipeButton.setEnabled(true);
		    }
		    // handleAudioUnplugged changes the label only for the 201 prefix with no Bluetooth
		    // reader connected.
		    handleAudioUnplugged();
		}
		@Override
		public void onReturnDeviceInfo (Hashtable<String, String> decodeData) {
		    if (decodeData != null) {
		        // The "csn" and "batteryPercentage" keys are read from the reader library's device
		        // info table. The serial must be at least 14 characters for the comparison below.
		        deviceSn = decodeData.get("csn");
		        batteryLevel = decodeData.get("batteryPercentage");
		        snDialog.dismiss();
		        // The reader matches the merchant when the first 14 characters of its serial equal
		        // the first 14 of the session token. Both strings must be 14 or more characters
		        // long, or substring throws StringIndexOutOfBoundsException.
		        if (deviceSn.substring( 0,14).equals(app.getSessionToken().substring(0, 14))){

					// Battery above 10 enables the button at once. Battery of 10 or less shows a
					// warning, and the button is enabled only after the user confirms. Example:
					// "11" passes directly; "10" goes to the warning. A non-numeric value throws
					// NumberFormatException.
					if (Integer.valueOf(batteryLevel)>10){
						payEnabled=true;
						swipeButton.setEnabled(true);
						// Clears the pending balance-query flag in MainBBposUtils. Both the direct
						// path and the confirm path clear it; the mismatch path below does not.
						MainBBposUtils.balanceQueryPending=false;
					}else{
						final SweetAlertDialog alert = new SweetAlertDialog(getActivity());
						alert.setTitleText(getString(R.string.app_name));
						alert.setContentText("设备剩余电量" + batteryLevel + "%\n设备电量不足，请及时充电", 1);
						alert.show();
						alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

							@Override
							public void onClick(SweetAlertDialog sweetAlertDialog) {

								alert.dismiss();
								payEnabled=true;
								swipeButton.setEnabled(true);
								MainBBposUtils.balanceQueryPending=false;
							}
						}, "1");
					}
		        }else{
					// Mismatched reader: the dialog reports the mismatch and the battery level.
					// Confirming re-enables payment but leaves balanceQueryPending as it was.
					final SweetAlertDialog alert = new SweetAlertDialog(getActivity());
					alert.setTitleText(getString(R.string.app_name));
					alert.setContentText("设备终端号与商户终端号不匹配，请检查设备是否正确\n设备剩余电量" + batteryLevel + "%", 1);
					alert.show();
					alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {

							alert.dismiss();
							payEnabled=true;
							swipeButton.setEnabled(true);

						}
					}, "1");
				}
		    }
		}
		@Override
		public void onReturnKsn(Hashtable<String, String> decodeData) {
		}
		@Override
		public void onReturnEncryptDataResult(boolean isSuccess,
				Hashtable<String, String> decodeData) {
		}
		@Override
		public void onRequestTerminalTime() {
		}
		@Override
		public void onReturnReadTerminalSettingResult(TerminalSettingStatus terminalSettingStatus, String terminalSetting) {
		}
		@Override
		public void onBatteryLow(BatteryStatus batteryStatus) {
		}
		@Override
		public void onReturnNfcDataResult(
				NfcDataExchangeStatus nfcDataExchangeStatus, String data,
				int dataLength) {
		}
		@Override
		public void onRequestDisplayText(DisplayText arg0) {
		}
		@Override
		public void onRequestClearDisplay() {
		}
		@Override
		public void onReturnEmvCardBalance(boolean arg0, String arg1) {
		}
		@Override
		public void onDeviceHere(boolean arg0) {
		}
		@Override
		public void onError(Error errorState, String errorMessage) {
		    // Every error first closes the serial dialog and re-enables payment, so a failed
		    // reader command never leaves the swipe button locked. The branches below only choose
		    // which alert to show.
		    snDialog.dismiss();
		    payEnabled = true;
		    swipeButton.setEnabled(true);
			// Each listed error shows a one-button alert with a matching string resource. An error
			// value not listed here closes the dialog and shows nothing.
			if (errorState == Error.CMD_NOT_AVAILABLE) {
				final SweetAlertDialog alert = new SweetAlertDialog(getActivity());
				alert.setTitleText(getActivity().getString(R.string.app_name));
				alert.setContentText(getString(R.string.command_not_available), 1);
				if (!alert.isShowing())
					alert.show();
				alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {

						alert.dismiss();
					}
				}, "1");



			} else if (errorState == Error.TIMEOUT) {
				// The timeout branch works differently. Confirming opens a horizontal progress
				// dialog on a 0 to 100 scale, which onAutoConfigProgressUpdate fills and the
				// auto-configuration completion or error callback closes.
				final SweetAlertDialog alert = new SweetAlertDialog(getActivity());
				alert.setTitleText(getString(R.string.app_name));
				alert.setContentText(getString(R.string.device_no_response), 1);
				alert.show();
				alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {

						alert.dismiss();
						autoConfigDialog = new ProgressDialog(getActivity());
						autoConfigDialog.setCancelable(false);
						autoConfigDialog.setCanceledOnTouchOutside(false);
						autoConfigDialog.setTitle(R.string.auto_configuring);
						autoConfigDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						autoConfigDialog.setMax(100);
						autoConfigDialog.setIndeterminate(false);
						// The cancel button's handler runs no code of its own, and
						// autoConfigDialog keeps its reference until a completion or error
						// callback clears it.
						autoConfigDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialedInterface, int i) {

									}
					});

						autoConfigDialog.show();
					}
				}, "1");
				alert.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {

					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {

						alert.dismiss();
					}
				});



			} else if (errorState == Error.DEVICE_RESET) {
				final SweetAlertDialog alert = new SweetAlertDialog(getActivity());
				alert.setTitleText(getActivity().getString(R.string.app_name));
				alert.setContentText(getString(R.string.device_reset), 1);
				if (!alert.isShowing())
					alert.show();
				alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {

						alert.dismiss();
					}
				}, "1");



			} else if (errorState == Error.UNKNOWN) {
				final SweetAlertDialog alert = new SweetAlertDialog(getActivity());
				alert.setTitleText(getActivity().getString(R.string.app_name));
				alert.setContentText(getString(R.string.unknown_error), 1);
				if (!alert.isShowing())
					alert.show();
				alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {

						alert.dismiss();
					}
				}, "1");



			} else if (errorState == Error.DEVICE_BUSY) {
				final SweetAlertDialog alert = new SweetAlertDialog(getActivity());
				alert.setTitleText(getActivity().getString(R.string.app_name));
				alert.setContentText(getString(R.string.device_busy), 1);
				if (!alert.isShowing())
					alert.show();
				alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {

						alert.dismiss();
					}
				}, "1");



			} else if (errorState == Error.INPUT_OUT_OF_RANGE) {
				final SweetAlertDialog alert = new SweetAlertDialog(getActivity());
				alert.setTitleText(getActivity().getString(R.string.app_name));
				alert.setContentText(getString(R.string.out_of_range), 1);
				if (!alert.isShowing())
					alert.show();
				alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {

						alert.dismiss();
					}
				}, "1");



			} else if (errorState == Error.INPUT_INVALID_FORMAT) {
				final SweetAlertDialog alert = new SweetAlertDialog(getActivity());
				alert.setTitleText(getActivity().getString(R.string.app_name));
				alert.setContentText(getString(R.string.invalid_format), 1);
				if (!alert.isShowing())
					alert.show();
				alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {

						alert.dismiss();
					}
				}, "1");



			} else if (errorState == Error.INPUT_ZERO_VALUES) {
				final SweetAlertDialog alert = new SweetAlertDialog(getActivity());
				alert.setTitleText(getActivity().getString(R.string.app_name));
				alert.setContentText(getString(R.string.zero_values), 1);
				if (!alert.isShowing())
					alert.show();
				alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {

						alert.dismiss();
					}
				}, "1");



			} else if (errorState == Error.INPUT_INVALID) {
				final SweetAlertDialog alert = new SweetAlertDialog(getActivity());
				alert.setTitleText(getActivity().getString(R.string.app_name));
				alert.setContentText(getString(R.string.input_invalid), 1);
				if (!alert.isShowing())
					alert.show();
				alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {

						alert.dismiss();
					}
				}, "1");



			} else if (errorState == Error.CASHBACK_NOT_SUPPORTED) {
				final SweetAlertDialog alert = new SweetAlertDialog(getActivity());
				alert.setTitleText(getActivity().getString(R.string.app_name));
				alert.setContentText(getString(R.string.cashback_not_supported), 1);
				if (!alert.isShowing())
					alert.show();
				alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {

						alert.dismiss();
					}
				}, "1");



			} else if (errorState == Error.CRC_ERROR) {
				final SweetAlertDialog alert = new SweetAlertDialog(getActivity());
				alert.setTitleText(getActivity().getString(R.string.app_name));
				alert.setContentText(getString(R.string.crc_error), 1);
				if (!alert.isShowing())
					alert.show();
				alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {

						alert.dismiss();
					}
				}, "1");



			} else if (errorState == Error.COMM_ERROR) {
				final SweetAlertDialog alert = new SweetAlertDialog(getActivity());
				alert.setTitleText(getActivity().getString(R.string.app_name));
				alert.setContentText(getString(R.string.comm_error), 1);
				if (!alert.isShowing())
					alert.show();
				alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {

						alert.dismiss();
					}
				}, "1");
			}
		}
		@Override
		public void onRequestAdviceProcess(String arg0) {
		}
		@Override
		public void onRequestCheckServerConnectivity() {
		}
		@Override
		public void onRequestReferProcess(String arg0) {
		}
		@Override
		public void onRequestSelectApplication(ArrayList<String> appList) {
		}
		@Override
		public void onRequestVerifyID(String arg0) {
		}

		@Override
		public void onReturnStartEmvResult(StartEmvResult result, String arg1) {
		}

		@Override
		public void onReturnCAPKDetail(CAPK capkDetail) {
		}

		@Override
		public void onReturnCAPKList(List<CAPK> capkList) {
		}

		@Override
		public void onReturnCAPKLocation(String location) {
		}

		@Override
		public void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {

		}

		@Override
		public void onReturnCancelCheckCardResult(boolean isSuccess) {

		}

		@Override
		public void onReturnViposExchangeApduResult(String apduresult) {

		}

		@Override
		public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> apduResults) {

		}

		@Override
		public void onReturnUpdateCAPKResult(boolean arg0) {
		}

		@Override
		public void onReturnEmvCardDataResult(boolean isSuccess, String cardData) {
		}
		@Override
		public void onReturnEmvCardNumber(String cardDate) {
		}

		@Override
		public void onReturnEmvTransactionLog(String[] transactionLog) {
		}

		@Override
		public void onAutoConfigProgressUpdate(double percentage) {
		    // Progress arrives as a double percentage and is cast to int, so 42.9 shows as 42.
		    // Updates that arrive after the dialog was nulled are ignored.
		    if (autoConfigDialog != null)
		        autoConfigDialog.setProgress((int)percentage);
		}

		@Override
		public void onAutoConfigError(AutoConfigError autoConfigError) {
		    // Closing and nulling the dialog here makes later progress updates fall into the null
		    // check above.
		    if (autoConfigDialog != null) {
                autoConfigDialog.dismiss();
                autoConfigDialog = null;
		    }
		    // Only PHONE_NOT_SUPPORTED and INTERRUPTED show a toast; any other configuration error
		    // only closes the dialog.
		    if (autoConfigError == AutoConfigError.PHONE_NOT_SUPPORTED) {
		        Toast.makeText(getActivity(), getString(R.string.auto_config_error_phone_not_supported), Toast.LENGTH_LONG).show();
		    }
		    else if (autoConfigError == AutoConfigError.INTERRUPTED) {
                Toast.makeText(getActivity(), getString(R.string.auto_config_error_interrupted), Toast.LENGTH_LONG).show();
		    }
		}

		@Override
		public void onAutoConfigCompleted(boolean isDefaultSettings, String settings) {
		    if (autoConfigDialog != null) {
		        autoConfigDialog.dismiss();
		        autoConfigDialog = null; 
		    }
		   // The serial dialog is shown again after configuration. onReturnDeviceInfo, onError or
		   // an unplug closes it later.
		   snDialog.show();
		    // The settings file lives under the external storage root. Default settings delete the
		    // file; custom settings overwrite it, because append is false.
		    String folderPathStr = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/com.bbpos.emvswipe.ui/";
		    final String titleStr = getString(R.string.auto_config_completed);
		    String messageStr = titleStr;
		    if (isDefaultSettings) {
		        messageStr += "\n" + getString(R.string.default_settings);
		        File file = new File(folderPathStr+"settings.txt");
		        file.delete();
		        
		    }
		    else {
		        messageStr += "\n" + getString(R.string.settings) + settings;
		        
		        // The folder is created when missing, then the settings string is written using
		        // the platform default charset. Any exception is caught and ignored, so a failed
		        // write leaves no trace.
		        try {
		            File vDir = new File(folderPathStr);
		            if(!vDir.isDirectory()){
		                vDir.mkdirs();
		            }
		            boolean append = false;
		            FileOutputStream fos = new FileOutputStream(folderPathStr+"settings.txt", append);
		            fos.write(settings.getBytes());
		            fos.flush();
		            fos.close();
		            messageStr += "\n" + getString(R.string.settings_written_to_external_storage);

		        }
		        catch (Exception e) {

		        }
		    }

		    
            }

		@Override
		public void onBatchDataDetected() {
			
		}

		@Override
		public void onOnlineProcessDataDetected() {
			
		}

		@Override
		public void onPowerDown() {
			
		}

		@Override
		public void onReversalDataDetected() {
			
		}

		@Override
		public void onNoDeviceDetected() {
			
		}
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the layout root's own layout parameters are not
        // applied.
        View view = inflater.inflate(R.layout.home_page_consume_fragment, null);
        // The home activity's grid stops taking focus while this screen is shown, so keypad taps
        // are not taken by it.
        HomePageActivity.homeGrid.setFocusableInTouchMode(false);
		HomePageActivity.homeGrid.setFocusable(false);
        initTitleBar(view);
        titleText.setText(R.string.home_page_consume_title);
        titleRight.setText("商品");//获取下拉商品列表
        categorySpinner = (Spinner) view.findViewById(R.id.sp_spinner);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, categoryNames);
        categorySpinner.setAdapter(arrayAdapter);
        categorySpinner.setOnItemSelectedListener(this);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        app.setProductName(productName);
        amountView= (TextView) view.findViewById(R.id.tv_amount);
        cameraLabel = (TextView) view.findViewById(R.id.tv_camera);
        remarkText = (TextView) view.findViewById(R.id.tv_remark);
		fastPayIcon = (ImageView) view.findViewById(R.id.btn_fastpay);
        swipeButton = (Button) view.findViewById(R.id.btn_swipe_card);
        checkIcon = (ImageView) view.findViewById(R.id.btn_check_shang);
        // Registers the shared static receiver for the action named by
        // HomeFragment.fragmentClassName. The receiver object itself is not created in this
        // method.
        IntentFilter intentFilter = new IntentFilter(HomeFragment.fragmentClassName);//外接蓝牙广播
        getActivity().registerReceiver(receiver, intentFilter);//外接蓝牙广播

        try {
            // For tokens longer than 15 characters starting with 350 or 650, the Bluetooth state
            // comes from HomePageActivity.sessionFlag. Any exception is swallowed and leaves
            // deviceConnected at its previous value.
            if (app != null && app.getSessionToken() != null) {
            	if (app.getSessionToken().length()>15&&"350".equals(app.getSessionToken().subSequence(0, 3))) {
                    deviceConnected = HomePageActivity.sessionFlag;
                } else if (app.getSessionToken().length()>15&&"650".equals(app.getSessionToken().subSequence(0, 3))) {
                    deviceConnected = HomePageActivity.sessionFlag;
                }
            }
        } catch (Exception e) {
        }
        // There are eleven keys: slots 0 to 8 are digits 1 to 9, slot 9 is 0 and slot 10 is the
        // dot. onClick reads each button's own text, so the slot order matters only for wiring the
        // listener.
        numberButtons = new Button[11];
        numberButtons[0] = (Button) view.findViewById(R.id.btn_1);
        numberButtons[1] = (Button) view.findViewById(R.id.btn_2);
        numberButtons[2] = (Button) view.findViewById(R.id.btn_3);
        numberButtons[3] = (Button) view.findViewById(R.id.btn_4);
        numberButtons[4] = (Button) view.findViewById(R.id.btn_5);
        numberButtons[5] = (Button) view.findViewById(R.id.btn_6);
        numberButtons[6] = (Button) view.findViewById(R.id.btn_7);
        numberButtons[7] = (Button) view.findViewById(R.id.btn_8);
        numberButtons[8] = (Button) view.findViewById(R.id.btn_9);
        numberButtons[9] = (Button) view.findViewById(R.id.btn_0);
        numberButtons[10] = (Button) view.findViewById(R.id.btn_dot);
        for (int i = 0; i < numberButtons.length; i++)
            numberButtons[i].setOnClickListener(this);
        clearLayout = (RelativeLayout) view.findViewById(R.id.rl_clear);
        deviceStatusText = (TextView) view.findViewById(R.id.tv_device_status);
        deviceStatusLayout = (View) view.findViewById(R.id.ll_device_status);
        deviceStatusText.setOnClickListener(this);
        cameraIcon = (ImageView) view.findViewById(R.id.iv_camera);
        clearLayout.setOnClickListener(this);
        cameraLabel.setOnClickListener(this);
        remarkText.setOnClickListener(this);
        cameraIcon.setOnClickListener(this);
        fastPayIcon.setOnClickListener(this);
        swipeButton.setOnClickListener(this);
        checkIcon.setOnClickListener(this);

        // Prepares the update-check request and its task. onSuccess treats any successful request
        // that is not a QueryDetailInfoRequest as this AppUpdateRequest.
        AppUpdateRequest request = new AppUpdateRequest(getActivity(), getVersionName());
        asyncTask = new NetAsyncTask(getActivity(), request,this,false,"", getString(R.string.waiting));

        // Progress dialog shown while the reader serial is fetched. onAutoConfigCompleted opens
        // it, and the device info, error and unplug callbacks close it.
        snDialog = new ProgressDialog(getActivity());
        snDialog.setTitle("");
        snDialog.setMessage("正在获取SN号...");
        snDialog.setCanceledOnTouchOutside(false);
        messageHandler = new Handler(){//外接蓝牙handler处理
			@Override
			public void handleMessage(Message msg) {
				// what 1 sends message 0 to PayActivity's handler, then starts a payment with the
				// latest amount and product. 2 and 3 show the not-connected label; 2 also clears
				// deviceConnected and 3 clears bluetoothConnected. 4 sets bluetoothConnected and
				// shows the connected label. Any other value does nothing.
				switch(msg.what) {

					case 1:
						Message message = new Message();
						message.what = 0;
						PayActivity.handler.sendMessage(message);
						PayActivity.startPayWithAmountOnly(getActivity(), amount, productName);
						break;
					case 2://无连接状态
						// isAdded guards getResources, which needs the fragment attached to an
						// activity. deviceConnected is cleared even when the label cannot be
						// updated.
						if (isAdded()) {
							Drawable drawable = getResources().getDrawable(R.drawable.xiao_fei_fail);
							deviceStatusText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
							SpannableStringBuilder stringBuild = new SpannableStringBuilder("设备未连接，请点击链接蓝牙设备");
							// The first nine characters are coloured dark grey and the rest, from
							// index 9 to the end, orange. The split index depends on the exact
							// length of the text above.
							stringBuild.setSpan(new ForegroundColorSpan(Color.parseColor("#2f2f2f")), 0, 9,
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							stringBuild.setSpan(new ForegroundColorSpan(Color.parseColor("#fb820f")), 9, stringBuild.length(),
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							deviceStatusText.setText(stringBuild);
						}
						deviceConnected = false;
						break;
					case 3://改变文本
						bluetoothConnected = false;
						if (deviceStatusText != null && isAdded()){
							Drawable drawable = getResources().getDrawable(R.drawable.xiao_fei_fail);
							deviceStatusText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
							SpannableStringBuilder stringBuild = new SpannableStringBuilder("设备未连接，请点击链接蓝牙设备");
							stringBuild.setSpan(new ForegroundColorSpan(Color.parseColor("#2f2f2f")), 0, 9,
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							stringBuild.setSpan(new ForegroundColorSpan(Color.parseColor("#fb820f")), 9, stringBuild.length(),
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							deviceStatusText.setText(stringBuild);
						}
						break;
					case 4:
						bluetoothConnected = true;
						if (deviceStatusText != null && isAdded()){
							Drawable drawable = getResources().getDrawable(R.drawable.xiao_fei_scueece);
							deviceStatusText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
							deviceStatusText.setText("设备已连接");
							deviceStatusText.setTextColor(Color.parseColor("#1cbf1a"));
						}
						break;
					default:
						break;
				}
				// The base class handler runs after every case, including the default.
				super.handleMessage(msg);
			}
		};
        amountView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Keeps the displayed text at ten characters by deleting the character at index 7.
				// Example: typing a seventh integer digit turns "￥123456.00" into "￥1234567.00",
				// 11 characters; index 7 is the new "7", so the text returns to "￥123456.00". The
				// integer part is capped at six digits.
				if (s.toString().length() > 10) {
					s.delete(7, 8);
				}
			}
		});
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start resets keypad state. onResume, which runs after onStart, resets the
        // displayed amount, so the flags and the text agree again.
        dotEntered = false;//默认输入的不是小数点
        decimalTrimmed = false;
        firstDecimalSet = false;
        secondDecimalSet = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceStat) {
        super.onActivityCreated(savedInstanceStat);
    }

    @Override
    public void onResume() {
        super.onResume();
        // From here until onDestroyView, allowsBack reports false.
        viewDestroyed = false;
		// Every resume unlocks payment, undoing a payEnabled left false by a previous tap that
		// launched PayActivity.
		payEnabled=true;
		swipeButton.setEnabled(true);
        try {
            if (app != null && app.getSessionToken() != null) {
                // Branches on the session token's leading characters, each with its own minimum
                // length. A token that matches no prefix leaves the label as it was. Only the 201
                // branch takes its state from MainBBposUtils.devicePlugged.
                if (app.getSessionToken().length()>13&&"201".equals(app.getSessionToken().subSequence(0, 3))) {//音频设备
                    bluetoothConnected = false;
                    deviceConnected = false;
                    audioConnected = MainBBposUtils.devicePlugged;
                    if (audioConnected) {//音频设备已连接
                        Drawable drawable = getResources().getDrawable(R.drawable.xiao_fei_scueece);
                        deviceStatusText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                        deviceStatusText.setText("设备已连接");
                        deviceStatusText.setTextColor(Color.parseColor("#1cbf1a"));
                    } else {//音频设备未连接
                        Drawable drawable = getResources().getDrawable(R.drawable.xiao_fei_fail);
                        deviceStatusText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                        SpannableStringBuilder stringBuild = new SpannableStringBuilder("设备未连接，请插入音频设备");
                        // This split is at six characters rather than nine because the audio
                        // prompt text is shorter.
                        stringBuild.setSpan(new ForegroundColorSpan(Color.parseColor("#2f2f2f")), 0, 6,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        stringBuild.setSpan(new ForegroundColorSpan(Color.parseColor("#fb820f")), 6, stringBuild.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        deviceStatusText.setText(stringBuild);
                    }
                } else if (app.getSessionToken().length()>15&&"350".equals(app.getSessionToken().subSequence(0, 3))) {//外接蓝牙设备
                    // For 350 and 650, bluetoothConnected and audioConnected are cleared, so the
                    // payment routing later depends on deviceConnected alone.
                    bluetoothConnected = false;
                    audioConnected = false;
                    if (deviceConnected) {//设备已连接
                        Drawable drawable = getResources().getDrawable(R.drawable.xiao_fei_scueece);
                        deviceStatusText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                        deviceStatusText.setText("设备已连接");
                        deviceStatusText.setTextColor(Color.parseColor("#1cbf1a"));
                    } else {//设备未连接
                        Drawable drawable = getResources().getDrawable(R.drawable.xiao_fei_fail);
                        deviceStatusText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                        SpannableStringBuilder stringBuild = new SpannableStringBuilder("设备未连接，请点击链接蓝牙设备");
                        stringBuild.setSpan(new ForegroundColorSpan(Color.parseColor("#2f2f2f")), 0, 9,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        stringBuild.setSpan(new ForegroundColorSpan(Color.parseColor("#fb820f")), 9, stringBuild.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        deviceStatusText.setText(stringBuild);
                    }
                } else if (app.getSessionToken().length()>15&&"650".equals(app.getSessionToken().subSequence(0, 3))) {//外接蓝牙设备

                    bluetoothConnected = false;
                    audioConnected = false;
                    if (deviceConnected) {//设备已连接
                        Drawable drawable = getResources().getDrawable(R.drawable.xiao_fei_scueece);
                        deviceStatusText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                        deviceStatusText.setText("设备已连接");
                        deviceStatusText.setTextColor(Color.parseColor("#1cbf1a"));
                    } else {//设备未连接
                        Drawable drawable = getResources().getDrawable(R.drawable.xiao_fei_fail);
                        deviceStatusText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

                        SpannableStringBuilder stringBuild = new SpannableStringBuilder("设备未连接，请点击链接蓝牙设备");
                        stringBuild.setSpan(new ForegroundColorSpan(Color.parseColor("#2f2f2f")), 0, 9,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        stringBuild.setSpan(new ForegroundColorSpan(Color.parseColor("#fb820f")), 9, stringBuild.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        deviceStatusText.setText(stringBuild);
                    }
                }else if (app.getSessionToken().length()>11&& "041".equals(app.getSessionToken().subSequence(0, 3))) {
					audioConnected = false;
					deviceConnected = false;
					if (bluetoothConnected) {//设备已连接
						Drawable drawable = getResources().getDrawable(R.drawable.xiao_fei_scueece);
						deviceStatusText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
						deviceStatusText.setText("设备已连接");
						deviceStatusText.setTextColor(Color.parseColor("#1cbf1a"));
					} else {//设备未连接
						Drawable drawable = getResources().getDrawable(R.drawable.xiao_fei_fail);
						deviceStatusText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
						SpannableStringBuilder stringBuild = new SpannableStringBuilder("设备未连接，请点击链接蓝牙设备");
						stringBuild.setSpan(new ForegroundColorSpan(Color.parseColor("#2f2f2f")), 0, 9,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						stringBuild.setSpan(new ForegroundColorSpan(Color.parseColor("#fb820f")), 9, stringBuild.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						deviceStatusText.setText(stringBuild);
					}
				}
            }
        } catch (Exception e) {}
        // The display returns to the shape the keypad parser expects: currency sign, digits, one
        // dot and two decimals.
        amountView.setText("￥"+"0.00");//恢复初始状态
		// "0" is the reset value of app's payer name, which the swipe path fills with the amount
		// just before paying.
		app.setPayerName("0");
    }

    @Override
    public void onPause() {
        super.onPause();//暂停  
    }

    /**
     * For the 201 prefix only: audioConnected becomes true unless a Bluetooth reader is connected.
     * The label changes only while the fragment is attached. getSessionToken must be non-null
     * here.
     */
    public void refreshAudioStatus() {
    	if (app.getSessionToken().length()>13 && "201".equals(app.getSessionToken().subSequence(0, 3))) {
    		if (bluetoothConnected) {
    			audioConnected = false;
    		}else {
    			audioConnected = true;
    			if (isAdded()) {
    				Drawable drawable = getResources().getDrawable(R.drawable.xiao_fei_scueece);
        			deviceStatusText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        			deviceStatusText.setText("设备已连接");
        			deviceStatusText.setTextColor(Color.parseColor("#1cbf1a"));
    			}
    		}
		}
    }
    
    /**
     * Counterpart to refreshAudioStatus on unplug. It applies only to the 201 prefix without
     * Bluetooth, and audioConnected is cleared even when the label is not updated.
     */
    public void handleAudioUnplugged() {
    	if (app.getSessionToken().length()>13&&("201".equals(app.getSessionToken().subSequence(0, 3)))&&!bluetoothConnected) {
            if (deviceStatusText != null && isAdded()) {
                Drawable drawable = getResources().getDrawable(R.drawable.xiao_fei_fail);
                deviceStatusText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                SpannableStringBuilder stringBuild = new SpannableStringBuilder("设备未连接，请插入音频设备");
                stringBuild.setSpan(new ForegroundColorSpan(Color.parseColor("#2f2f2f")), 0, 6,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                stringBuild.setSpan(new ForegroundColorSpan(Color.parseColor("#fb820f")), 6, stringBuild.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                deviceStatusText.setText(stringBuild);
            }
			audioConnected = false;
		}
    }

    @Override
    public void onClick(View v) {
        // The title left button goes back. The title right button and checkIcon open the category
        // popup. The camera views open a capture activity. The status label shows connection
        // dialogs. Fast pay and swipe validate the amount. Every other registered view is a keypad
        // key or the delete area.
        if (titleLeft == v) {
            ((HomePageActivity) getActivity()).onBackPressed();
        } else if (titleRight == v) {
            showCategoryPopup(titleRight);
        } else if (v == cameraLabel || v == cameraIcon) {
            // Request code 0 is the one onActivityResult checks.
            startActivityForResult(
                    new Intent("android.media.action.IMAGE_CAPTURE"), 0);
        } else {
        	if (v == deviceStatusText) {//提示/链接外接蓝牙设备
        		// Tapping the status label only informs the user. The 201 prefix asks for the
        		// audio reader. For 350, 650 and other prefixes, a notice appears only when the
        		// relevant flag shows a connected reader; otherwise the tap does nothing.
        		if (app.getSessionToken().length()>13 && "201".equals(app.getSessionToken().subSequence(0, 3))) {
        			final SweetAlertDialog alert = new SweetAlertDialog(getActivity());
        			alert.setTitleText(getString(R.string.app_name));
        			alert.setContentText("该用户绑定的设备为音频设备，请连接音频设备", 1);
        			alert.show();
        			alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
        				
        				@Override
        				public void onClick(SweetAlertDialog sweetAlertDialog) {
        					
        					alert.dismiss();
        				}
        			}, "1");

        		}else if (app.getSessionToken().length()>15 && "350".equals(app.getSessionToken().subSequence(0, 3))) {
        			if (deviceConnected) {
        				final SweetAlertDialog alert = new SweetAlertDialog(getActivity());
            			alert.setTitleText(getString(R.string.app_name));
            			alert.setContentText("蓝牙设备已连接", 2);
            			alert.show();
            			alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            				
            				@Override
            				public void onClick(SweetAlertDialog sweetAlertDialog) {
            					
            					alert.dismiss();
            				}
            			}, "1");

        			}
        		
        		}else if (app.getSessionToken().length()>15 && "650".equals(app.getSessionToken().subSequence(0, 3))) {
        			if (deviceConnected) {
        				final SweetAlertDialog alert = new SweetAlertDialog(getActivity());
            			alert.setTitleText(getString(R.string.app_name));
            			alert.setContentText("蓝牙设备已连接", 2);
            			alert.show();
            			alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            				
            				@Override
            				public void onClick(SweetAlertDialog sweetAlertDialog) {
            					
            					alert.dismiss();
            				}
            			}, "1");
        			}
			
			}else {
				if (bluetoothConnected) {
    				final SweetAlertDialog alert = new SweetAlertDialog(getActivity());
					alert.setTitleText(getString(R.string.app_name));
					alert.setContentText("蓝牙设备已连接", 2);
					alert.show();
					alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						
						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							
							alert.dismiss();
						}
					}, "1");

    			}
			}
        	} else if (v == checkIcon){//检查商品与商品列表
        		showCategoryPopup(checkIcon);
        	}else if(v == fastPayIcon){//快速支付
				// Fast pay strips the currency sign and applies the 0.1 minimum. Example: "0.09"
				// shows the minimum-amount toast, while "0.10" shows nothing.
				amount = amountView.getText().toString().replace("￥", "");

				if (TextUtils.isEmpty(amount)) {
					Toast.makeText(getActivity(), R.string.home_page_input_amount, Toast.LENGTH_LONG).show();
				}else if(Float.valueOf(amount)<0.1){
					Toast.makeText(getActivity(), "最低消费金额为0.1元，请重新输入", Toast.LENGTH_LONG).show();
				}
        	}else if (v == swipeButton) {
				// Checks run in this order: daily allowance, single-payment limit, large-amount
				// settlement-card prompt, 0.1 minimum, then the payEnabled gate and reader
				// routing. Each failing check shows its message and stops this tap.
				amount = amountView.getText().toString().replace("￥", "");

				if (TextUtils.isEmpty(amount)) {
					Toast.makeText(getActivity(), R.string.home_page_input_amount, Toast.LENGTH_LONG).show();
				}else {
					// Float.valueOf throws on non-numeric text. The keypad only produces
					// "digits.dd", so the parse succeeds for text typed through it.
					float inputAmount=Float.valueOf(amount);
					// The allowance check runs only when both app.getMerchantId() and
					// app.getSingleLimit() are non-empty. The getMerchantId value is parsed as a
					// float ceiling. A positive ceiling rejects larger amounts; zero or below
					// rejects every amount. Example: ceiling 500 with 520.00 entered shows the
					// exceeded alert, and confirming resets to ￥0.00.
					if(app.getMerchantId()!=null&&!"".equals(app.getMerchantId())&&app.getSingleLimit()!=null&&!"".equals(app.getSingleLimit())){
						// 单笔限额须为有效数字
						Float.valueOf(app.getSingleLimit());
						float storeAmount=Float.valueOf(app.getMerchantId());
						if ( storeAmount>0) {
							if (inputAmount>storeAmount) {
								final	SweetAlertDialog	alert	=	new	SweetAlertDialog(getActivity());
								alert .setTitleText(getString(R.string.app_name));
								alert .setContentText("交易金额超出今日消费额度，无法交易,请重新输入交易金额!",1);
								alert .show();
								alert .setConfirmClickListener(new	SweetAlertDialog.OnSweetClickListener() {
									@Override
									public	void	onClick(SweetAlertDialog	sweetAlertDialog)	{
										alert .dismiss();
										amountView.setText("￥"+"0.00");//恢复初始状态
										app.setPayerName("0");
									}
								},	"1");
								return;
							}
						}else{
							final	SweetAlertDialog	alert	=	new	SweetAlertDialog(getActivity());
							alert .setTitleText(getString(R.string.app_name));
							alert .setContentText("交今日消费额度不足,请明日进行交易！",1);
							alert .show();
							alert .setConfirmClickListener(new	SweetAlertDialog.OnSweetClickListener() {
								@Override
								public	void	onClick(SweetAlertDialog	sweetAlertDialog)	{
									alert .dismiss();
									amountView.setText("￥"+"0.00");//恢复初始状态
									app.setPayerName("0");
								}
							},	"1");
							return;
						}
					}
					// Single-payment limit. Example: limit "200" with 250.00 entered shows the
					// message with the limit formatted to two decimals, and confirming resets the
					// amount.
					if (app.getSingleLimit()!=null&&!"".equals(app.getSingleLimit())&&(inputAmount>Float.valueOf(app.getSingleLimit()))){
						final SweetAlertDialog alert = new SweetAlertDialog(getActivity());
						alert.setTitleText(getString(R.string.app_name));
						alert.setContentText("单笔消费金额最高"+String.format("%.2f " ,Double.valueOf(app.getSingleLimit()))+"元，请重新输金额！", 1);
						alert.show();
						alert.setConfirmClickListener(new	SweetAlertDialog.OnSweetClickListener() {
							@Override
							public	void	onClick(SweetAlertDialog	sweetAlertDialog)	{
								alert .dismiss();
								amountView.setText("￥"+"0.00");//恢复初始状态
								app.setPayerName("0");
							}
						},	"1");
					} else if (app.getTradeAmount()!=null&&!"".equals(app.getTradeAmount())&&Float.valueOf(amount)>Float.valueOf(app.getTradeAmount())&&"".equals(app.getAccountNumber())){
						// Above the trade-amount threshold with an empty account number, "one" is
						// saved in preferences and the login fragment is offered. Neither choice
						// starts a payment. A null account number does not match "".equals, so it
						// skips this prompt.
						AppPreferences.getInstance(getActivity()).setOneKey("one");
						final SweetAlertDialog alert = new SweetAlertDialog(getActivity());
						alert.setTitleText(getString(R.string.app_name));
						alert.setContentText("交易金额较大,是否绑定结算卡？", 1);
						alert.show();
						alert.setConfirmClickListener(new	SweetAlertDialog.OnSweetClickListener() {
							@Override
							public	void	onClick(SweetAlertDialog	sweetAlertDialog)	{
								alert .dismiss();
								Bundle	bundle = new Bundle();
								((HomePageActivity) getActivity()).showLoginFragment(bundle);}
						},	"1");
						alert.setCancelClickListener(new	SweetAlertDialog.OnSweetClickListener() {
							@Override
							public	void	onClick(SweetAlertDialog	sweetAlertDialog)	{
								alert .dismiss();
							}
						});
					}
					else if (Float.valueOf(amount)<0.1) {
						// The minimum is compared as a float: "0.10" passes and "0.09" fails.
						Toast.makeText(getActivity(), "最低消费金额为0.1元，请重新输入", Toast.LENGTH_LONG).show();
					}else {
						// The payer name gets the amount before the gate, so even a tap the gate
						// ignores overwrites it.
						app.setPayerName(amount);
						// Branches that hand over to PayActivity for 350 and 650 release the gate
						// at once. Every other branch leaves it false until onResume, a dialog or
						// a network reply resets it.
						if (payEnabled) {
							payEnabled = false;
							// Above the trade-amount threshold, routing waits for
							// QueryDetailInfoRequest. onSuccess stores the legal person and
							// identity number, then repeats the per-prefix routing below.
							if (app.getTradeAmount()!=null&&!"".equals(app.getTradeAmount())&&Float.valueOf(amount)>Float.valueOf(app.getTradeAmount())) {
								// When getOrderId is null or empty, the channel number falls back
								// to the password stored in preferences.
								String channelNo = getOrderId();
								if (channelNo== null || "".equals(channelNo)) {
									channelNo =AppPreferences.getInstance(getActivity()).getPassword();
								}
								QueryDetailInfoRequest mQueryDetailInfoRequest = new QueryDetailInfoRequest(getActivity(), channelNo, app.getOrderNumber());
								asyncTask = new NetAsyncTask(getActivity(),mQueryDetailInfoRequest, this,true,null, getString(R.string.waiting));
								asyncTask.startTask();
							}
							else if (app.getSessionToken().length()>13&&"201".equals(app.getSessionToken().subSequence(0, 3))){//音频设备

								//查询商户列表
								String merchantList= AppPreferences.getInstance(getActivity()).getMerchantList();
								List<MerchantInfo> mBeanList=new ArrayList<>();
								// The stored merchant list is parsed and searched for the entry
								// that matches app.getOrderId(). A null result skips the copy
								// below and falls back to startPayWithAmount.
								mBeanList = AppPreferences.parseMerchantList(merchantList);

								//判断默认商户
								MerchantInfo mBeanListSwitch=AppPreferences.findMerchant(mBeanList,app.getOrderId());
								if (mBeanListSwitch!=null){
									Log.d("是否有默认商户 ==",	mBeanListSwitch.getRemark());
								}else{
									Log.d("是否有默认商户 ==","merchantSwitch为空");
								}


								//存地址。店名
								if (mBeanListSwitch!=null){
									// The chosen merchant's fields are copied into app under these
									// setter names before payment starts, so PayActivity can read
									// them from there.
									app.setAddress(mBeanListSwitch.getAddress());
									app.setTerminalId(mBeanListSwitch.getCode());
									app.setOrderNumber(mBeanListSwitch.getPhone());
									app.setPosRate(mBeanListSwitch.getAccount());
									app.setTradeType(mBeanListSwitch.getBank());
									// The first 14 characters of the merchant address are passed
									// with the tag "BBPOS_JY". An address shorter than 14
									// characters makes subSequence throw.
									PayActivity.startPayByName(getActivity(), mBeanListSwitch.getAddress().subSequence(0, 14).toString(), "BBPOS_JY", amount, productName);
								} else{
									Bundle bundle = new Bundle();
									bundle.putString("consume_amount", amount);
									bundle.putString("consume_product_name", productName);
									PayActivity.startPayWithAmount(getActivity(),amount,productName);
								}
							}else if (app.getSessionToken().length()>15&&"350".equals(app.getSessionToken().subSequence(0, 3))){//外接蓝牙设备

								// Payment starts only when deviceConnected alone is true. With all
								// three flags false, the dialog asks for a connection and unlocks
								// payment on confirm. Any other combination leaves payEnabled
								// false until the next resume.
								if(!audioConnected&&!bluetoothConnected&&deviceConnected){//蓝牙设备已连接
									// Pay type -1 is set before the inquiry-mode payment launches.
									// The gate is released at once because PayActivity takes over.
									app.setPayType(-1);
									payEnabled = true;
									swipeButton.setEnabled(true);
									PayActivity.startPayWithInquiry(getActivity(), amount, productName, "", "交易");
								}else if(!audioConnected&&!bluetoothConnected&&!deviceConnected){
									final SweetAlertDialog alert = new SweetAlertDialog(getActivity());
									alert.setTitleText(getString(R.string.app_name));
									alert.setContentText("请先连接蓝牙设备", 1);
									alert.show();
									alert.setConfirmClickListener(new	SweetAlertDialog.OnSweetClickListener() {
										@Override
										public	void	onClick(SweetAlertDialog	sweetAlertDialog)	{
											alert.dismiss();
											payEnabled = true;
											swipeButton.setEnabled(true);
										}
									},	"1");
								}
							} else if (app.getSessionToken().length()>15&&"650".equals(app.getSessionToken().subSequence(0, 3))){//外接蓝牙设备
								if(!audioConnected&&!bluetoothConnected&&deviceConnected) {
									payEnabled = true;
									swipeButton.setEnabled(true);
									app.setPayType(-1);
									PayActivity.startPayWithInquiry(getActivity(), amount, productName, "", "交易");
								}else if(!audioConnected&&!bluetoothConnected&&!deviceConnected){
									final SweetAlertDialog alert = new SweetAlertDialog(getActivity());
									alert.setTitleText(getString(R.string.app_name));
									alert.setContentText("请先连接蓝牙设备", 1);
									alert.show();
									alert.setConfirmClickListener(new	SweetAlertDialog.OnSweetClickListener() {
										@Override
										public	void	onClick(SweetAlertDialog	sweetAlertDialog)	{
											alert.dismiss();
											payEnabled = true;
											swipeButton.setEnabled(true);
										}
									},	"1");
								}
							}else if (app.getSessionToken().length()>9&& ("AC").equals(app.getSessionToken().subSequence(0, 2)) ){

								// For the AC prefix (more than 9 characters) with a merchant
								// found, routing depends on BleCardReader.bleController. When it
								// is disconnected, payment goes through startPayByName with 10
								// address characters. When it is connected, inquiry payment opens
								// and the transaction starts on a background thread.
								String merchantList= AppPreferences.getInstance(getActivity()).getMerchantList();
								List<MerchantInfo> mBeanList=new ArrayList<>();
								mBeanList = AppPreferences.parseMerchantList(merchantList);

								//判断默认商户
								MerchantInfo mBeanListSwitch=AppPreferences.findMerchant(mBeanList,app.getOrderId());
								if (mBeanListSwitch!=null){
									Log.d("是否有默认商户 ==",	mBeanListSwitch.getRemark());
								}else{
									Log.d("是否有默认商户 ==","merchantSwitch为空");
								}

								if (mBeanListSwitch!=null){
									app.setAddress(mBeanListSwitch.getAddress());
									app.setTerminalId(mBeanListSwitch.getCode());
									app.setOrderNumber(mBeanListSwitch.getPhone());
									app.setPosRate(mBeanListSwitch.getAccount());
									app.setTradeType(mBeanListSwitch.getBank());

									// BleCardReader.bleController must be non-null when a merchant
									// is found for this prefix.
									if(!BleCardReader.bleController.isConnected()){
										PayActivity.startPayByName(getActivity(), mBeanListSwitch.getAddress().subSequence(0, 10).toString(),"AC", amount, productName);

									}else{
										app.setPayType(-1);
										PayActivity.startPayWithInquiry(getActivity(), amount, productName, "", "交易");


										// The loop body runs once (i goes from 0 to 0). The thread
										// sleeps 500 ms after PayActivity is launched, then calls
										// acHelper.startTransaction with the amount, "00" and the
										// product, off the main thread.
										new Thread() {
											boolean running = true;

											@Override
											public void run() {
												for (int i = 0; i <= 0; i++) {
													if (running) {
														try {
															Thread.sleep(500);//睡眠时间
														} catch (InterruptedException e) {
															e.printStackTrace();
														}
														HomePageActivity.acHelper.startTransaction( amount, "00", productName);
													}
												}
												running = false;
											}
										}.start();
									}
								} else{
									Bundle bundle = new Bundle();
									bundle.putString("consume_amount", amount);
									bundle.putString("consume_product_name", productName);
									PayActivity.startPayWithAmount(getActivity(),amount,productName);
								}

							}else{


								// Every other prefix uses HomePageActivity.cyHelper, creating it
								// on first use. When its smit link is absent or disconnected,
								// payment goes through startPayByName with 12 address characters
								// and the tag "GW".
								String merchantList= AppPreferences.getInstance(getActivity()).getMerchantList();
								List<MerchantInfo> mBeanList=new ArrayList<>();
								mBeanList = AppPreferences.parseMerchantList(merchantList);

								//判断默认商户
								MerchantInfo mBeanListSwitch=AppPreferences.findMerchant(mBeanList,app.getOrderId());
								if (mBeanListSwitch!=null){
									Log.d("是否有默认商户 ==",	mBeanListSwitch.getRemark());
								}else{
									Log.d("是否有默认商户 ==","merchantSwitch为空");
								}

								if (mBeanListSwitch!=null){
									app.setAddress(mBeanListSwitch.getAddress());
									app.setTerminalId(mBeanListSwitch.getCode());
									app.setOrderNumber(mBeanListSwitch.getPhone());
									app.setPosRate(mBeanListSwitch.getAccount());
									app.setTradeType(mBeanListSwitch.getBank());
									if (HomePageActivity.cyHelper == null) HomePageActivity.cyHelper = new SmitPosController(getActivity());
									if (HomePageActivity.cyHelper.smit == null || !HomePageActivity.cyHelper.smit.isConnected()) {
										PayActivity.startPayByName(getActivity(), mBeanListSwitch.getAddress().subSequence(0, 12).toString(), "GW", amount, productName);
									} else {
										app.setPayType(-1);
										PayActivity.startPayWithInquiry(getActivity(), amount, productName, "", "交易");
										// The amount string is parsed to a Double for the
										// controller. For example, "12.50" becomes 12.5 and is
										// passed with 0 as the second argument.
										Double amountValue = Double.parseDouble(amount);
										HomePageActivity.cyHelper.startTransaction(amountValue, 0, productName);
									}
								}else{
									Bundle bundle = new Bundle();
									bundle.putString("consume_amount", amount);
									bundle.putString("consume_product_name", productName);
									PayActivity.startPayWithAmount(getActivity(),amount,productName);
								}
							}
						}
					}
				}
			} else {

					// Keypad and delete handling parse the current "￥L.RR" text on every press
					// instead of keeping a separate number.
					String currentAmount = amountView.getText().toString();

					if (v == clearLayout) {// 删除

						// Parsing assumes one currency sign followed by one dot. indexOf returns
						// -1 without a dot, which would make substring throw.
						String realAmount = currentAmount.substring(currentAmount.indexOf("￥") + 1);

						String leftAmount = realAmount.substring(0,
								realAmount.indexOf("."));

						String rightAmount = realAmount.substring(realAmount.indexOf(".") + 1, realAmount.length());

						//如果小数位数字为2，则需要清除两次
						if (!rightAmount.equals("00")){
							// Worked trace, from "￥12.53": the first delete gives "￥12.50" and
							// sets decimalTrimmed; the second gives "￥12.00" and resets all flags;
							// the third gives "￥1.00". Starting from "￥12.50" typed as one
							// decimal, the first delete keeps "50", so it takes two presses there
							// as well.
							if (!decimalTrimmed) {
								rightAmount = rightAmount.substring(0, 1) + "0";
								decimalTrimmed = true;
								secondDecimalSet = false;
							}else {
								rightAmount = "00";
								firstDecimalSet = false;
								dotEntered = false;
							}
						}else {
							// With "00" decimals, a delete drops the last integer digit, and an
							// empty integer part becomes "0". "￥7.00" becomes "￥0.00", and "￥0.00"
							// stays "￥0.00".
							leftAmount = leftAmount.substring(0, leftAmount.length()-1);
							if (leftAmount.length() == 0)
								leftAmount = "0";
						}

						// Once back at "00", all four flags reset, so the next digit goes to the
						// integer part.
						if (rightAmount.equals("00")) {
							dotEntered = false;
							decimalTrimmed = false;
							firstDecimalSet = false;
							secondDecimalSet = false;
						}
						amountView.setText("￥" + leftAmount + "." + rightAmount);
					} else {

					// The key's value is its own displayed text, so a digit button's label must be
					// exactly that digit or ".".
					String oper = ((TextView) v).getText().toString();
					String realAmount = currentAmount.substring(currentAmount.indexOf("￥") + 1);
					String leftAmount = realAmount.substring(0,
							realAmount.indexOf("."));
					String rightAmount = realAmount.substring(realAmount.indexOf(".") + 1, realAmount.length());

					// A dot only changes flags, and the text is rebuilt unchanged.
					// secondDecimalSet is not cleared here, so after a full two-decimal entry a
					// new dot lets only the first decimal be replaced.
					if (oper.equals(".")) {
						dotEntered = true;
						decimalTrimmed = false;
						firstDecimalSet = false;
					} else {
						if (!dotEntered) {
							// A lone "0" is replaced, not extended: "￥0.00" plus 5 gives "￥5.00",
							// and then 3 gives "￥53.00". Typing 0 on "￥0.00" keeps "0".
							if (leftAmount.equals("0")) {
								leftAmount = oper;
							} else
								leftAmount = leftAmount + oper;
						} else {
							if (!firstDecimalSet) {
								// The first decimal replaces position 0 and keeps position 1; the
								// second replaces position 1. Once both are set, further digits
								// are ignored. Example: "￥53.00" with dot, 7, 2, 9 gives "￥53.70",
								// then "￥53.72", which then stays.
								rightAmount = oper + rightAmount.substring(1, 2);
								firstDecimalSet = true;
							} else if(!secondDecimalSet){
								rightAmount = rightAmount.substring(0, 1) + oper;
								decimalTrimmed = false;
								secondDecimalSet = true;
							}
						}
					}

				// Setting the text fires the TextWatcher from onCreateView, which trims anything
				// over ten characters.
				amountView.setText("￥" + leftAmount + "."+ rightAmount);
				}
			}
      }
    }
    
    @Override
	public void onDestroy() {
    	// Clears the connection flags and resets the payer name before the base class tears down.
    	bluetoothConnected = false;
    	audioConnected = false;
		app.setPayerName("0");//恢复初始状态
		super.onDestroy();
	}

	/**
	 * Spinner selections are ignored; the product name comes only from the popup grid.
	 */
	@Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 matches the camera launch in onClick.
        if (requestCode == 0) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                    .getDefaultAdapter();
            int size = bluetoothAdapter.getBondedDevices().size();
        }
    }

    @Override
    public void onSuccess(BaseRequest request) {
        // Replies from NetAsyncTask arrive here. A successful QueryDetailInfoRequest continues a
        // payment. Any other successful request is handled as an update check.
        if (request.isSuccess()) {
            // Continues the swipe started in onClick. It uses the amount field from that tap, and
            // reads the connection flags when the reply arrives rather than when the button was
            // tapped.
            if (request instanceof QueryDetailInfoRequest) {
                QueryDetailInfoRequest mQueryDetailInfoRequest = (QueryDetailInfoRequest) request;
                app.setLegalPerson(mQueryDetailInfoRequest.legalPerson);
                app.setIdentityNo(mQueryDetailInfoRequest.identityNo);
                // Same per-prefix routing as the swipe handler. Each branch has the same
                // address-length requirements (14, 10 or 12 characters) and the same merchant
                // fallback to startPayWithAmount.
                if (app.getSessionToken().length()>13&&"201".equals(app.getSessionToken().subSequence(0, 3))){//音频设备

					String merchantList= AppPreferences.getInstance(getActivity()).getMerchantList();
					List<MerchantInfo> mBeanList=new ArrayList<>();
					mBeanList = AppPreferences.parseMerchantList(merchantList);
					//判断默认商户
					MerchantInfo mBeanListSwitch=AppPreferences.findMerchant(mBeanList,app.getOrderId());
					if (mBeanListSwitch!=null){
						Log.d("是否有默认商户 ==",	mBeanListSwitch.getRemark());
					}else{
						Log.d("是否有默认商户 ==","merchantSwitch为空");
					}

					//存地址。店名
					if (mBeanListSwitch!=null){
						app.setAddress(mBeanListSwitch.getAddress());
						app.setTerminalId(mBeanListSwitch.getCode());
						app.setOrderNumber(mBeanListSwitch.getPhone());
						app.setPosRate(mBeanListSwitch.getAccount());
						app.setTradeType(mBeanListSwitch.getBank());
						PayActivity.startPayByName(getActivity(), mBeanListSwitch.getAddress().subSequence(0, 14).toString(), "BBPOS_JY", amount, productName);
					} else{
						Bundle bundle = new Bundle();
						bundle.putString("consume_amount", amount);
						bundle.putString("consume_product_name", productName);
						PayActivity.startPayWithAmount(getActivity(),amount,productName);
					}

                } else if (app.getSessionToken().length()>15&&"350".equals(app.getSessionToken().subSequence(0, 3))){//外接蓝牙设备
                	
                	// For 350 and 650, payment starts only when deviceConnected alone is true. All
                	// flags false shows the connect-first dialog, and other combinations leave
                	// payEnabled false.
                	if(!audioConnected&&!bluetoothConnected&&deviceConnected){//蓝牙设备已连接
                		app.setPayType(-1);
                		payEnabled = true;
                		swipeButton.setEnabled(true);
                		PayActivity.startPayWithInquiry(getActivity(), amount, productName, "", "交易");
                	}else if(!audioConnected&&!bluetoothConnected&&!deviceConnected){
                		final SweetAlertDialog alert = new SweetAlertDialog(getActivity());
                        alert.setTitleText(getString(R.string.app_name));
                        alert.setContentText("请先连接蓝牙设备", 1);
                        alert.show();
                        alert.setConfirmClickListener(new	SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public	void	onClick(SweetAlertDialog	sweetAlertDialog)	{
                                alert.dismiss();
                                payEnabled = true;
                        		swipeButton.setEnabled(true);
                            }
                        },	"1");
                	}
                } else if (app.getSessionToken().length()>15&&"650".equals(app.getSessionToken().subSequence(0, 3))){//外接蓝牙设备
                	if(!audioConnected&&!bluetoothConnected&&deviceConnected) {
                		payEnabled = true;
                		swipeButton.setEnabled(true);
                		app.setPayType(-1);
                		PayActivity.startPayWithInquiry(getActivity(), amount, productName, "", "交易");
                	}else if(!audioConnected&&!bluetoothConnected&&!deviceConnected){
                		final SweetAlertDialog alert = new SweetAlertDialog(getActivity());
                        alert.setTitleText(getString(R.string.app_name));
                        alert.setContentText("请先连接蓝牙设备", 1);
                        alert.show();
                        alert.setConfirmClickListener(new	SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public	void	onClick(SweetAlertDialog	sweetAlertDialog)	{
                                alert.dismiss();
                                payEnabled = true;
                        		swipeButton.setEnabled(true);

                            }
                        },	"1");
                	}
                    
                }else if (app.getSessionToken().length()>9&& ("AC").equals(app.getSessionToken().subSequence(0, 2)) ){
					String merchantList= AppPreferences.getInstance(getActivity()).getMerchantList();
					List<MerchantInfo> mBeanList=new ArrayList<>();
					mBeanList = AppPreferences.parseMerchantList(merchantList);

					//判断默认商户
					MerchantInfo mBeanListSwitch=AppPreferences.findMerchant(mBeanList,app.getOrderId());
					if (mBeanListSwitch!=null){
						Log.d("是否有默认商户 ==",	mBeanListSwitch.getRemark());
					}else{
						Log.d("是否有默认商户 ==","merchantSwitch为空");
					}

					if (mBeanListSwitch!=null){
						app.setAddress(mBeanListSwitch.getAddress());
						app.setTerminalId(mBeanListSwitch.getCode());
						app.setOrderNumber(mBeanListSwitch.getPhone());
						app.setPosRate(mBeanListSwitch.getAccount());
						app.setTradeType(mBeanListSwitch.getBank());
						if(!BleCardReader.bleController.isConnected()){
							PayActivity.startPayByName(getActivity(), mBeanListSwitch.getAddress().subSequence(0, 10).toString(),"AC", amount, productName);
						} else {
							app.setPayType(-1);
							PayActivity.startPayWithInquiry(getActivity(), amount, productName, "", "交易");
							// As in the swipe handler, the loop body runs once: a 500 ms pause,
							// then the transaction starts off the main thread.
							new Thread() {
								boolean running = true;

								@Override
								public void run() {
									for (int i = 0; i <= 0; i++) {
										if (running) {
											try {
												Thread.sleep(500);//睡眠时间
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
												HomePageActivity.acHelper.startTransaction(amount, "00", productName);


										}
									}
									running = false;
								}
							}.start();
						}
					}else{
						Bundle bundle = new Bundle();
						bundle.putString("consume_amount", amount);
						bundle.putString("consume_product_name", productName);
						PayActivity.startPayWithAmount(getActivity(),amount,productName);
					}

				}else {
					String merchantList= AppPreferences.getInstance(getActivity()).getMerchantList();
					List<MerchantInfo> mBeanList=new ArrayList<>();
					mBeanList = AppPreferences.parseMerchantList(merchantList);

					//判断默认商户
					MerchantInfo mBeanListSwitch=AppPreferences.findMerchant(mBeanList,app.getOrderId());
					if (mBeanListSwitch!=null){
						Log.d("是否有默认商户 ==",	mBeanListSwitch.getRemark());
					}else{
						Log.d("是否有默认商户 ==","merchantSwitch为空");
					}

					if (mBeanListSwitch!=null){
						app.setAddress(mBeanListSwitch.getAddress());
						app.setTerminalId(mBeanListSwitch.getCode());
						app.setOrderNumber(mBeanListSwitch.getPhone());
						app.setPosRate(mBeanListSwitch.getAccount());
						app.setTradeType(mBeanListSwitch.getBank());
						if (HomePageActivity.cyHelper == null) HomePageActivity.cyHelper = new SmitPosController(getActivity());
						if (HomePageActivity.cyHelper.smit == null || !HomePageActivity.cyHelper.smit.isConnected()) {
							PayActivity.startPayByName(getActivity(), mBeanListSwitch.getAddress().subSequence(0, 12).toString(), "GW", amount, productName);
						} else {
							app.setPayType(-1);
							PayActivity.startPayWithInquiry(getActivity(), amount, productName, "", "交易");
							Double amountValue = Double.parseDouble(amount);
							HomePageActivity.cyHelper.startTransaction(amountValue, 0, productName);
						}
					}else{
						Bundle bundle = new Bundle();
						bundle.putString("consume_amount", amount);
						bundle.putString("consume_product_name", productName);
						PayActivity.startPayWithAmount(getActivity(),amount,productName);
					}
				}
            }else {
                    // Any other successful request is cast to AppUpdateRequest. A successful
                    // request of a third type would throw ClassCastException here.
                    final SweetAlertDialog alert = new SweetAlertDialog(getActivity());
                    alert.setTitleText("新版本提示");
                    alert.setContentText(((AppUpdateRequest) request).advance, 2);
                    alert.show();
                    alert.setConfirmText("更新");
                    alert.setConfirmClickListener(new	SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public	void	onClick(SweetAlertDialog	sweetAlertDialog)	{
                            alert.dismiss();
                            // Confirming downloads the package from the reply's url through
                            // AppUpdater.
                            AppUpdater.getInstance( getActivity()).downloadApk(((AppUpdateRequest) request).url, 0);
                        }
                    },	"1");
                  alert. setCancelText("忽略此版本");
                    alert.setCancelClickListener(new	SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public	void	onClick(SweetAlertDialog	sweetAlertDialog)	{
                            // Ignoring records the reply's file name in preferences, then finishes
                            // the host activity.
                            AppPreferences.getInstance(getActivity()).setIgnoreVersion(((AppUpdateRequest) request).fileName);
                            alert .dismiss();
                            getActivity().finish();
                        }
                    });

            }
        } else {
            // Codes "t" and "n" return silently and leave payEnabled as it was. Other failures
            // show the server message, and confirming releases payEnabled without touching the
            // button view.
            if (request.getCode().equals("t") || request.getCode().equals("n"))
                return;
            final SweetAlertDialog alert = new SweetAlertDialog(getActivity());
            alert.setTitleText(getString(R.string.app_name));
            alert.setContentText(request.getMsg(), 1);
			alert.show();
			alert .setConfirmClickListener(new	SweetAlertDialog.OnSweetClickListener() {
				@Override
				public	void	onClick(SweetAlertDialog	sweetAlertDialog)	{
					alert .dismiss();
					payEnabled = true;
			}
			},	"1");

        }
    }

    @Override
    public void onFailure() {
        // A transport failure shows a fixed network message, and confirming releases payEnabled so
        // the next tap can retry.
        final SweetAlertDialog alert = new SweetAlertDialog(getActivity());
        alert.setTitleText(getString(R.string.app_name));
        alert.setContentText("网络异常，请稍候再试。", 1);
        alert.show();
        alert.setConfirmClickListener(new	SweetAlertDialog.OnSweetClickListener() {
            @Override
            public	void	onClick(SweetAlertDialog	sweetAlertDialog)	{
				alert .dismiss();
				payEnabled = true;
			}
        },	"1");
    }

    private void showCategoryPopup(View source) {
        // The popup is built once and reused. Its height is two thirds of the screen width using
        // integer division: a width of 1080 gives 1080 by 720.
        if (categoryPopup == null) {
            View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.popwindon_shoping, null);
            categoryGrid = (GridView) view.findViewById(R.id.pop_grid_view);
            categoryAdapter = new ProductGridAdapter();
            categoryGrid.setAdapter(categoryAdapter);
            categoryPopup = new PopupWindow(view, screenWidth,	screenWidth / 3 * 2);
        }
        // Focusable and outside-touchable with a background drawable, so a touch outside the popup
        // or the back key dismisses it.
        categoryPopup.setFocusable(true);
        categoryPopup.setOutsideTouchable(true);
        categoryPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
        categoryPopup.setBackgroundDrawable(new BitmapDrawable());

        WindowManager manager = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE));
        // The x offset is the display width minus the popup width. When the popup spans the full
        // width, as built above, the offset is 0.
        int xPos = manager.getDefaultDisplay().getWidth() - categoryPopup.getWidth();
        categoryPopup.showAsDropDown(source, xPos, 0);

        // Reassigned on each show. The adapter reads selectedCategory, so notifyDataSetChanged
        // moves the highlight to the cell that was tapped.
        categoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The position indexes categoryNames directly. This relies on productImagesA
                // having the same length as categoryNames.
                productName = categoryNames[position];
                app.setProductName(productName);
                selectedCategory = position;
                categoryAdapter.notifyDataSetChanged();
                Toast.makeText(getActivity(), productName, Toast.LENGTH_SHORT).show();
                if (categoryPopup != null) {
                    categoryPopup.dismiss();
                }
            }
        });
    }

    private boolean viewDestroyed = false;
    /**
     * 商品表格适配器
     */
    final class ProductGridAdapter extends BaseAdapter {

        /**
         * Cached in the row's tag, so recycled rows skip the findViewById lookups.
         */
        public final class ItemViewHolder {
            TextView nameText,homeNameText;
            LinearLayout itemLayout;
        }

        @Override
        public int getCount() {
            // The count comes from productImagesA (15), which matches the 15 category names used
            // by getView.
            return productImagesA.length;
        }

        @Override
        public Object getItem(int arg0) {
            return productImagesA[arg0];
        }

        @Override
        public long getItemId(int id) {
            return id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	ItemViewHolder holder;
            if (convertView == null) {
            	holder = new ItemViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.home_page_item, parent, false);
                holder.nameText = (TextView) convertView
                		.findViewById(R.id.tv_text_name_consume);
            	holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.layout_item);
            	holder.homeNameText = (TextView) convertView
                        .findViewById(R.id.tv_text_home_name);
            	try {
                	holder.nameText.setVisibility(View.VISIBLE);
				} catch (Exception e) {
				}
                convertView.setTag(holder);
                // Applied only when a cell is first inflated. Each cell is a third of the screen
                // width wide and a twelfth of it tall, so 1080 gives 360 by 90.
                holder.itemLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth/3, screenWidth/12));
                holder.itemLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                holder.homeNameText.setVisibility(View.GONE);

            } else {
            	holder = (ItemViewHolder) convertView.getTag();
            }
            // Runs for new and recycled cells alike, so a recycled cell never keeps the text or
            // highlight of its previous position.
            holder.nameText.setVisibility(View.VISIBLE);
            holder.nameText.setText(categoryNames[position]);
			// The selected cell gets the green background with white text; every other cell gets
			// the white background with dark grey text.
			if (selectedCategory != position){
				holder.nameText.setBackgroundResource(R.drawable.shang_pin_bg_write);
				holder.nameText.setTextColor(Color.parseColor("#2f2f2f"));
			}else{
				holder.nameText.setBackgroundResource(R.drawable.shang_pin_bg_lv);
				holder.nameText.setTextColor(Color.parseColor("#ffffff"));
			}
            return convertView;
        }
    }
    
    //外接蓝牙广播
    public class myBroadcastReceiver extends BroadcastReceiver {
    	/**
    	 * Must point at the live ConsumeFragment before any broadcast arrives, because onReceive
    	 * dereferences it without a null check.
    	 */
    	ConsumeFragment fragment;

		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
			// The status extra is keyed by BluetoothFragment.TAG. Only the exact strings
			// "Connected" and "Disconnect" act; anything else is ignored.
			if(action.equals(HomeFragment.fragmentClassName)) {//查看蓝牙状态
				String status = intent.getStringExtra(BluetoothFragment.TAG);
				if("Connected".equals(status)) {//蓝牙设备连接成功
					Message msg = new Message();
					// Message 4 updates the label through messageHandler, and the flag is also set
					// directly on the fragment.
					msg.what = 4;
					messageHandler.sendMessage(msg);

					fragment.bluetoothConnected = true;
					
				} else if("Disconnect".equals(status)) {//蓝牙设备断开连接
					if (fragment.deviceStatusText != null && fragment.isAdded()){
						// The disconnect label is set here directly. Message 6 falls to
						// messageHandler's default case, so this direct update is the only visible
						// change.
						Drawable drawable = fragment.getActivity().getResources().getDrawable(R.drawable.new_xuan_ze);
			        	fragment.deviceStatusText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			        	fragment.deviceStatusText.setText("未连接");
		        	}
					Message msg = new Message();
					msg.what = 6;
					messageHandler.sendMessage(msg);
					
					fragment.bluetoothConnected = false;
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Lets allowsBack return true until onResume clears the flag again.
		viewDestroyed = true;
		// The six HomePageActivity busy flags are released whenever this view goes away.
		HomePageActivity.itemBusy0=false;
		HomePageActivity.itemBusy1=false;
		HomePageActivity.itemBusy2=false;
		HomePageActivity.itemBusy3=false;
		HomePageActivity.itemBusy4=false;
		HomePageActivity.itemBusy5=false;
		super.onDestroyView();
	}
	
	@Override
	public boolean allowsBack() {
		// Back navigation is allowed only after the view has been destroyed and before the next
		// onResume.
		return viewDestroyed;
	}
}
