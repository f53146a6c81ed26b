package gateway;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The gateway stand-in's card-holder verification (ValidCode, AuthenticationVerify), merchant
 * registration with photos (Register) and bank branch lookup (FindBankInfo), against the banks'
 * cards and branches in {@link Banks}; the verified cards and the registrations are kept here.
 */
public final class VerifyActions {
	/** The cards (their numbers) whose holders passed the real-name check. */
	public static final Set<String> verified = ConcurrentHashMap.newKeySet();
	/** The latest registration of each account (its phone): the requestData as sent. */
	public static final Map<String, JSONObject> registrations = new ConcurrentHashMap<String, JSONObject>();

	static void install(Gateway gateway) {
		final Store store = gateway.store;

		gateway.register("ValidCode", request -> {
			String phone = request.get("phoneNum").replace(" ", "");
			if (!phone.matches("1\\d{10}")) {
				return Gateway.answer("01", "手机号码格式不正确");
			}
			store.issueCode(phone);
			return Gateway.ok("验证码已发送");
		});

		// Without the holder's name it tells whether the card's holder has passed (the readers ask so
		// before a large payment). With name, ID number and phone it checks them against the card's
		// bank and passes the card: the holder form (ResultFragment) with the SMS code sent to that
		// phone, the quick payment's card (channel "epos") without one.
		gateway.register("AuthenticationVerify", request -> {
			Banks.Card card = Banks.card(Banks.plain(request.get("cardNum")));
			if (request.get("name").isEmpty()) {
				return card != null && verified.contains(card.pan) ? Gateway.ok("该卡已通过实名认证") : Gateway.answer("02", "该卡尚未实名认证");
			}
			String phone = request.get("phoneNum").replace(" ", "");
			boolean epos = request.get("noUsing20").equals("epos");
			if (!epos && !request.get("validCode").equals(store.codes.get(phone))) {
				return Gateway.answer("03", "验证码错误");
			}
			if (card == null) {
				return Gateway.answer("01", "卡号无效");
			}
			if (!card.name.equals(request.get("name")) || !card.idCard.equalsIgnoreCase(request.get("idCard")) || !card.phone.equals(phone)) {
				return Gateway.answer("04", "持卡人信息与银行预留信息不符");
			}
			if (!epos) {
				store.codes.remove(phone);
			}
			verified.add(card.pan);
			return Gateway.ok("实名认证成功");
		});

		gateway.register("FindBankInfo", request -> {
			JSONArray list = new JSONArray();
			for (JSONObject branch : Banks.branches) {
				if (branch.getString("bank").equals(request.get("bankCode")) && branch.getString("city").equals(request.get("cityCode"))) {
					list.put(new JSONObject().put("NAME", branch.getString("name")).put("ALLIED_BANK_CODE", branch.getString("code")));
				}
			}
			return list.length() == 0 ? Gateway.answer("01", "该城市暂无该银行的网点") : Gateway.ok("查询成功").put("list", list);
		});

		// The holder's name, ID number and the settlement card become the account's.
		gateway.register("Register", request -> {
			if (request.get("realName").isEmpty() || !isIdNumber(request.get("identityNo"))) {
				return Gateway.answer("01", "姓名或身份证号有误");
			}
			if (!Banks.isCardNumber(request.get("pan"))) {
				return Gateway.answer("02", "银行卡号有误");
			}
			for (String photo : new String[] { "identityNoImg1P", "bankNoImg1P", "identityNoImg1", "identityNoImg2" }) {
				if (request.get(photo).isEmpty()) {
					return Gateway.answer("03", "照片不全，请重新拍摄");
				}
			}
			if (!Banks.isBranch(request.get("alliedBankCode"))) {
				return Gateway.answer("04", "开户网点有误");
			}
			Store.Account account = request.session.account;
			account.realName = request.get("realName");
			account.identityNo = request.get("identityNo");
			account.pan = request.get("pan");
			registrations.put(account.phone, request.body);
			return Gateway.ok("成功");
		});
	}

	/** A 15-digit number, or 18 characters whose last is the check digit of the 17 digits before. */
	static boolean isIdNumber(String id) {
		if (id.matches("\\d{15}")) {
			return true;
		}
		if (!id.matches("\\d{17}[\\dxX]")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (id.charAt(i) - '0') * ((1 << (17 - i)) % 11);
		}
		return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
	}
}
