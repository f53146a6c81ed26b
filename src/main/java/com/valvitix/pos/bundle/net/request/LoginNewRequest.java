/*
 * Logs in with a user name and password and stores the account snapshot from the reply. realName
 * and systemLimit are public fields; the other values are reached through getters. Read them only
 * after parseBody has returned true, since they are null before.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import org.json.JSONObject;

public final class LoginNewRequest extends BaseRequest {

	private String username;
	private String password;
	public String realName;
	public String systemLimit;

	private String amount;
	private String balance;
	private String name;
	private String posSn;
	private String pan;
	private String customerNo;
	private String singleExpression;

	public LoginNewRequest(Context context, String username, String password) {
		super(context);
		this.username = username;
		this.password = password;
	}

	@Override
	protected String buildBody() {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("username", this.username);
			// The password is placed in the body exactly as given to the constructor.
			jobj.put("password", this.password);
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
			this.amount = jobj.getString("amount");
			this.balance = jobj.getString("balance");
			this.name = jobj.getString("name");
			// Overwrites the user name that was sent with the one the server returns, so
			// getUsername reflects the reply after a parse.
			this.username = jobj.getString("username");
			this.posSn = jobj.getString("posSn");
			// amount through pan are required; a missing one throws and returns false with the
			// earlier fields already set.
			this.pan = jobj.getString("pan");
			// optString yields "" when a key is absent, so these four fields never fail the parse.
			this.customerNo = jobj.optString("customerNo");
			this.singleExpression = jobj.optString("singleExpression");
			this.realName = jobj.optString("realName");
			this.systemLimit = jobj.optString("systemLimit");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	@SuppressWarnings("serial")
	@Override
	public String getUrl() {
			return baseUrl + "LoginNew.action";
	}

	public String getAmount() {
		return amount;
	}

	public String getUsername() {
		return username;
	}

	public String getBalance() {
		return balance;
	}

	public String getName() {
		return name;
	}

	public String getPosSn() {
		return posSn;
	}

	public String getPan() {
		return pan;
	}

	public String getCustomerNo() {
		return customerNo;
	}

	public String getSingleExpression() {
		return singleExpression;
	}

}
