package gateway;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The gateway stand-in's card actions: binding a reader (AddCustomerBindDevice), card payment
 * (DoTrans, kept in {@link Trades}), balance inquiry (BalanceInquiry), the card's type
 * (FindCardType), the card holder's real-name check (AuthenticationVerify) and the slip by SMS
 * (SendSign). The banks' cards are the "cards" of the data file (pan, pin, balance, bank, bankCode,
 * type, holder name, idCard, phone); card numbers and PINs arrive DES-encrypted with the app's keys,
 * a card read from a chip by its masked number. It also answers, until their areas do, the actions
 * that the pay path passes through (see installPassedThrough).
 */
public final class PayActions {

	/** A bank card as its bank knows it. */
	public static final class Card {
		public String pan, pin, bank, bankCode, type, name, idCard, phone;
		public BigDecimal balance;
	}

	/** A terminal can trade this long after it was bound (the acquirer signs it in meanwhile). */
	static final long SIGN_IN_MILLIS = 30 * 60 * 1000L;
	/** The keys the app encrypts card numbers and PINs with (PasswordInputFragment, MainBBposUtils, ResultFragment, BankCardAddFragment). */
	private static final String[] KEYS = { "25200003", "YOUR_CARD_KEY", "YOUR_ENCRYPTION_KEY", "CARD_KEY" };

	public static Trades trades;
	public static final Map<String, Card> cards = new LinkedHashMap<String, Card>();
	/** The cards whose holders passed the real-name check. */
	public static final Set<String> verified = new HashSet<String>();
	/** Each merchant's fee rate and fee cap, by its customer number. */
	static final Map<String, String[]> fees = new HashMap<String, String[]>();
	/** When each reader was bound, by its serial. */
	public static final Map<String, Long> boundAt = new HashMap<String, Long>();

	static void install(Gateway gateway) {
		final Store store = gateway.store;
		trades = new Trades();
		loadData();
		installPassedThrough(gateway);

		// The serial goes to the account's first merchant that has no reader yet.
		gateway.register("AddCustomerBindDevice", request -> {
			String sn = request.get("sn");
			if (sn.length() < 10) {
				return Gateway.answer("01", "机具号无效");
			}
			for (Store.Account account : store.accounts.values()) {
				for (Store.Merchant merchant : account.merchants) {
					if (merchant.posSn.equals(sn)) {
						return Gateway.answer("01", account == request.session.account ? "该机具已绑定您的商户" : "该机具已被其他商户绑定");
					}
				}
			}
			for (Store.Merchant merchant : request.session.account.merchants) {
				if (merchant.posSn.isEmpty()) {
					merchant.posSn = sn;
					boundAt.put(sn, System.currentTimeMillis());
					return Gateway.ok("绑定成功");
				}
			}
			return Gateway.answer("02", "您的商户已绑定机具");
		});

		// A trade on the merchant's terminal (userSn), paid from the card if its PIN and balance allow.
		gateway.register("DoTrans", request -> {
			Store.Merchant merchant = merchant(request.session.account, request.get("userSn"));
			JSONObject refused = terminalRefuses(merchant);
			if (refused != null) {
				return refused;
			}
			BigDecimal amount;
			try {
				amount = new BigDecimal(request.get("amount"));
			} catch (NumberFormatException e) {
				return Gateway.answer("13", "交易金额无效");
			}
			String pan = plain(request.get("pan"));
			Card card = card(pan);
			Trades.Trade trade = new Trades.Trade();
			trade.phone = request.session.account.phone;
			trade.merchantName = merchant.name;
			trade.merchantNo = merchant.customerNo;
			trade.sn = merchant.posSn;
			trade.pan = mask(card != null ? card.pan : pan);
			trade.bankCode = card != null ? card.bankCode : "unknow";
			trade.amount = amount;
			trade.prdtName = request.get("prdtName");
			trade.coordinate = request.get("coordinate");
			trade.sign = request.get("sign");
			JSONObject answer = cardRefuses(card, request.get("pin"));
			if (answer == null && card.balance.compareTo(amount) < 0) {
				answer = Gateway.answer("51", "余额不足");
			}
			if (answer == null) {
				card.balance = card.balance.subtract(amount);
				merchant.income = merchant.income.add(amount);
				request.session.account.balance = request.session.account.balance.subtract(amount);
				answer = Gateway.ok("交易成功");
			}
			trade.status = answer.getString("code").equals("00") ? "交易成功" : "交易失败";
			trade.message = answer.getString("msg");
			JSONObject result = trades.add(trade).toJson();
			for (Iterator<String> keys = result.keys(); keys.hasNext();) {
				String key = keys.next();
				answer.put(key, result.get(key));
			}
			return answer;
		});

		gateway.register("BalanceInquiry", request -> {
			Store.Merchant merchant = merchant(request.session.account, request.get("posSn"));
			JSONObject refused = terminalRefuses(merchant);
			if (refused == null) {
				Card card = card(plain(request.get("pan")));
				refused = cardRefuses(card, request.get("pin"));
				if (refused == null) {
					return Gateway.ok("查询成功").put("balance", AccountActions.money(card.balance));
				}
			}
			return refused;
		});

		gateway.register("FindCardType", request -> {
			Card card = card(plain(request.get("pan")));
			if (card == null) {
				return Gateway.answer("01", "卡类型识别失败");
			}
			return Gateway.ok("查询成功").put("cardType", card.type).put("bankName", card.bank);
		});

		// Without the holder's name it asks whether the card's holder has passed the check (the
		// readers' large-amount step and card verification); with name, ID, phone and the SMS code
		// sent to that phone (the card-holder form) it checks them against the bank's and passes
		// the card.
		gateway.register("AuthenticationVerify", request -> {
			Card card = card(plain(request.get("cardNum")));
			if (card == null) {
				return Gateway.answer("01", "卡号无效");
			}
			String name = request.get("name");
			if (name.isEmpty()) {
				return verified.contains(card.pan) ? Gateway.ok("该卡已通过实名认证") : Gateway.answer("02", "该卡尚未实名认证");
			}
			String phone = request.get("phoneNum").replace(" ", "");
			if (!request.get("validCode").equals(store.codes.get(phone))) {
				return Gateway.answer("03", "验证码错误");
			}
			if (!card.name.equals(name) || !card.idCard.equalsIgnoreCase(request.get("idCard")) || !card.phone.equals(phone)) {
				return Gateway.answer("04", "持卡人信息与银行预留信息不符");
			}
			verified.add(card.pan);
			return Gateway.ok("实名认证成功");
		});

		gateway.register("SendSign", request -> {
			Trades.Trade trade = trades.find(request.session.account.phone, request.get("externalId"));
			if (trade == null) {
				return Gateway.answer("01", "交易不存在");
			}
			trade.slipSentTo = request.get("tel");
			System.out.println("[gateway] SMS to " + trade.slipSentTo + ": slip of trade " + trade.externalId + ", "
					+ trade.merchantName + ", " + trade.pan + ", " + AccountActions.money(trade.amount) + " 元, " + trade.status);
			return Gateway.ok("发送成功");
		});
	}

	/**
	 * Actions the pay path passes through that other areas own (the merchant list with its fees, the
	 * account's details before a large amount, the home figures after a trade, the SMS code of the
	 * card-holder form): answered here only while no other area's class answers them.
	 */
	private static void installPassedThrough(Gateway gateway) {
		final Store store = gateway.store;
		gateway.registerIfAbsent("GetMerchantsNew", request -> {
			JSONArray list = new JSONArray();
			for (Store.Merchant merchant : request.session.account.merchants) {
				String[] fee = fees.getOrDefault(merchant.customerNo, new String[] { "", "" });
				list.put(new JSONObject().put("merchantName", merchant.name).put("posSn", merchant.posSn)
						.put("customerNo", merchant.customerNo).put("isRegistByApp", "1").put("fee", fee[0]).put("upperLimitFee", fee[1]));
			}
			return Gateway.ok("查询成功").put("merchantList", list);
		});
		gateway.registerIfAbsent("QueryDetailInfoNew", request -> {
			Store.Account account = request.session.account;
			Store.Merchant merchant = merchantOf(account, request.get("customerNo"));
			Card card = card(account.pan);
			return Gateway.ok("查询成功").put("username", account.phone).put("totalAmount", AccountActions.money(merchant.income))
					.put("fee", fees.getOrDefault(merchant.customerNo, new String[] { "" })[0]).put("pan", account.pan)
					.put("bankInfo", card == null ? "" : card.bank).put("duration", "").put("name", merchant.name)
					.put("posSn", merchant.posSn).put("legalPerson", account.realName).put("identityNo", card == null ? "" : card.idCard);
		});
		gateway.registerIfAbsent("QueryBasicInfoNew", request -> {
			Store.Account account = request.session.account;
			Store.Merchant merchant = merchantOf(account, request.get("customerNo"));
			return Gateway.ok("查询成功").put("username", account.phone).put("amount", AccountActions.money(merchant.income))
					.put("balance", AccountActions.money(account.balance)).put("name", merchant.name).put("posSn", merchant.posSn)
					.put("pan", account.pan).put("realName", account.realName).put("singleExpression", account.singleLimit)
					.put("systemLimit", account.systemLimit);
		});
		gateway.registerIfAbsent("ValidCode", request -> {
			store.issueCode(request.get("phoneNum").replace(" ", ""));
			return Gateway.ok("验证码已发送");
		});
	}

	/** The account's merchant of this customer number, else its first. */
	private static Store.Merchant merchantOf(Store.Account account, String customerNo) {
		Store.Merchant merchant = account.merchants.isEmpty() ? new Store.Merchant() : account.merchants.get(0);
		for (Store.Merchant m : account.merchants) {
			merchant = m.customerNo.equals(customerNo) ? m : merchant;
		}
		return merchant;
	}

	private static Store.Merchant merchant(Store.Account account, String sn) {
		for (Store.Merchant merchant : account.merchants) {
			if (!merchant.posSn.isEmpty() && merchant.posSn.equals(sn)) {
				return merchant;
			}
		}
		return null;
	}

	private static JSONObject terminalRefuses(Store.Merchant merchant) throws Exception {
		if (merchant == null) {
			return Gateway.answer("03", "终端未绑定本商户");
		}
		Long bound = boundAt.get(merchant.posSn);
		if (bound != null && System.currentTimeMillis() - bound < SIGN_IN_MILLIS) {
			return Gateway.answer("A0", "终端未签到");
		}
		return null;
	}

	private static JSONObject cardRefuses(Card card, String pin) throws Exception {
		if (card == null) {
			return Gateway.answer("14", "无效卡号");
		}
		if (!card.pin.equals(plain(pin))) {
			return Gateway.answer("55", "密码错误");
		}
		return null;
	}

	/** The card of this number; a masked number (digits kept at both ends) matches by its digits. */
	static Card card(String pan) {
		if (pan == null) {
			return null;
		}
		for (Card card : cards.values()) {
			if (card.pan.length() == pan.length() && card.pan.matches(pan.replace("*", "\\d"))) {
				return card;
			}
		}
		return null;
	}

	/** A card number or PIN as sent, decrypted if it came encrypted; null if no key gives one. */
	static String plain(String value) {
		if (value.matches("[0-9*]+")) {
			return value;
		}
		for (String key : KEYS) {
			try {
				Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes())));
				String text = new String(cipher.doFinal(hex(value)), StandardCharsets.UTF_8);
				if (text.matches("[0-9*]+")) {
					return text;
				}
			} catch (Exception e) {
				// not this key
			}
		}
		return null;
	}

	static String mask(String pan) {
		return pan == null ? "" : pan.length() < 10 ? pan : pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4);
	}

	private static byte[] hex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/** The cards and the merchants' fees of the data file. */
	private static void loadData() {
		String file = System.getProperty("gateway.data", "stubs/gateway/gateway.json");
		try {
			JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
			JSONArray accounts = data.getJSONArray("accounts");
			for (int i = 0; i < accounts.length(); i++) {
				JSONArray merchants = accounts.getJSONObject(i).optJSONArray("merchants");
				for (int j = 0; merchants != null && j < merchants.length(); j++) {
					JSONObject m = merchants.getJSONObject(j);
					fees.put(m.getString("customerNo"), new String[] { m.optString("fee"), m.optString("upperLimitFee") });
				}
			}
			JSONArray list = data.optJSONArray("cards");
			for (int i = 0; list != null && i < list.length(); i++) {
				JSONObject c = list.getJSONObject(i);
				Card card = new Card();
				card.pan = c.getString("pan");
				card.pin = c.getString("pin");
				card.balance = new BigDecimal(c.getString("balance"));
				card.bank = c.getString("bank");
				card.bankCode = c.getString("bankCode");
				card.type = c.getString("type");
				card.name = c.getString("name");
				card.idCard = c.getString("idCard");
				card.phone = c.getString("phone");
				cards.put(card.pan, card);
			}
		} catch (Exception e) {
			throw new IllegalStateException("gateway data " + file, e);
		}
	}
}
