/*
 * Drives an audio card reader through the BBPOS EmvSwipeController and passes its events on to the
 * app's screens through their static handlers and views. A caller first picks an action (how) and
 * a status target (where) with setTransactionState, and supplies the payment Bundle with
 * setPayBundle. Plugging in the reader asks for device info, whose serial is checked against
 * equipmentTerminalNo before the chosen query, payment or verification starts. Swiped cards arrive
 * in onReturnCheckCardResult and chip cards in onRequestOnlineProcess; each either opens the pay
 * fragment or sends an AuthenticationVerifyRequest, whose result comes back through onSuccess or
 * onFailure. Static flags such as verifying, devicePlugged and deviceVerified, plus the static
 * activity and mContext, are shared with other classes and steer these branches.
 */
package com.valvitix.pos.bundle.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;
import android.text.TextUtils;

import com.bbpos.emvswipe.CAPK;
import com.bbpos.emvswipe.EmvSwipeController;
import com.valvitix.pos.bundle.MyApplication;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.AuthenticationVerifyRequest;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.NameListRequest;
import com.valvitix.pos.bundle.ui.home.CardVerifyFragment;
import com.valvitix.pos.bundle.ui.home.HomePageActivity;
import com.valvitix.pos.bundle.ui.login.GuoWeiRegistFragment;
import com.valvitix.pos.bundle.ui.pay.BluetoothFragment;
import com.valvitix.pos.bundle.ui.pay.MerchantSwitchFragment;
import com.valvitix.pos.bundle.ui.pay.PayActivity;
import com.valvitix.pos.bundle.ui.pay.SignatureActivity;
import com.valvitix.pos.bundle.ui.pay.SwipeCardFragment;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

/**
 * Implements the network response handler so that onSuccess, onFailure and onCancel2 receive the
 * results of the NetAsyncTask requests started from the card callbacks, with this object passed as
 * the handler.
 */
public final class MainBBposUtils implements NetAsyncTask.NetHttpResponseHandler {
	
	/**
	 * Progress dialog for the serial-number lookup. setRequestDeviceInfo replaces it with a new
	 * instance on each call, and the device-info, unplug, auto-config and error callbacks dismiss
	 * whichever instance is current.
	 */
	private ProgressDialog loadingDialog;
	
	/**
	 * Reader controller taken from EmvSwipeController.getInstance; releaseSwipeController sets it
	 * to null, and startCardCheck, cancelCardCheck and most listener callbacks call it without a
	 * null check, so it must be set again with resetSwipeController before further card work.
	 */
	public EmvSwipeController swipeController;
	
	/**
	 * Static so other classes can read it; set by the plug and unplug callbacks and by
	 * HeadsetPlugReceiver.
	 */
	public static boolean devicePlugged = false;
	/**
	 * Becomes true only when the reader's csn matches equipmentTerminalNo in onReturnDeviceInfo,
	 * and is cleared on every unplug event.
	 */
	public static boolean deviceVerified = false;
	
	protected NetAsyncTask netTask;
	/**
	 * Set true for the query and verification actions (how 0, 1 and 4) and false for the payment
	 * action (how 2) just before PayActivity.startPayWithInquiry runs.
	 */
	public static boolean balanceQueryPending = false;
	/**
	 * True only for the verification action (how 4). After a card read it sends every card to the
	 * online authentication request, and in onSuccess and onFailure it sends results to
	 * CardVerifyFragment instead of SwipeCardFragment.
	 */
	public static boolean verifying = false;
	
	/**
	 * Payment data set by setPayBundle. The payment and card paths read "consume_amount" and
	 * "consume_product_name" from it and store "cardData" into it, so it must be set before a card
	 * is read or a payment action starts.
	 */
	private Bundle bundle;
    private MyApplication application;
    /**
     * Request body rebuilt for each online authentication; only the card number, the channel tag
     * and the order id get real values.
     */
    private AuthenticationVerifyRequest.AuthenticationInput authenticationInput;
    /**
     * Created only when the user confirms the TIMEOUT error dialog; the auto-config callbacks
     * update it, then dismiss it and set it back to null.
     */
    private ProgressDialog autoConfigDialog;

    
    /**
     * Terminal number the reader must match: its first 14 characters are compared with the first
     * 14 of the reader's csn, and a blank value always goes to the mismatch branch.
     */
    public static String equipmentTerminalNo = "";
    /**
     * Static host screen; the card and network paths cast it to PayActivity before calling
     * showPayFragment, so it must hold a PayActivity when those paths run.
     */
    public static Activity activity;

    /**
     * Static and overwritten by each constructor call, so every instance and every static reader
     * of it uses the context of the most recently built instance.
     */
    public static Context mContext;
    /**
     * Action to start after the reader is verified: 0 and 1 query the balance, 2 pays, 3
     * registers, 4 verifies. The default -1 matches no case, so nothing starts.
     */
    private int how = -1;
    /**
     * Screen that gets plug and status updates: 1 is PayActivity, 2 and 4 are BluetoothFragment, 3
     * is GuoWeiRegistFragment. It is reset to 0 once the pay fragment is shown, so later plug
     * events only update the flags.
     */
    private int where = 0;
    private HeadsetPlugReceiver headsetPlugReceiver;
    /**
     * Card number from the last read: the "PAN" field for a swipe and "maskedPAN" for a chip card;
     * it is encrypted for requests and copied into entry.cardNo on a failed authentication.
     */
    private String maskedPan;
    
    /**
     * Card and order details handed to the real-name dialog or to CardVerifyFragment when
     * authentication fails; rebuilt for each authentication request.
     */
    private NameListRequest.NameListEntry entry = new NameListRequest.NameListEntry();
	
    
    /**
     * Field initializers run before this body, so swipeListener is already built when getInstance
     * receives it here.
     */
    public MainBBposUtils(Context mContext,MyApplication mApplication) {
    	
    	
    	this.application = mApplication;
        this.mContext = mContext;
        // Built but not shown; only setRequestDeviceInfo(true) shows a dialog.
        loadingDialog = new ProgressDialog(mContext);
        loadingDialog.setTitle("");
        loadingDialog.setMessage("正在获取SN号...");
        loadingDialog.setCanceledOnTouchOutside(false);
        swipeController = EmvSwipeController.getInstance(mContext, swipeListener);
        // Audio is started before device-change detection is switched on, so that plug and unplug
        // callbacks reach swipeListener.
        this.swipeController.startAudio();
        this.swipeController.setDetectDeviceChange(true);
		
	}
    
    
    	
    
  //停止音频并重新初始化刷卡控制器
  	public final void resetSwipeController(){
  		// Tears down the current controller first. The second check is then always true, so the
  		// method always ends with a newly obtained, started controller bound to swipeListener.
  		if (swipeController != null) {
  			swipeController.stopAudio();
  			swipeController.resetEmvSwipeController();
  			swipeController = null;
  		}
  		if (swipeController == null) {
	        this.swipeController = EmvSwipeController.getInstance(mContext, swipeListener);
	        this.swipeController.startAudio();
	        this.swipeController.setDetectDeviceChange(true);
  		}
  		
  	}

  	//刷卡控制器的销毁
	public final void releaseSwipeController(){
  		// Stops audio and clears the reference without getting a new controller; card calls need
  		// resetSwipeController first.
  		if (swipeController != null) {
  			swipeController.stopAudio();
  			swipeController.resetEmvSwipeController();
  			swipeController = null;
  		}
  	}
    
  
    
	/**
	 * Single listener for every reader event. Most callbacks branch on how and where and report to
	 * screens through static handlers, with callbacks this flow does not use left empty.
	 */
	private EmvSwipeController.EmvSwipeControllerListener swipeListener = new EmvSwipeController.EmvSwipeControllerListener() { // 创建接口返回接口类型的监听器
		// 设备插入
		@Override
		public void onDevicePlugged() {
			devicePlugged = true;
			// Only where 2, 3 and 4 react to a plug event; where 1 and the default 0 just record
			// the flag.
			switch (where) {
			case 2:
				
				 // Passing false asks for device info without showing the dialog; the answer comes
				 // back in onReturnDeviceInfo, where the serial is checked.
				 setRequestDeviceInfo(false);
				 if (BluetoothFragment.textSheBei!=null) {
					 BluetoothFragment.textSheBei.setText("正在获取SN号...");
				 }
				break;
			case 3:
				// The device-info request and the what=1 message to the registration screen are
				// both guarded by HomePageActivity.bbposHelper being non-null.
				if (HomePageActivity.bbposHelper!=null) {
					setRequestDeviceInfo(false);
				}
				if (swipeController!=null) {
					if (HomePageActivity.bbposHelper!=null) {
						if (GuoWeiRegistFragment.messageHandler!=null) {
							Message message = new Message();
							message.what = 1;
							GuoWeiRegistFragment.messageHandler.sendMessage(message);
						}
					}
				}
				break;
			case 4:
				setRequestDeviceInfo(false);
				 if (BluetoothFragment.textSheBei!=null) {
					 BluetoothFragment.textSheBei.setText("正在获取SN号...");
				 }
				
				break;
			default:
				break;
			
			}

			String content = devicePlugged+"=== How = "+how+"=== where = "+where;
		}

		// 退出设备
		@Override
		public void onDeviceUnplugged() {
			
			// Clearing both flags means the reader must be matched again through
			// onReturnDeviceInfo after it is plugged back in.
			devicePlugged = false;
			deviceVerified = false;
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			// Any swipe-progress overlay is hidden together with the serial dialog so that no
			// waiting screen stays up after removal.
			SwipeCardFragment.hideLoading();
			switch (where) {
			// The pay screen learns of the removal through message what=0 on its handler, the same
			// code the INSERT card mode sends.
			case 1:
				if (PayActivity.handler!=null) {
					Message message = new Message();
					message.what = 0;
					PayActivity.handler.sendMessage(message);
				}
				break;
			case 2:
				
				
				if (BluetoothFragment.textSheBei!=null) {
					BluetoothFragment.textSheBei.setText("设备已拔出\n请重新插入音频设备");
				}
				break;
			case 3:
				if (GuoWeiRegistFragment.messageHandler!=null) {
					Message message = new Message();
					message.what = 6;
					GuoWeiRegistFragment.messageHandler.sendMessage(message);
				}
				break;
			case 4:
				
				
				if (BluetoothFragment.textSheBei!=null) {
					BluetoothFragment.textSheBei.setText("设备已拔出\n请重新插入音频设备");
				}
				break;
			default:
				break;
			
			}
			String content = devicePlugged+"=== How = "+how+"=== where = "+where;
            
		}

		// 当前的读卡模式,swipe或者insert或者tap
		@Override
		public void onWaitingForCard(EmvSwipeController.CheckCardMode currentMode) {
			// Called once the reader waits for a card. Swipe, tap and swipe-or-insert modes show a
			// toast, while INSERT mode only sends what=0 to PayActivity.
			SwipeCardFragment.hideLoading();
			switch (currentMode) {
				case SWIPE:// check card setting is SWIPE mode
					Toast.makeText(MainBBposUtils.mContext, (mContext.getString(R.string.please_swipe_card)), Toast.LENGTH_SHORT).show();
					break;
				case INSERT:// check card setting is INSERT mode
					
					if (PayActivity.handler!=null) {
						Message message = new Message();
						message.what = 0;
						PayActivity.handler.sendMessage(message);
					}
					
					break;
				case TAP:// check card setting is TAP mode
					Toast.makeText(MainBBposUtils.mContext, (mContext.getString(R.string.please_tap_card)), Toast.LENGTH_SHORT).show();
					break;
				case SWIPE_OR_INSERT:// check card setting is SWIPE_OR_INSERT mode
					Toast.makeText(MainBBposUtils.mContext, (mContext.getString(R.string.please_swipe_or_insert_card)), Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}
		}
	
		// 获取SN码
				@Override
				public void onReturnDeviceInfo(Hashtable<String, String> decodeData) {
					// A null table skips all handling, so no action starts and the serial dialog
					// stays as it is.
					if (decodeData != null) {
						String merchantId = decodeData.get("csn");
						String resultCode = decodeData.get("batteryPercentage");
						String content = merchantId+""+equipmentTerminalNo;
						
						// The battery text is parsed as a whole number; a missing or non-numeric
						// value throws NumberFormatException before any branch runs.
						Integer BatteryNumber = Integer.valueOf(resultCode);
						
						// The registration action skips the terminal-number check and returns
						// early, so deviceVerified and the serial dialog are left as they are.
						if (how==3) {//在注册页面进入的注册操作
							// Battery must be above 10 to go on at once: for "35" the 14-character
							// serial is sent straight away, while for "8" a low-battery dialog
							// shows first and the serial is sent when the user confirms.
							if (BatteryNumber>10) {
								//传递数据
								if (GuoWeiRegistFragment.messageHandler!=null) {
									Message message = new Message();
									message.what = 7;
									// subSequence(0, 14) takes the first 14 characters of the csn;
									// a shorter csn throws.
									message.obj = merchantId.subSequence(0, 14);
									GuoWeiRegistFragment.messageHandler.sendMessage(message);
								}
							}else {
								
								SweetAlertDialog sweetAlertDialog2 = new SweetAlertDialog(mContext);

								sweetAlertDialog2.setTitleText(mContext.getString(R.string.app_name));

								sweetAlertDialog2.setContentText("设备剩余电量" + resultCode + "%\n设备电量不足，请及时充电", 1);
								sweetAlertDialog2.show();

								sweetAlertDialog2.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
									@Override
									public void onClick(SweetAlertDialog sweetAlertDialog) {
										sweetAlertDialog2.dismiss();
										
										//传递数据
										if (GuoWeiRegistFragment.messageHandler!=null) {
											Message message = new Message();
											message.what = 7;
											message.obj = merchantId.subSequence(0, 14);
											GuoWeiRegistFragment.messageHandler.sendMessage(message);
										}

									}
								}, "1");
							}
						
							return;
						}
						
						
						// Dismisses the serial dialog before checking the terminal number, so the
						// dialog closes whether or not the reader matches.
						loadingDialog.dismiss();
						
						// Match rule: equipmentTerminalNo must be non-blank and agree with the csn
						// on the first 14 characters. Two values with the same 14-character prefix
						// match even if later characters differ, and a value shorter than 14
						// characters throws here.
						if (!"".equals(equipmentTerminalNo)&&(equipmentTerminalNo.length()>0)&&equipmentTerminalNo.substring(0, 14).equals(merchantId.substring(0, 14))) {
								deviceVerified = true;
								 Integer batteryLevel = Integer.valueOf(resultCode);
								 if (swipeController!=null&&where==2) {
									 if (BluetoothFragment.textSheBei!=null) {
										 BluetoothFragment.textSheBei.setText("获取成功");
									 }
								 }
								 if (swipeController!=null&&where==4) {
									 if (BluetoothFragment.textSheBei!=null) {
										 BluetoothFragment.textSheBei.setText("获取成功");
									 }
								 }
								// The same battery threshold as registration: above 10 the action
								// starts at once, otherwise it waits for the user to confirm the
								// low-battery dialog.
								if (batteryLevel > 10) {
									
									// Every action except 3 goes through
									// PayActivity.startPayWithInquiry with pay type 1. Query and
									// verify pass "1" with the "查余" label, while payment passes
									// the bundle's amount and product name with "交易".
									switch (how) {
									case 0://查询
										balanceQueryPending = true;
										application.setPayType(1);
										PayActivity.startPayWithInquiry(mContext, "1", "", "","查余");

										break;
									case 1:
										// With a merchant account set, the values chosen in
										// BluetoothFragment are copied into the application and
										// HomePageActivity is sent what=10 before the query
										// starts.
										if (application.getMerchantAccount() != null && !"".equals(application.getMerchantAccount())) {
											application.setMerchantId(BluetoothFragment.lanYaName);
											application.setTerminalId(BluetoothFragment.lanYaIdentify);
											application.setTerminalId(BluetoothFragment.lanYaDeviceName);
											Message msg1 = new Message();
											msg1.what = 10;
											HomePageActivity.uiHandler.sendMessage(msg1);
										}
										balanceQueryPending = true;
										Log.d("我去查余", "" + balanceQueryPending);
										application.setPayType(1);
										PayActivity.startPayWithInquiry(mContext, "1", "",
												"", "查余");
										
										break;
									// Payment path: tells MerchantSwitchFragment with what=0,
									// clears both pending flags and reads the amount from bundle,
									// which must already be set.
									case 2:// 进入支付界面
										if (MerchantSwitchFragment.resultHandler!=null) {
 											Message message = new Message();
 											message.what = 0;
 											MerchantSwitchFragment.resultHandler.sendMessage(message);
 										}
										balanceQueryPending = false;
										verifying = false;
										application.setPayType(1);
										PayActivity.startPayWithInquiry(mContext,
												bundle.getString("consume_amount"),
												bundle.getString("consume_product_name"), "","交易");

										break;
									// Verification path: setting verifying here makes the later
									// card read go through online authentication and report to
									// CardVerifyFragment.
									case 4:// 进入验证界面
										balanceQueryPending = true;
										verifying = true;
										application.setPayType(1);
										PayActivity.startPayWithInquiry(mContext, "1", "",
												"", "查余");

										break;
									default:
										break;
									}

								} else {
									 if (swipeController!=null&&where==2) {
										 if (BluetoothFragment.textSheBei!=null) {
											 BluetoothFragment.textSheBei.setText("获取成功");
										 }
									 }
									 if (swipeController!=null&&where==4) {
										 if (BluetoothFragment.textSheBei!=null) {
											 BluetoothFragment.textSheBei.setText("获取成功");
										 }
									 }
									SweetAlertDialog sweetAlertDialog2 = new SweetAlertDialog(
											mContext);

									sweetAlertDialog2
											.setTitleText(mContext
													.getString(R.string.app_name));

									sweetAlertDialog2.setContentText(
											"设备剩余电量"
													+ resultCode
													+ "%\n设备电量不足，请及时充电",
											1);
									sweetAlertDialog2.show();

									sweetAlertDialog2
											.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
												@Override
												public void onClick(
														SweetAlertDialog sweetAlertDialog) {
													sweetAlertDialog2.dismiss();

													switch (how) {
													case 0://查询
														balanceQueryPending = true;
														application.setPayType(1);
														PayActivity
																.startPayWithInquiry(
																		mContext,
																		"1",
																		"",
																		"",
																		"查余");
														break;
													case 1:
														if (application.getMerchantAccount() != null
																&& !"".equals(application.getMerchantAccount())) {
															application.setMerchantId(BluetoothFragment.lanYaName);
															application.setTerminalId(BluetoothFragment.lanYaIdentify);
															application.setTerminalId(BluetoothFragment.lanYaDeviceName);
															Message msg1 = new Message();
															msg1.what = 10;
															HomePageActivity.uiHandler.sendMessage(msg1);
														}
														balanceQueryPending = true;
														application.setPayType(1);
														PayActivity
																.startPayWithInquiry(
																		mContext,
																		"1",
																		"",
																		"",
																		"查余");
														break;
													case 2:// 进入支付界面
														if (MerchantSwitchFragment.resultHandler!=null) {
															Message message = new Message();
															message.what = 0;
															MerchantSwitchFragment.resultHandler.sendMessage(message);
														}
														balanceQueryPending = false;
														verifying = false;
														application.setPayType(1);
														PayActivity.startPayWithInquiry(mContext,
																bundle.getString("consume_amount"),
																bundle.getString("consume_product_name"), "","交易");
														break;
													case 4:// 进入验证界面
														
														balanceQueryPending = true;
														verifying = true;
														application.setPayType(1);
														PayActivity
																.startPayWithInquiry(
																		mContext,
																		"1",
																		"",
																		"",
																		"查余");
														break;
													default:
														break;
													}
												}
											}, "1");
								}
						} else {
							 // Mismatch branch: only where 2 gets the status text. A dialog with
							 // the battery level then shows, deviceVerified is not changed, and no
							 // action starts.
							 if (swipeController!=null&&where==2) {
								 if (BluetoothFragment.textSheBei!=null) {
									 BluetoothFragment.textSheBei.setText("设备终端号\n与商户终端号不匹配");
								 }
							 }
						
						SweetAlertDialog sweetAlertDialog2 = new SweetAlertDialog(MainBBposUtils.mContext);
						sweetAlertDialog2.setTitleText(mContext.getString(R.string.app_name));
						sweetAlertDialog2.setContentText("设备终端号与商户终端号不匹配，请检查设备是否正确"+"\n设备剩余电量"+resultCode+"%", 1);
						sweetAlertDialog2.show();

						sweetAlertDialog2.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sweetAlertDialog) {
								sweetAlertDialog2.dismiss();
							}
						}, "1");
					}

					}
				}

		// 获取当前的选取的状态
		@Override
		public void onReturnCheckCardResult(EmvSwipeController.CheckCardResult checkCardResult,
				Hashtable<String, String> decodeData) {
			// No card found: shows a loading message, starts a new card check and shows a toast,
			// so the reader keeps waiting until a card arrives or the check is cancelled.
			if (checkCardResult == EmvSwipeController.CheckCardResult.NONE) {
				SwipeCardFragment.showLoading("正在连接设备，请稍候...");
				swipeController.checkCard();
				 Toast.makeText(MainBBposUtils.this.mContext, (mContext.getString(R.string.no_card_detected)), Toast.LENGTH_LONG).show();
			} else if (checkCardResult == EmvSwipeController.CheckCardResult.ICC) {
				// Chip detected: startEmv begins the EMV flow, which later calls
				// onRequestSetAmount, onRequestTerminalTime and onRequestOnlineProcess.
				SwipeCardFragment.showLoading("IC卡已插入，正在读取卡信息，请稍候...");
				 swipeController.startEmv(EmvSwipeController.EmvOption.START);
				 
			} else if (checkCardResult == EmvSwipeController.CheckCardResult.NOT_ICC) {
				// 不处理
			} else if (checkCardResult == EmvSwipeController.CheckCardResult.BAD_SWIPE) {
				// A failed swipe only restarts the card check, with no toast.
				SwipeCardFragment.showLoading("刷卡不良好，正在重新连接设备，请稍候...");
				 swipeController.checkCard();
			} else if (checkCardResult == EmvSwipeController.CheckCardResult.MCR) {
				// Magnetic swipe: reads each field the reader returned; keys that are missing give
				// null.
				String formatID = decodeData.get("formatID");
				String maskedPAN = decodeData.get("maskedPAN");
				 // The field maskedPan takes the "PAN" entry, not "maskedPAN", and is the value
				 // later encrypted and put into entry.
				 maskedPan = decodeData.get("PAN");
				String expiryDate = decodeData.get("expiryDate");
				String cardHolderName = decodeData.get("cardholderName");
				String ksn = decodeData.get("ksn");
				String serviceCode = decodeData.get("serviceCode");
				String track1length = decodeData.get("track1Length"); // Byte format
				String track2length = decodeData.get("track2Length"); // Byte format
				String track3length = decodeData.get("track3Length"); // Byte format
				String encTracks = decodeData.get("encTracks");
				String encTrack1 = decodeData.get("encTrack1");
				String encTrack2 = decodeData.get("encTrack2");
				String encTrack3 = decodeData.get("encTrack3");
				String partialTrack = decodeData.get("partialTrack");
				String trackEncoding = decodeData.get("trackEncoding");
				String finalMessage = decodeData.get("finalMessage");
				String randomNumber = decodeData.get("randomNumber");
				String encWorkingKey = decodeData.get("encWorkingKey");

				// Joins the labelled fields into one text block, one line per field; a missing
				// field appears as the text null.
				String content = mContext.getString(R.string.card_swiped);
				content += mContext.getString(R.string.format_id)	+ " " + formatID + "\n";
				content += mContext.getString(R.string.masked_pan) + " "	+ maskedPAN + "\n";
				content += mContext.getString(R.string.pan) + " " + maskedPan	+ "\n";
				content += mContext.getString(R.string.expiry_date) + " "+ expiryDate + "\n";
				content += mContext.getString(R.string.cardholder_name)	+ " " + cardHolderName + "\n";
				content += mContext.getString(R.string.ksn) + " " + ksn	+ "\n";
				content += mContext.getString(R.string.service_code) + " "	+ serviceCode + "\n";
				content += mContext.getString(R.string.track_1_length)	+ " " + track1length + "\n";
				content += mContext.getString(R.string.track_2_length)	+ " " + track2length + "\n";
				content += mContext.getString(R.string.track_3_length)	+ " " + track3length + "\n";
				content += mContext.getString(R.string.encrypted_tracks)	+ " " + encTracks + "\n";
				content += mContext.getString(R.string.encrypted_track_1)	+ " " + encTrack1 + "\n";
				content += mContext.getString(R.string.encrypted_track_2)	+ " " + encTrack2 + "\n";
				content += mContext.getString(R.string.encrypted_track_3)	+ " " + encTrack3 + "\n";
				content += mContext.getString(R.string.partial_track) + " "	+ partialTrack + "\n";
				content += mContext.getString(R.string.track_encoding) + " "+ trackEncoding + "\n";
				content += mContext.getString(R.string.final_message) + " "+ finalMessage + "\n";
				content += mContext.getString(R.string.random_number) + " " + randomNumber + "\n";
				content += mContext.getString(R.string.encrypted_working_key)	+ " " + encWorkingKey + "\n";
				
				System.out.println(" BBpos输出="+serviceCode);
				
				//服务码为空或以2、6开头时提示插卡
				if ((serviceCode==null||serviceCode.length()<=0)||"2".equals(serviceCode.subSequence(0, 1))||"6".equals(serviceCode.subSequence(0, 1))) {
					Toast.makeText(MainBBposUtils.this.mContext, "IC卡请插卡", Toast.LENGTH_SHORT).show();
					swipeController.checkCard();
				} else {
					if (!verifying) {
						// cardType "0" marks a swiped card; the chip path sets "1". The raw swipe
						// table is stored in bundle as cardData.
						decodeData.put("cardType", "0");
						bundle.putSerializable("cardData", decodeData);
						// The order amount is parsed as a float, so a missing or non-numeric
						// consume_amount throws here.
						float payAmount = Float.valueOf(bundle
								.getString("consume_amount"));

						// An empty trade amount becomes Float.MAX_VALUE, so the check below can
						// never be true and the card goes straight to the pay fragment.
						Float totalBalance = TextUtils.isEmpty(application.getTradeAmount()) ? Float.MAX_VALUE : Float.valueOf(application
								.getTradeAmount());
						
						// Authentication is needed only when the order is larger than the trade
						// amount: with consume_amount "500" and a trade amount of "300", 500 > 300
						// sends the online request, while "200" would open the pay fragment.
						if (payAmount > totalBalance) {
							String cardno = "";
							try {
								// If encryption throws, the error is printed and cardno stays
								// empty, and the request below is still sent with that value.
								cardno = CryptoUtils.encrypt(maskedPan, "YOUR_CARD_KEY");
							} catch (Exception e1) {
								e1.printStackTrace();
							}

							// entry is rebuilt before the request so that onSuccess and onFailure
							// show the real-name dialog or CardVerifyFragment with this card's
							// data.
							entry = new NameListRequest.NameListEntry();
							entry.noUsing20 = "bbpos";
							entry.cardNo = cardno;
							entry.pan = maskedPan; 
							entry.userName = application.getOrderId();
							authenticationInput = new AuthenticationVerifyRequest.AuthenticationInput();
							authenticationInput.cardNum = cardno; 
							authenticationInput.cvv = "";
							authenticationInput.idCard = "";
							authenticationInput.name = "";
							authenticationInput.noUsing20 = "bbpos";
							authenticationInput.phoneNum = "";
							authenticationInput.userName = application.getOrderId();
							authenticationInput.validCode = "";
							authenticationInput.validDate = "";

							AuthenticationVerifyRequest transferInRequest = new AuthenticationVerifyRequest(
									mContext, authenticationInput);

							// The task reports to this object's onSuccess or onFailure; the
							// message below that tells SwipeCardFragment to wait is sent without
							// waiting for the result.
							netTask = new NetAsyncTask(mContext, transferInRequest,
									MainBBposUtils.this, false,
									null, null);
							netTask.startTask();

							Message msg1 = new Message();
							msg1.what = 0;
							SwipeCardFragment.swipeHandler.sendMessage(msg1);
						
						}else {
							
						
						
						((PayActivity) activity)
								.showPayFragment(bundle);
						where = 0;
						}
						

					}  else {

						// During verification every swiped card goes to online authentication
						// whatever the amount, and bundle's cardData is not set.
						String cardno = "";
						try {
							cardno = CryptoUtils.encrypt(maskedPan, "YOUR_CARD_KEY");
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						
						entry = new NameListRequest.NameListEntry();
						entry.noUsing20 = "bbpos";
						entry.cardNo = cardno; 
						entry.pan = maskedPan; 
						entry.userName = application.getOrderId();
						authenticationInput = new AuthenticationVerifyRequest.AuthenticationInput();
						authenticationInput.cardNum = cardno; 
						authenticationInput.cvv = "";
						authenticationInput.idCard = "";
						authenticationInput.name = "";
						authenticationInput.noUsing20 = "bbpos";
						authenticationInput.phoneNum = "";
						authenticationInput.userName = application.getOrderId();
						authenticationInput.validCode = "";
						authenticationInput.validDate = "";

						AuthenticationVerifyRequest transferInRequest = new AuthenticationVerifyRequest(
								mContext, authenticationInput);

						netTask = new NetAsyncTask(mContext, transferInRequest,
								MainBBposUtils.this, false, null, null);
						netTask.startTask();
						
						Message msg1 = new Message();
						msg1.what = 0;
						SwipeCardFragment.swipeHandler.sendMessage(msg1);
						

					}
				}
			} else if (checkCardResult == EmvSwipeController.CheckCardResult.NO_RESPONSE) {
				// No response from the card: shows a toast and a loading message, then restarts
				// the card check.
				Toast.makeText(MainBBposUtils.this.mContext, (mContext.getString(R.string.card_no_response)), Toast.LENGTH_LONG).show();
				SwipeCardFragment.showLoading("正在连接设备，请稍候...");
				swipeController.checkCard();
			} else if (checkCardResult == EmvSwipeController.CheckCardResult.TRACK2_ONLY) {
				// 不处理
			} else if (checkCardResult == EmvSwipeController.CheckCardResult.NFC_TRACK2) {
				// 不处理
			} else if (checkCardResult == EmvSwipeController.CheckCardResult.USE_ICC_CARD) {
				// The reader asks for the chip instead of the stripe: shows a toast and a loading
				// message, then restarts the check.
				Toast.makeText(MainBBposUtils.this.mContext, (mContext.getString(R.string.use_icc_card)), Toast.LENGTH_LONG).show();
				SwipeCardFragment.showLoading("正在连接设备，请稍候...");
				swipeController.checkCard();
			}
		}
		
		 // Reversal data is not handled by this flow.
		 @Override
		 public void onReturnReversalData(String tlv) {
		 }
		 
		// Decodes the TLV, then either verifies the card online or continues to payment
		@Override
		public void onRequestOnlineProcess(String tlv) {
			// Reached after startEmv when the chip read needs online processing: decodes the TLV
			// into a table and then follows the same amount and verification rules as a swipe.
			SwipeCardFragment.hideLoading();
			Hashtable<String, String> decodeData = new Hashtable<String, String>();
			Hashtable<String, String> decodeData2 = EmvSwipeController.decodeTlv(tlv);
			Object[] keys = decodeData2.keySet().toArray();
			// Keys are sorted so tlvResultString lists the tags in a fixed order, one "key:value"
			// line each.
			Arrays.sort(keys);
			String tlvResultString = "";

			String randomNumber = "";
			for (Object key : keys) {
				String value = decodeData2.get(key);
				tlvResultString += key + ":" + value + "\n";
				// The random number paired with the encrypted track is kept so it can be stored as
				// icc_card_randomkey.
				if ("encTrack2EqRandomNumber".equals(key)) {
					randomNumber = value;
				}
			}

			Log.e("SwipeCardFragment",randomNumber);
			String cardno = "";
			// Encrypts only a non-empty maskedPAN; otherwise, or if encryption throws, cardno
			// stays empty.
			if (decodeData2.get("maskedPAN")!=null&&!"".equals(decodeData2.get("maskedPAN"))) {
				try {
					cardno = CryptoUtils.encrypt(
							decodeData2.get("maskedPAN"),
									"YOUR_CARD_KEY");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			maskedPan = decodeData2.get("maskedPAN");

			// cardType "1" marks a chip card, and the icc_card_* keys hold the TLV text, encrypted
			// PAN, masked PAN, serial prefix, expiry and random number.
			decodeData.put("cardType", "1");
			decodeData.put("icc_card_data", tlvResultString);
			decodeData.put("icc_card_pan", cardno);
			decodeData.put("icc_card_pan_wu",
					decodeData2.get("maskedPAN"));
			// Takes the first 14 characters of onlineMessageKsn, so a missing or shorter value
			// throws before the amount check.
			decodeData.put("icc_card_sn", decodeData2
					.get("onlineMessageKsn").substring(0, 14));

			// EMV tag 5F24 is copied as the card expiry; a missing tag gives null.
			decodeData.put("icc_card_expiredDate",
					decodeData2.get("5F24"));
			decodeData.put("icc_card_randomkey", randomNumber);
			// Uses the same comparison as the swipe path: an empty trade amount becomes
			// Float.MAX_VALUE and so never needs authentication.
			float payAmount = Float.valueOf(bundle
					.getString("consume_amount"));
			Float totalBalance = TextUtils.isEmpty(application.getTradeAmount()) ? Float.MAX_VALUE : Float.valueOf(application.getTradeAmount());
			Log.d("isVerify", ""+verifying);
			if (!verifying) {
				// 如订单的金额比能过的总金额大
				if (payAmount > totalBalance) {
					// cardData is stored before the request so that, on success, onSuccess can
					// hand bundle to showPayFragment with this card's data.
					bundle.putSerializable("cardData", decodeData);
					entry = new NameListRequest.NameListEntry();
					entry.noUsing20 = "bbpos";
					entry.cardNo = cardno;
					entry.pan = maskedPan; 
					entry.userName = application.getOrderId();
					authenticationInput = new AuthenticationVerifyRequest.AuthenticationInput();
					authenticationInput.cardNum = cardno; 
					authenticationInput.cvv = "";
					authenticationInput.idCard = "";
					authenticationInput.name = "";
					authenticationInput.noUsing20 = "bbpos";
					authenticationInput.phoneNum = "";
					authenticationInput.userName = application.getOrderId();
					authenticationInput.validCode = "";
					authenticationInput.validDate = "";

					AuthenticationVerifyRequest transferInRequest = new AuthenticationVerifyRequest(
							mContext, authenticationInput);

					netTask = new NetAsyncTask(mContext, transferInRequest,
							MainBBposUtils.this, false,
							null, null);
					netTask.startTask();

					Message msg1 = new Message();
					msg1.what = 0;
					
					
					SwipeCardFragment.swipeHandler.sendMessage(msg1);
				}
				else{
					// Within the limit, the chip data goes straight to the pay fragment and where
					// is reset so that later plug events only update the flags.
					bundle.putSerializable("cardData", decodeData);

					((PayActivity) activity)
							.showPayFragment(bundle);
					where = 0;
				}
			} else {
				 String cardno2 = "";
				 try {
					 cardno2 = CryptoUtils.encrypt(maskedPan, "YOUR_CARD_KEY");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				// The verification request uses cardno, the value encrypted from maskedPAN above.
				entry = new NameListRequest.NameListEntry();
				entry.noUsing20 = "bbpos";
				entry.cardNo = cardno;
				entry.pan = maskedPan; 
				entry.userName = application.getOrderId();
				authenticationInput = new AuthenticationVerifyRequest.AuthenticationInput();
				authenticationInput.cardNum = cardno; 
				authenticationInput.cvv = "";
				authenticationInput.idCard = "";
				authenticationInput.name = "";
				authenticationInput.noUsing20 = "bbpos";
				authenticationInput.phoneNum = "";
				authenticationInput.userName = application.getOrderId();
				authenticationInput.validCode = "";
				authenticationInput.validDate = "";

				AuthenticationVerifyRequest transferInRequest = new AuthenticationVerifyRequest(
						mContext, authenticationInput);

				netTask = new NetAsyncTask(mContext, transferInRequest,
						MainBBposUtils.this, false, null, null);
				netTask.startTask();
				
				Message msg1 = new Message();
				msg1.what = 0;
				SwipeCardFragment.swipeHandler.sendMessage(msg1);

			
			}
		}

		// ID verification requests are not handled by this flow.
		@Override
		public void onRequestVerifyID(String tlv) {

		}

		@Override
		public void onRequestReferProcess(String referData) {

		}

		@Override
		public void onRequestSelectApplication(ArrayList<String> arg0) {

		}

		// A request for amount and currency required to initialize the EMV process
		@Override
		public void onRequestSetAmount() {
			// Answers the EMV amount request from bundle, using the fixed currency code shown and
			// the GOODS type. If consume_amount is missing, no amount is sent.
			String amount = bundle.getString("consume_amount");
			if (amount != null)
				 
				swipeController.setAmount(amount, "", "156",
					EmvSwipeController.TransactionType.GOODS);
		}

		// Response when calling SDK API "startAutoConfig"
		@Override
		public void onAutoConfigProgressUpdate(double percentage) {
			// The percentage is cast to int, so 42.7 shows as 42 on the 0–100 bar.
			if (autoConfigDialog != null)
				autoConfigDialog.setProgress((int) percentage);
		}

		// Response when auto config failed
		@Override
		public void onAutoConfigError(EmvSwipeController.AutoConfigError autoConfigError) {
			// Closes and clears the progress dialog before the error toast, so a later TIMEOUT
			// confirm creates a new one.
			if (autoConfigDialog != null) {
				autoConfigDialog.dismiss();
				autoConfigDialog = null;
			}

			// Only two error kinds show a toast; any other auto-config error just closes the
			// dialog.
			if (autoConfigError == EmvSwipeController.AutoConfigError.PHONE_NOT_SUPPORTED) {
				Toast.makeText(mContext, mContext.getString(R.string.auto_config_error_phone_not_supported), Toast.LENGTH_LONG).show();
				return;
			} else if (autoConfigError == EmvSwipeController.AutoConfigError.INTERRUPTED) {
				 Toast.makeText(mContext, mContext.getString(R.string.auto_config_error_interrupted), Toast.LENGTH_LONG).show();
				return;
			}
			return;
		}

		// Response when calling SDK API "startAutoConfig"
		@Override
		public void onAutoConfigCompleted(boolean isDefaultSettings, String settings) {
			// The progress dialog is closed and cleared before the settings are saved or removed.
			if (autoConfigDialog != null) {
				autoConfigDialog.dismiss();
				autoConfigDialog = null;
			}
			
			// Saves the auto config settings to external storage, or removes them for default settings

			loadingDialog.dismiss();
			String configResult = "";
			// Settings live in a fixed folder on external storage, in a file named settings.txt.
			String accessAudioPath = Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ "/Android/data/com.bbpos.emvswipe.ui/";
			configResult = mContext.getString(R.string.auto_config_completed);
			// Default settings remove any saved settings.txt, and custom settings overwrite it.
			if (isDefaultSettings) {
				configResult += "\n" + mContext.getString(R.string.default_settings);
				File file = new File(accessAudioPath + "settings.txt");
				file.delete();
			} else {
				configResult += "\n" + mContext.getString(R.string.settings) + settings;
				String accessAudioFileName = "settings.txt";
				String accessDoc = settings;
				FileOutputStream accessAudioFOS = null;

				try {
					File file = new File(accessAudioPath);
					// Creates the folder on first use so that the stream below can open the file.
					if (!file.isDirectory()) {
						file.mkdirs();
					}
					accessAudioFOS = new FileOutputStream(accessAudioPath
							+ accessAudioFileName, false);
					accessAudioFOS.write(accessDoc.getBytes());
					accessAudioFOS.flush();
					accessAudioFOS.close();
					configResult += "\n" +mContext.getString(R.string.settings_written_to_external_storage);
				} catch (Exception e) {
					// A write failure shows a toast; the partly built result text is not shown.
					e.printStackTrace();
					Toast.makeText(mContext, "设置保存失败", Toast.LENGTH_LONG).show();
				}
			}
			return;
		}

		
		
		// Confirms every transaction without asking the user.
		@Override
		public void onRequestFinalConfirm() {
			
			// Always confirms the transaction

			swipeController.sendFinalConfirmResult(true);
		}

		// Sends the current time as yyMMddHHmmss
		@Override
		public void onRequestTerminalTime() {

			// The pattern gives 12 digits, two each for year, month, day, hour, minute and second,
			// in the device's local time.
			String terminalTimeString = new SimpleDateFormat("yyMMddHHmmss")
					.format(Calendar.getInstance().getTime());
			swipeController.sendTerminalTime(terminalTimeString);
		}
		@Override
		public void onDeviceHere(boolean isHere) {
		}

		@Override
		public void onError(EmvSwipeController.Error errorState, String errorMessage) {



			// Every error first closes the serial dialog and any auto-config dialog, then shows
			// one alert chosen by the error type.
			loadingDialog.dismiss();
			// If auto config is performing, dimiss the dialog
			if (autoConfigDialog != null && autoConfigDialog.isShowing())
				autoConfigDialog.dismiss();


			// Each branch builds a new alert with the app name as title and a text chosen by the
			// error; its confirm button only closes it, except for TIMEOUT and DEVICE_BUSY.
			if (errorState == EmvSwipeController.Error.CMD_NOT_AVAILABLE) {
				SweetAlertDialog com_notavailable_sweetAlertDialog = new SweetAlertDialog(mContext);
				com_notavailable_sweetAlertDialog.setTitleText(mContext.getString(R.string.app_name));
				com_notavailable_sweetAlertDialog.setContentText(mContext.getString(R.string.command_not_available), 1);

				if (!com_notavailable_sweetAlertDialog.isShowing()) {
					com_notavailable_sweetAlertDialog.show();
				}
				com_notavailable_sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						com_notavailable_sweetAlertDialog.dismiss();
					}
				}, "1");


			} else if (errorState == EmvSwipeController.Error.TIMEOUT) {
				SweetAlertDialog timeout_sweetAlertDialog = new SweetAlertDialog(mContext);
				timeout_sweetAlertDialog.setTitleText(mContext.getString(R.string.app_name));
				timeout_sweetAlertDialog.setContentText(mContext.getString(R.string.device_no_response), 1);

				timeout_sweetAlertDialog.show();

				// Confirming the timeout alert starts auto config, showing a horizontal 0–100
				// progress dialog that onAutoConfigProgressUpdate fills and the completion or
				// error callbacks close.
				timeout_sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						timeout_sweetAlertDialog.dismiss();
						autoConfigDialog = new ProgressDialog(mContext);
						autoConfigDialog.setCancelable(false);
						autoConfigDialog.setCanceledOnTouchOutside(false);
						autoConfigDialog.setTitle(R.string.auto_configuring);
						autoConfigDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						autoConfigDialog.setMax(100);
						autoConfigDialog.setIndeterminate(false);
						// The dialog's cancel button calls cancelAutoConfig, and the outcome comes
						// back through the auto-config callbacks.
						autoConfigDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								swipeController.cancelAutoConfig();
							}
						});
						autoConfigDialog.show();
						// The dialog is shown before auto config starts, so the first progress
						// update already has a dialog to update.
						swipeController.startAutoConfig();
					}
				}, "1");


				// Cancelling the timeout alert only closes it, and no auto config runs.
				timeout_sweetAlertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						timeout_sweetAlertDialog.dismiss();
					}
				});


			} else if (errorState == EmvSwipeController.Error.DEVICE_RESET) {

				SweetAlertDialog device_reset_sweetAlertDialog = new SweetAlertDialog(mContext);
				device_reset_sweetAlertDialog.setTitleText(mContext.getString(R.string.app_name));
				device_reset_sweetAlertDialog.setContentText(mContext.getString(R.string.device_reset), 1);

				if (!device_reset_sweetAlertDialog.isShowing()) {
					device_reset_sweetAlertDialog.show();
				}
				device_reset_sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						device_reset_sweetAlertDialog.dismiss();
					}
				}, "1");

			} else if (errorState == EmvSwipeController.Error.UNKNOWN) {
				SweetAlertDialog unknown_sweetAlertDialog = new SweetAlertDialog(mContext);
				unknown_sweetAlertDialog.setTitleText(mContext.getString(R.string.app_name));
				unknown_sweetAlertDialog.setContentText(mContext.getString(R.string.unknown_error), 1);

				if (!unknown_sweetAlertDialog.isShowing()) {
					unknown_sweetAlertDialog.show();
				}
				unknown_sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						unknown_sweetAlertDialog.dismiss();
					}
				}, "1");

			} else if (errorState == EmvSwipeController.Error.DEVICE_BUSY) {
				SweetAlertDialog devicebusy_sweetAlertDialog = new SweetAlertDialog(mContext);
				devicebusy_sweetAlertDialog.setTitleText(mContext.getString(R.string.app_name));
				devicebusy_sweetAlertDialog.setContentText(mContext.getString(R.string.device_busy), 1);

				if (!devicebusy_sweetAlertDialog.isShowing()) {
					devicebusy_sweetAlertDialog.show();
				}
				devicebusy_sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						devicebusy_sweetAlertDialog.dismiss();

						// When the busy alert is confirmed, BluetoothFragment (where 2) is asked
						// to have the reader plugged in again.
						if (swipeController!=null&&where==2) {
							if (BluetoothFragment.textSheBei!=null) {
								BluetoothFragment.textSheBei.setText("请重新插入机具");
							}
						}
					}
				}, "1");

			} else if (errorState == EmvSwipeController.Error.INPUT_OUT_OF_RANGE) {
				SweetAlertDialog outofrange_sweetAlertDialog = new SweetAlertDialog(mContext);
				outofrange_sweetAlertDialog.setTitleText(mContext.getString(R.string.app_name));
				outofrange_sweetAlertDialog.setContentText(mContext.getString(R.string.out_of_range), 1);

				if (!outofrange_sweetAlertDialog.isShowing()) {
					outofrange_sweetAlertDialog.show();
				}
				outofrange_sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						outofrange_sweetAlertDialog.dismiss();
					}
				}, "1");

			} else if (errorState == EmvSwipeController.Error.INPUT_INVALID_FORMAT) {
				SweetAlertDialog invalidformat_sweetAlertDialog = new SweetAlertDialog(mContext);
				invalidformat_sweetAlertDialog.setTitleText(mContext.getString(R.string.app_name));
				invalidformat_sweetAlertDialog.setContentText(mContext.getString(R.string.invalid_format), 1);

				if (!invalidformat_sweetAlertDialog.isShowing()) {
					invalidformat_sweetAlertDialog.show();
				}
				invalidformat_sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						invalidformat_sweetAlertDialog.dismiss();
					}
				}, "1");

			} else if (errorState == EmvSwipeController.Error.INPUT_ZERO_VALUES) {
				SweetAlertDialog zerovalues_sweetAlertDialog = new SweetAlertDialog(mContext);
				zerovalues_sweetAlertDialog.setTitleText(mContext.getString(R.string.app_name));
				zerovalues_sweetAlertDialog.setContentText(mContext.getString(R.string.zero_values), 1);

				if (!zerovalues_sweetAlertDialog.isShowing()) {
					zerovalues_sweetAlertDialog.show();
				}
				zerovalues_sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						zerovalues_sweetAlertDialog.dismiss();
					}
				}, "1");

			} else if (errorState == EmvSwipeController.Error.INPUT_INVALID) {
				SweetAlertDialog invailid_sweetAlertDialog = new SweetAlertDialog(mContext);
				invailid_sweetAlertDialog.setTitleText(mContext.getString(R.string.app_name));
				invailid_sweetAlertDialog.setContentText(mContext.getString(R.string.input_invalid), 1);

				if (!invailid_sweetAlertDialog.isShowing()) {
					invailid_sweetAlertDialog.show();
				}
				invailid_sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						invailid_sweetAlertDialog.dismiss();
					}
				}, "1");

			} else if (errorState == EmvSwipeController.Error.CASHBACK_NOT_SUPPORTED) {
				SweetAlertDialog cashbacknotsupport_sweetAlertDialog = new SweetAlertDialog(mContext);
				cashbacknotsupport_sweetAlertDialog.setTitleText(mContext.getString(R.string.app_name));
				cashbacknotsupport_sweetAlertDialog.setContentText(mContext.getString(R.string.cashback_not_supported), 1);

				if (!cashbacknotsupport_sweetAlertDialog.isShowing()) {
					cashbacknotsupport_sweetAlertDialog.show();
				}
				cashbacknotsupport_sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						cashbacknotsupport_sweetAlertDialog.dismiss();
					}
				}, "1");

			} else if (errorState == EmvSwipeController.Error.CRC_ERROR) {
				// CRC and communication errors show their own text with a plain confirm button.
				SweetAlertDialog crc_error = new SweetAlertDialog(mContext);
				crc_error.setTitleText(mContext.getString(R.string.app_name));
				crc_error.setContentText(mContext.getString(R.string.crc_error), 1);

				if (!crc_error.isShowing()) {
					crc_error.show();
				}

				crc_error.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						crc_error.dismiss();
					}
				}, "1");

			} else if (errorState == EmvSwipeController.Error.COMM_ERROR) {
				SweetAlertDialog comm_error = new SweetAlertDialog(mContext);
				comm_error.setTitleText(mContext.getString(R.string.app_name));
				comm_error.setContentText(mContext.getString(R.string.comm_error), 1);

				if (!comm_error.isShowing()) {
					comm_error.show();
				}
				comm_error.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						comm_error.dismiss();
					}
				}, "1");
			}

		}

		@Override
		public void onReturnApduResult(boolean arg0, String arg1, int arg2) {

		}

		@Override
		public void onReturnApduResultWithPkcs7Padding(boolean arg0, String arg1) {

		}

		@Override
		public void onReturnBatchData(String arg0) {

		}

		@Override
		public void onReturnCAPKDetail(CAPK arg0) {

		}

		@Override
		public void onReturnCAPKList(List<CAPK> arg0) {

		}

		@Override
		public void onReturnCAPKLocation(String arg0) {

		}

		@Override
		public void onReturnCancelCheckCardResult(boolean isSuccess) {

			// Chooses a success or failure message for the result of cancelCardCheck and shows it
			// as a long toast.
			String displayMessage = "";
			if (isSuccess == true)
				displayMessage = mContext.getString(R.string.cancel_check_card_success);
			else if (isSuccess == false)
				displayMessage = mContext.getString(R.string.cancel_check_card_fail);

			Toast.makeText(mContext, displayMessage, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onReturnEmvCardBalance(boolean arg0, String arg1) {

		}

		@Override
		public void onReturnEmvCardDataResult(boolean arg0, String arg1) {

		}

		@Override
		public void onReturnEmvCardNumber(String arg0) {

		}

		@Override
		public void onReturnEmvLoadLog(String[] arg0) {

		}

		@Override
		public void onReturnEmvReport(String arg0) {

		}

		@Override
		public void onReturnEmvReportList(Hashtable<String, String> arg0) {

		}

		@Override
		public void onReturnEmvTransactionLog(String[] arg0) {

		}

		@Override
		public void onReturnEncryptDataResult(boolean arg0, Hashtable<String, String> arg1) {

		}

		@Override
		public void onReturnEncryptPinResult(Hashtable<String, String> arg0) {

		}

		@Override
		public void onReturnKsn(Hashtable<String, String> arg0) {

		}

		@Override
		public void onReturnNfcDataResult(EmvSwipeController.NfcDataExchangeStatus arg0, String arg1, int arg2) {

		}

		@Override
		public void onReturnPowerOffIccResult(boolean arg0) {

		}

		@Override
		public void onReturnPowerOffNfcResult(boolean arg0) {

		}

		@Override
		public void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3) {

		}

		@Override
		public void onReturnPowerOnNfcResult(boolean arg0, String arg1, int arg2) {

		}

		@Override
		public void onReturnReadTerminalSettingResult(EmvSwipeController.TerminalSettingStatus arg0, String arg1) {

		}

		@Override
		public void onReturnStartEmvResult(EmvSwipeController.StartEmvResult result, String ksn) {

		}

		@Override
		public void onReturnTransactionLog(String arg0) {

		}

		@Override
		public void onReturnTransactionResult(EmvSwipeController.TransactionResult transactionResult) {

		}

		@Override
		public void onReturnTransactionResult(EmvSwipeController.TransactionResult transactionResult, Hashtable<String, String> data) {

		}

		@Override
		public void onReturnUpdateCAPKResult(boolean arg0) {

		}

		@Override
		public void onReturnUpdateTerminalSettingResult(EmvSwipeController.TerminalSettingStatus arg0) {

		}

		@Override
		public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> arg0) {

		}

		@Override
		public void onReturnViposExchangeApduResult(String arg0) {

		}

		@Override
		public void onReversalDataDetected() {

		}

		@Override
		public void onRequestDisplayText(EmvSwipeController.DisplayText id) {

		}

		@Override
		public void onRequestClearDisplay() {

		}

		@Override
		public void onRequestCheckServerConnectivity() {

		}

		@Override
		public void onRequestAdviceProcess(String arg0) {

		}

		@Override
		public void onRequestPinEntry() {

			// Answers the reader's PIN request at once with the fixed value shown, without any PIN
			// entry screen.
			swipeController.sendPinEntryResult("000000");


		}

		@Override
		public void onBatchDataDetected() {

		}

		@Override
		public void onNoDeviceDetected() {

		}

		@Override
		public void onOnlineProcessDataDetected() {

		}

		@Override
		public void onBatteryLow(EmvSwipeController.BatteryStatus status) {

		}

		@Override
		public void onPowerDown() {
		}
	};

	
	//设置交易状态，包括怎么样以及在哪里的接口
	public void setTransactionState(int how,int where){
		// Stores the action and status target used by the plug, device-info and card callbacks; it
		// should be called before the reader is plugged in or device info is requested.
		this.how = how;
		this.where = where;
		
	    Log.d("\u989d\u7684\u5927\u6d3c =+ how", "how = "+how+"where = "+where);
	}
	
	/**
	 * Asks the reader for its info; the answer goes to onReturnDeviceInfo. Nothing happens when
	 * the controller is null.
	 */
	public void setRequestDeviceInfo(boolean flag){
		if (swipeController!=null) {
			swipeController.getDeviceInfo();
			// A new dialog replaces the previous one on each call, and later dismiss calls act on
			// this new instance. It is shown only when flag is true.
			loadingDialog = new ProgressDialog(mContext);
			loadingDialog.setTitle("");
			loadingDialog.setMessage("正在获取SN号...");
			loadingDialog.setCanceledOnTouchOutside(false);
			if (flag && loadingDialog != null) {
				loadingDialog.show();
			}
		}
		
	}
	
	
	/**
	 * Keeps the caller's Bundle itself, so the card paths' puts of cardData are visible to the
	 * caller.
	 */
	public void setPayBundle(Bundle bundle2) {
		bundle = bundle2;
	}
	
	/**
	 * Starts waiting for a card; results come back in onWaitingForCard and
	 * onReturnCheckCardResult. The controller must not have been released.
	 */
	public void startCardCheck() {
		
		  swipeController.checkCard(); }

	/**
	 * Stops the card wait; the outcome comes back in onReturnCancelCheckCardResult as a toast.
	 */
	public void cancelCardCheck() {
		
		  swipeController.cancelCheckCard(); }
	
	/**
	 * Tracks headset-jack broadcasts: "state" 0 clears both device flags, 1 marks the reader as
	 * plugged without verifying it, and other values or no extra are ignored.
	 */
	public class HeadsetPlugReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("state")) {
				if (intent.getIntExtra("state", 0) == 0) {
					deviceVerified = false;
					devicePlugged = false;
					Log.d(" 是否拔出设备，重新验证", " ---- " + deviceVerified);

				} else if (intent.getIntExtra("state", 0) == 1) {
					devicePlugged = true;
				}
			}
		}
	}
	
	/**
	 * Unregisters only when a receiver is held, then drops the reference, so a second call does
	 * nothing.
	 */
	public void unregisterHeadsetReceiver(Context context) {
		if (headsetPlugReceiver != null) {
			context.unregisterReceiver(headsetPlugReceiver);
			headsetPlugReceiver = null;
		}

	}
	
	  @Override
	    public void onSuccess(BaseRequest request) {
	        // Only authentication results are handled, and the verifying flag decides which screen
	        // receives them.
	        if (request instanceof AuthenticationVerifyRequest) {
	            if (request.isSuccess()) {
					// Successful payment authentication: SwipeCardFragment gets what=1 and the pay
					// fragment opens with bundle, which already holds cardData.
					if (!verifying) {
						
						
						Message msg1 = new Message();
						msg1.what = 1;
						SwipeCardFragment.swipeHandler.sendMessage(msg1);
						
						Intent intent = new Intent(mContext,
								SignatureActivity.class);
						intent.putExtras(bundle);
						((PayActivity) activity)
								.showPayFragment(bundle);
						
						
					} else {//验证输入密码后的接口

						

							// Successful verification: PayActivity gets what=0, and
							// CardVerifyFragment gets what=2 with the server message.
							Message msg1 = new Message();
							msg1.what = 0;
							
							
							PayActivity.handler.sendMessage(msg1);

							Message msg2 = new Message();
							msg2.what = 2;
							msg2.obj = request.getMsg();

							
							
							CardVerifyFragment.uiHandler.sendMessage(msg2);
							
						
						
					}
	            } else {
					// Failed payment authentication: entry.cardNo is set to maskedPan,
					// SwipeCardFragment gets what=1, and a real-name dialog opens with the server
					// message, entry and bundle.
					if (!verifying) {
						
						
						 Message msg1 = new Message();
						 msg1.what = 1;
						 entry.cardNo = this.maskedPan; 
						  
						 SwipeCardFragment.swipeHandler.sendMessage(msg1); 
						  
						 SwipeCardFragment.showRealNameDialog(request.getMsg(), 0, entry,bundle);

					} else {//验证持卡人身份
						
						
						// Failed verification: entry with the card number goes to
						// CardVerifyFragment as what=0 and to SwipeCardFragment as what=2.
						entry.cardNo = this.maskedPan; 
						Message msg1 = new Message();
						msg1.what = 0;
						msg1.obj = entry;
						CardVerifyFragment.uiHandler.sendMessage(msg1);

						Message msg9 = new Message();
						msg9.what = 2;
						msg9.obj = entry;
						SwipeCardFragment.swipeHandler.sendMessage(msg9); 

					}
	            }
	        }
	    }

	 
	  /**
	   * Network failure of the authentication request: PayActivity, if present, gets what=0, then
	   * the error goes to the swipe screen or to CardVerifyFragment as what=3 depending on
	   * verifying.
	   */
	  @Override
	    public void onFailure() {
		  
		   if (PayActivity.handler != null) {
		   
           Message msg = new Message();

           msg.what = 0;
           PayActivity.handler.sendMessage(msg);

		   }
		  
		  if (!verifying) {
			  
			  SwipeCardFragment.showNetworkError();

			
		  }else {

			Message msg4 = new Message();
			msg4.what = 3;
			msg4.obj = "网络异常，请稍候再试";
			CardVerifyFragment.uiHandler.sendMessage(msg4);
			
		  }

	    }

	  /**
	   * Cancelled requests need no handling here.
	   */
	  @Override
	    public void onCancel2() {
	    }
	  
	  
	
}
