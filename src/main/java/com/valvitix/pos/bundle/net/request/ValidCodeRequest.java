/*
 * Asks ValidCode.action to issue a verification code for a phone number. parseBody always returns
 * false, so handleResponse is false even on a success code, and the outcome has to be read through
 * getCode and isSuccess.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public final class ValidCodeRequest extends BaseRequest {

    private String phoneNum;

    public ValidCodeRequest(Context context, String phoneNum) {
        super(context);
        this.phoneNum = phoneNum;
    }

    @Override
    protected String buildBody() {
        String body = null;
        JSONObject json = new JSONObject();
        try {
            json.put("phoneNum", phoneNum);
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
        return baseUrl + "ValidCode.action";
    }
}
