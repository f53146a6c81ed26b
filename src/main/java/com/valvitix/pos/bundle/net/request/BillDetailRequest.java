/*
 * Requests the bills for one owner id and sorts the returned bills by status. parseBody reads the
 * "list" array into BillItem objects. Those with status AUDITING go to auditingBills and those
 * with REJECT go to rejectedBills; any other status is kept in neither list. getBills then joins
 * the two lists, with the auditing bills first.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BillDetailRequest extends BaseRequest {
    private String ownerId;
    /**
     * Holds the last bill parsed, whatever its status. It stays null until parseBody runs or when
     * the list is empty.
     */
    public BillItem currentBill;
    public List<BillItem> auditingBills;
    public List<BillItem> rejectedBills;

    @Override
    public final String getUrl() {
        return baseUrl + "C005BillDetail.action";
    }

    public BillDetailRequest(Context context, String ownerId) {
        super(context);
        this.ownerId = ownerId;
        // The lists are created here, not in parseBody, so parsing twice on one object appends to
        // the earlier results.
        auditingBills = new ArrayList<BillDetailRequest.BillItem>();
        rejectedBills = new ArrayList<BillDetailRequest.BillItem>();
    }

    @Override
    protected final String buildBody() {
        String result = null;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ownerId", this.ownerId);
            result = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    @Override
    protected final boolean parseBody(String body) {
        boolean result = false;
        try {
            JSONObject jsonObject = new JSONObject(body);
            // getJSONArray and each getString throw when a key is missing, so one incomplete bill
            // makes the parse return false. Bills added before it stay in the lists.
            JSONArray array = jsonObject.getJSONArray("list");
            for(int i = 0; i< array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                currentBill = new BillItem();
                currentBill.processInstanceId = object.getString("PROCESS_INSTANCE_ID");
                currentBill.billStatus = object.getString("BILL_STATUS");
                currentBill.id = object.getString("ID");
                currentBill.bankAccountName = object.getString("BANK_ACCOUNT_NAME");
                currentBill.bankAccountNo = object.getString("BANK_ACCOUNT_NO");
                currentBill.city = object.getString("CITY");
                currentBill.openBankName = object.getString("OPEN_BANK_NAME");
                currentBill.ownerId = object.getString("OWNER_ID");
                currentBill.agentNo = object.getString("AGENT_NO");
                currentBill.bankCode = object.getString("BANK_CODE");
                currentBill.alliedBankCode = object.getString("ALLIED_BANK_CODE");
                currentBill.settleAccountType = object.getString("SETTLE_ACCOUNT_TYPE");
                currentBill.fullName = object.getString("FULL_NAME");
                currentBill.remark = object.getString("REMARK");

                // Example: statuses AUDITING, REJECT, AUDITING give two auditing bills and one
                // rejected bill, and currentBill is the second AUDITING bill.
                if("AUDITING".equals(currentBill.billStatus)) {
                    auditingBills.add(currentBill);
                } else if("REJECT".equals(currentBill.billStatus)) {
                    rejectedBills.add(currentBill);
                }
            }
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Holds one bill's string fields, one per upper-case JSON key. Serializable, so instances can
     * be written with Java serialization.
     */
    public static final class BillItem implements Serializable {
        public String processInstanceId;
        public String billStatus;
        public String id;
        public String bankAccountName;
        public String bankAccountNo;
        public String city;
        public String openBankName;
        public String ownerId;
        public String agentNo;
        public String bankCode;
        public String alliedBankCode;
        public String settleAccountType;
        public String fullName;
        public String remark;
    }

    public final List<BillItem> getBills() {
        // Returns a new list, so changing it leaves the stored lists alone, though the BillItem
        // objects are shared. Example: auditing [A, B] and rejected [C] give [A, B, C].
        List<BillItem> bills = new ArrayList<BillItem>(auditingBills);
        for(int i = 0; i < rejectedBills.size(); i++){
            bills.add(rejectedBills.get(i));
        }
        return bills;
    }
}
