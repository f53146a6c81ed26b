/*
 * Asks the DeleteNameList endpoint to remove an entry identified by user name and account id; the
 * reply body is not read.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeleteNameListRequest extends BaseRequest {
	private String userName = "";
	private String accountId = "";

	public DeleteNameListRequest(Context context, String accountId,
			String userName) {
		super(context);
		this.accountId = accountId;
		this.userName = userName;
	}

	@Override
	protected String buildBody() {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("userName", userName);
			// The account id goes out under the key "id".
			jobj.put("id", accountId);
			return jobj.toString();
		} catch (JSONException e) {

			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected boolean parseBody(String body) {
		// Returns false for any body, including an empty one.
		return false;

	}

	@SuppressWarnings("serial")
	@Override
	public String getUrl() {

		return baseUrl + "DeleteNameList.action";
	}

}
