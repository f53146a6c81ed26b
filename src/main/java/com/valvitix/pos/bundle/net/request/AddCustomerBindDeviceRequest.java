/*
 * Binds a device, identified by sn, to a customer by sending the three constructor values to
 * AddCustomerBindDevice.action. parseBody accepts any reply, so the result that handleResponse
 * reports is decided by the response code alone.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import org.json.JSONObject;

public final class AddCustomerBindDeviceRequest extends BaseRequest {

    public String username;
    public String city;
    public String sn;


    public AddCustomerBindDeviceRequest(Context context, String username, String city, String sn) {
        super(context);
        this.username = username;
        this.city = city;
        this.sn = sn;
    }

    @Override
    protected String buildBody() {
        String body = null;
        JSONObject json = new JSONObject();
        try {
            json.put("username", username);
            json.put("city", city);
            json.put("sn", sn);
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
        return baseUrl + "AddCustomerBindDevice.action";
    }
}
