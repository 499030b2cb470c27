// Stand-in for the rental back end: the operator's server that the app reaches through
// Constant.SERVERURL (http) and Constant.SERVERURLs (https) and that commands the cars. Not a
// rebuild, a plain in-process server on 127.0.0.1 answering every path JsonTask posts with the
// fields the app's handlers read. Cars, fence, parks, notices, menus, version, feedback options,
// tickets and system messages come from stubs/rentserver/cars.json; users, login codes, orders,
// rides, lock state, records, balances live in memory. Durations run on android.os.SystemClock
// (under Robolectric the clock the app's timers run on). A login code is printed like an SMS.
package rentserver;

import android.os.SystemClock;

import cn.galvomex.constant.Constant;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RentServer {

	private static final String DIR = "stubs/rentserver/";
	private static final char[] PASS = "changeit".toCharArray();
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Random RANDOM = new Random();
	private static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAIAAAD8GO2jAAAAKklEQVR42mPwWR9AU8QwasGoBaMWjFowasGoBaMWjFowasGoBaMWDBULAJKELExxh8VHAAAAAElFTkSuQmCC");
	private static final String[] CAR_FIELDS = { "car_id", "type", "car_number", "latitude", "longitude",
			"left_mile", "work_status", "maxspeed", "capacity", "current_voltage" };
	/** Paths that need username + password of a verified user. */
	private static final Set<String> AUTHED = new HashSet<String>(Arrays.asList("api/user/get_user_info",
			"api/user/get_user_extra", "api/user/setting", "api/user/update_nickname", "api/user/set_id_number",
			"api/app/feedback", "api/user/orders", "api/user/pay", "api/rent/car_feedback", "api/user/addticket",
			"api/user/tickets", "api/user/wechatpay_request", "api/user/get_message", "api/user/refund_balance",
			"api/user/refund_rent", "api/user/get_recharge_account", "api/rent/order_car", "api/rent/drive_car",
			"api/rent/return_car", "api/rent/cancel_order", "api/rent/use_car", "api/rent/detail_use_car",
			"api/rent/order_info", "api/rent/find_car", "api/rent/cancle_order_info", "api/rent/return_car_info",
			"api/rent/lock_car", "api/rent/unlock_car"));

	private static HttpServer http;
	private static HttpsServer https;
	/** The port was already bound by an earlier instance (e.g. another class loader): calls go there. */
	private static boolean elsewhere;

	private static JSONObject data;
	private static final List<JSONObject> cars = new ArrayList<JSONObject>();
	private static final Map<String, User> users = new HashMap<String, User>();
	private static final Map<String, String> lastCode = new HashMap<String, String>();
	private static final Map<String, String> openCode = new HashMap<String, String>();
	private static final List<JSONObject> feedback = new ArrayList<JSONObject>();
	private static long clockBase, wallBase;
	private static int seq;

	private static class User {
		final String phone;
		String password = "", nickname = "", inviter = "", idNumber = "", vender = "", level, score;
		boolean registered, firstLogin = true, guided;
		double money, deposit, bonus, miles;
		int point;
		/** The car ordered (orderStart set) or driven (driveStart set); null when free. */
		String carId;
		long orderStart = -1, driveStart = -1, unlockedAt, movingMs;
		boolean locked;
		/** The last settlement replies, answered again by 34 and 35. */
		JSONObject orderEnd, rideEnd;
		final List<JSONObject> records = new ArrayList<JSONObject>(), pays = new ArrayList<JSONObject>(),
				tickets = new ArrayList<JSONObject>(), messages = new ArrayList<JSONObject>();
		final Set<String> ticketCodes = new HashSet<String>();

		User(String phone) throws JSONException {
			this.phone = phone;
			JSONObject d = data.getJSONObject("user");
			money = d.getDouble("money");
			deposit = d.getDouble("deposit");
			bonus = d.getDouble("bonus");
			level = d.getString("level");
			score = d.getString("score");
			JSONArray ms = data.getJSONArray("messages");
			for (int i = 0; i < ms.length(); i++) {
				JSONObject m = ms.getJSONObject(i);
				messages.add(new JSONObject().put("id", nextId()).put("type", m.getString("type"))
						.put("title", m.getString("title")).put("content", m.getString("content")).put("status", "0")
						.put("datetime", m.getString("datetime")).put("userid", phone).put("url", url(m.getString("url")))
						.put("more", m.getString("more")).put("imgurl", url(m.getString("imgurl"))));
			}
		}

		int useType() {
			return carId == null ? 0 : driveStart >= 0 ? 2 : 1;
		}
	}

	/** Starts http and https on 127.0.0.1 at the ports of Constant.SERVERURL / SERVERURLs; once. */
	public static synchronized void start() {
		if (http != null || elsewhere) {
			return;
		}
		try {
			load();
			HttpServer h;
			try {
				h = HttpServer.create(new InetSocketAddress("127.0.0.1", port(Constant.SERVERURL)), 0);
			} catch (BindException e) {
				elsewhere = true;
				System.out.println("[rentserver] port " + port(Constant.SERVERURL) + " in use: taken as the running server");
				return;
			}
			HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port(Constant.SERVERURLs)), 0);
			KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
			FileInputStream in = new FileInputStream(DIR + "keystore.p12");
			try {
				ks.load(in, PASS);
			} finally {
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, PASS);
			// the first provider's TLS: under Robolectric that is Conscrypt, where SunJSSE fails to start
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			s.setHttpsConfigurator(new HttpsConfigurator(ssl));
			ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "rentserver");
					t.setDaemon(true);
					return t;
				}
			});
			for (final HttpServer x : new HttpServer[] { h, s }) {
				x.createContext("/", new Handler());
				x.setExecutor(pool);
				// started from a daemon thread so that the dispatcher thread is a daemon too
				Thread t = new Thread(new Runnable() {
					public void run() {
						x.start();
					}
				});
				t.setDaemon(true);
				t.start();
				t.join();
			}
			http = h;
			https = s;
			System.out.println("[rentserver] http://127.0.0.1:" + port(Constant.SERVERURL) + "/ https://127.0.0.1:"
					+ port(Constant.SERVERURLs) + "/");
		} catch (Exception e) {
			throw new RuntimeException("rentserver: " + e, e);
		}
	}

	/** Forgets users, codes, orders and records; cars back to the data file. */
	public static synchronized void reset() {
		if (http == null && elsewhere) {
			call("rentserver/reset");
		} else {
			load();
		}
	}

	/** The last login code sent to that phone, or null. */
	public static String codeFor(String phone) {
		if (http == null && elsewhere) {
			try {
				String c = call("rentserver/code?phone=" + URLEncoder.encode(phone, "UTF-8"));
				return c.isEmpty() ? null : c;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		synchronized (RentServer.class) {
			return lastCode.get(phone);
		}
	}

	/** The feedback received (21 and 28) as a JSON array, passwords left out. */
	public static String feedback() {
		if (http == null && elsewhere) {
			return call("rentserver/feedback");
		}
		synchronized (RentServer.class) {
			return new JSONArray(feedback).toString();
		}
	}

	private static synchronized void load() {
		try {
			data = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR + "cars.json")), UTF8));
			cars.clear();
			JSONArray a = data.getJSONArray("cars");
			for (int i = 0; i < a.length(); i++) {
				cars.add(new JSONObject(a.getJSONObject(i).toString()));
			}
		} catch (Exception e) {
			throw new RuntimeException("rentserver: " + DIR + "cars.json: " + e, e);
		}
		users.clear();
		lastCode.clear();
		openCode.clear();
		feedback.clear();
		seq = 0;
		clockBase = now();
		wallBase = new Date().getTime();
	}

	private static class Handler implements HttpHandler {
		public void handle(HttpExchange ex) throws IOException {
			try {
				// from the raw text: some paths start with "/", and "//api/..." would parse "api" as a host
				String path = ex.getRequestURI().toString().replaceFirst("[?#].*", "").replaceFirst("^/+", "");
				if (!"POST".equals(ex.getRequestMethod())) {
					get(ex, path);
					return;
				}
				JSONObject req;
				try {
					req = new JSONObject(new String(readAll(ex.getRequestBody()), UTF8));
				} catch (JSONException e) {
					send(ex, 400, "text/plain; charset=utf-8", "not JSON".getBytes(UTF8));
					return;
				}
				JSONObject rep;
				synchronized (RentServer.class) {
					rep = answer(path, req);
				}
				int status = 200;
				if (rep == null) {
					status = 404;
					rep = result(-1, "未知的接口");
				}
				rep.putOpt("command_id", req.opt("command_id"));
				rep.putOpt("index", req.opt("index"));
				send(ex, status, "application/json; charset=utf-8", rep.toString().getBytes(UTF8));
			} catch (Exception e) {
				e.printStackTrace();
				send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF8));
			} finally {
				ex.close();
			}
		}
	}

	private static void get(HttpExchange ex, String path) throws IOException {
		if (path.equals("rentserver/reset")) {
			reset();
			send(ex, 200, "text/plain; charset=utf-8", "ok".getBytes(UTF8));
		} else if (path.equals("rentserver/feedback")) {
			send(ex, 200, "application/json; charset=utf-8", feedback().getBytes(UTF8));
		} else if (path.equals("rentserver/code")) {
			String q = ex.getRequestURI().getRawQuery();
			String phone = q == null ? "" : URLDecoder.decode(q.replaceFirst("^phone=", ""), "UTF-8");
			String c = codeFor(phone);
			send(ex, 200, "text/plain; charset=utf-8", (c == null ? "" : c).getBytes(UTF8));
		} else if (path.endsWith(".png")) {
			send(ex, 200, "image/png", PNG);
		} else if (path.endsWith(".apk")) {
			send(ex, 200, "application/vnd.android.package-archive", new byte[64 * 1024]);
		} else {
			send(ex, 200, "text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\"><title>" + path
					+ "</title></head><body><h3>" + path + "</h3></body></html>").getBytes(UTF8));
		}
	}

	private static JSONObject answer(String path, JSONObject q) throws Exception {
		String name = q.optString("username");
		User u = users.get(name);
		long t = now();
		if (path.equals("api/user/request_code")) {
			if (!name.matches("1\\d{10}")) {
				return fail(6, "手机号码格式不正确");
			}
			String code = String.valueOf(1000 + RANDOM.nextInt(9000));
			lastCode.put(name, code);
			openCode.put(name, code);
			System.out.println("[rentserver] code for " + name + ": " + code);
			return ok("验证码短信已发送");
		} else if (path.equals("api/user/verification")) {
			String code = openCode.get(name);
			if (code == null || !code.equals(q.optString("code"))) {
				return fail(5, "验证码错误");
			}
			openCode.remove(name);
			if (u == null) {
				u = new User(name);
				users.put(name, u);
			}
			u.password = code;
			if (u.registered) {
				return result(2, "登录成功").put("level", u.level).put("point", "" + u.point).put("score", u.score);
			}
			return ok("验证码校验成功").put("inviterrequired", data.getString("inviter_required"));
		} else if (path.equals("api/app/lastest_version")) {
			JSONObject v = data.getJSONObject("version");
			return ok("").put("version", v.getString("version")).put("number", v.getString("number"))
					.put("url", "https://" + Constant.SERVERURLs + v.getString("url"));
		} else if (path.equals("api/app/get_gps_fencing")) {
			JSONArray f = data.getJSONArray("fence"), points = new JSONArray();
			for (int i = 0; i < f.length(); i++) {
				points.put(new JSONObject().put("latitude", "" + f.getJSONArray(i).getInt(0)).put("longitude",
						"" + f.getJSONArray(i).getInt(1)));
			}
			return ok("").put("gps_point", points).put("parks", data.getJSONArray("parks"));
		} else if (path.equals("api/app/get_notify")) {
			JSONArray n = data.getJSONArray("notices"), out = new JSONArray();
			for (int i = 0; i < n.length(); i++) {
				JSONObject o = n.getJSONObject(i);
				out.put(new JSONObject().put("notify_content", o.getString("content"))
						.put("notify_create_time", "" + wallBase).put("notify_duration", "" + o.getInt("duration"))
						.put("notify_type", o.getString("type")));
			}
			return ok("").put("notify", out);
		} else if (path.equals("api/app/get_menus")) {
			JSONArray m = data.getJSONArray("menus"), out = new JSONArray();
			for (int i = 0; i < m.length(); i++) {
				JSONObject o = m.getJSONObject(i);
				out.put(new JSONObject().put("index", o.getString("index")).put("name", o.getString("name"))
						.put("icon", url(o.getString("icon"))).put("url", url(o.getString("url")))
						.put("datetime", time(clockBase)));
			}
			return ok("").put("items", out).put("total_num", "" + out.length());
		} else if (path.equals("api/rent/car_feedback_options")) {
			return ok("").put("options", data.getJSONArray("feedback_options"));
		} else if (path.equals("api/rent/all_cars")) {
			int from = Math.max(1, toInt(q.optString("from"), 1));
			int to = Math.min(cars.size(), toInt(q.optString("to"), cars.size()));
			JSONArray a = new JSONArray();
			for (int i = from - 1; i < to; i++) {
				a.put(carOut(cars.get(i)));
			}
			return ok("").put("total_num", "" + cars.size()).put("cars", a)
					.put("use_type", "" + (u == null ? 0 : u.useType())).put("phone", data.getString("help_phone"))
					.put("entityname", data.getString("entity_name"));
		}
		if (!AUTHED.contains(path)) {
			return null;
		}
		if (u == null || !u.password.equals(q.optString("password"))) {
			JSONObject r = u == null ? fail(3, "登录已失效，请重新登录") : fail(4, "您的账号已在其他设备登录，请重新登录");
			return path.startsWith("api/rent/") ? state(r, null) : r;
		}
		JSONObject c = car(q.optString("car_id"));
		if (path.equals("api/user/get_user_info")) {
			return ok("").put("level", u.level).put("point", "" + u.point).put("score", u.score)
					.put("nickname", u.nickname).put("has_id", "" + !u.idNumber.isEmpty()).put("money", m(u.money))
					.put("bonus", m(u.bonus));
		} else if (path.equals("api/user/get_user_extra")) {
			JSONObject r = ok("").put("black", "false").put("total_miles", String.format(Locale.US, "%.1f", u.miles))
					.put("current_money", m(u.money)).put("logined", "" + u.firstLogin).put("deposit", m(u.deposit))
					.put("guide", url(data.getString("guide"))).put("showguide", "" + !u.guided);
			u.firstLogin = false;
			return r;
		} else if (path.equals("api/user/setting")) {
			String nick = q.optString("nickname").trim();
			if (nick.isEmpty()) {
				return fail(6, "昵称不能为空");
			}
			if ("true".equals(data.getString("inviter_required")) && q.optString("inviter").trim().isEmpty()) {
				return fail(6, "请填写邀请人");
			}
			u.nickname = nick;
			u.inviter = q.optString("inviter").trim();
			u.idNumber = q.optString("id_number").trim();
			u.vender = q.optString("vender");
			if (!u.registered) {
				u.registered = true;
				JSONArray tk = data.getJSONArray("tickets");
				for (int i = 0; i < tk.length(); i++) {
					if (tk.getJSONObject(i).optBoolean("welcome")) {
						grant(u, tk.getJSONObject(i));
					}
				}
			}
			return ok("设置成功");
		} else if (path.equals("api/user/update_nickname")) {
			if (q.optString("nickname").trim().isEmpty()) {
				return fail(6, "昵称不能为空");
			}
			u.nickname = q.optString("nickname").trim();
			return ok("修改成功");
		} else if (path.equals("api/user/set_id_number")) {
			if (q.optString("id_number").trim().isEmpty()) {
				return fail(6, "身份证号码不能为空");
			}
			u.idNumber = q.optString("id_number").trim();
			return ok("绑定成功");
		} else if (path.equals("api/app/feedback") || path.equals("api/rent/car_feedback")) {
			q.remove("password");
			feedback.add(q);
			return ok("感谢您的反馈");
		} else if (path.equals("api/user/orders")) {
			return page(u.records, "orders", "order_id", q);
		} else if (path.equals("api/user/pay")) {
			return page(u.pays, "recharges", "id", q);
		} else if (path.equals("api/user/get_message")) {
			return page(u.messages, "items", "id", q);
		} else if (path.equals("api/user/tickets")) {
			String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(wall(t)));
			for (JSONObject tk : u.tickets) {
				tk.put("valid", "" + (today.compareTo(tk.getString("validfrom")) >= 0
						&& today.compareTo(tk.getString("validto")) <= 0));
			}
			return page(u.tickets, "tickets", "id", q);
		} else if (path.equals("api/user/addticket")) {
			String code = q.optString("ticket").trim();
			JSONArray tk = data.getJSONArray("tickets");
			for (int i = 0; i < tk.length(); i++) {
				if (tk.getJSONObject(i).getString("code").equals(code)) {
					if (u.ticketCodes.contains(code)) {
						return fail(13, "该优惠券已领取");
					}
					grant(u, tk.getJSONObject(i));
					return ok("领取成功：" + tk.getJSONObject(i).getString("name"));
				}
			}
			return fail(12, "无效的优惠券");
		} else if (path.equals("api/user/wechatpay_request")) {
			double v = toDouble(q.optString("value"));
			if (!(v > 0 && v <= 10000)) {
				return fail(14, "充值金额有误");
			}
			// Unlike WeChat Pay, no prepay order is placed with a payment service, and nothing in
			// this stub ever adds to u.money. The sign is an upper-case MD5 hex digest of just
			// these four fields, with no app id, merchant id or merchant key, so WeChat Pay itself
			// would not accept it.
			String nonce = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
			String stamp = "" + wall(t) / 1000;
			String trade = "WX" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(wall(t))) + nextId();
			String prepay = "wx" + trade.substring(2) + nonce.substring(0, 8);
			byte[] md5 = MessageDigest.getInstance("MD5").digest(("noncestr=" + nonce + "&prepayid=" + prepay
					+ "&timestamp=" + stamp + "&total_fee=" + m(v)).getBytes(UTF8));
			StringBuilder sign = new StringBuilder();
			for (byte b : md5) {
				sign.append(String.format("%02X", b & 0xff));
			}
			return ok("").put("noncestr", nonce).put("prepayId", prepay).put("sign", sign.toString())
					.put("timestamp", stamp).put("tradeno", trade);
		} else if (path.equals("api/user/refund_balance")) {
			double v = toDouble(q.optString("money"));
			double most = u.money - u.deposit;
			String account = q.optString("account").trim();
			if (account.isEmpty()) {
				return fail(6, "请选择退款账户");
			}
			if (!(v > 0 && v <= most + 1e-9)) {
				return fail(14, "退款金额有误，可退余额为" + m(Math.max(0, most)) + "元");
			}
			u.money -= v;
			return ok("退款申请已受理，" + m(v) + "元将退回至" + account);
		} else if (path.equals("api/user/refund_rent")) {
			for (JSONObject rec : u.records) {
				if (rec.getString("order_id").equals(q.optString("recordid"))) {
					if (!"0".equals(rec.getString("is_allow_refund")) || "2".equals(rec.getString("refund_status"))) {
						return fail(17, "该订单不能申请退款");
					}
					rec.put("refund_status", "2").put("is_allow_refund", "1").put("refund_reason", q.optString("reason"));
					return ok("退款申请已提交，请等待审核");
				}
			}
			return fail(16, "订单不存在");
		} else if (path.equals("api/user/get_recharge_account")) {
			return ok("").put("account", new JSONArray().put(u.phone));
		} else if (path.equals("api/rent/use_car")) {
			return state(ok(""), u);
		} else if (path.equals("api/rent/find_car")) {
			if (c == null) {
				return state(fail(7, "该车不可用"), u);
			}
			return ok("扫描成功").put("use_type", "" + u.useType()).put("cars", new JSONArray().put(carOut(c)));
		} else if (path.equals("api/rent/order_car")) {
			if (u.carId != null) {
				return state(u.useType() == 1 && c != null && u.carId.equals(c.getString("car_id")) ? ok("预约成功")
						: fail(9, "您已有预约或租用中的车辆"), u);
			}
			JSONObject refused = refuse(u, c);
			if (refused != null) {
				return state(refused, u);
			}
			u.carId = c.getString("car_id");
			u.orderStart = t;
			c.put("work_status", "34");
			return state(ok("预约成功"), u);
		} else if (path.equals("api/rent/drive_car")) {
			if (u.useType() != 0 && (c == null || !u.carId.equals(c.getString("car_id")))) {
				return state(fail(9, u.useType() == 2 ? "您已有租用中的车辆" : "您已预约了其他车辆"), u);
			}
			if (u.useType() == 2) {
				return state(ok("租车成功"), u);
			}
			if (u.useType() == 0) {
				JSONObject refused = refuse(u, c);
				if (refused != null) {
					return state(refused, u);
				}
				u.carId = c.getString("car_id");
			}
			u.driveStart = t;
			u.unlockedAt = t;
			u.movingMs = 0;
			u.locked = false;
			u.guided = true;
			c.put("work_status", "33");
			return state(ok("租车成功"), u);
		} else if (path.equals("api/rent/lock_car") || path.equals("api/rent/unlock_car")) {
			if (u.useType() != 2) {
				return state(fail(10, "您当前没有租用的车辆"), u);
			}
			if (c == null || !u.carId.equals(c.getString("car_id"))) {
				return state(fail(11, "不是您租用的车辆"), u);
			}
			boolean lock = path.equals("api/rent/lock_car");
			if (lock && !u.locked) {
				u.movingMs += Math.max(0, t - u.unlockedAt);
			} else if (!lock && u.locked) {
				u.unlockedAt = t;
			}
			u.locked = lock;
			c.put("work_status", lock ? "34" : "33");
			return state(ok(lock ? "锁车成功" : "解锁成功"), u);
		} else if (path.equals("api/rent/order_info")) {
			JSONObject r = state(ok(""), u);
			if (u.useType() == 1) {
				int orderSec = secs(u.orderStart, t);
				int total = data.getInt("order_minutes") * 60;
				r.put("order_time", "" + orderSec).put("order_start_time", time(u.orderStart))
						.put("order_end_time", time(u.orderStart + total * 1000L))
						.put("order_cost", m(cost(orderSec, data.getDouble("order_price")))).put("order_point", "0")
						.put("order_left_time", "" + Math.max(0, total - orderSec)).put("left_money", m(u.money));
			}
			return r;
		} else if (path.equals("api/rent/detail_use_car")) {
			JSONObject r = state(ok(""), u);
			if (u.useType() == 2) {
				JSONObject my = car(u.carId);
				int driveSec = secs(u.driveStart, t);
				r.put("current_mile", "" + mileage(u, t)).put("drive_time", "" + driveSec)
						.put("cost", m(cost(driveSec, my.getDouble("price"))))
						.put("speed", u.locked ? "0" : "" + data.getInt("speed_kmh")).put("left_money", m(u.money))
						.put("in_fence", "" + inFence(my));
			}
			return r;
		} else if (path.equals("api/rent/cancel_order")) {
			if (u.useType() != 1) {
				return state(fail(10, "您当前没有预约的车辆"), u);
			}
			JSONObject my = car(u.carId);
			int orderSec = secs(u.orderStart, t);
			boolean free = orderSec < 60;
			double cost = free ? 0 : cost(orderSec, data.getDouble("order_price"));
			JSONObject r = result(free ? 30 : 0, free ? "1分钟内取消预约，不收取费用" : "取消预约成功")
					.put("order_time", "" + orderSec).put("order_start_time", time(u.orderStart))
					.put("order_end_time", time(t)).put("order_cost", m(cost)).put("order_point", "0");
			settle(u, my, r, cost, "0", t);
			u.orderEnd = new JSONObject(r.toString());
			return r;
		} else if (path.equals("api/rent/return_car")) {
			if (u.useType() != 2) {
				return state(fail(10, "您当前没有租用的车辆"), u);
			}
			JSONObject my = car(u.carId);
			boolean inPark = inPark(my);
			double fine = inPark ? 0 : data.getDouble("outpark_fine");
			if (!inPark && !"1".equals(q.optString("outpark"))) {
				return state(fail(38, "车辆不在停车点内，在此还车将收取" + m(fine) + "元调度费，确认还车吗？"), u);
			}
			int driveSec = secs(u.driveStart, t);
			int mile = mileage(u, t);
			boolean free = driveSec < 60;
			double orderCost = 0, driveCost = 0;
			JSONObject r = result(free ? 31 : 0, free ? "行驶不足1分钟，本次用车不收费" : "还车成功");
			if (u.orderStart >= 0) {
				int orderSec = secs(u.orderStart, u.driveStart);
				orderCost = free ? 0 : cost(orderSec, data.getDouble("order_price"));
				r.put("order_time", "" + orderSec).put("order_start_time", time(u.orderStart))
						.put("order_end_time", time(u.driveStart)).put("order_cost", m(orderCost)).put("order_point", "0");
			}
			if (free) {
				fine = 0;
			} else {
				driveCost = cost(driveSec, my.getDouble("price"));
			}
			int point = mile / 1000;
			r.put("drive_time", "" + driveSec).put("drive_start_time", time(u.driveStart)).put("drive_end_time", time(t))
					.put("drive_cost", m(driveCost)).put("drive_point", "" + point).put("current_mile", "" + mile)
					.put("total_miles", "" + mile).put("speedmax", mile > 0 ? "" + data.getInt("speed_kmh") : "0")
					.put("speedavg", String.format(Locale.US, "%.1f", driveSec > 0 ? mile * 3.6 / driveSec : 0))
					.put("fine", m(fine));
			u.point += point;
			u.miles += mile / 1000.0;
			my.put("left_mile", "" + Math.max(0, Math.round(my.getDouble("left_mile") - mile / 1000.0)));
			settle(u, my, r, orderCost + driveCost + fine, "1", t);
			u.messages.add(0, new JSONObject().put("id", nextId()).put("type", "1").put("title", "行程结束")
					.put("content", "本次用车" + my.getString("car_number") + "行驶" + mile + "米，用时"
							+ (driveSec + 59) / 60 + "分钟，支付" + r.getString("pay_cost") + "元")
					.put("status", "0").put("datetime", time(t)).put("userid", u.phone).put("url", "").put("more", "")
					.put("imgurl", ""));
			u.rideEnd = new JSONObject(r.toString());
			return r;
		} else if (path.equals("api/rent/cancle_order_info")) {
			return u.orderEnd != null ? new JSONObject(u.orderEnd.toString()) : state(fail(10, "没有已结束的预约"), u);
		} else if (path.equals("api/rent/return_car_info")) {
			return u.rideEnd != null ? new JSONObject(u.rideEnd.toString()) : state(fail(10, "没有已结束的行程"), u);
		}
		return null;
	}

	/** Why u may not take car c (unknown, busy, balance under the deposit), or null. */
	private static JSONObject refuse(User u, JSONObject c) throws JSONException {
		if (c == null) {
			return fail(7, "车辆不存在");
		}
		if (!"0".equals(c.getString("work_status"))) {
			return fail(8, "这辆车正在被其他人使用");
		}
		if (u.money < u.deposit) {
			return fail(19, "余额不足，用车需要" + m(u.deposit) + "元押金，请先充值");
		}
		return null;
	}

	/** Charges cost (bonus first), records the order (type "0") or ride ("1"), frees car and user. */
	private static void settle(User u, JSONObject c, JSONObject r, double cost, String type, long t)
			throws JSONException {
		double used = Math.min(u.bonus, cost);
		u.bonus -= used;
		u.money -= cost - used;
		r.put("bonus", m(used)).put("pay_cost", m(cost - used)).put("left_money", m(u.money));
		String id = nextId();
		JSONObject rec = new JSONObject().put("order_id", id).put("car_id", c.getString("car_id"))
				.put("car_number", c.getString("car_number")).put("type", type).put("cost", m(cost))
				.put("refund_status", "0").put("is_allow_refund", cost > 0 ? "0" : "1");
		for (String k : new String[] { "order_time", "order_start_time", "order_end_time", "order_cost", "order_point",
				"drive_time", "drive_start_time", "drive_end_time", "total_miles", "drive_cost", "drive_point" }) {
			rec.putOpt(k, r.opt(k));
		}
		u.records.add(0, rec);
		if (cost - used > 0) {
			u.pays.add(0, new JSONObject().put("id", nextId()).put("time", time(t)).put("fee", m(cost - used))
					.put("trade_no", "T" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(wall(t))) + id));
		}
		c.put("work_status", "0");
		u.carId = null;
		u.orderStart = -1;
		u.driveStart = -1;
		r.put("use_type", "0").put("cars", new JSONArray().put(carOut(c)));
	}

	private static void grant(User u, JSONObject tk) throws JSONException {
		u.ticketCodes.add(tk.getString("code"));
		u.tickets.add(0, new JSONObject().put("id", nextId()).put("name", tk.getString("name"))
				.put("value", tk.getString("value")).put("type", tk.getString("type"))
				.put("validfrom", tk.getString("validfrom")).put("validto", tk.getString("validto"))
				.put("description", tk.getString("description")).put("imageurl", url(tk.getString("imageurl"))));
	}

	/**
	 * A page of list (newest first): order_id "-1" gives the first size items, otherwise the items
	 * newer (dir "0") or older (dir "1") than the item with that id. total_num is the page's count.
	 */
	private static JSONObject page(List<JSONObject> list, String key, String idKey, JSONObject q) throws JSONException {
		int size = toInt(q.optString("size"), 10);
		int from = 0, to = Math.min(list.size(), size);
		String ref = q.optString("order_id", "-1");
		if (!ref.equals("-1")) {
			int at = -1;
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getString(idKey).equals(ref)) {
					at = i;
				}
			}
			if (at < 0) {
				to = 0;
			} else if (q.optString("dir").equals("0")) {
				from = Math.max(0, at - size);
				to = at;
			} else {
				from = at + 1;
				to = Math.min(list.size(), at + 1 + size);
			}
		}
		JSONArray a = new JSONArray();
		for (int i = from; i < to; i++) {
			a.put(list.get(i));
		}
		return ok("").put(key, a).put("total_num", "" + a.length());
	}

	/** use_type of the user and its car, as the rent handlers read them on every reply. */
	private static JSONObject state(JSONObject r, User u) throws JSONException {
		JSONArray a = new JSONArray();
		if (u != null && u.carId != null) {
			a.put(carOut(car(u.carId)));
		}
		return r.put("use_type", "" + (u == null ? 0 : u.useType())).put("cars", a);
	}

	private static JSONObject car(String id) throws JSONException {
		for (JSONObject c : cars) {
			if (c.getString("car_id").equals(id)) {
				return c;
			}
		}
		return null;
	}

	private static JSONObject carOut(JSONObject c) throws JSONException {
		JSONObject o = new JSONObject();
		for (String k : CAR_FIELDS) {
			o.put(k, c.get(k));
		}
		return o.put("fee", c.getDouble("price") + "元/分钟");
	}

	private static boolean inFence(JSONObject c) throws JSONException {
		JSONArray f = data.getJSONArray("fence");
		int lat = c.getInt("latitude"), lon = c.getInt("longitude");
		int lat1 = f.getJSONArray(0).getInt(0), lon1 = f.getJSONArray(0).getInt(1);
		int lat2 = f.getJSONArray(1).getInt(0), lon2 = f.getJSONArray(1).getInt(1);
		return lat >= Math.min(lat1, lat2) && lat <= Math.max(lat1, lat2) && lon >= Math.min(lon1, lon2)
				&& lon <= Math.max(lon1, lon2);
	}

	private static boolean inPark(JSONObject c) throws JSONException {
		JSONArray parks = data.getJSONArray("parks");
		for (int i = 0; i < parks.length(); i++) {
			JSONObject p = parks.getJSONObject(i);
			if (distance(c.getInt("latitude"), c.getInt("longitude"), p.getInt("latitude"),
					p.getInt("longitude")) <= p.getInt("park_radius")) {
				return true;
			}
		}
		return false;
	}

	/** Great-circle distance in metres between two points in micro-degrees. */
	private static double distance(int lat1, int lon1, int lat2, int lon2) {
		double a1 = Math.toRadians(lat1 / 1e6), a2 = Math.toRadians(lat2 / 1e6);
		double dLat = a2 - a1, dLon = Math.toRadians((lon2 - lon1) / 1e6);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(a1) * Math.cos(a2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	/** Metres driven: speed_kmh for every second the car was unlocked. */
	private static int mileage(User u, long t) throws JSONException {
		long moving = u.movingMs + (u.locked ? 0 : Math.max(0, t - u.unlockedAt));
		return (int) (moving / 1000 * data.getInt("speed_kmh") / 3.6);
	}

	/** Price per started minute. */
	private static double cost(int secs, double price) {
		return Math.round(Math.ceil(secs / 60.0) * price * 100) / 100.0;
	}

	private static int secs(long from, long to) {
		return (int) Math.max(0, (to - from) / 1000);
	}

	private static long now() {
		return SystemClock.elapsedRealtime();
	}

	private static long wall(long t) {
		return wallBase + t - clockBase;
	}

	private static String time(long t) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(wall(t)));
	}

	private static String m(double v) {
		return String.format(Locale.US, "%.2f", v);
	}

	private static String nextId() {
		return String.valueOf(++seq);
	}

	private static String url(String path) {
		return path.isEmpty() ? "" : "http://" + Constant.SERVERURL + path;
	}

	private static int toInt(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	private static double toDouble(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static JSONObject result(int code, String message) throws JSONException {
		return new JSONObject().put("result", "" + code).put("message", message);
	}

	private static JSONObject ok(String message) throws JSONException {
		return result(0, message);
	}

	private static JSONObject fail(int code, String message) throws JSONException {
		return result(code, message);
	}

	/** "localhost:18080/" -> 18080 */
	private static int port(String hostPort) {
		String s = hostPort.substring(hostPort.indexOf(':') + 1);
		return Integer.parseInt(s.indexOf('/') < 0 ? s : s.substring(0, s.indexOf('/')));
	}

	/** GET on the instance that holds the port (one started by another class loader). */
	private static String call(String path) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port(Constant.SERVERURL) + "/"
					+ path).openConnection();
			return new String(readAll(c.getInputStream()), UTF8);
		} catch (IOException e) {
			throw new RuntimeException("rentserver: " + e, e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
