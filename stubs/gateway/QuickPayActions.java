package gateway;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The gateway stand-in's payments without a reader: QR orders for WeChat and Alipay (VerifyEposCode,
 * WeChatOrder, ALiPayOrder, ALiPayOrderQuery) and the quick payment with a credit card (QuickCardPay,
 * GetValidCode, ValidateCode; the card's holder is checked by AuthenticationVerify, channel "epos",
 * in VerifyActions). It keeps every order. A QR order is paid, or runs out, when the run says so:
 * -Dgateway.qrPayment=paid (or closed) marks the open orders so when the app next asks.
 */
final class QuickPayActions {
	/** A QR or card order, under its externalId. */
	static final class Order {
		String externalId, kind, amount, product, payTime = "", tel = "", pan = "", coordinate = ",";
		Store.Merchant merchant;
		/** "WAIT", "PAID" or "CLOSED". */
		String status = "WAIT";
	}

	static final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	/** The ten-digit invite codes of the agents; an order may name one in place of a merchant. */
	static final Set<String> agents = new HashSet<String>(Set.of("8800000001"));
	private static final AtomicLong serial = new AtomicLong(System.currentTimeMillis() % 100000000L);

	static void install(Gateway gateway) {
		final Store store = gateway.store;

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

		// A quick payment with a credit card: the bank texts a code to the card's phone.
		gateway.register("QuickCardPay", request -> {
			Banks.Bin bin = Banks.bin(request.get("pan"));
			if (bin == null || !bin.type.equals("CREDIT_CARD")) {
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
			order.coordinate = request.get("coordinate");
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
			return Gateway.ok("交易成功").put("amount", order.amount).put("bankInfo", Banks.bin(order.pan).bank)
					.put("pan", Banks.mask(order.pan)).put("coordinate", order.coordinate)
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

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
