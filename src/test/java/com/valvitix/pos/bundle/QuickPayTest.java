/*
 * Drives the payments made without a reader (an Alipay QR order and quick pay with a credit card),
 * the merchant switch for card payments and the phone top-up through the app's screens with
 * AppDriver. Each test checks what the in-process Gateway received. Payments raise the seed
 * merchant's income, so it is saved before each test and written back after. The static helpers
 * here are shared with QuickPayRulesTest.
 */
package com.valvitix.pos.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valvitix.pos.bundle.ui.pay.PayActivity;

import gateway.Gateway;
import gateway.Store;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The payments without a reader, the merchant switch and the phone top-up, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class QuickPayTest {
	/**
	 * This card passes the quick-pay form's checks, and the trade screen masks it as
	 * 6225*******7893.
	 */
	static final String CREDIT_CARD = "6225751234567893";
	private BigDecimal takings;

	/** The payments here add to the seed merchant's takings, which other tests read: they are put back. */
	@Before
	public void keepTakings() {
		takings = Gateway.start().store.accounts.get(SignInTest.PHONE).merchants.get(0).income;
	}

	@After
	public void restoreTakings() {
		Gateway.start().store.accounts.get(SignInTest.PHONE).merchants.get(0).income = takings;
	}

	/** Logs in and enters the amount on the screen of a home tile. */
	static AppDriver amountOn(String tile, String... keys) {
		AppDriver app = SignInTest.logIn(SignInTest.PHONE, "123456").waitFor("三好便利店").tap(tile);
		// Keys are button ids tapped in order, so btn_1 then btn_2 enters 12.
		for (String key : keys) {
			app.tap(key);
		}
		return app;
	}

	/** Fills in the card, its phone, validity and CVV on BankCardAddFragment and submits them. */
	static AppDriver payWithCard(AppDriver app, String card, String validity, String cvv) {
		// The fields are found by their hints. The phone number is the one whose code the
		// credit-card test reads from the store's codes map.
		return app.waitFor("添加银行卡").type("只支持本人本手机的信用卡", card).type("持卡人银行卡绑定的手机号", "13912345678")
				.type("MMYY", validity).type("卡背面签名栏后3位数字", cvv).tap("btn_commit");
	}

	/**
	 * Decodes the QR image in qr_image with ZXing. The bitmap's pixels feed an RGBLuminanceSource,
	 * HybridBinarizer turns it black and white, and QRCodeReader returns the text. decode throws
	 * if no code is found.
	 */
	static String qrText(AppDriver app) throws Exception {
		Bitmap qr = ((BitmapDrawable) ((ImageView) app.find("qr_image")).getDrawable()).getBitmap();
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}

	@Test
	public void alipayQrOrderIsPaidAndShowsItsDetail() throws Exception {
		AppDriver app = amountOn("支付宝收款", "btn_1", "btn_2").tap("btn_fastpay").waitFor("请使用支付宝扫一扫付款");
		String qr = qrText(app);
		// The gateway reports the order paid only from here on, so 订单已生成 is seen first, and the
		// status query then ends in 支付成功.
		System.setProperty("gateway.qrPayment", "paid");
		try {
			app.waitFor("订单已生成").tap("查询订单状态").waitFor("支付成功");
		} finally {
			System.clearProperty("gateway.qrPayment");
		}
		// The QR text must end with the externalId the status query sent, which ties the code to
		// the order.
		assertTrue(qr, qr.endsWith("pos-gateway.example/qr/" + Gateway.start().last.get("ALiPayOrderQuery").getString("externalId")));
		assertTrue(app.screen(), app.screen().contains("12.00 \n交易类型\n支付宝支付"));
	}

	@Test
	public void quickPayWithACreditCardOpensTheTradeDetailWithItsPlace() throws Exception {
		// Sets the device position; the trade detail shows it as longitude,latitude.
		AppDriver.locate(23.129112, 113.264385);
		AppDriver app = payWithCard(amountOn("无卡支付", "btn_1", "btn_0", "btn_0").tap("btn_fastpay"), CREDIT_CARD, "1230", "123");
		assertTrue(app.screen().contains("[张三]\n身份证号\n[110101*********4514]"));
		app.waitFor("请输入收到的验证码").type("sweet_input", Gateway.start().store.codes.get("13912345678")).tap("sweet_confirm");
		app.waitFor("交易成功");
		assertTrue(app.screen(), app.screen().contains("招商银行\n卡号\n6225*******7893\n交易状态\n交易成功\n交易金额\n100.00  元"));
		assertTrue(app.screen(), app.screen().contains("交易地点\n113.264385,23.129112"));
		// Validity keyed as 1230 (MMYY) is sent as expireDate 3012, year first.
		assertEquals("3012", Gateway.start().last.get("QuickCardPay").getString("expireDate"));
	}

	/** An account of its own for a test (the merchants as name, posSn pairs, customerNo M + phone + index). */
	static Store.Account account(String phone, String... merchants) {
		Store.Account account = new Store.Account();
		account.phone = phone;
		account.password = "123456";
		account.systemLimit = "50000";
		// merchants alternates name and posSn, so an odd-length list throws on merchants[i + 1]. i
		// / 2 numbers the merchants: the third pair gets customerNo M + phone + 2.
		for (int i = 0; i < merchants.length; i += 2) {
			Store.Merchant merchant = new Store.Merchant();
			merchant.customerNo = "M" + phone + i / 2;
			merchant.name = merchants[i];
			merchant.posSn = merchants[i + 1];
			account.merchants.add(merchant);
		}
		// put replaces any account already stored under this phone.
		Gateway.start().store.accounts.put(phone, account);
		return account;
	}

	@Test
	public void merchantSwitchListsTheReadersMerchantsRemembersTheChoiceAndStartsItsReader() {
		// Of these eight merchants, only three are listed (serials 20100000000099, 04110000000123
		// and AC00000777); the other five are left out.
		account("13900000014", "东街烟酒", "20100000000099", "快捷商户", "20100000000100", "微信商户", "04110000000101", "湖畔茶社",
				"04110000000123", "短号商户", "041100001", "无终端", "null", "蓝牙商户", "AC00000777", "旧机具", "35000000000001");
		AppDriver app = SignInTest.logIn("13900000014", "123456").waitFor("东街烟酒").tap("刷卡收款").tap("btn_5").tap("btn_swipe_card");
		app.waitFor("请选择收款商户\n东街烟酒"); // the list, once its load ends
		assertTrue(app.screen(), app.screen().contains("请选择收款商户\n东街烟酒\n终端编号：20100000000099\n0.60% | ---     \n湖畔茶社\n"
				+ "终端编号：04110000000123\n0.60% | ---     \n蓝牙商户\n终端编号：AC00000777\n0.60% | ---     \n记住所选商户"));
		app.tap("湖畔茶社").tap("记住所选商户");
		// The reader's screen needs a reader bound in this session (the binding job's): only its start is checked.
		app.find("确认").performClick();
		// The click starts PayActivity without waiting for it, so its intent is read from the
		// started-activity queue: payType 6, name 041100000001, how GW, and the keyed 5 as 5.00.
		Intent reader = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PayActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(6, reader.getIntExtra("payType", 0));
		assertEquals("041100000001", reader.getStringExtra("name"));
		assertEquals("GW", reader.getStringExtra("how"));
		assertEquals("5.00", reader.getStringExtra("consume_amount"));
		app.settle(0);
		// After logging in again, home shows the remembered merchant's serial.
		SignInTest.logIn("13900000014", "123456").waitFor("04110000000123");
	}

	@Test
	public void phoneTopUpTakesTheMobileNumberOfAPickedContact() {
		// Contact 3 has only a home line, so no number is filled and commit stays off. Contact 2
		// has two mobiles, and 15811112222, the last, is taken. Commit toasts without an amount;
		// with 50 it tops up and the screen finishes.
		PhoneBook.install();
		AppDriver app = AppDriver.start(".ui.pay.PayActivity", "payType=2").tap("tv_right").pick(PhoneBook.contact(3));
		assertFalse(app.find("btn_commit").isEnabled());
		app.tap("tv_right").pick(PhoneBook.contact(2));
		assertEquals("15811112222", ((TextView) app.find("请输入充值手机号")).getText().toString());
		assertEquals("请输入充值金额", app.tap("btn_commit").newToast());
		assertEquals("充值成功", app.type("请输入充值金额", "50").tap("btn_commit").newToast());
		assertTrue(app.activity().isFinishing());
	}
}
