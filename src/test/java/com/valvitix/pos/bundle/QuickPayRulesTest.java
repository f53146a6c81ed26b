/*
 * Checks the input rules and failure paths of the payments made without a reader: card-form
 * validation before any request, gateway errors for a non-credit card, a wrong SMS code and a
 * closed QR order, an order reply missing its fields, the amount shown to the fen, and the WeChat
 * invite code. What was sent is read from Gateway's map of last requests.
 */
package com.valvitix.pos.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.valvitix.pos.bundle.net.request.ALiPayOrderRequest;
import com.valvitix.pos.bundle.ui.home.HomePageActivity;

import gateway.Gateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules and failures the payments without a reader rest on. */
@RunWith(RobolectricTestRunner.class)
public class QuickPayRulesTest {

	/**
	 * Reads the current text of a field named by id or hint, as AppDriver.find resolves it.
	 */
	private static String text(AppDriver app, String field) {
		return ((TextView) app.find(field)).getText().toString();
	}

	@Test
	public void cardNumberValidityAndCvvAreCheckedBeforeAnythingIsSent() {
		AppDriver app = QuickPayTest.amountOn("无卡支付", "btn_8").tap("btn_fastpay");
		// Removed so that the null check at the end shows none of the bad forms sent a card
		// lookup.
		Gateway.start().last.remove("FindCardType");
		QuickPayTest.payWithCard(app, "6225751234567890", "12345", "1234");
		// The form groups the number in fours and cuts the validity and CVV to 4 and 3 characters:
		// 12345 becomes 1234, and 1234 becomes 123.
		assertEquals("6225 7512 3456 7890", text(app, "只支持本人本手机的信用卡"));
		assertEquals("1234", text(app, "MMYY"));
		assertEquals("123", text(app, "卡背面签名栏后3位数字"));
		assertEquals("信用卡卡号输入有误，请检查后重新输入", app.newToast());
		// 1330 has month 13, so the validity is refused. Next, an empty CVV is refused.
		assertEquals("请输入正确的银行卡有效期", app.type("只支持本人本手机的信用卡", QuickPayTest.CREDIT_CARD).type("MMYY", "1330").tap("btn_commit").newToast());
		assertEquals("请输入卡背面签名栏后3位数字", app.type("MMYY", "0630").type("卡背面签名栏后3位数字", "").tap("btn_commit").newToast());
		assertEquals(null, Gateway.start().last.get("FindCardType"));
	}

	@Test
	public void failedOrdersShowTheGatewaysMessage() {
		// A card starting 6222 is refused as not a credit card, and then a code of 12345 is
		// refused as wrong.
		AppDriver app = QuickPayTest.amountOn("无卡支付", "btn_9").tap("btn_fastpay");
		QuickPayTest.payWithCard(app, "6222021234567894", "1230", "123").waitFor("快捷支付仅支持信用卡").tap("sweet_confirm");
		app.tap("btn_9").tap("btn_fastpay");
		QuickPayTest.payWithCard(app, QuickPayTest.CREDIT_CARD, "1230", "123").waitFor("请输入收到的验证码");
		app.type("sweet_input", "12345").tap("sweet_confirm").waitFor("验证码错误").tap("sweet_confirm");
		app.back().tap("支付宝收款").tap("btn_9").tap("btn_fastpay").waitFor("请使用支付宝扫一扫付款");
		// This is set only after the QR screen is up, so the order is created normally and only
		// its later status reads closed.
		System.setProperty("gateway.qrPayment", "closed");
		try {
			app.waitFor("交易超时，请重新发起支付宝交易").tap("sweet_confirm");
		} finally {
			System.clearProperty("gateway.qrPayment");
		}
		assertTrue(app.activity() instanceof HomePageActivity);
	}

	@Test
	public void anOrderReplyWithoutItsFieldsIsAFailure() {
		// A reply with code 00 but no order fields in its data must still count as a failure, with
		// the network-error message.
		ALiPayOrderRequest order = new ALiPayOrderRequest(RuntimeEnvironment.getApplication(), null);
		order.handleResponse("{\"responseData\":{\"data\":{\"code\":\"00\",\"msg\":\"下单成功\"}}}");
		assertFalse(order.isSuccess());
		assertEquals("网络异常，请稍候再试。", order.getMsg());
	}

	@Test
	public void aQrOrderShowsTheAmountKeyedToTheFen() {
		// Keys .53, which must show as ￥0.53, with the leading zero and both decimals.
		QuickPayTest.amountOn("支付宝收款", "btn_dot", "btn_5", "btn_3").tap("btn_fastpay").waitFor("请使用支付宝扫一扫付款").waitFor("￥0.53");
	}

	@Test
	public void withoutAReaderAWeChatOrderNeedsAValidInviteCode() {
		// The merchant's posSn is empty, so a WeChat order asks for a ten-digit invite code. Nine
		// digits are refused by length, 8800000009 is refused by the gateway, and 8800000001 is
		// accepted and sent as agentNo.
		QuickPayTest.account("13900000015", "社区小卖部", "");
		AppDriver app = SignInTest.logIn("13900000015", "123456").waitFor("社区小卖部").tap("微信收款").tap("btn_6").tap("btn_fastpay");
		app.waitFor("请填写渠道商提供的十位推荐码").type("sweet_input", "880000000").tap("sweet_confirm").waitFor("推荐码的长度为十位");
		app.type("sweet_input", "8800000009").tap("sweet_confirm");
		app.waitFor("推荐码不存在，请核对后重新输入").tap("sweet_confirm").tap("btn_fastpay");
		app.waitFor("请填写渠道商提供的十位推荐码").type("sweet_input", "8800000001").tap("sweet_confirm").waitFor("请使用微信扫一扫付款");
		assertEquals("8800000001", Gateway.start().last.get("WeChatOrder").optString("agentNo"));
	}
}
