package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import org.json.JSONObject;

/**
 * Merchant registration with the four photos (Base64 text) and the place it was sent from.
 */
public final class RegisterRequest extends BaseRequest {
    private String userName;
    private String realName;
    private String identityNo;
    private String pan;
    private String bankInfo;
    private String identityNoImg1P;
    private String bankNoImg1P;
    private String posSn;
    private String address;
    private String city;
    private String identityNoImg1;
    private String identityNoImg2;
    private String alliedBankCode;

    public RegisterRequest(Context context, String userName, String realName, String identityNo,
                           String pan, String bankInfo, String identityNoImg1P, String bankNoImg1P,
                           String posSn, String address, String city, String identityNoImg1,
                           String identityNoImg2, String alliedBankCode) {
        super(context);
        this.userName = userName;
        this.realName = realName;
        this.identityNo = identityNo;
        this.pan = pan;
        this.bankInfo = bankInfo;
        this.identityNoImg1P = identityNoImg1P;
        this.bankNoImg1P = bankNoImg1P;
        this.posSn = posSn;
        this.address = address;
        this.city = city;
        this.identityNoImg1 = identityNoImg1;
        this.identityNoImg2 = identityNoImg2;
        this.alliedBankCode = alliedBankCode;
    }

    @Override
    protected String buildBody() {
        String body = null;
        JSONObject json = new JSONObject();
        try {
            json.put("username", userName);
            json.put("realName", realName);
            json.put("identityNo", identityNo);
            json.put("pan", pan);
            json.put("bankInfo", bankInfo);
            json.put("identityNoImg1P", identityNoImg1P);
            json.put("bankNoImg1P", bankNoImg1P);
            json.put("posSn", posSn);
            json.put("address", address);
            json.put("city", city);
            json.put("identityNoImg1", identityNoImg1);
            json.put("identityNoImg2", identityNoImg2);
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
        return baseUrl + "Register.action";
    }
}
