/*
 * Answers every endpoint path the app calls from one handler shared by an HTTPS and an HTTP
 * listener, building JSON, vCard or picture bytes from in-memory maps of accounts, keywords, links
 * and uploaded vCards. handle reads the body and then, under the instance lock, dispatches by path
 * to picture, the vCard lookup or api. api creates or logs in accounts first and checks
 * minenia_id, theme_id and token before switching on the endpoint name. Error results still answer
 * with status 200, so callers read the result field. An exception in a handler becomes an error
 * result, and a null answer becomes an empty 404.
 */
package stub;

import com.evrofen.lib326.Encrypt;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's server: every *.php endpoint the API classes call, on a JDK HTTP server
 * (HTTPS on 127.0.0.1:443, HTTP on 127.0.0.1:80; stubs/hosts maps the app's host names here).
 * Accounts, contact sets, keywords, links between users, uploaded vCards and pictures are kept in
 * memory for the life of one instance. Dates are "yyyy-MM-dd HH:mm:ss" UTC, taken from a clock
 * that never gives the same second twice, so every change is later than the one before.
 */
public final class StubServer implements AutoCloseable {

	public static final class Account {
		public final String id;
		public final int themeId = 1;
		public String token;
		public String email = "";
		public String phone = "";
		public int phoneAuth;
		public String password;
		public long changeDate;
		public byte[] picture;
		public final ContactSet[] sets = new ContactSet[4];

		Account(String id) {
			this.id = id;
		}

		/** The folder of the path ContactSetData.setFaceUrl builds for this account, on images.example. */
		String pictureDir() {
			return "/" + id.substring(6, 9) + "/" + id.substring(9, 12) + "/" + id.substring(12) + "/profile/1/1/";
		}

		/** "family given" of the first stored set, the name other users see. */
		String name() {
			for (ContactSet s : sets) {
				if (s == null) continue;
				for (int i = 0; i < s.contacts.length(); i++) {
					JSONObject c = s.contacts.optJSONObject(i);
					if (c != null && c.optInt("contact_cd") == 20) {
						String[] n = (c.optString("contact_info") + ";;").split(";", -1);
						return (n[0] + " " + n[1]).trim();
					}
				}
			}
			return "";
		}
	}

	public static final class ContactSet {
		public String name;
		public long changeDate;
		public JSONArray contacts = new JSONArray();
		public boolean deleted;
	}

	/** Participants of one keyword, each with the sets (1 to 3) they chose. */
	static final class Keyword {
		Account maker;
		final Map<Account, boolean[]> members = new LinkedHashMap<Account, boolean[]>();
		boolean open = true;
	}

	/** Two users who shared a keyword; each sees the other's chosen sets. */
	static final class Link {
		final int id;
		final Account a, b;
		boolean[] aSets, bSets;
		long date;

		Link(int id, Account a, Account b) {
			this.id = id;
			this.a = a;
			this.b = b;
		}
	}

	static final class Vcf {
		final Map<String, byte[]> files;
		final long expires;

		Vcf(Map<String, byte[]> files, long expires) {
			this.files = files;
			this.expires = expires;
		}
	}

	public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, Keyword> keywords = new HashMap<String, Keyword>();
	private final List<Link> links = new ArrayList<Link>();
	private final Map<String, Vcf> vcards = new HashMap<String, Vcf>();
	private final SecureRandom random = new SecureRandom();
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	private long lastTick;

	private final HttpsServer https;
	private final HttpServer http;
	private final ExecutorService pool;

	/** Starts on the standard ports with the key pair the build made (system property stub.keystore). */
	public static StubServer start() throws Exception {
		return new StubServer(System.getProperty("stub.keystore", "target/stub-keystore.p12"), 443, 80);
	}

	public StubServer(String keystore, int httpsPort, int httpPort) throws Exception {
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		char[] pass = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
		ctx.init(kmf.getKeyManagers(), null, null);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ctx));
		https.createContext("/", this::handle);
		https.setExecutor(pool);
		https.start();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	@Override
	public void close() {
		https.stop(0);
		http.stop(0);
		pool.shutdownNow();
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String path = ex.getRequestURI().getPath();
		String contentType = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] out;
		String type = "application/json; charset=UTF-8";
		int status = 200;
		synchronized (this) {
			try {
				if (path.contains("/profile/1/1/")) {
					out = picture(path);
					type = "image/jpeg";
				} else if (path.endsWith("/vcf.php")) {
					Vcf v = vcards.get(form(ex.getRequestURI().getRawQuery()).get("id"));
					String agent = String.valueOf(ex.getRequestHeaders().getFirst("User-Agent"));
					out = vcard(v, agent);
					if (out == null) {
						out = error(v == null ? -10012 : -10013).toString().getBytes(StandardCharsets.UTF_8);
					} else {
						type = "text/x-vcard";
					}
				} else {
					Map<String, Object> p = new HashMap<String, Object>();
					if (contentType != null && contentType.startsWith("multipart/form-data")) {
						p.putAll(multipart(body, contentType));
					} else {
						p.putAll(form(new String(body, StandardCharsets.UTF_8)));
					}
					out = api(path.substring(path.lastIndexOf('/') + 1), p).toString().getBytes(StandardCharsets.UTF_8);
				}
			} catch (Exception e) {
				e.printStackTrace();
				out = error(-10000).toString().getBytes(StandardCharsets.UTF_8);
			}
			if (out == null) {
				status = 404;
				out = new byte[0];
			}
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private JSONObject api(String name, Map<String, Object> p) throws JSONException {
		if (name.equals("app_start.php")) {
			if (str(p, "app_id").isEmpty()) return error(-12);
			Account a = new Account(newId());
			a.token = newToken();
			a.changeDate = tick();
			accounts.put(a.id, a);
			return ok(a).put("minenia_id", a.id).put("theme_id", a.themeId);
		}
		if (name.equals("app_linkle_login.php")) {
			Account a = findLogin(str(p, "email"), str(p, "telephone_number"));
			if (a == null) return error(-101);
			if (a.password == null || !a.password.equals(str(p, "password"))) return error(-7);
			a.token = newToken();
			return ok(a).put("minenia_id", a.id).put("theme_id", a.themeId);
		}
		Account a = accounts.get(str(p, "minenia_id"));
		if (a == null) return error(-1);
		if (!String.valueOf(a.themeId).equals(str(p, "theme_id"))) return error(-2);
		if (!a.token.equals(str(p, "token"))) return error(-3);
		switch (name) {
		case "app_linkle_info_get.php":
			return ok(a).put("telephone_number", a.phone).put("phone_auth", a.phoneAuth)
					.put("email", a.email).put("change_date", date(a.changeDate))
					.put("thumbnail", thumbnail(a));
		case "app_linkle_info_set.php":
			return infoSet(a, p);
		case "app_myinfo_get.php": {
			JSONObject data = new JSONObject().put("linkle_change_date", date(a.changeDate))
					.put("phone_auth", String.valueOf(a.phoneAuth));
			for (int i = 1; i <= 3; i++) {
				data.put("myaddress" + i + "_change_date", a.sets[i] == null ? "" : date(a.sets[i].changeDate));
			}
			return ok(a).put("data", data);
		}
		case "app_linkle_own_address_get.php": {
			int no = setNo(p);
			if (no == 0) return error(-10002, a);
			ContactSet s = a.sets[no];
			if (s == null) return error(-10004, a);
			if (s.deleted) return error(-10003, a);
			return ok(a).put("contact_set_no", no).put("set_name", s.name)
					.put("change_date", date(s.changeDate)).put("contacts", s.contacts);
		}
		case "app_own_address_set.php": {
			int no = setNo(p);
			if (no == 0) return error(-10002, a);
			ContactSet s = new ContactSet();
			s.name = str(p, "set_name");
			JSONArray items = new JSONArray(str(p, "contacts"));
			for (int i = 0; i < items.length(); i++) {
				JSONObject c = items.getJSONObject(i);
				int cd = c.optInt("contact_cd");
				// cells 1 to 3 with flag 1 come encoded like the phone number
				if (c.optInt("flag") == 1 && cd >= 1 && cd <= 3 && c.optString("contact_info").length() > 0) {
					String plain = decodeNumber(c.optString("contact_info"));
					if (plain == null) return error(-13, a);
					c.put("contact_info", plain);
				}
				s.contacts.put(c);
			}
			s.changeDate = tick();
			a.sets[no] = s;
			return ok(a).put("change_date", date(s.changeDate));
		}
		case "app_linkle_own_address_delete.php": {
			int no = setNo(p);
			if (no == 0) return error(-10002, a);
			ContactSet s = new ContactSet();
			s.deleted = true;
			s.changeDate = tick();
			a.sets[no] = s;
			return ok(a).put("change_date", date(s.changeDate));
		}
		case "app_thumbnail_upload.php": {
			Object file = p.get("upload_file");
			if (!(file instanceof byte[]) || ((byte[]) file).length == 0) return error(-302, a);
			a.picture = (byte[]) file;
			a.changeDate = tick();
			return ok(a).put("url", "http://images.example" + a.pictureDir() + "pfxlarge.jpg");
		}
		case "app_vcf_upload2.php": {
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			for (String f : new String[] {"iphonefile", "androidfile", "keitaifile"}) {
				if (p.get(f) instanceof byte[]) files.put(f, (byte[]) p.get(f));
			}
			if (files.isEmpty()) return error(-202, a);
			// the limit in seconds: SendFragment asks for four hours as 60 * 60 * 4
			long limit = Long.parseLong(str(p, "limit").isEmpty() ? "1440" : str(p, "limit"));
			String key = newToken();
			vcards.put(key, new Vcf(files, System.currentTimeMillis() + limit * 1000));
			return ok(a).put("url", "https://apps.service.example/web/php/vcf.php?id=" + key);
		}
		case "app_linkle_exchange_password_check.php":
			return keywordCheck(a, str(p, "password"));
		case "app_exchange_password.php":
			return keywordExec(a, str(p, "password"), new boolean[] {false,
					"1".equals(str(p, "contact_set1_flag")), "1".equals(str(p, "contact_set2_flag")),
					"1".equals(str(p, "contact_set3_flag"))});
		case "app_linkle_friend_list.php":
			return friendList(a, parse(str(p, "date")));
		default:
			return error(-90, a);
		}
	}

	// ---------------------------------------------------------------- accounts

	private JSONObject infoSet(Account a, Map<String, Object> p) throws JSONException {
		String nowPassword = str(p, "now_password");
		if (p.containsKey("new_password")) {
			if (a.password != null && !a.password.equals(nowPassword)) return error(-7, a);
			if (!str(p, "new_password").matches("[a-zA-Z0-9]{6,16}")) return error(-9, a);
		}
		if (p.containsKey("new_email")) {
			String email = str(p, "new_email");
			if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error(-4, a);
			for (Account other : accounts.values()) {
				if (other != a && email.equalsIgnoreCase(other.email)) return error(-106, a);
			}
			if (email.equalsIgnoreCase(a.email)) return error(-110, a);
			a.email = email;
		}
		if (p.containsKey("new_telephone_number")) {
			String phone = str(p, "new_telephone_number");
			// auth_flag 1: the number came from the phone itself, encoded by the protocol
			boolean fromDevice = "1".equals(str(p, "auth_flag"));
			if (fromDevice) phone = decodeNumber(phone);
			if (phone == null || !phone.matches("[0-9]{8,15}")) return error(-13, a);
			a.phone = phone;
			a.phoneAuth = fromDevice ? 1 : 0;
		}
		if (p.containsKey("new_password")) a.password = str(p, "new_password");
		a.changeDate = tick();
		return ok(a).put("phone_auth", a.phoneAuth).put("change_date", date(a.changeDate))
				.put("thumbnail", thumbnail(a));
	}

	private Account findLogin(String email, String phone) {
		for (Account a : accounts.values()) {
			if (!email.isEmpty() ? email.equalsIgnoreCase(a.email) : !phone.isEmpty() && phone.equals(a.phone)) {
				return a;
			}
		}
		return null;
	}

	private JSONObject thumbnail(Account a) throws JSONException {
		JSONObject t = new JSONObject();
		if (a.picture != null) {
			for (String size : new String[] {"pfxlarge", "pflarge", "pfmiddle", "pfsmall"}) {
				t.put(size, "http://images.example" + a.pictureDir() + size + ".jpg");
			}
		}
		return t;
	}

	private byte[] picture(String path) {
		for (Account a : accounts.values()) {
			if (a.picture != null && path.startsWith(a.pictureDir())) {
				return a.picture;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- keywords and friends

	private JSONObject keywordCheck(Account a, String word) throws JSONException {
		if (word.isEmpty()) return error(-90, a);
		JSONObject res = ok(a);
		Keyword k = keywords.get(word);
		if (k != null && k.open) {
			res.put("make", 1).put("maker", k.maker.name());
		} else {
			res.put("make", 0);
		}
		String making = openKeywordOf(a);
		res.put("making", making == null ? 0 : 1);
		if (making != null) res.put("making_word", making);
		return res;
	}

	private JSONObject keywordExec(Account a, String word, boolean[] chosen) throws JSONException {
		if (word.isEmpty()) return error(-90, a);
		if (!chosen[1] && !chosen[2] && !chosen[3]) return error(-10009, a);
		Keyword k = keywords.get(word);
		JSONArray list = new JSONArray();
		if (k == null || !k.open) {
			// the user makes this keyword; their earlier open one is closed
			String making = openKeywordOf(a);
			if (making != null) keywords.get(making).open = false;
			k = new Keyword();
			k.maker = a;
			k.members.put(a, chosen);
			keywords.put(word, k);
		} else {
			if (k.members.containsKey(a)) return error(-10014, a);
			for (Map.Entry<Account, boolean[]> m : k.members.entrySet()) {
				link(a, chosen, m.getKey(), m.getValue());
				list.put(new JSONObject().put("minenia_id", m.getKey().id).put("japan_sei", m.getKey().name()));
			}
			k.members.put(a, chosen);
		}
		return ok(a).put("list", list);
	}

	private String openKeywordOf(Account a) {
		for (Map.Entry<String, Keyword> e : keywords.entrySet()) {
			if (e.getValue().open && e.getValue().maker == a) return e.getKey();
		}
		return null;
	}

	private void link(Account a, boolean[] aSets, Account b, boolean[] bSets) {
		Link l = null;
		for (Link x : links) {
			if ((x.a == a && x.b == b) || (x.a == b && x.b == a)) l = x;
		}
		if (l == null) {
			l = new Link(links.size() + 1, a, b);
			links.add(l);
		}
		l.aSets = l.a == a ? aSets : bSets;
		l.bSets = l.a == a ? bSets : aSets;
		l.date = tick();
	}

	private JSONObject friendList(Account a, long since) throws JSONException {
		JSONArray list = new JSONArray();
		int newCount = 0;
		for (Link l : links) {
			if (l.a != a && l.b != a) continue;
			Account f = l.a == a ? l.b : l.a;
			boolean[] theirs = l.a == a ? l.bSets : l.aSets;
			boolean[] mine = l.a == a ? l.aSets : l.bSets;
			boolean changed = l.date > since || f.changeDate > since;
			JSONObject fo = new JSONObject().put("address_id", String.valueOf(l.id))
					.put("minenia_id", f.id).put("face_flag", f.picture == null ? 0 : 1)
					.put("face_change_date", date(f.changeDate)).put("link_date", date(l.date))
					.put("link_new", l.date > since ? 1 : 0).put("linkle_skin_cd", 0);
			for (int i = 1; i <= 3; i++) {
				fo.put("my_contact_set" + i + "_flag", mine[i] ? 1 : 0);
				ContactSet s = f.sets[i];
				if (theirs[i] && s != null && !s.deleted) {
					changed |= s.changeDate > since;
					fo.put("contact_set" + i, new JSONObject().put("set_name", s.name)
							.put("change_date", date(s.changeDate)).put("contacts", s.contacts));
				}
			}
			if (since == 0 || changed) {
				list.put(fo);
				if (l.date > since) newCount++;
			}
		}
		return ok(a).put("new_num", newCount).put("make_date", date(tick())).put("list", list);
	}

	private static byte[] vcard(Vcf v, String agent) {
		if (v == null || v.expires < System.currentTimeMillis()) return null;
		String f = agent.contains("iPhone") ? "iphonefile" : agent.contains("Android") ? "androidfile" : "keitaifile";
		return v.files.containsKey(f) ? v.files.get(f) : v.files.values().iterator().next();
	}

	// ---------------------------------------------------------------- helpers

	/** The inverse of Encrypt.moriNumberEncode; null when the checksum does not match. */
	static String decodeNumber(String enc) {
		try {
			String x = String.valueOf(Long.parseLong(enc.substring(5)) / 3);
			String chg = x.substring(0, 3) + x.substring(4, 7) + x.substring(8);
			char[] s = String.valueOf(Long.parseLong(chg) / 71 + 2383162196L).toCharArray();
			char t = s[5];
			s[5] = s[7];
			s[7] = t;
			String number = new String(s).substring(1);
			return Encrypt.moriNumberEncode(number).equals(enc) ? number : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private int setNo(Map<String, Object> p) {
		String no = str(p, "contact_set_no");
		return no.matches("[1-3]") ? Integer.parseInt(no) : 0;
	}

	private JSONObject ok(Account a) throws JSONException {
		return new JSONObject().put("result", "ok").put("token", a.token);
	}

	private static JSONObject error(int code) {
		try {
			return new JSONObject().put("result", "error").put("err", code);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject error(int code, Account a) throws JSONException {
		return error(code).put("token", a.token);
	}

	private long tick() {
		lastTick = Math.max(System.currentTimeMillis() / 1000 * 1000, lastTick + 1000);
		return lastTick;
	}

	private String date(long millis) {
		return dateFormat.format(new java.util.Date(millis));
	}

	private long parse(String date) {
		try {
			return date.isEmpty() ? 0 : dateFormat.parse(date).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	private String newId() {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 20; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}

	private String newToken() {
		return String.format("%032x", new java.math.BigInteger(128, random));
	}

	private static String str(Map<String, Object> p, String key) {
		Object v = p.get(key);
		return v == null ? "" : v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : (String) v;
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<String, String>();
		if (s == null || s.isEmpty()) return m;
		for (String kv : s.split("&")) {
			int eq = kv.indexOf('=');
			String k = eq < 0 ? kv : kv.substring(0, eq);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	/** Text parts as String, file parts (those with a filename) as byte[]. */
	private static Map<String, Object> multipart(byte[] body, String contentType) {
		Map<String, Object> m = new HashMap<String, Object>();
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd < 0) continue;
			String head = part.substring(0, headEnd);
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			if (!name.find()) continue;
			String content = part.substring(headEnd + 4, part.length() - 2);
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			m.put(name.group(1), head.contains("filename=") ? bytes : new String(bytes, StandardCharsets.UTF_8));
		}
		return m;
	}
}
