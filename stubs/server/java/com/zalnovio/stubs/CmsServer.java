package com.zalnovio.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the app's CMS backend, which can't be had. Serves the service map and every service
 * from the JSON files in stubs/data on localhost:8642, each reply wrapped as {"data": …}; pages feeds
 * over skip/take with a next-page URL; serves the rich push messages of push.json by "id"; serves
 * stubs/data/img for image URLs; and records every request (its query parameters, and the body of
 * a POST under "body") by service key.
 * Under /graph/ it also stands in for the few Facebook Graph API calls the app makes (see graph).
 */
public class CmsServer {

	private static final int PORT = 8642;
	private static final String BASE_URL = "http://localhost:" + PORT;
	private static final String SERVICE_MAP_KEY = "servicemap";
	private static final int DEFAULT_TAKE = 10;
	/** The key the Graph calls are recorded under. */
	public static final String GRAPH_KEY = "GRAPH";
	private static final String GRAPH_PATH = "/graph/";

	private final File mDataDir;
	private final HttpServer mServer;
	/** Request path → service key, from the service map and the app's overrideServices. */
	private final Map<String, String> mPathKeys = new HashMap<String, String>();
	private final Map<String, List<Map<String, String>>> mRequests = new ConcurrentHashMap<String, List<Map<String, String>>>();

	/**
	 * Binds 127.0.0.1:8642 and serves from stubs/data under the working directory.
	 */
	public static CmsServer start() {
		try {
			return new CmsServer(new File("stubs/data"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public CmsServer(File dataDir) throws IOException {
		if (!dataDir.isDirectory()) {
			throw new IOException("No data folder " + dataDir.getAbsolutePath());
		}
		mDataDir = dataDir;
		mPathKeys.put("/" + SERVICE_MAP_KEY, SERVICE_MAP_KEY);
		for (Map.Entry<String, JsonElement> e : readJson("servicemap.json").getAsJsonObject("services").entrySet()) {
			mPathKeys.put(URI.create(e.getValue().getAsString()).getPath(), e.getKey());
		}
		for (JsonElement e : readJson("app.json").getAsJsonObject("settings").getAsJsonArray("overrideServices")) {
			JsonObject override = e.getAsJsonObject();
			mPathKeys.put(URI.create(override.get("url").getAsString()).getPath(), override.get("key").getAsString());
		}
		mServer = bind();
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/**
	 * Binds the port, waiting up to two minutes while another build on this machine holds it.
	 */
	private static HttpServer bind() throws IOException {
		for (long end = System.currentTimeMillis() + 120000;;) {
			try {
				return HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			} catch (BindException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
	}

	public void stop() {
		mServer.stop(0);
	}

	/**
	 * The requests made to a service so far, oldest first; each maps query parameter names to
	 * values (the first value when a name repeats), plus "body" for a POST.
	 */
	public List<Map<String, String>> requests(String serviceKey) {
		List<Map<String, String>> list = mRequests.get(serviceKey);
		if (list == null) {
			return new ArrayList<Map<String, String>>();
		}
		synchronized (list) {
			return new ArrayList<Map<String, String>>(list);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith(GRAPH_PATH)) {
				graph(exchange, path.substring(GRAPH_PATH.length()));
				return;
			}
			if (path.startsWith("/img/")) {
				File image = new File(mDataDir, "img/" + new File(path).getName());
				send(exchange, image.isFile() ? Files.readAllBytes(image.toPath()) : null, "image/png");
				return;
			}
			String key = mPathKeys.get(path);
			if (key == null) {
				send(exchange, null, null);
				return;
			}
			Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
			if ("POST".equals(exchange.getRequestMethod())) {
				params.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			}
			mRequests.computeIfAbsent(key, k -> Collections.synchronizedList(new ArrayList<Map<String, String>>())).add(params);
			String reply = reply(key, path, params);
			send(exchange, reply == null ? null : reply.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
		} catch (RuntimeException e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	/**
	 * The reply text for a service, or null when what it asks for does not exist.
	 */
	private String reply(String key, String path, Map<String, String> params) throws IOException {
		switch (key) {
		case SERVICE_MAP_KEY:
			return readText("servicemap.json");
		case "AMS_APP_GET":
			return wrap(readText("app.json"));
		case "AMS_APP_STYLE_GET":
			return wrap(readText("style.json"));
		case "AMS_TRANSLATION_GET":
			return wrap(translations(params.get("product")).toString());
		case "USAGE_REPORT":
		case "PUSH_REGISTER":
			return wrap("{}");
		case "PUSH_RICH_GET":
			JsonElement message = readJson("push.json").get(String.valueOf(params.get("id")));
			return message == null ? null : wrap(message.toString());
		default:
			return feed(path, params);
		}
	}

	/**
	 * The translation products asked for (a comma-separated list), or all of them without one.
	 */
	private JsonObject translations(String products) throws IOException {
		JsonObject all = readJson("translations.json");
		if (products == null) {
			return all;
		}
		JsonObject chosen = new JsonObject();
		for (String product : products.split(",")) {
			if (all.has(product.trim())) {
				chosen.add(product.trim(), all.get(product.trim()));
			}
		}
		return chosen;
	}

	/**
	 * A feed is the file feeds/NAME.json, NAME being the last path segment of the "url" parameter
	 * (or the "id" parameter when there is no url; a twitter feed opened from a link names its
	 * account by "screenName", NAME twitter-user-ACCOUNT, or its search by "query", NAME
	 * twitter-search-WORDS). Its "items" are paged over skip and take, with "total" and, while
	 * items remain, "paging.next"; its other fields are passed on as they are.
	 */
	private String feed(String path, Map<String, String> params) throws IOException {
		String nameParam = "id";
		for (String param : new String[] {"url", "screenName", "query"}) {
			if (params.containsKey(param)) {
				nameParam = param;
				break;
			}
		}
		String value = params.get(nameParam);
		String name = value == null ? "" : value.substring(value.lastIndexOf('/') + 1);
		if (!nameParam.equals("url") && !nameParam.equals("id")) {
			name = (nameParam.equals("query") ? "twitter-search-" : "twitter-user-") + name.replaceAll("\\W", "").toLowerCase();
		}
		File file = new File(mDataDir, "feeds/" + name + ".json");
		if (!name.matches("[\\w-]+") || !file.isFile()) {
			return null;
		}
		JsonObject feed = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		JsonArray items = feed.getAsJsonArray("items");
		if (items != null) {
			int skip = intParam(params, "skip", 0);
			int take = intParam(params, "take", DEFAULT_TAKE);
			JsonArray slice = new JsonArray();
			for (int i = Math.max(0, skip); i < Math.min(items.size(), skip + take); i++) {
				slice.add(items.get(i));
			}
			feed.add("items", slice);
			if (skip + take < items.size()) {
				JsonObject paging = new JsonObject();
				paging.addProperty("next", BASE_URL + path + "?" + nameParam + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8)
						+ "&skip=" + (skip + take) + "&take=" + take);
				feed.add("paging", paging);
			}
			feed.addProperty("total", items.size());
		}
		return wrap(feed.toString());
	}

	/**
	 * Stands in for Graph's POST {id}/likes, DELETE {id}/likes (sent as a POST with method=DELETE)
	 * and POST {id}/comments, the form fields in a multipart body. Records the path and the fields
	 * under GRAPH_KEY and answers as Graph does: true for a like or unlike, the new comment's id for
	 * a comment, and a 404 with Graph's error body when the id is no item of any feed file.
	 */
	private void graph(HttpExchange exchange, String graphPath) throws IOException {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("path", graphPath);
		// Only the fields of a multipart body are read. Graph also takes its parameters from the
		// query string or a URL-encoded body, and this stub records no fields for those.
		Matcher field = Pattern.compile("name=\"([^\"]*)\"\r\n\r\n(.*?)\r\n--", Pattern.DOTALL)
				.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		while (field.find()) {
			fields.put(field.group(1), field.group(2));
		}
		List<Map<String, String>> recorded = mRequests.computeIfAbsent(GRAPH_KEY, k -> Collections.synchronizedList(new ArrayList<Map<String, String>>()));
		recorded.add(fields);
		String[] parts = graphPath.split("/");
		String reply;
		int status = 200;
		// Neither the access token nor the request method is checked, so even a GET of {id}/likes
		// gets true. Graph refuses these calls without a valid token and answers a GET of
		// {id}/likes with the list of likes.
		if (parts.length != 2 || !parts[1].matches("likes|comments") || !isFeedItem(parts[0])) {
			status = 404;
			reply = "{\"error\":{\"message\":\"(#803) Some of the aliases you requested do not exist: " + parts[0]
					+ "\",\"type\":\"OAuthException\",\"code\":803}}";
		} else if (parts[1].equals("comments")) {
			reply = "{\"id\":\"" + parts[0] + "_" + recorded.size() + "\"}";
		} else {
			reply = "true";
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private boolean isFeedItem(String id) throws IOException {
		for (File file : new File(mDataDir, "feeds").listFiles()) {
			JsonElement feed = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			JsonArray items = feed.isJsonObject() ? feed.getAsJsonObject().getAsJsonArray("items") : null;
			for (int i = 0; items != null && i < items.size(); i++) {
				JsonElement itemId = items.get(i).isJsonObject() ? items.get(i).getAsJsonObject().get("id") : null;
				if (itemId != null && id.equals(itemId.getAsString())) {
					return true;
				}
			}
		}
		return false;
	}

	private static int intParam(Map<String, String> params, String name, int defaultValue) {
		try {
			return Integer.parseInt(params.get(name));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				if (!pair.isEmpty()) {
					int eq = pair.indexOf('=');
					String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
					String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
					params.putIfAbsent(name, value);
				}
			}
		}
		return params;
	}

	private static String wrap(String data) {
		return "{\"data\": " + data + "}";
	}

	private String readText(String name) throws IOException {
		return new String(Files.readAllBytes(new File(mDataDir, name).toPath()), StandardCharsets.UTF_8);
	}

	private JsonObject readJson(String name) throws IOException {
		return JsonParser.parseString(readText(name)).getAsJsonObject();
	}

	/**
	 * Sends the body with status 200, or status 404 when the body is null.
	 */
	private static void send(HttpExchange exchange, byte[] body, String contentType) throws IOException {
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
