/*
 * Walks the home screen and the merchant's account screens by taps against the gateway's store.
 * The helpers log in, open user info with a forced reload, create per-test accounts, pass the
 * password-then-SMS edit gate and wait for a photo to be taken. Tests that add to shared seeded
 * data, such as a second merchant or a card-change bill, remove it in finally so later tests see
 * the seed unchanged.
 */
package com.valvitix.pos.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.valvitix.pos.bundle.ui.home.ConsumeFragment;
import com.valvitix.pos.bundle.ui.home.HomePageActivity;
import com.valvitix.pos.bundle.ui.home.HomeUserInfoFragment;
import com.valvitix.pos.bundle.ui.home.QuickPayHomeFragment;
import com.valvitix.pos.bundle.ui.home.WebFragment;
import com.valvitix.pos.bundle.ui.login.PasswordSetFragment;
import com.valvitix.pos.bundle.ui.trade.TradeActivity;

import gateway.Gateway;
import gateway.MerchantActions;
import gateway.Store;

import java.math.BigDecimal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home screen and the merchant's account screens, through the app's screens against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	static final String PHONE = SignInTest.PHONE;

	/** The user info screen of the signed-in account, as asked for anew. */
	static AppDriver userInfo(String phone) {
		// Set before login so the fragment reloads from the gateway instead of showing what an
		// earlier test loaded.
		HomeUserInfoFragment.shouldRefresh = true;
		AppDriver app = SignInTest.logIn(phone, "123456");
		return app.until(() -> app.activity() instanceof HomePageActivity).tap("user_icon").tap("iv_head_icon").waitFor("商户状态");
	}

	/** An account of its own for a test that changes it, with one merchant and the seed's card and branch. */
	static Store.Account account(String phone, String auditStatus) {
		// put replaces any account already under this phone, so each run starts from these values.
		Store.Account account = new Store.Account();
		account.phone = phone;
		account.password = "123456";
		account.realName = "李四";
		account.pan = "6222021234567890128";
		Store.Merchant merchant = new Store.Merchant();
		merchant.customerNo = "M" + phone;
		merchant.name = "李四便利店";
		account.merchants.add(merchant);
		account.identityNo = "110105198001010016";
		Gateway.start().store.accounts.put(phone, account);
		// The profile is set after the account is stored, since MerchantActions.profile is given
		// that account.
		MerchantActions.Profile profile = MerchantActions.profile(account);
		profile.auditStatus = auditStatus;
		profile.openBankName = "中国工商银行广州天河支行";
		profile.alliedBankCode = "102581000139";
		profile.cityCode = "440100";
		return account;
	}

	/** Passes the edit screen's gate: the login password, then the SMS code the gateway sends. */
	static AppDriver unlock(AppDriver app, String phone) {
		// The password must match the 123456 set on the account.
		app.waitFor("请填写登录密码进行登录验证").type("sweet_input", "123456").tap("sweet_confirm").waitFor("验证码已发送");
		// Waits for the success text to go, so later taps do not land on the dialog.
		return app.type("sweet_input", Gateway.start().store.codes.get(phone)).tap("sweet_confirm").waitFor("验证码验证通过")
				.until(() -> !app.screen().contains("验证码验证通过"));
	}

	static AppDriver takePhoto(AppDriver app, String button) {
		// Boolean.TRUE.equals stays false while the tag is null, so the wait ends only once the
		// app marks the button with TRUE.
		return app.tap(button).until(() -> Boolean.TRUE.equals(app.find(button).getTag()));
	}

	static String text(AppDriver app, String target) {
		return ((TextView) app.find(target)).getText().toString();
	}

	@Test
	public void homeTilesOpenTheirScreensAndTheHeaderSwitchesTheMerchant() {
		Store.Account account = Gateway.start().store.accounts.get(PHONE);
		Store.Merchant second = new Store.Merchant();
		second.customerNo = "M100002";
		second.name = "三好便利店南门店";
		second.posSn = "35000000000000002";
		second.income = new BigDecimal("250.50");
		// Added to the shared seeded account, so the finally removes it.
		account.merchants.add(second);
		try {
			AppDriver app = SignInTest.logIn(PHONE, "123456").waitFor("三好便利店");
			HomePageActivity home = (HomePageActivity) app.activity();
			// Drains earlier toasts so the assertion reads the one from this tile.
			app.newToast();
			app.tap("转账汇款");
			assertEquals("该功能即将上线，敬请期待", app.newToast());
			app.tap("刷卡收款");
			assertTrue(home.getCurrentFragment() instanceof ConsumeFragment);
			app.back().tap("微信收款");
			// The WeChat tile opens QuickPayHomeFragment with 1 in its arguments.
			assertEquals(1, home.getCurrentFragment().getArguments().getInt(HomePageActivity.quilPayFragmentName));
			assertTrue(home.getCurrentFragment() instanceof QuickPayHomeFragment);
			app.back().tap("大额信用卡").waitFor("申请大额信用卡").back().tap("user_icon").waitFor("商户管理").back();

			// The row text is the merchant's name, two spaces and its posSn; the header then shows
			// its income, 250.50.
			app.tap("tv_user_name").waitFor("选择商户").tap("三好便利店南门店  35000000000000002").tap("确定").waitFor("￥250.50");
			assertEquals("三好便利店南门店", text(app, "tv_user_name"));
			assertEquals("35000000000000002", text(app, "tv_user_phone"));
			// After the switch, the application's order number holds the chosen merchant's
			// customerNo.
			assertEquals("M100002", ((MyApplication) home.getApplication()).getOrderNumber());
			app.tap("iv_trade");
			assertTrue(app.activity() instanceof TradeActivity);
		} finally {
			account.merchants.remove(second);
		}
	}

	@Test
	public void theHomeOffersANewerVersionAndIgnoringItClosesTheHome() {
		// Logs in first, then starts HomePageActivity directly so the release check runs on a
		// fresh home.
		SignInTest.logIn(PHONE, "123456").waitFor("三好便利店");
		Store.Release release = Gateway.start().store.release;
		String version = release.version;
		// Newer than the 1.0 the about screen reports, so the update dialog appears.
		release.version = "9.1";
		try {
			AppDriver app = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), HomePageActivity.class));
			app.waitFor("新版本提示").tap("忽略此版本");
			assertTrue(app.activity().isFinishing());
		} finally {
			release.version = version;
		}
	}

	@Test
	public void settingsShowTheFiguresAndUserInfoTheAccountMasked() {
		AppDriver app = SignInTest.logIn(PHONE, "123456").waitFor("三好便利店").tap("user_icon");
		assertTrue(app.waitFor("今日收款: ￥0.00").screen().contains("可消费额度: ￥5000.00"));
		HomeUserInfoFragment.shouldRefresh = true;
		app.tap("iv_head_icon").waitFor("6222*******0128");
		assertTrue(app.screen().contains("0.60% | 20.00\n收款账户\n6222*******0128\n收款银行\n中国工商银行广州天河支行\n商户状态\n审核开通"));
		// The bound phone is masked to its first three and last four digits.
		assertTrue(app.screen().contains("绑定手机\n138****8000"));
		app.back().tap("btn_withdrawals_01").waitFor("商户列表");
		assertTrue(app.screen().contains("三好便利店\n终端编号：20100000000001\n0.60% | 20.00"));
	}

	@Test
	public void theTerminalSettingOfAJhlM60ReaderShowsItsBluetoothLink() {
		// An account whose reader serial is 6500000000000001; its terminal setting shows JHLM60
		// over Bluetooth, while the seeded merchant shows MI1210 over audio.
		QuickPayTest.account("13900000065", "南街药房", "6500000000000001");
		AppDriver app = userInfo("13900000065").tap("其他").tap("终端设置");
		assertTrue(app.screen(), app.screen().contains("JHLM60\n连接方式\n蓝牙\n设备序列号\n6500000000000001"));
	}

	@Test
	public void userInfoRowsOpenTheirScreens() {
		AppDriver app = userInfo(PHONE);
		HomePageActivity home = (HomePageActivity) app.activity();
		app.tap("提升额度").waitFor("交易额度");
		assertTrue(app.waitFor("50000.00").screen().contains("三好便利店\n0.60%\n|\n20.00\n通道费率\n快捷支付\n0.50%"));
		app.back().tap("修改密码");
		assertTrue(home.getCurrentFragment() instanceof PasswordSetFragment);
		app.back().tap("其他").tap("终端设置");
		assertTrue(app.screen().contains("MI1210\n连接方式\n音频\n设备序列号\n20100000000001"));
		app.back().tap("帮助");
		assertEquals("帮助", ((WebFragment) home.getCurrentFragment()).titleText.getText().toString());
		app.back().tap("关于");
		assertTrue(app.screen().contains("当前版本\n1.0"));
		app.tap("服 务  协 议");
		assertEquals("服务协议", ((WebFragment) home.getCurrentFragment()).titleText.getText().toString());
		app.back().tap("btn_update").waitFor("当前已经是最新版本").tap("sweet_confirm").back().back();

		// Removed so the wait below ends only on the request this switch sends.
		Gateway.start().last.remove("QueryDetailInfoNew");
		app.tap("切换商户").waitFor("商户列表").tap("lv_list_meschant_list/三好便利店").tap("确认");
		app.until(() -> Gateway.start().last.containsKey("QueryDetailInfoNew")).waitFor("账户信息");
		assertEquals("M100001", Gateway.start().last.get("QueryDetailInfoNew").optString("customerNo"));
	}

	@Test
	public void aRejectedMerchantChangesItsSettlementCardBehindTheCodes() throws Exception {
		String phone = "13900000084";
		account(phone, "AUDIT_REJECT");
		AppDriver app = userInfo(phone).waitFor("审核拒绝").tap("结算卡变更");
		unlock(app, phone).tap("city_id").tap("中国建设银行").tap("广东省").tap("广州市").waitFor("中国建设银行广州分行营业部")
				.tap("中国建设银行广州分行营业部").type("请输入银行卡号", "6217001234567890122");
		takePhoto(takePhoto(app, "btn_hand_bank_card"), "btn_hand_bank_card_01").tap("btn_commit").waitFor("结算卡信息已提交，请等待审核");
		JSONObject sent = Gateway.start().last.get("UpdateBankInfo");
		assertEquals("6217001234567890122", sent.getString("pan"));
		assertEquals("中国建设银行广州分行营业部", sent.getString("bankInfo"));
		// The allied bank code follows the branch picked in the city list.
		assertEquals("105581000016", sent.getString("alliedBankCode"));
		// Photos go out as Base64 JPEG, whose text starts with /9j/.
		assertTrue(sent.getString("identityNoImg1P").startsWith("/9j/") && sent.getString("bankNoImg1P").startsWith("/9j/"));
		app.tap("sweet_confirm").waitFor("待审核");
		assertTrue(app.screen().contains("6217*******0122\n收款银行\n中国建设银行广州分行营业部"));
	}

	@Test
	public void anApprovedMerchantAsksToChangeItsCardWithTheBranchChosen() throws Exception {
		Store.Account account = Gateway.start().store.accounts.get(PHONE);
		try {
			AppDriver app = userInfo(PHONE).waitFor("审核开通").tap("修改个人信息").waitFor("结算卡修改").tap("结算卡修改").tap("更换结算卡").waitFor("更换结算卡");
			// The number is typed with spaces; the request carries it without them,
			// 6222029876543210987.
			app.tap("f_change_city_id").tap("中国工商银行").tap("广东省").tap("广州市").waitFor("中国工商银行广州越秀支行")
					.tap("中国工商银行广州越秀支行").type("请输入银行卡号", "6222 0298 7654 3210 987").tap("f_change_btn_commit")
					.until(() -> app.find("f_change_id_icon").isShown()).tap("f_change_btn_commit").waitFor("提交成功，请等待审核");
			JSONObject sent = Gateway.start().last.get("C00501Add");
			assertEquals("6222029876543210987", sent.getString("bankAccountNo"));
			assertEquals("102581000147", sent.getString("alliedBankCode"));
			assertTrue(sent.getString("file1").startsWith("/9j/"));
			app.tap("sweet_confirm").waitFor("审核中");
			assertTrue(app.screen().contains("三好便利店\n审核中"));
			// While the change is being audited, the bank info row cannot be opened.
			assertTrue(!app.find("vg_set_bank_info").isEnabled());
		} finally {
			// Removes every bill this test left on the shared seeded account.
			MerchantActions.bills.removeIf(bill -> bill.account == account);
		}
	}
}
