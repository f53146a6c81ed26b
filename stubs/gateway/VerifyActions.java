package gateway;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The gateway stand-in's card-holder verification (ValidCode, AuthenticationVerify, FindCardType),
 * merchant registration with photos (Register) and bank branch lookup (FindBankInfo). The card
 * kinds by number prefix and the bank branches come from stubs/gateway/banks.json
 * (-Dgateway.banks=FILE); the verified cards and the registrations are kept here.
 */
public final class VerifyActions {
	/** The keys the app encrypts card numbers with (DES, hex): its pay screens, MainBBposUtils, ResultFragment. */
	private static final String[] CARD_KEYS = { "25200003", "YOUR_CARD_KEY", "YOUR_ENCRYPTION_KEY" };

	/** Verified cards (the number as the app read it) and their holder's name and ID number. */
	public static final Map<String, String> verified = new ConcurrentHashMap<String, String>();
	/** The latest registration of each account (its phone): the requestData as sent. */
	public static final Map<String, JSONObject> registrations = new ConcurrentHashMap<String, JSONObject>();

	static void install(Gateway gateway) {
		final Store store = gateway.store;
		final JSONObject banks = load(System.getProperty("gateway.banks", "stubs/gateway/banks.json"));

		gateway.register("ValidCode", request -> {
			String phone = request.get("phoneNum").replace(" ", "");
			if (!phone.matches("1\\d{10}")) {
				return Gateway.answer("01", "手机号码格式不正确");
			}
			store.issueCode(phone);
			return Gateway.ok("验证码已发送");
		});

		// Without a code it tells whether the card is verified (the readers ask so before a large
		// payment); with one it verifies the holder.
		gateway.register("AuthenticationVerify", request -> {
			String card = cardText(request.get("cardNum"));
			if (card == null) {
				return Gateway.answer("01", "卡号有误");
			}
			if (request.get("validCode").isEmpty()) {
				return verified.containsKey(card) ? Gateway.ok("该卡已认证") : Gateway.answer("01", "该卡尚未实名认证");
			}
			String phone = request.get("phoneNum").replace(" ", "");
			if (!request.get("validCode").equals(store.codes.get(phone))) {
				return Gateway.answer("02", "验证码错误");
			}
			if (request.get("name").length() < 2 || !isIdNumber(request.get("idCard"))) {
				return Gateway.answer("03", "持卡人姓名或身份证号有误");
			}
			store.codes.remove(phone);
			verified.put(card, request.get("name") + " " + request.get("idCard"));
			return Gateway.ok("认证成功");
		});

		gateway.register("FindCardType", request -> {
			String card = cardText(request.get("pan"));
			JSONArray cards = banks.getJSONArray("cards");
			for (int i = 0; card != null && i < cards.length(); i++) {
				if (card.startsWith(cards.getJSONObject(i).getString("bin"))) {
					return Gateway.ok("识别成功").put("cardType", cards.getJSONObject(i).getString("type"))
							.put("bankName", cards.getJSONObject(i).getString("bank"));
				}
			}
			return Gateway.answer("01", "卡类型识别失败");
		});

		gateway.register("FindBankInfo", request -> {
			JSONArray list = new JSONArray();
			JSONArray branches = banks.getJSONArray("branches");
			for (int i = 0; i < branches.length(); i++) {
				JSONObject branch = branches.getJSONObject(i);
				if (branch.getString("bank").equals(request.get("bankCode")) && branch.getString("city").equals(request.get("cityCode"))) {
					list.put(new JSONObject().put("NAME", branch.getString("name")).put("ALLIED_BANK_CODE", branch.getString("code")));
				}
			}
			return list.length() == 0 ? Gateway.answer("01", "该城市暂无该银行的网点") : Gateway.ok("查询成功").put("list", list);
		});

		// The holder's name and the settlement card become the account's.
		gateway.register("Register", request -> {
			if (request.get("realName").isEmpty() || !isIdNumber(request.get("identityNo"))) {
				return Gateway.answer("01", "姓名或身份证号有误");
			}
			if (!isCardNumber(request.get("pan"))) {
				return Gateway.answer("02", "银行卡号有误");
			}
			for (String photo : new String[] { "identityNoImg1P", "bankNoImg1P", "identityNoImg1", "identityNoImg2" }) {
				if (request.get(photo).isEmpty()) {
					return Gateway.answer("03", "照片不全，请重新拍摄");
				}
			}
			if (!branchCode(banks, request.get("alliedBankCode"))) {
				return Gateway.answer("04", "开户网点有误");
			}
			Store.Account account = request.session.account;
			account.realName = request.get("realName");
			account.pan = request.get("pan");
			registrations.put(account.phone, request.body);
			return Gateway.ok("成功");
		});
	}

	/** The card number as read: plain, or decrypted with one of the app's card keys. */
	static String cardText(String cardNum) {
		if (cardNum.matches("[0-9*]{10,19}")) {
			return cardNum;
		}
		for (String key : CARD_KEYS) {
			try {
				Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes())));
				String text = new String(cipher.doFinal(HexFormat.of().parseHex(cardNum)), StandardCharsets.UTF_8);
				if (text.matches("[0-9*]{10,19}")) {
					return text;
				}
			} catch (Exception e) {
				// not hex, or not this key
			}
		}
		return null;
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

	/** 16 to 19 digits passing the Luhn check. */
	static boolean isCardNumber(String pan) {
		if (!pan.matches("\\d{16,19}")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < pan.length(); i++) {
			int digit = pan.charAt(pan.length() - 1 - i) - '0';
			sum += i % 2 == 0 ? digit : digit * 2 - (digit > 4 ? 9 : 0);
		}
		return sum % 10 == 0;
	}

	private static boolean branchCode(JSONObject banks, String code) throws Exception {
		JSONArray branches = banks.getJSONArray("branches");
		for (int i = 0; i < branches.length(); i++) {
			if (branches.getJSONObject(i).getString("code").equals(code)) {
				return true;
			}
		}
		return false;
	}

	private static JSONObject load(String file) {
		try {
			return new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException("gateway banks " + file, e);
		}
	}
}
