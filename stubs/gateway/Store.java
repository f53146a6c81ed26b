package gateway;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The state of the gateway stand-in, in memory: accounts with their merchants, sessions, the SMS
 * codes it has issued (printed in place of being sent) and the app's latest release. It is seeded
 * from a JSON data file (stubs/gateway/gateway.json, or -Dgateway.data=FILE); -Dgateway.version=V
 * makes V the released version.
 */
public final class Store {

	public static final class Account {
		public String phone, password, realName = "", identityNo = "", pan = "", systemLimit = "", singleLimit = "";
		public BigDecimal balance = BigDecimal.ZERO;
		public final List<Merchant> merchants = new ArrayList<Merchant>();
	}

	public static final class Merchant {
		public String customerNo = "", name = "", posSn = "";
		/** Today's takings. */
		public BigDecimal income = BigDecimal.ZERO;
	}

	/** A session from the Consult handshake; account is the one signed in on it, if any. */
	public static final class Session {
		public final String id;
		public final String key = UUID.randomUUID().toString().replace("-", "");
		public Account account;
		/** "n" once the account has signed in on another session, "t" once it has been idle too long. */
		public String ended;
		long seen = System.currentTimeMillis();

		Session(String id) {
			this.id = id;
		}
	}

	public static final class Release {
		public String app = "payapp", version = "1.0", advance = "";
		public boolean needed;

		public String file() {
			return app + "-" + version + ".apk";
		}

		/** The update package that AppUpdater downloads. */
		public byte[] content() {
			return ("update package " + file() + "\n").getBytes(StandardCharsets.UTF_8);
		}
	}

	public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	public final Map<String, Session> sessions = new HashMap<String, Session>();
	/** The last SMS code issued to each phone. */
	public final Map<String, String> codes = new HashMap<String, String>();
	public final Release release = new Release();
	private final SecureRandom random = new SecureRandom();

	static Store load(String file) {
		Store store = new Store();
		try {
			JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
			JSONObject release = data.getJSONObject("release");
			store.release.app = release.getString("app");
			store.release.version = System.getProperty("gateway.version", release.getString("version"));
			store.release.advance = release.getString("advance");
			store.release.needed = release.getBoolean("needed");
			JSONArray accounts = data.getJSONArray("accounts");
			for (int i = 0; i < accounts.length(); i++) {
				JSONObject a = accounts.getJSONObject(i);
				Account account = new Account();
				account.phone = a.getString("phone");
				account.password = a.getString("password");
				account.realName = a.optString("realName");
				account.identityNo = a.optString("identityNo");
				account.pan = a.optString("pan");
				account.systemLimit = a.optString("systemLimit");
				account.singleLimit = a.optString("singleLimit");
				account.balance = new BigDecimal(a.optString("balance", "0"));
				JSONArray merchants = a.optJSONArray("merchants");
				for (int j = 0; merchants != null && j < merchants.length(); j++) {
					JSONObject m = merchants.getJSONObject(j);
					Merchant merchant = new Merchant();
					merchant.customerNo = m.getString("customerNo");
					merchant.name = m.getString("name");
					merchant.posSn = m.optString("posSn");
					merchant.income = new BigDecimal(m.optString("income", "0"));
					account.merchants.add(merchant);
				}
				store.accounts.put(account.phone, account);
			}
		} catch (Exception e) {
			throw new IllegalStateException("gateway data " + file, e);
		}
		return store;
	}

	/** The session of this id, made if the gateway doesn't know it; a new one for null. */
	public synchronized Session session(String id) {
		if (id == null || id.isEmpty()) {
			id = UUID.randomUUID().toString();
		}
		Session session = sessions.get(id);
		if (session == null) {
			session = new Session(id);
			sessions.put(id, session);
		}
		return session;
	}

	/** The account signed in on the session; idle longer than -Dgateway.idleSeconds (1800) signs it out. */
	public synchronized Account account(Session session) {
		long now = System.currentTimeMillis();
		if (session.account != null && now - session.seen > 1000L * Integer.getInteger("gateway.idleSeconds", 1800)) {
			session.account = null;
			session.ended = "t";
		}
		session.seen = now;
		return session.account;
	}

	/** Signs the account in on this session; its other sessions end with "n". */
	public synchronized void signIn(Session session, Account account) {
		for (Session other : sessions.values()) {
			if (other.account == account && other != session) {
				other.account = null;
				other.ended = "n";
			}
		}
		session.account = account;
		session.ended = null;
	}

	/** Issues a new six-digit SMS code to the phone, printed here in place of being sent. */
	public synchronized String issueCode(String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(phone, code);
		System.out.println("[gateway] SMS to " + phone + ": code " + code);
		return code;
	}

	/** Compares dotted version numbers, 1.10 after 1.9. */
	public static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}
}
