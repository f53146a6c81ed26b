/*
 * Queries bank entries by bank code and city code and collects each entry's name and allied bank
 * code into a static list. Because the constructor replaces that list, getBankList returns
 * whatever the most recently constructed instance has parsed. A new instance empties it before its
 * own reply arrives.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FindBankInfoRequest extends BaseRequest {

	private static List<BankInfo> bankList;

	private String bankCode;
	private String cityCode;

	public FindBankInfoRequest(Context context, String bankCode, String cityCode) {
		super(context);
		this.bankCode = bankCode;
		this.cityCode = cityCode;

		// Replaces the shared list, so entries parsed by an earlier instance are no longer
		// reachable through getBankList.
		bankList = new ArrayList<BankInfo>();
	}

	@Override
	protected String buildBody() {
		JSONObject jobj = new JSONObject();
		try {

			jobj.put("bankCode", bankCode);
			jobj.put("cityCode", cityCode);
			return jobj.toString();
		} catch (JSONException e) {

			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected boolean parseBody(String body) {
		try {
			JSONObject jobj = new JSONObject(body);
			JSONArray list = jobj.getJSONArray("list");
			// Entries are appended in reply order; an empty "list" array still returns true and
			// leaves the list empty.
			for (int i = 0; i < list.length(); i++) {
				JSONObject jsonobj = list.getJSONObject(i);
				BankInfo bank = new FindBankInfoRequest.BankInfo();
				bank.name = jsonobj.getString("NAME");
				// A missing NAME or ALLIED_BANK_CODE throws; entries added before it stay in the
				// list while the method returns false.
				bank.allowedBankCode = jsonobj.getString("ALLIED_BANK_CODE");
				bankList.add(bank);
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	@SuppressWarnings("serial")
	@Override
	public String getUrl() {

		return baseUrl + "FindBankInfo.action";
	}

	public static List<BankInfo> getBankList() {
		return bankList;
	}

	/**
	 * As a non-static inner class, each BankInfo holds a reference to the request that created it.
	 */
	public final class BankInfo implements Serializable {
		public String name;// 银行名称
		public String allowedBankCode;
	}
}
