/*
 * Sends a user name and identity number to the VerifyIdentityNo endpoint and treats any reply as
 * success.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import org.json.JSONObject;

public final class VerifyIdentityNoRequest extends BaseRequest {
	private String username;
	private String identityNo;

	public VerifyIdentityNoRequest(Context context, String username,
			String identityNo) {
		super(context);
		this.username = username;
		this.identityNo = identityNo;
	}

	@Override
	protected String buildBody() {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("username", this.username);
			jobj.put("identityNo", this.identityNo);
			return jobj.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected boolean parseBody(String body) {

		// Returns true for any body, so the result of the check is not read here.
		return true;
	}

	@SuppressWarnings("serial")
	@Override
	public String getUrl() {
			return baseUrl + "VerifyIdentityNo.action";
	}

}
