/*
 * Uploads two identity document images for a user to UpdateIdentityInfo.action, sent with the
 * username. parseBody accepts any reply, so the result depends only on the response code.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import org.json.JSONObject;

public final class UpdateIdentityInfoRequest extends BaseRequest {
    private String userName;
    private String identityNoImg1;
    private String identityNoImg2;

    public UpdateIdentityInfoRequest(Context context, String userName, String identityNoImg1, String identityNoImg2) {
        super(context);
        this.userName = userName;
        this.identityNoImg1 = identityNoImg1;
        this.identityNoImg2 = identityNoImg2;
    }

    @Override
    protected String buildBody() {
        String body = null;
        JSONObject json = new JSONObject();
        try {
            json.put("username", userName);
            // put drops a null image value, so the body then carries only the keys that were set.
            json.put("identityNoImg1", identityNoImg1);
            json.put("identityNoImg2", identityNoImg2);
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
        return baseUrl + "UpdateIdentityInfo.action";
    }
}
