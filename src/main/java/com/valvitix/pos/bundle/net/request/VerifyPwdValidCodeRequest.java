/*
 * Sends a user name and a verification code to the VerifyPwdValidCode endpoint and accepts any
 * reply.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import org.json.JSONObject;

public final class VerifyPwdValidCodeRequest extends BaseRequest {
	private String username;
	private String validCode;

	public VerifyPwdValidCodeRequest(Context context, String username,
			String validCode) {
		super(context);
		this.username = username;
		this.validCode = validCode;
	}

	@Override
	protected String buildBody() {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("username", this.username);
			jobj.put("validCode", this.validCode);
			return jobj.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected boolean parseBody(String body) {
		// Returns true even for an empty body, so this step never fails on content.
		return true;
	}

	@SuppressWarnings("serial")
	@Override
	public String getUrl() {
			return baseUrl + "VerifyPwdValidCode.action";
	}

}
