/*
 * Looks up a card's type and issuing bank name from the card number in a name-list entry and
 * exposes them as an Info object, which is null until parseBody succeeds.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public final class FindCardTypeRequest extends BaseRequest {
	private Info cardTypeInfo;

	private NameListRequest.NameListEntry cardInfo;

	/**
	 * nle must not be null, because buildBody reads its fields without a check.
	 */
	public FindCardTypeRequest(Context context, NameListRequest.NameListEntry nle) {
		super(context);
		this.cardInfo = nle;
	}

	@Override
	protected String buildBody() {
		JSONObject jobj = new JSONObject();
		try {

			jobj.put("pan", cardInfo.pan);
			// noUsing20 from the entry is forwarded under the same key.
			jobj.put("noUsing20", cardInfo.noUsing20);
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
			// Info is created before the keys are read, so a reply missing bankName leaves a
			// partly filled Info while false is returned.
			cardTypeInfo = new Info();
			cardTypeInfo.cardType = jobj.getString("cardType");
			cardTypeInfo.bankName = jobj.getString("bankName");
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	@SuppressWarnings("serial")
	@Override
	public String getUrl() {

		return baseUrl + "FindCardType.action";
	}

	public Info getCardTypeInfo() {
		return cardTypeInfo;
	}

	public final static class Info {

		/**
		 * pan and remark are not filled by parseBody and keep their empty defaults.
		 */
		public String pan = "";
		public String remark = "";
		public String cardType = "";
		public String bankName = "";

	}

}
