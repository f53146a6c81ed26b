/*
 * Checks the input rules and error replies of register, forgot password and password reset, each
 * reached from the login screen with AppDriver against the in-process Gateway. It covers when the
 * code and commit buttons enable, refused phones and codes, the ID number's length and match, and
 * the new-password rules. RegisterTest's getCode fetches a real SMS code, and its setPassword
 * finishes the reset.
 */
package com.valvitix.pos.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import gateway.Gateway;
import gateway.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/** The rules and error paths that register, forgot password and change password rest on. */
@RunWith(RobolectricTestRunner.class)
public class RegisterRulesTest {

	@Test
	public void codeScreensEnableTheirButtonsForAPhoneACodeAndTheAgreement() {
		// On the register screen 12800138000 is refused, so both buttons stay off even with a code
		// typed; 13900000002 enables them.
		AppDriver app = SignInTest.loginScreen().tap("btn_regist").type("请输入手机号", "12800138000").type("请输入短信验证码", "123456");
		assertFalse(app.find("btn_verify_code").isEnabled());
		assertFalse(app.find("btn_commit").isEnabled());
		app.type("请输入手机号", "13900000002");
		assertTrue(app.find("btn_verify_code").isEnabled());
		assertTrue(app.find("btn_commit").isEnabled());
		// Unticking the agreement turns commit off, and so does a five-digit code.
		app.tap("cb_agree_protocal");
		assertFalse(app.find("btn_commit").isEnabled());
		app.tap("cb_agree_protocal").type("请输入短信验证码", "12345");
		assertFalse(app.find("btn_commit").isEnabled());
		// On forgot password, ten digits keep the code button off. 12800138000 is accepted here,
		// unlike on register, and the code field cuts 1234567 to six digits.
		app = SignInTest.loginScreen().tap("tv_forget_password").type("请输入手机号", "1380013800");
		assertFalse(app.find("btn_verify_code").isEnabled());
		app.type("请输入手机号", "12800138000").type("请输入短信验证码", "1234567");
		assertEquals("123456", ((EditText) app.find("请输入短信验证码")).getText().toString());
		assertTrue(app.find("btn_verify_code").isEnabled());
		assertTrue(app.find("btn_commit").isEnabled());
	}

	@Test
	public void registeredAndUnknownPhonesAndWrongCodesAreRefused() {
		AppDriver app = SignInTest.loginScreen().tap("btn_regist").type("请输入手机号", SignInTest.PHONE).tap("btn_verify_code");
		app.waitFor("该手机号已注册，请直接登录").tap("sweet_confirm");
		assertTrue(app.find("获取验证码").isEnabled());
		String code = RegisterTest.getCode(app.type("请输入手机号", "13900000003"), "13900000003");
		// Types 000000 unless that is the real code, so the code sent always differs from the one
		// issued.
		app.type("请输入短信验证码", code.equals("000000") ? "000001" : "000000").tap("btn_commit");
		app.waitFor("验证码错误或已失效").tap("sweet_confirm");
		assertTrue(app.find("btn_commit").isEnabled());
		// A phone that is not registered is refused on forgot password, and the code button comes
		// back.
		app = SignInTest.loginScreen().tap("tv_forget_password").type("请输入手机号", "13900000004").tap("btn_verify_code");
		app.waitFor("该手机号尚未注册").tap("sweet_confirm");
		assertTrue(app.find("获取验证码").isEnabled());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld()); // the cancelled countdown's
	}

	@Test
	public void idNumberMustHave15Or18CharactersAndMatchTheAccount() {
		AppDriver app = SignInTest.loginScreen().tap("tv_forget_password").type("请输入手机号", SignInTest.PHONE);
		app.type("请输入短信验证码", RegisterTest.getCode(app, SignInTest.PHONE)).tap("btn_commit").waitFor("[身份证号为15或18位]");
		// 16 characters, 18 with a Y, and 17 characters are each refused. The error left showing
		// is the last length, 17.
		for (String id : new String[] { "1101051949123100", "11010519491231002Y", "11010519491231002" }) {
			app.type("身份证号为15或18位", id);
			assertFalse(id, app.find("btn_commit").isEnabled());
		}
		assertEquals("17", String.valueOf(((EditText) app.find("身份证号为15或18位")).getError()));
		app.type("身份证号为15或18位", "110105194912310");
		assertTrue(app.find("btn_commit").isEnabled());
		// Fifteen characters enabled commit above. An 18-character number that differs from the
		// account's record is refused by the gateway, and commit is enabled again afterwards.
		app.type("身份证号为15或18位", "110105194912310021").tap("btn_commit");
		app.waitFor("身份证号与注册信息不符").tap("sweet_confirm");
		assertTrue(app.find("btn_commit").isEnabled());
	}

	/** An account without an ID number on file skips the ID check (code 66) and sets the password at once. */
	@Test
	public void newPasswordNeedsSixCharactersTwiceTheSame() {
		Store.Account account = new Store.Account();
		account.phone = "13900000066";
		account.password = "123456";
		Gateway.start().store.accounts.put(account.phone, account);
		AppDriver app = SignInTest.loginScreen().tap("tv_forget_password").type("请输入手机号", account.phone);
		app.type("请输入短信验证码", RegisterTest.getCode(app, account.phone)).tap("btn_commit");
		// Five characters leave the confirm field disabled. abc1234 and abc1235 differ, so the
		// mismatch note shows and next stays off. The reset then ends with abc1235 as the stored
		// password.
		app.until(() -> app.screen().contains("[请输入6至16位新密码]")).type("请输入6至16位新密码", "abc12");
		assertFalse(app.find("请再次输入新密码").isEnabled());
		app.type("请输入6至16位新密码", "abc1234").type("请再次输入新密码", "abc1235");
		assertTrue(app.screen().contains("＊两次输入的密码不一致"));
		assertFalse(app.find("btn_next").isEnabled());
		RegisterTest.setPassword(app, "abc1235").waitFor("重置密码成功");
		assertEquals("abc1235", account.password);
	}
}
