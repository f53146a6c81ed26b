/*
 * Places a WeChat order: the ten constructor strings are sent unchanged, under keys of the same
 * names, to WeChatOrder.action. On a success code, parseBody fills a
 * QuickPayHomeFragment.MerchantInfo that getWeChatOrder returns. A reply lacking any of the seven
 * keys read is failed with the same code and message that BaseRequest gives an empty reply.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.ui.home.QuickPayHomeFragment;

import org.json.JSONException;
import org.json.JSONObject;

public final class WeChatOrderRequest extends BaseRequest {

    private String userName;
    private String channelId;
    private String amount;
    private String type;
    private String prdtName;
    private String customerNo;
    private String agentNo;
    private String realName;
    private String weChatCustomerNo;
    private String phoneType;

    private QuickPayHomeFragment.MerchantInfo wechatOrder;

    public WeChatOrderRequest(Context context, String userName, String channelId, String amount, String type,
                              String prdtName, String customerNo, String agentNo, String realName,
                              String weChatCustomerNo, String phoneType) {
        super(context);
        this.userName = userName;
        this.channelId = channelId;
        this.amount = amount;
        this.type = type;
        this.prdtName = prdtName;
        this.customerNo = customerNo;
        this.agentNo = agentNo;
        this.realName = realName;
        this.weChatCustomerNo = weChatCustomerNo;
        this.phoneType = phoneType;
    }

    @Override
    protected String buildBody() {
        String body = null;
        JSONObject json = new JSONObject();
        try {
            json.put("userName", userName);
            json.put("channelId", channelId);
            json.put("amount", amount);
            json.put("type", type);
            json.put("prdtName", prdtName);
            json.put("customerNo", customerNo);
            json.put("agentNo", agentNo);
            json.put("realName", realName);
            json.put("weChatCustomerNo", weChatCustomerNo);
            json.put("phoneType", phoneType);
            // put drops null values. Any exception leaves body null, which makes buildParams
            // return null, so no parameters are built.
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
            // The MerchantInfo is assigned before the reads, so after a failed parse
            // getWeChatOrder returns a partly filled object. The reply keys amount, dateTime,
            // code, type, externalId, msg and url are all required.
            wechatOrder = new QuickPayHomeFragment.MerchantInfo();
            wechatOrder.orderNo = jsn.getString("amount");
            wechatOrder.productName = jsn.getString("dateTime");
            wechatOrder.amount = jsn.getString("code");
            wechatOrder.payType = jsn.getString("type");
            wechatOrder.weixinMerchantNo = jsn.getString("externalId");
            wechatOrder.remark = jsn.getString("msg");
            wechatOrder.terminalNo = jsn.getString("url");
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            // An order reply that lacks a field is failed, as an empty reply is.
            responseCode = "2000";
            responseMsg = context.getString(R.string.net_exception);
        }
        return false;
    }

    /**
     * Null until a reply has reached parseBody.
     */
    public QuickPayHomeFragment.MerchantInfo getWeChatOrder() {
        return wechatOrder;
    }

    @Override
    public String getUrl() {
        return baseUrl + "WeChatOrder.action";
    }

}
