/*
 * Posts the same JSON keys to the same PosT0.action URL as PosT0OrderRequest, but keeps nothing
 * from the reply, because parseBody returns false for every body.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import org.json.JSONObject;

public final class PosT0PayRequest extends BaseRequest {

    private String bankNoImg1P;
    private String pan;
    private String external;
    private String orderDateTime;
    private String orderStatus2;
    private String code;
    private String orderId;
    private String customerNo;

    @Override
    public final String getUrl() {
        return baseUrl + "PosT0.action";
    }

    /**
     * Mapping: dateTime goes to orderDateTime, status to orderStatus, transId to orderId, cardNo
     * to customerNo and img1 to bankNoImg1P.
     */
    public PosT0PayRequest(Context context, String pan, String external,
            String img1, String dateTime, String status, String code,
            String transId, String cardNo) {
        super(context);
        this.pan = pan;
        this.external = external;
        this.bankNoImg1P = img1;

        this.orderDateTime = dateTime;
        this.orderStatus2 = status;
        this.code = code;
        this.orderId = transId;
        this.customerNo = cardNo;

    }

    @Override
    protected final String buildBody() {
        String result = null;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pan", this.pan);
            jsonObject.put("external", this.external);

            jsonObject.put("orderDateTime", this.orderDateTime);
            jsonObject.put("orderStatus", this.orderStatus2);
            jsonObject.put("code", this.code);
            jsonObject.put("orderId", this.orderId);
            jsonObject.put("customerNo", this.customerNo);
            jsonObject.put("bankNoImg1P", this.bankNoImg1P);
            result = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    @Override
    protected final boolean parseBody(String body) {
        // Returns false for any body, so no reply data is stored.
        return false;
    }
}
