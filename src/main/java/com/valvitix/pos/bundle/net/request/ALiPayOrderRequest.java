/*
 * Creates an Alipay order from a QuickPayHomeFragment.PaymentRequest. buildBody maps its fields
 * onto the JSON keys that ALiPayOrder.action takes. parseBody, reached through
 * BaseRequest.handleResponse on a success code, fills an ALiPayOrderDetail that getOrderDetail
 * returns. A reply missing any field is given the same code and message that BaseRequest uses for
 * an empty reply.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.ui.home.QuickPayHomeFragment;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class ALiPayOrderRequest extends BaseRequest {
    public QuickPayHomeFragment.PaymentRequest orderInfo;
    private ALiPayOrderDetail orderDetail;

    public ALiPayOrderRequest(Context context, QuickPayHomeFragment.PaymentRequest orderInfo) {
        super(context);
        this.orderInfo = orderInfo;
    }

    @Override
    protected String buildBody() {
        String body = null;
        JSONObject json = new JSONObject();
        // The JSON keys do not match the PaymentRequest names everywhere: userName takes
        // operatorId, type takes payType, agentNo takes inviteCode and realName takes posNo.
        // orderInfo must be non-null; otherwise the NullPointerException is caught and the body
        // becomes null.
        try {
            json.put("userName", orderInfo.operatorId);
            json.put("prdtName", orderInfo.productName);
            json.put("amount", orderInfo.amount);
            json.put("type", orderInfo.payType);
            json.put("customerNo", orderInfo.customerNo);
            json.put("agentNo", orderInfo.inviteCode);
            json.put("realName", orderInfo.posNo);
            json.put("aLiCustomerNo", orderInfo.aliCustomerNo);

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
            // The detail is assigned before the nine required reads, so after a failed parse
            // getOrderDetail returns a partly filled object rather than null.
            orderDetail = new ALiPayOrderDetail();
            orderDetail.amount = jsn.getString("amount");
            orderDetail.dateTime = jsn.getString("dateTime");
            orderDetail.code = jsn.getString("code");
            orderDetail.type = jsn.getString("type");
            orderDetail.externalId = jsn.getString("externalId");
            orderDetail.prdtName = jsn.getString("prdtName");
            orderDetail.msg = jsn.getString("msg");
            orderDetail.url = jsn.getString("url");
            orderDetail.aLiCustomerNo = jsn.getString("aLiCustomerNo");
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            // An order reply that lacks a field is failed, as an empty reply is.
            responseCode = "2000";
            responseMsg = context.getString(R.string.net_exception);
        }
        return false;
    }

    @Override
    public String getUrl() {
        return baseUrl + "ALiPayOrder.action";
    }

    public ALiPayOrderDetail getOrderDetail() {
        return orderDetail;
    }

    public final class ALiPayOrderDetail implements Serializable {
        public String amount;
        public String dateTime;
        public String code;
        public String type;
        public String externalId;
        public String prdtName;
        public String msg;
        public String url;
        public String aLiCustomerNo;
    }
}
