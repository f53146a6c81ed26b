/*
 * Submits changed settlement bank details for a user to UpdateBankInfo.action. The constructor
 * takes the values, and buildBody sends the bank, card, image and code values under the keys
 * below. Any reply is accepted, so handleResponse's result rests on the response code.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import org.json.JSONObject;

public final class UpdateBankInfoRequest extends BaseRequest {
    private String userName;
    private String bankInfo;
    private String pan;
    private String identityNoImg1P;
    private String bankNoImg1P;
    private String extraInfo;
    private String cityCode;
    private String alliedBankCode;


    public UpdateBankInfoRequest(Context context, String userName, String bankInfo, String pan,
                                 String identityNoImg1P, String bankNoImg1P, String extraInfo,
                                 String cityCode, String alliedBankCode) {
        super(context);
        this.userName = userName;
        this.bankInfo = bankInfo;
        this.pan = pan;
        this.identityNoImg1P = identityNoImg1P;
        this.bankNoImg1P = bankNoImg1P;
        this.extraInfo = extraInfo;
        this.cityCode = cityCode;
        this.alliedBankCode = alliedBankCode;
    }

    @Override
    protected String buildBody() {
        String body = null;
        JSONObject json = new JSONObject();
        try {
            // The user key is username in lower case, as in the other profile requests. put drops
            // any null value, so a missing image or code leaves its key out of the body.
            json.put("username", userName);
            json.put("bankInfo", bankInfo);
            json.put("pan", pan);
            json.put("identityNoImg1P", identityNoImg1P);
            json.put("bankNoImg1P", bankNoImg1P);
            json.put("cityCode", cityCode);
            json.put("alliedBankCode", alliedBankCode);
            body = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body;
    }

    @Override
    protected boolean parseBody(String body) {
        return true;
    }

    @Override
    public String getUrl() {
        return baseUrl + "UpdateBankInfo.action";
    }
}
