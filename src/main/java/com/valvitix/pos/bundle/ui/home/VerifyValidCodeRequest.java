/*
 * Sends a username and validation code as a JSON body to VerifyBankInfoValidCode.action under
 * baseUrl. parseBody returns true for any response body without reading it.
 */
package com.valvitix.pos.bundle.ui.home;

import android.content.Context;

import com.valvitix.pos.bundle.net.request.BaseRequest;

import org.json.JSONObject;

/**
 * 验证有效码请求
 */
public final class VerifyValidCodeRequest extends BaseRequest {


    private String username, validCode;

    public VerifyValidCodeRequest(Context context, String username, String validCode) {
        super(context);
        this.username = username;
        this.validCode = validCode;
    }

    @Override
    protected boolean parseBody(String body) {
        return true;
    }

    @Override
    protected String buildBody() {
        // Stays null if building the JSON throws; the exception is only printed.
        String body = null;
        JSONObject obj = new JSONObject();

        try {
            obj.put("username", username);
            obj.put("validCode", validCode);
            body = obj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body;
    }

    @Override
    public String getUrl() {
        return baseUrl + "VerifyBankInfoValidCode.action";
    }


}
