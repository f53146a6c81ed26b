package gateway;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The gateway stand-in's sign-in actions: the version check (UpdateNew) and the login with phone
 * and password (LoginNew), answered from the {@link Store}.
 */
final class AccountActions {

	static void install(Gateway gateway) {
		final Store store = gateway.store;

		// "u1": no newer version; else the newer release and where to download it.
		gateway.registerOpen("UpdateNew", request -> {
			Store.Release release = store.release;
			if (!release.app.equals(request.get("appName"))) {
				return Gateway.answer("01", "没有应用" + request.get("appName") + "的版本信息");
			}
			if (Store.compareVersions(release.version, request.get("version")) <= 0) {
				return Gateway.answer("u1", "已是最新版本");
			}
			return Gateway.ok("发现新版本" + release.version).put("url", request.url("/download/" + release.file()))
					.put("advance", release.advance).put("needed", release.needed);
		});

		// The merchant's values as LoginFragment reads them; the first merchant is the current one.
		gateway.registerOpen("LoginNew", request -> {
			Store.Account account = store.accounts.get(request.get("username"));
			if (account == null) {
				return Gateway.answer("01", "该手机号尚未注册");
			}
			if (!account.password.equals(request.get("password"))) {
				return Gateway.answer("02", "密码错误，请重新输入");
			}
			store.signIn(request.session, account);
			Store.Merchant merchant = account.merchants.isEmpty() ? new Store.Merchant() : account.merchants.get(0);
			return Gateway.ok("登录成功").put("username", account.phone).put("name", merchant.name)
					.put("customerNo", merchant.customerNo).put("posSn", merchant.posSn)
					.put("balance", money(account.balance)).put("amount", money(merchant.income))
					.put("pan", account.pan).put("realName", account.realName)
					.put("systemLimit", account.systemLimit).put("singleExpression", account.singleLimit);
		});
	}

	static String money(BigDecimal value) {
		return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}
}
