/*
 * Fetches the cards registered for a user name from FindNameList.action. Each element of the
 * reply's list array becomes a CardInfo, collected in the list that getEntries returns.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FindNameListRequest extends BaseRequest {

    private List<CardInfo> entries;
    private CardInfo currentEntry;
    private String userName = "";

    public FindNameListRequest(Context context, String userName) {
        super(context);
        this.userName = userName;
        // The list is created once here and never cleared, so handling a second reply with the
        // same request appends to the earlier entries.
        entries = new ArrayList<CardInfo>();
    }

    @Override
    protected String buildBody() {
        String body = null;
        JSONObject json = new JSONObject();
        try {
            json.put("userName", userName);
            body = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    @Override
    protected boolean parseBody(String body) {
        try {
            JSONObject obj = new JSONObject(body);
            JSONArray array = obj.getJSONArray("list");
            // Every element needs pan, Id (capital I), status, bankInfo and expireTime. When one
            // is missing, parsing stops and false is returned, but entries added before that
            // element stay in the list. An empty array leaves the list empty and still returns
            // true.
            for (int m = 0; m < array.length(); m++) {
                JSONObject nObj = array.getJSONObject(m);
                currentEntry = new CardInfo();
                currentEntry.pan = nObj.getString("pan");
                currentEntry.id = nObj.getString("Id");
                currentEntry.status = nObj.getString("status");
                currentEntry.bankInfo = nObj.getString("bankInfo");
                currentEntry.expireTime = nObj.getString("expireTime");
                entries.add(currentEntry);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public String getUrl() {
        return baseUrl + "FindNameList.action";
    }

    public List<CardInfo> getEntries() {
        return entries;
    }

    public static final class CardInfo {
        public String pan = "";
        public String id = "";
        public String expireTime = "";
        public String status = "";
        public String bankInfo = "";
    }
}
