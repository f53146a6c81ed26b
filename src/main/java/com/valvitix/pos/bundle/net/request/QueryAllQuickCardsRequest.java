/*
 * Lists a user's saved quick-pay cards, building one QuickCardPayInfo per element of the reply's
 * "list" array. Only bankInfo, pan, name and id are filled on each entry.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import com.valvitix.pos.bundle.net.request.QuickCardPayRequest.QuickCardPayInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class QueryAllQuickCardsRequest extends BaseRequest {
	private List<QuickCardPayInfo> quickCards;
	private String username;

	public QueryAllQuickCardsRequest(Context context, String username) {
		super(context);
		this.username = username;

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
		try {
			JSONObject jobj = new JSONObject(body);
			JSONArray list = jobj.getJSONArray("list");
			// The list is created only once "list" is found, so getQuickCards returns null before
			// any parse or when the reply lacks that array. Each parse starts a fresh list.
			this.quickCards = new ArrayList<QuickCardPayInfo>();

			for (int i = 0; i < list.length(); i++) {
				// The cast throws if an element is not an object, which fails the whole parse.
				JSONObject j = (JSONObject) list.get(i);
				QuickCardPayInfo b = new QuickCardPayInfo();
				// bankInfo is optional and becomes "" when absent; pan, name and id are required.
				b.bankInfo = j.optString("bankInfo");
				b.pan = j.getString("pan");
				b.name = j.getString("name");
				b.id = j.getString("id");
				this.quickCards.add(b);

			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public List<QuickCardPayInfo> getQuickCards() {
		return this.quickCards;
	}

	@SuppressWarnings("serial")
	@Override
	public String getUrl() {

		return baseUrl + "QueryAllQuickCards.action";
	}

}
