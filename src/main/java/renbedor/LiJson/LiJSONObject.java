package renbedor.LiJson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import renbedor.LiCore.LiField;

/**
 * An ordered JSON object: keys keep the order they were put in, so toString() is the same text each time.
 */
public class LiJSONObject {

	public enum ObjectType {
		NULL, BOOLEAN, DOUBLE, FLOAT, INT, LONG, STRING, JSON_ARRAY, JSON_OBJECT
	}

	/**
	 * Putting an existing key again replaces its value but keeps its place in the order.
	 */
	private final LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

	public LiJSONObject() {
	}

	public LiJSONObject(String json) throws LiJSONException {
		Object value;
		try {
			// nextValue reads only the first value in the text.
			value = new JSONTokener(json).nextValue();
		} catch (JSONException e) {
			throw new LiJSONException(e);
		}
		if (!(value instanceof JSONObject))
			throw new LiJSONException("Not a JSON object: " + json);
		copy((JSONObject) value);
	}

	/**
	 * Null values are skipped and keys go through String.valueOf. Nested maps and iterables are
	 * wrapped.
	 */
	public LiJSONObject(Map<?, ?> values) {
		for (Map.Entry<?, ?> e : values.entrySet())
			if (e.getValue() != null)
				map.put(String.valueOf(e.getKey()), wrap(e.getValue()));
	}

	private void copy(JSONObject json) {
		Iterator<String> it = json.keys();
		while (it.hasNext()) {
			String key = it.next();
			map.put(key, convert(json.opt(key)));
		}
	}

	/** Turns org.json values into LiJSON ones. */
	static Object convert(Object value) {
		// Converts recursively. JSONObject.NULL and plain values are returned as they are.
		if (value instanceof JSONObject) {
			LiJSONObject o = new LiJSONObject();
			o.copy((JSONObject) value);
			return o;
		}
		if (value instanceof JSONArray) {
			JSONArray a = (JSONArray) value;
			LiJSONArray l = new LiJSONArray();
			for (int i = 0; i < a.length(); i++)
				l.put(convert(a.opt(i)));
			return l;
		}
		return value;
	}

	/**
	 * Java arrays are not Iterable, so they are stored unwrapped.
	 */
	static Object wrap(Object value) {
		if (value instanceof Map)
			return new LiJSONObject((Map<?, ?>) value);
		if (value instanceof Iterable) {
			LiJSONArray l = new LiJSONArray();
			for (Object o : (Iterable<?>) value)
				l.put(wrap(o));
			return l;
		}
		return value;
	}

	public LiJSONObject put(String key, Object value) throws LiJSONException {
		if (key == null)
			throw new LiJSONException("Null key.");
		// Putting null removes the key; JSONObject.NULL, by contrast, is stored.
		if (value == null)
			map.remove(key);
		else {
			// Only Double and Float values are checked; other Number types are stored without the
			// check.
			if (value instanceof Double && (((Double) value).isNaN() || ((Double) value).isInfinite())
					|| value instanceof Float && (((Float) value).isNaN() || ((Float) value).isInfinite()))
				throw new LiJSONException("JSON does not allow non-finite numbers.");
			map.put(key, value);
		}
		return this;
	}

	/**
	 * The primitive overloads box the value and go through the same checks.
	 */
	public LiJSONObject put(String key, int value) throws LiJSONException {
		return put(key, (Object) value);
	}

	public LiJSONObject put(String key, long value) throws LiJSONException {
		return put(key, (Object) value);
	}

	public LiJSONObject put(String key, float value) throws LiJSONException {
		return put(key, (Object) value);
	}

	public LiJSONObject put(String key, double value) throws LiJSONException {
		return put(key, (Object) value);
	}

	public LiJSONObject put(String key, boolean value) throws LiJSONException {
		return put(key, (Object) value);
	}

	public LiJSONObject put(LiField key, Object value) throws LiJSONException {
		return put(key.toString(), value);
	}

	public LiJSONObject put(LiField key, int value) throws LiJSONException {
		return put(key.toString(), (Object) value);
	}

	public LiJSONObject put(LiField key, float value) throws LiJSONException {
		return put(key.toString(), (Object) value);
	}

	public LiJSONObject put(LiField key, boolean value) throws LiJSONException {
		return put(key.toString(), (Object) value);
	}

	/** Copies every key of other into this object, replacing what is there. */
	public void putAll(LiJSONObject other) {
		// Nested objects are shared with other, not copied.
		map.putAll(other.map);
	}

	public Object get(String key) throws LiJSONException {
		Object value = map.get(key);
		// A JSON null counts as missing, the same as an absent key.
		if (value == null || value == JSONObject.NULL)
			throw new LiJSONException("No value for " + key);
		return value;
	}

	public String getString(String key) throws LiJSONException {
		return String.valueOf(get(key));
	}

	public String getString(LiField key) throws LiJSONException {
		return getString(key.toString());
	}

	/** The value as text, whatever its type. */
	public String getObject(String key) throws LiJSONException {
		return getString(key);
	}

	private Number getNumber(String key) throws LiJSONException {
		Object value = get(key);
		if (value instanceof Number)
			return (Number) value;
		try {
			// Number text is parsed as a Double, e.g. "12.5".
			return Double.valueOf(value.toString());
		} catch (NumberFormatException e) {
			throw new LiJSONException(key + " is not a number.");
		}
	}

	public int getInt(String key) throws LiJSONException {
		// Goes through long and then narrows: 3000000000 becomes -1294967296, and 2.9 becomes 2.
		return (int) getLong(key);
	}

	public int getInt(LiField key) throws LiJSONException {
		return getInt(key.toString());
	}

	public long getLong(String key) throws LiJSONException {
		Object value = get(key);
		// Whole-number text is parsed straight to long, so values above 2^53 keep their exact
		// digits. "12.5" fails here, goes through Double and gives 12.
		if (value instanceof String) {
			try {
				return Long.parseLong((String) value);
			} catch (NumberFormatException e) {
				// falls through to the decimal form
			}
		}
		return getNumber(key).longValue();
	}

	public double getDouble(String key) throws LiJSONException {
		return getNumber(key).doubleValue();
	}

	public float getFloat(String key) throws LiJSONException {
		return getNumber(key).floatValue();
	}

	public boolean getBoolean(String key) throws LiJSONException {
		Object value = get(key);
		if (value instanceof Boolean)
			return (Boolean) value;
		// "TRUE" and the text or Integer 1 give true. A Double 1.0 prints "1.0" and throws.
		if ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()))
			return true;
		if ("false".equalsIgnoreCase(value.toString()) || "0".equals(value.toString()))
			return false;
		throw new LiJSONException(key + " is not a boolean.");
	}

	public LiJSONObject getJSONObject(String key) throws LiJSONException {
		Object value = get(key);
		if (value instanceof LiJSONObject)
			return (LiJSONObject) value;
		// Text holding JSON is parsed into a new object each time, so changes to the result are
		// not stored back.
		if (value instanceof String)
			return new LiJSONObject((String) value);
		throw new LiJSONException(key + " is not a JSON object.");
	}

	public LiJSONArray getJSONArray(String key) throws LiJSONException {
		Object value = get(key);
		if (value instanceof LiJSONArray)
			return (LiJSONArray) value;
		if (value instanceof String)
			return new LiJSONArray((String) value);
		throw new LiJSONException(key + " is not a JSON array.");
	}

	public LiJSONArray getJsonArray(String key) throws LiJSONException {
		return getJSONArray(key);
	}

	public ObjectType getType(String key) throws LiJSONException {
		Object value = map.get(key);
		// Short and Byte report INT. Other Number types report DOUBLE, and any unrecognised object
		// reports STRING.
		if (value == null || value == JSONObject.NULL)
			return ObjectType.NULL;
		if (value instanceof Boolean)
			return ObjectType.BOOLEAN;
		if (value instanceof Integer || value instanceof Short || value instanceof Byte)
			return ObjectType.INT;
		if (value instanceof Long)
			return ObjectType.LONG;
		if (value instanceof Float)
			return ObjectType.FLOAT;
		if (value instanceof Number)
			return ObjectType.DOUBLE;
		if (value instanceof LiJSONArray)
			return ObjectType.JSON_ARRAY;
		if (value instanceof LiJSONObject)
			return ObjectType.JSON_OBJECT;
		return ObjectType.STRING;
	}

	public boolean has(String key) {
		// True for a key holding JSON null as well; isNull treats that key as null.
		return map.containsKey(key);
	}

	public boolean has(LiField key) {
		return has(key.toString());
	}

	public boolean isNull(String key) {
		Object value = map.get(key);
		return value == null || value == JSONObject.NULL;
	}

	public Object remove(String key) {
		return map.remove(key);
	}

	public Object remove(LiField key) {
		return remove(key.toString());
	}

	public Iterator<String> keys() {
		// A copy of the keys, so putting or removing while iterating does not throw
		// ConcurrentModificationException.
		return new ArrayList<String>(map.keySet()).iterator();
	}

	public LiJSONArray names() {
		LiJSONArray names = new LiJSONArray();
		for (String key : map.keySet())
			names.put(key);
		return names;
	}

	public static String[] getNames(LiJSONObject object) {
		// An empty object gives an empty array.
		return object.map.keySet().toArray(new String[0]);
	}

	public int length() {
		return map.size();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Object> e : map.entrySet()) {
			if (sb.length() > 1)
				sb.append(',');
			// quote escapes the key, so any key text gives valid JSON.
			sb.append(JSONObject.quote(e.getKey())).append(':');
			write(sb, e.getValue());
		}
		return sb.append('}').toString();
	}

	static void write(StringBuilder sb, Object value) {
		// Numbers, booleans, nested values and JSON null are written bare. Anything else is quoted
		// through String.valueOf, e.g. a Character 'x' gives "x".
		if (value instanceof LiJSONObject || value instanceof LiJSONArray || value instanceof Number
				|| value instanceof Boolean || value == JSONObject.NULL)
			sb.append(value);
		else
			sb.append(JSONObject.quote(String.valueOf(value)));
	}
}
