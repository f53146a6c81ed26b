/*
 * Posts an agent value, a date-time and a user name to AppT0.action and keeps nothing from the
 * reply.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import org.json.JSONObject;

public final class AppT0Request extends BaseRequest {

    public AppT0Request(Context context, String t0Agent, String dateTime,
            String username) {
        super(context);
        this.external = t0Agent;
        this.dateTime = dateTime;
        this.userName = username;
    }

    private String external;

    private String dateTime;

    private String userName;

    @Override
    public final String getUrl() {
        return baseUrl + "AppT0.action";
    }

    @Override
    protected final String buildBody() {
        // The JSON keys are external, dateTime and userName. null is returned if building the JSON
        // throws.
        String result = null;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("external", this.external);
            jsonObject.put("dateTime", this.dateTime);
            jsonObject.put("userName", this.userName);
            result = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    @Override
    protected final boolean parseBody(String body) {
        // Returns false for every body, so no reply data is stored.
        return false;
    }
}
