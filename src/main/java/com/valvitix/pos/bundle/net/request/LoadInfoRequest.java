/*
 * Loads an owner's settlement account details and copies them into public fields for the caller to
 * read. All of the fields stay null until parseBody reaches them.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import org.json.JSONObject;

public final class LoadInfoRequest extends BaseRequest {
	private String ownerId;

	public String customerName;// 商户名称
	public String settleAccountType;
	public String alliedBankCode;
	public String bankAccountNo;// 银行账号
	public String openBankName;// 开户银行名称
	public String city;// 开户银行所在市
	public String bankCode;// 账户户所在银行code
	public String bankAccountName;

	public LoadInfoRequest(Context context, String ownerId) {
		super(context);
		this.ownerId = ownerId;
	}

	@Override
	protected String buildBody() {
		JSONObject jobj = new JSONObject();
		try {
			// ownerId is the only value sent.
			jobj.put("ownerId", this.ownerId);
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
			// Every key is required. A missing key throws after the earlier fields are already
			// set, so a false result can leave some fields filled from this reply.
			this.customerName = jobj.getString("customerName");
			this.settleAccountType = jobj.getString("settleAccountType");
			this.alliedBankCode = jobj.getString("alliedBankCode");
			this.bankAccountNo = jobj.getString("bankAccountNo");
			this.openBankName = jobj.getString("openBankName");
			this.city = jobj.getString("city");
			this.bankCode = jobj.getString("bankCode");
			this.bankAccountName = jobj.getString("bankAccountName");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@SuppressWarnings("serial")
	@Override
	public String getUrl() {

		return baseUrl + "C005LoadInfo.action";
	}
}
