/*
 * Drives the trade screens through the signed-in app against the in-process gateway and checks the
 * rules behind them. One test seeds twelve trades over two days and pages through the list. One
 * checks which trades may be withdrawn or have their slip texted, and which phone numbers are
 * accepted. One feeds the withdrawal form empty, short, long and unmatched card and reference
 * numbers.
 */
package com.valvitix.pos.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.valvitix.pos.bundle.ui.home.HomePageActivity;
import com.valvitix.pos.bundle.ui.trade.TradeQueryFragment.TradeRecord;

import gateway.Gateway;
import gateway.Store;
import gateway.TradeActions;
import gateway.Trades;

import java.time.LocalDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the trade screens rest on: paging, the withdrawal's time and fields, the slip's phone number. */
@RunWith(RobolectricTestRunner.class)
public class TradeRulesTest {

	@Test
	public void noTradesIsToldAndPagesJoinTheDaySplitBetweenThemUntilTheLast() throws Exception {
		Store.Account account = QuickPayTest.account("13900000150", "翻页小店", "20100000000150");
		// The account has no trades yet, so opening the records shows the no-trades prompt, and
		// confirming it returns to the home screen.
		AppDriver app = SignInTest.logIn(account.phone, "123456").waitFor("翻页小店").tap("iv_trade").waitFor("该商户暂未交易");
		app.tap("sweet_confirm").until(() -> app.activity() instanceof HomePageActivity);
		// Eight successful 1.00 trades on the later day, a minute apart, so that day's header
		// shows 8.00.
		for (int i = 0; i < 8; i++) {
			TradeTest.seed(account, "1.00", LocalDateTime.of(2024, 5, 2, 10, i), "交易成功");
		}
		// Four 2.00 trades on the earlier day, the last one failed. Its header shows 6.00, three
		// times 2.00, so a failed trade adds nothing to a day's income.
		for (int i = 0; i < 4; i++) {
			TradeTest.seed(account, "2.00", LocalDateTime.of(2024, 5, 1, 9, i), i == 3 ? "交易失败" : "交易成功");
		}
		app.tap("iv_trade").waitFor("2024-05-02\n收入：8.00 元");
		ListView list = (ListView) app.find("lv_list");
		// Before paging, the count holds two day headers, ten trades and the load-more footer: 2 +
		// 10 + 1 = 13.
		assertEquals(12 + 1, list.getCount());
		// Loading asks for pageNo 2, and the footer goes once the last trades have come.
		app.tap("加载更多").until(() -> list.getFooterViewsCount() == 0);
		assertEquals(2, Gateway.start().last.get("QueryOrdersByPage").getInt("pageNo"));
		// Two headers and all twelve trades: the earlier day's trades span both pages yet sit
		// under one header, as the count below checks.
		assertEquals(2 + 12, list.getCount());
		int headers = 0;
		for (int i = 0; i < list.getCount(); i++) {
			headers += ((TradeRecord) list.getItemAtPosition(i)).itemType == 0 ? 1 : 0;
		}
		assertEquals(2, headers);
		// Position 9 follows the header at 0 and the eight later-day trades at 1 to 8, so it is
		// the earlier day's header.
		TradeRecord day = (TradeRecord) list.getItemAtPosition(9);
		assertEquals("2024-05-01 6.00", day.date + " " + day.income);
	}

	@Test
	public void onlyTodaysSuccessfulTradesAreDrawnAfterTwoMinutesAndTheSlipGoesToMobileNumbers() {
		Store.Account account = QuickPayTest.account("13900000151", "规则小店", "20100000000151");
		LocalDateTime now = LocalDateTime.now().withNano(0);
		Trades.Trade fresh = TradeTest.seed(account, "5.00", now, "交易成功");
		Trades.Trade failed = TradeTest.seed(account, "6.00", now.minusSeconds(5), "交易失败");
		// A day and ten seconds old, so the trade is from yesterday, not today.
		Trades.Trade old = TradeTest.seed(account, "7.00", now.minusDays(1).minusSeconds(10), "交易成功");
		AppDriver app = SignInTest.logIn(account.phone, "123456").waitFor("规则小店").tap("iv_trade");
		// The fresh trade is too new to withdraw: the app refuses and the gateway records no
		// withdrawal for it.
		TradeTest.open(app, fresh).tap("btn_ti_xian").waitFor("数据正在同步，2分钟后可以提现").tap("sweet_confirm");
		assertNull(TradeActions.withdrawals.get(fresh.externalId));
		// With ten digits the send button stays disabled.
		app.type("请输入手机号", "1391234567");
		assertFalse(app.find("发送短信").isEnabled());
		// Read once before the tap, so the toast compared next is the one the send raises.
		app.newToast();
		// Eleven digits that are not taken as a mobile number: the app says so and no slip is
		// sent.
		assertEquals("手机号格式不正确", app.type("请输入手机号", "14512345678").tap("发送短信").newToast());
		assertNull(fresh.slipSentTo);

		// Yesterday's trade has no withdraw button, but its slip can still be texted.
		TradeTest.open(app.back(), old);
		assertFalse(app.find("btn_ti_xian").isShown());
		assertTrue(app.find("vg_send_sms").isShown());
		// A failed trade offers neither.
		TradeTest.open(app.back(), failed);
		assertFalse(app.find("btn_ti_xian").isShown());
		assertFalse(app.find("vg_send_sms").isShown());
	}

	@Test
	public void withdrawWantsSixCardDigitsAndTwelveOfTheReferenceAndSaysWhatTheGatewayFindsNot() throws Exception {
		AppDriver app = SignInTest.logIn(CardPayTest.PHONE, "123456").waitFor("三好便利店").tap("提现");
		// With nothing typed, the card digits are asked for first.
		assertEquals("请输入卡号的后6位", app.tap("btn_t_x").newToast());
		// Five digits are refused for their length.
		assertEquals("输入长度有误，请输入卡后六位", app.type("请输入卡号后六位", "89012").tap("btn_t_x").newToast());
		// A seventh digit is not taken, so the field keeps six.
		assertEquals("890128", ((TextView) app.type("请输入卡号后六位", "8901281").find("请输入卡号后六位")).getText().toString());
		// With six card digits in place, the reference is checked next, starting with an empty
		// one.
		assertEquals("请输入您的参考号", app.tap("btn_t_x").newToast());
		// Eleven reference digits are refused.
		assertEquals("输入长度有误,参考号为12位", app.type("请输入参考号", "99999999999").tap("btn_t_x").newToast());
		// Thirteen digits are typed and twelve kept; the gateway finds no trade with that
		// reference and says so.
		app.type("请输入参考号", "9999999999990").tap("btn_t_x").waitFor("未查到该参考号的交易").tap("sweet_confirm");
		// The request carried the twelve digits the field kept.
		assertEquals("999999999999", Gateway.start().last.get("PosT0").getString("external"));
		// With card digits that differ from the account's card, the gateway answers that the
		// settlement card does not match.
		app.type("请输入卡号后六位", "123456").tap("btn_t_x").waitFor("结算卡号后六位不符");
	}
}
