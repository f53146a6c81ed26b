package gateway;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The gateway stand-in's card reader actions: binding a reader (AddCustomerBindDevice), card payment
 * (DoTrans, kept in {@link Trades}), balance inquiry (BalanceInquiry), the card's type (FindCardType)
 * and the slip by SMS (SendSign), against the banks' cards in {@link Banks}. The card holder's
 * real-name check (AuthenticationVerify) is VerifyActions'.
 */
public final class PayActions {

	/** A terminal can trade this long after it was bound (the acquirer signs it in meanwhile). */
	static final long SIGN_IN_MILLIS = 30 * 60 * 1000L;

	public static Trades trades;
	/** When each reader was bound, by its serial. */
	public static final Map<String, Long> boundAt = new HashMap<String, Long>();

	static void install(Gateway gateway) {
		final Store store = gateway.store;
		trades = new Trades();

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
			String pan = Banks.plain(request.get("pan"));
			Banks.Card card = Banks.card(pan);
			Banks.Bin bin = Banks.bin(pan);
			Trades.Trade trade = new Trades.Trade();
			trade.phone = request.session.account.phone;
			trade.merchantName = merchant.name;
			trade.merchantNo = merchant.customerNo;
			trade.sn = merchant.posSn;
			trade.pan = Banks.mask(card != null ? card.pan : pan);
			trade.bankCode = bin != null ? bin.bankCode : "unknow";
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
				Banks.Card card = Banks.card(Banks.plain(request.get("pan")));
				refused = cardRefuses(card, request.get("pin"));
				if (refused == null) {
					return Gateway.ok("查询成功").put("balance", AccountActions.money(card.balance));
				}
			}
			return refused;
		});

		gateway.register("FindCardType", request -> {
			Banks.Bin bin = Banks.bin(Banks.plain(request.get("pan")));
			return bin == null ? Gateway.answer("01", "卡类型识别失败") : Gateway.ok("查询成功").put("cardType", bin.type).put("bankName", bin.bank);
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

	private static JSONObject cardRefuses(Banks.Card card, String pin) throws Exception {
		if (card == null) {
			return Gateway.answer("14", "无效卡号");
		}
		String clear = Banks.plain(pin); // a reader's PIN block may come as it is or encrypted by the app
		if (!card.pin.equals(clear) && !card.pin.equals(Banks.pinBlock(clear == null ? pin : clear, card.pan))) {
			return Gateway.answer("55", "密码错误");
		}
		return null;
	}
}
