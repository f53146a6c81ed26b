/*
 * Takes a card holder through SMS-code verification, a new merchant through registration with
 * photos and a branch, and the card-change screen through the branch lookup, all against the
 * in-process gateway. The static helpers holderForm, smsCode and chooseBranch are shared with
 * VerifyRulesTest. smsCode reads the code from the gateway's store, and chooseBranch taps bank,
 * province, city and branch in that order.
 */
package com.valvitix.pos.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.valvitix.pos.bundle.ui.home.CardVerifyFragment;
import com.valvitix.pos.bundle.ui.home.HomePageActivity;
import com.valvitix.pos.bundle.ui.login.ProvinceActivity;
import com.valvitix.pos.bundle.ui.pay.SignatureActivity;

import gateway.Gateway;
import gateway.Store;
import gateway.VerifyActions;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Card-holder verification, merchant registration with photos and the bank branch lookup. */
@RunWith(RobolectricTestRunner.class)
public class VerifyTest {
	/**
	 * An 18-character ID number that both forms accept.
	 */
	static final String ID = "440106199001011235";
	/**
	 * A 19-digit card number that the registration form accepts.
	 */
	static final String PAN = "6222021234567890128";

	/**
	 * The holder form as the home screen shows it for a card read on a large payment: message 13, with
	 * ready cleared as SwipeCardFragment clears it first.
	 */
	static AppDriver holderForm(String pan, String channel) {
		AppDriver app = SignInTest.logIn(SignInTest.PHONE, "123456").waitFor("三好便利店");
		HomePageActivity.ready = false;
		Bundle payment = new Bundle();
		// A 6000.00 payment is set on the application, and the signature screen later receives
		// this amount.
		payment.putString("consume_amount", "6000.00");
		((MyApplication) app.activity().getApplication()).setExtras(payment);
		Bundle card = new Bundle();
		card.putString("BankNo", pan);
		card.putString("cardType", "DEBIT_CARD");
		card.putString("noUsing20", channel);
		// Sending the card bundle as message 13 brings up the holder form; the channel value goes
		// in noUsing20.
		HomePageActivity.uiHandler.obtainMessage(13, card).sendToTarget();
		return app.waitFor("填写卡信息");
	}

	/** Asks for a code for the phone and returns it as the gateway sent it. */
	static String smsCode(AppDriver app, String phone) {
		Store store = Gateway.start().store;
		// The old code is dropped first, so the wait below ends only when a new one arrives.
		store.codes.remove(phone);
		app.type("银行预留手机号", phone).tap("btn_get_code").until(() -> store.codes.containsKey(phone));
		return store.codes.get(phone);
	}

	static void chooseBranch(AppDriver app, String bank, String province, String city, String branch) {
		// Taps the bank, province and city, then waits for the branch to be listed before tapping
		// it.
		app.tap(bank).tap(province).tap(city).waitFor(branch).tap(branch);
	}

	@Test
	public void holderVerifiedWithTheSmsCodeGoesOnToTheSignature() {
		String pan = "6222029900112233";
		AppDriver app = holderForm(pan, "smit").type("持卡人姓名", "王五").type("持卡人身份证号", ID);
		String code = smsCode(app, "13700137000");
		// The right code verifies the holder, and the app moves on to signing.
		app.type("短信验证码", code).tap("btn_wirte_caid_sure").waitFor("认证成功").tap("sweet_confirm");
		app.until(() -> app.activity() instanceof SignatureActivity);
		// The signature screen receives the payment amount set in holderForm.
		assertEquals("6000.00", app.activity().getIntent().getStringExtra("consume_amount"));
		assertTrue(VerifyActions.verified.contains(pan));
	}

	@Test
	public void merchantRegistersWithFourPhotosAndTheBranchChosen() throws Exception {
		// A new account with one merchant and no card number set, put into the gateway's store.
		Store.Account account = new Store.Account();
		account.phone = "13900139000";
		account.password = "123456";
		Store.Merchant merchant = new Store.Merchant();
		merchant.customerNo = "M100009";
		merchant.name = "四季水果店";
		merchant.posSn = "20100000000009";
		account.merchants.add(merchant);
		Gateway.start().store.accounts.put(account.phone, account);

		AppDriver app = SignInTest.logIn(account.phone, "123456").waitFor("四季水果店").tap("user_icon").tap("iv_head_icon");
		// Waits until the bank-info row is shown, lets the screen settle for 500 ms, then opens
		// it.
		app.until(() -> app.find("vg_set_bank_info").isShown()).settle(500).tap("vg_set_bank_info");
		app.waitFor("还未绑定结算卡，是否绑定结算卡？").tap("sweet_confirm").waitFor("请输入真实姓名");
		app.type("请输入真实姓名", "赵六").type("请输入身份证号", ID).type("请输入银行卡号", PAN);
		for (String photo : new String[] { "btn_hand_id_card", "btn_hand_bank_card", "btn_iden_z_id", "btn_iden_f_id" }) {
			// Each photo button is tagged TRUE once its photo is taken, and the loop waits for
			// each one in turn.
			app.tap(photo).until(() -> Boolean.TRUE.equals(app.find(photo).getTag()));
		}
		chooseBranch(app.tap("city_id"), "中国工商银行", "广东省", "广州市", "中国工商银行广州天河支行");
		app.waitFor("中国工商银行广州天河支行").tap("btn_commit");
		// Once the card is bound, the app offers verification and, when confirmed, shows the
		// card-verify fragment.
		app.waitFor("绑定成功, 是否进行银行卡实名认证").tap("sweet_confirm").waitFor("开始认证");
		assertTrue(((HomePageActivity) app.activity()).getCurrentFragment() instanceof CardVerifyFragment);

		// The registration as the gateway received it.
		JSONObject sent = VerifyActions.registrations.get(account.phone);
		assertEquals("赵六", sent.getString("realName"));
		assertEquals(ID, sent.getString("identityNo"));
		// The allied bank code of the chosen branch.
		assertEquals("102581000139", sent.getString("alliedBankCode"));
		assertEquals(merchant.posSn, sent.getString("posSn"));
		// Each of the four photos was sent non-empty.
		for (String photo : new String[] { "identityNoImg1P", "bankNoImg1P", "identityNoImg1", "identityNoImg2" }) {
			assertFalse(photo, sent.getString(photo).isEmpty());
		}
		// The bound card number is stored on both the account and the application.
		assertEquals(PAN, account.pan);
		assertEquals(PAN, ((MyApplication) app.activity().getApplication()).getAccountNumber());
	}

	@Test
	public void branchChoiceReturnsToTheCardChangeScreen() throws Exception {
		AppDriver app = SignInTest.logIn(SignInTest.PHONE, "123456").waitFor("三好便利店");
		Bundle args = new Bundle();
		args.putString("bankAccountNo", PAN);
		args.putString("openBankName", "中国银行杭州西湖支行");
		args.putInt("how", 0);
		((HomePageActivity) app.activity()).showHomeFragment(args);
		app.waitFor("中国银行杭州西湖支行").tap("f_change_city_id");

		// No branch of the bank in that city: back to the banks.
		app.tap("中国银行").tap("广东省").tap("广州市").waitFor("该城市暂无该银行的网点").tap("sweet_confirm");
		// Back on the list of banks.
		app.until(() -> app.activity() instanceof ProvinceActivity);

		chooseBranch(app, "中国工商银行", "广东省", "深圳市", "中国工商银行深圳福田支行");
		// Choosing a branch returns to the home screen's card-change view, which shows the new
		// branch.
		app.until(() -> app.activity() instanceof HomePageActivity).waitFor("中国工商银行深圳福田支行");
		// The lookup sent the chosen bank's code and the chosen city's code.
		JSONObject sent = Gateway.start().last.get("FindBankInfo");
		assertEquals("ICBC", sent.getString("bankCode"));
		assertEquals("440300", sent.getString("cityCode"));
	}
}
