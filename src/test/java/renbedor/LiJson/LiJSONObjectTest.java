package renbedor.LiJson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LiJSONObjectTest {

	@Test
	public void parsesAndWritesNestedDataWithItsNumberTypes() throws LiJSONException {
		// The $oid and $date wrappers parse as nested objects and are not flattened.
		LiJSONObject o = new LiJSONObject("{\"_id\":{\"$oid\":\"a1\"},\"UT\":{\"$date\":1700000000000},\"L\":[1.5,2],\"n\":7,\"s\":\"x\"}");
		assertTrue(o.get("_id") instanceof LiJSONObject);
		assertTrue(o.get("L") instanceof LiJSONArray);
		assertEquals("a1", o.getJSONObject("_id").getString("$oid"));
		assertEquals(1700000000000L, o.getJSONObject("UT").getLong("$date"));
		assertTrue(o.get("n") instanceof Integer);
		// getInt converts a numeric string.
		assertEquals(7, new LiJSONObject().put("k", "7").getInt("k"));

		// Putting null removes the key, so "gone" is missing from the output.
		o.put("f", 1.25f).put("l", 3L).put("gone", null);
		assertEquals(LiJSONObject.ObjectType.FLOAT, o.getType("f"));
		assertEquals(LiJSONObject.ObjectType.LONG, o.getType("l"));
		assertFalse(o.has("gone"));
		// Keys are written in insertion order; 2 stays an integer and 1.5 stays a decimal.
		assertEquals("{\"_id\":{\"$oid\":\"a1\"},\"UT\":{\"$date\":1700000000000},\"L\":[1.5,2],\"n\":7,\"s\":\"x\",\"f\":1.25,\"l\":3}",
				o.toString());
		assertEquals(o.toString(), new LiJSONObject(o.toString()).toString());
	}

	@Test(expected = LiJSONException.class)
	public void missingKeyThrows() throws LiJSONException {
		new LiJSONObject("{}").getString("none");
	}
}
