/*
 * Confirms a payment by sending a verification code together with the user name and the externalId
 * of the trade. It then builds a full TradeRecord from the reply, and getResult stays null until a
 * parse reaches it.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import com.valvitix.pos.bundle.ui.trade.TradeQueryFragment.TradeRecord;

import org.json.JSONObject;

public final class ValidateCodeRequest extends BaseRequest {
	private String validCode;
	private String username;
	private String externalId;
	
	private TradeRecord result;

	public ValidateCodeRequest(Context context, String username,
			String validCode, String externalId) {
		super(context);
		this.validCode = validCode;
		this.username = username;
		this.externalId = externalId;
	}

	@Override
	protected String buildBody() {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("username", username);
			// externalId is the key that QuickCardPayRequest reads into referenceNo.
			jobj.put("externalId", externalId);
			jobj.put("validCode", validCode);

			return jobj.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected boolean parseBody(String body) {
		try {
			JSONObject jobj = new JSONObject(body);
			// A fresh record is created on each call; a missing key leaves it partly filled while
			// false is returned.
			result=new TradeRecord();
			// Response keys land in differently named fields (bankInfo to bankCode, pan to
			// cardNo, coordinate to tradeAddress, posRequestId to flowNo); keep both sides
			// aligned.
			result.amount=jobj.getString("amount");
			result.bankCode=jobj.getString("bankInfo");
			result.cardNo=jobj.getString("pan");
			result.tradeAddress=jobj.getString("coordinate");
			result.tradeDateTime=jobj.getString("transTime");
			result.merchantName=jobj.getString("merchantName");
			// referenceNo takes the reply's externalId, as QuickCardPayRequest does.
			result.referenceNo=jobj.getString("externalId");
			result.flowNo=jobj.getString("posRequestId");
			// type is read as an int; a value that cannot be read as a number throws and fails the
			// parse.
			result.payType=jobj.getInt("type");
			result.productName=jobj.getString("prdtName");
			result.merchantNo=jobj.getString("merchantNo");
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	@SuppressWarnings("serial")
	@Override
	public String getUrl() {
		return baseUrl + "ValidateCode.action";
	}

	public TradeRecord getResult() {
		return result;
	}
}
