package renbedor.LiCore.communication;

import renbedor.LiCore.LiLocation;

/**
 * Objects whose location field lies within Radius km of a center.
 */
public class LiGeoFilter {

	public LiLocation Center;
	/** In km. */
	public double Radius;
	public String FieldName;

	public LiGeoFilter(LiLocation center, double radius, String fieldName) {
		Center = center;
		Radius = radius;
		FieldName = fieldName;
	}

	public LiBasicExpression getGeoBasicFilter() {
		// Radius is passed on as it stands, in km.
		return new LiBasicExpression(FieldName, LiFilters.Operation.INRADIUS, Center, Radius);
	}

	/**
	 * The selected column DistanceFromCurrent that the local query's radius is checked against.
	 */
	@Override
	public String toString() {
		// The leading comma appends this to a SELECT list, e.g. "... AS distance" becomes ", ...
		// AS DistanceFromCurrent". Text without " AS distance" is kept unchanged.
		return ", " + getGeoBasicFilter().toString().replace(" AS distance", " AS DistanceFromCurrent");
	}
}
