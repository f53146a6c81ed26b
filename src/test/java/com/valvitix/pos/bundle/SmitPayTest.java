/*
 * Drives the Bluetooth card reader's jobs through the app: binding a reader, paying, balance
 * enquiry, card verification, large amounts, leaving the result screen, and refused trades. A
 * SmitReader is installed before each test. The fields are read when JUnit makes each test's
 * instance, so they hold the account, merchant and card values from before the test. restore
 * writes them back and clears the smit.* properties that the reader reads its card from, keeping
 * one test's changes out of the next.
 */
package com.valvitix.pos.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.valvitix.pos.bundle.ui.home.BalanceEnquiryActivtiy;
import com.valvitix.pos.bundle.ui.home.ChooseDeviceFragment;
import com.valvitix.pos.bundle.ui.home.HomePageActivity;
import com.valvitix.pos.bundle.ui.pay.GWResultFramentActy;
import com.valvitix.pos.bundle.ui.pay.SignatureActivity;
import com.valvitix.pos.bundle.ui.trade.TradeActivity;

import gateway.Banks;
import gateway.Gateway;
import gateway.PayActions;
import gateway.Store;
import gateway.Trades;
import gateway.VerifyActions;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SMIT Bluetooth reader's jobs through the app's screens, the stand-in reader holding the card each test gives it. */
@RunWith(RobolectricTestRunner.class)
public class SmitPayTest {
	/**
	 * SN is the serial of the reader bound to PHONE's merchant; its home screen shows it, and it
	 * equals SmitReader's default name.
	 */
	static final String PHONE = "13800138002", SN = "041100000001", PAN = CardPayTest.PAN;

	private final Store.Account account = Gateway.start().store.accounts.get(PHONE);
	private final BigDecimal balance = account.balance, income = account.merchants.get(0).income, cardBalance = Banks.cards.get(PAN).balance;
	private final String systemLimit = account.systemLimit;
	private SmitReader reader;

	/** The app makes its SMIT helper at home for the application it runs in (each test has its own). */
	@Before
	public void readerInRange() {
		// The helper is a static left over from an earlier test's application; it is released and
		// cleared so the home screen makes a new one for this test's application.
		if (HomePageActivity.cyHelper != null) {
			HomePageActivity.cyHelper.release();
			HomePageActivity.cyHelper = null;
		}
		// install stops the previous reader's polling and puts a fresh one in range.
		reader = SmitReader.install();
	}

	@After
	public void restore() {
		account.balance = balance;
		account.merchants.get(0).income = income;
		account.systemLimit = systemLimit;
		Banks.cards.get(PAN).balance = cardBalance;
		for (String key : new String[] { "smit.reader", "smit.card", "smit.pin" }) {
			System.clearProperty(key);
		}
	}

	/** Keys the amount on ConsumeFragment and confirms the merchant on MerchantSwitchFragment, which connects its reader. */
	static AppDriver pay(AppDriver home, String merchant, String amount) {
		// The merchant is chosen by its name on the list, and confirming connects that merchant's
		// reader.
		return CardPayTest.keys(home.tap("刷卡收款"), amount).waitFor("商户选择").tap(merchant).tap("确认");
	}

	private void told(String bankData) {
		// Waits until the reader's log holds a 0x400E bank result with this bank_data.
		SmitReader.await(() -> reader.messages().contains("400E {\"bank_data\":\"" + bankData + "\"}"));
	}

	@Test
	public void theReaderTappedInTheScanIsBoundToTheMerchant() {
		Store.Merchant merchant = Gateway.start().store.accounts.get("13800138001").merchants.get(0);
		// The reader is renamed before install, so the scan finds one with this serial for
		// 13800138001's merchant.
		System.setProperty("smit.reader", "041100000002");
		SmitReader.install();
		try {
			AppDriver app = SignInTest.logIn("13800138001", "123456").waitFor("李记小吃");
			((HomePageActivity) app.activity()).showMerchantFragment();
			app.settle(0).tap("card_verify_btn").until(() -> app.activity() instanceof ChooseDeviceFragment).tap("tv_gw");
			app.waitFor("扫描结束，请根据机具的SN号选择正确的蓝牙设备");
			// A scanned item shows the reader's name and, on the next line, its address.
			assertEquals("041100000002\n" + SmitReader.ADDRESS, ((TextView) app.find("device_item_Name")).getText().toString());
			app.tap("device_item_Name").waitFor("绑定成功").tap("sweet_confirm").until(() -> app.activity() instanceof HomePageActivity);
			// Binding writes the reader's serial to the merchant's posSn in the Store.
			assertEquals("041100000002", merchant.posSn);
			assertNotNull(HomePageActivity.cyHelper);
		} finally {
			// Unbinds in the Store so the merchant is again without a reader for later tests.
			merchant.posSn = "";
			PayActions.boundAt.remove("041100000002");
		}
	}

	@Test
	public void aChipCardPaysOnTheReaderWhichIsToldTheResult() throws Exception {
		// With a chip card the read answers A0, so the app goes on to the chip read.
		System.setProperty("smit.card", "chip");
		AppDriver app = pay(SignInTest.logIn(PHONE, "123456").waitFor(SN), "王记超市", "12.50").waitFor("请刷卡或插卡");
		CardPayTest.sign(app).until(() -> app.activity() instanceof TradeActivity);
		// The payment request carries the reader's serial as userSn.
		assertEquals(SN, Gateway.start().last.get("DoTrans").getString("userSn"));
		// The newest trade in the list is the one this payment made.
		Trades.Trade trade = PayActions.trades.list.get(PayActions.trades.list.size() - 1);
		assertEquals("交易成功", trade.status);
		// compareTo ignores scale, so 12.5 and 12.50 match where equals would not.
		assertEquals(0, new BigDecimal("12.50").compareTo(trade.amount));
		assertTrue(app.screen(), app.screen().contains(trade.externalId));
		// The reader is told "00" once the payment succeeds.
		told("00");
	}

	@Test
	public void theMerchantChosenInTheHeaderHasItsReaderReadTheBalanceThenPayOnIt() {
		AppDriver app = SignInTest.logIn(PHONE, "123456").waitFor(SN).tap("tv_user_name");
		// The header shows the merchant and its reader; tv_right opens the balance enquiry, which
		// reads the card on that reader.
		app.waitFor("王记超市  " + SN).tap("tv_right").until(() -> app.activity() instanceof BalanceEnquiryActivtiy);
		assertTrue(app.screen(), app.screen().contains("查询成功,您的账户当前可用余额为\n￥" + cardBalance));
		app.tap("确定").until(() -> app.activity() instanceof HomePageActivity);
		// After the enquiry, the same reader still takes a payment.
		CardPayTest.sign(pay(app, "王记超市", "12.50")).until(() -> app.activity() instanceof TradeActivity);
		assertEquals("交易成功", PayActions.trades.list.get(PayActions.trades.list.size() - 1).status);
	}

	@Test
	public void cardVerificationReadsTheCardOnTheReaderAndAsksForTheHolder() {
		// Cleared so the card starts out unverified and the flow asks for the holder.
		VerifyActions.verified.clear();
		AppDriver app = SignInTest.logIn(PHONE, "123456").waitFor(SN);
		((HomePageActivity) app.activity()).showMerchantFragment();
		app.settle(0).tap("card_verify_btn").waitFor("填写卡信息").tap("card_verify_btn");
		CardPayTest.holder(app.waitFor("[持卡人姓名]")).until(() -> app.screen().contains("刷卡收款"));
		assertTrue(VerifyActions.verified.contains(PAN));
	}

	@Test
	public void largeAmountsGoToTheSignatureOnlyForACardWhoseHolderPassed() {
		VerifyActions.verified.clear();
		// A 3000 limit puts 3500 over it: an unverified card gets the real-name prompt, while a
		// verified one goes straight to the signature.
		account.systemLimit = "3000";
		AppDriver app = pay(SignInTest.logIn(PHONE, "123456").waitFor(SN), "王记超市", "3500");
		app.waitFor("由于交易金额较大，是否进行银行卡实名认证").tap("sweet_cancel");
		VerifyActions.verified.add(PAN);
		AppDriver again = pay(SignInTest.logIn(PHONE, "123456").waitFor(SN), "王记超市", "3500");
		again.until(() -> again.activity() instanceof SignatureActivity);
	}

	@Test
	public void leavingTheResultScreenBeforeItsRequestSendsNoPayment() {
		// The trade count before paying; leaving the result screen before its request must leave
		// it unchanged.
		int trades = PayActions.trades.list.size();
		AppDriver app = CardPayTest.sign(pay(SignInTest.logIn(PHONE, "123456").waitFor(SN), "王记超市", "12.50"));
		// settle(1500) gives any late request time to arrive before the count is checked.
		app.until(() -> app.activity() instanceof GWResultFramentActy).back().settle(1500);
		assertEquals(trades, PayActions.trades.list.size());
	}

	@Test
	public void refusedTradesAndInquiriesAreToldToTheReaderWhateverItsSerial() {
		// A reader with another serial and a PIN of 111111, for which the payment is refused.
		System.setProperty("smit.reader", "041200000001");
		System.setProperty("smit.pin", "111111");
		reader = SmitReader.install();
		// Gives this reader's merchant account a 5000 balance.
		QuickPayTest.account("13900000021", "西街书店", "041200000001").balance = new BigDecimal("5000");
		AppDriver app = pay(SignInTest.logIn("13900000021", "123456").waitFor("西街书店"), "西街书店", "12.50");
		CardPayTest.sign(app.waitFor("请刷卡或插卡")).waitFor("密码错误");
		assertTrue(app.activity() instanceof GWResultFramentActy);
		// The reader is told "1" for a refused trade, whatever its serial.
		told("1");

		// Switches to a chip card and clears the log, so the checks below see only the enquiry's
		// messages.
		System.setProperty("smit.card", "chip");
		reader.messages().clear();
		AppDriver inquiry = SignInTest.logIn("13900000021", "123456").waitFor("西街书店").tap("tv_user_name");
		inquiry.waitFor("西街书店  041200000001").tap("tv_right").waitFor("查询失败");
		assertTrue(inquiry.screen().contains("密码错误"));
		told("1");
		// A balance enquiry starts its card read with amount 0 and trade_type 2.
		assertTrue(reader.messages().toString(), reader.messages().contains("4005 {\"amount\":0,\"trade_type\":2}"));
	}
}
