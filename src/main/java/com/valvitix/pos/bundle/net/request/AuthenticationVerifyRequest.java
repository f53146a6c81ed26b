/*
 * Sends cardholder and card details for verification to AuthenticationVerify.action, with the pay
 * flag held by the application object added as bankName. parseBody returns false unconditionally,
 * so handleResponse reports false even when the code means success. The outcome is read through
 * getCode, getMsg and isSuccess.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import com.valvitix.pos.bundle.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthenticationVerifyRequest extends BaseRequest {

    private AuthenticationInput input;
    private MyApplication app;

    public AuthenticationVerifyRequest(Context context, AuthenticationInput entry) {
        super(context);
        input = entry;
        // The cast requires the application context to be a MyApplication; any other Application
        // type throws ClassCastException here, at construction.
        app = (MyApplication) context.getApplicationContext();
    }

    @Override
    protected String buildBody() {
        String body = null;
        JSONObject json = new JSONObject();
        try {
            json.put("name", input.name);
            json.put("cardNum", input.cardNum);
            json.put("idCard", input.idCard);
            json.put("phoneNum", input.phoneNum);
            json.put("userName", input.userName);
            json.put("noUsing20", input.noUsing20);
            json.put("validCode", input.validCode);
            json.put("cvv", input.cvv);
            json.put("validDate", input.validDate);
            json.put("bankName", app.getPayFlag());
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
        return baseUrl + "AuthenticationVerify.action";
    }

    public static final class AuthenticationInput {
        /**
         * Every field starts as an empty string, so fields the caller never sets are still sent as
         * empty values instead of being left out of the JSON.
         */
        public String name = "";
        public String cardNum = "";
        public String idCard = "";
        public String phoneNum = "";
        public String userName = "";
        public String noUsing20 = "";
        public String validCode = "";
        public String cvv = "";
        public String validDate = "";
    }

}
