/*
 * A stand-in for the Nemrod translation server, which can't be had here: it serves the endpoints
 * that NemrodClient calls, from a .properties data file (see nemrod.properties beside it) and from
 * what sync uploads, on the JDK alone. Start it with: java stubs/NemrodServer.java PORT DATAFILE
 */
package com.renledex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NemrodServer {
	private static final String COOKIE = "NEMRODSESSION";
	private static final String JSON = "application/json";

	private final Properties data = new Properties();
	private final Set<String> sessions = new HashSet<>();
	private final HttpServer server;

	public NemrodServer(int port, String dataFile) throws IOException {
		try (Reader in = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.ISO_8859_1)) {
			data.load(in);
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		System.out.println(new NemrodServer(Integer.parseInt(args[0]), args[1]).url());
	}

	public String url() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			String pid = q.get("projectId");
			if (path.equals("/login")) {
				login(ex, q);
			} else if (!sessions.contains(cookie(ex))) {
				send(ex, 401, null, "");
			} else if (path.equals("/projects/index")) {
				send(ex, 200, JSON, json(under("project."), "name"));
			} else if (path.matches("/projects/(locales|modules)") && data.getProperty("project." + pid) != null) {
				boolean locales = path.endsWith("locales");
				send(ex, 200, JSON, json(under((locales ? "locale." : "module.") + pid + "."), locales ? new String[] {"isoName"} : new String[] {"name", "fullpath"}));
			} else if (path.equals("/projects/sync")) {
				send(ex, 200, JSON, sync(form(ex)));
			} else if (path.equals("/fileexporters/doexport")) {
				export(ex, q);
			} else {
				send(ex, 404, null, "");
			}
		} finally {
			ex.close();
		}
	}

	private void login(HttpExchange ex, Map<String, String> q) throws IOException {
		if (data.getProperty("login").equals(q.get("username")) && data.getProperty("password").equals(q.get("password"))) {
			String id = UUID.randomUUID().toString();
			sessions.add(id);
			ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
			send(ex, 200, JSON, "{\"message\":\"OK\",\"errors\":[]}");
		} else {
			send(ex, 200, JSON, "{\"message\":\"ERROR\",\"errors\":[\"Wrong login or password\"]}");
		}
	}

	// Stores the master file's values as the master locale's (lowest id) approved ones; keys that
	// another locale lacks become empty there.
	private String sync(Map<String, String> form) throws IOException {
		String pid = form.get("projectId");
		String mid = form.get("moduleId");
		if (!"properties".equals(form.get("importer")) || data.getProperty("project." + pid) == null || data.getProperty("module." + pid + "." + mid) == null) {
			return status("ERROR", "Unknown importer, project or module");
		}
		Properties master = new Properties();
		master.load(new StringReader(form.get("masterFile")));
		Map<Long, String> locales = under("locale." + pid + ".");
		String masterIso = locales.values().iterator().next();
		for (String key : master.stringPropertyNames()) {
			data.setProperty("approved." + mid + "." + masterIso + "." + key, master.getProperty(key));
			data.remove("text." + mid + "." + masterIso + "." + key);
			for (String iso : locales.values()) {
				if (data.getProperty("approved." + mid + "." + iso + "." + key) == null) {
					data.putIfAbsent("text." + mid + "." + iso + "." + key, "");
				}
			}
		}
		return status("OK", master.size() + " entries imported");
	}

	private void export(HttpExchange ex, Map<String, String> q) throws IOException {
		String mid = q.get("moduleId");
		String iso = data.getProperty("locale." + q.get("projectId") + "." + q.get("localeId"));
		String module = data.getProperty("module." + q.get("projectId") + "." + mid);
		if (!"properties".equals(q.get("exporter")) || iso == null || module == null) {
			send(ex, 400, null, "");
			return;
		}
		Set<String> keys = new TreeSet<>();
		for (String name : data.stringPropertyNames()) {
			String[] parts = name.split("\\.", 4);
			if (parts.length == 4 && parts[1].equals(mid) && (parts[0].equals("approved") || parts[0].equals("text"))) {
				keys.add(parts[3]);
			}
		}
		StringBuilder body = new StringBuilder();
		for (String key : keys) {
			String value = data.getProperty("approved." + mid + "." + iso + "." + key);
			if (value == null && !"true".equals(q.get("onlyapprovedvalues"))) {
				value = data.getProperty("text." + mid + "." + iso + "." + key);
			}
			if (value != null && !value.isEmpty() || "true".equals(q.get("exportemptyvalues"))) {
				body.append(key).append('=').append(value == null ? "" : value).append('\n');
			}
		}
		String file = module.split(",")[0] + "_" + iso + ".properties";
		ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + file + "\"");
		send(ex, 200, "application/octet-stream", body.toString());
	}

	// id -> value of the keys PREFIX + a number, by id
	private Map<Long, String> under(String prefix) {
		Map<Long, String> found = new TreeMap<>();
		for (String key : data.stringPropertyNames()) {
			if (key.startsWith(prefix) && key.substring(prefix.length()).matches("\\d+")) {
				found.put(Long.valueOf(key.substring(prefix.length())), data.getProperty(key));
			}
		}
		return found;
	}

	// Each value holds the properties after the id, separated by commas.
	private static String json(Map<Long, String> items, String... names) {
		StringJoiner list = new StringJoiner(",", "[", "]");
		items.forEach((id, value) -> {
			String[] values = value.split(",", names.length);
			StringBuilder item = new StringBuilder("{\"id\":" + id);
			for (int i = 0; i < names.length; i++) {
				item.append(",\"").append(names[i]).append("\":").append(quote(values[i]));
			}
			list.add(item.append('}'));
		});
		return list.toString();
	}

	private static String status(String message, String detail) {
		return "{\"message\":" + quote(message) + ",\"detail\":" + quote(detail) + "}";
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static Map<String, String> params(String query) {
		Map<String, String> found = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			found.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return found;
	}

	// The multipart fields by name; each part's body is read as ISO-8859-1, as a .properties file is.
	private static Map<String, String> form(HttpExchange ex) throws IOException {
		String boundary = "--" + ex.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=\"?([^\";]+).*", "$1");
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> fields = new HashMap<>();
		for (String part : body.split(Pattern.quote(boundary))) {
			int start = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(part);
			if (start >= 0 && name.find() && name.start() < start) {
				fields.put(name.group(1), part.substring(start + 4, part.length() - 2));
			}
		}
		return fields;
	}

	// The client sends the cookie back as "$Version=0; NAME=VALUE; $Path=/".
	private static String cookie(HttpExchange ex) {
		Matcher cookie = Pattern.compile(COOKIE + "=([^;,\\s]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
		return cookie.find() ? cookie.group(1) : null;
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(JSON.equals(type) ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			ex.getResponseBody().write(bytes);
		}
	}
}
