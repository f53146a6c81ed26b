package gateway;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The gateway stand-in's payments without a reader: the merchant list (GetMerchantsNew), the
 * account's details with its card holder (QueryDetailInfoNew), QR orders for WeChat and Alipay (VerifyEposCode, WeChatOrder, ALiPayOrder, ALiPayOrderQuery) and the quick
 * payment with a credit card (FindCardType, AuthenticationVerify, QuickCardPay, GetValidCode,
 * ValidateCode). It keeps every order. A QR order is paid, or runs out, when the run says so:
 * -Dgateway.qrPayment=paid (or closed) marks the open orders so when the app next asks.
 */
final class QuickPayActions {
	/** A QR or card order, under its externalId. */
	static final class Order {
		String externalId, kind, amount, product, payTime = "", tel = "", pan = "";
		Store.Merchant merchant;
		/** "WAIT", "PAID" or "CLOSED". */
		String status = "WAIT";
	}

	static final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	/** The ten-digit invite codes of the agents; an order may name one in place of a merchant. */
	static final Set<String> agents = new HashSet<String>(Set.of("8800000001"));
	/** Card number prefixes the gateway knows: bank name and card type. */
	static final Map<String, String[]> bins = new LinkedHashMap<String, String[]>();
	/** Each account's holder: ID number and the agent who brought it in, by phone. */
	static final Map<String, String[]> holders = new LinkedHashMap<String, String[]>(Map.of("13800138000",
			new String[] { "110101199003074514", "8800000001" }));
	private static final AtomicLong serial = new AtomicLong(System.currentTimeMillis() % 100000000L);

	static {
		bins.put("622202", new String[] { "工商银行", "DEBIT_CARD" });
		bins.put("622848", new String[] { "农业银行", "DEBIT_CARD" });
		bins.put("436742", new String[] { "建设银行", "CREDIT_CARD" });
		bins.put("622575", new String[] { "招商银行", "CREDIT_CARD" });
		bins.put("625907", new String[] { "交通银行", "CREDIT_CARD" });
	}

	static void install(Gateway gateway) {
		final Store store = gateway.store;

		// The signed-in account's merchants with their reader and rate.
		gateway.register("GetMerchantsNew", request -> {
			JSONArray list = new JSONArray();
			for (Store.Merchant m : request.session.account.merchants) {
				list.put(new JSONObject().put("merchantName", m.name).put("posSn", m.posSn).put("customerNo", m.customerNo)
						.put("fee", m.fee).put("upperLimitFee", m.upperLimitFee).put("isRegistByApp", "1"));
			}
			return Gateway.ok("查询成功").put("merchantList", list);
		});

		// The account's details: its merchant (by number, else the first), holder and agent.
		gateway.register("QueryDetailInfoNew", request -> {
			Store.Account account = request.session.account;
			Store.Merchant m = merchant(request, request.get("customerNo"));
			m = m == null ? (account.merchants.isEmpty() ? new Store.Merchant() : account.merchants.get(0)) : m;
			String[] holder = holders.getOrDefault(account.phone, new String[] { "", "" });
			String[] bank = bin(account.pan);
			return Gateway.ok("查询成功").put("username", account.phone).put("totalAmount", AccountActions.money(m.income))
					.put("fee", m.fee).put("upperLimitFee", m.upperLimitFee).put("pan", account.pan).put("bankInfo", bank == null ? "" : bank[0])
					.put("duration", "").put("name", m.name).put("posSn", m.posSn).put("legalPerson", account.realName)
					.put("identityNo", holder[0]).put("agentNo", holder[1]);
		});

		gateway.register("VerifyEposCode", request -> agents.contains(request.get("agentNo"))
				? Gateway.ok("推荐码验证成功") : Gateway.answer("01", "推荐码不存在，请核对后重新输入"));

		gateway.register("WeChatOrder", request -> {
			Order order = qrOrder(request, "wx", request.get("weChatCustomerNo").isEmpty() ? request.get("customerNo") : request.get("weChatCustomerNo"));
			return order == null ? Gateway.answer("01", "商户不存在") : Gateway.ok("下单成功").put("amount", order.amount)
					.put("dateTime", order.payTime).put("type", "3").put("externalId", order.externalId)
					.put("url", request.url("/qr/" + order.externalId));
		});

		gateway.register("ALiPayOrder", request -> {
			String customerNo = request.get("aLiCustomerNo").isEmpty() ? request.get("customerNo") : request.get("aLiCustomerNo");
			Order order = qrOrder(request, "zfb", customerNo);
			return order == null ? Gateway.answer("01", "商户不存在") : Gateway.ok("下单成功").put("amount", order.amount)
					.put("dateTime", order.payTime).put("type", "4").put("externalId", order.externalId).put("prdtName", order.product)
					.put("url", request.url("/qr/" + order.externalId)).put("aLiCustomerNo", customerNo);
		});

		// "0": paid, with the payment; "FAIL": the order ran out; else the buyer hasn't paid yet.
		gateway.register("ALiPayOrderQuery", request -> {
			Order order = orders.get(request.get("externalId"));
			if (order == null || !order.kind.equals("zfb")) {
				return Gateway.answer("01", "订单不存在");
			}
			String outcome = System.getProperty("gateway.qrPayment", "");
			if (order.status.equals("WAIT") && outcome.equals("paid")) {
				order.status = "PAID";
				paid(order);
			} else if (order.status.equals("WAIT") && outcome.equals("closed")) {
				order.status = "CLOSED";
			}
			if (order.status.equals("CLOSED")) {
				return Gateway.answer("FAIL", "交易超时关闭");
			}
			if (order.status.equals("WAIT")) {
				return Gateway.answer("WAIT_BUYER_PAY", "等待买家付款");
			}
			return Gateway.answer("0", "支付成功").put("trade_no", "2088" + order.externalId).put("externalId", order.externalId)
					.put("buyer_logon_id", "buyer***@example.com").put("trade_status", "TRADE_SUCCESS").put("amount", order.amount)
					.put("send_pay_date", order.payTime);
		});

		gateway.register("GetValidCode", request -> {
			store.issueCode(request.get("username"));
			return Gateway.ok("验证码已发送");
		});

		gateway.register("FindCardType", request -> {
			String[] bin = bin(card(request.get("pan")));
			return bin == null ? Gateway.answer("01", "卡类型识别失败") : Gateway.ok("查询成功").put("bankName", bin[0]).put("cardType", bin[1]);
		});

		// The holder of the card: name, ID number and phone. Channels other than the quick payment
		// ("epos") also send the SMS code issued to the phone.
		gateway.register("AuthenticationVerify", request -> {
			String pan = card(request.get("cardNum"));
			if (request.get("name").isEmpty() || !isIdNumber(request.get("idCard"))) {
				return Gateway.answer("01", "持卡人身份信息有误");
			}
			if (bin(pan) == null || !request.get("phoneNum").matches("1\\d{10}")) {
				return Gateway.answer("02", "银行卡信息有误");
			}
			if (!request.get("noUsing20").equals("epos") && !request.get("validCode").equals(store.codes.get(request.get("phoneNum")))) {
				return Gateway.answer("03", "验证码错误");
			}
			return Gateway.ok("认证成功");
		});

		// A quick payment with a credit card: the bank texts a code to the card's phone.
		gateway.register("QuickCardPay", request -> {
			String[] bin = bin(request.get("pan"));
			if (bin == null || !bin[1].equals("CREDIT_CARD")) {
				return Gateway.answer("01", "快捷支付仅支持信用卡");
			}
			if (!request.get("expireDate").matches("\\d{2}(0[1-9]|1[0-2])") || !request.get("cvv").matches("\\d{3}")) {
				return Gateway.answer("03", "信用卡有效期或CVV有误");
			}
			Store.Merchant merchant = merchant(request, request.get("customerNo"));
			if (merchant == null) {
				return Gateway.answer("04", "商户不存在");
			}
			Order order = order("card", request.get("amount"), request.get("prdtName"), merchant);
			order.tel = request.get("tel");
			order.pan = request.get("pan");
			store.issueCode(order.tel);
			return Gateway.ok("下单成功").put("externalId", order.externalId);
		});

		gateway.register("ValidateCode", request -> {
			Order order = orders.get(request.get("externalId"));
			if (order == null || !order.kind.equals("card") || !order.status.equals("WAIT")) {
				return Gateway.answer("01", "订单不存在");
			}
			if (!request.get("validCode").equals(store.codes.get(order.tel))) {
				return Gateway.answer("02", "验证码错误");
			}
			paid(order);
			String pan = order.pan;
			return Gateway.ok("交易成功").put("amount", order.amount).put("bankInfo", bin(pan)[0])
					.put("pan", pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4)).put("coordinate", request.get("coordinate"))
					.put("transTime", order.payTime).put("merchantName", order.merchant.name).put("externalId", order.externalId)
					.put("posRequestId", "Q" + order.externalId).put("type", 2).put("prdtName", order.product)
					.put("merchantNo", order.merchant.customerNo);
		});
	}

	/**
	 * A QR order for the account's merchant of that number; with a verified invite code and no
	 * number, for the agent (and the account's first merchant, if any). Null if neither.
	 */
	private static Order qrOrder(Gateway.Request request, String kind, String customerNo) {
		Store.Merchant merchant = merchant(request, customerNo);
		boolean agent = customerNo.isEmpty() && agents.contains(request.get("agentNo"));
		if (merchant == null && !agent) {
			return null;
		}
		if (merchant == null && !request.session.account.merchants.isEmpty()) {
			merchant = request.session.account.merchants.get(0);
		}
		Order order = order(kind, request.get("amount"), request.get("prdtName"), merchant);
		order.payTime = now();
		return order;
	}

	private static Store.Merchant merchant(Gateway.Request request, String customerNo) {
		for (Store.Merchant m : request.session.account.merchants) {
			if (m.customerNo.equals(customerNo)) {
				return m;
			}
		}
		return null;
	}

	private static synchronized Order order(String kind, String amount, String product, Store.Merchant merchant) {
		Order order = new Order();
		order.externalId = new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%08d", serial.incrementAndGet() % 100000000L);
		order.kind = kind;
		order.amount = new BigDecimal(amount).setScale(2).toPlainString();
		order.product = product;
		order.merchant = merchant;
		orders.put(order.externalId, order);
		return order;
	}

	private static void paid(Order order) {
		order.status = "PAID";
		order.payTime = now();
		if (order.merchant != null) {
			order.merchant.income = order.merchant.income.add(new BigDecimal(order.amount));
		}
	}

	private static String[] bin(String pan) {
		return pan.length() < 16 || !luhn(pan) ? null : bins.get(pan.substring(0, 6));
	}

	static boolean luhn(String pan) {
		int sum = 0;
		for (int i = 0; i < pan.length(); i++) {
			int d = pan.charAt(pan.length() - 1 - i) - '0';
			sum += i % 2 == 0 ? d : d * 2 % 10 + d * 2 / 10;
		}
		return pan.matches("\\d+") && sum % 10 == 0;
	}

	/** An 18-character ID number with its check character (GB 11643). */
	static boolean isIdNumber(String id) {
		if (!id.matches("\\d{17}[\\dX]")) {
			return false;
		}
		int[] weights = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (id.charAt(i) - '0') * weights[i];
		}
		return id.charAt(17) == "10X98765432".charAt(sum % 11);
	}

	/** The card number as sent: DES under the key the app and the gateway share, hex; or plain. */
	private static String card(String sent) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("CARD_KEY".getBytes())));
			byte[] bytes = new byte[sent.length() / 2];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) Integer.parseInt(sent.substring(2 * i, 2 * i + 2), 16);
			}
			String pan = new String(cipher.doFinal(bytes));
			return pan.matches("\\d+") ? pan : sent;
		} catch (Exception e) {
			return sent;
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
