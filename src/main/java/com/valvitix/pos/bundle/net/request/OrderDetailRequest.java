/*
 * Looks up one trade's details by user name, external id and date-time. buildBody sends those
 * three keys. parseBody turns the JSON reply into a new TradeRecord, which getTradeRecord then
 * returns.
 */
package com.valvitix.pos.bundle.net.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.valvitix.pos.bundle.ui.trade.TradeQueryFragment.TradeRecord;

import org.json.JSONException;
import org.json.JSONObject;

public final class OrderDetailRequest extends BaseRequest {
    private String username;
    private String externalId;
    private String dateTime;

    @Override
    public final String getUrl() {
        return baseUrl + "QueryOrderDetail.action";
    }

    public OrderDetailRequest(Context context, String username, String externalId, String dateTime) {
        super(context);
        this.username = username;
        this.externalId = externalId;
        this.dateTime = dateTime;
    }

    @Override
    protected final String buildBody() {
        String result = null;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", this.username);
            jsonObject.put("externalId", this.externalId);
            jsonObject.put("dateTime", this.dateTime);
            result = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    @SuppressLint("NewApi")
    @Override
    protected final boolean parseBody(String body) {
        boolean result;
        try {
            JSONObject jsonObject = new JSONObject(body);
            // The record is created before any key is read. If a later key is missing,
            // getTradeRecord returns a partly filled record while parseBody returns false.
            tradeRecord = new TradeRecord();

            tradeRecord.terminalNo = jsonObject.getString("sn");
            tradeRecord.tradeAddress = jsonObject.getString("coordinate");
            // type must be numeric, because getInt throws otherwise. transaction_id is the one key
            // read with optString, so when it is missing orderNo becomes "" and the parse does not
            // fail.
            tradeRecord.payType = jsonObject.getInt("type");
            tradeRecord.referenceNo = jsonObject.getString("externalId");
            tradeRecord.cardNo = jsonObject.getString("pan");
            tradeRecord.orderNo = jsonObject.optString("transaction_id");
            // getString returns the text "null" for a JSON null, so that text and an empty value
            // both leave signature null. Any other value is decoded from Base64 with default
            // flags.
            String sign = jsonObject.getString("sign");
            if(TextUtils.isEmpty(sign) || sign.equals("null")) {
                tradeRecord.signature = null;
            } else {
                tradeRecord.signature = Base64.decode(sign.getBytes(), Base64.DEFAULT);
            }
            tradeRecord.tradeResult = jsonObject.getString("status");
            tradeRecord.productName = jsonObject.getString("prdtName");

            tradeRecord.amount = jsonObject.getString("amount");
            tradeRecord.bankCode = jsonObject.getString("bankInfo");
            tradeRecord.tradeDateTime = jsonObject.getString("transTime");
            tradeRecord.merchantName = jsonObject.getString("merchantName");
            tradeRecord.merchantNo = jsonObject.getString("merchantNo");
            tradeRecord.flowNo = jsonObject.getString("orderId");

            tradeRecord.longitude = jsonObject.getString("longitude");
            tradeRecord.latitude = jsonObject.getString("latitude");
            result = true;
        } catch (JSONException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    private TradeRecord tradeRecord;

    /**
     * Returns null until parseBody has run.
     */
    public final TradeRecord getTradeRecord() {
        return tradeRecord;
    }
}
