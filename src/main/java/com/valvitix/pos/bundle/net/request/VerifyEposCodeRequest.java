/*
 * Checks an agent number and branch id against VerifyEposCode.action and accepts any reply body,
 * leaving success to the response code.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import org.json.JSONObject;

public final class VerifyEposCodeRequest extends BaseRequest {
    private String branchId;
    private String agentNo;

    /**
     * The constructor takes agentNo before branchId, the reverse of the order in which the fields
     * and JSON keys are written.
     */
    public VerifyEposCodeRequest(Context context, String agentNo, String branchId) {
        super(context);
        this.branchId = branchId;
        this.agentNo = agentNo;
    }

    @Override
    protected String buildBody() {
        String body = null;
        JSONObject json = new JSONObject();
        try {
            json.put("branchId", branchId);
            json.put("agentNo", agentNo);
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
        return baseUrl + "VerifyEposCode.action";
    }
}
