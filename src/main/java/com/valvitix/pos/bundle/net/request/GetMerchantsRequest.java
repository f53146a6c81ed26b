/*
 * Fetches the merchants for a user name and customer number and turns each element of merchantList
 * into a MerchantInfo. Each MerchantInfo is appended to a list this instance owns. The list is
 * created in the constructor, so getMerchants never returns null, but it stays empty until
 * parseBody adds entries.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GetMerchantsRequest extends BaseRequest implements
		Serializable {
	private List<MerchantInfo> merchants;

	private String username;
	private String customerNo;

	public GetMerchantsRequest(Context context,String username,String customerNo) {
		super(context);
		this.username=username;
		this.customerNo=customerNo;

		merchants = new ArrayList<MerchantInfo>();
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
			JSONArray list = jobj.getJSONArray("merchantList");
			// Each entry must carry merchantName, posSn, customerNo and isRegistByApp, or
			// getString throws; merchants already added remain while the method returns false.
			for (int i = 0; i < list.length(); i++) {
				JSONObject jsonobj = list.getJSONObject(i);
				MerchantInfo data = new MerchantInfo();
				data.merchantName = jsonobj.getString("merchantName");
				data.posSn = jsonobj.getString("posSn");
				data.customerNo=jsonobj.getString("customerNo");
				// upperLimitFee and fee may be absent or JSON null; they then keep their ""
				// defaults instead of failing the parse.
				if(!jsonobj.isNull("upperLimitFee")){
					data.upperLimitFee=jsonobj.getString("upperLimitFee");
				}
				if(!jsonobj.isNull("fee")){
					data.fee=jsonobj.getString("fee");
				}
				data.isRegistByApp=jsonobj.getString("isRegistByApp");
				// Calling parseBody twice appends a second copy of the entries rather than
				// replacing them.
				merchants.add(data);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@SuppressWarnings("serial")
	@Override
	public String getUrl() {

		return baseUrl + "GetMerchantsNew.action";
	}

	public List<MerchantInfo> getMerchants() {
		return merchants;
	}

	/**
	 * Being an inner class, each MerchantInfo keeps a reference to the request that built it.
	 */
	public final class MerchantInfo implements Serializable {
		public String merchantName = "";
		public String posSn = "";// 商户Sn
		public String isRegistByApp = "";
		public String customerNo="";
		public String upperLimitFee="";
		public String fee="";
	}
}
