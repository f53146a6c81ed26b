/*
 * Drives the BBPOS audio-reader flows end to end through AppDriver. Each test sets JVM system
 * properties that decide which card the reader holds, then logs in as a seeded account and walks
 * the consume, PIN, holder-check and signature screens. The static helpers chain in that order:
 * amount, then holder or pin, then sign, and each returns the same driver. Tests change the
 * gateway store and the properties directly, so the snapshot fields and restore() put balance,
 * income, systemLimit and the bbpos properties back after every test.
 */
package com.valvitix.pos.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvitix.pos.bundle.ui.home.BalanceEnquiryActivtiy;
import com.valvitix.pos.bundle.ui.home.ChooseDeviceFragment;
import com.valvitix.pos.bundle.ui.home.HomePageActivity;
import com.valvitix.pos.bundle.ui.pay.SignatureActivity;
import com.valvitix.pos.bundle.ui.trade.TradeActivity;
import com.valvitix.pos.bundle.utils.AppPreferences;
import com.valvitix.pos.bundle.utils.MerchantInfo;

import gateway.Gateway;
import gateway.Banks;
import gateway.PayActions;
import gateway.Store;
import gateway.Trades;
import gateway.VerifyActions;

import java.math.BigDecimal;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The BBPOS reader's jobs through the app's screens, the stand-in reader holding the card each test gives it. */
@RunWith(RobolectricTestRunner.class)
public class CardPayTest {
	/**
	 * PAN is the card the reader presents; it is also the key into Banks.cards and
	 * VerifyActions.verified. The masked forms asserted below, 6222*******0128 and
	 * 622202******0128, come from it.
	 */
	static final String PHONE = "13800138000", PAN = "6222021234567890128";

	/**
	 * The properties are JVM-wide, so a card set here stays for later tests unless restore()
	 * clears it. With serviceCode 201 a swipe is answered by a request to insert the card instead
	 * (see aChipCardSwipedIsAskedForInTheReaderAndReadThere).
	 */
	static void reader(String card, String serviceCode) {
		System.setProperty("bbpos.card", card);
		System.setProperty("bbpos.serviceCode", serviceCode);
	}

	/**
	 * JUnit builds a new instance for each test, so these snapshots are taken just before that
	 * test changes the account.
	 */
	private final Store.Account account = Gateway.start().store.accounts.get(PHONE);
	private final BigDecimal balance = account.balance, income = account.merchants.get(0).income;
	private final String systemLimit = account.systemLimit;

	/** The app makes its reader helper at home for the application it runs in (each test has its own). */
	@Before
	public void forgetTheReaderHelper() {
		// Without this reset the helper left by an earlier test would be reused instead of being
		// made again for this test's application.
		HomePageActivity.bbposHelper = null;
	}

	@After
	public void restore() {
		account.balance = balance;
		account.merchants.get(0).income = income;
		account.systemLimit = systemLimit;
		// bbpos.pan and bbpos.battery are not cleared here; the tests that set them clear them in
		// their own finally blocks.
		System.clearProperty("bbpos.card");
		System.clearProperty("bbpos.serviceCode");
		System.clearProperty("bbpos.csn");
		System.clearProperty("bbpos.plugged");
	}

	/** Logs in, with the merchant remembered as MerchantSwitchFragment keeps it, and keys the amount on ConsumeFragment. */
	static AppDriver amount(String amount) {
		AppDriver app = SignInTest.logIn(PHONE, "123456").waitFor("三好便利店");
		MerchantInfo merchant = new MerchantInfo();
		merchant.setAccount("0.0060");
		merchant.setRemark("true");
		merchant.setCode("三好便利店");
		merchant.setPhone("M100001");
		merchant.setName(PHONE);
		merchant.setAddress("20100000000001");
		merchant.setBank("20.0");
		AppPreferences.getInstance(app.activity()).updateMerchantList(app.activity(), merchant, true);
		// The amount keys are tapped only once the screen reports the reader connected.
		return keys(app.tap("刷卡收款").until(() -> app.screen().contains("设备已连接")), amount);
	}

	/**
	 * For example, "12.50" taps btn_1, btn_2, btn_dot, btn_5, btn_0 and then btn_swipe_card.
	 */
	static AppDriver keys(AppDriver app, String amount) {
		for (char key : amount.toCharArray()) {
			app.tap(key == '.' ? "btn_dot" : "btn_" + key);
		}
		return app.tap("btn_swipe_card");
	}

	static AppDriver pin(AppDriver app, String pin) {
		// Waits for the PIN pad before tapping, because the digit ids would not be found earlier.
		app.waitFor("输入密码");
		for (char key : pin.toCharArray()) {
			app.tap("btn_" + key);
		}
		return app.tap("btn_commit");
	}

	/** Fills the card holder's form (ResultFragment) with the code the gateway sent and confirms its answer. */
	static AppDriver holder(AppDriver app) {
		// Drops any code left by an earlier request, so the wait below ends only on the code this
		// tap asks for.
		Gateway.start().store.codes.remove(PHONE);
		app.type("持卡人姓名", "张三").type("持卡人身份证号", "110101199003074514").type("银行预留手机号", PHONE).tap("获取验证码");
		app.until(() -> Gateway.start().store.codes.containsKey(PHONE));
		app.type("短信验证码", Gateway.start().store.codes.get(PHONE)).tap("btn_wirte_caid_sure");
		return app.waitFor("实名认证成功").tap("sweet_confirm");
	}

	static AppDriver sign(AppDriver app) {
		// Signing comes only after the PIN, once SignatureActivity is in front.
		app.until(() -> app.activity() instanceof SignatureActivity);
		return app.draw("signature_pad").tap("save_button");
	}

	@Test
	public void theAudioReaderChosenOnAMerchantWithoutOneIsBound() throws Exception {
		Store.Merchant merchant = Gateway.start().store.accounts.get("13800138001").merchants.get(0);
		// The reader reports this CSN, and binding stores it without its last two characters,
		// 20100000000002, as the asserts below show.
		System.setProperty("bbpos.csn", "20100000000002B7");
		try {
			AppDriver app = SignInTest.logIn("13800138001", "123456").waitFor("李记小吃");
			((HomePageActivity) app.activity()).showMerchantFragment();
			// settle(0) lets the fragment change started by showMerchantFragment run before the
			// tap looks for its button.
			app.settle(0).tap("card_verify_btn").until(() -> app.activity() instanceof ChooseDeviceFragment).tap("tv_bbpos");
			app.waitFor("绑定成功").tap("sweet_confirm").until(() -> app.activity() instanceof HomePageActivity);
			assertEquals("20100000000002", merchant.posSn);
			assertEquals("20100000000002", ((MyApplication) app.activity().getApplication()).getSessionToken());
		} finally {
			// Resets the serial even when an assert fails, because the merchant belongs to the
			// shared store.
			merchant.posSn = "";
		}
	}

	@Test
	public void balanceInquiryShowsTheCardsBalance() throws Exception {
		reader("chip", "220");
		AppDriver app = SignInTest.logIn(PHONE, "123456").waitFor("三好便利店").tap("tv_user_name");
		// The merchant row shows its name, two spaces, then its terminal serial.
		app.waitFor("三好便利店  20100000000001").tap("tv_right");
		pin(app.waitFor("余额查询"), "123456").until(() -> app.activity() instanceof BalanceEnquiryActivtiy);
		// The expected figure is read from the card's record, so the test follows whatever balance
		// Banks holds for PAN.
		assertTrue(app.screen(), app.screen().contains("查询成功,您的账户当前可用余额为\n￥" + Banks.cards.get(PAN).balance));
	}

	@Test
	public void cardVerificationConnectsTheReaderOncePluggedInAndAsksForTheHolder() throws Exception {
		// Cleared so that the contains check at the end proves this test verified the card.
		VerifyActions.verified.clear();
		reader("swipe", "101");
		AppDriver app = SignInTest.logIn(PHONE, "123456").waitFor("三好便利店");
		// Set after login, so the verify tap meets an unplugged reader and asks for it; setting
		// true below lets the screen go on to the card form.
		System.setProperty("bbpos.plugged", "false");
		((HomePageActivity) app.activity()).showMerchantFragment();
		app.settle(1000).tap("card_verify_btn").waitFor("请插入音频设备");
		System.setProperty("bbpos.plugged", "true");
		app.waitFor("填写卡信息").tap("card_verify_btn");
		holder(app.waitFor("6222*******0128")).until(() -> app.screen().contains("刷卡收款"));
		assertTrue(VerifyActions.verified.contains(PAN));
		assertTrue(app.activity() instanceof HomePageActivity);
	}

	@Test
	public void anAccountWithoutATradeLimitPaysWithoutTheRealNameCheck() throws Exception {
		// An empty limit lets 3500 go straight to PIN and signature; the next tests set 3000, and
		// the same 3500 then raises the real-name dialog.
		account.systemLimit = "";
		reader("chip", "220");
		AppDriver app = sign(pin(amount("3500"), "123456"));
		app.until(() -> app.activity() instanceof TradeActivity);
	}

	@Test
	public void aCreditCardsHolderIsAskedForItsCvvAndExpiry() throws Exception {
		account.systemLimit = "3000";
		reader("chip", "220");
		// Replaces the card number the reader reports; restore() does not clear this property,
		// hence the finally.
		System.setProperty("bbpos.pan", QuickPayTest.CREDIT_CARD);
		try {
			AppDriver app = amount("3500").waitFor("由于交易金额较大，是否进行银行卡实名认证").tap("sweet_confirm").waitFor("填写卡信息");
			assertTrue(app.find("layout_cvv").isShown() && app.find("layout_time").isShown());
		} finally {
			System.clearProperty("bbpos.pan");
		}
	}

	@Test
	public void largeAmountPaysOnceTheCardHolderPassesTheRealNameCheck() throws Exception {
		VerifyActions.verified.clear();
		account.systemLimit = "3000";
		reader("chip", "220");
		AppDriver app = amount("3500").waitFor("由于交易金额较大，是否进行银行卡实名认证").tap("sweet_confirm");
		// Order matters: the holder form, then the PIN, then the signature.
		sign(pin(holder(app.waitFor("填写卡信息")), "123456")).until(() -> app.activity() instanceof TradeActivity);
		assertTrue(VerifyActions.verified.contains(PAN));
		assertTrue(app.screen(), app.screen().contains("3500.00"));
	}

	@Test
	public void swipedCardPaysAndOpensTheTradeDetail() throws Exception {
		reader("swipe", "101");
		AppDriver app = pin(amount("12.50").waitFor("请刷卡或插卡"), "123456");
		sign(app).until(() -> app.activity() instanceof TradeActivity);
		// The body of the last DoTrans request; userSn carries the merchant's terminal serial.
		JSONObject sent = Gateway.start().last.get("DoTrans");
		assertEquals("20100000000001", sent.getString("userSn"));
		// The newest trade is the last one in the list.
		Trades.Trade trade = PayActions.trades.list.get(PayActions.trades.list.size() - 1);
		assertEquals("交易成功", trade.status);
		assertEquals("622202******0128", trade.pan);
		assertTrue(app.screen(), app.screen().contains(trade.externalId));
	}

	@Test
	public void theReaderMustBeTheMerchantsLowBatteryIsOnlyToldOfAndBackCancelsTheCard() throws Exception {
		reader("swipe", "101");
		System.setProperty("bbpos.csn", "20100000000009A1");
		// Serial 20100000000009 does not match the merchant's 20100000000001; the same dialog
		// reports 80% battery when bbpos.battery is unset.
		AppDriver app = amount("12.50").waitFor("设备终端号与商户终端号不匹配，请检查设备是否正确\n设备剩余电量80%");
		assertTrue(app.tap("sweet_confirm").screen().contains("设备终端号\n与商户终端号不匹配"));
		System.clearProperty("bbpos.csn");
		System.setProperty("bbpos.battery", "8");
		try {
			// At 8% the low battery is only told of: after confirming, the flow still reaches the
			// card prompt, and back then cancels the read.
			keys(app.back().waitFor("设备已连接"), "12.50").waitFor("设备剩余电量8%\n设备电量不足，请及时充电");
			app.tap("sweet_confirm").waitFor("请刷卡或插卡").back().until(() -> ShadowToast.showedToast("已取消读卡"));
		} finally {
			System.clearProperty("bbpos.battery");
		}
	}

	@Test
	public void aChipCardSwipedIsAskedForInTheReaderAndReadThere() throws Exception {
		reader("swipe", "201");
		AppDriver app = amount("12.50").waitFor("请刷卡或插卡");
		app.until(() -> ShadowToast.showedToast("IC卡请插卡"));
		reader("chip", "201");
		assertTrue(app.waitFor("输入密码").screen().contains("6222*******0128"));
	}

	@Test
	public void amountsOverTheDaysQuotaOrTheSingleLimitAreRefused() throws Exception {
		// 6000 is over the day's quota of 5000.00 shown on settings; 1500 is within it but over
		// the 1000 single limit, so each amount meets a different refusal.
		account.singleLimit = "1000";
		try {
			AppDriver app = amount("6000").waitFor("交易金额超出今日消费额度，无法交易,请重新输入交易金额!").tap("sweet_confirm");
			for (char key : "1500".toCharArray()) {
				app.tap("btn_" + key);
			}
			app.tap("btn_swipe_card").waitFor("单笔消费金额最高1000.00 元，请重新输金额！");
		} finally {
			// restore() does not cover singleLimit, so it is set back here.
			account.singleLimit = "20000";
		}
	}

	@Test
	public void thePinMustHaveSixDigitsAndAnEmptyOneIsSentAsNoPin() throws Exception {
		reader("swipe", "101");
		AppDriver app = pin(amount("12.50"), "12345");
		assertEquals("请输入6位密码", app.newToast());
		// Five clears remove the five digits keyed, so commit sends an empty PIN.
		for (int i = 0; i < 5; i++) {
			app.tap("rl_clear");
		}
		sign(app.tap("btn_commit")).waitFor("密码错误");
		JSONObject sent = Gateway.start().last.get("DoTrans");
		assertEquals("", sent.getString("pin"));
		// With no PIN the request carries psamId 022.
		assertEquals("022", sent.getString("psamId"));
	}

	@Test
	public void refusedTradesAndInquiriesShowTheGatewaysReason() throws Exception {
		reader("swipe", "101");
		AppDriver app = sign(pin(amount("12.50"), "111111")).waitFor("密码错误");
		assertTrue(app.screen().contains("交易失败"));
		assertEquals("交易失败", PayActions.trades.list.get(PayActions.trades.list.size() - 1).status);
		// Marks the terminal as bound just now, so the gateway refuses trades within its 30
		// minutes; removed in finally so other tests are not blocked.
		PayActions.boundAt.put("20100000000001", System.currentTimeMillis());
		try {
			sign(pin(amount("12.50"), "123456")).waitFor("首次绑定机具，请于绑定机具30分钟后交易");
		} finally {
			PayActions.boundAt.remove("20100000000001");
		}
		AppDriver inquiry = SignInTest.logIn(PHONE, "123456").waitFor("三好便利店").tap("tv_user_name");
		pin(inquiry.waitFor("三好便利店  20100000000001").tap("tv_right").waitFor("余额查询"), "111111").waitFor("查询失败");
		assertTrue(inquiry.screen().contains("密码错误"));
	}
}
