/*
 * Posts a user name, a tel value, an external id and a date-time to SendSign.action. It accepts
 * any reply, because parseBody returns true without reading the body.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import org.json.JSONObject;

public final class SendSignRequest extends BaseRequest {

    /**
     * The fields are public and can be changed after construction; buildBody reads their values at
     * the time it is called.
     */
    public String username;
    public String tel;
    public String externalId;
    public String dateTime;

    public SendSignRequest(Context context, String username,
                           String tel, String externalId, String dateTime) {
        super(context);
        this.username = username;
        this.tel = tel;
        this.externalId = externalId;
        this.dateTime = dateTime;
    }

    @Override
    public final String getUrl() {
        return baseUrl + "SendSign.action";
    }

    @Override
    protected final String buildBody() {
        String result = null;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", this.username);
            jsonObject.put("tel", this.tel);
            jsonObject.put("externalId", this.externalId);
            jsonObject.put("dateTime", this.dateTime);
            result = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    @Override
    protected final boolean parseBody(String body) {
        return true;
    }
}
