package renbedor.LiJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

/**
 * A JSON array over a plain list; parsed children are LiJSONObject and LiJSONArray.
 */
public class LiJSONArray {

	/**
	 * Can hold null through put(Object); get treats a null element as missing.
	 */
	private final ArrayList<Object> list = new ArrayList<Object>();

	public LiJSONArray() {
	}

	public LiJSONArray(String json) throws LiJSONException {
		Object value;
		try {
			// nextValue reads only the first value in the text.
			value = new JSONTokener(json).nextValue();
		} catch (JSONException e) {
			throw new LiJSONException(e);
		}
		// Valid JSON that is not an array, e.g. "{}", is rejected.
		if (!(value instanceof JSONArray))
			throw new LiJSONException("Not a JSON array: " + json);
		JSONArray a = (JSONArray) value;
		for (int i = 0; i < a.length(); i++)
			list.add(LiJSONObject.convert(a.opt(i)));
	}

	public LiJSONArray put(Object value) {
		list.add(value);
		return this;
	}

	public LiJSONArray put(double value) throws LiJSONException {
		// Only this overload checks for NaN and infinity.
		if (Double.isNaN(value) || Double.isInfinite(value))
			throw new LiJSONException("JSON does not allow non-finite numbers.");
		return put((Object) value);
	}

	public int length() {
		return list.size();
	}

	private Object get(int index) throws LiJSONException {
		// Only a Java null counts as missing. A JSON null element is returned, and getString gives
		// "null" for it.
		if (index < 0 || index >= list.size() || list.get(index) == null)
			throw new LiJSONException("No value at " + index);
		return list.get(index);
	}

	public LiJSONObject getJSONObject(int index) throws LiJSONException {
		Object value = get(index);
		if (value instanceof LiJSONObject)
			return (LiJSONObject) value;
		throw new LiJSONException("Value at " + index + " is not a JSON object.");
	}

	public String getString(int index) throws LiJSONException {
		// Any type becomes text, e.g. an Integer 1 gives "1" and a Double 1.0 gives "1.0".
		return String.valueOf(get(index));
	}

	public double getDouble(int index) throws LiJSONException {
		Object value = get(index);
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		try {
			// A number held as text is parsed too, e.g. "2.5" gives 2.5.
			return Double.parseDouble(value.toString());
		} catch (NumberFormatException e) {
			throw new LiJSONException("Value at " + index + " is not a number.");
		}
	}

	/** The backing list itself. */
	public List<Object> getList() {
		// Changes made through this list change the array.
		return list;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		for (Object value : list) {
			// A length above 1 means something was already written after the '['.
			if (sb.length() > 1)
				sb.append(',');
			LiJSONObject.write(sb, value);
		}
		return sb.append(']').toString();
	}
}
