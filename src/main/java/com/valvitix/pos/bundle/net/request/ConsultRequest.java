/*
 * Sends a fixed JSON greeting to the Consult endpoint and keeps the sessionId and publicKey that
 * the reply carries. Both getters return null until parseBody has returned true.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import com.pay.boss.util.TripleDes;
import com.valvitix.pos.bundle.utils.ByteEncoder;

import org.json.JSONObject;

public final class ConsultRequest extends BaseRequest {
	private String sessionId;
	private String publicKey;

	public ConsultRequest(Context context) {
		super(context);
	}

	@Override
	protected String buildBody() {
		JSONObject jobj = new JSONObject();
		try {

			jobj.put("consult", "acmepay-app-2015-hello");

		} catch (Exception e) {

			e.printStackTrace();

		}

		String rsaString = "YOUR_TRIPLE_DES_KEY_HERE";
		// The JSON text is encrypted with mode argument 0, and the resulting bytes are encoded.
		byte[] buff = TripleDes.encryptEBC(rsaString, jobj.toString(),
				0);
		// the encrypted form is computed but the plain body is sent
		new String(ByteEncoder.encode(buff));

		String x = jobj.toString();
		// Echoes the body to standard output before returning it.
		System.out.println(x);
		return x;

	}

	@Override
	protected boolean parseBody(String response) {
		try {
			JSONObject jobj = new JSONObject(response);
			// getString throws when a key is missing, so a reply without publicKey can leave
			// sessionId set while the method returns false.
			sessionId = jobj.getString("sessionId");
			publicKey = jobj.getString("publicKey");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	@SuppressWarnings("serial")
	@Override
	public String getUrl() {
	
		return baseUrl + "Consult.action";
	}

	public String getPublicKey() {
		return publicKey;
	}

	public String getSessionId() {
		return sessionId;
	}
}
