/*
 * Submits a transaction to DoTrans.action. The caller fills a TransData holder. buildBody copies
 * its fields into JSON, renames some keys, and adds userSn and reserved22 from the constructor.
 * parseBody turns the reply into a TradeRecord, which getResult returns.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import com.valvitix.pos.bundle.ui.trade.TradeQueryFragment.TradeRecord;

import org.json.JSONObject;

public final class TransRequest extends BaseRequest {
    /**
     * Every field defaults to "", so unset fields go out as empty strings. A field set to null is
     * left out, because JSONObject.put with a null value removes the key.
     */
    public static final class TransData {
        public String username = "";
        public String posCati = "";
        public String posSn = "";
        public String psamId = "";
        public String pan = "";
        public String track2 = "";
        public String track3 = "";
        public String pin = "";
        public String currencyType = "";
        public String amount = "";
        public String coordinate = "";
        public String remarks = "";
        public String type = "";
        public String img = "";
        public String sign = "";
        public String randomKey = "";
        public String cardAcceptorId = "";
        public String prdtName = "";
        public String reserved20 = "";
        public String reserved21 = "";

        public String field23 = "";
    }

    private String userSn;
    private String reserved22;
    private TransData transData;

    /**
     * transSn is sent under the key userSn, and reserved22 under noUsing22.
     */
    public TransRequest(Context context, TransData transData, String transSn,
            String reserved22) {
        super(context);
        this.transData = transData;
        this.userSn = transSn;
        this.reserved22 = reserved22;
    }

    @Override
    public final String getUrl() {
        return baseUrl + "DoTrans.action";
    }

    @Override
    protected final String buildBody() {
        String result = null;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", transData.username);
            jsonObject.put("posCati", transData.posCati);
            jsonObject.put("posSn", transData.posSn);
            jsonObject.put("psamId", transData.psamId);
            jsonObject.put("pan", transData.pan);
            jsonObject.put("track2", transData.track2);
            jsonObject.put("track3", transData.track3);
            jsonObject.put("pin", transData.pin);

            // Here the key names differ from the field names: currencyType becomes currency_type,
            // randomKey becomes randomkey, and reserved20 and reserved21 become noUsing20 and
            // noUsing21.
            jsonObject.put("currency_type", transData.currencyType);
            jsonObject.put("amount", transData.amount);
            jsonObject.put("coordinate", transData.coordinate);
            jsonObject.put("remarks", transData.remarks);
            jsonObject.put("type", transData.type);
            jsonObject.put("img", transData.img);
            jsonObject.put("sign", transData.sign);

            jsonObject.put("randomkey", transData.randomKey);

            jsonObject.put("cardAcceptorId", transData.cardAcceptorId);
            jsonObject.put("prdtName", transData.prdtName);

            jsonObject.put("userSn", userSn);

            jsonObject.put("noUsing20", transData.reserved20);
            jsonObject.put("noUsing21", transData.reserved21);
            jsonObject.put("noUsing22", reserved22);

            jsonObject.put("field23", transData.field23);
            result = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    @Override
    protected final boolean parseBody(String body) {

        boolean result;

        try {

            JSONObject jsonObject = new JSONObject(body);

            // A new record is made on each parse. It is left partly filled if a later key is
            // missing.
            tradeResult = new TradeRecord();
            tradeResult.referenceNo = jsonObject.getString("externalId");
            tradeResult.amount = jsonObject.getString("amount");
            tradeResult.tradeDateTime = jsonObject.getString("transTime");
            tradeResult.bankCode = jsonObject.getString("bankInfo");
            tradeResult.merchantName = jsonObject.getString("merchantName");
            tradeResult.merchantNo = jsonObject.getString("merchantNo");
            tradeResult.terminalNo = jsonObject.getString("sn");
            tradeResult.cardNo = jsonObject.getString("pan");
            tradeResult.tradeAddress = jsonObject.getString("coordinate");
            tradeResult.flowNo = jsonObject.getString("orderId");
            // type must be numeric, because getInt throws otherwise.
            tradeResult.payType = jsonObject.getInt("type");
            tradeResult.productName = jsonObject.getString("prdtName");

            // The signature is always null here, whatever the reply holds.
            tradeResult.signature = null;
            tradeResult.tradeResult = jsonObject.getString("status");
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    private TradeRecord tradeResult;

    /**
     * Returns null until parseBody runs.
     */
    public final TradeRecord getResult() {
        return tradeResult;
    }
}
