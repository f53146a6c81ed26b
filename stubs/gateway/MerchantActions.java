package gateway;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The gateway stand-in's merchant account actions: the home figures (QueryBasicInfoNew), the account
 * with its audit status and rates (QueryDetailInfoNew), the merchants (GetMerchantsNew) and their
 * channel rates (CustomerAllInFo); the edit of identity or settlement card after a rejected audit,
 * behind an SMS code (VerifyBankInfoValidCode, UpdateIdentityInfo, UpdateBankInfo);
 * and an approved merchant's settlement card change, which goes to audit as a bill (C005LoadInfo,
 * C00501Add, C005BillDetail, C005RejectCommit). Profiles (audit status, agent, settlement branch)
 * and rates come from stubs/gateway/merchant.json. -Dgateway.auditStatus=S gives every profile that audit status
 * (AUDIT_REJECT to edit); -Dgateway.billAudit=REJECT (or PASS) decides the bills under audit when the
 * app next lists them.
 */
public final class MerchantActions {
	public static final class Profile {
		public String auditStatus = "INIT", auditMsg = "", agentNo = "", openBankName = "", bankCode = "",
				alliedBankCode = "", city = "", cityCode = "";
		/** The SMS code was checked: one edit may follow. */
		boolean verified;
	}

	public static final class Bill {
		public String id, processInstanceId, status = "AUDITING", remark = "", ownerId, agentNo, name, accountNo, openBankName,
				bankCode, alliedBankCode, city, settleAccountType, fullName;
		public Store.Account account;
	}

	static final Map<String, Profile> profiles = new HashMap<String, Profile>();
	/** Per merchant (customerNo): fee, upperLimitFee, quickFee, weChatFee. */
	static final Map<String, JSONObject> rates = new HashMap<String, JSONObject>();
	public static final List<Bill> bills = new ArrayList<Bill>();

	static void install(Gateway gateway) {
		final Store store = gateway.store;
		load("stubs/gateway/merchant.json");

		gateway.register("QueryBasicInfoNew", request -> {
			Store.Account account = request.session.account;
			Store.Merchant merchant = merchant(account, request.get("customerNo"));
			return Gateway.ok("查询成功").put("username", account.phone).put("name", merchant.name).put("posSn", merchant.posSn)
					.put("amount", AccountActions.money(merchant.income)).put("balance", AccountActions.money(account.balance))
					.put("pan", account.pan).put("realName", account.realName).put("systemLimit", account.systemLimit)
					.put("singleExpression", account.singleLimit);
		});

		gateway.register("QueryDetailInfoNew", request -> {
			Store.Account account = request.session.account;
			Store.Merchant merchant = merchant(account, request.get("customerNo"));
			Profile p = profile(account);
			JSONObject rate = rate(merchant);
			return Gateway.ok("查询成功").put("username", account.phone).put("totalAmount", AccountActions.money(merchant.income))
					.put("fee", rate.getString("fee")).put("upperLimitFee", rate.getString("upperLimitFee")).put("pan", account.pan)
					.put("bankInfo", p.openBankName).put("duration", "T+1").put("name", merchant.name).put("posSn", merchant.posSn)
					.put("legalPerson", account.realName).put("identityNo", account.identityNo).put("appAuditStatus", p.auditStatus)
					.put("appAuditMsg", "AUDIT_REJECT".equals(p.auditStatus) ? p.auditMsg : "").put("agentNo", p.agentNo)
					.put("alliedBankCode", p.alliedBankCode).put("cityCode", p.cityCode);
		});

		gateway.register("GetMerchantsNew", request -> {
			JSONArray list = new JSONArray();
			for (Store.Merchant m : request.session.account.merchants) {
				JSONObject rate = rate(m);
				list.put(new JSONObject().put("merchantName", m.name).put("posSn", m.posSn).put("customerNo", m.customerNo)
						.put("fee", rate.getString("fee")).put("upperLimitFee", rate.getString("upperLimitFee")).put("isRegistByApp", "1"));
			}
			return Gateway.ok("查询成功").put("merchantList", list);
		});

		gateway.register("CustomerAllInFo", request -> {
			Store.Account account = request.session.account;
			JSONArray list = new JSONArray();
			for (Store.Merchant m : account.merchants) {
				JSONObject rate = rate(m);
				list.put(new JSONObject().put("merchartName", m.name).put("customerNo", m.customerNo).put("fee", rate.getString("fee"))
						.put("dayLimitAmount", rate.getString("quickFee")).put("duration", "T+1").put("dayLimitBalance", account.systemLimit)
						.put("weChatCustomerFee", rate.getString("weChatFee")).put("userName", account.phone)
						.put("upperLimitFee", rate.getString("upperLimitFee")));
			}
			return Gateway.ok("查询成功").put("mapList", list);
		});

		gateway.register("VerifyBankInfoValidCode", request -> {
			String code = request.get("validCode");
			if (code.isEmpty() || !code.equals(store.codes.get(request.session.account.phone))) {
				return Gateway.answer("02", "验证码错误或已失效");
			}
			store.codes.remove(request.session.account.phone);
			profile(request.session.account).verified = true;
			return Gateway.ok("验证成功");
		});

		gateway.register("UpdateIdentityInfo", request -> {
			Profile p = profile(request.session.account);
			String refused = editRefused(p, "请上传身份证正反面照片", request.get("identityNoImg1"), request.get("identityNoImg2"));
			return refused != null ? Gateway.answer("01", refused) : toAudit(p, "个人信息已提交，请等待审核");
		});

		gateway.register("UpdateBankInfo", request -> {
			Store.Account account = request.session.account;
			Profile p = profile(account);
			String refused = Banks.isCardNumber(request.get("pan")) ? editRefused(p, "请上传手持身份证和手持银行卡照片",
					request.get("identityNoImg1P"), request.get("bankNoImg1P")) : "银行卡号有误";
			if (refused != null) {
				return Gateway.answer("01", refused);
			}
			account.pan = request.get("pan");
			p.openBankName = request.get("bankInfo");
			p.alliedBankCode = request.get("alliedBankCode");
			p.cityCode = request.get("cityCode");
			return toAudit(p, "结算卡信息已提交，请等待审核");
		});

		gateway.register("C005LoadInfo", request -> {
			Store.Account account = request.session.account;
			Profile p = profile(account);
			return Gateway.ok("查询成功").put("customerName", merchant(account, "").name).put("settleAccountType", "1")
					.put("alliedBankCode", p.alliedBankCode).put("bankAccountNo", account.pan).put("openBankName", p.openBankName)
					.put("city", p.city).put("bankCode", p.bankCode).put("bankAccountName", account.realName);
		});

		gateway.register("C00501Add", request -> {
			Store.Account account = request.session.account;
			String refused = billRefused(request);
			if (refused == null && bills.stream().anyMatch(b -> b.account == account)) {
				refused = "已有结算卡变更申请在审核中";
			}
			if (refused != null) {
				return Gateway.answer("01", refused);
			}
			Bill bill = new Bill();
			bill.account = account;
			bill.id = String.valueOf(bills.size() + 1);
			bill.processInstanceId = "P" + System.currentTimeMillis();
			bill.ownerId = request.get("ownerId");
			bill.agentNo = profile(account).agentNo;
			bill.name = request.get("bankAccountName");
			bill.settleAccountType = request.get("settleAccountType");
			bill.fullName = merchant(account, "").name;
			fill(bill, request);
			bills.add(bill);
			return Gateway.ok("提交成功，请等待审核");
		});

		gateway.register("C005BillDetail", request -> {
			JSONArray list = new JSONArray();
			String decision = System.getProperty("gateway.billAudit", "");
			for (Bill b : new ArrayList<Bill>(bills)) {
				if (b.account != request.session.account) {
					continue;
				}
				if ("PASS".equals(decision) && "AUDITING".equals(b.status)) {
					Profile p = profile(b.account);
					b.account.pan = b.accountNo;
					p.openBankName = b.openBankName;
					p.bankCode = b.bankCode;
					p.alliedBankCode = b.alliedBankCode;
					bills.remove(b);
					continue;
				}
				if ("REJECT".equals(decision) && "AUDITING".equals(b.status)) {
					b.status = "REJECT";
					b.remark = "开户证明照片不清晰，请重新提交";
				}
				list.put(new JSONObject().put("PROCESS_INSTANCE_ID", b.processInstanceId).put("BILL_STATUS", b.status).put("ID", b.id)
						.put("BANK_ACCOUNT_NAME", b.name).put("BANK_ACCOUNT_NO", b.accountNo).put("CITY", b.city)
						.put("OPEN_BANK_NAME", b.openBankName).put("OWNER_ID", b.ownerId).put("AGENT_NO", b.agentNo)
						.put("BANK_CODE", b.bankCode).put("ALLIED_BANK_CODE", b.alliedBankCode)
						.put("SETTLE_ACCOUNT_TYPE", b.settleAccountType).put("FULL_NAME", b.fullName).put("REMARK", b.remark));
			}
			return Gateway.ok("查询成功").put("list", list);
		});

		gateway.register("C005RejectCommit", request -> {
			String refused = billRefused(request);
			for (Bill b : bills) {
				if (refused == null && b.account == request.session.account && b.id.equals(request.get("id"))
						&& "REJECT".equals(b.status) && b.processInstanceId.equals(request.get("processInstanceId"))) {
					fill(b, request);
					b.status = "AUDITING";
					b.remark = "";
					return Gateway.ok("重新提交成功，请等待审核");
				}
			}
			return Gateway.answer("01", refused != null ? refused : "没有待重新提交的申请");
		});
	}

	/** An edit needs a rejected audit, a checked SMS code and every photo. */
	private static String editRefused(Profile p, String noPhoto, String... photos) {
		if (!"AUDIT_REJECT".equals(p.auditStatus)) {
			return "该商户当前状态不可进行修改";
		}
		if (!p.verified) {
			return "请先验证手机验证码";
		}
		for (String photo : photos) {
			if (!isPhoto(photo)) {
				return noPhoto;
			}
		}
		return null;
	}

	/** The edit is taken: it waits for the audit, and the next one needs a new code. */
	private static JSONObject toAudit(Profile p, String msg) throws Exception {
		p.verified = false;
		p.auditStatus = "WAIT_AUDIT";
		return Gateway.ok(msg);
	}

	private static String billRefused(Gateway.Request request) {
		if (!Banks.isCardNumber(request.get("bankAccountNo"))) {
			return "银行卡号有误";
		}
		if (request.get("openBankName").isEmpty() || request.get("alliedBankCode").isEmpty()) {
			return "请选择开户网点";
		}
		return isPhoto(request.get("file1")) ? null : "请上传银行卡照片";
	}

	private static void fill(Bill bill, Gateway.Request request) {
		bill.accountNo = request.get("bankAccountNo");
		bill.openBankName = request.get("openBankName");
		bill.bankCode = request.get("bankCode");
		bill.alliedBankCode = request.get("alliedBankCode");
		bill.city = request.get("city");
	}

	/** A JPEG in Base64, as the app sends its photos. */
	static boolean isPhoto(String base64) {
		try {
			byte[] image = Base64.getMimeDecoder().decode(base64);
			return image.length > 2 && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	static Store.Merchant merchant(Store.Account account, String customerNo) {
		for (Store.Merchant m : account.merchants) {
			if (m.customerNo.equals(customerNo)) {
				return m;
			}
		}
		return account.merchants.isEmpty() ? new Store.Merchant() : account.merchants.get(0);
	}

	public static synchronized Profile profile(Store.Account account) {
		Profile p = profiles.get(account.phone);
		if (p == null) {
			p = new Profile();
			profiles.put(account.phone, p);
		}
		return p;
	}

	private static JSONObject rate(Store.Merchant merchant) throws Exception {
		JSONObject rate = rates.get(merchant.customerNo);
		return rate != null ? rate : new JSONObject().put("fee", "0.0060").put("upperLimitFee", "").put("quickFee", "0.0060")
				.put("weChatFee", "0.0038");
	}

	private static void load(String file) {
		try {
			JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
			JSONObject list = data.getJSONObject("profiles");
			for (String phone : list.keySet()) {
				JSONObject o = list.getJSONObject(phone);
				Profile p = new Profile();
				p.auditStatus = System.getProperty("gateway.auditStatus", o.optString("auditStatus", p.auditStatus));
				p.auditMsg = o.optString("auditMsg");
				p.agentNo = o.optString("agentNo");
				p.openBankName = o.optString("openBankName");
				p.bankCode = o.optString("bankCode");
				p.alliedBankCode = o.optString("alliedBankCode");
				p.city = o.optString("city");
				p.cityCode = o.optString("cityCode");
				profiles.put(phone, p);
			}
			JSONObject r = data.getJSONObject("rates");
			for (String customerNo : r.keySet()) {
				rates.put(customerNo, r.getJSONObject(customerNo));
			}
		} catch (Exception e) {
			throw new IllegalStateException("gateway data " + file, e);
		}
	}
}
