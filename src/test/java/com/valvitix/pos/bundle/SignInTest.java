/*
 * Drives the sign-in jobs end to end: the update check and download, login to the home screen,
 * logout, being signed out from another device, receiver cleanup on destroy, and the entry screens
 * started from the manifest. loginScreen and logIn are shared with the other test classes; both
 * start LoginActivity and return once btn_login shows, which is after the update check. The test
 * that raises the release version restores it in finally.
 */
package com.valvitix.pos.bundle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;

import com.valvitix.pos.bundle.ui.home.HomePageActivity;
import com.valvitix.pos.bundle.ui.home.HomePageActivity_old;
import com.valvitix.pos.bundle.ui.login.LoginActivity;
import com.valvitix.pos.bundle.ui.login.ProvinceActivity;
import com.valvitix.pos.bundle.utils.AppPreferences;

import gateway.Gateway;
import gateway.Store;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sign-in jobs, through the app's screens against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * The account most tests log in with, password 123456; tests that change that password set it
	 * back.
	 */
	static final String PHONE = "13800138000";

	/**
	 * The login screen as LoginActivity.launch opens it, once the update check shows its controls. The
	 * screens of earlier tests are never closed: the home tiles they keep busy are freed, as closing does.
	 */
	static AppDriver loginScreen() {
		HomePageActivity.itemBusy0 = HomePageActivity.itemBusy1 = HomePageActivity.itemBusy4 = HomePageActivity.itemBusy5 = false;
		AppDriver app = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		return app.until(() -> app.find("btn_login").isShown());
	}

	/**
	 * Returns right after tapping login, so the caller picks what to wait for: the home screen or
	 * an error.
	 */
	static AppDriver logIn(String phone, String password) {
		return loginScreen().type("请输入手机号", phone).type("请输入登录密码", password).tap("btn_login");
	}

	@Test
	public void newerVersionIsDownloadedWhereAppUpdaterWritesIt() throws Exception {
		Store.Release release = Gateway.start().store.release;
		String version = release.version;
		// A version above the installed one makes the update check offer the download; the old
		// value is restored in finally.
		release.version = "9.1";
		try {
			AppDriver app = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
			// Tapping update ends with LoginActivity finishing; the file written to the app's
			// external files dir must hold exactly release.content().
			app.waitFor("新版本提示").tap("更新").until(() -> app.activity().isFinishing());
			File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "miaofu/1spay.apk");
			assertArrayEquals(release.content(), Files.readAllBytes(file.toPath()));
		} finally {
			release.version = version;
		}
	}

	@Test
	public void loginOpensTheHomeScreenWithTheMerchantsValues() {
		AppDriver app = logIn(PHONE, "123456").waitFor("三好便利店");
		assertTrue(app.activity() instanceof HomePageActivity);
		// The home screen shows the values from the account's login answer, such as the available
		// limit 5000.00.
		assertTrue(app.screen().contains("20100000000001\n今日收款\n￥0.00\n可用额度\n￥5000.00"));
		MyApplication values = (MyApplication) app.activity().getApplication();
		// getOrderId holds the phone and getOrderNumber the merchant number after login.
		assertEquals(PHONE, values.getOrderId());
		assertEquals("M100001", values.getOrderNumber());
	}

	@Test
	public void logoutReturnsToTheLoginScreenWithTheRememberedPassword() {
		AppDriver app = loginScreen().type("请输入手机号", PHONE).type("请输入登录密码", "123456");
		// Ticks the box only if needed, so the password is remembered for the login screen after
		// logout.
		if (!((CheckBox) app.find("cb_remember_password")).isChecked()) {
			app.tap("cb_remember_password");
		}
		app.tap("btn_login").waitFor("三好便利店").tap("user_icon").tap("iv_head_icon");
		app.until(() -> app.find("btn_exit").isShown()).settle(500).tap("btn_exit").waitFor("是否退出？").tap("sweet_confirm");
		app.until(() -> app.find("btn_login").isShown());
		assertTrue(app.activity() instanceof LoginActivity);
		// After logout, the login screen is refilled with the remembered phone and password.
		assertTrue(app.screen().contains("[" + PHONE + "]\n密    码\n[123456]"));
	}

	@Test
	public void signingInElsewhereSendsTheUserBackToTheLoginScreen() {
		AppDriver app = logIn(PHONE, "123456").waitFor("三好便利店");
		Store store = Gateway.start().store;
		// A second session signing in to the same account makes the app's next request, triggered
		// by the tap below, come back as signed in elsewhere.
		store.signIn(store.session("another-device"), store.accounts.get(PHONE));
		app.tap("tv_user_name").waitFor("您的账号已在其他设备登录，请重新登录").tap("sweet_confirm");
		app.until(() -> app.find("btn_login").isShown());
		assertTrue(app.activity() instanceof LoginActivity);
		// The home screen is gone or finishing once the user is sent back.
		assertTrue(HomePageActivity.instance == null || HomePageActivity.instance.isFinishing());
	}

	@Test
	public void closedLoginAndBankScreensLetGoOfTheirReceivers() {
		Gateway.start();
		// Each screen is built and destroyed; no receiver of their types may stay registered, so
		// their destroy must unregister them.
		Robolectric.buildActivity(LoginActivity.class).setup().destroy();
		Robolectric.buildActivity(ProvinceActivity.class).setup().destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().noneMatch(
				w -> w.broadcastReceiver instanceof LoginActivity.UpdateReceiver || w.broadcastReceiver instanceof ProvinceActivity.FinishReceiver));
	}

	@Test
	public void guideAndMainScreensOpenFromTheManifest() throws Exception {
		// Both guide buttons lead to the login screen.
		for (String button : new String[] { "登录", "注册" }) {
			AppDriver app = AppDriver.start(".GuideActivity").tap(button);
			assertTrue(app.activity() instanceof LoginActivity);
		}
		assertTrue(AppDriver.start(".ui.home.HomePageActivity_old").activity() instanceof HomePageActivity_old);
		Gateway gateway = Gateway.start();
		// Dropping the last LoginNew request makes the wait below end only on the one MainActivity
		// sends.
		gateway.last.remove("LoginNew");
		AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setPhoneNumber("13800138004"); // the remembered login
		AppDriver main = AppDriver.start(".MainActivity").tap("btn_login");
		// Waits for both the request and the end of the progress text, so the login has finished
		// before the check.
		main.until(() -> gateway.last.containsKey("LoginNew") && !main.screen().contains("正在登录"));
		// MainActivity logs in as the remembered phone number.
		assertEquals("13800138004", gateway.last.get("LoginNew").getString("username"));
	}
}
