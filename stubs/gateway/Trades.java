package gateway;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The card trades the gateway stand-in has made (DoTrans), oldest first, kept for the trade screens:
 * each with its account, merchant, terminal, card, amount, time, status and the slip's data.
 */
public final class Trades {
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	public static final class Trade {
		/** orderId is the gateway's order number, externalId the reference number the app shows. */
		public String orderId, externalId, phone, merchantName, merchantNo, sn, pan, bankCode, prdtName, coordinate, sign;
		public BigDecimal amount;
		public LocalDateTime time;
		/** 交易成功 or 交易失败; message is the gateway's answer. */
		public String status, message;
		/** 1: paid by card on a reader. */
		public int type = 1;
		/** The phone the slip was last sent to by SMS, if any. */
		public String slipSentTo;

		/** The trade as DoTrans answers it and QueryOrderDetail reads it. */
		public JSONObject toJson() throws Exception {
			String[] place = (coordinate + ",").split(",", -1);
			return new JSONObject().put("orderId", orderId).put("externalId", externalId)
					.put("amount", AccountActions.money(amount)).put("transTime", TIME.format(time))
					.put("bankInfo", bankCode).put("merchantName", merchantName).put("merchantNo", merchantNo)
					.put("sn", sn).put("pan", pan).put("coordinate", coordinate).put("type", type)
					.put("prdtName", prdtName).put("status", status).put("sign", sign)
					.put("longitude", place[0]).put("latitude", place[1]);
		}
	}

	public final List<Trade> list = new ArrayList<Trade>();
	private int count;

	synchronized Trade add(Trade trade) {
		count++;
		trade.time = LocalDateTime.now().withNano(0);
		trade.orderId = trade.time.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + String.format("%04d", count);
		trade.externalId = trade.time.format(DateTimeFormatter.ofPattern("yyMMdd")) + String.format("%06d", count);
		list.add(trade);
		return trade;
	}

	/** The account's trade with this reference number, or null. */
	public synchronized Trade find(String phone, String externalId) {
		for (Trade trade : list) {
			if (trade.phone.equals(phone) && trade.externalId.equals(externalId)) {
				return trade;
			}
		}
		return null;
	}

	/** The account's trades, newest first. */
	public synchronized List<Trade> of(String phone) {
		List<Trade> trades = new ArrayList<Trade>();
		for (Trade trade : list) {
			if (trade.phone.equals(phone)) {
				trades.add(0, trade);
			}
		}
		return trades;
	}
}
