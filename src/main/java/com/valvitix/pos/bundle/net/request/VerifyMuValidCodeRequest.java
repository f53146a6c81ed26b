/*
 * Sends a username, a verification code and a branch id to NewVerifyMuValidCode.action. parseBody
 * accepts any reply, so whether verification passed is read from the response code.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import org.json.JSONObject;

public final class VerifyMuValidCodeRequest extends BaseRequest {
    private String userName;
    private String validCode;
    private String branchId;


    public VerifyMuValidCodeRequest(Context context, String username, String validCode, String branchId) {
        super(context);
        this.userName = username;
        this.validCode = validCode;
        this.branchId = branchId;
    }

    @Override
    protected String buildBody() {
        String body = null;
        JSONObject json = new JSONObject();
        try {
            // The keys are username, validCode and branchId, and put leaves out any whose value is
            // null.
            json.put("username", userName);
            json.put("validCode", validCode);
            json.put("branchId", branchId);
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
        return baseUrl + "NewVerifyMuValidCode.action";
    }
}
