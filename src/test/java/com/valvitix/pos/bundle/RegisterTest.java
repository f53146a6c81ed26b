/*
 * Drives the register, forgotten-password and change-password flows through the app's screens with
 * an AppDriver, reading SMS codes and accounts straight from the Gateway's Store. getCode empties
 * the phone's stored code, taps the code button and waits for a new one, so a code left by an
 * earlier test is never returned. setPassword fills both new-password fields once the confirm
 * label shows. The two tests that change the shared SignInTest.PHONE account set its password back
 * to 123456 in finally, because later tests log in with it.
 */
package com.valvitix.pos.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.TextView;

import com.valvitix.pos.bundle.ui.home.HomePageActivity;
import com.valvitix.pos.bundle.ui.login.GuoWeiRegistFragment;
import com.valvitix.pos.bundle.ui.login.LoginActivity;
import com.valvitix.pos.bundle.utils.AppPreferences;

import gateway.Gateway;
import gateway.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Register, forgot password and change password, through the app's screens against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	/**
	 * The password each test here sets, then logs in with or checks in the Store.
	 */
	static final String NEW_PASSWORD = "abc123";

	/** Taps the get-code button and returns the SMS code the gateway issued for it. */
	static String getCode(AppDriver app, String phone) {
		Store store = Gateway.start().store;
		// Removing the phone's entry first makes the wait below end only on a code issued by this
		// tap, not on one from an earlier request.
		store.codes.remove(phone);
		app.tap("btn_verify_code").until(() -> store.codes.containsKey(phone));
		return store.codes.get(phone);
	}

	/**
	 * Waits for the confirm label so both fields are on screen, types the same password into the
	 * new and repeat fields, and taps btn_next; returns the driver so the caller can chain its
	 * wait for the result.
	 */
	static AppDriver setPassword(AppDriver app, String password) {
		app.waitFor("确认密码");
		return app.type("请输入6至16位新密码", password).type("请再次输入新密码", password).tap("btn_next");
	}

	@Test
	public void registeringSetsThePasswordAndLogsInToTheHomeScreen() {
		// A number for a new account; the last assertions look that account up in the Store by it.
		String phone = "13900000001";
		AppDriver app = SignInTest.loginScreen().tap("btn_regist");
		// Opens the service agreement and backs out of it before choosing the register channel
		// below.
		app.tap("tv_protocal").waitFor("返回\n服务协议\n").back();
		app.tap("layout_gwpos");
		assertTrue(app.activity() instanceof GuoWeiRegistFragment);
		app.tap("tv_left").type("请输入手机号", phone);
		String code = getCode(app, phone);
		// Once a code is requested, the button shows a countdown and stays disabled until it runs
		// out.
		assertTrue(((TextView) app.find("btn_verify_code")).getText().toString().endsWith("秒后重发"));
		assertFalse(app.find("btn_verify_code").isEnabled());
		app.type("请输入短信验证码", code).tap("btn_commit").waitFor("注册成功");
		app.until(() -> app.screen().contains("请输入6至16位新密码"));
		// A back key on the new-password form must not take the user off it, since setPassword
		// still fills that form next.
		app.activity().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		setPassword(app.settle(0), NEW_PASSWORD).waitFor("设置密码成功").tap("sweet_confirm");
		app.until(() -> app.activity() instanceof HomePageActivity);
		assertTrue(app.screen().contains("今日收款\n￥0.00\n可用额度\n￥0.00"));
		// getOrderId holds the logged-in phone number, as in SignInTest's login check.
		assertEquals(phone, ((MyApplication) app.activity().getApplication()).getOrderId());
		// The new password reached the account in the gateway's Store, not only the screen.
		assertEquals(NEW_PASSWORD, Gateway.start().store.accounts.get(phone).password);
	}

	@Test
	public void forgottenPasswordIsResetAfterTheCodeAndTheIdNumber() {
		try {
			AppDriver app = SignInTest.loginScreen().tap("tv_forget_password").type("请输入手机号", SignInTest.PHONE);
			// After the code is accepted, the ID-number step must show before the new password can
			// be set.
			app.type("请输入短信验证码", getCode(app, SignInTest.PHONE)).tap("btn_commit").waitFor("[身份证号为15或18位]");
			app.type("身份证号为15或18位", "110101199003074514").tap("btn_commit");
			setPassword(app, NEW_PASSWORD).waitFor("重置密码成功").tap("sweet_confirm");
			assertEquals("", AppPreferences.getInstance(app.activity()).getPassword()); // not remembered: not kept
			// Resetting ends on the login screen, where the new password has to work.
			app.until(() -> app.find("btn_login").isShown());
			app.type("请输入手机号", SignInTest.PHONE).type("请输入登录密码", NEW_PASSWORD).tap("btn_login").waitFor("三好便利店");
		} finally {
			Gateway.start().store.accounts.get(SignInTest.PHONE).password = "123456";
		}
	}

	@Test
	public void passwordIsChangedFromTheUserInfoScreen() {
		try {
			AppDriver app = SignInTest.logIn(SignInTest.PHONE, "123456").waitFor("三好便利店").tap("user_icon").tap("iv_head_icon");
			app.until(() -> app.find("vg_reset_password").isShown()).tap("vg_reset_password");
			// The new-password field stays disabled until the original password is typed on the
			// next line.
			assertFalse(app.find("请输入6至16位新密码").isEnabled());
			app.type("请输入原密码", "123456");
			setPassword(app, NEW_PASSWORD).waitFor("修改密码" + app.activity().getString(R.string.app_name)).tap("sweet_confirm");
			// A changed password signs the user out to the login screen.
			app.until(() -> app.activity() instanceof LoginActivity && app.find("btn_login").isShown());
			app.type("请输入手机号", SignInTest.PHONE).type("请输入登录密码", NEW_PASSWORD).tap("btn_login").waitFor("三好便利店");
		} finally {
			Gateway.start().store.accounts.get(SignInTest.PHONE).password = "123456";
		}
	}
}
