/*
 * Runs a local HTTP server that answers Weixin cgi-bin calls from in-memory state. Every request
 * goes through the synchronized handle, so calls run one at a time. handle answers token and
 * showqrcode without a token and checks access_token for all other calls before serve picks an
 * action by path. Accounts, tokens with their expiry, media and QR tickets live in maps held for
 * the life of the process. The constructor starts the server, and stop ends it.
 */
package weixin.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in for the Weixin API server, which can't be reached from here; for runs and tests on
 * this machine only. It serves the API calls the gateway makes, for the accounts and followers
 * given at its start: tokens that expire (42001 once expired, 40001 when unknown), menus, groups
 * and each follower's group, uploaded media served back, customer messages (kept and printed), QR
 * tickets and an image for each ticket it made. Errors are answered with errcode/errmsg.
 *
 * Start: WxApiStandIn PORT APPID:SECRET[:OPENID,OPENID...] ... (system property
 * standin.token.ttl: token lifetime in seconds, 7200 by default). Point the gateway at it with
 * -Dwx.api.url=http://127.0.0.1:PORT -Dwx.mp.url=http://127.0.0.1:PORT.
 */
public class WxApiStandIn {

	static class Account {
		String appId;
		String secret;
		List<String> followers = new ArrayList<>();
		Map<String, Integer> userGroups = new HashMap<>();
		Map<Integer, String> groups = new LinkedHashMap<>();
		int nextGroupId = 100;
		Object menu;
	}

	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, Account> tokens = new HashMap<>();
	private final Map<String, Long> tokenExpiry = new HashMap<>();
	private final Map<String, Object[]> media = new HashMap<>();
	private final Map<String, Integer> tickets = new HashMap<>();
	private final List<String> customerMessages = Collections.synchronizedList(new ArrayList<>());
	private final int tokenTtlSeconds;
	private final HttpServer server;

	public WxApiStandIn(int port, int tokenTtlSeconds, String... accountSpecs) throws IOException {
		this.tokenTtlSeconds = tokenTtlSeconds;
		for (String spec : accountSpecs) {
			String[] parts = spec.split(":");
			Account acc = new Account();
			acc.appId = parts[0];
			acc.secret = parts[1];
			if (parts.length > 2) {
				acc.followers.addAll(Arrays.asList(parts[2].split(",")));
			}
			acc.groups.put(0, "未分组");
			acc.groups.put(1, "黑名单");
			acc.groups.put(2, "星标组");
			accounts.put(acc.appId, acc);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/cgi-bin/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * The customer messages received, each as "APPID JSON".
	 */
	public List<String> getCustomerMessages() {
		return customerMessages;
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String api = ex.getRequestURI().getPath().substring("/cgi-bin/".length());
			Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			if (api.equals("token")) {
				Account acc = accounts.get(query.get("appid"));
				if (acc == null) {
					error(ex, 40013, "invalid appid");
				} else if (!acc.secret.equals(query.get("secret"))) {
					error(ex, 40125, "invalid appsecret");
				} else {
					String token = UUID.randomUUID().toString().replace("-", "");
					tokens.put(token, acc);
					tokenExpiry.put(token, System.currentTimeMillis() + tokenTtlSeconds * 1000L);
					json(ex, map("access_token", token, "expires_in", tokenTtlSeconds));
				}
			} else if (api.equals("showqrcode")) {
				Integer sceneId = tickets.get(query.get("ticket"));
				if (sceneId == null) {
					send(ex, 404, "text/plain", "unknown ticket".getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, "image/png", qrImage(query.get("ticket")));
				}
			} else {
				String token = query.get("access_token");
				Account acc = tokens.get(token);
				if (acc == null) {
					error(ex, 40001, "invalid credential");
				} else if (System.currentTimeMillis() > tokenExpiry.get(token)) {
					error(ex, 42001, "access_token expired");
				} else {
					serve(ex, api, acc, query, body);
				}
			}
		} catch (RuntimeException e) {
			error(ex, 40002, "bad request: " + e);
		}
	}

	private void serve(HttpExchange ex, String api, Account acc, Map<String, String> query, byte[] body)
			throws IOException {
		JSONObject req = api.equals("media/upload") || body.length == 0 ? new JSONObject()
				: JSON.parseObject(new String(body, StandardCharsets.UTF_8));
		String openId = query.containsKey("openid") ? query.get("openid") : req.getString("openid");
		if (api.matches("user/info|groups/getid|groups/members/update") && !acc.followers.contains(openId)) {
			error(ex, 40003, "invalid openid");
			return;
		}
		switch (api) {
			case "message/custom/send":
				if (!acc.followers.contains(req.getString("touser"))) {
					error(ex, 40003, "invalid openid");
					return;
				}
				String sent = new String(body, StandardCharsets.UTF_8);
				customerMessages.add(acc.appId + " " + sent);
				System.out.println("customer message for " + acc.appId + ": " + sent);
				ok(ex);
				break;
			case "media/upload":
				upload(ex, query.get("type"), ex.getRequestHeaders().getFirst("Content-Type"), body);
				break;
			case "media/get":
				Object[] file = media.get(query.get("media_id"));
				if (file == null) {
					error(ex, 40007, "invalid media_id");
					return;
				}
				ex.getResponseHeaders().set("Content-disposition", "attachment; filename=\"" + file[1] + "\"");
				send(ex, 200, (String) file[0], (byte[]) file[2]);
				break;
			case "user/info":
				// The profile is made up: nickname "user OPENID", sex 0, zh_CN and a fixed
				// subscribe_time, unlike Weixin, which returns the follower's own data.
				json(ex, map("subscribe", 1, "openid", openId, "nickname", "user " + openId, "sex", 0,
						"language", "zh_CN", "subscribe_time", 1700000000));
				break;
			case "user/get":
				String next = query.get("next_openid");
				// All followers after next_openid come back in one page, whereas Weixin returns at
				// most 10000 openids per call.
				List<String> ids = acc.followers.subList(next == null || next.isEmpty() ? 0
						: acc.followers.indexOf(next) + 1, acc.followers.size());
				json(ex, map("total", acc.followers.size(), "count", ids.size(), "data", map("openid", ids),
						"next_openid", ids.isEmpty() ? "" : ids.get(ids.size() - 1)));
				break;
			case "groups/get":
				List<Map<String, Object>> groups = new ArrayList<>();
				acc.groups.forEach((id, name) -> groups.add(map("id", id, "name", name, "count",
						acc.followers.stream().filter(u -> id.equals(acc.userGroups.getOrDefault(u, 0))).count())));
				json(ex, map("groups", groups));
				break;
			case "groups/create":
				int id = acc.nextGroupId++;
				acc.groups.put(id, req.getJSONObject("group").getString("name"));
				json(ex, map("group", map("id", id, "name", acc.groups.get(id))));
				break;
			case "groups/update":
				JSONObject group = req.getJSONObject("group");
				if (!acc.groups.containsKey(group.getInteger("id")) || group.getInteger("id") < 100) {
					error(ex, 40050, "invalid groupid");
					return;
				}
				acc.groups.put(group.getInteger("id"), group.getString("name"));
				ok(ex);
				break;
			case "groups/getid":
				json(ex, map("groupid", acc.userGroups.getOrDefault(openId, 0)));
				break;
			case "groups/members/update":
				if (!acc.groups.containsKey(req.getInteger("to_groupid"))) {
					error(ex, 40050, "invalid groupid");
					return;
				}
				acc.userGroups.put(openId, req.getInteger("to_groupid"));
				ok(ex);
				break;
			case "menu/get":
				if (acc.menu == null) {
					error(ex, 46003, "menu no exist");
				} else {
					json(ex, map("menu", map("button", acc.menu)));
				}
				break;
			case "menu/create":
				List<?> buttons = req.getJSONArray("button");
				// Only the number of top-level buttons is checked; Weixin also rejects bad
				// sub-buttons, names and types.
				if (buttons == null || buttons.isEmpty() || buttons.size() > 3) {
					error(ex, 40016, "invalid button size");
					return;
				}
				acc.menu = buttons;
				ok(ex);
				break;
			case "menu/delete":
				acc.menu = null;
				ok(ex);
				break;
			case "qrcode/create":
				qrcode(ex, req);
				break;
			default:
				send(ex, 404, "text/plain", ("no API " + api).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void upload(HttpExchange ex, String type, String contentType, byte[] body) throws IOException {
		if (type == null || !type.matches("image|voice|video|thumb")) {
			error(ex, 40004, "invalid media type");
			return;
		}
		String boundary = contentType == null ? null : contentType.replaceAll(".*boundary=", "");
		// ISO-8859-1 keeps one char per byte, so the parts can be cut as text and turned back
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : boundary == null ? new String[0] : text.split("--" + boundary)) {
			int split = part.indexOf("\r\n\r\n");
			String head = split < 0 ? "" : part.substring(0, split);
			if (head.contains("name=\"media\"")) {
				String fileName = head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
				String fileType = head.contains("Content-Type: ")
						? head.replaceAll("(?s).*Content-Type: ([^\r\n]*).*", "$1") : "application/octet-stream";
				String data = part.substring(split + 4, part.length() - 2);
				String mediaId = UUID.randomUUID().toString().replace("-", "");
				String ext = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : "";
				// Uploaded media stays for the life of the process, unlike Weixin's temporary
				// media, which expire after three days.
				media.put(mediaId, new Object[] {fileType, mediaId + ext, data.getBytes(StandardCharsets.ISO_8859_1)});
				json(ex, map("type", type, "media_id", mediaId, "created_at", System.currentTimeMillis() / 1000));
				return;
			}
		}
		error(ex, 41005, "media data missing");
	}

	private void qrcode(HttpExchange ex, JSONObject req) throws IOException {
		String action = req.getString("action_name");
		Integer sceneId = req.getJSONObject("action_info").getJSONObject("scene").getInteger("scene_id");
		boolean permanent = "QR_LIMIT_SCENE".equals(action);
		if (!permanent && !"QR_SCENE".equals(action) || sceneId == null || sceneId < 1
				|| permanent && sceneId > 100000) {
			error(ex, 40053, "invalid action info");
			return;
		}
		String ticket = UUID.randomUUID().toString().replace("-", "");
		tickets.put(ticket, sceneId);
		json(ex, permanent ? map("ticket", ticket)
				: map("ticket", ticket, "expire_seconds", req.getIntValue("expire_seconds")));
	}

	/**
	 * A 25 by 25 module picture drawn from the ticket's bits, 4 pixels a module.
	 */
	private static byte[] qrImage(String ticket) throws IOException {
		// The picture only encodes the ticket's bits in a grid and is no QR code a phone can scan,
		// unlike the image Weixin's showqrcode returns.
		BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_BYTE_BINARY);
		byte[] bits = (ticket + ticket + ticket).getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < 625; i++) {
			boolean dark = (bits[i / 8 % bits.length] >> (i % 8) & 1) == 1;
			for (int p = 0; p < 16; p++) {
				img.setRGB(i % 25 * 4 + p % 4, i / 25 * 4 + p / 4, dark ? 0 : 0xFFFFFF);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static Map<String, Object> map(Object... keyValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((String) keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> params = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static void ok(HttpExchange ex) throws IOException {
		error(ex, 0, "ok");
	}

	private static void error(HttpExchange ex, int code, String msg) throws IOException {
		json(ex, map("errcode", code, "errmsg", msg));
	}

	private static void json(HttpExchange ex, Object obj) throws IOException {
		send(ex, 200, "application/json; encoding=utf-8", JSON.toJSONString(obj).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String contentType, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: WxApiStandIn PORT APPID:SECRET[:OPENID,OPENID...] ...");
			System.exit(2);
		}
		WxApiStandIn standIn = new WxApiStandIn(Integer.parseInt(args[0]),
				Integer.getInteger("standin.token.ttl", 7200), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("Weixin API stand-in on http://127.0.0.1:" + standIn.getPort());
	}
}
