/*
 * Refreshes account basics for a user name and customer number, overwriting the public fields from
 * the reply. Every field is read with getString, so any missing key fails the parse.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import org.json.JSONObject;

public final class QueryBasicInfoNewRequest extends BaseRequest {

	public String username;
	public String amount;
	public String balance;
	public String name;
	public String posSn;
	public String pan;
	public String realName;
	public String singleExpression;
	public String systemLimit;

	public String customerNo;

	public QueryBasicInfoNewRequest(Context context, String username,
			String customerNo) {
		super(context);
		this.username = username;
		this.customerNo = customerNo;
	}

	@Override
	protected String buildBody() {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("username", this.username);
			jobj.put("customerNo", this.customerNo);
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

			// username is replaced by the value in the reply, while customerNo keeps the value
			// passed to the constructor.
			this.username = jobj.getString("username");
			this.amount = jobj.getString("amount");
			this.balance = jobj.getString("balance");
			this.name = jobj.getString("name");
			this.posSn = jobj.getString("posSn");
			this.pan = jobj.getString("pan");
			this.realName = jobj.getString("realName");
			this.singleExpression = jobj.getString("singleExpression");
			// Fields set before a missing key keep their new values even though false is returned.
			this.systemLimit = jobj.getString("systemLimit");

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	@SuppressWarnings("serial")
	@Override
	public String getUrl() {
			return baseUrl + "QueryBasicInfoNew.action";
	}

}
