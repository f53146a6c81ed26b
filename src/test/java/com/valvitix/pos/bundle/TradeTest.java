/*
 * Runs the trade records, a trade's detail and the withdrawal through the app's screens against
 * the in-process gateway. Its static helpers are shared with TradeRulesTest: paid makes a card
 * trade through the app, seed adds a trade straight to the gateway's list, last returns the newest
 * one, and open finds a trade's row and opens its detail. A paid trade draws on the account's
 * balance and its merchant's income, which restore puts back after each test.
 */
package com.valvitix.pos.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvitix.pos.bundle.ui.home.HomePageActivity;
import com.valvitix.pos.bundle.ui.trade.BaiDuMap;
import com.valvitix.pos.bundle.ui.trade.TradeActivity;
import com.valvitix.pos.bundle.ui.trade.TradeQueryFragment.TradeRecord;

import gateway.Gateway;
import gateway.PayActions;
import gateway.Store;
import gateway.TradeActions;
import gateway.Trades;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The trade records, a trade's detail and what is done from it, and the withdrawal, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class TradeTest {
	/**
	 * TIME is how a row shows a trade's time and how open finds the row to tap; DATE_TIME is the
	 * detail's full timestamp.
	 */
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss"), DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/**
	 * Counts seeded trades across the run, so each seeded trade gets its own reference number.
	 */
	private static int seeded;
	/**
	 * JUnit builds a new instance for each test, so these values are read before each test and
	 * written back by restore.
	 */
	private final Store.Account account = Gateway.start().store.accounts.get(CardPayTest.PHONE);
	private final BigDecimal balance = account.balance, income = account.merchants.get(0).income;

	/** The payments take from the account's quota and add to the merchant's takings, which other tests read. */
	@After
	public void restore() {
		account.balance = balance;
		account.merchants.get(0).income = income;
	}

	/** Pays 12.50 with the stand-in reader's card (stubs/bbpos.properties) through the app, which then shows the trade's detail. */
	static AppDriver paid() {
		HomePageActivity.bbposHelper = null; // made at home for the application it runs in: each test has its own
		// Enters 12.50, waits for the swipe prompt, then enters PIN 123456 and signs.
		AppDriver app = CardPayTest.sign(CardPayTest.pin(CardPayTest.amount("12.50").waitFor("请刷卡或插卡"), "123456"));
		// Returns once the trade detail screen is in front.
		return app.until(() -> app.activity() instanceof TradeActivity);
	}

	static Trades.Trade last() {
		// The trade added last to the gateway's list.
		return PayActions.trades.list.get(PayActions.trades.list.size() - 1);
	}

	/** A trade made earlier on the account's first merchant, kept by the gateway as DoTrans keeps one. */
	static Trades.Trade seed(Store.Account account, String amount, LocalDateTime time, String status) {
		Store.Merchant merchant = account.merchants.get(0);
		Trades.Trade trade = new Trades.Trade();
		trade.phone = account.phone;
		trade.merchantName = merchant.name;
		trade.merchantNo = merchant.customerNo;
		trade.sn = merchant.posSn;
		trade.pan = "622202******0128";
		trade.bankCode = "icbc";
		trade.amount = new BigDecimal(amount);
		trade.time = time;
		// The reference number is the trade's date as yyMMdd followed by 900000 plus the running
		// count, in six digits. For example, the first seed on 2024-05-02 gives 240502900001, the
		// twelve digits the withdrawal form requires.
		trade.externalId = String.format("%s%06d", time.format(DateTimeFormatter.ofPattern("yyMMdd")), 900000 + ++seeded);
		// The order number is the reference with an S in front; open waits for it on the detail
		// screen.
		trade.orderId = "S" + trade.externalId;
		trade.prdtName = "生活服务";
		trade.coordinate = ",";
		trade.sign = "";
		trade.status = status;
		// The trade is added while holding the list's monitor, so it does not interleave with
		// other code that locks it.
		synchronized (PayActions.trades) {
			PayActions.trades.list.add(trade);
		}
		return trade;
	}

	/** Opens the trade's detail from the list, scrolled to its row as a user would. */
	static AppDriver open(AppDriver app, Trades.Trade trade) {
		// Waits for the list to fill, then scrolls to the row whose reference number matches the
		// trade's.
		ListView list = (ListView) app.find("lv_list");
		app.until(() -> list.getCount() > 0);
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof TradeRecord && trade.externalId.equals(((TradeRecord) list.getItemAtPosition(i)).referenceNo)) {
				list.setSelection(i);
			}
		}
		// Lets the scroll settle, taps the row by its time text, and waits for the order number to
		// appear on the detail screen.
		return app.settle(0).tap(TIME.format(trade.time)).waitFor(trade.orderId);
	}

	@Test
	public void theTradeTheAppMadeIsListedUnderItsDayAndOpensItsDetail() {
		AppDriver app = paid();
		Trades.Trade trade = last();
		String time = TIME.format(trade.time);
		// Goes back from the detail to home, then to the records, and waits for the trade's time
		// to be listed.
		app.back().tap("iv_trade").waitFor(time);
		// Today's header carries its income line.
		assertTrue(app.screen(), app.screen().contains(LocalDate.now() + "\n收入："));
		// The row shows the masked card, the time and the amount, in that order.
		assertTrue(app.screen(), app.screen().contains("6222*******0128\n" + time + "\n12.50 元"));
		open(app, trade);
		// The detail lists terminal, bank, masked card, status, amount, time, place and reference,
		// in that order.
		assertTrue(app.screen(), app.screen().contains("终端编号\n20100000000001\n发卡银行\nICBC\n卡号\n6222*******0128\n交易状态\n交易成功\n交易金额\n12.50  元\n交易时间\n"
				+ DATE_TIME.format(trade.time) + "\n交易地点\n" + trade.coordinate + "\n参考号\n" + trade.externalId));
		// A successful status is drawn in this green.
		assertEquals(Color.parseColor("#1cbf1a"), ((TextView) app.find("tv_text_07")).getCurrentTextColor());
		assertNotNull(((ImageView) app.find("iv_img_13")).getDrawable());
	}

	@Test
	public void aWalletOrderShowsItsDetailWhoseBillListsIt() throws Exception {
		// Keys 1 and 2 enter 12, shown as 12.00 below, and the Alipay QR code is shown.
		AppDriver app = QuickPayTest.amountOn("支付宝收款", "btn_1", "btn_2").tap("btn_fastpay").waitFor("请使用支付宝扫一扫付款");
		// The property makes the gateway report the QR order as paid. It is cleared in finally so
		// later tests see unpaid orders again.
		System.setProperty("gateway.qrPayment", "paid");
		try {
			app.waitFor("订单已生成").tap("查询订单状态").waitFor("支付成功");
		} finally {
			System.clearProperty("gateway.qrPayment");
		}
		// The order the app queried; the bill must open this same order.
		String order = Gateway.start().last.get("ALiPayOrderQuery").getString("externalId");
		// From the bill's list, the Alipay entry opens the detail, which is fetched with
		// QueryOrderDetail.
		app.tap("账单").waitFor("交易查询").tap("支付宝支付").waitFor("支付成功");
		assertEquals(order, Gateway.start().last.get("QueryOrderDetail").getString("externalId"));
		assertTrue(app.screen(), app.screen().contains("12.00 \n交易类型\n支付宝支付\n交易时间\n"));
		assertTrue(app.screen(), app.screen().contains("参考号\n" + order));
	}

	@Test
	public void fromTheDetailTheSlipIsTextedTheMoneyWithdrawnAndTheMapShowsWhereItWasPaid() {
		// The position the app reads, which ends up as the trade's coordinate.
		AppDriver.locate(23.129112, 113.264385);
		AppDriver app = paid();
		Trades.Trade trade = last();
		trade.time = trade.time.minusSeconds(150); // made earlier: its money can be drawn today
		open(app.back().tap("iv_trade"), trade);
		// Texts the slip and waits for the send-success toast; the gateway records the number the
		// slip went to.
		app.type("请输入手机号", "13912345678").tap("发送短信").until(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("13912345678", trade.slipSentTo);
		// The withdrawal goes through, and the gateway marks the trade as withdrawn.
		app.tap("btn_ti_xian").waitFor("提现成功，12.50元将于今日到账").tap("sweet_confirm");
		assertEquals("已提现", TradeActions.withdrawals.get(trade.externalId));
		app.tap("img_map").until(() -> app.activity() instanceof BaiDuMap);
		// The coordinate is kept as longitude,latitude, while the map screen shows latitude,
		// longitude.
		assertEquals("113.264385,23.129112", trade.coordinate);
		assertTrue(app.screen(), app.screen().contains("地图\n23.129112, 113.264385"));
	}

	@Test
	public void withdrawFindsTheTradeByCardAndReferenceNumberAndSendsTheSlipsPhoto() {
		Trades.Trade trade = seed(account, "88.00", LocalDateTime.now().withNano(0), "交易成功");
		AppDriver app = SignInTest.logIn(CardPayTest.PHONE, "123456").waitFor("三好便利店").tap("提现");
		// 890128 is the last six digits of the card number seed writes. With the reference, the
		// form finds the trade and shows it as not yet withdrawn.
		app.type("请输入卡号后六位", "890128").type("请输入参考号", trade.externalId).tap("btn_t_x").waitFor("提现状态:未提现");
		assertTrue(app.screen(), app.screen().contains("交易时间:" + DATE_TIME.format(trade.time) + "\n交易状态:交易成功\n提现状态:未提现\n交易金额:88.00"));
		Button submit = (Button) app.find("btn_t_x");
		// Taking the slip's photo turns the button into the withdraw button.
		app.tap("拍照").until(() -> submit.getText().toString().equals("提现"));
		app.tap("btn_t_x").waitFor("提现申请已提交，签购单照片审核后到账").tap("sweet_confirm");
		// The withdrawal now waits for the photo to be reviewed, and the gateway marks it as under
		// review.
		assertEquals("审核中", TradeActions.withdrawals.get(trade.externalId));
		// The photo went in the request as MIME Base64 and decodes to a non-empty byte array.
		assertTrue(Base64.getMimeDecoder().decode(Gateway.start().last.get("PosT0").optString("bankNoImg1P")).length > 0);
		// The app is back on the card-payment screen.
		assertTrue(app.screen(), app.screen().contains("刷卡收款"));
	}
}
