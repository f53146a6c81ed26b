/*
 * Checks the rules of the card-holder form, the registration form and the province list by typing
 * into the app's fields and reading its buttons, toasts and lists. The holder test moves each
 * field between a rejected and an accepted value. The registration test taps submit after each
 * field in turn and reads which toast comes next.
 */
package com.valvitix.pos.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.valvitix.pos.bundle.ui.home.HomePageActivity;
import com.valvitix.pos.bundle.ui.login.ProvinceActivity;
import com.valvitix.pos.bundle.utils.StringPair;

import gateway.Gateway;
import gateway.VerifyActions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the verification, registration and branch lookup rest on. */
@RunWith(RobolectricTestRunner.class)
public class VerifyRulesTest {

	@Test
	public void holderFormFieldRulesAndAWrongCode() throws Exception {
		String pan = "6217001234567890";
		// Opens the holder form for a read card and fills in a valid name and ID.
		AppDriver app = VerifyTest.holderForm(pan, "bbpos").type("持卡人姓名", "王五").type("持卡人身份证号", VerifyTest.ID);
		// The card number is shown masked, keeping the first four and last four digits.
		assertTrue(app.screen().contains("6217*******7890"));
		String code = VerifyTest.smsCode(app, "13700137000");
		// The extra digit is not taken, so the field keeps the code as sent.
		app.type("短信验证码", code + "7");
		assertEquals(code, ((EditText) app.find("短信验证码")).getText().toString());
		assertTrue(app.find("btn_wirte_caid_sure").isEnabled());
		// Each row is a field, a value that disables confirm, and a value that enables it again,
		// which leaves the form valid for the next row. An 18-character ID must end in a digit or
		// X, 16 characters are refused but 15 accepted, the phone needs eleven digits, and a
		// five-digit code is refused.
		String[][] cases = { { "持卡人姓名", "王", "王五" }, { "持卡人身份证号", "44010619900101123Y", "44010619900101123X" },
				{ "持卡人身份证号", "4401061990010112", "440106900101123" }, { "银行预留手机号", "1370013700", "13700137000" },
				{ "短信验证码", "12345", code } };
		for (String[] field : cases) {
			assertFalse(field[1], app.type(field[0], field[1]).find("btn_wirte_caid_sure").isEnabled());
			assertTrue(field[2], app.type(field[0], field[2]).find("btn_wirte_caid_sure").isEnabled());
		}

		// Any code but the one sent: 000000, or 111111 if the sent code is 000000.
		app.type("短信验证码", code.equals("000000") ? "111111" : "000000").tap("btn_wirte_caid_sure");
		app.waitFor("验证码错误").tap("sweet_confirm");
		String sent = Gateway.start().last.get("AuthenticationVerify").getString("cardNum");
		// The card number went to the gateway as one or more blocks of 16 upper-case hex
		// characters.
		assertTrue(sent, sent.matches("([0-9A-F]{16})+"));
		// A wrong code leaves the card unverified.
		assertFalse(VerifyActions.verified.contains(pan));
	}

	@Test
	public void registrationChecksEachFieldInTurn() {
		AppDriver app = SignInTest.logIn(SignInTest.PHONE, "123456").waitFor("三好便利店");
		// Message 3 to the home screen opens the registration form.
		HomePageActivity.uiHandler.sendEmptyMessage(3);
		// Read here so that each newToast below reads the toast its own tap raised.
		app.waitFor("请输入真实姓名").newToast();
		// Each step gives the field to type into, the value, and the toast submit then shows.
		// Unlike the holder form, registration refuses a 15-digit ID. The overlong ID and card
		// values are cut to length and then pass. The last step leaves no bank chosen.
		String[][] steps = { { null, null, "请输入您的真实姓名" }, { "请输入真实姓名", "赵六", "请输入您的身份证号" },
				{ "请输入身份证号", "440106900101123", "请输入合法的身份证号" }, { "请输入身份证号", VerifyTest.ID + "9", "请输入您的银行卡号" },
				{ "请输入银行卡号", "622202123456789", "请输入合法的银行卡号" }, { "请输入银行卡号", VerifyTest.PAN + "9", "请先选择开户银行" } };
		for (String[] step : steps) {
			if (step[0] != null) {
				app.type(step[0], step[1]);
			}
			assertEquals(step[2], app.tap("btn_commit").newToast());
		}
		// The extra digit typed after the 18-character ID and after the 19-digit card number was
		// not taken.
		assertEquals(VerifyTest.ID, ((EditText) app.find("请输入身份证号")).getText().toString());
		assertEquals(VerifyTest.PAN, ((EditText) app.find("请输入银行卡号")).getText().toString());
	}

	@Test
	public void provincesFollowTheirPinyinLetterWithBeijingFirst() {
		// Opens the province list directly, with how_select set to the activity's own class name;
		// tapping a bank then lists its provinces.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProvinceActivity.class)
				.putExtra("how_select", ProvinceActivity.class.getName());
		AppDriver app = AppDriver.start(intent).tap("中国银行");
		ListView list = (ListView) app.find("lv_provice");
		List<String> provinces = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			provinces.add(((StringPair) list.getAdapter().getItem(i)).getFirst());
		}
		// The provinces run in order of their names' pinyin initials: B, C, G, S, S, Z.
		assertEquals(Arrays.asList("北京", "重庆市", "广东省", "上海", "四川省", "浙江省"), provinces);
	}
}
