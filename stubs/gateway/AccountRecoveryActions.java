package gateway;

import java.util.HashMap;
import java.util.Map;

/**
 * The gateway stand-in's actions for registering, a forgotten password and a password change: SMS
 * codes (GetMuValidCode, also for the account screens' edit gate), their checks (NewVerifyMuValidCode
 * for a new account, VerifyPwdValidCode for a reset), the ID-number check (VerifyIdentityNo) and
 * setting or changing the password (ResetPwd). A code is used once; a password may be set only for a
 * phone that passed its checks. A reset for an account without an ID number on file skips the ID
 * check (code "66").
 */
final class AccountRecoveryActions {
	/** Phones whose checks have passed, with what they may do next: "register" or "reset". */
	static final Map<String, String> verified = new HashMap<String, String>();

	static void install(Gateway gateway) {
		final Store store = gateway.store;

		gateway.registerOpen("GetMuValidCode", request -> {
			String phone = request.get("username");
			boolean known = store.accounts.containsKey(phone);
			if ("getCustomerCode".equals(request.get("interfaceType")) && known) {
				return Gateway.answer("01", "该手机号已注册，请直接登录");
			}
			if (!"getCustomerCode".equals(request.get("interfaceType")) && !known) {
				return Gateway.answer("01", "该手机号尚未注册");
			}
			store.issueCode(phone);
			return Gateway.ok("验证码已发送");
		});

		gateway.registerOpen("NewVerifyMuValidCode", request -> {
			String phone = request.get("username");
			if (store.accounts.containsKey(phone)) {
				return Gateway.answer("01", "该手机号已注册，请直接登录");
			}
			if (!useCode(store, phone, request.get("validCode"))) {
				return Gateway.answer("02", "验证码错误或已失效");
			}
			verified.put(phone, "register");
			return Gateway.ok("验证成功");
		});

		gateway.registerOpen("VerifyPwdValidCode", request -> {
			String phone = request.get("username");
			if (!store.accounts.containsKey(phone)) {
				return Gateway.answer("01", "该手机号尚未注册");
			}
			if (!useCode(store, phone, request.get("validCode"))) {
				return Gateway.answer("02", "验证码错误或已失效");
			}
			if (store.accounts.get(phone).identityNo.isEmpty()) {
				verified.put(phone, "reset");
				return Gateway.answer("66", "请设置新密码");
			}
			verified.put(phone, "identity");
			return Gateway.ok("验证成功");
		});

		gateway.registerOpen("VerifyIdentityNo", request -> {
			String phone = request.get("username");
			if (!"identity".equals(verified.get(phone))) {
				return Gateway.answer("03", "请先验证手机号");
			}
			if (!request.get("identityNo").equalsIgnoreCase(store.accounts.get(phone).identityNo)) {
				return Gateway.answer("04", "身份证号与注册信息不符");
			}
			verified.put(phone, "reset");
			return Gateway.ok("验证成功");
		});

		// With passwordNew: a change, proven by the old password. Without: the password of a phone
		// that passed its checks, for a new account or a reset.
		gateway.registerOpen("ResetPwd", request -> {
			String phone = request.get("username");
			Store.Account account = store.accounts.get(phone);
			String password = request.get("password"), newPassword = request.get("passwordNew");
			if (!newPassword.isEmpty()) {
				if (account == null || !account.password.equals(password)) {
					return Gateway.answer("02", "原密码错误");
				}
				account.password = newPassword;
				return Gateway.ok("成功");
			}
			if (!(account == null ? "register" : "reset").equals(verified.get(phone))) {
				return Gateway.answer("03", "请先验证手机号");
			}
			verified.remove(phone);
			if (account == null) {
				account = new Store.Account();
				account.phone = phone;
				store.accounts.put(phone, account);
			}
			account.password = password;
			return Gateway.ok("成功");
		});
	}

	private static synchronized boolean useCode(Store store, String phone, String code) {
		if (code.isEmpty() || !code.equals(store.codes.get(phone))) {
			return false;
		}
		store.codes.remove(phone);
		return true;
	}
}
