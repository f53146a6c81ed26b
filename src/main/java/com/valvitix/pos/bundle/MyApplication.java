/*
 * Process-wide state for the app: created once per process, it runs AppInitializer, sets up a
 * location client, and holds session, user, merchant, card, trade, refund and payment values as
 * plain fields that screens reach through setters, getters or the public fields themselves. The
 * location listener overwrites latitude, longitude, address and city on each fix. submitOrder
 * sends an order query whose reply reaches onSuccess, which packs it into an OrderInfo and posts
 * it to a screen handler picked by the stored wxKey. No access to these fields is synchronized.
 */
package com.valvitix.pos.bundle;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableStringBuilder;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.ALiPayOrderQueryRequest;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.GetMerchantsRequest;
import com.valvitix.pos.bundle.net.request.QuickCardPayRequest;
import com.valvitix.pos.bundle.ui.home.HomePageActivity;
import com.valvitix.pos.bundle.ui.pay.QrCodePayFragment;
import com.valvitix.pos.bundle.utils.AppInitializer;
import com.valvitix.pos.bundle.utils.AppPreferences;

public class MyApplication extends Application implements NetAsyncTask.NetHttpResponseHandler {
	
    /**
     * Public and null until assigned; clearBluetoothDevice sets it back to null.
     */
    public BluetoothDevice bluetoothDevice;
	/**
	 * Both start as "" so getLocationString returns "," before the first location fix.
	 */
	public String latitude = ""; // 纬度
	public String longitude = ""; // 经度
	public LocationClient locationClient;
	public AppLocationListener locationListener;
	public String address = "";
	public String city = "";
	/**
	 * Also what getLanYaName returns, so setSessionToken changes both.
	 */
	public String sessionToken;
	public String deviceNo;	// 设备号
	
	public String userName;
	public String userId;
	public String password;	//密码
	public String phoneNumber;	//手机号
	public String bankName;
	public SpannableStringBuilder spannableText;
	
	/**
	 * Private and reached only through their setters and getters; terminalId is also returned by
	 * getLanYaDeviceName.
	 */
	private String payerName;
	private String merchantId;
	private String terminalId;
	private String orderId;
	
	/**
	 * Written by setTransactionCallback; no getter exists, so readers use the public field.
	 */
	public GetMerchantsRequest.MerchantInfo transactionCallback;
	public QuickCardPayRequest.QuickCardPayInfo accountCallback;
	
	/**
	 * Starts at -1 before any setPayType call.
	 */
	public int payType = -1;
	
	/**
	 * Trade and card fields start as "" rather than null, so their getters return "" before any
	 * setter runs; orderNumber is also returned by getLanYaIdentify.
	 */
	public String orderNumber = "";
	public String cardNo = "";
	public String cardHolder = "";
	public String cardExpiry = "";
	public String tradeNo = "";
	public String cardCvv = "";
	public String bankCode = "";
	public String bankBranch = "";
	public String bankAccount = "";
	public String recipient = "";
	public String recipientPhone = "";
	public String tradeTime = "";
	public String posRate = "";
	public String tradeType = "";
	public String tradeAmount = "";
	public String remark = "";
	
	/**
	 * Refund fields also start as "".
	 */
	public String refundNo = "";
	public String refundAmount = "";
	
	public Bundle extras;
	
	/**
	 * payNote and payTitle go into the request built by submitOrder; payFlag has a getter, the
	 * other two do not.
	 */
	public String payNote = "";
	public String payTitle = "";
	public String payFlag = "";

	/**
	 * Account, limit and device values that screens set and read. They are null until set.
	 */
	public String accountId;
	public String accountNumber;
	public String bankCityCode;
	public String cityCode;
	public String boundPhone = ""; // "" until QueryDetailInfoNew tells it, as HomeUserInfoFragment expects
	public String businessType;
	public String dailyLimit;
	public String displayName;
	/**
	 * Separate from getLanYaName, getLanYaIdentify and getLanYaDeviceName, which read
	 * sessionToken, orderNumber and terminalId instead of these fields.
	 */
	public String lanYaName2;
	public String lanYaIdentify2;
	public String lanYaDeviceName2;
	public String merchantAccount;
	public String payeeBank;
	public String settlementInterval;
	public String singleLimit;
	public String userDirName;
	public String userInfo;
	public String bluetoothAddress;
	public String consumeAmount;
	public String identityNo;
	public String legalPerson;
	public String productName;
	public String realName;
	public String systemLimit;
	
	/**
	 * Runs once per process before any activity starts: AppInitializer first, then the location
	 * client, built on the application context, with its listener registered.
	 */
	public void onCreate() {
		super.onCreate();
		AppInitializer.getInstance().init(this.getApplicationContext());
		locationClient = new LocationClient(this.getApplicationContext());
		locationListener = new AppLocationListener();
		locationClient.registerLocationListener(locationListener);
	}

	/**
	 * Each fix overwrites all four location fields; a latitude of 31.2 is turned into the string
	 * "31.2" by concatenation with "".
	 */
	public final class AppLocationListener implements BDLocationListener {
		public final void onReceiveLocation(BDLocation location) {
			latitude = "" + location.getLatitude();
			longitude = "" + location.getLongitude();
			address = location.getAddrStr();
			city = location.getCity();
		}
	}

	/**
	 * Also changes what getLanYaName returns.
	 */
	public final void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}
	
	public final void setUserName(String name) {
		this.userName = name;
	}
	
	public final String getPassword()
    {
            return this.password;
    }

    public final void setPassword(String s)
    {
            this.password = s;
    }
	
	public final void setPhoneNumber(String number) {
		this.phoneNumber = number;
	}
	
	public final String getSessionToken() {
		return sessionToken;
	}

	/**
	 * Ignores its argument and always sets bluetoothDevice to null.
	 */
	public final void clearBluetoothDevice(BluetoothDevice device) {
		bluetoothDevice = null;
	}
	
	public final void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	
	public final String getOrderId() {
		return orderId;
	}
	
	public final void setUserId(String userId) {
		this.userId = userId;
	}
	
	/**
	 * Returns userId, the value setUserId stores; there is no separate field behind it.
	 */
	public final String getPan() {
		return userId;
	}
	
	public final void setPayerName(String payerName) {
		this.payerName = payerName;
	}
	
	public final String getPayerName() {
		return payerName;
	}
	
	public final void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}
	
	public final String getMerchantId() {
		return merchantId;
	}
	
	/**
	 * Also changes what getLanYaDeviceName returns.
	 */
	public final void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}
	
	public final String getTerminalId() {
		return terminalId;
	}
	
	public final void setTransactionCallback(GetMerchantsRequest.MerchantInfo transactionCallback) {
		this.transactionCallback = transactionCallback;
	}
	
	public final String getLatitude() {
		return latitude;
	}
	
	public final String getLongitude() {
		return longitude;
	}
	
	public final String getAddress() {
		return address;
	}
	
	public final void setAddress(String address) {
		this.address = address;
	}
	
	public final String getCity() {
		return city;
	}
	
	public final void setCity(String city) {
		this.city = city;
	}
	
	/**
	 * Longitude comes first: with longitude "121.5" and latitude "31.2" it returns "121.5,31.2".
	 */
	public final String getLocationString() {
		return longitude + "," + latitude;
	}
	
	public final int getPayType() {
		return payType;
	}
	
	public final void setPayType(int payType) {
		this.payType = payType;
	}
	
	public final void setDeviceNo(String deviceNo) {
		this.deviceNo = deviceNo;
	}
	
	public final void setBankName(String bankName) {
		this.bankName = bankName;
	}
	
	/**
	 * Stores the builder reference passed in, so later edits to that builder show through
	 * getSpannableText.
	 */
	public final void setSpannableText(SpannableStringBuilder spannableText) {
		this.spannableText = spannableText;
	}
	
	public final SpannableStringBuilder getSpannableText() {
		return spannableText;
	}
	
	public final void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public final String getCardNo() {
		return cardNo;
	}

	public final void setCardHolder(String cardHolder) {
		this.cardHolder = cardHolder;
	}

	public final String getCardHolder() {
		return cardHolder;
	}

	public final void setCardExpiry(String cardExpiry) {
		this.cardExpiry = cardExpiry;
	}

	public final String getCardExpiry() {
		return cardExpiry;
	}

	/**
	 * Also changes what getLanYaIdentify returns.
	 */
	public final void setOrderNumber(String orderNumber) {
		this.orderNumber = orderNumber;
	}

	public final String getOrderNumber() {
		return orderNumber;
	}

	public final void setCardCvv(String cardCvv) {
		this.cardCvv = cardCvv;
	}

	public final String getCardCvv() {
		return cardCvv;
	}

	public final void setBankCode(String bankCode) {
		this.bankCode = bankCode;
	}

	public final String getBankCode() {
		return bankCode;
	}

	public final void setBankBranch(String bankBranch) {
		this.bankBranch = bankBranch;
	}

	public final String getBankBranch() {
		return bankBranch;
	}

	public final void setBankAccount(String bankAccount) {
		this.bankAccount = bankAccount;
	}

	public final String getBankAccount() {
		return bankAccount;
	}

	public final void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public final String getRecipient() {
		return recipient;
	}

	public final void setRecipientPhone(String recipientPhone) {
		this.recipientPhone = recipientPhone;
	}

	public final String getRecipientPhone() {
		return recipientPhone;
	}

	public final void setRemark(String remark) {
		this.remark = remark;
	}

	public final String getRemark() {
		return remark;
	}
	
	public final void setTradeNo(String tradeNo) {
		this.tradeNo = tradeNo;
	}
	
	public final void setTradeTime(String tradeTime) {
		this.tradeTime = tradeTime;
	}

	public final String getTradeTime() {
		return tradeTime;
	}

	public final void setPosRate(String posRate) {
		this.posRate = posRate;
	}

	public final String getPosRate() {
		return posRate;
	}

	public final void setTradeType(String tradeType) {
		this.tradeType = tradeType;
	}

	public final String getTradeType() {
		return tradeType;
	}

	public final void setTradeAmount(String tradeAmount) {
		this.tradeAmount = tradeAmount;
	}

	public final String getTradeAmount() {
		return tradeAmount;
	}
	
	public final void setRefundNo(String refundNo) {
		this.refundNo = refundNo;
	}
	
	public final String getRefundNo() {
		return refundNo;
	}
	
	public final void setRefundAmount(String refundAmount) {
		this.refundAmount = refundAmount;
	}
	
	public final String getRefundAmount() {
		return refundAmount;
	}
	
	public final void setAccountCallback(QuickCardPayRequest.QuickCardPayInfo accountCallback) {
		this.accountCallback = accountCallback;
	}
	 
	public final QuickCardPayRequest.QuickCardPayInfo getAccountCallback() {
		return accountCallback;
	}
	
	/**
	 * Stores the Bundle reference passed in, so later changes to that Bundle show through
	 * getExtras.
	 */
	public final void setExtras(Bundle extrasBundle) {
		this.extras = extrasBundle;
	}
	
	public final Bundle getExtras() {
		return extras;
	}
	
	public final void setPayNote(String payNote) {
		this.payNote = payNote;
	}
	
	public final void setPayTitle(String payTitle) {
		this.payTitle = payTitle;
	}
	
	public final void setPayFlag(String payFlag) {
		this.payFlag = payFlag;
	}
	
	public final String getPayFlag() {
		return payFlag;
	}
	
	/**
	 * No setter exists for accountId; it changes only through the public field.
	 */
	public final String getAccountId() {
		return accountId;
	}

	public final void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public final String getAccountNumber() {
		return accountNumber;
	}

	public final void setBankCityCode(String bankCityCode) {
		this.bankCityCode = bankCityCode;
	}

	public final String getBankCityCode() {
		return bankCityCode;
	}

	public final void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	public final String getCityCode() {
		return cityCode;
	}

	public final void setBoundPhone(String boundPhone) {
		this.boundPhone = boundPhone;
	}

	public final String getBoundPhone() {
		return boundPhone;
	}

	public final void setBusinessType(String businessType) {
		this.businessType = businessType;
	}

	public final String getBusinessType() {
		return businessType;
	}

	/**
	 * dailyLimit, like merchantAccount, userDirName and userInfo below, has a getter but no
	 * setter, so it is null until a screen writes the public field.
	 */
	public final String getDailyLimit() {
		return dailyLimit;
	}

	public final void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public final String getDisplayName() {
		return displayName;
	}

	/** The bound reader as the session holds it: its serial, its merchant's customer number and name. */
	public final String getLanYaName() {
		// These three getters read sessionToken, orderNumber and terminalId, so setSessionToken,
		// setOrderNumber and setTerminalId change what they return.
		return sessionToken;
	}

	public final String getLanYaIdentify() {
		return orderNumber;
	}

	public final String getLanYaDeviceName() {
		return terminalId;
	}

	public final void setLanYaName2(String lanYaName2) {
		this.lanYaName2 = lanYaName2;
	}

	public final String getLanYaName2() {
		return lanYaName2;
	}

	public final void setLanYaIdentify2(String lanYaIdentify2) {
		this.lanYaIdentify2 = lanYaIdentify2;
	}

	public final String getLanYaIdentify2() {
		return lanYaIdentify2;
	}

	public final void setLanYaDeviceName2(String lanYaDeviceName2) {
		this.lanYaDeviceName2 = lanYaDeviceName2;
	}

	public final String getLanYaDeviceName2() {
		return lanYaDeviceName2;
	}

	/** Above it a card payment asks for the holder: the system limit that the login gives. */
	public final String getLargeAmountLimit() {
		// Reads systemLimit, which setSystemLimit writes; null until then.
		return systemLimit;
	}

	public final String getMerchantAccount() {
		return merchantAccount;
	}

	public final void setPayeeBank(String payeeBank) {
		this.payeeBank = payeeBank;
	}

	public final String getPayeeBank() {
		return payeeBank;
	}

	public final void setSettlementInterval(String settlementInterval) {
		this.settlementInterval = settlementInterval;
	}

	public final String getSettlementInterval() {
		return settlementInterval;
	}

	public final void setSingleLimit(String singleLimit) {
		this.singleLimit = singleLimit;
	}

	public final String getSingleLimit() {
		return singleLimit;
	}

	public final String getUserDirName() {
		return userDirName;
	}

	public final String getUserInfo() {
		return userInfo;
	}

	/**
	 * From here to setSystemLimit the setters have no matching getter except systemLimit through
	 * getLargeAmountLimit; the rest are read through the public fields.
	 */
	public final void setBluetoothAddress(String bluetoothAddress) {
		this.bluetoothAddress = bluetoothAddress;
	}

	public final void setConsumeAmount(String consumeAmount) {
		this.consumeAmount = consumeAmount;
	}

	public final void setIdentityNo(String identityNo) {
		this.identityNo = identityNo;
	}

	public final void setLegalPerson(String legalPerson) {
		this.legalPerson = legalPerson;
	}

	public final void setProductName(String productName) {
		this.productName = productName;
	}

	public final void setRealName(String realName) {
		this.realName = realName;
	}

	public final void setSystemLimit(String systemLimit) {
		this.systemLimit = systemLimit;
	}

	public final String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * Queries the order held in orderId with payNote and payTitle; orderId must be set through
	 * setOrderId first or the request is built with null.
	 */
	public final void submitOrder() {
		ALiPayOrderQueryRequest requestData = new ALiPayOrderQueryRequest(this, orderId, payNote, payTitle);
		// This application serves as both context and response handler, so the reply arrives in
		// onSuccess below; getString supplies the progress text.
		NetAsyncTask asyncTask = new NetAsyncTask(this, requestData, this, false, "", getString(R.string.waiting));
		asyncTask.startTask();
	}
	
	/**
	 * Acts only on ALiPayOrderQueryRequest replies; any other request type is ignored.
	 */
	public final void onSuccess(BaseRequest request) {
		if(request instanceof ALiPayOrderQueryRequest) {
			ALiPayOrderQueryRequest request2 = (ALiPayOrderQueryRequest) request;
			if(request.isSuccess()) {
				ALiPayOrderQueryRequest.ALiPayOrderQueryDetail orderQueryDetail = request2.getOrderQueryDetail();
				// wxKey picks the receiver: "2" sends what 1 to QrCodePayFragment.handler, "1"
				// sends what 7 to HomePageActivity.uiHandler, and any other value sends nothing.
				// Both handlers are static fields and must be set before a reply arrives.
				String wxKey = AppPreferences.getInstance(this).getWxKey();
				QrCodePayFragment.OrderInfo orderInfo = new QrCodePayFragment.OrderInfo();
				// Detail fields are copied into OrderInfo one by one as written; status, payTime
				// and payAmount are set to "".
				orderInfo.channel = orderQueryDetail.externalId;
				orderInfo.merchantName = orderQueryDetail.amount;
				orderInfo.product = orderQueryDetail.sendPayDate;
				orderInfo.status = "";
				orderInfo.payTime = "";
				orderInfo.orderNumber = orderQueryDetail.code;
				orderInfo.payAmount = "";
				orderInfo.tradeNo = orderQueryDetail.tradeNo;
				orderInfo.qrUrl = "ZFB";
				orderInfo.remark = "1";
				if("2".equals(wxKey)) {
					Message msg = new Message();
					msg.what = 1;
					msg.obj = orderInfo;
					QrCodePayFragment.handler.sendMessage(msg);	
				} 
				else if("1".equals(wxKey)) {
					Message msg = new Message();
					msg.what = 7;
					msg.obj = orderInfo;
					HomePageActivity.uiHandler.sendMessage(msg);
				}
			} else {
				// On an unsuccessful reply, only code "FAIL" with wxKey "2" is passed on, as a
				// what 3 message with no OrderInfo; every other failure posts nothing.
				if("FAIL".equals(request.getCode())) {
					String wxKey = AppPreferences.getInstance(this).getWxKey();
					if("2".equals(wxKey)) {
						Message msg = new Message();
						msg.what = 3;
						QrCodePayFragment.handler.sendMessage(msg);
					}
				}
			}
		}
	}
	
	/**
	 * Network failure and cancel leave all state unchanged.
	 */
	public final void onFailure() {
		
	}
	
	public final void onCancel2() {
		
	}

}
