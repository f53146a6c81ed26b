/*
 * Sends only a user name to the GetPwd endpoint and accepts any reply.
 */
package com.valvitix.pos.bundle.net.request;

import org.json.JSONObject;

public final class GetPwdRequest extends BaseRequest {
	public String username;

	/**
	 * Passes a null Context to the base class. If username is left null, put drops the key and the
	 * body becomes an empty object.
	 */
	protected GetPwdRequest() {
		super(null);
	}

	@Override
	protected String buildBody() {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("username", username);
			return jobj.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected boolean parseBody(String body) {
		return true;
	}

	@SuppressWarnings("serial")
	@Override
	public String getUrl() {
		return baseUrl + "GetPwd.action";
	}
}
