/*
 * Loads a merchant's detail record from QueryDetailInfoNew.action, keyed by username and customer
 * number. On a success code, the reply is copied straight into this object's public fields.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import org.json.JSONObject;

public final class QueryDetailInfoRequest extends BaseRequest {
    /**
     * These four start as empty strings and are overwritten by parseBody through optString, which
     * also gives an empty string when the key is missing.
     */
    public String agentNo = "";
    public String upperLimitFee = "";
    public String alliedBankCode = "";
    public String cityCode = "";

    public String userName;
    public String customerNo;

    /**
     * Filled by parseBody; null until a reply is parsed.
     */
    public String totalAmount;
    public String fee;
    public String pan;
    public String bankInfo;
    public String duration;
    public String name;
    public String posSn;
    public String legalPerson;
    public String identityNo;

    public String appAuditStatus;
    public String appAuditMsg;


    public QueryDetailInfoRequest(Context context, String username, String customerNo) {
        super(context);
        this.userName = username;
        this.customerNo = customerNo;
    }
    @Override
    protected String buildBody() {
        String body = null;
        JSONObject json = new JSONObject();
        try {
            json.put("username", userName);
            json.put("customerNo", customerNo);
            body = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body;
    }

    @Override
    protected boolean parseBody(String body) {
        try {
            JSONObject json = new JSONObject(body);
            // These eight reads are required: a missing one throws, parseBody returns false, and
            // the fields read before it keep their new values. userName is replaced by the reply's
            // value.
            userName = json.getString("username");
            totalAmount = json.getString("totalAmount");
            fee = json.getString("fee");
            pan = json.getString("pan");
            bankInfo = json.getString("bankInfo");
            duration = json.getString("duration");
            name = json.getString("name");
            posSn = json.getString("posSn");

            // The remaining fields are optional and become empty strings when absent.
            legalPerson = json.optString("legalPerson");
            identityNo = json.optString("identityNo");

            appAuditStatus = json.optString("appAuditStatus");
            appAuditMsg = json.optString("appAuditMsg");
            upperLimitFee = json.optString("upperLimitFee");

            agentNo = json.optString("agentNo");
            alliedBankCode = json.optString("alliedBankCode");
            cityCode = json.optString("cityCode");

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public String getUrl() {
        return baseUrl + "QueryDetailInfoNew.action";
    }
}
