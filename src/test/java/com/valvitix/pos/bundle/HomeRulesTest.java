/*
 * Checks the rules behind the home and account screens. Each test makes its own account through
 * HomeTest.account, so the changes to audit status, profile and bills stay with that phone.
 * Changes to the gateway's profile reach the screen only after HomeUserInfoFragment.shouldRefresh
 * is set and the user info screen is shown again, which the tests do by opening 其他 and going back.
 */
package com.valvitix.pos.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.valvitix.pos.bundle.ui.home.HomePageActivity;
import com.valvitix.pos.bundle.ui.home.HomeUserInfoFragment;

import gateway.Gateway;
import gateway.MerchantActions;
import gateway.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the home and account screens rest on: audit texts, the edit gate, field checks. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {

	@Test
	public void eachAuditStatusHasItsTextAndARejectionItsReason() {
		String phone = "13900000081";
		MerchantActions.Profile profile = MerchantActions.profile(HomeTest.account(phone, "TRUE"));
		AppDriver app = HomeTest.userInfo(phone);
		// Each pair is a gateway audit status and the text the 商户状态 row shows for it.
		String[][] texts = { { "FALSE", "禁用" }, { "INIT", "未提交" }, { "WAIT_AUDIT", "待审核" }, { "WAIT_OPEN", "待开通" },
				{ "AUDITING", "审核中" }, { "TRUE", "审核开通" }, { "AUDIT_REJECT", "审核拒绝" } };
		for (String[] status : texts) {
			profile.auditStatus = status[0];
			HomeUserInfoFragment.shouldRefresh = true;
			// Opening 其他 and going back shows the user info screen again, which reloads because
			// shouldRefresh was set.
			app.tap("其他").back().waitFor("商户状态\n" + status[1] + "\n");
		}
		// Still AUDIT_REJECT from the last pair, so the row's arrow opens the reason.
		profile.auditMsg = "身份证已过期";
		HomeUserInfoFragment.shouldRefresh = true;
		app.tap("其他").back().waitFor("审核拒绝").tap("vg_shang_hu_state/iv_arrow").waitFor("拒绝原因");
		assertTrue(app.screen().contains("身份证已过期"));
		// A status outside the table shows the row followed by 提升额度.
		profile.auditStatus = "LOCKED";
		HomeUserInfoFragment.shouldRefresh = true;
		app.back().tap("其他").back().waitFor("商户状态\n提升额度");
	}

	@Test
	public void onlyARejectedMerchantMayEditAndOnlyWithItsPasswordAndCode() {
		String phone = "13900000082";
		MerchantActions.Profile profile = MerchantActions.profile(HomeTest.account(phone, "WAIT_AUDIT"));
		AppDriver app = HomeTest.userInfo(phone).waitFor("待审核").tap("个人信息");
		Button commit = (Button) app.find("btn_commit");
		// While waiting for audit the commit button is disabled, labelled 不可修改, and no password
		// gate appears.
		assertFalse(commit.isEnabled());
		assertEquals("不可修改", commit.getText().toString());
		assertFalse(app.screen().contains("验证密码"));

		profile.auditStatus = "AUDIT_REJECT";
		HomeUserInfoFragment.shouldRefresh = true;
		app.back().tap("其他").back().waitFor("审核拒绝").tap("个人信息").waitFor("请填写登录密码进行登录验证");
		// Drains any earlier toast so the next assertion reads only the one from this confirm.
		app.newToast();
		app.tap("sweet_confirm");
		assertEquals("密码不能为空", app.newToast());
		app.type("sweet_input", "654321").tap("sweet_confirm").waitFor("密码错误，请重新输入");
		assertTrue(app.screen().contains("[请输入密码]"));
		app.type("sweet_input", "123456").tap("sweet_confirm").waitFor("验证码已发送");
		app.type("sweet_input", "000000").tap("sweet_confirm").waitFor("验证码错误或已失效");
		// A wrong code keeps the SMS countdown running; cancelling the dialog stops it.
		assertTrue(((HomePageActivity) app.activity()).isCountdownRunning());
		app.tap("sweet_cancel").waitFor("商户状态");
		assertFalse(((HomePageActivity) app.activity()).isCountdownRunning());
	}

	@Test
	public void theEditScreensCheckTheirFieldsAndPhotos() {
		String phone = "13900000083";
		HomeTest.account(phone, "AUDIT_REJECT");
		AppDriver app = HomeTest.userInfo(phone).waitFor("审核拒绝").tap("个人信息");
		// Only the front ID photo is taken, so commit asks for the back one.
		HomeTest.takePhoto(HomeTest.unlock(app, phone), "btn_iden_z_id").newToast();
		app.tap("btn_commit");
		assertEquals("请添加身份证反面照", app.newToast());

		app.back().tap("结算卡变更");
		HomeTest.unlock(app, phone).type("请输入银行卡号", "").tap("btn_commit");
		assertEquals("请输入您的银行卡号", app.newToast());
		// The 15-digit number is refused as not legal; the 19-digit one passes and the check moves
		// on to the photos.
		app.type("请输入银行卡号", "622202123456789").tap("btn_commit");
		assertEquals("请输入合法的银行卡号", app.newToast());
		app.type("请输入银行卡号", "6222021234567890128").tap("btn_commit");
		assertEquals("请添加手持身份证正面照", app.newToast());
	}

	@Test
	public void theCardChangeChecksTheCardAndARejectedChangeIsSentAgain() throws Exception {
		String phone = "13900000085";
		Store.Account account = HomeTest.account(phone, "TRUE");
		AppDriver app = HomeTest.userInfo(phone).waitFor("审核开通").tap("修改个人信息").waitFor("结算卡修改").tap("结算卡修改").tap("修改结算卡").waitFor("更换结算卡");
		// The first commit with nothing filled shows the photo row; the toast it raises is
		// drained.
		app.tap("f_change_btn_commit").until(() -> app.find("f_change_id_icon").isShown()).newToast();
		app.type("请输入银行卡号", "").tap("f_change_btn_commit");
		assertEquals("请输入银行卡卡号", app.newToast());
		// This number differs from the accepted one only in its last digit, so the check reads the
		// whole number, not just its length.
		app.type("请输入银行卡号", "6222021234567890127").tap("f_change_btn_commit");
		assertEquals("卡号输入有误，请检查后重新输入", app.newToast());
		app.type("请输入银行卡号", "6222021234567890128").tap("f_change_btn_commit").waitFor("提交成功，请等待审核").tap("sweet_confirm")
				.until(() -> !app.screen().contains("请稍候…")); // the settlement screen's reload, which back would cancel

		// The change just submitted, found by this account; marking it rejected makes the screen
		// offer a resubmission with the remark.
		MerchantActions.Bill bill = MerchantActions.bills.stream().filter(b -> b.account == account).findFirst().get();
		bill.status = "REJECT";
		bill.remark = "开户证明照片不清晰";
		app.back().tap("修改个人信息").waitFor("开户证明照片不清晰").tap("开户证明照片不清晰").waitFor("更换结算卡");
		app.type("请输入银行卡号", "6217001234567890122").tap("f_change_btn_commit").until(() -> app.find("f_change_id_icon").isShown())
				.tap("f_change_btn_commit").waitFor("重新提交成功，请等待审核");
		// The resubmission names the rejected bill by id, and the gateway updates that same bill's
		// number and status.
		assertEquals(bill.id, Gateway.start().last.get("C005RejectCommit").getString("id"));
		assertEquals("6217001234567890122", bill.accountNo);
		assertEquals("AUDITING", bill.status);
	}
}
