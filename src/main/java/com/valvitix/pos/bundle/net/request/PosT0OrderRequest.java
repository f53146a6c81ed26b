/*
 * Posts a T0 order to PosT0.action and reads the reply into a TransactionInfo2. The constructor
 * maps its arguments to JSON keys with different names. parseBody copies the server's order fields
 * and adds this request's external and pan values.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import com.valvitix.pos.bundle.ui.home.WithdrawFragment.TransactionInfo2;

import org.json.JSONException;
import org.json.JSONObject;

public final class PosT0OrderRequest extends BaseRequest {

    private String bankNoImg1P;

    @Override
    public final String getUrl() {
        return baseUrl + "PosT0.action";
    }

    /**
     * Mapping: dateTime goes to orderDateTime, status to orderStatus, transId to orderId, cardNo
     * to customerNo and img1 to bankNoImg1P.
     */
    public PosT0OrderRequest(Context context, String pan, String external,
            String img1, String dateTime, String status, String code,
            String transId, String cardNo) {
        super(context);
        this.pan = pan;
        this.external = external;
        this.bankNoImg1P = img1;

        this.orderDateTime = dateTime;
        this.orderStatus3 = status;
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
            jsonObject.put("orderStatus", this.orderStatus3);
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
        try {
            // The object is created before any key is read. A missing key leaves getOrderInfo
            // returning a partly filled object while parseBody returns false.
            orderInfo = new TransactionInfo2();

            JSONObject jsonObject = new JSONObject(body);

            // Every key is required. The reply's code is stored as takePhotoFlag, and
            // orderCreditStatus is stored as withdrawStatus.
            orderInfo.takePhotoFlag = jsonObject.getString("code");

            orderInfo.cardNo = jsonObject.getString("customerNo");
            orderInfo.tradeTime = jsonObject.getString("orderDateTime");
            orderInfo.transactionId = jsonObject.getString("orderId");
            orderInfo.tradeStatus = jsonObject.getString("orderStatus");
            orderInfo.withdrawStatus = jsonObject
                    .getString("orderCreditStatus");
            orderInfo.tradeAmount = jsonObject.getString("amount");

            // These two values come from this request, not from the reply.
            orderInfo.agentNo = this.external;
            orderInfo.ownerId = pan;
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null until parseBody runs.
     */
    public final TransactionInfo2 getOrderInfo() {
        return orderInfo;
    }

    private TransactionInfo2 orderInfo;
    private String pan;
    private String external;
    private String orderDateTime;
    private String orderStatus3;
    private String code;
    private String orderId;
    private String customerNo;

}
