/*
 * Builds a NameList.action request without a Context. The protected constructor passes null to
 * BaseRequest, and because the class is final, only code in this package can create it.
 */
package com.valvitix.pos.bundle.net.request;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class NameListRequest extends BaseRequest {

    public static final class NameListEntry implements Serializable {
        public String pan = "";
        public String extra = "";
        public String userName = "";
        public String noUsing20 = "";
        public String unused = "";
        public String cardNo = "";
    }

    /**
     * A fresh entry holds empty strings, so pan, userName and noUsing20 are sent as empty values.
     * realName and identityNo stay null here, and put drops null values, so those keys are left
     * out.
     */
    private NameListEntry input = new NameListEntry();
    private String realName;
    private String identityNo;

    @Override
    protected String buildBody() {
        String body = null;
        JSONObject json = new JSONObject();
        try {
            json.put("pan", input.pan);
            json.put("userName", input.userName);
            json.put("noUsing20", input.noUsing20);
            json.put("realName", realName);
            json.put("identityNo", identityNo);
            body = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    @Override
    protected boolean parseBody(String body) {
        return false;
    }

    @Override
    public String getUrl() {
        return baseUrl + "NameList.action";
    }

    protected NameListRequest() {
        super(null);
    }
}
