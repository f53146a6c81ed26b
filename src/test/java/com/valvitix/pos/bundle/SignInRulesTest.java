/*
 * Checks the rules that sign-in rests on: how LoginNewRequest reads a response envelope's code,
 * the limits of the phone and password fields, the first-password case, the remember-password
 * preference and the login error dialogs. The UI tests start from SignInTest.loginScreen or logIn
 * against the Gateway. Each test that changes shared state (BaseRequest.baseUrl, the Store's
 * release app name) puts it back in finally, so later tests still reach the gateway normally.
 */
package com.valvitix.pos.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.LoginNewRequest;
import com.valvitix.pos.bundle.ui.login.LoginActivity;
import com.valvitix.pos.bundle.utils.AppPreferences;
import com.valvitix.pos.bundle.utils.Validator;

import gateway.Gateway;
import gateway.Store;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules and error paths the sign-in jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SignInRulesTest {

	/**
	 * Nests data two levels deep, each level as a JSON string:
	 * {"responseData":"{\"data\":\"...\"}"}, the shape handleResponse is fed in every case below.
	 */
	private static String envelope(String data) throws Exception {
		return new JSONObject().put("responseData", new JSONObject().put("data", data).toString()).toString();
	}

	@Test
	public void envelopeCodesDecideWhatIsParsed() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String fields = "\"amount\":\"1.00\",\"balance\":\"2.00\",\"name\":\"店\",\"username\":\"u\",\"posSn\":\"s\",\"pan\":\"p\"";
		// Both "0" and "00" count as success, and the merchant fields are parsed.
		for (String code : new String[] { "0", "00" }) {
			LoginNewRequest request = new LoginNewRequest(context, "u", "p");
			assertTrue(request.handleResponse(envelope("{\"code\":\"" + code + "\",\"msg\":\"ok\"," + fields + "}")));
			assertTrue(request.isSuccess());
			assertEquals("店", request.getName());
		}
		// Code u1 makes handleResponse return false but keeps code and msg; the fields are not
		// parsed, so getName stays null.
		LoginNewRequest noUpdate = new LoginNewRequest(context, "u", "p");
		assertFalse(noUpdate.handleResponse(envelope("{\"code\":\"u1\",\"msg\":\"已是最新版本\"," + fields + "}")));
		assertEquals("u1", noUpdate.getCode());
		assertEquals("已是最新版本", noUpdate.getMsg());
		assertNull(noUpdate.getName());
		// Code 9 with an orderStatus returns true and parses the fields, even with an empty msg.
		LoginNewRequest paid = new LoginNewRequest(context, "u", "p");
		assertTrue(paid.handleResponse(envelope("{\"code\":\"9\",\"msg\":\"\",\"orderStatus\":\"成功\"," + fields + "}")));
		assertEquals("店", paid.getName());
		// A body without a code returns false and leaves the code null; an empty response returns
		// false and sets the code to 2000.
		BaseRequest broken = new LoginNewRequest(context, "u", "p");
		assertFalse(broken.handleResponse(envelope("{\"msg\":\"no code\"}")));
		assertNull(broken.getCode());
		assertFalse(broken.handleResponse(""));
		assertEquals("2000", broken.getCode());
	}

	@Test
	public void loginFieldRules() {
		// Accepted: 11 digits with second digit 3, 4, 5, 7 or 8. Rejected: second digit 2, 6 or 9,
		// 10 or 12 digits, or a non-digit.
		for (String phone : new String[] { "13800138000", "14912345678", "15012345678", "17712345678", "18612345678" }) {
			assertTrue(phone, Validator.isValidPhone(phone));
		}
		for (String phone : new String[] { "12800138000", "16800138000", "19800138000", "1380013800", "138001380001", "1380013800x" }) {
			assertFalse(phone, Validator.isValidPhone(phone));
		}
		// A 10-digit phone keeps login disabled even with a 6-character password.
		AppDriver app = SignInTest.loginScreen().type("请输入手机号", "1380013800").type("请输入登录密码", "123456");
		assertFalse(app.find("btn_login").isEnabled());
		// Typing 12 digits leaves 11 in the field, which caps its length; a 5-character password
		// still keeps login disabled.
		app.type("请输入手机号", "138001380001").type("请输入登录密码", "12345");
		assertEquals("13800138000", ((EditText) app.find("请输入手机号")).getText().toString());
		assertFalse(app.find("btn_login").isEnabled());
		// A 17-character password is cut to 16, and with an 11-digit phone that enables login.
		app.type("请输入登录密码", "12345678901234567");
		assertEquals("1234567890123456", ((EditText) app.find("请输入登录密码")).getText().toString());
		assertTrue(app.find("btn_login").isEnabled());
	}

	/** An account still on the four-digit first password 8888 logs in to the change of that password. */
	@Test
	public void theFirstPassword8888LogsInToItsChange() {
		// The account's password in the Store is set to 8888 before the login that it is meant to
		// send to the change screen.
		QuickPayTest.account("13900000088").password = "8888";
		AppDriver app = SignInTest.logIn("13900000088", "8888").waitFor("修改密码").type("请输入原密码", "8888");
		assertTrue(app.find("请输入6至16位新密码").isEnabled());
	}

	@Test
	public void rememberPasswordKeepsThePasswordForTheNextLogin() {
		AppDriver app = SignInTest.loginScreen().type("请输入手机号", "13800138000").type("请输入登录密码", "654321");
		// Unticks the box if an earlier test left it ticked, so the test starts from not
		// remembering.
		if (((CheckBox) app.find("cb_remember_password")).isChecked()) {
			app.tap("cb_remember_password");
		}
		AppPreferences preferences = AppPreferences.getInstance(app.activity());
		assertFalse(preferences.isRememberPassword());
		assertEquals("", preferences.getPassword());
		// Ticking saves the phone and password at once, before any login.
		app.tap("cb_remember_password");
		assertTrue(preferences.isRememberPassword());
		assertEquals("13800138000", preferences.getPhoneNumber());
		assertEquals("654321", preferences.getPassword());
		// A freshly opened login screen is filled from the saved values; bracketed text is an
		// EditText's content.
		assertTrue(SignInTest.loginScreen().screen().contains("[13800138000]\n密    码\n[654321]"));
		// Unticking on another screen clears the saved password but keeps the phone.
		SignInTest.loginScreen().tap("cb_remember_password");
		assertEquals("", preferences.getPassword());
		assertTrue(SignInTest.loginScreen().screen().contains("[13800138000]\n密    码\n[请输入登录密码]"));
	}

	@Test
	public void loginErrorsAreShownAndTheUserMayTryAgain() throws Exception {
		AppDriver app = SignInTest.logIn("13800138000", "000000").waitFor("密码错误，请重新输入").tap("sweet_confirm");
		app.type("请输入手机号", "13900000000").type("请输入登录密码", "123456").tap("btn_login");
		app.waitFor("该手机号尚未注册").tap("sweet_confirm");
		String gateway = BaseRequest.baseUrl;
		// The port is bound and then closed, so connecting to it fails and the login ends in the
		// network-error dialog.
		try (ServerSocket closed = new ServerSocket(0)) {
			BaseRequest.baseUrl = "http://pos-gateway.example:" + closed.getLocalPort() + "/app/";
		}
		try {
			app.tap("btn_login").waitFor("网络异常，请稍候再试。").tap("sweet_confirm");
		} finally {
			// Restored so later tests reach the gateway again.
			BaseRequest.baseUrl = gateway;
		}
		// After each error the login button is usable again.
		assertTrue(app.find("btn_login").isEnabled());
	}

	@Test
	public void failedUpdateCheckStillShowsTheLoginControls() {
		Store.Release release = Gateway.start().store.release;
		// With the release under another app name, the update check finds no info for payapp and
		// shows that error instead of an update.
		release.app = "another";
		try {
			AppDriver app = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
			app.waitFor("没有应用payapp的版本信息").tap("sweet_confirm");
			// Dismissing the failed check still leaves the login controls shown and usable.
			assertTrue(app.find("btn_login").isShown());
			assertTrue(app.find("请输入手机号").isEnabled());
		} finally {
			release.app = "payapp";
		}
	}
}
