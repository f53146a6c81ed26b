/*
 * Sends a user name to the GetValidCode endpoint and accepts any reply.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import org.json.JSONObject;

public final class GetValidCodeRequest extends BaseRequest {
	private String username;

	public GetValidCodeRequest(Context context, String username) {
		super(context) ;
		this.username = username;
	}

	@Override
	protected String buildBody() {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("username", this.username);
			return jobj.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected boolean parseBody(String body) {
		// Accepts every body, empty or not, so a false result never comes from here.
		return true;
	}

	@SuppressWarnings("serial")
	@Override
	public String getUrl() {
			return baseUrl + "GetValidCode.action";
	}

}
