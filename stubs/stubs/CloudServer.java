/*
 * Stand-in for the app's cloud server, not the real service: a small HTTP server on this machine
 * at the addresses that src/main/res/raw/server.properties gives the app. It keeps users,
 * bindings, notification switches and uploaded firmware versions in memory and answers from what
 * it holds; users, bindings, the newest firmware per device type and the users' sleep records come
 * from the JSON data given at its start (a sample is stubs/cloud-sample.json). Every answer is
 * {"result":..,"message":..,"data":..}.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CloudServer {
	private static HttpServer server;
	/** e-mail → {userId, password} */
	private static final Map<String, String[]> users = new HashMap<>();
	/** watchId → {userId, watchType} */
	private static final Map<String, String[]> bindings = new HashMap<>();
	private static final Map<String, String> firmware = new HashMap<>();
	private static final Map<String, String> notiSwitches = new HashMap<>();
	private static final Map<String, String> uploadedFirmware = new HashMap<>();
	private static JSONArray sleep = new JSONArray();
	private static int lastUserId;

	private CloudServer() {
	}

	public static void startFile(String path) throws IOException, JSONException {
		start(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
	}

	/** Starts the server once, then (each call) clears what it holds and loads the given data. */
	public static synchronized void start(String json) throws IOException, JSONException {
		JSONObject data = new JSONObject(json);
		users.clear();
		bindings.clear();
		firmware.clear();
		notiSwitches.clear();
		uploadedFirmware.clear();
		lastUserId = 1000;
		JSONArray list = data.optJSONArray("users");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject u = list.getJSONObject(i);
			users.put(u.getString("email"), new String[] { u.getString("userId"), u.getString("password") });
			lastUserId = Math.max(lastUserId, u.getInt("userId"));
		}
		list = data.optJSONArray("bindings");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject b = list.getJSONObject(i);
			bindings.put(b.getString("watchId"), new String[] { b.getString("userId"), b.optString("watchType", "L11") });
		}
		JSONObject fw = data.optJSONObject("firmware");
		if (fw != null) {
			for (java.util.Iterator<String> it = fw.keys(); it.hasNext();) {
				String type = it.next();
				firmware.put(type, fw.getString(type));
			}
		}
		sleep = data.has("sleep") ? data.getJSONArray("sleep") : new JSONArray();
		if (server == null) {
			listen();
		}
	}

	private static void listen() throws IOException {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream("src/main/res/raw/server.properties")) {
			props.load(in);
		}
		URI first = URI.create(props.getProperty("server.login"));
		server = HttpServer.create(new InetSocketAddress(first.getHost(), first.getPort()), 0);
		for (String key : props.stringPropertyNames()) {
			server.createContext(URI.create(props.getProperty(key)).getPath(), exchange -> answer(key, exchange));
		}
		server.start();
	}

	private static void answer(String key, HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> p = parse(query);
		p.putAll(parse(body));
		String reply;
		try {
			synchronized (CloudServer.class) {
				reply = handle(key, p).toString();
			}
		} catch (JSONException e) {
			reply = "{\"result\":\"3\",\"message\":\"" + e.getMessage() + "\",\"data\":\"\"}";
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static JSONObject handle(String key, Map<String, String> p) throws JSONException {
		String email = p.get("email");
		String watchId = p.get("watchId");
		switch (key) {
		case "server.login": {
			String[] user = users.get(email);
			if (user == null || !user[1].equals(p.get("password"))) {
				return reply("1", "wrong e-mail or password", "");
			}
			return reply("0", "ok", new JSONObject().put("userId", user[0]));
		}
		case "server.register": {
			if (email == null || users.containsKey(email)) {
				return reply("1", "e-mail already registered", "");
			}
			String userId = String.valueOf(++lastUserId);
			users.put(email, new String[] { userId, p.get("password") });
			return reply("0", "ok", new JSONObject().put("userId", userId));
		}
		case "server.bind.check": {
			String[] owner = bindings.get(watchId);
			if (owner == null) {
				return reply("7789", "free", "");
			}
			return reply("0", "bound", new JSONObject().put("email", emailOf(owner[0])));
		}
		case "server.newapp.check": {
			String version = firmware.get(p.get("deviceType"));
			if (version == null) {
				return reply("1", "unknown device type", "");
			}
			return reply("0", "ok", new JSONObject().put("version", version));
		}
		case "server.bind.bind": {
			String userId = p.get("userId");
			String watchType = p.get("watchType");
			String[] owner = bindings.get(watchId);
			if (owner != null && !owner[0].equals(userId)) {
				return reply("7782", "bound to another account", new JSONObject().put("email", emailOf(owner[0])));
			}
			for (Map.Entry<String, String[]> b : bindings.entrySet()) {
				if (!b.getKey().equals(watchId) && b.getValue()[0].equals(userId) && b.getValue()[1].equals(watchType)) {
					return reply("7795", "a band of this type is already bound", "");
				}
			}
			bindings.put(watchId, new String[] { userId, watchType });
			return reply("0", "ok", "");
		}
		case "server.uploadFwVer":
			uploadedFirmware.put(watchId, p.get("firmwareVersion"));
			return reply("0", "ok", "");
		case "server.set_notisw": {
			String[] owner = bindings.get(watchId);
			if (owner == null || !owner[0].equals(p.get("userId"))) {
				return reply("1", "band not bound to this user", "");
			}
			notiSwitches.put(p.get("userId") + "/" + watchId, p.get("status"));
			return reply("0", "ok", "");
		}
		case "server.sleep.record": {
			long start = Long.parseLong(p.get("startTime"));
			long end = Long.parseLong(p.get("endTime"));
			JSONArray records = new JSONArray();
			for (int i = 0; i < sleep.length(); i++) {
				JSONObject record = sleep.getJSONObject(i);
				JSONArray details = record.getJSONArray("details");
				long last = details.getJSONObject(details.length() - 1).getLong("startTime");
				if (record.getString("userId").equals(p.get("userId")) && last >= start && last < end) {
					records.put(new JSONObject().put("details", details));
				}
			}
			return reply("0", "ok", records);
		}
		default:
			return reply("2", "unknown request", "");
		}
	}

	private static JSONObject reply(String result, String message, Object data) throws JSONException {
		return new JSONObject().put("result", result).put("message", message).put("data", data);
	}

	private static String emailOf(String userId) {
		for (Map.Entry<String, String[]> u : users.entrySet()) {
			if (u.getValue()[0].equals(userId)) {
				return u.getKey();
			}
		}
		return "";
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> p = new HashMap<>();
		if (form == null || form.isEmpty()) {
			return p;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	public static synchronized String userIdOf(String email) {
		String[] user = users.get(email);
		return user == null ? null : user[0];
	}

	public static synchronized String ownerOf(String watchId) {
		String[] owner = bindings.get(watchId);
		return owner == null ? null : owner[0];
	}

	public static synchronized String notiSwitches(String userId, String watchId) {
		return notiSwitches.get(userId + "/" + watchId);
	}

	public static synchronized String uploadedFirmware(String watchId) {
		return uploadedFirmware.get(watchId);
	}
}
