// Stand-in for the Renbedor back-end: a small server on the JDK's
// HttpsServer (127.0.0.2:443, with S3Server's certificate) that keeps devices, users, profiles and
// each class's records in memory and answers the SDK's web-service calls from what it was sent and
// what it stored.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class RenbedorServer {

	public static final int PORT = 443;

	private static HttpsServer server;

	/** Devices by UDID: the device's record, with the id of its current user. */
	public final Map<String, JSONObject> devices = new HashMap<String, JSONObject>();
	/** Records by class, then by id; users are class "User". */
	public final Map<String, Map<String, JSONObject>> classes = new HashMap<String, Map<String, JSONObject>>();
	public final Map<String, JSONObject> profiles = new HashMap<String, JSONObject>();
	public final Map<String, String> passwords = new HashMap<String, String>();
	/** Push messages by the user they are for. */
	public final Map<String, java.util.List<JSONObject>> messages = new HashMap<String, java.util.List<JSONObject>>();
	public final java.util.List<JSONObject> analytics = new java.util.ArrayList<JSONObject>();
	/** Each user's virtual goods: quantities by good id. */
	public final Map<String, Map<String, Integer>> inventories = new HashMap<String, Map<String, Integer>>();
	/** When set, every RegisterDevice and UpdateAnalytics is refused with this LiRespType. */
	public int refuse;
	private boolean purchasesVerified;
	public int requests;

	static RenbedorServer data = new RenbedorServer();
	/** Files in the S3 stand-in's buckets, by bucket and key; the access keys it has issued; its downloads. */
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	public final java.util.Set<String> awsKeys = new java.util.HashSet<String>();
	public int downloads;

	/** The app's store, promotions and profile settings, from the data file that ships with the stand-in. */
	public RenbedorServer() {
		try {
			JSONObject store = new JSONObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/standin/store.json")),
					StandardCharsets.UTF_8));
			for (Iterator<String> it = store.keys(); it.hasNext();) {
				String className = it.next();
				JSONArray list = store.getJSONArray(className);
				for (int i = 0; i < list.length(); i++)
					records(className).put(idOf(list.getJSONObject(i).get("_id")), list.getJSONObject(i));
			}
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("stubs/standin/store.json: " + e, e);
		}
	}

	/** Starts the server on 127.0.0.2, once; returns its data, cleared. */
	public static synchronized RenbedorServer start() throws IOException {
		data = new RenbedorServer();
		if (server == null) {
			server = HttpsServer.create(new InetSocketAddress("127.0.0.2", PORT), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(S3Server.ssl()));
			server.createContext("/", exchange -> data.handle(exchange));
			server.start();
			S3Server.start();
		}
		return data;
	}

	public Map<String, JSONObject> records(String className) {
		Map<String, JSONObject> records = classes.get(className);
		if (records == null) {
			records = new LinkedHashMap<String, JSONObject>();
			classes.put(className, records);
		}
		return records;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String reply;
		try {
			requests++;
			String path = exchange.getRequestURI().getPath();
			String method = path.substring(path.lastIndexOf('/') + 1);
			Map<String, String> form = form(read(exchange.getRequestBody()));
			String device = exchange.getRequestHeaders().getFirst("AppDeviceID");
			reply = answer(method, form, device);
		} catch (Exception e) {
			reply = envelope(0, "Server error: " + e, null);
		}
		byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://tempuri.org/\">" + reply + "</string>")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	private static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	static String envelope(int type, String message, Object data) {
		try {
			JSONObject reply = new JSONObject();
			reply.put("LiRespType", type);
			reply.put("LiRespMsg", message);
			reply.put("LiRespTime", date(System.currentTimeMillis()));
			if (data != null)
				reply.put("LiRespData", data);
			return reply.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static JSONObject date(long ms) throws JSONException {
		return new JSONObject().put("$date", ms);
	}

	static JSONObject oid(String id) throws JSONException {
		return new JSONObject().put("$oid", id);
	}

	static String idOf(Object value) throws JSONException {
		return value instanceof JSONObject ? ((JSONObject) value).getString("$oid") : String.valueOf(value);
	}

	private String answer(String method, Map<String, String> form, String device) throws JSONException {
		String params = form.get("ParametersArray");
		switch (method) {
		case "RegisterDevice":
			return registerDevice(new JSONObject(params).getJSONObject("DbGetParameters"));
		case "UpdateDevice": {
			JSONObject p = new JSONObject(params);
			JSONObject d = devices.get(device);
			if (d == null)
				return envelope(30, "Device doesn't exist", null);
			d.put("DeviceToken", p.optString("DeviceToken", ""));
			return envelope(1, "Device updated", new JSONObject());
		}
		case "GetProfileSettings":
			return getData(new JSONObject(params));
		case "GetProfileData": {
			String user = userOf(new JSONObject(params).getJSONObject("DbGetParameters").optString("_id"), device);
			if (user == null)
				return envelope(4, "User doesn't exist", null);
			return envelope(1, "OK", profile(user));
		}
		case "UpdateDatabase":
			return updateDatabase(new JSONArray(params), device);
		case "GetData":
			return getData(new JSONObject(params));
		case "GetStore": {
			JSONObject request = new JSONObject(params), store = new JSONObject();
			for (String className : new String[] { "VirtualGoodCategory", "VirtualGood", "VirtualCurrency", "Promotion" }) {
				JSONObject delta = new JSONObject(getData(new JSONObject(request.toString()).put("DbGetClassName", className)
						.put("DbGetParameters", new JSONObject()))).getJSONObject("LiRespData");
				store.put(className, delta.getJSONArray(className));
				JSONArray ids = new JSONArray();
				for (String id : records(className).keySet())
					ids.put(new JSONObject().put("_id", oid(id)));
				store.put(className + "IdList", ids);
			}
			return envelope(1, "OK", store);
		}
		case "GetInventory": {
			String user = userOf(new JSONObject(params).getJSONObject("DbGetParameters").optString("_id", null), device);
			JSONArray inventory = new JSONArray();
			for (Map.Entry<String, Integer> e : inventory(user).entrySet())
				inventory.put(new JSONObject().put("InventoryVirtualGood", e.getKey()).put("InventoryQuantity", e.getValue()));
			return envelope(1, "OK", new JSONObject().put("Inventory", inventory));
		}
		case "DoIapAction":
			return doIapAction(new JSONArray(params), form.get("IapActionData"), device);
		case "GetAmazonCredentials": {
			String key = "AKIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
			awsKeys.add(key);
			return envelope(1, "OK", new JSONObject().put("AccessKeyId", key).put("SecretAccessKey", UUID.randomUUID().toString())
					.put("SessionToken", UUID.randomUUID().toString()));
		}
		case "GetPromotion":
			return getData(new JSONObject(params).put("DbGetClassName", "Promotion"));
		case "RegisterUser":
		case "LoginUser":
		case "LogoutUser":
		case "ChangeUserName":
		case "ChangeUserPassword":
		case "ForgotPassword":
			return user(method, new JSONObject(params), device);
		case "UpdateProfileData": {
			JSONObject action = new JSONArray(params).getJSONObject(0);
			JSONObject p = new JSONObject(action.get("DbActionParametersArray").toString());
			String user = userOf(p.optString("_id", null), device);
			if (user == null)
				return envelope(4, "User doesn't exist", null);
			p.remove("_id");
			profiles.put(user, p);
			return envelope(1, "OK", new JSONObject().put("ActionResp", new JSONArray().put(new JSONObject()
					.put("ActionRespID", action.getInt("DbActionID")).put("ActionRespType", 1).put("ActionRespData", new JSONObject()))));
		}
		case "SendMessage": {
			JSONObject message = new JSONObject(params);
			JSONArray to = message.getJSONArray("MsgUsers");
			for (int i = 0; i < to.length(); i++)
				if (!records("User").containsKey(to.getString(i)))
					return envelope(4, "User doesn't exist", null);
			for (int i = 0; i < to.length(); i++) {
				if (!messages.containsKey(to.getString(i)))
					messages.put(to.getString(i), new java.util.ArrayList<JSONObject>());
				messages.get(to.getString(i)).add(message);
			}
			return envelope(1, "Message sent", new JSONObject());
		}
		case "UpdateAnalytics":
			if (refuse != 0)
				return envelope(refuse, "Analytics refused", null);
			JSONArray rows = new JSONArray(params);
			for (int i = 0; i < rows.length(); i++)
				analytics.add(rows.getJSONObject(i));
			return envelope(1, "Analytics kept", new JSONObject());
		case "LoginUserFacebook":
		case "FindFriendsFacebook":
			return facebook(method, new JSONObject(params), device);
		default:
			return envelope(0, "Unknown method " + method, null);
		}
	}

	/** For tests: app-store purchases from now on are taken as verified with the store, and credited. */
	public void setPurchasesVerified() {
		purchasesVerified = true;
	}

	public Map<String, Integer> inventory(String user) {
		if (!inventories.containsKey(user))
			inventories.put(user, new LinkedHashMap<String, Integer>());
		return inventories.get(user);
	}

	/**
	 * Applies each IapAction to its user, by kind (LiIAPConsts.IAPKind): 0 uses goods (or, with no
	 * good, currency), 1 buys goods with currency, 2 gives goods, 3 buys currency in the app store
	 * (refused with 201: the stand-in can't verify a purchase with the store, so only after a test's
	 * own setPurchasesVerified, and then with its signed receipt data), 4 gives currency. Currency the user doesn't
	 * have is refused (204), goods the user doesn't hold too (205).
	 */
	private String doIapAction(JSONArray actions, String signedData, String device) throws JSONException {
		JSONArray answers = new JSONArray();
		for (int i = 0; i < actions.length(); i++) {
			JSONObject a = actions.getJSONObject(i);
			String user = userOf(a.optString("IapActionUser", null), device);
			JSONObject u = records("User").get(user);
			Map<String, Integer> inventory = inventory(user);
			int kind = a.getInt("IapActionKind"), quantity = a.optInt("IapActionQuantity", 1), credit = a.optInt("IapActionCredit");
			String balance = a.optInt("IapActionCurrencyKind") == 2 ? "UserSecondaryCurrencyBalance" : "UserMainCurrencyBalance";
			JSONObject good = records("VirtualGood").get(a.optString("IapActionVirtualGood", "0"));
			String related = a.optString("IapActionRelatedVirtualGood", "");
			// the good whose inventory changes (a pack's related good), and by how much
			String held = good == null ? null : related.isEmpty() ? idOf(good.get("_id")) : related;
			int goods = good == null ? 0 : good.optInt("VirtualGoodQuantity", 1) * quantity * (related.isEmpty() ? 1 : a.optInt("IapActionRelatedVirtualGoodQuantity", 1));
			int cost = 0;
			switch (kind) {
			case 0:
				if (good != null)
					goods = -a.optInt("IapActionRelatedVirtualGoodQuantity", quantity);
				else
					cost = credit;
				break;
			case 1:
				cost = credit * quantity;
				break;
			case 3:
			case 4:
				cost = -credit;
				break;
			}
			int type = 1;
			if (kind == 3 && (!purchasesVerified || signedData == null || signedData.isEmpty()))
				type = 201;
			else if (u.optInt(balance) < cost)
				type = 204;
			else if (held != null && inventory.getOrDefault(held, 0) + goods < 0)
				type = 205;
			else {
				u.put(balance, u.optInt(balance) - cost);
				if (held != null)
					inventory.put(held, inventory.getOrDefault(held, 0) + goods);
			}
			answers.put(new JSONObject().put("ActionRespID", a.opt("IapActionID")).put("ActionRespType", type).put("ActionRespData", new JSONObject()));
		}
		return envelope(1, "OK", new JSONObject().put("ActionResp", answers));
	}

	/** The user the request names, else the current user of the calling device. */
	private String userOf(String id, String device) throws JSONException {
		if (id != null && records("User").containsKey(id))
			return id;
		JSONObject d = devices.get(device);
		return d == null ? null : d.getString("DeviceUser");
	}

	JSONObject profile(String user) throws JSONException {
		JSONObject profile = profiles.get(user);
		if (profile == null) {
			profile = new JSONObject().put("ProfileDataSpendProfile", 0).put("ProfileDataUseProfile", 0)
					.put("ProfileDataJson", new JSONObject());
			profiles.put(user, profile);
		}
		return profile;
	}

	/** A new record of a class, with its id and time of update. */
	JSONObject newRecord(String className, JSONObject fields) throws JSONException {
		String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
		JSONObject record = new JSONObject(fields.toString());
		record.put("_id", oid(id));
		record.put("UT", date(System.currentTimeMillis()));
		record.remove(className + "ID");
		records(className).put(id, record);
		return record;
	}

	private JSONObject newAnonymousUser(JSONObject template) throws JSONException {
		JSONObject user = newRecord("User", template);
		user.put("UserName", "user_" + idOf(user.get("_id")).substring(0, 8));
		user.put("UserIsRegistered", false);
		user.put("UserIsRegisteredFacebook", false);
		user.put("UserMainCurrencyBalance", 0);
		user.put("UserSecondaryCurrencyBalance", 0);
		return user;
	}

	JSONObject userReply(String user) throws JSONException {
		return new JSONObject().put("User", records("User").get(user)).put("ProfileData", profile(user));
	}

	private String registerDevice(JSONObject p) throws JSONException {
		if (refuse != 0)
			return envelope(refuse, "Device refused", null);
		JSONObject device = p.getJSONObject("Device");
		String udid = device.getString("DeviceUDID");
		JSONObject known = devices.get(udid);
		if (known == null || !records("User").containsKey(known.getString("DeviceUser"))) {
			JSONObject user = newAnonymousUser(p.optJSONObject("User") == null ? new JSONObject() : p.getJSONObject("User"));
			known = new JSONObject(device.toString()).put("DeviceUser", idOf(user.get("_id")));
			devices.put(udid, known);
		}
		String user = known.getString("DeviceUser");
		return envelope(1, "Device registered", userReply(user));
	}

	/**
	 * Applies each queued action in order: kind 1 adds, 2 updates (with $inc), 3 deletes. An
	 * action older than the record it changes is a collision (12).
	 */
	private String updateDatabase(JSONArray actions, String device) throws JSONException {
		JSONArray answers = new JSONArray();
		for (int i = 0; i < actions.length(); i++) {
			JSONObject action = actions.getJSONObject(i);
			Object p = action.get("DbActionParametersArray");
			JSONObject params = p instanceof JSONObject ? (JSONObject) p : new JSONObject(String.valueOf(p));
			String className = action.getString("DbActionClassName");
			long localDate = action.getJSONObject("DbActionLocalDate").getLong("$date");
			JSONObject answer = new JSONObject().put("ActionRespID", action.getInt("DbActionID"));
			JSONObject data = new JSONObject();
			int type = 1;
			int kind = action.getInt("DbActionKind");
			if (kind == 1) {
				JSONObject record = newRecord(className, fields(className, params));
				data.put("_id", record.get("_id"));
			} else {
				String id = params.has("_id") ? idOf(params.get("_id")) : userOf(null, device);
				JSONObject record = records(className).get(id);
				if (record == null)
					type = 3;
				else if (localDate != 0 && localDate < record.getJSONObject("UT").getLong("$date"))
					type = 12;
				else if (kind == 3)
					records(className).remove(id);
				else {
					JSONObject inc = params.optJSONObject("$inc");
					JSONObject f = fields(className, params);
					for (Iterator<String> it = f.keys(); it.hasNext();) {
						String key = it.next();
						record.put(key, f.get(key));
					}
					for (Iterator<String> it = inc == null ? new JSONObject().keys() : inc.keys(); it.hasNext();) {
						String key = it.next();
						record.put(key, record.optDouble(key, 0) + inc.getDouble(key));
					}
					record.put("UT", date(System.currentTimeMillis()));
					data.put("_id", oid(id));
				}
			}
			answers.put(answer.put("ActionRespType", type).put("ActionRespData", data));
		}
		return envelope(1, "OK", new JSONObject().put("ActionResp", answers));
	}

	/** The record's own fields of an action's parameters. */
	private static JSONObject fields(String className, JSONObject params) throws JSONException {
		JSONObject fields = new JSONObject(params.toString());
		for (String key : new String[] { "_id", "$inc", "DbActionRegularAction", className + "ID", "UT" })
			fields.remove(key);
		// a user's name, balances and registration change only through their own methods
		if (className.equals("User"))
			for (String key : new String[] { "UserName", "UserMainCurrencyBalance", "UserSecondaryCurrencyBalance", "UserIsRegistered",
					"UserLastLogin", "UserRegisterDate" })
				fields.remove(key);
		return fields;
	}

	/**
	 * The records of a class that match the query's filter and changed since DbGetLastUpdate, in
	 * the order of SF and ST, one page of RC records when PG is given.
	 */
	private String getData(JSONObject request) throws JSONException {
		String className = request.getString("DbGetClassName");
		JSONObject query = request.optJSONObject("DbGetParameters");
		query = query == null ? new JSONObject() : new JSONObject(query.toString());
		final String sortField = (String) query.remove("SF");
		final int sortType = query.has("ST") ? (Integer) query.remove("ST") : 0;
		int page = query.has("PG") ? (Integer) query.remove("PG") : 0;
		int perPage = query.has("RC") ? (Integer) query.remove("RC") : 0;
		JSONObject last = request.optJSONObject("DbGetLastUpdate");
		java.util.List<JSONObject> found = new java.util.ArrayList<JSONObject>();
		for (JSONObject record : records(className).values())
			if (matches(record, query) && (last == null || record.getJSONObject("UT").getLong("$date") > last.getLong("$date")))
				found.add(record);
		if (sortField != null) {
			found.sort((a, b) -> {
				int c = compare(value(a, sortField), value(b, sortField));
				return sortType == 1 ? -c : c;
			});
		}
		if (perPage > 0)
			found = found.subList(Math.min(found.size(), (page - 1) * perPage), Math.min(found.size(), page * perPage));
		return envelope(1, "OK", new JSONObject().put(className, new JSONArray(found)));
	}

	private static Object value(JSONObject record, String field) {
		Object v = record.opt(field);
		if (v instanceof JSONObject && ((JSONObject) v).has("$date"))
			return ((JSONObject) v).optLong("$date");
		if (v instanceof JSONObject && ((JSONObject) v).has("$oid"))
			return ((JSONObject) v).optString("$oid");
		return v;
	}

	private static int compare(Object a, Object b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		if (a instanceof Number && b instanceof Number)
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	/** The SDK's filter dialect: fields with $gt, $lt, $gte, $lte, $ne, $regex, $nearSphere; $and, $or, $nor. */
	static boolean matches(JSONObject record, JSONObject query) throws JSONException {
		for (Iterator<String> it = query.keys(); it.hasNext();) {
			String key = it.next();
			Object cond = query.get(key);
			if (key.equals("$and") || key.equals("$or") || key.equals("$nor") || key.equals("$ne")) {
				JSONArray parts = (JSONArray) cond;
				boolean any = false, all = true;
				for (int i = 0; i < parts.length(); i++) {
					boolean m = matches(record, parts.getJSONObject(i));
					any |= m;
					all &= m;
				}
				boolean ok = key.equals("$and") ? all : key.equals("$or") ? (any || parts.length() == 0) : !any;
				if (!ok)
					return false;
				continue;
			}
			Object v = value(record, key);
			if (cond instanceof JSONObject && !((JSONObject) cond).has("$date") && !((JSONObject) cond).has("$oid")) {
				JSONObject ops = (JSONObject) cond;
				for (Iterator<String> o = ops.keys(); o.hasNext();) {
					String op = o.next();
					Object x = ops.get(op) instanceof JSONObject ? value(ops, op) : ops.get(op);
					int c = compare(v, x);
					boolean ok;
					switch (op) {
					case "$gt": ok = v != null && c > 0; break;
					case "$lt": ok = v != null && c < 0; break;
					case "$gte": ok = v != null && c >= 0; break;
					case "$lte": ok = v != null && c <= 0; break;
					case "$ne": ok = c != 0; break;
					case "$regex": ok = v != null && String.valueOf(v).matches(String.valueOf(x)); break;
					case "$nearSphere": ok = near(record.optJSONArray(key), (JSONArray) x, ops.optDouble("$maxDistance")); break;
					default: ok = true;
					}
					if (!ok)
						return false;
				}
			} else if (compare(v, cond instanceof JSONObject ? value(query, key) : cond) != 0)
				return false;
		}
		return true;
	}

	/** Whether a [lng,lat] point lies within a distance in radians of the center. */
	private static boolean near(JSONArray point, JSONArray center, double maxRadians) throws JSONException {
		if (point == null)
			return false;
		double lat1 = Math.toRadians(point.getDouble(1)), lat2 = Math.toRadians(center.getDouble(1));
		double dLng = Math.toRadians(point.getDouble(0) - center.getDouble(0));
		double cos = Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(dLng);
		return Math.acos(Math.min(1, cos)) <= maxRadians;
	}

	public final java.util.List<String> passwordResets = new java.util.ArrayList<String>();

	private String userNamed(String name) throws JSONException {
		for (Map.Entry<String, JSONObject> e : records("User").entrySet())
			if (name.equals(e.getValue().optString("UserName")))
				return e.getKey();
		return null;
	}

	/**
	 * The user accounts: names are unique, passwords arrive as MD5 hex and are kept so. A name or
	 * password that is missing or empty (the SDK leaves out the default user's) isn't valid.
	 */
	private String user(String method, JSONObject request, String device) throws JSONException {
		JSONObject p = request.optJSONObject("DbGetParameters") == null ? request : request.getJSONObject("DbGetParameters");
		JSONObject d = devices.get(device);
		String id = userOf(p.optString("_id", null), device);
		JSONObject user = id == null ? null : records("User").get(id);
		long now = System.currentTimeMillis();
		String invalid = method.equals("RegisterUser") ? invalid(p, "UserName", "UserPassword")
				: method.equals("LoginUser") ? invalid(p.getJSONObject("User"), "UserName", "UserPassword")
				: method.equals("ChangeUserName") ? invalid(p, "NewUserName", null)
				: method.equals("ChangeUserPassword") ? invalid(p, null, "NewUserPassword") : null;
		if (invalid != null)
			return invalid;
		switch (method) {
		case "RegisterUser": {
			if (user != null && user.optBoolean("UserIsRegistered"))
				return envelope(12, "User is already registered", null);
			String other = userNamed(p.getString("UserName"));
			if (other != null && !other.equals(id))
				return envelope(5, "User name exists", null);
			if (user == null)
				return envelope(4, "User doesn't exist", null);
			user.put("UserName", p.getString("UserName")).put("UserIsRegistered", true).put("UserRegisterDate", date(now)).put("UT", date(now));
			passwords.put(id, p.getString("UserPassword"));
			return envelope(1, "User registered", userReply(id));
		}
		case "LoginUser": {
			JSONObject u = p.getJSONObject("User");
			String found = userNamed(u.getString("UserName"));
			if (found == null || !records("User").get(found).optBoolean("UserIsRegistered"))
				return envelope(4, "User doesn't exist", null);
			if (!u.getString("UserPassword").equals(passwords.get(found)))
				return envelope(9, "Wrong password", null);
			if (d != null)
				d.put("DeviceUser", found);
			records("User").get(found).put("UserLastLogin", date(now));
			return envelope(1, "User logged in", userReply(found));
		}
		case "LogoutUser": {
			if (user == null || !user.optBoolean("UserIsRegistered") && !user.optBoolean("UserIsRegisteredFacebook"))
				return envelope(11, "User isn't registered", null);
			String fresh = idOf(newAnonymousUser(new JSONObject()).get("_id"));
			if (d != null)
				d.put("DeviceUser", fresh);
			return envelope(1, "User logged out", userReply(fresh));
		}
		case "ChangeUserName": {
			if (user == null)
				return envelope(4, "User doesn't exist", null);
			if (!p.optString("UserPassword").equals(passwords.get(id)))
				return envelope(9, "Wrong password", null);
			if (userNamed(p.getString("NewUserName")) != null)
				return envelope(5, "User name exists", null);
			user.put("UserName", p.getString("NewUserName")).put("UT", date(now));
			return envelope(1, "User name changed", user);
		}
		case "ChangeUserPassword":
			if (user == null)
				return envelope(4, "User doesn't exist", null);
			if (!p.optString("UserPassword").equals(passwords.get(id)))
				return envelope(9, "Wrong password", null);
			passwords.put(id, p.getString("NewUserPassword"));
			return envelope(1, "Password changed", new JSONObject());
		default: {
			String named = userNamed(p.optString("UserName"));
			if (named == null)
				return envelope(4, "User doesn't exist", null);
			if (!records("User").get(named).optBoolean("UserIsRegistered"))
				return envelope(11, "User isn't registered", null);
			passwordResets.add(named);
			return envelope(1, "Password reset sent", new JSONObject());
		}
		}
	}

	/** 6 or 7 for a name or password that is missing or empty, else null. */
	private static String invalid(JSONObject p, String name, String password) {
		if (name != null && p.optString(name).isEmpty())
			return envelope(6, "User name isn't valid", null);
		if (password != null && p.optString(password).isEmpty())
			return envelope(7, "Password isn't valid", null);
		return null;
	}

	/** The Facebook user a token names, as the Facebook stand-in makes its ids. */
	private static String facebookId(String token) {
		return String.valueOf(Math.abs((long) token.hashCode()));
	}

	/** Facebook sign-in makes or finds the user of the token's Facebook id; friends are the other users known by one. */
	private String facebook(String method, JSONObject request, String device) throws JSONException {
		JSONObject p = request.optJSONObject("DbGetParameters") == null ? request : request.getJSONObject("DbGetParameters").getJSONObject("User");
		String fbId = facebookId(p.getString("FacebookAccessToken"));
		String found = null;
		for (Map.Entry<String, JSONObject> e : records("User").entrySet())
			if (fbId.equals(e.getValue().optString("UserFacebookID")))
				found = e.getKey();
		if (method.equals("FindFriendsFacebook")) {
			JSONArray friends = new JSONArray();
			for (Map.Entry<String, JSONObject> e : records("User").entrySet()) {
				String friendId = e.getValue().optString("UserFacebookID");
				if (!friendId.isEmpty() && !friendId.equals(fbId))
					friends.put(new JSONObject().put("FacebookName", e.getValue().optString("UserName")).put("FacebookID", friendId)
							.put("FacebookPicture", "https://graph.facebook.com/" + friendId + "/picture").put("User", e.getValue()));
			}
			return envelope(1, "OK", new JSONObject().put("FacebookFriends", friends));
		}
		if (found == null) {
			found = userOf(p.optString("_id", null), device);
			if (found == null)
				return envelope(4, "User doesn't exist", null);
			records("User").get(found).put("UserFacebookID", fbId).put("UserIsRegisteredFacebook", true).put("UT", date(System.currentTimeMillis()));
		}
		if (devices.get(device) != null)
			devices.get(device).put("DeviceUser", found);
		return envelope(1, "User logged in", userReply(found));
	}
}
