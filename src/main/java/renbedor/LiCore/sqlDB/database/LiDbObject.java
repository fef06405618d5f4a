package renbedor.LiCore.sqlDB.database;

import renbedor.LiCore.LiField;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

/**
 * A table definition from a model's createDB(): "LiClassName" and, in order, each column as
 * [type, default].
 */
public class LiDbObject extends LiJSONObject {

	public static final String CLASS_NAME = "LiClassName";

	public LiDbObject put(LiField field, String type, Object defaultValue) throws LiJSONException {
		// Keys keep put order, so the table's columns follow the order of these calls. Putting the
		// same field again replaces its value and keeps its place.
		put(field.toString(), new LiJSONArray().put(type).put(defaultValue));
		return this;
	}
}
