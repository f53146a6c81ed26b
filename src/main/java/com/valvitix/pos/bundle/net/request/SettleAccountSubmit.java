/*
 * Submits settlement bank account details, either as a new record or as a resubmission, chosen by
 * type. With type 2 the request targets C005RejectCommit and adds processInstanceId, agentNo and
 * id to the body. Any other type targets C00501Add and sends bankAccountName and settleAccountType
 * instead. The reply is not parsed.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import org.json.JSONObject;

public final class SettleAccountSubmit extends BaseRequest
{
	private String ownerId;
	private String bankAccountName;
	private String settleAccountType;
	private String alliedBankCode;
	private String bankAccountNo;
	private String openBankName;
	private String city;
	private String bankCode;
	private String receiptFile;
	private int type;
	private String processInstanceId;
	private String agentNo;
	private String recordId;
	
	/**
	 * Argument order differs from the field order: bankCode comes before city, and type follows
	 * processInstanceId.
	 */
	public SettleAccountSubmit(Context context,String ownerId, String bankAccountName,
			String settleAccountType, String alliedBankCode,
			String bankAccountNo, String openBankName,
			String bankCode, String city, String receiptFile,String processInstanceId,
			int type,String agentNo,String recordId) {
		super(context);
		this.ownerId = ownerId;
		this.bankAccountName = bankAccountName;
		this.settleAccountType = settleAccountType;
		this.alliedBankCode = alliedBankCode;
		this.bankAccountNo = bankAccountNo;
		this.openBankName = openBankName;
		this.bankCode = bankCode;
		this.city = city;
		this.receiptFile = receiptFile;
		this.processInstanceId = processInstanceId;
		this.type = type;
		this.agentNo = agentNo;
		this.recordId = recordId;
	}

	@Override
	protected String buildBody() {
		JSONObject jobj = new JSONObject();
		try {
			
			jobj.put("ownerId", ownerId);
			jobj.put("alliedBankCode", alliedBankCode);
			jobj.put("bankAccountNo", bankAccountNo);
			jobj.put("openBankName", openBankName);
			jobj.put("bankCode", bankCode);
			jobj.put("city", city);
			// The receipt is sent under the key "file1", alongside the fields both paths share.
			jobj.put("file1", receiptFile);
			// type 2 resubmits a rejected record
			if(type == 2){
				// Example: type 2 with recordId "17" yields a body carrying "id":"17",
				// processInstanceId and agentNo, but no bankAccountName or settleAccountType.
				jobj.put("processInstanceId",processInstanceId);
				jobj.put("agentNo", agentNo);
				jobj.put("id", recordId);
			}else{
				jobj.put("bankAccountName", bankAccountName);
				jobj.put("settleAccountType", settleAccountType);
			}
			
			return jobj.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected boolean parseBody(String body) {
		// Returns false for any body.
		return false;
	}

	@SuppressWarnings("serial")
	@Override
	public String getUrl() {
		// Must use the same test as buildBody so that the body shape fits the endpoint; type 0 and
		// type 1 both go to C00501Add.
		if(type != 2){
			return baseUrl + "C00501Add.action";
		}
		return baseUrl + "C005RejectCommit.action";
	}


}
