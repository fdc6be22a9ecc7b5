/*
 * Registers each endpoint once, at construction, as a Route whose path is split on slashes, with
 * {name} segments capturing path variables; handle tries the routes in that order and takes the
 * first whose segments and method both match. A known path asked for with another method gets 405,
 * an unknown path 404. Matching, the token lookup and the handler all run while holding the
 * store's monitor, so handlers change the shared JsonObject rows one request at a time. ApiError
 * carries a handler's own status; parse, number and cast failures become 400 and anything else
 * 500, all in the same error JSON.
 */
package server;

// Stands in for the app's REST API (api/APIService.java, base URL WRCustomization.baseURL): a small
// HTTP server on 127.0.0.1 (a free port it picks) that keeps its data in memory (Store, seeded from
// server/seed.json) and serves the endpoints under /api/5.0/ with the JSON the app's models read.
// Sessions hand out bearer tokens; every other call checks the "Authorization: Bearer" header and
// answers 401 with {"code":..,"message":..} (the api.WRException shape) for an unknown token.
// Besides APIService's paths it serves the stored images (files/{id}.png) and rating share pages
// (shares/{id}) without a token, since image loaders and share links carry none.
//
// Use: ApiServer server = ApiServer.start(); tools.WRCustomization.baseURL = server.baseUrl(); ... server.stop();
// Seed account: demo@example.com / winelover.

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static server.Store.b;
import static server.Store.d;
import static server.Store.ids;
import static server.Store.l;
import static server.Store.s;

public final class ApiServer {

	private static final String ROOT = "/api/5.0/";
	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private static final String[] COLLECTION_KEYS = { "name", "display_name", "description", "location_based_recs", "order", "default_group_name",
			"timezone", "display_price", "display_bin", "display_quantity", "display_time", "display_group_headings", "is_blind", "currency",
			"badge_method", "published", "public", "start_date", "end_date", "traits", "primary_image_id", "venue_id", "custom_sort" };
	private static final String[] USER_KEYS = { "display_name", "first_name", "last_name", "country", "gender", "birth_year", "zip_code",
			"subscribed", "location" };

	private final HttpServer http;
	private final ExecutorService executor;
	private final String baseUrl;
	private Store store;
	private Computed computed;
	private final List<Route> routes = new ArrayList<>();

	public static ApiServer start() {
		try {
			return new ApiServer();
		} catch (IOException e) {
			throw new IllegalStateException("API stand-in could not start", e);
		}
	}

	/** "http://127.0.0.1:PORT/api/5.0/", the form of WRCustomization.baseURL. */
	public String baseUrl() {
		return baseUrl;
	}

	/** Back to the seed data alone, so that each test starts from the same server. */
	public void reset() {
		synchronized (this) {
			store = new Store(baseUrl);
			computed = new Computed(store);
		}
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	private ApiServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + ROOT;
		store = new Store(baseUrl);
		computed = new Computed(store);
		routes();
		executor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "api-stand-in");
			thread.setDaemon(true);
			return thread;
		});
		http.setExecutor(executor);
		http.createContext(ROOT, this::handle);
		http.start();
	}

	// ---------------------------------------------------------------- plumbing

	private interface Handler {
		Reply handle(Req q) throws Exception;
	}

	private static final class Route {
		final String method;
		final String[] pattern;
		final boolean open;
		final Handler handler;

		Route(String method, String path, boolean open, Handler handler) {
			this.method = method;
			this.pattern = path.split("/");
			this.open = open;
			this.handler = handler;
		}

		Map<String, String> match(String[] segments) {
			if (segments.length != pattern.length)
				return null;
			Map<String, String> vars = new HashMap<>();
			for (int i = 0; i < pattern.length; i++)
				if (pattern[i].startsWith("{"))
					vars.put(pattern[i].substring(1, pattern[i].length() - 1), segments[i]);
				else if (!pattern[i].equals(segments[i]))
					return null;
			return vars;
		}
	}

	private static final class ApiError extends RuntimeException {
		final int status;

		ApiError(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private static final class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Reply json(int status, JsonElement json) {
			return new Reply(status, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
		}

		static Reply ok(JsonElement json) {
			return json(200, json);
		}

		static Reply created(JsonElement json) {
			return json(201, json);
		}

		static Reply none() {
			return new Reply(204, null, null);
		}

		static Reply error(int status, String message) {
			JsonObject json = new JsonObject();
			json.addProperty("code", status);
			json.addProperty("message", message);
			return json(status, json);
		}
	}

	/** One request: path variables, query (repeated keys such as "years[]" keep every value), body and caller. */
	private static final class Req {
		Map<String, String> vars;
		Map<String, List<String>> query;
		byte[] body;
		String contentType;
		JsonObject user;
		long userId;

		long id(String name) {
			try {
				return Long.parseLong(vars.get(name));
			} catch (NumberFormatException e) {
				throw new ApiError(404, "Not found.");
			}
		}

		String q(String name) {
			List<String> values = query.get(name);
			return values == null || values.isEmpty() ? null : values.get(0);
		}

		List<String> qs(String name) {
			return query.containsKey(name) ? query.get(name) : new ArrayList<>();
		}

		List<Long> ql(String name) {
			List<Long> values = new ArrayList<>();
			for (String value : qs(name))
				if (!value.isEmpty())
					values.add(Long.parseLong(value));
			return values;
		}

		long n(String name, long fallback) {
			return q(name) == null || q(name).isEmpty() ? fallback : (long) Double.parseDouble(q(name));
		}

		double f(String name) {
			return q(name) == null || q(name).isEmpty() ? 0 : Double.parseDouble(q(name));
		}

		boolean flag(String name) {
			return "true".equalsIgnoreCase(q(name)) || "1".equals(q(name));
		}

		JsonElement json() {
			String text = body == null ? "" : new String(body, StandardCharsets.UTF_8).trim();
			return text.isEmpty() ? JsonNull.INSTANCE : new JsonParser().parse(text);
		}

		JsonObject obj() {
			JsonElement json = json();
			return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
		}

		JsonArray arr() {
			JsonElement json = json();
			return json.isJsonArray() ? json.getAsJsonArray() : new JsonArray();
		}

		/** multipart/form-data parts by name. */
		Map<String, byte[]> parts() {
			Map<String, byte[]> parts = new HashMap<>();
			Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
			if (!boundary.find())
				return parts;
			byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
			int start = indexOf(body, delimiter, 0);
			while (start >= 0 && start + delimiter.length + 2 <= body.length && body[start + delimiter.length] != '-') {
				int headerStart = start + delimiter.length + 2;
				int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
				int next = headerEnd < 0 ? -1 : indexOf(body, delimiter, headerEnd + 4);
				if (next < 0)
					break;
				Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(new String(body, headerStart, headerEnd - headerStart, StandardCharsets.ISO_8859_1));
				if (name.find())
					parts.put(name.group(1), Arrays.copyOfRange(body, headerEnd + 4, next - 2));
				start = next;
			}
			return parts;
		}

		private static int indexOf(byte[] data, byte[] pattern, int from) {
			outer:
			for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
				for (int j = 0; j < pattern.length; j++)
					if (data[i + j] != pattern[j])
						continue outer;
				return i;
			}
			return -1;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		Map<String, String> headers = new LinkedHashMap<>();
		try {
			Req q = new Req();
			q.body = exchange.getRequestBody().readAllBytes();
			q.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			q.query = query(exchange.getRequestURI().getRawQuery());
			String path = exchange.getRequestURI().getRawPath().substring(ROOT.length());
			String[] segments = path.split("/");
			for (int i = 0; i < segments.length; i++)
				segments[i] = URLDecoder.decode(segments[i], StandardCharsets.UTF_8);
			String method = exchange.getRequestMethod();
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : null;
			synchronized (store) {
				Route route = null;
				boolean pathKnown = false;
				for (Route candidate : routes) {
					Map<String, String> vars = candidate.match(segments);
					if (vars != null) {
						pathKnown = true;
						if (candidate.method.equals(method)) {
							route = candidate;
							q.vars = vars;
							break;
						}
					}
				}
				if (route == null)
					throw new ApiError(pathKnown ? 405 : 404, "No such endpoint: " + method + " " + path);
				q.user = store.userForToken(token);
				q.userId = l(q.user, "id");
				if (!route.open && q.user == null)
					throw new ApiError(401, "Your session has expired. Please log in again.");
				reply = route.handler.handle(q);
				if (q.vars.containsKey("cid") && store.get("collections", q.id("cid")) != null)
					headers.put("collection_etag", store.etag(q.id("cid")));
			}
		} catch (ApiError e) {
			reply = Reply.error(e.status, e.getMessage());
		} catch (JsonParseException | IllegalStateException | NumberFormatException | ClassCastException e) {
			reply = Reply.error(400, "The request could not be read: " + e.getMessage());
		} catch (Exception e) {
			reply = Reply.error(500, "Server error: " + e);
		}
		headers.forEach((name, value) -> exchange.getResponseHeaders().add(name, value));
		exchange.getResponseHeaders().add("Cache-Control", "no-store");
		if (reply.body == null) {
			exchange.sendResponseHeaders(reply.status, -1);
		} else {
			exchange.getResponseHeaders().add("Content-Type", reply.type);
			exchange.sendResponseHeaders(reply.status, reply.body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply.body);
			}
		}
		exchange.close();
	}

	private static Map<String, List<String>> query(String raw) {
		Map<String, List<String>> query = new LinkedHashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				query.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
			}
		return query;
	}

	private void on(String method, String path, Handler handler) {
		routes.add(new Route(method, path, false, handler));
	}

	private void open(String method, String path, Handler handler) {
		routes.add(new Route(method, path, true, handler));
	}

	private static <T> List<T> page(List<T> items, long offset, long limit) {
		int from = (int) Math.min(items.size(), Math.max(0, offset));
		int to = (int) Math.min(items.size(), from + (limit <= 0 ? items.size() : limit));
		return new ArrayList<>(items.subList(from, to));
	}

	private static JsonArray array(List<JsonObject> rows) {
		JsonArray array = new JsonArray();
		rows.forEach(array::add);
		return array;
	}

	private JsonObject found(String table, long id) {
		JsonObject row = store.get(table, id);
		if (row == null)
			throw new ApiError(404, "No " + table.replaceAll("s$", "") + " with id " + id + ".");
		return row;
	}

	private static void self(Req q, String var) {
		if (q.id(var) != q.userId)
			throw new ApiError(403, "That belongs to another account.");
	}

	private static void copy(JsonObject from, JsonObject to, String... keys) {
		for (String key : keys)
			if (from.has(key))
				to.add(key, from.get(key).deepCopy());
	}

	// ---------------------------------------------------------------- routes

	private void routes() {
		sessionsAndUsers();
		wines();
		channelsAndCollections();
		groupsAndOrderings();
		tags();
		recommendations();
		other();
	}

	private void sessionsAndUsers() {
		// log in with email + password, as a new anonymous user, or refresh with token_refresh
		open("POST", "sessions", q -> {
			JsonObject body = q.obj();
			if (body.has("token_refresh")) {
				for (JsonObject session : store.all("sessions"))
					if (s(session, "token_refresh").equals(s(body, "token_refresh")) && (l(body, "user_id") == 0 || l(body, "user_id") == l(session, "user_id"))) {
						store.remove("sessions", l(session, "id"));
						return Reply.created(store.newSession(l(session, "user_id")).deepCopy());
					}
				throw new ApiError(401, "Your session has expired. Please log in again.");
			}
			if (b(body, "login_as_anonymous")) {
				JsonObject guest = new JsonObject();
				guest.addProperty("anonymous", true);
				guest.addProperty("display_name", "Guest");
				guest.addProperty("subscribed", true);
				return Reply.created(store.newSession(l(store.addUser(guest), "id")).deepCopy());
			}
			JsonObject user = store.userByEmail(s(body, "email"));
			if (user == null || s(user, "password") == null || !s(user, "password").equals(s(body, "password")))
				throw new ApiError(401, "The email or password is incorrect.");
			return Reply.created(store.newSession(l(user, "id")).deepCopy());
		});
		// sign up; with an anonymous session the guest account becomes the new account
		open("POST", "users", q -> {
			JsonObject body = q.obj();
			String email = s(body, "email") == null ? "" : s(body, "email").trim();
			String password = s(body, "password") == null ? "" : s(body, "password");
			if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
				throw new ApiError(422, "Please enter a valid email address.");
			if (password.length() < 6)
				throw new ApiError(422, "Passwords need at least 6 characters.");
			if (store.userByEmail(email) != null)
				throw new ApiError(422, "An account with this email already exists.");
			JsonObject claimed = null;
			if (s(body, "use_user_claim_code") != null && !s(body, "use_user_claim_code").isEmpty() && (claimed = collectionByCode(s(body, "use_user_claim_code"))) == null)
				throw new ApiError(422, "That code does not match any collection.");
			JsonObject user = q.user != null && b(q.user, "anonymous") ? q.user : store.addUser(new JsonObject());
			user.addProperty("email", email);
			user.addProperty("password", password);
			user.addProperty("anonymous", false);
			user.addProperty("subscribed", b(body, "subscribed"));
			user.addProperty("display_name", email.substring(0, email.indexOf('@')));
			user.addProperty("account_level", 1);
			store.touch(user);
			if (claimed != null)
				link(l(user, "id"), l(claimed, "id"), "saved", false);
			if (s(body, "cellar_name") != null)
				newCellar(l(user, "id"), s(body, "cellar_name"));
			return Reply.created(store.userJson(user, l(user, "id")));
		});
		open("GET", "resetpassword", q -> {
			JsonObject user = store.userByEmail(q.q("email"));
			if (user == null || b(user, "anonymous"))
				throw new ApiError(404, "We couldn't find an account with that email.");
			user.addProperty("password_reset_requested_at", Store.now());
			JsonObject json = new JsonObject();
			json.addProperty("message", "Instructions to reset your password were sent to " + s(user, "email") + ".");
			return Reply.ok(json);
		});
		on("GET", "users/{uid}", q -> Reply.ok(store.userJson(found("users", q.id("uid")), q.userId)));
		on("PUT", "users/{uid}", q -> {
			self(q, "uid");
			JsonObject body = q.obj();
			JsonObject user = q.user;
			if (s(body, "email") != null && !s(body, "email").equalsIgnoreCase(s(user, "email"))) {
				if (store.userByEmail(s(body, "email")) != null)
					throw new ApiError(422, "An account with this email already exists.");
				user.addProperty("email", s(body, "email"));
			}
			if (s(body, "password") != null && !s(body, "password").isEmpty()) {
				if (s(body, "password").length() < 6)
					throw new ApiError(422, "Passwords need at least 6 characters.");
				user.addProperty("password", s(body, "password"));
			}
			if (s(body, "claim_code") != null && !s(body, "claim_code").isEmpty()) {
				JsonObject collection = collectionByCode(s(body, "claim_code"));
				if (collection == null)
					throw new ApiError(422, "That code does not match any collection.");
				link(q.userId, l(collection, "id"), "saved", false);
			}
			copy(body, user, USER_KEYS);
			if (body.has("birthyear"))
				user.add("birth_year", body.get("birthyear"));
			JsonElement avatar = body.get("avatar");
			if (avatar != null && !avatar.isJsonNull()) {
				long avatarId = avatar.isJsonObject() ? l(avatar.getAsJsonObject(), "id") : 0;
				String avatarPath = avatar.isJsonObject() ? s(avatar.getAsJsonObject(), "path") : avatar.getAsString();
				for (JsonObject media : store.all("media"))
					if (l(media, "id") == avatarId || (avatarPath != null && avatarPath.equals(s(media, "path"))))
						user.addProperty("avatar_id", l(media, "id"));
			}
			store.touch(user);
			return Reply.ok(store.userJson(user, q.userId));
		});
		on("POST", "users/{uid}/locations", q -> {
			self(q, "uid");
			JsonObject body = q.obj();
			JsonObject location = new JsonObject();
			location.addProperty("user_id", q.userId);
			copy(body, location, "latitude", "longitude", "accuracy");
			q.user.addProperty("latitude", d(body, "latitude"));
			q.user.addProperty("longitude", d(body, "longitude"));
			return Reply.created(store.add("locations", location).deepCopy());
		});
		on("GET", "users/{uid}/usercollections", q -> {
			self(q, "uid");
			List<JsonObject> links = new ArrayList<>();
			for (JsonObject link : page(store.where("usercollections", "user_id", q.userId), q.n("offset", 0), q.n("limit", 0)))
				links.add(store.userCollectionJson(link, q.userId));
			return Reply.ok(array(links));
		});
		on("POST", "users/{uid}/usercollections", q -> {
			self(q, "uid");
			JsonObject body = q.obj();
			JsonObject collection = body.has("code") ? collectionByCode(s(body, "code")) : store.get("collections", l(body, "collection_id"));
			if (collection == null)
				throw new ApiError(body.has("code") ? 422 : 404, body.has("code") ? "That code does not match any collection." : "No such collection.");
			String relationship = s(body, "relationship_type") == null ? "saved" : s(body, "relationship_type");
			JsonObject link = store.userCollection(q.userId, l(collection, "id"), relationship);
			if (link == null) {
				link = link(q.userId, l(collection, "id"), relationship, false);
				copy(body, link, "is_admin", "is_editor", "is_viewer");
			}
			return Reply.created(store.userCollectionJson(link, q.userId));
		});
		on("DELETE", "users/{uid}/usercollections/{id}", q -> {
			self(q, "uid");
			JsonObject link = found("usercollections", q.id("id"));
			if (l(link, "user_id") != q.userId)
				throw new ApiError(404, "No such saved collection.");
			store.remove("usercollections", l(link, "id"));
			store.changed(l(link, "collection_id"));
			return Reply.none();
		});
		on("POST", "signaturekitchensuites", q -> {
			String name = s(q.obj(), "cellar_name") != null ? s(q.obj(), "cellar_name") : "Signature Kitchen Suite cellar";
			return Reply.created(store.userCollectionJson(newCellar(q.userId, name), q.userId));
		});
		on("GET", "users/{uid}/connections", q -> {
			self(q, "uid");
			List<JsonObject> users = new ArrayList<>();
			List<String> emails = q.qs("emails[]");
			String search = q.q("search");
			for (JsonObject other : store.all("users")) {
				long otherId = l(other, "id");
				if (otherId == q.userId || b(other, "anonymous"))
					continue;
				if (search != null) {
					String text = Computed.plain(s(other, "display_name") + " " + s(other, "first_name") + " " + s(other, "last_name") + " " + s(other, "email"));
					if (Arrays.stream(Computed.plain(search).trim().split("\\s+")).allMatch(text::contains))
						users.add(other);
				} else if (!emails.isEmpty()) {
					if (emails.stream().anyMatch(email -> email.equalsIgnoreCase(s(other, "email"))))
						users.add(other);
				} else if (store.follow(q.userId, otherId) != null || store.follow(otherId, q.userId) != null) {
					users.add(other);
				}
			}
			users.sort(Comparator.comparing(user -> String.valueOf(s(user, "display_name")).toLowerCase()));
			List<JsonObject> connections = new ArrayList<>();
			for (JsonObject other : page(users, q.n("offset", 0), q.n("limit", 0)))
				connections.addAll(store.connectionsJson(q.userId, other));
			return Reply.ok(array(connections));
		});
		on("POST", "users/{uid}/connections", q -> {
			self(q, "uid");
			JsonObject other = found("users", l(q.obj(), "user_id"));
			if (l(other, "id") == q.userId)
				throw new ApiError(422, "You can't follow yourself.");
			if (store.follow(q.userId, l(other, "id")) == null) {
				JsonObject follow = new JsonObject();
				follow.addProperty("follower_id", q.userId);
				follow.addProperty("followee_id", l(other, "id"));
				store.add("follows", follow);
				JsonObject message = new JsonObject();
				message.addProperty("user_id", l(other, "id"));
				message.addProperty("category", "Friends");
				message.addProperty("title", s(q.user, "display_name") + " started following you");
				message.addProperty("subtitle", "Follow back to compare tastes.");
				message.addProperty("show_badge", true);
				message.addProperty("created_at", Store.now());
				store.add("messages", message);
			}
			return Reply.created(store.connectionJson(q.userId, other, "following"));
		});
		on("DELETE", "users/{uid}/connections/{id}", q -> {
			self(q, "uid");
			JsonObject follow = store.follow(q.userId, q.id("id"));
			if (follow == null)
				throw new ApiError(404, "You are not following that user.");
			store.remove("follows", l(follow, "id"));
			return Reply.none();
		});
		on("GET", "users/{uid}/messages", q -> {
			self(q, "uid");
			List<JsonObject> messages = store.where("messages", "user_id", q.userId);
			messages.sort(Comparator.comparing((JsonObject m) -> Store.date(s(m, "created_at")), Comparator.nullsFirst(Comparator.<Date>naturalOrder())).reversed());
			List<JsonObject> json = new ArrayList<>();
			for (JsonObject message : page(messages, q.n("offset", 0), q.n("limit", 0)))
				json.add(store.messageJson(message, q.userId));
			return Reply.ok(array(json));
		});
		on("GET", "users/{uid}/profile", q -> {
			self(q, "uid");
			JsonObject profile = computed.groupProfile("all", List.of(q.userId), false, true, q.userId);
			JsonArray types = new JsonArray();
			for (JsonObject rating : store.ratings(q.userId)) {
				JsonPrimitive type = new JsonPrimitive(s(store.get("wines", l(rating, "wine_id")), "type"));
				if (!types.contains(type))
					types.add(type);
			}
			profile.add("wine_types", types);
			profile.addProperty("ratings_count", store.ratings(q.userId).size());
			return Reply.ok(profile);
		});
		on("GET", "users/{uid}/lists", q -> {
			self(q, "uid");
			List<JsonObject> lists = new ArrayList<>();
			for (JsonObject list : lists(q.userId))
				lists.add(listJson(list, q.userId));
			return Reply.ok(array(lists));
		});
		on("GET", "users/{uid}/lists/{lid}", q -> Reply.ok(listJson(ownList(q), q.userId)));
		on("POST", "users/{uid}/lists/{lid}/collections", q -> {
			JsonObject list = ownList(q);
			JsonObject collection = found("collections", l(q.obj(), "collection_id"));
			List<Long> ids = ids(list, "collection_ids");
			if (!ids.contains(l(collection, "id")))
				ids.add(l(collection, "id"));
			list.add("collection_ids", Store.array(ids));
			store.touch(list);
			return Reply.created(store.collectionJson(collection, q.userId));
		});
		on("DELETE", "users/{uid}/lists/{lid}/collections/{cid}", q -> {
			JsonObject list = ownList(q);
			JsonObject collection = found("collections", q.id("cid"));
			List<Long> ids = ids(list, "collection_ids");
			if (!ids.remove(l(collection, "id")))
				throw new ApiError(404, "That collection is not in the list.");
			list.add("collection_ids", Store.array(ids));
			store.touch(list);
			return Reply.ok(store.collectionJson(collection, q.userId));
		});
	}

	private JsonObject collectionByCode(String code) {
		for (JsonObject collection : store.all("collections"))
			if (code != null && code.trim().equalsIgnoreCase(s(collection, "code")))
				return collection;
		return null;
	}

	private JsonObject link(long userId, long collectionId, String relationship, boolean owner) {
		JsonObject link = new JsonObject();
		link.addProperty("user_id", userId);
		link.addProperty("collection_id", collectionId);
		link.addProperty("relationship_type", relationship);
		link.addProperty("is_admin", owner);
		link.addProperty("is_editor", owner);
		link.addProperty("is_viewer", true);
		store.changed(collectionId);
		return store.add("usercollections", link);
	}

	/** A private collection the user owns and manages, linked as "mycellar". */
	private JsonObject newCellar(long userId, String name) {
		JsonObject collection = new JsonObject();
		collection.addProperty("name", name);
		collection.addProperty("published", false);
		collection.addProperty("public", false);
		collection.addProperty("display_bin", true);
		collection.addProperty("display_quantity", true);
		collection.addProperty("display_group_headings", true);
		collection.addProperty("is_inventory", true);
		collection.add("traits", Store.array(List.of(1001L)));
		store.addCollection(collection, "All Wines");
		return link(userId, l(collection, "id"), "mycellar", true);
	}

	private List<JsonObject> lists(long userId) {
		List<JsonObject> lists = store.where("lists", "user_id", userId);
		if (lists.isEmpty()) {
			JsonObject list = new JsonObject();
			list.addProperty("user_id", userId);
			list.addProperty("name", "Favorites");
			list.add("collection_ids", new JsonArray());
			lists.add(store.add("lists", list));
		}
		return lists;
	}

	private JsonObject ownList(Req q) {
		self(q, "uid");
		lists(q.userId);
		JsonObject list = found("lists", q.id("lid"));
		if (l(list, "user_id") != q.userId)
			throw new ApiError(404, "No such list.");
		return list;
	}

	private JsonObject listJson(JsonObject list, long viewerId) {
		JsonObject json = list.deepCopy();
		JsonArray collections = new JsonArray();
		for (Long id : ids(list, "collection_ids"))
			if (store.get("collections", id) != null)
				collections.add(store.collectionJson(store.get("collections", id), viewerId));
		json.add("collections", collections);
		return json;
	}

	private void wines() {
		on("GET", "wines", q -> {
			List<Long> vintageIds = q.ql("vintage_ids[]");
			if (!vintageIds.isEmpty()) {
				// one entry per wine, holding just the asked-for vintages
				Map<Long, List<JsonObject>> byWine = new LinkedHashMap<>();
				for (Long vintageId : vintageIds) {
					JsonObject vintage = store.get("vintages", vintageId);
					if (vintage != null && !byWine.computeIfAbsent(l(vintage, "wine_id"), k -> new ArrayList<>()).contains(vintage))
						byWine.get(l(vintage, "wine_id")).add(vintage);
				}
				List<JsonObject> wines = new ArrayList<>();
				byWine.forEach((wineId, vintages) -> wines.add(store.wineJson(store.get("wines", wineId), vintages, q.userId)));
				return Reply.ok(array(wines));
			}
			List<JsonObject> wines = new ArrayList<>();
			Map<JsonObject, Integer> relevance = new HashMap<>();
			// no vintages, no search and no brand asked for: nothing found
			if (q.q("brand") == null && q.q("search") == null)
				return Reply.ok(array(wines));
			if (q.q("brand") != null) {
				for (JsonObject wine : store.all("wines"))
					if (Computed.plain(q.q("brand")).trim().equals(Computed.plain(s(wine, "brand"))))
						wines.add(wine);
				wines.sort(Comparator.comparing(wine -> Computed.plain(s(wine, "name"))));
			} else {
				String[] terms = Computed.plain(q.q("search")).trim().split("\\s+");
				for (JsonObject wine : store.all("wines")) {
					StringBuilder text = new StringBuilder(s(wine, "name") + " " + s(wine, "brand") + " " + s(wine, "grape") + " " + s(wine, "region") + " " + s(wine, "type"));
					for (JsonObject vintage : store.where("vintages", "wine_id", l(wine, "id")))
						text.append(' ').append(l(vintage, "year"));
					String plain = Computed.plain(text.toString());
					String title = Computed.plain(s(wine, "brand") + " " + s(wine, "name"));
					if (Arrays.stream(terms).allMatch(plain::contains)) {
						wines.add(wine);
						relevance.put(wine, (int) Arrays.stream(terms).filter(title::contains).count());
					}
				}
				wines.sort(Comparator.comparing((JsonObject wine) -> -relevance.get(wine)).thenComparing(wine -> Computed.plain(s(wine, "brand") + " " + s(wine, "name"))));
			}
			List<JsonObject> json = new ArrayList<>();
			for (JsonObject wine : page(wines, q.n("offset", 0), q.n("limit", 30)))
				json.add(store.wineJson(wine, null, q.userId));
			return Reply.ok(array(json));
		});
		on("POST", "wines", q -> {
			JsonObject body = q.obj();
			if (s(body, "name") == null || s(body, "name").trim().isEmpty())
				throw new ApiError(422, "A wine needs a name.");
			JsonObject wine = new JsonObject();
			wine.addProperty("name", s(body, "name").trim());
			wine.addProperty("brand", s(body, "brand") == null ? "" : s(body, "brand").trim());
			wine.addProperty("grape", s(body, "grape") == null ? "" : s(body, "grape").trim());
			wine.addProperty("region", s(body, "geography") != null ? s(body, "geography") : s(body, "region") == null ? "" : s(body, "region"));
			wine.addProperty("type", s(body, "type") == null ? "" : s(body, "type").toLowerCase());
			wine.addProperty("created_by", q.userId);
			// the style of a catalogue wine of the same type and grape, else the first of that type
			long styleId = 0;
			for (JsonObject other : store.all("wines"))
				if (styleId == 0 && Computed.plain(s(other, "type")).equals(Computed.plain(s(wine, "type"))) && Computed.plain(s(other, "grape")).equals(Computed.plain(s(wine, "grape"))))
					styleId = l(other, "style_id");
			for (JsonObject style : store.all("styles"))
				if (styleId == 0 && Computed.plain(s(style, "type")).equals(Computed.plain(s(wine, "type"))))
					styleId = l(style, "id");
			wine.addProperty("style_id", styleId);
			store.add("wines", wine);
			if (body.has("primary_image") && body.get("primary_image").isJsonObject())
				linkImage(store.get("media", l(body.getAsJsonObject("primary_image"), "id")), l(wine, "id"), 0);
			return Reply.created(store.wineJson(wine, new ArrayList<>(), q.userId));
		});
		on("GET", "wines/{id}", q -> Reply.ok(store.wineJson(found("wines", q.id("id")), null, q.userId)));
		on("POST", "wines/{id}/vintages", q -> {
			JsonObject wine = found("wines", q.id("id"));
			JsonObject body = q.obj();
			JsonObject vintage = store.vintageFor(l(wine, "id"), body.has("year") ? (int) l(body, "year") : -1);
			List<Long> imageIds = ids(body, "image_ids");
			imageIds.addAll(ids(body, "images"));
			if (body.has("primary_image") && body.get("primary_image").isJsonObject())
				imageIds.add(l(body.getAsJsonObject("primary_image"), "id"));
			for (Long imageId : imageIds)
				linkImage(store.get("media", imageId), l(wine, "id"), l(vintage, "id"));
			return Reply.created(store.vintageJson(vintage, q.userId));
		});
		on("GET", "imagerec", q -> Reply.ok(computed.imageRec(l(found("media", q.n("media_id", 0)), "id"), q.userId)));
		on("GET", "wili", q -> Reply.ok(computed.wili(q.n("user_id", q.userId), q.n("wine_id", 0), (int) q.n("year", 0))));
		on("GET", "wheretobuy", q -> Reply.ok(computed.whereToBuy(q.f("lat"), q.f("long"), q.n("wine_id", 0), q.q("sort_by"), q.flag("pickup"),
				q.flag("local_delivery"), q.flag("standard_shipping"), q.ql("years[]"), q.ql("channel_ids[]"), q.flag("in_stock_anywhere"),
				(int) q.n("distance_miles", 150))));
		on("POST", "media", q -> {
			Map<String, byte[]> parts = q.parts();
			byte[] file = parts.get("file");
			if (file == null || file.length == 0)
				throw new ApiError(422, "No image was attached.");
			String position = parts.containsKey("position") ? new String(parts.get("position"), StandardCharsets.UTF_8).trim() : "front";
			return Reply.created(store.addFile(q.userId, position, file, 0, 0).deepCopy());
		});
		on("PUT", "media/{id}", q -> {
			JsonObject media = found("media", q.id("id"));
			JsonObject body = q.obj();
			if (s(body, "position") != null)
				media.addProperty("position", s(body, "position"));
			JsonObject vintage = store.get("vintages", l(body, "vintage_id"));
			linkImage(media, vintage != null ? l(vintage, "wine_id") : l(body, "wine_id"), vintage == null ? 0 : l(vintage, "id"));
			return Reply.ok(store.mediaJson(l(media, "id")));
		});
		open("GET", "files/{name}", q -> {
			byte[] bytes = store.file(Long.parseLong(q.vars.get("name").replaceAll("\\..*", "")));
			if (bytes == null)
				throw new ApiError(404, "No such file.");
			// the type the stored bytes start with: uploads may be JPEG, GIF or PNG
			boolean jpeg = bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
			boolean gif = bytes.length > 3 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F';
			return new Reply(200, jpeg ? "image/jpeg" : gif ? "image/gif" : "image/png", bytes);
		});
	}

	/** Ties an uploaded image to its wine (and vintage): it becomes one of their labels. */
	private void linkImage(JsonObject media, long wineId, long vintageId) {
		JsonObject wine = store.get("wines", wineId);
		if (media == null || wine == null)
			return;
		media.addProperty("wine_id", wineId);
		media.addProperty("vintage_id", vintageId);
		store.touch(media);
		if (store.get("media", l(wine, "primary_image_id")) == null)
			wine.addProperty("primary_image_id", l(media, "id"));
		JsonObject vintage = store.get("vintages", vintageId);
		if (vintage != null) {
			List<Long> imageIds = ids(vintage, "image_ids");
			if (!imageIds.contains(l(media, "id")))
				imageIds.add("front".equals(s(media, "position")) ? 0 : imageIds.size(), l(media, "id"));
			vintage.add("image_ids", Store.array(imageIds));
			store.touch(vintage);
		}
	}

	private void channelsAndCollections() {
		on("GET", "channels", q -> {
			List<Long> only = q.ql("channel_ids[]");
			List<JsonObject> channels = new ArrayList<>();
			for (JsonObject channel : store.all("channels"))
				if (b(channel, "published") && (only.isEmpty() || only.contains(l(channel, "id"))))
					channels.add(channel);
			channels.sort(Comparator.comparingLong(channel -> l(channel, "order")));
			List<JsonObject> json = new ArrayList<>();
			for (JsonObject channel : channels)
				json.add(store.channelJson(channel, q.user));
			return Reply.ok(array(json));
		});
		on("GET", "channels/{id}", q -> Reply.ok(store.channelJson(found("channels", q.id("id")), q.user)));
		on("GET", "channels/{id}/collections", q -> {
			found("channels", q.id("id"));
			Date now = new Date();
			List<JsonObject> collections = new ArrayList<>();
			for (JsonObject collection : store.where("collections", "channel_id", q.id("id"))) {
				Date end = Store.date(s(collection, "end_date"));
				if ((q.flag("hide_unpublished") && !b(collection, "published")) || (q.flag("hide_private") && !b(collection, "public"))
						|| (q.flag("hide_expired") && end != null && end.before(now)))
					continue;
				collections.add(collection);
			}
			collections.sort(Comparator.comparing((JsonObject c) -> String.valueOf(s(c, "start_date"))).reversed());
			List<JsonObject> json = new ArrayList<>();
			for (JsonObject collection : collections)
				json.add(store.collectionJson(collection, q.userId));
			return Reply.ok(array(json));
		});
		on("POST", "channels/{id}/collections", q -> {
			JsonObject channel = found("channels", q.id("id"));
			JsonObject collection = found("collections", l(q.obj(), "collection_id"));
			collection.addProperty("channel_id", l(channel, "id"));
			store.changed(l(collection, "id"));
			return Reply.created(store.collectionJson(collection, q.userId));
		});
		on("DELETE", "channels/{id}/collections/{cid}", q -> {
			JsonObject collection = found("collections", q.id("cid"));
			if (l(collection, "channel_id") != q.id("id"))
				throw new ApiError(404, "That collection is not in this channel.");
			for (JsonObject tag : store.where("tags", "collection_id", q.id("cid")))
				store.removeTag(tag);
			for (JsonObject version : store.where("versions", "collection_id", q.id("cid"))) {
				for (JsonObject group : store.where("groups", "version_id", l(version, "id")))
					store.remove("groups", l(group, "id"));
				store.remove("versions", l(version, "id"));
			}
			for (JsonObject link : store.where("usercollections", "collection_id", q.id("cid")))
				store.remove("usercollections", l(link, "id"));
			store.remove("collections", q.id("cid"));
			return Reply.none();
		});
		on("POST", "channels/{id}/venues", q -> {
			JsonObject channel = found("channels", q.id("id"));
			JsonObject body = q.obj();
			List<Long> venueIds = ids(channel, "venue_ids");
			JsonObject venue = body.has("venue_id") ? found("venues", l(body, "venue_id")) : newVenue(body);
			if (!venueIds.contains(l(venue, "id"))) {
				if (venueIds.size() >= l(channel, "max_number_of_venues"))
					throw new ApiError(422, "This channel already has its maximum number of venues.");
				venueIds.add(l(venue, "id"));
			}
			venue.addProperty("channel_id", l(channel, "id"));
			channel.add("venue_ids", Store.array(venueIds));
			store.touch(channel);
			return Reply.created(store.venueJson(venue, d(q.user, "latitude"), d(q.user, "longitude")));
		});
		on("DELETE", "channels/{id}/venues/{vid}", q -> {
			JsonObject channel = found("channels", q.id("id"));
			List<Long> venueIds = ids(channel, "venue_ids");
			if (!venueIds.remove((Long) q.id("vid")))
				throw new ApiError(404, "That venue is not in this channel.");
			channel.add("venue_ids", Store.array(venueIds));
			store.touch(channel);
			return Reply.none();
		});
		on("GET", "venues", q -> {
			double lat = q.f("lat"), lon = q.f("lon");
			List<JsonObject> venues = new ArrayList<>();
			for (JsonObject venue : store.all("venues")) {
				JsonObject json = store.venueJson(venue, lat, lon);
				if (d(json, "distance_in_miles") > 100)
					continue;
				JsonArray collections = new JsonArray();
				for (JsonObject collection : store.where("collections", "venue_id", l(venue, "id")))
					if ((b(collection, "published") && b(collection, "public")) || store.userCollection(q.userId, l(collection, "id"), null) != null)
						collections.add(store.collectionJson(collection, q.userId));
				json.add("collections", collections);
				venues.add(json);
			}
			venues.sort(Comparator.comparingDouble(venue -> d(venue, "distance_in_miles")));
			// the user's own cellars have no venue: they are listed first, at the user's home
			JsonArray cellars = new JsonArray();
			for (JsonObject link : store.where("usercollections", "user_id", q.userId)) {
				JsonObject collection = store.get("collections", l(link, "collection_id"));
				if ("mycellar".equals(s(link, "relationship_type")) && collection != null && l(collection, "venue_id") == 0)
					cellars.add(store.collectionJson(collection, q.userId));
			}
			if (cellars.size() > 0) {
				JsonObject home = new JsonObject();
				home.addProperty("display_name", s(q.user, "location") != null ? s(q.user, "location") : s(q.user, "display_name"));
				home.addProperty("latitude", d(q.user, "latitude"));
				home.addProperty("longitude", d(q.user, "longitude"));
				home.addProperty("distance_in_miles", 0);
				home.add("collections", cellars);
				venues.add(0, home);
			}
			return Reply.ok(array(venues));
		});
		on("POST", "venues", q -> Reply.created(store.venueJson(newVenue(q.obj()), d(q.user, "latitude"), d(q.user, "longitude"))));
		on("POST", "collections", q -> {
			JsonObject body = q.obj();
			JsonObject collection = new JsonObject();
			copy(body, collection, COLLECTION_KEYS);
			if (s(collection, "name") == null || s(collection, "name").trim().isEmpty())
				collection.addProperty("name", s(body, "display_name"));
			if (s(collection, "name") == null || s(collection, "name").trim().isEmpty())
				throw new ApiError(422, "A collection needs a name.");
			JsonObject venue = store.get("venues", l(body, "venue_id"));
			collection.addProperty("channel_id", venue == null ? 0 : l(venue, "channel_id"));
			collection.addProperty("created_by", q.userId);
			String group = s(body, "default_group_name") == null || s(body, "default_group_name").isEmpty() ? "All Wines" : s(body, "default_group_name");
			return Reply.created(store.collectionJson(store.addCollection(collection, group), q.userId));
		});
		on("GET", "collections/{cid}", q -> Reply.ok(store.collectionJson(found("collections", q.id("cid")), q.userId)));
		on("PUT", "collections/{cid}", q -> {
			JsonObject collection = found("collections", q.id("cid"));
			copy(q.obj(), collection, COLLECTION_KEYS);
			store.changed(l(collection, "id"));
			return Reply.ok(store.collectionJson(collection, q.userId));
		});
		on("GET", "collections/{cid}/wines", q -> {
			found("collections", q.id("cid"));
			Map<Long, List<JsonObject>> byWine = new LinkedHashMap<>();
			for (JsonObject group : store.groups(l(store.version(q.id("cid")), "id")))
				for (JsonObject ordering : store.orderings(l(group, "id"))) {
					JsonObject tag = store.get("tags", l(ordering, "collection_vintage_tag_id"));
					JsonObject vintage = tag == null ? null : store.get("vintages", l(tag, "vintage_id"));
					if (vintage != null && !byWine.computeIfAbsent(l(vintage, "wine_id"), k -> new ArrayList<>()).contains(vintage))
						byWine.get(l(vintage, "wine_id")).add(vintage);
				}
			List<JsonObject> wines = new ArrayList<>();
			for (Long wineId : page(new ArrayList<>(byWine.keySet()), q.n("offset", 0), q.n("limit", 0)))
				wines.add(store.wineJson(store.get("wines", wineId), byWine.get(wineId), q.userId));
			return Reply.ok(array(wines));
		});
		on("POST", "collections/{cid}/pdfhtmls", q -> {
			JsonObject collection = found("collections", q.id("cid"));
			JsonObject pdf = q.obj().deepCopy();
			pdf.addProperty("collection_id", l(collection, "id"));
			if (s(pdf, "title") == null || s(pdf, "title").isEmpty())
				pdf.addProperty("title", s(collection, "name"));
			pdf.remove("id");
			return Reply.created(store.add("pdfs", pdf).deepCopy());
		});
		on("GET", "collections/{cid}/pdfhtmls/{pid}/download", q -> {
			JsonObject pdf = found("pdfs", q.id("pid"));
			if (l(pdf, "collection_id") != q.id("cid"))
				throw new ApiError(404, "No such pdf for this collection.");
			return new Reply(200, "application/pdf", computed.pdf(q.id("cid"), s(pdf, "title")));
		});
	}

	private JsonObject newVenue(JsonObject body) {
		JsonObject venue = new JsonObject();
		copy(body, venue, "display_name", "address1", "address2", "city", "state", "zip_code", "latitude", "longitude", "phone", "notes", "url", "channel_id",
				"has_pickup", "has_local_delivery", "has_shipping", "shipping_cost_note", "shipping_speed_note");
		if (s(venue, "display_name") == null)
			venue.addProperty("display_name", s(body, "name"));
		if (s(venue, "address1") == null && s(body, "address") != null)
			venue.addProperty("address1", s(body, "address"));
		if (s(venue, "display_name") == null || s(venue, "display_name").trim().isEmpty())
			throw new ApiError(422, "A venue needs a name.");
		return store.add("venues", venue);
	}

	private void groupsAndOrderings() {
		on("POST", "collections/{cid}/versions/{vid}/groups", q -> {
			JsonObject version = version(q);
			JsonObject body = q.obj();
			if (s(body, "name") == null || s(body, "name").trim().isEmpty())
				throw new ApiError(422, "A group needs a name.");
			long order = l(body, "order");
			if (order <= 0)
				for (JsonObject group : store.groups(l(version, "id")))
					order = Math.max(order, l(group, "order") + 1);
			return Reply.created(store.groupJson(store.addGroup(q.id("cid"), l(version, "id"), s(body, "name").trim(), (int) Math.max(order, 1)), false));
		});
		on("PUT", "collections/{cid}/versions/{vid}/groups/{gid}", q -> {
			JsonObject group = group(q, q.id("gid"));
			copy(q.obj(), group, "name", "order");
			store.touch(group);
			store.changed(q.id("cid"));
			return Reply.ok(store.groupJson(group, false));
		});
		on("DELETE", "collections/{cid}/versions/{vid}/groups/{gid}", q -> {
			JsonObject group = group(q, q.id("gid"));
			for (JsonObject ordering : store.where("orderings", "group_id", l(group, "id"))) {
				JsonObject tag = store.get("tags", l(ordering, "collection_vintage_tag_id"));
				store.remove("orderings", l(ordering, "id"));
				if (tag != null)
					store.removeTag(tag);
			}
			store.remove("groups", l(group, "id"));
			store.changed(q.id("cid"));
			return Reply.none();
		});
		on("PUT", "collections/{cid}/versions/{vid}/groupsreorder", q -> {
			JsonObject version = version(q);
			for (JsonElement e : q.obj().getAsJsonArray("group_order_pairs")) {
				JsonObject group = group(q, l(e.getAsJsonObject(), "group_id"));
				group.addProperty("order", l(e.getAsJsonObject(), "order"));
				store.touch(group);
			}
			store.changed(q.id("cid"));
			return Reply.ok(store.versionJson(version, false));
		});
		on("PUT", "collections/{cid}/versions/{vid}/reorder", q -> {
			List<JsonObject> moved = new ArrayList<>();
			for (JsonElement e : q.arr()) {
				JsonObject change = e.getAsJsonObject();
				JsonObject ordering = ordering(q, l(change, "ordering_id"));
				ordering.addProperty("group_id", l(group(q, l(change, "group_id")), "id"));
				ordering.addProperty("order", l(change, "order"));
				store.touch(ordering);
				moved.add(store.orderingJson(ordering));
			}
			store.changed(q.id("cid"));
			return Reply.ok(array(moved));
		});
		on("GET", "collections/{cid}/versions/{vid}/groups/{gid}/orderings", q -> {
			JsonObject group = group(q, q.id("gid"));
			List<JsonObject> orderings = new ArrayList<>();
			for (JsonObject ordering : page(store.orderings(l(group, "id")), q.n("offset", 0), q.n("limit", 0)))
				orderings.add(store.orderingJson(ordering));
			return Reply.ok(array(orderings));
		});
		on("POST", "collections/{cid}/versions/{vid}/groups/{gid}/orderings", q -> {
			JsonObject group = group(q, q.id("gid"));
			JsonObject tag = store.get("tags", l(q.obj(), "collection_vintage_tag_id"));
			if (tag == null || l(tag, "collection_id") != q.id("cid"))
				throw new ApiError(422, "The wine must be tagged in this collection first.");
			return Reply.created(store.orderingJson(store.addOrdering(l(group, "id"), l(tag, "id"), l(q.obj(), "order"))));
		});
		on("PUT", "collections/{cid}/versions/{vid}/groups/{gid}/orderings/{oid}", q -> {
			JsonObject ordering = ordering(q, q.id("oid"));
			JsonObject body = q.obj();
			long groupId = body.has("group_id") ? l(group(q, l(body, "group_id")), "id") : l(ordering, "group_id");
			long order = body.has("order") ? l(body, "order") : l(ordering, "order");
			// make room when the place is taken: orderings at or after it in the target group move down one
			List<JsonObject> others = store.where("orderings", "group_id", groupId);
			others.removeIf(other -> l(other, "id") == l(ordering, "id"));
			if (others.stream().anyMatch(other -> l(other, "order") == order))
				for (JsonObject other : others)
					if (l(other, "order") >= order)
						other.addProperty("order", l(other, "order") + 1);
			ordering.addProperty("group_id", groupId);
			ordering.addProperty("order", order);
			store.touch(ordering);
			store.changed(q.id("cid"));
			return Reply.ok(store.orderingJson(ordering));
		});
		on("DELETE", "collections/{cid}/versions/{vid}/groups/{gid}/orderings/{oid}", q -> {
			JsonObject ordering = ordering(q, q.id("oid"));
			JsonObject tag = store.get("tags", l(ordering, "collection_vintage_tag_id"));
			store.remove("orderings", l(ordering, "id"));
			if (tag != null)
				store.removeTag(tag);
			store.changed(q.id("cid"));
			return Reply.none();
		});
	}

	private JsonObject version(Req q) {
		found("collections", q.id("cid"));
		JsonObject version = found("versions", q.id("vid"));
		if (l(version, "collection_id") != q.id("cid"))
			throw new ApiError(404, "No such version in this collection.");
		return version;
	}

	private JsonObject group(Req q, long groupId) {
		version(q);
		JsonObject group = found("groups", groupId);
		if (l(group, "version_id") != q.id("vid"))
			throw new ApiError(404, "No such group in this collection.");
		return group;
	}

	private JsonObject ordering(Req q, long orderingId) {
		JsonObject ordering = found("orderings", orderingId);
		JsonObject group = store.get("groups", l(ordering, "group_id"));
		version(q);
		if (group == null || l(group, "version_id") != q.id("vid"))
			throw new ApiError(404, "No such wine in this collection.");
		return ordering;
	}

	private void tags() {
		on("GET", "collections/{cid}/tags", q -> {
			found("collections", q.id("cid"));
			List<Long> only = q.ql("tag_ids[]");
			List<JsonObject> tags = new ArrayList<>();
			for (JsonObject tag : store.where("tags", "collection_id", q.id("cid")))
				if (only.isEmpty() || only.contains(l(tag, "id")))
					tags.add(tag);
			List<JsonObject> json = new ArrayList<>();
			for (JsonObject tag : page(tags, q.n("offset", 0), q.n("limit", 0)))
				json.add(store.tagJson(tag));
			return Reply.ok(array(json));
		});
		on("POST", "collections/{cid}/tags", q -> {
			JsonObject collection = found("collections", q.id("cid"));
			JsonObject body = q.obj();
			JsonObject tag = new JsonObject();
			copy(body, tag, "vintage_id", "wine_id", "year", "value", "location", "comment", "badge");
			tag.addProperty("type", s(body, "type") == null ? "collection" : s(body, "type"));
			// an entry is listed at the collection it is in, as the seed's entries are
			if ("collection".equals(s(tag, "type")) && !tag.has("location"))
				tag.addProperty("location", s(collection, "name"));
			tag.addProperty("collection_id", q.id("cid"));
			tag.addProperty("user_id", q.userId);
			requireVintage(tag);
			store.addTag(tag);
			if (body.has("parameters") && body.get("parameters").isJsonArray())
				store.setParameters(tag, body.getAsJsonArray("parameters"));
			return Reply.created(store.tagJson(tag));
		});
		on("PUT", "collections/{cid}/tags/{tid}", q -> {
			JsonObject tag = found("tags", q.id("tid"));
			if (l(tag, "collection_id") != q.id("cid"))
				throw new ApiError(404, "No such tag in this collection.");
			return Reply.ok(store.tagJson(editTag(tag, q.obj())));
		});
		on("POST", "collections/{cid}/tags/{tid}/parameters", q -> {
			JsonObject tag = found("tags", q.id("tid"));
			if (l(tag, "collection_id") != q.id("cid"))
				throw new ApiError(404, "No such tag in this collection.");
			return Reply.created(store.setParameters(tag, q.arr()).deepCopy());
		});
		// the user's own lists: ratings, wishlist and skips
		on("POST", "users/{uid}/tags", q -> {
			self(q, "uid");
			JsonObject body = q.obj();
			String type = s(body, "type") == null ? "" : s(body, "type");
			String list = type.equals("rating") ? "ratings" : type.equals("wishlist") ? "wishlist" : type.contains("skip") ? "skips" : null;
			if (list == null)
				throw new ApiError(422, "Unknown tag type '" + type + "'.");
			JsonObject tag = new JsonObject();
			copy(body, tag, "vintage_id", "wine_id", "year", "value", "location", "comment", "badge", "tagged_in_collection_id");
			tag.addProperty("type", type);
			tag.addProperty("user_id", q.userId);
			tag.addProperty("collection_id", l(q.user, list + "_id"));
			if (l(tag, "tagged_in_collection_id") == 0 && l(body, "collection_id") != 0 && l(body, "collection_id") != l(q.user, list + "_id"))
				tag.addProperty("tagged_in_collection_id", l(body, "collection_id"));
			if (type.equals("rating") && !String.valueOf(s(tag, "value")).matches("[1-4]"))
				throw new ApiError(422, "A rating is a value from 1 to 4.");
			requireVintage(tag);
			if (!type.equals("rating"))
				for (JsonObject existing : store.userTags(q.userId, l(tag, "vintage_id")))
					if (type.equals(s(existing, "type")))
						return Reply.ok(store.tagJson(existing));
			store.addTag(tag);
			if (body.has("parameters") && body.get("parameters").isJsonArray())
				store.setParameters(tag, body.getAsJsonArray("parameters"));
			return Reply.created(store.tagJson(tag));
		});
		on("PUT", "users/{uid}/tags/{tid}", q -> Reply.ok(store.tagJson(editTag(ownTag(q), q.obj()))));
		on("DELETE", "users/{uid}/tags/{tid}", q -> {
			store.removeTag(ownTag(q));
			return Reply.none();
		});
		on("POST", "users/{uid}/tags/{tid}/parameters", q -> Reply.created(store.setParameters(ownTag(q), q.arr()).deepCopy()));
	}

	private JsonObject ownTag(Req q) {
		self(q, "uid");
		JsonObject tag = found("tags", q.id("tid"));
		if (l(tag, "user_id") != q.userId || "collection".equals(s(tag, "type")))
			throw new ApiError(404, "No such tag of yours.");
		return tag;
	}

	private void requireVintage(JsonObject tag) {
		if (store.get("vintages", l(tag, "vintage_id")) == null && store.get("wines", l(tag, "wine_id")) == null)
			throw new ApiError(422, "Unknown wine or vintage.");
		if (store.get("vintages", l(tag, "vintage_id")) == null)
			tag.remove("vintage_id");
	}

	/** Changes a tag's vintage (by vintage_id or year), value, comment, location or badge. */
	private JsonObject editTag(JsonObject tag, JsonObject body) {
		JsonObject vintage = null;
		if (body.has("vintage_id"))
			vintage = found("vintages", l(body, "vintage_id"));
		else if (body.has("year") && l(body, "year") != l(tag, "year"))
			vintage = store.vintageFor(l(tag, "wine_id"), (int) l(body, "year"));
		if (vintage != null) {
			tag.addProperty("vintage_id", l(vintage, "id"));
			tag.addProperty("wine_id", l(vintage, "wine_id"));
			tag.addProperty("year", l(vintage, "year"));
		}
		if ("rating".equals(s(tag, "type")) && body.has("value") && !String.valueOf(s(body, "value")).matches("[1-4]"))
			throw new ApiError(422, "A rating is a value from 1 to 4.");
		copy(body, tag, "value", "comment", "location", "badge");
		store.touch(tag);
		store.changed(l(tag, "collection_id"));
		return tag;
	}

	private void recommendations() {
		on("GET", "styles/{id}", q -> Reply.ok(store.styleJson(found("styles", q.id("id")))));
		on("POST", "recs", q -> {
			JsonObject body = q.obj();
			// a price range whose minimum is above its maximum can hold no wine: refused, as a bad request
			double min = 0, max = 0;
			for (JsonElement e : body.getAsJsonArray("constraints"))
				if ("price_min".equals(s(e.getAsJsonObject(), "type")))
					min = Computed.number(s(e.getAsJsonObject(), "values"));
				else if ("price_max".equals(s(e.getAsJsonObject(), "type")))
					max = Computed.number(s(e.getAsJsonObject(), "values"));
			if (min > 0 && max > 0 && min > max)
				throw new ApiError(422, "The minimum price is above the maximum price.");
			return Reply.ok(computed.recs(body));
		});
		on("GET", "suggest", q -> Reply.ok(computed.suggest(q.n("user_id", q.userId), q.n("style_id", 0), q.q("type"), q.q("mode"))));
		on("GET", "groupprofile", q -> {
			List<Long> userIds = q.ql("user_ids[]");
			return Reply.ok(computed.groupProfile(q.q("type"), userIds.isEmpty() ? List.of(q.userId) : userIds, q.flag("precedence"), false, q.userId));
		});
		on("GET", "predictorder", q -> {
			List<Long> userIds = q.ql("user_ids[]");
			found("collections", q.n("collection_id", 0));
			return Reply.ok(computed.predictOrder(userIds.isEmpty() ? List.of(q.userId) : userIds, q.flag("precedence"), q.n("collection_id", 0)));
		});
	}

	private void other() {
		on("GET", "config", q -> {
			JsonObject config = store.config;
			int version = (int) q.n("version", 0);
			JsonObject update = new JsonObject();
			update.addProperty("version", l(config, "required_version"));
			update.addProperty("display", version < l(config, "required_version"));
			update.addProperty("title", s(config, "update_title"));
			update.addProperty("message", s(config, "update_message"));
			update.addProperty("url", s(config, "update_url"));
			JsonObject json = new JsonObject();
			json.addProperty("platform", q.q("platform"));
			json.addProperty("version", q.q("version"));
			json.add("should_update", update);
			json.add("messages", config.getAsJsonArray("messages").deepCopy());
			return Reply.ok(json);
		});
		on("GET", "search/brands", q -> Reply.ok(names("brand", q.q("q"))));
		on("GET", "search/grapes", q -> {
			JsonArray rows = names("grape", q.q("q"));
			for (JsonElement grape : store.grapes)
				if (Computed.plain(grape.getAsString()).contains(Computed.plain(q.q("q")).trim()) && !rows.toString().contains("\"" + grape.getAsString() + "\""))
					rows.add(row(grape.getAsString(), null));
			return Reply.ok(rows);
		});
		on("GET", "search/geographies", q -> {
			String text = Computed.plain(q.q("q")).trim();
			JsonArray rows = new JsonArray();
			List<String> seen = new ArrayList<>();
			for (JsonElement e : store.geographies) {
				JsonObject geography = e.getAsJsonObject();
				if (Computed.plain(s(geography, "breadcrumb")).contains(text)) {
					rows.add(row(s(geography, "name"), s(geography, "breadcrumb")));
					seen.add(s(geography, "name"));
				}
			}
			for (JsonObject wine : store.all("wines"))
				if (Computed.plain(s(wine, "region")).contains(text) && !seen.contains(s(wine, "region"))) {
					rows.add(row(s(wine, "region"), s(wine, "region")));
					seen.add(s(wine, "region"));
				}
			return Reply.ok(rows);
		});
		open("GET", "shares/{id}", q -> {
			JsonObject tag = found("tags", q.id("id"));
			JsonObject wine = store.get("wines", l(tag, "wine_id"));
			if (!"rating".equals(s(tag, "type")) || wine == null)
				throw new ApiError(404, "Nothing to share here.");
			String[] words = { "", "Dislike", "So-so", "Like", "Love" };
			String text = s(store.get("users", l(tag, "user_id")), "display_name") + " rated " + s(wine, "brand") + " " + s(wine, "name")
					+ (l(tag, "year") > 0 ? " " + l(tag, "year") : "") + ": " + words[(int) Math.max(0, Math.min(4, l(tag, "value")))]
					+ (s(tag, "comment") == null ? "" : " - " + s(tag, "comment"));
			return new Reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		});
		// collection exports: collections/{id}/csv, /excel (xlsx) and /pdf
		on("GET", "collections/{cid}/{type}", q -> {
			JsonObject collection = found("collections", q.id("cid"));
			switch (q.vars.get("type")) {
				case "csv": return new Reply(200, "text/csv; charset=utf-8", computed.csv(l(collection, "id")));
				case "excel":
				case "xlsx": return new Reply(200, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", computed.xlsx(l(collection, "id")));
				case "pdf": return new Reply(200, "application/pdf", computed.pdf(l(collection, "id"), s(collection, "name")));
				default: throw new ApiError(404, "Unknown export type " + q.vars.get("type") + ".");
			}
		});
		on("GET", "homeconnect/new.html", q -> {
			StringBuilder html = new StringBuilder("<html><body><h1>Connect Home Connect</h1><ul>");
			for (JsonObject integration : store.where("integrations", "user_id", q.userId))
				html.append("<li>").append(s(integration, "name")).append(": ").append(s(integration, "status")).append("</li>");
			return Reply.ok(new JsonPrimitive(html.append("</ul></body></html>").toString()));
		});
		on("GET", "homeconnect/{uid}/appliances", q -> {
			self(q, "uid");
			List<JsonObject> appliances = new ArrayList<>();
			for (JsonObject appliance : store.where("appliances", "user_id", q.userId))
				appliances.add(applianceJson(appliance));
			return Reply.ok(array(appliances));
		});
		on("PUT", "homeconnect/{uid}/appliances/{id}", q -> {
			self(q, "uid");
			JsonObject appliance = found("appliances", q.id("id"));
			if (l(appliance, "user_id") != q.userId)
				throw new ApiError(404, "No such appliance.");
			copy(q.obj(), appliance, "name", "temperature_1", "temperature_2", "temperature_3", "temperature_unit", "sabbath_mode_enabled");
			store.touch(appliance);
			return Reply.ok(applianceJson(appliance));
		});
		on("GET", "homeconnect/{uid}/integrations", q -> {
			self(q, "uid");
			JsonArray integrations = new JsonArray();
			for (JsonObject integration : store.where("integrations", "user_id", q.userId))
				integrations.add(integration.deepCopy());
			return Reply.ok(integrations);
		});
		on("PUT", "homeconnect/{uid}/integrations/{id}", q -> {
			JsonObject integration = integration(q);
			integration.addProperty("status", "connected");
			integration.addProperty("last_synced_at", Store.now());
			store.touch(integration);
			return Reply.ok(integration.deepCopy());
		});
		on("PUT", "homeconnect/{uid}/integrations/{id}/archive", q -> {
			JsonObject integration = integration(q);
			JsonObject body = q.obj();
			integration.addProperty("archived", !body.has("archived") || b(body, "archived"));
			integration.addProperty("status", b(integration, "archived") ? "archived" : "connected");
			store.touch(integration);
			return Reply.ok(integration.deepCopy());
		});
	}

	private JsonArray names(String key, String query) {
		String text = Computed.plain(query).trim();
		List<String> names = new ArrayList<>();
		for (JsonObject wine : store.all("wines"))
			if (Computed.plain(s(wine, key)).contains(text) && !names.contains(s(wine, key)) && !s(wine, key).isEmpty())
				names.add(s(wine, key));
		names.sort(String.CASE_INSENSITIVE_ORDER);
		JsonArray rows = new JsonArray();
		for (String name : names)
			rows.add(row(name, null));
		return rows;
	}

	private static JsonObject row(String name, String breadcrumb) {
		JsonObject row = new JsonObject();
		row.addProperty("name", name);
		if (breadcrumb != null)
			row.addProperty("breadcrumb", breadcrumb);
		return row;
	}

	private JsonObject applianceJson(JsonObject appliance) {
		JsonObject json = appliance.deepCopy();
		json.add("primary_image", store.mediaJson(l(appliance, "primary_image_id")));
		return json;
	}

	private JsonObject integration(Req q) {
		self(q, "uid");
		JsonObject integration = found("integrations", q.id("id"));
		if (l(integration, "user_id") != q.userId)
			throw new ApiError(404, "No such integration.");
		return integration;
	}
}
