/*
 * Drives a Bluetooth card terminal through the smit library and passes each stage of a card
 * transaction on to the screens and to the payment backend. startScan stores a target name and an
 * action. The listener connects when a scanned device's name matches, and onDeviceConnected opens
 * the pay screen and calls startTransaction. Card-read and PIN replies arrive in onResponse, which
 * keeps the card fields in this object's shared state and, by transType, starts a balance or
 * verification request through NetAsyncTask or opens the signature screen. The request outcome
 * comes back through onSuccess or onFailure, which read the same stored fields, send the bank
 * result to the terminal through sendBankData and notify the screens through static handlers.
 */
package com.valvitix.pos.bundle.utils;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.valvitix.pos.bundle.MyApplication;
import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.AuthenticationVerifyRequest;
import com.valvitix.pos.bundle.net.request.BalanceInquiryRequest;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.NameListRequest;
import com.valvitix.pos.bundle.ui.home.BalanceEnquiryActivtiy;
import com.valvitix.pos.bundle.ui.home.CardVerifyFragment;
import com.valvitix.pos.bundle.ui.home.HomePageActivity;
import com.valvitix.pos.bundle.ui.pay.BluetoothFragment;
import com.valvitix.pos.bundle.ui.pay.MerchantSwitchFragment;
import com.valvitix.pos.bundle.ui.pay.PayActivity;
import com.valvitix.pos.bundle.ui.pay.SignatureActivity;
import com.valvitix.pos.bundle.ui.pay.SwipeCardFragment;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import smit.app.lib.Smit;

/**
 * Serves as the network callback, so requests started from the listener report back to onSuccess,
 * onFailure and onCancel2 on this same instance, which still holds the card fields and transaction
 * type of the current run.
 */
public final class SmitPosController implements NetAsyncTask.NetHttpResponseHandler
{
    /**
     * Device chosen by onFoundDevice. connectDevice does nothing while it is null, and both the
     * disconnect callback and disconnectDevice set it back to null.
     */
    public BluetoothDevice connectedDevice;
    /**
     * Used for toasts, for starting activities and for building requests. The constructor also
     * derives app from it, so its application context must be a MyApplication.
     */
    public Context        context;
    /**
     * Transaction kind of the current run, set by startTransaction: 0 pays, 1 queries the balance
     * and 2 verifies the card. The read replies and the network callbacks all branch on it, so it
     * must stay the same between a card read and the server answer to that read.
     */
    public int            transType                        = 0;
    /**
     * Holds the most recent network task. Each new request replaces the reference, and the class
     * keeps no handle to earlier tasks.
     */
    protected NetAsyncTask netTask;

    /**
     * Amount of the running transaction. Retries after a failed read restart with it, and the
     * payment path compares it against the trade limit. A balance query stores 0.0.
     */
    private Double                                              amount;
    /**
     * Card kind reported by the terminal with each successful read. The result callbacks send the
     * bank result back to the terminal only when it equals 1.
     */
    private int                                                 cardTag;
    /**
     * The card fields below are overwritten by each successful read reply and are read later to
     * build requests or extras. A failed read leaves the previous card's values in place.
     */
    private String                                              cardData;
    private String                                              pan;
    private String                                              track2Data;
    /**
     * Filled from the IC reply or from the PIN reply. When it is empty, the balance request picks
     * its no-PIN code.
     */
    private String                                              pinData;
    private String                                              track3Data;
    private String                                              field55Data;
    private String                                              field55NonData;
    private String                                              field23Data;
    private String                                              commodityName;
    /**
     * Library handle, created and started in the constructor and set to null by release. Every
     * device call goes through it, so methods that use it have to run before release.
     */
    public  Smit                                                smit;
    /**
     * Bundle given by setExtras. The connect path reads consume_amount and consume_product_name
     * from it. The payment path adds the card fields to this same bundle before handing it to the
     * signature screen.
     */
    private Bundle                                              extras;
    /**
     * Shared application object that carries the trade limit, the order and session values and the
     * pay type between screens.
     */
    private MyApplication                                       app;
    /**
     * Input of the last verification request. It is rebuilt from the current card number each
     * time.
     */
    private AuthenticationVerifyRequest.AuthenticationInput     saleRequest;
    /**
     * Built in the constructor and bound to the looper of the thread that runs it. It retries a
     * scan that could not start and updates the scan status text after a scan ends.
     */
    private Handler                                             handler;
    /**
     * Set from the firmware reply: true for device types 4 and 5. When true, readPin sends no PIN
     * command, and cancel or timeout replies leave the pay screen alone. If the firmware read
     * fails, it keeps its last value.
     */
    private boolean isPosDevice = false;


    /** 动作类型 */
    private int                                                 pendingAction;

    /**
     * Tag used for the reply logs in onResponse.
     */
    private String                                              logTag                            = "NewSmitSdkUtils = ";
    /**
     * Target name from startScan. Only its first 12 characters are compared with scanned names, so
     * a value of 11 characters or fewer, the empty default included, never matches.
     */
    private String                                              pendingDeviceName                 = "";

    /** 实名验证名单条目 */
    private NameListRequest.NameListEntry                       authRequest                       = new NameListRequest.NameListEntry();

    /** 标识最后一次响应的请求类型 */
    private int                                                 lastResponseType                  = 0;

    /** 国威蓝牙监听器 */
    private Smit.OnSmitListener smitListener = new Smit.OnSmitListener()
                                             {
                                                 // Called for each device found during a scan. It
                                                 // connects to a device whose whole name equals the
                                                 // first 12 characters of pendingDeviceName. For
                                                 // example, with a stored name of 16 characters, a
                                                 // device named with exactly the first 12 of them
                                                 // matches, while a device named with all 16 does
                                                 // not.
                                                 @Override
                                                 public void onFoundDevice(List<BluetoothDevice> deviceList, BluetoothDevice device)
                                                 {
                                                     // Devices without a name are skipped, since the name
                                                     // is the only match key.
                                                     if (device != null && device.getName() != null)
                                                     {
                                                         Log.d("国威蓝牙", device.getName() + " --- " + pendingDeviceName);

                                                         if (!"".equals(pendingDeviceName)
                                                             && pendingDeviceName.length() > 11
                                                             && device.getName().equals(pendingDeviceName.subSequence(0, 12).toString()))
                                                         {
                                                             // The match is stored before connecting because
                                                             // connectDevice reads this field and the disconnect
                                                             // callback clears it.
                                                             connectedDevice = device;
                                                             connectDevice();

                                                             // The status text is a static view on
                                                             // BluetoothFragment, so that fragment must have
                                                             // created it before a scan reports a device.
                                                             BluetoothFragment.textSheBei.setText("开始连接机具");
                                                         }                                                   
                                                     }
                                                 }

                                                 // Runs once the terminal link is up and starts the
                                                 // action saved by startScan. Action 0 begins a
                                                 // payment with the amount and product name from
                                                 // extras. Actions 1 and 2 open the pay screen with
                                                 // an inquiry label and start a transaction of their
                                                 // own type with amount 0.0. Any other action only
                                                 // changes the status text.
                                                 @Override
                                                 public void onDeviceConnected(BluetoothDevice device)
                                                 {
                                                     BluetoothFragment.textSheBei.setText("连接成功");
                                                     switch (pendingAction)
                                                     {
                                                         case 0:
                                                             // The merchant screen's handler may not exist, so it
                                                             // is told about the connection only when it is
                                                             // present.
                                                             if (MerchantSwitchFragment.resultHandler != null)
                                                             {
                                                                 Message message = new Message();
                                                                 message.what = 0;
                                                                 MerchantSwitchFragment.resultHandler.sendMessage(message);
                                                             }

                                                             // Pay type -1 is set before the pay screen opens, in
                                                             // every branch of this switch.
                                                             app.setPayType(-1);
                                                             // The pay screen opens first, and then the read
                                                             // starts on the terminal. extras must hold a numeric
                                                             // consume_amount, or parseDouble throws inside this
                                                             // callback; for example "12.50" becomes 12.5, which
                                                             // startTransaction sends as the amount.
                                                             PayActivity.startPayWithInquiry(context, extras.getString("consume_amount"), extras.getString("consume_product_name"), "", "交易");
                                                             // 开设备
                                                             Double number = Double.parseDouble(extras.getString("consume_amount"));
                                                             // pendingAction is 0 here, so this is a payment, and
                                                             // startTransaction maps it to trade type 1.
                                                             startTransaction(number, pendingAction, extras.getString("consume_product_name"));
                                                             break;
                                                         case 1:

                                                             // With no bank branch on record, the session values
                                                             // are left as they are. Otherwise the values held by
                                                             // BluetoothFragment are copied into the application,
                                                             // and the home screen gets message 10 before the
                                                             // inquiry starts.
                                                             if (app.getBankBranch() == null || "".equals(app.getBankBranch()))
                                                             {
                                                                 app.setPayType(-1);
                                                                 PayActivity.startPayWithInquiry(context, "", "", "", "查余");

                                                                 startTransaction(0.0, pendingAction, "");
                                                             } else
                                                             {
                                                                 // These three static BluetoothFragment values become
                                                                 // the session token, order number and terminal id
                                                                 // that later requests read back from app. For
                                                                 // example, the balance request uses the order number
                                                                 // as customerNo and the session token as posSn.
                                                                 app.setSessionToken(BluetoothFragment.lanYaName);
                                                                 app.setOrderNumber(BluetoothFragment.lanYaIdentify);
                                                                 app.setTerminalId(BluetoothFragment.lanYaDeviceName);

                                                                 Message h = new Message();
                                                                 h.what = 10;
                                                                 HomePageActivity.handler.sendMessage(h);

                                                                 app.setPayType(-1);
                                                                 PayActivity.startPayWithInquiry(context, "", "", "", "查余");
                                                                 startTransaction(0.0, pendingAction, "");
                                                             }
                                                             break;
                                                         // Action 2 takes the same steps as action 1 but
                                                         // passes 2 to startTransaction, which has no trade
                                                         // type for it and sends -1.
                                                         case 2:
                                                             if (app.getBankBranch() == null || "".equals(app.getBankBranch()))
                                                             {
                                                                 app.setPayType(-1);
                                                                 PayActivity.startPayWithInquiry(context, "", "", "", "查余");

                                                                 startTransaction(0.0, pendingAction, "");
                                                             } else
                                                             {
                                                                 app.setSessionToken(BluetoothFragment.lanYaName);
                                                                 app.setOrderNumber(BluetoothFragment.lanYaIdentify);
                                                                 app.setTerminalId(BluetoothFragment.lanYaDeviceName);

                                                                 Message h = new Message();
                                                                 h.what = 10;
                                                                 HomePageActivity.handler.sendMessage(h);

                                                                 app.setPayType(-1);
                                                                 PayActivity.startPayWithInquiry(context, "", "", "", "查余");
                                                                 startTransaction(0.0, pendingAction, "");
                                                             }
                                                             break;
                                                     }
                                                 }

                                                 @Override
                                                 public void onDeviceDisconnect(BluetoothDevice device)
                                                 {
                                                     // Clearing the device makes connectDevice and
                                                     // disconnectDevice do nothing until a new scan finds
                                                     // one.
                                                     connectedDevice = null;
                                                     // 清空现有连接信息
                                                     Toast.makeText(context, "断开连接", Toast.LENGTH_SHORT).show();
                                                 }

                                                 @Override
                                                 public void onError(int errCode, String message)
                                                 {
                                                     // Only error code 8 is shown to the user, with the
                                                     // library's message. All other codes are ignored.
                                                     switch (errCode)
                                                     {
                                                     case 8:
                                                         Toast.makeText(context, "" + message, Toast.LENGTH_LONG).show();
                                                         break;
                                                     default:
                                                     }
                                                 }

                                                 // Handles each terminal reply by its numeric type.
                                                 // Replies are JSON strings with a status field, and
                                                 // "00" is the success status in every branch. A
                                                 // payment or inquiry passes through these cases in
                                                 // order: the read reply stores the card data and
                                                 // asks for a PIN, and the PIN reply dispatches by
                                                 // transType. An IC reply carries the PIN itself and
                                                 // dispatches directly.
                                                 @Override
                                                 public void onResponse(int type, Object obj)
                                                 {
                                                     switch (type)
                                                     {
                                                     // Reply logged as device info. It only toasts
                                                     // whether the status was "00"; any cast or JSON
                                                     // error is printed and dropped.
                                                     case 16385:
                                                         Log.i(logTag, "Go in the MSG_TYPE_DEVICE_INFO: " + obj);
                                                         try
                                                         {
                                                             JSONObject jsonObj = new JSONObject((String) obj);
                                                             String status = jsonObj.getString("status");
                                                             if (status.equals("00"))
                                                                 Toast.makeText(context, "读取设备信息成功：", Toast.LENGTH_LONG).show();
                                                             else
                                                                 Toast.makeText(context, "读取设备信息出错：" + status, Toast.LENGTH_LONG).show();
                                                         } catch (Exception e)
                                                         {
                                                             e.printStackTrace();
                                                         }
                                                         break;
                                                     // Firmware reply, going by its toasts. On success it
                                                     // sets isPosDevice from device_type, which changes
                                                     // how readPin and the cancel branches act later.
                                                     case 16399:
                                                         try
                                                         {
                                                             JSONObject jsonObj = new JSONObject((String) obj);
                                                             String status = jsonObj.getString("status");
                                                             if (status.equals("00"))
                                                             {
                                                                 Toast.makeText(context, "读取固件信息成功", Toast.LENGTH_LONG).show();
                                                                 int deviceType = jsonObj.getInt("device_type");
                                                                 // device_type 4 or 5 sets the flag true, and any
                                                                 // other value, such as 3, sets it false.
                                                                 if (deviceType == 4 || deviceType == 5)
                                                                 {
                                                                     isPosDevice = true;
                                                                 }
                                                                 else
                                                                 {
                                                                     isPosDevice = false;
                                                                 }
                                                             }
                                                             else
                                                                 Toast.makeText(context, "读取固件信息失败", Toast.LENGTH_LONG).show();
                                                         } catch (Exception e)
                                                         {
                                                             e.printStackTrace();
                                                         }
                                                         break;
                                                     // Reply to the read started by startTransaction,
                                                     // logged as the magnetic read. A null reply is
                                                     // ignored.
                                                     case 16389:
                                                         try
                                                         {
                                                             String strObj = (String) obj;
                                                             Log.d(logTag, "Go in the MSG_TYPE_READ_MAG");
                                                             if (strObj != null)
                                                             {
                                                                 JSONObject jsonObj = new JSONObject(strObj);
                                                                 String status = jsonObj.getString("status");
                                                                 // On success every card field of this read is stored
                                                                 // and the PIN is requested. A missing key throws
                                                                 // JSONException, which is caught below, so the PIN
                                                                 // step never starts.
                                                                 if (status.equals("00"))
                                                                 {
                                                                     cardTag = jsonObj.getInt("card_tag");
                                                                     cardData = jsonObj.getString("card_data");
                                                                     pan = jsonObj.getString("PAN");
                                                                     track2Data = jsonObj.getString("track2_data");
                                                                     track3Data = jsonObj.getString("track3_data");
                                                                     field23Data = jsonObj.getString("field_23_data");
                                                                     field55Data = jsonObj.getString("field_55_data");
                                                                     field55NonData = jsonObj.getString("field_non55_data");
                                                                     readPin();
                                                                 } else if (status.equals("58"))
                                                                 {
                                                                     // Status "58" asks for the chip card and restarts
                                                                     // the read with the stored amount, type and name, so
                                                                     // the terminal polls again.
                                                                     Toast.makeText(context, "请插入IC卡交易", Toast.LENGTH_LONG).show();
                                                                     // 再次轮询交易
                                                                     startTransaction(amount, transType, commodityName);
                                                                 } else if (status.equals("5A"))
                                                                 {
                                                                     // Statuses "5A", "92" and "99" end the attempt. Each
                                                                     // shows a toast and, unless isPosDevice is set,
                                                                     // sends message 0 to the pay screen handler when
                                                                     // that handler exists.
                                                                     Toast.makeText(context, "电池电量过低，无法进行交易", Toast.LENGTH_LONG).show();
                                                                     if (!isPosDevice)
                                                                     {
                                                                         if (PayActivity.handler != null)
                                                                         {
                                                                             Message msg = new Message();
                                                                             msg.what = 0;
                                                                             PayActivity.handler.sendMessage(msg);
                                                                         }
                                                                     }
                                                                 } else if (status.equals("A0"))
                                                                 {
                                                                     // Status "A0" issues command 16391, the same number
                                                                     // that the IC read case below handles.
                                                                     smit.exec(16391, null);
                                                                 } else if (status.equals("92"))
                                                                 {
                                                                     Toast.makeText(context, "读卡超时,交易取消", Toast.LENGTH_LONG).show();
                                                                     if (!isPosDevice)
                                                                     {
                                                                         if (PayActivity.handler != null)
                                                                         {
                                                                             Message msg = new Message();
                                                                             msg.what = 0;
                                                                             PayActivity.handler.sendMessage(msg);
                                                                         }
                                                                     }
                                                                 } else if (status.equals("93"))
                                                                 {
                                                                     // 再次轮询交易
                                                                     startTransaction(amount, transType, commodityName);
                                                                     // Status "93" restarts the read before the toast, so
                                                                     // the new read is already under way while the
                                                                     // message shows.
                                                                     Toast.makeText(context, "读卡失败，请重新刷卡", Toast.LENGTH_LONG).show();
                                                                 } else if (status.equals("99"))
                                                                 {
                                                                     Toast.makeText(context, "读卡时取消交易", Toast.LENGTH_LONG).show();
                                                                     if (!isPosDevice)
                                                                     {
                                                                         if (PayActivity.handler != null)
                                                                         {
                                                                             Message msg = new Message();
                                                                             msg.what = 0;
                                                                             PayActivity.handler.sendMessage(msg);
                                                                         }
                                                                     }
                                                                 } else
                                                                 {
                                                                     // 未知原因，弹出提示窗口
                                                                     Toast.makeText(context, "未知状态：" + status, Toast.LENGTH_LONG).show();
                                                                 }
                                                             }
                                                         } catch (JSONException e)
                                                         {
                                                             e.printStackTrace();
                                                         }
                                                         break;
                                                     // IC read reply, logged as such. Unlike the magnetic
                                                     // path it carries pin_data, so on success it skips
                                                     // readPin and goes straight to the dispatch by
                                                     // transType.
                                                     case 16391:
                                                         try
                                                         {
                                                             String strObj = (String) obj;
                                                             Log.d(logTag, "Go in the MSG_TYPE_READ_IC");
                                                             if (strObj != null)
                                                             {
                                                                 JSONObject jsonObj = new JSONObject(strObj);
                                                                 String status = jsonObj.getString("status");
                                                                 if (status.equals("00"))
                                                                 {
                                                                     pinData = jsonObj.getString("pin_data");
                                                                     cardTag = jsonObj.getInt("card_tag");
                                                                     cardData = jsonObj.getString("card_data");
                                                                     pan = jsonObj.getString("PAN");
                                                                     track2Data = jsonObj.getString("track2_data");
                                                                     track3Data = jsonObj.getString("track3_data");
                                                                     field23Data = jsonObj.getString("field_23_data");
                                                                     field55Data = jsonObj.getString("field_55_data");
                                                                     field55NonData = jsonObj.getString("field_non55_data");
                                                                     // Payment: all card fields go into extras, and then
                                                                     // the amount decides between name verification and
                                                                     // the signature screen.
                                                                     if (transType == 0)
                                                                     {
                                                                         extras.putString("pin", pinData);
                                                                         extras.putString("amount", amount.toString());
                                                                         extras.putString("track2", track2Data);
                                                                         if (field55Data == null)
                                                                         {
                                                                             extras.putString("fidfive", "");
                                                                         } else
                                                                         {
                                                                             extras.putString("fidfive", field55Data);
                                                                         }
                                                                         extras.putString("wenty_three", field23Data);
                                                                         extras.putInt("type_card", cardTag);
                                                                         extras.putString("pan", pan);
                                                                         extras.putString("commodity_name", commodityName);
                                                                         // An empty trade limit becomes Float.MAX_VALUE, so
                                                                         // no amount triggers verification. With a limit of
                                                                         // "5000", an amount of 6000.0 starts verification
                                                                         // and 5000.0 goes to signing, because the test is
                                                                         // strictly greater.
                                                                         float limitAmount = TextUtils.isEmpty(app.getTradeAmount()) ? Float.MAX_VALUE : Float.valueOf(app.getTradeAmount());
                                                                         // 进入实名制验证
                                                                         if (amount > limitAmount)
                                                                         {
                                                                             // Both objects are rebuilt from the current card.
                                                                             // authRequest is what the failure path later hands
                                                                             // to the real-name dialog. saleRequest is sent now
                                                                             // with only the card number and the user name filled
                                                                             // in.
                                                                             authRequest = new NameListRequest.NameListEntry();
                                                                             authRequest.noUsing20 = "smit";
                                                                             authRequest.pan = pan;
                                                                             authRequest.userName = app.getOrderId();
                                                                             saleRequest = new AuthenticationVerifyRequest.AuthenticationInput();
                                                                             saleRequest.cardNum = pan;
                                                                             saleRequest.cvv = "";
                                                                             saleRequest.idCard = "";
                                                                             saleRequest.name = "";
                                                                             saleRequest.noUsing20 = "smit";
                                                                             saleRequest.phoneNum = "";
                                                                             saleRequest.userName = app.getOrderId();
                                                                             saleRequest.validCode = "";
                                                                             saleRequest.validDate = "";
                                                                             AuthenticationVerifyRequest request = new AuthenticationVerifyRequest(context, saleRequest);
                                                                             // This instance is the callback, so the answer comes
                                                                             // back to onSuccess or onFailure, which read
                                                                             // transType, cardTag and extras again.
                                                                             netTask = new NetAsyncTask(context, request, SmitPosController.this, true, null, null);
                                                                             netTask.startTask();

                                                                             // The swipe screen gets message 0 once the request
                                                                             // has started; the result path later sends it
                                                                             // message 1 or 2.
                                                                             Message message = new Message();
                                                                             message.what = 0;
                                                                             SwipeCardFragment.swipeHandler.sendMessage(message);
                                                                         } else
                                                                         {
                                                                             // At or below the limit, the signature screen opens
                                                                             // with the filled extras and the pay screen gets
                                                                             // message 0.
                                                                             Intent c = new Intent(context, SignatureActivity.class);
                                                                             c.putExtras(extras);
                                                                             context.startActivity(c);
                                                                             Message msg = new Message();
                                                                             msg.what = 0;
                                                                             PayActivity.handler.sendMessage(msg);
                                                                         }
                                                                     } else if (transType == 1)
                                                                     {
                                                                         // Balance inquiry: the request is built from the
                                                                         // card fields and from the session values that
                                                                         // onDeviceConnected may have copied into app.
                                                                         BalanceInquiryRequest.BalanceInquiryInput input = new BalanceInquiryRequest.BalanceInquiryInput();
                                                                         input.customerNo = app.getOrderNumber();
                                                                         input.field23 = field23Data;
                                                                         input.field55 = field55Data;
                                                                         input.noUsing20 = "smit";
                                                                         input.pan = pan;
                                                                         input.pin = pinData;
                                                                         input.posSn = app.getSessionToken();
                                                                         // One of two fixed codes is chosen depending on
                                                                         // whether the reply held a PIN. The PIN reply path
                                                                         // further down uses a different pair.
                                                                         if (TextUtils.isEmpty(pinData))
                                                                         {
                                                                             input.psamId = "052";
                                                                         } else
                                                                         {
                                                                             input.psamId = "051";
                                                                         }
                                                                         input.randomKey = "";
                                                                         input.track2 = track2Data;
                                                                         input.expiredDate = "";
                                                                         input.track3 = track3Data;
                                                                         input.userName = app.getOrderId();
                                                                         BalanceInquiryRequest request = new BalanceInquiryRequest(context, input);
                                                                         netTask = new NetAsyncTask(context, request, SmitPosController.this, true, null, null);
                                                                         netTask.startTask();

                                                                         // The pay screen gets message 1 while the inquiry is
                                                                         // in flight; onSuccess later sends it message 0.
                                                                         Message msg = new Message();
                                                                         msg.what = 1;
                                                                         PayActivity.handler.sendMessage(msg);
                                                                     } else if (transType == 2)
                                                                     {
                                                                         // Card verification closes the pay screen step with
                                                                         // message 0, sends the verification request and then
                                                                         // passes the request's message text to the
                                                                         // verification screen as message 3.
                                                                         Message msg = new Message();
                                                                         msg.what = 0;
                                                                         PayActivity.handler.sendMessage(msg);

                                                                         authRequest = new NameListRequest.NameListEntry();
                                                                         authRequest.noUsing20 = "smit";
                                                                         authRequest.pan = pan;
                                                                         authRequest.userName = app.getOrderId();
                                                                         saleRequest = new AuthenticationVerifyRequest.AuthenticationInput();
                                                                         saleRequest.cardNum = pan;
                                                                         saleRequest.cvv = "";
                                                                         saleRequest.idCard = "";
                                                                         saleRequest.name = "";
                                                                         saleRequest.noUsing20 = "smit";
                                                                         saleRequest.phoneNum = "";
                                                                         saleRequest.userName = app.getOrderId();
                                                                         saleRequest.validCode = "";
                                                                         saleRequest.validDate = "";
                                                                         BaseRequest request = new AuthenticationVerifyRequest(context, saleRequest);
                                                                         netTask = new NetAsyncTask(context, request, SmitPosController.this, true, null, null);
                                                                         netTask.startTask();

                                                                         msg = new Message();
                                                                         msg.what = 3;
                                                                         msg.obj = request.getMsg();
                                                                         CardVerifyFragment.uiHandler.sendMessage(msg);
                                                                     }

                                                                 } else if (status.equals("91"))
                                                                 {
                                                                     // 重新开始交易
                                                                     Toast.makeText(context, "读IC卡失败，请重新刷卡", Toast.LENGTH_LONG).show();
                                                                     // Status "91" restarts the read with the stored
                                                                     // values, as "58" and "93" do in the magnetic case.
                                                                     startTransaction(amount, transType, commodityName);
                                                                 } else if (status.equals("99"))
                                                                 {
                                                                     // A cancel during the IC read follows the same rule
                                                                     // as the magnetic case: the pay screen is told only
                                                                     // when isPosDevice is false.
                                                                     Toast.makeText(context, "读IC卡时取消交易", Toast.LENGTH_LONG).show();
                                                                     // 弹出交易取消界面
                                                                     if (!isPosDevice)
                                                                     {
                                                                         if (PayActivity.handler != null)
                                                                         {
                                                                             Message msg = new Message();
                                                                             msg.what = 0;
                                                                             PayActivity.handler.sendMessage(msg);
                                                                         }
                                                                     }
                                                                 } else
                                                                 {
                                                                     // 未知原因，弹出提示窗口
                                                                     Toast.makeText(context, "未知状态：" + status, Toast.LENGTH_LONG).show();
                                                                 }
                                                             }
                                                         } catch (JSONException e)
                                                         {
                                                             e.printStackTrace();
                                                         }
                                                         break;
                                                     // PIN reply, requested by readPin after a magnetic
                                                     // read. It reuses the card fields stored by that
                                                     // read, so the read reply must have arrived first.
                                                     case 16390:
                                                         try
                                                         {
                                                             JSONObject jsonObj = new JSONObject((String) obj);
                                                             String status = jsonObj.getString("status");
                                                             // pin_data is read before status is checked. A reply
                                                             // without it leaves pinData empty, and the status
                                                             // branches below still run, including the cancel handling.
                                                             pinData = jsonObj.optString("pin_data");
                                                             if (status.equals("00"))
                                                             {
                                                                 // The payment branch repeats the IC path's steps:
                                                                 // fill extras, then compare the amount with the
                                                                 // trade limit. Here a non-numeric limit is caught by
                                                                 // the Exception handler below and only printed.
                                                                 if (transType == 0)
                                                                 {
                                                                     extras.putString("pin", pinData);
                                                                     extras.putString("amount", amount.toString());
                                                                     extras.putString("track2", track2Data);
                                                                     if (field55Data == null)
                                                                     {
                                                                         extras.putString("fidfive", "");
                                                                     } else
                                                                     {
                                                                         extras.putString("fidfive", field55Data);
                                                                     }
                                                                     extras.putString("wenty_three", field23Data);
                                                                     extras.putInt("type_card", cardTag);
                                                                     extras.putString("pan", pan);
                                                                     extras.putString("commodity_name", commodityName);
                                                                     float limitAmount = TextUtils.isEmpty(app.getTradeAmount()) ? Float.MAX_VALUE : Float.valueOf(app.getTradeAmount());
                                                                     // 进入实名制验证
                                                                     if (amount > limitAmount)
                                                                     {
                                                                         authRequest = new NameListRequest.NameListEntry();
                                                                         authRequest.noUsing20 = "smit";
                                                                         authRequest.pan = pan;
                                                                         authRequest.userName = app.getOrderId();
                                                                         saleRequest = new AuthenticationVerifyRequest.AuthenticationInput();
                                                                         saleRequest.cardNum = pan;
                                                                         saleRequest.cvv = "";
                                                                         saleRequest.idCard = "";
                                                                         saleRequest.name = "";
                                                                         saleRequest.noUsing20 = "smit";
                                                                         saleRequest.phoneNum = "";
                                                                         saleRequest.userName = app.getOrderId();
                                                                         saleRequest.validCode = "";
                                                                         saleRequest.validDate = "";
                                                                         AuthenticationVerifyRequest request = new AuthenticationVerifyRequest(context, saleRequest);
                                                                         netTask = new NetAsyncTask(context, request, SmitPosController.this, false, null, null);
                                                                         netTask.startTask();

                                                                         Message message = new Message();
                                                                         message.what = 0;
                                                                         SwipeCardFragment.swipeHandler.sendMessage(message);
                                                                     } else
                                                                     {
                                                                         Intent c = new Intent(context, SignatureActivity.class);
                                                                         c.putExtras(extras);
                                                                         context.startActivity(c);
                                                                         Message msg = new Message();
                                                                         msg.what = 0;
                                                                         PayActivity.handler.sendMessage(msg);
                                                                     }
                                                                 } else if (transType == 1)
                                                                 {
                                                                     // The magnetic path sends empty field 23 and field
                                                                     // 55 values instead of the stored ones, and it picks
                                                                     // from its own pair of PIN codes.
                                                                     BalanceInquiryRequest.BalanceInquiryInput input = new BalanceInquiryRequest.BalanceInquiryInput();
                                                                     input.customerNo = app.getOrderNumber();
                                                                     input.field23 = "";
                                                                     input.field55 = "";
                                                                     input.noUsing20 = "smit";
                                                                     input.pan = pan;
                                                                     input.pin = pinData;
                                                                     input.posSn = app.getSessionToken();
                                                                     if (TextUtils.isEmpty(pinData))
                                                                     {
                                                                         input.psamId = "022";
                                                                     } else
                                                                     {
                                                                         input.psamId = "021";
                                                                     }
                                                                     input.randomKey = "";
                                                                     input.track2 = track2Data;
                                                                     input.expiredDate = "";
                                                                     input.track3 = track3Data;
                                                                     input.userName = app.getOrderId();
                                                                     BalanceInquiryRequest request = new BalanceInquiryRequest(context, input);
                                                                     netTask = new NetAsyncTask(context, request, SmitPosController.this, true, null, null);
                                                                     netTask.startTask();
                                                                     Message msg = new Message();
                                                                     msg.what = 1;
                                                                     PayActivity.handler.sendMessage(msg);
                                                                 } else if (transType == 2)
                                                                 {
                                                                     // Card verification after a PIN reply takes the same
                                                                     // steps as the IC path: pay screen message 0, the
                                                                     // request, then message 3 with the request text.
                                                                     Message msg = new Message();
                                                                     msg.what = 0;
                                                                     PayActivity.handler.sendMessage(msg);

                                                                     authRequest = new NameListRequest.NameListEntry();
                                                                     authRequest.noUsing20 = "smit";
                                                                     authRequest.pan = pan;
                                                                     authRequest.userName = app.getOrderId();
                                                                     saleRequest = new AuthenticationVerifyRequest.AuthenticationInput();
                                                                     saleRequest.cardNum = pan;
                                                                     saleRequest.cvv = "";
                                                                     saleRequest.idCard = "";
                                                                     saleRequest.name = "";
                                                                     saleRequest.noUsing20 = "smit";
                                                                     saleRequest.phoneNum = "";
                                                                     saleRequest.userName = app.getOrderId();
                                                                     saleRequest.validCode = "";
                                                                     saleRequest.validDate = "";
                                                                     BaseRequest request = new AuthenticationVerifyRequest(context, saleRequest);
                                                                     netTask = new NetAsyncTask(context, request, SmitPosController.this, true, null, null);
                                                                     netTask.startTask();

                                                                     msg = new Message();
                                                                     msg.what = 3;
                                                                     msg.obj = request.getMsg();
                                                                     CardVerifyFragment.uiHandler.sendMessage(msg);
                                                                 }
                                                             } else if (status.equals("92"))
                                                             {
                                                                 // Timeout "92" and failure "01" only show a toast;
                                                                 // unlike "99", they leave the pay screen as it is.
                                                                 Toast.makeText(context, "读密码超时,交易取消", Toast.LENGTH_LONG).show();
                                                             } else if (status.equals("99"))
                                                             {
                                                                 Toast.makeText(context, "读密码时取消交易", Toast.LENGTH_LONG).show();
                                                                 if (!isPosDevice)
                                                                 {
                                                                     if (PayActivity.handler != null)
                                                                     {
                                                                         Message msg = new Message();
                                                                         msg.what = 0;
                                                                         PayActivity.handler.sendMessage(msg);
                                                                     }
                                                                 }
                                                             } else if (status.equals("01"))
                                                             {
                                                                 Toast.makeText(context, "读密码失败", Toast.LENGTH_LONG).show();
                                                             } else
                                                             {
                                                                 Toast.makeText(context, "未知状态：" + status, Toast.LENGTH_LONG).show();
                                                             }
                                                         } catch (Exception e)
                                                         {
                                                             e.printStackTrace();
                                                         }
                                                         break;
                                                     // Reply 16395 reaches the pay screen whenever its
                                                     // handler exists, whatever isPosDevice is.
                                                     case 16395:
                                                         // 中断交易
                                                         if (PayActivity.handler != null)
                                                         {
                                                             Message msg = new Message();
                                                             msg.what = 0;
                                                             PayActivity.handler.sendMessage(msg);
                                                         }
                                                         Toast.makeText(context, "取消交易", Toast.LENGTH_LONG).show();
                                                         break;
                                                     default:
                                                     }
                                                 }

                                                 // When a scan ends, message 1 is posted after 5
                                                 // seconds and message 2 after 10 seconds. Both end
                                                 // in the rescan prompt built by the constructor's
                                                 // handler, so the prompt is set twice.
                                                 @Override
                                                 public void onScanFinished(List<BluetoothDevice> deviceList)
                                                 {
                                                     Message msg1 = new Message();
                                                     msg1.what = 1;
                                                     handler.sendMessageDelayed(msg1, 5000L);
                                                     Message msg2 = new Message();
                                                     msg2.what = 2;
                                                     handler.sendMessageDelayed(msg2, 10000L);
                                                 }
                                             };

    /**
     * Creates and starts the library object with this listener and builds the handler for scan
     * retries and scan status. The no-argument Handler binds to the calling thread's looper, so
     * construction must happen on a thread that has one, such as the main thread.
     */
    public SmitPosController(final Context _context)
    {
        context = _context;
        app = (MyApplication) context.getApplicationContext();
        // smit is always null on a new instance, so these steps run for every construction.
        if (smit == null)
        {
            smit = new Smit(context, 1, "");
            smit.setOnSmitListener(smitListener);
            smit.start();
        }
        this.handler = new Handler()
        {
            @Override
            public void handleMessage(android.os.Message msg)
            {
                switch (msg.what)
                {
                // Message 0 is the delayed retry from startScan: it makes one more scan attempt.
                // If the library is still not ready, only the text changes, and no further retry
                // is queued.
                case 0:
                    if (smit.scan())
                    {
                        BluetoothFragment.textSheBei.setText("正在扫描设备...");
                        super.handleMessage(msg);
                    } else
                    {
                        BluetoothFragment.textSheBei.setText("未准备就绪，请稍后再试");
                        super.handleMessage(msg);
                    }
                    return;
                // Message 1 marks the end of the scan and then falls through to case 2, so both
                // messages reach the rescan prompt below.
                case 1:
                    try
                    {
                        // Errors from the static view are swallowed, so a missing fragment view
                        // does not stop the handler.
                        BluetoothFragment.textSheBei.setText("扫描结束");
                    } catch (Exception e)
                    {
                    }
                case 2:
                    break;
                default:
                    super.handleMessage(msg);
                    return;
                }
                try
                {
                    // The status text becomes a button that starts a new scan with the name and
                    // action last passed to startScan.
                    BluetoothFragment.textSheBei.setText("点击重新扫描");
                    BluetoothFragment.textSheBei.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            startScan(pendingDeviceName, pendingAction);
                        }
                    });
                } catch (Exception e)
                {
                }
                super.handleMessage(msg);
            }
        };

    }

    /**
     * 释放
     */
    public final void release()
    {
        // Only pending scan retries are removed; the 5- and 10-second messages from onScanFinished
        // stay queued.
        handler.removeMessages(0);
        try
        {
            // Stopping and clearing smit makes any later method that uses it throw, so release
            // belongs at the end of the owner's use of this object.
            if (smit != null)
            {
                smit.stop();
                smit = null;
            }
        } catch (Exception e)
        {

        }
    }

    /**
     * 开始扫描
     * 
     * @param deviceName 要连接的设备名
     * @param action 动作类型
     */
    public void startScan(String deviceName, int action)
    {
        // The name and action are stored before scanning because onFoundDevice, onDeviceConnected
        // and the rescan button read them later.
        pendingDeviceName = deviceName;
        pendingAction = action;
        if (smit.scan())
            BluetoothFragment.textSheBei.setText("正在扫描设备...");
        else
        {
            // If the library is not ready, one retry is queued as message 0 for 2 seconds later.
            Message msg = new Message();
            msg.what = 0;
            // smit未准备完全，延迟2秒重试
            handler.sendMessageDelayed(msg, 2000L);
        }
    }

    /**
     * 开始连接机具
     */
    public void connectDevice()
    {
        // 开始连接
        if (connectedDevice != null)
            smit.connect(connectedDevice);
    }

    /**
     * 断开连接
     */
    public void disconnectDevice()
    {
        // Disconnects by address and clears the field. With no device it does nothing.
        if (connectedDevice != null)
        {
            smit.disconnect(connectedDevice.getAddress());
            connectedDevice = null;
        }
    }

    /**
     * 开始交易 参数type：0代表支付，1代表查余
     * 
     * @param _amount 交易金额
     * @param type 交易类型
     */
    public void startTransaction(Double _amount, int type, String ext)
    {
        // 开通道
        JSONObject localJSONObject = null;
        // Maps the transaction type to the terminal's trade type: 0 gives 1, 1 gives 2, and
        // anything else, 2 included, stays -1.
        int tradeType = -1;
        switch (type)
        {
        case 0:
            tradeType = 1;
            break;
        case 1:
            tradeType = 2;
            break;
        }

        // These are stored before the command goes out, because the read replies and their retries
        // use all three; a retry passes them back in unchanged.
        amount = _amount;
        transType = type;
        commodityName = ext;
        try
        {
            localJSONObject = new JSONObject();
            // For a payment of 12.5, the command text holds amount 12.5 and trade_type 1; a
            // balance query sends 0.0 and 2.
            localJSONObject.put("amount", _amount);
            localJSONObject.put("trade_type", tradeType);
            // Exceptions from building or sending the command are printed and dropped, so a failed
            // start shows nothing on screen.
            this.smit.exec(16389, localJSONObject.toString());
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 读取pin
     */
    public void readPin()
    {
        // 判断是否是双Module设备
        if (!isPosDevice)
        {
            // The PIN command is sent only when isPosDevice is false. Otherwise nothing is
            // requested here, and no PIN reply follows from this call.
            smit.exec(16390, null);
        }
    }

    /**
     * 蓝牙返回交易结果
     *
     * @param bankFlag 银行响应码：00:成功、1：失败
     */
    public void sendBankData(String bankFlag)
    {
        // The flag is put into the JSON text as it is, so "00" gives {"bank_data":"00"}. The
        // callers in this class pass only "00" or "1".
        String str = "{\"bank_data\":\"" + bankFlag + "\"}";
        smit.exec(16398, str);
    }

    public boolean isDeviceConnected()
    {
        // Asks the library directly instead of checking connectedDevice.
        return smit.isConnected();
    }

    public void setExtras(Bundle extras)
    {
        // Must be given a non-null bundle before a payment connects, because the connect and
        // payment paths read and write it without checks.
        this.extras = extras;
    }

    /**
     * Receives every request started here that finished, including ones the server rejected;
     * isSuccess tells the two apart. Balance results go to the balance screen. Verification
     * results go to the swipe or verification screen, depending on transType.
     */
    @Override
    public void onSuccess(BaseRequest httpRequest)
    {
        if (httpRequest instanceof BalanceInquiryRequest)
        {
            // 查询完成
            lastResponseType = 0;
            if (httpRequest.isSuccess())
            {
                BalanceInquiryRequest.BalanceResult balanceResult = ((BalanceInquiryRequest) httpRequest).getBalanceResult();
                // currencyCode carries the outcome flag for the balance screen: "0" on success and
                // "1" on failure. On failure, balance holds the server's message instead of an
                // amount.
                balanceResult.currencyCode = "0";// 查询成功
                // 给pos转发数据
                if (cardTag == 1)
                    sendBankData("00");
                Message msg = new Message();
                msg.what = 0;
                PayActivity.handler.sendMessage(msg);
                Intent intent = new Intent(context, BalanceEnquiryActivtiy.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("balance", balanceResult);
                intent.putExtras(bundle);
                context.startActivity(intent);
            } else if (httpRequest instanceof BalanceInquiryRequest)
            {
                BalanceInquiryRequest.BalanceResult balanceResult = new BalanceInquiryRequest.BalanceResult();
                balanceResult.currencyCode = "1";// 查询失败
                balanceResult.balance = httpRequest.getMsg();
                // 给pos转发数据
                if (cardTag == 1)
                    sendBankData("1");
                Message msg = new Message();
                msg.what = 0;
                PayActivity.handler.sendMessage(msg);
                Intent intent = new Intent(context, BalanceEnquiryActivtiy.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("balance", balanceResult);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        } else if (httpRequest instanceof AuthenticationVerifyRequest)
        {
            lastResponseType = 1;
            // 认证完成
            if (httpRequest.isSuccess())
            {
                // A verified payment goes on to signing with the extras filled during the card
                // read. The swipe screen gets message 1 first, and the pay screen gets message 0
                // after.
                if (transType == 0)
                {
                    Message message = new Message();
                    message.what = 1;
                    SwipeCardFragment.swipeHandler.sendMessage(message);
                    Intent c = new Intent(context, SignatureActivity.class);
                    c.putExtras(extras);
                    context.startActivity(c);
                    Message msg = new Message();
                    msg.what = 0;
                    PayActivity.handler.sendMessage(msg);
                } else if (transType == 2)
                {
                    // A verified card sends its message text to the verification screen as message
                    // 2 and, for card tag 1, the success flag to the terminal.
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = httpRequest.getMsg();
                    CardVerifyFragment.uiHandler.sendMessage(msg);
                    // 给pos转发数据
                    if (cardTag == 1)
                        sendBankData("00");
                }
            } else
            {
                // A rejected payment hands the stored authRequest to the swipe screen and opens
                // the real-name dialog with the server's message and the same extras.
                if (transType == 0)
                {
                    // 实名制验证
                    Message message = new Message();
                    message.what = 1;
                    message.obj = authRequest;
                    SwipeCardFragment.swipeHandler.sendMessage(message);
                    SwipeCardFragment.showRealNameDialog(httpRequest.getMsg(), 0, authRequest, extras);
                } else if (transType == 2)
                {
                    // For a rejected verification, the verification screen gets message 0 and the
                    // swipe screen message 2, both carrying authRequest.
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = authRequest;
                    CardVerifyFragment.uiHandler.sendMessage(msg);

                    // 切换页面
                    Message message = new Message();
                    message.what = 2;
                    message.obj = authRequest;
                    SwipeCardFragment.swipeHandler.sendMessage(message);
                    // 给pos转发数据
                    if (cardTag == 1)
                        sendBankData("00");
                }
            }
        }
    }

    /**
     * Called when a request did not complete. A balance query shows the balance screen with the
     * failure flag and a connection-failed text. Other types send "1" to the terminal for card tag
     * 1 and show a network error on the matching screen.
     */
    @Override
    public void onFailure()
    {
        // 如果是查余，使用活动传递值
        if (transType == 1)
        {
            BalanceInquiryRequest.BalanceResult balanceResult = new BalanceInquiryRequest.BalanceResult();
            balanceResult.currencyCode = "1";// 查询失败
            balanceResult.balance = "连接失败";
            // 给pos转发数据
            if (cardTag == 1)
                sendBankData("1");

            Intent intent = new Intent(context, BalanceEnquiryActivtiy.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("balance", balanceResult);
            intent.putExtras(bundle);
            context.startActivity(intent);
        } else
        {
            // 给pos转发数据
            if (cardTag == 1)
                sendBankData("1");

            if (transType == 0)
                SwipeCardFragment.showNetworkError();
            else if (transType == 2)
            {
                Message msg = new Message();
                msg.what = 3;
                msg.obj = "网络异常，请稍候再试";
                CardVerifyFragment.uiHandler.sendMessage(msg);
            }

        }
    }

    /**
     * A cancelled request needs no handling here; the stored card state stays as it was.
     */
    @Override
    public void onCancel2()
    {
    }
}
