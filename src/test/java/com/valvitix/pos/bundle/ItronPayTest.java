/*
 * Drives the itron reader's jobs through the app's screens with AppDriver: binding, card payment,
 * balance inquiry, card verification, the rescan and key-renewal retries, and a failed card read.
 * The reader is steered by the system properties itron.reader, itron.card and itron.renewKey.
 * Results are checked in Gateway's last requests, its trade list and the store's account. Several
 * things outlive a test: the static HomePageActivity.acHelper, the account's balance and first
 * merchant's income, the merchant remembered in AppPreferences, and the properties. All of them
 * are reset around each test. The helpers chain together: home logs in, pay keys an amount and
 * confirms the merchant, and signed finishes the payment.
 */
package com.valvitix.pos.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvitix.pos.bundle.ui.home.BalanceEnquiryActivtiy;
import com.valvitix.pos.bundle.ui.home.ChooseDeviceFragment;
import com.valvitix.pos.bundle.ui.home.HomePageActivity;
import com.valvitix.pos.bundle.ui.trade.TradeActivity;
import com.valvitix.pos.bundle.utils.AppPreferences;
import com.valvitix.pos.bundle.utils.BleCardReader;
import com.valvitix.pos.bundle.utils.MerchantInfo;

import gateway.Banks;
import gateway.Gateway;
import gateway.PayActions;
import gateway.Store;
import gateway.VerifyActions;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The itron BLE reader's jobs through the app's screens: the seed's 13800138003 (赵记茶庄) has the stand-in reader AC00000001. */
@RunWith(RobolectricTestRunner.class)
public class ItronPayTest {
	/**
	 * PHONE is the seed account the payments go to. READER is the serial its merchant screen shows
	 * beside the merchant's name.
	 */
	static final String PHONE = "13800138003", READER = "AC00000001";

	/**
	 * The account is taken from the gateway store the app's requests reach, and payments change it
	 * in place, so restore can put its values back.
	 */
	private final Store.Account account = Gateway.start().store.accounts.get(PHONE);
	/**
	 * These are captured before any test runs; the balance inquiry and the payments read and
	 * change them.
	 */
	private final BigDecimal balance = account.balance, income = account.merchants.get(0).income;

	/** Each test starts with no reader open: home makes the helper anew for the merchant's AC reader. */
	@Before
	public void noReaderOpen() {
		HomePageActivity.acHelper = null;
	}

	/**
	 * Undoes what a test leaves behind: the open reader helper, the money moved, the merchant
	 * entry stored for PHONE (rewritten with false), and the reader properties.
	 */
	@After
	public void restore() {
		HomePageActivity.acHelper = null;
		account.balance = balance;
		account.merchants.get(0).income = income;
		MerchantInfo mine = new MerchantInfo();
		mine.setName(PHONE);
		AppPreferences.getInstance(RuntimeEnvironment.getApplication()).updateMerchantList(RuntimeEnvironment.getApplication(), mine, false);
		// Each test sets only some of these. Clearing all three keeps a reader serial, card kind
		// or renewal failure out of the next test.
		for (String key : new String[] { "itron.reader", "itron.card", "itron.renewKey" }) {
			System.clearProperty(key);
		}
	}

	/** Keys the amount on ConsumeFragment and confirms the merchant on MerchantSwitchFragment, remembering it if asked. */
	static AppDriver pay(AppDriver home, String amount, boolean remember) {
		AppDriver app = CardPayTest.keys(home.tap("刷卡收款"), amount).waitFor("商户选择").tap("赵记茶庄");
		// With remember true, layout_merchant_check is ticked before confirming, which lets a
		// later 刷卡收款 skip this screen.
		return (remember ? app.tap("layout_merchant_check") : app).tap("确认");
	}

	/**
	 * Waits for the masked card number read from the reader, enters PIN 123456 and the signature,
	 * and returns once TradeActivity is in front, so each call is one finished payment.
	 */
	static AppDriver signed(AppDriver app) {
		return CardPayTest.sign(CardPayTest.pin(app.waitFor("6222*******0128"), "123456")).until(() -> app.activity() instanceof TradeActivity);
	}

	/**
	 * Logs in afresh as PHONE and waits for its merchant name, so each call starts on the home
	 * screen.
	 */
	static AppDriver home() {
		return SignInTest.logIn(PHONE, "123456").waitFor("赵记茶庄");
	}

	/**
	 * Binds a reader to a seed merchant that has none. With itron.reader set, the tv_jhl list
	 * shows AC00000002, and tapping it binds it. The merchant's posSn and the session token both
	 * become that serial. The finally block clears both records so the serial can be bound again.
	 */
	@Test
	public void theItronReaderTappedIsBound() throws Exception {
		Store.Merchant unbound = Gateway.start().store.accounts.get("13800138001").merchants.get(0);
		System.setProperty("itron.reader", "AC00000002");
		try {
			AppDriver app = SignInTest.logIn("13800138001", "123456").waitFor("李记小吃");
			((HomePageActivity) app.activity()).showMerchantFragment();
			app.settle(0).tap("card_verify_btn").until(() -> app.activity() instanceof ChooseDeviceFragment).tap("tv_jhl");
			app.waitFor("AC00000002\n").tap("device_item_Name").waitFor("绑定成功").tap("sweet_confirm");
			app.until(() -> app.activity() instanceof HomePageActivity);
			assertEquals("AC00000002", unbound.posSn);
			assertEquals("AC00000002", ((MyApplication) app.activity().getApplication()).getSessionToken());
		} finally {
			unbound.posSn = "";
			PayActions.boundAt.remove("AC00000002");
		}
	}

	/** The connect screen opens the reader; later sales start on it straight from the merchant switch and the amount screen. */
	@Test
	public void aCardPaysThroughTheConnectScreenThenStraightOnTheReaderLeftOpen() throws Exception {
		// The first sale has no helper open, so confirming the merchant leads through the
		// Bluetooth connect screen before the card is read.
		signed(pay(home(), "12.50", false).waitFor("蓝牙设备连接"));
		// The reader kind travels in the noUsing20 field of the last DoTrans request.
		assertEquals("itron", Gateway.start().last.get("DoTrans").getString("noUsing20"));
		assertEquals("交易成功", PayActions.trades.list.get(PayActions.trades.list.size() - 1).status);
		assertTrue(BleCardReader.bleController.isConnected());

		// Two more sales run on the reader left open. The first remembers the merchant; in the
		// second, 刷卡收款 goes straight to the amount screen, which shows 设备未连接. Each adds one trade,
		// hence trades + 2.
		int trades = PayActions.trades.list.size();
		signed(pay(home(), "3", true));
		AppDriver again = signed(CardPayTest.keys(home().tap("刷卡收款").waitFor("设备未连接"), "4"));
		assertEquals(trades + 2, PayActions.trades.list.size());
		// The keyed 4 is shown as 4.00, with two spaces before 元.
		assertTrue(again.screen(), again.screen().contains("4.00  元"));
	}

	/**
	 * With itron.card set to chip, the balance screen is reached from the merchant screen showing
	 * READER. After the PIN, it must show the balance Banks holds for CardPayTest.PAN.
	 */
	@Test
	public void balanceInquiryAndCardVerificationReadTheCardOnTheReader() throws Exception {
		System.setProperty("itron.card", "chip");
		AppDriver app = home().tap("tv_user_name");
		app.waitFor("赵记茶庄  " + READER).tap("tv_right");
		CardPayTest.pin(app.waitFor("余额查询"), "123456").until(() -> app.activity() instanceof BalanceEnquiryActivtiy);
		assertTrue(app.screen(), app.screen().contains("￥" + Banks.cards.get(CardPayTest.PAN).balance));

		// The verified record is emptied first, so this card's verification starts from an empty
		// record.
		VerifyActions.verified.clear();
		AppDriver verify = home();
		((HomePageActivity) verify.activity()).showMerchantFragment();
		verify.settle(0).tap("card_verify_btn").waitFor("填写卡信息").tap("card_verify_btn").waitFor("6222*******0128");
		assertEquals("itron", Gateway.start().last.get("AuthenticationVerify").getString("noUsing20"));
	}

	/**
	 * AC99999999 makes the scan find nothing, so the rescan prompt appears. Clearing the property
	 * before tapping text_she_bei lets the rescan succeed. The renewal is set to fail, giving the
	 * retry prompt, and is cleared before confirming, so the second renewal passes and the card is
	 * read.
	 */
	@Test
	public void aReaderNotFoundIsScannedForAgainAndARefusedKeyRenewedAgain() throws Exception {
		System.setProperty("itron.reader", "AC99999999");
		System.setProperty("itron.renewKey", "fail");
		AppDriver app = pay(home(), "12.50", false).waitFor("未扫描到设备，点击重新扫描");
		System.clearProperty("itron.reader");
		app.tap("text_she_bei").waitFor("密钥更新失败，是否重新更新");
		System.clearProperty("itron.renewKey");
		app.tap("sweet_confirm").waitFor("6222*******0128");
	}

	@Test
	public void withoutACardReadThePayScreenCloses() throws Exception {
		// With itron.card set to none, no card is read: the failure toast is shown and the app
		// falls back to HomePageActivity.
		System.setProperty("itron.card", "none");
		AppDriver app = pay(home(), "12.50", false).until(() -> ShadowToast.showedToast("读卡失败，请重新交易"));
		app.until(() -> app.activity() instanceof HomePageActivity);
	}
}
