/*
 * Queries the state of one Alipay order. The constructor stores the operator, order number and
 * merchant number, and buildBody sends them as userName, externalId and aLiCustomerNo to
 * ALiPayOrderQuery.action under the shared baseUrl. BaseRequest.handleResponse calls parseBody
 * only for a success code or the accepted orderStatus. parseBody then copies eight reply fields
 * into an ALiPayOrderQueryDetail, which getOrderQueryDetail returns.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class ALiPayOrderQueryRequest extends BaseRequest {
    public String userName;
    public String externalId;
    public String aLiCustomerNo;
    private ALiPayOrderQueryDetail orderQueryDetail;

    public ALiPayOrderQueryRequest(Context context, String operatorId, String orderNo,
                                   String alipayMerchantNo) {
        super(context);
        this.userName = operatorId;
        this.externalId = orderNo;
        this.aLiCustomerNo = alipayMerchantNo;
    }

    @Override
    protected String buildBody() {
        String body = null;
        JSONObject json = new JSONObject();
        // put with a null value drops the key rather than writing null, so a null constructor
        // argument leaves that field out of the body. Any exception here yields a null body, which
        // makes buildParams return null.
        try {
            json.put("userName", userName);
            json.put("externalId", externalId);
            json.put("aLiCustomerNo", aLiCustomerNo);
            body = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body;
    }

    @Override
    protected boolean parseBody(String body) {
        try {
            JSONObject jsn = new JSONObject(body);
            // The detail object is assigned before the reads. A reply missing any of the eight
            // keys therefore leaves a partly filled object behind while parseBody returns false.
            // Unlike the order request, a failed parse here keeps the responseCode the server
            // sent.
            orderQueryDetail = new ALiPayOrderQueryDetail();
            orderQueryDetail.tradeNo = jsn.getString("trade_no");
            orderQueryDetail.externalId = jsn.getString("externalId");
            orderQueryDetail.buyerLogonId = jsn.getString("buyer_logon_id");
            orderQueryDetail.tradeStatus = jsn.getString("trade_status");
            orderQueryDetail.amount = jsn.getString("amount");
            orderQueryDetail.code = jsn.getString("code");
            orderQueryDetail.msg = jsn.getString("msg");
            orderQueryDetail.sendPayDate = jsn.getString("send_pay_date");
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public String getUrl() {
        return baseUrl + "ALiPayOrderQuery.action";
    }

    public ALiPayOrderQueryDetail getOrderQueryDetail() {
        return orderQueryDetail;
    }

    public final class ALiPayOrderQueryDetail implements Serializable {
        public String tradeNo;
        public String externalId;
        public String buyerLogonId;
        public String tradeStatus;
        public String amount;
        public String code;
        public String sendPayDate;
        public String msg;
    }
}
