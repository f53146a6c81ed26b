/*
 * Asks the update service whether a newer build exists, sending the current version along with
 * fixed system and appName values. It reads back the download url, the advance text, the needed
 * flag and a file name cut from the url.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppUpdateRequest extends BaseRequest {

    public String version;
    public String url;
    public String advance;
    public boolean needed;
    public String fileName;

    public AppUpdateRequest(Context context, String version) {
        super(context);
        this.version = version;
    }

    @Override
    protected String buildBody() {
        String body = null;
        JSONObject json = new JSONObject();
        try {
            json.put("version", version);
            json.put("system", "apk");
            json.put("appName", "payapp");
            body = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body;
    }

    @Override
    protected boolean parseBody(String body) {

        try {
            JSONObject json = new JSONObject(body);
            url = json.getString("url");
            advance = json.getString("advance");
            // part of the url between the last '-' and the last '.'
            fileName = url.substring(url.lastIndexOf("-") + 1, url.lastIndexOf("."));
            needed = json.getBoolean("needed");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public String getUrl() {
        return baseUrl + "UpdateNew.action";
    }

}
