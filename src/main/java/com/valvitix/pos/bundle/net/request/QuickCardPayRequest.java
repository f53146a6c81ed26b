/*
 * Submits a quick-card payment. buildBody copies thirteen fields of a QuickCardPayInfo into the
 * JSON body. parseBody wraps the returned externalId in a TradeRecord as its referenceNo.
 * getResult is null until a parse succeeds.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import com.valvitix.pos.bundle.ui.trade.TradeQueryFragment.TradeRecord;

import java.io.Serializable;

import org.json.JSONObject;

public final class QuickCardPayRequest extends BaseRequest {
	private QuickCardPayInfo cardPayInfo;
	private TradeRecord result;

	/**
	 * cp must not be null, because buildBody reads it without a check.
	 */
	public QuickCardPayRequest(Context context, QuickCardPayInfo cp) {
		super(context);
		this.cardPayInfo = cp;
	}

	@Override
	protected String buildBody() {
		JSONObject jobj = new JSONObject();
		try {
			// Fields left null are omitted from the body, because put with a null value removes
			// the key. agentNo and customerNo default to "" and are therefore sent even when left
			// unset.
			jobj.put("username", cardPayInfo.username);
			jobj.put("pan", cardPayInfo.pan);
			jobj.put("cvv", cardPayInfo.cvv);
			jobj.put("expireDate", cardPayInfo.expireDate);
			jobj.put("bankInfo", cardPayInfo.bankInfo);
			jobj.put("uid", cardPayInfo.uid);
			jobj.put("name", cardPayInfo.name);
			jobj.put("tel", cardPayInfo.tel);
			jobj.put("prdtName", cardPayInfo.prdtName);
			jobj.put("amount", cardPayInfo.amount);
			jobj.put("coordinate", cardPayInfo.coordinate);
			jobj.put("agentNo", cardPayInfo.agentNo);
			jobj.put("customerNo", cardPayInfo.customerNo);

			return jobj.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Shared with QueryAllQuickCardsRequest, which fills only bankInfo, pan, name and id; id is
	 * not part of this request's body.
	 */
	public static final class QuickCardPayInfo implements Serializable {
		public String username;
		public String pan;
		public String cvv;
		public String expireDate;
		public String bankInfo;
		public String uid;
		public String name;
		public String tel;
		public String prdtName;
		public String amount;
		public String coordinate;
		public String agentNo = "";
		public String customerNo = "";
		public String id = "";
	}

	@Override
	protected boolean parseBody(String body) {
		try {
			JSONObject jobj = new JSONObject(body);
			// Only referenceNo is set on the record built here.
			result = new TradeRecord();
			result.referenceNo = jobj.getString("externalId");

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@SuppressWarnings("serial")
	@Override
	public String getUrl() {
		return baseUrl + "QuickCardPay.action";
	}

	public static boolean isAvailable() {
		return true;
	}

	public TradeRecord getResult() {
		return result;
	}
}
