package gateway;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The gateway stand-in's trade records: the account's trades page by page under their days
 * (QueryOrdersByPage), one trade (QueryOrderDetail), and the same-day withdrawal of a trade's money,
 * from the trade's detail (AppT0) or by the settlement card's last six digits and the reference
 * number with a photo of the slip (PosT0). The trades are the card trades in {@link PayActions#trades}
 * and the paid or closed orders of {@link QuickPayActions}; the withdrawals are kept here.
 */
public final class TradeActions {
	/** Trades on one page of the list. */
	static final int PAGE = 10;
	/** Withdrawal status by reference number: 审核中 (photo under review) or 已提现. */
	public static final Map<String, String> withdrawals = new HashMap<String, String>();

	/** One trade as the list and the detail show it. */
	static final class Record {
		String externalId, status, pan, bankInfo;
		BigDecimal amount;
		LocalDateTime time;
		int type;
		Trades.Trade trade;
		QuickPayActions.Order order;
	}

	static void install(Gateway gateway) {
		gateway.register("QueryOrdersByPage", request -> {
			List<Record> records = records(request.session.account, request.get("sn"));
			int page = Math.max(request.body.optInt("pageNo", 1), 1);
			JSONArray days = new JSONArray();
			JSONObject day = null;
			for (Record r : records.subList(Math.min((page - 1) * PAGE, records.size()), Math.min(page * PAGE, records.size()))) {
				String date = r.time.toLocalDate().toString();
				if (day == null || !day.getString("transDate").equals(date)) {
					BigDecimal total = BigDecimal.ZERO;
					for (Record other : records) {
						if (other.time.toLocalDate().toString().equals(date) && other.status.equals("交易成功")) {
							total = total.add(other.amount);
						}
					}
					day = new JSONObject().put("transDate", date).put("totalAmount", AccountActions.money(total)).put("transListByDay", new JSONArray());
					days.put(day);
				}
				day.getJSONArray("transListByDay").put(new JSONObject().put("amount", AccountActions.money(r.amount))
						.put("externalId", r.externalId).put("bankInfo", r.bankInfo).put("pan", r.pan == null ? JSONObject.NULL : r.pan)
						.put("status", r.status).put("time", Trades.TIME.format(r.time).substring(11)).put("type", String.valueOf(r.type)));
			}
			return Gateway.ok("查询成功").put("transList", days).put("totalPage", (records.size() + PAGE - 1) / PAGE);
		});

		gateway.register("QueryOrderDetail", request -> {
			Record r = find(request.session.account, request.get("externalId"));
			if (r == null) {
				return Gateway.answer("01", "交易不存在");
			}
			String[] place = r.order == null ? null : (r.order.coordinate + ",").split(",", -1);
			JSONObject detail = r.trade != null ? r.trade.toJson() : new JSONObject().put("externalId", r.externalId)
					.put("orderId", r.externalId).put("transaction_id", "2088" + r.externalId).put("type", r.type)
					.put("amount", r.order.amount).put("transTime", Trades.TIME.format(r.time)).put("status", r.status)
					.put("pan", r.pan == null ? "null" : r.pan).put("bankInfo", r.bankInfo).put("sn", r.order.merchant.posSn)
					.put("merchantName", r.order.merchant.name).put("merchantNo", r.order.merchant.customerNo)
					.put("prdtName", r.order.product).put("sign", "").put("coordinate", r.order.coordinate)
					.put("longitude", place[0]).put("latitude", place[1]);
			return detail.put("code", "00").put("msg", "查询成功");
		});

		// The money of a successful trade of today, paid out today.
		gateway.register("AppT0", request -> {
			Record r = find(request.session.account, request.get("external"));
			JSONObject refused = refuses(r);
			if (refused != null) {
				return refused;
			}
			withdrawals.put(r.externalId, "已提现");
			return Gateway.ok("提现成功，" + AccountActions.money(r.amount) + "元将于今日到账");
		});

		// Without a photo: the trade of that reference number, if the settlement card ends so ("0": it can
		// be drawn with a photo of the slip, "00": it can't). With one: the withdrawal goes to review.
		gateway.register("PosT0", request -> {
			Store.Account account = request.session.account;
			if (request.get("pan").length() != 6 || !account.pan.endsWith(request.get("pan"))) {
				return Gateway.answer("02", "结算卡号后六位不符");
			}
			Record r = find(account, request.get("external"));
			String photo = request.get("bankNoImg1P");
			if (photo.isEmpty()) {
				if (r == null) {
					return Gateway.answer("01", "未查到该参考号的交易");
				}
				String state = withdrawals.get(r.externalId);
				boolean drawable = refuses(r) == null;
				return Gateway.answer(drawable ? "0" : "00", "查询成功")
						.put("customerNo", r.trade != null ? r.trade.merchantNo : r.order.merchant.customerNo)
						.put("orderDateTime", Trades.TIME.format(r.time)).put("orderId", r.externalId).put("orderStatus", r.status)
						.put("orderCreditStatus", state != null ? state : drawable ? "未提现" : "不可提现")
						.put("amount", AccountActions.money(r.amount));
			}
			JSONObject refused = refuses(r);
			if (refused != null) {
				return refused;
			}
			if (Base64.getMimeDecoder().decode(photo).length == 0) {
				return Gateway.answer("03", "签购单照片无效");
			}
			withdrawals.put(r.externalId, "审核中");
			return Gateway.ok("提现申请已提交，签购单照片审核后到账");
		});
	}

	private static JSONObject refuses(Record r) throws Exception {
		if (r == null) {
			return Gateway.answer("01", "交易不存在");
		}
		if (!r.status.equals("交易成功") || !r.time.toLocalDate().equals(LocalDateTime.now().toLocalDate())) {
			return Gateway.answer("04", "仅当日成功的交易可以提现");
		}
		return withdrawals.containsKey(r.externalId) ? Gateway.answer("05", "该笔交易已申请提现") : null;
	}

	private static Record find(Store.Account account, String externalId) {
		for (Record r : records(account, "")) {
			if (r.externalId.equals(externalId)) {
				return r;
			}
		}
		return null;
	}

	/** The account's trades (on the terminal sn, if given), newest first. */
	static List<Record> records(Store.Account account, String sn) {
		List<Record> records = new ArrayList<Record>();
		for (Trades.Trade trade : PayActions.trades.of(account.phone)) {
			if (sn.isEmpty() || sn.equals(trade.sn)) {
				Record r = new Record();
				r.trade = trade;
				r.externalId = trade.externalId;
				r.status = trade.status;
				r.pan = trade.pan;
				r.bankInfo = trade.bankCode;
				r.amount = trade.amount;
				r.time = trade.time;
				r.type = trade.type;
				records.add(r);
			}
		}
		for (QuickPayActions.Order order : QuickPayActions.orders.values()) {
			if (order.status.equals("WAIT") || !account.merchants.contains(order.merchant) || !sn.isEmpty() && !sn.equals(order.merchant.posSn)) {
				continue;
			}
			Record r = new Record();
			r.order = order;
			r.externalId = order.externalId;
			r.status = order.status.equals("PAID") ? "交易成功" : "交易失败";
			r.amount = new BigDecimal(order.amount);
			r.time = LocalDateTime.parse(order.payTime, Trades.TIME);
			r.type = order.kind.equals("wx") ? 3 : order.kind.equals("zfb") ? 4 : 2;
			r.pan = order.pan.isEmpty() ? null : Banks.mask(order.pan);
			Banks.Bin bin = r.pan == null ? null : Banks.bin(order.pan);
			r.bankInfo = bin != null ? bin.bankCode : "";
			records.add(r);
		}
		records.sort((a, b) -> b.time.compareTo(a.time));
		return records;
	}
}
