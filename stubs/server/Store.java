package server;

// Stands in for the app's REST API (with ApiServer and Computed): the in-memory data of the
// stand-in, loaded from server/seed.json, plus the JSON shapes the app's models read (plain Gson,
// so the keys are the models' snake_case field names).

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

final class Store {

	final String baseUrl;
	JsonObject config;
	JsonArray geographies;
	JsonArray grapes;

	private final Map<String, TreeMap<Long, JsonObject>> tables = new HashMap<>();
	private final Map<Long, byte[]> files = new HashMap<>();
	private final Map<Long, Integer> revisions = new HashMap<>();
	private long nextId = 100000;

	Store(String baseUrl) {
		this.baseUrl = baseUrl;
		seed();
	}

	// ---------------------------------------------------------------- rows

	List<JsonObject> all(String table) {
		return new ArrayList<>(table(table).values());
	}

	JsonObject get(String table, long id) {
		return table(table).get(id);
	}

	List<JsonObject> where(String table, String key, long value) {
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject row : table(table).values())
			if (l(row, key) == value)
				rows.add(row);
		return rows;
	}

	JsonObject add(String table, JsonObject row) {
		if (!row.has("id") || l(row, "id") == 0)
			row.addProperty("id", nextId++);
		if (!row.has("created_at"))
			row.addProperty("created_at", now());
		row.addProperty("updated_at", now());
		table(table).put(l(row, "id"), row);
		return row;
	}

	void remove(String table, long id) {
		table(table).remove(id);
	}

	void touch(JsonObject row) {
		row.addProperty("updated_at", now());
	}

	private TreeMap<Long, JsonObject> table(String name) {
		return tables.computeIfAbsent(name, k -> new TreeMap<>());
	}

	// ---------------------------------------------------------------- values

	static String s(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
	}

	static long l(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		if (e == null || !e.isJsonPrimitive())
			return 0;
		try {
			return e.getAsJsonPrimitive().isBoolean() ? 0 : (long) e.getAsDouble();
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	static double d(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		if (e == null || !e.isJsonPrimitive())
			return 0;
		try {
			return e.getAsDouble();
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	static boolean b(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		if (e == null || !e.isJsonPrimitive())
			return false;
		if (e.getAsJsonPrimitive().isNumber())
			return e.getAsDouble() != 0;
		return "true".equalsIgnoreCase(e.getAsString()) || "1".equals(e.getAsString());
	}

	static String now() {
		return stamp(new Date());
	}

	static String stamp(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	static Date date(String stamp) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(stamp);
		} catch (Exception e) {
			return null;
		}
	}

	static List<Long> ids(JsonObject o, String k) {
		List<Long> ids = new ArrayList<>();
		if (o != null && o.has(k) && o.get(k).isJsonArray())
			for (JsonElement e : o.getAsJsonArray(k))
				if (e.isJsonPrimitive())
					ids.add(e.getAsLong());
				else if (e.isJsonObject())
					ids.add(l(e.getAsJsonObject(), "id"));
		return ids;
	}

	static JsonArray array(List<Long> ids) {
		JsonArray array = new JsonArray();
		for (Long id : ids)
			array.add(id);
		return array;
	}

	// ---------------------------------------------------------------- files and collection revisions

	JsonObject addFile(long userId, String position, byte[] bytes, long wineId, long vintageId) {
		JsonObject media = new JsonObject();
		media.addProperty("id", nextId++);
		media.addProperty("path", baseUrl + "files/" + l(media, "id") + ".png");
		media.addProperty("position", position == null ? "front" : position);
		media.addProperty("user_id", userId);
		media.addProperty("wine_id", wineId);
		media.addProperty("vintage_id", vintageId);
		media.addProperty("size", bytes.length);
		files.put(l(media, "id"), bytes);
		return add("media", media);
	}

	byte[] file(long mediaId) {
		return files.get(mediaId);
	}

	void changed(long collectionId) {
		revisions.merge(collectionId, 1, Integer::sum);
		JsonObject collection = get("collections", collectionId);
		if (collection != null)
			touch(collection);
	}

	String etag(long collectionId) {
		return "c" + collectionId + "-r" + revisions.getOrDefault(collectionId, 0);
	}

	// ---------------------------------------------------------------- users and sessions

	JsonObject userByEmail(String email) {
		for (JsonObject user : all("users"))
			if (email != null && email.equalsIgnoreCase(s(user, "email")))
				return user;
		return null;
	}

	JsonObject addUser(JsonObject user) {
		add("users", user);
		// every account has its own lists of ratings, wishlist tags and skips
		for (String kind : new String[] { "ratings", "wishlist", "skips" }) {
			JsonObject collection = new JsonObject();
			collection.addProperty("name", kind);
			collection.addProperty("published", false);
			collection.addProperty("public", false);
			collection.addProperty("system", kind);
			collection.addProperty("owner_id", l(user, "id"));
			long collectionId = l(addCollection(collection, "All"), "id");
			user.addProperty(kind + "_id", collectionId);
			JsonObject link = new JsonObject();
			link.addProperty("user_id", l(user, "id"));
			link.addProperty("collection_id", collectionId);
			link.addProperty("relationship_type", kind);
			link.addProperty("is_admin", true);
			link.addProperty("is_editor", true);
			link.addProperty("is_viewer", true);
			add("usercollections", link);
		}
		return user;
	}

	JsonObject newSession(long userId) {
		JsonObject session = new JsonObject();
		session.addProperty("user_id", userId);
		session.addProperty("token_access", UUID.randomUUID().toString().replace("-", ""));
		session.addProperty("token_refresh", UUID.randomUUID().toString().replace("-", ""));
		session.addProperty("expires_at", stamp(new Date(new Date().getTime() + 24L * 3600 * 1000)));
		session.addProperty("intercom_hmac", Integer.toHexString((userId + "-intercom").hashCode()));
		return add("sessions", session);
	}

	JsonObject userForToken(String token) {
		for (JsonObject session : all("sessions"))
			if (token != null && token.equals(s(session, "token_access"))) {
				Date expires = date(s(session, "expires_at"));
				return expires != null && expires.before(new Date()) ? null : get("users", l(session, "user_id"));
			}
		return null;
	}

	// ---------------------------------------------------------------- catalogue

	JsonObject vintageFor(long wineId, int year) {
		for (JsonObject vintage : where("vintages", "wine_id", wineId))
			if (l(vintage, "year") == year)
				return vintage;
		JsonObject vintage = new JsonObject();
		vintage.addProperty("wine_id", wineId);
		vintage.addProperty("year", year);
		vintage.add("image_ids", new JsonArray());
		return add("vintages", vintage);
	}

	/** Lowest bottle price (750 ml) among the merchants' offers for a vintage, or 0 when none sells it. */
	double lowestPrice(long vintageId) {
		double lowest = 0;
		for (JsonObject offer : where("offers", "vintage_id", vintageId))
			if (l(offer, "format_ml") == 750 && (lowest == 0 || d(offer, "bottle_price") < lowest))
				lowest = d(offer, "bottle_price");
		return lowest;
	}

	int dollarSigns(long wineId) {
		double lowest = 0;
		for (JsonObject vintage : where("vintages", "wine_id", wineId)) {
			double price = lowestPrice(l(vintage, "id"));
			if (price > 0 && (lowest == 0 || price < lowest))
				lowest = price;
		}
		return lowest == 0 ? 0 : lowest < 20 ? 1 : lowest < 40 ? 2 : lowest < 80 ? 3 : 4;
	}

	// ---------------------------------------------------------------- collections and tags

	/** Stores a collection with its single version and a first group. */
	JsonObject addCollection(JsonObject collection, String groupName) {
		String[] flags = { "published", "public", "has_predict_order" };
		for (String flag : flags)
			if (!collection.has(flag))
				collection.addProperty(flag, true);
		for (String flag : new String[] { "is_blind", "is_inventory", "auto_save", "display_price", "display_bin", "display_quantity", "display_group_headings" })
			if (!collection.has(flag))
				collection.addProperty(flag, false);
		for (String number : new String[] { "order", "lbs_order" })
			if (!collection.has(number))
				collection.addProperty(number, 0);
		if (!collection.has("currency"))
			collection.addProperty("currency", "USD");
		if (!collection.has("badge_method"))
			collection.addProperty("badge_method", "none");
		if (!collection.has("timezone"))
			collection.addProperty("timezone", "America/Los_Angeles");
		if (!collection.has("start_date"))
			collection.addProperty("start_date", now());
		if (!collection.has("code"))
			collection.addProperty("code", Long.toString(nextId, 36).toUpperCase());
		add("collections", collection);
		JsonObject version = new JsonObject();
		version.addProperty("collection_id", l(collection, "id"));
		version.addProperty("name", "Version 1");
		add("versions", version);
		if (groupName != null)
			addGroup(l(collection, "id"), l(version, "id"), groupName, 1);
		return collection;
	}

	JsonObject addGroup(long collectionId, long versionId, String name, int order) {
		JsonObject group = new JsonObject();
		group.addProperty("collection_id", collectionId);
		group.addProperty("version_id", versionId);
		group.addProperty("name", name);
		group.addProperty("order", order);
		changed(collectionId);
		return add("groups", group);
	}

	JsonObject version(long collectionId) {
		List<JsonObject> versions = where("versions", "collection_id", collectionId);
		return versions.isEmpty() ? null : versions.get(0);
	}

	List<JsonObject> groups(long versionId) {
		List<JsonObject> groups = where("groups", "version_id", versionId);
		groups.sort((a, c) -> Long.compare(l(a, "order"), l(c, "order")));
		return groups;
	}

	List<JsonObject> orderings(long groupId) {
		List<JsonObject> orderings = where("orderings", "group_id", groupId);
		orderings.sort((a, c) -> l(a, "order") != l(c, "order") ? Long.compare(l(a, "order"), l(c, "order")) : Long.compare(l(a, "id"), l(c, "id")));
		return orderings;
	}

	JsonObject addOrdering(long groupId, long tagId, long order) {
		JsonObject group = get("groups", groupId);
		if (order <= 0) {
			for (JsonObject ordering : where("orderings", "group_id", groupId))
				order = Math.max(order, l(ordering, "order"));
			order++;
		}
		JsonObject ordering = new JsonObject();
		ordering.addProperty("group_id", groupId);
		ordering.addProperty("collection_vintage_tag_id", tagId);
		ordering.addProperty("order", order);
		changed(l(group, "collection_id"));
		return add("orderings", ordering);
	}

	/** A tag of any kind: collection entries, ratings, wishlist entries and skips. */
	JsonObject addTag(JsonObject tag) {
		JsonObject vintage = get("vintages", l(tag, "vintage_id"));
		if (vintage == null && l(tag, "wine_id") != 0 && get("wines", l(tag, "wine_id")) != null)
			vintage = vintageFor(l(tag, "wine_id"), (int) l(tag, "year"));
		if (vintage != null) {
			tag.addProperty("vintage_id", l(vintage, "id"));
			tag.addProperty("wine_id", l(vintage, "wine_id"));
			tag.addProperty("year", l(vintage, "year"));
		}
		if (!tag.has("parameters"))
			tag.add("parameters", new JsonArray());
		add("tags", tag);
		changed(l(tag, "collection_id"));
		return tag;
	}

	void removeTag(JsonObject tag) {
		for (JsonObject ordering : where("orderings", "collection_vintage_tag_id", l(tag, "id")))
			remove("orderings", l(ordering, "id"));
		remove("tags", l(tag, "id"));
		changed(l(tag, "collection_id"));
	}

	/** Sets each {key, value} on the tag, replacing a parameter with the same key. */
	JsonArray setParameters(JsonObject tag, JsonArray parameters) {
		JsonArray stored = tag.getAsJsonArray("parameters");
		for (JsonElement e : parameters) {
			JsonObject parameter = e.getAsJsonObject();
			JsonObject found = null;
			for (JsonElement old : stored)
				if (s(old.getAsJsonObject(), "key") != null && s(old.getAsJsonObject(), "key").equals(s(parameter, "key")))
					found = old.getAsJsonObject();
			if (found == null) {
				found = new JsonObject();
				found.addProperty("id", nextId++);
				found.addProperty("key", s(parameter, "key"));
				stored.add(found);
			}
			found.addProperty("value", s(parameter, "value") == null ? "" : s(parameter, "value"));
		}
		touch(tag);
		changed(l(tag, "collection_id"));
		return stored;
	}

	String parameter(JsonObject tag, String key) {
		if (tag != null && tag.has("parameters"))
			for (JsonElement e : tag.getAsJsonArray("parameters"))
				if (key.equals(s(e.getAsJsonObject(), "key")))
					return s(e.getAsJsonObject(), "value");
		return null;
	}

	JsonObject userCollection(long userId, long collectionId, String relationship) {
		for (JsonObject link : where("usercollections", "user_id", userId))
			if (l(link, "collection_id") == collectionId && (relationship == null || relationship.equalsIgnoreCase(s(link, "relationship_type"))))
				return link;
		return null;
	}

	/** Tags of the user's own lists (ratings, wishlist, skips) on a vintage. */
	List<JsonObject> userTags(long userId, long vintageId) {
		List<JsonObject> tags = new ArrayList<>();
		for (JsonObject tag : where("tags", "vintage_id", vintageId))
			if (l(tag, "user_id") == userId && !"collection".equals(s(tag, "type")))
				tags.add(tag);
		return tags;
	}

	List<JsonObject> ratings(long userId) {
		List<JsonObject> ratings = new ArrayList<>();
		for (JsonObject tag : where("tags", "user_id", userId))
			if ("rating".equals(s(tag, "type")))
				ratings.add(tag);
		return ratings;
	}

	// ---------------------------------------------------------------- JSON shapes read by the app's models

	JsonObject mediaJson(long mediaId) {
		JsonObject media = get("media", mediaId);
		return media == null ? null : media.deepCopy();
	}

	JsonObject userJson(JsonObject user, long viewerId) {
		JsonObject json = new JsonObject();
		for (String key : new String[] { "id", "display_name", "first_name", "last_name", "country", "gender", "birth_year", "location",
				"account_level", "created_at", "updated_at" })
			if (user.has(key))
				json.add(key, user.get(key));
		json.addProperty("is_team_ringit", b(user, "is_team_ringit"));
		json.addProperty("locked", b(user, "locked"));
		JsonObject media = get("media", l(user, "avatar_id"));
		if (media != null) {
			JsonObject avatar = new JsonObject();
			avatar.addProperty("id", l(media, "id"));
			avatar.addProperty("path", s(media, "path"));
			json.add("avatar", avatar);
		}
		if (l(user, "id") == viewerId) {
			for (String key : new String[] { "email", "zip_code", "subscribed", "has_where_to_buy", "ratings_id", "wishlist_id", "skips_id" })
				if (user.has(key))
					json.add(key, user.get(key));
			json.addProperty("ratings_count", ratings(viewerId).size());
		}
		return json;
	}

	JsonObject tagJson(JsonObject tag) {
		JsonObject json = tag.deepCopy();
		JsonArray sharing = new JsonArray();
		if ("rating".equals(s(tag, "type"))) {
			JsonObject share = new JsonObject();
			share.addProperty("url", baseUrl + "shares/" + l(tag, "id"));
			sharing.add(share);
		}
		json.add("sharing", sharing);
		return json;
	}

	JsonObject vintageJson(JsonObject vintage, long viewerId) {
		JsonObject json = new JsonObject();
		json.addProperty("id", l(vintage, "id"));
		json.addProperty("wine_id", l(vintage, "wine_id"));
		json.addProperty("year", l(vintage, "year"));
		List<Long> imageIds = ids(vintage, "image_ids");
		JsonArray images = new JsonArray();
		for (Long imageId : imageIds)
			if (get("media", imageId) != null)
				images.add(mediaJson(imageId));
		json.add("image_ids", array(imageIds));
		json.add("images", images);
		if (images.size() > 0)
			json.add("primary_image", images.get(0));
		JsonArray tags = new JsonArray();
		for (JsonObject tag : userTags(viewerId, l(vintage, "id")))
			tags.add(tagJson(tag));
		json.add("tags", tags);
		return json;
	}

	/** A wine with the given vintages (all of them when vintages is null). */
	JsonObject wineJson(JsonObject wine, List<JsonObject> vintages, long viewerId) {
		JsonObject json = new JsonObject();
		for (String key : new String[] { "id", "name", "brand", "grape", "region", "type", "style_id", "created_at", "updated_at" })
			if (wine.has(key))
				json.add(key, wine.get(key));
		json.addProperty("geography", s(wine, "region"));
		int signs = dollarSigns(l(wine, "id"));
		json.addProperty("num_dollar_signs", signs);
		if (signs > 0)
			json.addProperty("price", "$$$$".substring(0, signs));
		json.addProperty("is_being_identified", l(wine, "created_by") != 0);
		JsonArray images = new JsonArray();
		if (get("media", l(wine, "primary_image_id")) != null) {
			json.add("primary_image", mediaJson(l(wine, "primary_image_id")));
			images.add(mediaJson(l(wine, "primary_image_id")));
		}
		json.add("images", images);
		if (vintages == null) {
			vintages = where("vintages", "wine_id", l(wine, "id"));
			vintages.sort((a, c) -> Long.compare(l(a, "year"), l(c, "year")));
		}
		JsonArray array = new JsonArray();
		for (JsonObject vintage : vintages)
			array.add(vintageJson(vintage, viewerId));
		json.add("vintages", array);
		return json;
	}

	JsonObject orderingJson(JsonObject ordering) {
		return ordering.deepCopy();
	}

	JsonObject groupJson(JsonObject group, boolean withOrderings) {
		JsonObject json = group.deepCopy();
		List<JsonObject> orderings = orderings(l(group, "id"));
		long last = 0;
		JsonArray array = new JsonArray();
		for (JsonObject ordering : orderings) {
			last = Math.max(last, l(ordering, "order"));
			array.add(orderingJson(ordering));
		}
		json.addProperty("orderings_count", orderings.size());
		json.addProperty("order_for_new_entry", last + 1);
		if (withOrderings)
			json.add("orderings", array);
		return json;
	}

	JsonObject versionJson(JsonObject version, boolean withOrderings) {
		JsonObject json = version.deepCopy();
		JsonArray groups = new JsonArray();
		for (JsonObject group : groups(l(version, "id")))
			groups.add(groupJson(group, withOrderings));
		json.add("groups", groups);
		return json;
	}

	JsonObject collectionJson(JsonObject collection, long viewerId) {
		JsonObject json = collection.deepCopy();
		long id = l(collection, "id");
		JsonObject channel = get("channels", l(collection, "channel_id"));
		json.addProperty("sort_channel_id", l(collection, "channel_id"));
		json.addProperty("channel_name", channel == null ? "" : s(channel, "name"));
		json.addProperty("display_name", s(collection, "name"));
		JsonArray traits = new JsonArray();
		for (Long traitId : ids(collection, "traits"))
			if (get("traits", traitId) != null)
				traits.add(get("traits", traitId).deepCopy());
		json.add("traits", traits);
		if (get("media", l(collection, "primary_image_id")) != null)
			json.add("primary_image", mediaJson(l(collection, "primary_image_id")));
		JsonObject venue = get("venues", l(collection, "venue_id"));
		if (venue != null) {
			json.add("venue", venueJson(venue, 0, 0));
			json.addProperty("venue_name", s(venue, "display_name"));
		}
		JsonArray versions = new JsonArray();
		int wineCount = 0;
		for (JsonObject version : where("versions", "collection_id", id)) {
			JsonObject versionJson = versionJson(version, false);
			for (JsonElement group : versionJson.getAsJsonArray("groups"))
				wineCount += l(group.getAsJsonObject(), "orderings_count");
			versions.add(versionJson);
		}
		json.add("versions", versions);
		json.addProperty("wine_count", wineCount);
		JsonArray links = new JsonArray();
		for (JsonObject link : where("usercollections", "collection_id", id))
			if (l(link, "user_id") == viewerId)
				links.add(link.deepCopy());
		json.add("user_collections", links);
		json.addProperty("is_my_cellar", userCollection(viewerId, id, "mycellar") != null);
		json.addProperty("saved", userCollection(viewerId, id, "saved") != null);
		return json;
	}

	JsonObject userCollectionJson(JsonObject link, long viewerId) {
		JsonObject json = link.deepCopy();
		JsonObject collection = get("collections", l(link, "collection_id"));
		if (collection != null)
			json.add("collection", collectionJson(collection, viewerId));
		return json;
	}

	/** A venue with its distance in miles from (lat, lon); -1 when either point is unknown. */
	JsonObject venueJson(JsonObject venue, double lat, double lon) {
		JsonObject json = venue.deepCopy();
		boolean known = (lat != 0 || lon != 0) && (d(venue, "latitude") != 0 || d(venue, "longitude") != 0);
		json.addProperty("distance_in_miles", known ? Math.round(Computed.miles(lat, lon, d(venue, "latitude"), d(venue, "longitude")) * 10) / 10.0 : -1);
		return json;
	}

	JsonObject channelJson(JsonObject channel, JsonObject viewer) {
		JsonObject json = channel.deepCopy();
		json.remove("trait_ids");
		json.remove("venue_ids");
		JsonArray traits = new JsonArray();
		for (Long traitId : ids(channel, "trait_ids"))
			traits.add(get("traits", traitId).deepCopy());
		json.add("traits", traits);
		JsonArray available = new JsonArray();
		for (JsonObject trait : all("traits"))
			available.add(trait.deepCopy());
		json.add("available_collection_traits", available);
		JsonArray images = new JsonArray();
		if (get("media", l(channel, "primary_image_id")) != null) {
			json.add("primary_image", mediaJson(l(channel, "primary_image_id")));
			images.add(mediaJson(l(channel, "primary_image_id")));
		}
		json.add("images", images);
		JsonArray venues = new JsonArray();
		for (Long venueId : ids(channel, "venue_ids"))
			if (get("venues", venueId) != null)
				venues.add(venueJson(get("venues", venueId), d(viewer, "latitude"), d(viewer, "longitude")));
		json.add("venues", venues);
		return json;
	}

	JsonObject styleJson(JsonObject style) {
		JsonObject json = style.deepCopy();
		json.remove("food_ids");
		json.addProperty("description", s(style, "sentence"));
		JsonArray foods = new JsonArray();
		for (Long foodId : ids(style, "food_ids"))
			if (get("foods", foodId) != null)
				foods.add(get("foods", foodId).deepCopy());
		json.add("foods", foods);
		return json;
	}

	/**
	 * How the viewer stands to another user, one row a way: "following" (the viewer follows them), "follower" (they follow
	 * the viewer), each with the id of its follow; a user followed both ways has both rows (the app pairs them as mutual).
	 * Without a follow either way, one "none" row.
	 */
	List<JsonObject> connectionsJson(long viewerId, JsonObject other) {
		List<JsonObject> rows = new ArrayList<>();
		if (follow(l(other, "id"), viewerId) != null)
			rows.add(connectionJson(viewerId, other, "follower"));
		if (follow(viewerId, l(other, "id")) != null)
			rows.add(connectionJson(viewerId, other, "following"));
		if (rows.isEmpty())
			rows.add(connectionJson(viewerId, other, "none"));
		return rows;
	}

	JsonObject connectionJson(long viewerId, JsonObject other, String type) {
		JsonObject follow = "following".equals(type) ? follow(viewerId, l(other, "id")) : "follower".equals(type) ? follow(l(other, "id"), viewerId) : null;
		JsonObject json = new JsonObject();
		json.addProperty("id", follow != null ? l(follow, "id") : 0);
		json.addProperty("user_id", l(other, "id"));
		json.addProperty("type", type);
		json.add("user", userJson(other, viewerId));
		return json;
	}

	JsonObject follow(long followerId, long followeeId) {
		for (JsonObject follow : where("follows", "follower_id", followerId))
			if (l(follow, "followee_id") == followeeId)
				return follow;
		return null;
	}

	/** A feed message; its embedded items are filled in from the current catalogue. */
	JsonObject messageJson(JsonObject message, long viewerId) {
		JsonObject category = new JsonObject();
		category.addProperty("id", Math.abs((long) String.valueOf(s(message, "category")).hashCode()) % 1000);
		category.addProperty("name", s(message, "category"));
		category.add("icon", categoryIcon(String.valueOf(s(message, "category"))));
		JsonObject template = new JsonObject();
		template.addProperty("id", l(message, "id"));
		template.addProperty("title", s(message, "title"));
		template.addProperty("subtitle", s(message, "subtitle"));
		template.addProperty("pre_embedded_group_text", s(message, "pre"));
		template.addProperty("post_embedded_group_text", s(message, "post"));
		template.add("message_template_category", category);
		if (s(message, "layout") != null) {
			JsonObject group = new JsonObject();
			group.addProperty("id", l(message, "id"));
			group.addProperty("layout", s(message, "layout"));
			group.addProperty("title", s(message, "title"));
			group.addProperty("link", "https://links.app.example/messages/" + l(message, "id"));
			JsonArray members = new JsonArray();
			int order = 0;
			for (JsonElement e : message.getAsJsonArray("items")) {
				JsonObject item = itemJson(e.getAsJsonObject(), viewerId);
				if (item != null) {
					item.addProperty("order", ++order);
					members.add(item);
				}
			}
			group.add("embedded_group_members", members);
			template.add("embedded_group", group);
		}
		JsonObject json = new JsonObject();
		json.addProperty("id", l(message, "id"));
		json.addProperty("created_at", s(message, "created_at"));
		json.addProperty("hide", b(message, "hide"));
		json.addProperty("show_badge", b(message, "show_badge"));
		json.addProperty("show_notification", b(message, "show_notification"));
		json.add("message_template", template);
		return json;
	}

	/** A plain placeholder icon per feed category, its colour taken from the name. */
	private JsonObject categoryIcon(String category) {
		for (JsonObject media : all("media"))
			if (category.equals(s(media, "category")))
				return media.deepCopy();
		JsonObject media = addFile(0, "front", Computed.png(category.hashCode() & 0x7F7F7F, 30, 30), 0, 0);
		media.addProperty("category", category);
		return media.deepCopy();
	}

	private JsonObject itemJson(JsonObject item, long viewerId) {
		JsonObject json = new JsonObject();
		String type = s(item, "type");
		long id = l(item, "item_id");
		json.addProperty("id", id);
		json.addProperty("type", type);
		json.addProperty("item_id", id);
		// in-app links, the form FeedMessage opens inside the app
		json.addProperty("url", "https://links.app.example/" + type + "s/" + id);
		if ("wine".equals(type)) {
			JsonObject wine = get("wines", id);
			JsonObject vintage = get("vintages", l(item, "vintage_id"));
			if (wine == null)
				return null;
			json.addProperty("name", s(wine, "brand") + " " + s(wine, "name"));
			json.addProperty("title", s(wine, "brand") + " " + s(wine, "name"));
			json.addProperty("grape", s(wine, "grape"));
			json.addProperty("region", s(wine, "region"));
			json.addProperty("wine_id", id);
			json.addProperty("num_dollar_signs", dollarSigns(id));
			if (vintage != null) {
				json.addProperty("vintage_id", l(vintage, "id"));
				json.addProperty("vintage_year", l(vintage, "year"));
			}
			JsonObject label = get("media", l(wine, "primary_image_id"));
			json.addProperty("image_path", label == null ? null : s(label, "path"));
		} else if ("collection".equals(type)) {
			JsonObject collection = get("collections", id);
			if (collection == null)
				return null;
			JsonObject venue = get("venues", l(collection, "venue_id"));
			json.addProperty("name", s(collection, "name"));
			json.addProperty("title", s(collection, "name"));
			json.addProperty("description", s(collection, "description"));
			json.addProperty("start_date", s(collection, "start_date"));
			json.addProperty("timezone", s(collection, "timezone"));
			json.addProperty("display_time", b(collection, "display_time"));
			json.addProperty("venue_display_name", venue == null ? "" : s(venue, "display_name"));
			JsonObject image = get("media", l(collection, "primary_image_id"));
			if (image == null)
				image = get("media", l(get("channels", l(collection, "channel_id")), "primary_image_id"));
			json.addProperty("merchant_image", image == null ? null : s(image, "path"));
		} else if ("channel".equals(type)) {
			JsonObject channel = get("channels", id);
			if (channel == null)
				return null;
			json.addProperty("name", s(channel, "name"));
			json.addProperty("title", s(channel, "name"));
			JsonObject image = get("media", l(channel, "primary_image_id"));
			json.addProperty("merchant_image", image == null ? null : s(image, "path"));
		} else {
			JsonObject media = get("media", id);
			if (media == null)
				return null;
			json.addProperty("url", s(media, "path"));
			json.addProperty("image_path", s(media, "path"));
			json.addProperty("thumbnail", s(media, "path"));
		}
		return json;
	}

	// ---------------------------------------------------------------- seed

	private void seed() {
		InputStream in = ApiServer.class.getClassLoader().getResourceAsStream("server/seed.json");
		if (in == null)
			throw new IllegalStateException("server/seed.json is not on the class path");
		JsonObject seed = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		config = seed.getAsJsonObject("config");
		geographies = seed.getAsJsonArray("geographies");
		grapes = seed.getAsJsonArray("grapes");
		for (String table : new String[] { "traits", "foods", "styles" })
			for (JsonElement e : seed.getAsJsonArray(table))
				add(table, e.getAsJsonObject().deepCopy());
		for (JsonElement e : seed.getAsJsonArray("users"))
			addUser(e.getAsJsonObject().deepCopy());
		for (JsonElement e : seed.getAsJsonArray("follows")) {
			JsonObject follow = new JsonObject();
			follow.addProperty("follower_id", e.getAsJsonArray().get(0).getAsLong());
			follow.addProperty("followee_id", e.getAsJsonArray().get(1).getAsLong());
			add("follows", follow);
		}
		for (JsonElement e : seed.getAsJsonArray("wines")) {
			JsonObject wine = e.getAsJsonObject().deepCopy();
			JsonArray vintages = wine.getAsJsonArray("vintages");
			wine.remove("vintages");
			JsonObject label = addFile(0, "front", Computed.png(Integer.parseInt(s(wine, "label").substring(1), 16), 60, 80), l(wine, "id"), 0);
			wine.remove("label");
			wine.addProperty("primary_image_id", l(label, "id"));
			add("wines", wine);
			for (JsonElement v : vintages) {
				JsonObject vintage = v.getAsJsonObject().deepCopy();
				vintage.addProperty("wine_id", l(wine, "id"));
				vintage.add("image_ids", array(List.of(l(label, "id"))));
				add("vintages", vintage);
			}
		}
		for (JsonElement e : seed.getAsJsonArray("venues"))
			add("venues", e.getAsJsonObject().deepCopy());
		for (JsonElement e : seed.getAsJsonArray("offers")) {
			JsonObject offer = e.getAsJsonObject().deepCopy();
			if (!offer.has("format_ml"))
				offer.addProperty("format_ml", 750);
			offer.addProperty("price_currency", "USD");
			offer.addProperty("channel_id", l(get("venues", l(offer, "venue_id")), "channel_id"));
			add("offers", offer);
		}
		for (JsonElement e : seed.getAsJsonArray("channels")) {
			JsonObject channel = e.getAsJsonObject().deepCopy();
			JsonObject image = addFile(0, "front", Computed.png(Integer.parseInt(s(channel, "image").substring(1), 16), 64, 64), 0, 0);
			channel.remove("image");
			channel.addProperty("primary_image_id", l(image, "id"));
			channel.addProperty("published", true);
			channel.addProperty("default_timezone", "America/Los_Angeles");
			channel.addProperty("default_currency", "USD");
			channel.addProperty("default_badge_method", "none");
			channel.addProperty("default_display_price", true);
			channel.addProperty("default_display_quantity", false);
			channel.addProperty("default_display_bin", false);
			channel.addProperty("max_number_of_venues", 5);
			add("channels", channel);
		}
		for (JsonElement e : seed.getAsJsonArray("collections")) {
			JsonObject collection = e.getAsJsonObject().deepCopy();
			JsonArray groups = collection.getAsJsonArray("groups");
			collection.remove("groups");
			addCollection(collection, null);
			long versionId = l(version(l(collection, "id")), "id");
			int groupOrder = 0;
			for (JsonElement g : groups) {
				JsonObject group = addGroup(l(collection, "id"), versionId, s(g.getAsJsonObject(), "name"), ++groupOrder);
				for (JsonElement w : g.getAsJsonObject().getAsJsonArray("wines")) {
					JsonObject tag = new JsonObject();
					tag.addProperty("type", "collection");
					tag.addProperty("collection_id", l(collection, "id"));
					tag.addProperty("vintage_id", l(w.getAsJsonObject(), "vintage_id"));
					tag.addProperty("location", s(collection, "name"));
					addTag(tag);
					JsonArray parameters = new JsonArray();
					if (w.getAsJsonObject().has("params"))
						for (Map.Entry<String, JsonElement> p : w.getAsJsonObject().getAsJsonObject("params").entrySet()) {
							JsonObject parameter = new JsonObject();
							parameter.addProperty("key", p.getKey());
							parameter.addProperty("value", p.getValue().getAsString());
							parameters.add(parameter);
						}
					setParameters(tag, parameters);
					addOrdering(l(group, "id"), l(tag, "id"), 0);
				}
			}
		}
		for (JsonElement e : seed.getAsJsonArray("user_collections"))
			add("usercollections", e.getAsJsonObject().deepCopy());
		for (String kind : new String[] { "ratings", "wishlist" })
			for (JsonElement e : seed.getAsJsonArray(kind)) {
				JsonObject tag = e.getAsJsonObject().deepCopy();
				JsonObject user = get("users", l(tag, "user_id"));
				tag.addProperty("type", kind.equals("ratings") ? "rating" : "wishlist");
				tag.addProperty("collection_id", l(user, kind + "_id"));
				addTag(tag);
			}
		for (JsonElement e : seed.getAsJsonArray("messages"))
			add("messages", e.getAsJsonObject().deepCopy());
		for (JsonElement e : seed.getAsJsonArray("appliances")) {
			JsonObject appliance = e.getAsJsonObject().deepCopy();
			JsonObject image = addFile(0, "front", Computed.png(Integer.parseInt(s(appliance, "image").substring(1), 16), 48, 64), 0, 0);
			appliance.remove("image");
			appliance.addProperty("primary_image_id", l(image, "id"));
			add("appliances", appliance);
		}
		for (JsonElement e : seed.getAsJsonArray("integrations"))
			add("integrations", e.getAsJsonObject().deepCopy());
	}
}
