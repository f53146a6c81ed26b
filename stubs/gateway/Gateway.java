package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stand-in for the app's payment gateway (pos-gateway.example, mu.pos-gateway.example), a server
 * that can't be had here: an HTTP server on port 80 (-Dgateway.port) of the loopback address that
 * the JVM's hosts file (-Djdk.net.hosts.file) gives those names, that answers
 * {@code <Name>.action} under /app/ and /mu/app/ from the state in {@link Store}. It reads the form
 * field requestData (JSON), answers the Consult handshake and wraps every other answer in the
 * envelope BaseRequest reads: {"responseData": "{\"data\": \"{code, msg, ...}\"}"}. Actions that
 * need a signed-in session answer code "t" (not or no longer signed in) or "n" (signed in elsewhere)
 * without one.
 * It also serves the update package under /download/. Each area installs its actions with one
 * line in the constructor.
 */
public final class Gateway {

	/** One action: the data object of its answer (code, msg and the result fields). */
	public interface Action {
		JSONObject answer(Request request) throws Exception;
	}

	/** A request as the app sent it: the action's name, its requestData and its session. */
	public static final class Request {
		public final String action;
		public final JSONObject body;
		public final Store.Session session;
		private final String host;

		Request(String action, JSONObject body, Store.Session session, String host) {
			this.action = action;
			this.body = body;
			this.session = session;
			this.host = host;
		}

		public String get(String key) {
			return body.optString(key);
		}

		/** An address on this gateway under the host name the app used. */
		public String url(String path) {
			return "http://" + host + path;
		}
	}

	private static Gateway instance;

	public final Store store;
	/** The last requestData of each action, for tests to see what the app sent. */
	public final Map<String, JSONObject> last = new ConcurrentHashMap<String, JSONObject>();
	private final Map<String, Action> actions = new HashMap<String, Action>();
	private final Set<String> open = new HashSet<String>();

	private Gateway(Store store) {
		this.store = store;
		AccountActions.install(this);
		AccountRecoveryActions.install(this);
		VerifyActions.install(this);
		QuickPayActions.install(this);
		MerchantActions.install(this);
		PayActions.install(this);
		TradeActions.install(this);
	}

	/** Starts the gateway once per class loader; later calls return the running one. */
	public static synchronized Gateway start() {
		if (instance == null) {
			instance = new Gateway(Store.load(System.getProperty("gateway.data", "stubs/gateway/gateway.json")));
			int port = Integer.getInteger("gateway.port", 80);
			try {
				InetAddress address = InetAddress.getByName("pos-gateway.example");
				HttpServer server = HttpServer.create(new InetSocketAddress(address, port), 0);
				server.createContext("/", instance::handle);
				server.start();
				System.out.println("[gateway] listening on " + address.getHostAddress() + ":" + port);
			} catch (BindException e) {
				System.out.println("[gateway] port " + port + " is taken: another run's gateway answers there");
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return instance;
	}

	/** Adds an action that needs a signed-in session. */
	public void register(String name, Action action) {
		actions.put(name, action);
	}

	/** Adds an action that is answered before sign-in too. */
	public void registerOpen(String name, Action action) {
		actions.put(name, action);
		open.add(name);
	}

	public static JSONObject answer(String code, String msg) throws Exception {
		return new JSONObject().put("code", code).put("msg", msg);
	}

	public static JSONObject ok(String msg) throws Exception {
		return answer("00", msg);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.startsWith("/download/")) {
				byte[] file = store.release.file().equals(path.substring(10)) ? store.release.content() : null;
				System.out.println("[gateway] download " + path.substring(10) + (file == null ? ": none" : ": " + file.length + " bytes"));
				send(exchange, file == null ? 404 : 200, "application/vnd.android.package-archive", file == null ? new byte[0] : file);
			} else if (path.matches("(/mu)?/app/\\w+\\.action")) {
				String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 7);
				byte[] answer = dispatch(name, form(exchange), exchange.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8);
				send(exchange, 200, "application/json; charset=UTF-8", answer);
			} else {
				send(exchange, 404, "text/plain", new byte[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", new byte[0]);
		}
	}

	private String dispatch(String name, Map<String, String> form, String host) throws Exception {
		JSONObject data;
		try {
			JSONObject body = new JSONObject(form.containsKey("requestData") ? form.get("requestData") : "{}");
			last.put(name, body);
			Store.Session session = store.session(name.equals("Consult") ? null : form.get("sessionId"));
			if (name.equals("Consult")) {
				JSONObject consult = ok("协商成功").put("sessionId", session.id).put("publicKey", session.key);
				return new JSONObject().put("responseData", consult.toString()).toString();
			}
			Action action = actions.get(name);
			if (action == null) {
				System.out.println("[gateway] unknown action " + name + " " + body);
			}
			if (store.account(session) == null && !open.contains(name)) {
				data = "n".equals(session.ended) ? answer("n", "您的账号已在其他设备登录，请重新登录") : answer("t", "登录已超时，请重新登录");
			} else if (action == null) {
				data = answer("99", "不支持的请求: " + name);
			} else {
				data = action.answer(new Request(name, body, session, host));
			}
		} catch (Exception e) {
			e.printStackTrace();
			data = answer("99", "系统错误: " + e);
		}
		System.out.println("[gateway] " + name + " -> " + data.optString("code") + " " + data.optString("msg"));
		return new JSONObject().put("responseData", new JSONObject().put("data", data.toString()).toString()).toString();
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			in.transferTo(bytes);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : bytes.toString(StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
