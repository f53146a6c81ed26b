/*
 * Runs a card balance inquiry. The caller fills a BalanceInquiryInput with card track, PIN and
 * terminal data, and buildBody copies all thirteen fields into the body for BalanceInquiry.action.
 * On a success code, parseBody stores the returned balance in a BalanceResult that
 * getBalanceResult returns.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

public final class BalanceInquiryRequest extends BaseRequest {

    private BalanceInquiryInput inputEntry;
    private BalanceResult balanceResult;

    public BalanceInquiryRequest(Context context, BalanceInquiryInput entry) {
        super(context);
        this.inputEntry = entry;
    }

    @Override
    protected String buildBody() {
        String body = null;
        JSONObject json = new JSONObject();
        try {
            json.put("pan", inputEntry.pan);
            json.put("track2", inputEntry.track2);
            json.put("track3", inputEntry.track3);
            json.put("pin", inputEntry.pin);
            json.put("expiredDate", inputEntry.expiredDate);
            json.put("posSn", inputEntry.posSn);
            json.put("noUsing20", inputEntry.noUsing20);
            json.put("userName", inputEntry.userName);
            json.put("customerNo", inputEntry.customerNo);
            json.put("psamId", inputEntry.psamId);
            // The JSON key is randomkey in lower case, while the field is randomKey.
            json.put("randomkey", inputEntry.randomKey);
            json.put("field55", inputEntry.field55);
            json.put("field23", inputEntry.field23);
            body = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body;
    }

    @Override
    protected boolean parseBody(String body) {
        try {
            JSONObject obj = new JSONObject(body);
            // The result object exists before balance is read. A reply without balance therefore
            // leaves a BalanceResult with empty strings, and parseBody returns false. currencyCode
            // is set to "0" whatever the server sends.
            balanceResult = new BalanceResult();
            balanceResult.balance = obj.getString("balance");
            balanceResult.currencyCode = "0";
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Null until a handled response has reached parseBody.
     */
    public BalanceResult getBalanceResult() {
        return balanceResult;
    }

    @Override
    public String getUrl() {
        return baseUrl + "BalanceInquiry.action";
    }

    public static final class BalanceInquiryInput {

        /**
         * All fields default to empty strings, so unset ones are sent as empty values and never
         * omitted.
         */
        public String psamId = "";
        public String pan = "";
        public String customerNo = "";
        public String userName = "";
        public String noUsing20 = "";
        public String posSn = "";
        public String track2 = "";
        public String track3 = "";
        public String expiredDate = "";
        public String pin = "";
        public String randomKey = "";
        public String field55 = "";
        public String field23 = "";
    }

    public static final class BalanceResult implements Serializable {
        public String balance = "";
        public String currencyCode = "";
    }
}
