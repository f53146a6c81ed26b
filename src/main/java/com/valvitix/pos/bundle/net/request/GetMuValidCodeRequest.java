/*
 * Asks the GetMuValidCode endpoint to issue a code for a user name and an interface type; the
 * content of the reply is ignored.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import org.json.JSONObject;

public final class GetMuValidCodeRequest extends BaseRequest {
	private String username;
	private String interfaceType;

	public GetMuValidCodeRequest(Context context, String username,
			String interfaceType) {
		super(context);
		this.username = username;
		this.interfaceType = interfaceType;
	}

	@Override
	protected String buildBody() {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("username", this.username);
			// interfaceType is passed through unchanged; no value is checked here.
			jobj.put("interfaceType", this.interfaceType);
			return jobj.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected boolean parseBody(String body) {
		// Returns true for any body, so this step never fails on content.
		return true;
	}

	@SuppressWarnings("serial")
	@Override
	public String getUrl() {
			return baseUrl + "GetMuValidCode.action";
	}

}
